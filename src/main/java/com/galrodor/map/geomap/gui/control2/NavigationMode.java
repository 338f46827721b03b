package com.galrodor.map.geomap.gui.control2;

import com.galrodor.map.geomap.sdf.SdfProperties;
import com.galrodor.map.geomap.util.resource.ResourceSource;
import com.galrodor.map.geomap.geo.DoublePoint;
import com.galrodor.map.geomap.gui.MapEvent;
import com.galrodor.map.geomap.gui.MapMouseEvent;
import com.galrodor.map.geomap.layout.street.LabelledArea;
import com.galrodor.map.geomap.layout.street.transform.MapTransform;
import com.galrodor.map.geomap.render.Color;
import com.galrodor.map.geomap.render.TextFont;
import com.galrodor.sdf.SdfNode;

/**
 * An interactive map navigation mode.
 * 
 * <p>
 * Dragging with the first button draws a rectangle: dragged to the right it zooms into the
 * rectangle, dragged to the left it fits the map to the rectangle. A click without a large
 * enough drag centers the map on the clicked point. Dragging with the second button draws
 * a rectangle that the map is fitted to. Pinch gestures scale the map, and two further buttons
 * zoom in and out at the event position.
 * 
 * <p>
 * When {@link #setMoveWhenDragged(boolean)} is enabled, dragging with the first button moves
 * the map instead of drawing a rectangle.
 *  
 * <table border="1">
 *	<caption>Configuration options</caption>
 *	<tr>
 *		<td><span class="tparam">class</span></td>
 *		<td><code>com.galrodor.map.geomap.gui.control2.NavigationMode</code></td>
 *	</tr>
 * </table>
 * 
 * <table border="1">
 * <caption>Parameters for nodes of class <span class="tparam">com.galrodor.map.geomap.gui.control2.NavigationMode</span></caption>
 *	<tr>
 *		<td><span class="metro">hitColor: Color</span></td>
 *		<td><span class="ro">getColorOrDefault(node,"hitColor", Color.BLUE)</span></td>
 *		<td> Fill color for the area under the cursor that a click would hit. </td>
 *	</tr>
 *	<tr>
 *		<td><span class="metro">zoomInColor: Color</span></td>
 *		<td><span class="ro">getColor(node,"zoomInColor")</span></td>
 *		<td> Rectangle fill color for zooming into the map. </td>
 *	</tr>
 *	<tr>
 *		<td><span class="metro">zoomInTextColor: Color</span></td>
 *		<td><span class="ro">getColor(node,"zoomInTextColor")</span></td>
 *		<td> Color for the text representing the current scale when zoom in is selected. Only read if <b>withLabel</b> is true.</td>
 *	</tr>
 *	<tr>
 *		<td><span class="metro">zoomOutColor: Color</span></td>
 *		<td><span class="ro">getColor(node,"zoomOutColor")</span></td>
 *		<td> Rectangle fill color for zooming out from the map. </td>
 *	</tr>
 *	<tr>
 *		<td><span class="metro">zoomOutTextColor: Color</span></td>
 *		<td><span class="ro">getColor(node,"zoomOutTextColor")</span></td>
 *		<td> Color for the text representing the current scale when zoom out is selected. Only read if <b>withLabel</b> is true.</td>
 *	</tr>
 *	<tr>
 *		<td><span class="metro">withLabel: boolean</span></td>
 *		<td><span class="ro">getBoolean("withLabel", true)</span></td>
 *		<td> Specify whether the text colors and the font for the scale level are read. </td>
 *	</tr>
 *	<tr>
 *		<td><span class="metro">font: Font</span></td>
 *		<td><span class="ro">getFontOrDefault(node,"font", null)</span></td>
 *		<td> Font for the current scale level text (see <b>withLabel</b>). Without a font, no text is displayed.</td>
 *	</tr>
 *	<tr>
 *		<td><span class="metro">moveWhenDragged: boolean</span></td>
 *		<td><span class="ro">getBoolean("moveWhenDragged", false)</span></td>
 *		<td> Specify whether the map should move when the mouse is dragged with the first mouse button. </td>
 *	</tr>
 *	<tr>
 *		<td><span class="metro">minZoomRectSize: int</span></td>
 *		<td><span class="ro">getInt("minZoomRectSize", 20)</span></td>
 *		<td> Length and width of the minimum drag rectangle before zoom is triggered. Under this threshold, a simple click centers the map on this point.</td>
 *	</tr>
 *	<tr>
 *		<td><span class="metro">dragTolerance: int</span></td>
 *		<td><span class="ro">getInt("dragTolerance", 20)</span></td>
 *		<td> The number of pixels one must move the mouse before the drag gesture is accepted. If the mouse is dragged
 * 		less than this number of pixels, then it is considered as a single click. </td>
 *	</tr>
 * </table>
 */

