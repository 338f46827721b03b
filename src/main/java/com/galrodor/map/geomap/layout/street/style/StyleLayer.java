/*
 * Picks a BaseStyle for each feature from a default style and an optional list of variation rules.
 * init builds the default style from the node that resolveNode returns. For each entry of the
 * node's variations property it then builds a VariationRule, keeps the entry's config node and
 * creates a style for that rule alone, all held in one VariationSet. getStyle finds the rules a
 * feature matches and encodes them as one number. It then builds and caches a style from the
 * default config merged with each matched rule's node. Subclasses supply the style class through
 * newStyle.
 */
package com.galrodor.map.geomap.layout.street.style;

import com.galrodor.debug.Log2;
import com.galrodor.map.geomap.feature.Feature;
import com.galrodor.map.geomap.layout.street.function.DoubleFunction;
import com.galrodor.map.geomap.layout.street.transform.MapTransform;
import com.galrodor.map.geomap.util.Disposable;
import com.galrodor.map.geomap.util.EmptyEnumeration;
import com.galrodor.map.geomap.util.resource.ResourceSource;
import com.galrodor.sdf.SdfNode;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

public abstract class StyleLayer
{
  protected BaseStyle defaultStyle = null;
  protected VariationSet variations = null;
  protected Disposable listener = null;
  protected DoubleFunction scaleCurve = null;
  protected SdfNode params = null;

  public void init (SdfNode node, ResourceSource parent)
        throws IOException, ClassNotFoundException, IllegalAccessException, InstantiationException
  {
    // A subclass may return null here. Then there is no default style, and features that match no
    // rule get null from getStyle.
    params = resolveNode (node);
    if (params != null)
        setDefaultStyle (createStyle (params, parent));
    else
        setDefaultStyle (null);

    // Variations are read from the node passed in, not from the node that resolveNode returned.
    Object v = node.getProperty ("variations", (Object)null);

    int np = 0;
    Enumeration styles;
    // Both a Vector and an SdfNode of entries are accepted. Any other value, or none, leaves
    // variations null.
    if (v instanceof Vector)
    {
      Vector vv = (Vector)v;
      np = vv.size ();
      styles = vv.elements ();
    }
    else if (v instanceof SdfNode)
    {
      SdfNode vv = (SdfNode)v;
      np = vv.size ();
      styles = vv.getValues ();
    }
    else
    {
      variations = null;
      return;
    }
    variations = new VariationSet ();
    // context and both arrays must be in place before createStyleAt runs, because it reads them.
    variations.context = parent;

    variations.rules = new VariationRule[np];
    variations.variations = new SdfNode[np];
    int vcnt = 0;
    for (int i=0; i<np; i++)
    {
      // Each entry must be an SdfNode, or the cast throws.
      SdfNode sub = (SdfNode)styles.nextElement ();
      VariationRule v2 = new VariationRule (sub);
      variations.rules[i] = v2;
      variations.variations[i] = sub;

      // Collect the pattern elements of all rules
      Enumeration penum = v2.getPatternItems ();
      while (penum.hasMoreElements ())
      {
        variations.classCache.add (penum.nextElement ());
      }

      // Determine the maximum variation number
      if (vcnt < v2.variation)
        vcnt = v2.variation;

      // create a style for each rule as well
      createStyleAt (i);

    }

    // Adjust all variation counters to the same value
    for (int i=0; i<np; i++)
    {
      // This is set only after all rules are read, because the count depends on the largest
      // themeVariation. Values 0, 1 and 2 give a count of 3 for every rule.
      variations.rules[i].variationCount = vcnt+1;
    }
  }

  protected SdfNode resolveNode (SdfNode parent)
  {
    return parent;
  }

  protected abstract BaseStyle newStyle ();

  protected BaseStyle createStyle (SdfNode parent, ResourceSource context)
        throws IOException, ClassNotFoundException, IllegalAccessException, InstantiationException
  {
    // Instantiate the correct style class
    BaseStyle params = newStyle ();
    // Read the style parameters from the script node
    params.init (parent, context);
    if (listener != null)
        params.prepare (listener);
    return params;
  }

