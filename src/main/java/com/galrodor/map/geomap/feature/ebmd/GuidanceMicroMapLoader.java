/*
 * Adds native guidance objects on top of the routing loader: a polyline search, a tracker, a guide
 * and four points. The constructor creates them after the superclass constructor has set
 * mapDatabase, router and path, which the search, tracker and guide are built from. dispose frees
 * every handle that is set and only then calls super.dispose, so all of them are gone before the
 * router and path are freed.
 */
package com.galrodor.map.geomap.feature.ebmd;

import com.galrodor.jni.MicroMap.Guide;
import com.galrodor.jni.MicroMap.MicroMap;
import com.galrodor.jni.MicroMap.Point;
import com.galrodor.jni.MicroMap.Search;
import com.galrodor.jni.MicroMap.Tracker;

public class GuidanceMicroMapLoader extends RoutingMicroMapLoader
{
	public GuidanceMicroMapLoader()
	{}

	public GuidanceMicroMapLoader(final String path, final int defaultFlags)
	{
		super(path, defaultFlags);
		
		search = MicroMap.searchNew(mapDatabase, MicroMap.getSEARCH_POLYLINE());
		tracker = MicroMap.trackerNew(mapDatabase);
		// this.path is the native Path handle from RoutingMicroMapLoader, not the String path
		// passed to super; the guide is built from the router and the tracker created just above.
		guide = MicroMap.guideNew(router, tracker, this.path, "maxForcastTime=30.0 | maxForcastDist=500");
		startPoint = MicroMap.pointNew();
		endPoint = MicroMap.pointNew();
		currentPoint = MicroMap.pointNew();
		lastPoint = MicroMap.pointNew();
	}
	
	private Search search = null;
	private Tracker tracker = null;
	/**
	 * No shown code assigns it, but dispose frees it if it has been set.
	 */
	private Tracker secondTracker = null;
	private double minSpeed = 0;
	
	private Guide guide = null;

	private Point startPoint = null;
	private Point endPoint = null;
	private Point currentPoint = null;
	private Point lastPoint = null;
	
	public void dispose()
	{
		if (startPoint != null)
		{
			MicroMap.pointFree(startPoint);
			startPoint = null;
		}
		if (endPoint != null)
		{
			MicroMap.pointFree(endPoint);
			endPoint = null;
		}
		if (currentPoint != null)
		{
			MicroMap.pointFree(currentPoint);
			currentPoint = null;
		}
		if (lastPoint != null)
		{
			MicroMap.pointFree(lastPoint);
			lastPoint = null;
		}
		
		// The guide goes before the tracker it was created from.
		if (guide != null)
		{
			MicroMap.guideFree(guide);
			guide = null;
		}
		if (tracker != null)
		{
			MicroMap.trackerFree(tracker);
			tracker = null;
		}
		if (secondTracker != null)
		{
			MicroMap.trackerFree(secondTracker);
			secondTracker = null;
		}
		if (search != null)
		{
			MicroMap.searchFree(search);
			search = null;
		}
		
		super.dispose();
	}

}
