package com.galrodor.map.geomap.util;

/**
 * An interface for objects that produce a stream of Objects
 */

public interface ElementSource {

	/**
	 * Returns null when there are no more elements.
	 */
	public Object next();
}
