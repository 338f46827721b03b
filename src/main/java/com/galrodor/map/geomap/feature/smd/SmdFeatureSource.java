/*
 * Reads an SMD map data file from a ByteReader and turns its records into Feature objects that are
 * added to a linked FeatureCollection. Opening checks the magic bytes and parses the header
 * section (version, precision, bounds, type names and property names). The cell sections are
 * indexed lazily on the first loadBlock call. Each block resets per-cell request state, folds
 * every request into the cell that holds its type, then decodes the chosen cells: delta-encoded
 * shapes, property strings and, for version 0.3 files, threshold sections whose partial paths are
 * merged into shapes loaded earlier through an index of merge ids. The reader buffer, coordinate
 * range and merge scratch shape are fields reused for every record, so decoding calls on one
 * instance must not overlap.
 */
package com.galrodor.map.geomap.feature.smd;

import com.galrodor.map.geomap.hashtable.IntHashtable;
import com.galrodor.map.geomap.util.ByteBuffer;
import com.galrodor.map.geomap.varint.BufferVarInt;
import com.galrodor.map.geomap.util.io.ByteReader;
import com.galrodor.map.geomap.util.list.ObjectList;
import com.galrodor.map.geomap.util.holder.CharArrayHolder;
import com.galrodor.map.geomap.feature.Feature;
import com.galrodor.map.geomap.feature.FeatureCollection;
import com.galrodor.map.geomap.feature.loader.FeatureLoadBlock;
import com.galrodor.map.geomap.feature.loader.FeatureLoadRequest;
import com.galrodor.map.geomap.feature.loader.WorkerThreadFeatureLoader;
import com.galrodor.map.geomap.feature.props.ArrayPropertySet;
import com.galrodor.map.geomap.feature.props.PropertySet;
import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.geo.BoundingRegion;
import com.galrodor.map.geomap.geo.DoubleGeometry;
import com.galrodor.map.geomap.geo.DoublePointList;
import com.galrodor.map.geomap.geo.shape.CompressedShape;
import com.galrodor.map.geomap.geo.shape.DoublePointShape;
import com.galrodor.map.geomap.geo.shape.DoubleGeometryShape;
import com.galrodor.map.geomap.geo.shape.PointListShape;
import com.galrodor.map.geomap.geo.shape.Shape;
import com.galrodor.map.geomap.geo.tile.ShapeQuery;
import com.galrodor.map.geomap.geo.tile.TileReader;
import com.galrodor.map.geomap.geo.tile.cache.TileCache;
import com.galrodor.map.geomap.geo.tile.cache.CachedTileSource;
import com.galrodor.sdf.util.PooledTokenizer;

import java.io.IOException;
import java.util.Hashtable;

/**
 *  Feature source reading SMD files.
 *
 *  The data is divided in cells where each cell contains some feature types.
 *  Loaded features are collected and added to the linked feature collection.
 */

public class SmdFeatureSource
{
	/*--------------------------------------------------------------------------------*
	 * Section structure:
	 *
	 * header*
	 *   int32      -> location of section end
	 *   byte       -> section type (2: feature cell, 3: name index)
	 *
	 * header fields:
	 *   "version"        -> version string
	 *   "precision"      -> DOUBLE
	 *   "bounds"         -> LONG (x, y) LONG (dx, dy)
	 *   "typecodes"      -> (STRING)+
	 *   "propertyNames"  -> (STRING)+
	 *--------------------------------------------------------------------------------*/

	static int validVersions[] = null;
	/**
	 * Encoded versions that open accepts; any other header version makes open throw.
	 */
	static
	{
		validVersions = new int[2];
		// Encoded as parseVersion does it, so "0.2" gives 0x00020000.
		validVersions[0] = 0x00020000;
		// Version 0.3 cells carry varint type ids and a pointer to a chain of threshold sections,
		// and their records start with extra bits; version 0.2 cells have none of these.
		validVersions[1] = 0x00030000;	// cell header has additional information
	}

	String name = null;

	// data source connection
	ByteReader source = null;
	/**
	 * Stays -1 until a "version" header field parses; open fails while it is negative.
	 */
	int version = -1;

	// file structure
	IndexEntry types[] = null;
	/**
	 * Maps each interned type name to its entry; applyRequest looks request type names up here by
	 * exact match.
	 */
	Hashtable  typesByName = new Hashtable();
	/**
	 * Null until readTiles runs, which loadBlock triggers on its first call.
	 */
	RegionTile tiles[] = null;

	FeatureInfo properties[] = null;
	/**
	 * Maps property names to entries whose selected flag decides which property values
	 * readProperties keeps.
	 */
	Hashtable propertiesByName = new Hashtable();

	/**
	 * World units, computed from the header's grid values times precision.
	 */
	BoundingBox bounds = new BoundingBox();
	/**
	 * World units per integer grid step: decoded coordinates are multiplied by it, and request
	 * sizes and boxes are divided by it.
	 */
	double precision = 0;

	// intermediate objects
	ObjectList pendingFeatures = new ObjectList();
	ObjectList spareFeatures   = new ObjectList();

