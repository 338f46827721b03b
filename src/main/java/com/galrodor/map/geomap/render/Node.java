package com.galrodor.map.geomap.render;

import com.galrodor.map.geomap.util.ArrayElementSource;
import com.galrodor.map.geomap.util.ElementSource;
import java.util.Vector;

/**
 * a node on the display graph
 * A node has a changed flag telling whether it needs to be painted again.
 * Changes are reported to the node's listeners, such as a parent
 * composite node.
 */
public abstract class Node
{
  protected Vector listeners= new Vector();
  /**
   * While false, markChanged neither sets the flag nor notifies. It starts true.
   */
  protected boolean notifying= true;
  protected boolean changed= false;
  
  public Node()
  {
    
  }
  
  public void addListener(ChangeListener l)
  {
    listeners.addElement(l);
  }
  public void removeListener(ChangeListener l)
  {
    listeners.removeElement(l);
  }
  public void removeAllListeners()
  {
    listeners.removeAllElements();
  }
  protected void notifyListeners(ChangeEvent e)
  {
    ElementSource lit= ArrayElementSource.fromVector(listeners);
    for (Object ro= null; (ro= lit.next()) != null;)
      {
        ChangeListener l= (ChangeListener)ro;
        l.onChanged(e);
      }
  }
  
  /**
   * marks the node as changed and notifies the listeners with an update
   * event, unless notifications are off
   */
  public void markChanged()
  {
    // The flag is set before listeners run, so a listener calling isChanged already sees true.
    if (!notifying) return;
    changed= true;
    notifyListeners(new ChangeEvent(this, 1));
  }
  /**
   * to test if the node has been modified since it was last painted
   */
  public boolean isChanged()
  {
    return changed;
  }

  public void dispose()
  {
    // Only the listeners are dropped. A composite disposes its children itself.
    removeAllListeners();
  }

  /**
   * paints the node, with the before and after hooks around it
   */
  public void draw(ToggleState state, Painter p)
  {
    // The hooks always wrap paint, so subclasses can update before it and schedule after it.
    beforePaint(state, p);
    paint(state, p); // implementation
    afterPaint(state, p);
  }

  protected void beforePaint(ToggleState state, Painter p)
  {
    // reset changed state
    changed= false;
  }

  protected abstract void paint(ToggleState state, Painter p);
  
  protected void afterPaint(ToggleState state, Painter p)
  {
    
  }
};
