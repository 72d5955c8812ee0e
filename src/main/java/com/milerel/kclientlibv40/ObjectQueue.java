package com.milerel.kclientlibv40;

/**
 * Linked list used as a stack (last in, first out): BatchRunner keeps its open blocks in it. New
 * nodes become tail, and poll and peek read from tail following next.
 */
public class ObjectQueue
{
	int size;
	QueueNode head, tail;
	
	public ObjectQueue()
	{
		size = 0;
		head = tail = null;
	}
	
	boolean isEmpty()
	{
		return size == 0;
	}
	
	boolean poll(ElementHolder out)
	{
		if (size == 0) return false;
		out.elem = tail.value;
		if (size == 1) {
			head = null;
			tail = null;
		}
		else {
			tail = tail.next;
			tail.prev = null;
		}
		size --;
		return true;
	}

	boolean offer(BlockState n)
	{
		QueueNode qn = new QueueNode();
		qn.value = n;
		qn.next = null;
		if (head == null) {
			head = tail = qn;
		}
		else {
			qn.next = tail;
			tail.prev = qn;
			tail = qn;
		}
		size ++;
		return true;
	}
	
	boolean peek(ElementHolder out)
	{
		return peekAt(out, 0);
	}
	
	/**
	 * Index 0 is the element poll would return next. An index past the end returns false and
	 * leaves out unchanged.
	 */
	boolean peekAt(ElementHolder out, int index)
	{
		if (size == 0 || (size - 1) < index) return false;
		QueueNode qn = tail;
		while (index-- > 0) {
		    qn = qn.next; 
		}
		out.elem = qn.value;
		return true;
	}
	
}