	/**
	 * Set by each TileReader.read to the grid extent of the current record; its min corner is the
	 * start point for coordinate deltas.
	 */
	ShapeQuery 			 coordRange	  = new ShapeQuery();
	/**
	 * Decode target for compact geometry, reused for every record.
	 */
	DoubleGeometry 		 geometryBuffer  = new DoubleGeometry();
	/**
	 * Scratch shape: each partial path is decoded here and then merged into the shape of the
	 * feature owning its index.
	 */
	IndexedMergeShape    mergeShape      = new IndexedMergeShape();
	/**
	 * Maps merge index to the feature holding that IndexedMergeShape; it survives across blocks
	 * and is emptied only by setFeatures, clearShapes and unlockAndClear.
	 */
	IntHashtable  		 shapeIndex		  = new IntHashtable();

	/**
	 * Shared buffer that each readFully call fills with the next bytes of the source; header
	 * parsing, cell setup and record decoding all read from it.
	 */
	@SuppressWarnings("PMD.AvoidInstantiatingObjectsInLoops")
	ByteBuffer reader = new ByteBuffer();

	FeatureCollection 		   features = null;
	WorkerThreadFeatureLoader loader;
	/**
	 * Shared by all cell stores and threshold sections; rotated when a block starts and cleared
	 * when it ends.
	 */
	TileCache                cache = null;
	/**
	 * Set when readTiles meets a section of type 3.
	 */
	NameIndex index		     = null;
	boolean compactGeometry  = false;
	boolean simpleGeometry   = false;
	CharArrayHolder stringBuffer = new CharArrayHolder();
	Object scratch[] = new Object[16];
	/**
	 * Position just past the header section, where readTiles starts scanning.
	 */
	int dataStart = 0;
	int sectionType = 0;
	/**
	 * Absolute file position where the current section ends, not a length.
	 */
	int sectionEnd = 0;

	// statistics
	int featureCount = 0;
	/**
	 * Statistics below are reset at the start of each loadBlock.
	 */
	int mergedCount  = 0;
	int visitedCount = 0;
	int activeTiles = 0;
	int totalPoints = 0;
	int totalCount  = 0;

	/**
	 * load multiplies 0xFFFFFFFF by this to form idHighBits, e.g. 2 gives 0x1FFFFFFFE.
	 */
	int maxPrecision = 0;

	/**
	 * Constructor.
	 */
	public SmdFeatureSource(String name, ByteReader source)
	{
		this.name = name;
		cache = new TileCache(5000);
		// Initial room for decoding UTF-8 strings.
		stringBuffer.chars = new char[128];
		// The header is parsed at once, so construction throws whatever open throws for an invalid
		// file.
		open(source);
	}

	/**
	 * Return name.
	 */
	public String getName()
	{
		 return name;
	}

	/**
	 * Return source.
	 */
	public ByteReader getSource()
	{
		 return source;
	}

	/**
	 * Parse version value.
	 */
	protected static final int parseVersion(String str)
	{
	    PooledTokenizer tokens = PooledTokenizer.obtain();
	    tokens.reset(str, ".");
	    int value = 0;
	    // The first part goes into the top byte and each next part 8 bits lower: "0.3" gives
	    // 0x00030000, "1.2.3" gives 0x01020300.
	    int byteIndex = 24;
	    while (tokens.hasMoreTokens())
	    {
	        // A fifth part would need a negative shift, so the string is rejected.
	        if (byteIndex < 0)
	        {
	            value = -1;  // invalid version string
	            break;
	        }
	        try
	        {
	            // The mask keeps each part inside its byte, so "300" is stored as 44 without an
	            // error.
	            value = value | ((Integer.parseInt(tokens.nextToken()) & 0xFF) << byteIndex);
	            byteIndex -= 8;
	        }
	        catch (Exception e)
	        {
	            value = -1;  // invalid version string
	            break;
	        }
	    }
	    // Both the normal end and the two breaks reach this line, so the tokenizer always goes
	    // back to its pool.
	    tokens.recycle();
	    return value;
	}

	/**
	 * Create version string.
	 */
	protected static final String versionToString(int version)
	{
		StringBuffer strbuf = new StringBuffer("" +
		                      Integer.toString(version >>> 24));
		String str = strbuf.toString() + "." +
		             Integer.toString((version >>> 16) & 0xFF);
		if ((version & 0xFFFF) != 0)
		{
		    // 2 bytes version string
		    str += "." + Integer.toString((version >>> 8) & 0xFF);
		    if ((version & 0xFF) != 0)
		    {
		    	// 3 bytes version string
		        str += "." + Integer.toString(version & 0xFF);
		    }
		}
		return str;
	}

	/**
	 * Set the linked feature collection and reset the shape index.
	 */
	public void setFeatures(FeatureCollection features)
	{
		this.features = features;
		// A fresh index keeps merge ids of the previous collection from pointing at its features.
		shapeIndex = new IntHashtable();
	}

	/**
	 * Return the linked feature collection.
	 */
	public FeatureCollection getFeatures()
	{
		return features;
	}

	/**
	 * Set flag to read in geometry in compact format;
	 */
	public void setCompactGeometry(boolean enable)
	{
		compactGeometry = enable;
	}

	/**
	 * Set flag to read in geometry in simple format;
	 */
	public void setSimpleGeometry(boolean enable)
	{
		simpleGeometry = enable;
	}

