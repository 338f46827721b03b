package com.galrodor.map.geomap.layout.street.style;

import com.galrodor.map.geomap.render.Color;

/**
 * Holder of paint values written per feature; colors start null, meaning not set, and strokeAlpha
 * starts at 1.0.
 */
public class PaintParams
{
	public Color					strokeColor			= null;
	public double					strokeAlpha			= 1.0;
	public double					strokeOffset		= 0;
	public Color					haloColor			= null;
	public double					haloWidth			= 0;
	public double					haloOffset			= 0;
	public Color					shadowColor			= null;
	public double					shadowOffsetX		= 0;
	public double					shadowOffsetY		= 0;

	public Color					textColor			= null;	
	public double					textWidth			= 0;
	public double					textHeight			= 0;
	public double					textOffsetX			= 0;
	public double					textOffsetY			= 0;
	public double					textRotation		= 0;
}
