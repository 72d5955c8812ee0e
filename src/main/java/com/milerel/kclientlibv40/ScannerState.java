/*
 * Holds an offset, a label and a TempVars. copy() builds a new instance with the same three
 * values, sharing the same vars object.
 */
package com.milerel.kclientlibv40;

public class ScannerState
{
	int offset;
	String label;
	TempVars vars;
	
	ScannerState copy()
	{
		ScannerState result = new ScannerState();
		
		result.offset = offset;
		result.label = label;
		result.vars = vars;
		
		return result;
	}
	

}
