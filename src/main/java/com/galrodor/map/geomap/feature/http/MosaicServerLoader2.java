/*
 * Loads map features from an HTTP server that speaks a compact, varint-encoded binary protocol,
 * and sends edits back to it. loadBlock picks one of two paths for each block of requests.
 * loadFeatures posts a request built by buildFeatureRequest and decodes geometry and properties
 * into collections named after the source. loadForEditing first fetches edit grants, then decodes
 * shared points and the features that refer to them by id. Both responses open with four string
 * tables (sources, shape types, property keys, property values) that later records index into, and
 * editSave serializes the pending node and feature changes of every editable collection into one
 * commit.
 */
package com.galrodor.map.geomap.feature.http;

import com.galrodor.debug.Log2;
import com.galrodor.map.geomap.feature.Feature;
import com.galrodor.map.geomap.feature.FeatureCollection;
import com.galrodor.map.geomap.feature.FeatureIterator2;
import com.galrodor.map.geomap.feature.loader.FeatureLoadBlock;
import com.galrodor.map.geomap.feature.loader.FeatureLoadRequest;
import com.galrodor.map.geomap.feature.loader.WorkerThreadFeatureLoader;
import com.galrodor.map.geomap.feature.props.ArrayPropertySet;
import com.galrodor.map.geomap.feature.props.EmptyPropertySet;
import com.galrodor.map.geomap.feature.props.PropertySet;
import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.geo.BoundingRegion;
import com.galrodor.map.geomap.geo.DoubleGeometry;
import com.galrodor.map.geomap.geo.shape.DoubleGeometryMergeShape;
import com.galrodor.map.geomap.geo.shape.DoublePointShape;
import com.galrodor.map.geomap.geo.shape.EmptyShape;
import com.galrodor.map.geomap.util.ByteBuffer;
import com.galrodor.map.geomap.hashtable.ObjectHashtable;
import com.galrodor.map.geomap.util.resource.ResourceSource;
import com.galrodor.map.geomap.varint.StreamVarInt;
import com.galrodor.sdf.SdfNode;
import com.galrodor.sdf.parser.SdfReader;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Caches server metadata (bounding box, edit grants) in fields once they are set, and reuses
 * mergeBuffer as scratch space for every line or area it decodes.
 */
public class MosaicServerLoader2	extends WorkerThreadFeatureLoader
{
	/**
	 * Decimal digits used for request coordinates: 6 gives units of 1e-6, so a longitude of 13.4
	 * is sent as about 13400000.
	 */
	private static byte		coordinateDigits = 6;


	/**
	 * Opened once per server call with a URL and an optional request body; stays null unless
	 * createConnection returns a value.
	 */
	private HttpStreamFactory	serverConnection = null;
	private String			baseUrl = null;
	private String			sourceName = null;
	/**
	 * When true, loadFeatures wraps the response in CountingInputStream, and the read methods cast
	 * the stream to it to report byte sizes, so every reader that checks this flag needs that
	 * wrapped stream.
	 */
	boolean					enableStatistics = false;
	/**
	 * Null until getBoundingBox succeeds once; after that it is returned without contacting the
	 * server.
	 */
	BoundingBox				sourceBoundingBox = null;

	/**
	 * Decimal digits for node coordinates in commits: 7 gives units of 1e-7, and editSave writes
	 * this value at the head of the commit body.
	 */
	int						nodePrecision = 7;
	/**
	 * Null until loadEditGrants runs; after that never null, holding an empty router if loading
	 * failed, so the grants are fetched at most once.
	 */
	HttpSourceRouter		editGrants = null;

	/**
	 * Scratch buffer that readLineShape refills for each part and merges into the target shape;
	 * its contents mean nothing between calls.
	 */
	DoubleGeometryMergeShape	mergeBuffer = new DoubleGeometryMergeShape();


	public MosaicServerLoader2()
	{
		super();
	}

	public MosaicServerLoader2(String server_url)
	{
		super(server_url);
	}

	/**
	 * Reads its settings after the base class init. url and source are joined with a query name to
	 * form every request URL, as in baseUrl + "features.query.2?source=" + sourceName, so url must
	 * end where the query name begins.
	 */
	@Override
	public void init(SdfNode cfg, ResourceSource resources)	throws IOException
	{
		super.init(cfg, resources);
		enableStatistics = cfg.getBoolean("enableStatistics", false);


		// Kept if already set; the createConnection defined here returns null.
		if( this.serverConnection == null ) this.serverConnection = createConnection(cfg, resources);

		this.baseUrl = cfg.getString("url");
		this.sourceName = cfg.getString("source");

		// editable and tileCache are inherited; enabling tiled requests gives a fresh cache on
		// every init, and disabling them drops any earlier cache.
		editable = cfg.getBoolean("editable", false);




		if( cfg.getBoolean("enableTiledRequests", false) )
			tileCache = new ObjectHashtable();
		else tileCache = null;

	}

