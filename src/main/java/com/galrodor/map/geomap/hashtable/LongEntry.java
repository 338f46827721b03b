/*
 * One node of a LongHashtable bucket chain; clone recursively copies the chain from this node
 * onward, sharing values.
 */
package com.galrodor.map.geomap.hashtable;

class LongEntry 
{
  long key;
  Object value;
  LongEntry next;

  protected Object clone()
    {
      LongEntry e = new LongEntry();
      e.key = key;
      e.value = value;
      if (next != null)
	e.next = (LongEntry) next.clone();
      else
	e.next = null;
      return e;
    }
}
