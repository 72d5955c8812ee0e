package com.milerel.kclientlibv40;

// Mutable holder for a string array
public class StringArrayHolder
{
    public StringArrayHolder ( String[] arr )
    {
            values = arr;
    }

    public String[] values;
}
