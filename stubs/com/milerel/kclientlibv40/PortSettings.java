package com.milerel.kclientlibv40;

import android.content.Context;

/**
 * The Adlink scanner (scanner back-end 11) and the Star reader's scan state.
 * <p>
 * Adlink: the reader is driven by Adlink's com.adlink.IMXUtil service, whose protocol is not
 * available here, so connect fails and the other operations report that the scanner is not
 * connected (-912), which sends the callers down their own error paths.
 * <p>
 * Star: as CDadosCarregados.starScanState the object is the listener of the Star reader. A
 * single scan sets scanning, waits on lock and reads scanDone; a code read in automatic mode goes
 * to the form's continuous-scan targets.
 */
public class PortSettings implements com.StarMicronics.jasura.b_2.IBarcodeListener
{
	/** Key code of the Adlink trigger key; -1 while no scanner is connected. */
	public static int triggerKeyCode = -1;
	/** True while the trigger key starts and stops the Adlink scanner. */
	public static boolean triggerEnabled = false;

	/** Text of the last Adlink error. */
	public String errorMessage = "";

	/** The Star single scan waits on this object; barcodeScanned notifies it. */
	public final Object lock = new Object();
	/** Set by barcodeScanned when a code arrived for the single scan in progress. */
	public volatile boolean scanDone = false;
	/** True while a Star single scan waits for a code. */
	public volatile boolean scanning = false;

	// ---------------------------------------------------------------- Adlink scanner

	/**
	 * Connects to the Adlink scanner service. Its protocol is not available here, so this always
	 * throws and the scanner stays not connected.
	 */
	public void connect(Context context)
	{
		triggerEnabled = false;
		throw new IllegalStateException("The Adlink scanner service (com.adlink.IMXUtil) cannot be used on this device.");
	}

	/** Releases the Adlink scanner and its trigger key; nothing else is held. */
	public void disconnect()
	{
		triggerEnabled = false;
	}

	/** Stops continuous reading; throws, as the scanner is never connected. */
	public void disconnect(Context context)
	{
		throw notConnectedException();
	}

	/**
	 * Starts continuous reading into CDadosCarregados.scanDataTarget and scanStatusTarget; throws,
	 * as the scanner is never connected.
	 */
	public void enable(Context context)
	{
		throw notConnectedException();
	}

	/**
	 * Reads one code within timeout ms (trigger: started by software instead of the trigger key)
	 * into data and its symbology code; returns 0 or an error code with errorMessage set.
	 */
	public int queryValue(int timeout, boolean trigger, StringHolder data, IntHolder symbology, CMyFormDlg form)
	{
		return notConnected();
	}

	/** Reads the enabled symbology codes and their count; returns 0 or an error code. */
	public int readValues(IntArrayHolder symbologies, IntHolder count, Context context)
	{
		return notConnected();
	}

	/** Enables exactly the first count symbology codes; returns 0 or an error code. */
	public int writeValues(int[] symbologies, int count, Context context)
	{
		return notConnected();
	}

	/**
	 * Trigger key pressed. The form calls it only while triggerEnabled, which no connection sets
	 * here, so there is no read to start.
	 */
	public void onTriggerDown(CMyFormDlg form)
	{
	}

	/** Trigger key released; like onTriggerDown, there is no read to stop. */
	public void onTriggerUp(CMyFormDlg form)
	{
	}

	private int notConnected()
	{
		errorMessage = "Not connected to scanner!";
		return -912;
	}

	private IllegalStateException notConnectedException()
	{
		errorMessage = "Not connected to scanner!";
		return new IllegalStateException(errorMessage);
	}

	// ---------------------------------------------------------------- Star reader listener

	/**
	 * A code was read: a single scan in progress is woken with scanDone set; otherwise (automatic
	 * mode) the code is handed to the current form for the continuous-scan targets.
	 */
	@Override
	public void barcodeScanned()
	{
		if (scanning) {
			synchronized (lock) {
				scanDone = true;
				lock.notifyAll();
			}
			return;
		}
		com.StarMicronics.jasura.b_2 reader = CDadosCarregados.starPrinter;
		CMyFormDlg form = CDadosCarregados.currentForm;
		if (reader == null || form == null)
			return;
		String code;
		try {
			code = reader.e();
		} catch (Exception e) {
			return;
		}
		if (code == null || code.equals(""))
			return;
		// The Star reader reports no symbology, so the status target gets an empty value.
		form.showMessageDialog(CDadosCarregados.scanDataTarget, code, CDadosCarregados.scanStatusTarget, "");
	}

	/** The reader failed: a single scan in progress stops waiting without a code. */
	@Override
	public void barcodeScannerError()
	{
		if (scanning) {
			synchronized (lock) {
				scanDone = false;
				lock.notifyAll();
			}
		}
	}
}
