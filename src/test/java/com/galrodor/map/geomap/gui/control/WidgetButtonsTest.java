/*
 * Taps the on-screen buttons of the controlthemes "buttons" theme and checks their colours and
 * their effect on the map: a pan north, a halved scale and a quarter-pi turn. show() loads the
 * theme and sets x to the button column, 30 px left of the right edge. tap() sends a down and an
 * up at one pixel and then redraws, so each assertion reads the state after a fresh frame. The
 * last test switches themes to check that only the current theme's buttons are drawn and respond
 * to taps.
 */
package com.galrodor.map.geomap.gui.control;

import static org.junit.Assert.*;

import android.os.SystemClock;
import android.view.MotionEvent;

import com.galrodor.android.droyd.map.DroydMapComponent;
import com.galrodor.android.droyd.map.ShownMap;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** On-screen buttons: the theme's widgets draw on the map, and a tap on one moves the map. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetButtonsTest
{
	/**
	 * Replaced by every show() call; tap() draws into it.
	 */
	ShownMap shown;
	/** Centre column of the buttons, 30 px from the right edge (theme controlthemes/buttons). */
	int x;

	void show() throws Exception
	{
		shown = ShownMap.theme("controlthemes", "buttons", 8000, "target/sample-controls");
		shown.map.setTouchControl(DroydMapComponent.TOUCH_CONTROL_DRAG_TO_MOVE);
		shown.draw();
		x = shown.view.getWidth() - 30;
	}

	void tap(float x, float y) throws Exception
	{
		// Both events share the down time t, and the up follows 50 ms later at the same pixel,
		// making a short tap rather than a drag.
		long t = SystemClock.uptimeMillis();
		shown.view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		shown.view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		shown.draw();
	}

	@Test
	public void buttonsDrawOnTheMapAndATapPansZoomsOrTurnsIt() throws Exception
	{
		show();
		shown.save("buttons.png");
		assertEquals("up button", 0xff00a000, shown.bitmap.getPixel(x, 30 + 5));
		assertEquals("zoom in button", 0xffe00000, shown.bitmap.getPixel(x, 190));
		assertEquals("turn left button", 0xff0000e0, shown.bitmap.getPixel(x, 270));

		DroydMapComponent map = shown.map;
		tap(x, 30);
		assertEquals("pan keeps the longitude", 8.0, map.getLongitude(), 1e-9);
		// The map starts at latitude 50.0 (as the next test asserts), so the pan must move it past
		// 50.02.
		assertTrue("pan moves north: " + map.getLatitude(), map.getLatitude() > 50.02);
		double scale = map.getScale();
		tap(x, 190);
		assertEquals("zoom in halves the size", scale / 2, map.getScale(), 1e-6);
		tap(x, 270);
		// Math.PI / 4 is 45 degrees, an eighth of a full turn.
		assertEquals("turn by an eighth", Math.PI / 4, map.getRotation(), 1e-9);
		shown.save("buttons-tapped.png");
	}

	@Test
	public void aTapBesideAButtonIsLeftToTheMap() throws Exception
	{
		show();
		// the zoom button is 32 px wide around x
		tap(x - 20, 190);
		assertEquals(8000, shown.map.getScale(), 1e-6);
		assertEquals(50.0, shown.map.getLatitude(), 1e-9);
		tap(x - 15, 190);
		assertEquals(4000, shown.map.getScale(), 1e-6);
	}

	@Test
	public void onlyTheCurrentThemesButtonsDrawAndAnswerTaps() throws Exception
	{
		show();
		shown.map.setTheme("buttons-left");
		shown.draw();
		// After the switch to "buttons-left", the right-side zoom-in colour is gone and a zoom-out
		// button sits at x = 30.
		assertNotEquals("old zoom in button", 0xffe00000, shown.bitmap.getPixel(x, 190));
		assertEquals("new zoom out button", 0xff800000, shown.bitmap.getPixel(30, 190));
		// A tap at the old button's place leaves the scale at 8000, while a tap on the new button
		// doubles it to 16000.
		tap(x, 190);
		assertEquals(8000, shown.map.getScale(), 1e-6);
		tap(30, 190);
		assertEquals(16000, shown.map.getScale(), 1e-6);

		shown.map.setTheme("plain");
		shown.draw();
		assertNotEquals("old zoom out button", 0xff800000, shown.bitmap.getPixel(30, 190));
		// The "plain" theme draws no button at (30, 190), so this tap leaves the scale at 16000.
		tap(30, 190);
		assertEquals(16000, shown.map.getScale(), 1e-6);
	}
}
