/*
 * A point-list shape whose new points come from its owning collection, so each gets a temporary
 * negative id and is registered in that collection's point table.
 */
package com.galrodor.map.geomap.feature.http;

import com.galrodor.map.geomap.geo.DoubleGeometry;
import com.galrodor.map.geomap.geo.DoublePoint;
import com.galrodor.map.geomap.geo.shape.PointListShape;

class HttpShape extends PointListShape {
  HttpFeatureCollection collection = null;
  /**
   * One of the DoubleGeometry TYPE_ constants, as passed in.
   */
  byte type;

  public HttpShape(byte type, HttpFeatureCollection collection) {
    this.type = type;
    this.collection = collection;
  }

  /**
   * Builds a TYPE_POINT shape that already holds the given point.
   */
  public HttpShape(HttpPoint p, HttpFeatureCollection collection) {
    this.type = DoubleGeometry.TYPE_POINT;
    this.collection = collection;
    // The point is added under the shape's own type.
    addPoint(this.type, p);
  }

  @Override
  public DoublePoint createPoint() {
    return collection.createPoint();
  }
}
