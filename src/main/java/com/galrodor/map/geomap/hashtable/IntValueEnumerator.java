/*
 * Enumerates IntEntry values from the last bucket down, chain by chain. hasMoreElements moves
 * index to the next non-empty bucket and parks its head in current, so nextElement returns that
 * head without scanning again; once the walk ends it yields null.
 */
package com.galrodor.map.geomap.hashtable;

import java.util.Enumeration;

class IntValueEnumerator implements Enumeration
{
  int index;
  IntEntry[] table;
  IntEntry current;

  IntValueEnumerator(IntEntry[] table)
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
	  IntEntry e = current;
	  current = e.next;
	  return e.value;
	}
      while (index-- > 0)
	if ((current = table[index]) != null)
	  {
	    IntEntry e = current;
	    current = e.next;
	    return e.value;
	  }
      return null;
    }
}
