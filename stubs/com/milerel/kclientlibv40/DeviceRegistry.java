// Stand-in for the external scanner device of scanner back-end 2 (CDadosCarregados.deviceRegistry),
// vendor hardware with no public protocol and no driver here: no device is present.
package com.milerel.kclientlibv40;

/**
 * The external device of scanner back-end 2.
 * <p>
 * The device is vendor hardware with no public protocol and no driver here, so open reports that
 * it is not present (-910) and the device never becomes connected: the reading operations report
 * -912, which sends the callers down their own error paths, and finishOperation has nothing to
 * release.
 */
public class DeviceRegistry
{
	/** Text of the last error. */
	public String errorMessage = "";
	/** Target of each code read in continuous mode; set before verify(true). */
	public String privateKey = "";
	/** Target of the symbology code of each code read in continuous mode. */
	public String textParamName = "";

	/** Opens the device for the form; returns 0, or an error code with errorMessage set. */
	public int open(CMyFormDlg form)
	{
		errorMessage = "Error connecting to scanner!\r\nNo external scanner device found.";
		return -910;
	}

	/**
	 * Starts (true) continuous reading into the privateKey and textParamName targets, or stops it
	 * (false); returns 0 or an error code.
	 */
	public int verify(boolean enable)
	{
		return notConnected();
	}

	/**
	 * Reads one code within timeout ms (trigger: started by software instead of the trigger key)
	 * into data and its symbology code; returns 0 or an error code.
	 */
	public int readStatus(int timeout, boolean trigger, StringHolder data, IntHolder symbology)
	{
		return notConnected();
	}

	/** Reads the enabled symbology codes and their count; returns 0 or an error code. */
	public int readValues(IntArrayHolder symbologies, IntHolder count)
	{
		return notConnected();
	}

	/** Enables exactly the first count symbology codes; returns 0 or an error code. */
	public int setSymbologies(int[] symbologies, int count)
	{
		return notConnected();
	}

	/** Releases the device; with no device open there is nothing to release and 0 is returned. */
	public int finishOperation()
	{
		return 0;
	}

	private int notConnected()
	{
		errorMessage = "Not connected to scanner!";
		return -912;
	}
}
