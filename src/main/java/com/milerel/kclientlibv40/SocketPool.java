package com.milerel.kclientlibv40;

/**
 * The RFID reader of scanner back-end 16.
 */
public class SocketPool
{
}