	/**
	 * Collections are HttpFeatureCollection, which the edit code casts to when recording points,
	 * grants and edits.
	 */
	@Override
	protected FeatureCollection createCollection(final String name) { return new HttpFeatureCollection(name, this); }
	/**
	 * Returns null, leaving serverConnection unset unless it was already assigned.
	 */
	protected HttpStreamFactory createConnection(SdfNode cfg, ResourceSource resources) { return null; }

	/**
	 * Edit mode uses the edit endpoint, which returns shapes built from shared points; otherwise
	 * the read-only query is used.
	 */
	@Override
	protected void loadBlock(FeatureLoadBlock block)
	{
		if( canEdit() )
			loadForEditing(block.requests);
		else loadFeatures(block.requests);
	}

	/**
	 * Fetches the user profile into editGrants, then the source list, and gives each sub-source
	 * flagged editable the grants selected for its name. Any exception is printed and replaced by
	 * an empty router, so a failed load is not retried on later edit blocks.
	 */
	protected void loadEditGrants()
	{
		if( editGrants != null ) return;
		try
		{
			final String url = baseUrl + "user.profile.query.1?format=sdf&source=" + sourceName;
			InputStream com_in = this.serverConnection.open(url, null);

			final SdfReader sdfReader = new SdfReader();
			final SdfNode profile;
			try { profile = sdfReader.loadStream(com_in, url); }
			finally { com_in.close(); }
			editGrants = new HttpSourceRouter();
			editGrants.init(profile, null);

			final String url2 = baseUrl + "data.sources.query.1?format=sdf&source=" + sourceName;
			com_in = this.serverConnection.open(url2, null);

			final SdfNode sources;
			try { sources = sdfReader.loadStream(com_in, url2); }
			finally { com_in.close(); }

			final Vector sub_sources = sources.getVector("subSources");

			for( int i=0; i<sub_sources.size(); i++ )
			{
				final SdfNode sub_source = (SdfNode)sub_sources.elementAt(i);
				final String name = sub_source.getString("name");
				final HttpFeatureCollection collection = (HttpFeatureCollection) this.getCollection(name);
				if( editGrants != null && sub_source.getBoolean("editable") )
				{
					collection.setEditGrants(editGrants.selectSource(name));
				}
			}
		}
		catch( Exception e ) { e.printStackTrace(); editGrants = new HttpSourceRouter();}
	}

	/**
	 * Converts the server's min/max corners to origin plus extent: min longitude 5 and max
	 * longitude 15 give x 5 and dx 10. On failure it returns false and leaves the cache null, so
	 * the next call asks again.
	 */
	@Override
	public boolean getBoundingBox(BoundingBox box)
	{
		if( sourceBoundingBox != null )
		{
			box.setTo(sourceBoundingBox);
			return true;
		}

		try
		{
			final String url = baseUrl + "data.sources.query.1?format=sdf&source=" + sourceName;
			final InputStream com_in = this.serverConnection.open(url, null);

			final SdfReader sdfReader = new SdfReader();
			final SdfNode metadata;
			try { metadata = sdfReader.loadStream(com_in, url); }
			finally { com_in.close(); }

			sourceBoundingBox = new BoundingBox();

			sourceBoundingBox.x  = metadata.getDouble("bb.min.longitude");
			sourceBoundingBox.y  = metadata.getDouble("bb.min.latitude");
			sourceBoundingBox.dx = metadata.getDouble("bb.max.longitude") - sourceBoundingBox.x;
			sourceBoundingBox.dy = metadata.getDouble("bb.max.latitude") - sourceBoundingBox.y;

			box.setTo(sourceBoundingBox);
			return true;
		}
		catch( Exception e ) { e.printStackTrace(); return false; }
	}


	/**
	 * Builds the request, posts it to features.query.2 and decodes the response into the
	 * collections. The abort flag is checked both before connecting and after reading, and any
	 * throwable, checked or not, is rethrown unchanged through rethrow.
	 */
	protected void loadFeatures(final FeatureLoadRequest[] requests)
	{
		try
		{
			final String	url = baseUrl + "features.query.2?source=" + sourceName;

			// Always created so that readFeatures can take it, but only configured and printed
			// when statistics are enabled.
			final FeatureStatistics	stats = new FeatureStatistics();
			ByteBuffer request_data = buildFeatureRequest(requests, stats);

			if( isAbortRequest() ) return;	// no connection attempt

			InputStream com_in = serverConnection.open(url, request_data);
			if( com_in == null ) throw new Exception("no server response");

			if( enableStatistics ) com_in = new CountingInputStream(com_in);

			try
			{
				readFeatures(com_in, stats);
			}
			finally { com_in.close(); }

			if( isAbortRequest() ) { if( enableStatistics ) System.out.println("aborted response reading"); return; }

			if( enableStatistics )
			{
				System.out.println(stats);
				// The cast holds because the stream was wrapped above whenever statistics are on.
				System.out.println("Response Size: " + ((CountingInputStream)com_in).getCount() + " bytes");
			}
		}
		catch( Throwable t ) { throw rethrow(t); }
	}

