/*
 * Groups road types and optimizations by key, under a label and a mode list. appendTo writes a
 * TYPES section and an OPTIMIZATIONS section, one indented line per entry.
 */
package com.galrodor.map.geomap.feature.ebmd;

import java.util.Enumeration;
import java.util.Hashtable;

class RoutingProfile
{
	private Hashtable types = new Hashtable();
	private Hashtable optimizations = new Hashtable();
	
	private String[] modes = null;
	
	private String label = null;
	

	public void appendTo(final StringBuffer buff)
	{
		buff.append("  TYPES:\n");
		// Hashtable key order is unspecified, so the output order can differ from insertion order.
		// Every value must be a RoadType, or the cast fails.
		for (Enumeration e = types.keys(); e.hasMoreElements(); )
		{
			final String key = (String) e.nextElement();
			final RoadType value = (RoadType) types.get(key);
			buff.append("    ").append(key).append(": ");
			value.appendTo(buff);
			buff.append('\n');
		}
		buff.append("  OPTIMIZATIONS:\n");
		for (Enumeration e = optimizations.keys(); e.hasMoreElements(); )
		{
			final String key = (String) e.nextElement();
			final Optimization value = (Optimization) optimizations.get(key);
			buff.append("    ").append(key).append(": ");
			value.appendTo(buff);
			buff.append('\n');
		}
	}
}
