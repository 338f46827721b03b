package com.galrodor.map.geomap.feature.loader;

/**
 * Event sent by a feature loader to its listeners.
 *
 */
public class FeatureLoaderEvent
{
	/** cause of the event */
	public int type = 0;

	/**
	 * the loader that caused the event. 
	 */
	public FeatureLoader loader = null;

	public FeatureLoaderEvent ()
	{
	}
	
	/**
	 * notifyListeners overwrites the loader given here with the loader that sends the event.
	 */
	public FeatureLoaderEvent (FeatureLoader loader, int type)
	{
		this.loader = loader;
		this.type = type;
	}
}
