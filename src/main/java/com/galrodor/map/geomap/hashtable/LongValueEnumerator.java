/*
 * Enumerates LongEntry values from the last bucket down, chain by chain. hasMoreElements moves
 * index to the next non-empty bucket and parks its head in current, so nextElement returns that
 * head without scanning again; once the walk ends it yields null.
 */
package com.galrodor.map.geomap.hashtable;

import java.util.Enumeration;

class LongValueEnumerator implements Enumeration
{
  int index;
  LongEntry[] table;
  LongEntry current;

  LongValueEnumerator(LongEntry[] table)
    {
      this.table = table;
      index = table.length;
    }

  final public boolean hasMoreElements()
    {
      if (current != null)
	return true;
      while (index-- > 0)
	if ((current = table[index]) != null)
	  return true;
      return false;
    }

  final public Object nextElement()
    {
      if (current != null)
	{
	  LongEntry e = current;
	  current = e.next;
	  return e.value;
	} 
      while (index-- > 0)
	if ((current = table[index]) != null)
	  {
	    LongEntry e = current;
	    current = e.next;
	    return e.value;
	  }
      return null;
    }
}