	/**
	 * Grants are loaded before the edit request is sent. The request body is the same as for
	 * reading but without statistics, and readEditResponse decodes the reply.
	 */
	protected void loadForEditing(final FeatureLoadRequest[] requests)
	{
		try
		{
			this.loadEditGrants();

			final String	url = baseUrl + "features.edit.1?source=" + sourceName;

			final ByteBuffer request_data = buildFeatureRequest(requests, null);

			if( isAbortRequest() ) return;	// no connection attempt

			InputStream com_in = serverConnection.open(url, request_data);
			if( com_in == null ) throw new Exception("no server response");

			try
			{
				readEditResponse(com_in);
			}
			finally { com_in.close(); }

			if( isAbortRequest() )
			{
				if( this.enableStatistics ) System.out.println("aborted response reading");
				return;
			}
		}
		catch( Throwable t ) { throw rethrow(t); }
	}

	/**
	 * Serializes all requests into one body: a count, then for each request the type pattern, an
	 * empty string, the coordinate digits, the boxes, the precision, the minimum box size and the
	 * requested property names.
	 */
	private ByteBuffer buildFeatureRequest(final FeatureLoadRequest[] requests, final FeatureStatistics stats)
	{
		final ByteBuffer request_data = new ByteBuffer();
		// Counted in a separate pass because the count comes before the records. Both passes skip
		// the same requests (null, or without a type pattern), so the count matches what is
		// written.
		int valid_num = 0;
		for( int i=0; i<requests.length; i++ )
			if( requests[i] != null && requests[i].type_pattern != null ) valid_num++;
		StreamVarInt.writeUnsignedInt(request_data, valid_num);
		for( int i=0; i<requests.length; i++ )
		{
			final FeatureLoadRequest request = requests[i];
			if( request == null ) { Log2.warning("skip null request in MosaicServerLoader"); continue; }
			if( request.type_pattern == null ) { Log2.warning("skip requests without type pattern in MosaicServerLoader"); continue; }

			if( enableStatistics && stats != null ) stats.configure(request);

			StreamVarInt.writeString(request_data, request.type_pattern);
			StreamVarInt.writeString(request_data, "");
			request_data.writeByte(coordinateDigits);

			final double pf = precisionFactor(coordinateDigits);

			final BoundingRegion bounding_boxes = request.bounding_boxes;
			final int bb_num = bounding_boxes.getBoundingBoxNum();
			StreamVarInt.writeUnsignedInt(request_data, bb_num);
			for( int j=0; j<bb_num; j++ )
			{
				final BoundingBox bb = bounding_boxes.getBoundingBoxAt(j);

				// Degrees become integers in 1e-6 units by division and truncation toward zero,
				// and each extent gets one extra unit. Example: x 13.4 and dx 0.5 give about
				// 13400000 and 500001.
				int x = (int)(bb.x/pf);
				int y = (int)(bb.y/pf);
				int dx = (int)(bb.dx/pf)+1;
				int dy = (int)(bb.dy/pf)+1;


				StreamVarInt.writeSignedInt(request_data, x);
				StreamVarInt.writeSignedInt(request_data, y);
				StreamVarInt.writeSignedInt(request_data, dx);
				StreamVarInt.writeSignedInt(request_data, dy);
			}
			// Precision is sent plus one, so a request precision of 0 goes out as 1; the minimum
			// box width and height use the same 1e-6 units as the boxes.
			StreamVarInt.writeUnsignedInt(request_data, (int)request.precision+1);
			StreamVarInt.writeUnsignedInt(request_data, (int)(request.min_bb_width/pf));
			StreamVarInt.writeUnsignedInt(request_data, (int)(request.min_bb_height/pf));

			// requested properties
			if( request.load_properties != null )
			{
				StreamVarInt.writeUnsignedInt(request_data, request.load_properties.length);
				for( int j=0; j<request.load_properties.length; j++ )
					StreamVarInt.writeString(request_data, request.load_properties[j]);
			}
			else request_data.writeInt(0);
		}

		if( enableStatistics )
		{
			System.out.println("######################################");
			System.out.println("Request Size:  " + request_data.size() + " bytes");
		}
		return request_data;
	}

