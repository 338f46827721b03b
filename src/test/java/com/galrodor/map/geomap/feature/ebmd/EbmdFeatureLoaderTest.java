/*
 * Tests EbmdFeatureLoader through a FeatureDatabase using map files written by StubMaps: joint
 * extent of several files, filtering by type, excluded type, box, minimum size and object ids,
 * rejection of bad files, keeping features already loaded, aborting, and freeing the native
 * database on removal. Files are added in order, so the n-th text becomes n.ebmd and its records
 * get ids through id(n, record). All loaders are removed after each test.
 */
package com.galrodor.map.geomap.feature.ebmd;

import static com.galrodor.map.geomap.feature.ebmd.StubMaps.assertBox;
import static com.galrodor.map.geomap.feature.ebmd.StubMaps.block;
import static com.galrodor.map.geomap.feature.ebmd.StubMaps.box;
import static com.galrodor.map.geomap.feature.ebmd.StubMaps.features;
import static com.galrodor.map.geomap.feature.ebmd.StubMaps.id;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.galrodor.map.geomap.feature.Feature;
import com.galrodor.map.geomap.feature.FeatureDatabase;
import com.galrodor.map.geomap.feature.loader.FeatureLoadBlock;
import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.geo.BoundingRegion;
import com.galrodor.map.geomap.geo.DoubleGeometry;
import com.galrodor.map.geomap.geo.shape.DoubleGeometryShape;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * EbmdFeatureLoader over the native stand-in: map files in, features out through the
 * FeatureDatabase.
 */
public class EbmdFeatureLoaderTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final FeatureDatabase db = new FeatureDatabase();

	@After
	public void disposeLoaders()
	{
		db.removeAllLoaders();
	}

	private EbmdFeatureLoader loaderWith(String... texts) throws Exception
	{
		// A 1 MiB cache is enough for the few records in these files.
		EbmdFeatureLoader loader = new EbmdFeatureLoader("EBMDFiles", 1024 * 1024);
		for (int i = 0; i < texts.length; i++)
			loader.addMapFile(StubMaps.write(tmp.getRoot(), i + ".ebmd", texts[i]).getPath());
		return loader;
	}

	private static Set<Long> ids(long... ids)
	{
		Set<Long> result = new HashSet<>();
		for (long id : ids)
			result.add(id);
		return result;
	}

	@Test
	public void twoMapFilesGiveTheirJointExtentAndLoadTheRequestedTypesInTheBox() throws Exception
	{
		File log = StubMaps.openLog(tmp.getRoot());
		EbmdFeatureLoader loader = loaderWith(StubMaps.A, StubMaps.B);
		BoundingBox extent = new BoundingBox();
		assertTrue(loader.getBoundingBox(extent));
		assertBox(8, 45.5, 12, 14.5, extent);

		// 9000 is still listed in the request below, so only the exclusion can keep it out.
		loader.setExcludedTypes(new String[] { "9000" });
		db.replaceLoader(loader);
		// The second argument of block is the minimum feature size, 0 here so nothing is dropped
		// for being small.
		db.loadBlock(block(box(), 0, "7212000", "31011020", "4000", "9000"));

		Map<Long, Feature> loaded = features(db);
		// file 0: point, line and area in the box (not the point outside); file 1: the line (not
		// the excluded 9000 point)
		assertEquals(ids(id(0, 7), id(0, 8), id(0, 9), id(1, 3)), loaded.keySet());
		Feature lake = loaded.get(id(0, 9));
		assertEquals("4000", lake.type);
		assertEquals("Lake", lake.properties.getProperty("name"));
		DoubleGeometryShape ring = (DoubleGeometryShape) lake.shape;
		// The shape arrays may be longer than size, so only the first size entries are compared:
		// one area start followed by two coordinates.
		assertArrayEquals(new byte[] { DoubleGeometry.TYPE_AREA, DoubleGeometry.TYPE_COORD, DoubleGeometry.TYPE_COORD },
			Arrays.copyOf(ring.types, ring.size));
		assertArrayEquals(new double[] { 8.2, 8.4, 8.3 }, Arrays.copyOf(ring.x, ring.size), 0);
		assertArrayEquals(new double[] { 47.1, 47.1, 47.3 }, Arrays.copyOf(ring.y, ring.size), 0);
		assertEquals(DoubleGeometry.TYPE_POINT, ((DoubleGeometryShape) loaded.get(id(0, 7)).shape).types[0]);
		assertEquals(DoubleGeometry.TYPE_LINE, ((DoubleGeometryShape) loaded.get(id(1, 3)).shape).types[0]);
		// The line from file 1 carries no name property.
		assertNull(loaded.get(id(1, 3)).properties.getProperty("name"));

		// Read before removal, because removing the loader sets mapDatabase to null.
		long handle = loader.mapDatabase.swigCPtr;
		db.removeAllLoaders();
		assertNull(loader.mapDatabase);
		// With no database, getBoundingBox fails and leaves the extent empty.
		assertFalse(loader.getBoundingBox(extent));
		assertTrue(extent.isEmpty());
		// The database handle must be freed exactly once.
		assertEquals(Collections.singletonList("database " + handle),
			StubMaps.handles(log, "free").stream().filter(h -> h.startsWith("database ")).toList());
	}

	@Test
	public void fileWithoutHeaderIsRejectedAndAddsNothing() throws Exception
	{
		// Drops everything up to and including the first newline, so the file keeps its records
		// but loses the header line.
		EbmdFeatureLoader loader = loaderWith(StubMaps.A.substring(StubMaps.A.indexOf('\n') + 1));
		BoundingBox extent = new BoundingBox();
		assertFalse(loader.getBoundingBox(extent));

		db.replaceLoader(loader);
		db.loadBlock(block(new BoundingRegion(-180, -90, 360, 180), 0, "7212000", "31011020", "4000"));
		assertTrue(features(db).isEmpty());
	}

	@Test
	public void fileWithAMalformedRecordIsRejectedWhole() throws Exception
	{
		// a line needs two points
		EbmdFeatureLoader loader = loaderWith(StubMaps.A + "L 11 31011020 - 8.0,47.0\n", StubMaps.B);
		BoundingBox extent = new BoundingBox();
		assertTrue(loader.getBoundingBox(extent));
		assertBox(9.5, 45.5, 1, 1, extent);
	}

	@Test
	public void recordIsDroppedOnlyWhenBothSidesAreBelowTheMinimumSize() throws Exception
	{
		EbmdFeatureLoader loader = loaderWith("MICROMAP-STUB 1\n"
			+ "L 1 31011020 Flat 8.0,47.0 9.0,47.0\n"
			+ "A 2 4000 Pond 8.5,47.5 8.501,47.5 8.5,47.501\n");
		db.replaceLoader(loader);
		// With minimum size 0.01, Flat spans 1.0 by 0 and is kept because one side is large
		// enough; Pond spans 0.001 by 0.001, both below, so it is dropped.
		db.loadBlock(block(box(), 0.01, "31011020", "4000"));
		assertEquals(ids(id(0, 1)), features(db).keySet());
	}

	@Test
	public void objectIdsSelectRecordsWhateverTheirTypeAndPlace() throws Exception
	{
		EbmdFeatureLoader loader = loaderWith(StubMaps.A, StubMaps.B);
		db.replaceLoader(loader);
		FeatureLoadBlock byIds = block(box(), 0, "31011020");
		// Only 31011020 is requested, yet both ids come back whatever their type or place.
		byIds.object_ids = new long[] { id(0, 10), id(1, 7) };
		db.loadBlock(byIds);
		assertEquals(ids(id(0, 10), id(1, 7)), features(db).keySet());
	}

	@Test
	public void recordAlreadyInTheCollectionIsKept() throws Exception
	{
		EbmdFeatureLoader loader = loaderWith(StubMaps.A);
		db.replaceLoader(loader);
		db.loadBlock(block(box(), 0, "7212000"));
		Feature first = features(db).get(id(0, 7));
		db.loadBlock(block(box(), 0, "7212000"));
		// The second load finds the id already present and keeps the first object instead of
		// replacing it.
		assertSame(first, features(db).get(id(0, 7)));
	}

	@Test
	public void abortRequestStopsTheLoadAndStillReportsTheStep() throws Exception
	{
		StringBuilder points = new StringBuilder("MICROMAP-STUB 1\n");
		// Forty identical points, enough for an abort to land partway through.
		for (int i = 1; i <= 40; i++)
			points.append("P ").append(i).append(" 7212000 - 8.5 47.5\n");
		int[] steps = { 0 };
		EbmdFeatureLoader loader = new EbmdFeatureLoader("EBMDFiles", 1024 * 1024)
		{
			@Override
			public boolean isAbortRequest()
			{
				// Abort is always requested, so the load stops after some records but before all
				// forty; the loading step is still reported once.
				return true;
			}

			@Override
			public void fireLoadingStep()
			{
				steps[0]++;
				super.fireLoadingStep();
			}
		};
		loader.addMapFile(StubMaps.write(tmp.getRoot(), "points.ebmd", points.toString()).getPath());
		db.replaceLoader(loader);
		db.loadBlock(block(box(), 0, "7212000"));
		int loaded = features(db).size();
		assertTrue("loaded " + loaded, loaded > 0 && loaded < 40);
		assertEquals(1, steps[0]);
	}
}
