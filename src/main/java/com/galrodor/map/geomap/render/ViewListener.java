/*
 * Callbacks for zoom changes, view resets and a new view rectangle.
 */
package com.galrodor.map.geomap.render;

public interface ViewListener
{
  public void onZoomChanged(double zoom);
  public void onViewReset();
  public void onViewChanged(double x, double y, double w, double h);
};
