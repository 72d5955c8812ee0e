package com.milerel.kclientlibv40;

/**
 * A node of ObjectQueue's linked list.
 */
class QueueNode
{
	BlockState value;
	/**
	 * value is the queued BlockState; next and prev link the neighbours both ways.
	 */
	QueueNode next, prev;
}
