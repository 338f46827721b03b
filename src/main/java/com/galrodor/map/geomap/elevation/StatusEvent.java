/*
 * Carries a status code; TileCache.notifyStatus sends codes 1 and 2.
 */
package com.galrodor.map.geomap.elevation;

public class StatusEvent {

  public int type = 0;
  
  public StatusEvent(int type) {
    this.type = type;
  }

}
