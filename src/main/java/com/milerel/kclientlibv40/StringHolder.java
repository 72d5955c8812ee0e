package com.milerel.kclientlibv40;

/**
 * Holds a string value, used as an output parameter
 */
public class StringHolder
{
    /**
     * The callee fills value, and the caller reads it after the call returns.
     */
    String value;

    public StringHolder(String value) {
        this.value = value;
    }
}
