package com.milerel.kclientlibv40;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * The scanner link of scanner back-end 14 ("Serial Barcode"), over Bluetooth, a socket or a serial
 * port. The scanner sends each barcode as a line of text (ended by CR and/or LF); each one is handed
 * to the current form as an unsolicited scan (showMessageDialog, with the code of its AIM
 * symbology identifier, 0 without one). Scripts send the scanner commands with sendCommand and
 * check the link with checkStatus.
 */
public class ScannerType
{
	/** How the link is connected. */
	public enum ConnectionKind
	{
		UNDEFINED, SERIAL, BLUETOOTH, SOCKET
	}

	private static final int CONNECT_TIMEOUT = 10000;
	private static final Charset LATIN1 = Charset.forName("ISO-8859-1");

	/** Text of the last error. */
	public String message = "";

	private final Object lock = new Object();
	/** The socket of a Bluetooth or socket link; null for a serial link. */
	private Closeable connection = null;
	private InputStream in = null;
	private OutputStream out = null;
	private Thread reader = null;
	/** Set when the peer closed the connection or it dropped. */
	private boolean lost = false;
	/** Received barcodes are handed to the form while this is set. */
	private boolean attached = true;
	/** The barcode being received, up to its line end. */
	private final StringBuilder line = new StringBuilder();
	/** The socket being connected, closed by cancel(). */
	private volatile Closeable pending = null;
	private volatile boolean cancelled = false;
	private BroadcastReceiver aclReceiver = null;
	private Context receiverContext = null;

	/**
	 * Connects to a Bluetooth scanner over RFCOMM (serial-port service), secure or not, trying up
	 * to retries times. port is the scanner's address or the name of a paired device; when empty,
	 * deviceName is that name. Returns 0, or -702 (no Bluetooth), -703 (Bluetooth off or no such
	 * device) or -910 (connection failed or cancelled) with message set.
	 */
	public int connectBluetooth(String port, String deviceName, boolean secure, int retries)
	{
		BluetoothAdapter adapter = CDadosCarregados.bluetoothAdapter != null ? CDadosCarregados.bluetoothAdapter : BluetoothAdapter.getDefaultAdapter();
		if (adapter == null) {
			message = "Error retrieving Bluetooth Adapter instance!";
			return -702;
		}
		try {
			if (!adapter.isEnabled()) {
				message = "Bluetooth Adapter is disabled!";
				return -703;
			}
			String name = port.trim().length() > 0 ? port.trim() : deviceName.trim();
			BluetoothDevice device = null;
			String address = name.replace('-', ':').toUpperCase();
			if (BluetoothAdapter.checkBluetoothAddress(address)) {
				device = adapter.getRemoteDevice(address);
			} else {
				for (BluetoothDevice d : adapter.getBondedDevices()) {
					if (name.equalsIgnoreCase(d.getName())) {
						device = d;
						break;
					}
				}
			}
			if (device == null) {
				message = "Bluetooth device \"" + name + "\" not found!";
				return -703;
			}
			String error = "";
			for (int i = 0; i < Math.max(1, retries) && !cancelled; i++) {
				if (i > 0)
					CUtil.sleepMillis(500);
				BluetoothSocket s = secure ? device.createRfcommSocketToServiceRecord(CDadosCarregados.SPP_UUID)
						: device.createInsecureRfcommSocketToServiceRecord(CDadosCarregados.SPP_UUID);
				pending = s;
				try {
					adapter.cancelDiscovery();
					s.connect();
					pending = null;
					attach(s, s.getInputStream(), s.getOutputStream(), false);
					register(s, device.getAddress());
					return 0;
				} catch (IOException e) {
					error = CUtil.exceptionMessage(e);
					closeQuietly(s);
				}
			}
			pending = null;
			message = cancelled ? "Connection cancelled!" : error;
			return -910;
		} catch (Exception e) {
			pending = null;
			message = CUtil.exceptionMessage(e);
			return -910;
		}
	}

