/*
 * Records an index number, a name, a loaded flag and a region tile.
 */
package com.galrodor.map.geomap.feature.smd;

class IndexEntry {
	int index = -1;
	String name = null;
	boolean loaded = false;
	RegionTile cell = null;
}
