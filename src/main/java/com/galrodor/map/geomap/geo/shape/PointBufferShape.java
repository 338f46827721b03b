/*
 * Serves a DoublePointBuffer as a Shape, deriving point types from kind and caching its bounds,
 * where a negative boxWidth means they are not yet computed. Nothing here resets that cache, so
 * the bounds stay as first computed even after the points change.
 */
package com.galrodor.map.geomap.geo.shape;

import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.geo.DoubleGeometry;
import com.galrodor.map.geomap.geo.DoublePointBuffer;

public class PointBufferShape extends DoublePointBuffer implements Shape
{
    protected double boxX, boxY;
    protected double boxWidth = -1.0, boxHeight;
    protected byte kind;


    public void getGeometry(DoubleGeometry geom)
    {
        if (size == 0)
        {
            geom.clear();
        }
        else
        {
            geom.copyFrom(this);
            // kind 1 marks every point as a point. Kinds 2 and 3 make a single line or area, with
            // the first point opening it and the rest as coordinates. Any other kind leaves
            // whatever types copyFrom wrote.
            if (kind == 1)
            {
                for(int i=0;i<size;i++)
                    geom.types[i] = DoubleGeometry.TYPE_POINT;
            }
            else if (kind == 2)
            {
                geom.types[0] = DoubleGeometry.TYPE_LINE;
                for(int i=1;i<size;i++)
                    geom.types[i] = DoubleGeometry.TYPE_COORD;
            }
            else if (kind == 3)
            {
                geom.types[0] = DoubleGeometry.TYPE_AREA;
                for(int i=1;i<size;i++)
                    geom.types[i] = DoubleGeometry.TYPE_COORD;
            }
        }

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
}
