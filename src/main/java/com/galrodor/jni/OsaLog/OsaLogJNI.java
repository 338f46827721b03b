/*
 * Declares the native entry points behind the logger front end. The JVM binds each one to a
 * function in a native library, so calling any of them before that library is loaded throws
 * UnsatisfiedLinkError.
 */
package com.galrodor.jni.OsaLog;

class OsaLogJNI {
  public final static native int LEVEL_NO_get();

  public final static native int LEVEL_FATAL_get();

  public final static native int LEVEL_ERROR_get();

  public final static native int LEVEL_WARNING_get();

  public final static native int LEVEL_INFO_get();

  public final static native int LEVEL_PROFILING_get();

  public final static native int LEVEL_DEBUG_get();

  public final static native int LEVEL_TRACE_get();

  public final static native int LEVEL_ALL_get();

  public final static native void open(String jarg1, int jarg2);

  public final static native void close();

  public final static native void log(int jarg1, String jarg2, String jarg3);
}
