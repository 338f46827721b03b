/*
 * An abstract contract for a keyed property store with read, write, remove and clear operations.
 */
package com.galrodor.map.geomap.feature.props;

import java.util.Enumeration;

public abstract class PropertySet {
	public static final String HIDDEN_PROPERTY_PREFIX = ".";
	
	public abstract Object getProperty(String key);
	public abstract int getPropertyCount();
	public abstract Enumeration getPropertyNames();
	public abstract Enumeration getPropertyValues();
	public abstract void setProperty(String key, Object value);
	public abstract void removeProperty(String key);
	public abstract void clear();
	
	/**
	 * Replaces this set's contents with those of src: clears first, then copies each name's value.
	 * Names must be Strings.
	 */
	public void copyFrom(PropertySet src) {
		clear();
		Enumeration names = src.getPropertyNames();
		while(names.hasMoreElements()) {
			String name = (String)names.nextElement();
			setProperty(name, src.getProperty(name));
		}
	}
}
