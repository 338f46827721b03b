package com.galrodor.android.droyd.map;

/**
 * Styling information for line map layers.
 * The line style can be completely set with the parameters of this class.
 */
public class LineLayerStyle extends LayerStyle
{
	/** Fill color. */
	public Color fillColor = null;
	
	/** Border color. */
	public Color borderColor = null;
	
	/** Line width. */
	public float width = 1;
	
	/** Border width, used when a border color is set. */
	public float borderWidth = 0;
	
	/** Dash length. */
	public float dashLength = 0;
}
