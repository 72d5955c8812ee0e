package com.milerel.kclientlibv40;

/**
 * Holds an int value, used as an output parameter
 */
public class IntHolder 
{
    /**
     * Written by the callee to return a value.
     */
    int value;
    
	public IntHolder(int x) {
		 value = x; 
	}     
}
