/*
 * Carries the changed node and a change kind to each listener.
 */
package com.galrodor.map.geomap.render;

public class ChangeEvent
{
  public int kind= 0;
  public Node source= null;

  public ChangeEvent(Node n, int kind)
  {
    this.source= n;
    this.kind= kind;
  }
};
