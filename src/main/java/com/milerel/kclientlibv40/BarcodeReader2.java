package com.milerel.kclientlibv40;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.ParcelUuid;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * The Bluetooth scanner of scanner back-end 1: a scanner that sends each barcode as a line of text
 * (ended by CR and/or LF) over an RFCOMM serial-port (SPP) connection. A barcode that starts with
 * an AIM symbology identifier ("]E0", "]C1" ...) is reported without it, with the symbology's
 * code; other barcodes have code 0.
 * <p>
 * A barcode goes to a readData call waiting for it; otherwise, while scanning is on
 * (setScanning(true)), to the current form as the deviceName/deviceValue targets; otherwise it is
 * dropped.
 */
public class BarcodeReader2
{
	/**
	 * Symbology codes that the links tell apart (the codes of the form's camera scan): the enabled
	 * set of a new link.
	 */
	static final int[] CODE_TYPES = { 1, 2, 3, 4, 13, 15, 16, 19, 21, 23, 25, 26, 33, 34, 37, 39, 40, 41, 42, 74 };

	/** Serial trigger commands (SYN T CR, SYN U CR) of scanners in host trigger mode. */
	static final byte[] TRIGGER_ON = { 0x16, 'T', 0x0D };
	static final byte[] TRIGGER_OFF = { 0x16, 'U', 0x0D };

	/** Text of the last error. */
	public String message = "";
	/** Target of the barcode text in continuous mode; set before setScanning(true). */
	public String deviceName = "";
	/** Target of the symbology code in continuous mode; set before setScanning(true). */
	public String deviceValue = "";

	private final Object lock = new Object();
	private BluetoothSocket socket = null;
	private OutputStream out = null;
	/** Set by pause(), cleared by resume(): the reader reads nothing while it is set. */
	private boolean paused = false;
	private boolean scanning = false;
	private boolean waiting = false;
	private boolean scanned = false;
	private String scanData = "";
	private int scanType = 0;
	private int[] enabledTypes = CODE_TYPES.clone();

