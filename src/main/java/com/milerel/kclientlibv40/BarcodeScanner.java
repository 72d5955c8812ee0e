/*
 * Wraps a DecodeManager scanner and falls back to a BarcodeScanner2 when the native scanner cannot
 * be initialised. Once a fallback is connected, most operations forward to it; otherwise they
 * check that the native scanner exists and return negative codes with lastError set. connect
 * creates the DecodeManager with messageHandler and waits up to 1500 ms on initLock for its ready
 * message. Decode results also arrive on the handler, which either wakes a blocked decode through
 * scanLock and scanned, or passes the result to the current form's dialog when no decode is
 * waiting. triggerHeld and scanActive record the held-trigger mode and whether a decode is in
 * progress.
 */
package com.milerel.kclientlibv40;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.Message;

import com.honeywell.decodemanager.DecodeManager;
import com.honeywell.decodemanager.SymbologyConfigs;
import com.honeywell.decodemanager.barcode.DecodeResult;
import com.honeywell.decodemanager.barcode.SymbologyConfig;
import com.honeywell.decodemanager.symbologyconfig.SymbologyConfigCodeEan13;
import com.honeywell.decodemanager.symbologyconfig.SymbologyConfigCodeEan8;
import com.honeywell.decodemanager.symbologyconfig.SymbologyConfigCodeUPCA;
import com.honeywell.decodemanager.symbologyconfig.SymbologyConfigCodeUPCE;

import java.util.concurrent.atomic.AtomicBoolean;

public class BarcodeScanner
{
	/**
	 * Null whenever the native scanner is not in use, including while the fallback is active;
	 * isConnected reports only this field.
	 */
	private DecodeManager scanner = null;
	private String lastError = "";
	/**
	 * Set by setScanOptions; decode overrides it for the length of one call and restores the saved
	 * value on every exit.
	 */
	private AtomicBoolean triggerHeld = new AtomicBoolean(false);
	private String prefix = "";
	private String suffix = "";
	/**
	 * Set by startScanning and cleared by stopScanning or by the handler's 4096 and 4097 cases.
	 */
	private AtomicBoolean scanActive = new AtomicBoolean(false);
	private ToneGenerator toneGenerator = null;
	/**
	 * Assigned only when connectFallback succeeds; when non-null, most calls forward to it instead
	 * of using scanner.
	 */
	private BarcodeScanner2 fallbackScanner = null;

	/**
	 * Probes internal ids 1 to 128, skipping any that CodeIdMapper maps to a negative native id,
	 * and collects the enabled ones in ascending order. On success data.values is a 128-slot array
	 * whose first count.value entries are valid; for example, if only ids 3 and 7 are enabled, it
	 * holds [3, 7, 0, ...] with count 2. On failure neither holder is touched.
	 */
	int readEnabledSymbologies(IntArrayHolder data, IntHolder count)
	{
		if(fallbackScanner != null)
			return fallbackScanner.getEnabledSymbologies(data, count);

		int err;
		if(scanner == null)
		{
			lastError = "Not connected to scanner!";
			return -912;
		}

		int[] symbologies = new int[128];
		int n;
		int j = 0;
		for(n = 1 ; n <= 128; n++)
		{
			if(CodeIdMapper.toNativeId(n) < 0)
				continue;

			SymbologyConfig config = new SymbologyConfig(CodeIdMapper.toNativeId(n));
			config.Mask = 1;

			try
			{
				err = scanner.getSymbologyConfig(config, true);
				// this result code means the symbology is skipped
				if(err == 10)
					continue;

				// Any non-zero code other than 10 aborts the whole probe with -905, discarding ids
				// already collected.
				if(err != 0)
				{
					lastError = "Error reading symbology configuration(" + CUtil.intToText(err) + ")!";
					return -905;
				}
			}
			catch(Exception e)
			{
				lastError = "Error reading symbology configuration!\r\n" + CUtil.exceptionMessage(e);
				return -905;
			}
			// An id is reported only when bit 0 of the returned Flags is set.
			if((config.Flags & 1) == 1)
			{
				symbologies[j] = n;
				j++;
			}
		}

		data.values = symbologies;
		count.value = j;
		return 0;
	}

	/**
	 * While a fallback is connected, its status message replaces lastError.
	 */
	public String getLastError()
	{
		if(fallbackScanner != null)
			return fallbackScanner.getStatusMessage();
		else
			return lastError;
	}

