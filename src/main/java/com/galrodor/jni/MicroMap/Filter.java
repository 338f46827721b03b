/*
 * Wraps a native pointer in swigCPtr. delete releases it through MicroMapJNI only if swigCMemOwn
 * is set, clearing the flag first, then zeroes the pointer so later calls return at once.
 */
package com.galrodor.jni.MicroMap;

public class Filter {
  protected boolean swigCMemOwn;
  public long swigCPtr;

  public Filter(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  public static long getCPtr(Filter obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        MicroMapJNI.delete_Filter(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public Filter() {
    this(MicroMapJNI.new_Filter(), true);
  }

}
