/*
 * Carries one database notification: a numeric eventType and, depending on the constructor used,
 * the collection or loader involved, with the other fields left null. fireEvent sets database
 * again before dispatch.
 */
package com.galrodor.map.geomap.feature;

import com.galrodor.map.geomap.feature.loader.FeatureLoadRequest;
import com.galrodor.map.geomap.feature.loader.FeatureLoader;

public class FeatureDatabaseEvent
{
	public FeatureDatabase database = null;
	/**
	 * FeatureDatabase uses 1 to 4 for events derived from loader events, 5 and 6 for a collection
	 * added or removed, and 7 and 8 for a loader added or removed.
	 */
	public int eventType = 0;

	public FeatureLoadRequest[] requests = null;
	public FeatureCollection collection = null;
	public FeatureLoader loader = null;
	
	public FeatureDatabaseEvent()
	{
	}
	public FeatureDatabaseEvent(FeatureDatabase database, int eventType)
	{
		this.database = database;
		this.eventType = eventType;
	}
	public FeatureDatabaseEvent(FeatureDatabase database, int eventType, FeatureCollection collection)
	{
		this.database = database;
		this.eventType = eventType;
		this.collection = collection;
	}
	public FeatureDatabaseEvent(FeatureDatabase database, int eventType, FeatureLoader loader)
	{
		this.database = database;
		this.eventType = eventType;
		this.loader = loader;
	}
}
