package com.milerel.kclientlibv40;

/**
 * Holds a boolean array, used as an output parameter
 */
public class BoolArrayHolder
{
    /**
     * The array is kept as given and read back by the caller after the call.
     */
    boolean[] values;

    public BoolArrayHolder(boolean[] values) {
        this.values = values;
    }
}
