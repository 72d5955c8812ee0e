package com.milerel.kclientlibv40;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.view.KeyEvent;
import android.widget.BaseAdapter;
import android.widget.ListView;
import com.sysdevmobile.MSSTabletV50.KClientDlg;
import java.util.concurrent.locks.ReentrantLock;

public class CMyFormDlg extends Activity {

	static final String tokenSeparator = CDadosCarregados.tokenSeparator;
	static final String rowSep = CDadosCarregados.rowSeparator;
	static final String cellSep = CDadosCarregados.cellSeparator;
	int actionCount;
	ScannerState[] actions;
	int[] actionTypes;
	int[] actionEvents; // event id of each action
	public int formId;
	int tableCount; // number of entries in tables
	TableCursor[] tables;
	PageControlSet controls = null;

	boolean finished;
	boolean busyFlag;
	boolean busy;
	boolean busy3;

	boolean active;

	boolean hasX01;
	boolean hasX15;
	boolean hasS1;
	boolean hasS4;
	boolean hasS14;
	boolean autoClose;
	boolean autoSave;
	boolean autoSize;
	boolean fitToScreen;
	final Handler uiHandler;

	volatile int currentTab;
	Runnable pendingAction;
	Runnable delayedTask;
	boolean hasError;
	boolean barcodeEnabled;

	String currentCode;

	KeyEvent lastKeyEvent;
	SqlBuilder helper = new SqlBuilder(this);
	volatile boolean closing;
	boolean firstForm;
	volatile int pendingStatus;
	public boolean dirty;
	CMyFormDlg parentForm = null;

	boolean busyFlag2;
	Object lock2;
	int statusCode;
	ReentrantLock lock;

	String currentText = "";

	//
	// Set the two device parameters and open the device.
	//
	void readFileRecord(ScannerState state) {
		CMyToken t = new CMyToken(getTokenText(state), tokenSeparator);
		CDadosCarregados.device.address = t.GetNextToken();
		CDadosCarregados.device.settings = t.GetNextToken();

		int err = CDadosCarregados.device.connect(true);
		if (0 != err) {
			CDadosCarregados.setStatusError(getErrorState(state),
					err, CDadosCarregados.device.lastError, "1.2227", state.offset);
			return;

		}
		CDadosCarregados.setStatusOk(getErrorState(state));

	}

	//
	// Schedule the delayed S_(8) job once no activity is pending.
	//
	public void scheduleDelayedRefresh() {
		if (!autoClose)
			return; // AutoClose not enabled

		if (CDadosCarregados.autoCloseDelay <= 0)
			return; // No delay set.

		lock.lock(); {
			currentTab--;
			if (0 == currentTab) {
				delayedTask = new Runnable() {
					@Override
					public void run() {
						// The task clears its own handle under the lock first, so a later
						// cancelDelayedRefresh does not try to remove a job that has already
						// started.
						lock.lock(); {
							delayedTask = null;
						}
						lock.unlock();
						// This takes one more off currentTab, so the counter can go below zero
						// while the S_(8) job runs; the fail-safe in scheduleDelayedRefresh sets
						// it back to 0.
						releasePending();

						final ScriptCommands sc = new ScriptCommands(uiHandler,
								CMyFormDlg.this);
						sc.running = false;
						sc.runLocalJob(formId, -2, "S_(8)");
					}
				};

				// Each cancelDelayedRefresh adds one to currentTab and each scheduleDelayedRefresh
				// takes one away, so the S_(8) job is only posted when the last pending activity
				// ends (count back to 0).
				uiHandler.postDelayed(delayedTask,
						CDadosCarregados.autoCloseDelay);
			} else {
				// More schedule calls than cancel calls would otherwise leave a negative count,
				// and then 0 would never be reached again.
				if (currentTab < 0) // Fail-safe code.
					currentTab = 0;

			}
		}
		lock.unlock();

	}

