/*
 * A Shape with no points: both methods only clear the caller's output, and the shared EMPTY
 * instance holds no state.
 */
package com.galrodor.map.geomap.geo.shape;

import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.geo.DoubleGeometry;

public class EmptyShape implements Shape
{
    public static final EmptyShape EMPTY = new EmptyShape();

    public void getBoundingBox(BoundingBox bbox) {
        bbox.clear();
    }

    public void getGeometry(DoubleGeometry geom) {
        geom.clear();
    }

}
