package com.milerel.kclientlibv40;

/**
 * Validation of certified documents.
 */
public class ValidationUtil
{
	/** Lets go of what the validator holds when the runtime shuts down. */
	public void release()
	{
	}
}
