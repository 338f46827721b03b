package com.galrodor.map.geomap.layout.labeling;

import static org.junit.Assert.*;


import com.galrodor.android.droyd.map.ShownMap;
import com.galrodor.map.geomap.feature.smd.SmdFileWriter;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The sign, float and block label generators of a theme place names without overlapping. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LabelsTest
{
	ShownMap shown;
	SmdFileWriter data;

	/** The "labels" theme around 8 E / 50 N, 5 km across, still without data. */
	void show() throws Exception
	{
		shown = ShownMap.theme("layerthemes", "labels", 8000, null);
		data = new SmdFileWriter().precision(1e-6).bounds(7.9, 49.9, 0.2, 0.2);
	}

	void load(String name) throws Exception
	{
		File dir = new File("target/" + name);
		dir.mkdirs();
		data.write(new File(dir, "labels.smd"));
		shown.map.setDataDirectory(dir, 0);
		shown.draw();
		shown.save(name + ".png");
	}

	@Test
	public void namesAtPointsAlongLinesAndInAreas() throws Exception
	{
		show();
		data.area("water", new double[][] { shown.at(20, 20, 140, 20, 140, 120, 20, 120) }, "name", "Lake");
		data.line("road", shown.at(20, 300, 300, 160), "name", "Float Road Name");
		data.line("path", shown.at(20, 360, 300, 360), "name", "Block Path Name");
		double[] alpha = shown.at(230, 60);
		data.point("poi", alpha[0], alpha[1], "name", "Alpha");
		load("labels");

		int[] sign = shown.box(200, 0, 0), area = shown.box(200, 0, 200), floating = shown.box(0, 0, 200), block = shown.box(0, 150, 0);
		// "Alpha" below its point
		assertEquals(230, (sign[0] + sign[2]) / 2, 3);
		assertTrue("below " + sign[1], sign[1] > 65 && sign[3] < 90);
		// "Lake" in the middle of the lake
		assertEquals(80, (area[0] + area[2]) / 2, 3);
		assertEquals(70, (area[1] + area[3]) / 2, 3);
		// "Float Road Name" turned along the rising road, in its middle
		assertEquals(160, (floating[0] + floating[2]) / 2, 5);
		assertEquals(230, (floating[1] + floating[3]) / 2, 5);
		assertTrue("slanted", floating[3] - floating[1] > 30);
		// "Block Path Name" upright on the path
		assertEquals(160, (block[0] + block[2]) / 2, 5);
		assertTrue("upright", block[3] - block[1] < 16);
		assertTrue(block[1] < 360 && block[3] > 360);
	}

	@Test
	public void labelsDoNotOverlap() throws Exception
	{
		show();
		// two names at one place: the first layer in labelOrder gets it
		double[] p = shown.at(160, 200);
		data.point("poi", p[0], p[1], "name", "Alpha");
		data.point("other", p[0], p[1], "name", "Beta");
		// unnamed symbols on the left half of where the line names go
		data.line("road", shown.at(20, 100, 300, 100), "name", "Float Road Name");
		data.line("path", shown.at(20, 300, 300, 300), "name", "Block Path Name");
		p = shown.at(130, 100);
		data.point("poi", p[0], p[1]);
		p = shown.at(130, 300);
		data.point("poi", p[0], p[1]);
		load("overlap");

		assertNotNull("first", shown.box(200, 0, 0));
		assertNull("second", shown.box(230, 120, 0));
		assertNull("float name over a symbol", shown.box(0, 0, 200));
		assertNull("block name over a symbol", shown.box(0, 150, 0));
	}
}
