/*
 * Holds an RGBA colour as four floats, normally from 0 to 1, with preset constants, int packing in
 * two byte orders and value equality.
 */
package com.galrodor.map.geomap.render;

public class Color
{
  public static final Color RED= new Color(1f, 0f, 0f, 1f);
  public static final Color GREEN= new Color(0f, 1f, 0f, 1f);
  public static final Color BLUE= new Color(0f, 0f, 1f, 1f);
  public static final Color WHITE= new Color(1f, 1f, 1f, 1f);
  public static final Color BLACK= new Color(0f, 0f, 0f, 1f);
  public static final Color GRAY= new Color(.7f, .7f, .7f, 1f);
  public static final Color YELLOW= new Color(1f, 1f, 0f, 1f);
  public static final Color TRANSPARENT= new Color(0f, 0f, 0f, 0f);
  public float red= 0, green= 0, blue= 0, alpha= 1;
  
  public Color() {}
  
  public Color(Color copy)
  {
    this.red= copy.red;
    this.green= copy.green;
    this.blue= copy.blue;
    this.alpha= copy.alpha;
  }
  /**
   * Integer channels are divided by 255, so 128 becomes about 0.502, and alpha is fully opaque.
   */
  public Color(int red0, int green0, int blue0)
  {
    set(1f, red0/255f, green0/255f, blue0/255f);
  }
  public Color(int red0, int green0, int blue0, int alpha0)
  {
    set(alpha0/255f, red0/255f, green0/255f, blue0/255f);
  }
  public Color(float red0, float green0, float blue0)
  {
    set(1f, red0, green0,  blue0);
  }
  public Color(float red0, float green0, float blue0, float alpha0)
  {
    set(alpha0, red0, green0, blue0);
  }

  /**
   * Takes alpha first, while every constructor takes it last.
   */
  public void set(float alpha0, float red0, float green0, float blue0)
  {
    alpha= alpha0;
    red= red0;
    green= green0;
    blue= blue0;
  }
  public int toArgb()
  {
    // Alpha goes in the lowest byte and blue in the highest, so RED packs to 255 | 255<<8 = 65535.
    // Each channel is truncated, so 0.999 gives 254.
    return (((int)(alpha*255f)) |
						 (((int)(red*255f)) << 8) |
						 (((int)(green*255f)) << 16) |
						 (((int)(blue*255f)) << 24));
  }
  public int toBgra()
  {
    // Blue goes in the lowest byte and alpha in the highest, so BLACK gives 255<<24, which is
    // negative as an int.
    return (((int)(blue*255f)) |
						 (((int)(green*255f)) << 8) |
						 (((int)(red*255f)) << 16) |
						 (((int)(alpha*255f)) << 24));
  }
  @Override
  public String toString()
  {
    StringBuffer sb= new StringBuffer();
    sb.append(red); sb.append(',');
    sb.append(green); sb.append(',');
    sb.append(blue); sb.append(',');
    sb.append(alpha);
    return sb.toString();
  }
  @Override
  public int hashCode()
  {
    // Colours that are equal pack to the same int, so this agrees with equals.
    return toArgb();
  }
  @Override
  public boolean equals(Object o)
  {
    if (!(o instanceof Color)) return false;
    Color c= (Color)o;
    // Floats are compared exactly, so 128/255 and 0.502 are not equal.
    return red == c.red &&
           green == c.green &&
           blue == c.blue &&
           alpha == c.alpha; 
  }
};
