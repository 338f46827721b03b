/*
 * Raster backed by an int array of width times height pixels, with a dirty flag and a user data
 * slot; drawing and flushing do nothing.
 */
package com.galrodor.map.geomap.render;

import com.galrodor.map.geomap.util.Disposable;

/**
 * A raster using an array of integers as support
 */
public class PixelRaster implements Raster
{
  public int[] pixels= null;
  public int width= 0;
  public int height= 0;
  public Object userData= null;
  public boolean dirty= false;
  
  public PixelRaster()
  {
  }
  public PixelRaster(int w, int h)
  {
    this.width= w;
    this.height= h;
    // A zero width or height gives an empty array, while the no-argument constructor leaves pixels
    // null.
    this.pixels= new int[this.width*this.height];
  }
  public void markDirty()
  {
    this.dirty= true;
  }
  public void draw(Disposable d) {}
  public int getWidth() {return width;}
  public int getHeight() {return height;}
  public Raster subImage(int x, int y)
  {
    throw new RuntimeException("method not implemented");
  }
  public boolean isValid()
  {
    return true;
  }
  public void flush() {}
}