public class NavigationMode extends MouseMode
{
	/*
	 * Overlay painting the behaviour of the navigation mode (zoom/drag outline, hit area...).
	 */
	NavigationOverlay overlay;
	
	/** The point where the drag interaction was started. */
	DoublePoint dragStart;

	/** The point where the cursor initially was when a map drag was started. */
	DoublePoint lastPoint;
	
	/** The last known position of the drag end point. */
	DoublePoint dragEnd;
	
	/** A spare DoublePoint object to avoid creating intermediary points. */
	DoublePoint scratchPoint;
	
	/** The center point of the pinch gesture. */
	private DoublePoint pivot;

	/** A copy of the pinch center handed to the component when the gesture starts. */
	private DoublePoint pivotTarget;
	
	/** The initial spread between the two fingers used to pinch on the map. */
	private double initialSpread;

	/** The map size in units when the pinch gesture was started. */
	private double initialScale;
	
	/** The current navigation state */
	static final int IDLE = 0;
	/**
	 * Only equality is ever tested on these values, so their order means nothing. DOUBLE_CLICK is
	 * the state of a second-button press, which ends in fitting the map to the rectangle on
	 * release.
	 */
	static final int DRAG = 1;
	static final int DOUBLE_CLICK = 2;
	static final int MOVING = 4;
	static final int PINCHING = 3;
	int state;
	
	/** 
	 * The color to use to hit the area below the mouse pointer when a click
	 * would select this area.
	 */
    Color hitColor;
    
    /** The fill color for the zoom in query rectangle. */
    Color zoomInColor; 
    
    /** The text color for the zoom in query rectangle. */
    Color zoomInTextColor;
    
    /** The fill color for the zoom out query rectangle. */
    Color zoomOutColor; 
    
    /** The text color for the zoom out query rectangle. */
    Color zoomOutTextColor;
    
    /** The font for the scale. */
    TextFont font;

    /** The currently highlighted area under the cursor. */
    LabelledArea highlightedStreet;
    
    /** Flag set when the map has been moved. If this is true, then the user is not trying to zoom in a map section. */
    boolean moved;
    
    /** Flag for the behaviour of the button drag move operation. */
    boolean moveWhenDragged;

    /** The number of pixel of mouse movement before a user drag gesture is recognized. */
    int dragTolerance;
    
    /** The number of pixel below which a drag rectangle will be ignored. */
    int minZoomRectSize;
	
	/** The press event kept until the drag tolerance is exceeded. */
	MapMouseEvent pressEvent = null;
    
	/**
	 * Create a new navigation mode.
	 */
	public NavigationMode()
	{
		// The overlay is created once and reused. setActive adds it to the component and removes
		// it again.
		overlay = new NavigationOverlay(this);
		dragStart = new DoublePoint();
		dragEnd = new DoublePoint();
		scratchPoint = new DoublePoint();
		pivot = new DoublePoint();
		pivotTarget = new DoublePoint();
		state = IDLE;
		
		hitColor = Color.BLUE;
		zoomInColor = Color.RED;
		zoomInTextColor = Color.WHITE;
		zoomOutColor = Color.RED;
		zoomOutTextColor = Color.WHITE;
		font = null;
		
		highlightedStreet = null;
		moved = false;
		moveWhenDragged = false;
		// These match the defaults read in init, so a mode that is never initialized behaves like
		// one with an empty configuration.
		dragTolerance = 20;
		minZoomRectSize = 20;
	}

