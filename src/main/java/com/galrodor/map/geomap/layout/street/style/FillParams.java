package com.galrodor.map.geomap.layout.street.style;

import com.galrodor.map.geomap.render.Color;

/**
 * Colors, widths and flags for filling a symbol with optional border, center and arrow.
 */
public class FillParams extends SymbolParams
{
  public Color fillColor = null;
  public Color borderColor = null;
  public double widthScale = 1;
  public double dashOffset = 0;

  public Color centerColor = null;
  public double centerWidth = 0;


  public double arrowWidth = 0;


  public boolean filled = false;
}
