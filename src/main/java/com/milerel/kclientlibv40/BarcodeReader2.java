package com.milerel.kclientlibv40;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.ParcelUuid;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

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
public class BarcodeReader2 extends ScanLink
{
	/** Text of the last error. */
	public String message = "";
	/** Target of the barcode text in continuous mode; set before setScanning(true). */
	public String deviceName = "";
	/** Target of the symbology code in continuous mode; set before setScanning(true). */
	public String deviceValue = "";

	private BluetoothSocket socket = null;
	private OutputStream out = null;
	/** Set by pause(), cleared by resume(): the reader reads nothing while it is set. */
	private boolean paused = false;

	/**
	 * Connects to the scanner named by profile: a Bluetooth address, or the name of a paired
	 * device; an empty profile takes the first paired device that offers the serial-port service.
	 * Any connection this reader already has is closed first (form is not needed for Bluetooth).
	 * Returns 0, or -702 (no Bluetooth), -703 (Bluetooth off or no such device) or -910
	 * (connection failed) with message set.
	 */
	public int init(CMyFormDlg form, String profile)
	{
		// Closing any earlier socket first ends that reader thread's blocking read, and it then
		// sees socket != s and stops without touching the new connection.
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
			// A null profile counts as empty, so it takes the first paired device that offers SPP.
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
			// socket, out and paused change together under lock, so readLoop, pressTrigger and
			// disconnect never see a socket without its stream.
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
		// The thread is given s rather than the field, so after a reconnect it can tell its socket
		// is no longer the current one.
		Thread reader = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				readLoop(s);
			}
		}, "BarcodeReader2");
		// Daemon, so a blocked read does not keep the process alive.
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
		return readScan(timeout, trigger, data, type);
	}

	/**
	 * Turns continuous scanning on or off: while on, barcodes that no readData waits for go to the
	 * current form. Returns 0, or -912 when not connected.
	 */
	public int setScanning(boolean on)
	{
		return setContinuous(on);
	}

	/**
	 * Enables exactly the first count symbology codes of types: barcodes of other known symbologies
	 * are dropped (barcodes with no symbology identifier always pass). Returns 0 or -912.
	 */
	public int setValues(int[] types, int count)
	{
		return enableTypes(types, count);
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
			// Disconnecting also turns continuous scanning off, and notifyAll wakes a paused
			// readLoop so it sees socket != s and returns.
			scanning = false;
			lock.notifyAll();
		}
		// s is closed outside the lock, and closing it ends the reader's blocking read with an
		// IOException.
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

	/** The device for profile: an address, a paired device's name, or (empty) the first paired SPP device. */
	private static BluetoothDevice findDevice(BluetoothAdapter adapter, String profile)
	{
		// A '-' separator is accepted and the hex is made upper case, so "00-1a-7d-da-71-13" is
		// checked as "00:1A:7D:DA:71:13".
		String address = profile.replace('-', ':').toUpperCase();
		if (BluetoothAdapter.checkBluetoothAddress(address))
			return adapter.getRemoteDevice(address);
		for (BluetoothDevice d : adapter.getBondedDevices()) {
			// A non-empty profile that is not an address matches only by name; the SPP check
			// applies only to an empty profile.
			if (profile.length() > 0) {
				if (profile.equalsIgnoreCase(d.getName()))
					return d;
				continue;
			}
			ParcelUuid[] uuids = d.getUuids();
			// getUuids can return null for a paired device, so such a device is skipped.
			if (uuids == null)
				continue;
			for (ParcelUuid u : uuids) {
				if (CDadosCarregados.SPP_UUID.equals(u.getUuid()))
					return d;
			}
		}
		return null;
	}

	@Override
	boolean connected()
	{
		return socket != null;
	}

	@Override
	void setError(String text)
	{
		message = text;
	}

	/** Writes the serial trigger command that starts or stops a scan. */
	@Override
	void pressTrigger(boolean start)
	{
		OutputStream o;
		synchronized (lock) {
			// out is copied under the lock, and the write happens outside it so a slow send does
			// not hold up readLoop or disconnect.
			o = out;
		}
		send(o, start ? TRIGGER_ON : TRIGGER_OFF);
	}

	/** Reads lines from socket s until it is closed or drops; a drop disconnects the reader. */
	private void readLoop(BluetoothSocket s)
	{
		byte[] buffer = new byte[256];
		StringBuilder line = new StringBuilder();
		try {
			InputStream input = s.getInputStream();
			while (true) {
				// The read happens before the pause check, so a chunk read just as pause() is
				// called is handed on only after resume().
				int n = input.read(buffer);
				if (n < 0)
					break;
				synchronized (lock) {
					// The wait also ends when disconnect or a new init replaces the socket.
					while (paused && socket == s)
						lock.wait();
					if (socket != s)
						return;
				}
				// line is passed on every read, so a barcode split across two reads can be joined.
				for (String code : splitLines(line, buffer, n))
					onBarcode(code);
			}
		} catch (IOException e) {
			// closed by disconnect(), or the connection dropped
		} catch (InterruptedException e) {
			return;
		}
		// Only a drop of the current socket disconnects; a replaced socket's loop leaves the new
		// connection alone.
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
			// deviceName and deviceValue are read under the same lock as take, so one barcode goes
			// to one pair of targets.
			if (!take(data.value, type))
				return;
			dataTarget = deviceName;
			typeTarget = deviceValue;
		}
		showScan(dataTarget, data.value, typeTarget, type);
	}
}
