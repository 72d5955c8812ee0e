// Stand-in for the Honeywell DecodeManager SDK, which no registry serves: no scanner is present.
package com.honeywell.decodemanager.barcode;

public class SymbologyConfig
{
	public int symID;
	/** Which fields to read or write; 1 is Flags. */
	public int Mask;
	/** Bit 0 is the enabled bit. */
	public int Flags;

	public SymbologyConfig(int symID)
	{
		this.symID = symID;
	}
}