	/**
	 * disconnect first releases any earlier native or fallback scanner. Both an initialisation
	 * timeout and a construction exception end in connectFallback, so a return of 0 can mean that
	 * the fallback, not the native scanner, is connected.
	 */
	public int connect(Context context)
	{
		disconnect();
		try
		{
			// Reset before the DecodeManager is created, because a ready message from the new
			// instance is what sets it.
			initialized.set(false);
			scanner = new DecodeManager(context, messageHandler);

			synchronized(initLock)
			{
				// The initialized flag decides the outcome, not the wakeup. If the ready message
				// arrives before the wait starts, its notify is lost, but the flag is already
				// true, so the check still passes after the full 1500 ms.
				try { initLock.wait(1500); }
				catch(Exception e) { /* continue */ }
				if(!initialized.get())
				{
					// If release throws, disconnect returns early without clearing scanner, so the
					// next line clears it explicitly.
					disconnect();
					scanner = null;
					lastError = "Error initializing sanner!";
					return connectFallback(context);
				}
			}


			// Created only when the native scanner initialises, so the handler's beep is wrapped
			// in a try that tolerates its absence.
			toneGenerator = new ToneGenerator(AudioManager.STREAM_SYSTEM, 100);
			return 0;
		}
		catch(Exception e)
		{
			lastError = "Error creating decodeManager object!\r\n" + CUtil.exceptionMessage(e);
			return connectFallback(context);
		}
	}

	/**
	 * On failure fallbackScanner stays null, so getLastError keeps returning the native lastError
	 * while the error code comes from the fallback.
	 */
	public int connectFallback(Context context)
	{
		BarcodeScanner2 bs2 = new BarcodeScanner2();
		int err = bs2.connect(context);
		if(err == 0)
			fallbackScanner = bs2;
		return err;
	}

	/**
	 * True while hold-trigger mode is set or a decode started by startScanning is running.
	 */
	public boolean isScanning() { return triggerHeld.get() || scanActive.get(); }

	public boolean isConnected() { return scanner != null; }

	// state shared between decode and the message handler
	private boolean waitingForScan = false;
	private Object scanLock = null;
	private AtomicBoolean scanned = null;
	private DecodeResult lastResult = null;

	/**
	 * Blocks the caller for up to timeout ms until the handler sets scanned and notifies scanLock.
	 * With autoScan it cancels any continuous scan and triggers doDecode itself; otherwise it only
	 * waits for a result. Returns 0 with the barcode text and its internal code id, or -903 on a
	 * trigger error or a timeout.
	 */
	int decode(int timeout, boolean autoScan, StringHolder data, IntHolder code)
	{
		if(fallbackScanner != null)
			return fallbackScanner.waitForScan(timeout, autoScan, data, code);

		if(scanner == null)
		{
			lastError = "Not connected to scanner!";
			return -912;
		}

		boolean scanning = triggerHeld.get();
		triggerHeld.set(!autoScan);
		waitingForScan = true;
		// A fresh flag starts false on each call, so a result delivered before this call cannot
		// satisfy it.
		scanLock = new Object();
		scanned = new AtomicBoolean(false);

		if(autoScan)
		{
			// Cancels a decode started by startScanning before a new one is triggered.
			stopScanning();
			CUtil.sleepMillis(100);
			try
			{
				scanner.doDecode(timeout);
			}
			catch(Exception e)
			{
				triggerHeld.set(scanning);
				waitingForScan = false;
				lastError = "Error triggering scan!";
				return -903;
			}
		}

		synchronized(scanLock)
		{
			// scanned, not the wakeup, decides success. A result handled between doDecode and the
			// wait sets scanned first, so the call still succeeds once the wait times out.
			try { scanLock.wait(timeout); }
			catch(Exception e) { /* continue */ }

			if(!scanned.get())
			{
				// Cancelling the pending decode stops a late result from reaching the handler
				// after this call has given up.
				try { scanner.cancelDecode(); }
				catch(Exception e) { /* continue */ }

				triggerHeld.set(scanning);
				waitingForScan = false;
				lastError = "Timeout waiting for scan!";
				return -903;
			}
		}

		// The handler stores lastResult before it sets scanned, so the result is in place here.
		data.value = lastResult.barcodeData;
		code.value = CodeIdMapper.toInternalId(lastResult.codeId);

		triggerHeld.set(scanning);
		waitingForScan = false;

		return 0;
	}

	/**
	 * prefix and postfix are used only by the handler, when a result arrives with no decode
	 * waiting. Leaving hold-trigger mode stops a running continuous scan.
	 */
	public int setScanOptions(boolean holdTrigger, String prefix, String postfix)
	{
		if(fallbackScanner != null)
			return fallbackScanner.configureOutput(holdTrigger, prefix, postfix);

		if(scanner == null)
		{
			lastError = "Not connected to scanner!";
			return -912;
		}

		this.prefix = prefix;
		this.suffix = postfix;

		boolean scanning = triggerHeld.get();
		if(scanning && !holdTrigger)
		{
			stopScanning();
		}

		triggerHeld.set(holdTrigger);

		return 0;
	}

