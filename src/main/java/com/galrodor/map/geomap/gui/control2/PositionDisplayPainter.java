package com.galrodor.map.geomap.gui.control2;

import com.galrodor.map.geomap.geo.Angle;
import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.geo.DoubleGeometry;
import com.galrodor.map.geomap.geo.DoublePoint;
import com.galrodor.map.geomap.geo.MercatorMath;
import com.galrodor.map.geomap.gui.Overlay;
import com.galrodor.map.geomap.layout.street.transform.MapTransform;
import com.galrodor.map.geomap.render.Node;
import com.galrodor.map.geomap.render.Painter;
import com.galrodor.map.geomap.render.ToggleState;

class PositionDisplayPainter extends Node implements Overlay
{
	PositionDisplayMouseMode mouseMode;

	PositionDisplayPainter(PositionDisplayMouseMode mm)
	{
		mouseMode = mm;
	}
	
	public void dispose()
	{
		mouseMode = null;
	}
	
	/**
	 * Find the correct horizontal and vertical position for the rectangle
	 * (x, y, w, h) in the given bounding box. It is assumed that w and h are
	 * smaller than the associated bounding box dimension.
	 * 
	 * @param x the horizontal coordinate of the pop-up of width w.
	 * @param y the vertical coordinate of the pop-up of height h.
	 * @param w the width of the pop-up.
	 * @param h the height of the pop-up.
	 * @param bounds the bounding box in which (x, y, w, h) should be.
	 * 
	 * @return the new location for the rectangle, which makes sure it is
	 * 		inside the bounding box.
	 */
	protected DoublePoint clampToBox(double x, double y, double w, double h, BoundingBox bounds)
	{
		// The right and bottom edges are clamped first, so a pop-up larger than the box ends up
		// aligned left and top. For example, with box x 0, dx 100, x 90 and w 30, x becomes 70.
		if(x + w > bounds.x + bounds.dx)
			x = bounds.x + bounds.dx - w;
		if(y + h > bounds.y + bounds.dy)
			y = bounds.y + bounds.dy - h;
		if(x < bounds.x)
			x = bounds.x;
		if(y < bounds.y)
			y = bounds.y;
		
		return new DoublePoint(x, y);
	}
	
	protected String formatCoordinate(double value)
	{
		// Round value at 1e-7 of a degree, and remove all superfluous
		// decimal digits after this point.
		value = MercatorMath.round(value * 1e7) / 1e7;
		
		// Non-negative values get a leading space, so they line up with negative values that start
		// with a minus sign.
		return (value >= 0) ? " " + value : Double.toString(value);
	}

	protected String formatDistance(double meters)
	{
		// Lengths under 1000 m show in meters with two decimals. Otherwise they show in km with
		// two decimals, so 1234 m gives 1.23km.
		if(meters < 1000) 
			return Double.toString(MercatorMath.round(meters * 100.0) / 100.0) + "m";
		return Double.toString(MercatorMath.round(meters/10) / 100.0) + "km";
	}
	
	protected void drawCoordinates(ToggleState state, Painter painter)
	{
		MapTransform transform = mouseMode.getNavigator().getCurrentTransform();

		// Do not draw coordinates if no font set.
		if(mouseMode.font == null)
			return;
		
		// Do not draw coordinates outside the region limits.
		DoublePoint p = new DoublePoint(mouseMode.cursorPoint);
		if(!transform.isValidRegionPoint(p))
			return;
		
		String px = formatCoordinate(p.x);
		String py = formatCoordinate(p.y);
		final double margin = 4;
		painter.setFont(mouseMode.font);
		
		// Compute pop-up dimensions and position.
		double descent = painter.getDescent(); 
		double ascent = painter.getAscent();
		
		// Grow coordinate label width as needed.
		double coordLabelWidth = Math.max(
			Math.max(painter.stringWidth(px), painter.stringWidth(py)) + margin, 
			mouseMode.coordLabelWidth
		);
		mouseMode.coordLabelWidth = coordLabelWidth;
		
		double w = coordLabelWidth;
		// The height holds two text lines plus margins.
		double h = 2 * descent + 2 * ascent + 2 * margin - 2;
		
		// Draw pop-up boundary.
		painter.setColor(mouseMode.lineColor);
		BoundingBox bb = painter.getBounds();
		// The pop-up sits above the cursor and is then clamped into the painter bounds.
		p = clampToBox(mouseMode.cursorPoint.x, mouseMode.cursorPoint.y - h, w, h, bb);
		painter.drawOval(p.x, p.y, w, h);
		
		// Draw coordinates.
		painter.setColor(mouseMode.textColor);
		painter.drawText(px, p.x + margin / 2, p.y + 2 + ascent);
		painter.drawText(py, p.x + margin / 2, p.y + 4 + 2 * ascent + descent);
	}

