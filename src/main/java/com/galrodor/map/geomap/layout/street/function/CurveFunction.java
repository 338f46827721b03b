/*
 * Evaluates a curve given as x,y pairs in ascending x. Between two points it blends their y values
 * with a logarithmic weight taken from a shared 512-entry table.
 */
package com.galrodor.map.geomap.layout.street.function;

import com.galrodor.map.geomap.geo.MercatorMath;

public class CurveFunction implements DoubleFunction
{
  double[] points;

  public CurveFunction (double[] points)
  {
    this.points = points;
  }

  public double evaluate (double x)
  {
    double pts[] = points;
    for (int i=0; i<pts.length; i+=2)
    {
      // The scan stops at the first point whose x is at or above the argument.
      if (pts[i] >= x)
      {
        // At or before the first x, the first y is returned unchanged.
        if (i == 0)
          return pts[i+1];
        double f = (x - pts[i-2]) / (pts[i] - pts[i-2]);
        // Map the linear fraction through the logarithmic table
        f = table[(int)(f * 511)];
        // Halfway between points, f 0.5 maps to table[255], about 0.58, which leans toward the
        // upper point.
        return f * pts[i+1] + (1-f) * pts[i-1];
      }
    }
    // Past the last point the last y is scaled by x over the last x: a last point of (10, 4) at
    // x=20 gives 8.
    return pts[pts.length-1] * (x / pts[pts.length-2]);
  }

  static double[] table = new double[512];
  static
  {
    double f = MercatorMath.log (2);
    for (int i=0; i<table.length; i++)
    {
      // Each entry is log(1+i/511)/log 2, so the table runs from 0 at i=0 to 1 at i=511.
      table[i] = MercatorMath.log (1.0 + i / 511.0) / f;
    }
  }
}
