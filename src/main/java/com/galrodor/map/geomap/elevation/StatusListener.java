/*
 * Callback invoked by LayerBase.notifyListeners with each StatusEvent.
 */
package com.galrodor.map.geomap.elevation;

public interface StatusListener {

  void onStatusChanged(StatusEvent se);

}
