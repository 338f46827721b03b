/*
 * Contract for objects that are started and later stopped; ListenerChain fans both calls out.
 */
package com.galrodor.map.geomap.gui;

public interface Lifecycle {

  public void start();

  public void stop();

}