	/**
	 * Set the factor used to compute the high id bits of loaded features.
	 */
	public void setMaxPrecision(int maxPrecision)
	{
		this.maxPrecision = maxPrecision;
	}

	/*-------------------------------------------------------------------------
	 *                 Access / Initialization
	 *------------------------------------------------------------------------*/

	/**
	 * Close this class.
	 */
	public void close()
	{
		source.close();
		// load reads features.isEditable, so a collection has to be set again before further
		// loading.
		setFeatures((FeatureCollection) null);
		setLoader((WorkerThreadFeatureLoader) null);
	}

	/**
	 * Get the spatial bounds for this source.
	 */
	public void getBounds(BoundingBox box)
	{
		box.setTo(bounds);
	}

	/**
	 * Set the corresponding loader.
	 */
	public void setLoader(WorkerThreadFeatureLoader loader)
	{
		this.loader = loader;
	}

	/*-------------------------------------------------------------------------
	 *                 Structure
	 *------------------------------------------------------------------------*/

	/**
	 * Read section header: section end position and section type.
	 */
	protected void readSectionHeader() throws IOException
	{
		// Five bytes: a 4-byte absolute end position followed by one type byte.
		reader.readFully(source, 5);
		sectionEnd = reader.readInt();
		sectionType = reader.readUnsignedByte();
	}

	/**
	 * Read header field.
	 */
	protected void readHeaderField(String key, ByteBuffer value)
	{
		// Keys not matched below are ignored.
		if (key.equals("version"))
		{
			version = parseVersion(value.toString());
		}
		else if (key.equals("precision"))
		{
			// precision must come before bounds in the header, since bounds is scaled by the
			// current value, which is 0 until this runs.
			precision = value.readDouble();
		}
		else if (key.equals("bounds"))
		{
			// E.g. precision 0.01 and grid value 12345 give 123.45.
			bounds.x  = precision*BufferVarInt.readSignedLong(value);
			bounds.y  = precision*BufferVarInt.readSignedLong(value);
			bounds.dx = precision*BufferVarInt.readUnsignedLong(value);
			bounds.dy = precision*BufferVarInt.readUnsignedLong(value);
		}
		else if (key.equals("typecodes"))
		{
			// Each index is the name's position in the list, which is the type id used by cells
			// and records; a duplicate name keeps both array slots, but the table maps it to the
			// later one.
			ObjectList list = new ObjectList();
			while (value.hasRemaining())
			{
				String name = BufferVarInt.readUtf8String(value, stringBuffer).intern();
				IndexEntry info = new IndexEntry();
				info.index	   = list.size;
				info.name	   = name;
				list.add(info);
				typesByName.put(name, info);
			}
			types = new IndexEntry[list.size];
			for (int i = 0; i < types.length; i++)
			{
				types[i] = (IndexEntry) list.elements[i];
			}
		}
		else if (key.equals("propertyNames"))
		{
			// Same scheme as typecodes: the position in the list is the property id that
			// readProperties reads per value.
			ObjectList list = new ObjectList();
			while (value.hasRemaining())
			{
				String name = BufferVarInt.readUtf8String(value, stringBuffer).intern();
				FeatureInfo info = new FeatureInfo();
				info.index = list.size;
				info.name  = name;
				list.add(info);
				propertiesByName.put(name, info);
			}
			properties = new FeatureInfo[list.size];
			for (int i = 0; i < properties.length; i++)
			{
				properties[i] = (FeatureInfo) list.elements[i];
			}
		}
	}

	/**
	 * Open feature source and read header section.
	 */
	public void open(ByteReader _src)
	{
		try
		{
			// Only the type table is cleared before new header fields are read.
			typesByName.clear();

			// open byte handler and validate magic string
			source = _src;
			// The first three bytes must spell "SMD".
			reader.readFully(source, "SMD".length());
			if (!reader.toString().equals("SMD"))
			{
				throw new Exception("no smd file (missing magic bytes)");
			}

			// read header section
			readSectionHeader();
			// sectionEnd is absolute, so subtracting the current position gives the remaining
			// header bytes.
			reader.readFully(source, sectionEnd - source.position());
			ByteBuffer value = new ByteBuffer();
			while (reader.hasRemaining())
			{
				String key = BufferVarInt.readUtf8String(reader, stringBuffer);
				// Each field is a key string, a varint length and that many value bytes.
				int len = BufferVarInt.readUnsignedInt(reader);
				// The copy bounds the value to its own bytes, so the hasRemaining loops in
				// readHeaderField stop at the field's end.
				value.copyFrom(reader, len);
				readHeaderField(key, value);
			}
			if (version < 0)
			{
				throw new Exception("unable to read version of SMD file");
			}

			// check version
			int i;
			for (i = 0; i < validVersions.length; i++)
			{
				if (validVersions[i] == version)
				{
					break;
				}
			}
			// Reaching the end of the loop means no accepted version matched; the message lists
			// the accepted ones, e.g. "0.2, 0.3".
			if (i == validVersions.length)
			{
				String validVersionStr = versionToString(validVersions[0]);
				for (int j = 1; j < validVersions.length; j++)
				{
					validVersionStr += ", " + versionToString(validVersions[j]);
				}
				throw new Exception(
				    "cannot read file of version "
				    + versionToString(version)
				    + " (valid versions: " + validVersionStr + ")");
			}

			// store data start position for later
			dataStart = source.position();
		}
		catch (Throwable e)
		{
			// Checked exceptions such as IOException leave unchanged even though open declares
			// none.
			throw sneakyThrow(e);
		}
	}

