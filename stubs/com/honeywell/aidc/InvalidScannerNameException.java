// Stand-in for the Honeywell AIDC SDK, which no registry serves: no scanner is present.
package com.honeywell.aidc;

public class InvalidScannerNameException extends Exception
{
	public InvalidScannerNameException(String message)
	{
		super(message);
	}
}
