/*
 * Loads map features from a remote Mosaic HTTP service on a worker thread and commits local edits
 * back to it. Each load block becomes one binary request built with variable-length integers; the
 * response is decoded into features stored in per-source collections. Read-only loaders take the
 * getFeatures2 path, whose shapes hold coordinates directly; editable loaders take the
 * editFeatures path, which first registers shared points and then builds shapes that refer to
 * those points by id. editSave serialises added, updated and removed points and features into a
 * commitFeatures request. Coordinates travel as integers scaled by a power of ten chosen by a
 * precision digit count.
 */
package com.galrodor.map.geomap.feature.http;

import com.galrodor.debug.Log2;
import com.galrodor.map.geomap.util.ByteBuffer;
import com.galrodor.map.geomap.util.resource.ResourceSource;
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
import com.galrodor.map.geomap.hashtable.ObjectHashtable;
import com.galrodor.map.geomap.varint.StreamVarInt;
import com.galrodor.sdf.SdfNode;
import com.galrodor.sdf.parser.SdfReader;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

public class MosaicServerLoader extends WorkerThreadFeatureLoader
{
	/**
	 * Decimal digits used when encoding load requests. For example, 6 gives a scale of about 1e-6,
	 * so a longitude of 2.5 is sent as roughly 2500000.
	 */
	private static byte defaultPrecision = 6;
	private HttpStreamFactory connection = null;
	private String baseUrl = null;
	private String sourceName = null;
	/**
	 * When set, readFeatures and readStringTable cast the stream to CountingInputStream.
	 * loadFeatures therefore wraps the stream only under this same flag.
	 */
	boolean statisticsEnabled = false;
	/**
	 * Source extent fetched once by getBoundingBox and reused by every later call.
	 */
	BoundingBox cachedBounds = null;
	/**
	 * Decimal digits for coordinates in commits. It is sent at the head of the commit request so
	 * the server can rescale the values.
	 */
	int editPrecision = 7;
	/**
	 * Set once by loadUserProfile. It stays non-null even after a failed load, so the profile is
	 * never fetched twice.
	 */
	HttpSourceRouter userProfile = null;
	/**
	 * Scratch buffer reused by readLineShape to collect one part of a line or area before it is
	 * merged into the feature's shape.
	 */
	DoubleGeometryMergeShape mergeBuffer = new DoubleGeometryMergeShape();

	public MosaicServerLoader() { ; }
	public MosaicServerLoader(String name)
	{ super(name); }

	@Override
	public void init(SdfNode params, ResourceSource resourceSource)
		throws IOException
	{
		super.init(params, resourceSource);
		statisticsEnabled = params.getBoolean("enableStatistics", false);
		// The connection is created only when none exists yet, so a factory set earlier survives a
		// repeated init.
		if (connection == null) connection = createConnection(params, resourceSource);
		baseUrl = params.getString("url");
		sourceName = params.getString("source");
		editable = params.getBoolean("editable", false);
		// Tiled requests are on by default. Disabling them clears the inherited tile cache.
		if (params.getBoolean("enableTiledRequests", true)) tileCache = new ObjectHashtable();
		else tileCache = null;
	}

	@Override
	protected FeatureCollection createCollection(String name)
	{ return new HttpFeatureCollection(name, this); }

	/**
	 * Returns null here, yet every request method opens streams on the result without a check. A
	 * subclass must override this to supply a working factory.
	 */
	protected HttpStreamFactory createConnection(SdfNode params,
	    ResourceSource resourceSource)
	{ return null; }

	@Override
	protected void loadBlock(FeatureLoadBlock block)
	{
		// Editable loaders use the point-sharing edit protocol so that edits can later be
		// committed; the rest use the lighter read-only protocol.
		if (canEdit()) editFeatures(block.requests);
		else loadFeatures(block.requests);
	}

