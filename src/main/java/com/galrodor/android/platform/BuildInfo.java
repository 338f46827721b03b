package com.galrodor.android.platform;

import android.os.Build;

/**
 * Reflection-based information about the platform.
 */
public class BuildInfo
{
	/**
	 * Get the SDK API-level.
	 * @return the SDK API-level, or 3 if it cannot be determined.
	 */
	public static final int getSdkInt()
	{
		// Reads SDK_INT by reflection, so a missing field or denied access falls back to 3.
		int api_level = 3;
		try { 
			api_level = Build.VERSION.class.getField("SDK_INT").getInt(Build.VERSION.class); 
		} catch (NoSuchFieldException | IllegalAccessException e) { 
		}
		return api_level;
	}
}
