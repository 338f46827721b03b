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
	
	/**
	 * Mercator's scale factor 1/cos(latitude) at the given latitude in degrees (1 at the equator).
	 * The map's size is in degrees of latitude, so the metre conversions that divide by it and
	 * keep the maximum with the base resolution get the degree of latitude per metre everywhere.
	 */
	public static double latitudeFactor(double latDeg)
	{
		return 1.0/Math.cos(Math.toRadians(latDeg));
	}
}
