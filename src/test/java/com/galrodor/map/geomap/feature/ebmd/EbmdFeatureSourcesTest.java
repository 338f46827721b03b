/*
 * Checks that a featureSources entry of type ebmdFile makes FeatureDatabase.init build an EBMD
 * loader. initSource wraps the given keys in a one-source config named maps, parses it and runs
 * init with the Folder resolver, which looks names up below the temporary folder. A file source
 * loads the expected features of file A, and a directory source covers only the .ebmd files in it,
 * judged by its joint extent.
 */
package com.galrodor.map.geomap.feature.ebmd;

import static com.galrodor.map.geomap.feature.ebmd.StubMaps.assertBox;
import static com.galrodor.map.geomap.feature.ebmd.StubMaps.block;
import static com.galrodor.map.geomap.feature.ebmd.StubMaps.box;
import static com.galrodor.map.geomap.feature.ebmd.StubMaps.features;
import static com.galrodor.map.geomap.feature.ebmd.StubMaps.id;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galrodor.map.geomap.feature.FeatureDatabase;
import com.galrodor.map.geomap.feature.loader.FeatureLoader;
import com.galrodor.map.geomap.geo.BoundingBox;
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
import java.util.Arrays;
import java.util.HashSet;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Theme sources: a featureSources entry of type ebmdFile loads stand-in map files through the
 * EBMD loader.
 */
public class EbmdFeatureSourcesTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final FeatureDatabase db = new FeatureDatabase();

	/** resolves names below the temporary folder, as the asset loader does below its root */
	private class Folder implements FileLocator, ResourceSource
	{
		public File locateFile(String name)
		{
			File f = new File(tmp.getRoot(), name);
			return f.exists() ? f : null;
		}

		public InputStream openStream(String name)
		{
			try
			{
				// For a missing name locateFile returns null and the FileInputStream constructor
				// throws NullPointerException, which is caught here so the answer is null like for
				// an unreadable file.
				return new FileInputStream(locateFile(name));
			}
			catch (IOException | NullPointerException e)
			{
				return null;
			}
		}
	}

	@After
	public void disposeLoaders()
	{
		// Removing every loader disposes them and their native handles after each test.
		db.removeAllLoaders();
	}

	private FeatureLoader initSource(String source) throws Exception
	{
		// The given keys, such as file = "a.ebmd", go inside the single source entry.
		String config = "featureSources = { maps = { type = \"ebmdFile\" " + source + " } }\n";
		SdfNode node = new SdfReader().loadStream(new ByteArrayInputStream(config.getBytes(StandardCharsets.UTF_8)), "theme");
		db.init(node, new Folder());
		return db.getLoader("maps");
	}

	@Test
	public void fileSourceLoadsThroughTheEbmdLoader() throws Exception
	{
		StubMaps.write(tmp.getRoot(), "a.ebmd", StubMaps.A);
		FeatureLoader loader = initSource("file = \"a.ebmd\"");
		// ebmdFile sources are built as GuidanceMicroMapLoader.
		assertTrue(loader instanceof GuidanceMicroMapLoader);

		db.loadBlock(block(box(), 0, "7212000", "31011020", "4000"));
		// The single file is file 0, so its point, line and area get the same ids as when file A
		// is loaded directly.
		assertEquals(new HashSet<>(Arrays.asList(id(0, 7), id(0, 8), id(0, 9))), features(db).keySet());
	}

	@Test
	public void directorySourceLoadsEveryEbmdFileInIt() throws Exception
	{
		File dir = tmp.newFolder("maps");
		StubMaps.write(dir, "a.ebmd", StubMaps.A);
		StubMaps.write(dir, "b.ebmd", StubMaps.B);
		// c.txt is a valid map with a point far outside A and B; the extent matches A and B alone,
		// so files without the .ebmd ending are skipped.
		StubMaps.write(dir, "c.txt", "MICROMAP-STUB 1\nP 1 9000 - 100.0 -80.0\n");
		FeatureLoader loader = initSource("directory = \"maps\"");

		BoundingBox extent = new BoundingBox();
		assertTrue(loader.getBoundingBox(extent));
		assertBox(8, 45.5, 12, 14.5, extent);
	}
}
