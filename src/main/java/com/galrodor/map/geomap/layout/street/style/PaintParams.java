package com.galrodor.map.geomap.layout.street.style;

import com.galrodor.map.geomap.render.Color;

/**
 * Holder of paint values written per feature; colors start null, meaning not set, and strokeWidth
 * starts at 1.0.
 */
public class PaintParams
{
	public Color					strokeColor			= null;
	public double					strokeWidth			= 1.0;
	public double					strokeDash			= 0;
	public Color					borderColor			= null;
	public double					borderWidth			= 0;
	public double					borderDash			= 0;
	public Color					centerColor			= null;
	public double					centerWidth			= 0;
	public double					centerDash			= 0;

	public Color					arrowColor			= null;	
	public double					arrowWidth			= 0;
	public double					arrowLength			= 0;
	public double					arrowSpacing		= 0;
	public double					arrowShaftLength	= 0;
	public double					arrowShaftWidth		= 0;
}
