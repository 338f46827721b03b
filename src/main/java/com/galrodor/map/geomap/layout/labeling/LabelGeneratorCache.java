/*
 * Builds label generators on demand, by name, from a stored configuration node and caches them in
 * a hashtable. init must run before getGenerator: it empties the cache and keeps a copy of the
 * node along with its resource context. Until then, getGenerator logs an error and returns null.
 */
package com.galrodor.map.geomap.layout.labeling;

import com.galrodor.debug.Log2;
import com.galrodor.map.geomap.util.resource.ResourceSource;
import com.galrodor.map.geomap.gui.PluginRegistry;
import com.galrodor.map.geomap.sdf.SdfInitializable;
import com.galrodor.map.geomap.sdf.SdfProperties;
import com.galrodor.sdf.SdfNode;

import java.util.Enumeration;
import java.util.Hashtable;

/**
* This class caches all LabelGenerator configured from file
* 
*/
public class LabelGeneratorCache implements SdfInitializable
	{
	Hashtable	generators = new Hashtable();
	
	SdfNode			config = null;
	ResourceSource	context = null;
	
	public LabelGeneratorCache()
		{
		}
	
	/**
	 * Clearing the cache first means generators built from an earlier configuration are not handed
	 * out after a new init.
	 */
	public void		init(SdfNode config, ResourceSource context)
		{
		// refresh the generators
		generators.clear();
		
		this.config = config.copy();
		this.context = context;
		}
		
	public void		release()
		{
		clear();
		
		if (config != null)
			{
			// propagate to all generators
			Enumeration			en = config.getKeys();
			while (en.hasMoreElements())
				{
				String			s = (String) en.nextElement();
				
				LabelGenerator		gen = (LabelGenerator) generators.get(s);
				
				if (gen != null)
					{
					gen.dispose();
					}
				}
			
			// Dropping the node makes later getGenerator calls fail until init runs again.
			config = null;
			}
		}
	
	public void		clear()
		{
		generators.clear();
		}
	
	public LabelGenerator	getGenerator(String name)
		{
		if (config == null)
			{
			Log2.error("no label generators defined");
			return null;
			}
				
		try
			{
			// look if generator exists
			Object				g = generators.get(name);
			if (g != null)
				{
				return (LabelGenerator) g;
				}
			
			// On a cache miss, the generator is built from the property of that name in the stored
			// node and resolved through the plugin registry. Any exception is printed and null is
			// returned without caching anything, so the next call tries again.
			LabelGenerator		created = (LabelGenerator) SdfProperties.createInstanceFromProperty(config, name, context, LabelGenerator.class, PluginRegistry.labelGenerators);
			generators.put(name, created);
			
			return created;
			}
		catch (Exception e)
			{
			e.printStackTrace();
			}
		
		return null;
		}
	
	public void		dispose() {}
	}
