package com.milerel.kclientlibv40;

/**
 * The scanner link of scanner back-end 14, over Bluetooth, a socket or a serial port.
 */
public class ScannerType
{
}
