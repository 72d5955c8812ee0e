/*
 * Plain record of an index, name, value and code; code starts at -1.
 */
package com.milerel.kclientlibv40;

public class CodeEntry
{
	int		index = 0;
	String	name = "";
	String	value = "";
	int		code = -1;
}
