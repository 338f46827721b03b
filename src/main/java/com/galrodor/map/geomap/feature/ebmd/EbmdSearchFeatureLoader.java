/*
 * Extends the ebmd loader with native search objects: a filter, polygon, multi-polyline and point
 * searches built on the parent's map database, and two scratch points. Only the two-argument
 * constructor creates them, after the parent has made the database; dispose frees them, then hands
 * off to the parent's dispose, which frees the database.
 */
package com.galrodor.map.geomap.feature.ebmd;

import com.galrodor.jni.MicroMap.Filter;
import com.galrodor.jni.MicroMap.MicroMap;
import com.galrodor.jni.MicroMap.Point;
import com.galrodor.jni.MicroMap.Search;

public class EbmdSearchFeatureLoader extends EbmdFeatureLoader {
	// some GeoMap data types
	private Filter filter;

	private Search polygonSearch = null;
	private Search polylineSearch = null;
	private Search pointSearch = null;

	private Point boxMin = null;
	private Point boxMax = null;

	private boolean enabled = true;

	/**
	 * Goes through the parent's constructor chain only, so every native field here stays null.
	 */
	public EbmdSearchFeatureLoader() {
		super();
	}

	public EbmdSearchFeatureLoader(String name, int cacheSizeKiloByte) {
		super(name, cacheSizeKiloByte);
		// create and initialize instances of the GeoMap data types
		filter = MicroMap.filterNew();
		// Created after super returns, because each search needs mapDatabase.
		polygonSearch = MicroMap.searchNew(mapDatabase, MicroMap.getSEARCH_POLYGON());
		polylineSearch = MicroMap.searchNew(mapDatabase, MicroMap.getSEARCH_MULTI_POLYLINE());
		pointSearch = MicroMap.searchNew(mapDatabase, MicroMap.getSEARCH_POINT());
		boxMin = MicroMap.pointNew();
		boxMax = MicroMap.pointNew();
	}

	/**
	 * release all resources
	 */
	@Override
	public void dispose() {
		// release all GeoMap data types
		if (boxMin != null) {
			// Each handle is nulled after freeing, so a repeated dispose skips it.
			MicroMap.pointFree(boxMin);
			boxMin = null;
		}
		if (boxMax != null) {
			MicroMap.pointFree(boxMax);
			boxMax = null;
		}
		if (pointSearch != null) {
			MicroMap.searchFree(pointSearch);
			pointSearch = null;
		}
		if (polylineSearch != null) {
			MicroMap.searchFree(polylineSearch);
			polylineSearch = null;
		}
		if (polygonSearch != null) {
			MicroMap.searchFree(polygonSearch);
			polygonSearch = null;
		}
		if (filter != null) {
			MicroMap.filterFree(filter);
			filter = null;
		}

		super.dispose();
	}
}
