package com.galrodor.map.geomap.util;

/**
 * A predicate used to test a value for a condition
 */

public interface Predicate {

	/**
	 * True when o meets the condition.
	 */
	public boolean test(Object o);
	
}
