/*
 * Serves a list of DoublePoint objects as a Shape: getGeometry copies count coordinates and types
 * into a DoubleGeometry, and the bounding box stays cached until addPoint marks it stale.
 */
package com.galrodor.map.geomap.geo.shape;

import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.geo.DoubleGeometry;
import com.galrodor.map.geomap.geo.DoublePoint;
import com.galrodor.map.geomap.geo.DoublePointList;

public class PointListShape extends DoublePointList implements Shape
{
    protected double boxX = 0.0;
    protected double boxY = 0.0;
    protected double boxWidth = -1.0;
    protected double boxHeight = -1.0;

    public PointListShape() {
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
        else {
            bbox.x = boxX;
            bbox.y = boxY;
            bbox.dx = boxWidth;
            bbox.dy = boxHeight;
        }
    }

    public void getGeometry(DoubleGeometry geom)
    {
        // setSize must leave arrays of at least count entries, because x, y and types are written
        // by index.
        geom.setSize(count);
        for(int i=0;i<count;i++)
        {
            DoublePoint pt = points[i];
            geom.x[i] = pt.x;
            geom.y[i] = pt.y;
        }
        System.arraycopy(types, 0, geom.types, 0, count);
    }

    @Override
    public int addPoint(byte type, DoublePoint point)
    {
        // An added point may lie outside the cached bounds, so they are recomputed on the next
        // request.
        boxWidth = -1.0;
        return super.addPoint(type, point);
    }
}
