package com.galrodor.map.geomap.geo;

/**
 * Point with double coordinates; transforms overwrite it in place.
 */
public class DoublePoint
{
	public double x;
	public double y;
	
	public DoublePoint()
	{
	}
	
	public DoublePoint(double x, double y)
	{
		this.x = x;
		this.y = y;
	}
	
	public DoublePoint(DoublePoint src)
	{
		this(src.x, src.y);
	}
	
	public void setTo(DoublePoint src)
	{
		x = src.x;
		y = src.y;
	}
	
	public String toString()
	{
		return "(" + x + "," + y + ")";
	}
}
