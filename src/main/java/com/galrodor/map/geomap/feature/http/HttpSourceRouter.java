package com.galrodor.map.geomap.feature.http;

import com.galrodor.map.geomap.feature.filter.FilterChain;
import com.galrodor.map.geomap.sdf.SdfInitializable;
import com.galrodor.map.geomap.util.resource.ResourceSource;
import com.galrodor.sdf.SdfNode;
import com.galrodor.sdf.SdfNodeBase;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * manages a collection of patterns linked to an endpoint. Each entry of the
 * `sources' node maps an endpoint name to a list of patterns, which are loaded
 * into a filter chain.
 * 
 * example config (root is the mosaic node):
 * 
 * { ... <i>other stuff</i> ... sources { <i>endpoint</i> = `<i>pattern</i>' } }
 * 
 * the endpoint named `default' defines the filter chain used when no other
 * endpoint matches the requested name.
 */
public class HttpSourceRouter implements SdfInitializable {
	
	/** maps source names to filter chains */
	Hashtable sourceMap = new Hashtable();
	
	boolean expertMode = false;
	
	/** the default source */
	FilterChain defaultSource = null;

	/** constructs a new router */
	public HttpSourceRouter() {}

	/* (non-Javadoc)
	 * @see com.galrodor.map.geomap.sdf.SdfInitializable#init(com.galrodor.sdf.SdfNode, com.galrodor.map.geomap.util.resource.ResourceSource)
	 */
	public void init(SdfNode node, ResourceSource context) {
		// Read before the loop because every chain loads its patterns with this flag.
		expertMode = node.getBoolean("env.expert", false);
		// Without a sources node, sourceMap stays empty and defaultSource null, so selectSource
		// returns null.
		SdfNode sources = node.getNode("sources", (SdfNodeBase)null);
		if(sources == null)
			return;
		
		for(Enumeration keys = sources.getKeys() ; keys.hasMoreElements() ; ) {
			String endpoint = (String)keys.nextElement();
			Vector urls = sources.getVector(endpoint);
			
			FilterChain filter = new FilterChain();
			filter.loadPatterns(urls, expertMode);

			// The default chain is kept out of sourceMap and is reached only through the fallback
			// in selectSource.
			if(endpoint.equals("default")) {
				defaultSource = filter;
				continue;
			}
			// A repeated endpoint key replaces the earlier chain.
			sourceMap.put(endpoint, filter);
		}
	}
	
	/**
	 * returns the filter chain registered under the given source name, or the
	 * default one if there is none.
	 * @param path the source name
	 * @return the filter
	 */
	FilterChain selectSource(String path) {
		// Hashtable throws NullPointerException for a null key, so path must not be null.
		FilterChain result = (FilterChain)sourceMap.get(path);
		if(result != null)
			return(result);
		return(defaultSource);
	}

}
