package com.galrodor.map.geomap.layout.labeling;

import com.galrodor.map.geomap.util.list.ObjectList;
import com.galrodor.map.geomap.geo.Range;
import com.galrodor.map.geomap.layout.street.transform.MapTransform;
import com.galrodor.map.geomap.render.TextFont;
import com.galrodor.map.geomap.sdf.SdfProperties;
import com.galrodor.sdf.SdfNode;
import com.galrodor.sdf.SdfNodeBase;

import java.util.Enumeration;
import java.util.Vector;

/**
*
* Stores the "best" font for a label
* this heuristic comes from fontList or fontAuto of the SDF
* 
*
*/
public class FontTable
	{
	ObjectList		fontList = new ObjectList();	// may contain subclasses of FontEntry
	
	public FontTable()
		{
		}
	
	public FontTable(SdfNode sdf)
		{
		load(sdf);
		}
	
	/**
	 * Precedence is fontList, then fontAuto, then the single "font" property.
	 */
	private void	load(SdfNode sdf)
		{
		// explicit "fontList"
		Vector			list = sdf.getVector("fontList", (Vector) null);
		
		if (list != null)
			{
			loadFontList(list);
			}
		else
			{
			// generated "fontAuto"
			SdfNode			node = sdf.getNode("fontAuto", (SdfNodeBase) null);
			
			if (node != null)
				{
				loadAutoFonts(node);
				}
			// single default font
			else
				{
				setFont(SdfProperties.getFont(sdf, "font"));
				}
			}
		}
	
	private void	loadFontList(Vector list)
		{
		Enumeration		en = list.elements();
		
		while (en.hasMoreElements())
			{
			SdfNode			node = (SdfNode) en.nextElement();
			
			FontEntry			entry = new FontEntry(this);
			
			entry.load(node);
			
			if (entry.font != null)
				{
				fontList.add(entry);
				}
			else
				{
				// Entries without a font are reported on their node and never added.
				node.fail("no font defined");
				}
			}
		}
	
	/**
	 * Example: minSize 8, maxSize 12, stepSize 2, widthScale 1 gives font 8 for [0,8], 10 for
	 * [8,10] and 12 for [10,MAX]. Neighbouring ranges share an endpoint, and selectFont takes the
	 * first match, so the smaller font wins there.
	 */
	private void	loadAutoFonts(SdfNode sdf)
		{
		int				minSize = sdf.getInt("minSize");
		int				maxSize = sdf.getInt("maxSize");
		int				stepSize = sdf.getInt("stepSize", 1);
		double			widthScale = sdf.getDouble("widthScale", 1.0);
		
		TextFont		baseFont = SdfProperties.getFont(sdf, "font");
		
		// The list stays empty, so selectFont returns null for every size.
		if (minSize > maxSize)
			{
			// fail
			return;
			}
			
		// the fontlist is computed from the values
		if (minSize == maxSize)
			{
			fontList.add(new FontEntry(this, new TextFont(baseFont.getName(), baseFont.getStyle(), minSize)));
			}
		else
			{
			// bottom limit
			TextFont			f0 = new TextFont(baseFont.getName(), baseFont.getStyle(), minSize);
			FontEntry			entry0 = new FontEntry(this, f0);
			
			entry0.setSize(0, minSize / widthScale);
			fontList.add(entry0);
			
			// intermediate fonts
			for (int i = minSize + stepSize; i < maxSize; i += stepSize)
				{
				double				smin = (i - stepSize) / widthScale;
				double				smax = i / widthScale;
				
				TextFont			f = new TextFont(baseFont.getName(), baseFont.getStyle(), i);
				FontEntry			entry = new FontEntry(this, f);
				
				entry.setSize(smin, smax);
				fontList.add(entry);
				}
				
			// apex font
			TextFont			fm = new TextFont(baseFont.getName(), baseFont.getStyle(), maxSize);
			FontEntry			entrym = new FontEntry(this, fm);
		
			entrym.setSize((maxSize - stepSize) / widthScale, Double.MAX_VALUE);
			fontList.add(entrym);
			}
		}
	
	public void		setFont(TextFont font)
		{
		fontList.clear();
		fontList.add(new FontEntry(this, font));
		}
		
	/**
	 * The first entry whose ranges both accept size and scale wins; null is returned if none does.
	 * A null range does not restrict.
	 */
	public TextFont	selectFont(double size, MapTransform transform)
		{
		double					scale = transform.scaleMagnified;
		
		for (int i = 0; i < fontList.size; i++)
			{
			FontEntry			entry = (FontEntry) fontList.elements[i];
			
			Range				r = entry.size;
			
			// valid field	and size out of the define interval: continue
			if (r != null && (size > r.max || size < r.min))
				{
				continue;
				}
			
			// check the pixels-per-unit range
			r = entry.pixelsPerUnit;
			if (r != null && (scale > r.max || scale < r.min))
				{
				continue;
				}
			
			// here, either the interval is not defined,
			// or the label satisfy the criterium of glyph size
			double				sc = transform.magnification;
			if (sc == 1)
				{
				return entry.font;	
				}
			
			// rescale the minimum font
			if (sc != entry.scale)
				{
				entry.scaledFont = new TextFont(entry.font.getName(),
					entry.font.getStyle(), (int)(entry.font.getSize() * sc));
				entry.scale = sc;
				}
			return entry.scaledFont;
			}
		
		return null;
		}
	}