	/*-------------------------------------------------------------------------
	 *                 Loading
	 *------------------------------------------------------------------------*/

	/**
	 * Read cells of file.
	 * This will setup the cells of the file and prepare access to the tile contents.
	 */
	protected void readTiles() throws IOException
	{
		// Every section after the header is visited, up to the file length.
		source.seek(dataStart);

		ObjectList cellList = new ObjectList();
		long fileLength = source.length();
		while (source.position() < fileLength)
		{
			// read cell
			readSectionHeader();
			if (sectionType == 0x02)
			{

				// The cell length is read straight from the source, then that many cell-header
				// bytes are loaded into reader.
				int sectionLength = source.readInt();

				reader.readFully(source, sectionLength);

				int[] typeIDs;
				RegionTile cell;
				if (version >= 0x00030000)
				{
					int typeNum = BufferVarInt.readUnsignedInt(reader);
					// Each id takes at least one byte, so a count above the section length cannot
					// be valid.
					if (typeNum < 0 || typeNum > sectionLength)
					{
						throw new IOException("invalid type count in smd cell: " + typeNum);
					}
					typeIDs = new int[typeNum];
					for (int i = 0; i < typeNum; i++)
					{
						typeIDs[i] = checkTypeId(BufferVarInt.readUnsignedInt(reader));
					}
					// Four bytes holding the absolute position of the first threshold section; the
					// cell's records start just after them.
					reader.readFully(source, 4);
					int availLocation = source.position();

					int tileLocation = reader.readInt();
					int cur = tileLocation;
					CachedTileSource store = new CachedTileSource(source, source.position());
					store.setCache(cache);

					ObjectList sections = new ObjectList();
					// Each threshold section begins with the 4-byte absolute position of the next
					// one, and the chain ends once that value reaches sectionEnd; a tileLocation
					// equal to sectionEnd gives no sections.
					while (cur < sectionEnd)
					{
						source.seek(cur);
						reader.readFully(source, 4);
						cur = reader.readInt();
						ThresholdSection section = new ThresholdSection(source, source.position());
						section.setCache(cache);
						sections.add(section);
					}
					cell = new RegionTile(store, availLocation, tileLocation);
					// A single-type cell fixes the type so its records omit it; otherwise level
					// keeps RegionTile's own value, and load reads a per-record type only when
					// level is negative.
					if (typeIDs.length == 1)
					{
						cell.level = typeIDs[0];
					}
					if (sections.size > 0)
					{
						ThresholdSection[] arr = new ThresholdSection[sections.size];
						for (int i = 0; i < arr.length; i++)
						{
							arr[i] = (ThresholdSection) sections.elements[i];
						}
						cell.children = arr;
					}
				}
				else
				{
					// Version 0.2 cells use an int32 count and one byte per type id, and have no
					// threshold sections.
					int typeNum = reader.readInt();
					if (typeNum < 0 || typeNum > sectionLength)
					{
						throw new IOException("invalid type count in smd cell: " + typeNum);
					}
					typeIDs = new int[typeNum];
					for (int i = 0; i < typeNum; i++)
					{
						typeIDs[i] = checkTypeId(reader.readUnsignedByte());
					}
					int availLocation = source.position();
					int tileLocation = sectionEnd;
					CachedTileSource store = new CachedTileSource(source, source.position());
					store.setCache(cache);
					cell = new RegionTile(store, availLocation, tileLocation);
				}

				// finish cell placement
				cellList.add(cell);
				for (int i = 0; i < typeIDs.length; i++)
				{
					// A type listed in several cells ends up pointing at the last one read.
					types[typeIDs[i]].cell = cell;
				}
			}
			else if (sectionType == 0x03)
			{
				index = new NameIndex(source, source.position());
			}

			// Seeking to the end skips whatever the branch did not consume, including sections of
			// other types.
			source.seek(sectionEnd);
		}

		// copy to array
		tiles = new RegionTile[cellList.size];
		for (int i = 0; i < tiles.length; i++)
		{
			tiles[i] = (RegionTile) cellList.elements[i];
		}
	}

	/**
	 * Scan cells, reset loaded type status and setup region and area
	 * properties of the cells.
	 */
	protected void resetTiles()
	{
		// initialize tiles and resolve types
		for (int i = 0; i < tiles.length; i++)
		{
			RegionTile tile = tiles[i];
			tile.built   = false;
			tile.region.clear();
			// MAX_VALUE and area 0 let applyRequest keep the smallest size and the largest
			// precision across requests.
			tile.minIndex = Integer.MAX_VALUE;
			tile.maxIndex = Integer.MAX_VALUE;
			tile.area    = 0;
			tile.ids     = null;
		}

		// clear feature loaded status
		for (int i = 0; i < types.length; i++)
		{
			// Types and properties start unselected; applyRequest selects them again.
			types[i].loaded = false;
		}
		for (int i = 0; i < properties.length; i++)
		{
			properties[i].selected = false;
		}
	}