	/**
	 * Takes one pending activity off currentTab with no lower bound and posts nothing, even when
	 * the count reaches 0.
	 */
	public void releasePending() {
		lock.lock(); {
			currentTab--;
		}
		lock.unlock();

	}

	//
	// Open the barcode reader, creating it when needed.
	//
	void openReader(final ScannerState state) {
		if (null == CDadosCarregados.barcodeScanner) {
			CDadosCarregados.barcodeScanner = new BarcodeScanner();
		}
		int err = CDadosCarregados.barcodeScanner.open(CDadosCarregados.context);

		if (0 != err) {
			CDadosCarregados.setStatusError(getErrorState(state),
					err, CDadosCarregados.barcodeScanner.getLastError(), "1.1475", state.offset);
			return;

		}
		CDadosCarregados.setStatusOk(getErrorState(state));

	}

	//
	// Read the device values and save them, with their count, into targets.
	//
	void fetchValuesToTargets(final ScannerState state) {
		CMyToken t = new CMyToken(getTokenText(state), tokenSeparator);

		String listTarget = t.GetNextToken(); // Where to save the list of values

		String countTarget = t.GetNextToken(); // Where to save the number of values

		// Separator between individual values.
		String separator = CUtil.unescapeTags(CalculaExpressaoStr(t.GetNextToken(),
				getTempVars(state)));
		String list = "";
		// An empty separator falls back to "\r".
		if (separator.equals(""))
			separator = "\r";

		final IntArrayHolder values = new IntArrayHolder(null);
		final IntHolder valueCount = new IntHolder(0);
		int err = CDadosCarregados.device.readValues(values, valueCount);
		if (0 != err) {
			CDadosCarregados.setStatusError(getErrorState(state),
					err, CDadosCarregados.device.lastError, "1.2231", state.offset);
			return;

		}

		// Zero values are left out of both the list and the count. Example: values 3,0,8 with
		// separator "," give "3,8" and count 2.
		int count = 0;
		for (int i = 0; i < valueCount.value; i++) {
			if (0 != values.values[i]) {
				if (count > 0) {
					list = list + separator;
				}

				list = list + CUtil.intToText(values.values[i]);
				count++;
			}
		}

		SetTarget(listTarget, list, true, true, getTempVars(state));
		SetTarget(countTarget, CUtil.intToText(count), true, false, getTempVars(state));

		CDadosCarregados.setStatusOk(getErrorState(state));

	}

	//
	// Reset the controls and wait until the busy flag is cleared.
	//
	void stopAndWait() {
		if (!active)
			return;

		// busy3 is set before the reset so that code watching it sees the form as stopping while
		// the wait runs.
		busy3 = true;
		controls.resetAll();

		// Busy-waits in 100 ms steps and has no timeout, so the caller blocks until busyFlag is
		// cleared from another thread.
		while (busyFlag) {
			CUtil.sleepMillis(100);
		}
	}

	//
	// Enable the scanner.
	//
	void enableScanner(ScannerState state) {
		if (null == CDadosCarregados.scanner) {
			CDadosCarregados.setStatusError(getErrorState(state),
					-912, "Not connected!", "1.1930", state.offset);
			return;

		}
		CMyToken t = new CMyToken(getTokenText(state), tokenSeparator);

		CDadosCarregados.scannerDataTarget = t.GetNextToken();
		CDadosCarregados.scannerStatusTarget = t.GetNextToken();

		try {
			CDadosCarregados.scanner.enable(CDadosCarregados.context);
		} catch (Exception ex) {
			CDadosCarregados.setStatusError(getErrorState(state), -905,
					"Error enabling scanner!\r\n" + ex.getMessage(), "1.1931", state.offset);
			return;

		}
		CDadosCarregados.setStatusOk(getErrorState(state));

	}

