/*
 * Abstract drawing surface that keeps the current style state (colour, font, scale, offset, mode,
 * alignment, layer, order) and leaves the drawing of shapes, text, geometries and rasters to
 * subclasses. Setters only store values for the drawing calls that follow. The bounds box and the
 * transform together yield getTransformedBounds, whose result is cached until either one changes.
 * The begin, end, reset and flushFrame hooks do nothing here.
 */
package com.galrodor.map.geomap.render;

import com.galrodor.map.geomap.util.resource.ResourceSource;
import com.galrodor.map.geomap.geo.AffineMatrix;
import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.geo.DoubleGeometry;
import com.galrodor.map.geomap.sdf.SdfInitializable;
import com.galrodor.sdf.SdfNode;
import com.galrodor.sdf.util.PooledTokenizer;

/**
 * This a painter for simple graphics elements.
 * It draws shapes, text, geometries and rasters.
 */
public abstract class Painter implements SdfInitializable
{
  protected int alignX= 0;
  protected int alignY= 0;
  protected int layer= 0;
  protected int order= 0;
  /**
   * Starts as the unit box at the origin, and setBounds overwrites this same object.
   */
  protected BoundingBox bounds= new BoundingBox(0,0,1,1);
  /**
   * Bounds mapped through the inverse transform, or null when they must be recomputed; setBounds
   * clears it, and so does a transform unequal to the last one.
   */
  protected BoundingBox cachedBounds= null;

  protected Color color= null;
  protected double scale= 1.0;
  protected double offset= 0.0;
  protected int mode= 0;
  protected double maxLength= 20.0;
  protected TextFont font= null;
  protected AffineMatrix transform= null;
  /**
   * The last non-null transform set; setting null keeps it, so restoring an equal transform reuses
   * the cached bounds.
   */
  protected AffineMatrix lastTransform= null;
  
  /**
   * A new painter draws in black with the default font.
   */
  public Painter()
  {
    color= Color.BLACK;
    font= TextFont.DEFAULT;
  }

  /// This sets the vertical alignment: 1 when centered, 0 otherwise.
  public void setCentered(int yes)
  {
    // Any value other than 1 counts as not centred, and the horizontal alignment is kept.
    int ay= (yes == 1) ? 1 : 0;
    setAlign(alignX, ay);
  }
  /// This sets the alignment flags for the painter
  public void setAlign(int alignX, int alignY)
  {
    this.alignX= alignX;
    this.alignY= alignY;
  }
  public int getAlignX() {return alignX;}
  public int getAlignY() {return alignY;}
  public void setLayer(int layer0)
  {
    layer= layer0;
  }
  public void setOrder(int order0)
  {
    order= order0;
  }
  public void init(SdfNode spec, ResourceSource res)
  {
    
  }
  public void setBounds(double x, double y, double dx, double dy)
  {
    bounds.x= x;
    bounds.y= y;
    bounds.dx= dx;
    bounds.dy= dy;
    cachedBounds= null;
  }
  public BoundingBox getBounds()
  {
    // Returns the field itself, so changing the box directly does not clear cachedBounds.
    return bounds;
  }
  public BoundingBox getTransformedBounds()
  {
    // Without a transform, the untransformed box itself is returned.
    if (transform == null) return bounds;
    if (cachedBounds != null) return cachedBounds;
    // Maps a copy of bounds through the inverted transform and keeps it until it is invalidated.
    AffineMatrix invTrans= new AffineMatrix(transform);
    invTrans.invert();
    cachedBounds= new BoundingBox(bounds);
    invTrans.transformBox(cachedBounds);
    return cachedBounds;
  }
  public void setColor(Color c)
  {
    this.color= c;
  }
  public void setScale(double scale0)
  {
    this.scale= scale0;
  }
  public void setOffset(double offset0)
  {
    this.offset= offset0;
  }
  public void setMaxLength(double l)
  {
    this.maxLength= l;
  }
  public void setMode(int mode0)
  {
    this.mode= mode0;
  }
  /**
   * This sets the font used to draw the text
   */
  public void setFont(TextFont font0)
  {
    this.font= font0;
  }
  public abstract double getAscent();
  public abstract double getDescent();
  public abstract double charWidth(char c);
  public abstract double stringWidth(String s);
  public void setTransform(AffineMatrix transform0)
  {
    this.transform= transform0;
    // A null transform is stored, but the cache and lastTransform stay as they were.
    if (transform0 != null)
      {
        // if same transform then we keep the same bounds
        if (!transform0.equals(lastTransform)) cachedBounds= null;
        lastTransform= transform0;
      }
  }
  public AffineMatrix getTransform()
  {
    return transform;
  }
  public void begin()
  {
    
  }
  public void end()
  {
    
  }
  public void flushFrame() {}
  public void reset()
  {
    
  }
  public abstract void finish();
  // shapes
  public abstract void drawRect(double x, double y, double width, double height);
  public abstract void fillRect(double x, double y, double width, double height);
  public abstract void drawOval(double x, double y, double width, double height);
  public abstract void fillOval(double x, double y, double width, double height);
  public abstract void drawLine(double ax, double ay, double bx, double by);
  public abstract void drawArc(double x, double y, double width, double height, double start, double extent);
  public abstract void fillArc(double x, double y, double width, double height, double start, double extent);
  // text
  public abstract void drawText(String s, double x, double y);
  public abstract void fillText(String s, double x, double y);
  public abstract void drawTextBox(String s, double x, double y, double w);
  public abstract void fillTextBox(String s, double x, double y, double w);
  // a geometry
  public abstract void drawGeometry(DoubleGeometry g);
  public abstract void fillGeometry(DoubleGeometry g);
  // a raster
  public abstract void drawRaster(Raster r, double x, double y);
  /**
   * Returns false here, and createRaster returns null, so a subclass that can draw natively
   * overrides both.
   */
  public boolean canDrawNative()
  {
    return false;
  }
  public PaintableRaster createRaster(int w, int h)
  {
    return null;
  }
  /**
   * Measures a text split into lines at line breaks.
   * The box gets the padding as x, the padded line height as y, the widest
   * line plus padding on both sides as dx and the height of all lines as dy.
   */
  public void measureText(String text, double pad, BoundingBox box)
  {
    // The tokenizer comes from a pool and goes back through recycle once the lines are counted.
    PooledTokenizer tok= PooledTokenizer.obtain();
    tok.reset(text, "\n\r");
    // Counts the lines as the tokens between the line break delimiters.
    int h= 0;
    double cw= 0;
    while (tok.hasMoreTokens())
      {
        h++;
        cw= Math.max(cw, stringWidth(tok.nextToken()));
      }
    tok.recycle();
    double desc= getDescent();
    double asc= getAscent();
    box.x= pad;
    // Each line is as tall as ascent plus descent plus one padding.
    box.y= asc+desc+pad;
    box.dx= cw + pad*2;
    // Two lines with ascent 8, descent 2 and pad 2 give y 12, dy 24, and dx equal to the widest
    // line plus 4.
    box.dy= h*box.y; // line per line
  }
};
