package com.galrodor.map.geomap.util.list;

import com.galrodor.map.geomap.util.ElementSource;

import java.util.Enumeration;

/**
 * This class encapsulates an array of objects and offers
 * management methods.
 *
 */
public class ObjectList
{
	/**
	 * Only indices below size hold list content; the array may be longer.
	 */
	public Object[] elements = null;
	public int size = 0;

	/*! Creates instance.
	*/
	public ObjectList() {
	}

	/*! Sets size.
	*   Enlarges list size as necessary.
	*   \param s New list size.
	*/
	public final void setSize(int s) {
		// Shrinking only lowers size; the array and its old references stay.
		if(elements==null || s>elements.length)
			ensureCapacity(s);
		size = s;
	}

	/*! Clears list contents.
	*/
	public final void clear() {
		for(int i= 0; i<size; i++)
			elements[i] = null;
		size = 0;
	}

	/*! Appends element to list.
	*   \param e	Element to append.
	*   \return index where element was added.
	*/
	public final int add(Object e) {
		if(elements==null || size>=elements.length)
			ensureCapacity(size+1);
		elements[size] = e;
		return size++;
	}

	/*! Appends entire array to list.
	 *  \param list Array with objects to append.
	 *  \return New list size.
	 */
	public final int addAll(Object[] list) {
		// An empty array changes nothing; otherwise capacity grows once for the whole batch before
		// a single copy.
		if(list.length>0) {
			ensureCapacity(size+list.length);
			System.arraycopy(list, 0, elements, size, list.length);
			size += list.length;
		}
		return size;
	}

	/*! Finds element in list and returns index.
	*   \param e	Element to search for.
	*   \return	Index or -1.
	*/
	public final int indexOf(Object e) {
		for(int i = 0; i<size; i++) {
			// Compares by identity, not equals.
			if(elements[i]==e)
				return i;
		}
		return -1;
	}

	/*! Resizes element array.
	*   \param s New size of backing array.
	*/
	public final void resize(int s) {
		if(elements==null || s!=elements.length) {
			Object[] n = new Object[s];
			// Shrinking below size drops the trailing elements.
			if(size>s) size = s;
			if(elements!=null && size>0)
				System.arraycopy(elements, 0, n, 0, size);
			elements = n;
		}
	}

	/*! Grows list to hold s elements.
	*   \param s Size of list.
	*/
	public final void ensureCapacity(int s) {
		if(elements!=null && elements.length>=s)
			return;

		// Local size shadows the field and means capacity here. Starting at 2 matters, since 1
		// plus 1>>1 stays 1 and would loop forever.
		int size = (elements==null || elements.length<2)? 2 : elements.length;
		// Adds half each step: 2, 3, 4, 6, 9, 13 and so on until at least s.
		while(size<s) {
			size += (size>>1);
		}
		resize(size);
	}

	/*! Removes element from list.
	*   \param index Index of item to remove.
	*/
	public final void removeAt(int index) {
		// Indices at or above size are ignored.
		if(elements==null || index>=size)
			return;
		size --;
		if(index<size)
			System.arraycopy(elements, index+1, elements, index, size-index);
		// Clears the vacated last slot so the list keeps no stale reference.
		elements[size] = null;
	}

	/*! Removes all occurrences of an element from list.
	*   \param e	Element to remove.
	*/
	public final void remove(Object e) {
		for(int i = 0; i<size; i++) {
			if(elements[i]==e) {
				size --;
				if(i<size)
					System.arraycopy(elements, i+1, elements, i, size-i);
				elements[size] = null;
				i--;	// recheck the element shifted into this slot
			}
		}
	}

	/*! Retrieves enumeration that iterates over array.
	*   \return Iterator for this list.
	*/
	public Enumeration elements() {
		return new ListEnumeration(this);
	}

	/*! Creates iterator to process entire list.
	*   Beware that items may be added while iterating!
	*   \return Iterator for this list.
	*/
	public ElementSource iterator() {
		return new ArrayIterator(this);
	}

	/*! Copies list contents to array that already exists.
	*   \param array Array to copy to.
	*   \return	Number of copied items.
	*/
	public int copyTo(Object[] array) {
		// Copies at most array.length elements; the rest are left out.
		int m = Math.min(size, array.length);
		for(int i = 0; i<m; i++)
			array[i] = elements[i];
		return m;
	}

	/*! Retrieves string representation.
	*   Prints elements separated by commas and maps toString for each element.
	*   \return	String that shows list's contents.
	*/
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("[");
		for(int i = 0; i<size; i++) {
			if(i>0) sb.append(",");
			sb.append(elements[i]);
		}
		sb.append("]");
		return sb.toString();
	}
}
