package com.galrodor.map.geomap.util.list;

import com.galrodor.map.geomap.util.ElementSource;

/**
 * Iterator implementation to iterate over an ObjectList.
 *
 */
class ArrayIterator implements ElementSource
{
	ObjectList list = null;
	/**
	 * Starts at -1 because next pre-increments before reading.
	 */
	int index = -1;

	/*! Creates instance.
	*   \param list List to iterate.
	*/
	public ArrayIterator(ObjectList list) {
		this.list = list;
	}

	/*! Retrieves next element in list. Operation is synchronized.
	*   \return Next element or null.
	*/
	public Object next() {
		// Locks the list object itself, so writers must synchronize on it too to be excluded.
		synchronized(list) {
			if((++index)>=list.size)
				return null;
			return list.elements[index];
		}
	}

}
