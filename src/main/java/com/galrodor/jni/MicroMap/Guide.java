/*
 * Java handle for a native object. getCPtr returns 0 for null; delete frees the object through
 * MicroMapJNI only when owned, once, and then zeroes swigCPtr.
 */
package com.galrodor.jni.MicroMap;

public class Guide {
  protected boolean swigCMemOwn;
  public long swigCPtr;

  public Guide(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  public static long getCPtr(Guide obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        MicroMapJNI.delete_Guide(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public Guide() {
    this(MicroMapJNI.new_Guide(), true);
  }

}
