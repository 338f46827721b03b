package com.galrodor.map.geomap.gui.control2;

import com.galrodor.map.geomap.sdf.SdfProperties;
import com.galrodor.map.geomap.util.resource.ResourceSource;
import com.galrodor.map.geomap.geo.Angle;
import com.galrodor.map.geomap.geo.DoubleGeometry;
import com.galrodor.map.geomap.geo.DoublePoint;
import com.galrodor.map.geomap.gui.MapMouseEvent;
import com.galrodor.map.geomap.layout.street.transform.MapTransform;
import com.galrodor.map.geomap.render.Color;
import com.galrodor.map.geomap.render.TextFont;
import com.galrodor.sdf.SdfNode;

/**
 * A mouse mode used to display the coordinates of the point under the
 * mouse cursor. If a line is started by clicking on the map, the
 * pop-up will display the length of the line up to the current
 * cursor location.
 *  
 * <table border="1">
 *	<caption>Configuration options</caption>
 *	<tr>
 *		<td><span class="tparam">class</span></td>
 *		<td><code>com.galrodor.map.geomap.gui.control2.PositionDisplayMouseMode</code></td>
 *	</tr>
 * </table>
 * 
 * <table border="1">
 * <caption>Parameters for nodes of class <span class="tparam">com.galrodor.map.geomap.gui.control2.PositionDisplayMouseMode</span></caption>
 *	<tr>
 *		<td><span class="metro">color: Color</span></td>
 *		<td><span class="ro">getColorOrDefault(node,"color", Color.BLACK)</span></td>
 *		<td> Border and line color for the coordinates display pop-up and the distance display. </td>
 *	</tr>
 *	<tr>
 *		<td><span class="metro">textColor: Color</span></td>
 *		<td><span class="ro">getColorOrDefault(node,"textColor", Color.WHITE)</span></td>
 *		<td> Text color for the coordinates display pop-up and the distance display. </td>
 *	</tr>
 *	<tr>
 *		<td><span class="metro">font: Font</span></td>
 *		<td><span class="ro">getFontOrDefault(node,"font", null)</span></td>
 *		<td> Font for the location display pop-up and distance text. Without a font, nothing is displayed. </td>
 *	</tr>
 * </table>
 */

public class PositionDisplayMouseMode extends MouseMode
{
	/**
	 * These are clicked points in map coordinates, with the accumulated length in meters.
	 */
	DoubleGeometry line;
	double lineLength;
	
	/** The current mouse cursor location. */
	DoublePoint cursorPoint;
	
	/** The color of the text in the pop-up window. */
	Color textColor;
	
	/** The color of the line and of the pop-up border. */
	Color lineColor;
	
	/** The font used to draw the coordinate text in the pop-up. */
	TextFont font;

	/** The current max width of the coordinate labels. */
	double coordLabelWidth;

	/** The current max width of the distance labels. */
	double distLabelWidth;
	
	private PositionDisplayPainter overlay;
	
	/**
	 * Create this coordinates mouse mode.
	 */
	public PositionDisplayMouseMode()
	{
		line = new DoubleGeometry();
		lineLength = 0.0;
		
		cursorPoint = new DoublePoint();
		textColor = null;
		lineColor = null;
		font = null;
		coordLabelWidth = 0.0;
		distLabelWidth = 0.0;
		
		overlay = new PositionDisplayPainter(this);
	}
	
	public void init(SdfNode node, ResourceSource rc)
	{
		super.init(node, rc);
		
		lineColor = SdfProperties.getColorOrDefault(node, "color", Color.BLACK);
		textColor = SdfProperties.getColorOrDefault(node, "textColor", Color.WHITE);
		font = SdfProperties.getFontOrDefault(node, "font", (TextFont) null);
	}
	
	public void release()
	{
		// super.release calls setActive(false), which synchronizes on the overlay. The overlay
		// must still be set at that point, so it is cleared only afterwards.
		super.release();
		overlay = null;
	}

	protected void clearLine()
	{
		line.clear();
		lineLength = 0.0;
	}
	
	public boolean handleEvent(MapMouseEvent event)
	{
		// Put a point of the polyline at the event position. 
		if(event.type == 1 && event.button == 0)
		{
			MapTransform transform = getNavigator().getCurrentTransform();
			DoublePoint point = new DoublePoint(event.x, event.y);
			
			if(!transform.isValidRegionPoint(point))
				return false;
			
			// pos is the size before the point is added, so pos - 1 is the current last point.
			int pos = line.size;
			if(line.size == 0)
				line.newLine(point.x, point.y);
			else
			{
				// The angular distance times the mean Earth radius in meters gives meters. For
				// example, 0.001 radians is about 6371 m.
				lineLength += 6.371009E06 * Angle.distance(line.x[pos-1], line.y[pos-1], point.x, point.y);
				line.addLinearCurve(point.x, point.y);
			}
		
			getComponent().resetListeners();
		}
		 
		// Release polyline to start a new one.
		if(event.type == 1 && event.button == 1)
		{
			clearLine();
			getComponent().resetListeners();
		}
		
		// On a mouse move event, update the location of the current
		// cursor.
		else if(event.type == 0)
		{
			cursorPoint.x = event.x;
			cursorPoint.y = event.y;
			getComponent().resetListeners();
		}
		
		// The controller ignores this return value.
		return true;
	}
	
	public void setActive(boolean active)
	{
		super.setActive(active);
				
		if(active)
		{
			// The cursor starts at the controller's last known mouse position, so the pop-up
			// appears in place before any move event arrives.
			cursorPoint.x = getMouseX();
			cursorPoint.y = getMouseY();
			// Adding and removing the overlay are serialized on the overlay object.
			synchronized(overlay)
			{
				getComponent().addOverlay(overlay);
			}
		}
		else
		{
			// Reset the line when the pop-up is hidden.
			clearLine();
			
			synchronized(overlay)
			{
				if(isAttached())
					getComponent().removeOverlay(overlay);
			}
		}
	}
}
