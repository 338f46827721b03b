/*
 * Wraps a native path handle: Path() allocates and owns one, getCPtr maps null to 0, and delete(),
 * which finalize() also runs, frees an owned handle once and then zeroes it.
 */
package com.galrodor.jni.MicroMap;

public class Path {
  public Path(long cPtr, boolean bMemoryOwn) {
    ownsMemory = bMemoryOwn;
    swigCPtr = cPtr;
  }

  public static long getCPtr(Path obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (ownsMemory) {
        ownsMemory = false;
        MicroMapJNI.delete_Path(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public long swigCPtr;
  protected boolean ownsMemory;

  public Path() {
    this(MicroMapJNI.new_Path(), true);
  }

}