	//
	// Delete the current record in a table.
	//
	void deleteTableRecord(ScannerState state) {
		String name = CUtil.extractBetween("TBL(", getTokenText(state), ")");
		final IntHolder cnt = new IntHolder(0);

		final DbQuery query = new DbQuery(CDadosCarregados.database);
		final DatabaseConnection conn = new DatabaseConnection();

		final StringHolder whereClause = new StringHolder("");
		final IntHolder keyCount = new IntHolder(0);
		// The query object was created before the config load, so every exit path has to close it,
		// and after a good load the connection is disconnected as well.
		if (!conn.loadConfig(getCommandText(state), "", name, true)) {
			CDadosCarregados.setStatusError(getErrorState(state), conn.errorCode,
					conn.errorMessage, "1.39", state.offset);
			query.close();
			return;

		}

		if (!buildSqlClauses(conn.schemaPrefix, name, conn.driverName, conn.connectionOptions, conn.autoQuery,
				null, null, null, whereClause, cnt, keyCount, state)) {
			query.close();
			conn.disconnect();
			return;
		}
		final String prefix = DatabaseConnection.findSchemaPrefix(name);
		if (!query.execute("Select Count(*) From " + prefix
				+ "MFTBC, " + prefix + "MFTAB Where TABTAB = '"
				+ name + "' And TBCIDO = TABIDO And TBCKEY = 1")) {
			CDadosCarregados.setStatusError(getErrorState(state), -408,
					"Error reading the fields from the table " + name,
					"1.521", state.offset);
			query.close(); conn.disconnect(); return;

		}
		query.moveFirst();
		// The count is the number of key columns the table defines (TBCKEY = 1). If fewer key
		// values were given, the delete would hit more rows than the current one, so it is
		// refused. Example: 2 defined keys and 1 given fails with -7.
		if (!query.isEof() && keyCount.value < (CUtil.StringToInt(query.getString(0)))) {
			CDadosCarregados.setStatusError(getErrorState(state), -7,
					"Primary key for table \"" + name + "\" not specified!",
					"1.522", state.offset);
			query.close(); conn.disconnect(); return;

		}

		// keyCount 0 means no key value was found; nothing is deleted and the code falls through
		// to error -308.
		if (0 != keyCount.value) {
			// With autoQuery the table name is quoted and the schema prefix is put in front of it.
			// Otherwise the name is used as given.
			if (!conn.executeSql(conn.autoQuery ? "Delete From " + conn.schemaPrefix + "\"" + name + "\" Where "
					+ whereClause.value : "Delete From " + conn.schemaPrefix + name + " Where " + whereClause.value)) {
				CDadosCarregados.setStatusError(getErrorState(state),
						-307, "Error deleting a record from the table " + name + "\n"
								+ conn.errorMessage, "1.53", state.offset);
				query.close(); conn.disconnect(); return;

			}
			conn.disconnect();

			// Reload the matching table and restore its position.
			for (int i = 0; i < this.tableCount; i++) {
				if (!tables[i].tableName.equalsIgnoreCase(name)) continue;

				int position = tables[i].records.position;
				// On a failed reload the error status is left as set by executeTableQuery, and no
				// OK status is written.
				if (!this.executeTableQuery(i, state)) {
					query.close();
					return;

				}
				if (!CUtil.setPosition(tables[i].records, position)) {
					CUtil.rewind(tables[i].records);
				}

				break;
			}
			CDadosCarregados.setStatusOk(getErrorState(state));
			query.close();
			return;
		}

		// Key not found or key not fully specified.
		CDadosCarregados.setStatusError(getErrorState(state),
				-308, "Not possible to delete a record from table \"" + name
						+ "\". Key not found or incomplete!", "1.54",
				state.offset);
		query.close();
		conn.disconnect();

	}

	//
	// Reset the barcode reader.
	//
	void resetReader(ScannerState state) {
		int err;
		err = CDadosCarregados.barcodeScanner.configure(false, "", "");
		if (0 != err) {
			CDadosCarregados.setStatusError(getErrorState(state),
					err, CDadosCarregados.barcodeScanner.getLastError(), "1.1480", state.offset);
			return;

		}
		CDadosCarregados.setStatusOk(getErrorState(state));

	}

