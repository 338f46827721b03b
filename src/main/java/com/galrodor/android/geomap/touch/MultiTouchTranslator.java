/*
 * Turns Android multi-pointer MotionEvents into MapMouseEvents, dividing each pixel coordinate by
 * the view's density field. The field is read directly, so the value is whatever getDensity last
 * resolved, or 1.0 before that. Pointer down and up become two-point events for pointers 0 and 1.
 * Plain down and up become one-point events. Moves choose the one- or two-point form by pointer
 * count. Any other action returns null, which onTouchEvent passes on to the base View.
 */
package com.galrodor.android.geomap.touch;

import android.view.MotionEvent;

import com.galrodor.map.geomap.gui.MapMouseEvent;

/**
 * Handhabt Ereignisse des Telefon-Touchscreens (bis 2 Berührungen)
 */
class MultiTouchTranslator implements TouchEventTranslator {
	final MapCanvasView view;
	
	MultiTouchTranslator(MapCanvasView view) {
		this.view = view;
	}
	
	public MapMouseEvent translate(MotionEvent e) {
		MapMouseEvent generated = null;
		// The mask drops the pointer-index bits. For example, a second finger going down reports
		// 0x0105, which masks to 0x05, ACTION_POINTER_DOWN.
		int action = e.getAction() & MotionEvent.ACTION_MASK;
		
		// Ereignistyp: 1 = gedrückt, 2 = losgelassen
		if (action == MotionEvent.ACTION_POINTER_DOWN) {
            // Only pointers 0 and 1 are used, so a third finger is ignored.
            generated = new MapMouseEvent(
                1, 3,
                e.getX(0) / view.density, e.getY(0) / view.density,
                e.getX(1) / view.density, e.getY(1) / view.density, 0);
        } else if (action == MotionEvent.ACTION_POINTER_UP) {
        	generated = new MapMouseEvent(
                2, 3,
                e.getX(0) / view.density, e.getY(0) / view.density,
                e.getX(1) / view.density, e.getY(1) / view.density, 0);
        } else if (action == MotionEvent.ACTION_DOWN) {
        	// With density 2.0, a touch at pixel (300, 100) is reported as (150, 50).
        	generated = new MapMouseEvent(
        			1, 0,
        			e.getX() / view.density, e.getY() / view.density, 0);
        } else if (action == MotionEvent.ACTION_UP) {
            generated = new MapMouseEvent(
                2, 0,
                e.getX() / view.density, e.getY() / view.density, 0);
        } else if (action == MotionEvent.ACTION_MOVE) {
        	if (e.getPointerCount() == 1) {
        		generated = new MapMouseEvent(
                    e.getX() / view.density, e.getY() / view.density);
        	} else {
        		generated = new MapMouseEvent(
	        		e.getX(0) / view.density, e.getY(0) / view.density,
	        		e.getX(1) / view.density, e.getY(1) / view.density);
        	}
        }
		
		return generated;
	}
}