	/**
	 * Find and choose tile for request, reset loaded status for type.
	 */
	@SuppressWarnings("PMD.NPathComplexity")
	protected void applyRequest(FeatureLoadRequest request, long ids[])
	{
		// A request without a type is split into one copy per known type.
		if (request.type_pattern == null)
		{
			// apply to all types
			for (int i = 0; i < types.length; i++)
			{
				String type = types[i].name;
				FeatureLoadRequest sub = new FeatureLoadRequest(request);
				sub.type_pattern = type;
				applyRequest(sub, ids);
			}
			return;
		}

		if (!request.bounding_boxes.intersects(bounds))
		{
			return;
		}

		// The name is matched exactly, not as a pattern; unknown types, or types that are in no
		// cell, are skipped.
		IndexEntry info = (IndexEntry) typesByName.get(request.type_pattern);
		if (info == null || info.cell == null)
		{
			return;
		}
		RegionTile tile = info.cell;

		// check ids
		if (ids != null)
		{
			int i;
			for (i = 0; i < ids.length; i++)
			{
				long id = ids[i];
				if (tile.start <= id && id < tile.end)
				{
					break;
				}
			}
			if (i >= ids.length)
			{
				return;
			}
		}

		// assign properties to load
		String propertyNames[] = request.load_properties;
		// A null list selects every property; selections add up over all requests of the block, so
		// a tile reads the union.
		if (propertyNames == null)
		{
			for (int i = 0; i < properties.length; i++)
			{
				properties[i].selected = true;
			}
		}
		else
		{
			for (int i = 0; i < propertyNames.length; i++)
			{
				String name = propertyNames[i];
				FeatureInfo prop = (FeatureInfo) propertiesByName.get(name);
				if (prop != null)
				{
					prop.selected = true;
				}
			}
		}

		info.loaded  = true;
		tile.built   = true;
		// The tile keeps the largest precision of its requests; load compares it with section
		// thresholds.
		if (request.precision > tile.area)
		{
			tile.area = request.precision;
		}

		// merge request data
		int minSize  = (int) (request.min_bb_width /precision);
		int maxSize  = (int) (request.min_bb_height/precision);
		// The tile region becomes the union of all request boxes.
		tile.region.addBoundingRegion(request.bounding_boxes);
		if (tile.minIndex > minSize)
		{
			tile.minIndex = minSize;
		}
		if (tile.maxIndex > maxSize)
		{
			tile.maxIndex = maxSize;
		}
	}

	/**
	 * Flush byte buffers.
	 */
	public void flush()
	{
		// Rotating first and then clearing matches the cache steps that loadBlock does.
		cache.rotate();
		cache.clear();
	}

	/**
	 * Load the features of a block.
	 */
	@SuppressWarnings("PMD.NPathComplexity")
	public void loadBlock(FeatureLoadBlock request) throws IOException
	{
		// The cache is rotated at the start of every block, and also cleared on the early return
		// below.
		cache.rotate();
		if (!request.region.intersects(bounds))
		{
			cache.clear();
			return;
		}

		if (tiles == null)
		{
			// Cells are indexed once, on the first block.
			readTiles();
		}

		// prepare cells and chose them for request
		FeatureLoadRequest[] requests = request.requests;
		// Per-block state must be cleared before requests are applied, since applyRequest only
		// ever widens it.
		resetTiles();
		featureCount = 0;
		mergedCount  = 0;
		visitedCount = 0;
		activeTiles  = 0;
		totalPoints	 = 0;
		totalCount	 = 0;
		for (int i = 0; i < requests.length; i++)
		{
			applyRequest(requests[i], request.object_ids);
		}

		// load selected cells
		for (int i = 0; i < tiles.length; i++)
		{
			RegionTile tile = tiles[i];
			// Every tile gets the block's ids, whether or not it will be loaded.
			tile.ids = request.object_ids;
			if (tile.built)
			{
				activeTiles++;
				load(tile);
				// An abort is checked between tiles, in addition to the per-record check in load.
				if (loader != null && loader.isAbortRequest())
				{
					break;
				}
			}
		}
		cache.clear();
	}

	/*-------------------------------------------------------------------------
	 *                 Cell Loading
	 *------------------------------------------------------------------------*/

	/**
	 * Convert BoundingRegion to int box list.
	 */
	protected int[] toIntBoxes(BoundingRegion region)
	{
		// Four ints per box in the order minX, minY, maxX, maxY, in grid units; e.g. x=2.0, dx=0.5
		// and precision 0.5 give 4 and 5.
		int bbNum = region.getBoundingBoxNum();
		int bbs[] = new int[bbNum*4];
		for (int i = 0; i < bbNum; i++)
		{
			BoundingBox box = region.getBoundingBoxAt(i);
			bbs[i*4+0] = (int) (box.x/precision);
			bbs[i*4+1] = (int) (box.y/precision);
			bbs[i*4+2] = (int) ((box.x+box.dx)/precision);
			bbs[i*4+3] = (int) ((box.y+box.dy)/precision);
		}
		return bbs;
	}

