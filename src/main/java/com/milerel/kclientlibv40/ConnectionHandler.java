package com.milerel.kclientlibv40;

/**
 * Handler of the connection to the external device.
 */
public class ConnectionHandler
{
}
