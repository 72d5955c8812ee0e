// Stand-in for the Honeywell AIDC SDK, which no registry serves: no scanner is present.
package com.honeywell.aidc;

import java.util.ArrayList;
import java.util.List;

/**
 * Never handed out, since AidcManager finds no scanner; every call that needs the hardware
 * reports it unavailable.
 */
public final class BarcodeReader
{
	public interface BarcodeListener
	{
		void onBarcodeEvent(BarcodeReadEvent event);

		void onFailureEvent(BarcodeFailureEvent event);
	}

	public interface TriggerListener
	{
		void onTriggerEvent(TriggerStateChangeEvent event);
	}

	BarcodeReader()
	{
	}

	private static ScannerUnavailableException unavailable()
	{
		return new ScannerUnavailableException("No barcode scanner on this device");
	}

	public void claim() throws ScannerUnavailableException
	{
		// Always throws here; the SDK's reader claims an attached scanner.
		throw unavailable();
	}

	public void release()
	{
	}

	public void close()
	{
	}

	public void aim(boolean on) throws ScannerNotClaimedException, ScannerUnavailableException
	{
		throw unavailable();
	}

	public void light(boolean on) throws ScannerNotClaimedException, ScannerUnavailableException
	{
		throw unavailable();
	}

	public void decode(boolean on) throws ScannerNotClaimedException, ScannerUnavailableException
	{
		throw unavailable();
	}

	public List<String> getProfileNames()
	{
		return new ArrayList<String>();
	}

	public boolean loadProfile(String name)
	{
		return false;
	}

	public void setProperty(String name, String value) throws UnsupportedPropertyException
	{
		throw new UnsupportedPropertyException(name);
	}

	public void setProperty(String name, boolean value) throws UnsupportedPropertyException
	{
		throw new UnsupportedPropertyException(name);
	}

	public boolean getBooleanProperty(String name) throws UnsupportedPropertyException
	{
		throw new UnsupportedPropertyException(name);
	}

	/**
	 * Ignores the listener, so no read event ever arrives, unlike the SDK.
	 */
	public void addBarcodeListener(BarcodeListener listener)
	{
	}

	public void removeBarcodeListener(BarcodeListener listener)
	{
	}

	public void addTriggerListener(TriggerListener listener)
	{
	}
}
