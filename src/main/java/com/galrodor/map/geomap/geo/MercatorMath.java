package com.galrodor.map.geomap.geo;

/**
 * Small numeric helpers of the map projection.
 */
public class MercatorMath
{
	/** Rounds to the nearest integer value. */
	public static double round(double v)
	{
		return Math.floor(v + 0.5);
	}
	
	/** Natural logarithm. */
	public static double log(double v)
	{
		return Math.log(v);
	}
	
	/** Length of a degree of longitude relative to one of latitude at the given latitude in degrees. */
	public static double latitudeFactor(double latDeg)
	{
		return Math.cos(Math.toRadians(latDeg));
	}
}
