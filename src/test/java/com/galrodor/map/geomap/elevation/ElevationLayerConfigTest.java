package com.galrodor.map.geomap.elevation;

import static org.junit.Assert.*;

import com.galrodor.android.geomap.elevation.ElevationFileLoader;
import com.galrodor.android.geomap.elevation.ElevationTestFile;
import com.galrodor.sdf.SdfNode;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** What ElevationFileLoader.configure sets, and what ElevationLayer.init then hands to the cache. */
public class ElevationLayerConfigTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void headerReachesLayerAndCache() throws Exception
	{
		ElevationTestFile f = new ElevationTestFile(-10.5, 35.25, 40, 20, 1, 3, 8, 4, 3, 2);
		f.addAll((wx, wy) -> 100);
		File file = f.write(tmp.newFile());

		ElevationLayer layer = new ElevationFileLoader();
		SdfNode node = new SdfNode();
		node.setString("file", file.getAbsolutePath());
		node.setInt("levelMax", 2);
		layer.init(node, null);

		assertEquals(-10.5, layer.bounds.x, 0);
		assertEquals(35.25, layer.bounds.y, 0);
		assertEquals(40, layer.bounds.dx, 0);
		assertEquals(20, layer.bounds.dy, 0);
		assertEquals(1, layer.minLevel);
		assertEquals(2, layer.maxLevel);
		assertEquals(8, layer.tileWidth);
		assertEquals(4, layer.tileHeight);
		assertEquals(3, layer.gridLeft);
		assertEquals(2, layer.gridRight);

		TileCache cache = layer.cache;
		assertEquals(-10.5, cache.minX, 0);
		assertEquals(29.5, cache.maxX, 0);
		assertEquals(55.25, cache.minY, 0);
		assertEquals(35.25, cache.maxY, 0);
		assertEquals(3, cache.rootColumns);
		assertEquals(2, cache.rootRows);
		// the writer numbers tiles like the cache
		assertEquals(f.key(2, 5, 3), cache.tileKey(2, 5, 3));
		assertEquals(f.key(1, 0, 0), cache.tileKey(1, 0, 0));
	}
}
