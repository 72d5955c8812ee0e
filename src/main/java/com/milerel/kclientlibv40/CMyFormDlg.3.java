package com.milerel.kclientlibv40;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Handler;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.ArrayList;

public class CMyFormDlg extends Activity {
	static final String tokenSeparator = CDadosCarregados.fieldSeparator;
	static final String rowSep = CDadosCarregados.recordSeparator;
	static final String cellSep = CDadosCarregados.valueSeparator;

	boolean editing;
	volatile int pendingStatus;
	public int formId;
	int statusCode;
	String currentText;
	int tableCount;
	int backgroundX;
	int backgroundMode;
	ActionRunner helper = new ActionRunner(this);
	ControlContainer controls = null;
	String backgroundFile = "";
	volatile boolean finished;
	Runnable pendingRunnable;
	volatile CodeEntry dataSource;
	boolean dirty;
	boolean hasError;
	public final LayoutHelper displayInfo;
	int pendingItems;
	volatile Intent resultIntent;
	Object lock2;
	final Handler uiHandler;
	int axisIndex;
	boolean hasA10;
	boolean hasA11;
	boolean deviceType;
	boolean autoSize;
	boolean hasSelection;
	boolean finishing;

	void callPhone(CommandContext params2) {
		CMyToken params = new CMyToken(getTokenString(params2), tokenSeparator);
		final String number = CalculaExpressaoStr(params.GetNextToken(), getVars(params2));
		String displayName = CalculaExpressaoStr(params.GetNextToken(), getVars(params2));
		final int dialMode = CUtil.StringToInt(CalculaExpressaoNum(params.GetNextToken(), getVars(params2)));
		final int waitFlag = CUtil.StringToInt(CalculaExpressaoNum(params.GetNextToken(), getVars(params2))); // 1 = wait

		// Without CALL_PHONE the command fails with status -20 and nothing is started, even for
		// dial mode 1.
		if (!ensurePermission(Manifest.permission.CALL_PHONE)) {
			CDadosCarregados.reportStatus(getErrorState(params2), -20, "User did not give permission to make phone call!", "1.2258", params2.offset);
			return;
		}

		// This flag is cleared before posting the call. When waiting (waitFlag 1), the loop at the
		// end only stops once it is set true again, either by the failure branch below or by
		// whatever handles result request 12.
		CDadosCarregados.isListening = false;
		CUtil.runOnUiThread(true, uiHandler, new UiAction() {
			@Override
			public void run() {
				try {
					Intent intent = null;
					// Mode 1 only opens the dialer with the number filled in. Any other value
					// places the call directly.
					if (dialMode == 1)
						intent = new Intent(Intent.ACTION_DIAL);
					else
						intent = new Intent(Intent.ACTION_CALL);

					intent.setData(Uri.parse("tel:" + number));

					if (waitFlag == 1)
						startActivityForResult(intent, 12);
					else
						startActivity(intent);
				}
				catch (Exception ex) {
					CDadosCarregados.reportStatus(getErrorState(params2), -1, "Error starting activity for intent!\r\n" +
						ex.getMessage(), "1.547", params2.offset);
					CDadosCarregados.isListening = true;
					return;
				}

				CDadosCarregados.completeStep(getErrorState(params2));
			}
		});

		// With waitFlag 1 the calling thread sleeps in 250 ms steps until the call activity's
		// result re-enables listening. Other values return at once.
		if (waitFlag == 1) {
			while (!CDadosCarregados.isListening)
				CUtil.sleepMillis(250);
		}
	} // end callPhone

