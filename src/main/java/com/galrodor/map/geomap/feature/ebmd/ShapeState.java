/*
 * Loader state holding an optional native search and a shape cache keyed by long.
 */
package com.galrodor.map.geomap.feature.ebmd;

import com.galrodor.jni.MicroMap.MicroMap;
import com.galrodor.jni.MicroMap.Search;
import com.galrodor.map.geomap.hashtable.LongHashtable;

class ShapeState extends LoaderState
{
	ShapeState(final MicroMapFeatureLoader base) {	super(base);}
	
	private int count = 0;
	private int limit = 0;
	
	private Search search = null;
	
	LongHashtable shapeCache = new LongHashtable();

	/**
	 * Frees the search and empties the cache, leaving count and limit as they were.
	 */
	public void reset()
	{
		if (search != null)
		{
			MicroMap.searchFree(search);
			search = null;
		}
		shapeCache.clear();
	}
};