	/**
	 * Decodes the query response: the four string tables, then for each type block its name,
	 * feature count and features. A feature found by id in its collection is filled in place,
	 * otherwise a new one is added, so line or area geometry and properties for an id seen again
	 * are merged into the existing Feature. On abort it closes the stream and returns without
	 * firing a loading step for the unfinished block.
	 */
	private void readFeatures(final InputStream com_in, final FeatureStatistics stats) throws IOException
	{
		int nav = 0;
		if( enableStatistics ) nav = ((CountingInputStream)com_in).getCount();

		// read references tables
		final Vector sources = this.readStringTable("- sources:         ", com_in);
		final Vector shape_types = this.readStringTable("- shape types:     ", com_in);
		final Vector property_keys = this.readStringTable("- property keys:   ", com_in);
		final Vector property_values = this.readStringTable("- property values: ", com_in);

		int tnu = 0;
		if( enableStatistics ) tnu = ((CountingInputStream)com_in).getCount()-nav;

		if( enableStatistics )
			System.out.println("String Size: " + formatWithPercent(tnu, 0));

		// collect features per type
		int source_block_num = StreamVarInt.readUnsignedInt(com_in);

		for( int i=0; i<source_block_num; i++ )
		{
			// read type name & feature number
			final String type = StreamVarInt.readString(com_in);
			final int type_feature_num = StreamVarInt.readUnsignedInt(com_in);

			// Ids are delta-encoded and restart at 0 for each type block: offsets 5, 2, 3 give ids
			// 5, 7, 10.
			int feature_id = 0;
			for( int j=0; j<type_feature_num; j++ )
			{
				if( isAbortRequest() )
				{
					com_in.close();	// aborts receiving
					return;
				}

				int feature_start = 0;
				if( enableStatistics ) feature_start = ((CountingInputStream)com_in).getCount();

				// read feature MetaData
				int id_offset = StreamVarInt.readUnsignedInt(com_in);
				feature_id += id_offset;
				int f_sourceid = StreamVarInt.readUnsignedInt(com_in);
				final String s_source = (String) sources.elementAt(f_sourceid);
				// The collection name joins the configured source and the table entry with a dot;
				// for example, source roads and entry main give roads.main.
				final FeatureCollection geis = this.getCollection(this.sourceName + "." + s_source);
				final String shape_type = (String)shape_types.elementAt(StreamVarInt.readUnsignedInt(com_in));
				// Each feature carries its own digit count; 6 gives a factor of 1e-6 applied to
				// its coordinates.
				double precision = precisionFactor(StreamVarInt.readSignedInt(com_in));

				int gnu = 0;
				if( enableStatistics ) gnu = ((CountingInputStream)com_in).getCount();

				// Lookup, creation and the reading of geometry and properties all happen while the
				// collection's lock is held, so the new feature is filled before the lock is
				// released.
				synchronized(geis.getLock())
				{
					// search feature
					Feature feature = geis.getFeature(feature_id);

					// create new if not found
					if( feature == null )
					{
						feature = new Feature();
						feature.id = feature_id;
						feature.type = type;
						geis.addFeature(feature);
					}
					// read geometry
					int pc = 0;
					// A point replaces any earlier shape and counts as one point for the
					// statistics.
					if( shape_type.equals("Point") )
					{
						final DoublePointShape point = new DoublePointShape();
						point.x = precision*StreamVarInt.readSignedInt(com_in);
						point.y = precision*StreamVarInt.readSignedInt(com_in);
						feature.shape = point;
						pc++;
					}
					else if( shape_type.equals("Line") )
					{
						// Line and area geometry is merged into a merge shape, so a feature whose
						// shape is still EmptyShape.EMPTY first gets a new
						// DoubleGeometryMergeShape; pc then counts all points merged so far.
						if( feature.shape == EmptyShape.EMPTY ) feature.shape = new DoubleGeometryMergeShape();

						this.readLineShape((DoubleGeometryMergeShape)feature.shape, com_in, precision);
						pc += ((DoubleGeometryMergeShape)feature.shape).size;
					}
					else if( shape_type.equals("Area") )
					{
						if( feature.shape == EmptyShape.EMPTY ) feature.shape = new DoubleGeometryMergeShape();

						this.readLineShape((DoubleGeometryMergeShape)feature.shape, com_in, precision);
						pc += ((DoubleGeometryMergeShape)feature.shape).size;
					}
					else Log2.error("unknown shape type >" + shape_type + "<");

					int gonu = 0;
					if( enableStatistics ) gonu = ((CountingInputStream)com_in).getCount()-gnu;

					// read properties
					nav = 0;
					if( enableStatistics ) nav = ((CountingInputStream)com_in).getCount();
					// Properties are added to the feature's existing set rather than replacing it.
					feature.properties = this.readProperties(com_in, feature.properties, property_keys, property_values);
					if( enableStatistics )
					{
						int ponu = ((CountingInputStream)com_in).getCount() - nav;
						stats.record(feature, ((CountingInputStream)com_in).getCount() - feature_start, gonu, ponu, pc);
					}
				}
			}

			// Fired once per type block, after all of its features have been read.
			this.fireLoadingStep();
		}
	}

