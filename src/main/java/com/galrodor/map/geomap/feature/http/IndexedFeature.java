/*
 * A feature carrying an integer index, -1 until assigned.
 */
package com.galrodor.map.geomap.feature.http;

import com.galrodor.map.geomap.feature.Feature;

class IndexedFeature extends Feature {
  int index = -1;

  public IndexedFeature() {
  }
}
