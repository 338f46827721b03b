package com.galrodor.map.geomap.layout.street.symbol;

import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.geo.DoubleGeometry;
import com.galrodor.map.geomap.render.Color;
import com.galrodor.map.geomap.render.Painter;
import com.galrodor.map.geomap.render.Raster;
import com.galrodor.map.geomap.sdf.SdfProperties;
import com.galrodor.map.geomap.util.Disposable;
import com.galrodor.map.geomap.util.resource.ResourceLoader;
import com.galrodor.map.geomap.util.resource.ResourceSource;
import com.galrodor.sdf.SdfNode;

/**
 * An image at its own size, or a filled square or circle whose side or diameter is the scale.
 * The anchor fractions place the point within the symbol, (0.5, 0.5) being its center.
 * <p>Keys of the "symbol" node: <b>type</b> circle draws a circle, otherwise a square;
 * <b>file</b> image loaded through the resource loader, which replaces the shape;
 * <b>fillColor</b> (default black, "no" for none).
 */
public class SymbolPainterClassic extends Symbol
{
	protected Raster			image		= null;
	protected boolean			circle		= false;
	protected Color				fillColor	= Color.BLACK;
	protected float				anchorX		= 0.5f;
	protected float				anchorY		= 0.5f;
	protected DoubleGeometry	shape		= new DoubleGeometry();
	
	public SymbolPainterClassic()
	{
	}
	
	public SymbolPainterClassic(Raster image)
	{
		this.image = image;
	}
	
	public void init(SdfNode node, ResourceSource resources)
	{
		String file = node.getString("file", (String)null);
		// The source must be a ResourceLoader, as for image tooltips.
		if(file != null)
			image = ((ResourceLoader)resources).getResource(file);
		
		circle = "circle".equals(node.getString("type", (String)null));
		fillColor = SdfProperties.getColorOrDefault(node, "fillColor", Color.BLACK);
	}
	
	public void setAnchor(float fx, float fy)
	{
		anchorX = fx;
		anchorY = fy;
	}
	
	public void draw(Painter painter, double x, double y, double scale, double offset)
	{
		if(image != null)
		{
			// An image still loading is skipped; prepare asks for a repaint once it is loaded.
			if(image.isValid())
				painter.drawRaster(image, x - anchorX * image.getWidth(), y - anchorY * image.getHeight());
			return;
		}
		
		double x0 = x - anchorX * scale;
		double y0 = y - anchorY * scale;
		shape.clear();
		if(circle)
		{
			// Four cubic quarter arcs; k is the tangent length 4/3*(sqrt(2)-1) of a unit quarter.
			double r = scale / 2;
			double cx = x0 + r;
			double cy = y0 + r;
			double k = 0.5522847498 * r;
			shape.newArea(cx + r, cy);
			shape.addCubicCurve(cx + r, cy + k, cx + k, cy + r, cx, cy + r);
			shape.addCubicCurve(cx - k, cy + r, cx - r, cy + k, cx - r, cy);
			shape.addCubicCurve(cx - r, cy - k, cx - k, cy - r, cx, cy - r);
			shape.addCubicCurve(cx + k, cy - r, cx + r, cy - k, cx + r, cy);
		}
		else
		{
			shape.newArea(x0, y0);
			shape.addLinearCurve(x0 + scale, y0);
			shape.addLinearCurve(x0 + scale, y0 + scale);
			shape.addLinearCurve(x0, y0 + scale);
		}
		
		// drawGeometry fills an area.
		if(fillColor != null)
		{
			painter.setColor(fillColor);
			painter.drawGeometry(shape);
		}
	}
	
	public void getBounds(double x, double y, double scale, double offset, BoundingBox out)
	{
		double w = scale;
		double h = scale;
		if(image != null)
		{
			w = image.getWidth();
			h = image.getHeight();
		}
		out.x = x - anchorX * w;
		out.y = y - anchorY * h;
		out.dx = w;
		out.dy = h;
	}
	
	@Override
	public void prepare(Disposable d)
	{
		// The raster releases d once it is loaded.
		if(image != null)
			image.draw(d);
	}
}