	/**
	 * Connects to a scanner at host:port over TCP, over TLS when secure (deviceName is not needed
	 * for a socket). Returns 0, or -910 (connection failed or cancelled) with message set.
	 */
	public int connectSocket(String host, int port, String deviceName, boolean secure)
	{
		Socket s = new Socket();
		pending = s;
		try {
			s.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT);
			if (secure) {
				SSLSocket ssl = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(s, host, port, true);
				pending = ssl;
				ssl.startHandshake();
				if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(host, ssl.getSession()))
					throw new SSLPeerUnverifiedException("Certificate does not match host " + host + "!");
				s = ssl;
			}
			pending = null;
			if (cancelled)
				throw new IOException("Connection cancelled!");
			attach(s, s.getInputStream(), s.getOutputStream(), false);
			return 0;
		} catch (Exception e) {
			closeQuietly(pending);
			closeQuietly(s);
			pending = null;
			message = cancelled ? "Connection cancelled!" : CUtil.exceptionMessage(e);
			return -910;
		}
	}

	/**
	 * Opens the serial device file port, trying up to retries times. Unless unbuffered, its line
	 * is first set (with stty) to baudRate, dataBits, stopBits and parity ("NONE", "EVEN", "ODD"),
	 * raw, and reads and writes are buffered; unbuffered leaves the line as it is. deviceName and
	 * secure are not needed for a serial port. Returns 0, or -910 with message set.
	 */
	public int connectSerial(String port, int baudRate, int dataBits, int stopBits, String parity, boolean unbuffered,
			String deviceName, boolean secure, int retries)
	{
		if (!unbuffered) {
			String error = configureLine(port, baudRate, dataBits, stopBits, parity);
			if (error != null) {
				message = "Error configuring serial port " + port + "!\r\n" + error;
				return -910;
			}
		}
		String error = "";
		for (int i = 0; i < Math.max(1, retries) && !cancelled; i++) {
			if (i > 0)
				CUtil.sleepMillis(500);
			FileInputStream input = null;
			try {
				input = new FileInputStream(port);
				FileOutputStream output = new FileOutputStream(port);
				if (unbuffered)
					attach(null, input, output, true);
				else
					attach(null, new BufferedInputStream(input), new BufferedOutputStream(output), true);
				return 0;
			} catch (IOException | SecurityException e) {
				error = CUtil.exceptionMessage(e);
				closeQuietly(input);
			}
		}
		message = cancelled ? "Connection cancelled!" : "Error opening serial port " + port + "!\r\n" + error;
		return -910;
	}

	/**
	 * Sends cmd to the scanner as it is, after turning its "&lt;n&gt;" tags into the characters
	 * they stand for (e.g. "&lt;13&gt;" for CR). Returns 0, -912 when not connected, or -905 when
	 * the write fails.
	 */
	public int sendCommand(String cmd)
	{
		OutputStream o;
		synchronized (lock) {
			if (out == null || lost) {
				message = "Not connected!";
				return -912;
			}
			o = out;
		}
		try {
			o.write(CUtil.unescapeTags(cmd).getBytes(LATIN1));
			o.flush();
			return 0;
		} catch (IOException e) {
			message = "Error sending command to scanner!\r\n" + CUtil.exceptionMessage(e);
			return -905;
		}
	}

	/** Returns 0 while the link is connected, or -912 when it is not or the connection was lost. */
	public int checkStatus()
	{
		synchronized (lock) {
			if (in == null) {
				message = "Not connected!";
				return -912;
			}
			if (lost) {
				message = "Connection to the scanner was lost!";
				return -912;
			}
		}
		return 0;
	}

	/**
	 * Stops the link: received barcodes are no longer handed on, the connection is closed, the
	 * Bluetooth receiver unregistered and the reader thread ended. Returns 0, or -911 when the
	 * connection could not be closed (the link can then be stopped again).
	 */
	public int stop()
	{
		detach();
		int result = disconnect();
		unregister();
		shutdown();
		return result;
	}

	/** Cancels a connect in progress: its socket is closed and no further attempt is made. */
	public void cancel()
	{
		cancelled = true;
		closeQuietly(pending);
	}

	/**
	 * Closes the streams and the socket or port. Returns 0, or -911 when closing failed; when not
	 * connected there is nothing to close and 0 is returned.
	 */
	public int disconnect()
	{
		Closeable c;
		InputStream i;
		OutputStream o;
		synchronized (lock) {
			c = connection;
			i = in;
			o = out;
			connection = null;
			in = null;
			out = null;
		}
		String error = ScanLink.closeAll(o, i, c);
		if (!error.equals("")) {
			message = "Error closing the connection to the scanner!\r\n" + error;
			return -911;
		}
		return 0;
	}

	/** Unregisters the receiver that watches a Bluetooth link for its device disconnecting. */
	public void unregister()
	{
		BroadcastReceiver r;
		Context c;
		synchronized (lock) {
			r = aclReceiver;
			c = receiverContext;
			aclReceiver = null;
			receiverContext = null;
		}
		if (r == null)
			return;
		try {
			c.unregisterReceiver(r);
		} catch (Exception e) {
			// already unregistered
		}
	}

	/** Detaches the link from the form: barcodes received from now on are dropped. */
	public void detach()
	{
		synchronized (lock) {
			attached = false;
		}
	}

	/** Drops the part of a barcode received so far. */
	public void clear()
	{
		synchronized (lock) {
			line.setLength(0);
		}
	}

	/**
	 * Forgets the state of the last connection: its lost flag, a cancel request and the last error;
	 * received barcodes are handed to the form again.
	 */
	public void reset()
	{
		synchronized (lock) {
			lost = false;
			attached = true;
			message = "";
		}
		cancelled = false;
	}

	/** Shuts the link down: closes the connection and waits up to 1 s for the reader thread to end. */
	public void shutdown()
	{
		disconnect();
		Thread t;
		synchronized (lock) {
			t = reader;
			reader = null;
		}
		if (t == null || t == Thread.currentThread())
			return;
		try {
			t.join(1000);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** Releases what the link still holds: a connection or connect in progress, and the receiver. */
	public void release()
	{
		closeQuietly(pending);
		pending = null;
		disconnect();
		unregister();
		synchronized (lock) {
			reader = null;
		}
	}

	/** Closes the link for good: every part above is torn down; errors are ignored. */
	public void close()
	{
		cancel();
		stop();
		clear();
		release();
	}

	/** Makes the opened streams the link's and starts reading them (polling a serial port). */
	private void attach(Closeable c, final InputStream input, OutputStream output, final boolean poll)
	{
		Thread t = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				readLoop(input, poll);
			}
		}, "ScannerType");
		t.setDaemon(true);
		synchronized (lock) {
			connection = c;
			in = input;
			out = output;
			lost = false;
			attached = true;
			line.setLength(0);
			reader = t;
		}
		t.start();
	}

	/** Closes a Bluetooth link when its device disconnects (the reader then sees it lost). */
	private void register(final BluetoothSocket s, final String address)
	{
		Context c = CDadosCarregados.appContext;
		if (c == null)
			return;
		BroadcastReceiver r = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				BluetoothDevice d = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				if (d != null && address.equalsIgnoreCase(d.getAddress()))
					closeQuietly(s);
			}
		};
		c.registerReceiver(r, new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED));
		synchronized (lock) {
			aclReceiver = r;
			receiverContext = c;
		}
	}

	/**
	 * Reads input while it is the link's. A read on a device file cannot be interrupted by closing
	 * it, so a serial port is polled for the bytes already available every 20 ms.
	 */
	private void readLoop(InputStream input, boolean poll)
	{
		byte[] buffer = new byte[256];
		try {
			while (true) {
				synchronized (lock) {
					if (in != input)
						return;
				}
				int n = buffer.length;
				if (poll) {
					n = Math.min(input.available(), buffer.length);
					if (n <= 0) {
						CUtil.sleepMillis(20);
						continue;
					}
				}
				n = input.read(buffer, 0, n);
				if (n < 0)
					break;
				received(buffer, n);
			}
		} catch (IOException e) {
			// closed by disconnect(), or the connection dropped
		}
		synchronized (lock) {
			if (in == input)
				lost = true;
		}
	}

	/** Splits received bytes into lines and hands each barcode to the current form. */
	private void received(byte[] buffer, int n)
	{
		List<String> codes;
		synchronized (lock) {
			codes = ScanLink.splitLines(line, buffer, n);
			if (!attached)
				return;
		}
		for (String code : codes) {
			StringHolder data = new StringHolder(code);
			int type = ScanLink.splitCodeType(data);
			ScanLink.showScan("", data.value, "", type);
		}
	}

	/**
	 * Sets the line of serial port to raw mode with the given settings; returns null, or the error
	 * text.
	 */
	private static String configureLine(String port, int baudRate, int dataBits, int stopBits, String parity)
	{
		List<String> command = new ArrayList<String>();
		command.add("stty");
		command.add("-F");
		command.add(port);
		command.add(Integer.toString(baudRate));
		command.add("cs" + dataBits);
		command.add(stopBits == 2 ? "cstopb" : "-cstopb");
		if (parity.equals("EVEN")) {
			command.add("parenb");
			command.add("-parodd");
		} else if (parity.equals("ODD")) {
			command.add("parenb");
			command.add("parodd");
		} else {
			command.add("-parenb");
		}
		command.add("raw");
		command.add("-echo");
		try {
			Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			InputStream s = p.getInputStream();
			byte[] buffer = new byte[256];
			int n;
			while ((n = s.read(buffer)) > 0)
				output.write(buffer, 0, n);
			if (p.waitFor() != 0)
				return output.toString().trim();
			return null;
		} catch (IOException e) {
			return CUtil.exceptionMessage(e);
		} catch (InterruptedException e) {
			return CUtil.exceptionMessage(e);
		}
	}

	private static void closeQuietly(Closeable c)
	{
		if (c == null)
			return;
		try {
			c.close();
		} catch (IOException e) {
			// nothing more to do
		}
	}
}
