/*
 * Base for the loader's helper states; each keeps its owning loader and a search request that
 * starts as null.
 */
package com.galrodor.map.geomap.feature.ebmd;

import com.galrodor.map.geomap.feature.search.SearchRequest;

abstract class LoaderState
{
	final MicroMapFeatureLoader loader;
	LoaderState(final MicroMapFeatureLoader loader) 
	{
		this.loader = loader;
		request = null;
	}
	protected SearchRequest request; 
}
