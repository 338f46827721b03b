package com.galrodor.map.geomap.render;

/**
 * just a boolean container to send a state to children
 */
public class ToggleState
{
  public boolean visible= false;
  
  /**
   * Starts true, and this class never changes it.
   */
  private boolean enabled= true;
  public void setVisible(boolean visible)
  {
    this.visible= visible;
  }
  public boolean isVisible()
  {
    return visible;
  }
  
  public boolean isEnabled()
  {
    return enabled;
  }
  
};