	/**
	 * Draw the line being created up to the current mouse location, a
	 * circle around its last point through the mouse location, and the
	 * length of the line.
	 */
	protected void drawDistance(ToggleState state, Painter painter)
	{
		MapTransform transform = mouseMode.getNavigator().getCurrentTransform();

		// Do not draw coordinates if no font set.
		if(mouseMode.font == null)
			return;

		// Draw the current pre-existing line.
		int pos = mouseMode.line.size - 1;
		double x1 = mouseMode.line.x[pos];
		double y1 = mouseMode.line.y[pos];
		DoublePoint p = new DoublePoint(mouseMode.cursorPoint);
		if(!transform.isValidRegionPoint(p))
			return;

		// The pooled geometries are taken after the last early return, so every path recycles
		// them.
		DoubleGeometry line = DoubleGeometry.allocate();
		DoubleGeometry projection = DoubleGeometry.allocate();
		// Angular distance from the last point to the cursor.
		double d = Angle.distance(x1, y1, p.x, p.y);
		// The label is the committed length plus the segment from the last point to the cursor.
		String distLabel = formatDistance(6.371009E06 * d + mouseMode.lineLength);

		// Main transformation for the line.
		painter.setColor(mouseMode.lineColor);
		painter.setScale(1.0);
		line.copyFrom(mouseMode.line);
		line.addLinearCurve(p.x, p.y);
		transform.projectGeometry(line, projection);
		painter.drawGeometry(projection);

		// Draw the outer circle around the last point of the line
		// at distance d.
		Angle.destination(x1, y1, 0.0, d, p);
		line.newLine(p.x, p.y);
		for(int a=5 ; a<=360 ; a+=5)
		{
			Angle.destination(x1, y1, a, d, p);
			line.addLinearCurve(p.x, p.y);
		}
		transform.projectGeometry(line, projection);
		painter.drawGeometry(projection);
		
		painter.setFont(mouseMode.font);

		// Compute pop-up dimensions and position.
		double descent = painter.getDescent(); 
		double ascent = painter.getAscent();
		final double margin = 4;
		
		// Grow distance label width as needed.
		double distLabelWidth = Math.max(painter.stringWidth(distLabel) + margin, mouseMode.distLabelWidth);
		mouseMode.distLabelWidth = distLabelWidth;
		
		double w = distLabelWidth;
		double h = descent + ascent + 2 * margin - 2;
		
		// Draw pop-up boundary.
		painter.setColor(mouseMode.lineColor);
		BoundingBox bb = painter.getBounds();
		p = clampToBox(mouseMode.cursorPoint.x, mouseMode.cursorPoint.y - h, w, h, bb);
		painter.drawOval(p.x, p.y, w, h);
		
		// Draw distance.
		double px = p.x + margin / 2;
		double py = p.y + 2 + ascent;
		painter.setColor(mouseMode.textColor);
		painter.drawText(distLabel, px, py);
		
		projection.recycle();
		line.recycle();
	}
	
	/**
	 * Override the paint() method of the Node class.
	 */
	public void paint(ToggleState state, Painter painter)
	{
		// As soon as the line has a point, the distance display replaces the coordinates.
		if(mouseMode.line.size > 0)
			drawDistance(state, painter);
		else
			drawCoordinates(state, painter);
	}

}
