package com.galrodor.android.geomap.elevation;

import static org.junit.Assert.*;

import com.galrodor.map.geomap.elevation.ElevationLayer;
import com.galrodor.map.geomap.elevation.LayerBase;
import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.sdf.SdfNode;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * ElevationFileLoader through ElevationLayer.init and the height lookup the way
 * DroydMapComponent.setElevationFile / getElevation use them.
 */
public class ElevationFileLoaderTest
{
	/** 8..10 east, 47..48 north; 2x1 root tiles of 16x16 samples, levels 0 and 1. */
	static ElevationTestFile sample()
	{
		return new ElevationTestFile(8, 47, 2, 1, 0, 1, 16, 16, 2, 1);
	}

	/** Slope of 2 m per level-1 sample eastwards and about 9.4 m per sample southwards. */
	static final ElevationTestFile.Heights SLOPE = (wx, wy) -> 200 + 64 * (wx - 8) + 300 * (48 - wy);

	static final double TOLERANCE = 0.6;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** init with the keys setElevationFile passes. */
	static ElevationFileLoader open(File file)
	{
		ElevationFileLoader layer = new ElevationFileLoader();
		SdfNode node = new SdfNode();
		node.setString("file", file.getAbsolutePath());
		node.setDouble("heightCorrectionFactor", 57.296);
		node.setDouble("detailShift", 0);
		node.setInt("defaultHeight", 0);
		layer.init(node, null);
		return layer;
	}

	/** The lookup of DroydMapComponent.getElevation. */
	static double elevation(LayerBase layer, double x, double y)
	{
		if(layer == null)
			return Double.MAX_VALUE;
		try {
			layer.releaseBounds(new BoundingBox(x, y, 0, 0), 1e20);
		}
		catch(Exception ex) {
			return Double.MAX_VALUE;
		}
		layer.setScale(1e20);
		return layer.heightAt(x, y) * 6371009.0 / 180.0 * Math.PI;
	}

	File write(ElevationTestFile f) throws Exception
	{
		return f.write(tmp.newFile());
	}

	@Test
	public void flatGroundReadsItsHeight() throws Exception
	{
		ElevationTestFile f = sample();
		f.addAll((wx, wy) -> 1000);
		ElevationFileLoader layer = open(write(f));
		assertEquals(1000, elevation(layer, 8.7, 47.3), 0.01);
		assertEquals(1000, elevation(layer, 9.123, 47.877), 0.01);
	}

	@Test
	public void missingTileUsesParentTile() throws Exception
	{
		ElevationTestFile f = sample();
		f.addAll(SLOPE);
		f.tiles.remove(f.key(1, 3, 1));
		ElevationFileLoader layer = open(write(f));
		assertNull(layer.loadTile(f.key(1, 3, 1)));
		// served by level-0 tile (1,0), sampled at its own resolution
		for(double[] p : new double[][] { { 9.6, 47.2 }, { 9.9, 47.4 }, { 9.7, 47.1 }, { 9.55, 47.45 } })
			assertEquals(p[0] + "," + p[1], SLOPE.at(p[0], p[1]), elevation(layer, p[0], p[1]), TOLERANCE);
	}

	@Test
	public void tileAndParentMissingGivesInvalid() throws Exception
	{
		ElevationTestFile f = sample();
		f.addAll(SLOPE);
		f.tiles.remove(f.key(1, 3, 1));
		f.tiles.remove(f.key(0, 1, 0));
		ElevationFileLoader layer = open(write(f));
		assertEquals(Double.MAX_VALUE, elevation(layer, 9.8, 47.2), 0);
		assertEquals(SLOPE.at(8.3, 47.8), elevation(layer, 8.3, 47.8), TOLERANCE);
	}

	@Test
	public void negativeHeightsReadAsDefaultHeight() throws Exception
	{
		ElevationTestFile f = sample();
		f.addAll((wx, wy) -> -5);
		ElevationFileLoader layer = open(write(f));
		assertEquals(0, elevation(layer, 9.3, 47.6), 0);
	}

	@Test
	public void loadTileDecodesTheStoredTile() throws Exception
	{
		ElevationTestFile f = sample();
		f.addAll(SLOPE);
		ElevationFileLoader layer = open(write(f));
		for(int level = 0; level <= 1; level++)
			for(int ty = 0; ty < f.rows(level); ty++)
				for(int tx = 0; tx < f.columns(level); tx++)
					assertArrayEquals(f.tileHeights(level, tx, ty, SLOPE), layer.loadTile(f.key(level, tx, ty)));
		assertNull(layer.loadTile(f.key(2, 0, 0)));
		assertNull(layer.loadTile(-1));
	}

	@Test
	public void loadTileFromSeveralThreads() throws Exception
	{
		ElevationTestFile f = sample();
		f.addAll(SLOPE);
		final ElevationFileLoader layer = open(write(f));
		final List<short[]> expected = new ArrayList<>();
		final List<Long> keys = new ArrayList<>();
		for(int ty = 0; ty < 2; ty++)
			for(int tx = 0; tx < 4; tx++) {
				keys.add(f.key(1, tx, ty));
				expected.add(f.tileHeights(1, tx, ty, SLOPE));
			}
		ExecutorService pool = Executors.newFixedThreadPool(4);
		try {
			List<Future<Boolean>> results = new ArrayList<>();
			for(int t = 0; t < 4; t++) {
				final int start = t;
				results.add(pool.submit(new Callable<Boolean>() {
					public Boolean call() {
						for(int i = 0; i < 400; i++) {
							int k = (start + i) % keys.size();
							short[] heights = layer.loadTile(keys.get(k));
							if(!java.util.Arrays.equals(expected.get(k), heights))
								return false;
						}
						return true;
					}
				}));
			}
			for(Future<Boolean> r : results)
				assertTrue(r.get());
		}
		finally {
			pool.shutdown();
		}
	}
}
