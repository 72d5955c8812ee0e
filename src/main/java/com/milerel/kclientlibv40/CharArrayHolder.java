/*
 * Wraps a char array in an object whose field callers can read or replace.
 */
package com.milerel.kclientlibv40;

public class CharArrayHolder
{
	char[] chars;
	
	public CharArrayHolder(char[] chars)
	{
		this.chars = chars;
	}
}
