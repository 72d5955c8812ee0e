/*
 * Mutable box for one char, read and written through its package-visible field.
 */
package com.milerel.kclientlibv40;

public class CharHolder
{
	char value = 0;
	
	public CharHolder( char value )
	{
		this.value = value;
	}
}
