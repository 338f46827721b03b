package com.galrodor.map.geomap.util.task;

/**
 * A synchronized and waitable counter.
 */
public class SynchronizedCounter
{
	int count = 0;

	/*! Creates instance with zero start value.
	*/
	public SynchronizedCounter() {}

	/*! Creates instance with a start value.
	*  \param count Start value.
	*/
	public SynchronizedCounter(int count) {
		this.count = count;
	}

	/*! Returns the current count.
	*   \return Current count.
	*/
	public synchronized int getCount() {
		return count;
	}

	/*! Increments the counter.
	*   Signals to waiting threads.
	*   \return New count.
	*/
	public synchronized int increment() {
		count++;
		// Wakes all threads waiting on this counter's monitor, whatever the new count is.
		notifyAll();
		return count;
	}

	/*! Decrements the counter.
	*   Signals to waiting threads.
	*   \return New count.
	*/
	public synchronized int decrement() {
		// No lower bound: the count can go below zero.
		count--;
		notifyAll();
		return count;
	}

    /*! Retrieves the string representation of the counter.
    *   \return String representation.
    */
	public String toString() { return Integer.toString(count); }

}
