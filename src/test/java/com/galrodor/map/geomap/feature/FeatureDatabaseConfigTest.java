/*
 * Drives FeatureDatabase.init with featureSources texts parsed from SDF and checks which loaders
 * result and which features they load. SMD files are written below a temporary folder, and the
 * inner Resources class resolves names there for both streams and files. loadAll asks every loader
 * for the whole 0..100 box, then query collects "name:type:id" strings, sorted so hash order never
 * matters; names cuts them down to names only. The db is disposed after each test.
 */
package com.galrodor.map.geomap.feature;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.galrodor.map.geomap.feature.loader.FeatureLoadBlock;
import com.galrodor.map.geomap.feature.loader.FeatureLoadRequest;
import com.galrodor.map.geomap.feature.loader.FeatureLoader;
import com.galrodor.map.geomap.feature.smd.SMDFileLoader;
import com.galrodor.map.geomap.feature.smd.SmdFileWriter;
import com.galrodor.map.geomap.geo.BoundingRegion;
import com.galrodor.map.geomap.util.resource.FileLocator;
import com.galrodor.map.geomap.util.resource.ResourceSource;
import com.galrodor.sdf.SdfNode;
import com.galrodor.sdf.parser.SdfReader;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * FeatureDatabase.init with a featureSources config: SMD loaders by type (PluginRegistry) and by
 * class, reading the file, files and directory keys.
 */
public class FeatureDatabaseConfigTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * JUnit builds a new instance per test, so each test starts from an empty database.
	 */
	FeatureDatabase db = new FeatureDatabase();

	/** Resources and files below the temporary folder, as the app's resource provider gives them. */
	class Resources implements ResourceSource, FileLocator
	{
		public InputStream openStream(String name)
		{
			try
			{
				// A missing file throws FileNotFoundException, an IOException, so a missing name
				// yields null instead of an exception.
				return new FileInputStream(new File(tmp.getRoot(), name));
			}
			catch (IOException ex)
			{
				return null;
			}
		}

		public File locateFile(String name)
		{
			File file = new File(tmp.getRoot(), name);
			// Null for a missing name, the same answer openStream gives.
			return file.exists() ? file : null;
		}
	}

	@After
	public void dispose()
	{
		db.dispose2();
	}

	@Test
	public void featureSourcesCreateSmdLoadersByTypeAndClassFromFileFilesAndDirectory() throws Exception
	{
		SmdFileWriter.Record road = smd("roads.smd", "road", "High Street");
		SmdFileWriter.Record a = smd("a.smd", "poi", "Town Hall");
		SmdFileWriter.Record b = smd("b.smd", "poi", "Station");
		SmdFileWriter.Record forest = smd("land/forest.smd", "forest", "Woods");
		// notes.txt holds valid SMD content but lacks the .smd ending, and lake.smd lies one level
		// down, so the non-recursive land source must skip both.
		smd("land/notes.txt", "forest", "not a map file");
		smd("land/sub/lake.smd", "water", "not recursive");

		db.init(config(
			"featureSources = {\n"
			+ "  roads = { type = \"smdFile\" file = \"roads.smd\" }\n"
			+ "  pois = { class = \"com.galrodor.map.geomap.feature.smd.SMDFileLoader\" files = [ \"a.smd\" \"b.smd\" ] }\n"
			+ "  land = { type = \"smdFile\" directory = \"land\" }\n"
			+ "}\n"), new Resources());

		// Giving type "smdFile" and giving the SMDFileLoader class name both must produce the same
		// loader class.
		for (String name : new String[] { "roads", "pois", "land" })
			assertEquals(name, SMDFileLoader.class, db.getLoader(name).getClass());
		// the second file of a loader is its part 1: the part index times 0xFFFFFFFF is added to its ids
		assertEquals("[High Street:road:" + road.offset + ", Station:poi:" + (b.offset + 0xFFFFFFFFL)
			+ ", Town Hall:poi:" + a.offset + ", Woods:forest:" + forest.offset + "]", loadAll());
	}

	@Test
	public void directoryIsSearchedRecursivelyWhenAskedFilteredByIncludeAndExcludeAndHoldsTheFile() throws Exception
	{
		smd("maps/city.smd", "road", "City");
		smd("maps/sub/county.smd", "road", "County");
		smd("maps/sub/old-county.smd", "road", "Old County");
		smd("maps/village.smd", "road", "Village");
		smd("maps/extra/harbour.smd", "poi", "Harbour");

		// include "*county*" keeps county.smd and old-county.smd, exclude "old-*" then drops
		// old-county.smd; city, village and harbour fail the include, so this source yields only
		// County.
		db.init(config(
			"featureSources = {\n"
			+ "  maps = { type = \"smdFile\" directory = \"maps\" recursive = \"true\" include = \"*county*\" exclude = \"old-*\" }\n"
			+ "  harbour = { type = \"smdFile\" directory = \"maps/extra\" file = \"harbour.smd\" }\n"
			+ "}\n"), new Resources());

		assertEquals("[County, Harbour]", names(loadAll()));
	}

	@Test
	public void sourcesThatFailAreSkippedAndAFileThatFailsInAListIsLeftOut() throws Exception
	{
		SmdFileWriter.Record good = smd("good.smd", "poi", "Good");
		// bad.smd differs from the good files only in its version, which is what makes it fail to
		// load.
		SmdFileWriter bad = new SmdFileWriter().version("9.9").bounds(0, 0, 100, 100);
		bad.point("poi", 5, 5, "name", "Bad");
		bad.write(tmp.newFile("bad.smd"));

		db.init(config(
			"featureSources = {\n"
			+ "  missing = { type = \"smdFile\" file = \"nope.smd\" }\n"
			+ "  nothing = { type = \"smdFile\" }\n"
			+ "  unknown = { type = \"noSuchLoader\" file = \"good.smd\" }\n"
			+ "  list = { type = \"smdFile\" files = [ \"bad.smd\" \"good.smd\" ] }\n"
			+ "}\n"), new Resources());

		// A missing file, no file key at all and an unknown type each leave that name without a
		// loader, and init goes on to the next source.
		assertNull(db.getLoader("missing"));
		assertNull(db.getLoader("nothing"));
		assertNull(db.getLoader("unknown"));
		// bad.smd added no part, so good.smd is part 0
		assertEquals("[Good:poi:" + good.offset + "]", loadAll());
	}

	@Test
	public void initAgainKeepsLoadersOfUnchangedSourcesAndDisposesTheOthers() throws Exception
	{
		smd("a.smd", "poi", "A");
		smd("b.smd", "poi", "B");
		smd("c.smd", "poi", "C");
		db.init(config("featureSources = { a = { type = \"smdFile\" file = \"a.smd\" } b = { type = \"smdFile\" file = \"b.smd\" } }"),
			new Resources());
		assertEquals("[A, B]", names(loadAll()));
		FeatureLoader a = db.getLoader("a");

		// Same a entry, b gone and c new, so a must survive unchanged, b be disposed and c be
		// created.
		db.init(config("featureSources = { a = { type = \"smdFile\" file = \"a.smd\" } c = { type = \"smdFile\" file = \"c.smd\" } }"),
			new Resources());

		assertSame(a, db.getLoader("a"));
		assertNull(db.getLoader("b"));
		// a's features stay loaded; b's collection went with its loader
		assertEquals("[A]", names(query()));
		assertEquals("[A, C]", names(loadAll()));
	}

	/*--------------------------------------------------------------- helpers --*/

	/** An SMD file (or any file) with one point of this type and name; returns its record. */
	SmdFileWriter.Record smd(String path, String type, String name) throws IOException
	{
		File file = new File(tmp.getRoot(), path);
		// Creates any parent folders for paths such as land/sub/lake.smd; the result is ignored
		// since the folder may already exist.
		file.getParentFile().mkdirs();
		SmdFileWriter smd = new SmdFileWriter().bounds(0, 0, 100, 100);
		// The record's offset is what ends up as the feature id in part 0 of a loader.
		SmdFileWriter.Record record = smd.point(type, 10, 20, "name", name);
		smd.write(file);
		return record;
	}

	static SdfNode config(String text) throws Exception
	{
		// The text is turned into ISO-8859-1 bytes and parsed with "map.cfg" as its source name.
		return new SdfReader().loadStream(new ByteArrayInputStream(text.getBytes(StandardCharsets.ISO_8859_1)), "map.cfg");
	}

	/** Loads every type in the file bounds and lists "name:type:id" of all features, sorted. */
	String loadAll()
	{
		FeatureLoadRequest request = new FeatureLoadRequest();
		request.setBoundingBoxes(new BoundingRegion(0, 0, 100, 100));
		// Shapes are requested as well, so loading covers the full feature and not only its
		// properties.
		request.load_shape = true;
		db.loadBlock(new FeatureLoadBlock(request));
		return query().toString();
	}

	List<String> query()
	{
		BoundedFeatureFilter all = new BoundedFeatureFilter();
		all.setBoundingBoxes(new BoundingRegion(0, 0, 100, 100));
		List<String> found = new ArrayList<String>();
		FeatureIterator2 it = db.getFeatures(new BoundedFeatureFilter[] { all });
		Feature feature;
		// The iterator signals its end by returning null.
		while ((feature = it.next()) != null)
			found.add(feature.properties.getProperty("name") + ":" + feature.type + ":" + feature.id);
		Collections.sort(found);
		return found;
	}

	static String names(Object features)
	{
		// Removes each ":..." run up to the next comma or bracket, so "[A:poi:5, C:poi:9]" becomes
		// "[A, C]".
		return features.toString().replaceAll(":[^,\\]]*", "");
	}
}
