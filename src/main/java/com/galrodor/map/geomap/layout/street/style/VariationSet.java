/*
 * Holds what StyleLayer builds from a variations list. It keeps the rules and their config nodes
 * in parallel arrays by index, the resource context for creating styles, a cache of styles keyed
 * by rule signature, and the pattern items collected from all rules.
 */
package com.galrodor.map.geomap.layout.street.style;

import com.galrodor.map.geomap.geo.Range;
import com.galrodor.map.geomap.hashtable.LongHashtable;
import com.galrodor.map.geomap.util.list.ObjectList;
import com.galrodor.map.geomap.util.resource.ResourceSource;
import com.galrodor.sdf.SdfNode;

public class VariationSet
{
  ResourceSource context = null;
  SdfNode[] variations = null;
  VariationRule[] rules = null;

  LongHashtable styleCache = new LongHashtable ();
  ObjectList classCache = new ObjectList ();
  Range bounds = new Range ();
}
