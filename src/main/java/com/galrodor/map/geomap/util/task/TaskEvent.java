package com.galrodor.map.geomap.util.task;

/**
 * Event to inform about Task events.
 */
public class TaskEvent
{
	public int type = 0;
	public Task task = null;
	public Exception exception = null;
	/**
	 * Stays 0 unless assigned directly; neither constructor sets it.
	 */
	public float progress = 0;

	/**
	 * Type codes run 1 to 4 with EXCEPTION; 0 means no type set.
	 */
	public static final int START = 1;
	public static final int FINISHED = 2;
	public static final int CANCELLED = 3;

	/*! Creates instance.
	*/
	public TaskEvent() { }

	/*! Creates instance with parameters.
	*  \param task Task that produced event.
	*  \param type	Event type.
	*/
	public TaskEvent(Task task, int type) {
		this.task = task;
		this.type = type;
	}

	/*! Creates instance with parameters.
	*  \param task Task that produced event.
	*  \param exception Exception that occured.
	*/
	public TaskEvent(Task task, Exception exception) {
		this.task = task;
		this.type = TaskEvent.EXCEPTION;
		this.exception = exception;
	}

	/*! Event type for exceptions.
	*/
	public static final int EXCEPTION = 4;
}
