package com.milerel.kclientlibv40;

/**
 * The terminal's client identity.
 */
public class TerminalLogin
{
    /**
     * Starts empty rather than null, so it can be compared at once.
     */
    String clientCode = "";
}
