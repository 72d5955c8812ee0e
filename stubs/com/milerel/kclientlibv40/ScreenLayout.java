// Stand-in for the external device of scanner back-end 10 (CDadosCarregados.screenLayout), vendor
// hardware with no public protocol and no driver here: no device is present.
package com.milerel.kclientlibv40;

/**
 * The external device of scanner back-end 10 (CDadosCarregados.screenLayout).
 * <p>
 * The device is vendor hardware with no public protocol and no driver here, so open reports that
 * it is not present (-910) and the device never becomes connected: the other operations report
 * -912, which sends the callers down their own error paths; close and finishOperation have
 * nothing to release.
 */
public class ScreenLayout
{
	/** Text of the last error. */
	public String errorMessage = "";
	/** Name of the device to open (openScreenLayout). */
	public String deviceName = "";
	/** Settings of the device to open (openScreenLayout). */
	public String deviceSettings = "";

	/** Opens the device for the form; returns 0, or an error code with errorMessage set. */
	public int open(CMyFormDlg form)
	{
		return notPresent();
	}

	/** Opens the device named by deviceName with deviceSettings; returns 0 or an error code. */
	public int open(boolean connect)
	{
		return notPresent();
	}

	/** Closes the device. */
	public void close()
	{
	}

	/** Reads the device's list of values and their count; returns 0 or an error code. */
	public int readList(IntArrayHolder list, IntHolder length)
	{
		return notConnected();
	}

	/** Writes the first count values to the device; returns 0 or an error code. */
	public int writeList(int[] values, int count)
	{
		return notConnected();
	}

	/**
	 * Reads the layout value at index (single or double) into its two parts; returns 0 or an
	 * error code.
	 */
	public int loadLayoutValue(int index, boolean singleDouble, StringHolder rotation, IntHolder orientation)
	{
		return notConnected();
	}

	/** Commits the pending changes on the device; returns 0 or an error code. */
	public int commit(boolean keep)
	{
		return notConnected();
	}

	/** Releases the device; with no device open there is nothing to release and 0 is returned. */
	public int finishOperation()
	{
		return 0;
	}

	private int notPresent()
	{
		errorMessage = "Error connecting to device!\r\nNo external device found.";
		return -910;
	}

	private int notConnected()
	{
		errorMessage = "Not connected to device!";
		return -912;
	}
}
