package com.galrodor.map.geomap.gui.tooltip;

import com.galrodor.map.geomap.render.Painter;
import com.galrodor.map.geomap.render.ToggleState;

/**
 * A simple tooltip for interactive displays. A tooltip receives a limitation rectangle
 * by the 'setBounds' method and its anchor point in view coordinates by the 'paint'
 * method. Output is supposed to stay within the limitation rectangle.
 */
public interface Tooltip {
	/**
	 * sets the output bounds (may be called on every paint op)
	 */
	void setBounds(double minX, double minY, double maxX, double maxY);

	/**
	 * x and y are the anchor in view coordinates; the tooltips here put their bottom-left corner
	 * there before clamping.
	 */
	void paint(ToggleState s, Painter painter, double x, double y);
        
    /**
     * Called by TooltipLayer when the tooltip is replaced or cleared.
     */
    void hide();
}
