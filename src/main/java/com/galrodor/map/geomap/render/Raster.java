/*
 * Image with a pixel size, a validity check, a flush, and drawing through a disposable
 * environment.
 */
package com.galrodor.map.geomap.render;

import com.galrodor.map.geomap.util.Disposable;

public interface Raster
{
  public int getWidth();
  public int getHeight();
  public Raster subImage(int x, int y);
  public void draw(Disposable env);
  public boolean isValid();
  public void flush();
};
