/*
 * Drives a Honeywell AIDC barcode reader and hands decoded barcodes either to a blocked caller or
 * to the current form. connect() creates the AidcManager asynchronously, waits up to 1500 ms on
 * initLock for the creation callback, then claims the reader and loads a profile. Trigger events
 * start or stop decoding only while scanEnabled is set. Each barcode event either wakes a pending
 * waitForScan through scanLock or goes to CDadosCarregados.currentForm with the key and group
 * stored by configureOutput. Public operations return 0 on success or a negative code, with
 * statusMessage holding the reason.
 */
package com.milerel.kclientlibv40;

import android.content.Context;

import com.honeywell.aidc.AidcManager;
import com.honeywell.aidc.BarcodeFailureEvent;
import com.honeywell.aidc.BarcodeReadEvent;
import com.honeywell.aidc.BarcodeReader;
import com.honeywell.aidc.InvalidScannerNameException;
import com.honeywell.aidc.ScannerNotClaimedException;
import com.honeywell.aidc.ScannerUnavailableException;
import com.honeywell.aidc.TriggerStateChangeEvent;
import com.honeywell.aidc.UnsupportedPropertyException;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class BarcodeScanner2
	implements BarcodeReader.BarcodeListener, BarcodeReader.TriggerListener
{
	private AidcManager manager;
	private com.honeywell.aidc.BarcodeReader reader;

	/**
	 * Only single-character code ids go through CodeIdMapper; an empty or longer id yields 0.
	 */
	private int codeIdFrom(String codeId)
	{
		if (codeId.length() != 1) return 0;

		return CodeIdMapper.fromCodeId(codeId.charAt(0));
	}

	private String statusMessage = "";

	/**
	 * Gates onTriggerEvent. configureOutput sets it, and waitForScan forces it true for the call
	 * and restores the saved value on every return after that.
	 */
	private java.util.concurrent.atomic.AtomicBoolean scanEnabled = new java.util.concurrent.atomic.AtomicBoolean(false);

	/**
	 * Pairs the SDK creation callback with connect's bounded wait. The callback notifies this lock
	 * once the reader is set up, or once it has failed.
	 */
	private final Object initLock = new Object();
	/**
	 * Set by the creation callback. connect reads it after waking to decide between success and
	 * -908.
	 */
	private final java.util.concurrent.atomic.AtomicBoolean readerReady = new java.util.concurrent.atomic.AtomicBoolean(false);
	/**
	 * Set when connect gives up waiting, so a callback that arrives late returns without storing
	 * its manager.
	 */
	private final java.util.concurrent.atomic.AtomicBoolean initAborted = new java.util.concurrent.atomic.AtomicBoolean(false);

	/**
	 * Turns on aimer, illumination and decoding. Claim and availability exceptions are swallowed,
	 * and it does nothing when no reader exists, so callers never see a failure from it.
	 */
	private void startDecoding()
	{
		if (reader != null)
		{
			try
			{
				reader.aim(true);
				reader.light(true);

				reader.decode(true);
			}
			catch(ScannerNotClaimedException ex)
			{
			}
			catch(ScannerUnavailableException ex)
			{
			}
		}
	}

	private void stopDecoding()
	{
		if (reader != null)
		{
			try
			{
				reader.aim(false);
				reader.light(false);

				reader.decode(false);
			}
			catch(ScannerNotClaimedException ex)
			{
			}
			catch(ScannerUnavailableException ex)
			{
			}
		}
	}

	/**
	 * Probes ids 1 to 128 and reads only the first property of each list, so for id 13 only
	 * DEC_CODE39_ENABLED decides. A failed read counts as disabled. The returned array is always
	 * 128 long, and only the first count entries are meaningful.
	 */
	int getEnabledSymbologies(com.milerel.kclientlibv40.IntArrayHolder enabledSymbologies, com.milerel.kclientlibv40.IntHolder count)
	{
		if (manager == null)
			{ statusMessage = "Not connected to scanner!"; return -912; }

		int[] enabledBarcodeSymbologies = new int[128];
		int enabledCount = 0;
		for(int symbology=1; symbology <= 128; symbology++)
		{
			String[] propertiesList = getSymbologyProperties(symbology);
			if (propertiesList != null)
			{
				boolean enabled = false;
				String properties = propertiesList[0];
				try
					{ if (reader.getBooleanProperty(properties)) enabled = true; }
				catch(Exception ex)
					{ ;; }

				if (enabled)
					{ enabledBarcodeSymbologies[enabledCount] = symbology; ++enabledCount; }
			}
		}

		enabledSymbologies.values = enabledBarcodeSymbologies;
		count.value = enabledCount;

		return 0;
	}

	public String getStatusMessage()
	{
		return statusMessage;
	}

	/**
	 * Releases any earlier reader and manager first, so reconnecting starts clean. Profile-loading
	 * failures are swallowed, so once the reader is claimed the result is 0.
	 */
	public int connect(final Context context)
	{
		release();

		try
		{
			statusMessage = "";
			readerReady.set(false);
			initAborted.set(false);
			scanEnabled.set(false);
			AidcManager.create(context, new AidcManager.CreatedCallback()
			{

				@Override
				public void onCreated(AidcManager aidcManager)
				{
					// Lets only the first creation callback initialise the reader.
					if (!readerReady.get())
					{
						readerReady.set(true);
						synchronized(initLock)
						{
							if (initAborted.get()) return;
							manager = aidcManager;
							try
							{
								reader = manager.createBarcodeReader();
							}
							catch (InvalidScannerNameException e)
							{
								// On an invalid scanner name, it closes the manager and clears
								// readerReady, so connect wakes and reports -908.
								reader = null;
								manager.close();
								manager = null;
								readerReady.set(false);
								initLock.notify();
								return;
							}
							try
								{ reader.setProperty("TRIG_CONTROL_MODE", "clientControl"); }
							catch(UnsupportedPropertyException ex)
								{ ;; }
							reader.addBarcodeListener(BarcodeScanner2.this);
							reader.addTriggerListener(BarcodeScanner2.this);
							// Wakes connect early instead of letting it wait the full 1500 ms.
							initLock.notify();
						}
					}
				}
			});
			synchronized (initLock)
			{
				// If the callback notified before this wait began, the wait runs the full timeout,
				// and readerReady alone decides the outcome.
				try
					{ initLock.wait(1500); }
				catch(Exception ex) { ;; }
				if (!readerReady.get())
				{
					initAborted.set(true);
					release();
					manager = null; reader = null;
					statusMessage = "Error initializing sanner!";
					return -908;
				}
			}
			// Any exception here goes to the outer catch and returns -908.
			reader.claim();
		}
		catch(Exception ex)
		{
			statusMessage = "Error creating decodeManager object!\r\n" + CUtil.exceptionMessage(ex);
			return -908;
		}

		try
		{
			// Profile choice, in order: the configured name (case-insensitive), then exactly
			// "default", then any name containing "default", then the first listed. For example,
			// with ["Warehouse","MyDefault"] and no configured match, the third pass picks
			// "MyDefault".
			List<String> profiles = reader.getProfileNames();
			boolean loadedProfile = false;
			for(String pfn : profiles)
			{
				if (pfn.equalsIgnoreCase(CDadosCarregados.scannerProfileName))
					{ reader.loadProfile(pfn); loadedProfile = true; break; }
			}
			if (!loadedProfile)
				for(String pfn : profiles)
					if (pfn.equalsIgnoreCase("default"))
						{ reader.loadProfile(pfn); loadedProfile = true; break; }
			if (!loadedProfile)
				for(String pfn : profiles)
					if (pfn.toLowerCase().indexOf("default")>=0)
						{ reader.loadProfile(pfn); loadedProfile = true; break; }

			if (!loadedProfile)
			{
				for(String pfn : profiles)
					{ reader.loadProfile(pfn); break; }
			}

			// Reapplied after the profile load, since a loaded profile can carry its own values.
			reader.setProperty("TRIG_CONTROL_MODE","clientControl");
			reader.setProperty("DPR_WEDGE", false);
		}
		catch(Exception ex)
		{
		}

		return 0;
	}

	/**
	 * scanReceived and scanLock are recreated on each waitForScan call. onBarcodeEvent signals
	 * whichever pair is current.
	 */
	private AtomicBoolean scanReceived = null;

	/**
	 * Routes barcode events to a pending waitForScan instead of to the form.
	 */
	private boolean waitingForScan = false;

	private Object scanLock = null;


	private String targetKey = "";
	private String targetGroup = "";

	private String scannedData = "";
	private String scannedCodeId = "";

	/**
	 * Blocks the calling thread for up to timeoutMs. With trigger set, it stops decoding, pauses
	 * 100 ms, then starts decoding in software. It returns -903 on timeout. data and codeId are
	 * written only on success.
	 */
	int waitForScan(int timeoutMs, boolean trigger, StringHolder data, IntHolder codeId)
	{
		if (manager == null)
			{ statusMessage = "Not connected to scanner!"; return -912; }

		boolean saveScanEnabled = scanEnabled.get();

		scanEnabled.set(true);
		waitingForScan = true;
		scanLock = new Object();
		scanReceived = new AtomicBoolean(false);

		if (trigger)
		{
			stopDecoding();
			CUtil.sleepMillis(100);
			// startDecoding swallows its own checked exceptions, so this catch sees only unchecked
			// ones.
			try
				{ startDecoding(); }
			catch(Exception ex)
			{
				scanEnabled.set(saveScanEnabled);
				waitingForScan = false;
				statusMessage = "Error triggering scan!";
				return -903;
			}
		}

		synchronized(scanLock)
		{
			// The flag is checked after the wait, not the wakeup itself. A barcode that arrives
			// between startDecoding and this wait has already set the flag, so the call still
			// succeeds after the timeout elapses.
			try
				{ scanLock.wait(timeoutMs); }
			catch(Exception ex)
				{ ;; }

			if (!scanReceived.get())
			{
				if (trigger)
				{
					try { stopDecoding(); } catch(Exception ex) { ;; }
				}
				scanEnabled.set(saveScanEnabled);
				waitingForScan = false;
				statusMessage = "Timeout waiting for scan!";
				return -903;
			}
		}

		if (trigger)
		{
			try { stopDecoding(); } catch(Exception ex) { ;; }
		}

		data.value = scannedData;
		codeId.value = codeIdFrom(scannedCodeId);

		scanEnabled.set(saveScanEnabled);
		waitingForScan = false;

		return 0;
	}

	/**
	 * Turning output off while it is on stops decoding immediately. Turning it on starts nothing;
	 * the next trigger press does that.
	 */
	public int configureOutput(boolean enabled, String targetKey, String targetGroup)
	{
		if (manager == null)
			{ statusMessage = "Not connected to scanner!"; return -912; }

		this.targetKey = targetKey;
		this.targetGroup = targetGroup;

		if ((scanEnabled.get()) && (!enabled))
		{
			stopDecoding();
		}

		scanEnabled.set(enabled);

		return 0;
	}

	int setEnabledSymbologies(int[] enabledSymbologies, int count)
	{
		if (manager == null)
			{ statusMessage = "Not connected to scanner!"; return -912; }

		// Sorts the caller's array in place, which binarySearch needs.
		java.util.Arrays.sort(enabledSymbologies);

		for(int symbology=1; symbology <= 128; symbology++)
		{
			String[] propertiesList = getSymbologyProperties(symbology);
			if (propertiesList != null)
			{
				boolean enabled = Arrays.binarySearch(enabledSymbologies, symbology) >= 0;

				// Every property in the list is set, so id 13 toggles both Code 39 properties. Ids
				// with no mapping are left untouched, and each failed property set is skipped.
				for(String properties : propertiesList)
				{
					try
						{ reader.setProperty(properties, enabled); }
					catch(Exception ex)
						{;;}
				}
			}
		}

		return 0;
	}

	/**
	 * Releases the claim, removes the barcode listener and closes the reader, then closes the
	 * manager. The first exception stops the sequence and returns -911. Fields are nulled, so a
	 * repeat call does nothing.
	 */
	public int release()
	{
		int result = 0;

		if (reader != null)
		{
			try
			{
				reader.release();
				reader.removeBarcodeListener(this);
				reader.close();
				reader = null;
			}
			catch(Exception ex)
			{
				statusMessage = "Error releasing decodeManager resources!\r\n" + CUtil.exceptionMessage(ex);
				return -911;
			}
		}

		if (manager != null)
		{
			try
			{
				manager.close();
				manager = null;
			}
			catch(Exception ex)
			{
				statusMessage = "Error releasing decodeManager resources!\r\n" + CUtil.exceptionMessage(ex);
				return -911;
			}
		}

		return result;
	}


	@Override
	public void onBarcodeEvent(BarcodeReadEvent barcodeReadEvent)
	{
		// The flag is set before notify, so a waiter that wakes for any reason sees the scan.
		if (waitingForScan)
		{
			scannedData = barcodeReadEvent.getBarcodeData();
			scannedCodeId = barcodeReadEvent.getCodeId();
			scanReceived.set(true);
			synchronized(scanLock)
				{ scanLock.notify(); }
			return;
		}

		// The code id is mapped through codeIdFrom and passed on as text, together with the key
		// and group stored by configureOutput.
		CDadosCarregados.currentForm.showMessageDialog(targetKey, barcodeReadEvent.getBarcodeData(), targetGroup, CUtil.intToText(codeIdFrom(barcodeReadEvent.getCodeId())));
	}

	@Override
	public void onTriggerEvent(TriggerStateChangeEvent triggerStateChangeEvent)
	{
		// A press while enabled starts decoding. A release, or any trigger event while disabled,
		// stops it.
		if (scanEnabled.get() && triggerStateChangeEvent.getState())
			startDecoding();
		else
			stopDecoding();
	}

	@Override
	public void onFailureEvent(BarcodeFailureEvent barcodeFailureEvent)
	{

	}

	// Maps a symbology id to the reader properties that enable it
	private String[] getSymbologyProperties(int symbology)
	{
		// Ids without a case return null, and both callers skip them.
		switch(symbology)
		{
			case 1: return new String[] { "DEC_EAN13_ENABLED" };
			case 2: return new String[] { "DEC_EAN8_ENABLED" };
			case 3: return new String[] { "DEC_UPCA_ENABLE" };
			case 4: return new String[] { "DEC_UPCE0_ENABLED" };
			case 5: return new String[] { "DEC_EAN13_2CHAR_ADDENDA_ENABLED" };
			case 6: return new String[] { "DEC_EAN8_2CHAR_ADDENDA_ENABLED" };
			case 7: return new String[] { "DEC_UPCA_2CHAR_ADDENDA_ENABLED" };
			case 8: return new String[] { "DEC_UPCE_2CHAR_ADDENDA_ENABLED" };
			case 9: return new String[] { "DEC_EAN13_5CHAR_ADDENDA_ENABLED" };
			case 10: return new String[] { "DEC_EAN8_5CHAR_ADDENDA_ENABLED" };
			case 11: return new String[] { "DEC_UPCA_5CHAR_ADDENDA_ENABLED" };
			case 12: return new String[] { "DEC_UPCE_5CHAR_ADDENDA_ENABLED" };
			case 13: return new String[] { "DEC_CODE39_ENABLED", "DEC_CODE39_FULL_ASCII_ENABLED" };
			case 15: return new String[] { "DEC_I25_ENABLED" };
			case 17: return new String[] { "DEC_M25_ENABLED" };
			case 19: return new String[] { "DEC_CODABAR_ENABLED" };
			case 21: return new String[] { "DEC_MSI_ENABLED" };
			case 23: return new String[] { "DEC_CODE128_ENABLED" };
			case 25: return new String[] { "DEC_CODE93_ENABLED" };
			case 26: return new String[] { "DEC_CODE11_ENABLED" };
			case 27: return new String[] { "DEC_TELEPEN_ENABLED" };
			case 30: return new String[] { "DEC_CODABLOCK_A_ENABLED" };
			case 31: return new String[] { "DEC_CODABLOCK_F_ENABLED" };
			case 33: return new String[] { "DEC_PDF417_ENABLED" };
			case 34: return new String[] { "DEC_GS1_128_ENABLED" };
			case 35: return new String[] { "DEC_C128_ISBT_ENABLED" };
			case 36: return new String[] { "DEC_MICROPDF_ENABLED" };
			case 37: return new String[] { "DEC_RSS_14_ENABLED" };
			case 38: return new String[] { "DEC_RSS_LIMITED_ENABLED" };
			case 39: return new String[] { "DEC_RSS_EXPANDED_ENABLED" };
			case 40: return new String[] { "DEC_DATAMATRIX_ENABLED" };
			case 41: return new String[] { "DEC_QR_ENABLED" };
			case 42: return new String[] { "DEC_MAXICODE_ENABLED" };
			case 61: return new String[] { "postnet" };
			case 62: return new String[] { "planet" };
			case 63: return new String[] { "bpo" };
			case 64: return new String[] { "canada" };
			case 65: return new String[] { "australia" };
			case 66: return new String[] { "japan" };
			case 67: return new String[] { "dutch" };
			case 68: return new String[] { "DEC_HK25_ENABLED" };
			case 69: return new String[] { "DEC_KOREA_POST_ENABLED" };
			case 70: return new String[] { "DEC_TLC39_ENABLED" };
			case 71: return new String[] { "DEC_TRIOPTIC_ENABLED" };
			case 74: return new String[] { "DEC_AZTEC_ENABLED" };
			case 76: return new String[] { "infomail" };
			case 101: return new String[] { "DEC_IATA25_ENABLED" };
			case 102: return new String[] { "DEC_COUPON_CODE_MODE" };
			case 103: return new String[] { "DEC_CODE39_BASE32_ENABLED" };
			case 108: return new String[] { "DEC_UPCE1_ENABLED" };
			case 111: return new String[] { "DEC_DOTCODE_ENABLED" };
		}

		return null;
	}
}
