/*
 * Sends synthetic touch and key events to the canvas view of a shown sample map and checks the
 * map's position, scale and rotation afterwards. The touch helper builds one MotionEvent for any
 * number of pointers, with pointer ids equal to their indexes. The drag helper sends a down, a
 * move to the midpoint, a move to the end and an up. The tests cover each touch control mode,
 * two-finger pinching and a view built while SDK_INT reads 4. The key test compares every listed
 * key code against an expected move, scale and rotation.
 */
package com.galrodor.android.droyd.map;

import static org.junit.Assert.*;

import android.graphics.Color;
import android.os.Build;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

/** Touch gestures and keys on the MapCanvasView of a shown map. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TouchAndKeysTest
{
	/**
	 * Tolerance for degrees, scales and radians alike.
	 */
	static final double E = 1e-6;

	/** Sends a touch event with the given pointer positions (x0,y0,x1,y1,...) to view. */
	static boolean touch(View view, int action, float... xy)
	{
		// With an odd number of values the last one is dropped.
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		long t = SystemClock.uptimeMillis();
		// Down time equals event time; meta state, button state, device, edge flags, source and
		// flags are all 0, and precision is 1.
		MotionEvent e = MotionEvent.obtain(t, t, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
		boolean taken = view.dispatchTouchEvent(e);
		// The event goes back to the pool after dispatch, so it is used only for this one call.
		e.recycle();
		return taken;
	}

	/**
	 * Only the result of the down event is returned; the moves and the up are sent whatever the
	 * view answers.
	 */
	static boolean drag(View view, float x0, float y0, float x1, float y1)
	{
		boolean taken = touch(view, MotionEvent.ACTION_DOWN, x0, y0);
		touch(view, MotionEvent.ACTION_MOVE, (x0 + x1) / 2, (y0 + y1) / 2);
		touch(view, MotionEvent.ACTION_MOVE, x1, y1);
		touch(view, MotionEvent.ACTION_UP, x1, y1);
		return taken;
	}

	@Test
	@Config(qualifiers = "xhdpi")
	public void dragToMoveCarriesTheTouchedPositionWithTheFinger() throws Exception
	{
		ShownMap shown = ShownMap.sample();
		DroydMapComponent map = shown.map;
		map.setTouchControl(DroydMapComponent.TOUCH_CONTROL_DRAG_TO_MOVE);
		Point touched = ShownMap.toMap(map, 100, 100);

		assertTrue(drag(shown.view.canvas, 100, 100, 300, 250));
		Point now = ShownMap.toScreen(map, touched.x, touched.y);
		assertEquals(300, now.x, 0.1);
		assertEquals(250, now.y, 0.1);
	}

	@Test
	public void rubberbandDrawsTheRectangleAndZoomsToIt() throws Exception
	{
		ShownMap shown = ShownMap.sample();
		DroydMapComponent map = shown.map;
		View canvas = shown.view.canvas;
		map.setTouchControl(DroydMapComponent.TOUCH_CONTROL_RUBBERBAND);
		double scale = map.getScale();
		// The middle of the rectangle from (60, 80) to (200, 240).
		Point middle = ShownMap.toMap(map, 130, 160);

		touch(canvas, MotionEvent.ACTION_DOWN, 60, 80);
		touch(canvas, MotionEvent.ACTION_MOVE, 200, 240);
		shown.draw();
		shown.save("rubberband.png");
		// (160, 80) lies on the top edge of the rectangle being dragged.
		int edge = shown.bitmap.getPixel(160, 80);
		assertTrue("red edge", Color.red(edge) - Color.green(edge) > 20);
		assertEquals("map not moved yet", scale, map.getScale(), E);

		touch(canvas, MotionEvent.ACTION_UP, 200, 240);
		int w = shown.view.getWidth(), h = shown.view.getHeight();
		// The rectangle is 140x160 pixels and must fit the view; for a 320x480 view, max(0.4375,
		// 0.333) multiplies the scale by 0.4375.
		assertEquals(scale * Math.max(140.0 / w, 160.0 / h), map.getScale(), scale * 1e-3);
		assertEquals(middle.x, map.getLongitude(), E);
		assertEquals(middle.y, map.getLatitude(), E);

		// dragged to the left, the view shrinks into the rectangle
		scale = map.getScale();
		drag(canvas, 200, 240, 60, 80);
		// The reverse drag uses the larger of the inverse ratios, not the reciprocal of the first
		// factor: for 320x480, max(2.29, 3) = 3.
		assertEquals(scale * Math.max(w / 140.0, h / 160.0), map.getScale(), scale * 1e-3);
	}

	@Test
	public void twoFingersPinchZoomAroundTheirMiddle() throws Exception
	{
		ShownMap shown = ShownMap.sample();
		DroydMapComponent map = shown.map;
		View canvas = shown.view.canvas;
		map.setTouchControl(DroydMapComponent.TOUCH_CONTROL_DRAG_TO_MOVE);
		double scale = map.getScale();
		// The middle between both fingers, which stays at (160, 200) throughout.
		Point pivot = ShownMap.toMap(map, 160, 200);

		touch(canvas, MotionEvent.ACTION_DOWN, 110, 200);
		// The second pointer goes down at index 1, which is encoded into the action's pointer
		// index bits.
		touch(canvas, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 110, 200, 210, 200);
		touch(canvas, MotionEvent.ACTION_MOVE, 85, 200, 235, 200);
		touch(canvas, MotionEvent.ACTION_MOVE, 60, 200, 260, 200);
		touch(canvas, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 60, 200, 260, 200);
		touch(canvas, MotionEvent.ACTION_UP, 60, 200);

		// The fingers start 100 pixels apart and end 200 apart, so the scale halves.
		assertEquals(scale / 2, map.getScale(), scale * 1e-3);
		Point still = ShownMap.toScreen(map, pivot.x, pivot.y);
		assertEquals(160, still.x, 0.5);
		assertEquals(200, still.y, 0.5);
	}

	@Test
	public void touchControlNoneLeavesTouchToAndroid() throws Exception
	{
		ShownMap shown = ShownMap.sample();
		DroydMapComponent map = shown.map;
		map.setTouchControl(DroydMapComponent.TOUCH_CONTROL_NONE);

		// The view refuses the down event, and the position stays at the sample's 8.0, 50.0.
		assertFalse(drag(shown.view.canvas, 100, 100, 300, 250));
		assertEquals(8.0, map.getLongitude(), E);
		assertEquals(50.0, map.getLatitude(), E);
	}

	@Test
	public void belowApiLevel5OnlyTheFirstFingerCounts() throws Exception
	{
		ShownMap shown = ShownMap.sample();
		DroydMapComponent map = shown.map;
		int sdk = Build.VERSION.SDK_INT;
		DroydMapView view4;
		try {
			// Only the constructor sees API level 4; finally restores the real level even if
			// construction throws.
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 4);
			view4 = new DroydMapView(shown.activity);
		}
		finally {
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
		}
		map.setMapView(view4);
		shown.activity.setContentView(view4);
		// Lets pending work for the new view run before screen positions are converted.
		ShownMap.idle();
		map.setTouchControl(DroydMapComponent.TOUCH_CONTROL_DRAG_TO_MOVE);
		Point touched = ShownMap.toMap(map, 100, 100);

		// The second finger must be refused, and the following drag must still move the map by the
		// first finger alone.
		assertFalse("second finger", touch(view4.canvas, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 100, 200, 100));
		assertTrue(drag(view4.canvas, 100, 100, 300, 250));
		Point now = ShownMap.toScreen(map, touched.x, touched.y);
		assertEquals(300, now.x, 0.1);
		assertEquals(250, now.y, 0.1);
	}

	@Test
	public void listedKeysNavigateOtherKeysAreLeftToAndroid() throws Exception
	{
		ShownMap shown = ShownMap.sample();
		DroydMapComponent map = shown.map;
		View canvas = shown.view.canvas;
		// key codes, then the signs of the moves east and north, the scale in percent and the rotation in eighths of a turn
		int[][] keys = {
			{ KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_W }, { 0, 1, 100, 0 },
			{ KeyEvent.KEYCODE_E }, { 1, 1, 100, 0 },
			{ KeyEvent.KEYCODE_6, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_D }, { 1, 0, 100, 0 },
			{ KeyEvent.KEYCODE_C }, { 1, -1, 100, 0 },
			{ KeyEvent.KEYCODE_8, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_X }, { 0, -1, 100, 0 },
			{ KeyEvent.KEYCODE_Y, KeyEvent.KEYCODE_Z }, { -1, -1, 100, 0 },
			{ KeyEvent.KEYCODE_4, KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_A }, { -1, 0, 100, 0 },
			{ KeyEvent.KEYCODE_Q }, { -1, 1, 100, 0 },
			{ KeyEvent.KEYCODE_3, KeyEvent.KEYCODE_I, KeyEvent.KEYCODE_S, KeyEvent.KEYCODE_BUTTON_R2, KeyEvent.KEYCODE_META_LEFT }, { 0, 0, 50, 0 },
			{ KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_O, KeyEvent.KEYCODE_BUTTON_Z, KeyEvent.KEYCODE_CTRL_RIGHT }, { 0, 0, 200, 0 },
			{ KeyEvent.KEYCODE_J }, { 0, 0, 100, 1 },
			{ KeyEvent.KEYCODE_L }, { 0, 0, 100, 7 },
			{ KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_SPACE }, null,
		};
		// keys holds pairs: the key codes, then the expectation shared by all of them.
		for (int k = 0; k < keys.length; k += 2)
			for (int code : keys[k]) {
				// Resetting position, scale and rotation before each key makes every expectation
				// relative to the same start.
				map.setPositionScale(8.0, 50.0, 5000);
				map.setRotation(0);
				boolean taken = canvas.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
				int[] want = keys[k + 1];
				String key = KeyEvent.keyCodeToString(code);
				// A key with a null expectation must be refused and must leave the map unchanged.
				assertEquals(key, want != null, taken);
				if (want == null)
					want = new int[] { 0, 0, 100, 0 };
				// The shift is rounded to millionths of a degree before its sign is taken, so
				// rounding noise counts as no move.
				assertEquals(key, want[0], (int)Math.signum(Math.round((map.getLongitude() - 8.0) * 1e6)));
				assertEquals(key, want[1], (int)Math.signum(Math.round((map.getLatitude() - 50.0) * 1e6)));
				// The start scale of 5000 times percent / 100 is 50 times percent: 50 % gives
				// 2500.
				assertEquals(key, 50 * want[2], map.getScale(), E);
				// Eighths of a turn become radians; L expects 7π/4, not -π/4.
				assertEquals(key, want[3] * Math.PI / 4, map.getRotation(), E);
			}

		// north up
		map.rotateBy(45);
		// K turns the map back to a rotation of 0.
		assertTrue(canvas.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_K)));
		assertEquals(0, map.getRotation(), E);
	}
}
