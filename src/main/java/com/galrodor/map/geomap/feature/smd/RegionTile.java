/*
 * Holds a tile's bounding region, ids, index range, area, children and level, tied to a tile store
 * and to the start-to-end range given at construction.
 */
package com.galrodor.map.geomap.feature.smd;

import com.galrodor.map.geomap.geo.BoundingRegion;
import com.galrodor.map.geomap.geo.tile.cache.CachedTileSource;

class RegionTile {
	boolean built = false;
	BoundingRegion region = new BoundingRegion();
	long[] ids = null;
	int minIndex = Integer.MAX_VALUE, maxIndex = Integer.MAX_VALUE;
	double area = 0;
	CachedTileSource store = null;
	ThresholdSection[] children = null;
	int start, end, level = -1;

	public RegionTile(CachedTileSource store, int start, int end) {
		this.store = store;
		this.start = start;
		this.end = end;
	}
}
