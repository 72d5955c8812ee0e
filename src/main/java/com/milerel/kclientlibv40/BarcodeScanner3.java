package com.milerel.kclientlibv40;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.SystemClock;

import com.google.zxing.client.android.CaptureActivity;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;

/**
 * The camera scanner of scanner back-end 12. A scan starts the camera scan activity for request
 * 11, as the form's own camera scan does; CMyFormDlg.onActivityResult puts the result into
 * CDadosCarregados.scanData/scanType and sets activeStatusCode (1 read, -1 cancelled).
 * The family's connect step sets host and port and opens the socket to that server; while
 * connected the scanner keeps the symbology list its steps write and read back.
 */
public class BarcodeScanner3
{
	/** Request code of the camera scan activity, answered in CMyFormDlg.onActivityResult. */
	private static final int SCAN_REQUEST = 11;

	/** Text of the last error. */
	public String lastError = "";

	public String host = "";
	public String port = "";

	private Context context = null;
	private Socket socket = null;
	/** The symbology list last written; empty until writeList. */
	private int[] symbologies = new int[0];
	/** The form that started the scan in progress, or null. */
	private volatile CMyFormDlg scanForm = null;

	/**
	 * Opens the scanner: the device must have a camera. Returns 0, or -910 with lastError set.
	 */
	public int open(Context context)
	{
		if (context == null) {
			lastError = "Error connecting to scanner!\r\nNo application context.";
			return -910;
		}
		if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
			lastError = "Error connecting to scanner!\r\nThis device has no camera.";
			return -910;
		}
		this.context = context;
		return 0;
	}

	/**
	 * Scans one barcode with the camera and waits for it up to timeout ms; the camera is started
	 * by this call, so the trigger flag has no trigger key to wait for and is not used. On success
	 * barcode gets the text and symbology the code of its format (the codes the form's camera scan
	 * reports, 0 when unknown). Errors: -912 not opened, -20 no camera permission, -915 the scan
	 * could not start, -916 timeout (the camera is closed), -1 cancelled by the user.
	 */
	public int scan(int timeout, boolean trigger, StringHolder barcode, IntHolder symbology, Handler uiHandler)
	{
		if (context == null) {
			lastError = "Scanner not connected!";
			return -912;
		}
		final CMyFormDlg form = CDadosCarregados.currentForm;
		if (form == null) {
			lastError = "Error starting the camera scan!\r\nNo form is open.";
			return -915;
		}
		// The result arrives through onActivityResult on the UI thread, so polling for it there
		// would block the answer it waits for.
		if (CDadosCarregados.uiThreadId == android.os.Process.myTid()) {
			lastError = "Error starting the camera scan!\r\nThe scan cannot wait on the UI thread.";
			return -915;
		}
		final Intent intent = scanIntent(form);
		// The bundled activity uses the camera itself; an external scanner app has its own rights.
		if (CaptureActivity.class.getName().equals(intent.getComponent() == null ? null : intent.getComponent().getClassName())
				&& !form.ensurePermission(Manifest.permission.CAMERA)) {
			lastError = "User did not give permission to access the camera!";
			return -20;
		}
		// A non-empty pendingText limits the formats the camera accepts.
		if (CDadosCarregados.pendingText != null && !CDadosCarregados.pendingText.equals(""))
			intent.putExtra("SCAN_FORMATS", CDadosCarregados.pendingText);
		intent.putExtra("RESULT_DISPLAY_DURATION_MS", 0L);
		intent.putExtra("ASSUME_GS1", true);
		// The timeout also goes to the activity, which may close itself when it runs out.
		intent.putExtra("TIMEOUT", (long) timeout);

		// Cleared before the start, so the result of an earlier scan is never taken for this one.
		CDadosCarregados.scanData = "";
		CDadosCarregados.scanType = "";
		CDadosCarregados.activeStatusCode = 0;
		final StringHolder startError = new StringHolder("");
		// Set before the activity starts, so a close() during the start can still cancel it.
		scanForm = form;
		CUtil.runOnUiThread(true, uiHandler != null ? uiHandler : form.uiHandler, new UiAction()
		{
			@Override
			public void run()
			{
				try {
					form.startActivityForResult(intent, SCAN_REQUEST);
				} catch (Exception e) {
					startError.value = e.toString();
				}
			}
		});
		if (!startError.value.equals("")) {
			scanForm = null;
			lastError = "Error starting intent!\r\n" + startError.value;
			return -915;
		}

		// With a timeout of 0 or less, end is now and the loop below does not wait; only the 1 s
		// grace does.
		long end = SystemClock.elapsedRealtime() + Math.max(timeout, 0);
		// close() sets scanForm to null, which also ends this wait.
		while (CDadosCarregados.activeStatusCode == 0 && scanForm != null && SystemClock.elapsedRealtime() < end)
			CUtil.sleepMillis(50);

		if (CDadosCarregados.activeStatusCode == 0) {
			// Closed by close() or timed out: the camera is closed and its cancel answer awaited,
			// so it cannot be taken for the result of a later scan.
			boolean closed = (scanForm == null);
			cancelScan(form);
			// After the cancel, up to 1 s is given for the activity's answer.
			long grace = SystemClock.elapsedRealtime() + 1000;
			while (CDadosCarregados.activeStatusCode == 0 && SystemClock.elapsedRealtime() < grace)
				CUtil.sleepMillis(50);
			// A barcode that arrived during the grace period (status 1) is still returned as a
			// success.
			if (CDadosCarregados.activeStatusCode != 1) {
				lastError = closed ? "Scanner not connected!" : "Timeout reading the barcode!";
				return closed ? -912 : -916;
			}
		}
		scanForm = null;
		if (CDadosCarregados.activeStatusCode != 1) {
			lastError = "User canceled!";
			return -1;
		}

		String data = (CDadosCarregados.scanData == null) ? "" : CDadosCarregados.scanData;
		String format = (CDadosCarregados.scanType == null) ? "" : CDadosCarregados.scanType;
		int code = symbologyCode(format);
		// For example "]C10112345" comes back as "0112345" with code 34.
		if (format.equalsIgnoreCase("CODE_128")) {
			// A GS1-128 code is reported without its "]C1" prefix and with code 34.
			if (data.startsWith("]C1")) {
				data = data.substring(3);
				code = 34;
			}
			// A trailing GS (char 29) is removed, so "0112345" followed by GS becomes "0112345".
			if (data.endsWith(String.valueOf((char) 29)))
				data = data.substring(0, data.length() - 1);
		}
		barcode.value = data;
		symbology.value = code;
		return 0;
	}

	/**
	 * Closes the camera scan in progress, if any; unless keepOpen, the scanner is also closed and
	 * scans fail with -912 until open is called again. Returns 0.
	 */
	public int close(boolean keepOpen)
	{
		// scanForm is read and cleared before the cancel, so a waiting scan ends as closed with
		// -912.
		CMyFormDlg form = scanForm;
		scanForm = null;
		if (form != null)
			cancelScan(form);
		if (!keepOpen)
			context = null;
		return 0;
	}

	/** Opens the socket to host:port (keepAlive sets SO_KEEPALIVE); 0, or -910 with lastError. */
	public int connect(boolean keepAlive)
	{
		disconnect();
		try {
			Socket s = new Socket();
			// The port text goes through StringToInt, and the connect gives up after 10 s.
			s.connect(new InetSocketAddress(host, CUtil.StringToInt(port)), 10000);
			s.setKeepAlive(keepAlive);
			// socket is set only after a successful connect, so a failed connect leaves readList
			// and writeList at -912.
			socket = s;
			return 0;
		} catch (Exception e) {
			lastError = "Error connecting to scanner!\r\n" + CUtil.exceptionMessage(e);
			return -910;
		}
	}

	/** Closes the socket; 0, or -911 with lastError. */
	public int disconnect()
	{
		if (socket == null)
			return 0;
		try {
			socket.close();
			socket = null;
			return 0;
		} catch (Exception e) {
			// socket is cleared even when close fails, so the next connect starts from no socket.
			socket = null;
			lastError = "Error disconnecting from scanner!\r\n" + CUtil.exceptionMessage(e);
			return -911;
		}
	}

	/** Reads the symbology list writeList set, and its count; 0, or -912 when not connected. */
	public int readList(IntArrayHolder list, IntHolder count)
	{
		if (socket == null)
			return notConnected();
		// A copy is handed out, so the caller cannot change the stored list.
		list.values = symbologies.clone();
		count.value = symbologies.length;
		return 0;
	}

	/** Sets the symbology list to the first count codes of list; 0, or -912 when not connected. */
	public int writeList(int[] list, int count)
	{
		if (socket == null)
			return notConnected();
		// copyOf pads with zeros when count exceeds the length: {1, 2} with count 3 gives {1, 2,
		// 0}; a negative count throws.
		symbologies = Arrays.copyOf(list, count);
		return 0;
	}

	private int notConnected()
	{
		lastError = "Scanner not connected!";
		return -912;
	}

	/** Finishes the scan activity started by the form. */
	private static void cancelScan(final CMyFormDlg form)
	{
		CUtil.runOnUiThread(false, form.uiHandler, new UiAction()
		{
			@Override
			public void run()
			{
				try {
					// The activity is finished by its request code, so only the scan started with
					// SCAN_REQUEST closes.
					form.finishActivity(SCAN_REQUEST);
				} catch (Exception e) {
					// the activity is already gone
				}
			}
		});
	}

	/**
	 * The scan intent, chosen as the form's camera scan chooses it: deviceCount 2 uses an installed
	 * scanner app, 3 uses one if it is installed, otherwise the bundled CaptureActivity is used.
	 */
	private static Intent scanIntent(CMyFormDlg form)
	{
		if (CDadosCarregados.deviceCount == 2)
			return new Intent("com.google.zxing.client.android.SCAN");
		if (CDadosCarregados.deviceCount == 3) {
			try {
				Intent external = new Intent("com.google.zxing.client.android.SCAN");
				// resolveActivity is null when no installed app answers the SCAN action, and the
				// bundled scanner is then used.
				if (external.resolveActivity(form.getPackageManager()) != null)
					return external;
			} catch (Exception e) {
				// use the bundled scanner
			}
		}
		Intent intent = new Intent("com.google.zxing.client.android.KSCAN");
		intent.setClass(form, CaptureActivity.class);
		return intent;
	}

	/** The symbology code of a ZXing format name, as the form's camera scan reports it; 0 if unknown. */
	private static int symbologyCode(String format)
	{
		// names and codes are parallel arrays, so an entry must be added to both at the same
		// index.
		String[] names = { "AZTEC", "CODABAR", "CODE_128", "CODE_39", "CODE_93", "DATA_MATRIX", "EAN_13", "EAN_8", "ITF",
				"MAXICODE", "PDF_417", "QR_CODE", "RSS_14", "RSS_EXPANDED", "UPC_A", "UPC_E", "UPC_EAN_EXTENSION" };
		int[] codes = { 74, 19, 23, 13, 25, 40, 1, 2, 15, 42, 33, 41, 37, 39, 3, 4, 11 };
		for (int i = 0; i < names.length; i++) {
			if (names[i].equalsIgnoreCase(format))
				return codes[i];
		}
		return 0;
	}
}
