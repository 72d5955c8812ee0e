package com.milerel.kclientlibv40;

/**
 * Holds one element taken from an ObjectQueue
 */
public class ElementHolder
{
    Object elem;

    public ElementHolder(Object elem) {
        this.elem = elem;
    }
}
