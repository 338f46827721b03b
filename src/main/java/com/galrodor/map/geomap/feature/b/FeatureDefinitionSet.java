/*
 * Builds a FeatureDefinition for each child key of an SDF node and indexes it twice: by key in
 * features and by display name in byDisplayName. Both tables are cleared first, so calling init
 * again replaces the earlier contents.
 */
package com.galrodor.map.geomap.feature.b;

import com.galrodor.map.geomap.util.resource.ResourceSource;
import com.galrodor.map.geomap.sdf.SdfInitializable;
import com.galrodor.sdf.SdfNode;

import java.util.Enumeration;
import java.util.Hashtable;

public class FeatureDefinitionSet implements SdfInitializable {

  Hashtable features = new Hashtable();
  Hashtable byDisplayName = new Hashtable();
  
  public void init(SdfNode node, ResourceSource resources) {
    features.clear();
    byDisplayName.clear();
    for (Enumeration en = node.getKeys(); en.hasMoreElements(); ) {
      String fname = (String)en.nextElement();
      SdfNode fnode = node.getNode(fname);
      FeatureDefinition fdef = new FeatureDefinition();
      fdef.init(fnode, resources);
      features.put(fname, fdef);
      // If two definitions share a display name, the one enumerated later overwrites the other in
      // this table.
      byDisplayName.put(fdef.getDisplayName(), fdef);
    }
  }
}
