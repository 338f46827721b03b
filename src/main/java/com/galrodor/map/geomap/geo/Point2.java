package com.galrodor.map.geomap.geo;

/**
 * Integer offset or pair of corner radii.
 */
public class Point2
{
	public int x;
	public int y;
	
	public Point2(int x, int y)
	{
		this.x = x;
		this.y = y;
	}
}
