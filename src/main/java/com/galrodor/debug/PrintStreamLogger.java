/*
 * Writes formatted log lines to a chosen PrintStream, followed by the stack trace when a throwable
 * is given.
 */
package com.galrodor.debug;

import java.io.PrintStream;

public class PrintStreamLogger
   extends    AbstractLogger
{
   PrintStream out = System.out;   
   
   public PrintStreamLogger(PrintStream out)
   {
      this.out = out;
   }

   @Override
   public void write(String s, Throwable e)
   {
      out.print(s); if (e != null) e.printStackTrace(out);
   }

}
