package com.milerel.kclientlibv40;

/**
 * A print job.
 */
public class PrinterJob
{
}