	void showMessageDialog(final String title, final String message, final String title6, final String message6) {
		CUtil.runOnUiThread(true, uiHandler, new UiAction() {
			@Override
			public void run() {
				int ix;
				String[] titles = new String[2]; String[] messages = new String[2];
				boolean[] type6 = new boolean[] { true, false };
				titles[0] = title; messages[0] = message;
				titles[1] = title6; messages[1] = message6;

				boolean printedFooter = false;
				int count = controls.type2Count; EditControl[] ctls = controls.type2Controls;

				// Only the control that has the focus is considered
				for (ix=0;ix<count;ix++) {
					if (!ctls[ix].editor.hasFocus()) continue;

					if (ctls[ix].s6Enabled) {
						ScriptCommands commands = new ScriptCommands(uiHandler, CMyFormDlg.this);
						commands.blocking = false;
						commands.showDialog(formId,
							ctls[ix].type, "S_(6)", titles, messages, type6, null);
						printedFooter = true;
					}
					break;
				}

				// With no dialog shown for a focused control, deviceType picks a form-level dialog
				// (control type -2). Otherwise the plain message and message6 go to the print
				// title and footer targets, and title/title6 are unused.
				if (!printedFooter) {
					if (deviceType) {
						ScriptCommands commands = new ScriptCommands(uiHandler, CMyFormDlg.this);
						commands.blocking = false;
						commands.showDialog(formId, -2,
							"S_(6)", titles, messages, type6, null);
					}
					else {
						SetTarget(CDadosCarregados.printTitle, message, true, true, null);
						SetTarget(CDadosCarregados.printFooter, message6, true, false, null);
					}
				}
			}
		});
	}

	/**
	 * The GSM link is created on first use and kept in shared state. Later calls reconnect the
	 * same instance.
	 */
	void connectScanner(CommandContext params2) {
		if (CDadosCarregados.gsmLink == null)
			CDadosCarregados.gsmLink = new GsmLink();

		int err = CDadosCarregados.gsmLink.connect(CDadosCarregados.secondaryFormDialog);
		if (err != 0)
			CDadosCarregados.reportStatus(getErrorState(params2), err, CDadosCarregados.gsmLink.message, "1.1277", params2.offset);
		else
			CDadosCarregados.completeStep(getErrorState(params2));
	} // connectScanner

	/**
	 * The file is copied into the cache subfolder KSHAREK and a FileProvider URI for the copy is
	 * returned. The authority is the package name plus ".fileprovider", so the manifest provider
	 * must declare it and cover that folder. An existing copy with the same name is the one
	 * exposed.
	 */
	Uri getShareUri(String path) throws Exception {
		File file = new File(path);
		File sharedDir = new File(CUtil.withTrailingSeparator(this.getCacheDir().getAbsolutePath(), false) + "KSHAREK");
		// The mkdir result is ignored. If the folder is missing or cannot be made, the copy below
		// fails and throws.
		sharedDir.mkdir();

		// Copia a ese directorio
		StringHolder error = new StringHolder("");
		if (!CUtil.copyFileWithContext(path,
			 CUtil.withTrailingSeparator(sharedDir.getAbsolutePath(), false) + file.getName(), false, error, CMyFormDlg.this)) {
			throw new Exception("Error copying file to internal share folder!\r\n" + error.value);
		}

		File copy = new File(CUtil.withTrailingSeparator(sharedDir.getAbsolutePath(), false) + file.getName());
		return FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", copy);
	} // getShareUri

	/**
	 * Fails with -912 when no bluetooth link exists. Tokens are: data target, type target, index,
	 * and pause (1 = true). Both targets are written only when readData returns 0.
	 */
	void readScannerData(CommandContext params2) {
		if (CDadosCarregados.bluetoothLink == null) {
			CDadosCarregados.reportStatus(getErrorState(params2), -912, "Scanner not connected!", "1.1963", params2.offset);
			return;
		}

		CMyToken params = new CMyToken(getTokenString(params2), tokenSeparator);
		String dataTarget = params.GetNextToken();
		String typeTarget = params.GetNextToken();
		int index = CUtil.StringToInt(CalculaExpressaoNum(params.GetNextToken(), getVars(params2)));
		boolean pause = CUtil.StringToInt(CalculaExpressaoNum(params.GetNextToken(), getVars(params2))) == 1;

		StringHolder data = new StringHolder("");
		IntHolder type = new IntHolder(0);

		int e = CDadosCarregados.bluetoothLink.readData(index, pause, data, type);
		if (e != 0) {
			CDadosCarregados.reportStatus(getErrorState(params2), e, CDadosCarregados.bluetoothLink.message, "1.1409", params2.offset);
			return;
		}

		SetTarget(dataTarget, data.value, true, true, getVars(params2));
		SetTarget(typeTarget, CUtil.intToText(type.value), true, false, getVars(params2));
		CDadosCarregados.completeStep(getErrorState(params2));
	} // readScannerData

