/*
 * Maps long keys to objects in an array of singly linked LongEntry chains. Each key is folded to
 * an int by XOR of its high and low halves before a bucket is picked. get, put and remove locate
 * entries through that same index. put grows the table by rehash once count reaches threshold, and
 * retain removes entries in place by testing their values.
 */
package com.galrodor.map.geomap.hashtable;

import com.galrodor.map.geomap.util.Predicate;
import java.util.Enumeration;

/**
 * Chained hashtable with long keys, similar to java.util.Hashtable.
 */
public class LongHashtable
{
  public LongEntry[] table;
  public int count;
  public int threshold;
  private float loadFactor;
  private float rehashFactor;

  public LongHashtable(int initialCapacity, float loadFactor,
		       float rehashFactor)
    {
      // Capacity must be positive and loadFactor above zero; the defaults give threshold 75.
      if ((initialCapacity <= 0) || (loadFactor <= 0.0))
	throw new IllegalArgumentException();
      this.loadFactor = loadFactor;
      this.rehashFactor = rehashFactor;
      table = new LongEntry[initialCapacity];
      threshold = (int)(initialCapacity * loadFactor);
    }

  public LongHashtable()
    {
      this(101, 0.75f, 2.0f);
    }

  final public int size()
    {
      return count;
    }

  final private LongIterator keys()
    {
      return new LongKeyIterator(table);
    }

  final public Enumeration elements()
    {
      return new LongValueEnumerator(table);
    }

  final public Object get(long key)
    {
      LongEntry[] ht = table;
      // Folding lets both halves affect the bucket: key 5 gives hash 5, while 1L << 32 gives hash
      // 1; the mask then keeps the index non-negative.
      int hash = (int) (key ^ (key >>> 32));
      LongEntry e = ht[(hash & 0x7FFFFFFF) % ht.length];
      while (e != null) {
	if (e.key == key)
	  return e.value;
	e = e.next;
      }
      return null;
    }

  protected final void rehash()
    {
      int oldCapacity = table.length;
      LongEntry[] oldHt = table;
      // The defaults grow 101 buckets to 203, with threshold 152.
      int newCapacity = ((int)(oldCapacity * rehashFactor)) + 1;
      LongEntry[] newHt = new LongEntry[newCapacity];

      threshold = (int)(newCapacity * loadFactor);
      table = newHt;

      int index = oldCapacity;
      while (index-- > 0)
	{
	  LongEntry old = oldHt[index];
	  while (old != null)
	    {
	      LongEntry e = old;
	      old = old.next;

	      // This uses the same fold and mask as get and put, so entries land where later lookups
	      // search.
	      int j = ((((int) 
			 (e.key ^ (e.key >>> 32)))
			& 0x7FFFFFFF) % newCapacity);
	      e.next = newHt[j];
	      newHt[j] = e;
	    }
	}
    }

  final public Object put(long key, Object value)
    {
      // Makes sure the key is not already in the hashtable.
      LongEntry[] ht = table;
      
      int hash = (int) (key ^ (key >>> 32));
      int index = (hash & 0x7FFFFFFF) % ht.length;
      LongEntry e = ht[index];
      while (e != null)
	if (e.key == key)
	  {
	    Object old = e.value;
	    e.value = value;
	    return old;
	  }
	else
	  e = e.next;
      // Only new keys reach this check, so replacing a value never grows the table.
      if (count >= threshold)
	{
	  // Rehash the table if the threshold is exceeded
	  rehash();
	  // ht and index still refer to the old array, so the insert restarts against the new one.
	  return put(key, value);
	}

      // Creates the new entry.
      e = new LongEntry();
      e.key = key;
      e.value = value;
      e.next = ht[index];
      ht[index] = e;
      count++;
      return null;
    }

  final public Object remove(long key)
    {
      LongEntry[] ht = table;

      int hash = (int) (key ^ (key >>> 32));
      int index = (hash & 0x7FFFFFFF) % ht.length;
      LongEntry e = ht[index];
      // prev trails e so that a matched entry can be unlinked; when the match is the chain head,
      // the bucket slot itself moves to the next entry.
      LongEntry prev = null;
      while (e != null)
	if (e.key == key)
	  {
	    if (prev != null)
	      prev.next = e.next;
	    else
	      ht[index] = e.next;
	    
	    count--;
	    return e.value;
	  }
	else
	  {
	    prev = e;
	    e = e.next;
	  }
      return null;
    }

  /**
   * Keeps only entries whose value passes test, scanning every bucket and unlinking the rest while
   * decrementing count.
   */
  public final void retain(Predicate test)
    {
      LongEntry tab[] = table;
      for (int index = tab.length; --index >= 0;)
	{
	  LongEntry e = tab[index];
	  LongEntry prev = null;
	  while (e != null)
	    if (test.test(e.value))
	      {
		// Only kept entries become prev, so after a removal prev still points at the last survivor
		// and the next unlink splices from it.
		prev = e;
		e = e.next;
	      }
	    else
	      {
		if (prev != null)
		  prev.next = e.next;
		else
		  tab[index] = e.next;

		count--;
		e = e.next;
	      }
	}
    }

  final public void clear()
    {
      LongEntry tab[] = table;
      for (int index = tab.length; --index >= 0;)
	tab[index] = null;
      count = 0;
    }

  final public Object clone()
    {
      // The default table built here is replaced, so the copy takes this table's length and
      // settings; chains are copied node by node and values are shared.
      LongHashtable copy = new LongHashtable();
      copy.table = new LongEntry[table.length];
      copy.count = count;
      copy.threshold = threshold;
      copy.loadFactor = loadFactor;
      copy.rehashFactor = rehashFactor;
      for (int i = table.length; i -- > 0;)
	if (table[i] != null)
	  copy.table[i] = (LongEntry) table[i].clone();
	else
	  copy.table[i] = null;
      return copy;
    }

  final public String toString()
    {
      int max = size() - 1;
      StringBuffer buf = new StringBuffer();
      LongIterator k = keys();
      Enumeration e = elements();
      buf.append("{");
      
      for (int i = 0; i <= max; i++) {
	// Keys and values are walked in the same bucket and chain order, so the i-th pair matches; an
	// empty table prints only the braces.
	String sk = Long.toString(k.next());
	String sv = String.valueOf(e.nextElement());
	buf.append(sk + "=" + sv);
	if (i < max)
	  buf.append(", ");
      }
      buf.append("}");
      return buf.toString();
    }
}
