package com.galrodor.android.geomap.elevation;

import static org.junit.Assert.*;

import com.galrodor.android.droyd.map.DroydMapComponent;

import java.io.File;
import java.io.RandomAccessFile;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Issue 9 jobs through the public API: DroydMapComponent.setElevationFile and getElevation. */
@RunWith(RobolectricTestRunner.class)
public class DroydElevationTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	DroydMapComponent map;

	@Before
	public void create()
	{
		map = new DroydMapComponent(RuntimeEnvironment.getApplication());
	}

	File slopeFile() throws Exception
	{
		ElevationTestFile f = ElevationFileLoaderTest.sample();
		f.addAll(ElevationFileLoaderTest.SLOPE);
		return f.write(tmp.newFile());
	}

	void assertSlope(double x, double y)
	{
		assertEquals(x + "," + y, ElevationFileLoaderTest.SLOPE.at(x, y), map.getElevation(x, y),
				ElevationFileLoaderTest.TOLERANCE);
	}

	/** Job 1: heights in metres at several positions of a small elevation file. */
	@Test
	public void heightsFromElevationFile() throws Exception
	{
		map.setElevationFile(slopeFile());
		// on the samples of the finest level: the stored whole metres
		ElevationTestFile f = ElevationFileLoaderTest.sample();
		for(int[] g : new int[][] { { 0, 0 }, { 17, 20 }, { 63, 31 }, { 40, 16 } })
		{
			double wx = f.sampleX(1, g[0]), wy = f.sampleY(1, g[1]);
			assertEquals(Math.round(ElevationFileLoaderTest.SLOPE.at(wx, wy)), map.getElevation(wx, wy), 0.01);
		}
		for(double[] p : new double[][] { { 8.013, 47.987 }, { 8.3, 47.8 }, { 8.99, 47.51 }, { 9.25, 47.75 },
				{ 9.49, 47.49 }, { 9.6, 47.2 }, { 9.95, 47.05 } })
			assertSlope(p[0], p[1]);
	}

	/** Job 2: no file, outside the bounds. */
	@Test
	public void noFileAndOutsideBounds() throws Exception
	{
		assertEquals(DroydMapComponent.INVALID_HEIGHT, map.getElevation(9, 47.5), 0);
		map.setElevationFile(slopeFile());
		assertEquals(0, map.getElevation(7.5, 47.5), 0);
		assertEquals(0, map.getElevation(10.5, 47.5), 0);
		assertEquals(0, map.getElevation(9, 46.5), 0);
		assertEquals(0, map.getElevation(9, 48.5), 0);
	}

	/** Job 2: a missing or broken file leaves the layer that was set before. */
	@Test
	public void badFileKeepsPreviousLayer() throws Exception
	{
		map.setElevationFile(new File(tmp.getRoot(), "none.elev"));
		assertEquals(DroydMapComponent.INVALID_HEIGHT, map.getElevation(9, 47.5), 0);

		map.setElevationFile(slopeFile());
		assertSlope(8.3, 47.8);

		map.setElevationFile(new File(tmp.getRoot(), "none.elev"));
		assertSlope(8.3, 47.8);

		ElevationTestFile f = ElevationFileLoaderTest.sample();
		f.addAll((wx, wy) -> 1000);
		f.magic = 0;
		map.setElevationFile(f.write(tmp.newFile()));
		assertSlope(9.25, 47.75);

		f.magic = ElevationFileLoader.MAGIC;
		File cut = f.write(tmp.newFile());
		try(RandomAccessFile raf = new RandomAccessFile(cut, "rw")) {
			raf.setLength(raf.length() - 10);
		}
		map.setElevationFile(cut);
		assertSlope(9.6, 47.2);

		// a good file replaces the layer
		map.setElevationFile(f.write(tmp.newFile()));
		assertEquals(1000, map.getElevation(9.6, 47.2), 0.01);
	}
}
