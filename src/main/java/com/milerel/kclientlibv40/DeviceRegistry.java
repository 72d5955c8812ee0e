package com.milerel.kclientlibv40;

/**
 * The external device of scanner back-end 2.
 */
public class DeviceRegistry
{
}
