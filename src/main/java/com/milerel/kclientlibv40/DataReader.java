package com.milerel.kclientlibv40;

/**
 * A data reader open on a query.
 */
public class DataReader
{
}
