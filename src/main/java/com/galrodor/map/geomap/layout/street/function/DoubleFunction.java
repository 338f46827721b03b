/*
 * Maps one double to another. The styles evaluate it at a scale value to get a width.
 */
package com.galrodor.map.geomap.layout.street.function;

public interface DoubleFunction
{
  public double evaluate (double x);
}
