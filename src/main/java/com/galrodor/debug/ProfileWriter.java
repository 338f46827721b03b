/*
 * Prints profiling records as padded text lines to a PrintStream chosen by a constructor or by
 * later calls. open points the output at a file and remembers that stream in fileOut, so the next
 * open can close it; fileOut holds only a file opened here.
 */
package com.galrodor.debug;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;

public class ProfileWriter
   implements ProfileSink
{
   private static String separator = "ms|";
   private static String messageSeparator = "| ";
   
   private PrintStream out = null;
   private PrintStream fileOut = null;

   public ProfileWriter()
   {
      setPrintStream(System.out);
   }

   public ProfileWriter(String fileName)
   {
      open(fileName);
   }
   
   public ProfileWriter(OutputStream out)
   {
      this.setOutputStream(out);
   }
   
   public ProfileWriter(PrintStream out)
   {
      setPrintStream(out);
   }
   
   public void open(String fileName)
   {
      // Cleared first so that a failed open leaves log discarding records rather than writing to
      // the old stream.
      out = null;
      if (fileOut != null)
      {
         fileOut.close();
         fileOut = null;
      }
      try
      {
         File f = new File(fileName);
         OutputStream s = new FileOutputStream(f);
         setOutputStream(s);
         fileOut = out;
      }
      catch(Exception e)
      {
         Log2.error("could not open profile file '" + fileName + "'", e);
      }
   }
   
   public void setOutputStream(OutputStream out)
   {
      setPrintStream(new PrintStream(out));
   }
   
   public void setPrintStream(PrintStream out)
   {
      this.out = out;
   }

   public void log(String origin, long duration, String message)
   {
      // Layout: elapsed time right-aligned to 10, duration to 8 and origin to 15, each followed by
      // a separator; fields longer than their width are printed whole.
      if (out == null) return;

      String num = String.valueOf(Log2.getElapsedMillis());
      for(int i=num.length(); i<10 ; i++) out.print(' ');
      out.print(num);
      out.print(separator);
      
      num = String.valueOf(duration);
      for(int i=num.length(); i<8 ; i++) out.print(' ');
      out.print(num);
      out.print(separator);
      
      for(int i=origin.length(); i<15 ; i++) out.print(' ');
      out.print(origin);
      out.print(messageSeparator);
      out.println(message);
   }
   
}
