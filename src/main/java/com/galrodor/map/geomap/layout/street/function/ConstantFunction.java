/*
 * A DoubleFunction that ignores its argument and returns the value given at construction.
 */
package com.galrodor.map.geomap.layout.street.function;

public class ConstantFunction implements DoubleFunction
{
  double value = 0.0;
  public ConstantFunction (double v)
  {
    value = v;
  }
  public double evaluate (double scale)
  {
    return value;
  }
}
