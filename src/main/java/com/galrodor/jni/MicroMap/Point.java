/*
 * Wraps a native point handle whose release follows ownsMemory: Point() allocates and owns it,
 * Point(ptr, false) only borrows it, and the synchronized delete() frees owned memory at most
 * once.
 */
package com.galrodor.jni.MicroMap;

public class Point {
  public Point(long cPtr, boolean bMemoryOwn) {
    ownsMemory = bMemoryOwn;
    swigCPtr = cPtr;
  }

  public static long getCPtr(Point obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (ownsMemory) {
        ownsMemory = false;
        MicroMapJNI.delete_Point(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public long swigCPtr;
  protected boolean ownsMemory;

  public Point() {
    this(MicroMapJNI.new_Point(), true);
  }

}
