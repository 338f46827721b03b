package com.galrodor.map.geomap.feature.loader;

/**
 * Object that listens to load events.
 *
 */
public interface LoadEventListener
{
	/**
	 * Called for each task event of the block and on every loading step while that block loads.
	 */
	public void onLoadEvent (BlockLoadResult result);
}
