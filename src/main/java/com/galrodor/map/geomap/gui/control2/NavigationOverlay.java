package com.galrodor.map.geomap.gui.control2;

import com.galrodor.map.geomap.gui.Overlay;
import com.galrodor.map.geomap.layout.street.transform.MapTransform;
import com.galrodor.map.geomap.render.Node;
import com.galrodor.map.geomap.render.Painter;
import com.galrodor.map.geomap.render.ToggleState;

class NavigationOverlay extends Node implements Overlay
{
	NavigationMode mode;
	
	NavigationOverlay(NavigationMode nm)
	{
		mode = nm;
	}
	
	String formatDistance(MapTransform tf, double value)
	{
		double s = tf.getMapScale();
		// A zero scale yields an empty label instead of dividing by zero.
		if(s == 0.0)
			return "";
		
		// Meters are truncated, not rounded. For example, 1999 m shows as "1km".
		int nmeters = (int)(value / s);
		if(nmeters >= 1000)
			return (nmeters / 1000) + "km";
		else return nmeters + "m";
	}
	
	/**
	 * Override the paint() method of the Node class. The paint
	 * method paints an overlay rectangle corresponding to the current
	 * drag (or zoom) rectangular area.
	 */
	public void paint(ToggleState state, Painter painter)
	{
		// In move mode no rectangle or highlight is drawn.
		if(mode.moveWhenDragged)
			return;
		
		// Hilight hit street.
		if(mode.state == NavigationMode.IDLE && mode.highlightedStreet != null)
		{
			painter.setColor(mode.hitColor);
			painter.fillGeometry(mode.highlightedStreet);
		}
		
		// Draw the drag rectangle if drag is in progress and
		// the drag size is large enough, then display the
		// current scale (as distance in the main map area)
		// of the zoom operation.
		if(mode.state != NavigationMode.IDLE && mode.isDragLargeEnough())
		{
			MapTransform transform = mode.getNavigator().getCurrentTransform();

			// The drag rectangle is filled with the specified
			// zoom-in/zoom-out color.
			if(mode.state == NavigationMode.DRAG)
				painter.setColor(mode.dragStart.x < mode.dragEnd.x ? mode.zoomInColor : mode.zoomOutColor);
			else painter.setColor(mode.zoomOutColor);
			double x = Math.min(mode.dragStart.x, mode.dragEnd.x);
			double y = Math.min(mode.dragStart.y, mode.dragEnd.y);
			double w = Math.abs(mode.dragEnd.x - mode.dragStart.x);
			double h = Math.abs(mode.dragEnd.y - mode.dragStart.y);
			painter.fillRect(x, y, w, h);
			
			// Do not display the current scale without a font.
			if(mode.font == null)
				return;
			
			// Display the current scale in the bottom right
			// of the selection area.
			String text = formatDistance(transform, Math.max(w, h)); 
			painter.setFont(mode.font);
			
			double descent = painter.getDescent();
			double ascent = painter.getAscent();
			double width = painter.stringWidth(text);
			
			// The label goes 2 pixels inside the bottom-right corner of the rectangle.
			x += w - width - 2;
			y += h - descent - ascent - 2;
			painter.drawOval(x, y, width + 2, descent + ascent + 2);
			if(mode.state == NavigationMode.DRAG && mode.dragStart.x < mode.dragEnd.x)
				painter.setColor(mode.zoomInTextColor);
			else 
				painter.setColor(mode.zoomOutTextColor);

			painter.drawText(text, x + 1, y + ascent + 1);
		}
	}
}
