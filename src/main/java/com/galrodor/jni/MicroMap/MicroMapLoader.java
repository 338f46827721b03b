/*
 * Loads the MicroMapJNI native library with at most one attempt per loaded class and then opens
 * the native log file at trace level. The library name comes from os.arch; on Android it is loaded
 * by name, and elsewhere it is first copied from the classpath to a temporary file and loaded by
 * path, falling back to a lookup by name. Each Throwable is caught and at most logged, so a
 * missing library shows up only later, on the first native call.
 */
package com.galrodor.jni.MicroMap;

import com.galrodor.debug.Log2;
import com.galrodor.map.geomap.feature.ebmd.EbmdFeatureLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class MicroMapLoader
{
  private final static String osArch = System.getProperty("os.arch");
  private final static String osName = System.getProperty("os.name");
  private final static String javaVendorLower = System.getProperty("java.vendor").toLowerCase();
  /**
   * Example: os.arch "armv7l" gives /sdcard/MicroMap.log, while "amd64" or "aarch64" (no "arm"
   * prefix) gives ./MicroMap.log in the working directory.
   */
  private final static String baseDir = (osArch.startsWith("arm") || (osArch.equals("OS_ARCH")) ? "/sdcard" : ".");
  private final static String logFilePath = baseDir + File.separator + "MicroMap" + ".log";

  private static boolean libraryLoaded = false;

  public static void loadLibrary()
  {
    if (libraryLoaded) return;
    // Set before anything is loaded, so a failed attempt is never retried by later calls.
    libraryLoaded = true;
    String arch = osArch;
    if (arch.startsWith("arm") || (arch.equals("OS_ARCH"))) arch = "arm";
    String libname = "MicroMapJNI-" + arch;
    if (javaVendorLower.contains("android")) {
      try {
        System.loadLibrary(libname);
      }
      catch (Throwable e1) {
        Log2.error("could not load library " + libname + " (" + e1 + ")");
      }
    }
    else {
      String ext = ".so";
      String prefix = "lib";
      if (osName.startsWith("Windows")){
        ext = ".dll";
        prefix = "";
      }
      // Example: os.arch "amd64" gives libMicroMapJNI-amd64.so, or MicroMapJNI-amd64.dll on
      // Windows.
      String libfile = prefix + libname + ext;
      try (InputStream is = EbmdFeatureLoader.class.getClassLoader().getResourceAsStream(libfile)) { // the library is probably stored in the jar-file - try access
        if (is == null) throw new Exception("libname: " + libfile + " not found");
        // Copied out because System.load needs a real file path, not a classpath stream;
        // deleteOnExit removes the copy only on normal JVM exit.
        File f = File.createTempFile(libfile, "tmp");
        f.deleteOnExit();
        try (OutputStream os = new FileOutputStream(f)) {
          byte buffer[] = new byte[1024];
          int numBytes;
          while ((numBytes = is.read(buffer)) != -1) {
            os.write(buffer, 0, numBytes);
          }
        }
        System.load(f.getAbsolutePath());
      }
      catch (Throwable ex) {
        try {
          // The fallback searches java.library.path under the same name.
          System.loadLibrary(libname);
        }
        catch (Throwable e1) {
          Log2.error("could not find library " + libname + " (" + e1 + ")");
        }
      }
    }
    try {
      MicroMap.logOpen(logFilePath,MicroMapLoader.LOG_TRACE);
    }
    catch (Throwable ex) {}
  }

  /** Logpriorities */
  public static final int LOG_ERROR = 10;
  public static final int LOG_WARN = 30;
  public static final int LOG_INFO = 40;
  public static final int LOG_DEBUG = 60;
  public static final int LOG_TRACE = 70;

  public static void logTrace(String msg)
  {
    MicroMap.logWrite(MicroMapLoader.LOG_TRACE, "MicroMap", msg);
  }
  public static void logInfo(String msg)
  {
    MicroMap.logWrite(MicroMapLoader.LOG_INFO, "MicroMap", msg);
  }
}