	protected void loadUserProfile()
	{
		// Any earlier attempt, successful or not, leaves a router here, so this runs at most once
		// per loader.
		if (userProfile != null) return;
		try
		{
			String loadUrl = baseUrl + "Mosaic.getUserProfile?format=sdf&source=" + sourceName;
			InputStream is = connection.open(loadUrl, null);
			SdfReader reader = new SdfReader();
			SdfNode sdf;
			try { sdf = reader.loadStream(is, loadUrl); }
			finally { is.close(); }
			// The profile's SDF defines the routing for edit grants. Each sub-source flagged
			// editable in the getSources reply then receives the grants selected for its name.
			userProfile = new HttpSourceRouter();
			userProfile.init(sdf, null);
			// apply grants to edit subsources
			loadUrl = baseUrl + "Mosaic.getSources?format=sdf&source=" + sourceName;
			is = connection.open(loadUrl, null);
			try { sdf = reader.loadStream(is, loadUrl); }
			finally { is.close(); }
			Vector v = sdf.getVector("subSources");
			for(int i=0; i<v.size(); i++)
			{
				SdfNode sub = (SdfNode) v.elementAt(i);
				String name = sub.getString("name");
				HttpFeatureCollection collection = (HttpFeatureCollection) getCollection(name);
				if (userProfile != null && sub.getBoolean("editable"))
				{
					collection.setEditGrants(userProfile.selectSource(name));
				}
			}
		}
		catch (Exception x)
		{
			x.printStackTrace();
			// On any failure an empty router replaces the profile, so edits go ahead without
			// grants and no retry happens.
			userProfile = new HttpSourceRouter();
		}
	}

	@Override
	public boolean getBoundingBox(BoundingBox bb)
	{
		// Only a successful fetch fills the cache. After a failure it stays null and the next call
		// asks the server again.
		if (cachedBounds != null)
		{
			bb.setTo(cachedBounds);
			return true;
		}
		try
		{
			String loadUrl = baseUrl + "Mosaic.getSources?format=sdf&source=" + sourceName;
			InputStream is = connection.open(loadUrl, null);
			SdfReader reader = new SdfReader();
			SdfNode sdf;
			try { sdf = reader.loadStream(is, loadUrl); }
			finally { is.close(); }
			cachedBounds = new BoundingBox();
			// The server reports min and max corners; the box stores the min corner plus width and
			// height. For example, longitudes 5 to 15 give x=5 and dx=10.
			cachedBounds.x = sdf.getDouble("bb.min.longitude");
			cachedBounds.y = sdf.getDouble("bb.min.latitude");
			cachedBounds.dx = sdf.getDouble("bb.max.longitude") - cachedBounds.x;
			cachedBounds.dy = sdf.getDouble("bb.max.latitude") - cachedBounds.y;
			bb.setTo(cachedBounds);
			return true;
		}
		catch (Exception x)
		{ x.printStackTrace(); }
		return false;
	}

	protected void loadFeatures(FeatureLoadRequest[] requests)
	{
		// raw keeps the unwrapped stream so the finally block closes the connection even when it
		// is wrapped for byte counting.
		InputStream raw = null;
		try
		{
			String loadUrl = baseUrl + "Mosaic.getFeatures2?source=" + sourceName;
			FeatureStatistics stats = new FeatureStatistics();
			ByteBuffer request = buildFeatureRequest(requests, stats);
			// Checked after the request body is built so an aborted block never reaches the
			// network.
			if (isAbortRequest()) return;
			InputStream is = raw = connection.open(loadUrl, request);
			if (is == null) throw new Exception("no server response");
			if (statisticsEnabled) is = new CountingInputStream(is);
			// readFeatures may return early on abort after closing the stream. The check below
			// then skips the statistics output.
			readFeatures(is, stats);
			if (isAbortRequest())
			{
				if (statisticsEnabled) System.out.println("aborted response reading");
				return;
			}
			if (statisticsEnabled)
			{
				System.out.println(stats);
				System.out.println("Response Size: " + ((CountingInputStream) is).getCount() + " bytes");
			}
		}
		catch (Throwable x)
		{ throw sneakyThrow(x); }
		finally
		{ closeQuietly(raw); }
	}

