/*
 * Receives change events; CompositeNode passes each one on to its own listeners.
 */
package com.galrodor.map.geomap.render;

public interface ChangeListener
{
  public void onChanged(ChangeEvent e);
};
