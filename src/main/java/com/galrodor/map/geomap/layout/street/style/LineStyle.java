/*
 * Reads a line style from a config node and turns it into paint parameters for each frame. init
 * parses the width curves with CurveFactory. It reads the border, center and arrow settings only
 * when their color is set. apply evaluates the curves at the transform's magnified scale,
 * multiplies the result by the base scale and fills the PaintParams. It leaves out the border, the
 * center or the arrows when the detail scale is not above their threshold. getWidth repeats the
 * width and border math of apply, so getExtent can report half the drawn width.
 */
package com.galrodor.map.geomap.layout.street.style;

import com.galrodor.map.geomap.layout.street.function.CurveFactory;
import com.galrodor.map.geomap.layout.street.function.DoubleFunction;
import com.galrodor.map.geomap.layout.street.transform.MapTransform;
import com.galrodor.map.geomap.render.Color;
import com.galrodor.map.geomap.util.resource.ResourceSource;
import com.galrodor.map.geomap.sdf.SdfProperties;
import com.galrodor.sdf.SdfNode;

/** A line rendering style with optional border, center line and arrows.
 */
public class LineStyle extends BaseStyle
{
  public Color borderColor = null;
  public double borderDashDistance = 0;

  public Color fillColor = null;
  public Color noBorderFillColor = null;
  public DoubleFunction widthFunction = null;

  public DoubleFunction borderWidthFunction = null;
  public DoubleFunction centerWidthFunction = null;
  public double borderThreshold = 0;
  public double centerThreshold = 0;

  public double arrowWidth = 0;
  public double arrowLength = 0;
  public double arrowDist = 0;
  public double arrowThreshold = 0;
  public double arrowShaftWidth = 0;
  public double arrowShaftLength = 0;
  public double dashDistance = 0;

  public Color arrowColor = null;
  public Color centerColor = null;
  public double centerDashDistance = 0;

  public LineStyle ()
  {
  }

  public void init (SdfNode cfg, ResourceSource parent)
  {
    // Read the style parameters from the script node
    fillColor = SdfProperties.getColorOrDefault (cfg, "fillColor", (Color)null);
    noBorderFillColor = SdfProperties.getColorOrDefault (cfg, "noBorderFillColor", (Color)null);
    dashDistance = cfg.getDouble ("dashDistance", 0);

    // widthFunction takes precedence over width. If neither is set, the width curve is the
    // constant 1.0.
    String width = cfg.getString ("widthFunction", (String)null);
    if (width == null)
      width = cfg.getString ("width", "1.0");
    widthFunction = CurveFactory.parse (width);

    borderColor = SdfProperties.getColorOrDefault (cfg, "borderColor", (Color)null);
    if (borderColor != null)
    {
      // For the border the order is reversed: borderWidth is read before borderWidthFunction. If
      // neither is set, apply derives the border width from the line width.
      String bw = cfg.getString ("borderWidth", (String)null);
      if (bw == null)
        bw = cfg.getString ("borderWidthFunction", (String)null);
      if (bw != null)
        borderWidthFunction = CurveFactory.parse (bw);
      // Thresholds default to 0, so the part shows at any detail scale above 0.
      borderThreshold = cfg.getDouble ("borderThreshold", 0);
      borderDashDistance = cfg.getDouble ("borderDashDistance", 0);
    }

    centerColor = SdfProperties.getColorOrDefault (cfg, "centerColor", (Color)null);
    if (centerColor != null)
    {
      String cw = cfg.getString ("centerWidth", (String)null);
      if (cw != null)
        centerWidthFunction = CurveFactory.parse (cw);
      centerThreshold = cfg.getDouble ("centerThreshold", 0);
      centerDashDistance = cfg.getDouble ("centerDashDistance", 0);
    }

    // Read parameters for arrow marks
    arrowColor = SdfProperties.getColorOrDefault (cfg, "arrowColor", (Color)null);
    if (arrowColor != null)
    {
      arrowThreshold = cfg.getDouble ("arrowThreshold", 0);
      arrowWidth = cfg.getDouble ("arrowWidth", 0.4);
      // arrowLength defaults to arrowWidth, which is read first, so arrows are as long as they are
      // wide unless set.
      arrowLength = cfg.getDouble ("arrowLength", arrowWidth);
      arrowDist = cfg.getDouble ("arrowDist", 5);
      arrowShaftLength = cfg.getDouble ("arrowShaftLength", 0);
      arrowShaftWidth = cfg.getDouble ("arrowShaftWidth", 0.1);
    }

    // alternateColor is used only when there is no centerColor. It draws a center line as wide as
    // the line itself, dashed at alternateDistance, which defaults to 5.
    if (centerColor==null)
    {
        centerColor = SdfProperties.getColorOrDefault (cfg, "alternateColor", (Color)null);
        if (centerColor != null)
        {
            centerDashDistance = cfg.getDouble ("alternateDistance", 5);
            centerThreshold = cfg.getDouble ("alternateThreshold", 0);
            centerWidthFunction = widthFunction;
        }
    }
  }

