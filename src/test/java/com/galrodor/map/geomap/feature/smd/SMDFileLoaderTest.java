/*
 * Writes SMD files with SmdFileWriter into a temporary folder, loads them through an SMDFileLoader
 * registered in a FeatureDatabase, and compares the features a query returns with the writer's
 * Record offsets, which serve as feature ids. The request, filter and configure helpers build load
 * requests and query filters from a view box, a pixel scale, a precision equal to that scale, and
 * a minimum width and height. query orders its results by filter, then by id, so tests can index
 * into the list. The tests cover selection by type and box, rejected headers, listener event
 * order, version 0.2 files, the minimum-size limit, requests without a type, corrupted type ids
 * and threshold sections that refine a merge shape.
 */
package com.galrodor.map.geomap.feature.smd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.galrodor.map.geomap.feature.BoundedFeatureFilter;
import com.galrodor.map.geomap.feature.Feature;
import com.galrodor.map.geomap.feature.FeatureDatabase;
import com.galrodor.map.geomap.feature.FeatureDatabaseEvent;
import com.galrodor.map.geomap.feature.FeatureDatabaseListener;
import com.galrodor.map.geomap.feature.FeatureIterator2;
import com.galrodor.map.geomap.feature.loader.BlockLoadResult;
import com.galrodor.map.geomap.feature.loader.FeatureLoadBlock;
import com.galrodor.map.geomap.feature.loader.FeatureLoadRequest;
import com.galrodor.map.geomap.feature.loader.LoadEventListener;
import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.geo.BoundingRegion;
import com.galrodor.map.geomap.geo.DoubleGeometry;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * SMD map files through SMDFileLoader and FeatureDatabase, with requests and queries built the way
 * the street layers build them (AbstractStreetLayer.configureLoadRequest / configureFeatureType).
 */
