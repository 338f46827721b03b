package com.galrodor.map.geomap.util.holder;

/**
 * This class can be used to return a char array.
 */
public class CharArrayHolder
{
	/**
	 * Public so that a called method can store its result here.
	 */
	public char chars[];
}