	protected void editFeatures(FeatureLoadRequest[] requests)
	{
		InputStream raw = null;
		try
		{
			// Points and features shared with the editing collections need the grants, so the
			// profile must be loaded before the first edit response is applied.
			loadUserProfile();
			String loadUrl = baseUrl + "Mosaic.editFeatures?source=" + sourceName;
			ByteBuffer request = buildFeatureRequest(requests, null);
			if (isAbortRequest()) return;
			InputStream is = raw = connection.open(loadUrl, request);
			if (is == null) throw new Exception("no server response");
			readFeatureResponse(is);
			if (isAbortRequest())
			{
				if (statisticsEnabled) System.out.println("aborted response reading");
				return;
			}
		}
		catch (Throwable x)
		{ throw sneakyThrow(x); }
		finally
		{ closeQuietly(raw); }
	}

	private ByteBuffer buildFeatureRequest(FeatureLoadRequest[] requests,
	    FeatureStatistics stats)
	{
		// Request layout: a count of requests, then for each one its type pattern, an empty source
		// filter, the precision byte, the boxes, the simplification values and the property names.
		ByteBuffer request = new ByteBuffer();
		// number of requests
		int valid = 0;
		for (int i=0; i<requests.length; i++)
			if (requests[i] != null && requests[i].type_pattern != null) valid++;
		// The count uses the same null and missing-pattern tests as the loop below, so it always
		// equals the number of entries actually written.
		StreamVarInt.writeUnsignedInt(request, valid);

		for(int iRequest=0; iRequest<requests.length; iRequest++)
		{
			FeatureLoadRequest fr = requests[iRequest];
			if (fr == null)
			{
				Log2.warning("skip null request in MosaicServerLoader");
				continue;
			}
			if (fr.type_pattern == null)
			{
				Log2.warning("skip requests without type pattern in MosaicServerLoader");
				continue;
			}
			if (statisticsEnabled && stats != null) stats.configure(fr);
			StreamVarInt.writeString(request, fr.type_pattern);
			StreamVarInt.writeString(request, "");	// no source restriction
			request.writeByte(defaultPrecision);
			double precision = precisionScale(defaultPrecision);
			// bounds of the requests
			BoundingRegion bb = fr.bounding_boxes;
			int nbb = bb.getBoundingBoxNum();
			StreamVarInt.writeUnsignedInt(request, nbb);
			for (int iBB=0; iBB<nbb; iBB++)
			{
				BoundingBox b = bb.getBoundingBoxAt(iBB);
				// Coordinates are divided by the scale and truncated toward zero. Width and height
				// get one extra unit so the integer box still covers the truncated far edge. At
				// 1e-6, a width of 0.5 becomes roughly 500001.
				int x = (int) (b.x / precision);
				int y = (int) (b.y / precision);
				int dx = 1 + (int) (b.dx / precision);
				int dy = 1 + (int) (b.dy / precision);
				StreamVarInt.writeSignedInt(request, x);
				StreamVarInt.writeSignedInt(request, y);
				StreamVarInt.writeSignedInt(request, dx);
				StreamVarInt.writeSignedInt(request, dy);
			}
			// precision for simplification
			StreamVarInt.writeUnsignedInt(request, 1 + (int) fr.precision);
			StreamVarInt.writeUnsignedInt(request, (int) (fr.min_bb_width / precision));
			StreamVarInt.writeUnsignedInt(request, (int) (fr.min_bb_height / precision));
			// text load properties
			if (fr.load_properties != null)
			{
				StreamVarInt.writeUnsignedInt(request, fr.load_properties.length);
				for (int i=0; i<fr.load_properties.length; i++)
				{
					StreamVarInt.writeString(request, fr.load_properties[i]);
				}
			}
			else
			{
				request.writeInt(0);
			}
		}
		if (statisticsEnabled)
		{
			System.out.println("######################################");
			System.out.println("Request Size:  " + request.size() + " bytes");
		}
		return request;
	}

