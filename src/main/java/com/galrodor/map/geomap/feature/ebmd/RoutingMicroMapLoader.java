/*
 * Extends the feature loader with a native router, path and point. They are created from
 * mapDatabase in the path-and-flags constructor and freed in dispose before super.dispose. The
 * class also holds the routing state and relative paths to files under 'routing' and 'guidance'
 * directories.
 */
package com.galrodor.map.geomap.feature.ebmd;

import com.galrodor.jni.MicroMap.MicroMap;
import com.galrodor.jni.MicroMap.Path;
import com.galrodor.jni.MicroMap.Point;
import com.galrodor.jni.MicroMap.Router;
import com.galrodor.map.geomap.feature.a.RouteMarker;
import com.galrodor.map.geomap.feature.a.RoutingRules;

import java.io.File;

public class RoutingMicroMapLoader extends MicroMapFeatureLoader implements RouteMarker
{
	public RoutingMicroMapLoader()
	{}
	
	protected RoutingState routingState = new RoutingState();
	
	/**
	 * Built with the platform separator; for example, on Unix the config path below is
	 * 'routing/routing_config.xsv'.
	 */
	private static final String routingDirectory = "routing"+File.separator;
	private static final String routingConfigPath = routingDirectory + "routing_config.xsv";
	private static final String guidanceDirectory = "guidance"+File.separator;
	private static final String guidanceShortcutsPath = guidanceDirectory + "guidance_shortcuts.csv";
	/**
	 * A name prefix, not a complete file path.
	 */
	private static final String guidanceRulesPrefix = guidanceDirectory + "guidance_rules_";

	public RoutingMicroMapLoader(final String path, final int defaultFlags)
	{
		super(path, defaultFlags);		

		router = MicroMap.routerNew(mapDatabase);
		// Creating the router and path needs mapDatabase, which the superclass constructor has set
		// by this point.
		this.path = MicroMap.pathNew(mapDatabase);
		point = MicroMap.pointNew();
	}
	
	protected Router router = null;
	protected Path path = null;

	private Point point = null;
	
	/**
	 * Starts false; nothing in this class sets it.
	 */
	boolean routingEnabled = false;
	
	private RoutingRules modeSelector = null;
	
	public void dispose()
	{
		if (router != null)
		{
			MicroMap.routerFree(router);
			router = null;
		}
		if (path != null)
		{
			MicroMap.pathFree(path);
			path = null;
		}
		if (point != null)
		{
			MicroMap.pointFree(point);
			point = null;
		}
		
		super.dispose();
	}
};
