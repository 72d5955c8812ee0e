package com.milerel.kclientlibv40;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * What the scanner links BarcodeReader2, SerialLink and GsmLink share: a barcode goes to a read
 * waiting for it (readScan); otherwise, while continuous scanning is on, to the current form;
 * otherwise it is dropped. Barcodes of known symbologies that are not enabled are dropped first.
 * Also the helpers of the links that read barcodes as lines of text (ScannerType too).
 */
abstract class ScanLink
{
	/**
	 * Symbology codes that the links tell apart (the codes of the form's camera scan): the enabled
	 * set of a new link.
	 */
	static final int[] CODE_TYPES = { 1, 2, 3, 4, 13, 15, 16, 19, 21, 23, 25, 26, 33, 34, 37, 39, 40, 41, 42, 74 };

	/** Serial trigger commands (SYN T CR, SYN U CR) of scanners in host trigger mode. */
	static final byte[] TRIGGER_ON = { 0x16, 'T', 0x0D };
	static final byte[] TRIGGER_OFF = { 0x16, 'U', 0x0D };

	final Object lock = new Object();
	boolean scanning = false;
	private boolean waiting = false;
	private boolean scanned = false;
	private String scanData = "";
	private int scanType = 0;
	private int[] enabledTypes = CODE_TYPES.clone();

	/** Whether the link is connected; called holding lock. */
	abstract boolean connected();

	/** Sets the link's text of the last error. */
	abstract void setError(String text);

	/** Starts a scan by trigger (start) or stops it; a failure is left to the wait that follows. */
	abstract void pressTrigger(boolean start);

	/** Sets the error of a link that is not connected and returns its code, -912. */
	private int notConnected()
	{
		setError("Scanner not connected!");
		return -912;
	}

	/**
	 * Waits up to timeout ms (no limit when 0 or less) for the next barcode; with trigger the scan
	 * is started by pressTrigger, and stopped by it when no barcode came. Returns 0 with data and
	 * type set, -912 when not connected (or the connection drops), -903 on timeout.
	 */
	int readScan(int timeout, boolean trigger, StringHolder data, IntHolder type)
	{
		synchronized (lock) {
			if (!connected())
				return notConnected();
			waiting = true;
			scanned = false;
		}
		if (trigger)
			pressTrigger(true);
		int result;
		synchronized (lock) {
			long end = System.currentTimeMillis() + timeout;
			while (!scanned && connected()) {
				long left = end - System.currentTimeMillis();
				if (timeout > 0 && left <= 0)
					break;
				try {
					lock.wait(timeout > 0 ? left : 0);
				} catch (InterruptedException e) {
					break;
				}
			}
			waiting = false;
			if (scanned) {
				data.value = scanData;
				type.value = scanType;
				result = 0;
			} else if (!connected()) {
				result = notConnected();
			} else {
				setError("Timeout waiting for scan!");
				result = -903;
			}
		}
		if (trigger && result != 0)
			pressTrigger(false);
		return result;
	}

	/** Turns continuous scanning on or off. Returns 0, or -912 when not connected. */
	int setContinuous(boolean on)
	{
		synchronized (lock) {
			if (!connected())
				return notConnected();
			scanning = on;
		}
		return 0;
	}

	/** Reads the enabled symbology codes into types and their number into count; 0 or -912. */
	public int readCodes(IntArrayHolder types, IntHolder count)
	{
		synchronized (lock) {
			if (!connected())
				return notConnected();
			types.values = enabledTypes.clone();
			count.value = enabledTypes.length;
		}
		return 0;
	}

	/** Enables exactly the first count symbology codes of types. Returns 0 or -912. */
	int enableTypes(int[] types, int count)
	{
		synchronized (lock) {
			if (!connected())
				return notConnected();
			enabledTypes = Arrays.copyOf(types, Math.max(0, Math.min(count, types.length)));
		}
		return 0;
	}

	/**
	 * Takes a barcode, called holding lock: it is dropped when its symbology is known and not
	 * enabled, or handed to the waiting readScan. Returns true when it is for the form
	 * (continuous scanning is on), false when it was dropped or taken.
	 */
	boolean take(String data, int type)
	{
		if (type != 0 && !isEnabled(type))
			return false;
		if (waiting) {
			scanData = data;
			scanType = type;
			scanned = true;
			waiting = false;
			lock.notifyAll();
			return false;
		}
		return scanning;
	}

	private boolean isEnabled(int type)
	{
		for (int t : enabledTypes) {
			if (t == type)
				return true;
		}
		return false;
	}

	/** Hands a barcode to the current form, if there is one, as the dataTarget/typeTarget targets. */
	static void showScan(String dataTarget, String data, String typeTarget, int type)
	{
		CMyFormDlg form = CDadosCarregados.currentForm;
		if (form != null)
			form.showMessageDialog(dataTarget, data, typeTarget, CUtil.intToText(type));
	}

	/**
	 * Strips a leading AIM symbology identifier ("]" + symbology letter + modifier) from data and
	 * returns the code of its symbology (0 when unknown, or when data has no identifier).
	 */
	static int splitCodeType(StringHolder data)
	{
		String s = data.value;
		if (s.length() < 3 || s.charAt(0) != ']' || !Character.isLetter(s.charAt(1)))
			return 0;
		char id = s.charAt(1);
		char modifier = s.charAt(2);
		data.value = s.substring(3);
		switch (id) {
		case 'A': return 13;                        // Code 39
		case 'C': return modifier == '1' ? 34 : 23; // GS1-128 / Code 128
		case 'E': return modifier == '4' ? 2 : 1;   // EAN-8 / EAN-13 and UPC
		case 'F': return 19;                        // Codabar
		case 'G': return 25;                        // Code 93
		case 'H': return 26;                        // Code 11
		case 'I': return 15;                        // Interleaved 2 of 5
		case 'L': return 33;                        // PDF417
		case 'M': return 21;                        // MSI
		case 'Q': return 41;                        // QR Code
		case 'S': return 16;                        // Industrial 2 of 5
		case 'U': return 42;                        // MaxiCode
		case 'd': return 40;                        // Data Matrix
		case 'e': return 37;                        // GS1 DataBar
		case 'z': return 74;                        // Aztec
		default: return 0;
		}
	}

	/**
	 * Adds the first n received bytes to line (the barcode being received) and returns the barcodes
	 * they complete: the non-empty lines ended by CR or LF.
	 */
	static List<String> splitLines(StringBuilder line, byte[] buffer, int n)
	{
		List<String> codes = new ArrayList<String>();
		for (int i = 0; i < n; i++) {
			char c = (char) (buffer[i] & 0xFF);
			if (c == '\r' || c == '\n') {
				if (line.length() > 0)
					codes.add(line.toString());
				line.setLength(0);
			} else {
				line.append(c);
			}
		}
		return codes;
	}

	/** Writes a command to o (nothing when null); a failed write is left to the wait that follows. */
	static void send(OutputStream o, byte[] command)
	{
		if (o == null)
			return;
		try {
			o.write(command);
			o.flush();
		} catch (IOException e) {
			// the read that follows times out or sees the connection drop
		}
	}

	/**
	 * Closes each part that is not null, in order, and returns the text of the last error ("" when
	 * all closed).
	 */
	static String closeAll(Closeable... parts)
	{
		String error = "";
		for (Closeable part : parts) {
			if (part == null)
				continue;
			try {
				part.close();
			} catch (IOException e) {
				error = CUtil.exceptionMessage(e);
			}
		}
		return error;
	}
}
