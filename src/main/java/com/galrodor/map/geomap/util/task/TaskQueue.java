package com.galrodor.map.geomap.util.task;

import com.galrodor.map.geomap.util.ElementSource;

/**
 * Synchronized FIFO queue.
 */
public class TaskQueue
{
	private QueueNode head = null;
	private QueueNode tail = null;
	private boolean blocking = true;

	/*! Creates blocking instance.
	*/
	public TaskQueue() { this(true); }

	/*! Creates instance.
	*   \param blocking If true dequeue waits until an item is available.
	*/
	public TaskQueue(boolean blocking) {
		this.blocking = blocking;
	}

	/*! Adds an item to the end of the queue.
	*   \param item	Item to put in queue.
	*/
	public void enqueue(Object item) {
		QueueNode n = new QueueNode();
		n.item = item;
		append(n);
	}

	/*! Removes an item for the queue.
	*   \param item	Item to remove from queue.
	*   \return True if item was removed.
	*/
	public synchronized boolean remove(Object item) {
		QueueNode p = null;
		QueueNode n = head;
		// Matches by identity, not equals; only the first occurrence is removed.
		while(n!=null && n.item!=item) {
			p = n;
			n = n.next;
		}
		if(n==null)
			return false;

		// Tail moves back to the predecessor, which is null when the only node goes, leaving the
		// queue empty.
		if(n.next==null)
			tail = p;			// last item removed
		if(p==null)
			head = n.next;	// first item removed
		else
			p.next = n.next;	// middle item removed
		return true;
	}

	/*! Clears the queue.
	*/
	public synchronized void clear() {
		head = null;
		tail = null;
		// Only one waiter is woken; on a blocking queue it finds head null and waits again.
		notify();			// wake up a waiting thread
	}

	/*! Returns the number of elements in queue.
	*   Using this method is a ineffectice way of checking for empty queues since it might create
	*	race conditions and the entire queue has to be traversed.
	*   \return Number of elements in queue.
	*/
	public synchronized int size() {
		int s = 0;
		QueueNode n = head;
		while(n!=null) {
			s++;
			n = n.next;
		}
		return s;
	}

	/*! Tells if the queue is empty.
	*   \return True if empty.
	*/
	public synchronized boolean isEmpty() {
		return head==null;
	}

	/*! Removes first item on queue.
	*   On blocking queues waits until an item is available.
	*   \return The first item on queue.
	*/
	public synchronized Object dequeue() throws InterruptedException {
		// On a non-blocking queue this returns null at once when the queue is empty.
		QueueNode n = waitForItem();
		if(n==null) {
			return null;
		} else {
			// Taking the last node resets tail too, so the next append starts a fresh list.
			if(n.next!=null)
				head = n.next;
			else
				head = tail = null;
			return n.item;
		}
	}

	/*! Creates iterator to process entire list.
	*   Beware that items may be added while iterating!
	*   \return Iterator for this queue.
	*/
	public ElementSource iterator() {
		return new QueueIterator(head);
	}

	/**
	 * The loop re-checks head after every wakeup, so a wakeup from clear or a spurious one goes
	 * back to waiting.
	 */
	private synchronized QueueNode waitForItem() throws InterruptedException {
		if(!blocking)
			return head;
		else if(head!=null)
			return head;
		while(true) {
			wait();
			if(blocking && head!=null)
				break;
		}
		return head;
	}

	private synchronized void append(QueueNode node) {
		if(tail==null) {
			head = tail = node;
		} else {
			tail.next = node;
			tail = node;
		}
		// One item added, so one waiter is woken.
		notify();		// Hit one thread waiting for items...
	}

	/*! Retrieves string representation of queue.
	*   Includes toString results for all items.
	*   \return String.
	*/
	public String toString() {
		String str = "Size: "+size();
		QueueNode n = head;
		while(n!=null) {
			str += "\n  "+n.item.toString();
			n = n.next;
		}
		return str;
	}
}
