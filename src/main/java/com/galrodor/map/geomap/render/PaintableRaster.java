/*
 * A raster that also supplies a Painter for drawing into it.
 */
package com.galrodor.map.geomap.render;

public interface PaintableRaster extends Raster
{
  public Painter getPainter();
}