	//
	// Write a "\r" separated list of numbers to the device.
	//
	void setFieldValues(ScannerState state) {
		CMyToken t = new CMyToken(getTokenText(state), tokenSeparator);

		t.GetNextToken();

		String s1 = this.CalculaExpressaoStr(t.GetNextToken(), getTempVars(state));

		// The array size is one more than the number of "\r" characters, which is the most tokens
		// the text can hold. Empty lines are skipped, so count can be smaller. Example: "5\r\r7"
		// gives size 3 and count 2.
		int size = CUtil.countChar(s1, '\r') + 1;

		int[] values = new int[size];

		CMyToken lines = new CMyToken(s1, "\r");
		int count = 0;
		while (lines.HasTokens() && count < size) {
			String line = lines.GetNextToken();
			if (!line.equals("")) {
				values[count] = CUtil.StringToInt(line);
				count++;
			}
		}

		// Only the first count entries are sent; the rest of the array stays 0.
		int err = CDadosCarregados.device.writeValues(values, count);

		if (0 != err) {
			CDadosCarregados.setStatusError(getErrorState(state),
					err, CDadosCarregados.device.lastError, "1.2230", state.offset);
			return;

		}
		CDadosCarregados.setStatusOk(getErrorState(state));

	}

	//
	// Cancel the delayed job and count one more pending activity.
	//
	public void cancelDelayedRefresh() {
		if (!autoClose)
			return; // AutoClose not enabled

		if (CDadosCarregados.autoCloseDelay <= 0)
			return; // No delay set.

		lock.lock(); {
			// Removing the queued job here stops S_(8) from running while a new activity is
			// pending; scheduleDelayedRefresh posts it again once the count is back to 0.
			if (delayedTask != null) {
				uiHandler.removeCallbacks(delayedTask);
				delayedTask = null;
			}
			// The increment happens even when no job was queued, so every call has to be matched
			// by one scheduleDelayedRefresh or releasePending.
			currentTab++;
		}
		lock.unlock();

	}

	//
	// - Read the values of the scanner.
	// - Save the text into a list (values joined by the separator).
	// - Save the number of values.
	//
	void readScannerValues(ScannerState state) {
		CMyToken t = new CMyToken(getTokenText(state), tokenSeparator);

		String listTarget = t.GetNextToken(); // Where to save the list of values

		String countTarget = t.GetNextToken(); // Where to save the number of values

		// Separator between individual values.
		String separator = CUtil.unescapeTags(this.CalculaExpressaoStr(t.GetNextToken(),
				getTempVars(state)));
		String list = "";
		if (separator.equals(""))
			separator = "\r";

		if (null == CDadosCarregados.scanner) {
			CDadosCarregados.setStatusError(getErrorState(state),
					-912, "Not connected!", "1.1938", state.offset);
			return;

		}
		final IntArrayHolder values = new IntArrayHolder(null);
		final IntHolder valueCount = new IntHolder(0);
		int err = CDadosCarregados.scanner.readValues(values, valueCount, CDadosCarregados.context);
		if (0 != err) {
			CDadosCarregados.setStatusError(getErrorState(state),
					err, CDadosCarregados.scanner.lastError, "1.1939", state.offset);
			return;

		}

		// Zero entries are skipped, so the saved count can be lower than valueCount.
		int count = 0;
		for (int i = 0; i < valueCount.value; i++) {
			if (0 != values.values[i]) {
				if (count > 0) {
					list = list + separator;
				}

				list = list + CUtil.intToText(values.values[i]);
				count++;
			}
		}

		this.SetTarget(listTarget, list, true, true, getTempVars(state));
		this.SetTarget(countTarget, CUtil.intToText(count), true, false, getTempVars(state));

		CDadosCarregados.setStatusOk(getErrorState(state));

	}