	/**
	 * Fill features in cell.
	 */
	@SuppressWarnings("PMD.ExcessiveMethodLength")
	public void load(RegionTile tile)
	{
		CachedTileSource store	= tile.store;
		int typeID 				= tile.level;
		boolean editable		= features.isEditable();

		int[]  bbs    = toIntBoxes(tile.region);
		TileReader idSource  = null;
		long   id;
		// Zero when maxPrecision is 0, 0xFFFFFFFF when it is 1.
		long   idHighBits = 0x00000000FFFFFFFFL * maxPrecision;

		// read objects
		idSource = new FeatureIdSource(bbs, tile.minIndex, tile.maxIndex, tile.ids,
									   store, features, idHighBits);
		// A negative id ends the loop; otherwise the record's remaining fields are read from
		// reader and its extent is in coordRange.
		while ((id = idSource.read(reader, coordRange)) >= 0)
		{
			// check loading interrupt request
			if (loader != null && loader.isAbortRequest())
			{
				pendingFeatures.clear();
				return;
			}

			visitedCount++;
			Feature point = null;
			int selection = 0;
			int extraBits = 0;
			if (version >= 0x00030000)
			{
				// Version 0.3 records begin with extra bits; bit 0 marks a shape that later
				// partial paths may extend.
				extraBits = BufferVarInt.readUnsignedInt(reader);
				if (typeID >= 0)
				{
					selection = typeID;
				}
				else
				{
					// A per-record type id is read only when the cell has no fixed type; records
					// of unloaded or unknown types are skipped.
					selection = BufferVarInt.readUnsignedInt(reader);
					if (selection < 0 || selection >= types.length || !types[selection].loaded)
					{
						continue;
					}
				}
			}
			else
			{
				// Version 0.2 records hold the type id as one raw byte, read by advancing pos
				// directly.
				selection = reader.buf[reader.pos++] & 0xFF;
				if (selection >= types.length || !types[selection].loaded)
				{
					continue;
				}
			}

			point = new Feature();
			point.id = id;
			point.type = types[selection].name;
			if (editable)
			{
				point.flags |= Feature.FLAG_CHANGEABLE;
			}

			// read in shape
			if (coordRange.minX == coordRange.maxX && coordRange.minY == coordRange.maxY) {
				point.shape = new DoublePointShape(precision*coordRange.minX,
												   precision*coordRange.minY);
			} else if ((extraBits & 0x01) == 0) {
				point.shape = readShape(reader, coordRange);
			} else {
				// merge shape to enable further updates
				IndexedMergeShape shape = new IndexedMergeShape();
				readMergeShape(reader, coordRange, shape, false);
				point.shape = shape;
				// The shape is registered under its merge index so that partial paths read later
				// in this or another load can find it.
				shapeIndex.put(shape.index, point);
			}

			// -- read property values
			point.properties = readProperties(reader);

			// -- store object
			featureCount++;
			pendingFeatures.add(point);
		}

		totalPoints += store.getRequests();
		totalCount  += store.getHits();

		// determine the bounding region of the loaded and the selected features
		if (tile.ids != null)
		{
			BoundingRegion region = new BoundingRegion();
			BoundingBox sub = new BoundingBox();
			for (int i = 0; i < pendingFeatures.size; i++)
			{
				((Feature) pendingFeatures.elements[i]).shape.getBoundingBox(sub);
				region.addBoundingBox(sub);
			}
			for (int i = 0; i < tile.ids.length; i++)
			{
				Feature p = features.getFeature(tile.ids[i]);
				if (p != null)
				{
					p.shape.getBoundingBox(sub);
					region.addBoundingBox(sub);
				}
			}
			bbs = toIntBoxes(region);
		}

		// read partial paths
		ThresholdSection[] regions = tile.children;
		if (regions != null)
		{
			// Merging changes shapes of features that may already be in the collection from
			// earlier loads, so it runs under the collection lock.
			synchronized(features.getLock())
			{
				for (int i = 0; i < regions.length; i++)
				{
					ThresholdSection section = regions[i];
					// A section is read only when the largest precision requested for the tile
					// reaches its threshold.
					if (tile.area < section.threshold)
					{
						continue;
					}
					TileReader it = section.createReader(bbs);
					while ((id = it.read(reader, coordRange)) >= 0)
					{
						visitedCount++;
						mergedCount++;
						// Each partial path is decoded into the shared scratch shape and merged
						// into the feature with the same index; paths with an unknown index are
						// dropped.
						readMergeShape(reader, coordRange, mergeShape, false);
						Feature point = (Feature) shapeIndex.get(mergeShape.index);
						if (point == null)
						{
							continue;
						}
						((IndexedMergeShape) point.shape).merge(mergeShape);
					}
					totalPoints += section.getRequests();
					totalCount  += section.getHits();
				}
			}
		}

		// flush pending features
		if (pendingFeatures.size > 0)
		{
			// The features are added under the lock, and the loader gets one step event for each
			// tile that produced features.
			synchronized(features.getLock())
			{
				for (int i = 0; i < pendingFeatures.size; i++)
				{
					Feature point = (Feature) pendingFeatures.elements[i];
					features.addFeature(point);
				}
			}
			pendingFeatures.clear();
			if (loader != null)
			{
				loader.fireLoadingStep();
			}
		}
	}

