/*
 * Draws maps through DroydMapComponent under its default theme and checks pixel colours at map
 * positions. The first case uses the sample pair of SMD files and also looks for a label and the
 * scale bar. The second uses a detail and an overview .ebmd text file. The third switches the data
 * directory repeatedly while loads may be pending, and must end on the last directory with no
 * stack traces or logged throwables.
 */
package com.galrodor.android.droyd.map;

import static org.junit.Assert.*;


import com.galrodor.android.droyd.example.SampleData;
import com.galrodor.map.geomap.feature.smd.SmdFileWriter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

/** Show a map: the default theme's map of two SMD files through DroydMapComponent. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DroydMapDisplayTest
{
	/**
	 * Each test gets a fresh root folder, so files from other tests add no data.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void showsFeaturesOfTwoSmdFilesInTheThemesColours() throws Exception
	{
		ShownMap shown = ShownMap.sample();
		shown.save("display.png");

		// 7.985, 50.035 lies north of the lake and west of East Road, clear of all sample
		// features.
		assertTrue("background", ShownMap.near(shown.pixelAt(7.985, 50.035), 242, 239, 233));
		assertTrue("lake", ShownMap.near(shown.pixelAt(7.965, 50.015), 170, 210, 240));
		assertTrue("road", ShownMap.near(shown.pixelAt(8.02, 50.01), 255, 255, 255));
		assertTrue("town hall", ShownMap.near(shown.pixelAt(8.0, 50.0), 200, 40, 40));
		// The station comes from places.smd, so its colour shows the second file was loaded
		// alongside town.smd.
		assertTrue("station (second file)", ShownMap.near(shown.pixelAt(8.035, 50.03), 200, 40, 40));

		// the lake's name is written in its middle
		Point p = new Point(7.975, 50.005);
		// mapToScreen converts the point in place, from degrees to pixels.
		shown.map.mapToScreen(p);
		int x = (int)p.x, y = (int)p.y;
		// The box is 60 by 20 pixels, centred on the lake's middle, and more than 10 dark pixels
		// there counts as its name.
		assertTrue("label", shown.dark(x - 30, y - 10, x + 30, y + 10) > 10);
		// the scale bar in the lower left corner
		assertTrue("scale bar", shown.dark(0, shown.bitmap.getHeight() - 40, 120, shown.bitmap.getHeight()) > 50);
	}

	@Test
	public void showsDetailAndOverviewEbmdFilesInTheThemesColours() throws Exception
	{
		// map files in the format of the MicroMap stand-in (stubs/micromap)
		File dir = tmp.getRoot();
		// After a header line, each line holds one feature: kind A, L or P, a number, the type, a
		// name or '-', then coordinates, as lon,lat pairs or, for P, a longitude and a latitude.
		Files.write(new File(dir, "glen.ebmd").toPath(), ("MICROMAP-STUB 1\n"
			+ "A 1 water Loch 7.96,49.99 7.99,49.99 7.99,50.02 7.96,50.02\n"
			+ "L 2 road - 8.02,49.95 8.02,50.05\n"
			+ "P 3 poi Hut 8.0 50.0\n").getBytes(StandardCharsets.UTF_8));
		// This area lies south-east of the town, where the first file has nothing, so water colour
		// there shows the second file was read.
		Files.write(new File(dir, "HIGHLANDOVERVIEW.ebmd").toPath(), ("MICROMAP-STUB 1\n"
			+ "A 1 water Moor 8.03,49.96 8.05,49.96 8.05,49.98 8.03,49.98\n").getBytes(StandardCharsets.UTF_8));
		ShownMap shown = new ShownMap(null);
		shown.map.setDataDirectory(dir, 0);
		shown.map.setPositionScale(SampleData.LON, SampleData.LAT, 8000);
		shown.draw();
		shown.save("display-ebmd.png");

		assertTrue("loch", ShownMap.near(shown.pixelAt(7.965, 50.015), 170, 210, 240));
		assertTrue("road", ShownMap.near(shown.pixelAt(8.02, 50.01), 255, 255, 255));
		assertTrue("hut", ShownMap.near(shown.pixelAt(8.0, 50.0), 200, 40, 40));
		assertTrue("overview", ShownMap.near(shown.pixelAt(8.035, 49.965), 170, 210, 240));
	}

	@Test
	public void anotherDataDirectoryWhileALoadIsPendingReplacesIt() throws Exception
	{
		// Directory a holds the full sample, while b holds only one area east of East Road.
		File a = SampleData.write(tmp.newFolder("a")), b = tmp.newFolder("b");
		SmdFileWriter moor = new SmdFileWriter().precision(1e-6).bounds(7.9, 49.9, 0.2, 0.2);
		moor.area("water", new double[][] { { 8.03, 49.96, 8.05, 49.96, 8.05, 49.98, 8.03, 49.98 } }, "name", "Moor");
		moor.write(new File(b, "moor.smd"));
		ShownMap shown = new ShownMap(null);
		shown.map.setPositionScale(SampleData.LON, SampleData.LAT, 8000);
		// Anything printed to System.err during the switches is captured, and the finally block
		// restores the stream even if a draw throws.
		PrintStream err = System.err;
		ByteArrayOutputStream stackTraces = new ByteArrayOutputStream();
		System.setErr(new PrintStream(stackTraces, true));
		try {
			// Each round draws with a, so its load may still be running when the directory is
			// switched to b.
			for (int i = 0; i < 5; i++) {
				shown.map.setDataDirectory(a, 0);
				shown.draw();
				shown.map.setDataDirectory(b, 0);
			}
			// The final draw runs with b as the data directory.
			shown.draw();
		} finally {
			System.setErr(err);
		}
		// An empty capture means nothing at all was printed to the error stream.
		assertEquals("", stackTraces.toString());
		for (ShadowLog.LogItem item : ShadowLog.getLogs())
			assertNull(item.msg, item.throwable);
		// The lake from a must be gone, leaving background, and the moor from b must be drawn in
		// water colour.
		assertTrue("lake gone", ShownMap.near(shown.pixelAt(7.965, 50.015), 242, 239, 233));
		assertTrue("moor", ShownMap.near(shown.pixelAt(8.035, 49.965), 170, 210, 240));
	}
}
