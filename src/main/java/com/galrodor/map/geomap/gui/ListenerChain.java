/*
 * Builds singly linked chains of Lifecycle listeners that act as one Lifecycle. combine appends to
 * the tail of the left operand's chain, and start or stop call each link's listener in link order.
 * remove unlinks a listener found by identity.
 */
package com.galrodor.map.geomap.gui;

public class ListenerChain implements Lifecycle {

  Lifecycle listener;
  ListenerChain next;

  public ListenerChain(Lifecycle l) {
    super();
    listener=l;
  }

  /**
   * If either operand is null, or both are the same object, the other one is returned. Otherwise
   * lhs is extended in place, so a chain passed as lhs is changed and returned. An rhs already
   * held as a listener is not appended again.
   */
  public static final Lifecycle combine(Lifecycle lhs,Lifecycle rhs) {
    if(lhs==null) return rhs;
    else if(rhs==null) return lhs;
    else if(lhs==rhs) return lhs;
    else {
      ListenerChain list=(lhs instanceof ListenerChain)
        ? (ListenerChain)lhs
        : new ListenerChain(lhs)
      ;
      if(list.containsListener(rhs)) {
        return list;
      }
      else {
        list.getTail().next=(rhs instanceof ListenerChain) ? (ListenerChain)rhs : new ListenerChain(rhs);
        return list;
      }
    }
  }

  /**
   * Returns the chain without l, found by identity; null when l was the only listener.
   */
  public static final Lifecycle remove(Lifecycle chain,Lifecycle l) {
    if(chain==l) return null;
    if(!(chain instanceof ListenerChain)) return chain;
    ListenerChain list=(ListenerChain)chain;
    // Removing the head returns the rest of the chain, which is null for a chain with one
    // listener.
    if(list.listener==l) return list.next;
    for(ListenerChain t=list;t.next!=null;t=t.next) {
      if(t.next.listener==l) {
        t.next=t.next.next;
        break;
      }
    }
    return list;
  }

  protected final ListenerChain getTail() {
    ListenerChain t=this;
    while(t.next!=null) t=t.next;
    return t;
  }

  protected final boolean containsListener(Lifecycle l) {
    ListenerChain t=this;
    while(t!=null) {
      if(t.listener==l) return true;
      t=t.next;
    }
    return false;
  }

  public void start() {
    ListenerChain t=this;
    while(t!=null) {
      t.listener.start();
      t=t.next;
    }
  }

  public void stop() {
    ListenerChain t=this;
    while(t!=null) {
      t.listener.stop();
      t=t.next;
    }
  }

}