	void startIntentActivity(CommandContext params2) {
		CMyToken params = new CMyToken(getTokenString(params2), tokenSeparator);
		// The first four tokens are skipped so later tokens keep their positions. The action is
		// the fifth.
		params.GetNextToken(); // no usado
		params.GetNextToken(); // no usado
		params.GetNextToken(); // no usado
		params.GetNextToken(); // no usado

		String action = CalculaExpressaoStr(params.GetNextToken(), getVars(params2));
		Intent intent = new Intent(action);

		// Set Data and Type
		String uri = CalculaExpressaoStr(params.GetNextToken(), getVars(params2));
		String type = CalculaExpressaoStr(params.GetNextToken(), getVars(params2));
		if (uri.length() > 0) {
			File file = new File(CUtil.normalizePath(uri));
			Uri dataUri = null;
			String mimeType = type;

			if (file.exists()) {
				try {
					dataUri = getShareUri(CUtil.normalizePath(uri));
				} catch (Exception ex) {}

				if (dataUri == null) dataUri = Uri.fromFile(file);
				// With no explicit type, the MIME type is guessed from the extension, first as
				// written, then lowercased. Example: "photo.JPG" retries as "jpg". If there is no
				// match, only setData is used.
				if (type.length() == 0) {
					String extension = CUtil.splitCharField(uri, 1, '.');
					if (!extension.equals("")) {
						mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
						if (mimeType == null) {
							extension = extension.toLowerCase();
							mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
							if (mimeType == null) mimeType = "";
						}
					}
				}
			}
			else
				dataUri = Uri.parse(uri);

			if (mimeType.length() > 0) intent.setDataAndType(dataUri, mimeType);
			else intent.setData(dataUri);
		}
		else if (type.length() > 0) intent.setType(type);

		// Extras: name, type, value, mode (1 = array, 3 = list), separator
		String extras = params.GetNextToken();
		CMyToken subParams = new CMyToken(extras, rowSep);
		String name;
		while (subParams.HasTokens()) {
			CMyToken subParams2 = new CMyToken(subParams.GetNextToken(), cellSep);

			name = CalculaExpressaoStr(subParams2.GetNextToken(), getVars(params2));
			int xmode = CUtil.StringToInt(CalculaExpressaoNum(subParams2.GetNextToken(), getVars(params2)));
			String value = subParams2.GetNextToken();
			int mode = CUtil.StringToInt(CalculaExpressaoNum(subParams2.GetNextToken(), getVars(params2)));
			boolean isArray = (mode == 1), isList = (mode == 3);
			String separator = subParams2.GetNextToken();

			int itemsIx;
			String tempText = ""; int count = 0;

			if (isArray || isList) {
				separator = CalculaExpressaoStr(separator, getVars(params2));
				tempText = CalculaExpressaoStr(value, getVars(params2));
				// Empty text gives zero items. Otherwise the item count is the number of
				// separators plus one. Example: "1;2;3" with ";" gives 3, and "a;" gives 2 with an
				// empty last item.
				if (tempText.length() == 0) count = 0;
				else count = CUtil.countSubstring(tempText, separator) + 1;
			}

			if (xmode == 1) { // Integer
				if (isArray) {
					int[] items = new int[count];
					for (itemsIx=0;itemsIx<count;itemsIx++) {
						items[itemsIx] = CUtil.StringToInt(CUtil.splitStringField(tempText, itemsIx, separator));
					}
					intent.putExtra(name, items);
				}
				else if (isList) {
					ArrayList<Integer> items = new ArrayList<Integer>();
					for (itemsIx=0;itemsIx<count;itemsIx++) {
						items.add(CUtil.StringToInt(CUtil.splitStringField(tempText, itemsIx, separator)));
					}
					intent.putIntegerArrayListExtra(name, items);
				}
				else {
					intent.putExtra(name, CUtil.StringToInt(CalculaExpressaoNum(value, getVars(params2))));
				}
			}
			else if (xmode == 2) { // Long
				// Long, short, boolean, float, double, char and byte have no list extra. Mode 3 is
				// sent as a plain array for these types.
				if (isArray || isList) {
					long[] items = new long[count];
					for (itemsIx=0;itemsIx<count;itemsIx++) {
						items[itemsIx] = CUtil.StringToLong(CUtil.splitStringField(tempText, itemsIx, separator));
					}
					intent.putExtra(name, items);
				}
				else {
					intent.putExtra(name, CUtil.StringToLong(CalculaExpressaoNum(value, getVars(params2))));
				}
			}
			else if (xmode == 3) { // Short
				if (isArray || isList) {
					short[] items = new short[count];
					for (itemsIx=0;itemsIx<count;itemsIx++) {
						// Values outside the short range are truncated by the cast rather than
						// rejected. For example, 70000 becomes 4464.
						items[itemsIx] = (short) CUtil.StringToInt(CUtil.splitStringField(tempText, itemsIx, separator));
					}
					intent.putExtra(name, items);
				}
				else {
					intent.putExtra(name, (short) CUtil.StringToInt(CalculaExpressaoNum(value, getVars(params2))));
				}
			}
			else if (xmode == 4) { // Boolean
				if (isArray || isList) {
					boolean[] items = new boolean[count];
					for (itemsIx=0;itemsIx<count;itemsIx++) {
						items[itemsIx] = (CUtil.StringToInt(CUtil.splitStringField(tempText, itemsIx, separator)) != 0);
					}
					intent.putExtra(name, items);
				}
				else {
					intent.putExtra(name, (CUtil.StringToInt(CalculaExpressaoNum(value, getVars(params2))) != 0));
				}
			}
			else if (xmode == 5) { // Float
				if (isArray || isList) {
					float[] items = new float[count];
					for (itemsIx=0;itemsIx<count;itemsIx++) {
						items[itemsIx] = (float) (CUtil.StringToDouble(CUtil.splitStringField(tempText, itemsIx, separator)));
					}
					intent.putExtra(name, items);
				}
				else {
					intent.putExtra(name, (float) CUtil.StringToDouble(CalculaExpressaoNum(value, getVars(params2))));
				}
			}
			else if (xmode == 6) { // Double
				if (isArray || isList) {
					double[] items = new double[count];
					for (itemsIx=0;itemsIx<count;itemsIx++) {
						items[itemsIx] = CUtil.StringToDouble(CUtil.splitStringField(tempText, itemsIx, separator));
					}
					intent.putExtra(name, items);
				}
				else {
					intent.putExtra(name, CUtil.StringToDouble(CalculaExpressaoNum(value, getVars(params2))));
				}
			}
			else if (xmode == 100) { // URI (copia file)
				if (isArray || isList) {
					Uri[] items = null;
					if (isArray) items = new Uri[count];
					ArrayList<Uri> items2 = null;
					if (isList) items2 = new ArrayList<Uri>();

					for (itemsIx=0;itemsIx<count;itemsIx++) {
						String item = CUtil.splitStringField(tempText, itemsIx, separator);

						File file = new File(CUtil.normalizePath(item));
						Uri dataUri = null;
						if (file.exists()) {
							try {
								dataUri = getShareUri(CUtil.normalizePath(item));
							} catch (Exception ex) {}

							if (dataUri == null) dataUri = Uri.fromFile(file);
						}
						else
							dataUri = Uri.parse(item);

						if (isArray) items[itemsIx] = dataUri;
						if (isList) items2.add(dataUri);
					}

					if (isArray) intent.putExtra(name, items);
					if (isList) intent.putParcelableArrayListExtra(name, items2);
				}
				else {
					String data = CalculaExpressaoStr(value, getVars(params2));
					File file = new File(CUtil.normalizePath(data));
					Uri dataUri = null;
					if (file.exists()) {
						try {
							dataUri = getShareUri(CUtil.normalizePath(data));
						} catch (Exception ex) {}

						if (dataUri == null) dataUri = Uri.fromFile(file);
					}
					else
						dataUri = Uri.parse(data);

					intent.putExtra(name, dataUri);
				}
			}
			else if (xmode == 101) { // String
				if (isArray) {
					String[] items = new String[count];
					for (itemsIx=0;itemsIx<count;itemsIx++) {
						items[itemsIx] = CUtil.splitStringField(tempText, itemsIx, separator);
					}
					intent.putExtra(name, items);
				}
				else if (isList) {
					ArrayList<String> items = new ArrayList<String>();
					for (itemsIx=0;itemsIx<count;itemsIx++) {
						items.add(CUtil.splitStringField(tempText, itemsIx, separator));
					}
					intent.putStringArrayListExtra(name, items);
				}
				else {
					intent.putExtra(name, CalculaExpressaoStr(value, getVars(params2)));
				}
			}
			else if (xmode == 102) { // CharSequence
				if (isArray) {
					CharSequence[] items = new CharSequence[count];
					for (itemsIx=0;itemsIx<count;itemsIx++) {
						items[itemsIx] = CUtil.splitStringField(tempText, itemsIx, separator);
					}
					intent.putExtra(name, items);
				}
				else if (isList) {
					ArrayList<CharSequence> items = new ArrayList<CharSequence>();
					for (itemsIx=0;itemsIx<count;itemsIx++) {
						items.add(CUtil.splitStringField(tempText, itemsIx, separator));
					}
					intent.putCharSequenceArrayListExtra(name, items);
				}
				else {
					String data = CalculaExpressaoStr(value, getVars(params2));
					intent.putExtra(name, (CharSequence) data);
				}
			}
			else if (xmode == 103) { // Char
				if (isArray || isList) {
					char[] items = new char[count];
					for (itemsIx=0;itemsIx<count;itemsIx++) {
						// The appended '\0' makes an empty item yield character 0 instead of
						// throwing. Only the first character of each item is used.
						items[itemsIx] = (CUtil.splitStringField(tempText, itemsIx, separator)+'\0').charAt(0);
					}
					intent.putExtra(name, items);
				}
				else {
					String data = CalculaExpressaoStr(value, getVars(params2));
					intent.putExtra(name, (data+'\0').charAt(0));
				}
			}
			else if (xmode == 104) { // Byte
				if (isArray || isList) {
					byte[] items = new byte[count];
					for (itemsIx=0;itemsIx<count;itemsIx++) {
						items[itemsIx] = CUtil.charToByte((CUtil.splitStringField(tempText, itemsIx, separator)+'\0').charAt(0));
					}
					intent.putExtra(name, items);
				}
				else {
					String data = CalculaExpressaoStr(value, getVars(params2));
					intent.putExtra(name, CUtil.charToByte((data+'\0').charAt(0)));
				}
			};
		} // subParams.HasTokens()

		// Launch mode: 1 = for result, 3 = broadcast, otros = normal
		final String actionFinal = action, dataFinal = uri, typeFinal = type, extrasFinal = extras;
		int launchMode = CUtil.StringToInt(CalculaExpressaoNum(params.GetNextToken(), getVars(params2)));
		final int launchMode2 = launchMode;

		// Any mode other than 1 starts the target in a new task. Mode 1 must stay in this
		// activity's task, or startActivityForResult would not deliver a result back here.
		if (launchMode != 1)
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		// Grant read/write access to the shared URIs
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

		// Both values are cleared before the launch. The wait loop below can then only end on a
		// fresh result or failure, and a returned Intent from an earlier call is not read again.
		CDadosCarregados.pendingIntent = null;
		CDadosCarregados.isCommunicating = false;

		final BooleanHolder aborted = new BooleanHolder(false);
		CUtil.runOnUiThread(true, uiHandler, new UiAction() {
			@Override
			public void run() {
				try {
					if (launchMode2 == 3) sendBroadcast(intent);
					else if (launchMode2 == 1) startActivityForResult(intent, 10);
					else startActivity(intent);
				} catch (Exception ex) {
					int confirm = 0;
					// Without data, type and extras, the action may be a package name to launch
					if (dataFinal.equals("") && typeFinal.equals("") && extrasFinal.equals("")) {
						 try {
							Intent launchIntent = getPackageManager().getLaunchIntentForPackage(actionFinal);
							if (launchIntent != null) {
								if (launchMode2 != 1)
									launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

								if (launchMode2 == 3) sendBroadcast(launchIntent);
								else if (launchMode2 == 1) startActivityForResult(launchIntent, 10);
								else startActivity(launchIntent);

								confirm = 1;
							}
						 }
						 catch (Exception ex2) {}
					}

					// Status -4 carries the original launch exception, not the fallback's. Setting
					// isCommunicating releases the wait loop, and aborted stops the result
					// reading.
					if (confirm == 0) {
						CDadosCarregados.reportStatus(getErrorState(params2), -4, ex.toString(), "1.147", params2.offset);
						aborted.value = true;
						CDadosCarregados.isCommunicating = true;
					}
				}
			}
		});

		// Only launch mode 1 waits for an answer. Broadcast and normal launches complete the step
		// as soon as the UI action has been posted, even if starting it later fails and reports an
		// error.
		if (launchMode != 1) {
			CDadosCarregados.completeStep(getErrorState(params2));
			return;
		}

		// This blocks the calling thread, polling every 250 ms, until isCommunicating turns true.
		// The launch-failure branch above sets it; otherwise it must be set where result request
		// 10 comes back, or this loop never ends.
		while (!CDadosCarregados.isCommunicating)
			CUtil.sleepMillis(250);

		// After a failed launch an error was already reported, so the remaining tokens are left
		// unread and no second completion is signalled.
		if (aborted.value) return;
		// The next token names the target that receives activeSerialCount. It is read only after
		// the result has arrived.
		SetTarget(params.GetNextToken(), CUtil.intToText(CDadosCarregados.activeSerialCount.get()), true, false, getVars(params2));
		extras = params.GetNextToken();

		// Lee los extras del Intent devuelto
		if (CDadosCarregados.pendingIntent != null) {
			subParams = new CMyToken(extras, rowSep);
			while (subParams.HasTokens()) {
				CMyToken subParams2 = new CMyToken(subParams.GetNextToken(), cellSep);
				String type1 = CalculaExpressaoStr(subParams2.GetNextToken(), getVars(params2));
				int mode = CUtil.StringToInt(CalculaExpressaoNum(subParams2.GetNextToken(), getVars(params2)));
				String target1 = subParams2.GetNextToken();

				if (mode == 1)
					SetTarget(target1, CUtil.intToText(CDadosCarregados.pendingIntent.getIntExtra(type1, 0)), true, false, getVars(params2));
				else if (mode == 2)
					SetTarget(target1, CUtil.LongToString(CDadosCarregados.pendingIntent.getLongExtra(type1, 0)), true, false, getVars(params2));
				else if (mode == 3)
					SetTarget(target1, CUtil.intToText(CDadosCarregados.pendingIntent.getShortExtra(type1, (short)0)), true, false, getVars(params2));
				else if (mode == 4)
					SetTarget(target1, CUtil.intToText(
					  CDadosCarregados.pendingIntent.getBooleanExtra(type1, false) ? 1 : 0), true, false, getVars(params2));
				else if (mode == 5)
					SetTarget(target1, CUtil.DoubleToString(CDadosCarregados.pendingIntent.getFloatExtra(type1, (float)0), 15, 6), true, false, getVars(params2));
				else if (mode == 6)
					SetTarget(target1, CUtil.DoubleToString(CDadosCarregados.pendingIntent.getDoubleExtra(type1, (double)0), 15, 6), true, false, getVars(params2));
				else if (mode == 100) {
					String value = CDadosCarregados.pendingIntent.getStringExtra(type1);
					// If no string extra exists under that name, the names "data" and "datastring"
					// (any case) fall back to the Intent's data URI. Anything still missing
					// becomes an empty string.
					if (value == null) {
						if (type1.equalsIgnoreCase("data") || type1.equalsIgnoreCase("datastring"))
							value = CDadosCarregados.pendingIntent.getDataString();
						if (value == null) value = "";
					}
					SetTarget(target1, value, true, true, getVars(params2));
				}
				else if (mode == 101) {
					String value = CDadosCarregados.pendingIntent.getStringExtra(type1);
					if (value == null) {
						if (type1.equalsIgnoreCase("data") || type1.equalsIgnoreCase("datastring"))
							value = CDadosCarregados.pendingIntent.getDataString();
						if (value == null) value = "";
					}
					SetTarget(target1, value, true, true, getVars(params2));
				}
				else if (mode == 102) {
					// The cast assumes the extra is a String. Any other CharSequence type would
					// throw a ClassCastException here.
					String value = (String)CDadosCarregados.pendingIntent.getCharSequenceExtra(type1);
					if (value == null) value = "";
					SetTarget(target1, value, true, true, getVars(params2));
				}
				else if (mode == 103)
					SetTarget(target1, String.valueOf(CDadosCarregados.pendingIntent.getCharExtra(type1, '\0')), true, true, getVars(params2));
				else if (mode == 104)
					SetTarget(target1, String.valueOf(CDadosCarregados.pendingIntent.getByteExtra(type1, (byte)0)), true, true, getVars(params2));
			}
		} // pendingIntent null check

		CDadosCarregados.completeStep(getErrorState(params2));
	} // startIntentActivity

