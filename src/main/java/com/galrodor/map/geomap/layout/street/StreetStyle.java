/*
 * Base for styles that draw street map items on a layer. init reads the enabled flag, an optional
 * visibility range and the motion flags from a config node. isVisible and updateHidden test those
 * values against a ToggleState and the transform's base scale. applyStyle then sets the painter
 * order and the transform padding before drawing. The draw, label and frame methods do nothing
 * here and are left for subclasses. release calls back every LayerStyleListener registered through
 * addListener, and zoomFlags keeps one boolean for each zoom step from -5 to 5.
 */
package com.galrodor.map.geomap.layout.street;

import com.galrodor.map.geomap.geo.Range;
import com.galrodor.map.geomap.layout.labeling.LabelMatcher;
import com.galrodor.map.geomap.layout.street.transform.MapTransform;
import com.galrodor.map.geomap.render.Painter;
import com.galrodor.map.geomap.render.ToggleState;
import com.galrodor.map.geomap.util.Disposable;
import com.galrodor.map.geomap.util.resource.ResourceSource;
import com.galrodor.map.geomap.sdf.SdfInitializable;
import com.galrodor.map.geomap.sdf.SdfProperties;
import com.galrodor.sdf.SdfNode;

import java.io.IOException;
import java.util.Vector;

/**
 * An abstract base class for a rendering style of street map items,
 * drawn on a layer. It keeps a list of listeners, a visibility range
 * and a set of zoom flags.
 */
public abstract class StreetStyle implements Disposable, SdfInitializable
{
  /**
   * Listeners in the order they were added. Duplicates are kept, so a listener added twice is
   * called twice.
   */
  protected Vector listeners = null;
  protected String name = null;
  protected String displayName = null;
  protected Range visibility = null;
  protected boolean enabled = true;
  protected boolean drawAtMotion = true;
  protected boolean labelAtMotion = true;
  protected boolean highQualityAtMotion = false;
  // One flag for each zoom step from -5 to 5
  protected boolean[] zoomFlags = null;

  /**
   * Set by updateHidden if the style is disabled, hidden during motion
   * or outside its visibility range.
   */
  protected boolean culled = false;
  /**
   * Padding that applyStyle passes to the transform. It stays 1 in this class, and getScale sets
   * it back to 1.
   */
  protected double scale = 1;

  public StreetStyle ()
  {
    listeners = new Vector ();
    name = null;
    visibility = null;
    enabled = true;
	drawAtMotion = true;
	labelAtMotion = true;
    // Eleven entries, at index zoom+5, cover zoom steps -5 through 5.
    zoomFlags = new boolean[11];
  }

  /** Add a listener that is notified by notifyListeners.
   */
  public void addListener (LayerStyleListener l)
  {
    listeners.addElement (l);
  }

  public void removeListener (LayerStyleListener l)
  {
    // removeElement drops only the first matching entry, so a listener that was added twice stays
    // registered once.
    listeners.removeElement (l);
  }

  /** Notifies all listeners.
   */
  protected void notifyListeners ()
  {
    // The size is read again on each step, so a listener added during a callback is also called in
    // this same pass.
    for (int i=0; i<listeners.size(); i++)
    {
      LayerStyleListener l = (LayerStyleListener)listeners.elementAt (i);
      l.onLoadEvent (this);
    }
  }

  public void init (SdfNode cfg, ResourceSource context)
     throws IOException, ClassNotFoundException, 
            IllegalAccessException, InstantiationException
  {
      // Keys missing from the node fall back to the defaults given here. labelAtMotion defaults to
      // false, while the constructor sets it to true.
      this.enabled = cfg.getBoolean ("enabled", true);
      // With no visibility range the style counts as visible at any scale.
      this.visibility = SdfProperties.getIntervalOrDefault (cfg, "visibility", (Range)null);
      this.drawAtMotion = cfg.getBoolean ("drawAtMotion", true);
      this.labelAtMotion = cfg.getBoolean ("labelAtMotion", false);
      this.highQualityAtMotion = cfg.getBoolean ("highQualityAtMotion", false);
      this.displayName = cfg.getString ("displayName", (String)null);
  }

  public void clearListeners ()
  {
    listeners.removeAllElements ();
  }

  public String getName () { return name; }

  /**
   * Returns the name it was given.
   */
  public String setName (String s)
  {
	name = s;
	return s;
  }

  public void setEnabled (boolean f)
  {
    enabled = f;
  }

