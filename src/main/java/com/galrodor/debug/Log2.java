/*
 * Holds one process-wide Logger and a threshold level; each static entry method forwards only when
 * the threshold is at least the message's level. Elapsed time is measured from class
 * initialisation, and levelName gives the text that AbstractLogger pads into each line.
 */
package com.galrodor.debug;

/**
 * 
 * Static logging utility class.
 * 
 */
public class Log2
{
   private static long    startTime = System.currentTimeMillis();
   
   static Logger logger = new PrintStreamLogger(System.out);
   /**
    * The default ALL lets every level through; NONE (0) blocks everything, since ERROR is 1.
    */
   static int    level = Log2.ALL;
   
   public static long getElapsedMillis()
   {
      return System.currentTimeMillis() - startTime;
   }

   public static void setLogger(Logger logger)
   {
      Log2.logger = logger;
   }

   public static void setLevel(int level)
   {
      Log2.level = level;
   }

   public static void info(String msg)
   {
      // Example: with the level set to WARNING (2), info (3) is dropped while warning and error
      // still pass.
      if (level >= INFO) logger.log(INFO, msg, null);
   }

   public static void warning(String msg)
   {
      if (level >= WARNING) logger.log(WARNING, msg, null);
   }

   public static void warning(String msg, Exception exc)
   {
      if (level >= WARNING) logger.log(WARNING, msg, exc);
   }

   public static void error(String msg)
   {
      if (level >= ERROR) logger.log(ERROR, msg, null);
   }

   public static void error(String msg, Exception exc)
   {
      if (level >= ERROR) logger.log(ERROR, msg, exc);
   }

   final static public int NONE = 0;
   final static public int ERROR = 1;
   final static public int WARNING = 2;
   final static public int INFO = 3;
   final static public int DEBUG = 4;
   final static public int VERBOSE = 5;
   final static public int ALL = 10;

   public static String levelName(int l)
   {
      // Values other than the listed constants, including ALL, map to all.
      if (l == NONE) return "";
      else if (l == ERROR) return "error";
      else if (l == WARNING) return "warning";
      else if (l == INFO) return "info";
      else if (l == DEBUG) return "debug";
      else if (l == VERBOSE) return "verbose";
      else return "all";
   }
}
