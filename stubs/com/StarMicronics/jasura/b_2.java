// Stand-in for the Star Micronics JAsura SDK barcode reader (kept under the SDK's obfuscated name
// b_2), which no registry serves: no barcode reader is present, so claiming it fails.
package com.StarMicronics.jasura;

public class b_2
{
	/** Read modes of the barcode reader. */
	public enum a_2
	{
		JABARCODE_MODE_OFF,
		JABARCODE_MODE_AUTO,
		JABARCODE_MODE_SCAN_ONCE
	}

	/** Receives the reader's notifications; registered with a(...). */
	public interface IBarcodeListener
	{
		void barcodeScanned();

		void barcodeScannerError();
	}

	public b_2()
	{
	}

	private static IllegalStateException notAvailable()
	{
		return new IllegalStateException("No Star barcode reader on this device");
	}

	/** Registers the listener; no reader ever reports, so it is not kept. */
	public void a(IBarcodeListener listener)
	{
	}

	/** Claims the reader; always fails here. */
	public void b()
	{
		throw notAvailable();
	}

	/** Returns the current read mode. */
	public a_2 d()
	{
		throw notAvailable();
	}

	/** Returns the last barcode read. */
	public String e()
	{
		throw notAvailable();
	}

	/** Releases the reader. */
	public void f()
	{
	}

	/** Sets the read mode. */
	public void g(a_2 mode)
	{
		throw notAvailable();
	}

	/** Sets the read timeout in milliseconds. */
	public void h(int timeoutMs)
	{
		throw notAvailable();
	}
}
