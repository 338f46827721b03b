/*
 * Maps string keys to string values, filled directly or from the entries of an SdfNode.
 */
package com.galrodor.map.geomap.util;

import com.galrodor.sdf.SdfNode;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * A String lookup table
 */

public class StringTable {
	Hashtable entries = new Hashtable();
	
	public StringTable() {
	}
	
	public void load(SdfNode node) {
		if(node != null) {
			Enumeration  keys = node.getKeys();
			while(keys.hasMoreElements()) {
				String key = (String)keys.nextElement();
				Object value = node.getValue(key);
				// Non-string values are skipped; loading adds to existing entries and overwrites
				// matching keys without clearing.
				if(value instanceof String) {
					entries.put(key, value);
				}
			}
		}
	}
	
	public void clear() {
		entries.clear();
	}
	
	public void put(String key, String value) {
		// Hashtable rejects a null key or value with NullPointerException.
		entries.put(key, value);
	}
	
	public String get(String key) {
		// Returns null for an unknown key.
		return (String)entries.get(key);
	}
	
	@Override
	public String toString() {
		return entries.toString();
	}
}
