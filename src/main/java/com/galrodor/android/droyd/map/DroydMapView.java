package com.galrodor.android.droyd.map;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.galrodor.android.geomap.touch.MapCanvasView;

/**
 * A GUI component that can display a map.
 * This view contains a MapCanvasView, which is created
 * as subcomponent of this view and used for the map display.
 * @see com.galrodor.android.droyd.map.DroydMapComponent
 * @see com.galrodor.android.geomap.touch.MapCanvasView
 *
 */
public class DroydMapView extends FrameLayout
{
	/**
	 * Package-visible so DroydMapComponent can attach its map context to this canvas.
	 */
	MapCanvasView canvas = null;
	
	/** Constructor, needed by the system to instantiate GUI components. */
	public DroydMapView(Context ctx)
	{
		super(ctx);
		
		initCanvas(ctx);
	}
	
	/** Constructor, needed by the system to instantiate GUI components from layouts. */
	public DroydMapView(Context ctx, AttributeSet attrs)
	{
		super(ctx,attrs);

		initCanvas(ctx);
	}
	
	/**
	 * This method is called within the constructor and does all
	 * necessary initialization.
	 */
	private void initCanvas(Context ctx)
	{
		// Both constructors create the canvas, so canvas is never null after construction. The
		// LayoutParams make it fill the frame.
		canvas = new MapCanvasView(ctx);
		
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
		this.addView(canvas,params);
	}
}