	/**
	 * Initialize this mouse mode with the given properties.
	 */
	public void init(SdfNode node, ResourceSource rc)
	{
		super.init(node, rc);
		
		hitColor = SdfProperties.getColorOrDefault(node, "hitColor", Color.BLUE);
		zoomInColor = SdfProperties.getColor(node, "zoomInColor");
		zoomOutColor = SdfProperties.getColor(node, "zoomOutColor");
		// When withLabel is false, the text colors and font keep their earlier values. With the
		// constructor's null font, no scale text is drawn.
		boolean withLabel = node.getBoolean("withLabel", true); 
		if(withLabel) {
			zoomInTextColor = SdfProperties.getColor(node, "zoomInTextColor");
			zoomOutTextColor = SdfProperties.getColor(node, "zoomOutTextColor");
			font = SdfProperties.getFontOrDefault(node, "font", (TextFont)null);
		}
		
		// This also resets the state, so a drag that is in progress when the mode is reconfigured
		// is dropped.
		setMoveWhenDragged(node.getBoolean("moveWhenDragged", false));
		minZoomRectSize = node.getInt("minZoomRectSize", 20);
		dragTolerance = node.getInt("dragTolerance", 20);
	}
	
	/**
	 * Define how this mouse mode should react when the map is
	 * dragged using the first mouse button. 
	 * 
	 * If <code>true</code>, then the map moves while dragged.
	 * 
	 * If <code>false</code>, then the map does not move when dragged.
	 * A rectangle is displayed while the mouse drag is in progress,
	 * and the map is zoomed or centered when the button is released.
	 */
	public void setMoveWhenDragged(boolean value)
	{
		// The state is reset before the flag flips, so a gesture started under one drag behaviour
		// is never finished under the other.
		resetState();
		moveWhenDragged = value;
	}

	public void setController(MouseModeController controller)
	{
		super.setController(controller);
	}
	
	public void setActive(boolean active)
	{
		super.setActive(active);
		
		// The overlay is only added or removed while a component is attached.
		if(active == isActive() && isAttached())
		{
			if(active)
				getComponent().addOverlay(overlay);
			else
			{
				resetState();
				
				getComponent().removeOverlay(overlay);
			}
		}
	}
	
	private void beginMove(MapMouseEvent event)
	{
		if(moveWhenDragged)
		{
			getNavigator().endInteraction();
				
			// lastPoint is allocated once and reused. It becomes null when the press lies outside
			// the valid region, and then updateDrag ignores the rest of this gesture.
			if(lastPoint == null)
				lastPoint = new DoublePoint();
			lastPoint.x = event.x;
			lastPoint.y = event.y;

			if(!getComponent().getLayout().getTransformation().isValidRegionPoint(lastPoint))
				lastPoint = null;

		}
		else 
			getComponent().resetListeners();
	}

	private void updateDrag(MapMouseEvent event)
	{
		if(moveWhenDragged)
		{
			if(lastPoint != null)
				getNavigator().setViewport(lastPoint.x, lastPoint.y, event.x, event.y);
		}
		else
		{
			dragEnd.x = event.x;
			dragEnd.y = event.y;
			getComponent().resetListeners();

			// moved stays true once the rectangle has been large enough. Shrinking it again
			// afterwards neither zooms nor recenters on release.
			if(isDragLargeEnough())
				moved = true;
		}
	}
	
	/**
	 * Reset the state of the mouse mode. Any drag or interaction
	 * is stopped.
	 */
	private void resetState()
	{
		// Only DRAG and DOUBLE_CLICK draw a rectangle in the overlay, so only they need the
		// listeners reset.
		if((state == DRAG || state == DOUBLE_CLICK) && isAttached())
			getComponent().resetListeners();
		// A pinch suspended navigation and animation. Whether it ends by release or is cut off,
		// they are restored here and the current transform is applied.
		if(state == PINCHING)
		{
			getNavigator().setSuspended(false);
			getNavigator().setTransform(getNavigator().getCurrentTransform());
			getNavigator().setAnimated(true);
		}
		highlightedStreet = null;
		state = IDLE;
	}
	
