/*
 * A style layer whose styles are SymbolStyle objects, configured from the symbol child of the
 * layer's node. renderFeature picks the style for a feature through the variation rules and
 * applies it to the given SymbolParams.
 */
package com.galrodor.map.geomap.layout.street.style;

import com.galrodor.map.geomap.feature.Feature;
import com.galrodor.map.geomap.layout.street.transform.MapTransform;
import com.galrodor.sdf.SdfNode;
import com.galrodor.sdf.SdfNodeBase;

public class SymbolLayer extends StyleLayer
{
  protected SymbolStyle symbol = null;
  protected VariationSet variationSet = null;

  protected BaseStyle newStyle ()
  {
    return new SymbolStyle ();
  }

  protected SdfNode resolveNode (SdfNode parent)
  {
    // Any failure reading the child yields null, which init turns into a null default style.
    try { return parent.getNode ("symbol", (SdfNodeBase)null); }
    catch (Exception ex) { return null; }
  }

  public void renderFeature (Feature item, MapTransform transform, SymbolParams params)
  {
    // The cast holds because newStyle only creates SymbolStyle objects; the result is null when
    // there is no default style.
    SymbolStyle style = (SymbolStyle)this.getStyle (item, transform);
    if (style != null)
      style.apply (transform, params);
  }
}
