package com.galrodor.map.geomap.layout.street;

import com.galrodor.map.geomap.geo.DoubleGeometry;

/** stores the properties of a labelled area */
public class LabelledArea extends DoubleGeometry {
	/** feature that represents the area */
	public Object feature = null;
	/** label of the area */
	public String label = null;
}