	/**
	 * Fill properties from buffer.
	 */
	@SuppressWarnings("PMD.NPathComplexity")
	public PropertySet readProperties(ByteBuffer buffer)
	{
		PropertySet propertySet = new ArrayPropertySet();
		// One count byte, then for each entry a one-byte property id followed by a string.
		int count = buffer.readUnsignedByte();
		for (int i = 0; i < count; i++)
		{
			int id = buffer.readUnsignedByte();
			// Ids outside the property table are skipped over, not rejected.
			if (id >= properties.length)
			{
				BufferVarInt.skipString(buffer);
				continue;
			}
			FeatureInfo prop = properties[id];
			if (prop.selected)
			{
				String value = BufferVarInt.readUtf8String(buffer, stringBuffer);
				propertySet.setProperty(prop.name, value);
			}
			else
			{
				BufferVarInt.skipString(buffer);
			}
		}
		return propertySet;
	}

	/**
	 * Read in a simple shape.
	 */
	@SuppressWarnings("PMD.AvoidInstantiatingObjectsInLoops")
	public Shape readShape(ByteBuffer buffer, ShapeQuery coordRange)
	{
		// Compact geometry wins when both flags are set.
		if (compactGeometry)
		{
			readGeometry(buffer, coordRange.minX, coordRange.minY, geometryBuffer, false);
			return new CompressedShape(precision, geometryBuffer);
		}
		else if (simpleGeometry)
		{
			PointListShape line = new PointListShape();
			readPoints(buffer, coordRange.minX, coordRange.minY, line);
			return line;
		}
		else
		{
			DoubleGeometryShape shape = new DoubleGeometryShape();
			readGeometry(buffer, coordRange.minX, coordRange.minY, shape, true);
			// The box comes from the record extent, so it needs no pass over the points.
			shape.setBoundingBox(coordRange.minX*precision, coordRange.minY*precision,
							     (coordRange.maxX-coordRange.minX)*precision, (coordRange.maxY-coordRange.minY)*precision);
			return shape;
		}
	}

	/**
	 * Read in shape points.
	 */
	@SuppressWarnings("PMD.NPathComplexity")
	public void readGeometry(ByteBuffer buffer, int absoluteX, int absoluteY,
	                         DoubleGeometry ptlist, boolean fixedSize)
	{
		// Decodes straight from the byte array with a local cursor and writes the cursor back to
		// pos at the end.
		byte[] bytes = buffer.buf;
		int cur = buffer.pos;
		int count = 0;
		byte n = 0;
		do
		{
			// Varints here put 7-bit groups most significant first, and a set high bit means more
			// follows: 0x81 0x05 gives 133.
			n = bytes[cur++];
			count = (count << 7) | (n & 0x0000007F);
		} while ((n & 0x00000080) == 0x80);
		// Rejects counts larger than the bytes left before any storage is sized for them.
		checkPointCount(count, bytes.length - cur);
		if (fixedSize)
		{
			// With fixedSize, capacity is set to exactly count and the size field is written
			// directly; otherwise setSize handles growth.
			ptlist.setCapacity(count);
			ptlist.size = count;
		}
		else
		{
			ptlist.setSize(count);
		}
		double xs[] = ptlist.x;
		double ys[] = ptlist.y;
		byte[]	types = ptlist.types;
		int cx = absoluteX;
		int cy = absoluteY;
		int runLength = 0;
		byte type = 0;
		for (int i = 0; i < count; i++)
		{
			// A new type byte comes when i reaches runLength: with the high bit clear it covers
			// one point; with it set, the low 7 bits are the type and a varint gives the run, so
			// 0x83 0x04 gives type 3 for 4 points.
			if (i == runLength)
			{
				// read type and run length
				type = bytes[cur++];
				if ((type & 0x80) == 0)
				{
					runLength++;
				}
				else
				{
					type = (byte) (type & 0x7F);
					int length = 0;
					do
					{
						n = bytes[cur++];
						length = (length << 7) | (n & 0x0000007F);
					} while ((n & 0x00000080) == 0x80);
					runLength += length;
				}
			}
			// read coords
			int dx = 0;
			do
			{
				n = bytes[cur++];
				dx = (dx << 7) | (n & 0x0000007F);
			} while ((n & 0x00000080) == 0x80);
			// Zigzag deltas from the record's min corner: an even z adds z/2 and an odd z adds
			// -(z+1)/2, so 4 gives +2 and 5 gives -3.
			cx += (dx&0x1) == 1 ? ~(dx>>>1) : (dx>>>1);
			int dy = 0;
			do
			{
				n = bytes[cur++];
				dy = (dy << 7) | (n & 0x0000007F);
			} while ((n & 0x00000080) == 0x80);
			cy += (dy&0x1) == 1 ? ~(dy>>>1) : (dy>>>1);
			// Grid values become world units only here; the running sums stay integers.
			xs[i] = precision*cx;
			ys[i] = precision*cy;
			types[i] = type;
		}
		buffer.pos = cur;
	}

	/**
	 * Read in shape points into a simple point list.
	 */
	public void readPoints(ByteBuffer buffer, int absoluteX, int absoluteY,
	                       DoublePointList ptlist)
	{
		// Same field order as readGeometry (count, type runs, x and y deltas), but read through
		// BufferVarInt and appended with addPoint.
		int count = BufferVarInt.readUnsignedInt(buffer);
		int cx = absoluteX;
		int cy = absoluteY;
		byte type = 0;
		int runLength = 0;
		for (int i = 0; i < count; i++)
		{
			if (i == runLength)
			{
				// read type and run length
				int n = buffer.readUnsignedByte();
				type = (byte) n;
				if ((type & 0x80) == 0)
				{
					runLength++;
				}
				else
				{
					type = (byte) (type & 0x7F);
					runLength += BufferVarInt.readUnsignedInt(buffer);
				}
			}
			// read coords
			cx += BufferVarInt.readSignedInt(buffer);
			cy += BufferVarInt.readSignedInt(buffer);
			ptlist.addPoint(type, precision*cx, precision*cy);
		}
	}

