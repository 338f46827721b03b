/*
 * Lets callers copy any shape's points into a DoubleGeometry and its bounds into a BoundingBox.
 */
package com.galrodor.map.geomap.geo.shape;

import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.geo.DoubleGeometry;

public interface Shape
{
    public void getGeometry(DoubleGeometry geom);
    public void getBoundingBox(BoundingBox bbox);
}
