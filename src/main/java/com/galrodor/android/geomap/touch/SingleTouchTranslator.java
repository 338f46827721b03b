/*
 * Single-pointer translator. Down and up become press and release MapMouseEvents, and a move
 * becomes a position event, all in pixels divided by the view's density. Other actions yield null.
 */
package com.galrodor.android.geomap.touch;

import android.view.MotionEvent;

import com.galrodor.map.geomap.gui.MapMouseEvent;

/**
 * Handhabt Ereignisse des Telefon-Touchscreens (nur eine Berührung)
 */
class SingleTouchTranslator implements TouchEventTranslator {
	final MapCanvasView view;
	
	SingleTouchTranslator(MapCanvasView view) {
		this.view = view;
	}
	
	public MapMouseEvent translate(MotionEvent e) {
		MapMouseEvent generated = null;
		// The action is compared unmasked, so any code carrying pointer-index bits matches no
		// branch and yields null.
		int action = e.getAction();
		
		// Ereignistyp: 1 = gedrückt, 2 = losgelassen
		if (action == MotionEvent.ACTION_DOWN) {
            generated = new MapMouseEvent(1, 0,
                    e.getX() / view.density, e.getY() / view.density, 0);
        
        } else if (action == MotionEvent.ACTION_UP) {
            generated = new MapMouseEvent(
                2, 0,
                e.getX() / view.density, e.getY() / view.density, 0);
            
        } else if (action == MotionEvent.ACTION_MOVE) {
            generated = new MapMouseEvent(
                e.getX() / view.density, e.getY() / view.density);
        }
		
		return generated;
	}
}
