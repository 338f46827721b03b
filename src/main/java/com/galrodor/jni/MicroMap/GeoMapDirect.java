/*
 * Groups static native entry points. The static block loads the native library before any of them
 * can run, and check compares that library against ID, logging an error and throwing when
 * isValidLibrary rejects it.
 */
package com.galrodor.jni.MicroMap;

import com.galrodor.debug.Log2;
import com.galrodor.map.geomap.feature.loader.FeatureLoadBlock;
import com.galrodor.map.geomap.feature.loader.FeatureLoader;

public class GeoMapDirect
{
	static
	{
		MicroMapLoader.loadLibrary();
	}

	static public String ID = "API-1|NavDroyd";

	static public native boolean isValidLibrary(String p_sID);
   static public native void handleRequests(FeatureLoader p_geoMap, long p_lMap, FeatureLoadBlock p_markers);
   static public native String getFeatureDescription(long p_lMap, long p_lHandle, String p_sLanguage);
   static public native int getElevationTile(byte[] p_aBytes, short[] p_aCoordinates);
	static public native int lzmaDecode(byte[] p_aInput, short[] p_aOutput_LZMA_USHORT);
	
	static public void check()
	{
	   if (! isValidLibrary(ID))
	   {
	      Log2.error("Invalid MicroMap native library. Please contact support@mapvendor.example.");
	      // sneakyThrow never returns. Writing throw here lets the compiler treat this path as
	      // ending, and the checked Exception propagates without a throws clause.
	      throw sneakyThrow(new Exception("Invalid MicroMap native library. Please contact support@mapvendor.example."));
	   }
	}

	// Throws a checked exception without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
	   throw (T) thrown;
	}
}
