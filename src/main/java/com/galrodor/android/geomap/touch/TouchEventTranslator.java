/*
 * Contract for converting one Android MotionEvent into a map input event, or null.
 */
package com.galrodor.android.geomap.touch;

import android.view.MotionEvent;

import com.galrodor.map.geomap.gui.MapMouseEvent;

interface TouchEventTranslator {
	public MapMouseEvent translate(MotionEvent e);
}
