// Stand-in for the RFID reader of scanner back-end 16 (CDadosCarregados.socketPool), vendor hardware
// with no public protocol and no driver here: no reader is present.
package com.milerel.kclientlibv40;

import android.content.Context;

/**
 * The RFID reader of scanner back-end 16.
 * <p>
 * The reader is vendor hardware with no public protocol and no driver here, so open reports that
 * it is not present (-910) and the reader never becomes connected: the reading operations report
 * -912, which sends the callers down their own error paths, and close has nothing to release.
 */
public class SocketPool
{
	/** Text of the last error. */
	public String errorMessage = "";
	/** Target of each tag read in continuous mode; set before flush(true). */
	public String address = "";
	/** Target of the count that comes with each tag read in continuous mode. */
	public String settings = "";

	/** Opens the reader; returns 0, or an error code with errorMessage set. */
	public int open(Context context)
	{
		errorMessage = "Error connecting to the RFID reader!\r\nNo RFID reader found on this device.";
		return -910;
	}

	/**
	 * Reads one tag within timeout ms (trigger: started by software instead of the trigger key)
	 * into data, with the count the reader reports for it; returns 0 or an error code.
	 */
	public int read(int timeout, boolean trigger, StringHolder data, IntHolder count)
	{
		return notConnected();
	}

	/**
	 * Starts (true) continuous reading into the address and settings targets, or stops it
	 * (false); returns 0 or an error code.
	 */
	public int flush(boolean enable)
	{
		return notConnected();
	}

	/** Reads the enabled tag types and their count; returns 0 or an error code. */
	public int readValues(IntArrayHolder types, IntHolder count)
	{
		return notConnected();
	}

	/** Enables exactly the first count tag types; returns 0 or an error code. */
	public int writeValues(int[] types, int count)
	{
		return notConnected();
	}

	/** Releases the reader; with no reader open there is nothing to release and 0 is returned. */
	public int close()
	{
		return 0;
	}

	private int notConnected()
	{
		errorMessage = "Not connected to the RFID reader!";
		return -912;
	}
}
