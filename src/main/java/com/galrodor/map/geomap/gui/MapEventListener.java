/*
 * Receives every MapEvent that MapComponent.fireEvent sends.
 */
package com.galrodor.map.geomap.gui;

public interface MapEventListener {

  public void onEvent(MapEvent evt);

}
