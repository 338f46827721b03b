/*
 * Sink for one log entry: a level number, the message text and an optional throwable.
 */
package com.galrodor.debug;

public interface Logger
{
   public void log(int level, String msg, Throwable thr);
}