	public boolean handleEvent(MapMouseEvent event)
	{
		// Type 1 is a press, type 2 a release and type 0 a move. Any other type is ignored.
		if(event.type == 1)
			onButton(event);
		else if(event.type == 2)
			onRelease(event);
		else if(event.type == 0)
			onMove(event);
		
		return false;
	}
	
	public void onButton(MapMouseEvent event)
	{
		// First button drag gesture.
		if(event.button == 0)
		{
			// A highlighted area is hit on release instead.
			if(highlightedStreet != null)
			{
			}
			else if(state == IDLE) // Start of drag gesture.
			{
				if(moveWhenDragged)
					state = MOVING;
				else state = DRAG;
				
				// The press is kept, and onMove only starts the gesture once the pointer leaves
				// the drag tolerance. Until then the press can still end as a click.
				pressEvent = event;
				dragStart.x = event.x;
				dragStart.y = event.y;
				moved = false;
				// dragEnd equals dragStart, so isDragLargeEnough is false and nothing is drawn
				// before the first move.
				dragEnd.setTo(dragStart);
			}
			else if(state == DOUBLE_CLICK)
				resetState();
		}
		else if(event.button == 1)
		{
			// A highlighted area is hit on release instead.
			if(highlightedStreet != null)
			{
			}
			else if(state == IDLE) // Start of drag gesture.
			{
				// Not available while map drag mode is active.
				if(!moveWhenDragged)
				{
					state = DOUBLE_CLICK;
					pressEvent = event;
					dragStart.x = event.x;
					dragStart.y = event.y;
					dragEnd.setTo(dragStart);
				}
			}
			else if(state == DRAG) // End of drag gesture.
				resetState();
		}
		else if(event.button == 3)
		{
			// Button 3 carries two touch points: (x, y) for one finger and (x2, y2) for the other.
			double x1 = event.x;
			double y1 = event.y;
			double x2 = event.x2;
			double y2 = event.y2;

			// The pinch center is the midpoint. For example, fingers at (100, 200) and (300, 400)
			// give (200, 300).
			pivot.x = (x1 + x2) / 2;
			pivot.y = (y1 + y2) / 2;
			pivotTarget.x = pivot.x;
			pivotTarget.y = pivot.y;
			
			// pivotTarget is the copy handed to dragPoint, so pivot keeps the screen midpoint
			// whatever dragPoint does to its argument. The pinch only starts if dragPoint returns
			// true.
			if(getComponent().dragPoint(pivotTarget))
			{
				// Compute spread between fingers.
				initialSpread = Math.sqrt((x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1));
				initialScale = getNavigator().getCurrentTransform().getSizeInUnits();

				// resetState sets IDLE and clears any drag rectangle, so PINCHING must be assigned
				// after it.
				resetState();

				// Disable all animation during pinch gesture.
				getNavigator().setAnimated(false);
				getNavigator().setSuspended(true);			
				
				state = PINCHING;
			}
		}
		
		// Zoom out at the event position.
		else if(event.button == 4)
		{
			// The zoom buttons cancel any gesture in progress before zooming.
			resetState();
			
			getNavigator().zoomOutAt(event.x, event.y);
		}
		
		// Zoom in at the event position.
		else if(event.button == 5)
		{
			resetState();
			
			getNavigator().zoomInAt(event.x, event.y);
		}
		// Other gestures cancel interaction.
		else
		{
			resetState();
		}
	}
	
	/**
	 * Both sides must strictly exceed the minimum. With 20, a 21 x 21 drag counts, but a 20 x 300
	 * drag does not.
	 */
	public boolean isDragLargeEnough()
	{
		double width = Math.abs(dragEnd.x - dragStart.x);
		double height = Math.abs(dragEnd.y - dragStart.y);
		return (width > minZoomRectSize && height > minZoomRectSize);
	}
	