	private void readFeatures(InputStream is, FeatureStatistics stats)
		throws IOException
	{
		// Byte offsets for statistics: c0 marks the start, c1 the start of a feature, c2 the end
		// of its head and c3 the end of its shape. cs, cb, c4 and cf are the differences derived
		// from them.
		int c0 = 0;
		int c1 = 0, c2 = 0, c3 = 0, c4, cs, cb = 0, cf;
		if (statisticsEnabled)
		{
			c0 = ((CountingInputStream) is).getCount();
		}

		// read strings
		Vector sources = readStringTable("- sources:         ", is);
		Vector shape_types = readStringTable("- shape types:     ", is);
		Vector prop_keys = readStringTable("- property keys:   ", is);
		Vector prop_values = readStringTable("- property values: ", is);
		if (statisticsEnabled)
		{
			c1 = ((CountingInputStream) is).getCount();
			cs = c1 - c0;
			System.out.println("String Size: " + formatPercent(cs, 0));
		}

		// read features
		int n = StreamVarInt.readUnsignedInt(is);
		for (int i=0; i<n; i++)
		{
			String type = StreamVarInt.readString(is);

			int m = StreamVarInt.readUnsignedInt(is);
			int last_id = 0;
			for (int j=0; j<m; j++)
			{
				// don't read features in an abort request
				if (isAbortRequest())
				{
					is.close();
					return;
				}

				if (statisticsEnabled)
				{ c1 = ((CountingInputStream) is).getCount(); }
				// read feature head
				int id = StreamVarInt.readUnsignedInt(is) + last_id;
				last_id = id;
				String source = (String) sources.elementAt(
				    StreamVarInt.readUnsignedInt(is));
				// Sub-source names are qualified with the loader's source name to find the
				// collection.
				FeatureCollection collection = getCollection(sourceName + "." + source);
				String shape_type = (String) shape_types.elementAt(
				    StreamVarInt.readUnsignedInt(is));
				// Each feature carries its own precision digit count, so its coordinates may use a
				// different scale from others.
				double precision = precisionScale(StreamVarInt.readSignedInt(is));
				int point_count = 0;
				if (statisticsEnabled)
				{
					c2 = ((CountingInputStream) is).getCount();
				}
				// read feature data
				synchronized (collection.getLock())
				{
					// A feature already in the collection is reused: Point data replaces its
					// shape, while Line and Area data is merged into its existing shape.
					Feature f = collection.getFeature(id);
					if (f == null)
					{
						f = new Feature();
						f.id = id;
						f.type = type;
						collection.addFeature(f);
					}
					// shape
					if (shape_type.equals("Point"))
					{
						DoublePointShape shape = new DoublePointShape();
						shape.x = precision * StreamVarInt.readSignedInt(is);
						shape.y = precision * StreamVarInt.readSignedInt(is);
						f.shape = shape;
						point_count++;
					}
					else if (shape_type.equals("Line"))
					{
						if (f.shape == EmptyShape.EMPTY)
						{ f.shape = new DoubleGeometryMergeShape(); }
						readLineShape((DoubleGeometryMergeShape) f.shape, is, precision);
						point_count += ((DoubleGeometryMergeShape) f.shape).size;
					}
					else if (shape_type.equals("Area"))
					{
						if (f.shape == EmptyShape.EMPTY)
						{ f.shape = new DoubleGeometryMergeShape(); }
						readLineShape((DoubleGeometryMergeShape) f.shape, is, precision);
						point_count += ((DoubleGeometryMergeShape) f.shape).size;
					}
					else Log2.error("unknown shape type >" + shape_type + "<");

					if (statisticsEnabled)
					{
						c3 = ((CountingInputStream) is).getCount();
						cb = c3 - c2;
					}

					// read properties
					if (statisticsEnabled)
					{ c3 = ((CountingInputStream) is).getCount(); }
					f.properties = readProperties(is, f.properties, prop_keys, prop_values);

					if (statisticsEnabled)
					{
						c4 = ((CountingInputStream) is).getCount() - c3;
						cf = ((CountingInputStream) is).getCount() - c1;
						// cf is the whole feature's bytes, cb its shape bytes and c4 its property
						// bytes.
						stats.record(f, cf, cb, c4, point_count);
					}
				}
			} // for features of id-type

			// Progress is reported once per type group, not per feature.
			fireLoadingStep();
		} // for all id-types
	}

