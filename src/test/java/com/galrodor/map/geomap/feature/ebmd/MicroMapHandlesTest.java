/*
 * Checks that each EBMD loader constructor creates the expected number of native handles per kind
 * and that dispose frees exactly those handles. assertHandles starts a fresh handle log,
 * constructs the loader, counts the "new" entries by kind, then compares the sorted "free" entries
 * with the sorted created ones. Expected counts build on each other: each loader's map starts from
 * the previous one and overrides or adds kinds.
 */
package com.galrodor.map.geomap.feature.ebmd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Supplier;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The (String, int) constructors of the EBMD loaders create their native handles on the stand-in,
 * and dispose frees every one of them.
 */
public class MicroMapHandlesTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static final int CACHE = 1024 * 1024;

	private static Map<String, Integer> count(List<String> handles)
	{
		Map<String, Integer> result = new TreeMap<>();
		for (String h : handles)
			result.merge(h.substring(0, h.indexOf(' ')), 1, Integer::sum);
		return result;
	}

	private static Map<String, Integer> kinds(Object... kindAndCount)
	{
		Map<String, Integer> result = new TreeMap<>();
		// The arguments alternate kind and count, so an odd-length list would fail on the last
		// kind.
		for (int i = 0; i < kindAndCount.length; i += 2)
			result.put((String) kindAndCount[i], (Integer) kindAndCount[i + 1]);
		return result;
	}

	private void assertHandles(Supplier<EbmdFeatureLoader> constructor, Map<String, Integer> expected) throws Exception
	{
		File log = StubMaps.openLog(tmp.getRoot());
		EbmdFeatureLoader loader = constructor.get();
		List<String> created = StubMaps.handles(log, "new");
		assertEquals(loader.getClass().getSimpleName(), expected, count(created));
		// The loader's own database must be among the created handles.
		assertTrue(created.contains("database " + loader.mapDatabase.swigCPtr));

		loader.dispose();
		List<String> freed = new ArrayList<>(StubMaps.handles(log, "free"));
		// Both lists are sorted because the free order can differ from the create order.
		freed.sort(null);
		created.sort(null);
		assertEquals(loader.getClass().getSimpleName(), created, freed);
	}

	@Test
	public void constructorsCreateTheirHandlesAndDisposeFreesThem() throws Exception
	{
		assertHandles(() -> new EbmdSearchFeatureLoader("search", CACHE),
			kinds("database", 1, "filter", 1, "point", 4, "search", 3));
		Map<String, Integer> microMap = kinds("database", 1, "filter", 5, "point", 6, "search", 12);
		assertHandles(() -> new MicroMapFeatureLoader("microMap", CACHE), microMap);
		Map<String, Integer> routing = new TreeMap<>(microMap);
		// Routing changes the point count from 6 to 7 and adds one router and one path.
		routing.putAll(kinds("point", 7, "router", 1, "path", 1));
		assertHandles(() -> new RoutingMicroMapLoader("routing", CACHE), routing);
		Map<String, Integer> guidance = new TreeMap<>(routing);
		// Guidance raises points to 11 and searches to 13 and adds one tracker and one guide;
		// EBMDNative3FeatureLoader must create exactly the same set.
		guidance.putAll(kinds("point", 11, "search", 13, "tracker", 1, "guide", 1));
		assertHandles(() -> new GuidanceMicroMapLoader("guidance", CACHE), guidance);
		assertHandles(() -> new EBMDNative3FeatureLoader("native3", CACHE), guidance);
	}
}
