/*
 * Shows a tooltip once the pointer has rested for a configurable delay. Pointer movement hides any
 * tooltip, saves the position and reschedules this controller on the shared timer. When the timer
 * fires, run posts a RefreshTask, whose refresh shows the tooltip found at the saved position in
 * the overlay added on attach. The lookup asks the view first and falls back to the composite
 * factory for the picked feature.
 */
package com.galrodor.map.geomap.gui.tooltip;

import com.galrodor.map.geomap.feature.Feature;
import com.galrodor.map.geomap.geo.AffineMatrix;
import com.galrodor.map.geomap.geo.DoublePoint;
import com.galrodor.map.geomap.gui.Interaction;
import com.galrodor.map.geomap.gui.MapComponent;
import com.galrodor.map.geomap.gui.MapMouseEvent;
import com.galrodor.map.geomap.gui.MouseEventHandler;
import com.galrodor.map.geomap.util.TimerThread;
import com.galrodor.map.geomap.util.resource.ResourceSource;
import com.galrodor.map.geomap.sdf.SdfInitializable;
import com.galrodor.sdf.SdfNode;

import java.io.IOException;

public class TooltipController extends Interaction implements SdfInitializable, MouseEventHandler, Runnable {
	FeatureTooltipFactoryComposite	factory = new FeatureTooltipFactoryComposite();
	Tooltip							current = null;
	long							delay = 1000;
	TooltipLayer					layer = null;
	DoublePoint						pointer = new DoublePoint();

	public TooltipController() {
		super();
		layer = new TooltipLayer();
	}

	public void init(SdfNode node, ResourceSource source) throws IOException, ClassNotFoundException, IllegalAccessException, InstantiationException {
		delay = node.getInt("delay", 1000);
		factory.init(node, source);
	}

	@Override
	public void attach(MapComponent view) {
		super.attach(view);
		view.addOverlay(layer);
	}

	@Override
	public void detach() {
		target.removeOverlay(layer);

		TimerThread timer = TimerThread.getInstance();
		if (timer != null)
			timer.unschedule(this);
	}

	/**
	 * Clears the shown tooltip through show with a null tooltip.
	 */
	public void reset() {
		show(0,0,null);
	}	

	public boolean handleEvent(MapMouseEvent e) {
		TimerThread timer = TimerThread.getInstance();
		// Without a timer no delayed tooltip can be scheduled, so events are ignored.
		if (timer == null)
			return false;

		switch (e.type) {
		case 0:
			// pointer moved: hide the tooltip and restart the delay
			show(0, 0, null);
			// refresh later looks up the tooltip at the pointer's screen position and shows it there
			pointer.x = e.x;
			pointer.y = e.y;

			timer.unschedule(this);
			timer.schedule(delay, this);
			break;
		case 1:
		case 2:
		case 4:
			// These event types cancel any pending refresh and clear the tooltip.
			timer.unschedule(this);
			reset();
			break;
		}

		return false;
	}

	protected void moveTo(DoublePoint p) {
		AffineMatrix vMatrix = target.getViewArea();
		if (vMatrix != null)
			vMatrix.transform(p);
	}

	protected void show(double x, double y, Tooltip tooltip) {
		// Skips the overlay update when nothing is shown and nothing is to be shown, so repeated
		// moves do not keep marking the layer changed.
		if ((current != null) || (tooltip != null)) {
			current = tooltip;
			layer.show(tooltip, x, y);
			layer.markChanged();
		}
	}

	public void refresh() {
		Tooltip t  = tooltipAt(pointer.x, pointer.y);

		show(pointer.x, pointer.y, t);
	}

	public Tooltip tooltipAt(double x, double y) {
		Tooltip t = target.findTooltip(x, y);
		if (t != null)
			return t;

		Feature sf = target.pickFeature(x, y, 0.0);
		if (sf == null)
	    	return null;
	    t = factory.createTooltip(target, sf);

	    return t;
	}

	public void run() {
		// Runs when the timer fires; the lookup and display are deferred to the view through
		// postTask instead of running here.
		target.postTask(new RefreshTask(this));
	}
}