	/**
	 * Decodes the edit response in two stages: first, for each source, the shared points with
	 * delta-encoded ids and coordinates; then, for each type, features whose shapes refer to those
	 * points by id. Points are therefore stored before any feature needs them, and a feature that
	 * names an unknown point stops the load with an exception.
	 */
	private void readEditResponse(final InputStream com_in)
	{
		try
		{
			// read references tables
			final Vector sources = this.readStringTable("- sources:         ", com_in);
			final Vector shape_types = this.readStringTable("- shape types:     ", com_in);
			final Vector property_keys = this.readStringTable("- property keys:   ", com_in);
			final Vector property_values = this.readStringTable("- property values: ", com_in);

			// read precision
			final int precision_digits = StreamVarInt.readSignedInt(com_in);
			final double precision = precisionFactor(precision_digits);
			if( this.enableStatistics ) System.out.println("precision: " + precision_digits);

			// load points source wise
			final int source_block_num = StreamVarInt.readUnsignedInt(com_in);
			for( int i=0; i<source_block_num; i++ )
			{
				// read source name & point number
				final String source_name = (String) sources.elementAt(StreamVarInt.readUnsignedInt(com_in));
				final HttpFeatureCollection collection = (HttpFeatureCollection) this.findCollection(source_name);
				if( collection == null ) throw new Exception("Unknown subsource '" + source_name + "'");

				final int type_point_num = StreamVarInt.readUnsignedInt(com_in);
				// Id and coordinates accumulate from zero within each source block: deltas (10,5)
				// then (-3,2) give points at (10,5) and (7,7) before scaling by precision.
				long vid = 0;
				int vx = 0, vy = 0;
				System.out.println("load " + type_point_num + " coordinates from source " + source_name);
				for( int j=0; j<type_point_num; j++ )
				{
					if( this.isAbortRequest() )
					{
						com_in.close();	// aborts receiving
						return;
					}

					vid += StreamVarInt.readSignedLong(com_in);
					final int dx = StreamVarInt.readSignedInt(com_in);
					final int dy = StreamVarInt.readSignedInt(com_in);
					final int state = StreamVarInt.readUnsignedInt(com_in);

					vx += dx;
					vy += dy;

					collection.addPoint(vid, vx*precision, vy*precision, state);
				}
			}

			// load features type wise
			final int type_block_num = StreamVarInt.readUnsignedInt(com_in);
			for( int i=0; i<type_block_num; i++ )
			{
				// read type name & feature number
				final String feature_type = StreamVarInt.readString(com_in);
				final int type_feature_num = StreamVarInt.readUnsignedInt(com_in);

				if( this.enableStatistics ) System.out.println("read " + type_feature_num + " features of " + feature_type);

				// Feature ids are unsigned deltas that restart at zero for each type block.
				long fid = 0;
				for( int j=0; j<type_feature_num; j++ )
				{
					if( this.isAbortRequest() )
					{
						com_in.close();	// aborts receiving
						return;
					}

					// read feature MetaData
					fid += StreamVarInt.readUnsignedLong(com_in);
					final String feature_source = (String) sources.elementAt(StreamVarInt.readUnsignedInt(com_in));
					final HttpFeatureCollection collection = (HttpFeatureCollection) this.getCollection(feature_source);
					final String feature_shape_type = (String)shape_types.elementAt(StreamVarInt.readUnsignedInt(com_in));
					// The index is kept on the IndexedFeature and written back unchanged by
					// writeFeatureEdit and writeFeatureRemoval.
					final int feature_index = StreamVarInt.readUnsignedInt(com_in);

					final IndexedFeature feature = new IndexedFeature();
					feature.id = fid;
					feature.type = feature_type;
					feature.index = feature_index;
					if( feature_shape_type.equals("Point") )
					{
						// A point feature stores one absolute point id, not a delta.
						final HttpPoint pt = collection.getPoint(StreamVarInt.readSignedLong(com_in));
						if( pt == null )
							throw new Exception("missing point (id=" + fid + ", source=" + feature_source + ")");
						feature.shape = new HttpShape(pt, collection);
					}
					else if( feature_shape_type.equals("Line") )
					{
						feature.shape = this.readPathShape(com_in, DoubleGeometry.TYPE_LINE, collection);
					}
					else if( feature_shape_type.equals("Area") )
					{
						feature.shape = this.readPathShape(com_in, DoubleGeometry.TYPE_AREA, collection);
					}
					else Log2.error("unknown shape type >" + feature_shape_type + "<");

					// read properties
					feature.properties = this.readProperties(com_in, feature.properties, property_keys, property_values);

					// Added only if the collection holds no feature with this id and has not
					// marked it removed, so a reload keeps the feature already held and does not
					// bring back removed ones.
					if( collection.getFeature(fid) == null && !collection.isRemoved(feature.id) )
						collection.addFeature(feature);
				}

				this.fireLoadingStep();
			}

		}
		catch( Throwable t ) { throw rethrow(t); }
	}

