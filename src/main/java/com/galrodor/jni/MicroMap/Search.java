/*
 * Holds a native handle; the no-argument constructor allocates and owns it, and delete or
 * finalization releases it.
 */
package com.galrodor.jni.MicroMap;

public class Search {
  public long swigCPtr;
  protected boolean swigCMemOwn;

  public Search(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  public static long getCPtr(Search obj) {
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
        MicroMapJNI.delete_Search(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public Search() {
    this(MicroMapJNI.new_Search(), true);
  }

}
