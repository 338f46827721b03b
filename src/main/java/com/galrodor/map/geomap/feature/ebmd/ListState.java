/*
 * A LoaderState with an item list and two counters; its reset does nothing.
 */
package com.galrodor.map.geomap.feature.ebmd;

import java.util.LinkedList;

class ListState extends LoaderState
{
	ListState(final MicroMapFeatureLoader base)
	{
		super(base);
	}
	

	private int count = 0;
	private int index = 0;
	
	LinkedList items = new LinkedList();


	public void reset()	{}
};
