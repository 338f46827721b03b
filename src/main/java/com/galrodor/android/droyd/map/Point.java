package com.galrodor.android.droyd.map;

/**
 * A position: map coordinates (longitude, latitude) or screen pixels, read and written in place.
 */
public class Point
{
	/** X coordinate (longitude or pixel column). */
	public double x;
	
	/** Y coordinate (latitude or pixel row). */
	public double y;
	
	public Point()
	{
	}
	
	public Point(double x, double y)
	{
		this.x = x;
		this.y = y;
	}
}
