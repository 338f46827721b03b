/*
 * A property set that is always empty: reads return null, zero or an empty enumeration, setters
 * and removers throw, and clear does nothing. INSTANCE is a shared instance.
 */
package com.galrodor.map.geomap.feature.props;

import com.galrodor.map.geomap.util.EmptyEnumeration;

import java.util.Enumeration;

public class EmptyPropertySet extends PropertySet {
	public static final EmptyPropertySet INSTANCE = new EmptyPropertySet();
	
	public Object getProperty(String key) {
		return null;
	}

	public int getPropertyCount() {
		return 0;
	}

	public Enumeration getPropertyNames() {
		return EmptyEnumeration.EMPTY;
	}

	public Enumeration getPropertyValues() {
		return EmptyEnumeration.EMPTY;
	}

	public void removeProperty(String key) {
		throw new RuntimeException("properties cannot be removed");
	}

	public void setProperty(String key, Object value) {
		throw new RuntimeException("properties cannot be set");
	}
	
	/**
	 * Because clear does nothing, copyFrom into this set succeeds when the source is empty.
	 */
	public void clear() {
		return;
	}

}
