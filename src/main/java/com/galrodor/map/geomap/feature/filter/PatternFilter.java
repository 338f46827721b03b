/*
 * Wraps a FeaturePattern read from the config's 'pattern' string; matches tests a feature and sets
 * flag 1 on it when it matches.
 */
package com.galrodor.map.geomap.feature.filter;

import com.galrodor.map.geomap.feature.Feature;
import com.galrodor.map.geomap.feature.FeaturePattern;
import com.galrodor.map.geomap.util.resource.ResourceSource;
import com.galrodor.map.geomap.sdf.SdfInitializable;
import com.galrodor.sdf.SdfNode;

public class PatternFilter implements SdfInitializable
{
	FeaturePattern matcher = null;
	
	public void init(SdfNode config, ResourceSource ctx)
	{
		// ctx is not read here. init must run before matches, since matcher starts as null.
		matcher = new FeaturePattern(config.getString("pattern"));
	}
	
	public boolean matches(Feature f)
	{
		// A miss leaves the feature's flags untouched.
		if (!matcher . matches(f))
			return false;
		// flag 1 marks a matched feature
		f.flags |= 1;
		return true;
	}
}
