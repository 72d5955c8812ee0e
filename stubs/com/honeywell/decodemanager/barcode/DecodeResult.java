// Stand-in for the Honeywell DecodeManager SDK, which no registry serves: no scanner is present.
package com.honeywell.decodemanager.barcode;

public class DecodeResult
{
	public String barcodeData = "";
	/** One-letter code id of the symbology read. */
	public char codeId;
}
