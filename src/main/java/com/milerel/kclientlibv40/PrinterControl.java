package com.milerel.kclientlibv40;

/**
 * The auxiliary device of scanner back-end 15.
 */
public class PrinterControl
{
}
