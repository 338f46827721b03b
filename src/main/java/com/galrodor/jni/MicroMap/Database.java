/*
 * Java handle for a native object at swigCPtr. When swigCMemOwn is set, delete frees it through
 * MicroMapJNI once and zeroes the pointer, so repeat delete or finalize calls do nothing.
 */
package com.galrodor.jni.MicroMap;

public class Database {
  protected boolean swigCMemOwn;
  public long swigCPtr;

  public Database(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  public static long getCPtr(Database obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        MicroMapJNI.delete_Database(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public Database() {
    this(MicroMapJNI.new_Database(), true);
  }

}
