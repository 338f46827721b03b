/*
 * Turns a string of numbers, separated by whitespace, commas or colons, into a DoubleFunction. An
 * empty string gives the constant 1, one number gives that constant, and more numbers become x,y
 * pairs for a CurveFunction. A token that is not a number makes Double.valueOf throw, and the
 * tokenizer is recycled in every case.
 */
package com.galrodor.map.geomap.layout.street.function;

import com.galrodor.sdf.util.PooledTokenizer;

public class CurveFactory
{

  public static DoubleFunction parse (String str)
  {
    PooledTokenizer tok = PooledTokenizer.obtain ();
    try
    {
      tok.reset (str, "\t\n\r\f ,:");
      int np = tok.countTokens ();
      if (np < 1)
        return new ConstantFunction (1.0);
      if (np == 1)
        return new ConstantFunction (Double.valueOf (tok.nextToken ()).doubleValue ());
      // An odd count drops the last token: 5 tokens become 4 values, which is two points.
      np = np / 2 * 2;
      double[] points = new double[np];
      for (int i=0; i < np; i++)
      {
        points[i] = Double.valueOf (tok.nextToken ()).doubleValue ();
      }
      return new CurveFunction (points);
    }
    finally
    {
      tok.recycle ();
    }
  }
}
