/*
 * Holds a native pointer and an ownership flag. The no-argument constructor takes ownership of a
 * new native object; delete frees an owned one once and then zeroes swigCPtr, which also makes
 * finalize harmless.
 */
package com.galrodor.jni.MicroMap;

public class GeoMap {
  protected boolean swigCMemOwn;
  public long swigCPtr;

  public GeoMap(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  public static long getCPtr(GeoMap obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        MicroMapJNI.delete_GeoMap(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public GeoMap() {
    this(MicroMapJNI.new_GeoMap(), true);
  }

}
