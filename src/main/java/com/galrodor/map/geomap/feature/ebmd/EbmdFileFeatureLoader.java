/*
 * Turns an SDF config into a list of absolute .ebmd paths and hands them to a subclass. init reads
 * a single 'file' entry and a 'files' list, and resolves each against an optional 'directory'
 * through the FileLocator. Only when none of them resolves does it scan that directory, keeping
 * .ebmd files whose names pass the include and exclude wildcard patterns. The collected paths go
 * to the abstract loadFiles in one array, and compressShapes is read from the config after that.
 */
package com.galrodor.map.geomap.feature.ebmd;

import com.galrodor.debug.Log2;
import com.galrodor.map.geomap.util.resource.FileLocator;
import com.galrodor.map.geomap.util.resource.ResourceSource;
import com.galrodor.map.geomap.feature.loader.WorkerThreadFeatureLoader;
import com.galrodor.sdf.SdfNode;
import com.galrodor.sdf.util.WildcardPattern;

import java.io.File;
import java.io.IOException;
import java.util.Vector;

public abstract class EbmdFileFeatureLoader extends WorkerThreadFeatureLoader 
{
	public EbmdFileFeatureLoader()
	{}
	
	protected SdfNode config = null;
	protected ResourceSource loadContext = null;
	protected Vector pathList = null;
	
	public EbmdFileFeatureLoader(final String name)
	{
		super(name);
		exportEnabled = true;
	}
	
	public void init(final SdfNode config, final ResourceSource ctx)
	throws IOException
	{
		super.init(config, ctx);

		this.config = config.copy();
		this.loadContext = ctx;
		// The cast is unchecked, so ctx must be a FileLocator or init throws ClassCastException.
		final FileLocator locator = (FileLocator) ctx;
	
		
		final String dirName = this.config.getString("directory", null);
		
		final Vector paths = new Vector(); 
		String finfo = this.config.getString("file", null);
		if (finfo != null)
		{
			final String filePath = resolvePath(locator, dirName, finfo);
			if (filePath != null)
				paths.addElement(filePath);
		}
		
		Vector files = this.config.getVector("files", null);
		if (files != null)
		{
			for (int i = 0; i < files.size(); ++i)
			{
				// Each element of 'files' must be a String or the cast fails; null elements are
				// skipped.
				finfo = (String) files.elementAt(i);
				if (finfo != null)
				{
					final String filePath = resolvePath(locator, dirName, finfo);
					if (filePath != null)
						paths.addElement(filePath);
				}
			}
		}
		
		final String incs = config.getString("include", null);
		final String excs = config.getString("exclude", null);
		
		final WildcardPattern include = incs != null 
			? new WildcardPattern(incs)
			: null;
		final WildcardPattern exclude = excs != null 
			? new WildcardPattern(excs)
			: null;
		
		// The scan is only a fallback. For example, if 'files' lists two names that both fail to
		// resolve, paths stays empty and the directory is still scanned.
		if (paths.size() == 0 && dirName != null)
		{
			final File dir = locator.locateFile(dirName);
			if (dir == null)
				Log2.error("directory '"+dirName+"' does not exist!");
			else
			{
				final File[] fileList = dir.listFiles();
				// File.listFiles returns null when the path is not a readable directory, so that
				// case adds nothing instead of throwing.
				if (fileList != null)
				{
					for (int i = 0; i < fileList.length; ++i)
					{
						final File f = fileList[i];
						final String ap = f.getAbsolutePath();
						
						// The suffix test runs on the absolute path and is case-sensitive, so
						// 'a.EBMD' is skipped; the wildcard patterns see only the bare file name.
						if (!ap.endsWith(".ebmd"))
							continue;
						
						if (include != null && ! include.matches(f.getName()))
							continue;
						if (exclude != null && exclude.matches(f.getName()))
							continue;
						
						paths.addElement(ap);
					}
				}
			}
		}

		final int n = paths.size();
		// With no paths, loadFiles is not called at all, so it never receives an empty array.
		if (n > 0)
		{
			final String[] pathArray = new String[n];
			for (int i = 0; i < n; ++i)
				pathArray[i] = (String) paths.elementAt(i);
				
			loadFiles(pathArray);
		}
			

		// This runs after loadFiles, so loadFiles still sees the earlier compressShapes value,
		// which is false on a fresh object.
		compressShapes = config.getBoolean("compressShapes", false);
		exportEnabled = true;
	}

	boolean compressShapes = false;
	
	public void dispose()
	{
		if (config != null)
		{
			config = null;
		}
		
		super.dispose();

	}
	
	protected abstract void loadFiles(String[] paths);
	
	/**
	 * Prefixes dirName and the platform separator when dirName is given, then asks the locator for
	 * the file. For example, 'maps' and 'x.ebmd' look up 'maps/x.ebmd' on Unix. On a miss it logs
	 * a warning and returns null, which both callers skip.
	 */
	private String resolvePath(final FileLocator locator, final String dirName, final String finfo)
	{
		String filePath = finfo;
		if (dirName != null)
			filePath = dirName + File.separatorChar + filePath;
		
		final File file = locator.locateFile(filePath);
		if (file == null)
		{
			Log2.warning("could not find file '"+filePath+"'");
			return null;
		}
		
		filePath = file.getAbsolutePath();
		Log2.info("load MicroMap file '"+filePath+"'");
		
		return filePath;
	}
	
	
}
