/*
 * A merge shape that also carries an index (default -1), a weight and a count.
 */
package com.galrodor.map.geomap.feature.smd;

import com.galrodor.map.geomap.geo.shape.DoubleGeometryMergeShape;

public class IndexedMergeShape extends DoubleGeometryMergeShape {
	public IndexedMergeShape() {
		super();
	}

	int index = -1;
	public double weight = 0f;
	public int count = 0;
}