	public void onRelease(MapMouseEvent event)
	{
		// A press over a highlighted area leaves the state IDLE. The first-button release then
		// fires a MapEvent for that area instead of ending a gesture.
		if(highlightedStreet != null && event.button == 0)
		{
			MapEvent mapEvent = new MapEvent(1, highlightedStreet);
			getComponent().fireEvent(mapEvent);
		}
		else if(state != IDLE)
		{
			// Store previous state and reset to idle.
			int previousState = state;
			// previousState is saved because resetState sets IDLE. The rectangle stops being drawn
			// before the navigator acts.
			resetState();
			
			// Taking the release position covers a release that was not preceded by a move event.
			dragEnd.x = event.x;
			dragEnd.y = event.y;
			double width = 0.0, height = 0.0;		
			
			// End of zoom-in or zoom-out command.
			if(previousState == DRAG)
			{
				width = Math.abs(dragEnd.x - dragStart.x);
				height = Math.abs(dragEnd.y - dragStart.y);
				if(isDragLargeEnough())
				{
					// Zoom-in
					if(dragStart.x < dragEnd.x)
						// Center on selected rectangle.
						getNavigator().fitRect(Math.min(dragStart.x, dragEnd.x), Math.min(dragStart.y, dragEnd.y), width, height);
					
					// Zoom out
					else
						// Center on selected rectangle.
						getNavigator().fitRectFill(Math.min(dragStart.x, dragEnd.x), Math.min(dragStart.y, dragEnd.y), width, height);
				}
				
				// No drag occurred, recenter the map on the start drag point.
				else if(!moved)
				{
					// A click recenters only if the drag never reached the minimum size during the
					// gesture.
					getNavigator().centerOn(dragStart.x, dragStart.y);
				}
			}
		
			// End of second button drag.
			else if(previousState == DOUBLE_CLICK)
			{
				width = Math.abs(dragEnd.x - dragStart.x);
				height = Math.abs(dragEnd.y - dragStart.y);
				
				if(isDragLargeEnough())
					getNavigator().fitRectFill(Math.min(dragStart.x, dragEnd.x), Math.min(dragStart.y, dragEnd.y), width, height);
			}
			else if(previousState == MOVING)
			{
				// A kept press means the tolerance was never exceeded. In that case the map never
				// moved and needs no refresh.
				if(pressEvent == null)
				{
					// Refresh the map after moving it if the mouse
					// button was dragged.
					getNavigator().refresh();
				}
			}
		}
	}
	
	public void onMove(MapMouseEvent event)
	{
		if(state == IDLE)
		{
			// Hover highlighting runs only while idle. The listeners are reset only when the area
			// under the cursor changes, not on every move.
			LabelledArea hitA = getComponent().getLayout().hitTest(event.x, event.y);
			if(highlightedStreet != hitA)
			{
				highlightedStreet = hitA;
				getComponent().resetListeners();
			}
		}
		
		// Pinch in progress: scale the map by the change of the
		// spread between the fingers and keep the pivot in place.
		else if(state == PINCHING)
		{
			double x1 = event.x;
			double y1 = event.y;
			double x2 = event.x2;
			double y2 = event.y2;
			
			double spread = Math.sqrt((x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1));
			// Spreading the fingers from 100 to 200 pixels gives 0.5, which halves the size in
			// units and zooms in.
			double delta = initialSpread / spread;
			
			// Update the transform and redraw the map.
			getNavigator().setScale(delta * initialScale);
			
			MapTransform transform = getNavigator().getCurrentTransform();
			// After scaling, the map is dragged from pivotTarget back to pivot, so the pinch
			// center stays under the fingers.
			transform.dragMap(pivotTarget.x, pivotTarget.y, pivot.x, pivot.y);
			getNavigator().setTransform(transform);
		}

		// While a press event is kept, nothing happens until the
		// mouse has moved further than the drag tolerance. Then the
		// move or drag begins from the initial press event.
		else if(pressEvent != null)
		{
			// The tolerance is checked per axis and strictly. With 20, moving 21 pixels along x
			// alone starts the gesture.
			if(Math.abs(event.x - pressEvent.x) > dragTolerance || Math.abs(event.y - pressEvent.y) > dragTolerance)
			{
				// The gesture begins at the press position, not where the tolerance was crossed,
				// and then catches up to the current event.
				beginMove(pressEvent);
				updateDrag(event);
				pressEvent = null;
			}
		}
		
		// Drag the current drag area. This could be the background
		// map if moveWhenDragged is activated, or the drag rectangle
		// otherwise.
		else updateDrag(event);
	}
}