	/**
	 * Each property is a pair of indexes into the key and value tables. A null or shared empty set
	 * is replaced by a new ArrayPropertySet so that EmptyPropertySet.INSTANCE is never written to;
	 * an existing set is added to and returned.
	 */
	protected PropertySet readProperties(final InputStream com_in, PropertySet properties, final Vector property_keys, final Vector property_values) throws IOException
	{
		if( properties == null || properties == EmptyPropertySet.INSTANCE )
			properties = new ArrayPropertySet();

		final int property_num = StreamVarInt.readUnsignedInt(com_in);
		for( int j=0; j<property_num; j++ )
		{
			final int pk_index = StreamVarInt.readUnsignedInt(com_in);
			final int pv_index = StreamVarInt.readUnsignedInt(com_in);
			properties.setProperty((String)property_keys.elementAt(pk_index), (String)property_values.elementAt(pv_index));
		}

		return properties;
	}

	/**
	 * Reads a count followed by that many strings; name only labels the printed byte size. With
	 * statistics on, the stream must be a CountingInputStream.
	 */
	private Vector readStringTable(String name, final InputStream com_in) throws IOException
	{
		int nav = 0;

		if( this.enableStatistics ) nav = ((CountingInputStream)com_in).getCount();

		final Vector table = new Vector();
		final int ref_num = StreamVarInt.readUnsignedInt(com_in);
		for( int i=0; i<ref_num; i++ )
			table.addElement(StreamVarInt.readString(com_in));

		if( this.enableStatistics )
		{
			final int ref_nu = ((CountingInputStream)com_in).getCount();
			System.out.println(name + (ref_nu-nav) + " bytes");
		}

		return table;
	}

	/**
	 * Decodes a point count, then for each point a run-length-encoded type byte, x and y deltas
	 * and an id delta. Points collect in mergeBuffer; a negative id delta merges the points
	 * collected so far into shape and starts a new part, and whatever remains is merged at the
	 * end.
	 */
	private void readLineShape(final DoubleGeometryMergeShape shape, final InputStream com_in, double precision) throws IOException
	{
		// read line/area point number
		final int point_num = StreamVarInt.readUnsignedInt(com_in);
		int x = 0,y = 0;
		int id = 0;

		int repeats = 0;
		int capacity = 0;
		double[] mx = null;
		double[] my = null;
		int[] mid = null;
		byte[] mt = null;
		mergeBuffer.size = 0;

		byte line_type = -1;
		for( int p=0; p<point_num; p++ )
		{
			if( repeats == 0 )
			{
				// A byte of 100 or more marks a run: the type is the byte minus 100, and a varint
				// gives how many points share it, so 103 followed by 4 gives type 3 for the next
				// four points. Smaller bytes apply to one point only, and because read() is cast
				// to byte, only values 100 to 127 form runs.
				line_type = (byte)com_in.read();
				if( line_type >= 100 )
				{
					line_type -= 100;
					repeats = StreamVarInt.readUnsignedInt(com_in);
				}
				else repeats = 1;
			}
			repeats--;

			final int nx = x + StreamVarInt.readSignedInt(com_in);
			final int ny = y + StreamVarInt.readSignedInt(com_in);

			final int nid = StreamVarInt.readSignedInt(com_in);
			// The flush happens before the current point is stored, so that point opens the new
			// part.
			if( nid < 0 )
			{
				// a negative id delta closes the current part
				if( shape.getType() == 2 )
					Log2.warning("negative point positions should never occur in lines!");
				shape.merge(mergeBuffer);
				mergeBuffer.size = 0;
			}

			x = nx;
			y = ny;
			id += nid;

			// Grows by doubling from 16 but never beyond point_num: for 40 points the capacities
			// are 16, 32, then 40. The local array references are refreshed after each growth so
			// that they point at the buffer's current arrays.
			if( mergeBuffer.size >= capacity )
			{
				// grow with the points actually received
				capacity = Math.min(point_num, Math.max(16, 2*mergeBuffer.size));
				mergeBuffer.ensureCapacity(capacity);
				mx = mergeBuffer.x;
				my = mergeBuffer.y;
				mid = mergeBuffer.ids;
				mt = mergeBuffer.types;
			}

			// Coordinates accumulate as integers and are scaled only when stored, so
			// floating-point error does not build up along the line.
			mx[mergeBuffer.size] = x*precision;
			my[mergeBuffer.size] = y*precision;
			mid[mergeBuffer.size] = id;
			mt[mergeBuffer.size] = line_type;
			mergeBuffer.size++;
		}
		shape.merge(mergeBuffer);
	}

