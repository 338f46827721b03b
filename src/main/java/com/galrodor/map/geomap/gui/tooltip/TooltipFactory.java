/*
 * Config-initialised builder of a feature's tooltip for a view; implementations here may return
 * null.
 */
package com.galrodor.map.geomap.gui.tooltip;

import com.galrodor.map.geomap.feature.Feature;
import com.galrodor.map.geomap.gui.MapComponent;
import com.galrodor.map.geomap.sdf.SdfInitializable;

public interface TooltipFactory extends SdfInitializable {
	Tooltip createTooltip(MapComponent view, Feature feature);
}
