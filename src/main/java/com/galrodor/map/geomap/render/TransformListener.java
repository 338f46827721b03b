/*
 * Callbacks for a map transform being attached or detached, and for a reset.
 */
package com.galrodor.map.geomap.render;

import com.galrodor.map.geomap.layout.street.transform.MapTransform;

public interface TransformListener
{
  public void onAttached(MapTransform trans);
  public void onDetached(MapTransform trans);
  public void onReset();
};