	private void readFeatureResponse(InputStream is)
	{
		try
		{
			// read references
			Vector sources = readStringTable("- sources:         ", is);
			Vector shape_types = readStringTable("- shape types:     ", is);
			Vector prop_keys = readStringTable("- property keys:   ", is);
			Vector prop_values = readStringTable("- property values: ", is);
			// The edit response uses one precision for everything it contains, read once after the
			// string tables.
			int precision = StreamVarInt.readSignedInt(is);
			double scale = precisionScale(precision);
			if (statisticsEnabled) System.out.println("precision: " + precision);

			// points
			int c = StreamVarInt.readUnsignedInt(is);
			for (int i=0; i<c; i++)
			{
				String subSource = (String) sources.elementAt(StreamVarInt.readUnsignedInt(is));
				HttpFeatureCollection source = (HttpFeatureCollection) findCollection(subSource);
				if (source == null) throw new Exception("Unknown subsource '" + subSource + "'");

				int m = StreamVarInt.readUnsignedInt(is);
				long last_id = 0L;
				int lastx = 0, lasty = 0;
				System.out.println("load " + m + " coordinates from source " + subSource);
				for(int j=0; j<m; j++)
				{
					if (isAbortRequest())
					{
						is.close();
						return;
					}
					// Ids and coordinates are both running sums of signed deltas within a group.
					// Coordinate deltas (10,5) then (2,-1) give points at 10,5 and 12,4 before
					// scaling.
					long id = StreamVarInt.readSignedLong(is) + last_id;
					last_id = id;
					int x = StreamVarInt.readSignedInt(is), y = StreamVarInt.readSignedInt(is);
					int type = StreamVarInt.readUnsignedInt(is);
					lastx += x;
					lasty += y;
					source.addPoint(id, scale * lastx, scale * lasty, type);
				}
			}

			// features
			int nt = StreamVarInt.readUnsignedInt(is);
			for (int i=0; i<nt; i++)
			{
				String type = StreamVarInt.readString(is);
				int nf = StreamVarInt.readUnsignedInt(is);
				if (statisticsEnabled) System.out.println("read " + nf + " features of " + type);
				long last_id = 0L;
				for (int j=0; j<nf; j++)
				{
					if (isAbortRequest())
					{
						is.close();
						return;
					}

					// Unlike the points section, feature id deltas here are unsigned.
					long id = StreamVarInt.readUnsignedLong(is) + last_id;
					last_id = id;
					int source = StreamVarInt.readUnsignedInt(is);
					String subsource = (String) sources.elementAt(source);
					HttpFeatureCollection collection = (HttpFeatureCollection) getCollection(subsource);

					String shape_type = (String) shape_types.elementAt(StreamVarInt.readUnsignedInt(is));
					// This value is kept as the feature's index and sent back unchanged by
					// writeFeature and writeFeatureDelete.
					int props = StreamVarInt.readUnsignedInt(is);
					IndexedFeature f = new IndexedFeature();
					f.id = id;
					f.type = type;
					f.index = props;

					if (shape_type.equals("Point"))
					{
						// A point feature refers to one shared point by its absolute id. The point
						// must have appeared in the points section, otherwise the whole response
						// fails.
						HttpPoint p = collection.getPoint(StreamVarInt.readSignedLong(is));
						if (p == null) throw new Exception("missing point (id=" + id + ", source=" + subsource + ")");
						f.shape = new HttpShape(p, collection);
					}
					else if (shape_type.equals("Line"))
					{
						f.shape = readPathShape(is, DoubleGeometry.TYPE_LINE, collection);
					}
					else if (shape_type.equals("Area"))
					{
						f.shape = readPathShape(is, DoubleGeometry.TYPE_AREA, collection);
					}
					else Log2.error("unknown shape type >" + shape_type + "<");

					// read properties
					f.properties = readProperties(is, f.properties, prop_keys, prop_values);
					// add the feature to the collection, if it is not already in and not removed locally
					if (collection.getFeature(id) == null && !collection.isRemoved(f.id))
					{ collection.addFeature(f); }
				} // for all features of a type
				fireLoadingStep();
			}
		}
		catch (Throwable x)
		{ throw sneakyThrow(x); }
	}