	//
	// Scan a barcode with the camera scanner and save the code and status.
	//
	void scanBarcode2(ScannerState state) {
		if (null == CDadosCarregados.cameraScanner) {
			CDadosCarregados.setStatusError(getErrorState(state),
					-912, "Scanner not connected!", "1.2004", state.offset);
			return;

		}
		final CMyToken t = new CMyToken(getTokenText(state), tokenSeparator);
		final String v1 = t.GetNextToken(); // Target for the scanned code.
		final String v2 = t.GetNextToken(); // Target for the scanning status.
		int timeout = CUtil.StringToInt(this.CalculaExpressaoNum(t.GetNextToken(), getTempVars(state)));
		// A timeout that evaluates to 0, including an empty or non-numeric token, is replaced by
		// 5000.
		if (0 == timeout) timeout = 5000;
		String option = t.GetNextToken();
		boolean focusedBarcodeField;
		// When the option token is missing the default is true; when it is present, only the value
		// 1 gives true.
		if (option.length() > 0) {
			int value = CUtil.StringToInt(this.CalculaExpressaoNum(option, getTempVars(state)));
			focusedBarcodeField = (value == 1);
		}
		else focusedBarcodeField = true; // default
		final StringHolder barcode = new StringHolder("");
		final IntHolder sts = new IntHolder(0);


		int err = CDadosCarregados.cameraScanner.scan(timeout, focusedBarcodeField, barcode, sts, uiHandler);

		if (0 != err) {
			CDadosCarregados.setStatusError(getErrorState(state), err, CDadosCarregados.cameraScanner.lastError, "1.2225", state.offset);
			return;

		}
		this.SetTarget(v1, barcode.value, true, true, getTempVars(state));
		this.SetTarget(v2, CUtil.intToText(sts.value), true, false, getTempVars(state));

		CDadosCarregados.setStatusOk(getErrorState(state));

	}

	//
	// Show a notification to the user.
	//
	void showNotification(ScannerState state) {
		final String tag, title, text;
		boolean playSound;
		CMyToken t = new CMyToken(getTokenText(state), tokenSeparator);

		tag = this.CalculaExpressaoStr(t.GetNextToken(), getTempVars(state)); // Notification tag
		title = this.CalculaExpressaoStr(t.GetNextToken(), getTempVars(state)); // Title
		text = this.CalculaExpressaoStr(t.GetNextToken(), getTempVars(state)); // Description
		playSound = (1 == CUtil.StringToInt(this.CalculaExpressaoNum(t.GetNextToken(), getTempVars(state))));
		final Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

		// From Android O on, a notification needs a channel. The channel is created once, and the
		// stored non-empty id stops it being created again later.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && CDadosCarregados.notificationChannelId.equals("")) {
			CDadosCarregados.notificationChannelId = "NotificationMessage_1";
			final String channelName = CDadosCarregados.notificationChannelName;
			final NotificationChannel channel = new NotificationChannel(
				CDadosCarregados.notificationChannelId,
				channelName,
				NotificationManager.IMPORTANCE_DEFAULT);

			final NotificationManager notificationManager = getSystemService(NotificationManager.class);
			notificationManager.createNotificationChannel(channel);
		}


		final androidx.core.app.NotificationCompat.Builder nb = new androidx.core.app.NotificationCompat.Builder(this, CDadosCarregados.notificationChannelId)
				.setSmallIcon(com.sysdevmobile.MSSTabletV50.R.drawable.ic_notification_k); // Status bar icon

		nb.setContentTitle(title); // Title

		nb.setContentText(text); // Text

		// Long or multi-line texts use the big text style.
		if (text.contains("\r") || text.contains("\n")
				|| text.length() > 40) {
			nb.setStyle(new androidx.core.app.NotificationCompat.BigTextStyle()
					.bigText(text));

		}

