package com.galrodor.map.geomap.render;

/**
 * a node that runs an action and is repainted while the action is running
 */
public abstract class ActionNode extends Node
{
  protected Action action= null;

  public ActionNode()
  {
    
  }

  public void onLoadEvent(Action a)
  {
    if (a != null) {
      this.action= a;
      markChanged();
    }
    else this.action= null;
  }

  @Override
  public boolean isChanged()
  {
    // While an action is attached, the node always reports changed, so it is repainted every
    // frame.
    if (action != null) return true; // must be refreshed
    return super.isChanged();
  }
  
  @Override
  public void beforePaint(ToggleState state, Painter p)
  {
    super.beforePaint(state, p);
    if (action != null)
      {
        // The action advances before painting, so paint sees its latest state.
        action.update(state, p);
      }
  }

  @Override
  public void afterPaint(ToggleState state, Painter p)
  {
    super.afterPaint(state, p);
    if (action != null)
      {
        // A running action asks listeners for another frame. A finished one is dropped and
        // cancelled.
        if (action.isRunning())
          {
            // schedule update
            notifyListeners(new ChangeEvent(this, 1));
          }
        else
          {
            // remove action
            Action a= action;
            // The field is cleared before cancel, so the node stops reporting changed whatever
            // cancel does.
            action= null;
            a.cancel();
          }
      }
  }
};
