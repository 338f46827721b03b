/*
 * A coordinate pair tagged with the feature id and integer type it belongs to; -1 marks either as
 * unset.
 */
package com.galrodor.map.geomap.feature.http;

import com.galrodor.map.geomap.geo.DoublePoint;

class HttpPoint extends DoublePoint {
  long featureId = -1;
  int type = -1;
  /**
   * Public flag, false on construction.
   */
  public boolean loaded = false;

  public HttpPoint() {
  }

  public HttpPoint(double x, double y) {
    this.x = x; this.y = y;
  }

  public HttpPoint(long featureId, double x, double y, int type) {
    this.x = x; this.y = y;
    this.featureId = featureId;
    this.type = type;
  }
}
