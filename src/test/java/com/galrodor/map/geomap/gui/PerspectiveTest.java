/*
 * Checks that the controlthemes "perspective" theme draws the map tilted. A magenta square field
 * is added as a layer and drawn, and pixel colours are read back at known map positions. The
 * screen x of two points on one north-south road are compared to show the tilt. Picking at the
 * field's pixel must return that field, and converting the pixel back must give the same map
 * position.
 */
package com.galrodor.map.geomap.gui;

import static org.junit.Assert.*;

import com.galrodor.android.droyd.map.AreaFeature;
import com.galrodor.android.droyd.map.AreaLayerStyle;
import com.galrodor.android.droyd.map.Color;
import com.galrodor.android.droyd.map.Point;
import com.galrodor.android.droyd.map.ShownMap;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Perspective: a theme's map.perspective draws the map tilted; positions and picking follow it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PerspectiveTest
{
	static ShownMap showTilted() throws Exception
	{
		return ShownMap.theme("controlthemes", "perspective", 8000, "target/sample-controls");
	}

	@Test
	public void mapIsDrawnTiltedAndPickingFindsTheFeatureUnderThePixel() throws Exception
	{
		ShownMap shown = showTilted();
		AreaLayerStyle style = new AreaLayerStyle();
		style.fillColor = new Color(255, 0, 255, 255);
		shown.map.addLayer("field", style);
		AreaFeature field = new AreaFeature();
		field.addPoint(7.99, 49.975);
		field.addPoint(8.01, 49.975);
		field.addPoint(8.01, 49.985);
		field.addPoint(7.99, 49.985);
		shown.map.addFeature("field", field);
		// The field is added after the map is shown, so the map is repainted before the frame is
		// drawn and read.
		shown.map.repaint();
		shown.draw();
		shown.save("perspective.png");

		// East Road runs north-south: tilted, its far end leans towards the middle
		Point near = ShownMap.toScreen(shown.map, 8.02, 49.96), far = ShownMap.toScreen(shown.map, 8.02, 50.04);
		// Opaque white at both ends shows that the two sampled points lie on the drawn road.
		assertEquals(0xffffffff, shown.pixelAt(8.02, 49.96));
		assertEquals(0xffffffff, shown.pixelAt(8.02, 50.04));
		// On an untilted map the same longitude would give equal x values; here the far end must
		// lie at least 31 px left of the near end.
		assertTrue("tilted: " + near.x + " / " + far.x, near.x - far.x > 30);

		Point p = ShownMap.toScreen(shown.map, 8.0, 49.98);
		// 0xffff00ff is the field's fill (255, 0, 255, fully opaque), so the field's centre is
		// drawn in its colour.
		assertEquals(0xffff00ff, shown.pixelAt(8.0, 49.98));
		assertSame(field, shown.map.getFeatureAtPixel((float)p.x, (float)p.y, 2));
		Point above = ShownMap.toScreen(shown.map, 8.0, 49.99);
		// 49.99 is 0.005 degrees north of the field's top edge at 49.985, so picking there finds
		// nothing.
		assertNull(shown.map.getFeatureAtPixel((float)above.x, (float)above.y, 2));
		// and the pixel leads back to the map position
		assertTrue(shown.map.screenToMap(p));
		assertEquals(8.0, p.x, 1e-9);
		assertEquals(49.98, p.y, 1e-9);
	}
}
