/*
 * Callback that receives every event a FeatureDatabase fires to its registered listeners.
 */
package com.galrodor.map.geomap.feature;

public interface FeatureDatabaseListener
{
	public void onEvent(FeatureDatabaseEvent event);
}
