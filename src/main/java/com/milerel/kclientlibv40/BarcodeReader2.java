package com.milerel.kclientlibv40;

/**
 * The Bluetooth scanner of scanner back-end 1.
 */
public class BarcodeReader2
{
}
