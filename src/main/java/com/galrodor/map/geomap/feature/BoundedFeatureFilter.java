/*
 * Extends the pattern match of FeaturePattern with a geometric test: a feature must also reach a
 * minimum bounding-box width and height and, when a region is set, overlap it. setBoundingBoxes
 * keeps its own region object and passes each new region to its setTo rather than storing the
 * caller's reference, and copyFrom duplicates another filter through that same path.
 */
package com.galrodor.map.geomap.feature;

import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.geo.BoundingRegion;

public class BoundedFeatureFilter extends FeaturePattern
{
	/**
	 * Holds the region object dropped by a null setBoundingBoxes, so a later non-null call reuses
	 * it instead of allocating a new one.
	 */
	protected BoundingRegion lastBoundingBoxes = null;

	public BoundingRegion bounding_boxes = null;
	public double min_bb_width = 0;
	public double min_bb_height = 0;
	/**
	 * Copied by copyFrom and printed by toString, but not read by matches.
	 */
	public double pixel_per_unit = Double.MAX_VALUE;
	public double precision = Double.MAX_VALUE;

	/**
	 * Reused by matches for each feature's box, so no box is allocated per call.
	 */
	protected BoundingBox scratchBox = new BoundingBox();

	public BoundedFeatureFilter()
	{
	}
	public BoundedFeatureFilter(BoundedFeatureFilter other)
	{
		copyFrom(other);
	}
	public void copyFrom(BoundedFeatureFilter other)
	{
		super.copyFrom(other);

		setBoundingBoxes(other.bounding_boxes);
		min_bb_width = other.min_bb_width;
		min_bb_height = other.min_bb_height;
		pixel_per_unit = other.pixel_per_unit;
		precision = other.precision;
	}

	public void setBoundingBoxes(BoundingRegion bb)
	{
		// Null clears the filter's region, so matches no longer tests overlap.
		if(bb == null)
		{
			lastBoundingBoxes = bounding_boxes;
			bounding_boxes = null;
		}
		else
		{
			if(bounding_boxes == null)
			{
				if(lastBoundingBoxes != null)
					bounding_boxes = lastBoundingBoxes;
				else
					bounding_boxes = new BoundingRegion();
			}

			bounding_boxes.setTo(bb);
		}
	}

	/**
	 * Check for a feature against this filter.
	 * (Pattern will be matched, minimum size and bounding boxes will be checked)
	 * 
	 * @return true if the feature matches
	 */
	@Override
	public boolean matches(Feature feature)
	{
		if(!super.matches(feature)) return false;

		feature.shape.getBoundingBox(scratchBox);

		// Rejected if either side is too small. For example, min_bb_width 10 with dx 8 fails. With
		// the default minimums of 0, any non-negative size passes.
		if(min_bb_width > scratchBox.dx) return false;
		if(min_bb_height > scratchBox.dy) return false;

		if(bounding_boxes != null)
			if(!bounding_boxes.intersects(scratchBox)) return false;

		return true;
	}
	@Override
	public String toString()
	{
		String ret = super.toString();
		if(bounding_boxes == null)
			ret = ret + "boundingbox = null" + "\n";
		else
			ret = ret + "boundingbox = " + bounding_boxes + "\n";
		ret = ret + "ppu = " + pixel_per_unit + "\n";
		ret = ret + "precision = " + precision + "\n";
		ret = ret + "min_bb_width = " + min_bb_width + "\n";
		ret = ret + "min_bb_height = " + min_bb_height + "\n";
		return ret;
	}
}
