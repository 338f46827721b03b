package com.galrodor.android.droyd.map;

/**
 * Styling information for area map layers.
 */
public class AreaLayerStyle extends LayerStyle
{
	/** Fill color. */
	public Color fillColor = null;
	
	/** Border color. */
	public Color borderColor = null;
	
	/** Border width. */
	public float borderWidth = 0;
}
