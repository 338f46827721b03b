package com.galrodor.map.geomap.render;

import com.galrodor.map.geomap.util.ArrayElementSource;
import com.galrodor.map.geomap.util.ElementSource;
import java.util.Vector;

/**
 * a node that has multiple children, and paints them
 * when it is painted
 */
public class CompositeNode extends Node implements ChangeListener
{
  protected Vector children= new Vector();

  @Override
  public void dispose()
  {
    ElementSource cit= ArrayElementSource.fromVector(children);
    for (Object co= null; (co= cit.next()) != null;)
      {
        Node c= (Node)co;
        // Detaching first stops the child from reporting to this node while it is disposed. Each
        // removal still notifies this node's own listeners.
        removeChild(c);
        c.dispose();
      }
    super.dispose();
  }

  /**
   * add a child to the node
   */
  public void addChild(Node c)
  {
    // A node already present is ignored, with no listener added and no change notified.
    if (children.indexOf(c) >= 0) return;
    c.addListener(this);
    children.addElement(c);
    markChanged();
  }
  /**
   * remove a child from the node
   */
  public void removeChild(Node c)
  {
    c.removeListener(this);
    children.removeElement(c);
    markChanged();
  }
  /**
   * iterate over all the children nodes
   */
  public ElementSource childIterator()
  {
    return ArrayElementSource.fromVector(children);
  }

  /**
   * Child changes are passed on unchanged to this node's listeners, so they bubble up the tree.
   */
  public void onChanged(ChangeEvent e)
  {
    notifyListeners(e);
  }

  /**
   * check if any children are changed
   */
  @Override
  public boolean isChanged()
  {
    ElementSource cit= ArrayElementSource.fromVector(children);
    for (Object co= null; (co= cit.next()) != null;)
      {
        Node no= (Node)co;
        if (no.isChanged()) return true;
      }
    // Any changed child makes the composite count as changed even when its own flag is clear.
    return super.isChanged();
  }
  
  /**
   * paint the children
   */
  @Override
  protected void paint(ToggleState state, Painter p)
  {
    ElementSource cit= ArrayElementSource.fromVector(children);
    for (Object co= null; (co= cit.next()) != null;)
      {
        Node n= (Node)co;
        // Children are drawn in the order they were added.
        n.draw(state, p);
      }
  }
};
