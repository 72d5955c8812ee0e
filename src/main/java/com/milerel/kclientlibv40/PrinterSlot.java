package com.milerel.kclientlibv40;

/**
 * A printer opened by a script: its connection and settings.
 */
public class PrinterSlot
{
}
