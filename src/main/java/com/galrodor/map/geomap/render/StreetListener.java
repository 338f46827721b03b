package com.galrodor.map.geomap.render;

import com.galrodor.map.geomap.layout.street.StreetMapRenderable;

/**
 * Receives the street map renderable each time it changes.
 */
public interface StreetListener
{
  /**
   * notifies of a changed street map
   */
  public void onStreetChanged(StreetMapRenderable sm);
};
