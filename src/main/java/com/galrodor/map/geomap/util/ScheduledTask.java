package com.galrodor.map.geomap.util;

/**
 * The structure of a scheduled task
 */

class ScheduledTask {
	/**
	 * Absolute due time in System.currentTimeMillis() units.
	 */
	long time;
	Runnable task;
}
