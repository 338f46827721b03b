/*
 * Tests the map component's own layers by drawing them and reading pixels from the frame. Each
 * test gets a drawn sample map from ShownMap.sample, registers styles with addLayer, adds features
 * to those layer names, then calls repaint and draw before reading the frame. Screen positions
 * come from map positions through ShownMap.toScreen. The helpers pixel and find read single pixels
 * and search boxes, and near matches colours. The last test switches layers on and off by name and
 * by pattern, and removes one.
 */
package com.galrodor.android.droyd.map;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;

import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Own layers through DroydMapComponent: line, area and point styles with and without labels; layer names, enabling, removing. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OwnLayersTest
{
	/**
	 * The colours lie far apart per channel, so near, which allows a difference of up to 39 per
	 * channel, never confuses one with another.
	 */
	static final Color RED = new Color(220, 0, 0, 255), BLUE = new Color(0, 0, 200, 255), GREEN = new Color(0, 200, 0, 255),
		PURPLE = new Color(120, 0, 120, 255), CYAN = new Color(0, 190, 190, 255), YELLOW = new Color(255, 255, 0, 255);

	static boolean near(int pixel, Color c)
	{
		// Only red, green and blue are compared; alpha is ignored.
		return ShownMap.near(pixel, c.red, c.green, c.blue);
	}

	/** Colour of the last frame dx, dy pixels off the screen position of a map position. */
	static int pixel(ShownMap shown, double lon, double lat, int dx, int dy)
	{
		// toScreen asserts that the conversion succeeds, so a position off the map fails the test
		// here instead of returning a wrong pixel.
		Point p = ShownMap.toScreen(shown.map, lon, lat);
		// Rounds to the nearest pixel before the offset; getPixel throws if the result lies
		// outside the bitmap.
		return shown.bitmap.getPixel((int)Math.round(p.x) + dx, (int)Math.round(p.y) + dy);
	}

	/** Rows [0] and number [1] of pixels near c in the box x0..x1, y0..y1 pixels around a map position. */
	static int[] find(ShownMap shown, double lon, double lat, int x0, int y0, int x1, int y1, Color c)
	{
		// Unlike pixel, the box origin truncates the screen position, so it may sit one pixel left
		// of or above the rounded position.
		Point p = ShownMap.toScreen(shown.map, lon, lat);
		int first = -1, last = -1, n = 0;
		// The upper bounds x1 and y1 are exclusive, so a box of -40..40 columns covers 80 columns.
		for (int y = (int)p.y + y0; y < (int)p.y + y1; y++)
			for (int x = (int)p.x + x0; x < (int)p.x + x1; x++)
				if (near(shown.bitmap.getPixel(x, y), c)) {
					// Rows are scanned top to bottom, so first is the topmost matching row and
					// last the bottommost.
					if (first < 0) first = y;
					last = y;
					n++;
				}
		// The row span counts both ends: matches on rows 100 and 117 give 18 rows; with no match
		// both results are 0.
		return new int[] { n == 0 ? 0 : last - first + 1, n };
	}

	/**
	 * A horizontal two-point line at latitude lat.
	 */
	static LineFeature line(double lon0, double lon1, double lat, String label)
	{
		LineFeature f = new LineFeature();
		f.addPoint(lon0, lat);
		f.addPoint(lon1, lat);
		f.setLabel(label);
		return f;
	}

	static AreaFeature area(double lon0, double lat0, double lon1, double lat1, String label)
	{
		AreaFeature f = new AreaFeature();
		// The four corners go round the rectangle: south-west, south-east, north-east, north-west.
		f.setPoints(new double[] { lon0, lon1, lon1, lon0 }, new double[] { lat0, lat0, lat1, lat1 }, 0, 4);
		f.setLabel(label);
		return f;
	}

	static PointFeature point(double lon, double lat, String label)
	{
		PointFeature f = new PointFeature();
		f.setPoint(lon, lat);
		f.setLabel(label);
		return f;
	}

	/**
	 * Returns the same style object, so it can wrap a constructor inline; halo may be null, as two
	 * tests pass.
	 */
	static <S extends LayerStyle> S labels(S style, Color text, Color halo, float size)
	{
		style.labelEnabled = true;
		style.labelTextColor = text;
		style.labelHaloColor = halo;
		style.labelFontSize = size;
		return style;
	}

	static Bitmap icon(Color c)
	{
		// A solid 16x16 square, so the pixel at the point itself has the icon colour and the icon
		// reaches 8 pixels above it.
		Bitmap bmp = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(android.graphics.Color.rgb(c.red, c.green, c.blue));
		return bmp;
	}

	/** A line, an area and a point layer with labels, each with one labelled feature, on the sample map. */
	static ShownMap labelledLayers(Color halo) throws Exception
	{
		ShownMap shown = ShownMap.sample();
		// An 8-pixel line with a 3-pixel border; the test expects the blue border 6 pixels below
		// the centre, beyond the fill.
		LineLayerStyle ls = labels(new LineLayerStyle(), GREEN, halo, 16);
		ls.fillColor = RED;
		ls.width = 8;
		ls.borderColor = BLUE;
		ls.borderWidth = 3;
		shown.map.addLayer("track", ls);
		AreaLayerStyle as = labels(new AreaLayerStyle(), BLUE, halo, 24);
		as.fillColor = GREEN;
		as.borderColor = PURPLE;
		as.borderWidth = 3;
		shown.map.addLayer("zone", as);
		PointLayerStyle ps = labels(new PointLayerStyle(), PURPLE, halo, 14);
		ps.iconBitmap = icon(CYAN);
		shown.map.addLayer("marker", ps);
		// Every layer must exist before a feature is added to its name.
		shown.map.addFeature("track", line(7.96, 8.01, 50.04, "Track"));
		shown.map.addFeature("zone", area(7.995, 49.975, 8.015, 49.99, "Zone"));
		shown.map.addFeature("marker", point(7.975, 50.03, "Pin here"));
		// repaint asks for a new frame; draw then runs the looper until loaders finish and paints
		// into the bitmap.
		shown.map.repaint();
		shown.draw();
		return shown;
	}

	@Test
	public void linesAreasAndIconsDrawInTheirStylesWithTheirLabels() throws Exception
	{
		ShownMap shown = labelledLayers(YELLOW);
		shown.save("own-layers.png");

		// 7.965 is on the line but away from the label searched around 7.985, the middle of
		// 7.96..8.01.
		assertTrue("line fill", near(pixel(shown, 7.965, 50.04, 0, 0), RED));
		assertTrue("line border", near(pixel(shown, 7.965, 50.04, 0, 6), BLUE));
		assertTrue("line label", find(shown, 7.985, 50.04, -40, -10, 40, 10, GREEN)[1] > 10);
		// 7.997 lies just inside the area's west edge at 7.995, which is checked for the border on
		// the next line.
		assertTrue("area fill", near(pixel(shown, 7.997, 49.977, 0, 0), GREEN));
		assertTrue("area border", near(pixel(shown, 7.995, 49.977, 0, 0), PURPLE));
		// 8.005 and 49.9825 are the midpoints of the area's longitude and latitude ranges.
		int[] label = find(shown, 8.005, 49.9825, -40, -20, 40, 20, BLUE);
		assertTrue("area label", label[1] > 10);
		// A 24-point label must span more than 15 rows between its topmost and bottommost blue
		// pixels.
		assertTrue("font size 24: " + label[0] + " rows", label[0] > 15);
		assertTrue("icon", near(pixel(shown, 7.975, 50.03, 0, 0), CYAN));
		// The band from 30 to 8 pixels above the point starts just above the 16-pixel icon, so the
		// label must sit above the icon.
		assertTrue("point label", find(shown, 7.975, 50.03, -40, -30, 40, -8, PURPLE)[1] > 10);
	}

	@Test
	public void labelsAreDrawnWithTheirHaloColour() throws Exception
	{
		ShownMap shown = labelledLayers(YELLOW);
		shown.save("own-layers-halo.png");

		assertTrue("line label", find(shown, 7.985, 50.04, -40, -12, 40, 12, YELLOW)[1] > 10);
		assertTrue("area label", find(shown, 8.005, 49.9825, -40, -20, 40, 20, YELLOW)[1] > 10);
		assertTrue("point label", find(shown, 7.975, 50.03, -40, -30, 40, -8, YELLOW)[1] > 10);
	}

	@Test
	public void iconLabelsShowWhereverTheIconSits() throws Exception
	{
		// The halo is null here, so only the text colour is looked for.
		ShownMap shown = labelledLayers(null);
		PointFeature pin = point(0, 0, "Pin here");
		// The pin is moved after it was added; the label must follow it to the new position.
		shown.map.addFeature("marker", pin);
		pin.setPoint(7.96, 50.0225);
		shown.map.repaint();
		shown.draw();
		assertTrue("label", find(shown, 7.96, 50.0225, -30, -30, 30, -8, PURPLE)[1] > 10);
	}

	@Test
	public void layersWithoutLabelsDrawDashesAndIconsAtTheirAnchorButNoText() throws Exception
	{
		ShownMap shown = ShownMap.sample();
		LineLayerStyle ls = new LineLayerStyle();
		ls.fillColor = RED;
		ls.width = 6;
		ls.dashLength = 3;
		shown.map.addLayer("dashed", ls);
		AreaLayerStyle as = new AreaLayerStyle();
		as.fillColor = GREEN;
		shown.map.addLayer("zone", as);
		PointLayerStyle ps = new PointLayerStyle();
		GradientDrawable drawable = new GradientDrawable();
		drawable.setColor(android.graphics.Color.rgb(CYAN.red, CYAN.green, CYAN.blue));
		// A 12x12 drawable, so offsets of 5 pixels stay inside it.
		drawable.setSize(12, 12);
		ps.iconDrawable = drawable;
		ps.anchorX = 0;
		// Anchor 0, 1 puts the icon's lower left corner at the point.
		ps.anchorY = 1;
		shown.map.addLayer("marker", ps);
		shown.map.addFeature("dashed", line(7.96, 8.01, 50.04, "Track"));
		shown.map.addFeature("zone", area(7.995, 49.975, 8.015, 49.99, "Zone"));
		shown.map.addFeature("marker", point(7.975, 50.025, "Pin"));
		shown.map.repaint();
		shown.draw();
		shown.save("own-layers-plain.png");

		// A single row, one pixel high and 200 pixels wide, along the line's centre.
		int[] dashes = find(shown, 7.985, 50.04, -100, 0, 100, 1, RED);
		// With dashLength 3 about half of the row should be red: a solid line would give close to
		// 200, a missing one close to 0.
		assertTrue("dashes: " + dashes[1] + " of 200", dashes[1] > 80 && dashes[1] < 180);
		assertTrue("area", near(pixel(shown, 8.005, 49.9825, 0, 0), GREEN));
		// the icon's lower left corner is at the point
		assertTrue("icon right above", near(pixel(shown, 7.975, 50.025, 5, -5), CYAN));
		assertFalse("icon not left", near(pixel(shown, 7.975, 50.025, -5, -5), CYAN));
		assertFalse("icon not below", near(pixel(shown, 7.975, 50.025, 5, 5), CYAN));
		// labels would be black, the colour of a label generator without text colour
		Color black = new Color(0, 0, 0, 255);
		// The features carry labels, but none of the styles enable them.
		assertEquals("line label", 0, find(shown, 7.985, 50.04, -40, -12, 40, 12, black)[1]);
		assertEquals("area label", 0, find(shown, 8.005, 49.9825, -40, -20, 40, 20, black)[1]);
		assertEquals("point label", 0, find(shown, 7.975, 50.025, -30, -40, 30, 10, black)[1]);
	}

	@Test
	public void pointLayerWithoutIconDrawsItsLabels() throws Exception
	{
		ShownMap shown = ShownMap.sample();
		// No icon is set, so only the label can produce purple pixels.
		shown.map.addLayer("marker", labels(new PointLayerStyle(), PURPLE, null, 14));
		shown.map.addFeature("marker", point(7.975, 50.03, "Pin here"));
		shown.map.repaint();
		shown.draw();
		assertTrue("point label", find(shown, 7.975, 50.03, -40, -30, 40, 10, PURPLE)[1] > 10);
	}

	@Test
	public void layerNamesListThemeAndOwnLayersWhichEnableAndRemove() throws Exception
	{
		ShownMap shown = ShownMap.sample();
		PointLayerStyle ps = new PointLayerStyle();
		ps.iconBitmap = icon(CYAN);
		shown.map.addLayer("pins", ps);
		PointFeature pin = point(7.975, 50.025, null);
		shown.map.addFeature("pins", pin);
		// getLayerNames returns an Enumeration; Collections.list copies it into a list.
		List names = Collections.list(shown.map.getLayerNames());
		assertTrue(names.toString(), names.containsAll(List.of("water", "roads", "pois", "ScaleBar", "pins")));
		// The four theme layers plus "pins", with no name twice.
		assertEquals(names.toString(), 5, names.size());

		shown.map.enableLayer("pins", false);
		shown.map.repaint();
		shown.draw();
		assertFalse("pin hidden", near(pixel(shown, 7.975, 50.025, 0, 0), CYAN));
		Point p = ShownMap.toScreen(shown.map, 7.975, 50.025);
		// A disabled layer must give nothing to feature picking at the pin's own pixel either.
		assertNull("hidden pin is not picked", shown.map.getFeatureAtPixel((float)p.x, (float)p.y, 2));
		shown.map.enableLayer("pins", true);
		shown.map.repaint();
		shown.draw();
		assertTrue("pin shown", near(pixel(shown, 7.975, 50.025, 0, 0), CYAN));

		Color poi = new Color(200, 40, 40, 255);
		// The pattern "p*" matches both "pins" and the theme's "pois", but not "water", "roads" or
		// "ScaleBar".
		shown.map.enableLayers("p*", false);
		shown.map.repaint();
		shown.draw();
		assertFalse("pin hidden by pattern", near(pixel(shown, 7.975, 50.025, 0, 0), CYAN));
		assertFalse("town hall hidden by pattern", near(pixel(shown, 8.0, 50.0, 0, 0), poi));
		// The lake pixel shows that layers outside the pattern stay drawn.
		assertTrue("lake stays", near(pixel(shown, 7.965, 50.015, 0, 0), new Color(170, 210, 240, 255)));
		shown.map.enableLayers("p*", true);
		shown.map.repaint();
		shown.draw();
		assertTrue("pin shown by pattern", near(pixel(shown, 7.975, 50.025, 0, 0), CYAN));
		assertTrue("town hall shown by pattern", near(pixel(shown, 8.0, 50.0, 0, 0), poi));

		shown.map.removeLayer("pins");
		shown.map.repaint();
		shown.draw();
		shown.save("own-layers-removed.png");
		assertFalse("pin removed", near(pixel(shown, 7.975, 50.025, 0, 0), CYAN));
		// The layer name is gone as well as its drawing.
		assertFalse(Collections.list(shown.map.getLayerNames()).contains("pins"));
	}
}
