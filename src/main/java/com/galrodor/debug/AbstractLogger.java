/*
 * Builds one fixed-layout line per entry (elapsed milliseconds from Log2, a padded level name and
 * the message) and passes it, with any throwable, to the subclass's write.
 */
package com.galrodor.debug;

abstract public class AbstractLogger
   implements    Logger
{
   private StringBuffer buffer = null;

   private static String timeSeparator  = "ms|          |";
   private static String levelSeparator = "| ";
   
   public AbstractLogger()
   {
      buffer = new StringBuffer();
   }

   public void log(int level, String msg, Throwable thr)
   {
      buffer.setLength(0);

      String num = String.valueOf(Log2.getElapsedMillis());
      // Right-aligns the time in ten characters, so 1234 gets six leading spaces; longer values
      // are printed whole, not cut.
      for(int i=num.length(); i<10 ; i++) buffer.append(' ');
      buffer.append(num);
      buffer.append(timeSeparator);

      String lev = Log2.levelName(level);
      for(int i=lev.length(); i<15 ; i++) buffer.append(' ');
      buffer.append(lev);

      buffer.append(levelSeparator);

      buffer.append(msg);
      buffer.append('\n');

      write(buffer.toString(), thr);
   }

   abstract public void write(String s, Throwable e);
}
