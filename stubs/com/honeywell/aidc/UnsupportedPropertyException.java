// Stand-in for the Honeywell AIDC SDK, which no registry serves: no scanner is present.
package com.honeywell.aidc;

public class UnsupportedPropertyException extends Exception
{
	public UnsupportedPropertyException(String message)
	{
		super(message);
	}
}
