package com.galrodor.map.geomap.geo.shape;

import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.geo.DoubleGeometry;
import com.galrodor.map.geomap.geo.DoublePoint;

public class DoublePointShape extends DoublePoint implements Shape
{
    public DoublePointShape() {}

    public DoublePointShape(double x, double y) {
        this.x = x;
        this.y = y;
    }


    /**
     * A single point always gets TYPE_POINT; setSize must leave arrays of at least one entry.
     */
    public void getGeometry(DoubleGeometry geom)
    {
        geom.setSize(1);
        geom.x[0] = x;
        geom.y[0] = y;
        geom.types[0] = DoubleGeometry.TYPE_POINT;
    }

    /**
     * A point has zero extent.
     */
    public void getBoundingBox(BoundingBox bbox) {
        bbox.x = x;
        bbox.y = y;
        bbox.dx = 0.0;
        bbox.dy = 0.0;
    }
}
