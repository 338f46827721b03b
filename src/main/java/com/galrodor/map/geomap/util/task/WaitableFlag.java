package com.galrodor.map.geomap.util.task;

/**
 * This class implements a flag that can be waited upon.
 */
public class WaitableFlag
{
    protected boolean value = false;

    public WaitableFlag()    { }
    public WaitableFlag(boolean value)    { this.value = value; }

	/*! Retrieves the current value.
    *   \return Current value.
	*/
    public synchronized boolean getValue() { return value; }

	/*! Sets the value and signals waiting threads.
    *   \param value new value.
	*/
    public synchronized void setValue(boolean value) {
        // Only a real change wakes waiters; setting the value it already has notifies nobody.
        if(this.value!=value) {
            this.value = value;
            notifyAll();
        }
    }

}
