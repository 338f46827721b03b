/*
 * Hands out one long key per call to next; both key walkers implement it.
 */
package com.galrodor.map.geomap.hashtable;

public interface LongIterator
{
  public long next();
}
