package com.galrodor.map.geomap.util.task;

/**
 * Listener to events from task threads.
 *
 */

public interface TaskListener
{
	/*! Callback method fired. */
	public void handleTaskEvent(TaskEvent e);
}
