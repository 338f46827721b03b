/*
 * Map event with a numeric type and an untyped payload, defaulting to 0 and null.
 */
package com.galrodor.map.geomap.gui;

public class MapEvent {

  public int type=0;
  public Object data=null;

  public MapEvent() { }

  public MapEvent(int type,Object data) {
    this.type=type;
    this.data=data;
  }

}
