/*
 * Base for elevation layers, holding no-op lifecycle hooks, the current scale and a listener list
 * that subclasses notify with StatusEvent; sampling and height conversion are left abstract.
 */
package com.galrodor.map.geomap.elevation;

import com.galrodor.map.geomap.util.list.ObjectList;
import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.geo.DoublePoint;
import com.galrodor.map.geomap.geo.DoublePointBuffer;
import com.galrodor.map.geomap.sdf.SdfInitializable;
import com.galrodor.map.geomap.util.ElementSource;

public abstract class LayerBase implements SdfInitializable {
  
  protected double scale = 1;
  
  ObjectList listeners = new ObjectList();
  
  public void releaseBounds(BoundingBox bb, double s) {}
  
  public void updateBounds(BoundingBox bb, double s) {}
  
  public void stop() {}
  
  public void prepareBounds(BoundingBox bb, double s) {}
  
  public void start() {}
  
  public void addListener(StatusListener sl) {
    synchronized (this.listeners) {
      // The indexOf check under the lock keeps each listener in the list only once, so a repeated
      // add does not double its notifications.
      if(this.listeners.indexOf(sl) < 0) this.listeners.add(sl);
    }
  }
  
  public void removeListener(StatusListener sl) {
    synchronized (this.listeners) {
      this.listeners.remove(sl);
    }
  }
  
  protected void notifyListeners(StatusEvent se) {
    // Calls each listener in list order on the calling thread, stopping at the first null the
    // iterator returns.
    ElementSource es = this.listeners.iterator();
    StatusListener sl;
    while((sl = (StatusListener)es.next()) != null) sl.onStatusChanged(se);
  }
  
  /**
   * Only stores s; ElevationLayer extends it to derive its zoom level from s.
   */
  public void setScale(double s) {
    this.scale = s;
  }
  
  public abstract double heightAt(double wrldX, double wrldY);
  
  public abstract void setProjection(DoublePoint ref);
  
  public abstract double scaleHeight(short h);
  
  public abstract double tanHigh(short h);
  
  public abstract double tanLow(short h);
  
  public abstract void sampleHeights(DoublePointBuffer xy, short[] heights);
  
  public abstract void sampleSlopes(DoublePointBuffer xy, short[] slopes);

  public void reset() {
  }

}
