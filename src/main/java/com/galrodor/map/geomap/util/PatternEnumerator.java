package com.galrodor.map.geomap.util;

import java.util.Enumeration;

/**
 * A enumeration for a string pattern
 */

class PatternEnumerator implements Enumeration {
	StringPattern pattern = null;
	/**
	 * Odd indices of parts hold variable names and even ones hold literal text, so start at 1 and
	 * step by 2.
	 */
	int index = 1;

	public PatternEnumerator(StringPattern pattern) {
		this.pattern = pattern;
	}
	
	public boolean hasMoreElements() {
		return index < pattern.parts.size();
	}
	
	public Object nextElement() {
		Object o = pattern.parts.elementAt(index);
		index += 2;  // skip non variable parts
		return o;
	}
}