	/**
	 * Keys and values arrive as index pairs into the string tables. The shared empty set is
	 * replaced rather than written to.
	 */
	protected PropertySet readProperties(InputStream is, PropertySet existing,
		Vector prop_keys, Vector prop_values) throws IOException
	{
		PropertySet props = existing;
		if (props == null || props == EmptyPropertySet.INSTANCE)
		{ props = new ArrayPropertySet(); }
		int m = StreamVarInt.readUnsignedInt(is);
		for (int k=0; k<m; k++)
		{
			int prop_key = StreamVarInt.readUnsignedInt(is);
			int prop_value = StreamVarInt.readUnsignedInt(is);
			props.setProperty((String) prop_keys.elementAt(prop_key),
			    (String) prop_values.elementAt(prop_value));
		}
		return props;
	}

	/**
	 * Reads a count-prefixed list of strings. The title only labels the byte count printed when
	 * statistics are enabled.
	 */
	private Vector readStringTable(String title, InputStream is)
		throws IOException
	{
		int c0 = 0, c1;
		if (statisticsEnabled)
		{ c0 = ((CountingInputStream) is).getCount(); }

		Vector v = new Vector();
		int n = StreamVarInt.readUnsignedInt(is);
		for (int i=0; i<n; i++)
		{ v.addElement(StreamVarInt.readString(is)); }

		if (statisticsEnabled)
		{
			c1 = ((CountingInputStream) is).getCount();
			System.out.println(title + (c1 - c0) + " bytes");
		}
		return v;
	}

	private void readLineShape(DoubleGeometryMergeShape shape, InputStream is,
	    double precision) throws IOException
	{
		// Each point's type byte is run-length coded. A byte of 100 or more stands for type
		// byte-100, followed by a count of points that share it. Byte 102 then 3 means type 2 for
		// the next three points; a byte below 100 covers one point.
		int n = StreamVarInt.readUnsignedInt(is);
		int lastx = 0, lasty = 0;
		int lastid = 0;
		int reuse = 0; byte type = -1;
		// read points
		double[] xs = mergeBuffer.x;
		double[] ys = mergeBuffer.y;
		int[] ids = mergeBuffer.ids;
		byte[] ts = mergeBuffer.types;
		// The scratch arrays are reused between calls, so only the size is reset.
		mergeBuffer.size = 0;
		for (int p=0; p<n; p++)
		{
			if (reuse == 0)
			{
				type = (byte) is.read();
				if (type >= 100)
				{
					type -= 100;
					reuse = StreamVarInt.readUnsignedInt(is);
				}
				else reuse = 1;
			}
			reuse--;
			// Coordinates are deltas from the previous point and stay delta-coded across part
			// breaks.
			int x = StreamVarInt.readSignedInt(is) + lastx;
			int y = StreamVarInt.readSignedInt(is) + lasty;
			int id = StreamVarInt.readSignedInt(is);
			// A negative id starts a new part: the points gathered so far are merged into the
			// shape first, and this point opens the next part.
			if (id < 0)
			{
				// shape type 2 is a line
				if (shape.getType() == 2)
				{ Log2.warning("negative point positions should never occur in lines!"); }
				shape.merge(mergeBuffer);
				mergeBuffer.size = 0;
			}
			lastx = x;
			lasty = y;
			// The stored id is the running sum of all id values read so far, including the
			// negative ones that mark part breaks.
			lastid += id;
			if (xs == null || mergeBuffer.size >= xs.length)
			{
				// Capacity at least doubles, with 16 as the minimum. The local array references
				// are refreshed because ensureCapacity may swap the arrays.
				mergeBuffer.ensureCapacity(Math.max(16, 2 * mergeBuffer.size));
				xs = mergeBuffer.x;
				ys = mergeBuffer.y;
				ids = mergeBuffer.ids;
				ts = mergeBuffer.types;
			}
			xs[mergeBuffer.size] = x * precision;
			ys[mergeBuffer.size] = y * precision;
			ids[mergeBuffer.size] = lastid;
			ts[mergeBuffer.size] = type;
			mergeBuffer.size++;
		}
		// Merges the last part, which no negative id closes.
		shape.merge(mergeBuffer);
	}

