package com.galrodor.map.geomap.feature.loader;

/**
 * Detailed loading status of a feature loader.
 *
 */
public class LoadStatus
{
	/** 0 = ready, 1 = loading. */
	public int state = 0;
	/**
	 * Filled by getLoadStatus from getProgress, which returns 0.0 unless overridden.
	 */
	public double progress = 0.0;
	public String message = null;
}
