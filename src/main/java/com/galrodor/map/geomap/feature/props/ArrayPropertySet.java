/*
 * Stores properties in one flat array of alternating keys and values, which is null when empty.
 * Lookups scan the even indices, and setProperty and removeProperty either change a value in place
 * or build a resized copy of the array.
 */
package com.galrodor.map.geomap.feature.props;

import java.util.Enumeration;

public class ArrayPropertySet extends PropertySet {
	protected Object[] properties = null;
	
	public ArrayPropertySet() { super(); }

	public ArrayPropertySet(Object[] properties) {
		this.properties = properties;
	}
	
	public Object getProperty(String key) {
		Object[] properties = this.properties;
		if (properties == null) return null;
		for(int i=0;i<properties.length;i+=2) {
			 if (properties[i].equals(key)) return properties[i+1];
		}
		return null;
	}

	public int getPropertyCount() {
		Object[] properties = this.properties;
		// Each pair takes two slots, so length 6 means 3 properties.
		return properties == null ? 0 : properties.length / 2; 
	}
	
	/**
	 * An enumeration keeps the array it was given, so later adds or removals, which build a new
	 * array, are not seen by it, while in-place value changes are.
	 */
	public Enumeration getPropertyNames() {
		return new PropertyEnumeration(properties, 0);
	}

	public Enumeration getPropertyValues() {
		return new PropertyEnumeration(properties, 1);
	}

	public void setProperty(String key, Object value) {
		if (properties != null) {
			for(int i=0;i<properties.length;i+=2) {
				 if (properties[i].equals(key)) {
					 properties[i+1] = value;
					 return;
				 }
			}
			// A new key grows the array by one pair and is appended at the end.
			Object[] new_properties = new Object[properties.length + 2]; 
			System.arraycopy(properties, 0, new_properties, 0, properties.length);
			properties = new_properties;
		} else { 
			properties = new Object[2];
		}
		properties[properties.length-2] = key;
		properties[properties.length-1] = value;		
	}

	public void removeProperty(String key) {
		if (properties == null) return;
		int i = 0;
		while(i<properties.length) {
			 if (properties[i].equals(key)) break;
			 i += 2;
		}
		
		if (i >= properties.length) return;
		
		// Removing the only pair resets the array to null, which matches the empty state.
		if (properties.length == 2) {
			properties = null;
			return;
		}

		Object[] new_properties = new Object[properties.length - 2]; 
		// Copies the pairs before and after the removed pair, which closes the gap.
		System.arraycopy(properties, 0, new_properties, 0, i);
		System.arraycopy(properties, i + 2, new_properties, i, properties.length - i - 2);
		properties = new_properties;
	}
	
	public String toString() {
		if (properties == null) return "[]";
		StringBuffer buffer = new StringBuffer();
		buffer.append('[');
		int count = properties.length/2;
		for(int i=0; i<count; i++) {
			if (i > 0) buffer.append(',');
			buffer.append(properties[i*2]);
			buffer.append(':');
			buffer.append(properties[i*2+1]);
		}
		buffer.append(']');
		return buffer.toString();		
	}
	
	public void clear() {
		properties = null;
	}

}
