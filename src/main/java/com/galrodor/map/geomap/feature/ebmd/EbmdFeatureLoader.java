package com.galrodor.map.geomap.feature.ebmd;

import com.galrodor.debug.Log2;
import com.galrodor.jni.MicroMap.Database;
import com.galrodor.jni.MicroMap.GeoMapDirect;
import com.galrodor.jni.MicroMap.MicroMap;
import com.galrodor.jni.MicroMap.MicroMapLoader;
import com.galrodor.jni.MicroMap.Point;
import com.galrodor.map.geomap.feature.loader.FeatureLoadBlock;
import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.util.resource.ResourceSource;
import com.galrodor.sdf.SdfNode;

import java.io.IOException;

/**
 * This feature loader manages a set of ebmd data files.
 */
public class EbmdFeatureLoader extends EbmdFileFeatureLoader {
	// some GeoMap data types
	protected Database mapDatabase;

	private int mapCount = 0;

	private Point boundsMin = null;
	private Point boundsMax = null;

	static {
		// load the libs
		MicroMapLoader.loadLibrary();
	}

	/**
	 * constructs a new microMap feature loader
	 */
	public EbmdFeatureLoader() {
		// The default cache size is 5 * 1024 * 1024 = 5242880, passed to databaseNew unchanged and
		// logged as bytes.
		this(null, 5 * 1024 * 1024);
	}

	/**
	 * constructs a new microMap feature loader
	 * 
	 * @param cacheSizeKiloByte
	 *            size of memory cache in bytes
	 */
	public EbmdFeatureLoader(String name, int cacheSizeKiloByte) {
		super(name);
		exportEnabled = true;
		// create and initialize instances of the GeoMap data types
		mapDatabase = MicroMap.databaseNew(cacheSizeKiloByte);
		MicroMapLoader.logInfo("database created with " + cacheSizeKiloByte + " bytes");
		// Allocated once and reused by every getBoundingBox call; dispose frees them.
		boundsMin = MicroMap.pointNew();
		boundsMax = MicroMap.pointNew();
	}

	/**
	 * initialize the micro map feature loader using data from a configuration
	 * block in the sdf file.
	 * 
	 * @param config
	 *            configuration block
	 */
	@Override
	public void init(SdfNode config, ResourceSource context) throws IOException {
		// Drops maps from any earlier call before the base class reads the new configuration.
		unloadAllMaps();
		super.init(config, context);
	}

	/**
	 * really do the loading of ebmd files instead of the base file.
	 * 
	 * @param filenames
	 *            the files to load
	 */
	@Override
	protected void loadFiles(String[] filenames) {
		for (int i = 0; i < filenames.length; ++i)
			addMapFile(filenames[i]);
	}

	/**
	 * release all resources
	 */
	@Override
	public void dispose() {
		// release all maps
		unloadAllMaps();

		// release all GeoMap data types
		if (boundsMin != null) {
			// Fields are set to null after freeing, so a second dispose skips the native frees.
			MicroMap.pointFree(boundsMin);
			boundsMin = null;
		}
		if (boundsMax != null) {
			MicroMap.pointFree(boundsMax);
			boundsMax = null;
		}

		// The database is freed only after unloadAllMaps has released its maps.
		if (mapDatabase != null) {
			MicroMap.databaseFree(mapDatabase);
			mapDatabase = null;
		}
		super.dispose();
	}

	public void setDataSource(ResourceSource context) {
		loadContext = context;
	}

	/**
	 * add a microMap to the cache.
	 * 
	 * @param filename
	 *            the file to load
	 */
	public void addMapFile(String filename) {
		if (filename == null)
			return;
		Log2.info("add map " + filename);
		MicroMapLoader.logInfo("add EBMD file " + filename);
		// load it
		MicroMap.databaseLoadMap(mapDatabase, filename, null);
		// Counts calls, so adding the same file twice counts it twice; only unloadAllMaps resets
		// it.
		++mapCount;
	}

	/**
	 * release all loaded maps.
	 */
	public void unloadAllMaps() {
		// release them
		if (mapDatabase != null)
			MicroMap.databaseUnloadAllMaps(mapDatabase);
		// Reset even when mapDatabase is null.
		mapCount = 0;
	}

	/**
	 * retrieve the bounding box covering all maps.
	 * 
	 * @param box
	 *            return for the bounding box
	 * @return false means there was a problem retrieving the bounding box.
	 */
	@Override
	public boolean getBoundingBox(BoundingBox box) {
		// Cleared first, so a false return leaves an empty box rather than the previous bounds.
		box.clear();
		if (!MicroMap.databaseGetBoundingBox(mapDatabase, boundsMin, boundsMax))
			return false;
		// addPoint takes longitude before latitude.
		box.addPoint(MicroMap.pointLongitude(boundsMin), MicroMap.pointLatitude(boundsMin));
		box.addPoint(MicroMap.pointLongitude(boundsMax), MicroMap.pointLatitude(boundsMax));
		return true;
	}

	// implementation
	@Override
	protected void loadBlock(FeatureLoadBlock block) {
		MicroMapLoader.logTrace("--> handle requests");
		// Passes the raw native database pointer; dispose sets mapDatabase to null, so this must not
		// run after it.
		GeoMapDirect.handleRequests(this, mapDatabase.swigCPtr, block);
		MicroMapLoader.logTrace("<-- handle requests");
	}
}
