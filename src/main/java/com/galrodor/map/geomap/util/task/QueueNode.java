package com.galrodor.map.geomap.util.task;

/**
 * This class represents a task queue node.
 */
class QueueNode
{
	Object item = null;
	/**
	 * Null marks the tail node of the queue.
	 */
	QueueNode next = null;
}
