/*
 * Plain data holder for an array of names, an array of enabled flags and a count.
 */
package com.milerel.kclientlibv40;

public class ProfileSettings
{
	String[] names;
	boolean[] enabled;
	int count;
}
