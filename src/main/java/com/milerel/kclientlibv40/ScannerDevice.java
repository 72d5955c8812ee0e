package com.milerel.kclientlibv40;

/**
 * A hardware scanner device.
 */
public class ScannerDevice
{
}