  public boolean isEnabled ()
  {
    return enabled;
  }

  public void clearZoomFlags ()
  {
    for (int i=0; i<zoomFlags.length; i++)
      zoomFlags[i] = false;
  }

  public void setZoomFlag (int zoom)
  {
    if (zoom < -5)
      return;
    if (zoom > 5)
      return;
    // Subtracting -5 turns the step into an index: zoom -5 gives 0, zoom 0 gives 5 and zoom 5
    // gives 10. Steps outside that range are ignored.
    zoomFlags[zoom - -5] = true;
  }

  public boolean getZoomFlag (int zoom)
  {
    if (zoom < -5)
      return false;
    if (zoom > 5)
      return false;
    return zoomFlags[zoom - -5];
  }

  public boolean isVisible (ToggleState toggle, MapTransform transform)
  {
	if (toggle != null)
	{
		// When toggle.visible is set and drawAtMotion is off, the style is hidden before any other
		// check runs.
		if (toggle.visible && ! drawAtMotion)
			return false;
	}

    if (! enabled)
      return false;
	// Without a transform or a visibility range there is no scale to test, so an enabled style
	// counts as visible.
	if (transform==null)
	  return true;
	if (visibility == null)
	  return true;
    double scaleBase = transform.baseScale;
    // Both bounds are inclusive: with a range of 2 to 8, base scale 8 is visible and 8.1 is not.
    return visibility.min <= scaleBase && scaleBase <= visibility.max;
  }

  /**
   * Needs a non-null toggle and transform. Order 2 is chosen only when toggle.isVisible() is true
   * and highQualityAtMotion is off; otherwise the order is 1.
   */
  protected void applyStyle (ToggleState toggle, Painter painter, MapTransform transform)
  {
    // Set the correct drawing order
    if (toggle.isVisible() && ! highQualityAtMotion)
      painter.setOrder (2);
    else
      painter.setOrder (1);

    // Padding uses the scale field, which is 1 unless a subclass changes it.
    transform.setPadding (scale);
  }

  /** Resets the scale to 1 and returns it.
   */
  public double getScale (MapTransform transform)
  {
    scale = 1.0;
    return 1.;
  }

  public void prepareLayout (MapTransform transform)
  {
  }

  /** Sets the culled flag if the style is disabled, hidden during motion
   * or the transform is outside the visibility range.
   */
  public void updateHidden (ToggleState toggle, Painter painter, MapTransform transform)
  {
    // Cleared first so that a result from an earlier call does not carry over.
    culled = false;
    // Unlike isVisible, this needs a non-null toggle, and also a non-null transform whenever a
    // visibility range is set.
    if (! enabled || (toggle.visible && ! drawAtMotion))
    {
      culled = true;
      return;
    }
    if (visibility != null)
    {
      double scaleBase = transform.baseScale;
      // The inverse of the inclusive range test in isVisible.
      if (visibility.min > scaleBase || scaleBase > visibility.max)
        culled = true;
    }
  }

  /**
   * This and the other empty methods below do nothing in this class.
   */
  public void beginDraw (ToggleState toggle, Painter painter, MapTransform transform)
  {
  }

  public void drawItem (ToggleState toggle, Painter painter, MapTransform transform, int index)
  {
  }

  public void drawItemSide (ToggleState toggle, Painter painter, MapTransform transform, int index)
  {
  }

  public void drawSymbol (ToggleState toggle, Painter painter, MapTransform transform, int index)
  {
  }

  public void endDraw (ToggleState toggle, Painter painter, MapTransform transform)
  {
  }

  public void finishDraw (ToggleState toggle, Painter painter, MapTransform transform)
  {
  }

  public void labelItem (ToggleState toggle, Painter painter, MapTransform transform,LabelMatcher matcher)
  {
  }

  public void postLabel (ToggleState toggle, Painter painter, MapTransform transform,LabelMatcher matcher)
  {
  }

  public void beforeFrame (MapTransform transform)
  {
  }

  public void afterFrame (MapTransform transform)
  {
  }

  public void endFrame (MapTransform transform)
  {
  }

  public void dispose ()
  {
  }

  public void release ()
  {
	// Notify all listeners that the style is ready
	notifyListeners ();
  }

  public void drawGroup (ToggleState toggle, Painter painter, MapTransform transform, Vector group)
  {
  }

  public String toString ()
  {
    // Returns null until setName is called.
    return this.name;
  }
}
