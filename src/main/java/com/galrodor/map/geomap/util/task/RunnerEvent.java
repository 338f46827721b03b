package com.galrodor.map.geomap.util.task;

/**
 * Sent by TaskRunner when its idle flag changes; type is IDLE or BUSY.
 */
public class RunnerEvent
{
	public int type = 0;
	public TaskRunner runner = null;

	/*! Creates an empty instance.
	*/
	public RunnerEvent() { }

	/*! Creates an instance with given properties.
	*   \param runner Reference to task runner instance.
	*   \param type	Event type.
	*/
	public RunnerEvent(TaskRunner runner, int type) {
		this.runner = runner;
		this.type = type;
	}

	public final static int IDLE = 1;
	public final static int BUSY = 2;
}