public class SMDFileLoaderTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * JUnit makes a new instance for each test, so every test starts with an empty database, which
	 * dispose releases afterwards.
	 */
	FeatureDatabase db = new FeatureDatabase();

	@After
	public void dispose()
	{
		db.dispose2();
	}

	/*--------------------------------------------------------------- loading --*/

	@Test
	public void loadsFeaturesOfRequestedTypesInBoxWithIdNameAndGeometry() throws Exception
	{
		// At precision 0.5 every world unit is stored as two file units, so 40.5 becomes 81 and
		// reads back as exactly 40.5.
		SmdFileWriter smd = new SmdFileWriter().precision(0.5).bounds(0, 0, 1000, 1000);
		// "kind" comes before "name" in the record, so skipping the unrequested kind must keep
		// the name aligned
		SmdFileWriter.Record hall = smd.point("poi", 10, 20, "kind", "office", "name", "Town Hall");
		// At 900,900 this point lies outside VIEW (0..100 on both axes).
		smd.point("poi", 900, 900, "name", "Far Away");
		SmdFileWriter.Record street = smd.line("road", new double[] { 0, 0, 30, 0, 30, 40.5 }, "name", "High Street");
		SmdFileWriter.Record depot = smd.area("building", new double[][] {
			{ 50, 50, 80, 50, 80, 80 }, { 60, 60, 70, 60, 70, 70 } }, "name", "Depot");
		// Inside the view, but no request names the type tree.
		smd.point("tree", 15, 25, "name", "Old Oak");
		File file = smd.write(tmp.newFile("town.smd"));

		SMDFileLoader loader = new SMDFileLoader("town");
		loader.loadFile(file, false);
		db.replaceLoader(loader);
		db.loadBlock(block(request("poi", VIEW, SCALE, SYMBOL), request("road", VIEW, SCALE, PIXEL),
			request("building", VIEW, SCALE, PIXEL)));

		// The results come back in filter order (poi, road, building), so indices 0, 1 and 2 match
		// those types.
		List<Feature> found = query(filter("poi", VIEW, SCALE, SYMBOL), filter("road", VIEW, SCALE, PIXEL),
			filter("building", VIEW, SCALE, PIXEL));
		assertEquals(3, found.size());
		// A point prints as bare coordinates; lines start with "l", and areas with "a", plus "s"
		// for each further ring.
		assertFeature(found.get(0), hall.offset, "poi", "Town Hall", "10.0 20.0 ");
		// Only "name" is in load_properties, so "kind" is read past and never stored.
		assertNull(found.get(0).properties.getProperty("kind"));
		assertFeature(found.get(1), street.offset, "road", "High Street", "l 0.0 0.0 30.0 0.0 30.0 40.5 ");
		assertFeature(found.get(2), depot.offset, "building", "Depot",
			"a 50.0 50.0 80.0 50.0 80.0 80.0 s 60.0 60.0 70.0 60.0 70.0 70.0 ");
		// neither the point outside the box nor the unrequested type were loaded
		assertEquals(3, db.getFeatureCount());
	}

	@Test
	public void wrongMagicOrVersionFailsAndAddsNothing() throws Exception
	{
		SMDFileLoader loader = new SMDFileLoader("town");
		db.replaceLoader(loader);
		// The first header has the wrong magic; the second has an unsupported version, 0.4.
		String[][] headers = { { "SMX", "0.3" }, { "SMD", "0.4" } };
		String[] messages = new String[headers.length];
		for (int i = 0; i < headers.length; i++)
		{
			SmdFileWriter smd = new SmdFileWriter().magic(headers[i][0]).version(headers[i][1]).bounds(0, 0, 100, 100);
			smd.point("poi", 10, 20, "name", "A");
			try
			{
				loader.loadFile(smd.write(tmp.newFile("bad" + i + ".smd")), false);
				fail("loaded a file with magic " + headers[i][0] + " version " + headers[i][1]);
			}
			catch (Exception ex)
			{
				messages[i] = ex.getMessage();
			}
		}
		assertEquals("no smd file (missing magic bytes)", messages[0]);
		assertEquals("cannot read file of version 0.4 (valid versions: 0.2, 0.3)", messages[1]);

		BoundingBox bounds = new BoundingBox();
		loader.getBoundingBox(bounds);
		// Neither rejected file changed the loader bounds or added a collection to the database.
		assertTrue(bounds.isEmpty());
		assertNull(db.collectionNames().next());

		// a good file now loads as the loader's first part: its ids carry no part bits
		SmdFileWriter smd = new SmdFileWriter().bounds(0, 0, 100, 100);
		SmdFileWriter.Record poi = smd.point("poi", 10, 20, "name", "A");
		loader.loadFile(smd.write(tmp.newFile("good.smd")), false);
		db.loadBlock(block(request("poi", VIEW, SCALE, SYMBOL)));
		List<Feature> found = query(filter("poi", VIEW, SCALE, SYMBOL));
		assertEquals(1, found.size());
		// The feature id is the record's file offset, with nothing added on top.
		assertEquals(poi.offset, found.get(0).id);
	}

	@Test
	public void listenerHearsLoadingStartedBeforeAndFinishedAfterTheFeaturesArrive() throws Exception
	{
		SmdFileWriter smd = new SmdFileWriter().bounds(0, 0, 100, 100);
		smd.point("poi", 10, 20, "name", "A");
		smd.point("poi", 30, 40, "name", "B");
		SMDFileLoader loader = new SMDFileLoader("town");
		loader.loadFile(smd.write(tmp.newFile("town.smd")), false);
		db.replaceLoader(loader);

		// Synchronized because requestLoading2 is asynchronous, so events may arrive on another
		// thread.
		final List<String> heard = Collections.synchronizedList(new ArrayList<String>());
		db.addListener(new FeatureDatabaseListener() {
			public void onEvent(FeatureDatabaseEvent event)
			{
				// Only event types 2 (started) and 3 (finished) are recorded, each together with
				// the feature count at that moment.
				if (event.eventType == 2 || event.eventType == 3)
					heard.add(event.eventType + ":" + event.database.getFeatureCount());
			}
		});
		final CountDownLatch done = new CountDownLatch(1);
		// asynchronous, as StreetMapRenderable.prepareLoad requests a view
		db.requestLoading2(block(request("poi", VIEW, SCALE, SYMBOL)), new LoadEventListener() {
			public void onLoadEvent(BlockLoadResult result)
			{
				// The latch is released only once the block reports errorCode 3.
				if (result.errorCode == 3)
					done.countDown();
			}
		});
		// Waits at most 10 seconds, so a block that never finishes fails the test instead of
		// hanging it.
		assertTrue("block not reported done", done.await(10, TimeUnit.SECONDS));

		// started (2) with nothing loaded yet, finished (3) with both points in
		assertEquals("[2:0, 3:2]", heard.toString());
	}

	/*------------------------------------------------------- rules and paths --*/

	@Test
	public void version02FileLoads() throws Exception
	{
		// Version 0.2 with one cell shared by poi and road, so every record carries a type id
		// byte.
		SmdFileWriter smd = new SmdFileWriter().version("0.2").bounds(0, 0, 100, 100);
		smd.cell("poi", "road");
		SmdFileWriter.Record poi = smd.point("poi", 10, 20, "name", "A");
		SmdFileWriter.Record road = smd.line("road", new double[] { 0, 0, 50, 50 }, "name", "B");
		SMDFileLoader loader = new SMDFileLoader("old");
		loader.loadFile(smd.write(tmp.newFile("old.smd")), false);
		db.replaceLoader(loader);

		db.loadBlock(block(request("poi", VIEW, SCALE, SYMBOL), request("road", VIEW, SCALE, PIXEL)));
		List<Feature> found = query(filter("poi", VIEW, SCALE, SYMBOL), filter("road", VIEW, SCALE, PIXEL));
		assertEquals(2, found.size());
		assertFeature(found.get(0), poi.offset, "poi", "A", "10.0 20.0 ");
		assertFeature(found.get(1), road.offset, "road", "B", "l 0.0 0.0 50.0 50.0 ");
	}

	@Test
	public void tilesSmallerThanTheMinimumSizeInBothDirectionsAreNotLoaded() throws Exception
	{
		SmdFileWriter smd = new SmdFileWriter().bounds(0, 0, 100, 100);
		// This road's box is 4 by 4 units, below the 5-unit minimum in both directions; the next
		// road is 20 wide and 0 high, so it passes on its width.
		smd.line("road", new double[] { 10, 10, 14, 14 }, "name", "short");
		SmdFileWriter.Record thin = smd.line("road", new double[] { 20, 10, 40, 10 }, "name", "long and thin");
		SMDFileLoader loader = new SMDFileLoader("town");
		loader.loadFile(smd.write(tmp.newFile("town.smd")), false);
		db.replaceLoader(loader);

		// zoomed out to a pixel scale of 0.2: one pixel is 5 units
		db.loadBlock(block(request("road", VIEW, 0.2, 1 / 0.2)));

		// The query itself filters nothing by size (minimum 0), so only the difference made at
		// load time shows.
		List<Feature> found = query(filter("road", VIEW, SCALE, SYMBOL));
		assertEquals(1, found.size());
		assertEquals(thin.offset, found.get(0).id);
	}

	@Test
	public void requestWithoutTypeLoadsEveryTypeAndMultiTypeCellsOnlyTheRequestedOnes() throws Exception
	{
		SmdFileWriter smd = new SmdFileWriter().bounds(0, 0, 100, 100);
		// poi and tree share one cell; road, with no cell call, gets a cell of its own.
		smd.cell("poi", "tree");
		smd.point("poi", 10, 10, "name", "A");
		smd.point("tree", 20, 20, "name", "B");
		smd.point("road", 30, 30, "name", "C");
		File file = smd.write(tmp.newFile("town.smd"));

		SMDFileLoader typed = new SMDFileLoader("typed");
		typed.loadFile(file, false);
		db.replaceLoader(typed);
		// Only poi is requested, and tree B stays out even though it sits in the same cell.
		db.loadBlock(block(request("poi", VIEW, SCALE, SYMBOL)));
		// A filter with a null type matches every loaded feature.
		assertEquals("[A]", names(query(filter(null, VIEW, SCALE, SYMBOL))));

		// The typed loader is removed and disposed so that its features do not mix with those of
		// the next loader.
		db.removeLoader("typed").dispose();
		SMDFileLoader all = new SMDFileLoader("all");
		all.loadFile(file, false);
		db.replaceLoader(all);
		// A request without a type loads all three types, from both cells.
		db.loadBlock(block(request(null, VIEW, SCALE, SYMBOL)));
		assertEquals("[A, B, C]", names(query(filter(null, VIEW, SCALE, SYMBOL))));
	}

	@Test
	public void typeListedInNoCellDoesNotStopTheOthersLoading() throws Exception
	{
		SmdFileWriter smd = new SmdFileWriter().bounds(0, 0, 100, 100);
		// in the typecodes, but no cell holds it
		smd.typeId("ferry");
		smd.point("poi", 10, 10, "name", "A");
		SMDFileLoader loader = new SMDFileLoader("town");
		loader.loadFile(smd.write(tmp.newFile("town.smd")), false);
		db.replaceLoader(loader);

		db.loadBlock(block(request(null, VIEW, SCALE, SYMBOL)));
		assertEquals("[A]", names(query(filter(null, VIEW, SCALE, SYMBOL))));
	}

	@Test
	public void badTypeIdSkipsTheRecordInARecordAndTheFileInACell() throws Exception
	{
		SmdFileWriter smd = new SmdFileWriter().bounds(0, 0, 100, 100);
		// A shared cell makes every record carry a type id right after its extra-bits varint.
		smd.cell("poi", "tree");
		SmdFileWriter.Record bad = smd.point("poi", 10, 10, "name", "A");
		smd.point("poi", 20, 20, "name", "B");
		byte[] bytes = smd.toBytes();
		// record: extra bits, then the type id
		bytes[(int) bad.offset + 1] = 9;
		File badRecord = write(bytes, "record.smd");

		smd = new SmdFileWriter().bounds(0, 0, 100, 100);
		smd.point("poi", 10, 10, "name", "A");
		bytes = smd.toBytes();
		// the cell after the header: int32 end, type, int32 type block length, type count, type id
		int headerEnd = (bytes[3] & 0xFF) | (bytes[4] & 0xFF) << 8;
		// Cell layout: end at +0..3, section type at +4, type block length at +5..8, count at +9,
		// so the single type id is at +10.
		bytes[headerEnd + 10] = 9;
		File badCell = write(bytes, "cell.smd");

		SMDFileLoader loader = new SMDFileLoader("town");
		loader.loadFile(badRecord, false);
		db.replaceLoader(loader);
		db.loadBlock(block(request("poi", VIEW, SCALE, SYMBOL)));
		// Record A with the broken id is skipped, and B in the same cell still loads.
		assertEquals("[B]", names(query(filter("poi", VIEW, SCALE, SYMBOL))));

		db.removeLoader("town").dispose();
		loader = new SMDFileLoader("town");
		loader.loadFile(badCell, false);
		db.replaceLoader(loader);
		db.loadBlock(block(request("poi", VIEW, SCALE, SYMBOL)));
		// With the cell's only type id broken, the whole cell is skipped and nothing loads.
		assertEquals(0, db.getFeatureCount());
	}

	@Test
	public void thresholdSectionRefinesMergeShapeOnceRequestPrecisionReachesIt() throws Exception
	{
		SmdFileWriter smd = new SmdFileWriter().bounds(0, 0, 100, 100);
		// The merge shape, index 7, has points (0,0) and (40,0) with ids 0 and 2; the threshold
		// piece brings (20,10) with id 1, read at precision 5 or above.
		SmdFileWriter.Record river = smd.mergeLine("river", 7, new double[] { 0, 0, 40, 0 }, new int[] { 0, 2 }, "name", "Isar");
		smd.threshold("river", 5.0).piece(7, new double[] { 20, 10 }, new int[] { 1 });
		SMDFileLoader loader = new SMDFileLoader("town");
		loader.loadFile(smd.write(tmp.newFile("town.smd")), false);
		db.replaceLoader(loader);

		// request precision = pixel scale / quality (1): 4 is below the threshold
		db.loadBlock(block(request("river", VIEW, 4.0, 1 / 4.0)));
		List<Feature> found = query(filter("river", VIEW, SCALE, PIXEL));
		assertFeature(found.get(0), river.offset, "river", "Isar", "l 0.0 0.0 40.0 0.0 ");

		// zoomed in: the piece merges into the loaded feature between the ids around it
		db.loadBlock(block(request("river", VIEW, 8.0, 1 / 8.0)));
		found = query(filter("river", VIEW, SCALE, PIXEL));
		// Still a single feature: the piece merged into it rather than arriving as a feature of
		// its own.
		assertEquals(1, found.size());
		assertFeature(found.get(0), river.offset, "river", "Isar", "l 0.0 0.0 20.0 10.0 40.0 0.0 ");
	}

	/*--------------------------------------------------------------- helpers --*/

	/** Pixel scale of the test views; one pixel is 1 world unit. */
	static final double SCALE = 1.0;
	/** Minimum feature size of symbol layers (StreetMapLayerSymbol accepts small objects). */
	static final double SYMBOL = 0;
	/** Minimum feature size of other layers: one pixel (AbstractStreetLayer.configureFeatureType). */
	static final double PIXEL = 1.0 / SCALE;
	/** The view of most tests. */
	static final BoundingRegion VIEW = new BoundingRegion(0, 0, 100, 100);

	/** A layer filter from "features.type", configured for a view (configureFeatureType, quality 1). */
	static BoundedFeatureFilter filter(String type, BoundingRegion view, double pixelScale, double minSize)
	{
		BoundedFeatureFilter filter = new BoundedFeatureFilter();
		filter.type_pattern = type;
		configure(filter, view, pixelScale, minSize);
		return filter;
	}

	static void configure(BoundedFeatureFilter filter, BoundingRegion view, double pixelScale, double minSize)
	{
		filter.setBoundingBoxes(view);
		filter.pixel_per_unit = pixelScale;
		// Precision is the pixel scale divided by quality, here 1.
		filter.precision = pixelScale / 1.0;
		filter.min_bb_width = minSize;
		filter.min_bb_height = minSize;
	}

	/** The layer's load request (setFeatureTypes + configureLoadRequest). */
	static FeatureLoadRequest request(String type, BoundingRegion view, double pixelScale, double minSize)
	{
		// The request takes over every filter setting, then asks for shapes and for the single
		// property "name".
		FeatureLoadRequest request = new FeatureLoadRequest(filter(type, view, pixelScale, minSize));
		request.load_shape = true;
		request.load_properties = new String[] { "name" };
		return request;
	}

	static FeatureLoadBlock block(FeatureLoadRequest... requests)
	{
		return new FeatureLoadBlock(requests);
	}

	/** AbstractStreetLayer.queryFeatures: getFeatures with the layers' filters; sorted by filter, then id. */
	List<Feature> query(BoundedFeatureFilter... filters)
	{
		List<Feature> found = new ArrayList<Feature>();
		FeatureIterator2 it = db.getFeatures(filters);
		Feature feature;
		while ((feature = it.next()) != null)
			found.add(feature);
		final List<String> order = new ArrayList<String>();
		for (BoundedFeatureFilter filter : filters)
			order.add(filter.type_pattern);
		// Types are ranked by the position of their filter; with one null-type filter every type
		// gets index -1, so results sort by id alone.
		Collections.sort(found, (a, b) -> order.indexOf(a.type) != order.indexOf(b.type)
			? order.indexOf(a.type) - order.indexOf(b.type) : Long.compare(a.id, b.id));
		return found;
	}

	static void assertFeature(Feature feature, long id, String type, String name, String geometry)
	{
		assertEquals(id, feature.id);
		assertEquals(type, feature.type);
		assertEquals(name, feature.properties.getProperty("name"));
		DoubleGeometry geo = new DoubleGeometry();
		feature.shape.getGeometry(geo);
		assertEquals(geometry, geo.toString());
	}

	static String names(List<Feature> features)
	{
		List<Object> names = new ArrayList<Object>();
		for (Feature feature : features)
			names.add(feature.properties.getProperty("name"));
		// String.valueOf lets a missing name sort as "null" rather than throw.
		Collections.sort(names, (a, b) -> String.valueOf(a).compareTo(String.valueOf(b)));
		return names.toString();
	}

	File write(byte[] bytes, String name) throws IOException
	{
		// Writes bytes exactly as given, so tests can store files they have patched by hand.
		File file = tmp.newFile(name);
		FileOutputStream out = new FileOutputStream(file);
		out.write(bytes);
		out.close();
		return file;
	}
}
