/*
 * Keeps the most recent log text in a fixed-size circular char array. write appends the formatted
 * line and then, if a throwable is given, its stack trace captured through a reused StringWriter.
 */
package com.galrodor.debug;

import java.io.PrintWriter;
import java.io.StringWriter;

public class BufferLogger
   extends AbstractLogger
{
   char[] buffer;   
   int position;
   boolean wrapped;
   
   StringWriter stringWriter;
   PrintWriter printWriter;

   public BufferLogger(int size)
   {
      buffer = new char[size];
      stringWriter = new StringWriter();
      printWriter = new PrintWriter(stringWriter);
   }

   private void writeChars(char[] chars)
   {
      int n = chars.length;
      // Text longer than the whole buffer keeps only its first buffer-length characters.
      if (n > buffer.length) n = buffer.length;
      
      int c = buffer.length - position;
      if (n <= c)
      {
         System.arraycopy(chars, 0, buffer, position, n);
         position += n;
      }
      else
      {
         // Wrap example: with size 10, position 8 and 5 chars, two fill the end, three go to the
         // start, and position becomes 3.
         System.arraycopy(chars, 0, buffer, position, c);
         n -= c;
         position = n;
         System.arraycopy(chars, c, buffer, 0, n);
         wrapped = true;
      }
   }
   @Override
   public void write(String s, Throwable e)
   {
      writeChars(s.toCharArray());
      if (e != null)
      {
         stringWriter.getBuffer().setLength(0);
         e.printStackTrace(printWriter);
         writeChars(stringWriter.toString().toCharArray());
      }
   }
}
