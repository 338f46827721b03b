/*
 * Runs delayed tasks on one background thread, keeping them in a queue sorted by due time. A
 * lazily created shared instance serves callers until shutdown; after that, getInstance returns
 * null for good. schedule inserts a task and wakes the thread. run waits on the queue lock until
 * the head task is due, or for at most a minute. It then runs the task outside the lock, so a task
 * can schedule more work.
 */
package com.galrodor.map.geomap.util;

import java.util.Vector;

/**
 * A Thread for scheduling work with a delay.
 * Stop the shared instance by calling TimerThread.shutdown().
 */

public class TimerThread extends Thread {
	static TimerThread instance = null;
	static boolean stopped = false;
	Vector queue = new java.util.Vector();
	boolean terminated = false;
	
	public TimerThread() {
		super("TimerThread");
		start();
	}
	
	public static synchronized TimerThread getInstance() {
		if(stopped) {
			return null;
		}
		if(instance == null) {
			instance = new TimerThread();
		}
		return instance;
	}
	
	public static void shutdown() {
		if(instance != null) {
			instance.terminate();
			instance = null;
			stopped = true;
		}
	}
	
	public void schedule(long delay, Runnable task) {
		synchronized(queue) {
			ScheduledTask st = new ScheduledTask();
			st.time = System.currentTimeMillis() + delay;
			st.task = task;
			int slot = 0;
			// Using <= places a new task after others due at the same time, so equal times run in
			// scheduling order.
			while(slot < queue.size() && ((ScheduledTask)queue.elementAt(slot)).time <= st.time) {
				slot++;
			}
			queue.insertElementAt(st, slot);
			queue.notify();
		}
	}
	
	public void unschedule(Runnable task) {
		if(!terminated) {
			synchronized(queue) {
				for(int i=0; i<queue.size(); i++) {
					// Removes only the first entry for that task, matched by identity.
					if(((ScheduledTask)queue.elementAt(i)).task == task) {
						queue.removeElementAt(i);
						break;
					}
				}
			}
		}
	}
	
	public void terminate() {
		terminated = true;
		synchronized(queue) {
			queue.removeAllElements();
			queue.notify();
		}
	}
	
	@Override
	public void run() {
		try {
			while(true) {
				Runnable task = null;
				synchronized(queue) {
					while(!terminated) {
						// With an empty queue the thread also wakes each minute to recheck.
						long sleeptime = 60000;	// wait at most one minute
						ScheduledTask st = null;
						if(queue.size() > 0) {
							st = (ScheduledTask)queue.elementAt(0);
							sleeptime = st.time - System.currentTimeMillis();
						}
						if(sleeptime <= 0) {
							task = st.task;
							queue.removeElementAt(0);
							break;
						}
						queue.wait(sleeptime);
					}
				}
				if(terminated) {
					break;
				} else {
					try {
						task.run();
					} catch(RuntimeException re) {
						// A failing task is printed and does not stop the thread.
						re.printStackTrace();
					}
				}
			}
		} catch(InterruptedException ie) {
			ie.printStackTrace();
		}
	}
}