  public void apply (MapTransform transform, PaintParams params)
  {
    // Thresholds are compared with scaleDetail, and the test is strict: a threshold of 2 hides the
    // part at detail scale 2. Widths use scaleBase times a curve evaluated at scaleMagnified.
    double scale = transform.scaleDetail;

    // Apply line fill color
    params.strokeColor = fillColor;
    // The line width is scaleBase times the curve at scaleMagnified. Later sizes derive from it.
    params.strokeWidth = transform.scaleBase * widthFunction.evaluate (transform.scaleMagnified);
    params.strokeDash = dashDistance;

    // Apply line border if scale exceeds given threshold
    // Add the line pattern offset to the border
    if (scale > borderThreshold && borderColor != null)
    {
      params.borderColor = borderColor;
      if (borderWidthFunction != null)
           params.borderWidth = transform.scaleBase * borderWidthFunction.evaluate (transform.scaleMagnified);
      else
      {
           // The default border is a fifth of the line width but at least scaleBase. For example,
           // stroke width 6 at scaleBase 2 gives 1.2, which is raised to 2.
           params.borderWidth = params.strokeWidth * 0.2;
           if (params.borderWidth < transform.scaleBase)
             params.borderWidth = transform.scaleBase;
      }
      params.borderDash = borderDashDistance;
    }
    else
    {
      // Remove the border and use the no-border fill color if one is set
      params.borderColor = null;
      if (noBorderFillColor != null)
          params.strokeColor = noBorderFillColor;
    }

    // Apply line center if scale exceeds a threshold
    // Add the offset to the center as well
    if (scale > centerThreshold && centerColor != null)
    {
      params.centerColor = centerColor;
      if (centerWidthFunction != null)
          params.centerWidth = transform.scaleBase * centerWidthFunction.evaluate (transform.scaleMagnified);
      else
          params.centerWidth = params.strokeWidth * 0.2;
      params.centerDash = centerDashDistance;
    }
    else
      params.centerColor = null;

    // Apply arrow color if scale exceeds a threshold
    if (scale > arrowThreshold && arrowColor != null)
    {
      // Arrow sizes scale with the line width. With a width of 4 and arrowWidth 0.4, the arrow
      // width is 1.6; with arrowDist 5, the spacing is 20.
      params.arrowColor = arrowColor;
      params.arrowWidth = arrowWidth * params.strokeWidth;
      params.arrowLength = arrowLength * params.strokeWidth;
      params.arrowSpacing = arrowDist * params.strokeWidth;
      params.arrowShaftWidth = arrowShaftWidth  * params.strokeWidth;
      params.arrowShaftLength = arrowShaftLength  * params.strokeWidth;
    }
    else
      params.arrowColor = null;
  }

  public double getWidth (MapTransform transform)
  {
    // This is the same stroke width that apply computes.
    double r = transform.scaleBase * widthFunction.evaluate (transform.scaleMagnified);
    if (borderColor != null && transform.scaleDetail > borderThreshold)
    {
      // This is the same border width rule as apply, so the two must be changed together.
      double m = (borderWidthFunction != null)
                 ? (transform.scaleBase * borderWidthFunction.evaluate (transform.scaleMagnified))
                 : Math.max (r * 0.2, transform.scaleBase);
      // The border is added on both sides: a stroke of 6 with a border of 2 gives 10.
      r += 2 * m;
    }
    return r;
  }

  @Override
  public double getExtent (MapTransform transform)
  {
    // Half the full width plus one, so a width of 10 gives an extent of 6.
    return getWidth (transform) / 2 + 1;
  }
}
