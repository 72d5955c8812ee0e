package com.milerel.kclientlibv40;

/**
 * A print session.
 */
public class PrintSession
{
}
