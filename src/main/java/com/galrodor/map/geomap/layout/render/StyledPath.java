package com.galrodor.map.geomap.layout.render;

import com.galrodor.map.geomap.geo.DoubleGeometry;
import com.galrodor.map.geomap.render.Color;

/**
 * A path geometry with its stroke width, fill rule, stroke color and fill color.
 **/
public class StyledPath extends DoubleGeometry {
	/**
	 * Given in the same units as the geometry; transformShape rescales it with the shape.
	 */
	public double strokeWidth = 1.0;
	// 0 = even-odd, 1 = non-zero
	public int fillRule = 0;
	/**
	 * Null when the style says none or sets no colour.
	 */
	public Color stroke = null;
	public Color fill = null;
}
