/*
 * Loader state for a search: a native search handle, a result list, a buffer of 10 ids, and
 * counters.
 */
package com.galrodor.map.geomap.feature.ebmd;

import com.galrodor.jni.MicroMap.MicroMap;
import com.galrodor.jni.MicroMap.Search;

import java.util.LinkedList;

class SearchState extends LoaderState
{
	SearchState(final MicroMapFeatureLoader base) {	super(base);}
	

	private int hitCount = 0;
	private int limit = 0;
	
	private Search search = null;
	private LinkedList results = new LinkedList();
	
	private long[] ids = new long[10];
	
	boolean active = false;


	/**
	 * Frees the search and empties the results, but leaves hitCount, limit, ids and active
	 * unchanged; a second call only clears the empty list.
	 */
	public void reset()
	{
		if (search != null)
		{
			MicroMap.searchFree(search);
			search = null;
		}
		results.clear();
	}
};
