/*
 * Holds an array of search entries and an index into it; it starts at zero with no array.
 */
package com.galrodor.map.geomap.feature.ebmd;

import com.galrodor.map.geomap.feature.search.SearchEntry;

class ResultBatch
{
	final MicroMapFeatureLoader loader;
	ResultBatch(final MicroMapFeatureLoader loader)
	{
		this.loader = loader;
		index = 0;
		results = null;
	}

	int index;
	
	SearchEntry[] results;
};
