/*
 * Receiver for one profiling record: an origin label, a duration and a message.
 */
package com.galrodor.debug;

public interface ProfileSink
{
   public void log(String origin, long duration, String message);
}