	void setOrientation(int orientation) {
		// axisIndex becomes 0 for landscape when fontSize exceeds gridColumns, and 0 for portrait
		// otherwise. Every other orientation value gives 1.
		if (CDadosCarregados.fontSize > CDadosCarregados.gridColumns) {
			if (orientation == Configuration.ORIENTATION_LANDSCAPE)
				axisIndex = 0;
			else
				axisIndex = 1;
		}
		else if (CDadosCarregados.fontSize <= CDadosCarregados.gridColumns) {
			if (orientation == Configuration.ORIENTATION_PORTRAIT)
				axisIndex = 0;
			else
				axisIndex = 1;
		}
	}

	void queryScannerStatus(CommandContext params2) {
		// Unlike connectScanner, this never creates the link. It reports -912 until a connect has
		// run.
		if (CDadosCarregados.gsmLink == null) {
  			CDadosCarregados.reportStatus(getErrorState(params2), -912, "Scanner not connected!", "1.1734", params2.offset);
			return;
		}

		int err = CDadosCarregados.gsmLink.queryStatus(false);
		if (err != 0) {
			CDadosCarregados.reportStatus(getErrorState(params2), err, CDadosCarregados.gsmLink.message, "1.1735", params2.offset);
		}
		else
			CDadosCarregados.completeStep(getErrorState(params2));
	}
} // end CMyFormDlg
