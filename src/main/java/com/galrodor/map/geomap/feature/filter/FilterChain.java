package com.galrodor.map.geomap.feature.filter;

import com.galrodor.map.geomap.feature.Feature;
import com.galrodor.map.geomap.feature.FeaturePattern;
import com.galrodor.sdf.SdfNode;

import java.util.Vector;

/**
 * Filter list where each element must be a PatternFilter; applyFilters does not check the enabled
 * flag.
 */
public class FilterChain extends Vector
{
	public FilterChain()
	{
		super();
	}
	
	/**
	 * Shared by every caller and not final, so changing it affects every user of the default
	 * chain.
	 */
	public static FilterChain defaultFilters = null;
	
	static
	{
		final PatternFilter nullFilter = new PatternFilter();
		
		// default chain: a single filter with an empty pattern
		nullFilter.matcher = new FeaturePattern("");
		
		defaultFilters = new FilterChain();
		defaultFilters.enabled = true;
		defaultFilters.addElement(nullFilter);
	}
	
	boolean enabled = false;
	
	public void loadPatterns(final Vector patternNodes, final boolean isEnabled)
	{
		// Filters are appended and never cleared, so repeated calls accumulate them; an empty
		// vector only sets the flag.
		enabled = isEnabled;
		
		for (int i = 0; i < patternNodes.size(); ++i)
		{
			final SdfNode fsNode = (SdfNode) patternNodes.elementAt(i);
			final PatternFilter filter = new PatternFilter();
			filter.init(fsNode, null);
			addElement(filter);
		}
	}

	/**
	 * Clears flag 1 on the feature, then lets the filters loaded from
	 * the SDF config mark it, stopping at the first filter that matches.
	 */
	public void applyFilters(final Feature feature)
	{
		// Cleared first so a feature that no filter matches ends without flag 1, even if an
		// earlier pass set it.
		feature.removeFlags(1);
		
		final int count = size();
		for (int i = 0; i < count; ++i)
		{
			// Any element that is not a PatternFilter makes this cast throw.
			final PatternFilter matcher = (PatternFilter) elementAt(i);
			
			// stop after first match
			if (matcher.matches(feature))
				return;
		}
	}
}