	/**
	 * Builds an HttpShape from point ids: the first id is absolute and each later one is a delta
	 * from the previous, so 100, +2, -1 give 100, 102, 101. The first point is tagged with the
	 * shape type and the rest with TYPE_COORD; an id that is not in the collection raises an
	 * exception through rethrow.
	 */
	private HttpShape readPathShape(final InputStream com_in, final byte shape_type, final HttpFeatureCollection collection)
	{
		try
		{
			final HttpShape shape = new HttpShape(shape_type, collection);

			final int point_num = StreamVarInt.readUnsignedInt(com_in);

			long lastPointId = 0;
			for( int p=0; p<point_num; p++ )
			{
				final long pid = (p==0) ? StreamVarInt.readSignedLong(com_in) : lastPointId + StreamVarInt.readSignedLong(com_in);

				final HttpPoint pt = collection.getPoint(pid);
				if( pt == null ) throw new Exception("missing point (id=" + pid + ", source=" + this.sourceName + ")");

				if( shape.count == 0 ) shape.addPoint(shape_type, pt);
				else shape.addPoint(DoubleGeometry.TYPE_COORD, pt);

				lastPointId = pid;
			}

			return shape;
		}
		catch( Throwable t ) { throw rethrow(t); }
	}

	/**
	 * Returns 10 to the power of minus precision by repeated division, so 6 gives 1e-6 within
	 * floating-point rounding; zero or a negative input gives 1.0.
	 */
	private double precisionFactor(int precision)
	{
		double factor = 1.0d;
		for( int i=0; i<precision; i++ )
			factor /= 10.0d;
		return factor;
	}

	/**
	 * Appends a one-decimal percentage only when base is positive: value 37 with base 200 gives
	 * 1000*37/200 = 185, then 18.5, so "37 (18.5%)". With base 0, as readFeatures passes, only the
	 * value is returned.
	 */
	public static String formatWithPercent(int value, int base)
	{
		String result = ""+value;
		if( base > 0 )
		{
			result += " (";
			if( base == 0 ) result += "0.0";
			else result += (1000*value/base)/10.0;
			result += "%)";
		}
		return result;
	}

	/**
	 * Writes one node record: source name, edit code byte, point id, point type, and coordinates
	 * as integers in nodePrecision units (with 7 digits, 13.4 becomes about 134000000).
	 */
	protected void writeNodeEdit(String source_name, int edit_code, HttpPoint point, ByteBuffer updates)
	{
		final double pf = this.precisionFactor(this.nodePrecision);
		StreamVarInt.writeString(updates, source_name);
		updates.writeRawByte(edit_code);
		StreamVarInt.writeSignedLong(updates, point.featureId);
		StreamVarInt.writeUnsignedInt(updates, point.type);
		StreamVarInt.writeSignedInt(updates, (int)(point.x/pf));
		StreamVarInt.writeSignedInt(updates, (int)(point.y/pf));
	}

	/**
	 * Writes a feature record: source, edit code, id, type, index, a geometry tag (0 for a point,
	 * 1 for a line, 2 for any other shape type) with its point ids, then the properties. Path
	 * point ids use the first-absolute, then-delta scheme that readPathShape decodes, so ids 100,
	 * 102, 101 are written as 100, 2, -1.
	 */
	protected void writeFeatureEdit(String source_name, int edit_code, IndexedFeature feature, ByteBuffer updates)
	{
		StreamVarInt.writeString(updates, source_name);
		updates.writeRawByte(edit_code);
		StreamVarInt.writeSignedLong(updates, feature.id);
		StreamVarInt.writeString(updates, feature.type);
		StreamVarInt.writeUnsignedInt(updates, feature.index);

		final HttpShape shape = (HttpShape)feature.shape;
		if( shape.type == DoubleGeometry.TYPE_POINT )
		{
			updates.writeRawByte(0);
			StreamVarInt.writeSignedLong(updates, ((HttpPoint)shape.points[0]).featureId);
		}
		else
		{
			if( shape.type == DoubleGeometry.TYPE_LINE )
				updates.writeRawByte(1);
			else updates.writeRawByte(2);

			StreamVarInt.writeUnsignedInt(updates, shape.count);

			long last_id = 0;
			for( int i=0; i<shape.count; i++ )
			{
				final HttpPoint pt = (HttpPoint)shape.points[i];
				StreamVarInt.writeSignedLong(updates, pt.featureId-last_id);
				last_id = pt.featureId;
			}
		}

		// Property names that start with a dot are left out. Names and values are gathered as
		// alternating entries, so the pair count is half the vector size and the strings follow as
		// key, value, key, value.
		final Vector ps = new Vector();
		final Enumeration pk = feature.properties.getPropertyNames();
		while( pk.hasMoreElements() )
		{
			final String k = (String)pk.nextElement();
			if( k.startsWith(".") ) continue;
			String v = feature.properties.getProperty(k).toString();
			ps.addElement(k); ps.addElement(v);
		}

		StreamVarInt.writeUnsignedInt(updates, ps.size()/2);
		for( int i=0; i<ps.size(); i++ )
			StreamVarInt.writeString(updates, (String)ps.elementAt(i));
	}

