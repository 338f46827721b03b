package com.galrodor.map.geomap.util.task;

/**	An interface to receive events from a TaskRunner instance.
*/
public interface RunnerEventListener
{
	/*! Called by TaskRunner on event.
	*   \param e	Generated event.
	*/
	public void onRunnerEvent(RunnerEvent e);
}
