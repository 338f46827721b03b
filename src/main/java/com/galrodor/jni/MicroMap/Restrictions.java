/*
 * Wraps a native restrictions handle. Only an owning instance frees it, through delete() or
 * finalize(); getCPtr returns 0 for null, the same value delete() leaves behind to mark a released
 * wrapper.
 */
package com.galrodor.jni.MicroMap;

public class Restrictions {
  public Restrictions(long cPtr, boolean bMemoryOwn) {
    ownsMemory = bMemoryOwn;
    swigCPtr = cPtr;
  }

  public static long getCPtr(Restrictions obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (ownsMemory) {
        ownsMemory = false;
        MicroMapJNI.delete_Restrictions(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public long swigCPtr;
  protected boolean ownsMemory;

  public Restrictions() {
    this(MicroMapJNI.new_Restrictions(), true);
  }

}
