/*
 * Yields the features of one collection that pass any of several filters, trying the filters in
 * turn. For each filter it takes the collection's type directory entry for the filter's
 * type_pattern, or the whole id directory when that pattern is null. It then walks that table,
 * testing flags, minimum size, region overlap and exact String property values. Each filter's
 * criteria are copied into fields when its table starts. A feature passing several filters is
 * returned once for each of them.
 */
package com.galrodor.map.geomap.feature;

import com.galrodor.map.geomap.feature.props.PropertyEntry;
import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.geo.BoundingRegion;
import com.galrodor.map.geomap.hashtable.LongHashtable;

import java.util.Enumeration;

class FilteredFeatureIterator implements FeatureIterator2
{
	FeatureCollection collections = null;
	BoundedFeatureFilter[] filters = null;
	PropertyEntry[] propertyPatterns = null;
	int propertyPatternCount = 0;
	int filterIndex = 0;
	BoundingRegion boundingBoxes = null;
	double minWidth = 0, minHeight = 0;
	int flagMask = 0;
	Enumeration current = null;

	BoundingBox scratchBox = new BoundingBox();

	public FilteredFeatureIterator(FeatureCollection collections, BoundedFeatureFilter[] filters)
	{
		this.collections = collections;
		this.filters = filters;
	}
	public Feature next() 
	{
		while(true) // loop through filters
		{
			while(current != null) // loop through features selected by the current filter
			{
				// The end of a table is detected by nextElement returning null; hasMoreElements is
				// not consulted.
				Feature feature = (Feature)current.nextElement();
				if(feature == null) break;

				feature.shape.getBoundingBox(scratchBox);	
				
				// Every bit of flagMask must be set in the feature's flags. For example, mask 101
				// passes flags 111 and rejects 011, and mask 0 passes every feature.
				if((feature.flags & flagMask) != flagMask) continue;
				
				// Rejects only when both sides are below their minimums. For example, with
				// minimums of 5 and 5, a 3 by 10 box passes.
				if(scratchBox.dx < minWidth && scratchBox.dy < minHeight) continue;
				if(boundingBoxes != null) if(!boundingBoxes.intersects(scratchBox)) continue;
				
				if(propertyPatternCount > 0)
				{
					int i;
					for(i = 0; i < propertyPatternCount; i++)
					{
						PropertyEntry pe = propertyPatterns[i];
						Object value = feature.properties.getProperty(pe.key);
						// Each property must be a String exactly equal to the pattern value. The
						// first mismatch leaves i below the count, and the feature is skipped.
						if(value == null || !(value instanceof String)) break;
						if(!pe.value.equals(value)) break;
					}
					if(i < propertyPatternCount) continue;
					return feature;
				}
				else
					return feature;
			}
			current = null;

			if(filterIndex >= filters.length) return null;
			BoundedFeatureFilter bff = filters[filterIndex++];

			LongHashtable featuresById;
			// type_pattern is used as an exact hash key, not as a wildcard.
			if(bff.type_pattern == null)
				featuresById = collections.feature_identity_directory;
			else
				featuresById = (LongHashtable)collections.feature_type_directory.get(bff.type_pattern);
			// A type absent from the directory skips this filter.
			if(featuresById == null) continue;
								
			current = featuresById.elements();
			boundingBoxes = bff.bounding_boxes;
			minWidth = bff.min_bb_width;
			minHeight = bff.min_bb_height;
			flagMask = bff.flag_pattern;
			
			propertyPatterns = bff.property_patterns;
			propertyPatternCount = bff.property_patterns_size;
		}
	}
}
