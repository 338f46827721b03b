/*
 * Checks the position pop-up of the controlthemes "position" theme by recording the strings the
 * canvas draws. Setup swaps a recording render engine into the map's canvas through reflection and
 * reattaches the map component. Only then are sample data, position and touch control set.
 * pointer() sends an event at the screen pixel of a map position and converts the event's float
 * coordinates back, so the expected values are the position the display actually received. The
 * test first compares the two coordinate texts with that position. It then taps two points and
 * moves to a third, comparing the metre label with the summed great-circle distances.
 */
package com.galrodor.map.geomap.gui.control2;

import static org.junit.Assert.*;

import android.os.SystemClock;
import android.view.MotionEvent;

import com.galrodor.android.droyd.example.SampleData;
import com.galrodor.android.droyd.map.DroydMapComponent;
import com.galrodor.android.droyd.map.Point;
import com.galrodor.android.droyd.map.ShownMap;
import com.galrodor.android.geomap.GeoMapView;
import com.galrodor.android.geomap.render.RenderEngineCanvas2D;
import com.galrodor.android.geomap.touch.MapCanvasView;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Position display (theme controlthemes/position): the pop-up at the pointer shows its map
 * coordinates, and after taps the length of the path so far in metres.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PositionDisplayTest
{
	/** The view's render engine, noting the texts of the last frame. */
	static class TextNotingEngine extends RenderEngineCanvas2D
	{
		/**
		 * Cleared whenever flushFrame is called, so it holds only the texts drawn since the latest
		 * flush.
		 */
		List<String> texts = new ArrayList<String>();

		@Override
		public void flushFrame()
		{
			texts.clear();
			super.flushFrame();
		}

		@Override
		public void drawText(String s, double x, double y)
		{
			// Trimmed so that Double.parseDouble and the "m" suffix check see no padding.
			texts.add(s.trim());
			super.drawText(s, x, y);
		}
	}

	ShownMap shown;
	TextNotingEngine engine = new TextNotingEngine();

	@Before
	public void show() throws Exception
	{
		DroydMapComponent map = new DroydMapComponent("controlthemes");
		map.setTheme("position");
		shown = new ShownMap(map);
		// the canvas draws through the noting engine: set it and attach the map again
		MapCanvasView canvas = (MapCanvasView)shown.view.getChildAt(0);
		GeoMapView geoMap = canvas.getMapComponent();
		// The engine is set into the canvas's renderEngine field through reflection, with access
		// checks switched off.
		Field field = MapCanvasView.class.getDeclaredField("renderEngine");
		field.setAccessible(true);
		field.set(canvas, engine);
		canvas.setMapComponent(null);
		canvas.setMapComponent(geoMap);
		map.setDataDirectory(SampleData.write(new File("target/sample-controls")), 0);
		map.setPositionScale(SampleData.LON, SampleData.LAT, 8000);
		map.setTouchControl(DroydMapComponent.TOUCH_CONTROL_DRAG_TO_MOVE);
		shown.draw();
	}

	/** A pointer event at the screen pixel of (lon,lat); returns the map position of that pixel. */
	Point pointer(int action, double lon, double lat) throws Exception
	{
		Point p = new Point(lon, lat);
		shown.map.mapToScreen(p);
		long t = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(t, t, action, (float)p.x, (float)p.y, 0);
		shown.view.getChildAt(0).dispatchTouchEvent(e);
		// The event stores float coordinates, so the pixel is read back from it rather than taken
		// from the unrounded projection of (lon, lat).
		p.x = e.getX();
		p.y = e.getY();
		shown.map.screenToMap(p);
		return p;
	}

	/**
	 * Haversine distance in metres between two points, with longitude in x and latitude in y and
	 * an earth radius of 6371009 m. h = sin²(Δlat/2) + cos(lat1)·cos(lat2)·sin²(Δlon/2), and the
	 * distance is 2R·asin(√h). For example, 0.004 degrees of latitude is 6.981e-5 rad, giving
	 * about 444.8 m.
	 */
	static double metres(Point a, Point b)
	{
		double sLat = Math.sin(Math.toRadians(b.y - a.y) / 2), sLon = Math.sin(Math.toRadians(b.x - a.x) / 2);
		double h = sLat * sLat + Math.cos(Math.toRadians(a.y)) * Math.cos(Math.toRadians(b.y)) * sLon * sLon;
		return 6371009 * 2 * Math.asin(Math.sqrt(h));
	}

	@Test
	public void showsThePointersCoordinatesAndTheLengthOfATappedPath() throws Exception
	{
		Point p = pointer(MotionEvent.ACTION_MOVE, 7.99, 49.99);
		shown.draw();
		shown.save("position-coordinates.png");
		// A pointer move alone gives exactly two texts, longitude first and then latitude.
		assertEquals(2, engine.texts.size());
		assertEquals(p.x, Double.parseDouble(engine.texts.get(0)), 1e-7);
		assertEquals(p.y, Double.parseDouble(engine.texts.get(1)), 1e-7);

		// Two downs tap a and b, and the move leaves the pointer at c, so the path is a to b to c.
		Point a = pointer(MotionEvent.ACTION_DOWN, 8.0, 50.0);
		Point b = pointer(MotionEvent.ACTION_DOWN, 8.0, 50.004);
		Point c = pointer(MotionEvent.ACTION_MOVE, 8.004, 50.004);
		shown.draw();
		shown.save("position-path.png");
		assertEquals(1, engine.texts.size());
		String label = engine.texts.get(0);
		// a to b is about 444.8 m north, and b to c is about 285.9 m east at 50 degrees north
		// (444.8 × cos 50°). The total of about 730.7 m is under 1 km, so the label ends in "m"
		// and must match to within 0.01 m.
		assertTrue(label, label.endsWith("m") && !label.endsWith("km"));
		assertEquals(metres(a, b) + metres(b, c), Double.parseDouble(label.substring(0, label.length() - 1)), 0.01);
	}
}
