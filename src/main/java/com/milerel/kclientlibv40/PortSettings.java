package com.milerel.kclientlibv40;

/**
 * The Adlink scanner (scanner back-end 11) and the Star reader's scan state.
 */
public class PortSettings
{
}
