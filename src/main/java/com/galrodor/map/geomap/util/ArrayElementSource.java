/*
 * Hands out elements one at a time from a fixed array snapshot. The snapshot is built from a
 * Vector's elements or a Hashtable's keys while holding that collection's lock, so later changes
 * to the collection are not seen.
 */
package com.galrodor.map.geomap.util;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * An ElementSource that delivers all elements of an array.
 */

public class ArrayElementSource implements ElementSource {
	Object[] items = null;
	int index = 0;
	
	protected ArrayElementSource(Object[] items) {
		this.items = items;
	}
	
	public static final ElementSource fromVector(Vector v) {
		synchronized(v) {
			Object[] l = new Object[v.size()];
			for(int i=0; i<l.length; i++) {
				l[i] = v.elementAt(i);
			}
			return new ArrayElementSource(l);
		}
	}
	
	public static final ElementSource fromHashtable(Hashtable t) {
		synchronized(t) {
			Object[] l = new Object[t.size()];
			Enumeration e = t.keys();
			for(int i=0; i<l.length; i++) {
				l[i] = e.nextElement();
			}
			return new ArrayElementSource(l);
		}
	}
	
	public Object next() {
		// Returns null once exhausted, so a null element stored in the array looks the same as the
		// end.
		if(index < items.length) {
			return items[index++];
		} else {
			return null;
		}
	}
}
