/*
 * Holds one double value that same-package code can read and overwrite.
 */
package com.milerel.kclientlibv40;

public class DoubleHolder {
	double value;
	public DoubleHolder(double item) { value = item; }
}
