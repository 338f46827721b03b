package com.galrodor.map.geomap.util.task;

import com.galrodor.map.geomap.util.ElementSource;

/**
 * Iterator interface to TaskQueue instances.
 */
class QueueIterator implements ElementSource
{
	QueueNode node = null;

	/*! Creates instance, sets start node.
	*   \param node Node to start iteration.
	*/
	public QueueIterator(QueueNode node) {
		this.node = node;
	}

	/*! Retrieves next element in list.
	*   \return Next element or null.
	*/
	public Object next() {
		if(node==null)
			return null;
		Object item = node.item;
		// Advances past the node; after the last node every further call returns null.
		node = node.next;
		return item;
	}
}