	private HttpShape readPathShape(InputStream is, byte type,
	    HttpFeatureCollection collection)
	{
		try
		{
			HttpShape shape = new HttpShape(type, collection);
			int n = StreamVarInt.readUnsignedInt(is);
			long last_id = 0L;
			for (int p=0; p<n; p++)
			{
				// The first point id is absolute and each later one is a signed delta from the
				// previous id.
				long id = (p == 0 ?
					StreamVarInt.readSignedLong(is) :
						StreamVarInt.readSignedLong(is) + last_id);
				HttpPoint point = collection.getPoint(id);
				if (point == null)
				{ throw new Exception("missing point (id=" + id + ", source=" + sourceName + ")"); }
				// the first point carries the shape type, all following ones TYPE_COORD
				if (shape.count == 0) shape.addPoint(type, point);
				else shape.addPoint(DoubleGeometry.TYPE_COORD, point);
				last_id = id;
			}
			return shape;
		}
		catch (Throwable x)
		{ throw sneakyThrow(x); }
	}

	/**
	 * Divides 1 by ten, precision times. 6 gives about 1e-6, and 0 or a negative value gives 1.
	 */
	private double precisionScale(int precision)
	{
		double scale = 1;
		for(int i=0; i<precision; i++)
			scale /= 10;
		return scale;
	}

	/**
	 * Integer arithmetic keeps one truncated decimal. A value of 25 out of 200 gives 1000*25/200 =
	 * 125, then 12.5, so the result is "25 (12.5%)". A total of zero or less leaves only the
	 * value.
	 */
	public static String formatPercent(int value, int total)
	{
		String s = "" + value;
		if (total > 0)
		{
			s += " (";
			s += (total == 0 ? "0.0" : ((1000 * value / total) / 10.0));
			s += "%)";
		}
		return s;
	}

	/**
	 * Node record: the collection name, the operation byte (1 add, 2 update in editSave), the
	 * point id, its type and its coordinates at edit precision.
	 */
	protected void writeNode(String type, int op, HttpPoint p, ByteBuffer sink)
	{
		double precision = precisionScale(editPrecision);
		StreamVarInt.writeString(sink, type);
		sink.writeRawByte(op);
		StreamVarInt.writeSignedLong(sink, p.featureId);
		StreamVarInt.writeUnsignedInt(sink, p.type);
		StreamVarInt.writeSignedInt(sink, (int) (p.x / precision));
		StreamVarInt.writeSignedInt(sink, (int) (p.y / precision));
	}

	/**
	 * Feature record: the collection name, the operation (4 add, 5 update), id, type name, index,
	 * then a geometry tag of 0 for a point, 1 for a line or 2 otherwise.
	 */
	protected void writeFeature(String type, int op, IndexedFeature f, ByteBuffer sink)
	{
		HttpShape shape = (HttpShape) f.shape;
		// write segment head
		StreamVarInt.writeString(sink, type);
		sink.writeRawByte(op);
		StreamVarInt.writeSignedLong(sink, f.id);
		StreamVarInt.writeString(sink, f.type);
		StreamVarInt.writeUnsignedInt(sink, f.index);
		// write geometry
		if (shape.type == DoubleGeometry.TYPE_POINT)
		{
			sink.writeRawByte(0);
			StreamVarInt.writeSignedLong(sink, ((HttpPoint) shape.points[0]).featureId);
		}
		else
		{
			if (shape.type == DoubleGeometry.TYPE_LINE) sink.writeRawByte(1);
			else sink.writeRawByte(2);
			StreamVarInt.writeUnsignedInt(sink, shape.count);
			long id = 0L;
			for (int i=0; i<shape.count; i++)
			{
				HttpPoint point = (HttpPoint) shape.points[i];
				// Point ids in a path are sent as differences from the previous id, starting from
				// 0, the reverse of readPathShape.
				StreamVarInt.writeSignedLong(sink, point.featureId - id);
				id = point.featureId;
			}
		}
		// write properties
		Vector properties = new Vector();
		for (Enumeration props = f.properties.getPropertyNames(); props.hasMoreElements(); )
		{
			String key = (String) props.nextElement();
			// Keys starting with a dot are skipped. The rest are stored as alternating key and
			// value, so half the vector size is the pair count.
			if (key.startsWith(".")) continue;
			String value = f.properties.getProperty(key).toString();
			properties.addElement(key);
			properties.addElement(value);
		}
		StreamVarInt.writeUnsignedInt(sink, properties.size()/2);
		for (int i=0; i<properties.size(); i++)
		{
			StreamVarInt.writeString(sink, (String) properties.elementAt(i));
		}
	}