	/**
	 * Connects to the scanner named by profile: a Bluetooth address, or the name of a paired
	 * device; an empty profile takes the first paired device that offers the serial-port service.
	 * Any connection this reader already has is closed first (form is not needed for Bluetooth).
	 * Returns 0, or -702 (no Bluetooth), -703 (Bluetooth off or no such device) or -910
	 * (connection failed) with message set.
	 */
	public int init(CMyFormDlg form, String profile)
	{
		disconnect();
		BluetoothAdapter adapter = CDadosCarregados.bluetoothAdapter != null ? CDadosCarregados.bluetoothAdapter : BluetoothAdapter.getDefaultAdapter();
		if (adapter == null) {
			message = "Error retrieving Bluetooth Adapter instance!";
			return -702;
		}
		BluetoothSocket s;
		try {
			if (!adapter.isEnabled()) {
				message = "Bluetooth Adapter is disabled!";
				return -703;
			}
			BluetoothDevice device = findDevice(adapter, profile == null ? "" : profile.trim());
			if (device == null) {
				message = "Bluetooth scanner \"" + profile + "\" not found!";
				return -703;
			}
			StringHolder error = new StringHolder("");
			s = CUtil.connectBluetoothSocket(adapter, device, CDadosCarregados.SPP_UUID, error);
			if (s == null) {
				message = "Error connecting to scanner!\r\n" + error.value;
				return -910;
			}
			synchronized (lock) {
				socket = s;
				out = s.getOutputStream();
				paused = false;
			}
		} catch (Exception e) {
			disconnect();
			message = "Error connecting to scanner!\r\n" + CUtil.exceptionMessage(e);
			return -910;
		}
		Thread reader = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				readLoop(s);
			}
		}, "BarcodeReader2");
		reader.setDaemon(true);
		reader.start();
		return 0;
	}

	/**
	 * Waits up to timeout ms (no limit when 0 or less) for the next barcode; with trigger the scan
	 * is started by the serial trigger command, and stopped by it when no barcode came. Returns 0
	 * with data and type set, -912 when not connected (or the connection drops), -903 on timeout.
	 */
	public int readData(int timeout, boolean trigger, StringHolder data, IntHolder type)
	{
		synchronized (lock) {
			if (socket == null) {
				message = "Scanner not connected!";
				return -912;
			}
			waiting = true;
			scanned = false;
		}
		if (trigger)
			send(TRIGGER_ON);
		int result;
		synchronized (lock) {
			long end = System.currentTimeMillis() + timeout;
			while (!scanned && socket != null) {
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
			} else if (socket == null) {
				message = "Scanner not connected!";
				result = -912;
			} else {
				message = "Timeout waiting for scan!";
				result = -903;
			}
		}
		if (trigger && result != 0)
			send(TRIGGER_OFF);
		return result;
	}

	/**
	 * Turns continuous scanning on or off: while on, barcodes that no readData waits for go to the
	 * current form. Returns 0, or -912 when not connected.
	 */
	public int setScanning(boolean on)
	{
		synchronized (lock) {
			if (socket == null) {
				message = "Scanner not connected!";
				return -912;
			}
			scanning = on;
		}
		return 0;
	}

	/** Reads the enabled symbology codes into types and their number into count; 0 or -912. */
	public int readCodes(IntArrayHolder types, IntHolder count)
	{
		synchronized (lock) {
			if (socket == null) {
				message = "Scanner not connected!";
				return -912;
			}
			types.values = enabledTypes.clone();
			count.value = enabledTypes.length;
		}
		return 0;
	}

	/**
	 * Enables exactly the first count symbology codes of types: barcodes of other known symbologies
	 * are dropped (barcodes with no symbology identifier always pass). Returns 0 or -912.
	 */
	public int setValues(int[] types, int count)
	{
		synchronized (lock) {
			if (socket == null) {
				message = "Scanner not connected!";
				return -912;
			}
			enabledTypes = Arrays.copyOf(types, Math.max(0, Math.min(count, types.length)));
		}
		return 0;
	}

	/** Stops reading until resume(); the connection stays open and unread data waits in it. */
	public void pause()
	{
		synchronized (lock) {
			paused = true;
		}
	}

	/** Reads again after pause(). */
	public void resume()
	{
		synchronized (lock) {
			paused = false;
			lock.notifyAll();
		}
	}

	/**
	 * Closes the connection; a readData waiting ends with -912. Returns 0, or -911 when the socket
	 * could not be closed. Without a connection there is nothing to do and 0 is returned.
	 */
	public int disconnect()
	{
		BluetoothSocket s;
		synchronized (lock) {
			s = socket;
			socket = null;
			out = null;
			scanning = false;
			lock.notifyAll();
		}
		if (s == null)
			return 0;
		try {
			s.close();
		} catch (IOException e) {
			message = "Error closing the Bluetooth connection!\r\n" + CUtil.exceptionMessage(e);
			return -911;
		}
		return 0;
	}

	/** Closes the connection, as disconnect() does, ignoring errors. */
	public void close()
	{
		disconnect();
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

	/** The device for profile: an address, a paired device's name, or (empty) the first paired SPP device. */
	private static BluetoothDevice findDevice(BluetoothAdapter adapter, String profile)
	{
		String address = profile.replace('-', ':').toUpperCase();
		if (BluetoothAdapter.checkBluetoothAddress(address))
			return adapter.getRemoteDevice(address);
		for (BluetoothDevice d : adapter.getBondedDevices()) {
			if (profile.length() > 0) {
				if (profile.equalsIgnoreCase(d.getName()))
					return d;
				continue;
			}
			ParcelUuid[] uuids = d.getUuids();
			if (uuids == null)
				continue;
			for (ParcelUuid u : uuids) {
				if (CDadosCarregados.SPP_UUID.equals(u.getUuid()))
					return d;
			}
		}
		return null;
	}

	/** Writes a command to the scanner; a failed write is left to the wait that follows. */
	private void send(byte[] command)
	{
		OutputStream o;
		synchronized (lock) {
			o = out;
		}
		if (o == null)
			return;
		try {
			o.write(command);
			o.flush();
		} catch (IOException e) {
			// the read that follows times out or sees the connection drop
		}
	}

	/** Reads lines from socket s until it is closed or drops; a drop disconnects the reader. */
	private void readLoop(BluetoothSocket s)
	{
		byte[] buffer = new byte[256];
		StringBuilder line = new StringBuilder();
		try {
			InputStream input = s.getInputStream();
			while (true) {
				int n = input.read(buffer);
				if (n < 0)
					break;
				synchronized (lock) {
					while (paused && socket == s)
						lock.wait();
					if (socket != s)
						return;
				}
				for (int i = 0; i < n; i++) {
					char c = (char) (buffer[i] & 0xFF);
					if (c == '\r' || c == '\n') {
						if (line.length() > 0)
							onBarcode(line.toString());
						line.setLength(0);
					} else {
						line.append(c);
					}
				}
			}
		} catch (IOException e) {
			// closed by disconnect(), or the connection dropped
		} catch (InterruptedException e) {
			return;
		}
		synchronized (lock) {
			if (socket != s)
				return;
		}
		disconnect();
	}

	/** Hands one barcode to the waiting readData or, in continuous mode, to the current form. */
	private void onBarcode(String text)
	{
		StringHolder data = new StringHolder(text);
		int type = splitCodeType(data);
		String dataTarget, typeTarget;
		synchronized (lock) {
			if (type != 0 && !isEnabled(type))
				return;
			if (waiting) {
				scanData = data.value;
				scanType = type;
				scanned = true;
				waiting = false;
				lock.notifyAll();
				return;
			}
			if (!scanning)
				return;
			dataTarget = deviceName;
			typeTarget = deviceValue;
		}
		CMyFormDlg form = CDadosCarregados.currentForm;
		if (form != null)
			form.showMessageDialog(dataTarget, data.value, typeTarget, CUtil.intToText(type));
	}

	private boolean isEnabled(int type)
	{
		for (int t : enabledTypes) {
			if (t == type)
				return true;
		}
		return false;
	}
}
