package com.galrodor.map.geomap.feature.loader;

/**
 * Listener to events of a feature loader.
 *
 */
public interface FeatureLoaderListener
{
	/** Respond to an event of a feature loader.
	  */
	public void onFeatureLoaderEvent (FeatureLoaderEvent event);
}