	protected void writeFeatureDelete(String type, IndexedFeature f, ByteBuffer sink)
	{
		StreamVarInt.writeString(sink, type);
		// Operation 6 marks a delete. The record carries only the id and index, with no geometry
		// or properties.
		sink.writeRawByte(6);
		StreamVarInt.writeSignedLong(sink, f.id);
		StreamVarInt.writeUnsignedInt(sink, f.index);
	}

	@Override
	public void editSave() throws IOException
	{
		if (!canEdit()) return;
		Log2.info("********** start commit " + sourceName + " **********");
		// Records go to a separate buffer first because their count must be written ahead of them
		// in the request.
		ByteBuffer body = new ByteBuffer();
		int count = 0;
		for (Enumeration em = collections.keys(); em.hasMoreElements(); )
		{
			String typeName = (String) em.nextElement();
			HttpFeatureCollection type = (HttpFeatureCollection) collections.get(typeName);
			if (!type.isEditable()) continue;
			Log2.info("*** commit " + typeName + " ***");
			synchronized (type.getLock())
			{
				// added and updated nodes
				Enumeration newNodes = type.pointsById.elements();
				while (newNodes.hasMoreElements())
				{
					HttpPoint p = (HttpPoint) newNodes.nextElement();
					// Negative point ids mark points created locally; existing points are sent
					// only when their loaded flag is set.
					if (p.featureId < 0)
					{
						Log2.info("add node " + p.featureId);
						writeNode(typeName, 1, p, body);
						count++;
					}
					else if (p.loaded)
					{
						Log2.info("update node " + p.featureId);
						writeNode(typeName, 2, p, body);
						count++;
					}
				}
				// add new features
				FeatureIterator2 features = type.getAddedFeatures();
				IndexedFeature f;
				Feature feature = null;
				while ((feature = features.next()) != null)
				{
					f = (IndexedFeature) feature;
					Log2.info("add feature " + f.id);
					writeFeature(typeName, 4, f, body);
					count++;
				}
				// update features
				features = type.getUpdatedFeatures();
				while ((feature = features.next()) != null)
				{
					f = (IndexedFeature) feature;
					Log2.info("update feature " + f.id);
					writeFeature(typeName, 5, f, body);
					count++;
				}
				// remove features
				features = type.getRemovedFeatures();
				while ((feature = features.next()) != null)
				{
					f = (IndexedFeature) feature;
					Log2.info("remove feature " + f.id);
					writeFeatureDelete(typeName, f, body);
					count++;
				}
			}
		}
		ByteBuffer request = new ByteBuffer();
		// Commit layout: the edit precision, the record count, then all records.
		StreamVarInt.writeSignedInt(request, editPrecision);
		StreamVarInt.writeUnsignedInt(request, count);
		request.writeBuffer(body);
		String commandURL = baseUrl + "Mosaic.commitFeatures?source=" + sourceName;
		InputStream is = connection.open(commandURL, request);
		// Only one byte of the reply is read before the stream is closed. Collections are told the
		// commit is done only after this read returns without an exception.
		try { is.read(); }
		finally { closeQuietly(is); }
		Log2.info("********** end commit " + sourceName + " **********");
		for (Enumeration em = collections.elements(); em.hasMoreElements(); )
		{
			HttpFeatureCollection collection = (HttpFeatureCollection) em.nextElement();
			if (!collection.isEditable()) continue;
			collection.editCommitDone();
		}
	}

	/**
	 * Close errors are ignored so they cannot hide the exception or result of the request being
	 * finished.
	 */
	private static void closeQuietly(InputStream is)
	{
		if (is == null) return;
		try { is.close(); }
		catch (IOException x) { ; }
	}

	// rethrows checked exceptions without declaring them
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{ throw (T) thrown; }
}
