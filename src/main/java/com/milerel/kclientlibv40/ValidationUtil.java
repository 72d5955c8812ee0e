package com.milerel.kclientlibv40;

/**
 * Validation of certified documents.
 */
public class ValidationUtil
{
}
