package com.milerel.kclientlibv40;

/**
 * The serial scanner of scanner back-end 7.
 */
public class SerialLink
{
}
