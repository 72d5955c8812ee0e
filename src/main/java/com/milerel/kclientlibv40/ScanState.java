/*
 * A plain holder for three ints, a payload object and two flags, with no methods.
 */
package com.milerel.kclientlibv40;

public class ScanState
{
	int rowIndex;
	int count;
	int columnIndex;
	Object payload;
	boolean active;
	boolean pending;
}
