package com.milerel.kclientlibv40;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.nio.charset.Charset;

/**
 * The scanner of scanner back-end 4: the device's built-in scanner, reached through the broadcast
 * intents of its scanner service. The service sends each barcode as a broadcast (the scan
 * broadcast: an action, the barcode in one extra and its symbology in another); a soft-trigger
 * broadcast starts and stops a scan; a settings broadcast carries seven numeric settings. Their
 * action and extra names are set by connectWith (methods 1, 2 and 3) and kept by the link, so a
 * later connect uses them again.
 * <p>
 * A barcode goes to a readBarcode call waiting for it; otherwise, while continuous scanning is on
 * (apply(true)), to the current form as the configKey/configValue targets; otherwise it is
 * dropped.
 */
public class GsmLink extends ScanLink
{
	/**
	 * Latin-1 maps each byte to exactly one char, so a barcode sent as byte[] keeps every byte
	 * value.
	 */
	private static final Charset LATIN1 = Charset.forName("ISO-8859-1");
	/** Symbology names (upper case, letters and digits only) and their codes. */
	private static final String[] TYPE_NAMES = { "EAN13", "EAN8", "UPCA", "UPCE", "CODE39", "ITF", "INTERLEAVED2OF5",
			"DISCRETE2OF5", "CODABAR", "MSI", "CODE128", "CODE93", "CODE11", "PDF417", "GS1128", "EAN128", "GS1DATABAR",
			"RSS14", "RSSEXPANDED", "DATAMATRIX", "QRCODE", "MAXICODE", "AZTEC" };
	/**
	 * Same index as TYPE_NAMES, so both arrays must stay the same length. Aliases share a code:
	 * ITF and INTERLEAVED2OF5 are 15, GS1128 and EAN128 are 34, GS1DATABAR and RSS14 are 37.
	 */
	private static final int[] TYPE_CODES = { 1, 2, 3, 4, 13, 15, 15, 16, 19, 21, 23, 25, 26, 33, 34, 34, 37, 37, 39,
			40, 41, 42, 74 };

	/** Text of the last error. */
	public String message = "";
	/** Target of the barcode text in continuous mode; set before apply(true). */
	public String configKey = "";
	/** Target of the symbology code in continuous mode; set before apply(true). */
	public String configValue = "";

	private Context context = null;
	private BroadcastReceiver receiver = null;
	private String scanAction = "", dataExtra = "", typeExtra = "";
	private String triggerAction = "", triggerExtra = "", triggerStart = "", triggerStop = "";
	private String settingsAction = "";
	/**
	 * Index i is the name of configureAll's argument a(i+1). The entries stay null until
	 * connectWith method 3 has run.
	 */
	private final String[] settingNames = new String[7];

	/**
	 * Connects: registers for the scan broadcast set by connectWith method 1 (any earlier
	 * registration is dropped first). Returns 0, or -908 with message set when no scan broadcast is
	 * set or the registration fails.
	 */
	public int connect(CMyFormDlg form)
	{
		// Dropping the old registration first keeps a repeated connect from leaving two receivers,
		// which would deliver every barcode twice.
		disconnect();
		if (scanAction.equals("")) {
			message = "Error connecting to scanner!\r\nNo scan broadcast is set (initialize the scanner with method 1).";
			return -908;
		}
		try {
			// Registering on the application context ties the receiver to the process rather than
			// to the form.
			Context c = form.getApplicationContext();
			BroadcastReceiver r = new BroadcastReceiver()
			{
				@Override
				public void onReceive(Context context, Intent intent)
				{
					onScan(intent);
				}
			};
			IntentFilter filter = new IntentFilter(scanAction);
			// the scanner service is another app, so the receiver must be exported
			if (Build.VERSION.SDK_INT >= 33)
				c.registerReceiver(r, filter, Context.RECEIVER_EXPORTED);
			else
				c.registerReceiver(r, filter);
			// The fields are set only after registration succeeded, so connected() is true only
			// with a live receiver.
			synchronized (lock) {
				context = c;
				receiver = r;
			}
			return 0;
		} catch (Exception e) {
			message = "Error connecting to scanner!\r\n" + CUtil.exceptionMessage(e);
			return -908;
		}
	}

