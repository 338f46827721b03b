/*
 * Keeps one statistics entry per feature type in a table keyed by type string. configure copies a
 * load request's precision and minimum box size into its entry, and record adds one loaded
 * feature's counts and geometry flag. toString merges every entry into a "Summary" entry, adds
 * each entry to a SortedVector, and concatenates their describe output against that summary.
 * Entries are created on first use, so calls may come in any order.
 */
package com.galrodor.map.geomap.feature.http;

import com.galrodor.map.geomap.feature.Feature;
import com.galrodor.map.geomap.feature.loader.FeatureLoadRequest;
import com.galrodor.map.geomap.geo.shape.DoubleGeometryMergeShape;
import com.galrodor.map.geomap.geo.shape.DoublePointShape;
import com.galrodor.map.geomap.util.SortedVector;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Statistics object for a feature collection.
 *
 */
class FeatureStatistics
{
	private Hashtable statsByType = null;
	
	/** create a new statistics object. */
	public FeatureStatistics ()
	{
		statsByType = new Hashtable ();
	}

	public void configure (FeatureLoadRequest request)
	{
		// Keyed by type_pattern while record keys by feature.type, so both land in one entry only
		// when the pattern string equals the type exactly.
		LayerStats stats = getStats (request.type_pattern);
		
		stats.ppu = request.precision;
		stats.minWidth = request.min_bb_width;
		stats.minHeight = request.min_bb_height;
	}
	
	/** collect statistics about a loaded feature. */
	public void record (Feature feature, int total, int bytes, int properties, int points)
	{
		LayerStats stats = getStats (feature.type);
		
		stats.features++;

		// geometry flags: 1 = point, 2 = merge shape of type 2, 4 = other shapes
		if (feature.shape instanceof DoublePointShape)
			stats.geometryFlags |= 1;
		else if (((DoubleGeometryMergeShape) feature.shape).getType () == 2)
			stats.geometryFlags |= 2;
		else
			stats.geometryFlags |= 4;

		stats.total += total;
		stats.bytes += bytes;
		stats.properties += properties;
		stats.points += points;
	}

	/** get contents of statistics object as string. */
	public String toString ()
	{
		SortedVector sorted = new SortedVector ();
		
		LayerStats summary = new LayerStats ("Summary");
		
		Enumeration enumeration = statsByType.keys ();
		while (enumeration.hasMoreElements ())
		{
			String type = (String) enumeration.nextElement ();
			LayerStats stats = getStats (type);
			
			// The summary must be complete before the second loop, because every describe call
			// receives it.
			summary.merge (stats);
			
			sorted.add (stats);
		}
		
		String result = "";
		
		for (int i=0; i<sorted.size (); i++)
		{
			LayerStats stats = (LayerStats) sorted.elementAt (i);
			
			result += stats.describe (summary);
		}
		
		return result;
	}

	/**
	 * Creates a missing entry on first lookup; toString only asks for existing keys, so the table
	 * does not grow while it is enumerated.
	 */
	private LayerStats getStats (String type)
	{
		LayerStats stats = (LayerStats) statsByType.get (type);
		if (stats == null)
		{
			stats = new LayerStats (type);
			statsByType.put (type, stats);
		}
		
		return stats;
	}
}
