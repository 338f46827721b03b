package com.galrodor.android.droyd.map;

/**
 * A color for layer styles; each component from 0 to 255, alpha 255 is opaque.
 */
public class Color
{
	public int red;
	public int green;
	public int blue;
	public int alpha = 255;
	
	public Color()
	{
	}
	
	public Color(int red, int green, int blue, int alpha)
	{
		this.red = red;
		this.green = green;
		this.blue = blue;
		this.alpha = alpha;
	}
}
