/*
 * Tracks one block request for FeatureDatabase: the listener to notify, and a counter that starts
 * at the number of active loaders and is counted down as each one reports an end result.
 */
package com.galrodor.map.geomap.feature;

import com.galrodor.map.geomap.util.task.SynchronizedCounter;
import com.galrodor.map.geomap.feature.loader.LoadEventListener;

class PendingRequest
{
	LoadEventListener listener = null;
	SynchronizedCounter counter = null;
	
	PendingRequest(LoadEventListener listener, int count)
	{
		this.listener = listener;
		counter = new SynchronizedCounter(count);
	}
}
