package com.galrodor.map.geomap.layout.street.top;

import static org.junit.Assert.*;


import com.galrodor.android.droyd.map.Point;
import com.galrodor.android.droyd.map.ShownMap;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Layer types named by a theme: background, text, icon, loadStatus, compass, scaleBar. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TopLayersTest
{
	/** A theme of the layerthemes test assets, with the sample data or without, width metres across. */
	static ShownMap show(String theme, double width, boolean data) throws Exception
	{
		return ShownMap.theme("layerthemes", theme, width, data ? "target/sample-data" : null);
	}

	@Test
	public void themeLayersDrawBackgroundTextIconCompassAndScaleBar() throws Exception
	{
		ShownMap shown = show("layers", 8000, true);
		shown.save("layers.png");
		int w = shown.bitmap.getWidth(), h = shown.bitmap.getHeight();
		assertTrue("background layer", ShownMap.near(shown.pixelAt(7.985, 50.035), 250, 240, 200));
		assertTrue("area over it", ShownMap.near(shown.pixelAt(7.975, 50.005), 170, 210, 240));
		// the text "First line\nSecond line" in a white box at 10,10: two lines, each with dark glyphs
		int[] note = shown.box(255, 255, 255, 0, 0, w, h / 2);
		int mid = (note[1] + note[3]) / 2;
		assertEquals("box at posX", 10, note[0], 2);
		assertTrue("two lines high: " + (note[3] - note[1]), note[3] - note[1] > 30);
		assertTrue("first line", shown.dark(note[0] + 2, note[1] + 2, note[2] - 2, mid) > 20);
		assertTrue("second line", shown.dark(note[0] + 2, mid, note[2] - 2, note[3] - 2) > 20);
		// the icon image (20 x 20, green) centred 30 from the right, 60 from the bottom
		int[] icon = shown.box(0, 160, 0);
		assertArrayEquals(new int[] { w - 40, h - 70, w - 21, h - 51 }, icon);
		// the compass pin, 60 high around its centre 50 from the right and 200 from the top: the
		// tip above, the round end (a large SVG arc) below
		int[] pin = shown.box(192, 0, 0);
		assertEquals(w - 50, (pin[0] + pin[2]) / 2, 2);
		assertEquals(173, pin[1], 2);
		assertEquals(228, pin[3], 2);
		assertTrue("large arc", shown.near(w - 50, 224, 192, 0, 0));
		// the scale bar in the lower left corner
		assertTrue("scale bar", shown.dark(0, h - 40, 120, h) > 50);
	}

	@Test
	public void compassTurnsWithTheMap() throws Exception
	{
		ShownMap shown = show("layers", 8000, true);
		shown.map.setRotation(90);
		shown.draw();
		shown.save("compass.png");
		// north on the screen, as the map draws it
		Point a = new Point(8.0, 50.0), b = new Point(8.0, 50.01);
		shown.map.mapToScreen(a);
		shown.map.mapToScreen(b);
		double len = Math.hypot(b.x - a.x, b.y - a.y), nx = (b.x - a.x) / len, ny = (b.y - a.y) / len;
		assertTrue("turned: " + nx + "," + ny, Math.abs(nx) > 0.99);
		int cx = shown.bitmap.getWidth() - 50, cy = 200;
		assertTrue("tip to the north", shown.near((int)(cx + 20 * nx), (int)(cy + 20 * ny), 192, 0, 0));
		assertFalse("tip no longer up", shown.near(cx, cy - 20, 192, 0, 0));
		assertTrue("round end to the south", shown.near((int)(cx - 20 * nx), (int)(cy - 20 * ny), 192, 0, 0));
	}

	@Test
	public void svgPathClosedByCapitalZDraws() throws Exception
	{
		ShownMap shown = show("closed", 8000, false);
		assertTrue("pin", shown.near(shown.bitmap.getWidth() - 50, 190, 192, 0, 0));
	}

	@Test
	public void scaleBarMeasuresInTheThemesUnits() throws Exception
	{
		// 200 m across 320 px at 50 N, measured on the sphere between the ends of the shorter side
		ShownMap shown = show("imperial", 200, false);
		shown.save("scalebar.png");
		int w = shown.bitmap.getWidth(), h = shown.bitmap.getHeight();
		double[] ends = shown.at(0, h / 2, w, h / 2);
		double lat0 = Math.toRadians(ends[1]), lat1 = Math.toRadians(ends[3]), dLon = Math.toRadians(ends[2] - ends[0]);
		double across = 2 * 6371009 * Math.asin(Math.sqrt(Math.pow(Math.sin((lat1 - lat0) / 2), 2)
			+ Math.cos(lat0) * Math.cos(lat1) * Math.pow(Math.sin(dLon / 2), 2)));
		assertEquals(shown.map.getScale(), across, 2);
		// the 120 px bar covers 75 m = 0.047 mi, so the labels are 50 m, 50 yd (45.72 m) and
		// 200 ft (60.96 m); each ruler is 4 quarters plus 2 wide
		double pxPerMetre = w / across;
		int[] metres = shown.box(200, 0, 0), yards = shown.box(0, 150, 0), feet = shown.box(0, 0, 200);
		assertEquals(4 * (int)(pxPerMetre * 50 / 4) + 2, metres[2] - metres[0] + 1, 1);
		assertEquals(4 * (int)(pxPerMetre * 45.72 / 4) + 2, yards[2] - yards[0] + 1, 1);
		assertEquals(4 * (int)(pxPerMetre * 60.96 / 4) + 2, feet[2] - feet[0] + 1, 1);
		assertTrue("metric at the top", metres[1] < 40);
		assertEquals("feet on the right", w - 130, feet[0]);
	}

	@Test
	public void loadStatusShowsABusyLoaderAndAsksForARedraw() throws Exception
	{
		HeldLoader.reset();
		ShownMap shown = show("loading", 8000, false);
		try {
			// the loader starts once the map has been drawn
			HeldLoader.go.countDown();
			assertTrue("load started", HeldLoader.loading.await(5, TimeUnit.SECONDS));
			ShownMap.await("redraw asked for when loading starts", () -> shown.view.isDirty());
			shown.draw();
			shown.save("loadstatus.png");
			// "Loading" over a bar a quarter done (green) and three quarters to go (magenta)
			int[] done = shown.box(0, 200, 0), todo = shown.box(200, 0, 200);
			assertNotNull("progress", done);
			assertNotNull("rest", todo);
			assertEquals(1 / 3.0, (done[2] - done[0] + 1) / (double)(todo[2] - todo[0] + 1), 0.1);
			assertTrue("message", shown.dark(done[0], done[1], todo[2], todo[3]) > 10);
		} finally {
			HeldLoader.release.countDown();
		}
		// the released loader thread ends its block in its own time
		ShownMap.await("status gone when loaded", () -> {
			shown.draw();
			return shown.box(200, 0, 200) == null;
		});
	}
}
