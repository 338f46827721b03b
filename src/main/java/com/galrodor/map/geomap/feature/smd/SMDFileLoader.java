/*
 * Builds the loader's parts from SMD files named in the configuration. init resolves the files,
 * filters them by name patterns and loads each one through loadFile. loadFile opens a
 * random-access reader, wraps it in a feature source and passes that to loadPart. A file already
 * held by a part is skipped with a warning. Each new collection gets the default edit filters.
 */
package com.galrodor.map.geomap.feature.smd;

import com.galrodor.debug.Log2;
import com.galrodor.map.geomap.util.resource.FileLocator;
import com.galrodor.map.geomap.util.resource.ResourceSource;
import com.galrodor.map.geomap.util.io.ByteReader;
import com.galrodor.map.geomap.util.io.RandomAccessFileReader;
import com.galrodor.map.geomap.util.list.ObjectList;
import com.galrodor.map.geomap.feature.BoundedFeatureFilter;
import com.galrodor.map.geomap.feature.FeatureCollection;
import com.galrodor.map.geomap.feature.filter.FilterChain;
import com.galrodor.sdf.SdfNode;
import com.galrodor.sdf.util.WildcardPattern;

import java.io.File;
import java.io.IOException;
import java.util.Vector;

public class SMDFileLoader extends SMDFeatureLoader {

	public SMDFileLoader() {
	}

	public SMDFileLoader(String name) {
		super(name);
	}

	@Override
	protected FeatureCollection createCollection(String name) {
		FeatureCollection features = super.createCollection(name);
		features.setEditGrants(FilterChain.defaultFilters);
		return features;
	}

	File[] files = null;

	@Override
	public void init(SdfNode config, ResourceSource source) throws IOException {
		super.init(config, source);
		FileLocator locator = (FileLocator)source;
		// When a directory is given, the file and files entries are resolved inside it; otherwise
		// the locator resolves each name.
		String directoryName = config.getString("directory", (String)null);
		File directory = (directoryName != null) ? locator.locateFile(directoryName) : (File)null;
		ObjectList shapeFiles = new ObjectList();

		String fileName = config.getString("file", (String)null);
		if (fileName != null) {
			File file = (directory != null) ? new File(directory, fileName) : locator.locateFile(fileName);
			if (file == null) {
				config.fail("smd file '" + fileName + "' not found");
			}
			shapeFiles.add(file);
		}
		Vector fileNames = config.getVector("files", null);
		if (fileNames != null) {
			for (int fi = 0; fi < fileNames.size(); fi++) {
				fileName = (String)fileNames.elementAt(fi);
				File file = (directory != null) ? new File(directory, fileName) : locator.locateFile(fileName);
				if (file == null) {
					config.fail("smd file '" + fileName + "' not found");
				}
				shapeFiles.add(file);
			}
		}
		// The directory is scanned only when neither file nor files is configured, so an empty
		// files list still skips the scan.
		if ((fileName == null) && (fileNames == null)) {
			if (directoryName == null) {
				config.fail("no smd file or smd directory specified");
			}
			if (directory == null) {
				config.fail("smd file directory '" + directoryName + "' not found");
			}
			collectFiles(directory, shapeFiles, config.getBoolean("recursive", false));
		}

		// Include keeps only the matching names, and exclude then removes the matching ones; a
		// missing pattern leaves the list unchanged.
		filterFiles(shapeFiles, config.getString("include", (String)null), false);
		filterFiles(shapeFiles, config.getString("exclude", (String)null), true);

		// This forces the shared collection for every file, whatever the editable setting chose in
		// super.init.
		setUseOriginal(true);
		for (int fi = 0; fi < shapeFiles.size; fi++) {
			File file = (File)shapeFiles.elements[fi];
			Log2.info("loader " + name + ": add map file " + file.getAbsolutePath());
			loadFile(file, true);
		}
	}

	protected void filterFiles(ObjectList fileList, String patternString, boolean exclude) {
		if (patternString == null) {
			return;
		}
		WildcardPattern pattern = new WildcardPattern(patternString);
		for (int fi = 0; fi < fileList.size; fi++) {
			// A file is removed when its match result equals exclude, so include drops non-matches
			// and exclude drops matches. fi-- revisits the slot that the next file shifts into.
			if (pattern.matches(((File)fileList.elements[fi]).getName()) == exclude) {
				fileList.removeAt(fi--);
			}
		}
	}

	protected void collectFiles(File directory, ObjectList list, boolean recursive) {
		File[] files = directory.listFiles();
		// listFiles returns null for a non-directory or on an I/O error.
		if (files == null) {
			throw new IllegalStateException("smd file directory '" + directory.getPath() + "' is not a readable directory");
		}
		for (int fi = 0; fi < files.length; fi++) {
			File file = files[fi];
			if (file.isDirectory()) {
				if (recursive) {
					collectFiles(file, list, recursive);
				}
			}
			else if (file.getName().endsWith(".smd")) {
				list.add(file);
			}
		}
	}

	public boolean isLoaded(File file) {
		for (int pi = 0; pi < parts.size; pi++) {
			ByteReader source = ((SmdFeatureSource)parts.elements[pi]).getSource();
			// Only parts read through a RandomAccessFileReader can match, and they are compared
			// with File.equals on the path.
			if (source instanceof RandomAccessFileReader) {
				if (file.equals(((RandomAccessFileReader)source).getFile())) {
					return true;
				}
			}
		}
		return false;
	}

	public void loadFile(File file, boolean silent) throws IOException {
		// A duplicate file only produces a warning, never an error.
		if (isLoaded(file)) {
			Log2.warning("smd file " + file + " already loaded");
			return;
		}
		RandomAccessFileReader source = null;
		try {
			source = new RandomAccessFileReader(file);
			SmdFeatureSource smd = new SmdFeatureSource(file.getCanonicalPath(), source);
			if (useOriginal) {
				// This is passed the number of parts already loaded, which is the position this
				// part will take in parts.
				smd.setMaxPrecision(parts.size);
			}
			loadPart(smd);
		}
		catch (Exception ex) {
			// On any failure the reader is closed, with close errors ignored. Silent loading then
			// logs the error; otherwise it is rethrown.
			if (source != null) {
				try {
					source.close();
				}
				catch (Exception closeEx) {
				}
			}
			if (silent) {
				Log2.error("Could not load smd file " + file.getPath(), ex);
			}
			else {
				throw ex;
			}
		}
	}

	@Override
	public void clearUpTo(BoundedFeatureFilter[] filters) {
		// Only delegates, so the reindexing in SMDFeatureLoader applies unchanged.
		super.clearUpTo(filters);
	}
}
