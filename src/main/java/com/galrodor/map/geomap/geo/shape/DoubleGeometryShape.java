/*
 * Serves a DoubleGeometry as a Shape and caches its bounding box in four fields, where a negative
 * boxWidth marks the cache stale. getBoundingBox rebuilds the cache from the points when it is
 * stale and otherwise copies it out. Point changes made through inherited methods leave the cache
 * alone, so callers must call resetBoundingBox or setBoundingBox afterwards.
 */
package com.galrodor.map.geomap.geo.shape;

import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.geo.DoubleGeometry;

public class DoubleGeometryShape extends DoubleGeometry implements Shape
{
    protected double boxX = 0.0;
    protected double boxY = 0.0;
    protected double boxWidth = -1.0;
    protected double boxHeight = -1.0;

    public DoubleGeometryShape() {}

    public DoubleGeometryShape(int capacity) {
        super(capacity);
    }

    public DoubleGeometryShape(DoubleGeometryShape src) {
        super(src);
        boxX = src.boxX;
        boxY = src.boxY;
        boxWidth = src.boxWidth;
        boxHeight = src.boxHeight;
    }

    public void resetBoundingBox() {
        boxWidth = -1.0;
    }

    /**
     * Passing a negative dx here makes the next getBoundingBox recompute from the points.
     */
    public void setBoundingBox(double x, double y, double dx, double dy) {
        boxX = x;
        boxY = y;
        boxWidth = dx;
        boxHeight = dy;
    }

    public void getBoundingBox(BoundingBox bbox)
    {
        if (boxWidth < 0.0)
        {
            bbox.clear();
            addToBoundingBox(bbox);
            boxX = bbox.x;
            boxY = bbox.y;
            boxWidth = bbox.dx;
            boxHeight = bbox.dy;
        }
        else
        {
            bbox.x = boxX;
            bbox.y = boxY;
            bbox.dx = boxWidth;
            bbox.dy = boxHeight;
        }
    }

    public void getGeometry(DoubleGeometry geom) {
        geom.copyFrom(this);
    }
}
