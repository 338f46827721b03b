/*
 * One node of an ObjectHashtable bucket chain, holding the key's hashCode in hash; clone
 * recursively copies the chain onward, sharing keys and values.
 */
package com.galrodor.map.geomap.hashtable;

class ObjectEntry 
{
  int hash;
  Object key;
  Object value;
  ObjectEntry next;

  protected Object clone()
    {
      ObjectEntry e = new ObjectEntry();
      e.hash = hash;
      e.key = key;
      e.value = value;
      if (next != null)
	e.next = (ObjectEntry) next.clone();
      else
	e.next = null;
      return e;
    }
}
