package com.milerel.kclientlibv40;

/**
 * Holds one element taken from an ObjectQueue
 */
public class ElementHolder
{
    /**
     * Held by reference, so changes to the element show through the holder.
     */
    BlockState elem;

    public ElementHolder(BlockState elem) {
        this.elem = elem;
    }
}
