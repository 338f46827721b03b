/*
 * Keeps a sorted, duplicate-free set of cell keys in a growable long array, where each key packs x
 * in the upper 32 bits and y in the lower 32. add finds its slot by binary search, and removeAll
 * and intersect filter this set in place by merging two sorted arrays.
 */
package com.galrodor.map.geomap.feature.loader;

public class CellKeySet {
	/**
	 * Only the first size slots are valid, and they stay in ascending order, which both merges
	 * rely on.
	 */
	public long keys[] = null;
	public int size = 0;
	
	public CellKeySet() {
		keys = new long[2];
	}
	
	
	protected static final int cellX(long key) {
		return (int)((key >>> 32) & 0x00000000ffffffffL);
	}

	protected static final int cellY(long key) {
		return (int)(key & 0x00000000ffffffffL);
	}
	
	
	/**
	 * Doubles from the current length, so length 2 and capacity 5 give 8.
	 */
	protected final void ensureCapacity(int capacity) {
		if (keys.length >= capacity) return;
		int new_capacity = keys.length;
		while (new_capacity < capacity) new_capacity = new_capacity << 1;
		resize(new_capacity);
	}
	 
	protected final void resize(int new_capacity) {
		if (new_capacity == keys.length) return;
		long new_array[] = new long[new_capacity];
		// Shrinking below size drops the keys at the tail.
		if (size > new_capacity) size = new_capacity;
		if (keys != null && size > 0) System.arraycopy(keys, 0, new_array, 0, size);
		keys = new_array; 
	}
	
	public void add(long key) {
		int next = 0;
		int begin = -1;
		int end = size;
		
		// keys[begin] < key < keys[end] holds throughout, and when begin and end meet, end is the
		// insertion point. A key that is already present returns with no change.
		while(true) {
			if (begin+1 == end) {
				next = end;
				break;
			}
			int pos = (begin+end)/2;
			if (keys[pos] == key) return;
			if (keys[pos] < key) begin = pos;
			else end = pos;
		}

		insertAt(next, key);
	}
	
	protected void insertAt(int pos, long key) {
		int new_size = (size > pos ? size : pos) + 1;
		if (keys.length < new_size) ensureCapacity(new_size);
		if (pos < size) System.arraycopy(keys, pos, keys, pos+1, size-pos);
		size = new_size;
		keys[pos] = key;
	}
	
	public void removeAll(CellKeySet other) {
		int skpos = 0;
		int dst = 0;
		for(int pos=0; pos<size; pos++) {
			long key = keys[pos];
			// skpos only moves forward, and once other is used up, the remaining keys are kept.
			if (skpos < other.size) {				
				boolean found = false;
				do {
					long check_key = other.keys[skpos];
					if (key == check_key) { found = true; break; }
					if (check_key > key) break;
				} while (++skpos < other.size);
				
				if (found) continue;

				keys[dst++] = key;
			} else {
				keys[dst++] = key;
			}
		}
		size = dst;
	}
	
	public void intersect(CellKeySet other) {
		int skpos = 0;
		int dst = 0;
		for(int pos=0; pos<size; pos++) {
			long key = keys[pos];
			for(;skpos<other.size;skpos++) {
				long check_key = other.keys[skpos];
				if (key == check_key) keys[dst++] = key;
				if (check_key > key) break;
			}
		}
		size = dst;
	}
	
	public String toString() {
		StringBuffer b = new StringBuffer();
		b.append('[');
		for(int i=0; i<size; i++) {
			if (i > 0) b.append(", ");
			b.append(keys[i]);
		}
		b.append(']');
		return b.toString();
	}
	
}
