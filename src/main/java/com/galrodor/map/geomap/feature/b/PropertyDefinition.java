/*
 * Parses one property's definition from an SDF node, covering its type code, optionality,
 * type-specific constraints and default, and later checks values against those constraints. init
 * reads the type first because it decides which constraint keys are read. It checks the default
 * only after the constraints are loaded, so validate sees the final bounds. validate and
 * getDefaultValue branch on the same type codes, and getDefaultValue derives a fallback when no
 * default was given.
 */
package com.galrodor.map.geomap.feature.b;

import com.galrodor.map.geomap.util.resource.ResourceSource;
import com.galrodor.map.geomap.sdf.SdfInitializable;
import com.galrodor.sdf.SdfNode;
import com.galrodor.sdf.util.PooledTokenizer;

public class PropertyDefinition implements SdfInitializable {
  String name = null;
  String displayName = null;
  String description = null;
  
  // 0 = text, 1 = number, 2 = boolean, 3 = enumeration, 4 = constant
  int type = 0;
  boolean optional = false;
  
  String defaultValue = null; // Also used as predefined value for 'constant'
  int minLength = 0;           // For text
  int maxLength = Integer.MAX_VALUE;
  long min = Long.MIN_VALUE;    // For numbers
  long max = Long.MAX_VALUE;
  String[] values = null;     // for enumerations
  
  public void init(SdfNode node, ResourceSource resources) {
    
    this.name = node.getName();
    
    this.displayName = node.getString("displayName", (String)null);

    // A missing type means text; any unknown type string goes to node.fail.
    String stype = node.getString("type", "text");
    if (stype.equals("text")) {
      this.type = 0;
    }
    else if (stype.equals("number")) {
      this.type = 1;
    }
    else if (stype.equals("boolean")) {
      this.type = 2;
    }
    else if (stype.equals("enumeration")) {
      this.type = 3;
    }
    else if (stype.equals("constant")) {
      this.type = 4;
    }
    else {
      node.fail("invalid property type '"+stype+"'");
    }
    
    this.optional = node.getBoolean("optional", false);
    
    // Only the keys for this type are read, and the other fields keep their initial values; a text
    // property keeps min at Long.MIN_VALUE, for example.
    if (type == 1) {
      this.min = node.getLong("min", Long.MIN_VALUE);
      this.max = node.getLong("max", Long.MAX_VALUE);
    }
    
    if (type == 0) {
      this.minLength = node.getInt("minLength", 0);
      this.maxLength = node.getInt("maxLength", Integer.MAX_VALUE);
    }
    
    // Values are split on '|', so "red|green|blue" gives three values. The tokenizer comes from a
    // pool and is handed back after use.
    if (type == 3) {
      String vlist = node.getString("values");
      PooledTokenizer tok = PooledTokenizer.obtain();
      tok.reset(vlist, "|");
      int n = tok.countTokens();
      if (n<2) {
        node.fail("at least two enumeration values need to be specified");
      }
      this.values = new String[n];
      for (int i=0; i<n; i++) {
        this.values[i] = tok.nextToken();
      }
      tok.recycle();
    }
    
    // For a constant, the required "value" becomes the only value that validate accepts, and it is
    // not checked any further.
    if (type == 4) {
      this.defaultValue = node.getString("value");
    }
    else {
      this.defaultValue = node.getString("default", (String)null);
      if (this.defaultValue != null && !validate(this.defaultValue)) {
        node.fail("default value '"+this.defaultValue+"' does not match property constraints");
      }
      // With a positive minLength the fallback "" from getDefaultValue would break the constraint,
      // so a default is required.
      if (this.defaultValue == null && type == 0 && this.minLength > 0) {
        node.fail("missing default value (minimal text length is not 0)");
      }
    }
    
    this.description = node.getString("description", (String)null);
  }
  
  public String getName() {
    return this.name;
  }
  
  public boolean isOptional() {
    return this.optional;
  }
  
  /**
   * s must not be null, because each branch calls a method on it. Text length bounds are
   * inclusive: with minLength 2 and maxLength 4, "abc" passes and "a" fails. Booleans match
   * case-insensitively and enumeration values match exactly.
   */
  public boolean validate(String s) {
    if (type == 0) {
      int l = s.length();
      if (this.minLength<=l && l<=maxLength) {
        return true;
      }
      return false;
    }
    if (type == 1) {
      long value;
      // Text outside the long range fails to parse and is rejected. Both bounds are inclusive.
      try { value = Long.parseLong(s); }
      catch (Exception exc) { return false; }
      if (this.min <= value && value <= this.max) return true;
      return false;
    }
    if (type == 2) {
      if (s.equalsIgnoreCase("true") || s.equalsIgnoreCase("false")) return true;
      return false;
    }
    if (type == 3) {
      for (int i=0; i<values.length; i++) {
        if (s.equals(values[i])) return true;
      }
      return false;
    }
    if (type == 4) {
      return s.equals(defaultValue);
    }
    return false;
  }
  
  /**
   * For numbers the fallback is "0" when 0 is in range, otherwise min: with min 5 and max 10 it is
   * "5", and with min -10 and max -3 it is "-10". An enumeration falls back to its first value.
   */
  public String getDefaultValue() {
    if (defaultValue != null) return defaultValue;
    if (type == 0) {
      return "";
    }
    if (type == 1) {
      if (min <= 0 && 0 <= max) return "0";
      return Long.toString(min);
    }
    if (type == 2) {
      return "false";
    }
    if (type == 3) {
      return values[0];
    }
    return null;
  }
}
