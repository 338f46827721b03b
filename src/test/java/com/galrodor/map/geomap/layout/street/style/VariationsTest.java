package com.galrodor.map.geomap.layout.street.style;

import static org.junit.Assert.*;


import com.galrodor.android.droyd.map.DroydMapComponent;
import com.galrodor.android.droyd.map.ShownMap;
import com.galrodor.map.geomap.feature.smd.SmdFileWriter;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

/** A layer's variations give features whose properties match a pattern another colour or width. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VariationsTest
{
	ShownMap shown;

	@Test
	public void matchingFeaturesGetTheRulesStyle() throws Exception
	{
		shown = ShownMap.theme("layerthemes", "variations", 8000, null);
		DroydMapComponent map = shown.map;
		SmdFileWriter data = new SmdFileWriter().precision(1e-6).bounds(7.9, 49.9, 0.2, 0.2);
		data.area("water", new double[][] { shown.at(20, 20, 100, 20, 100, 100, 20, 100) }, "name", "Big Lake");
		data.area("water", new double[][] { shown.at(200, 20, 280, 20, 280, 100, 200, 100) }, "name", "Pond");
		data.line("road", shown.at(20, 200, 300, 200), "kind", "main road");
		data.line("road", shown.at(20, 300, 300, 300), "kind", "track");
		data.line("road", shown.at(20, 250, 300, 250), "kind", "main road", "name", "High Bridge");
		double[] p = shown.at(100, 370, 200, 370);
		data.point("poi", p[0], p[1], "kind", "shop");
		data.point("poi", p[2], p[3], "kind", "school");
		File dir = new File("target/variations-data");
		dir.mkdirs();
		data.write(new File(dir, "variations.smd"));
		map.setDataDirectory(dir, 0);
		shown.draw();
		shown.save("variations.png");

		// the area layer's rule styles are prepared like those of the other layer types
		for (ShadowLog.LogItem item : ShadowLog.getLogs())
			assertFalse(item.msg, item.msg.contains("could not initialize style"));
		assertTrue("matching area", shown.near(60, 60, 0, 0, 150));
		assertTrue("other area", shown.near(240, 60, 170, 210, 240));
		// the main road red and 8 wide, the track grey and 2 wide
		assertTrue(shown.near(160, 197, 200, 0, 0));
		assertTrue(shown.near(160, 202, 200, 0, 0));
		assertTrue(shown.near(160, 300, 150, 150, 150));
		assertFalse(shown.near(160, 302, 150, 150, 150));
		// the bridge on the main road: 8 wide from the first rule, black from the second
		assertTrue(shown.near(160, 247, 0, 0, 0));
		assertTrue(shown.near(160, 252, 0, 0, 0));
		// the shop a green square 14 across, the school a grey circle 8 across
		assertTrue(shown.near(94, 364, 0, 150, 0));
		assertTrue(shown.near(200, 370, 150, 150, 150));
		assertFalse(shown.near(205, 370, 150, 150, 150));
	}
}
