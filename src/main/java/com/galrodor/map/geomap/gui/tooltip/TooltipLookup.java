/*
 * Interface for finding the tooltip at a position, possibly none.
 */
package com.galrodor.map.geomap.gui.tooltip;

public interface TooltipLookup {
	Tooltip tooltipAt(double x, double y);
}
