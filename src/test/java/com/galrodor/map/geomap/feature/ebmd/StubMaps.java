package com.galrodor.map.geomap.feature.ebmd;

import static org.junit.Assert.assertEquals;

import com.galrodor.jni.MicroMap.MicroMap;
import com.galrodor.jni.MicroMap.MicroMapLoader;
import com.galrodor.map.geomap.feature.BoundedFeatureFilter;
import com.galrodor.map.geomap.feature.Feature;
import com.galrodor.map.geomap.feature.FeatureDatabase;
import com.galrodor.map.geomap.feature.FeatureIterator2;
import com.galrodor.map.geomap.feature.loader.FeatureLoadBlock;
import com.galrodor.map.geomap.feature.loader.FeatureLoadRequest;
import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.geo.BoundingRegion;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Map files in the format of the native stand-in (stubs/micromap), load blocks built the way the
 * street layers build them, and readers for what the loaders and the stand-in's log hold.
 */
final class StubMaps
{
	/** extent lon 8..20, lat 47..60; records 7, 8, 9 lie in BOX, record 10 outside */
	static final String A = "MICROMAP-STUB 1\n"
		+ "P 7 7212000 Hut 8.5 47.5\n"
		+ "L 8 31011020 Main 8.0,47.0 9.0,47.2\n"
		+ "A 9 4000 Lake 8.2,47.1 8.4,47.1 8.3,47.3\n"
		+ "P 10 7212000 Far 20.0 60.0\n";

	/** extent lon 9.5..10.5, lat 45.5..46.5, inside BOX */
	static final String B = "MICROMAP-STUB 1\n"
		+ "P 7 9000 Peak 10.0 46.0\n"
		+ "L 3 31011020 - 9.5,45.5 10.5,46.5\n";

	/** lon 7.5..11, lat 45..48 */
	static BoundingRegion box()
	{
		return new BoundingRegion(7.5, 45, 3.5, 3);
	}

	static File write(File dir, String name, String text) throws IOException
	{
		File f = new File(dir, name);
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return f;
	}

	/** feature id the stand-in gives record objId of the map loaded as number map */
	static long id(int map, int objId)
	{
		return ((long) map << 32) | objId;
	}

	/** one request per type, as AbstractStreetLayer makes them from its feature filters */
	static FeatureLoadBlock block(BoundingRegion region, double minSize, String... types)
	{
		FeatureLoadRequest[] requests = new FeatureLoadRequest[types.length];
		for (int i = 0; i < types.length; i++)
		{
			BoundedFeatureFilter filter = new BoundedFeatureFilter();
			filter.setPattern("type=" + types[i]);
			FeatureLoadRequest request = new FeatureLoadRequest(filter);
			request.setBoundingBoxes(region);
			request.pixel_per_unit = 1000;
			request.min_bb_width = minSize;
			request.min_bb_height = minSize;
			request.load_shape = true;
			requests[i] = request;
		}
		return new FeatureLoadBlock(requests);
	}

	/** every feature the database's collections hold, by id */
	static Map<Long, Feature> features(FeatureDatabase db)
	{
		Map<Long, Feature> result = new HashMap<>();
		FeatureIterator2 it = db.getFeatures(new BoundedFeatureFilter[] { new BoundedFeatureFilter() });
		for (Feature f; (f = it.next()) != null;)
			result.put(f.id, f);
		return result;
	}

	static void assertBox(double x, double y, double dx, double dy, BoundingBox box)
	{
		assertEquals(x, box.x, 1e-9);
		assertEquals(y, box.y, 1e-9);
		assertEquals(dx, box.dx, 1e-9);
		assertEquals(dy, box.dy, 1e-9);
	}

	/** sends the stand-in's log, with its handle trace, to a new file */
	static File openLog(File dir) throws IOException
	{
		MicroMapLoader.loadLibrary();
		File log = File.createTempFile("MicroMap", ".log", dir);
		MicroMap.logOpen(log.getPath(), MicroMapLoader.LOG_TRACE);
		return log;
	}

	private static final Pattern HANDLE_LINE = Pattern.compile("\\] stub: (new|free) (\\w+) (-?\\d+)$");

	/** "kind handle" of every handle the log shows created (action "new") or freed ("free") */
	static List<String> handles(File log, String action) throws IOException
	{
		List<String> result = new ArrayList<>();
		for (String line : Files.readAllLines(log.toPath(), StandardCharsets.UTF_8))
		{
			Matcher m = HANDLE_LINE.matcher(line);
			if (m.find() && m.group(1).equals(action))
				result.add(m.group(2) + " " + m.group(3));
		}
		return result;
	}
}
