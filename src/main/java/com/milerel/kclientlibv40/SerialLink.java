package com.milerel.kclientlibv40;

import android.content.Context;
import android.os.Handler;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * The serial scanner of scanner back-end 7: a scanner on a serial device file that sends each
 * barcode as a line of text (ended by CR and/or LF), read through java.io streams with the line
 * settings the port already has. Barcodes are handled as BarcodeReader2 handles them: an AIM
 * symbology identifier gives the code; a barcode goes to a waiting readBarcode, else in continuous
 * mode to the current form as the prefix/suffix targets, else it is dropped.
 */
public class SerialLink
{
	/** Text of the last error. */
	public String errorMessage = "";
	/** Target of the barcode text in continuous mode; set before pollStatus(true). */
	public String prefix = "";
	/** Target of the symbology code in continuous mode; set before pollStatus(true). */
	public String suffix = "";

	private final Object lock = new Object();
	private FileInputStream in = null;
	private FileOutputStream out = null;
	private Handler handler = null;
	/** Set by pause(), cleared by resume(): the reader reads nothing while it is set. */
	private boolean paused = false;
	private boolean scanning = false;
	private boolean waiting = false;
	private boolean scanned = false;
	private String scanData = "";
	private int scanType = 0;
	private int[] enabledTypes = BarcodeReader2.CODE_TYPES.clone();

	/**
	 * Opens the first serial device (as serialport.SerialPortFinder lists them) that can be opened
	 * for reading and writing, and starts reading it; continuous-mode barcodes are handed to the form
	 * on handler (context is not needed for a device file). Returns 0, or -910 with errorMessage
	 * set.
	 */
	public int open(Context context, Handler handler)
	{
		disconnect();
		String[] paths = new serialport.SerialPortFinder().getAllDevicePaths();
		String error = "No serial port found.";
		for (String path : paths) {
			FileInputStream input = null;
			try {
				input = new FileInputStream(path);
				FileOutputStream output = new FileOutputStream(path);
				synchronized (lock) {
					in = input;
					out = output;
					this.handler = handler;
					paused = false;
				}
				final FileInputStream source = input;
				Thread reader = new Thread(new Runnable()
				{
					@Override
					public void run()
					{
						readLoop(source);
					}
				}, "SerialLink " + path);
				reader.setDaemon(true);
				reader.start();
				return 0;
			} catch (IOException | SecurityException e) {
				error = path + ": " + CUtil.exceptionMessage(e);
				if (input != null) {
					try {
						input.close();
					} catch (IOException e2) {
						// not opened for writing; nothing else to release
					}
				}
			}
		}
		errorMessage = "Error opening serial port!\r\n" + error;
		return -910;
	}

	/**
	 * Waits up to timeout ms (no limit when 0 or less) for the next barcode; with trigger the scan
	 * is started by the serial trigger command (SYN T CR), and stopped by SYN U CR when no barcode
	 * came. Returns 0 with code and type set, -912 when not open, -903 on timeout.
	 */
	public int readBarcode(int timeout, boolean trigger, StringHolder code, IntHolder type)
	{
		synchronized (lock) {
			if (in == null) {
				errorMessage = "Scanner not connected!";
				return -912;
			}
			waiting = true;
			scanned = false;
		}
		if (trigger)
			send(BarcodeReader2.TRIGGER_ON);
		int result;
		synchronized (lock) {
			long end = System.currentTimeMillis() + timeout;
			while (!scanned && in != null) {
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
				code.value = scanData;
				type.value = scanType;
				result = 0;
			} else if (in == null) {
				errorMessage = "Scanner not connected!";
				result = -912;
			} else {
				errorMessage = "Timeout waiting for scan!";
				result = -903;
			}
		}
		if (trigger && result != 0)
			send(BarcodeReader2.TRIGGER_OFF);
		return result;
	}

	/**
	 * Turns continuous scanning on (true) or off (false): while on, barcodes that no readBarcode
	 * waits for go to the current form. Returns 0, or -912 when not open.
	 */
	public int pollStatus(boolean on)
	{
		synchronized (lock) {
			if (in == null) {
				errorMessage = "Scanner not connected!";
				return -912;
			}
			scanning = on;
		}
		return 0;
	}

