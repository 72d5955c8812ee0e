// Stand-in for the Honeywell AIDC SDK, which no registry serves: no scanner is present.
package com.honeywell.aidc;

public class ScannerNotClaimedException extends Exception
{
	public ScannerNotClaimedException(String message)
	{
		super(message);
	}
}
