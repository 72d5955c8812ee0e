package com.milerel.kclientlibv40;

/**
 * An open block of a running script, kept on BatchRunner's stack: kind 1 a conditional block, 2
 * a repeat block, 3 a record loop. index is the step that opened a loop, offset and label the
 * opening step's code and parameters (loopText those of a record loop), condFlag and condFlag2
 * the block's condition state.
 */
class BlockState
{
	int kind;
	int index;
	int offset;
	/**
	 * They start empty rather than null, so they can be compared without a null check.
	 */
	String label = "";
	String loopText = "";
	boolean condFlag;
	boolean condFlag2;
}