  public BaseStyle getStyle (Feature which, MapTransform transform)
  {
    // Quickly return the default style if we don't use a variation set
    if (variations == null)
        return defaultStyle;

    // Encode all rules that match the item into one signature
    long sig = -1;
    // Walking from the highest index down builds a base-n number with the matched indices as
    // digits. With 3 rules, matches 2 and 0 give 2, then 3*2+0 = 6. A single match i gives i, the
    // same key that createStyleAt uses.
    VariationRule[] vars = variations.rules;
    for (int i=vars.length-1; i>=0; i--)
    {
      if (vars[i].matches (which, transform))
      {
        if (sig >= 0)
          sig = vars.length * sig + i;
        else
          sig = i;
      }
    }
    if (sig < 0)
      return defaultStyle;

    BaseStyle style = (BaseStyle)variations.styleCache.get(sig);
    if (style != null)
        return style;

    // Add all parameter sets to create a parameter set for the
    // given rule set
    com.galrodor.sdf.SdfNode cfg = (params != null) ? params.copy() : (new com.galrodor.sdf.SdfNode());
    // Decoding takes the lowest digit first, so nodes are merged in ascending rule order: 6 yields
    // rule 0, then rule 2.
    long idx = sig;
    for(;;)
    {
      int i = (int)idx % vars.length;
      cfg.merge (variations.variations[i]);
      idx = idx / vars.length;
      if (idx == 0)
        break;
    }

    // Create the style with this configuration as parameter set
    try
    {
        style = createStyle (cfg, variations.context);
    }
    catch (Exception ex)
    {
        Log2.warning ("Could not create style", ex);
        // On failure the default style is cached under this key as well, so creation is not
        // retried for the same set of rules.
        style = defaultStyle;
    }

    variations.styleCache.put (sig, style);
    return style;
  }

  /** Create and cache the style for a single rule */
  protected void createStyleAt (int idx)
  {
    // Builds the style for a one-rule signature, keyed by the rule index.
    com.galrodor.sdf.SdfNode cfg = (params != null) ? params.copy() : (new com.galrodor.sdf.SdfNode());
    cfg.merge (variations.variations[idx]);
    BaseStyle style = null;
    try
    {
        style = createStyle (cfg, variations.context);
    }
    catch (Exception ex)
    {
        Log2.warning ("Could not create style", ex);
        style = defaultStyle;
    }
    // If creation failed and there is no default style, nothing is cached.
    if (style != null)
        variations.styleCache.put (idx, style);
  }

  public void setDefaultStyle (BaseStyle style)
  {
    defaultStyle = style;
  }

  public Enumeration getRules ()
  {
    if (variations == null)
        return EmptyEnumeration.EMPTY;
    return variations.classCache.elements ();
  }

  public Enumeration getStyles ()
  {
    if (variations == null)
        return EmptyEnumeration.EMPTY;
    return variations.styleCache.elements ();
  }

  public void setListener (Disposable listener)
  {
    this.listener = listener;

    // Only cached variation styles are prepared here, not the default style, whatever their
    // layer type.
    Enumeration e = getStyles ();
    while (e.hasMoreElements ())
    {
      BaseStyle ls = (BaseStyle)e.nextElement ();
      ls.prepare (listener);
    }
  }

  public void clearStyles ()
  {
    if (defaultStyle != null)
        defaultStyle.reset ();
    if (variations != null)
    {
      // Only keys 0 to n-1, which hold the single-rule styles, are reset here. Styles cached under
      // combined signatures are not visited.
      int np = variations.rules.length;
      for (int i=0; i<np; i++)
      {
        BaseStyle ls = (BaseStyle)variations.styleCache.get (i);
        if (ls != null)
            ls.reset ();
      }
    }
  }

  public double getMaxScale (MapTransform transform)
  {
    // Use the scale curve if one is set
    if (scaleCurve != null)
        return transform.scaleBase * scaleCurve.evaluate (transform.scaleMagnified);

    // Without a curve the result is the largest extent among the default style and the single-rule
    // styles, or 0 if there are none.
    double scale = 0;
    if (defaultStyle != null)
    {
        scale = defaultStyle.getExtent (transform);
    }
    if (variations != null)
    {
        int np = variations.rules.length;
        for (int i=0; i<np; i++)
        {
            BaseStyle ls = (BaseStyle)variations.styleCache.get (i);
            if (ls != null)
            {
                double s = ls.getExtent (transform);
                if (s > scale)
                    scale = s;
            }
        }
    }
    return scale;
  }
}
