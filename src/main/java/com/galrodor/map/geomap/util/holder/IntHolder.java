package com.galrodor.map.geomap.util.holder;

/**
 * This class can be used to return an integer.
 */
public class IntHolder
{
	/**
	 * Public field a called method fills in; starts at zero.
	 */
	public int value;
}
