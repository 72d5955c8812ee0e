package com.milerel.kclientlibv40;

import android.content.Context;
import android.os.Handler;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The serial scanner of scanner back-end 7: a scanner on a serial device file that sends each
 * barcode as a line of text (ended by CR and/or LF), read through java.io streams with the line
 * settings the port already has. Barcodes are handled as BarcodeReader2 handles them: an AIM
 * symbology identifier gives the code; a barcode goes to a waiting readBarcode, else in continuous
 * mode to the current form as the prefix/suffix targets, else it is dropped.
 */
public class SerialLink extends ScanLink
{
	/** Text of the last error. */
	public String errorMessage = "";
	/** Target of the barcode text in continuous mode; set before pollStatus(true). */
	public String prefix = "";
	/** Target of the symbology code in continuous mode; set before pollStatus(true). */
	public String suffix = "";

	private FileInputStream in = null;
	private FileOutputStream out = null;
	private Handler handler = null;
	/** Set by pause(), cleared by resume(): the reader reads nothing while it is set. */
	private boolean paused = false;

	/**
	 * Opens the first serial device (as android_serialport_api.SerialPortFinder lists them) that can be opened
	 * for reading and writing, and starts reading it; continuous-mode barcodes are handed to the form
	 * on handler (context is not needed for a device file). Returns 0, or -910 with errorMessage
	 * set.
	 */
	public int open(Context context, Handler handler)
	{
		// Closes any port already open first, so its reader thread sees in change and stops before
		// a new port takes over.
		disconnect();
		String[] paths = new android_serialport_api.SerialPortFinder().getAllDevicePaths();
		String error = "No serial port found.";
		for (String path : paths) {
			FileInputStream input = null;
			try {
				input = new FileInputStream(path);
				// If opening for writing fails, the catch closes the input already opened, and the
				// next device is tried.
				FileOutputStream output = new FileOutputStream(path);
				synchronized (lock) {
					in = input;
					out = output;
					this.handler = handler;
					paused = false;
				}
				// The reader keeps its own stream so it can tell, by identity, when this port is
				// no longer the open one.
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
				// Only the last device's failure is kept for errorMessage.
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
		return readScan(timeout, trigger, code, type);
	}

	/**
	 * Turns continuous scanning on (true) or off (false): while on, barcodes that no readBarcode
	 * waits for go to the current form. Returns 0, or -912 when not open.
	 */
	public int pollStatus(boolean on)
	{
		return setContinuous(on);
	}

	/**
	 * Enables exactly the first count symbology codes of types: barcodes of other known symbologies
	 * are dropped (barcodes with no symbology identifier always pass). Returns 0 or -912.
	 */
	public int setCodeTypes(int[] types, int count)
	{
		return enableTypes(types, count);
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
			// Clearing scanning and notifying lock wakes a waiting readBarcode, which then finds
			// the port closed and returns -912.
			scanning = false;
			lock.notifyAll();
		}
		// Streams are closed outside the lock so a slow close does not block other callers.
		String error = closeAll(output, input);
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

	@Override
	boolean connected()
	{
		return in != null;
	}

	@Override
	void setError(String text)
	{
		errorMessage = text;
	}

	/** Writes the serial trigger command (SYN T CR, SYN U CR) that starts or stops a scan. */
	@Override
	void pressTrigger(boolean start)
	{
		FileOutputStream o;
		synchronized (lock) {
			o = out;
		}
		send(o, start ? TRIGGER_ON : TRIGGER_OFF);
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
					// Ends when the port was closed or replaced by a newer open().
					if (in != input)
						return;
					idle = paused;
				}
				// Reading no more than available() keeps read from blocking; with 300 bytes
				// waiting, 256 are read now and 44 on the next pass.
				int n = idle ? 0 : Math.min(input.available(), buffer.length);
				if (n <= 0) {
					CUtil.sleepMillis(20);
					continue;
				}
				n = input.read(buffer, 0, n);
				// End of stream closes the port below.
				if (n < 0)
					break;
				// An unfinished line stays in line until its CR or LF arrives in a later read.
				for (String code : splitLines(line, buffer, n))
					onBarcode(code);
			}
		} catch (IOException e) {
			// closed by disconnect(), or the device went away
		}
		synchronized (lock) {
			// Only the port this reader belongs to is closed; a port opened since then is left
			// alone.
			if (in != input)
				return;
		}
		disconnect();
	}

	/** Hands one barcode to the waiting readBarcode or, in continuous mode, to the current form. */
	private void onBarcode(String text)
	{
		final StringHolder data = new StringHolder(text);
		final int type = splitCodeType(data);
		final String dataTarget, typeTarget;
		Handler h;
		synchronized (lock) {
			// take decides, under the lock, whether a waiting readBarcode or continuous mode gets
			// the barcode; otherwise it is dropped.
			if (!take(data.value, type))
				return;
			// Targets are copied now, so a later change to prefix or suffix does not affect this
			// barcode.
			dataTarget = prefix;
			typeTarget = suffix;
			h = handler;
		}
		Runnable deliver = new Runnable()
		{
			@Override
			public void run()
			{
				showScan(dataTarget, data.value, typeTarget, type);
			}
		};
		// Without a handler, or when posting fails, the barcode is shown on the reader thread
		// instead.
		if (h == null || !h.post(deliver))
			deliver.run();
	}
}
