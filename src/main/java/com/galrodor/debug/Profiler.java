/*
 * Static front for profiling output: records go to one shared ProfileSink, but only while enabled
 * is set, and enabled is false by default.
 */
package com.galrodor.debug;

import java.io.OutputStream;

public class Profiler
{
   private static ProfileSink writer = new ProfileWriter(System.out);
   public static boolean      enabled = false;
   
   public static void setWriter(ProfileSink writer)
   {
      Profiler.writer = writer;
   }
   
   public static void setOutputStream(OutputStream out)
   {
      writer = new ProfileWriter(out);
   }
   
   public static void setFileName(String fileName)
   {
      // An existing ProfileWriter reopens on the new file, closing any file it opened earlier; any
      // other sink is replaced by a new writer.
      if (writer instanceof ProfileWriter)
         ((ProfileWriter)writer).open(fileName);
      else
         writer = new ProfileWriter(fileName);
   }
   
   public static void output(String p_sOrigin, long p_lDuration, String p_sMsg)
   {
      if (! enabled)
         return;
      
      if (writer == null)
         return;
      
      writer.log(p_sOrigin, p_lDuration, p_sMsg);
   }
}
