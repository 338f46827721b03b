/*
 * Decides whether a feature falls under one variation of a style layer. readConfig reads optional
 * tests from a config node. matches applies each test that is set, in turn, and returns false at
 * the first one that fails. It returns true when all pass or none are set. StyleLayer sets
 * variationCount after it has read all the rules.
 */
package com.galrodor.map.geomap.layout.street.style;

import com.galrodor.map.geomap.feature.Feature;
import com.galrodor.map.geomap.feature.PatternFilter;
import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.geo.Range;
import com.galrodor.map.geomap.layout.street.transform.MapTransform;
import com.galrodor.map.geomap.util.EmptyEnumeration;
import com.galrodor.map.geomap.sdf.SdfProperties;
import com.galrodor.sdf.SdfNode;

import java.util.Enumeration;

public class VariationRule
{
  protected VariationSet variationSet = null;
  protected int variation = -1;
  protected int variationCount = 1;
  private PatternFilter pattern = null;
  private int idRemainder = 0;
  private int idModulus = 0;
  private Range ppu = null;
  private Range bbSize = null;
  private Range drawbbSize = null;
  private Range level = null;
  private BoundingBox bbox = new BoundingBox ();

  public VariationRule ()
  {
  }
  public VariationRule (SdfNode cfg)
  {
    readConfig (cfg);
  }

  public void readConfig (SdfNode cfg)
  {
    ppu = SdfProperties.getIntervalOrDefault (cfg, "ppu", (Range)null);
    bbSize = SdfProperties.getIntervalOrDefault (cfg, "bbSize", (Range)null);
    drawbbSize = SdfProperties.getIntervalOrDefault (cfg, "drawbbSize", (Range)null);
    level = SdfProperties.getIntervalOrDefault (cfg, "level", (Range)null);

    this.variation = cfg.getInt ("themeVariation", -1);
    String str = cfg.getString ("idClass", (String)null);
    if (str != null)
    {
      int p = str.indexOf ('/');
      // idClass is written as remainder/modulus with a 1-based remainder, so 3/4 matches ids whose
      // id % 4 is 2. The string must contain '/', or substring throws.
      idRemainder = Integer.parseInt (str.substring (0, p)) - 1;
      idModulus = Integer.parseInt (str.substring (p+1));
    }
    else
      idModulus = 0;

    str = cfg.getString ("pattern", (String)null);
    // An empty pattern counts as no pattern.
    if (str != null && str.length () > 0)
    {
      boolean cs = cfg.getBoolean ("caseSensitive", true);
      pattern = new PatternFilter (str, cs);
    }
    else
      pattern = null;
  }

  public Enumeration getPatternItems ()
  {
    if (pattern != null)
      return pattern.enumeratePatterns ();
    return EmptyEnumeration.EMPTY;
  }

  public boolean matches (Feature which, MapTransform transform)
  {
    // Check all filter expressions for the theme
    if (variation >= 0)
    {
      // Check if the variation number registered for this item matches
      Object o = which.properties.getProperty (".variation");
      // The .variation property must hold an Integer, and a feature without it never matches a
      // rule that sets themeVariation. For example, value 5 with a count of 3 matches variation 2.
      if (o == null || ((Integer)o).intValue() % variationCount != variation)
        return false;
    }
    if (idModulus > 0)
    {
      // Only return those with the correct id class
      if ((which.id % idModulus) != idRemainder)
        return false;
    }
    if (ppu != null)
    {
      double sc = transform.baseScale;
      // The ppu bounds are inclusive and are tested against the transform's base scale.
      if (sc < ppu.min || sc > ppu.max)
        return false;
    }
    if (level != null)
    {
      int ll = which.getLevel ();
      if (ll < level.min)
        return false;
      if (ll > level.max)
        return false;
    }
    if (bbSize != null || drawbbSize != null)
    {
      // bbox is a field that is refilled on each call.
      which.shape.getBoundingBox (bbox);
      double mext = bbox.getMaxExtension ();
      if (bbSize != null && !bbSize.contains (mext))
        return false;
      if (drawbbSize != null)
      {
        double sc = transform.baseScale;
        // This tests the extent times the base scale, so an extent of 0.01 at scale 1000 gives 10.
        if (!drawbbSize.contains (mext * sc))
          return false;
      }
    }
    if (pattern != null)
    {
      if (! pattern.matches(which))
        return false;
    }
    return true;
  }
}