	/**
	 * Sets the broadcasts of the scanner service; the remaining tokens of tk are evaluated as
	 * strings. Method 1: scan broadcast action, barcode extra, symbology extra (then connects, as
	 * connect does). Method 2: soft-trigger action, extra, its value to start and to stop a scan
	 * (no extra: the action alone starts a scan). Method 3: settings action and the extra names of
	 * the seven settings of configureAll. Returns 0, or an error code with message set.
	 */
	public int connectWith(int method, CMyToken tk, TempVars vars, CMyFormDlg form)
	{
		// Eight tokens are always read, whatever the method. Method 3 uses all eight (action plus
		// seven names); the others ignore the rest.
		String[] values = new String[8];
		for (int i = 0; i < values.length; i++)
			values[i] = form.CalculaExpressaoStr(tk.GetNextToken(), vars);
		if (method == 1) {
			// An empty action fails before anything is replaced, so the previous scan broadcast
			// stays in effect.
			if (values[0].equals("")) {
				message = "No scan broadcast action given!";
				return -905;
			}
			// The new names are kept even when the connect below fails, so a later connect()
			// retries with them.
			scanAction = values[0];
			dataExtra = values[1];
			typeExtra = values[2];
			return connect(form);
		}
		if (method == 2) {
			triggerAction = values[0];
			triggerExtra = values[1];
			triggerStart = values[2];
			triggerStop = values[3];
			return 0;
		}
		if (method == 3) {
			settingsAction = values[0];
			for (int i = 0; i < settingNames.length; i++)
				settingNames[i] = values[i + 1];
			return 0;
		}
		message = "Invalid initialization method " + CUtil.intToText(method) + "!";
		return -905;
	}

	/**
	 * Waits up to timeout ms (no limit when 0 or less) for the next barcode; with trigger the scan
	 * is started by the soft-trigger broadcast, and stopped by it when no barcode came. The
	 * broadcasts arrive on the thread of handler (the UI thread), so a wait on that thread fails
	 * with -915. Returns 0 with data and type set, -912 when not connected, -903 on timeout.
	 */
	public int readBarcode(int timeout, boolean trigger, StringHolder data, IntHolder type, Handler handler)
	{
		Looper looper = handler != null ? handler.getLooper() : Looper.getMainLooper();
		synchronized (lock) {
			// Scan broadcasts are delivered on this looper's thread. Waiting on it would block the
			// very broadcast being waited for.
			if (context != null && looper.getThread() == Thread.currentThread()) {
				message = "Error reading the barcode!\r\nThe scan cannot wait on the UI thread.";
				return -915;
			}
		}
		return readScan(timeout, trigger, data, type);
	}

	/** Starts a scan with the soft-trigger broadcast; without a connection or trigger it does nothing. */
	public void trigger()
	{
		pressTrigger(true);
	}

	/**
	 * Turns continuous scanning on or off: while on, barcodes that no readBarcode waits for go to
	 * the current form. Returns 0, or -912 when not connected.
	 */
	public int apply(boolean on)
	{
		return setContinuous(on);
	}

	/**
	 * Enables exactly the first count symbology codes of types: barcodes of other known symbologies
	 * are dropped (barcodes of unknown symbology always pass). Returns 0 or -912.
	 */
	public int sendValues(int[] types, int count)
	{
		return enableTypes(types, count);
	}

	/**
	 * Sends the settings broadcast with each setting that is not -1 as an int extra, under the name
	 * connectWith method 3 gave it. Returns 0, -912 when not connected, or -905 when no settings
	 * broadcast is set or it cannot be sent.
	 */
	public int configureAll(int a1, int a2, int a3, int a4, int a5, int a6, int a7)
	{
		Context c;
		synchronized (lock) {
			c = context;
		}
		if (c == null) {
			message = "Scanner not connected!";
			return -912;
		}
		if (settingsAction.equals("")) {
			message = "No settings broadcast is set (initialize the scanner with method 3).";
			return -905;
		}
		int[] values = { a1, a2, a3, a4, a5, a6, a7 };
		Intent intent = new Intent(settingsAction);
		for (int i = 0; i < values.length; i++) {
			// -1 leaves a setting untouched by not sending it. A setting that method 3 gave no
			// name is skipped too.
			if (values[i] != -1 && settingNames[i] != null && !settingNames[i].equals(""))
				intent.putExtra(settingNames[i], values[i]);
		}
		try {
			c.sendBroadcast(intent);
		} catch (Exception e) {
			message = CUtil.exceptionMessage(e);
			return -905;
		}
		return 0;
	}

