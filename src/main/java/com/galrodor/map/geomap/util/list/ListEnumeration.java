package com.galrodor.map.geomap.util.list;

/**
 * Enumeration implementation to iterate over an ObjectList.
 *
 */
class ListEnumeration implements java.util.Enumeration
{
	ObjectList list = null;
	int index = 0;

	/*! Creates instance.
	*   \param list List to enumerate.
	*/
	public ListEnumeration(ObjectList list) {
		this.list = list;
	}

	/*! Tells if there is more items to retrieve.
	*   \return	True if more items.
	*/
	public boolean hasMoreElements() {
		// Reads size live, so elements added during enumeration are included.
		return index<list.size;
	}

	/*! Retrieves next element in list.
	*   \return Next element.
	*/
	public Object nextElement() {
		// Past the end this reads beyond size; call hasMoreElements first.
		return list.elements[index++];
	}

}
