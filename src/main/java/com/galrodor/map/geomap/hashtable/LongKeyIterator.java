/*
 * Walks a LongEntry table from the last bucket down, following each chain from head to tail, and
 * returns each key in turn, giving 0 once the walk is exhausted.
 */
package com.galrodor.map.geomap.hashtable;

class LongKeyIterator implements LongIterator
{
  int index;
  LongEntry[] table;
  LongEntry current;

  LongKeyIterator(LongEntry[] table)
    {
      this.table = table;
      index = table.length;
    }

  final public long next()
    {
      if (current != null)
	{
	  LongEntry e = current;
	  current = e.next;
	  return e.key;
	}
      while (index-- > 0)
	if ((current = table[index]) != null)
	  {
	    LongEntry e = current;
	    current = e.next;
	    return e.key;
	  }
      return 0L;
    }
}
