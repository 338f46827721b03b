/*
 * Builds a FeatureDatabase from a small featureSources config whose one source, "mosaic", points
 * at a stub server, then loads blocks of requests and checks both the features that arrived and
 * how often each server endpoint was called. startServer seeds five features: three requested
 * types inside the box lon 10..11, lat 50..51, one unrequested type inside it, and one requested
 * poi far outside it. The "http" and "droydServer" loader types are held to the same box
 * expectations through assertBoxFeatures, which takes the feature endpoint name. Each test assigns
 * db, which stopServer disposes before stopping the server.
 */
package com.galrodor.map.geomap.feature.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.galrodor.map.geomap.feature.BoundedFeatureFilter;
import com.galrodor.map.geomap.feature.Feature;
import com.galrodor.map.geomap.feature.FeatureDatabase;
import com.galrodor.map.geomap.feature.FeatureIterator2;
import com.galrodor.map.geomap.feature.loader.FeatureLoadBlock;
import com.galrodor.map.geomap.feature.loader.FeatureLoadRequest;
import com.galrodor.map.geomap.feature.loader.FeatureLoader;
import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.geo.BoundingRegion;
import com.galrodor.map.geomap.geo.DoubleGeometry;
import com.galrodor.map.geomap.geo.shape.DoublePointShape;
import com.galrodor.sdf.SdfNode;
import com.galrodor.sdf.parser.SdfReader;
import com.galrodor.stubs.MosaicServerStub;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Both Mosaic loaders, created from a featureSources config, against the stand-in Mosaic server.
 */
public class MosaicServerLoaderTest
{
	static final double EPS = 1e-6;

	MosaicServerStub server;
	FeatureDatabase db;

	@Before
	public void startServer() throws Exception
	{
		server = new MosaicServerStub();
		// box of interest: lon 10..11, lat 50..51
		server.addPoint("pois", "poi", 5, 10.25, 50.5, "name", "Town Hall", "kind", "office");
		server.addLine("streets", "road", 7, new double[] { 10.1, 50.1, 10.4, 50.2, 10.9, 50.6 }, "name", "High Street");
		server.addArea("buildings", "building", 11, new double[] { 10.3, 50.3, 10.4, 50.3, 10.4, 50.4 }, "name", "Depot");
		// a type no test requests, inside the box
		server.addPoint("pois", "tree", 13, 10.5, 50.5, "name", "Old Oak");
		// a requested type, far outside the box
		server.addPoint("pois", "poi", 9, 20.0, 55.0, "name", "Far Away");
	}

	@After
	public void stopServer()
	{
		// db stays null when a test fails before database() returns, so the guard lets the server
		// still be stopped.
		if (db != null) db.dispose2();
		server.stop();
	}

	@Test
	public void httpLoaderDeliversFeaturesOfBoxByType() throws Exception
	{
		db = database("http", "");
		// layerRequest sets a resolution; the droydServer test uses plain request() without one.
		db.loadBlock(new FeatureLoadBlock(new FeatureLoadRequest[] { layerRequest("poi"), layerRequest("road"), layerRequest("building") }));

		assertBounds(db.getLoader("mosaic"));
		assertBoxFeatures(db, "Mosaic.getFeatures2");
	}

	@Test
	public void droydServerLoaderDeliversFeaturesOfBoxByType() throws Exception
	{
		db = database("droydServer", "");
		// The config type "droydServer" has to produce this loader class, otherwise the endpoint
		// names checked below would not apply.
		assertTrue(db.getLoader("mosaic") instanceof DroydServerLoaderHTTP);
		db.loadBlock(new FeatureLoadBlock(new FeatureLoadRequest[] { request("poi"), request("road"), request("building") }));

		assertBounds(db.getLoader("mosaic"));
		assertBoxFeatures(db, "features.query.2");
	}

	@Test
	public void tiledRequestsDoNotRefetchLoadedCells() throws Exception
	{
		db = database("http", "");
		db.loadBlock(new FeatureLoadBlock(layerRequest("poi")));
		// The new point lies inside the same box, so it could only show up if the second block
		// fetched the cells again.
		server.addPoint("pois", "poi", 6, 10.75, 50.75, "name", "Late Arrival");
		db.loadBlock(new FeatureLoadBlock(layerRequest("poi")));

		// Both blocks together made a single feature call, and the late point stayed out.
		assertEquals(1, server.requestCount("Mosaic.getFeatures2"));
		assertEquals(1, db.getFeatureCount());
	}

