package com.milerel.kclientlibv40;

/**
 * Holds an int array, used as an output parameter
 */
public class IntArrayHolder 
{
    /**
     * Written by callers such as queryEnabledSymbologies, which may replace the array.
     */
    int[] values;
    
	public IntArrayHolder(int[] values) {
		 this.values = values; 
	}     
}
