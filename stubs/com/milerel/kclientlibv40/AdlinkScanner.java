// Stand-in for the Adlink scanner (scanner back-end 11, CDadosCarregados.portSettings), which
// Adlink's com.adlink.IMXUtil service drives; its protocol is not available here, so the scanner
// never connects and the steps take their error paths.
package com.milerel.kclientlibv40;

import android.content.Context;

/**
 * The Adlink scanner (scanner back-end 11): connect fails and the other operations report that
 * the scanner is not connected (-912), which sends the callers down their own error paths.
 */
public class AdlinkScanner
{
	/** Key code of the Adlink trigger key; -1 while no scanner is connected. */
	public static int triggerKeyCode = -1;
	/** True while the trigger key starts and stops the Adlink scanner. */
	public static boolean triggerEnabled = false;

	/** Text of the last Adlink error. */
	public String errorMessage = "";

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
}
