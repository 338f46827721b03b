/*
 * Enumerates ObjectEntry values from the last bucket down, chain by chain. hasMoreElements moves
 * index to the next non-empty bucket and parks its head in current, so nextElement returns that
 * head without scanning again; once the walk ends it yields null.
 */
package com.galrodor.map.geomap.hashtable;

import java.util.Enumeration;

class ObjectValueEnumerator implements Enumeration
{
  int index;
  ObjectEntry[] table;
  ObjectEntry current;

  ObjectValueEnumerator(ObjectEntry[] table)
    {
      this.table = table;
      index = table.length;
    }

  public boolean hasMoreElements()
    {
      if (current != null)
	return true;
      while (index-- > 0)
	if ((current = table[index]) != null)
	  return true;
      return false;
    }

  public Object nextElement()
    {
      if (current != null)
	{
	  ObjectEntry e = current;
	  current = e.next;
	  return e.value;
	}
      while (index-- > 0)
	if ((current = table[index]) != null)
	  {
	    ObjectEntry e = current;
	    current = e.next;
	    return e.value;
	  }
      return null;
    }
}
