package com.milerel.kclientlibv40;

/**
 * Holds a boolean value, used as an output parameter
 */
public class BooleanHolder
{
    /**
     * Set by the callee and read by the caller once the call returns.
     */
    boolean value;

    public BooleanHolder(boolean value) {
        this.value = value;
    }
}
