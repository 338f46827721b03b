/*
 * Maps a name to an index and a byte offset in the source.
 */
package com.galrodor.map.geomap.feature.smd;

class NameEntry {
	String name = null;
	int index = 0;
	int offset = 0;
}
