/*
 * Static front end to a native logger, where every method forwards directly to the matching native
 * call. Level values are not Java constants; each getter reads its value from the native side on
 * every call. Pass those results to open and log rather than literal numbers, so the levels always
 * agree with what the native code expects.
 */
package com.galrodor.jni.OsaLog;

public class OsaLog {

  public static int getLEVEL_NO() {
    return OsaLogJNI.LEVEL_NO_get();
  }

  public static int getLEVEL_FATAL() {
    return OsaLogJNI.LEVEL_FATAL_get();
  }

  public static int getLEVEL_ERROR() {
    return OsaLogJNI.LEVEL_ERROR_get();
  }

  public static int getLEVEL_WARNING() {
    return OsaLogJNI.LEVEL_WARNING_get();
  }

  public static int getLEVEL_INFO() {
    return OsaLogJNI.LEVEL_INFO_get();
  }

  public static int getLEVEL_PROFILING() {
    return OsaLogJNI.LEVEL_PROFILING_get();
  }

  public static int getLEVEL_DEBUG() {
    return OsaLogJNI.LEVEL_DEBUG_get();
  }

  public static int getLEVEL_TRACE() {
    return OsaLogJNI.LEVEL_TRACE_get();
  }

  public static int getLEVEL_ALL() {
    return OsaLogJNI.LEVEL_ALL_get();
  }

  public static void open(String name, int logLevel) {
    OsaLogJNI.open(name, logLevel);
  }

  public static void close() {
    OsaLogJNI.close();
  }

  public static void log(int level, String name, String msg) {
    OsaLogJNI.log(level, name, msg);
  }

}
