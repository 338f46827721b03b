package com.galrodor.map.geomap.util;

import java.util.Vector;

/**
 * A sorted vector, that treats stored elements as Ordering objects
 */

public class SortedVector extends Vector {
	
	public SortedVector() {
		super();
	}
	
	public SortedVector(int size) {
		super(size);
	}
	
	/**
	 * Every stored element must implement Ordering. A new element goes before the first stored one
	 * whose compare is >= 0, so it lands ahead of equal elements.
	 */
	@Override
	public boolean add(Object obj) {
		int p = 0;
		while(p < size() && ((Ordering)super.elementAt(p)).compare(obj) < 0) {
			p++;
		}
		super.insertElementAt(obj, p);
		return true;
	}
	
	@Override
	public void addElement(Object obj) {
		add(obj);
	}
}
