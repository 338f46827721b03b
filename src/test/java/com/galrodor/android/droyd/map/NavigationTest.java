/*
 * Drives a shown map through DroydMapComponent's navigation calls and checks both the values read
 * back and where features land on the bitmap. Position, scale, rotation, bounding box and anchored
 * calls are checked through screen and map conversions. An xhdpi run repeats the conversions at
 * density 2, and a custom projection checks conversions that must fail and leave the point
 * untouched. Update policies are checked by what gets loaded and when the view is invalidated. An
 * animated move is polled frame by frame, and the scale bar ruler is measured in metric and
 * imperial units.
 */
package com.galrodor.android.droyd.map;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;

import com.galrodor.map.geomap.geo.DoublePoint;
import com.galrodor.map.geomap.layout.street.transform.LinearPointTransformation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Navigation, coordinates, update policies, animation and scale bar units of a shown map. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NavigationTest
{
	/**
	 * Tolerance for degrees and scales read back after a call.
	 */
	static final double E = 1e-6;

	/**
	 * The sample's points of interest are drawn in a strong red, so a loose channel test still
	 * finds them through blending.
	 */
	static boolean red(int c)
	{
		return Color.red(c) > 150 && Color.green(c) < 100 && Color.blue(c) < 100;
	}

	/**
	 * Reads the bitmap's middle pixel, which is where setPosition puts the map centre.
	 */
	static int centre(ShownMap shown)
	{
		return shown.bitmap.getPixel(shown.bitmap.getWidth() / 2, shown.bitmap.getHeight() / 2);
	}

	@Test
	public void eachNavigationCallReportsTheNewViewAndTheMapIsDrawnThere() throws Exception
	{
		ShownMap shown = ShownMap.sample();
		DroydMapComponent map = shown.map;
		int w = shown.view.getWidth(), h = shown.view.getHeight();

		map.setPosition(8.035, 50.03);
		assertEquals(8.035, map.getLongitude(), E);
		assertEquals(50.03, map.getLatitude(), E);
		shown.draw();
		// After setPosition, the station sits under the view centre.
		assertTrue("station in the middle", red(centre(shown)));

		map.setScale(2000);
		assertEquals(2000, map.getScale(), E);
		// zoomBy multiplies the scale by its factor, so 2000 times 2 gives 4000.
		map.zoomBy(2);
		assertEquals(4000, map.getScale(), E);

		// moveBy takes fractions of the view: half a view to the east brings the right edge to the middle
		Point edge = ShownMap.toMap(map, w, h / 2.0);
		map.moveBy(0.5, 0);
		// The latitude stays the same within E, because the move is purely horizontal.
		assertEquals(edge.x, map.getLongitude(), E);
		assertEquals(edge.y, map.getLatitude(), E);

		// degrees in, radians out; the map turns by a quarter: east is drawn below the middle
		map.setPosition(8.0, 50.0);
		map.setRotation(90);
		assertEquals(Math.PI / 2, map.getRotation(), E);
		Point east = ShownMap.toScreen(map, 8.01, 50.0);
		assertEquals(w / 2.0, east.x, 0.5);
		assertTrue(east.y > h / 2.0 + 20);
		// rotateBy adds to the current angle, so 90 minus 45 leaves 45 degrees, read back as pi/4.
		map.rotateBy(-45);
		assertEquals(Math.PI / 4, map.getRotation(), E);
		// Rotation is reset before drawing, so the town hall is checked in an unturned map.
		map.setRotation(0);
		shown.draw();
		assertTrue("town hall in the middle", red(centre(shown)));

		// the lake fills the view's shorter side around its middle
		map.setBoundingBox(7.99, 50.02, 7.96, 49.99);
		// The centre is the midpoint of the corners, given in either order: (7.96 + 7.99) / 2 =
		// 7.975 and (49.99 + 50.02) / 2 = 50.005.
		assertEquals(7.975, map.getLongitude(), E);
		assertEquals(50.005, map.getLatitude(), E);
		Point sw = ShownMap.toScreen(map, 7.96, 49.99), ne = ShownMap.toScreen(map, 7.99, 50.02);
		// The lake spans 0.03 degrees each way, but a degree of longitude is shorter at 50 N, so
		// latitude decides and the lake's screen height equals the shorter view side.
		assertEquals(Math.min(w, h), sw.y - ne.y, 0.5);
		assertTrue(sw.x >= 0 && ne.x <= w);

		// the map position under pixel (100,100) stays there while the scale halves
		double scale = map.getScale();
		Point anchor = ShownMap.toMap(map, 100, 100);
		map.anchoredZoomBy(100, 100, 0.5);
		// The tolerance is relative to the scale, which leaves room for rounding in the anchored
		// zoom.
		assertEquals(scale / 2, map.getScale(), scale * 1e-3);
		Point still = ShownMap.toScreen(map, anchor.x, anchor.y);
		assertEquals(100, still.x, 0.01);
		assertEquals(100, still.y, 0.01);

		// the town hall is put under pixel (100,100)
		map.anchoredSetPosition(100, 100, 8.0, 50.0);
		// Unlike setPosition, this places the given map position under the given pixel instead of
		// the view centre.
		Point hall = ShownMap.toScreen(map, 8.0, 50.0);
		assertEquals(100, hall.x, 0.01);
		assertEquals(100, hall.y, 0.01);
		shown.draw();
		assertTrue(red(shown.bitmap.getPixel(100, 100)));

		// setPositionScale sets the centre and the scale in one call.
		map.setPositionScale(8.02, 49.97, 3000);
		assertEquals(8.02, map.getLongitude(), E);
		assertEquals(49.97, map.getLatitude(), E);
		assertEquals(3000, map.getScale(), E);
	}

	@Test
	@Config(qualifiers = "xhdpi")
	public void screenAndMapPositionsConvertBothWaysInPixelsOfTheDensity() throws Exception
	{
		ShownMap shown = ShownMap.sample();
		DroydMapComponent map = shown.map;
		// The xhdpi qualifier gives the canvas a density of 2, and the conversions below must
		// still match bitmap pixels.
		assertEquals(2.0, shown.view.canvas.getDensity(), 0);
		int w = shown.view.getWidth(), h = shown.view.getHeight();

		Point hall = ShownMap.toScreen(map, 8.0, 50.0);
		assertEquals(w / 2.0, hall.x, 0.01);
		assertEquals(h / 2.0, hall.y, 0.01);
		// At density 2, the town hall still lands on the centre pixel and is drawn there.
		assertTrue(red(shown.bitmap.getPixel((int)hall.x, (int)hall.y)));

		Point station = ShownMap.toScreen(map, 8.035, 50.03);
		// The station's screen position may fall between pixels, so it is rounded before sampling.
		assertTrue(red(shown.bitmap.getPixel((int)Math.round(station.x), (int)Math.round(station.y))));
		// Converting the unrounded pixel back recovers the station's degrees within E.
		Point back = ShownMap.toMap(map, station.x, station.y);
		assertEquals(8.035, back.x, E);
		assertEquals(50.03, back.y, E);
	}

	/** A projection that cannot show the western hemisphere. */
	public static class EastOnlyTransform extends LinearPointTransformation
	{
		/**
		 * Points west of 0 degrees are refused on top of the linear transformation's own check.
		 */
		@Override
		public boolean isValidPoint(DoublePoint p)
		{
			return p.x >= 0 && super.isValidPoint(p);
		}

		/**
		 * Region points follow the same rule, so neither kind of conversion accepts a western
		 * longitude.
		 */
		@Override
		public boolean isValidRegionPoint(DoublePoint p)
		{
			return super.isValidRegionPoint(p) && p.x >= 0;
		}
	}

	@Test
	public void positionsTheProjectionCannotConvertGiveFalseAndStayAsTheyWere() throws Exception
	{
		ShownMap shown = new ShownMap(new DroydMapComponent("navigation"));
		DroydMapComponent map = shown.map;
		map.setPositionScale(1.0, 50.0, 500000);
		shown.draw();

		Point west = new Point(-1.0, 50.0);
		// A refused point makes mapToScreen return false and leaves its coordinates exactly as
		// given.
		assertFalse(map.mapToScreen(west));
		assertEquals(-1.0, west.x, 0);
		assertEquals(50.0, west.y, 0);

		Point left = new Point(0, 10);
		// The test relies on the left edge at this scale mapping west of 0 degrees, so screenToMap
		// fails and the pixel values stay.
		assertFalse(map.screenToMap(left));
		assertEquals(0, left.x, 0);
		assertEquals(10, left.y, 0);

		// A point east of the meridian still converts both ways.
		Point east = ShownMap.toScreen(map, 2.0, 50.0);
		Point back = ShownMap.toMap(map, east.x, east.y);
		assertEquals(2.0, back.x, E);
	}

	@Test
	public void fastUpdateMovesWithoutLoadingUntilThePolicyChanges() throws Exception
	{
		ShownMap shown = ShownMap.sample();
		DroydMapComponent map = shown.map;
		// only the south-west corner of the data is loaded
		map.setPositionScale(7.9, 49.9, 500);
		shown.draw();

		// Under MAP_UPDATE_FAST the position changes at once but nothing new is loaded, so the
		// centre shows no town hall.
		map.setMapUpdatePolicy(DroydMapComponent.MAP_UPDATE_FAST);
		map.setPosition(8.0, 50.0);
		assertEquals(8.0, map.getLongitude(), E);
		shown.draw();
		assertFalse("town hall not loaded", red(centre(shown)));

		// Switching back to MAP_UPDATE_BASIC loads the current view's data by the next draw.
		map.setMapUpdatePolicy(DroydMapComponent.MAP_UPDATE_BASIC);
		shown.draw();
		assertTrue("town hall loaded", red(centre(shown)));
	}

	@Test
	public void onlyCompleteRedrawsOnceTheLoadIsCompleteAndOnRepaint() throws Exception
	{
		// without data nothing loads, so the load of a move is complete at once and asks for a redraw
		ShownMap shown = new ShownMap(null);
		DroydMapComponent map = shown.map;
		shown.draw();

		// No policy has been set yet, so the basic behaviour is what invalidates the view here.
		map.setPosition(8.01, 50.0);
		ShownMap.idle();
		assertTrue("basic redraws", shadowOf(shown.view.canvas).wasInvalidated());

		// Idling after the policy change lets any invalidation it causes run before the flag is
		// cleared.
		map.setMapUpdatePolicy(DroydMapComponent.MAP_UPDATE_ONLY_COMPLETE);
		ShownMap.idle();
		shadowOf(shown.view.canvas).clearWasInvalidated();
		map.setPosition(8.02, 50.0);
		ShownMap.idle();
		assertEquals(8.02, map.getLongitude(), E);
		// Even under ONLY_COMPLETE the view is invalidated, because an empty load is complete at
		// once.
		assertTrue("load complete", shadowOf(shown.view.canvas).wasInvalidated());

		shadowOf(shown.view.canvas).clearWasInvalidated();
		// repaint invalidates the view under ONLY_COMPLETE too, without any move.
		map.repaint();
		ShownMap.idle();
		assertTrue(shadowOf(shown.view.canvas).wasInvalidated());
	}

	@Test
	public void animatedMoveRunsOverTheAnimationTimeAndEndsAtTheTarget() throws Exception
	{
		ShownMap shown = ShownMap.sample();
		DroydMapComponent map = shown.map;
		// With ANIMATED and 1000 ms, setPosition starts a move instead of jumping, so the
		// longitude still reads 8.0 right after.
		map.setMapUpdatePolicy(DroydMapComponent.MAP_UPDATE_ANIMATED);
		map.setAnimationTime(1000);

		long start = System.currentTimeMillis();
		map.setPosition(8.035, 50.03);
		assertEquals(8.0, map.getLongitude(), E);

		// each frame moves the map by the time since the start
		ShownMap.await("the map leaving the start", () -> {
			shown.draw();
			return map.getLongitude() > 8.0 + E;
		});
		double lon = map.getLongitude();
		// The in-between check is skipped when 900 ms have already passed, as the map may then be
		// at the target.
		if (System.currentTimeMillis() - start < 900)
			assertTrue("on the way: " + lon, lon > 8.0 && lon < 8.035);

		// the first frame after the animation time shows the target, the next one ends the animation
		ShownMap.await("the target", () -> {
			shown.draw();
			return Math.abs(map.getLongitude() - 8.035) < E && Math.abs(map.getLatitude() - 50.03) < E;
		});
		// One more frame ends the animation, and the position must stay on the target.
		shown.draw();
		assertEquals(8.035, map.getLongitude(), E);
		assertEquals(50.03, map.getLatitude(), E);
		// Drawn again after the animation has ended, so the centre check sees a settled frame.
		shown.draw();
		assertTrue("station in the middle", red(centre(shown)));
	}

	/** Right end of the scale bar's ruler in the lower left corner. */
	static int rulerEnd(ShownMap shown) throws Exception
	{
		shown.draw();
		// Scans the left half of row h - 13 and keeps the rightmost dark pixel, or -1 if none is
		// dark.
		int h = shown.bitmap.getHeight(), end = -1;
		for (int x = 0; x < shown.bitmap.getWidth() / 2; x++) {
			int c = shown.bitmap.getPixel(x, h - 13);
			// A pixel counts as dark when all three channels are below 60.
			if (Color.red(c) < 60 && Color.green(c) < 60 && Color.blue(c) < 60) end = x;
		}
		return end;
	}

	@Test
	public void scaleBarShowsImperialUnitsAndMetricAgain() throws Exception
	{
		ShownMap shown = ShownMap.sample();
		DroydMapComponent map = shown.map;
		map.setScale(5000);
		int metric = rulerEnd(shown);
		// A positive end means the metric ruler was found in the scanned row.
		assertTrue(metric > 0);

		map.setDistanceUnit(DroydMapComponent.DISTANCE_UNIT_IMPERIAL);
		int imperial = rulerEnd(shown);
		shown.save("scalebar-imperial.png");
		// at this scale the ruler is 1 km long, or 1 mile
		assertEquals(1.609, (imperial - 10.0) / (metric - 10.0), 0.1);

		map.setDistanceUnit(DroydMapComponent.DISTANCE_UNIT_METRIC);
		// Switching back to metric gives the same ruler end as before, so the unit change leaves
		// nothing behind.
		assertEquals(metric, rulerEnd(shown));
	}
}
