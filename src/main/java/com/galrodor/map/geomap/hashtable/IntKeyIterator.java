/*
 * Walks an IntEntry table from the last bucket down, following each chain from head to tail, and
 * returns keys widened to long, giving 0 once the walk is exhausted.
 */
package com.galrodor.map.geomap.hashtable;

class IntKeyIterator implements LongIterator
{
  int index;
  IntEntry[] table;
  IntEntry current;

  IntKeyIterator(IntEntry[] table)
    {
      this.table = table;
      index = table.length;
    }

  final public long next()
    {
      if (current != null)
	{
	  IntEntry e = current;
	  current = e.next;
	  return e.key;
	}
      while (index-- > 0)
	if ((current = table[index]) != null)
	  {
	    IntEntry e = current;
	    current = e.next;
	    return e.key;
	  }
      return 0L;
    }
}
