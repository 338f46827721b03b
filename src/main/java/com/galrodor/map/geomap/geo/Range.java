/*
 * Closed interval of doubles. The empty constructor sets min 1 above max -1, so contains then
 * rejects every value.
 */
package com.galrodor.map.geomap.geo;

public class Range
{
	public double min = Double.NEGATIVE_INFINITY;
	public double max = Double.POSITIVE_INFINITY;
	
	public Range()
	{
		min = 1.0;
		max = -1.0;
	}
	
	public Range(double min, double max)
	{
		this.min = min;
		this.max = max;
	}
	
	public boolean contains(double v)
	{
		return min <= v && v <= max;
	}
}