	/** The number of installed receivers of the soft-trigger broadcast: the scanners that can be started. */
	public int count()
	{
		Context c;
		synchronized (lock) {
			c = context;
		}
		if (c == null || triggerAction.equals(""))
			return 0;
		return c.getPackageManager().queryBroadcastReceivers(new Intent(triggerAction), 0).size();
	}

	/**
	 * Unregisters from the scan broadcast; a readBarcode waiting ends with -912. Returns 0, or -911
	 * when unregistering fails. When not connected there is nothing to do and 0 is returned.
	 */
	public int disconnect()
	{
		Context c;
		BroadcastReceiver r;
		// Clearing the fields and notifying under the lock wakes a waiting readBarcode and ends
		// continuous mode. Unregistering then happens outside the lock.
		synchronized (lock) {
			c = context;
			r = receiver;
			context = null;
			receiver = null;
			scanning = false;
			lock.notifyAll();
		}
		// context and receiver are set and cleared together, so c is non-null whenever r is.
		if (r == null)
			return 0;
		try {
			c.unregisterReceiver(r);
		} catch (Exception e) {
			message = "Error disconnecting from scanner!\r\n" + CUtil.exceptionMessage(e);
			return -911;
		}
		return 0;
	}

	@Override
	boolean connected()
	{
		return context != null;
	}

	@Override
	void setError(String text)
	{
		message = text;
	}

	/** Sends the soft-trigger broadcast that starts (or, with an extra, stops) a scan. */
	@Override
	void pressTrigger(boolean start)
	{
		Context c;
		synchronized (lock) {
			c = context;
		}
		if (c == null || triggerAction.equals(""))
			return;
		Intent intent = new Intent(triggerAction);
		// With an extra, start and stop send different values. Without one, only a start is sent
		// and a stop does nothing.
		if (!triggerExtra.equals(""))
			intent.putExtra(triggerExtra, start ? triggerStart : triggerStop);
		else if (!start)
			return;
		try {
			c.sendBroadcast(intent);
		} catch (Exception e) {
			// the wait that follows times out
		}
	}

	/** Takes a scan broadcast: the barcode goes to the waiting readBarcode or to the current form. */
	private void onScan(Intent intent)
	{
		Bundle extras = intent.getExtras();
		// A broadcast without the barcode extra is ignored.
		Object value = extras == null ? null : extras.get(dataExtra);
		if (value == null)
			return;
		StringHolder data = new StringHolder(value instanceof byte[] ? new String((byte[]) value, LATIN1) : value.toString());
		Object typeValue = typeExtra.equals("") ? null : extras.get(typeExtra);
		int type;
		// With no symbology value, splitCodeType derives the code from the data holder, and
		// data.value is used only after that.
		if (typeValue == null)
			type = splitCodeType(data);
		else if (typeValue instanceof Number)
			type = ((Number) typeValue).intValue();
		else
			type = codeType(typeValue.toString());
		String dataTarget, typeTarget;
		// take decides under the lock whether a waiting read or continuous mode gets the barcode.
		// The two targets are copied in the same lock so showScan, outside it, sees a matching
		// pair.
		synchronized (lock) {
			if (!take(data.value, type))
				return;
			dataTarget = configKey;
			typeTarget = configValue;
		}
		showScan(dataTarget, data.value, typeTarget, type);
	}

	/** The code of a symbology given as a number, an AIM identifier or a name; 0 when unknown. */
	private static int codeType(String name)
	{
		// Examples: "]E0" goes to splitCodeType, "128" gives 128, "Code 128" becomes "CODE128" and
		// gives 23, "Interleaved 2 of 5" gives 15.
		String s = name.trim();
		if (s.startsWith("]"))
			return splitCodeType(new StringHolder(s));
		if (s.matches("-?\\d+"))
			return CUtil.StringToInt(s);
		s = s.toUpperCase().replaceAll("[^A-Z0-9]", "");
		for (int i = 0; i < TYPE_NAMES.length; i++) {
			if (TYPE_NAMES[i].equals(s))
				return TYPE_CODES[i];
		}
		return 0;
	}
}
