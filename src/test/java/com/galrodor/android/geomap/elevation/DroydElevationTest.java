package com.galrodor.android.geomap.elevation;

import static org.junit.Assert.*;

import com.galrodor.android.droyd.map.DroydMapComponent;
import com.galrodor.map.geomap.geo.BoundingBox;

import java.io.File;
import java.io.RandomAccessFile;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Elevation through the public API, DroydMapComponent.setElevationFile and getElevation, and the layer's area hooks. */
@RunWith(RobolectricTestRunner.class)
public class DroydElevationTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** 8..10 east, 47..48 north; 2x1 root tiles of 16x16 samples, levels 0 and 1. */
	static ElevationTestFile sample()
	{
		return new ElevationTestFile(8, 47, 2, 1, 0, 1, 16, 16, 2, 1);
	}

	/** Slope of 2 m per level-1 sample eastwards and about 9.4 m per sample southwards. */
	static final ElevationTestFile.Heights SLOPE = (wx, wy) -> 200 + 64 * (wx - 8) + 300 * (48 - wy);

	static final double TOLERANCE = 0.6;

	DroydMapComponent map;

	@Before
	public void create()
	{
		map = new DroydMapComponent(RuntimeEnvironment.getApplication());
	}

	File slopeFile() throws Exception
	{
		ElevationTestFile f = sample();
		f.addAll(SLOPE);
		return f.write(tmp.newFile());
	}

	/** The slope with the given tiles left out. */
	File slopeFileWithout(long... keys) throws Exception
	{
		ElevationTestFile f = sample();
		f.addAll(SLOPE);
		for(long key : keys)
			f.tiles.remove(key);
		return f.write(tmp.newFile());
	}

	void assertSlope(double x, double y)
	{
		assertEquals(x + "," + y, SLOPE.at(x, y), map.getElevation(x, y),
				TOLERANCE);
	}

	/** Heights in metres at several positions of a small elevation file. */
	@Test
	public void heightsFromElevationFile() throws Exception
	{
		map.setElevationFile(slopeFile());
		// on the samples of the finest level: the stored whole metres
		ElevationTestFile f = sample();
		for(int[] g : new int[][] { { 0, 0 }, { 17, 20 }, { 63, 31 }, { 40, 16 } })
		{
			double wx = f.sampleX(1, g[0]), wy = f.sampleY(1, g[1]);
			assertEquals(Math.round(SLOPE.at(wx, wy)), map.getElevation(wx, wy), 0.01);
		}
		for(double[] p : new double[][] { { 8.013, 47.987 }, { 8.3, 47.8 }, { 8.99, 47.51 }, { 9.25, 47.75 },
				{ 9.49, 47.49 }, { 9.6, 47.2 }, { 9.95, 47.05 } })
			assertSlope(p[0], p[1]);
	}

	/** No file, outside the bounds. */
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

	/** A missing or broken file leaves the layer that was set before. */
	@Test
	public void badFileKeepsPreviousLayer() throws Exception
	{
		map.setElevationFile(new File(tmp.getRoot(), "none.elev"));
		assertEquals(DroydMapComponent.INVALID_HEIGHT, map.getElevation(9, 47.5), 0);

		map.setElevationFile(slopeFile());
		assertSlope(8.3, 47.8);

		map.setElevationFile(new File(tmp.getRoot(), "none.elev"));
		assertSlope(8.3, 47.8);

		ElevationTestFile f = sample();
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

	/** A missing tile is served by its parent; with the parent gone too the height is invalid. */
	@Test
	public void missingTilesFallBackToTheParentTile() throws Exception
	{
		ElevationTestFile f = sample();
		map.setElevationFile(slopeFileWithout(f.key(1, 3, 1)));
		// served by level-0 tile (1,0), sampled at its own resolution
		for(double[] p : new double[][] { { 9.6, 47.2 }, { 9.9, 47.4 }, { 9.7, 47.1 }, { 9.55, 47.45 } })
			assertSlope(p[0], p[1]);

		map.setElevationFile(slopeFileWithout(f.key(1, 3, 1), f.key(0, 1, 0)));
		assertEquals(DroydMapComponent.INVALID_HEIGHT, map.getElevation(9.8, 47.2), 0);
		assertSlope(8.3, 47.8);
	}

	/** Heights below zero read as the default height 0 that setElevationFile sets. */
	@Test
	public void negativeHeightsReadAsDefaultHeight() throws Exception
	{
		ElevationTestFile f = sample();
		f.addAll((wx, wy) -> -5);
		map.setElevationFile(f.write(tmp.newFile()));
		assertEquals(0, map.getElevation(9.3, 47.6), 0);
	}

	/** Preparing an area loads its tiles; releasing one loads none. */
	@Test
	public void preparedAreaIsLoadedAndReleasedOneIsNot() throws Exception
	{
		ElevationFileLoader layer = new ElevationFileLoader();
		com.galrodor.sdf.SdfNode node = new com.galrodor.sdf.SdfNode();
		node.setString("file", slopeFile().getAbsolutePath());
		layer.init(node, null);
		layer.setScale(1e20);
		BoundingBox point = new BoundingBox(8.3, 47.8, 0, 0);
		layer.releaseBounds(point, 1e20);
		assertEquals(0, layer.heightAt(8.3, 47.8), 0);
		layer.prepareBounds(point, 1e20);
		assertTrue(layer.heightAt(8.3, 47.8) > 0);
	}
}
