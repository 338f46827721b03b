/*
 * Walks every second element of a flat key/value array from a start offset, where offset 0 gives
 * the keys and 1 gives the values; a null array yields nothing.
 */
package com.galrodor.map.geomap.feature.props;

import java.util.Enumeration;

class PropertyEnumeration implements Enumeration {
	protected Object[] array = null;
	int i = 0;
	
	public PropertyEnumeration(Object[] array, int start_offset) {
		this.array = array;
		this.i = start_offset;
	}
	
	public boolean hasMoreElements() {
		return array != null && i < array.length;   
	}
	
	public Object nextElement() {
		Object value = array[i];
		i += 2;
		return value;
	}
}