	@Test
	public void blockOutsideSourceBoundsSendsNoFeatureRequest() throws Exception
	{
		db = database("droydServer", "");
		FeatureLoadRequest request = request("poi");
		// The box lon -80..-79, lat -40..-39 lies far from the source bounds lon 10.1..20, lat
		// 50.1..55.
		request.setBoundingBoxes(new BoundingRegion(-80, -40, 1, 1));
		db.loadBlock(new FeatureLoadBlock(request));

		// The sources query still runs once, while the feature endpoint is never called.
		assertEquals(1, server.requestCount("data.sources.query.1"));
		assertEquals(0, server.requestCount("features.query.2"));
		assertEquals(0, db.getFeatureCount());
	}

	@Test
	public void excludedTypeIsNotRequested() throws Exception
	{
		// extraKeys is spliced into the mosaic block of the config, so road is excluded even
		// though it is requested below.
		db = database("droydServer", "excludes = [ \"road\" ]");
		db.loadBlock(new FeatureLoadBlock(new FeatureLoadRequest[] { request("poi"), request("road") }));

		List<Feature> all = features(db, new BoundedFeatureFilter());
		assertEquals(1, all.size());
		assertEquals("poi", all.get(0).type);
	}

	@Test
	public void lineDeliveredAgainIsMergedIntoOneFeature() throws Exception
	{
		db = database("droydServer", "");
		db.loadBlock(new FeatureLoadBlock(request("road")));
		FeatureLoadRequest other = request("road");
		// The box lon 10.8..11, lat 50.5..50.7 is crossed by the road's last segment (10.4,50.2 to
		// 10.9,50.6), so the same road is delivered a second time.
		other.setBoundingBoxes(new BoundingRegion(10.8, 50.5, 0.2, 0.2));
		db.loadBlock(new FeatureLoadBlock(other));

		// Both loads reached the server, yet below the road appears once, with its full
		// three-point geometry.
		assertEquals(2, server.requestCount("features.query.2"));
		List<Feature> roads = features(db, filter("road"));
		assertEquals(1, roads.size());
		assertGeometry(roads.get(0), DoubleGeometry.TYPE_LINE, 10.1, 50.1, 10.4, 50.2, 10.9, 50.6);
	}

	@Test
	public void requestWithoutTypeIsSkippedAndTheOthersLoad() throws Exception
	{
		db = database("droydServer", "");
		// The request with a null type_pattern is skipped, and only poi 5 is loaded.
		db.loadBlock(new FeatureLoadBlock(new FeatureLoadRequest[] { request(null), request("poi") }));

		List<Feature> all = features(db, new BoundedFeatureFilter());
		assertEquals(1, all.size());
		assertEquals(5, all.get(0).id);
	}

	@Test
	public void serverErrorAddsNothingAndLaterLoadSucceeds() throws Exception
	{
		db = database("http", "");
		// While failWith(500) is in force, the load must throw an IOException and add nothing;
		// failWith(0) below lets the same block load.
		server.failWith(500);
		try
		{
			db.loadBlock(new FeatureLoadBlock(layerRequest("poi")));
			fail("expected the server error to be thrown");
		}
		catch (Exception expected)
		{
			// expected.toString() is the assertion message, so a failure shows which exception
			// actually came.
			assertTrue(expected.toString(), expected instanceof java.io.IOException);
		}
		assertEquals(0, db.getFeatureCount());

		// the failed block left its cells unmarked, so the same block is fetched again
		server.failWith(0);
		db.loadBlock(new FeatureLoadBlock(layerRequest("poi")));
		assertEquals(1, db.getFeatureCount());
		assertBounds(db.getLoader("mosaic"));
	}

	// ---------------------------------------------------------------- helpers

	FeatureDatabase database(String type, String extraKeys) throws Exception
	{
		// With type "http" the text reads featureSources = { mosaic = { type = "http" url = "<base
		// url>" source = "city" } }; the source "city" is why features report sources such as
		// "city.pois".
		String cfg = "featureSources = { mosaic = { type = \"" + type + "\" url = \"" + server.getBaseUrl()
			+ "\" source = \"city\" " + extraKeys + " } }";
		SdfNode node = new SdfReader().loadStream(new ByteArrayInputStream(cfg.getBytes("UTF-8")), "test");
		FeatureDatabase database = new FeatureDatabase();
		database.init(node, null);
		// Fails early when the config type creates no loader under the name "mosaic".
		assertNotNull("loader created from config", database.getLoader("mosaic"));
		return database;
	}

