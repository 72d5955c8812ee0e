package com.milerel.kclientlibv40;

/**
 * The phone's sensors, started and read by scripts.
 */
public class SyncTask
{
}
