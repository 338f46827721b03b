/*
 * Maps int keys to objects in an array of singly linked IntEntry chains, where bucket (key &
 * 0x7FFFFFFF) % table.length holds each key. get and put both find entries through that index.
 * When count reaches threshold, put grows the array through rehash and then retries itself.
 */
package com.galrodor.map.geomap.hashtable;

import java.util.Enumeration;

/**
 * Chained hashtable with int keys, similar to java.util.Hashtable.
 */
public class IntHashtable
{
  public IntEntry[] table;
  public int count;
  /**
   * A new key triggers growth once count reaches this value, which is capacity times loadFactor,
   * truncated; the defaults give 101 * 0.75 = 75.
   */
  public int threshold;
  private float loadFactor;
  private float rehashFactor;

  public IntHashtable(int initialCapacity, float loadFactor,
		      float rehashFactor)
    {
      // Capacity must be positive and loadFactor above zero; rehashFactor is taken as given.
      if ((initialCapacity <= 0) || (loadFactor <= 0.0))
	throw new IllegalArgumentException();
      this.loadFactor = loadFactor;
      this.rehashFactor = rehashFactor;
      table = new IntEntry[initialCapacity];
      threshold = (int)(initialCapacity * loadFactor);
    }

  public IntHashtable()
    {
      this(101, 0.75f, 2.0f);
    }

  final public int size()
    {
      return count;
    }

  final private LongIterator keys()
    {
      return new IntKeyIterator(table);
    }

  final public Enumeration elements()
    {
      return new IntValueEnumerator(table);
    }

  final public Object get(int key)
    {
      IntEntry[] ht = table;
      // The mask clears the sign bit so negative keys still give a valid index: -5 becomes
      // 2147483643, which modulo 101 is bucket 29.
      IntEntry e = ht[(key & 0x7FFFFFFF) % ht.length];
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
      IntEntry[] oldHt = table;
      // With the defaults, 101 buckets grow to 203 and threshold becomes 152.
      int newCapacity = ((int)(oldCapacity * rehashFactor)) + 1;
      IntEntry[] newHt = new IntEntry[newCapacity];

      threshold = (int)(newCapacity * loadFactor);
      table = newHt;

      int index = oldCapacity;
      while (index-- > 0)
	{
	  IntEntry old = oldHt[index];
	  while (old != null)
	    {
	      IntEntry e = old;
	      old = old.next;

	      // The index is recomputed against the new length, and each entry is pushed onto the head
	      // of its new bucket.
	      int j = ((e.key & 0x7FFFFFFF) % newCapacity);
	      e.next = newHt[j];
	      newHt[j] = e;
	    }
	}
    }

  final public Object put(int key, Object value)
    {
      // Makes sure the key is not already in the hashtable.
      IntEntry[] ht = table;
      
      int index = (key & 0x7FFFFFFF) % ht.length;
      IntEntry e = ht[index];
      while (e != null)
	if (e.key == key)
	  {
	    Object old = e.value;
	    e.value = value;
	    return old;
	  }
	else
	  e = e.next;
      // Only new keys reach this check, so replacing a value never grows the table; with threshold
      // 75, the insert made while count is 75 triggers it.
      if (count >= threshold)
	{
	  // Rehash the table if the threshold is exceeded
	  rehash();
	  // ht and index still refer to the old array, so the insert restarts and recomputes both
	  // against the grown table.
	  return put(key, value);
	}

      // Creates the new entry.
      e = new IntEntry();
      e.key = key;
      e.value = value;
      e.next = ht[index];
      ht[index] = e;
      count++;
      return null;
    }

  final public void clear()
    {
      IntEntry tab[] = table;
      // The array length is kept; only the bucket heads and count are reset.
      for (int index = tab.length; --index >= 0;)
	tab[index] = null;
      count = 0;
    }

  final public Object clone()
    {
      // The default table built here is replaced next, so the copy takes this table's length and
      // settings; chains are copied node by node while values are shared.
      IntHashtable copy = new IntHashtable();
      copy.table = new IntEntry[table.length];
      copy.count = count;
      copy.threshold = threshold;
      copy.loadFactor = loadFactor;
      copy.rehashFactor = rehashFactor;
      for (int i = table.length; i -- > 0;)
	if (table[i] != null)
	  copy.table[i] = (IntEntry) table[i].clone();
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
	// Both walkers visit buckets from the highest index down and each chain from head to tail, so
	// the i-th key pairs with the i-th value; an empty table prints only the braces.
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