	/** A request over lon 10..11, lat 50..51 with the default (unset) resolution. */
	static FeatureLoadRequest request(String type)
	{
		// No pixel_per_unit or precision is set, so the request keeps the defaults.
		FeatureLoadRequest r = new FeatureLoadRequest();
		r.type_pattern = type;
		r.setBoundingBoxes(new BoundingRegion(10, 50, 1, 1));
		return r;
	}

	/** The same request with its resolution set, as a map layer sets it (100 px per degree). */
	static FeatureLoadRequest layerRequest(String type)
	{
		FeatureLoadRequest r = request(type);
		// 100 pixels per degree, with precision set to the same value.
		r.pixel_per_unit = 100;
		r.precision = 100;
		return r;
	}

	static BoundedFeatureFilter filter(String type)
	{
		BoundedFeatureFilter f = new BoundedFeatureFilter();
		f.type_pattern = type;
		f.setBoundingBoxes(new BoundingRegion(10, 50, 1, 1));
		return f;
	}

	static List<Feature> features(FeatureDatabase db, BoundedFeatureFilter... filters)
	{
		List<Feature> list = new ArrayList<Feature>();
		FeatureIterator2 it = db.getFeatures(filters);
		for (Feature f; (f = it.next()) != null; )
			list.add(f);
		// Sorting by id gives a fixed order, so index 0 is always the lowest id.
		list.sort(Comparator.comparingLong((Feature f) -> f.id));
		return list;
	}

	/**
	 * The expected bounds enclose all five seeded features: x from the road start at 10.1 to the
	 * far poi at 20.0 (dx 9.9), y from 50.1 to 55.0 (dy 4.9).
	 */
	static void assertBounds(FeatureLoader loader)
	{
		BoundingBox bb = new BoundingBox();
		assertTrue(loader.getBoundingBox(bb));
		assertEquals(10.1, bb.x, EPS);
		assertEquals(50.1, bb.y, EPS);
		assertEquals(20.0 - 10.1, bb.dx, EPS);
		assertEquals(55.0 - 50.1, bb.dy, EPS);
	}

	void assertBoxFeatures(FeatureDatabase db, String featureEndpoint)
	{
		// Exactly one call for a block of three requests, so the three types went out in a single
		// query.
		assertEquals(1, server.requestCount(featureEndpoint));

		List<Feature> pois = features(db, filter("poi"));
		assertEquals(1, pois.size());
		Feature poi = pois.get(0);
		assertEquals(5, poi.id);
		assertEquals("poi", poi.type);
		assertEquals("city.pois", poi.source);
		assertEquals("Town Hall", poi.properties.getProperty("name"));
		DoublePointShape p = (DoublePointShape) poi.shape;
		assertEquals(10.25, p.x, EPS);
		assertEquals(50.5, p.y, EPS);

		List<Feature> roads = features(db, filter("road"));
		assertEquals(1, roads.size());
		Feature road = roads.get(0);
		assertEquals(7, road.id);
		assertEquals("road", road.type);
		assertEquals("city.streets", road.source);
		assertEquals("High Street", road.properties.getProperty("name"));
		assertGeometry(road, DoubleGeometry.TYPE_LINE, 10.1, 50.1, 10.4, 50.2, 10.9, 50.6);

		List<Feature> buildings = features(db, filter("building"));
		assertEquals(1, buildings.size());
		Feature building = buildings.get(0);
		assertEquals(11, building.id);
		assertEquals("building", building.type);
		assertEquals("Depot", building.properties.getProperty("name"));
		assertGeometry(building, DoubleGeometry.TYPE_AREA, 10.3, 50.3, 10.4, 50.3, 10.4, 50.4);

		// neither the tree (type not requested) nor the far poi (outside the box) came
		List<Feature> all = features(db, new BoundedFeatureFilter());
		// Three of the five seeded features: the tree's type was never requested and poi 9 lies
		// outside the box.
		assertEquals(3, all.size());
	}

	static void assertGeometry(Feature f, byte firstType, double... lonLat)
	{
		DoubleGeometry g = new DoubleGeometry();
		f.shape.getGeometry(g);
		// Each point takes two numbers, so for example six values for the road give three points.
		assertEquals(lonLat.length / 2, g.size);
		for (int i = 0; i < g.size; i++)
		{
			// Only the first point carries the shape type (line or area); every later point is
			// TYPE_COORD.
			assertEquals(i == 0 ? firstType : DoubleGeometry.TYPE_COORD, g.types[i]);
			assertEquals(lonLat[2 * i], g.x[i], EPS);
			assertEquals(lonLat[2 * i + 1], g.y[i], EPS);
		}
	}
}
