package com.galrodor.map.geomap.util.task;

/**
 * Background task.
 *
 */

public abstract class Task
{
	public boolean cancelled = false;
	public TaskListener listener = null;

	/*! Code executed asyncronously.
	*/
	public abstract void execute();

	/*! Executes the task and fires events to listeners.
	*/
	public void runTask() {
		/* Notify start unless cancelled before start.
		 */
		if(!cancelled && listener!=null)
			listener.handleTaskEvent(new TaskEvent(this, TaskEvent.START));

		// A task cancelled before start skips execute but still gets a CANCELLED event.
		if(!cancelled) {
			try {
				execute();
			} catch(Exception ex) {
				if(listener!=null)
					listener.handleTaskEvent(new TaskEvent(this, ex));
				else
					ex.printStackTrace();
				// An exception ends the run here, so no FINISHED or CANCELLED event follows.
				return;
			}
		}

		if(cancelled) {
			if(listener!=null)
				listener.handleTaskEvent(new TaskEvent(this, TaskEvent.CANCELLED));
		} else {
			if(listener!=null)
				listener.handleTaskEvent(new TaskEvent(this, TaskEvent.FINISHED));
		}
	}

}
