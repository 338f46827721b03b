/*
 * Maps object keys to values in an array of singly linked ObjectEntry chains, storing each key's
 * hashCode in its entry. Lookups compare that stored hash before calling equals. rehash
 * redistributes entries by the stored hash without calling hashCode again. When count reaches
 * threshold, put grows the table and then retries.
 */
package com.galrodor.map.geomap.hashtable;

import java.util.Enumeration;

/**
 * Chained hashtable with Object keys, similar to java.util.Hashtable.
 */
public class ObjectHashtable
{
  public ObjectEntry[] table;
  public int count;
  public int threshold;
  private float loadFactor;
  private float rehashFactor;

  public ObjectHashtable(int initialCapacity, float loadFactor,
			   float rehashFactor)
    {
      // Capacity must be positive and loadFactor above zero; the defaults give threshold 75.
      if ((initialCapacity <= 0) || (loadFactor <= 0.0))
	throw new IllegalArgumentException();
      this.loadFactor = loadFactor;
      this.rehashFactor = rehashFactor;
      table = new ObjectEntry[initialCapacity];
      threshold = (int)(initialCapacity * loadFactor);
    }

  public ObjectHashtable()
    {
      this(101, 0.75f, 2.0f);
    }

  final public int size()
    {
      return count;
    }

  final private Enumeration keys()
    {
      return new ObjectKeyEnumerator(table);
    }

  final public Enumeration elements()
    {
      return new ObjectValueEnumerator(table);
    }

  final public Object get(Object key)
    {
      ObjectEntry[] ht = table;
      // A null key fails here with NullPointerException; the mask below turns a negative hash into
      // a valid index, so hash -5 lands in bucket 29 of 101.
      int hash = key.hashCode();
      ObjectEntry e = ht[(hash & 0x7FFFFFFF) % ht.length];
      while (e != null)
	if ((e.hash == hash) && e.key.equals(key))
	  return e.value;
	else
	  e = e.next;
      return null;
    }

  protected final void rehash()
    {
      int oldCapacity = table.length;
      ObjectEntry[] oldHt = table;
      // The defaults grow 101 buckets to 203, with threshold 152.
      int newCapacity = ((int)(oldCapacity * rehashFactor)) + 1;
      ObjectEntry[] newHt = new ObjectEntry[newCapacity];

      threshold = (int)(newCapacity * loadFactor);
      table = newHt;

      int index = oldCapacity;
      while (index-- > 0)
	{
	  ObjectEntry old = oldHt[index];
	  while (old != null)
	    {
	      ObjectEntry e = old;
	      old = old.next;

	      // The cached hash is used, so hashCode is not called again while the table grows.
	      int j = (e.hash & 0x7FFFFFFF) % newCapacity;
	      e.next = newHt[j];
	      newHt[j] = e;
	    }
	}
    }

  final public Object put(Object key, Object value)
    {
      ObjectEntry[] ht = table;
      int hash = key.hashCode();
      int index = (hash & 0x7FFFFFFF) % ht.length;
      ObjectEntry e = ht[index];
      while (e != null)
	if ((e.hash == hash) && e.key.equals(key))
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
	  // ht and index still refer to the old array, so the insert restarts against the grown one.
	  return put(key, value);
	}

      // Creates the new entry.
      e = new ObjectEntry();
      e.hash = hash;
      e.key = key;
      e.value = value;
      e.next = ht[index];
      ht[index] = e;
      count++;
      return null;
    }

  final public void clear()
    {
      ObjectEntry tab[] = table;
      for (int index = tab.length; --index >= 0;)
	tab[index] = null;
      count = 0;
    }

  final public Object clone()
    {
      // The default table built here is replaced, so the copy takes this table's length and
      // settings; chains are copied node by node, and keys and values are shared.
      ObjectHashtable copy = new ObjectHashtable();
      copy.table = new ObjectEntry[table.length];
      copy.count = count;
      copy.threshold = threshold;
      copy.loadFactor = loadFactor;
      copy.rehashFactor = rehashFactor;
      for (int i = table.length; i -- > 0;)
	if (table[i] != null)
	  copy.table[i] = (ObjectEntry) table[i].clone();
	else
	  copy.table[i] = null;
      return copy;
    }

  final public String toString()
    {
      int max = size() - 1;
      StringBuffer buf = new StringBuffer();
      Enumeration k = keys();
      Enumeration e = elements();
      buf.append("{");
      
      for (int i = 0; i <= max; i++) {
	// Keys and values come in the same bucket and chain order, so the i-th pair matches; an empty
	// table prints only the braces.
	String sk = k.nextElement().toString();
	String sv = String.valueOf(e.nextElement());
	buf.append(sk + "=" + sv);
	if (i < max)
	  buf.append(", ");
      }
      buf.append("}");
      return buf.toString();
    }
}
