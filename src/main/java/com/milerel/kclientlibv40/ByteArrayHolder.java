/*
 * Holds a single byte array reference, stored as given without copying.
 */
package com.milerel.kclientlibv40;

public class ByteArrayHolder {
	byte[] data;
	public ByteArrayHolder(byte[] d) { data = d; }
}
