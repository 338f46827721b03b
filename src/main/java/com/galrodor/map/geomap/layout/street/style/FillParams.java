package com.galrodor.map.geomap.layout.street.style;

import com.galrodor.map.geomap.render.Color;

/**
 * Colors, widths and flags for filling an area with optional border, shadow and symbol.
 */
public class FillParams extends SymbolParams
{
  public Color fillColor = null;
  public Color borderColor = null;
  public double borderWidth = 1;
  public double borderDash = 0;

  public Color shadowColor = null;
  public double shadowOffsetX = 0;


  public double shadowOffsetY = 0;


  public boolean shadowShiftGeometry = false;
}
