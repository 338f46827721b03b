package com.galrodor.map.geomap.layout.street.symbol;

import static org.junit.Assert.*;


import com.galrodor.android.droyd.map.DroydMapComponent;
import com.galrodor.android.droyd.map.Point;
import com.galrodor.android.droyd.map.PointFeature;
import com.galrodor.android.droyd.map.ShownMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The image, circle and rect symbols of a theme draw at their points, and hit tests find them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SymbolsTest
{
	ShownMap shown;

	/** Adds a point feature of a type at a screen position. */
	PointFeature add(String type, double x, double y)
	{
		Point p = new Point(x, y);
		assertTrue(shown.map.screenToMap(p));
		PointFeature f = new PointFeature();
		f.setPoint(p);
		shown.map.addFeature(type, f);
		return f;
	}

	DroydMapComponent show() throws Exception
	{
		shown = ShownMap.theme("layerthemes", "symbols", 8000, null);
		return shown.map;
	}

	@Test
	public void symbolsDrawAtTheirPointsAndAreHit() throws Exception
	{
		DroydMapComponent map = show();
		PointFeature image = add("img", 80, 100), dot = add("dot", 160, 100), square = add("box", 240, 100);
		shown.draw();
		shown.save("symbols.png");

		// the image at its own size, 16 x 16 centred on the point
		assertTrue(shown.near(80, 100, 0, 0, 200));
		assertTrue(shown.near(73, 93, 0, 0, 200));
		assertFalse(shown.near(70, 100, 0, 0, 200));
		// the circle fills its middle, not the corners of its box
		assertTrue(shown.near(160, 100, 200, 0, 0));
		assertTrue(shown.near(155, 100, 200, 0, 0));
		assertFalse(shown.near(155, 95, 200, 0, 0));
		// the square fills its corners
		assertTrue(shown.near(236, 96, 0, 150, 0));

		assertSame(image, map.getFeatureAtPixel(87, 107, 0));
		assertNull("outside the image", map.getFeatureAtPixel(90, 100, 0));
		assertSame(dot, map.getFeatureAtPixel(165, 100, 0));
		assertNull("outside the circle", map.getFeatureAtPixel(168, 100, 0));
		assertSame("within the tolerance", square, map.getFeatureAtPixel(248, 100, 0));
		assertNull("beyond the tolerance", map.getFeatureAtPixel(251, 100, 0));
	}

	@Test
	public void symbolsPlacedAsLabelsDoNotOverlap() throws Exception
	{
		DroydMapComponent map = show();
		add("stack", 160, 250);
		add("stack", 166, 250);
		shown.draw();
		shown.save("stacked.png");
		int n = 0;
		for (int x = 140; x < 190; x++)
			if (shown.near(x, 250, 0, 0, 0)) n++;
		assertEquals("one square", 12, n);
		// only the placed one is hit
		int left = shown.near(155, 250, 0, 0, 0) ? 155 : 171;
		assertNotNull(map.getFeatureAtPixel(left, 250, 0));
		assertNull(map.getFeatureAtPixel(326 - left, 250, 0));
	}
}
