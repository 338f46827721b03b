/*
 * Reads a feature type's definition from an SDF node: its name, display name, geometry kind,
 * description and a table of PropertyDefinition objects keyed by property name, each filled by its
 * own init. applyTo then writes the type onto a Feature and sets each non-optional property to its
 * default value. init has to run before applyTo, or the type is null and the table is empty.
 */
package com.galrodor.map.geomap.feature.b;

import com.galrodor.map.geomap.feature.Feature;
import com.galrodor.map.geomap.util.resource.ResourceSource;
import com.galrodor.map.geomap.sdf.SdfInitializable;
import com.galrodor.sdf.SdfNode;
import com.galrodor.sdf.SdfNodeBase;

import java.util.Enumeration;
import java.util.Hashtable;

public class FeatureDefinition implements SdfInitializable {

  String type = null;
  String displayName = null;
  String description = null;
  
  Hashtable properties = new Hashtable();
  
  // 0 = single point, 1 = single line, 2 = single area
  int geometryType = 0;
  
  public FeatureDefinition() {
    geometryType = 0;
  }
  
  public void init(SdfNode node, ResourceSource resources) {
    type = node.getName();
    // The display name falls back to the node name when the node has none.
    displayName = node.getString("displayName", type);
    
    // The text is matched case-sensitively to codes 0, 1 or 2; any other text is reported through
    // node.fail.
    String geometrytypestr = node.getString("geometryType");
    if (geometrytypestr.equals("single-point")) {
      geometryType = 0;
    }
    else if (geometrytypestr.equals("single-line")) {
      geometryType = 1;
    }
    else if (geometrytypestr.equals("single-area")) {
      geometryType = 2;
    }
    else {
      node.fail("unknown geometry type '"+geometrytypestr+"'");
    }
    
    // Passing a null default makes the properties node optional. Both branches install a new
    // table, so calling init again drops the properties read before.
    SdfNode pnode = node.getNode("properties", (SdfNodeBase)null);
    if (pnode == null) {
      properties = new Hashtable();
    }
    else {
      properties = new Hashtable();
      for (Enumeration en = pnode.getKeys(); en.hasMoreElements(); ) {
        String propname = (String)en.nextElement();
        SdfNode propnode = pnode.getNode(propname);
        PropertyDefinition pdef = new PropertyDefinition();
        pdef.init(propnode, resources);
        properties.put(propname, pdef);
      }
    }
    
    description = node.getString("description", (String)null);
  }

  public String getType() {
    return type;
  }
  
  public int getGeometryType() {
    return geometryType;
  }
  
  public String getDisplayName() {
    return displayName;
  }
  
  /**
   * Optional properties are left as they are on the feature. A required number property with min
   * 5, max 10 and no default gets "5".
   */
  public void applyTo(Feature feature) {
    feature.type = type;
    for (Enumeration en = properties.elements(); en.hasMoreElements(); ) {
      PropertyDefinition def = (PropertyDefinition)en.nextElement();
      if (!def.isOptional()) {
        feature.properties.setProperty(def.getName(), def.getDefaultValue());
      }
    }
  }
}
