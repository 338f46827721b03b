package com.galrodor.android.geomap.touch;

import android.app.Activity;

/**
 * Fragt die Pixeldichte ab; DisplayMetrics.density gibt es ab SDK-Version 4.
 */
public class DensityHelper {
	/**
	 * @return Faktor zum Umrechnen von dp- in px-Einheiten
	 */
	public static double getDensity(Activity activity) {
		return activity.getResources().getDisplayMetrics().density;
	}
}