	/**
	 * A removal record carries only the source, code 6, the id and the index, with no geometry or
	 * properties.
	 */
	protected void writeFeatureRemoval(String source_name, IndexedFeature feature, ByteBuffer updates)
	{
		StreamVarInt.writeString(updates, source_name);
		updates.writeRawByte(6);
		StreamVarInt.writeSignedLong(updates, feature.id);
		StreamVarInt.writeUnsignedInt(updates, feature.index);
	}

	/**
	 * Does nothing unless editing is allowed. Records for all editable collections are collected
	 * first because the body starts with nodePrecision and the total record count, which is known
	 * only at the end. Collections are told the commit is done only after the server's reply has
	 * been read; if the call throws, editCommitDone is not called.
	 */
	@Override
	public void editSave()	throws IOException
	{
		if( this.canEdit() == false ) return;

		Log2.info("********** start commit " + this.sourceName + " **********");

		int updateCount = 0;
		final ByteBuffer updates = new ByteBuffer();
		final Enumeration emc = this.collections.keys();
		while( emc.hasMoreElements() )
		{
			final String source_name = (String)emc.nextElement();
			final HttpFeatureCollection source = (HttpFeatureCollection)this.collections.get(source_name);
			if( source.isEditable() == false ) continue;

			Log2.info("*** commit " + source_name + " ***");

			synchronized(source.getLock())
			{
				// Nodes with a negative id are sent as additions (code 1) and loaded ones as
				// updates (code 2); any other node is skipped. Within each collection, nodes are
				// written before added (4), updated (5) and removed (6) features.
				Enumeration e = source.pointsById.elements();
				while( e.hasMoreElements() )
				{
					final HttpPoint p = (HttpPoint)e.nextElement();
					if( p.featureId < 0 ) { Log2.info("add node " + p.featureId); this.writeNodeEdit(source_name, 1, p, updates); updateCount++; }
					else
					if( p.loaded ) { Log2.info("update node " + p.featureId); this.writeNodeEdit(source_name, 2, p, updates); updateCount++; }
				}

				FeatureIterator2 i = source.getAddedFeatures();
				Feature feat = null;
				while( (feat = i.next()) != null )
				{
					Log2.info("add feature " + feat.id); this.writeFeatureEdit(source_name, 4, (IndexedFeature)feat, updates); updateCount++;
				}

				i = source.getUpdatedFeatures();
				while( (feat = i.next()) != null )
				{
					Log2.info("update feature " + feat.id); this.writeFeatureEdit(source_name, 5, (IndexedFeature)feat, updates); updateCount++;
				}

				i = source.getRemovedFeatures();
				while( (feat = i.next()) != null )
				{
					Log2.info("remove feature " + feat.id); this.writeFeatureRemoval(source_name, (IndexedFeature)feat, updates); updateCount++;
				}
			}
		}

		final ByteBuffer prefix = new ByteBuffer();
		StreamVarInt.writeSignedInt(prefix, this.nodePrecision);
		StreamVarInt.writeUnsignedInt(prefix, updateCount);
		prefix.writeBuffer(updates);


		final String url = baseUrl + "features.commit.1?source=" + sourceName;
		final InputStream com_in = this.serverConnection.open(url, prefix);
		// Only one byte of the reply is read, and its value is not checked.
		try { com_in.read(); }
		finally { com_in.close(); }
		Log2.info("********** end commit " + this.sourceName + " **********");

		Enumeration e = this.collections.elements();
		while( e.hasMoreElements() )
		{
			final HttpFeatureCollection src = (HttpFeatureCollection)e.nextElement();
			if( src.isEditable() ) src.editCommitDone();
		}
	}

	// rethrows any throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
	{
		// The cast to T is erased, so nothing is checked at run time and the original throwable,
		// checked or not, propagates. The RuntimeException return type lets callers write throw
		// rethrow(t), so the compiler sees that path end there.
		throw (T) thrown;
	}
}