		if (playSound)
			nb.setSound(defaultSoundUri);

		// Auto cancel the notification.
		nb.setAutoCancel(true);

		final Intent intent = new Intent(this, KClientDlg.class);
		// Request code 0 and flags 0 are used on every call, so all these notifications share one
		// pending intent that opens KClientDlg.
		final PendingIntent pendingIntent = PendingIntent.getActivity(this,
				0 /* Request code */, intent, 0 /* Flags */);

		nb.setContentIntent(pendingIntent);

		// Display the notification.
		final NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// With an empty tag the uptime in milliseconds is used as the tag, so each notification
		// gets its own entry instead of replacing the last one. With a given tag and the fixed id
		// 0, the last notification with that tag is replaced.
		notificationManager.notify(
				((tag.equals("")) ? CUtil.LongToString(CUtil.uptimeMillis()) : tag),
				0 /* ID of notification */,
				nb.build());

	}

	//
	// Set the cancel flag of the control with the given id.
	//
	void markControlHidden(ScannerState state) {
		int id;

		id = CUtil.StringToInt(CUtil.extractBetween("CTRL(",
				new CMyToken(getTokenText(state), CMyFormDlg.tokenSeparator).GetNextToken(), ")"));

		final PageControlSet contr = controls;

		// Simple controls are searched first. The first match stops the search, so a container
		// with the same id is never marked.
		for (int i = 0, n = contr.type9Count; i < n; i++) {// Simple
			// Controls
			if (contr.type9Controls[i].controlId != id)
				continue;

			contr.type9Controls[i].cancelLoad = true;
			return;
		}

		for (int i = 0, n = contr.type13Count; i < n; i++) {// Containers
			if (contr.containers[i].controlId != id)
				continue;

			contr.containers[i].cancelRequested = true;
			return;
		}
	}

	//
	// Send a "\r" separated list of numbers to the scanner.
	//
	void sendIntArray(ScannerState state) {
		int err;
		String expression = "";
		String line = "";

		final CMyToken t = new CMyToken(getTokenText(state), CMyFormDlg.tokenSeparator);

		t.GetNextToken();

		expression = this.CalculaExpressaoStr(t.GetNextToken(), getTempVars(state));

		if (null == CDadosCarregados.scanner) {
			// Not connected!
			CDadosCarregados.setStatusError(getErrorState(state),
					-912, "Not connected!", "1.1936", state.offset);
			return;

		}
		int count = 0;
		// Sized the same way as in setFieldValues: "\r" count + 1 is the upper bound, and empty
		// lines do not add to count.
		int size = CUtil.countChar(expression, '\r') + 1;
		int[] values = new int[size];

		final CMyToken lines = new CMyToken(expression, "\r");
		while (lines.HasTokens() && count < size) {
			line = lines.GetNextToken();
			if (!line.equals("")) {
				values[count] = CUtil.StringToInt(line);
				count++;
			}
		}

		err = CDadosCarregados.scanner.writeValues(values, count, CDadosCarregados.context);
		if (0 != err) {
			CDadosCarregados.setStatusError(getErrorState(state),
					err, CDadosCarregados.scanner.lastError, "1.1937", state.offset);
			return;

		}
		CDadosCarregados.setStatusOk(getErrorState(state));

	}

	//
	// Open the camera scanner, creating it when needed.
	//
	void startScanner2(ScannerState state) {
		if (null == CDadosCarregados.cameraScanner) {
			CDadosCarregados.cameraScanner = new BarcodeScanner3();
		}
		int err = CDadosCarregados.cameraScanner.open(CDadosCarregados.context);

		if (0 != err) {
			CDadosCarregados.setStatusError(getErrorState(state),
					err, CDadosCarregados.cameraScanner.lastError, "1.1998", state.offset);
			return;

		}
		CDadosCarregados.setStatusOk(getErrorState(state));

	}

	//
	// Configure the barcode reader with the two given targets.
	//
	void setDistanceTarget(ScannerState state) {
		int err;
		String s1 = "";
		String s2 = "";

		CMyToken t = new CMyToken(getTokenText(state), tokenSeparator);

		s1 = t.GetNextToken();
		s2 = t.GetNextToken();
		err = CDadosCarregados.barcodeScanner.configure(true, s1, s2);

		if (0 != err) {
			CDadosCarregados.setStatusError(getErrorState(state),
					err, CDadosCarregados.barcodeScanner.getLastError(), "1.1479", state.offset);
			return;

		}
		CDadosCarregados.setStatusOk(getErrorState(state));

	}

	//
	// Insert a row into a grid control (at the end when no row is given)
	// and fill in the given columns.
	//
	void updateColumnCells(ScannerState state) {
		int row;
		ColumnControl gc3 = null; // the grid control that gets the row
		String expression;
		String name = "";

		final CMyToken t = new CMyToken(getTokenText(state),
				CMyFormDlg.tokenSeparator);

		int controlId = CUtil.StringToInt(CUtil.extractBetween("CTRL(",
				t.GetNextToken(), ")"));
		int row2 = CUtil.StringToInt(this.CalculaExpressaoNum(t.GetNextToken(), getTempVars(state)));
		expression = t.GetNextToken();

		// Negative row numbers are treated as 0, which means the row is added after the last row.
		// A row of 1 or more is 1-based and becomes index row - 1.
		if (row2 < 0) {
			row2 = 0;
		}

		// Find the control handle
		final PageControlSet contr = controls;

		for (int i = 0; i < contr.type9Count; i++) {
			if (contr.type9Controls[i].controlId != controlId)
				continue;

			gc3 = contr.type9Controls[i];
			break;
		}
		if (null == gc3) {
			final FormControl cc;
			cc = contr.findControl(controlId);
			if (cc instanceof ColumnControl) {
				gc3 = (ColumnControl) cc;
			}
		}
		final ColumnControl gc2 = gc3;
		if (gc3 != null) {
			// A grid with no columns is left unchanged, and no status is set.
			if (gc2.columnCount <= 0) {
				return;

			}
			if (0 == row2) {
				row = gc2.getRowCount();
			} else {
				row = row2 - 1;
			}

		} else {
			return;
		}

		CMyToken t3 = new CMyToken(expression, rowSep);

		IntHolder rowHolder = new IntHolder(row);

		// insertRow can change the index it used and reports it through rowHolder. The cells below
		// are written at rowHolder.value, not at the requested row.
		String error = gc3.insertRow(row, false, rowHolder);
		if (!error.equals("")) {
			CUtil.showMessage(error, this);
			return;

		}

		while (t3.HasTokens()) { // Columns
			CMyToken cell = new CMyToken(t3.GetNextToken(), cellSep);

			int column = CUtil.StringToInt(CUtil.extractBetween("COL_IND(", cell.GetNextToken(), ")"));

			name = this.CalculaExpressaoStr(cell.GetNextToken(), getTempVars(state));
			// COL_IND is 1-based, so COL_IND(1) writes to column index 0.
			gc2.setCellValue(rowHolder.value, column - 1, name, false, false);
		}

		final ColumnControl gc1 = gc2;
		// The adapter refresh and the row selection run on the UI thread, because the view may
		// only be changed from that thread.
		CUtil.runOnUiThread(true,
				uiHandler, new UiAction() {
					@Override
					public void run() {
						final ListView listView;
						final BaseAdapter adapter;
						listView = gc1.listView;
						if (null != listView) {
							adapter = (GridAdapter) listView.getAdapter();
							if (null != adapter) {
								adapter.notifyDataSetChanged();
							}
						}
						gc1.selectRowAt(gc1.getCurrentRow(),
								true, false);
					}
				});
	}

	//
	// Re-apply the enabled state of the enabled controls with the given index.
	//
	void refreshItemsMatching(final int itemId) {
		CUtil.runOnUiThread(true,
				uiHandler, new UiAction() {
					@Override
					public void run() {
						final PageControlSet fc = controls;
						final FormControl[] items = fc.controls;

						for (int i = 0, n = fc.controlCount; i < n; i++) {
							// Controls with index 0 never match, even when itemId is 0.
							if (items[i].index == 0)
								continue;

							if (items[i].index != itemId)
								continue;

							if (!items[i].enabled)
								continue;

							items[i].applyEnabled(true);
						}

						// The focus order is linked again after the enabled states change.
						controls.linkFocusOrder();
					}
				});
	}

	//
	// Close the camera scanner.
	//
	void stopScanner2(ScannerState state) {
		final BarcodeScanner3 scanner = CDadosCarregados.cameraScanner;
		if (null == scanner) {
			CDadosCarregados.setStatusError(getErrorState(state),
					-912, "Scanner not connected!", "1.2003", state.offset);
			return;

		}
		int err = scanner.close(false);

		if (0 != err) {
			CDadosCarregados.setStatusError(getErrorState(state),
					err, CDadosCarregados.cameraScanner.lastError, "1.2224", state.offset);
			return;

		}
		CDadosCarregados.setStatusOk(getErrorState(state));

	}

	//
	// Read the barcode reader values and save them, with their count, into targets.
	//
	void readReaderValues(ScannerState state) {
		CMyToken t = new CMyToken(getTokenText(state), tokenSeparator);

		String listTarget = t.GetNextToken(); // Where to save the list of values

		String countTarget = t.GetNextToken(); // Where to save the number of values

		// Separator between individual values.
		String separator = CUtil.unescapeTags(this.CalculaExpressaoStr(t.GetNextToken(),
				getTempVars(state)));
		String list = "";
		if (separator.equals(""))
			separator = "\r";

		final IntArrayHolder values = new IntArrayHolder(null);
		final IntHolder valueCount = new IntHolder(0);
		int err = CDadosCarregados.barcodeScanner.readValues(values, valueCount);
		if (0 != err) {
			CDadosCarregados.setStatusError(getErrorState(state),
					err, CDadosCarregados.barcodeScanner.getLastError(), "1.1483", state.offset);
			return;

		}

		// Zero entries are skipped in the same way as in the other value readers.
		int count = 0;
		for (int i = 0; i < valueCount.value; i++) {
			if (0 != values.values[i]) {
				if (count > 0) {
					list = list + separator;
				}

				list = list + CUtil.intToText(values.values[i]);
				count++;
			}
		}

		this.SetTarget(listTarget, list, true, true, getTempVars(state));
		this.SetTarget(countTarget, CUtil.intToText(count), true, false, getTempVars(state));

		CDadosCarregados.setStatusOk(getErrorState(state));

	}

	//
	// Store the event id, run the X15 job when set and start the actions
	// registered for the event.
	//
	boolean onRecordChanged(int eventId) {

		CDadosCarregados.lastEventId = eventId;

		// The X15 job is started before the event actions, each with its own ScriptCommands on a
		// new Handler.
		if (hasX15) {
			final ScriptCommands sc = new ScriptCommands(new Handler(), this);

			sc.runLocalJob(this.formId, -2, "X15");

		}

		// The actions are only started when at least one of them is registered for this event id.
		// The method returns true whether or not an action was found.
		if (actionCount > 0) {
			boolean found = false;
			for (int i = 0; i < actionCount; i++) {
				if (actionEvents[i] != eventId)
					continue;

				found = true;
				break;
			}

			if (found) {
				final ScriptCommands sc = new ScriptCommands(new Handler(), this);
				sc.runInBackground(actionCount, actions, actionTypes, -2, eventId, actionEvents, null);
			}
			return true;
		}

		return true;
	}


}
