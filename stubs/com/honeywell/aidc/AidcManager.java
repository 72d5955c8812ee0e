// Stand-in for the Honeywell AIDC SDK, which no registry serves: no scanner is present.
package com.honeywell.aidc;

import android.content.Context;

/**
 * The manager is delivered asynchronously, as by the real service, but it has no scanner: every
 * createBarcodeReader call throws InvalidScannerNameException.
 */
public final class AidcManager
{
	public interface CreatedCallback
	{
		void onCreated(AidcManager aidcManager);
	}

	private AidcManager()
	{
	}

	public static void create(Context context, final CreatedCallback callback)
	{
		Thread thread = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				callback.onCreated(new AidcManager());
			}
		}, "AidcManager.create");
		thread.setDaemon(true);
		thread.start();
	}

	public BarcodeReader createBarcodeReader() throws InvalidScannerNameException
	{
		// Always throws here; on a Honeywell device it returns the default reader.
		throw new InvalidScannerNameException("No barcode scanner on this device");
	}

	public void close()
	{
	}
}
