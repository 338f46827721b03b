/*
 * One node of an IntHashtable bucket chain; clone recursively copies the chain from this node
 * onward, sharing values.
 */
package com.galrodor.map.geomap.hashtable;

class IntEntry 
{
  int key;
  Object value;
  IntEntry next;

  protected Object clone()
    {
      IntEntry e = new IntEntry();
      e.key = key;
      e.value = value;
      if (next != null)
	e.next = (IntEntry) next.clone();
      else
	e.next = null;
      return e;
    }
}
