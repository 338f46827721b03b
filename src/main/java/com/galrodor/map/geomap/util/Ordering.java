package com.galrodor.map.geomap.util;

/**
 * Ordering Interface for use by Tools that need to sort objects.
 */

public interface Ordering {
	/**
	 * Negative means this object sorts before obj; SortedVector relies on this sign.
	 */
	public int compare(Object obj);
}
