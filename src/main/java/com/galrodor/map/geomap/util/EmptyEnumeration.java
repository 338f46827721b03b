/*
 * Stateless enumeration that is always empty; EMPTY can be shared, and nextElement returns null
 * rather than throwing.
 */
package com.galrodor.map.geomap.util;

import java.util.Enumeration;

/**
 * An enumeration that is empty
 */

public class EmptyEnumeration implements Enumeration {
	public final static EmptyEnumeration EMPTY = new EmptyEnumeration();
	
	public EmptyEnumeration() {
	}
	
	public boolean hasMoreElements() {
		return false;
	}
	
	public Object nextElement() {
		return null;
	}
}