	/**
	 * Maps the requested ids to native ids, dropping unmapped ones and duplicates. It then
	 * disables symbologies with disableSymbology(100), enables each native id, and finally applies
	 * check-digit and addenda settings for ids 1 to 12. Errors after the disable step are added to
	 * lastError instead of aborting, and a non-empty lastError at the end makes the call return
	 * -905.
	 */
	int setSymbologies(int[] symbologies, int count)
	{
		if(fallbackScanner != null)
			return fallbackScanner.setEnabledSymbologies(symbologies, count);

		if(scanner == null)
		{
			lastError = "Not connected to scanner!";
			return -912;
		}

		int[] nativeIds = new int[count];
		int j = 0;
		int n;
		for (int i = 0; i < count; i++)
		{
			n = CodeIdMapper.toNativeId(symbologies[i]);
			if (n < 0)
				continue;
			// Only the first j filled slots are searched, so each native id is enabled once even
			// if several input ids map to it.
			if (CodeIdMapper.containsId(nativeIds, j, n))
				continue;
			nativeIds[j] = n;
			j++;
		}

		int err;
		try
		{
			// A failure here aborts before anything is enabled, leaving lastError describing only
			// this step.
			err = scanner.disableSymbology(100);
			if (err != 0)
			{
				lastError = "Error disabling all symbologies(" + CUtil.intToText(err) + ")!";
				return -905;
			}
		}
		catch (Exception e)
		{
			lastError = "Error disabling all symbologies!\r\n" + e.getMessage();
			return -905;
		}

		// Cleared here because from now on it collects errors, and whether it is empty decides the
		// return value.
		lastError = "";
		for(int i = 0; i < j; i++)
		{
			try
			{
				err = scanner.enableSymbology(nativeIds[i]);
				if (err != 0)
				{
					lastError += "Error enabling symbology (" + CUtil.intToText(err) + ")!\r\nNative Symbology ID " + CUtil.intToText(nativeIds[i]) + "\r\n";
				}
			}
			catch (Exception e)
			{
				lastError += "Error enabling symbology!\r\n" + CUtil.exceptionMessage(e) + "\r\nNative Symbology ID " + CUtil.intToText(nativeIds[i]) + "\r\n";
			}
		}

		boolean setConfig = false;
		SymbologyConfigs configs = new SymbologyConfigs();
		// One config object per family is shared across ids. For example, ids 1 and 9 together
		// give the same ean13 object both check-digit transmission and 5-digit addenda.
		SymbologyConfigCodeEan13 ean13 = new SymbologyConfigCodeEan13();
		SymbologyConfigCodeEan8 ean8 = new SymbologyConfigCodeEan8();
		SymbologyConfigCodeUPCA upca = new SymbologyConfigCodeUPCA();
		SymbologyConfigCodeUPCE upce = new SymbologyConfigCodeUPCE();

		// ids 1-4: EAN-13, EAN-8, UPC-A, UPC-E; 5-8: same with 2-digit addenda; 9-12: same with 5-digit addenda
		for(int i = 0; i < count; i++)
		{
			try
			{
				if(symbologies[i] == 1)
				{
					ean13.enableSymbology(true);
					ean13.enableCheckTransmit(true);
					configs.addSymbologyConfig(ean13);
					setConfig = true;
				}
				else if(symbologies[i] == 2)
				{
					ean8.enableSymbology(true);
					ean8.enableCheckTransmit(true);
					configs.addSymbologyConfig(ean8);
					setConfig = true;
				}
				else if(symbologies[i] == 3)
				{
					upca.enableSymbology(true);
					upca.enableCheckTransmit(true);
					configs.addSymbologyConfig(upca);
					setConfig = true;
				}
				else if(symbologies[i] == 4)
				{
					upce.enableSymbology(true);
					upce.enableCheckTransmit(true);
					configs.addSymbologyConfig(upce);
					setConfig = true;
				}
				else if(symbologies[i] == 5)
				{
					ean13.enableAddenda2Digit(true);
					ean13.enableSymbology(true);
					configs.addSymbologyConfig(ean13);
					setConfig = true;
				}
				else if(symbologies[i] == 6)
				{
					ean8.enableAddenda2Digit(true);
					ean8.enableSymbology(true);
					configs.addSymbologyConfig(ean8);
					setConfig = true;
				}
				else if(symbologies[i] == 7)
				{
					upca.enableAddenda2Digit(true);
					upca.enableSymbology(true);
					configs.addSymbologyConfig(upca);
					setConfig = true;
				}
				else if(symbologies[i] == 8)
				{
					upce.enableAddenda2Digit(true);
					upce.enableSymbology(true);
					configs.addSymbologyConfig(upce);
					setConfig = true;
				}
				else if(symbologies[i] == 9)
				{
					ean13.enableAddenda5Digit(true);
					ean13.enableSymbology(true);
					configs.addSymbologyConfig(ean13);
					setConfig = true;
				}
				else if(symbologies[i] == 10)
				{
					ean8.enableAddenda5Digit(true);
					ean8.enableSymbology(true);
					configs.addSymbologyConfig(ean8);
					setConfig = true;
				}
				else if(symbologies[i] == 11)
				{
					upca.enableAddenda5Digit(true);
					upca.enableSymbology(true);
					configs.addSymbologyConfig(upca);
					setConfig = true;
				}
				else if(symbologies[i] == 12)
				{
					upce.enableAddenda5Digit(true);
					upce.enableSymbology(true);
					configs.addSymbologyConfig(upce);
					setConfig = true;
				}
			}
			catch(Exception e)
			{
				lastError += "Error enabling symbology!\r\n" + CUtil.exceptionMessage(e) + "\r\nSymbology ID " + CUtil.intToText(symbologies[i]) + "\r\n";
			}
		}

		// setSymbologyConfigs runs only when at least one of ids 1 to 12 was requested.
		if(setConfig)
		{
			try
			{
				err = scanner.setSymbologyConfigs(configs);
				if (err != 0)
				{
					lastError += "Error enabling symbology (" + CUtil.intToText(err) + ")!\r\n";
				}
			}
			catch (Exception e)
			{
				lastError += "Error enabling symbology!\r\n" + CUtil.exceptionMessage(e) + "\r\n";
			}
		}

		if(!lastError.equals(""))
			return -905;

		return 0;
	}

