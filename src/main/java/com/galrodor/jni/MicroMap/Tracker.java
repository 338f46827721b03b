/*
 * Holds a native handle; the no-argument constructor allocates and owns it, and delete or
 * finalization releases it.
 */
package com.galrodor.jni.MicroMap;

public class Tracker {
  public long swigCPtr;
  protected boolean swigCMemOwn;

  public Tracker(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  public static long getCPtr(Tracker obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  @Override
  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        // Ownership is cleared before the native delete so a second call cannot free it again.
        swigCMemOwn = false;
        MicroMapJNI.delete_Tracker(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public Tracker() {
    this(MicroMapJNI.new_Tracker(), true);
  }

}
