/*
 * Holds a bounding box, an anchor point and a list of styled paths, and draws those paths through
 * a painter under an affine transform. Each path is copied into one pooled geometry, transformed,
 * then filled, stroked, or both.
 */
package com.galrodor.map.geomap.layout.render;

import com.galrodor.map.geomap.geo.AffineData;
import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.geo.DoubleGeometry;
import com.galrodor.map.geomap.geo.DoublePoint;
import com.galrodor.map.geomap.render.Painter;
import com.galrodor.map.geomap.util.resource.ResourceSource;
import com.galrodor.sdf.SdfNode;

import java.util.Vector;

public class LabelLayer
	{
	BoundingBox		bounds = new BoundingBox();
	DoublePoint		point = new DoublePoint();
	
	Vector			entries = new Vector();
	
	public void	init(SdfNode config, ResourceSource context)
		{
		}
	
	public BoundingBox	getBounds()	{	return bounds;	}
	public DoublePoint	getPoint()	{	return point;	}
	
	public void		setBounds(double x, double y, double dx, double dy)
		{
		bounds.x = x;
		bounds.y = y;
		bounds.dx = dx;
		bounds.dy = dy;
		}
	
	public void		setPoint(double x, double y)
		{
		point.x = x;
		point.y = y;
		}
	
	public void		addEntry(StyledPath entry)
		{
		entries.addElement(entry);
		}
	
	public void		draw(Painter iPainter, AffineData iTransform)
		{
		// The transform's scale multiplies each path's stroke width before it goes to the painter.
		// For example, width 2 at scale 1.5 gives 3.
		double			sc = iTransform.getScale();
		
		iPainter.setCentered(1);
		
		DoubleGeometry geo = DoubleGeometry.allocate();

		int				size = entries.size();
		
		for (int i = 0; i < size; i++)
			{
			StyledPath		path = (StyledPath) entries.elementAt(i);
			
			// The single geometry is reused for every path, so each path is copied in again before
			// transforming, because the stroke step converts the geometry to a line.
			geo.copyFrom(path);
			iTransform.transform(geo);
			
			if (path.fill != null)
				{
				iPainter.setLayer(path.fillRule);
				iPainter.setColor(path.fill);
				iPainter.drawGeometry(geo);
				}
			if (path.stroke != null)
				{
				// Conversion comes after any fill, so a path with both is filled as given and then
				// stroked as a line.
				geo.convertToLine();
				
				iPainter.setColor(path.stroke);
				iPainter.setScale(path.strokeWidth * sc);
				
				iPainter.drawGeometry(geo);
				}
			}
			
		// return the geometry to its pool
		geo.recycle();
		}
	}
