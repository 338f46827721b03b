package com.galrodor.map.geomap.layout.street;

import com.galrodor.map.geomap.elevation.LayerBase;

/** listener of a street layer
 */
public interface StreetLayerListener {

	/**
	 * Called with the layer whose transform changed.
	 */
	public void onTransformChanged(LayerBase layer);
}
