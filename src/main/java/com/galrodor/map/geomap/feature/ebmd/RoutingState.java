/*
 * Holds the current route options and a table of routing profiles; toString writes the mode name
 * and then each profile under its key.
 */
package com.galrodor.map.geomap.feature.ebmd;

import com.galrodor.map.geomap.feature.a.RouteOptions;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * current routing state
 */
class RoutingState
{
	public RoutingState()
	{}
	
	
	RouteOptions mode = new RouteOptions();
	
	private Hashtable profiles = new Hashtable();
	
	public String toString()
	{
		final StringBuffer buff = new StringBuffer();
		buff.append("current mode: ").append(mode.getModeName()).append('\n');
		
		// Profiles appear in Hashtable order, which is unspecified, and each value must be a
		// RoutingProfile for the cast.
		for (Enumeration e = profiles.keys(); e.hasMoreElements(); )
		{
			final String key = (String) e.nextElement();
			buff.append("VEHILE ").append(key).append(":\n");
			
			((RoutingProfile)profiles.get(key)).appendTo(buff);
		}
		
		return buff.toString();
	}
	
}