	/**
	 * Starts a decode with a 30-second timeout unless one is already active. It does not consult
	 * the fallback. Any exception, including one raised because scanner is null, leaves scanActive
	 * false and is not reported.
	 */
	public void startScanning()
	{
		if(scanActive.get())
			return;

		try
		{
			scanner.doDecode(30 * 1000);
			scanActive.set(true);
		}
		catch (Exception e)
		{
			return;
		}
	}

	/**
	 * A failed cancel is ignored, and the flag is cleared either way.
	 */
	public void stopScanning()
	{
		if(!scanActive.get())
			return;

		try
		{
			scanner.cancelDecode();
		}
		catch (Exception e)
		{
			// not a serious problem
		}
		scanActive.set(false);
	}

	/**
	 * Releases the native scanner first. If that release throws, it returns -911 and leaves both
	 * scanners in place. A released fallback has its status message copied into lastError, and its
	 * result code is returned.
	 */
	public int disconnect()
	{
		if(scanner != null)
		{
			try
			{
				scanner.release();
				scanner = null;
			}
			catch (Exception e)
			{
				lastError = "Error releasing decodeManager resources!\r\n" + CUtil.exceptionMessage(e);
				return -911;
			}
		}

		if(fallbackScanner != null)
		{
			int err = fallbackScanner.release();
			lastError = fallbackScanner.getStatusMessage();
			fallbackScanner = null;
			return err;
		}

		return 0;
	}

	/**
	 * connect waits on this lock, and the handler notifies it on the first ready message.
	 */
	private final Object initLock = new Object();
	private final AtomicBoolean initialized = new AtomicBoolean(false);

	/**
	 * Receives DecodeManager messages; what.
	 */
	private Handler messageHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				case 4096:
				{
					// a decode result is available
					scanActive.set(false);
					// A failed beep, for example when toneGenerator was never created, does not
					// stop the result from being handled.
					try { toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP); }
					catch (Exception e) { /* continue */ }

					// Stored before scanned is set, so a waiting decode reads this result.
					lastResult = (DecodeResult) msg.obj;
					if(waitingForScan)
					{
						scanned.set(true);
						synchronized(scanLock)
						{
							scanLock.notify();
						}
					}
					else
					{
						// With no decode waiting, the result is shown through the current form
						// with the prefix, the barcode text, the suffix and the internal code id
						// as text.
						CDadosCarregados.currentForm.showMessageDialog(prefix, lastResult.barcodeData, suffix, CUtil.intToText(CodeIdMapper.toInternalId(lastResult.codeId)));
					}
					break;
				}
				case 4097:
				{
					// Only clears the active flag; no result is stored.
					scanActive.set(false);
					break;
				}
				case 4098:
				{
					// scanner is ready
					if(!initialized.get())
					{
						// Only the first ready message notifies connect; later ones fall through
						// to break.
						initialized.set(true);
						synchronized (initLock)
						{
							initLock.notify();
						}
					}
					break;
				}
				default:
					// Unrecognised messages go to the default Handler behaviour.
					super.handleMessage(msg);
			}
		}
	};

}
