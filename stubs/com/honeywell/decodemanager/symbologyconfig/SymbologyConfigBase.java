// Stand-in for the Honeywell DecodeManager SDK, which no registry serves: no scanner is present.
package com.honeywell.decodemanager.symbologyconfig;

/** Common part of the product-code settings that SymbologyConfigs collects. */
public abstract class SymbologyConfigBase
{
	protected boolean enabled;
	protected boolean checkTransmit;
	protected boolean addenda2Digit;
	protected boolean addenda5Digit;

	public void enableSymbology(boolean enable)
	{
		enabled = enable;
	}

	public void enableCheckTransmit(boolean enable)
	{
		checkTransmit = enable;
	}

	public void enableAddenda2Digit(boolean enable)
	{
		addenda2Digit = enable;
	}

	public void enableAddenda5Digit(boolean enable)
	{
		addenda5Digit = enable;
	}
}
