package com.galrodor.android.droyd.map;

/**
 * Base class for color/style information of layer features.
 *
 * @see com.galrodor.map.geomap.layout.street.style.LineStyle
 * @see com.galrodor.android.droyd.map.DroydMapComponent
 */

public class LayerStyle
{
	/** true if labels shall be shown. */
	public boolean labelEnabled = false;
	
	/** the text color for labels. */
	public Color labelTextColor = null;
	
	/** the halo color for labels. */
	public Color labelHaloColor = null;
	
	/** the font size for labels. */
	public float labelFontSize = 10f;	
}
