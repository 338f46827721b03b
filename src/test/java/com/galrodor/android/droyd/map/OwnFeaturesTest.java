package com.galrodor.android.droyd.map;

import static com.galrodor.android.droyd.map.OwnLayersTest.*;
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Own features through DroydMapComponent: adding several, adding again, removing and picking them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OwnFeaturesTest
{
	static final Color BLACK = new Color(0, 0, 0, 255);

	/** The sample map with a half transparent red line layer, a green area layer and a cyan icon layer, all with black labels. */
	static ShownMap withLayers() throws Exception
	{
		ShownMap shown = ShownMap.sample();
		LineLayerStyle ls = labels(new LineLayerStyle(), BLACK, null, 14);
		ls.fillColor = new Color(220, 0, 0, 128);
		ls.width = 8;
		shown.map.addLayer("lines", ls);
		AreaLayerStyle as = labels(new AreaLayerStyle(), BLACK, null, 14);
		as.fillColor = GREEN;
		shown.map.addLayer("areas", as);
		PointLayerStyle ps = labels(new PointLayerStyle(), BLACK, null, 14);
		ps.iconBitmap = icon(CYAN);
		shown.map.addLayer("points", ps);
		return shown;
	}

	static void redraw(ShownMap shown) throws Exception
	{
		shown.map.repaint();
		shown.draw();
	}

	@Test
	public void addedFeaturesShowOnceWithTheirLabelsAndRemovedOnesGo() throws Exception
	{
		ShownMap shown = withLayers();
		Feature[] features = {
			line(7.955, 8.01, 50.04, "North Line"), line(7.955, 8.01, 49.963, "South Line"),
			area(7.995, 49.978, 8.012, 49.99, "West"), area(8.03, 49.975, 8.05, 49.99, "East"),
			point(7.975, 50.03, "Pin A"), point(8.005, 50.023, "Pin B") };
		String[] types = { "lines", "lines", "areas", "areas", "points", "points" };
		// where each feature is drawn, where its label is
		double[][] at = { { 7.96, 50.04 }, { 7.96, 49.963 }, { 7.997, 49.98 }, { 8.032, 49.977 }, { 7.975, 50.03 }, { 8.005, 50.023 } };
		double[][] label = { { 7.9825, 50.04 }, { 7.9825, 49.963 }, { 8.0035, 49.984 }, { 8.04, 49.9825 }, { 7.975, 50.034 }, { 8.005, 50.027 } };
		for (int i = 0; i < features.length; i++)
			shown.map.addFeature(types[i], features[i]);
		redraw(shown);
		shown.save("own-features.png");
		int lineColour = pixel(shown, 7.96, 50.04, 0, 0);
		assertTrue("half transparent red " + Integer.toHexString(lineColour), near(lineColour, new Color(231, 119, 116, 255)));
		for (int i = 0; i < features.length; i++) {
			assertFalse("feature " + i, near(pixel(shown, at[i][0], at[i][1], 0, 0), new Color(242, 239, 233, 255)));
			assertTrue("label " + i, find(shown, label[i][0], label[i][1], -25, -10, 25, 10, BLACK)[1] > 10);
		}

		// adding again replaces the feature: the half transparent line is not drawn twice
		shown.map.addFeature("lines", features[0]);
		redraw(shown);
		assertEquals("line drawn once", lineColour, pixel(shown, 7.96, 50.04, 0, 0));

		for (int i = 0; i < features.length; i += 2)
			shown.map.removeFeature(features[i]);
		redraw(shown);
		shown.save("own-features-removed.png");
		for (int i = 0; i < features.length; i++) {
			boolean kept = i % 2 == 1;
			assertEquals("feature " + i, !kept, near(pixel(shown, at[i][0], at[i][1], 0, 0), new Color(242, 239, 233, 255)));
			assertEquals("label " + i, kept, find(shown, label[i][0], label[i][1], -25, -10, 25, 10, BLACK)[1] > 10);
		}
	}

	@Test
	public void featureAtPixelIsTheAddedFeatureThereOrNull() throws Exception
	{
		ShownMap shown = withLayers();
		LineFeature line = line(7.955, 8.01, 50.04, null);
		AreaFeature area = area(7.995, 49.978, 8.012, 49.99, null);
		PointFeature pin = point(7.975, 50.03, null);
		shown.map.addFeature("lines", line);
		shown.map.addFeature("areas", area);
		shown.map.addFeature("points", pin);
		redraw(shown);

		assertSame(line, pick(shown, 7.98, 50.04, 0, 2));
		assertSame(area, pick(shown, 8.0, 49.985, 0, 1));
		assertSame(pin, pick(shown, 7.975, 50.03, 5, 0));
		assertNull("nothing there", pick(shown, 7.985, 50.035, 0, 2));
		assertNull("a theme feature (town hall)", pick(shown, 8.0, 50.0, 0, 2));
		assertNull("a theme area (lake)", pick(shown, 7.975, 50.005, 0, 1));
	}

	@Test
	public void featureAtPixelWithinTheDistance() throws Exception
	{
		ShownMap shown = withLayers();
		LineFeature line = line(7.955, 8.01, 50.04, null);
		AreaFeature area = area(7.995, 49.978, 8.012, 49.99, null);
		shown.map.addFeature("lines", line);
		shown.map.addFeature("areas", area);
		redraw(shown);

		// 8 pixels off the middle of a line 8 pixels wide: 4 pixels off its edge
		assertNull(pick(shown, 7.98, 50.04, 8, 2));
		assertSame(line, pick(shown, 7.98, 50.04, 8, 6));
		// 3 pixels left of the area: a distance up to 1 asks for the inside
		Point edge = ShownMap.toScreen(shown.map, 7.995, 49.985);
		assertNull(shown.map.getFeatureAtPixel((float)edge.x - 3, (float)edge.y, 1));
		assertSame(area, shown.map.getFeatureAtPixel((float)edge.x - 3, (float)edge.y, 5));
	}

	@Test
	public void areaReachingBeyondTwoCornersOfTheScreenIsDrawn() throws Exception
	{
		ShownMap shown = withLayers();
		int w = shown.bitmap.getWidth(), h = shown.bitmap.getHeight();
		// a triangle with one corner on the screen and two far beyond the top right and bottom left
		double[] m = shown.at(1.7 * w, -0.7 * h, -0.3 * w, 1.7 * h, 0.5 * w, 0.9 * h);
		AreaFeature area = new AreaFeature();
		area.setPoints(new double[] { m[0], m[2], m[4] }, new double[] { m[1], m[3], m[5] }, 0, 3);
		shown.map.addFeature("areas", area);
		redraw(shown);
		shown.save("own-area-corners.png");
		assertTrue(near(shown.bitmap.getPixel((int)(0.63 * w), (int)(0.63 * h)), GREEN));
	}

	/** The feature at dy pixels below the screen position of a map position, at most maxDist away. */
	static Feature pick(ShownMap shown, double lon, double lat, int dy, double maxDist)
	{
		Point p = ShownMap.toScreen(shown.map, lon, lat);
		return shown.map.getFeatureAtPixel((float)p.x, (float)p.y + dy, maxDist);
	}
}
