package com.galrodor.map.geomap.util.task;

import com.galrodor.debug.Log2;
import com.galrodor.map.geomap.util.ElementSource;

/**
 * This class manages a worker thread and offers the ability to submit tasks for asynchronous execution.
 *
 */
public class TaskRunner implements Runnable
{
	/**
	 * Non-blocking, so dequeue never waits; the worker waits on lock instead.
	 */
	protected TaskQueue queue = new TaskQueue(false);
	String name = null;
	Task current = null;
	/**
	 * Monitor for the worker's wait and for the notifications from submit and dispose.
	 */
	Object lock = new Object();
	boolean disposed = false;
	protected WaitableFlag idle = new WaitableFlag(true);
	protected java.util.Vector listeners = new java.util.Vector();
	Thread thread = null;

	/*! Creates instance of runner.
	*  \param name Name of worker thread.
	*/
	public TaskRunner(String name) {
		this.name = name;
	}

	/*! Submits task for execution.
	*   Creates thread upon first call.
	*  \param task Task to run in background.
	*  \param listener Listener to receive events about this task.
	*/
	public void submit(Task task, TaskListener listener) {
		// Do nothing if runner disposed ....
		if(disposed) return;

		if(thread==null) {
			// Create worker thread first time a task is submitted.
			thread = new Thread(this, name);
			thread.start();
		}

		// Insert into queue and wake up thread.
		task.listener = listener;
		synchronized(lock) {
			if(disposed) return;
			// Busy is set before enqueuing, so listeners get BUSY before the worker can take the
			// task.
			setIdle(false);
			queue.enqueue(task);
			lock.notify();
		}
	}

	/*! Function that generates events and sends to all listeners.
	*  \param event Event to send.
	*/
	protected void fireEvent(RunnerEvent event) {
		for(int i = 0; i<listeners.size(); i++) {
			((RunnerEventListener)listeners.elementAt(i)).onRunnerEvent(event);
		}
	}

	/*! Cancels a waiting task.
	*  \param task	Task to cancel.
	*/
	public void cancel(Task task) {
		synchronized(lock) {
			task.cancelled = true;
			// Only a task still queued is run here, to deliver its CANCELLED event; a running task
			// just sees the flag.
			if(queue.remove(task))
				task.runTask();	// Worker thread doesn't know about this one, so clean up task.
		}
	}

	/*! Cancels all pending tasks.
	*/
	public void cancelAll() {
		// Collect pending tasks and clear queue under lock, then cancel them outside the lock.
		java.util.Vector allTasks = new java.util.Vector();
		synchronized(lock) {
			// The running task is only flagged; the worker still finishes it and reports its end.
			if(current!=null)
				current.cancelled = true;
			ElementSource iterator = queue.iterator();
			Object item;
			while((item = iterator.next())!=null)
				allTasks.addElement(item);
			queue.clear();
		}
		for(int i = 0; i<allTasks.size(); i++) {
			Task t = (Task)allTasks.elementAt(i);
			t.cancelled = true;
			// runTask on a cancelled task skips execute and fires only CANCELLED.
			t.runTask();
		}
	}

	/*! Signals disposal to worker thread, and clears queue.
	*  This method doesn't return until the worker thread has exited.
	*/
	public void dispose() {
		synchronized(lock) {
			// The worker sees disposed after waking and leaves its loop without taking further
			// tasks.
			disposed = true;
			lock.notify();
		}
		// Queued tasks get their CANCELLED events here, because the worker no longer runs them.
		cancelAll();
		try {
			if(thread!=null) {
				// Blocks until run returns; called from the worker thread itself, join would never
				// return.
				thread.join();
			}
		} catch(InterruptedException ex) {
			Log2.warning("worker thread '"+thread.getName()+"' interrupted when disposing");
		}
		thread = null;
	}

	/*! Sets the idle state and dispatches event.
	*	The idle state is a flag that tells whether the worker thread is doing anything.
	*/
	protected void setIdle(boolean idleValue) {
		synchronized(idle) {
			// Events fire only on a real change, and under the idle monitor, so BUSY and IDLE
			// arrive in order.
			if(idle.getValue()==idleValue) return;
			idle.setValue(idleValue);
			if(idleValue)
				fireEvent(new RunnerEvent(this, RunnerEvent.IDLE));
			else
				fireEvent(new RunnerEvent(this, RunnerEvent.BUSY));
		}
	}

	/*! Processes one task from the queue.
	*   Waits until a task is available.
	*   \exception InterruptedException Thread interrupted.
	*/
	protected void runNext() throws InterruptedException {
		current = null;
		while(true) {
			synchronized(lock) {
				if(disposed)
					break;
				else if(!queue.isEmpty()) {
					current = (Task)queue.dequeue();
					break;
				} else {
					// Idle is reported only when the queue is found empty, just before waiting.
					setIdle(true);
					lock.wait();	// wait for next task
				}
			}
		}
		if(!disposed) {
			current.runTask();
		}
	}

	/*! Worker thread's main method.
	*	Executes tasks submitted to queue.
	*   Queue access is synchronized with the lock object.
	*/
	public void run() {
		/* Thread picks tasks from queue and execs them while queue is not empty.
		*  When queue is empty, thread waits until woken up by a new task or disposal.
		*/
		try {
			// Loops until disposed; an interrupt while waiting also ends the thread, which then
			// reports idle.
			do {
				runNext();
			} while(!disposed);
		} catch(InterruptedException x) {
			// thread interrupted, stop processing
		}

		// finished thread, update idle state
		setIdle(true);
	}
}
