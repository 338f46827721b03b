/*
 * Wraps a native path-description handle; delete() clears ownsMemory before freeing and sets
 * swigCPtr to 0 afterwards, so repeated or finalizer calls do nothing, and a non-owning wrapper
 * only drops its handle.
 */
package com.galrodor.jni.MicroMap;

public class PathDesc {
  public PathDesc(long cPtr, boolean bMemoryOwn) {
    ownsMemory = bMemoryOwn;
    swigCPtr = cPtr;
  }

  public static long getCPtr(PathDesc obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (ownsMemory) {
        ownsMemory = false;
        MicroMapJNI.delete_PathDesc(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public long swigCPtr;
  protected boolean ownsMemory;

  public PathDesc() {
    this(MicroMapJNI.new_PathDesc(), true);
  }

}