	/**
	 * Read shape with indexed id field.
	 */
	@SuppressWarnings("PMD.NPathComplexity")
	public void readMergeShape(ByteBuffer buffer, ShapeQuery range,
	                           IndexedMergeShape shape, boolean fixedSize)
	{
		byte[] bytes = buffer.buf;
		int cur = buffer.pos;

		// integer index
		int index = 0;
		byte n = 0;
		do
		{
			n = bytes[cur++];
			index = (index << 7) | (n & 0x0000007F);
		} while ((n & 0x00000080) == 0x80);
		shape.index = index;

		// shape itself
		int count = 0;
		n = 0;
		do
		{
			n = bytes[cur++];
			count = (count << 7) | (n & 0x0000007F);
		} while ((n & 0x00000080) == 0x80);
		checkPointCount(count, bytes.length - cur);
		if (fixedSize)
		{
			shape.setCapacity(count);
			shape.size = count;
		}
		else
		{
			shape.setSize(count);
		}
		double xs[] = shape.x;
		double ys[] = shape.y;
		byte[]	types = shape.types;
		int [] ids = shape.ids;
		int cx = range.minX;
		int cy = range.minY;
		int typeLimit = 0;
		byte type = 0;
		// Running point id; each point adds its encoded delta.
		int ci = 0;
		for (int i = 0; i < count; i++)
		{
			if (i == typeLimit)
			{
				// read type and run length
				type = bytes[cur++];
				if ((type & 0x80) == 0)
				{
					typeLimit++;
				}
				else
				{
					type = (byte) (type & 0x7F);
					int extra = 0;
					do
					{
						n = bytes[cur++];
						extra = (extra << 7) | (n & 0x0000007F);
					} while ((n & 0x00000080) == 0x80);
					typeLimit += extra;
				}
			}
			// read coords
			int dx = 0;
			do
			{
				n = bytes[cur++];
				dx = (dx << 7) | (n & 0x0000007F);
			} while ((n & 0x00000080) == 0x80);
			cx += (dx&0x1) == 1 ? ~(dx>>>1) : (dx>>>1);
			int dy = 0;
			do
			{
				n = bytes[cur++];
				dy = (dy << 7) | (n & 0x0000007F);
			} while ((n & 0x00000080) == 0x80);
			cy += (dy&0x1) == 1 ? ~(dy>>>1) : (dy>>>1);
			// id
			int c = 0;
			do
			{
				n = bytes[cur++];
				c = (c << 7) | (n & 0x0000007F);
			} while ((n & 0x00000080) == 0x80);
			// Id deltas 3, 0, 2 give ids 3, 3, 5.
			ci += c;
			xs[i] = precision*cx;
			ys[i] = precision*cy;
			ids[i] = ci;
			types[i] = type;
		}
		buffer.pos = cur;
		// The box is set from the record extent, as in readShape.
		shape.setBoundingBox(range.minX*precision, range.minY*precision,
							 (range.maxX-range.minX)*precision, (range.maxY-range.minY)*precision);
	}

	/*-------------------------------------------------------------------------
	 *                 Updates
	 *------------------------------------------------------------------------*/

	/**
	 * Index feature so it can be updated.
	 */
	public void indexFeature(Feature point)
	{
		Shape shape = point.shape;
		// Only features with merge shapes are indexed; others are ignored.
		if (shape instanceof IndexedMergeShape)
		{
			shapeIndex.put(((IndexedMergeShape) shape).index, point);
		}
	}

	/**
	 * Clear the shape index.
	 */
	public void clearShapes()
	{
		shapeIndex.clear();
	}

	/**
	 * Unlock any data to enable further parsing or loading operations at the source.
	 */
	public void unlockAndClear()
	{
		// Resets the shared cache as well as dropping every indexed shape.
		cache.reset();
		shapeIndex.clear();
	}

	/**
	 * Check that a type id read from the file refers to a known type.
	 */
	private int checkTypeId(int typeId) throws IOException
	{
		// types is null when the header had no typecodes field, so every id fails then.
		if (types == null || typeId < 0 || typeId >= types.length)
		{
			throw new IOException("invalid type id in smd cell: " + typeId);
		}
		return typeId;
	}

	/**
	 * Check that a point count fits into the remaining encoded bytes.
	 */
	private static void checkPointCount(int count, int available)
	{
		// A count above the remaining bytes cannot be decoded, and checking first keeps storage
		// from being sized by it.
		if (count < 0 || count > available)
		{
			throw new IllegalArgumentException("invalid point count in smd data: " + count);
		}
	}

	/**
	 * Rethrow any throwable without declaring or wrapping it.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		// The cast to T is unchecked after erasure, so any throwable passes out unwrapped; the
		// return type lets callers write throw sneakyThrow(e).
		throw (T) thrown;
	}
}