	/** Reads the enabled symbology codes into codes and their number into count; 0 or -912. */
	public int readCodes(IntArrayHolder codes, IntHolder count)
	{
		synchronized (lock) {
			if (in == null) {
				errorMessage = "Scanner not connected!";
				return -912;
			}
			codes.values = enabledTypes.clone();
			count.value = enabledTypes.length;
		}
		return 0;
	}

	/**
	 * Enables exactly the first count symbology codes of types: barcodes of other known symbologies
	 * are dropped (barcodes with no symbology identifier always pass). Returns 0 or -912.
	 */
	public int setCodeTypes(int[] types, int count)
	{
		synchronized (lock) {
			if (in == null) {
				errorMessage = "Scanner not connected!";
				return -912;
			}
			enabledTypes = Arrays.copyOf(types, Math.max(0, Math.min(count, types.length)));
		}
		return 0;
	}

	/** Stops reading until resume(); the port stays open and unread data waits in it. */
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
		}
	}

	/**
	 * Closes the port; a readBarcode waiting ends with -912. Returns 0, or -911 when the device
	 * file could not be closed. When not open there is nothing to do and 0 is returned.
	 */
	public int disconnect()
	{
		FileInputStream input;
		FileOutputStream output;
		synchronized (lock) {
			input = in;
			output = out;
			in = null;
			out = null;
			handler = null;
			scanning = false;
			lock.notifyAll();
		}
		String error = "";
		if (output != null) {
			try {
				output.close();
			} catch (IOException e) {
				error = CUtil.exceptionMessage(e);
			}
		}
		if (input != null) {
			try {
				input.close();
			} catch (IOException e) {
				error = CUtil.exceptionMessage(e);
			}
		}
		if (!error.equals("")) {
			errorMessage = "Error closing serial port!\r\n" + error;
			return -911;
		}
		return 0;
	}

	/** Closes the port, as disconnect() does, ignoring errors. */
	public void close()
	{
		disconnect();
	}

	/** Writes a command to the scanner; a failed write is left to the wait that follows. */
	private void send(byte[] command)
	{
		FileOutputStream o;
		synchronized (lock) {
			o = out;
		}
		if (o == null)
			return;
		try {
			o.write(command);
			o.flush();
		} catch (IOException e) {
			// the read that follows times out
		}
	}

	/**
	 * Reads lines from input while it is the open port. A read on a device file cannot be
	 * interrupted by closing it, so only the bytes already available are read, polling every 20 ms.
	 */
	private void readLoop(FileInputStream input)
	{
		byte[] buffer = new byte[256];
		StringBuilder line = new StringBuilder();
		try {
			while (true) {
				boolean idle;
				synchronized (lock) {
					if (in != input)
						return;
					idle = paused;
				}
				int n = idle ? 0 : Math.min(input.available(), buffer.length);
				if (n <= 0) {
					CUtil.sleepMillis(20);
					continue;
				}
				n = input.read(buffer, 0, n);
				if (n < 0)
					break;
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
			// closed by disconnect(), or the device went away
		}
		synchronized (lock) {
			if (in != input)
				return;
		}
		disconnect();
	}

	/** Hands one barcode to the waiting readBarcode or, in continuous mode, to the current form. */
	private void onBarcode(String text)
	{
		final StringHolder data = new StringHolder(text);
		final int type = BarcodeReader2.splitCodeType(data);
		final String dataTarget, typeTarget;
		Handler h;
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
			dataTarget = prefix;
			typeTarget = suffix;
			h = handler;
		}
		Runnable deliver = new Runnable()
		{
			@Override
			public void run()
			{
				CMyFormDlg form = CDadosCarregados.currentForm;
				if (form != null)
					form.showMessageDialog(dataTarget, data.value, typeTarget, CUtil.intToText(type));
			}
		};
		if (h == null || !h.post(deliver))
			deliver.run();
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
