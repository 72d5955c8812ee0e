// Stand-in for the Honeywell AIDC SDK, which no registry serves: no scanner is present.
package com.honeywell.aidc;

public class ScannerUnavailableException extends Exception
{
	public ScannerUnavailableException(String message)
	{
		super(message);
	}
}
