package com.milerel.kclientlibv40;

/**
 * The camera scanner of scanner back-end 12.
 */
public class BarcodeScanner3
{
}
