/*
 * Wraps a native router handle; delete(), called directly or from finalize(), calls delete_Router
 * only while ownsMemory is set and afterwards leaves swigCPtr at 0.
 */
package com.galrodor.jni.MicroMap;

public class Router {
  public Router(long cPtr, boolean bMemoryOwn) {
    ownsMemory = bMemoryOwn;
    swigCPtr = cPtr;
  }

  public static long getCPtr(Router obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (ownsMemory) {
        ownsMemory = false;
        MicroMapJNI.delete_Router(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public long swigCPtr;
  protected boolean ownsMemory;

  public Router() {
    this(MicroMapJNI.new_Router(), true);
  }

}
