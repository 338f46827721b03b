package com.galrodor.map.geomap.render;

/**
 * An animation or other animated feature is an action
 */
public abstract class Action
{
  protected ActionNode owner;
  
  public Action(ActionNode node)
  {
    this.owner= node;
  }
  public abstract boolean isRunning();
  public abstract void update(ToggleState state, Painter p);
  /**
   * Called by ActionNode once the action stops running. It does nothing by default.
   */
  public void cancel()
  {
    
  }
};
