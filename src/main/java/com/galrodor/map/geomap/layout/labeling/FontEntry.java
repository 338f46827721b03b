package com.galrodor.map.geomap.layout.labeling;

import com.galrodor.map.geomap.geo.Range;
import com.galrodor.map.geomap.render.TextFont;
import com.galrodor.map.geomap.sdf.SdfProperties;
import com.galrodor.sdf.SdfNode;

/**
*
* small struct type class for fonts
* 
*
*/
class FontEntry
	{
	/**
	 * A null size or pixelsPerUnit range puts no limit on that criterion in selectFont.
	 */
	Range							size = null;	// can be null
	Range							pixelsPerUnit = null;	// can be null
	TextFont						font = null;
	
	// scale info
	double						scale = 1.;
	/**
	 * Holds the font rescaled for magnification "scale". It stays null until selectFont first sees
	 * a magnification other than 1.
	 */
	TextFont					scaledFont = null;
	
	final FontTable			owner;
	
	FontEntry(FontTable owner)
		{
		this.owner = owner;
		}
	
	FontEntry(FontTable owner, TextFont font)
		{
		this.owner = owner;
		this.font = font;
		}
	
	void	load(SdfNode node)
		{
		size = SdfProperties.getIntervalOrDefault(node, "size", (Range) null);	// global scale size
		pixelsPerUnit = SdfProperties.getIntervalOrDefault(node, "ppu", (Range) null);	// pixels per unit scale size
		font = SdfProperties.getFont(node, "font");
		}
	
	void setSize(double min, double max)
		{
		size = new Range(min, max);
		}
	}
