package com.milerel.kclientlibv40;
import android.Manifest;
import android.app.AlarmManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.SmsManager;
import android.util.DisplayMetrics;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import androidx.core.content.ContextCompat;
import java.io.FileInputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;
import java.text.SimpleDateFormat;
import java.util.Set;
import java.util.concurrent.Executor;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Build;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.FileEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import java.io.FileWriter;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.MessageDigest;
import ftp.FtpConnection;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import java.util.HashMap;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.webkit.MimeTypeMap;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import android.app.AlertDialog;
import android.content.DialogInterface;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import android.os.Handler;

/**
 * The script engine of a form: finds the steps of a job (the MFACT rows of a form, a control and
 * an event) and runs them with a BatchRunner, which calls back here and into the form for each
 * step.
 */
public class ScriptCommands
{
	final Handler handler;
	final CMyFormDlg form;

	/**
	 * True (the default): a job started from a thread other than the UI thread is waited for.
	 * False: the call returns as soon as the job is started.
	 */
	volatile boolean running = true;

	public ScriptCommands(Handler handler, CMyFormDlg form)
	{
		this.handler = handler;
		this.form = form;
	}

	/**
	 * Reads the steps of a job: the rows of the form's MFACT for the form, the control (-2 for
	 * the form itself) and the event, in their order. Returns null when the job has no step.
	 */
	BatchRunner loadJob(int formId, int controlType, String job, TempVars vars)
	{
		DbQuery q = new DbQuery(CDadosCarregados.mainDatabase);
		if (!q.execute("Select ACTACT, ACTPAR, ACTIDA From " + form.currentText + "MFACT"
				+ " Where ACTIDJ = ? And ACTIDC = ? And ACTEVN = ? COLLATE NOCASE Order By ACTORD",
				new String[] { CUtil.intToText(formId), CUtil.intToText(controlType), job })
				|| q.getRowCount() == 0) {
			q.close();
			return null;
		}
		int count = q.getRowCount();
		ScannerState[] steps = new ScannerState[count];
		int[] opcodes = new int[count];
		q.moveFirst();
		for (int i = 0; !q.isEof(); i++) {
			steps[i] = new ScannerState();
			opcodes[i] = CUtil.StringToInt(q.readString(0));
			steps[i].label = q.readString(1);
			steps[i].offset = CUtil.StringToInt(q.readString(2));
			q.moveNext();
		}
		q.close();
		return new BatchRunner(this, form, handler, count, steps, opcodes, controlType, 0, null, vars, null);
	}

	/**
	 * Runs a job's steps on a thread of their own, so the steps that wait for the user do not
	 * hold up the UI thread. Unless running was cleared, a caller that is not the UI thread waits
	 * for the job to end.
	 */
	void start(final BatchRunner runner, final UiAction whenDone)
	{
		Thread worker = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				runner.run(true);
				if (whenDone != null) {
					CUtil.runOnUiThread(false, handler, whenDone);
				}
			}
		}, "job");
		worker.start();
		if (running && CDadosCarregados.uiThreadId != android.os.Process.myTid()) {
			try {
				worker.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	/**
	 * Runs the job of a form's event (controlType -2) or of one of its controls. Returns true when
	 * the job has steps and was started.
	 */
	public boolean runLocalJob(int formId, int controlType, String job)
	{
		BatchRunner runner = loadJob(formId, controlType, job, null);
		if (runner == null) {
			return false;
		}
		start(runner, null);
		return true;
	}

	/**
	 * Runs a job, then the callback on the UI thread; without a job the callback runs at once.
	 */
	public void runWithCallback(int formId, int controlType, String job, UiAction callback)
	{
		BatchRunner runner = loadJob(formId, controlType, job, null);
		if (runner == null) {
			CUtil.runOnUiThread(false, handler, callback);
			return;
		}
		start(runner, callback);
	}

	/**
	 * Runs actions already loaded (a form's or a control's key actions): only those whose event
	 * in actionEvents is eventId. Returns true when one of them was started.
	 */
	public boolean runInBackground(int count, ScannerState[] actions, int[] opcodes, int controlType, int eventId,
			int[] actionEvents, TempVars vars)
	{
		boolean any = false;
		for (int i = 0; i < count; i++) {
			any |= actionEvents[i] == eventId;
		}
		if (!any) {
			return false;
		}
		start(new BatchRunner(this, form, handler, count, actions, opcodes, controlType, eventId, actionEvents, vars, null), null);
		return true;
	}

	/**
	 * Raises the form's open event (X13) once, then its timer event (X4) once a second, on the
	 * form that handles it, for as long as this form is open.
	 */
	public void startRefreshThread()
	{
		Thread timer = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				// X13 is the form's open event, raised once when the form starts.
				if (form.editable)
					new ScriptCommands(form.uiHandler, form).runLocalJob(form.formId, -2, "X13");
				while (!form.finishing) {
					CUtil.sleepMillis(1000);
					CMyFormDlg target = (CDadosCarregados.currentForm == null) ? null : CMyFormDlg.findFormByName("X4");
					if (target != null && !form.finishing) {
						new ScriptCommands(target.uiHandler, target).runLocalJob(target.formId, -2, "X4");
					}
				}
			}
		}, "refresh");
		timer.setDaemon(true);
		timer.start();
	}

	/**
	 * Runs a job after writing values into its targets (script variables TVAR(n) of the job, or
	 * VAR/LVAR/CTRL targets), e.g. the fields of a device event.
	 */
	public void sendFormRequest(int formId, int controlType, String job, String[] targets, String[] values,
			boolean[] isString, TempVars vars)
	{
		BatchRunner runner = loadJob(formId, controlType, job, vars);
		if (runner == null)
			return;
		for (int i = 0; i < targets.length; i++)
			form.SetTarget(targets[i], values[i], true, isString[i], runner.variables);
		start(runner, null);
	}

	/**
	 * Runs a control's job and then the job of its gesture action, one after the other.
	 */
	public void runTwoPasses(final int formId, final int controlType, final String job, final String action)
	{
		final BatchRunner first = loadJob(formId, controlType, job, null);
		final BatchRunner second = loadJob(formId, controlType, action, null);
		if (first == null && second == null)
			return;
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				if (first != null)
					first.run(true);
				if (second != null && !form.finishing)
					second.run(true);
			}
		}, "job").start();
	}

	/**
	 * Runs a job; unless inBackground, on the calling thread, so it has ended when this returns.
	 */
	public void runPageActions(int formId, int controlType, String job, boolean inBackground, TempVars vars)
	{
		BatchRunner runner = loadJob(formId, controlType, job, vars);
		if (runner == null)
			return;
		if (inBackground)
			start(runner, null);
		else
			runner.run(true);
	}

	/**
	 * A script condition: true when the expression's value is not 0. YESNO('message') asks the
	 * user and stands for 1 (yes) or 0 (no).
	 */
	boolean evaluateExpression(String condition, TempVars vars)
	{
		String text = condition;
		int at;
		while ((at = text.toUpperCase().indexOf("YESNO(")) >= 0) {
			int close = text.indexOf(')', at);
			if (close < 0)
				break;
			String message = form.CalculaExpressaoStr(text.substring(at + 6, close), vars);
			IntHolder answer = new IntHolder(-1);
			CUtil.askYesNoOnUiThread("", message, form, handler, answer);
			text = text.substring(0, at) + answer.value + text.substring(close + 1);
		}
		return CUtil.StringToDouble(form.CalculaExpressaoNum(text, vars)) != 0;
	}

	/** Text that reads as a number goes into variables as a number, anything else as text. */
	private static boolean isText(String value)
	{
		return !value.trim().matches("-?[0-9]+(\\.[0-9]+)?");
	}

	/**
	 * Opens a form and waits until it closes (op 1). Parameters: the form's id, then the values
	 * of the form's local variables LVAR(0), LVAR(1) … in order. The values the form returns
	 * (op 23) go in the same way into this form's LVAR(0), LVAR(1) … in order. Returns the code
	 * the form closed with (5..9 close the calling forms as well, 10 goes to the form in
	 * CDadosCarregados.stateText).
	 */
	int runForm(ScannerState cmd)
	{
		CMyToken t = new CMyToken(CMyFormDlg.getTokenString(cmd), CMyFormDlg.tokenSeparator);
		TempVars vars = CMyFormDlg.getVars(cmd);
		int formId = CUtil.StringToInt(form.CalculaExpressaoNum(t.GetNextToken(), vars));
		String[] values = new String[CDadosCarregados.K_MAX_FORM_VARIABLES];
		boolean[] isString = new boolean[CDadosCarregados.K_MAX_FORM_VARIABLES];
		for (int i = 0; i < values.length && t.HasTokens(); i++) {
			values[i] = form.CalculaExpressaoStr(t.GetNextToken(), vars);
			isString[i] = isText(values[i]);
		}
		android.content.Intent intent = new android.content.Intent(form, CMyFormDlg.class);
		intent.putExtra("m_lauchTimeStamp", CDadosCarregados.lastTimestamp);
		intent.putExtra("PAGIDJ", formId);
		intent.putExtra("FIRST_FORM", false);
		intent.putExtra("SUB_PROJECT", form.currentText);
		intent.putExtra("VARS_VALUES", values);
		intent.putExtra("VARS_IS_STRING", isString);
		startFormAndWait(intent);
		android.content.Intent result = form.resultIntent;
		String[] returned = (result == null) ? null : result.getStringArrayExtra("RESULT_VALUES");
		for (int i = 0; returned != null && i < returned.length; i++)
			CDadosCarregados.setVariable(form, null, i, returned[i], true, result.getBooleanArrayExtra("RESULT_IS_STRING")[i], "");
		CDadosCarregados.clearCodeEntry(CMyFormDlg.getErrorState(cmd));
		// Going to another form (10) closes the forms on the way to it.
		if (form.pendingStatus == 10 && (CUtil.StringToInt(CDadosCarregados.stateText) != form.formId
				|| !CDadosCarregados.titleText.equals(form.currentText)))
			finishWithResult(10, cmd);
		return form.pendingStatus;
	}

	/**
	 * Starts the form of an intent (request 2) on the UI thread, then waits until it has given its
	 * result or this form is finishing.
	 */
	private void startFormAndWait(final Intent intent)
	{
		form.resultReceived = false;
		CUtil.runOnUiThread(true, handler, new UiAction()
		{
			@Override
			public void run()
			{
				form.startActivityForResult(intent, 2);
			}
		});
		synchronized (form.lock2) {
			while (!form.resultReceived && !form.finishing) {
				try {
					form.lock2.wait(500);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					break;
				}
			}
		}
	}

	/**
	 * Closes the form with a result code (op 16 closes it with 5; op 1 passes the code a called
	 * form closed with on to this form's caller).
	 */
	void finishWithResult(final int resultCode, ScannerState cmd)
	{
		CUtil.runOnUiThread(true, handler, new UiAction()
		{
			@Override
			public void run()
			{
				android.content.Intent result = new android.content.Intent();
				result.putExtra("RESULT_COUNT", 0);
				form.setResult(resultCode, result);
				form.finishing = true;
				form.cancelDelayedRefresh();
				form.finish();
			}
		});
	}

	/**
	 * Sets variables (op 88). Parameters: pairs of a target (TVAR(n), VAR(n), LVAR(n), CTRL(n)
	 * …) and an expression; a value that reads as a number is stored as a number.
	 */
	void setVariables(ScannerState cmd)
	{
		CMyToken t = new CMyToken(CMyFormDlg.getTokenString(cmd), CMyFormDlg.tokenSeparator);
		TempVars vars = CMyFormDlg.getVars(cmd);
		while (t.HasTokens()) {
			String target = t.GetNextToken();
			String value = form.CalculaExpressaoStr(t.GetNextToken(), vars);
			if (!target.equals("") && !form.SetTarget(target, value, true, isText(value), vars)) {
				CDadosCarregados.setCodeEntry(CMyFormDlg.getErrorState(cmd), -6, "Invalid target!\r\n" + target, "1.3500", cmd.offset);
				return;
			}
		}
		CDadosCarregados.clearCodeEntry(CMyFormDlg.getErrorState(cmd));
	}

	/**
	 * The job another step names: parameters CTRL(n) (or empty for the form) and the event.
	 */
	private BatchRunner namedJob(ScannerState cmd, TempVars vars)
	{
		CMyToken t = new CMyToken(CMyFormDlg.getTokenString(cmd), CMyFormDlg.tokenSeparator);
		String control = t.GetNextToken();
		String event = form.CalculaExpressaoStr(t.GetNextToken(), CMyFormDlg.getVars(cmd));
		int controlType = control.equals("") ? -2 : CUtil.StringToInt(CUtil.extractBetween("CTRL(", control, ")"));
		BatchRunner runner = loadJob(form.formId, controlType, event, vars);
		if (runner == null)
			CDadosCarregados.setCodeEntry(CMyFormDlg.getErrorState(cmd), -6, "The event has no script!\r\n" + control + " " + event, "1.3501", cmd.offset);
		return runner;
	}

	/**
	 * Runs another event's script to its end before the next step (op 568); parameters after the
	 * event are the targets of the values that script returns (op 491), in order.
	 */
	void runBatch(ScannerState cmd)
	{
		BatchRunner runner = namedJob(cmd, null);
		if (runner != null) {
			runReturning(runner, cmd);
		}
	}

	/** Runs a job of namedJob to its end, then writes the values it returned (op 491) into the step's targets. */
	private void runReturning(BatchRunner runner, ScannerState cmd)
	{
		runner.owner = new ProfileSettings();
		runner.run(true);
		CMyToken t = new CMyToken(CMyFormDlg.getTokenString(cmd), CMyFormDlg.tokenSeparator);
		t.GetNextToken();
		t.GetNextToken();
		for (int i = 0; i < runner.owner.count && t.HasTokens(); i++)
			form.SetTarget(t.GetNextToken(), runner.owner.names[i], true, runner.owner.enabled[i], CMyFormDlg.getVars(cmd));
		CDadosCarregados.clearCodeEntry(CMyFormDlg.getErrorState(cmd));
	}

	/** Starts another event's script on its own thread and goes on (op 567). */
	void runBatch2(ScannerState cmd)
	{
		BatchRunner runner = namedJob(cmd, null);
		if (runner != null) {
			running = false;
			start(runner, null);
			CDadosCarregados.clearCodeEntry(CMyFormDlg.getErrorState(cmd));
		}
	}

	/** Runs another event's script with this script's variables, to its end (op 433); parameters as op 568. */
	void runBatch3(ScannerState cmd)
	{
		BatchRunner runner = namedJob(cmd, CMyFormDlg.getVars(cmd));
		if (runner != null) {
			runReturning(runner, cmd);
		}
	}

	/**
	 * Runs JavaScript (op 57): parameter the code. Its result or error text stays in
	 * CDadosCarregados.jsResult / jsError (jsResultCode 0 when it ran) for op 58.
	 */
	void compileScript(ScannerState cmd)
	{
		CMyToken t = new CMyToken(CMyFormDlg.getTokenString(cmd), CMyFormDlg.tokenSeparator);
		String code = form.CalculaExpressaoStr(t.GetNextToken(), CMyFormDlg.getVars(cmd));
		StringHolder result = new StringHolder("");
		StringHolder error = new StringHolder("");
		boolean ok = CDadosCarregados.jsExecutor != null && CDadosCarregados.jsExecutor.execute(code, handler, result, error);
		CDadosCarregados.jsResultCode = ok ? 0 : -1;
		CDadosCarregados.jsResult = result.value;
		CDadosCarregados.jsError = ok ? "" : (CDadosCarregados.jsExecutor == null ? "JavaScript is not available!" : error.value);
		if (ok)
			CDadosCarregados.clearCodeEntry(CMyFormDlg.getErrorState(cmd));
		else
			CDadosCarregados.setCodeEntry(CMyFormDlg.getErrorState(cmd), -1, "Error executing the script!\r\n" + CDadosCarregados.jsError, "1.3502", cmd.offset);
	}

	/**
	 * Reads what the last JavaScript run gave (op 58): parameters the result target, the error
	 * target and the status target (0 ran, -1 failed).
	 */
	void runCommands(ScannerState cmd)
	{
		CMyToken t = new CMyToken(CMyFormDlg.getTokenString(cmd), CMyFormDlg.tokenSeparator);
		TempVars vars = CMyFormDlg.getVars(cmd);
		form.SetTarget(t.GetNextToken(), CDadosCarregados.jsResult, true, true, vars);
		form.SetTarget(t.GetNextToken(), CDadosCarregados.jsError, true, true, vars);
		form.SetTarget(t.GetNextToken(), CUtil.intToText(CDadosCarregados.jsResultCode), true, false, vars);
		CDadosCarregados.clearCodeEntry(CMyFormDlg.getErrorState(cmd));
	}

	/**
	 * Changes a variable's type, keeping its value (op 468): parameters the variable (TVAR(n),
	 * VAR(n), LVAR(n)) and the type, 1 text or 2 number.
	 */
	void updateVariable(ScannerState cmd)
	{
		CMyToken t = new CMyToken(CMyFormDlg.getTokenString(cmd), CMyFormDlg.tokenSeparator);
		TempVars vars = CMyFormDlg.getVars(cmd);
		String target = t.GetNextToken();
		boolean text = CUtil.StringToInt(form.CalculaExpressaoNum(t.GetNextToken(), vars)) != 2;
		String value = form.CalculaExpressaoStr(target, vars);
		if (!form.SetTarget(target, value, true, text, vars)) {
			CDadosCarregados.setCodeEntry(CMyFormDlg.getErrorState(cmd), -6, "Invalid variable!\r\n" + target, "1.3503", cmd.offset);
			return;
		}
		CDadosCarregados.clearCodeEntry(CMyFormDlg.getErrorState(cmd));
	}

	/**
	 * After a called form closed: a progress dialog its scripts left open is closed.
	 */
	void releaseResources()
	{
		releaseResources2();
	}

	/**
	 * Before a called form opens: the script's progress dialog is closed, so it does not stand
	 * over the new form.
	 */
	void releaseResources2()
	{
		final ProgressDialog2 dialog = uiProgressDialog;
		if (dialog == null)
			return;
		uiProgressDialog = null;
		CUtil.runOnUiThread(true, handler, new UiAction()
		{
			@Override
			public void run()
			{
				dialog.dismiss();
			}
		});
	}


	// Database steps


	/**
	 * The rows of each open record loop (a BatchRunner kind-3 block), from its start (op 70, via
	 * executeRequest) until clearRecord. The keys are weak, so a script that stops without
	 * unwinding its loops leaves nothing behind.
	 */
	final Map<BlockState, ScanState> recordLoops = Collections.synchronizedMap(new WeakHashMap<BlockState, ScanState>());

	// ---- helpers -------------------------------------------------------------------------------

	/**
	 * The connection a step's token names (see the class comment), opened: a remote one through
	 * the relay (CDadosCarregados.remoteDb). Returns null after reporting when its configuration
	 * cannot be read or the relay cannot be reached.
	 */
	DatabaseConnection loadDbConnection(ScannerState cmd, String token)
	{
		String table = CUtil.extractBetween("TBL(", token.trim(), ")");
		String id = "";
		if (table.equals("")) {
			id = CUtil.intToText(CUtil.StringToInt(form.CalculaExpressaoNum(token, CMyFormDlg.getVars(cmd))));
		}
		DatabaseConnection conn = new DatabaseConnection();
		if (!conn.loadConfig(form.getCommandText(cmd), id, table, true)) {
			CDadosCarregados.setCodeEntry(CMyFormDlg.getErrorState(cmd), conn.errorCode, conn.errorMessage, "1.3000", cmd.offset);
			return null;
		}
		return conn;
	}

	/** A table name as the connection writes it: quoted when its names are quoted. */
	static String quoteDbName(DatabaseConnection conn, String name)
	{
		return conn.autoQuery ? "\"" + name.replace("\"", "\"\"") + "\"" : name;
	}

	/** An SQL clause of a step (a condition): its references replaced, nothing computed. */
	String sqlClause(ScannerState cmd, DatabaseConnection conn, String token)
	{
		return form.helper.buildClause(token, null, conn.autoQuery, false, conn.schemaPrefix, CMyFormDlg.getVars(cmd));
	}

	/**
	 * The SQL statement of a step's token (see the class comment). An empty token reads the whole
	 * table when the connection was named by TBL(name) (connToken), and is "" otherwise.
	 */
	String sqlStatement(ScannerState cmd, DatabaseConnection conn, String token, String connToken)
	{
		String sql = token.trim();
		if (sql.startsWith("'")) {
			return form.CalculaExpressaoStr(sql, CMyFormDlg.getVars(cmd));
		}
		if (sql.equals("")) {
			String table = CUtil.extractBetween("TBL(", connToken.trim(), ")");
			return table.equals("") ? "" : "Select * From " + conn.schemaPrefix + quoteDbName(conn, table);
		}
		return sqlClause(cmd, conn, sql);
	}

	/**
	 * Runs a statement on a connection, with the values of its '?' parameters in args (or null;
	 * the relay takes no such values, so a remote connection takes none); its rows, if any, are
	 * then read through conn. Reports and returns false on failure.
	 */
	boolean runDbStatement(ScannerState cmd, DatabaseConnection conn, String sql, String[] args)
	{
		CodeEntry status = CMyFormDlg.getErrorState(cmd);
		if (sql.trim().equals("")) {
			CDadosCarregados.setCodeEntry(status, -1, "No SQL statement given!", "1.3002", cmd.offset);
			return false;
		}
		if (args == null) {
			if (!conn.executeSql(sql)) {
				CDadosCarregados.setCodeEntry(status, conn.errorCode, conn.errorMessage + "\r\n" + sql, "1.3003", cmd.offset);
				return false;
			}
			return true;
		}
		if (!conn.useLocal) {
			CDadosCarregados.setCodeEntry(status, -917, "Values given apart are not available on remote databases!\r\n" + sql,
					"1.3001", cmd.offset);
			return false;
		}
		if (conn.localQuery == null && !conn.reconnect()) {
			CDadosCarregados.setCodeEntry(status, conn.errorCode, conn.errorMessage, "1.3004", cmd.offset);
			return false;
		}
		if (!conn.localQuery.execute(sql, args)) {
			CDadosCarregados.setCodeEntry(status, -103, "Error executing an SQL query!\r\n" + conn.localQuery.error + "\r\n" + sql,
					"1.3005", cmd.offset);
			return false;
		}
		return true;
	}

	/**
	 * Runs a statement that changes rows (runDbStatement), disconnects, and writes the number of
	 * rows it changed (affectedRows) into countTarget; the step's status is cleared when it ran.
	 */
	private void runCountedStatement(ScannerState cmd, DatabaseConnection conn, String sql, String[] args, String countTarget)
	{
		if (!runDbStatement(cmd, conn, sql, args)) {
			conn.disconnect();
			return;
		}
		String count = affectedRows(conn);
		conn.disconnect();
		if (count != null) {
			form.SetTarget(countTarget, count, true, false, CMyFormDlg.getVars(cmd));
		}
		CDadosCarregados.clearCodeEntry(CMyFormDlg.getErrorState(cmd));
	}

	/**
	 * Reads the connection and SQL tokens of a query step from t and runs the query. Returns its
	 * rows (DataReader.takeRows), or null after reporting.
	 */
	ScanState openStepQuery(ScannerState cmd, CMyToken t)
	{
		String connToken = t.GetNextToken();
		String sqlToken = t.GetNextToken();
		DatabaseConnection conn = loadDbConnection(cmd, connToken);
		if (conn == null) {
			return null;
		}
		if (!runDbStatement(cmd, conn, sqlStatement(cmd, conn, sqlToken, connToken), null)) {
			conn.disconnect();
			return null;
		}
		ScanState rows = DataReader.takeRows(conn);
		setRecordCount(cmd, rows.rowIndex);
		return rows;
	}

	/** Keeps the row count of the script's last query, as the form's table queries do. */
	static void setRecordCount(ScannerState cmd, int count)
	{
		TempVars vars = CMyFormDlg.getVars(cmd);
		if (vars != null && vars.recordCount != null) {
			vars.recordCount.value = count;
		}
	}

	/**
	 * How many rows the statement just run on conn changed or, when it was a query, returned;
	 * null when that cannot be read (a remote statement that returns no rows).
	 */
	static String affectedRows(DatabaseConnection conn)
	{
		if (conn.getColumnCount() > 0) {
			return CUtil.intToText(conn.getRowCount());
		}
		// The relay does not say how many rows a statement changed.
		if (conn.useLocal && conn.executeSql("Select changes()") && conn.moveNext()) {
			return conn.getString(0);
		}
		return null;
	}

	/**
	 * Writes row r of rows, column by column, into the targets left in t; without such a row the
	 * targets are emptied.
	 */
	void setRowTargets(ScanState rows, int r, CMyToken t, TempVars vars)
	{
		boolean found = rows != null && r >= 0 && r < rows.rowIndex;
		for (int col = 0; t.HasTokens(); col++) {
			form.SetTarget(t.GetNextToken(), found ? CUtil.readCellValue(rows, col, r) : "", true, true, vars);
		}
	}

	/** Row r of rows, its columns joined by cellSep. */
	static String rowText(ScanState rows, int r, String cellSep)
	{
		StringBuilder text = new StringBuilder();
		if (r >= 0 && r < rows.rowIndex) {
			for (int col = 0; col < rows.columnIndex; col++) {
				if (col > 0) {
					text.append(cellSep);
				}
				text.append(CUtil.readCellValue(rows, col, r));
			}
		}
		return text.toString();
	}

	/** A separator token: its text with tags such as <13> unescaped, or def when empty. */
	String separatorOf(ScannerState cmd, String token, String def)
	{
		String s = CUtil.unescapeTags(form.CalculaExpressaoStr(token, CMyFormDlg.getVars(cmd)));
		return s.equals("") ? def : s;
	}

	int numberOf(ScannerState cmd, String token)
	{
		return CUtil.StringToInt(form.CalculaExpressaoNum(token, CMyFormDlg.getVars(cmd)));
	}

	/** The open data reader, or null after reporting -912. */
	DataReader openDataReader(ScannerState cmd)
	{
		DataReader reader = CDadosCarregados.dataReader;
		if (reader == null || reader.rows == null) {
			CDadosCarregados.setCodeEntry(CMyFormDlg.getErrorState(cmd), -912, "No data reader is open!", "1.3006", cmd.offset);
			return null;
		}
		return reader;
	}

	/** True for the text of a plain number (no leading zeros, which text codes keep). */
	static boolean isNumberText(String s)
	{
		return s.matches("-?(0|[1-9][0-9]*)(\\.[0-9]+)?");
	}

	/** The main database connection, or null after reporting -912. */
	static DbConnection openMainDatabase(ScannerState cmd)
	{
		DbConnection db = CDadosCarregados.mainDatabase;
		if (db == null || !db.isOpen()) {
			CDadosCarregados.setCodeEntry(CMyFormDlg.getErrorState(cmd), -912, "The database is not open!", "1.3007", cmd.offset);
			return null;
		}
		return db;
	}

	// ---- statements ----------------------------------------------------------------------------

	/**
	 * Deletes rows of a table. Tokens: TBL(name), the condition (SQL; empty deletes every row), the
	 * target of the number of rows deleted.
	 */
	void deleteTableRows(ScannerState cmd)
	{
		CMyToken t = new CMyToken(CMyFormDlg.getTokenString(cmd), CMyFormDlg.tokenSeparator);
		String tableToken = t.GetNextToken();
		String condition = t.GetNextToken();
		String countTarget = t.GetNextToken();
		String table = CUtil.extractBetween("TBL(", tableToken.trim(), ")");
		if (table.equals("")) {
			CDadosCarregados.setCodeEntry(CMyFormDlg.getErrorState(cmd), -6, "Invalid table!", "1.3008", cmd.offset);
			return;
		}
		DatabaseConnection conn = loadDbConnection(cmd, tableToken);
		if (conn == null) {
			return;
		}
		String sql = "Delete From " + conn.schemaPrefix + quoteDbName(conn, table);
		String where = sqlClause(cmd, conn, condition).trim();
		if (!where.equals("")) {
			sql = sql + " Where " + where;
		}
		runCountedStatement(cmd, conn, sql, null, countTarget);
	}

	/**
	 * Runs an SQL statement. Tokens: connection, SQL, the target of the number of rows it changed
	 * (of a query: the rows it returned).
	 */
	void executeStatement(ScannerState cmd)
	{
		CMyToken t = new CMyToken(CMyFormDlg.getTokenString(cmd), CMyFormDlg.tokenSeparator);
		String connToken = t.GetNextToken();
		String sqlToken = t.GetNextToken();
		String countTarget = t.GetNextToken();
		DatabaseConnection conn = loadDbConnection(cmd, connToken);
		if (conn == null) {
			return;
		}
		runCountedStatement(cmd, conn, sqlStatement(cmd, conn, sqlToken, connToken), null, countTarget);
	}

	/**
	 * Runs a stored procedure (MFSPH) on its remote server, through the relay. Tokens: the
	 * procedure id, then its parameters (SQL, as a step's SQL), passed in an ODBC call.
	 */
	void executeProcedure(ScannerState cmd)
	{
		CMyToken t = new CMyToken(CMyFormDlg.getTokenString(cmd), CMyFormDlg.tokenSeparator);
		int id = numberOf(cmd, t.GetNextToken());
		DatabaseConnection conn = new DatabaseConnection();
		if (!conn.loadProcedureConfig(form.getCommandText(cmd), CUtil.intToText(id), true)) {
			CDadosCarregados.setCodeEntry(CMyFormDlg.getErrorState(cmd), conn.errorCode, conn.errorMessage, "1.3009", cmd.offset);
			return;
		}
		StringBuilder args = new StringBuilder();
		while (t.HasTokens()) {
			String arg = sqlClause(cmd, conn, t.GetNextToken()).trim();
			if (!arg.equals("")) {
				args.append(args.length() == 0 ? "" : ", ").append(arg);
			}
		}
		String sql = "{call " + conn.storedProcName + "(" + args + ")}";
		if (!conn.executeSql(sql)) {
			CDadosCarregados.setCodeEntry(CMyFormDlg.getErrorState(cmd), conn.errorCode, conn.errorMessage + "\r\n" + sql, "1.3010", cmd.offset);
		} else {
			CDadosCarregados.clearCodeEntry(CMyFormDlg.getErrorState(cmd));
		}
		conn.disconnect();
	}

	/**
	 * Runs a query and reads its first row. Tokens: connection, SQL, the target of the row count,
	 * then one target for each column (emptied when there is no row).
	 */
	void runSqlQuery(ScannerState cmd)
	{
		CMyToken t = new CMyToken(CMyFormDlg.getTokenString(cmd), CMyFormDlg.tokenSeparator);
		ScanState rows = openStepQuery(cmd, t);
		if (rows == null) {
			return;
		}
		TempVars vars = CMyFormDlg.getVars(cmd);
		form.SetTarget(t.GetNextToken(), CUtil.intToText(rows.rowIndex), true, false, vars);
		setRowTargets(rows, 0, t, vars);
		CDadosCarregados.clearCodeEntry(CMyFormDlg.getErrorState(cmd));
	}

	/**
	 * Runs a query and writes its whole result into one target. Tokens: connection, SQL, the list
	 * target, the target of the row count, the row separator (default the record separator), the
	 * cell separator (default the value separator).
	 */
	void runQuery(ScannerState cmd)
	{
		CMyToken t = new CMyToken(CMyFormDlg.getTokenString(cmd), CMyFormDlg.tokenSeparator);
		ScanState rows = openStepQuery(cmd, t);
		if (rows == null) {
			return;
		}
		String listTarget = t.GetNextToken();
		String countTarget = t.GetNextToken();
		String rowSep = separatorOf(cmd, t.GetNextToken(), CDadosCarregados.recordSeparator);
		String cellSep = separatorOf(cmd, t.GetNextToken(), CDadosCarregados.valueSeparator);
		StringBuilder list = new StringBuilder();
		for (int r = 0; r < rows.rowIndex; r++) {
			if (r > 0) {
				list.append(rowSep);
			}
			list.append(rowText(rows, r, cellSep));
		}
		TempVars vars = CMyFormDlg.getVars(cmd);
		form.SetTarget(listTarget, list.toString(), true, true, vars);
		form.SetTarget(countTarget, CUtil.intToText(rows.rowIndex), true, false, vars);
		CDadosCarregados.clearCodeEntry(CMyFormDlg.getErrorState(cmd));
	}

	/**
	 * Writes the result of a query to a text file, a line for each row. Tokens: connection, SQL,
	 * file, field separator (default ";"; fields holding it, a quote or a line break are quoted),
	 * append (1 adds to the file), the target of the row count.
	 */
	void exportQueryToFile(ScannerState cmd)
	{
		CMyToken t = new CMyToken(CMyFormDlg.getTokenString(cmd), CMyFormDlg.tokenSeparator);
		ScanState rows = openStepQuery(cmd, t);
		if (rows == null) {
			return;
		}
		TempVars vars = CMyFormDlg.getVars(cmd);
		String path = CUtil.normalizePath(form.CalculaExpressaoStr(t.GetNextToken(), vars));
		String sep = separatorOf(cmd, t.GetNextToken(), ";");
		boolean append = numberOf(cmd, t.GetNextToken()) == 1;
		String countTarget = t.GetNextToken();
		if (path.equals("")) {
			CDadosCarregados.setCodeEntry(CMyFormDlg.getErrorState(cmd), -1, "No file name given!", "1.3011", cmd.offset);
			return;
		}
		Writer out = null;
		try {
			out = new OutputStreamWriter(new FileOutputStream(path, append), "UTF-8");
			for (int r = 0; r < rows.rowIndex; r++) {
				for (int col = 0; col < rows.columnIndex; col++) {
					if (col > 0) {
						out.write(sep);
					}
					String value = CUtil.readCellValue(rows, col, r);
					if (value.contains(sep) || value.indexOf('"') >= 0 || value.indexOf('\r') >= 0 || value.indexOf('\n') >= 0) {
						value = "\"" + value.replace("\"", "\"\"") + "\"";
					}
					out.write(value);
				}
				out.write("\r\n");
			}
			out.close();
		} catch (Exception e) {
			try {
				if (out != null) {
					out.close();
				}
			} catch (Exception ignored) {
			}
			CDadosCarregados.setCodeEntry(CMyFormDlg.getErrorState(cmd), -1,
					"Error writing the file \"" + path + "\"!\r\n" + CUtil.exceptionMessage(e), "1.3012", cmd.offset);
			return;
		}
		form.SetTarget(countTarget, CUtil.intToText(rows.rowIndex), true, false, vars);
		CDadosCarregados.clearCodeEntry(CMyFormDlg.getErrorState(cmd));
	}

	/**
	 * Updates rows of a table. Tokens: TBL(name), the condition (SQL; empty updates every row),
	 * the target of the number of rows updated, then pairs of a column name and the value
	 * (expression) it gets.
	 */
	void updateRecord(ScannerState cmd)
	{
		CMyToken t = new CMyToken(CMyFormDlg.getTokenString(cmd), CMyFormDlg.tokenSeparator);
		String tableToken = t.GetNextToken();
		String condition = t.GetNextToken();
		String countTarget = t.GetNextToken();
		String table = CUtil.extractBetween("TBL(", tableToken.trim(), ")");
		if (table.equals("")) {
			CDadosCarregados.setCodeEntry(CMyFormDlg.getErrorState(cmd), -6, "Invalid table!", "1.3013", cmd.offset);
			return;
		}
		TempVars vars = CMyFormDlg.getVars(cmd);
		StringBuilder set = new StringBuilder();
		java.util.ArrayList<String> values = new java.util.ArrayList<String>();
		while (t.HasTokens()) {
			String column = t.GetNextToken().trim();
			String value = form.CalculaExpressaoStr(t.GetNextToken(), vars);
			if (column.equals("")) {
				continue;
			}
			set.append(values.isEmpty() ? "" : ", ").append("\"").append(column.replace("\"", "\"\"")).append("\" = ?");
			values.add(value);
		}
		if (values.isEmpty()) {
			CDadosCarregados.setCodeEntry(CMyFormDlg.getErrorState(cmd), -303, "No fields to update in the table " + table + "!",
					"1.3014", cmd.offset);
			return;
		}
		DatabaseConnection conn = loadDbConnection(cmd, tableToken);
		if (conn == null) {
			return;
		}
		String sql = "Update " + conn.schemaPrefix + quoteDbName(conn, table) + " Set " + set;
		String where = sqlClause(cmd, conn, condition).trim();
		if (!where.equals("")) {
			sql = sql + " Where " + where;
		}
		runCountedStatement(cmd, conn, sql, values.toArray(new String[0]), countTarget);
	}

	/**
	 * Writes rows into a table, replacing the rows with the same key. Tokens: TBL(name), the
	 * column names (separated by commas), the data (expression: rows separated by the record
	 * separator, cells by the value separator, in the order of the columns), the target of the
	 * number of rows written. All rows are written or, on an error, none.
	 */
	void updateRecords(ScannerState cmd)
	{
		CMyToken t = new CMyToken(CMyFormDlg.getTokenString(cmd), CMyFormDlg.tokenSeparator);
		String tableToken = t.GetNextToken();
		String columnList = t.GetNextToken();
		TempVars vars = CMyFormDlg.getVars(cmd);
		String data = form.CalculaExpressaoStr(t.GetNextToken(), vars);
		String countTarget = t.GetNextToken();
		String table = CUtil.extractBetween("TBL(", tableToken.trim(), ")");
		if (table.equals("")) {
			CDadosCarregados.setCodeEntry(CMyFormDlg.getErrorState(cmd), -6, "Invalid table!", "1.3015", cmd.offset);
			return;
		}
		StringBuilder columns = new StringBuilder();
		StringBuilder marks = new StringBuilder();
		int columnCount = 0;
		for (String column : columnList.split(",")) {
			column = column.trim();
			if (column.equals("")) {
				continue;
			}
			columns.append(columnCount == 0 ? "" : ", ").append("\"").append(column.replace("\"", "\"\"")).append("\"");
			marks.append(columnCount == 0 ? "?" : ", ?");
			columnCount++;
		}
		if (columnCount == 0) {
			CDadosCarregados.setCodeEntry(CMyFormDlg.getErrorState(cmd), -303, "No fields to write in the table " + table + "!",
					"1.3016", cmd.offset);
			return;
		}
		DatabaseConnection conn = loadDbConnection(cmd, tableToken);
		if (conn == null) {
			return;
		}
		String sql = "Insert Or Replace Into " + conn.schemaPrefix + quoteDbName(conn, table) + " (" + columns + ") Values (" + marks + ")";
		// A savepoint, so that the rows are written together even inside an open transaction.
		String savepoint = "KUPDATERECORDS";
		if (!conn.beginTransaction(savepoint)) {
			CDadosCarregados.setCodeEntry(CMyFormDlg.getErrorState(cmd), conn.errorCode, conn.errorMessage, "1.3017", cmd.offset);
			conn.disconnect();
			return;
		}
		int written = 0;
		if (!data.equals("")) {
			CMyToken rowTokens = new CMyToken(data, CDadosCarregados.recordSeparator);
			while (rowTokens.HasTokens()) {
				CMyToken cells = new CMyToken(rowTokens.GetNextToken(), CDadosCarregados.valueSeparator);
				String[] args = new String[columnCount];
				for (int i = 0; i < columnCount; i++) {
					args[i] = cells.GetNextToken();
				}
				if (!runDbStatement(cmd, conn, sql, args)) {
					conn.rollbackTransaction(savepoint);
					conn.disconnect();
					return;
				}
				written++;
			}
		}
		if (!conn.commitTransaction(savepoint)) {
			CDadosCarregados.setCodeEntry(CMyFormDlg.getErrorState(cmd), conn.errorCode, conn.errorMessage, "1.3018", cmd.offset);
			conn.rollbackTransaction(savepoint);
			conn.disconnect();
			return;
		}
		conn.disconnect();
		form.SetTarget(countTarget, CUtil.intToText(written), true, false, vars);
		CDadosCarregados.clearCodeEntry(CMyFormDlg.getErrorState(cmd));
	}

	// ---- transactions --------------------------------------------------------------------------

	/**
	 * Starts a transaction. Tokens: connection, name (empty: the transaction; a name: a savepoint,
	 * which can nest).
	 */
	void beginTransaction(ScannerState cmd)
	{
		runTransactionStep(cmd, 0, "1.3019");
	}

	/** Commits a transaction (or releases a named savepoint). Tokens: connection, name. */
	void commitTransaction(ScannerState cmd)
	{
		runTransactionStep(cmd, 1, "1.3020");
	}

	/** Rolls a transaction back (or back to a named savepoint). Tokens: connection, name. */
	void rollbackTransaction(ScannerState cmd)
	{
		runTransactionStep(cmd, 2, "1.3021");
	}

	/** The transaction steps: action 0 begins, 1 commits, 2 rolls back; location reports a failure. */
	private void runTransactionStep(ScannerState cmd, int action, String location)
	{
		CMyToken t = new CMyToken(CMyFormDlg.getTokenString(cmd), CMyFormDlg.tokenSeparator);
		String connToken = t.GetNextToken();
		String name = form.CalculaExpressaoStr(t.GetNextToken(), CMyFormDlg.getVars(cmd));
		DatabaseConnection conn = loadDbConnection(cmd, connToken);
		if (conn == null) {
			return;
		}
		boolean done = (action == 0) ? conn.beginTransaction(name)
				: (action == 1) ? conn.commitTransaction(name) : conn.rollbackTransaction(name);
		if (!done) {
			CDadosCarregados.setCodeEntry(CMyFormDlg.getErrorState(cmd), conn.errorCode, conn.errorMessage, location, cmd.offset);
		} else {
			CDadosCarregados.clearCodeEntry(CMyFormDlg.getErrorState(cmd));
		}
		conn.disconnect();
	}

	// ---- record loops (ops 70/71/72) -----------------------------------------------------------

	/**
	 * Starts a record loop: runs its query and keeps the rows for the loop. The loop's tokens:
	 * connection, SQL, the target of the row count, then one target for each column, which
	 * checkStepCondition fills with each row in turn. False (reported) when the query fails.
	 */
	boolean executeRequest(ScannerState cmd, BlockState loop)
	{
		CMyToken t = new CMyToken(CMyFormDlg.getTokenString(cmd), CMyFormDlg.tokenSeparator);
		ScanState rows = openStepQuery(cmd, t);
		if (rows == null) {
			return false;
		}
		form.SetTarget(t.GetNextToken(), CUtil.intToText(rows.rowIndex), true, false, CMyFormDlg.getVars(cmd));
		recordLoops.put(loop, rows);
		CDadosCarregados.clearCodeEntry(CMyFormDlg.getErrorState(cmd));
		return true;
	}

	/**
	 * Moves a record loop to its next row (the first one on the loop's first call) and writes the
	 * row into the loop's column targets. False when there is no further row.
	 */
	boolean checkStepCondition(BlockState loop, TempVars variables)
	{
		ScanState cursor = (loop == null) ? null : recordLoops.get(loop);
		if (cursor == null || !CUtil.moveToNext(cursor)) {
			return false;
		}
		CMyToken t = new CMyToken(loop.loopText, CMyFormDlg.tokenSeparator);
		t.GetNextToken(); // connection
		t.GetNextToken(); // SQL
		t.GetNextToken(); // row count target
		for (int col = 0; t.HasTokens(); col++) {
			form.SetTarget(t.GetNextToken(), CUtil.readResultValue(cursor, col), true, true, variables);
		}
		return true;
	}

	/** Ends a record loop: releases its rows. */
	void clearRecord(BlockState loop)
	{
		if (loop != null) {
			recordLoops.remove(loop);
		}
	}

	/**
	 * Lets the user pick one row of a query from a list (a step that waits: it runs on the
	 * worker thread). Tokens: connection, SQL, the list's title, the column shown (1 for the first;
	 * 0 shows every column), the target of the row picked (1 for the first; 0 when the list was
	 * cancelled or empty), then one target for each column of the row picked.
	 */
	void readRecord(ScannerState cmd)
	{
		CMyToken t = new CMyToken(CMyFormDlg.getTokenString(cmd), CMyFormDlg.tokenSeparator);
		final ScanState rows = openStepQuery(cmd, t);
		if (rows == null) {
			return;
		}
		TempVars vars = CMyFormDlg.getVars(cmd);
		final String title = form.CalculaExpressaoStr(t.GetNextToken(), vars);
		int shown = numberOf(cmd, t.GetNextToken());
		String choiceTarget = t.GetNextToken();
		int count = rows.rowIndex;
		int choice = 0;
		if (count > 0) {
			if (CDadosCarregados.uiThreadId == android.os.Process.myTid()) {
				CDadosCarregados.setCodeEntry(CMyFormDlg.getErrorState(cmd), -1,
						"Error showing the list of records!\r\nThe step cannot wait on the UI thread.", "1.3022", cmd.offset);
				return;
			}
			final CharSequence[] items = new CharSequence[count];
			for (int r = 0; r < count; r++) {
				if (shown > 0 && shown <= rows.columnIndex) {
					items[r] = CUtil.readCellValue(rows, shown - 1, r);
				} else {
					items[r] = rowText(rows, r, " ");
				}
			}
			final AtomicInteger answer = new AtomicInteger(-1);
			final AlertDialog[] shownDialog = new AlertDialog[1];
			CUtil.runOnUiThread(true, handler, new UiAction()
			{
				@Override
				public void run()
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(form, CDadosCarregados.dialogTheme);
					builder.setTitle(title);
					builder.setItems(items, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							answer.set(which + 1);
						}
					});
					builder.setNegativeButton(CDadosCarregados.labelCancel, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							answer.set(0);
						}
					});
					builder.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							answer.set(0);
						}
					});
					builder.setCancelable(true);
					shownDialog[0] = builder.show();
				}
			});
			while (answer.get() < 0 && !form.finishing) {
				CUtil.sleepMillis(250);
			}
			if (answer.get() < 0) {
				// The form closed while the list was shown.
				CUtil.runOnUiThread(true, handler, new UiAction()
				{
					@Override
					public void run()
					{
						if (shownDialog[0] != null) {
							shownDialog[0].dismiss();
						}
					}
				});
			}
			choice = Math.max(answer.get(), 0);
		}
		form.SetTarget(choiceTarget, CUtil.intToText(choice), true, false, vars);
		if (choice > 0) {
			setRowTargets(rows, choice - 1, t, vars);
		}
		CDadosCarregados.clearCodeEntry(CMyFormDlg.getErrorState(cmd));
	}

	// ---- data reader (CDadosCarregados.dataReader) ---------------------------------------------

	/**
	 * Opens the data reader on a query, in place of the one open, on its first row. Tokens:
	 * connection, SQL, the target of the row count, the target of the column count.
	 */
	void executeReaderQuery(ScannerState cmd)
	{
		CMyToken t = new CMyToken(CMyFormDlg.getTokenString(cmd), CMyFormDlg.tokenSeparator);
		String connToken = t.GetNextToken();
		String sqlToken = t.GetNextToken();
		DatabaseConnection conn = loadDbConnection(cmd, connToken);
		if (conn == null) {
			return;
		}
		String sql = sqlStatement(cmd, conn, sqlToken, connToken);
		if (!runDbStatement(cmd, conn, sql, null)) {
			conn.disconnect();
			return;
		}
		DataReader reader = new DataReader();
		reader.attach(conn, sql);
		reader.moveTo(0);
		DataReader old = CDadosCarregados.dataReader;
		CDadosCarregados.dataReader = reader;
		if (old != null) {
			old.close();
		}
		setRecordCount(cmd, reader.getRowCount());
		TempVars vars = CMyFormDlg.getVars(cmd);
		form.SetTarget(t.GetNextToken(), CUtil.intToText(reader.getRowCount()), true, false, vars);
		form.SetTarget(t.GetNextToken(), CUtil.intToText(reader.getColumnCount()), true, false, vars);
		CDadosCarregados.clearCodeEntry(CMyFormDlg.getErrorState(cmd));
	}

	/**
	 * Runs the data reader's query again, staying on the current row while it still exists (on
	 * the first row otherwise). Tokens: the target of the row count.
	 */
	void runReaderQuery(ScannerState cmd)
	{
		DataReader reader = openDataReader(cmd);
		if (reader == null) {
			return;
		}
		CMyToken t = new CMyToken(CMyFormDlg.getTokenString(cmd), CMyFormDlg.tokenSeparator);
		int current = reader.row;
		if (!runDbStatement(cmd, reader.connection, reader.statement, null)) {
			reader.connection.disconnect();
			return;
		}
		reader.attach(reader.connection, reader.statement);
		if (!reader.moveTo(current)) {
			reader.moveTo(0);
		}
		setRecordCount(cmd, reader.getRowCount());
		form.SetTarget(t.GetNextToken(), CUtil.intToText(reader.getRowCount()), true, false, CMyFormDlg.getVars(cmd));
		CDadosCarregados.clearCodeEntry(CMyFormDlg.getErrorState(cmd));
	}

	/**
	 * Moves or closes the data reader. Tokens: the operation (1 first row, 2 next, 3 previous,
	 * 4 last, 5 close), the target that gets 1 when the reader is then on a row, 0 otherwise.
	 */
	void applyReaderOperation(ScannerState cmd)
	{
		CMyToken t = new CMyToken(CMyFormDlg.getTokenString(cmd), CMyFormDlg.tokenSeparator);
		int operation = numberOf(cmd, t.GetNextToken());
		String resultTarget = t.GetNextToken();
		if (operation < 1 || operation > 5) {
			CDadosCarregados.setCodeEntry(CMyFormDlg.getErrorState(cmd), -6, "Invalid data reader operation!", "1.3023", cmd.offset);
			return;
		}
		DataReader reader = openDataReader(cmd);
		if (reader == null) {
			return;
		}
		int count = reader.getRowCount();
		switch (operation) {
			case 1:
				reader.row = (count > 0) ? 0 : -1;
				break;
			case 2:
				reader.row = Math.min(reader.row + 1, count);
				break;
			case 3:
				reader.row = Math.max(Math.min(reader.row, count) - 1, -1);
				break;
			case 4:
				reader.row = count - 1;
				break;
			default:
				CDadosCarregados.dataReader = null;
				reader.close();
				break;
		}
		form.SetTarget(resultTarget, reader.hasRow() ? "1" : "0", true, false, CMyFormDlg.getVars(cmd));
		CDadosCarregados.clearCodeEntry(CMyFormDlg.getErrorState(cmd));
	}

	/** Reads the data reader's current row. Tokens: one target for each column. */
	void fetchIntoTargets(ScannerState cmd)
	{
		DataReader reader = openDataReader(cmd);
		if (reader == null) {
			return;
		}
		if (!reader.hasRow()) {
			CDadosCarregados.setCodeEntry(CMyFormDlg.getErrorState(cmd), -1, "There is no current record!", "1.3024", cmd.offset);
			return;
		}
		CMyToken t = new CMyToken(CMyFormDlg.getTokenString(cmd), CMyFormDlg.tokenSeparator);
		setRowTargets(reader.rows, reader.row, t, CMyFormDlg.getVars(cmd));
		CDadosCarregados.clearCodeEntry(CMyFormDlg.getErrorState(cmd));
	}

	/**
	 * Moves the data reader to a row and reads it. Tokens: the row (1 for the first), then one
	 * target for each column.
	 */
	void readDataRecord(ScannerState cmd)
	{
		CMyToken t = new CMyToken(CMyFormDlg.getTokenString(cmd), CMyFormDlg.tokenSeparator);
		int r = numberOf(cmd, t.GetNextToken());
		DataReader reader = openDataReader(cmd);
		if (reader == null) {
			return;
		}
		if (!reader.moveTo(r - 1)) {
			CDadosCarregados.setCodeEntry(CMyFormDlg.getErrorState(cmd), -6, "Invalid record number " + r + "!", "1.3025", cmd.offset);
			return;
		}
		setRowTargets(reader.rows, reader.row, t, CMyFormDlg.getVars(cmd));
		CDadosCarregados.clearCodeEntry(CMyFormDlg.getErrorState(cmd));
	}

	/**
	 * Reads rows from the data reader's current row on, and moves past them. Tokens: the most
	 * rows to read (0: all the rest), the list target, the target of the number of rows read, the
	 * row separator (default the record separator), the cell separator (default the value
	 * separator).
	 */
	void readRecords(ScannerState cmd)
	{
		CMyToken t = new CMyToken(CMyFormDlg.getTokenString(cmd), CMyFormDlg.tokenSeparator);
		int most = numberOf(cmd, t.GetNextToken());
		String listTarget = t.GetNextToken();
		String countTarget = t.GetNextToken();
		String rowSep = separatorOf(cmd, t.GetNextToken(), CDadosCarregados.recordSeparator);
		String cellSep = separatorOf(cmd, t.GetNextToken(), CDadosCarregados.valueSeparator);
		DataReader reader = openDataReader(cmd);
		if (reader == null) {
			return;
		}
		StringBuilder list = new StringBuilder();
		int read = 0;
		int r = Math.max(reader.row, 0);
		for (; r < reader.getRowCount() && (most <= 0 || read < most); r++, read++) {
			if (read > 0) {
				list.append(rowSep);
			}
			list.append(rowText(reader.rows, r, cellSep));
		}
		reader.row = r;
		TempVars vars = CMyFormDlg.getVars(cmd);
		form.SetTarget(listTarget, list.toString(), true, true, vars);
		form.SetTarget(countTarget, CUtil.intToText(read), true, false, vars);
		CDadosCarregados.clearCodeEntry(CMyFormDlg.getErrorState(cmd));
	}

	/**
	 * Reads a range of the data reader's rows into a list, without moving it. Tokens: the column
	 * (1 for the first; 0 whole rows), the first row (1 for the first; default 1), the last row
	 * (0: the last one), the list target, the separator (default "\r"), the cell separator of whole
	 * rows (default the value separator).
	 */
	void readRange(ScannerState cmd)
	{
		CMyToken t = new CMyToken(CMyFormDlg.getTokenString(cmd), CMyFormDlg.tokenSeparator);
		int column = numberOf(cmd, t.GetNextToken());
		int first = numberOf(cmd, t.GetNextToken());
		int last = numberOf(cmd, t.GetNextToken());
		String listTarget = t.GetNextToken();
		String sep = separatorOf(cmd, t.GetNextToken(), "\r");
		String cellSep = separatorOf(cmd, t.GetNextToken(), CDadosCarregados.valueSeparator);
		DataReader reader = openDataReader(cmd);
		if (reader == null) {
			return;
		}
		if (column < 0 || column > reader.getColumnCount()) {
			CDadosCarregados.setCodeEntry(CMyFormDlg.getErrorState(cmd), -6, "Invalid column " + column + "!", "1.3026", cmd.offset);
			return;
		}
		if (first < 1) {
			first = 1;
		}
		if (last <= 0 || last > reader.getRowCount()) {
			last = reader.getRowCount();
		}
		StringBuilder list = new StringBuilder();
		for (int r = first - 1; r < last; r++) {
			if (r > first - 1) {
				list.append(sep);
			}
			list.append(column == 0 ? rowText(reader.rows, r, cellSep) : reader.read(r, column - 1));
		}
		form.SetTarget(listTarget, list.toString(), true, true, CMyFormDlg.getVars(cmd));
		CDadosCarregados.clearCodeEntry(CMyFormDlg.getErrorState(cmd));
	}

	/**
	 * The data reader's state. Tokens: the targets of the row count, of the current row (1 for the
	 * first; 0 none), of the column count and of the end flag (1 when there is no current row).
	 * Without an open reader the counts are 0 and the end flag 1.
	 */
	void queryState(ScannerState cmd)
	{
		CMyToken t = new CMyToken(CMyFormDlg.getTokenString(cmd), CMyFormDlg.tokenSeparator);
		DataReader reader = CDadosCarregados.dataReader;
		boolean open = reader != null && reader.rows != null;
		TempVars vars = CMyFormDlg.getVars(cmd);
		form.SetTarget(t.GetNextToken(), CUtil.intToText(open ? reader.getRowCount() : 0), true, false, vars);
		form.SetTarget(t.GetNextToken(), CUtil.intToText(open && reader.hasRow() ? reader.row + 1 : 0), true, false, vars);
		form.SetTarget(t.GetNextToken(), CUtil.intToText(open ? reader.getColumnCount() : 0), true, false, vars);
		form.SetTarget(t.GetNextToken(), open && reader.hasRow() ? "0" : "1", true, false, vars);
		CDadosCarregados.clearCodeEntry(CMyFormDlg.getErrorState(cmd));
	}

	/**
	 * Returns values to the script that called this one, whose result array is owner (names the
	 * values, enabled whether each is text): the script then ends (BatchRunner stops it after this
	 * step). Tokens: one expression for each value. Without a caller the values go nowhere.
	 */
	void fillArrayResult(ScannerState cmd, ProfileSettings owner)
	{
		CMyToken t = new CMyToken(CMyFormDlg.getTokenString(cmd), CMyFormDlg.tokenSeparator);
		TempVars vars = CMyFormDlg.getVars(cmd);
		java.util.ArrayList<String> values = new java.util.ArrayList<String>();
		while (t.HasTokens()) {
			values.add(form.CalculaExpressaoStr(t.GetNextToken(), vars));
		}
		if (owner != null) {
			owner.count = values.size();
			owner.names = values.toArray(new String[0]);
			owner.enabled = new boolean[owner.count];
			for (int i = 0; i < owner.count; i++) {
				owner.enabled[i] = !isNumberText(owner.names[i]);
			}
		}
		CDadosCarregados.clearCodeEntry(CMyFormDlg.getErrorState(cmd));
	}

	// ---- database files ------------------------------------------------------------------------

	/**
	 * Copies a database of the main connection into a file. Tokens: the database ("" or "main":
	 * the main one; else the name of an attached one), the file, low priority (1 copies in small
	 * steps), the file's password (empty: the connection's).
	 */
	void backupDatabase(ScannerState cmd)
	{
		CMyToken t = new CMyToken(CMyFormDlg.getTokenString(cmd), CMyFormDlg.tokenSeparator);
		TempVars vars = CMyFormDlg.getVars(cmd);
		String name = form.CalculaExpressaoStr(t.GetNextToken(), vars).trim();
		String path = CUtil.normalizePath(form.CalculaExpressaoStr(t.GetNextToken(), vars));
		boolean lowPriority = numberOf(cmd, t.GetNextToken()) == 1;
		String password = form.CalculaExpressaoStr(t.GetNextToken(), vars);
		DbConnection db = openMainDatabase(cmd);
		if (db == null) {
			return;
		}
		if (path.equals("")) {
			CDadosCarregados.setCodeEntry(CMyFormDlg.getErrorState(cmd), -1, "No file name given!", "1.3027", cmd.offset);
			return;
		}
		if (!db.copyDatabase(name, path, lowPriority, false, !password.equals(""), password)) {
			CDadosCarregados.setCodeEntry(CMyFormDlg.getErrorState(cmd), -1,
					"Error copying the database" + (name.equals("") ? "" : " \"" + name + "\"") + " to the file \"" + path + "\"!",
					"1.3028", cmd.offset);
			return;
		}
		CDadosCarregados.clearCodeEntry(CMyFormDlg.getErrorState(cmd));
	}

	/**
	 * Copies a file over a database of the main connection (the reverse of backupDatabase).
	 * Tokens: the database, the file, low priority, the file's password.
	 */
	void restoreBackup(ScannerState cmd)
	{
		CMyToken t = new CMyToken(CMyFormDlg.getTokenString(cmd), CMyFormDlg.tokenSeparator);
		TempVars vars = CMyFormDlg.getVars(cmd);
		String name = form.CalculaExpressaoStr(t.GetNextToken(), vars).trim();
		String path = CUtil.normalizePath(form.CalculaExpressaoStr(t.GetNextToken(), vars));
		boolean lowPriority = numberOf(cmd, t.GetNextToken()) == 1;
		String password = form.CalculaExpressaoStr(t.GetNextToken(), vars);
		DbConnection db = openMainDatabase(cmd);
		if (db == null) {
			return;
		}
		if (path.equals("") || !new File(path).isFile()) {
			CDadosCarregados.setCodeEntry(CMyFormDlg.getErrorState(cmd), -1, "File \"" + path + "\" not found!", "1.3029", cmd.offset);
			return;
		}
		if (!db.copyDatabase(name, path, lowPriority, true, !password.equals(""), password)) {
			CDadosCarregados.setCodeEntry(CMyFormDlg.getErrorState(cmd), -1,
					"Error copying the file \"" + path + "\" to the database" + (name.equals("") ? "" : " \"" + name + "\"") + "!",
					"1.3030", cmd.offset);
			return;
		}
		CDadosCarregados.clearCodeEntry(CMyFormDlg.getErrorState(cmd));
	}

	/** Changes the password of the main database. Tokens: the new password. */
	void updateDbProfile(ScannerState cmd)
	{
		CMyToken t = new CMyToken(CMyFormDlg.getTokenString(cmd), CMyFormDlg.tokenSeparator);
		String password = form.CalculaExpressaoStr(t.GetNextToken(), CMyFormDlg.getVars(cmd));
		DbConnection db = openMainDatabase(cmd);
		if (db == null) {
			return;
		}
		if (!db.changePassword(password)) {
			CDadosCarregados.setCodeEntry(CMyFormDlg.getErrorState(cmd), -1,
					"Error changing the database password!\r\n" + NativeSqlite3.sqlite3Errmsg(db.handle[0]), "1.3031", cmd.offset);
			return;
		}
		CDadosCarregados.clearCodeEntry(CMyFormDlg.getErrorState(cmd));
	}

	/** Detaches an SQLite database attached to the main connection. Tokens: its name. */
	void disconnectSqlite(ScannerState cmd)
	{
		CMyToken t = new CMyToken(CMyFormDlg.getTokenString(cmd), CMyFormDlg.tokenSeparator);
		String name = form.CalculaExpressaoStr(t.GetNextToken(), CMyFormDlg.getVars(cmd)).trim();
		if (name.equals("") || !CDadosCarregados.isDatabaseAttached(name)) {
			CDadosCarregados.setCodeEntry(CMyFormDlg.getErrorState(cmd), -912, "Database \"" + name + "\" is not connected!", "1.3032",
					cmd.offset);
			return;
		}
		String error = CDadosCarregados.detachDatabase(name);
		if (!error.equals("")) {
			CDadosCarregados.setCodeEntry(CMyFormDlg.getErrorState(cmd), -911, error, "1.3033", cmd.offset);
			return;
		}
		CDadosCarregados.clearCodeEntry(CMyFormDlg.getErrorState(cmd));
	}

	// File, zip, XML, JSON and text steps


	// =============================================================================================
	// Files and folders
	// =============================================================================================

	/**
	 * Op 40. Copies one file, or every file that a wildcard path matches, to a file or a folder.
	 * Tokens: source (path, wildcards allowed in the name), target (a file, or a folder: a folder
	 * when it exists as one, ends with "/" or the source names several files; it is created if
	 * missing), overwrite (1 = replace existing files), count target (number of files copied).
	 */
	void copyFiles(ScannerState cmd)
	{
		CMyToken t = new CMyToken(CMyFormDlg.getTokenString(cmd), CMyFormDlg.tokenSeparator);
		String source = fsPath(t.GetNextToken(), cmd);
		String target = fsPath(t.GetNextToken(), cmd);
		boolean overwrite = stepNumber(t.GetNextToken(), cmd) == 1;
		String countTarget = t.GetNextToken();

		List<File> files = new ArrayList<File>();
		for (File f : fsMatching(source)) {
			if (f.isFile()) {
				files.add(f);
			}
		}
		if (files.isEmpty()) {
			stepFail(cmd, -1, "File not found!\r\n" + source, "1.3100");
			return;
		}
		if (target.equals("")) {
			stepFail(cmd, -1, "No target file or folder!", "1.3185");
			return;
		}
		boolean toFolder = files.size() > 1 || fsIsWildcard(source) || target.endsWith("/")
				|| new File(target).isDirectory();
		if (toFolder) {
			File dir = new File(target);
			if (!dir.isDirectory() && !dir.mkdirs()) {
				stepFail(cmd, -1, "Error creating folder!\r\n" + target, "1.3101");
				return;
			}
		}
		int copied = 0;
		for (File f : files) {
			String dest = toFolder ? CUtil.withTrailingSeparator(target, false) + f.getName() : target;
			StringHolder err = new StringHolder("");
			if (!CUtil.copyFileWithContext(f.getPath(), dest, !overwrite, err, CDadosCarregados.appContext)) {
				form.SetTarget(countTarget, CUtil.intToText(copied), true, false, CMyFormDlg.getVars(cmd));
				stepFail(cmd, -1, "Error copying file!\r\n" + f.getPath() + "\r\n" + err.value, "1.3102");
				return;
			}
			copied++;
		}
		form.SetTarget(countTarget, CUtil.intToText(copied), true, false, CMyFormDlg.getVars(cmd));
		stepOk(cmd);
	}

	/**
	 * Op 99. Opens a file in a file slot; a file already open in the slot is closed first.
	 * Tokens: file id (1..10), path, mode (0 = read, 1 = write: create or empty, 2 = append:
	 * create if missing and start at the end, 3 = read and write from the start, creating the
	 * file if missing). In read mode a UTF-8 or UTF-16LE byte order mark is skipped.
	 */
	void openFileHandle(ScannerState cmd)
	{
		CMyToken t = new CMyToken(CMyFormDlg.getTokenString(cmd), CMyFormDlg.tokenSeparator);
		int slot = fsSlot(t.GetNextToken(), cmd, "1.3103");
		if (slot < 0) {
			return;
		}
		String path = fsPath(t.GetNextToken(), cmd);
		int mode = stepNumber(t.GetNextToken(), cmd);
		if (mode < 0 || mode > 3) {
			stepFail(cmd, -6, "Invalid file mode!\r\nMode: " + CUtil.intToText(mode), "1.3104");
			return;
		}
		fsCloseSlot(slot);
		try {
			if (mode == 0 && !new File(path).isFile()) {
				stepFail(cmd, -1, "File not found!\r\n" + path, "1.3105");
				return;
			}
			RandomAccessFile f = new RandomAccessFile(path, mode == 0 ? "r" : "rw");
			if (mode == 0) {
				if (CUtil.hasUtf8Bom(path)) {
					f.seek(3);
				} else if (CUtil.hasUtf16Bom(path)) {
					f.seek(2);
				}
			} else if (mode == 1) {
				f.setLength(0);
			} else if (mode == 2) {
				f.seek(f.length());
			}
			fsFiles[slot] = f;
			fsNames[slot] = path;
		} catch (Exception e) {
			stepFail(cmd, -1, "Error opening file!\r\n" + path + "\r\n" + CUtil.exceptionMessage(e), "1.3106");
			return;
		}
		stepOk(cmd);
	}

	/**
	 * Op 100. Reads from a file opened with op 99, from its current position.
	 * Tokens: file id, target, count (0 or empty = one line, without its line break; n > 0 = up to
	 * n characters; -1 = the rest of the file), encoding. At the end of the file the target is
	 * emptied and the step fails with "End of file!".
	 */
	void readFile(ScannerState cmd)
	{
		CMyToken t = new CMyToken(CMyFormDlg.getTokenString(cmd), CMyFormDlg.tokenSeparator);
		int slot = fsSlot(t.GetNextToken(), cmd, "1.3107");
		if (slot < 0) {
			return;
		}
		String target = t.GetNextToken();
		int count = stepNumber(t.GetNextToken(), cmd);
		int encoding = stepNumber(t.GetNextToken(), cmd);
		RandomAccessFile f = fsFiles[slot];
		if (f == null) {
			stepFail(cmd, -912, "File not open!\r\nID: " + CUtil.intToText(slot + 1), "1.3108");
			return;
		}
		if (!fsEncodingSupported(encoding)) {
			stepFail(cmd, -917, "Encoding not supported!\r\nEncoding: " + CUtil.intToText(encoding), "1.3109");
			return;
		}
		String text;
		try {
			if (count == 0) {
				byte[] line = fsReadLine(f, encoding == 2);
				text = (line == null) ? null : fsDecode(line, line.length, encoding);
			} else if (count > 0 && encoding == 0) {
				StringHolder holder = new StringHolder("");
				if (!CUtil.readUtf8Chars(f, holder, count)) {
					stepFail(cmd, -1, "Error reading file!\r\n" + fsNames[slot], "1.3110");
					return;
				}
				text = holder.value.length() == 0 ? null : holder.value;
			} else {
				long left = f.length() - f.getFilePointer();
				long want = count < 0 ? left : (long) count * (encoding == 2 ? 2 : 1);
				int n = (int) Math.min(Math.max(left, 0), want);
				byte[] b = new byte[n];
				f.readFully(b);
				text = n == 0 ? null : fsDecode(b, n, encoding);
			}
		} catch (Exception e) {
			stepFail(cmd, -1, "Error reading file!\r\n" + fsNames[slot] + "\r\n"
					+ CUtil.exceptionMessage(e), "1.3111");
			return;
		}
		if (text == null) {
			form.SetTarget(target, "", true, true, CMyFormDlg.getVars(cmd));
			stepFail(cmd, -1, "End of file!", "1.3112");
			return;
		}
		form.SetTarget(target, text, true, true, CMyFormDlg.getVars(cmd));
		stepOk(cmd);
	}

	/**
	 * Op 102. Writes a text to a file opened with op 99, at its current position.
	 * Tokens: file id, text, line break (1 = add "\r\n"), encoding.
	 */
	void writeFile2(ScannerState cmd)
	{
		CMyToken t = new CMyToken(CMyFormDlg.getTokenString(cmd), CMyFormDlg.tokenSeparator);
		int slot = fsSlot(t.GetNextToken(), cmd, "1.3113");
		if (slot < 0) {
			return;
		}
		String text = stepText(t.GetNextToken(), cmd);
		if (stepNumber(t.GetNextToken(), cmd) == 1) {
			text += "\r\n";
		}
		int encoding = stepNumber(t.GetNextToken(), cmd);
		RandomAccessFile f = fsFiles[slot];
		if (f == null) {
			stepFail(cmd, -912, "File not open!\r\nID: " + CUtil.intToText(slot + 1), "1.3114");
			return;
		}
		byte[] bytes = fsEncode(text, encoding);
		if (bytes == null) {
			stepFail(cmd, -917, "Encoding not supported!\r\nEncoding: " + CUtil.intToText(encoding), "1.3115");
			return;
		}
		try {
			f.write(bytes);
		} catch (Exception e) {
			stepFail(cmd, -1, "Error writing file!\r\n" + fsNames[slot] + "\r\n"
					+ CUtil.exceptionMessage(e), "1.3116");
			return;
		}
		stepOk(cmd);
	}

	/**
	 * Op 104. Closes a file opened with op 99. Tokens: file id (0 or empty = every open file).
	 */
	void closeFile(ScannerState cmd)
	{
		CMyToken t = new CMyToken(CMyFormDlg.getTokenString(cmd), CMyFormDlg.tokenSeparator);
		String tok = t.GetNextToken();
		if (stepNumber(tok, cmd) == 0) {
			boolean ok = true;
			for (int i = 0; i < fsFiles.length; i++) {
				ok &= fsCloseSlot(i);
			}
			if (!ok) {
				stepFail(cmd, -1, "Error closing file!", "1.3117");
				return;
			}
			stepOk(cmd);
			return;
		}
		int slot = fsSlot(tok, cmd, "1.3118");
		if (slot < 0) {
			return;
		}
		if (fsFiles[slot] == null) {
			stepFail(cmd, -912, "File not open!\r\nID: " + CUtil.intToText(slot + 1), "1.3119");
			return;
		}
		String name = fsNames[slot];
		if (!fsCloseSlot(slot)) {
			stepFail(cmd, -1, "Error closing file!\r\n" + name, "1.3120");
			return;
		}
		stepOk(cmd);
	}

	/**
	 * Op 105. Deletes a file, or every file that a wildcard path matches.
	 * Tokens: path, folders (1 = a folder named by the path is deleted with all its content).
	 * A path without wildcards that does not exist fails.
	 */
	void deleteFile(ScannerState cmd)
	{
		CMyToken t = new CMyToken(CMyFormDlg.getTokenString(cmd), CMyFormDlg.tokenSeparator);
		String path = fsPath(t.GetNextToken(), cmd);
		boolean folders = stepNumber(t.GetNextToken(), cmd) == 1;
		if (!fsIsWildcard(path) && !new File(path).exists()) {
			stepFail(cmd, -1, "File not found!\r\n" + path, "1.3121");
			return;
		}
		for (File f : fsMatching(path)) {
			boolean ok;
			if (f.isDirectory()) {
				if (!folders) {
					if (fsIsWildcard(path)) {
						continue;
					}
					stepFail(cmd, -1, "The path is a folder!\r\n" + f.getPath(), "1.3122");
					return;
				}
				ok = CUtil.deleteDirectory(f.getPath(), true);
			} else {
				ok = f.delete();
			}
			if (!ok) {
				stepFail(cmd, -1, "Error deleting file!\r\n" + f.getPath(), "1.3123");
				return;
			}
		}
		stepOk(cmd);
	}

	/**
	 * Op 106. Renames or moves a file or folder. Tokens: path, new path, overwrite (1 = an
	 * existing file at the new path is replaced). Across file systems the file is copied, then
	 * deleted.
	 */
	void renameFile(ScannerState cmd)
	{
		CMyToken t = new CMyToken(CMyFormDlg.getTokenString(cmd), CMyFormDlg.tokenSeparator);
		String from = fsPath(t.GetNextToken(), cmd);
		String to = fsPath(t.GetNextToken(), cmd);
		boolean overwrite = stepNumber(t.GetNextToken(), cmd) == 1;
		File src = new File(from);
		File dst = new File(to);
		if (!src.exists()) {
			stepFail(cmd, -1, "File not found!\r\n" + from, "1.3124");
			return;
		}
		if (dst.exists()) {
			if (!overwrite || dst.isDirectory() || !dst.delete()) {
				stepFail(cmd, -1, "Target file already exists!\r\n" + to, "1.3125");
				return;
			}
		}
		if (!src.renameTo(dst)) {
			StringHolder err = new StringHolder("");
			if (src.isDirectory()
					|| !CUtil.copyFileWithContext(from, to, true, err, CDadosCarregados.appContext)
					|| !src.delete()) {
				stepFail(cmd, -1, "Error renaming file!\r\n" + from + "\r\n" + err.value, "1.3126");
				return;
			}
		}
		stepOk(cmd);
	}

	/**
	 * Op 113. Tells whether a file or folder exists. Tokens: path, target (1 = exists, 0 = not).
	 */
	void checkFileExists(ScannerState cmd)
	{
		CMyToken t = new CMyToken(CMyFormDlg.getTokenString(cmd), CMyFormDlg.tokenSeparator);
		String path = fsPath(t.GetNextToken(), cmd);
		String target = t.GetNextToken();
		boolean exists = !path.equals("") && CUtil.fileExists(path);
		form.SetTarget(target, exists ? "1" : "0", true, false, CMyFormDlg.getVars(cmd));
		stepOk(cmd);
	}

	/**
	 * Op 115. Checks that a file or folder exists through the step status: succeeds when it does,
	 * fails with "File not found!" when not. Tokens: path, folder (1 = it must be a folder,
	 * 2 = it must be a file).
	 */
	void checkFileExists2(ScannerState cmd)
	{
		CMyToken t = new CMyToken(CMyFormDlg.getTokenString(cmd), CMyFormDlg.tokenSeparator);
		String path = fsPath(t.GetNextToken(), cmd);
		int kind = stepNumber(t.GetNextToken(), cmd);
		File f = new File(path);
		boolean found = !path.equals("") && f.exists()
				&& (kind != 1 || f.isDirectory()) && (kind != 2 || f.isFile());
		if (!found) {
			stepFail(cmd, -1, "File not found!\r\n" + path, "1.3127");
			return;
		}
		stepOk(cmd);
	}

	/**
	 * Op 129. Creates a folder, with its missing parents, and empties it when it already exists.
	 * Tokens: path, empty (1 = delete the content of an existing folder, 0 = keep it).
	 */
	void createDirectory2(ScannerState cmd)
	{
		CMyToken t = new CMyToken(CMyFormDlg.getTokenString(cmd), CMyFormDlg.tokenSeparator);
		String path = fsPath(t.GetNextToken(), cmd);
		boolean empty = stepNumber(t.GetNextToken(), cmd) == 1;
		File dir = new File(path);
		if (empty && dir.isDirectory() && !CUtil.deleteDirectory(path, true)) {
			stepFail(cmd, -1, "Error emptying folder!\r\n" + path, "1.3128");
			return;
		}
		if (!dir.isDirectory() && !dir.mkdirs()) {
			stepFail(cmd, -1, "Error creating folder!\r\n" + path, "1.3129");
			return;
		}
		stepOk(cmd);
	}

	/**
	 * Op 130. Creates a folder with its missing parents; a folder that exists is kept as it is.
	 * Tokens: path.
	 */
	void createDirectory(ScannerState cmd)
	{
		CMyToken t = new CMyToken(CMyFormDlg.getTokenString(cmd), CMyFormDlg.tokenSeparator);
		String path = fsPath(t.GetNextToken(), cmd);
		File dir = new File(path);
		if (path.equals("") || (!dir.isDirectory() && !dir.mkdirs())) {
			stepFail(cmd, -1, "Error creating folder!\r\n" + path, "1.3130");
			return;
		}
		stepOk(cmd);
	}

	/**
	 * Op 209. Lists the names in a folder, sorted without regard to case.
	 * Tokens: folder (wildcards allowed in its last part, e.g. "/data/in/*.txt"), target (the names
	 * joined with "\r"), kind (0 = files, 1 = folders, 2 = both), count target.
	 */
	void setFileList(ScannerState cmd)
	{
		CMyToken t = new CMyToken(CMyFormDlg.getTokenString(cmd), CMyFormDlg.tokenSeparator);
		String path = fsPath(t.GetNextToken(), cmd);
		String target = t.GetNextToken();
		int kind = stepNumber(t.GetNextToken(), cmd);
		String countTarget = t.GetNextToken();
		if (!fsIsWildcard(path) && !new File(path).isDirectory()) {
			stepFail(cmd, -1, "Folder not found!\r\n" + path, "1.3131");
			return;
		}
		StringBuilder list = new StringBuilder();
		int n = 0;
		for (File f : fsMatching(path)) {
			if (f.isDirectory() ? kind == 0 : kind == 1) {
				continue;
			}
			if (n++ > 0) {
				list.append('\r');
			}
			list.append(f.getName());
		}
		form.SetTarget(target, list.toString(), true, true, CMyFormDlg.getVars(cmd));
		form.SetTarget(countTarget, CUtil.intToText(n), true, false, CMyFormDlg.getVars(cmd));
		stepOk(cmd);
	}

	/**
	 * Op 210. Reads a file's details. Tokens: path, size target (bytes), date target (YYYYMMDD of
	 * the last change), time target (HHMMSS), kind target (1 = file, 2 = folder).
	 */
	void getFileInfo(ScannerState cmd)
	{
		CMyToken t = new CMyToken(CMyFormDlg.getTokenString(cmd), CMyFormDlg.tokenSeparator);
		String path = fsPath(t.GetNextToken(), cmd);
		String sizeTarget = t.GetNextToken();
		String dateTarget = t.GetNextToken();
		String timeTarget = t.GetNextToken();
		String kindTarget = t.GetNextToken();
		File f = new File(path);
		if (path.equals("") || !f.exists()) {
			stepFail(cmd, -1, "File not found!\r\n" + path, "1.3132");
			return;
		}
		Calendar when = Calendar.getInstance();
		when.setTimeInMillis(f.lastModified());
		TempVars vars = CMyFormDlg.getVars(cmd);
		form.SetTarget(sizeTarget, CUtil.LongToString(f.isDirectory() ? 0 : CUtil.fileLength(path)), true, false, vars);
		form.SetTarget(dateTarget, CUtil.formatDateCompact(when), true, true, vars);
		form.SetTarget(timeTarget, CUtil.formatTimeCompact(when, false), true, true, vars);
		form.SetTarget(kindTarget, f.isDirectory() ? "2" : "1", true, false, vars);
		stepOk(cmd);
	}

	/**
	 * Op 220 (runs on the worker thread). Copies one file; the source may also be a content URI
	 * (as a document picker returns). Tokens: source, target (a file, or a folder when it exists
	 * as one or ends with "/"), overwrite (1 = replace an existing target file).
	 */
	void copyFile(ScannerState cmd)
	{
		CMyToken t = new CMyToken(CMyFormDlg.getTokenString(cmd), CMyFormDlg.tokenSeparator);
		String source = stepText(t.GetNextToken(), cmd);
		if (!source.contains("://")) {
			source = CUtil.normalizePath(source);
		}
		String target = fsPath(t.GetNextToken(), cmd);
		boolean overwrite = stepNumber(t.GetNextToken(), cmd) == 1;
		if (new File(target).isDirectory()) {
			target = CUtil.withTrailingSeparator(target, false);
		}
		if (!source.contains("://") && !new File(source).isFile()) {
			stepFail(cmd, -1, "File not found!\r\n" + source, "1.3133");
			return;
		}
		StringHolder err = new StringHolder("");
		if (!CUtil.copyFileWithContext(source, target, !overwrite, err, CDadosCarregados.appContext)) {
			stepFail(cmd, -1, "Error copying file!\r\n" + source + "\r\n" + err.value, "1.3134");
			return;
		}
		stepOk(cmd);
	}

	/**
	 * Op 240 (runs on the worker thread). Finds the files whose names match a mask.
	 * Tokens: folder, mask (wildcards; empty = every file), target (full paths joined with "\r"),
	 * subfolders (1 = search the subfolders too), count target.
	 */
	void searchFiles(ScannerState cmd)
	{
		CMyToken t = new CMyToken(CMyFormDlg.getTokenString(cmd), CMyFormDlg.tokenSeparator);
		String folder = fsPath(t.GetNextToken(), cmd);
		String mask = stepText(t.GetNextToken(), cmd);
		String target = t.GetNextToken();
		boolean deep = stepNumber(t.GetNextToken(), cmd) == 1;
		String countTarget = t.GetNextToken();
		File dir = new File(folder);
		if (!dir.isDirectory()) {
			stepFail(cmd, -1, "Folder not found!\r\n" + folder, "1.3135");
			return;
		}
		List<String> found = new ArrayList<String>();
		fsSearch(dir, mask, deep, found, 0);
		StringBuilder list = new StringBuilder();
		for (int i = 0; i < found.size(); i++) {
			if (i > 0) {
				list.append('\r');
			}
			list.append(found.get(i));
		}
		form.SetTarget(target, list.toString(), true, true, CMyFormDlg.getVars(cmd));
		form.SetTarget(countTarget, CUtil.intToText(found.size()), true, false, CMyFormDlg.getVars(cmd));
		stepOk(cmd);
	}

	/**
	 * Op 268. Extracts a zip file. Tokens: zip path, target, entry, count target.
	 * With an entry name, that entry is written to the target file (or into the target folder when
	 * it exists as one or ends with "/"). Without one, a target folder receives every entry (the
	 * folder is created; entries that would land outside it are refused), and a target file
	 * receives the first entry (CUtil.unzipOrCopyFile).
	 */
	void extractZipFile(ScannerState cmd)
	{
		CMyToken t = new CMyToken(CMyFormDlg.getTokenString(cmd), CMyFormDlg.tokenSeparator);
		String zipPath = fsPath(t.GetNextToken(), cmd);
		String target = fsPath(t.GetNextToken(), cmd);
		String entryName = CUtil.normalizePath(stepText(t.GetNextToken(), cmd));
		String countTarget = t.GetNextToken();
		if (!new File(zipPath).isFile()) {
			stepFail(cmd, -1, "File not found!\r\n" + zipPath, "1.3136");
			return;
		}
		boolean toFolder = target.endsWith("/") || new File(target).isDirectory();
		if (entryName.equals("") && !toFolder) {
			String err = CUtil.unzipOrCopyFile(1, zipPath, target);
			if (!err.equals("")) {
				stepFail(cmd, -1, err, "1.3137");
				return;
			}
			form.SetTarget(countTarget, "1", true, false, CMyFormDlg.getVars(cmd));
			stepOk(cmd);
			return;
		}
		int count = 0;
		ZipFile zip = null;
		try {
			zip = new ZipFile(zipPath);
			File root = new File(target);
			if (toFolder && !root.isDirectory() && !root.mkdirs()) {
				stepFail(cmd, -1, "Error creating folder!\r\n" + target, "1.3138");
				return;
			}
			String rootPath = root.getCanonicalPath() + File.separator;
			Enumeration<? extends ZipEntry> entries = zip.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				String name = entry.getName();
				File out;
				if (!entryName.equals("")) {
					if (entry.isDirectory() || !name.equalsIgnoreCase(entryName)) {
						continue;
					}
					out = toFolder ? new File(root, new File(name).getName()) : root;
				} else {
					out = new File(root, name);
					if (!out.getCanonicalPath().startsWith(rootPath)) {
						stepFail(cmd, -1, "Invalid entry in zip file!\r\n" + name, "1.3139");
						return;
					}
					if (entry.isDirectory()) {
						out.mkdirs();
						continue;
					}
				}
				File parent = out.getParentFile();
				if (parent != null && !parent.isDirectory()) {
					parent.mkdirs();
				}
				InputStream in = zip.getInputStream(entry);
				OutputStream os = new FileOutputStream(out);
				StringHolder err = new StringHolder("");
				if (!CUtil.copyStream(in, os, err)) {
					stepFail(cmd, -1, "Error unzipping file!\r\n" + name + "\r\n" + err.value, "1.3140");
					return;
				}
				count++;
				if (!entryName.equals("")) {
					break;
				}
			}
		} catch (Exception e) {
			stepFail(cmd, -1, "Error unzipping file!\r\n" + zipPath + "\r\n" + CUtil.exceptionMessage(e), "1.3141");
			return;
		} finally {
			fsCloseZip(zip);
		}
		if (!entryName.equals("") && count == 0) {
			stepFail(cmd, -1, "Entry not found in zip file!\r\n" + entryName, "1.3142");
			return;
		}
		form.SetTarget(countTarget, CUtil.intToText(count), true, false, CMyFormDlg.getVars(cmd));
		stepOk(cmd);
	}

	/**
	 * Op 269. Lists the entries of a zip file. Tokens: zip path, target (entry names joined with
	 * "\r"; folder entries end with "/"), count target, sizes target (uncompressed sizes joined
	 * with "\r").
	 */
	void listZipEntries(ScannerState cmd)
	{
		CMyToken t = new CMyToken(CMyFormDlg.getTokenString(cmd), CMyFormDlg.tokenSeparator);
		String zipPath = fsPath(t.GetNextToken(), cmd);
		String target = t.GetNextToken();
		String countTarget = t.GetNextToken();
		String sizesTarget = t.GetNextToken();
		StringBuilder names = new StringBuilder();
		StringBuilder sizes = new StringBuilder();
		int n = 0;
		ZipFile zip = null;
		try {
			zip = new ZipFile(zipPath);
			Enumeration<? extends ZipEntry> entries = zip.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				if (n++ > 0) {
					names.append('\r');
					sizes.append('\r');
				}
				names.append(entry.getName());
				sizes.append(CUtil.LongToString(Math.max(entry.getSize(), 0)));
			}
		} catch (Exception e) {
			stepFail(cmd, -1, "Error opening zip file!\r\n" + zipPath + "\r\n" + CUtil.exceptionMessage(e), "1.3143");
			return;
		} finally {
			fsCloseZip(zip);
		}
		TempVars vars = CMyFormDlg.getVars(cmd);
		form.SetTarget(target, names.toString(), true, true, vars);
		form.SetTarget(countTarget, CUtil.intToText(n), true, false, vars);
		form.SetTarget(sizesTarget, sizes.toString(), true, true, vars);
		stepOk(cmd);
	}

	/**
	 * Op 400. Opens a file (or a URI) with the application the device has for its type.
	 * Tokens: path or URI, MIME type (empty = guessed from the file's extension).
	 */
	void openFile(ScannerState cmd)
	{
		CMyToken t = new CMyToken(CMyFormDlg.getTokenString(cmd), CMyFormDlg.tokenSeparator);
		String path = stepText(t.GetNextToken(), cmd);
		String type = stepText(t.GetNextToken(), cmd);
		Uri uri = null;
		File file = new File(CUtil.normalizePath(path));
		if (!path.equals("") && file.isFile()) {
			try {
				uri = form.getShareUri(file.getPath());
			} catch (Exception ignored) {
				uri = null;
			}
			if (uri == null) {
				uri = Uri.fromFile(file);
			}
			if (type.equals("")) {
				String name = file.getName();
				int dot = name.lastIndexOf('.');
				String mime = dot < 0 ? null
						: MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase(Locale.ROOT));
				type = mime == null ? "" : mime;
			}
		} else if (path.contains("://")) {
			uri = Uri.parse(path);
		} else {
			stepFail(cmd, -1, "File not found!\r\n" + path, "1.3144");
			return;
		}
		final Intent intent = new Intent(Intent.ACTION_VIEW);
		if (type.equals("")) {
			intent.setData(uri);
		} else {
			intent.setDataAndType(uri, type);
		}
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		final StringHolder err = new StringHolder("");
		CUtil.runOnUiThread(true, handler, new UiAction()
		{
			@Override
			public void run()
			{
				try {
					form.startActivity(intent);
				} catch (ActivityNotFoundException e) {
					err.value = "No application can open this file!";
				} catch (Exception e) {
					err.value = "Error opening file!\r\n" + CUtil.exceptionMessage(e);
				}
			}
		});
		if (!err.value.equals("")) {
			stepFail(cmd, -1, err.value + "\r\n" + path, "1.3145");
			return;
		}
		stepOk(cmd);
	}

	/**
	 * Op 444. Reads a whole text file into a target. Tokens: path, target, encoding (with 0, a
	 * UTF-16LE byte order mark switches to UTF-16LE; any byte order mark is dropped).
	 */
	void setTargetFromFile(ScannerState cmd)
	{
		CMyToken t = new CMyToken(CMyFormDlg.getTokenString(cmd), CMyFormDlg.tokenSeparator);
		String path = fsPath(t.GetNextToken(), cmd);
		String target = t.GetNextToken();
		int encoding = stepNumber(t.GetNextToken(), cmd);
		if (!new File(path).isFile()) {
			stepFail(cmd, -1, "File not found!\r\n" + path, "1.3146");
			return;
		}
		if (!fsEncodingSupported(encoding)) {
			stepFail(cmd, -917, "Encoding not supported!\r\nEncoding: " + CUtil.intToText(encoding), "1.3147");
			return;
		}
		IntHolder size = new IntHolder(0);
		byte[] bytes = CUtil.readFileBytes(path, size);
		if (bytes == null) {
			stepFail(cmd, -1, "Error reading file!\r\n" + path, "1.3148");
			return;
		}
		String text;
		boolean utf16Bom = size.value >= 2 && bytes[0] == (byte) 0xFF && bytes[1] == (byte) 0xFE;
		if (utf16Bom && (encoding == 0 || encoding == 2)) {
			text = CUtil.utf16LeText(bytes, 2, size.value - 2);
		} else {
			text = fsDecode(bytes, size.value, encoding);
		}
		form.SetTarget(target, text, true, true, CMyFormDlg.getVars(cmd));
		stepOk(cmd);
	}

	/**
	 * Op 445. Writes a text into a file, creating it. Tokens: path, text, append (1 = add to the
	 * end of an existing file, 0 = replace it), encoding, byte order mark (1 = start a new UTF-8 or
	 * UTF-16LE file with one).
	 */
	void writeFile(ScannerState cmd)
	{
		CMyToken t = new CMyToken(CMyFormDlg.getTokenString(cmd), CMyFormDlg.tokenSeparator);
		String path = fsPath(t.GetNextToken(), cmd);
		String text = stepText(t.GetNextToken(), cmd);
		boolean append = stepNumber(t.GetNextToken(), cmd) == 1;
		int encoding = stepNumber(t.GetNextToken(), cmd);
		boolean bom = stepNumber(t.GetNextToken(), cmd) == 1;
		byte[] bytes = fsEncode(text, encoding);
		if (bytes == null) {
			stepFail(cmd, -917, "Encoding not supported!\r\nEncoding: " + CUtil.intToText(encoding), "1.3149");
			return;
		}
		File file = new File(path);
		boolean fresh = !append || !file.exists() || file.length() == 0;
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file, append);
			if (bom && fresh) {
				if (encoding == 2) {
					out.write(new byte[] { (byte) 0xFF, (byte) 0xFE });
				} else if (encoding == 0) {
					out.write(new byte[] { (byte) 0xEF, (byte) 0xBB, (byte) 0xBF });
				}
			}
			out.write(bytes);
			out.close();
			out = null;
		} catch (Exception e) {
			stepFail(cmd, -1, "Error writing file!\r\n" + path + "\r\n" + CUtil.exceptionMessage(e), "1.3150");
			return;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException ignored) {
				}
			}
		}
		stepOk(cmd);
	}

	// =============================================================================================
	// XML
	// =============================================================================================

	/**
	 * Op 271. Reads an element as XML text, with its own tags. Tokens: XML text, element path,
	 * target.
	 */
	void readXmlElement2(ScannerState cmd)
	{
		CMyToken t = new CMyToken(CMyFormDlg.getTokenString(cmd), CMyFormDlg.tokenSeparator);
		String xml = stepText(t.GetNextToken(), cmd);
		String path = stepText(t.GetNextToken(), cmd);
		String target = t.GetNextToken();
		Element e = fsXmlFind(cmd, xml, path, "1.3151", "1.3152");
		if (e == null) {
			return;
		}
		form.SetTarget(target, CUtil.elementToString(e), true, true, CMyFormDlg.getVars(cmd));
		stepOk(cmd);
	}

	/**
	 * Op 272. Reads several child elements of an element into targets. Tokens: XML text, element
	 * path, then pairs of child name and target. A missing child gives an empty text.
	 */
	void parseXmlToFields(ScannerState cmd)
	{
		CMyToken t = new CMyToken(CMyFormDlg.getTokenString(cmd), CMyFormDlg.tokenSeparator);
		String xml = stepText(t.GetNextToken(), cmd);
		String path = stepText(t.GetNextToken(), cmd);
		Element e = fsXmlFind(cmd, xml, path, "1.3153", "1.3154");
		if (e == null) {
			return;
		}
		while (t.HasTokens()) {
			String child = stepText(t.GetNextToken(), cmd);
			String target = t.GetNextToken();
			Element c = child.equals("") ? null : CUtil.findChildElement(e, 0, child, true, false);
			form.SetTarget(target, c == null ? "" : CUtil.elementInnerText(c), true, true, CMyFormDlg.getVars(cmd));
		}
		stepOk(cmd);
	}

	/**
	 * Op 273. Reads one attribute of an element (name compared without regard to case).
	 * Tokens: XML text, element path, attribute name, target.
	 */
	void readXmlAttribute(ScannerState cmd)
	{
		CMyToken t = new CMyToken(CMyFormDlg.getTokenString(cmd), CMyFormDlg.tokenSeparator);
		String xml = stepText(t.GetNextToken(), cmd);
		String path = stepText(t.GetNextToken(), cmd);
		String name = stepText(t.GetNextToken(), cmd);
		String target = t.GetNextToken();
		Element e = fsXmlFind(cmd, xml, path, "1.3155", "1.3156");
		if (e == null) {
			return;
		}
		Attr a = CUtil.findAttributeIgnoreCase(e, name);
		if (a == null) {
			form.SetTarget(target, "", true, true, CMyFormDlg.getVars(cmd));
			stepFail(cmd, -1, "XML attribute not found!\r\n" + name, "1.3157");
			return;
		}
		form.SetTarget(target, CUtil.attributeValue(a), true, true, CMyFormDlg.getVars(cmd));
		stepOk(cmd);
	}

	/**
	 * Op 274. Counts elements: the children, named as the path's last segment ("*" = any name), of
	 * the element that the segments before it name (the top of the document when there is only
	 * one segment). Tokens: XML text, path, count target.
	 */
	void parseXmlToTarget(ScannerState cmd)
	{
		CMyToken t = new CMyToken(CMyFormDlg.getTokenString(cmd), CMyFormDlg.tokenSeparator);
		String xml = stepText(t.GetNextToken(), cmd);
		String path = stepText(t.GetNextToken(), cmd);
		String target = t.GetNextToken();
		List<Element> list = fsXmlList(cmd, xml, path, "1.3158", "1.3159");
		if (list == null) {
			return;
		}
		form.SetTarget(target, CUtil.intToText(list.size()), true, false, CMyFormDlg.getVars(cmd));
		stepOk(cmd);
	}

	/**
	 * Op 275. Reads every attribute of an element. Tokens: XML text, element path, names target
	 * and values target (joined with "\r", in the same order), count target.
	 */
	void readXmlAttributes(ScannerState cmd)
	{
		CMyToken t = new CMyToken(CMyFormDlg.getTokenString(cmd), CMyFormDlg.tokenSeparator);
		String xml = stepText(t.GetNextToken(), cmd);
		String path = stepText(t.GetNextToken(), cmd);
		String namesTarget = t.GetNextToken();
		String valuesTarget = t.GetNextToken();
		String countTarget = t.GetNextToken();
		Element e = fsXmlFind(cmd, xml, path, "1.3160", "1.3161");
		if (e == null) {
			return;
		}
		StringBuilder names = new StringBuilder();
		StringBuilder values = new StringBuilder();
		NamedNodeMap attrs = e.getAttributes();
		int n = 0;
		for (int i = 0; i < attrs.getLength(); i++) {
			Attr a = (Attr) attrs.item(i);
			if (a.getName().startsWith("xmlns")) {
				continue;
			}
			if (n++ > 0) {
				names.append('\r');
				values.append('\r');
			}
			names.append(CUtil.attributeName(a));
			values.append(CUtil.attributeValue(a));
		}
		TempVars vars = CMyFormDlg.getVars(cmd);
		form.SetTarget(namesTarget, names.toString(), true, true, vars);
		form.SetTarget(valuesTarget, values.toString(), true, true, vars);
		form.SetTarget(countTarget, CUtil.intToText(n), true, false, vars);
		stepOk(cmd);
	}

	/**
	 * Op 276. Reads a child element by its position, whatever its name. Tokens: XML text, element
	 * path, position (1-based), name target (tag without namespace prefix), text target.
	 */
	void setTargetFromXml(ScannerState cmd)
	{
		CMyToken t = new CMyToken(CMyFormDlg.getTokenString(cmd), CMyFormDlg.tokenSeparator);
		String xml = stepText(t.GetNextToken(), cmd);
		String path = stepText(t.GetNextToken(), cmd);
		int position = stepNumber(t.GetNextToken(), cmd);
		String nameTarget = t.GetNextToken();
		String textTarget = t.GetNextToken();
		Element e = fsXmlFind(cmd, xml, path, "1.3162", "1.3163");
		if (e == null) {
			return;
		}
		Element child = null;
		int n = 0;
		NodeList nodes = e.getChildNodes();
		for (int i = 0; i < nodes.getLength() && child == null; i++) {
			if (nodes.item(i).getNodeType() == Node.ELEMENT_NODE && ++n == position) {
				child = (Element) nodes.item(i);
			}
		}
		if (child == null) {
			stepFail(cmd, -1, "XML element not found!\r\n" + path + " (" + CUtil.intToText(position) + " of "
					+ CUtil.intToText(CUtil.childElementCount(e)) + ")", "1.3164");
			return;
		}
		form.SetTarget(nameTarget, CUtil.localTagName(child, true), true, true, CMyFormDlg.getVars(cmd));
		form.SetTarget(textTarget, CUtil.elementInnerText(child), true, true, CMyFormDlg.getVars(cmd));
		stepOk(cmd);
	}

	/**
	 * Op 277. Reads the text of an element (its inner XML when it holds elements). Tokens: XML
	 * text, element path, target.
	 */
	void readXmlElement(ScannerState cmd)
	{
		CMyToken t = new CMyToken(CMyFormDlg.getTokenString(cmd), CMyFormDlg.tokenSeparator);
		String xml = stepText(t.GetNextToken(), cmd);
		String path = stepText(t.GetNextToken(), cmd);
		String target = t.GetNextToken();
		Element e = fsXmlFind(cmd, xml, path, "1.3165", "1.3166");
		if (e == null) {
			return;
		}
		form.SetTarget(target, CUtil.elementInnerText(e), true, true, CMyFormDlg.getVars(cmd));
		stepOk(cmd);
	}

	/**
	 * Op 278. Reads the texts of all the elements a path names, as op 274 counts them. Tokens: XML
	 * text, path, target (texts joined with "\r"), count target.
	 */
	void loadXmlElements(ScannerState cmd)
	{
		CMyToken t = new CMyToken(CMyFormDlg.getTokenString(cmd), CMyFormDlg.tokenSeparator);
		String xml = stepText(t.GetNextToken(), cmd);
		String path = stepText(t.GetNextToken(), cmd);
		String target = t.GetNextToken();
		String countTarget = t.GetNextToken();
		List<Element> list = fsXmlList(cmd, xml, path, "1.3167", "1.3168");
		if (list == null) {
			return;
		}
		StringBuilder texts = new StringBuilder();
		for (int i = 0; i < list.size(); i++) {
			if (i > 0) {
				texts.append('\r');
			}
			texts.append(CUtil.elementInnerText(list.get(i)));
		}
		form.SetTarget(target, texts.toString(), true, true, CMyFormDlg.getVars(cmd));
		form.SetTarget(countTarget, CUtil.intToText(list.size()), true, false, CMyFormDlg.getVars(cmd));
		stepOk(cmd);
	}

	// =============================================================================================
	// JSON
	// =============================================================================================

	/**
	 * Op 533. Reads several fields of a JSON object into targets. Tokens: JSON text, path of the
	 * object, then pairs of key and target. A missing key gives an empty value; numbers and
	 * booleans (1/0) are written as numbers, objects and arrays as JSON text.
	 */
	void parseJsonItem(ScannerState cmd)
	{
		CMyToken t = new CMyToken(CMyFormDlg.getTokenString(cmd), CMyFormDlg.tokenSeparator);
		String json = stepText(t.GetNextToken(), cmd);
		String path = stepText(t.GetNextToken(), cmd);
		Object item = fsJsonFind(cmd, json, path, false, "1.3169", "1.3170");
		if (item == null) {
			return;
		}
		if (!(item instanceof JSONObject)) {
			stepFail(cmd, -1, "JSON value is not an object!\r\n" + path, "1.3171");
			return;
		}
		while (t.HasTokens()) {
			String key = stepText(t.GetNextToken(), cmd);
			String target = t.GetNextToken();
			IntHolder type = new IntHolder(0);
			Object value = CUtil.jsonFieldOf(item, key, false);
			String text = value == null ? "" : CUtil.jsonValueText(value, type);
			form.SetTarget(target, text, true, type.value != 2 && type.value != 5, CMyFormDlg.getVars(cmd));
		}
		stepOk(cmd);
	}

	/**
	 * Op 534. Counts the items of a JSON array (or the keys of an object). Tokens: JSON text,
	 * path, count target.
	 */
	void countJsonArray(ScannerState cmd)
	{
		CMyToken t = new CMyToken(CMyFormDlg.getTokenString(cmd), CMyFormDlg.tokenSeparator);
		String json = stepText(t.GetNextToken(), cmd);
		String path = stepText(t.GetNextToken(), cmd);
		String target = t.GetNextToken();
		Object value = fsJsonFind(cmd, json, path, false, "1.3172", "1.3173");
		if (value == null) {
			return;
		}
		int n;
		if (value instanceof JSONArray) {
			n = ((JSONArray) value).length();
		} else if (value instanceof JSONObject) {
			n = ((JSONObject) value).length();
		} else {
			form.SetTarget(target, "0", true, false, CMyFormDlg.getVars(cmd));
			stepFail(cmd, -1, "JSON value is not an array!\r\n" + path, "1.3174");
			return;
		}
		form.SetTarget(target, CUtil.intToText(n), true, false, CMyFormDlg.getVars(cmd));
		stepOk(cmd);
	}

	/**
	 * Op 535. Reads one JSON value. Tokens: JSON text, path, target, type target (1 text,
	 * 2 number, 3 object, 4 array, 5 boolean, 6 null), search (1 = the path's first key is also
	 * looked for inside nested objects).
	 */
	void loadJsonValue(ScannerState cmd)
	{
		CMyToken t = new CMyToken(CMyFormDlg.getTokenString(cmd), CMyFormDlg.tokenSeparator);
		String json = stepText(t.GetNextToken(), cmd);
		String path = stepText(t.GetNextToken(), cmd);
		String target = t.GetNextToken();
		String typeTarget = t.GetNextToken();
		boolean deep = stepNumber(t.GetNextToken(), cmd) == 1;
		Object value = fsJsonFind(cmd, json, path, deep, "1.3175", "1.3176");
		if (value == null) {
			form.SetTarget(target, "", true, true, CMyFormDlg.getVars(cmd));
			form.SetTarget(typeTarget, "0", true, false, CMyFormDlg.getVars(cmd));
			return;
		}
		IntHolder type = new IntHolder(0);
		String text = CUtil.jsonValueText(value, type);
		form.SetTarget(target, text, true, type.value != 2 && type.value != 5, CMyFormDlg.getVars(cmd));
		form.SetTarget(typeTarget, CUtil.intToText(type.value), true, false, CMyFormDlg.getVars(cmd));
		stepOk(cmd);
	}

	/**
	 * Op 536. Lists the keys of a JSON object. Tokens: JSON text, path, target (keys joined with
	 * "\r"), count target.
	 */
	void setJsonKeys(ScannerState cmd)
	{
		CMyToken t = new CMyToken(CMyFormDlg.getTokenString(cmd), CMyFormDlg.tokenSeparator);
		String json = stepText(t.GetNextToken(), cmd);
		String path = stepText(t.GetNextToken(), cmd);
		String target = t.GetNextToken();
		String countTarget = t.GetNextToken();
		Object value = fsJsonFind(cmd, json, path, false, "1.3177", "1.3178");
		if (value == null) {
			return;
		}
		if (!(value instanceof JSONObject)) {
			stepFail(cmd, -1, "JSON value is not an object!\r\n" + path, "1.3179");
			return;
		}
		StringBuilder keys = new StringBuilder();
		int n = 0;
		for (Iterator<String> it = ((JSONObject) value).keys(); it.hasNext(); ) {
			if (n++ > 0) {
				keys.append('\r');
			}
			keys.append(it.next());
		}
		form.SetTarget(target, keys.toString(), true, true, CMyFormDlg.getVars(cmd));
		form.SetTarget(countTarget, CUtil.intToText(n), true, false, CMyFormDlg.getVars(cmd));
		stepOk(cmd);
	}

	// =============================================================================================
	// Text conversions
	// =============================================================================================

	/**
	 * Op 133. Decodes a text. Tokens: text, format, target. Formats: 1 hexadecimal (two digits a
	 * character), 2 Base64 of UTF-8, 3 UTF-8 bytes held one a character, 4 UTF-7, 5 "<n>" character
	 * tags, 6 URL encoding, 7 JSON string escapes, 8 XML entities, 9 binary digits to hexadecimal.
	 */
	void setDecodedValue(ScannerState cmd)
	{
		fsConvertStep(cmd, false, "1.3180", "1.3181");
	}

	/**
	 * Op 333. Encodes a text, the reverse of op 133. Tokens: text, format, target. Formats: 1
	 * hexadecimal, 2 Base64 of UTF-8, 3 UTF-8 bytes one a character, 4 UTF-7, 5 control
	 * characters, '<' and '"' as "<n>" tags, 6 URL encoding, 7 JSON string escapes, 8 XML
	 * entities, 9 hexadecimal to binary digits.
	 */
	void convertAndSetTarget(ScannerState cmd)
	{
		fsConvertStep(cmd, true, "1.3182", "1.3183");
	}

	/**
	 * Op 404. Transforms the values of targets in place. Tokens: operation, then the targets.
	 * Operations: 1 upper case, 2 lower case, 3 trim both ends, 4 trim the start, 5 trim the end,
	 * 6 normalise a number (written as a number).
	 */
	void transformAndSetTargets(ScannerState cmd)
	{
		CMyToken t = new CMyToken(CMyFormDlg.getTokenString(cmd), CMyFormDlg.tokenSeparator);
		int op = stepNumber(t.GetNextToken(), cmd);
		if (op < 1 || op > 6) {
			stepFail(cmd, -917, "Operation not supported!\r\nOperation: " + CUtil.intToText(op), "1.3184");
			return;
		}
		while (t.HasTokens()) {
			String target = t.GetNextToken();
			if (target.equals("")) {
				continue;
			}
			String value = stepText(target, cmd);
			switch (op) {
			case 1:
				value = value.toUpperCase();
				break;
			case 2:
				value = value.toLowerCase();
				break;
			case 3:
				value = CUtil.trimBoth(value);
				break;
			case 4:
				value = CUtil.trimLeading(value);
				break;
			case 5:
				value = CUtil.trimTrailing(value);
				break;
			default:
				value = CUtil.formatNumberText(value);
				break;
			}
			form.SetTarget(target, value, true, op != 6, CMyFormDlg.getVars(cmd));
		}
		stepOk(cmd);
	}

	/**
	 * Op 408. Builds a text from a template. Tokens: target, template, then the values; "{n}" in
	 * the template is replaced by the n-th value (1-based). Other braces are kept.
	 */
	void buildFormattedText(ScannerState cmd)
	{
		CMyToken t = new CMyToken(CMyFormDlg.getTokenString(cmd), CMyFormDlg.tokenSeparator);
		String target = t.GetNextToken();
		String template = stepText(t.GetNextToken(), cmd);
		List<String> values = new ArrayList<String>();
		while (t.HasTokens()) {
			values.add(stepText(t.GetNextToken(), cmd));
		}
		StringBuilder out = new StringBuilder();
		int i = 0;
		while (i < template.length()) {
			char c = template.charAt(i);
			int close = c == '{' ? template.indexOf('}', i + 1) : -1;
			if (close > i + 1) {
				String digits = template.substring(i + 1, close);
				if (CUtil.isAllDigits(digits, digits.length()) && digits.length() < 9) {
					int n = Integer.parseInt(digits);
					if (n >= 1 && n <= values.size()) {
						out.append(values.get(n - 1));
						i = close + 1;
						continue;
					}
				}
			}
			out.append(c);
			i++;
		}
		form.SetTarget(target, out.toString(), true, true, CMyFormDlg.getVars(cmd));
		stepOk(cmd);
	}

	/**
	 * Op 434. Splits a delimited text into targets. Tokens: text, separator (empty = "\r"), then
	 * the targets, which get the fields in order (missing fields give empty texts).
	 */
	void parseTargets(ScannerState cmd)
	{
		CMyToken t = new CMyToken(CMyFormDlg.getTokenString(cmd), CMyFormDlg.tokenSeparator);
		String text = stepText(t.GetNextToken(), cmd);
		String separator = stepText(t.GetNextToken(), cmd);
		if (separator.equals("")) {
			separator = "\r";
		}
		int i = 0;
		while (t.HasTokens()) {
			String target = t.GetNextToken();
			form.SetTarget(target, CUtil.splitStringField(text, i, separator), true, true, CMyFormDlg.getVars(cmd));
			i++;
		}
		stepOk(cmd);
	}

	// =============================================================================================
	// Helpers
	// =============================================================================================

	/** A step parameter computed as text (every step group reads its parameters with these). */
	private String stepText(String token, ScannerState cmd)
	{
		return form.CalculaExpressaoStr(token, CMyFormDlg.getVars(cmd));
	}

	/** A step parameter computed as a whole number. */
	private int stepNumber(String token, ScannerState cmd)
	{
		return CUtil.StringToInt(form.CalculaExpressaoNum(token, CMyFormDlg.getVars(cmd)));
	}

	private String fsPath(String token, ScannerState cmd)
	{
		return CUtil.normalizePath(stepText(token, cmd));
	}

	/** Reports the step's error: code, message and location, with the step's own code. */
	private static void stepFail(ScannerState cmd, int code, String message, String location)
	{
		CDadosCarregados.setCodeEntry(CMyFormDlg.getErrorState(cmd), code, message, location, cmd.offset);
	}

	/** Clears the step's error state. */
	private static void stepOk(ScannerState cmd)
	{
		CDadosCarregados.clearCodeEntry(CMyFormDlg.getErrorState(cmd));
	}

	/** The files of ops 99..104 by slot (file id - 1) and their paths; apart from the printer slots. */
	static final RandomAccessFile[] fsFiles = new RandomAccessFile[CDadosCarregados.K_MAX_PRN_CMDS];
	static final String[] fsNames = new String[CDadosCarregados.K_MAX_PRN_CMDS];

	/** The slot (0..9) of a file id token (1..10); reports -6 at location and gives -1 if invalid. */
	private int fsSlot(String token, ScannerState cmd, String location)
	{
		int id = stepNumber(token, cmd);
		if (id < 1 || id > fsFiles.length) {
			stepFail(cmd, -6, "Invalid file ID!\r\nID: " + CUtil.intToText(id), location);
			return -1;
		}
		return id - 1;
	}

	/** Closes the file of a slot, if any, and frees the slot; false when closing failed. */
	private static boolean fsCloseSlot(int slot)
	{
		RandomAccessFile f = fsFiles[slot];
		fsFiles[slot] = null;
		fsNames[slot] = "";
		if (f == null) {
			return true;
		}
		try {
			f.close();
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	private static void fsCloseZip(ZipFile zip)
	{
		if (zip != null) {
			try {
				zip.close();
			} catch (IOException ignored) {
			}
		}
	}

	/**
	 * Reads one line (up to LF, which is consumed; a CR before it is dropped) from the current
	 * position. wide = UTF-16LE. Returns null at the end of the file.
	 */
	private static byte[] fsReadLine(RandomAccessFile f, boolean wide) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[1024];
		int step = wide ? 2 : 1;
		boolean any = false;
		boolean ended = false;
		while (!ended) {
			long pos = f.getFilePointer();
			int n = f.read(buf);
			if (n <= 0) {
				break;
			}
			any = true;
			int i = 0;
			while (i + step <= n) {
				if (buf[i] == '\n' && (!wide || buf[i + 1] == 0)) {
					ended = true;
					break;
				}
				i += step;
			}
			out.write(buf, 0, i);
			if (ended) {
				f.seek(pos + i + step);
			} else if (i < n) {
				// an odd last byte of a UTF-16 file: keep it for the next read, or drop it at the end
				f.seek(i == 0 ? pos + n : pos + i);
			}
		}
		if (!any) {
			return null;
		}
		byte[] line = out.toByteArray();
		int len = line.length;
		if (wide && len >= 2 && line[len - 2] == '\r' && line[len - 1] == 0) {
			len -= 2;
		} else if (!wide && len >= 1 && line[len - 1] == '\r') {
			len--;
		}
		return len == line.length ? line : Arrays.copyOf(line, len);
	}

	private static boolean fsEncodingSupported(int encoding)
	{
		return encoding >= 0 && encoding <= 2 || encoding == 3 && Charset.isSupported("UTF-7");
	}

	/** Text of len bytes in an encoding (see the class comment); a UTF-8 byte order mark is dropped. */
	private static String fsDecode(byte[] bytes, int len, int encoding)
	{
		switch (encoding) {
		case 1:
			return CUtil.bytesToLatin1String(bytes, len);
		case 2:
			return CUtil.utf16LeText(bytes, 0, len & ~1);
		case 3:
			return CUtil.decodeUtf7Prefix(bytes, len);
		default:
			return CUtil.utf8TextWithBom(bytes, len);
		}
	}

	/** Bytes of a text in an encoding (see the class comment); null when it is not supported. */
	private static byte[] fsEncode(String text, int encoding)
	{
		switch (encoding) {
		case 1:
			return CUtil.toIso88591Bytes(text);
		case 2:
			return CUtil.toUtf16LeBytes(text);
		case 3:
			return fsEncodingSupported(3) ? CUtil.toUtf7Bytes(text) : null;
		case 0:
			return CUtil.toUtf8Bytes(text);
		default:
			return null;
		}
	}

	private static boolean fsIsWildcard(String path)
	{
		String name = new File(path).getName();
		return name.indexOf('*') >= 0 || name.indexOf('?') >= 0;
	}

	/**
	 * The entries a path names: with wildcards in its last part, the matching entries of its
	 * folder (sorted without regard to case); for a folder, its entries; otherwise the path itself
	 * when it exists.
	 */
	private static List<File> fsMatching(String path)
	{
		List<File> result = new ArrayList<File>();
		File f = new File(path);
		File dir;
		String mask;
		if (fsIsWildcard(path)) {
			dir = f.getParentFile() == null ? new File(".") : f.getParentFile();
			mask = f.getName();
		} else if (f.isDirectory()) {
			dir = f;
			mask = "";
		} else {
			if (!path.equals("") && f.exists()) {
				result.add(f);
			}
			return result;
		}
		File[] entries = dir.listFiles();
		if (entries == null) {
			return result;
		}
		for (File e : entries) {
			if (fsMatchesMask(e.getName(), mask)) {
				result.add(e);
			}
		}
		Collections.sort(result, new Comparator<File>()
		{
			@Override
			public int compare(File a, File b)
			{
				return a.getName().compareToIgnoreCase(b.getName());
			}
		});
		return result;
	}

	/** Collects the full paths of the files under dir whose names match mask. */
	private static void fsSearch(File dir, String mask, boolean deep, List<String> found, int depth)
	{
		File[] entries = dir.listFiles();
		if (entries == null) {
			return;
		}
		Arrays.sort(entries, new Comparator<File>()
		{
			@Override
			public int compare(File a, File b)
			{
				return a.getName().compareToIgnoreCase(b.getName());
			}
		});
		for (File e : entries) {
			if (e.isFile() && fsMatchesMask(e.getName(), mask)) {
				found.add(e.getPath());
			}
		}
		if (deep && depth < 64) {
			for (File e : entries) {
				if (e.isDirectory()) {
					fsSearch(e, mask, true, found, depth + 1);
				}
			}
		}
	}

	/** Wildcard match ('*' any run, '?' one character) without regard to case; "" and "*.*" match all. */
	static boolean fsMatchesMask(String name, String mask)
	{
		if (mask.equals("") || mask.equals("*") || mask.equals("*.*")) {
			return true;
		}
		return fsGlob(name.toLowerCase(Locale.ROOT), 0, mask.toLowerCase(Locale.ROOT), 0);
	}

	private static boolean fsGlob(String s, int i, String m, int j)
	{
		while (j < m.length()) {
			char c = m.charAt(j);
			if (c == '*') {
				while (j < m.length() && m.charAt(j) == '*') {
					j++;
				}
				if (j == m.length()) {
					return true;
				}
				for (int k = i; k <= s.length(); k++) {
					if (fsGlob(s, k, m, j)) {
						return true;
					}
				}
				return false;
			}
			if (i >= s.length() || (c != '?' && c != s.charAt(i))) {
				return false;
			}
			i++;
			j++;
		}
		return i == s.length();
	}

	/** Parses an XML text (wrapped in a root of its own) and reports a parse error at location. */
	private Element fsXmlRoot(ScannerState cmd, String xml, String location)
	{
		StringHolder err = new StringHolder("");
		Document doc = CUtil.parseXmlDocument(CUtil.wrapXmlRoot(xml), err);
		if (doc == null) {
			stepFail(cmd, -1, err.value, location);
			return null;
		}
		return doc.getDocumentElement();
	}

	/** The segment name of an XML path segment "name[n]". */
	private static String fsSegmentName(String segment)
	{
		int b = segment.indexOf('[');
		return (b < 0 ? segment : segment.substring(0, b)).trim();
	}

	/** The 1-based index of an XML or JSON path segment "name[n]" (1 without brackets, 0 if invalid). */
	private static int fsSegmentIndex(String segment)
	{
		int b = segment.indexOf('[');
		if (b < 0) {
			return 1;
		}
		int e = segment.indexOf(']', b);
		return e < 0 ? 0 : CUtil.StringToInt(segment.substring(b + 1, e).trim());
	}

	private static List<String> fsSegments(String path)
	{
		List<String> result = new ArrayList<String>();
		for (String s : CUtil.normalizePath(path).split("/")) {
			if (!s.trim().equals("")) {
				result.add(s.trim());
			}
		}
		return result;
	}

	/** The n-th (1-based) child element of parent named name ("*" = any); deep searches below too. */
	private static Element fsXmlChild(Element parent, String name, int n, boolean deep)
	{
		if (n < 1) {
			return null;
		}
		if (!name.equals("*")) {
			return CUtil.findChildElement(parent, n - 1, name, true, deep);
		}
		NodeList nodes = parent.getChildNodes();
		int k = 0;
		for (int i = 0; i < nodes.getLength(); i++) {
			if (nodes.item(i).getNodeType() == Node.ELEMENT_NODE && ++k == n) {
				return (Element) nodes.item(i);
			}
		}
		return null;
	}

	/** Follows segments from root; null when an element is missing. */
	private static Element fsXmlFollow(Element root, List<String> segments)
	{
		Element e = root;
		for (int i = 0; i < segments.size() && e != null; i++) {
			String s = segments.get(i);
			e = fsXmlChild(e, fsSegmentName(s), fsSegmentIndex(s), i == 0);
		}
		return e;
	}

	/** The element an XML path names; reports a parse error or a missing element and gives null. */
	private Element fsXmlFind(ScannerState cmd, String xml, String path, String parseLocation, String missingLocation)
	{
		Element root = fsXmlRoot(cmd, xml, parseLocation);
		if (root == null) {
			return null;
		}
		List<String> segments = fsSegments(path);
		Element e = segments.isEmpty() ? CUtil.firstChildElement(root) : fsXmlFollow(root, segments);
		if (e == null) {
			stepFail(cmd, -1, "XML element not found!\r\n" + path, missingLocation);
		}
		return e;
	}

	/**
	 * The children named as the path's last segment of the element the other segments name (the
	 * document's top when there is one segment); reports errors and gives null.
	 */
	private List<Element> fsXmlList(ScannerState cmd, String xml, String path, String parseLocation, String missingLocation)
	{
		Element root = fsXmlRoot(cmd, xml, parseLocation);
		if (root == null) {
			return null;
		}
		List<String> segments = fsSegments(path);
		if (segments.isEmpty()) {
			stepFail(cmd, -1, "XML element not found!\r\n" + path, missingLocation);
			return null;
		}
		String name = fsSegmentName(segments.get(segments.size() - 1));
		Element parent = fsXmlFollow(root, segments.subList(0, segments.size() - 1));
		if (parent == null) {
			stepFail(cmd, -1, "XML element not found!\r\n" + path, missingLocation);
			return null;
		}
		List<Element> result = new ArrayList<Element>();
		if (name.equals("*")) {
			NodeList nodes = parent.getChildNodes();
			for (int i = 0; i < nodes.getLength(); i++) {
				if (nodes.item(i).getNodeType() == Node.ELEMENT_NODE) {
					result.add((Element) nodes.item(i));
				}
			}
			return result;
		}
		IntHolder start = new IntHolder(0);
		IntHolder matches = new IntHolder(0);
		for (;;) {
			Element e = CUtil.findChildElementCounted(parent, result.size(), name, true, false, start, matches);
			if (e == null) {
				break;
			}
			result.add(e);
		}
		return result;
	}

	/**
	 * The value a JSON path names (JSONObject, JSONArray or a plain value, JSONObject.NULL for
	 * null); reports a parse error or a missing value and gives null.
	 */
	private Object fsJsonFind(ScannerState cmd, String json, String path, boolean deep, String parseLocation,
			String missingLocation)
	{
		Object node;
		try {
			node = new JSONTokener(json).nextValue();
		} catch (Exception e) {
			stepFail(cmd, -1, "Error parsing JSON!\r\n" + CUtil.exceptionMessage(e), parseLocation);
			return null;
		}
		List<String> segments = new ArrayList<String>();
		for (String s : path.split("/")) {
			if (!s.trim().equals("")) {
				segments.add(s.trim());
			}
		}
		for (int i = 0; i < segments.size() && node != null; i++) {
			String s = segments.get(i);
			String key = fsSegmentName(s);
			if (!key.equals("")) {
				node = CUtil.jsonFieldOf(node, key, deep && i == 0);
			}
			if (node != null && s.indexOf('[') >= 0) {
				int n = fsSegmentIndex(s);
				node = (node instanceof JSONArray && n >= 1) ? ((JSONArray) node).opt(n - 1) : null;
			}
		}
		if (node == null) {
			stepFail(cmd, -1, "JSON value not found!\r\n" + path, missingLocation);
		}
		return node;
	}

	/** Ops 133 and 333: tokens text, format, target. */
	private void fsConvertStep(ScannerState cmd, boolean encode, String unsupportedLocation, String errorLocation)
	{
		CMyToken t = new CMyToken(CMyFormDlg.getTokenString(cmd), CMyFormDlg.tokenSeparator);
		String text = stepText(t.GetNextToken(), cmd);
		int format = stepNumber(t.GetNextToken(), cmd);
		String target = t.GetNextToken();
		String result;
		try {
			result = fsConvert(text, format, encode);
		} catch (UnsupportedOperationException e) {
			stepFail(cmd, -917, "Format not supported!\r\nFormat: " + CUtil.intToText(format), unsupportedLocation);
			return;
		} catch (Exception e) {
			stepFail(cmd, -1, "Error converting text!\r\n" + CUtil.exceptionMessage(e), errorLocation);
			return;
		}
		form.SetTarget(target, result, true, true, CMyFormDlg.getVars(cmd));
		stepOk(cmd);
	}

	/** The conversions of ops 133 (decode) and 333 (encode). */
	static String fsConvert(String s, int format, boolean encode) throws Exception
	{
		switch (format) {
		case 1:
			if (encode) {
				return CUtil.toHexChars(s);
			}
			if (!s.matches("[0-9A-Fa-f]*")) {
				throw new IllegalArgumentException("Invalid hexadecimal text!");
			}
			return CUtil.hexToText(s, false);
		case 2:
			return encode ? Base64.encodeToString(CUtil.toUtf8Bytes(s), Base64.NO_WRAP)
					: CUtil.utf8Text(Base64.decode(s, Base64.DEFAULT));
		case 3:
			return encode ? CUtil.encodeUtf8(s) : CUtil.utf8TextOf(s);
		case 4:
			if (!Charset.isSupported("UTF-7")) {
				throw new UnsupportedOperationException();
			}
			return encode ? CUtil.encodeUtf7(s) : CUtil.decodeUtf7Text(s);
		case 5:
			return encode ? CUtil.escapeText(s, false) : CUtil.unescapeTags(s);
		case 6:
			return encode ? URLEncoder.encode(s, "UTF-8") : URLDecoder.decode(s, "UTF-8");
		case 7:
			return encode ? CUtil.jsonEscapeText(s) : CUtil.unquoteJsonString(s);
		case 8:
			if (encode) {
				return CUtil.escapeXml(s);
			}
			return CUtil.decodeNumericEntities(s).replace("&lt;", "<").replace("&gt;", ">")
					.replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&");
		case 9:
			if (encode) {
				if (!s.matches("[0-9A-Fa-f]+")) {
					throw new IllegalArgumentException("Invalid hexadecimal text!");
				}
				return CUtil.hexToBinaryText(s);
			}
			if (!s.matches("[01]+")) {
				throw new IllegalArgumentException("Invalid binary text!");
			}
			return CUtil.binaryToHex(s);
		default:
			throw new UnsupportedOperationException();
		}
	}

	// Form, plane, control, dialog and timer steps


	/**
	 * The progress dialog of ops 254/187/255. One at a time for the whole program: a job shows
	 * it and any later job (each job has its own engine) updates or closes it.
	 */
	static volatile ProgressDialog2 uiProgressDialog = null;

	/** The timers of op 60 that are running, by form and timer id. */
	static final Map<String, Runnable> uiTimers = new HashMap<String, Runnable>();

	// ---------------------------------------------------------------------------------------
	// Helpers
	// ---------------------------------------------------------------------------------------

	/** The script variables of a step; SelectionPopup reads its result holder through this. */
	TempVars getVars(ScannerState cmd)
	{
		return CMyFormDlg.getVars(cmd);
	}

	private static CMyToken uiTokens(ScannerState cmd)
	{
		return new CMyToken(CMyFormDlg.getTokenString(cmd), CMyFormDlg.tokenSeparator);
	}

	/** The work of a step that stepOnUiThread runs on the UI thread. */
	private interface StepWork
	{
		void run() throws Exception;
	}

	/**
	 * Runs a step's work on the UI thread and waits for it. When the work throws, the step reports
	 * code with message followed by the exception's text, at location, and false is returned.
	 */
	private boolean stepOnUiThread(ScannerState cmd, int code, String message, String location, final StepWork work)
	{
		final StringBuilder error = new StringBuilder();
		CUtil.runOnUiThread(true, handler, new UiAction()
		{
			@Override
			public void run()
			{
				try {
					work.run();
				} catch (Exception e) {
					error.append(CUtil.exceptionMessage(e));
				}
			}
		});
		if (error.length() > 0) {
			stepFail(cmd, code, message + error, location);
			return false;
		}
		return true;
	}

	private static boolean uiOnUiThread()
	{
		return CDadosCarregados.uiThreadId == android.os.Process.myTid();
	}

	/** Control id of a CTRL(n) token, or -1 when the token is no CTRL(n). */
	private static int uiControlId(String token)
	{
		if (!CUtil.leftText(token.trim(), 5).equalsIgnoreCase("CTRL("))
			return -1;
		return CUtil.StringToInt(CUtil.extractBetween("CTRL(", token.trim(), ")"));
	}

	/** Plane number of a token, also written PLANE(expr); an empty token is the current plane. */
	private int uiPlane(String token, ScannerState cmd)
	{
		if (token.trim().equals(""))
			return form.currentIndex;
		if (CUtil.leftText(token.trim(), 6).equalsIgnoreCase("PLANE("))
			return stepNumber(CUtil.extractBetween("PLANE(", token.trim(), ")"), cmd);
		return stepNumber(token, cmd);
	}

	/** Waits on a worker thread until flag is set or the form closes. */
	private void uiWaitFor(AtomicBoolean flag)
	{
		if (uiOnUiThread())
			return;
		while (!flag.get() && !form.finishing) {
			CUtil.sleepMillis(100);
		}
	}

	/** The planes that hold controls of the form, with plane 0 (the main plane), in order. */
	private List<Integer> uiPlanesInUse()
	{
		TreeSet<Integer> planes = new TreeSet<Integer>();
		planes.add(0);
		PageControlSet set = form.controls;
		if (set != null && set.controls != null) {
			for (int i = 0; i < set.controlCount; i++) {
				planes.add(set.controls[i].index);
			}
		}
		return new ArrayList<Integer>(planes);
	}

	/**
	 * Makes a plane the current one: the controls of the old plane are hidden, the enabled ones of
	 * the new plane shown (plane 0 stays shown).
	 */
	private void uiGoToPlane(int plane)
	{
		int old = form.currentIndex;
		if (plane == old)
			return;
		if (old != 0)
			form.resetTaggedControls(old);
		form.currentIndex = plane;
		if (plane != 0)
			form.refreshItemsMatching(plane);
	}

	/** Closes the form with a result, on the UI thread. */
	private void uiFinish(final int resultCode, final Intent result, final boolean close)
	{
		CUtil.runOnUiThread(true, handler, new UiAction()
		{
			@Override
			public void run()
			{
				form.setResult(resultCode, result);
				if (close) {
					form.finishing = true;
					form.cancelDelayedRefresh();
					form.finish();
				}
			}
		});
	}

	// ---------------------------------------------------------------------------------------
	// B. Forms, planes, controls and dialogs
	// ---------------------------------------------------------------------------------------

	/**
	 * Op 5, blocking. Shows a message with an OK button and waits until it is closed. Tokens:
	 * message, title.
	 */
	void showMessageBox(ScannerState cmd)
	{
		CMyToken t = uiTokens(cmd);
		final String message = stepText(t.GetNextToken(), cmd);
		final String title = stepText(t.GetNextToken(), cmd);
		final AtomicBoolean closed = new AtomicBoolean(false);
		if (!stepOnUiThread(cmd, -1, "Error showing the message!\r\n", "1.3400", new StepWork()
		{
			@Override
			public void run() throws Exception
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(form, CDadosCarregados.dialogTheme);
				builder.setTitle(title);
				builder.setMessage(message);
				builder.setPositiveButton(CDadosCarregados.labelOk, null);
				builder.setCancelable(false);
				AlertDialog dialog = builder.create();
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
				{
					@Override
					public void onDismiss(DialogInterface d)
					{
						closed.set(true);
					}
				});
				dialog.show();
			}
		})) {
			return;
		}
		uiWaitFor(closed);
		stepOk(cmd);
	}

	/**
	 * Op 21. Moves the focus: token CTRL(n) focuses that control, 1 the next control in the focus
	 * order, 2 the previous one (CMyFormDlg.moveFocus).
	 */
	void runFormAction(ScannerState cmd)
	{
		CMyToken t = uiTokens(cmd);
		String target = t.GetNextToken();
		int id = uiControlId(target);
		if (id >= 0) {
			if (form.controls == null || form.controls.findControl(id) == null) {
				stepFail(cmd, -310, "Control not found!\r\n" + target, "1.3401");
				return;
			}
			form.moveFocus(0, id);
			stepOk(cmd);
			return;
		}
		int direction = stepNumber(target, cmd);
		if (direction != 1 && direction != 2) {
			stepFail(cmd, -6, "Invalid focus target!\r\n" + target, "1.3402");
			return;
		}
		form.moveFocus(direction, 0);
		stepOk(cmd);
	}

	/**
	 * Op 23. Closes the form (close false: only sets its result) and returns values to the form
	 * that opened it: each token is a value expression; the values go in the result's
	 * RESULT_VALUES, their kinds in RESULT_IS_STRING, their number in RESULT_COUNT. The result
	 * code is RESULT_OK.
	 */
	void finishWithResults(boolean close, ScannerState cmd)
	{
		CMyToken t = uiTokens(cmd);
		List<String> values = new ArrayList<String>();
		while (t.HasTokens()) {
			values.add(stepText(t.GetNextToken(), cmd));
		}
		String[] texts = values.toArray(new String[values.size()]);
		boolean[] isString = new boolean[texts.length];
		for (int i = 0; i < texts.length; i++) {
			isString[i] = isText(texts[i]);
		}
		Intent result = new Intent();
		result.putExtra("RESULT_COUNT", texts.length);
		result.putExtra("RESULT_VALUES", texts);
		result.putExtra("RESULT_IS_STRING", isString);
		stepOk(cmd);
		uiFinish(Activity.RESULT_OK, result, close);
	}

	/**
	 * Op 24. Moves, resizes and relabels a control. Tokens: CTRL(n), x, y, width, height (design
	 * units), text; an empty token keeps that setting.
	 */
	void applyControlSettings(ScannerState cmd)
	{
		CMyToken t = uiTokens(cmd);
		String target = t.GetNextToken();
		final String[] tokens = new String[5];
		for (int i = 0; i < tokens.length; i++) {
			tokens[i] = t.GetNextToken();
		}
		final int[] values = new int[4];
		for (int i = 0; i < 4; i++) {
			values[i] = tokens[i].equals("") ? 0 : stepNumber(tokens[i], cmd);
		}
		final String text = tokens[4].equals("") ? null : stepText(tokens[4], cmd);
		int id = uiControlId(target);
		final FormControl control = (id < 0 || form.controls == null) ? null : form.controls.findControl(id);
		if (control == null) {
			stepFail(cmd, -310, "Control not found!\r\n" + target, "1.3403");
			return;
		}
		if (stepOnUiThread(cmd, -1, "Error changing the control!\r\n", "1.3404", new StepWork()
		{
			@Override
			public void run() throws Exception
			{
				View view = control.getView();
				ViewBounds bounds = (control.views == null) ? null : control.views[form.axisIndex];
				for (int i = 0; i < 4; i++) {
					if (tokens[i].equals(""))
						continue;
					if (view != null)
						form.applyViewLayout(view, 7 + i, values[i], false, 0);
					if (bounds != null) {
						if (i == 0)
							bounds.setX(values[i]);
						else if (i == 1)
							bounds.setY(values[i]);
						else if (i == 2)
							bounds.setWidth(values[i]);
						else
							bounds.setHeight(values[i]);
					}
				}
				if (text != null)
					control.setCaption(text);
			}
		})) {
			stepOk(cmd);
		}
	}

	/** Op 26. Goes to the first plane (plane 0, the main plane). */
	void dispatchPending(int stepCode)
	{
		uiGoToPlane(uiPlanesInUse().get(0));
	}

	/** Op 27. Goes to the last plane that holds controls. */
	void applyPendingSelection(int stepCode)
	{
		List<Integer> planes = uiPlanesInUse();
		uiGoToPlane(planes.get(planes.size() - 1));
	}

	/** Op 28. Goes to the next plane that holds controls; on the last one nothing changes. */
	void goNextPage(int stepCode)
	{
		for (int plane : uiPlanesInUse()) {
			if (plane > form.currentIndex) {
				uiGoToPlane(plane);
				return;
			}
		}
	}

	/** Op 29. Goes to the previous plane that holds controls; on plane 0 nothing changes. */
	void moveToPreviousRow(int stepCode)
	{
		List<Integer> planes = uiPlanesInUse();
		for (int i = planes.size() - 1; i >= 0; i--) {
			if (planes.get(i) < form.currentIndex) {
				uiGoToPlane(planes.get(i));
				return;
			}
		}
	}

	/** Op 30. Goes to a plane. Token: the plane (0..99, also PLANE(n)). */
	void setPlaneIndex(ScannerState cmd)
	{
		CMyToken t = uiTokens(cmd);
		String token = t.GetNextToken();
		int plane = uiPlane(token, cmd);
		if (plane < 0 || plane > 99) {
			stepFail(cmd, -6, "Invalid plane!\r\n" + plane, "1.3405");
			return;
		}
		uiGoToPlane(plane);
		stepOk(cmd);
	}

	/**
	 * Ops 33, 46, 371. Sets a property of controls or of the form: CMyFormDlg.applyCommand (tokens:
	 * targets, property code, value, plane, row), with flags the control that runs the script
	 * (for CURRENTCTRL).
	 */
	void setControlValue(ScannerState cmd, int flags)
	{
		form.applyCommand(cmd, flags);
		stepOk(cmd);
	}

	/**
	 * Op 35, blocking. Shows a list to choose from and writes the choice (item number from 1, 0
	 * when cancelled) to the target and to the script's popup holder. Tokens: target, then the
	 * items, one per token; a single item token is split at line breaks or row separators.
	 */
	void showChoiceDialog(ScannerState cmd)
	{
		CMyToken t = uiTokens(cmd);
		String target = t.GetNextToken();
		List<String> items = new ArrayList<String>();
		while (t.HasTokens()) {
			items.add(stepText(t.GetNextToken(), cmd));
		}
		if (items.size() == 1) {
			String[] parts = items.get(0).split(CMyFormDlg.rowSep + "|\r\n|\r|\n", -1);
			items.clear();
			for (String part : parts) {
				items.add(part);
			}
		}
		if (items.isEmpty() || (items.size() == 1 && items.get(0).equals(""))) {
			stepFail(cmd, -6, "No items to choose from!", "1.3406");
			return;
		}
		TempVars vars = CMyFormDlg.getVars(cmd);
		if (vars == null) {
			stepFail(cmd, -1, "The step has no variables!", "1.3407");
			return;
		}
		if (vars.popup == null)
			vars.popup = new IntHolder(0);
		final IntHolder choice = vars.popup;
		choice.value = -1;
		try {
			CUtil.runOnUiThread(true, handler, new SelectionPopup(this, items.toArray(new CharSequence[items.size()]), cmd));
		} catch (Exception e) {
			stepFail(cmd, -1, "Error showing the list!\r\n" + CUtil.exceptionMessage(e), "1.3408");
			return;
		}
		if (uiOnUiThread()) {
			stepOk(cmd);
			return;
		}
		while (choice.value < 0 && !form.finishing) {
			CUtil.sleepMillis(100);
		}
		if (choice.value < 0)
			choice.value = 0;
		form.SetTarget(target, CUtil.intToText(choice.value), true, false, vars);
		stepOk(cmd);
	}

	/** Op 42. Hides the controls of a plane other than 0. Token: the plane (empty: the current one). */
	void setPlane(ScannerState cmd)
	{
		CMyToken t = uiTokens(cmd);
		int plane = uiPlane(t.GetNextToken(), cmd);
		if (plane < 1 || plane > 99) {
			stepFail(cmd, -6, "Invalid plane!\r\n" + plane, "1.3409");
			return;
		}
		form.resetTaggedControls(plane);
		stepOk(cmd);
	}

	/** Op 43. Shows the enabled controls of a plane other than 0. Token: the plane (empty: the current one). */
	void showPlane(ScannerState cmd)
	{
		CMyToken t = uiTokens(cmd);
		int plane = uiPlane(t.GetNextToken(), cmd);
		if (plane < 1 || plane > 99) {
			stepFail(cmd, -6, "Invalid plane!\r\n" + plane, "1.3410");
			return;
		}
		form.refreshItemsMatching(plane);
		stepOk(cmd);
	}

	/**
	 * Op 77, blocking. Runs the form's key actions of a key code (the MFACT rows whose event is
	 * that code, as a key press does) to their end. Token: key code. Returns -1 when those actions
	 * ended the script (closed the form), else 0.
	 */
	int resolveKeyCode(ScannerState cmd, boolean wait)
	{
		CMyToken t = uiTokens(cmd);
		int key = stepNumber(t.GetNextToken(), cmd);
		CDadosCarregados.lastEventId = key;
		boolean any = false;
		for (int i = 0; form.actions != null && i < form.actionCount; i++) {
			any |= form.actionEvents[i] == key;
		}
		if (!any) {
			stepOk(cmd);
			return 0;
		}
		BatchRunner runner = new BatchRunner(this, form, handler, form.actionCount, form.actions, form.actionTypes, -2, key,
				form.actionEvents, null, null);
		stepOk(cmd);
		if (!wait) {
			start(runner, null);
			return 0;
		}
		return runner.run(!uiOnUiThread()) == -1 ? -1 : 0;
	}

	/** Op 127. Sets a control's text. Tokens: CTRL(n), value (PageControlSet.setControlCaption). */
	void assignControlValue(ScannerState cmd)
	{
		CMyToken t = uiTokens(cmd);
		String target = t.GetNextToken();
		final String value = stepText(t.GetNextToken(), cmd);
		final int id = uiControlId(target);
		if (id < 0 || form.controls == null || form.controls.findControl(id) == null) {
			stepFail(cmd, -310, "Control not found!\r\n" + target, "1.3411");
			return;
		}
		CUtil.runOnUiThread(true, handler, new UiAction()
		{
			@Override
			public void run()
			{
				form.controls.setControlCaption(id, value);
			}
		});
		stepOk(cmd);
	}

	/** Op 138. Refreshes every control of the form, reloads their data and lays the form out again. */
	void refreshDisplay(final ScannerState cmd)
	{
		if (form.controls == null)
			return;
		CUtil.runOnUiThread(true, handler, new UiAction()
		{
			@Override
			public void run()
			{
				PageControlSet set = form.controls;
				for (int i = 0; i < set.controlCount; i++) {
					set.controls[i].refresh();
				}
				// The data of combo boxes, lists, radio groups, tables, charts and loopers is read
				// again: applyControl skips the controls already refreshed in this pass.
				for (int i = 0; i < set.type6Count; i++) set.type6Controls[i].refreshed = false;
				for (int i = 0; i < set.type8Count; i++) set.type8Controls[i].refreshed = false;
				for (int i = 0; i < set.type4Count; i++) set.type4Controls[i].refreshed = false;
				for (int i = 0; i < set.type9Count; i++) set.type9Controls[i].refreshed = false;
				for (int i = 0; i < set.type12Count; i++) set.type12Controls[i].refreshed = false;
				for (int i = 0; i < set.type13Count; i++) set.containers[i].refreshed = false;
				form.applyControl(CMyFormDlg.getErrorState(cmd), 1, cmd.offset, set);
				form.applyLayout();
			}
		});
	}

	/**
	 * Op 187. Updates the progress dialog of op 254. Tokens: progress (0..100, negative hides the
	 * bar, empty keeps it), message, title (empty keeps them).
	 */
	void updateProgress(ScannerState cmd)
	{
		CMyToken t = uiTokens(cmd);
		String valueToken = t.GetNextToken();
		final int value = stepNumber(valueToken, cmd);
		final boolean setValue = !valueToken.equals("");
		String messageToken = t.GetNextToken();
		final String message = messageToken.equals("") ? null : stepText(messageToken, cmd);
		String titleToken = t.GetNextToken();
		final String title = titleToken.equals("") ? null : stepText(titleToken, cmd);
		final ProgressDialog2 dialog = uiProgressDialog;
		if (dialog == null) {
			stepFail(cmd, -1, "No progress dialog is shown!", "1.3412");
			return;
		}
		CUtil.runOnUiThread(true, handler, new UiAction()
		{
			@Override
			public void run()
			{
				if (setValue)
					dialog.setProgressValue(value);
				if (message != null)
					dialog.setMessage(message);
				if (title != null)
					dialog.setTitle(title);
			}
		});
		stepOk(cmd);
	}

	/**
	 * Op 222. Sets the user code the program logs in to servers with
	 * (CDadosCarregados.userCode). Token: the code.
	 */
	void setCode(ScannerState cmd)
	{
		CMyToken t = uiTokens(cmd);
		CDadosCarregados.userCode = stepText(t.GetNextToken(), cmd);
		stepOk(cmd);
	}

	/**
	 * Op 223. Writes facts of the form to targets. Tokens (targets, each may be empty): form id,
	 * current plane, form name, title.
	 */
	void setFormTarget(ScannerState cmd)
	{
		CMyToken t = uiTokens(cmd);
		TempVars vars = CMyFormDlg.getVars(cmd);
		form.SetTarget(t.GetNextToken(), CUtil.intToText(form.formId), true, false, vars);
		form.SetTarget(t.GetNextToken(), CUtil.intToText(form.currentIndex), true, false, vars);
		form.SetTarget(t.GetNextToken(), form.formName == null ? "" : form.formName, true, true, vars);
		form.SetTarget(t.GetNextToken(), form.currentCode == null ? "" : form.currentCode, true, true, vars);
		stepOk(cmd);
	}

	/** Op 225. Shows (token 1) or hides (any other value) the soft keyboard. */
	void toggleKeyboard(ScannerState cmd)
	{
		CMyToken t = uiTokens(cmd);
		final boolean show = stepNumber(t.GetNextToken(), cmd) == 1;
		if (stepOnUiThread(cmd, -1, "Error changing the keyboard!\r\n", "1.3413", new StepWork()
		{
			@Override
			public void run() throws Exception
			{
				InputMethodManager imm = (InputMethodManager) form.getSystemService(Context.INPUT_METHOD_SERVICE);
				View view = form.getCurrentFocus();
				if (view == null)
					view = form.getWindow().getDecorView();
				if (show)
					imm.showSoftInput(view, InputMethodManager.SHOW_FORCED);
				else
					imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
				form.keyboardVisible = show;
				CDadosCarregados.keyboardVisible = show;
			}
		})) {
			stepOk(cmd);
		}
	}

	/**
	 * Op 234. Writes the last touch on the form to targets. Tokens (targets): x, y (design units),
	 * action (0 down, 1 up, 2 move, 3 other).
	 */
	void setTargetsFromTouch(ScannerState cmd)
	{
		CMyToken t = uiTokens(cmd);
		MotionEvent event = CDadosCarregados.lastMotionEvent;
		if (event == null) {
			stepFail(cmd, -6, "The form was not touched!", "1.3414");
			return;
		}
		int x, y, action;
		try {
			x = form.scaleByMode(Math.round(event.getX()), 1, form.axisIndex);
			y = form.scaleByMode(Math.round(event.getY()), 2, form.axisIndex);
			switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				action = 0;
				break;
			case MotionEvent.ACTION_UP:
				action = 1;
				break;
			case MotionEvent.ACTION_MOVE:
				action = 2;
				break;
			default:
				action = 3;
				break;
			}
		} catch (Exception e) {
			stepFail(cmd, -1, "Error reading the touch!\r\n" + CUtil.exceptionMessage(e), "1.3415");
			return;
		}
		TempVars vars = CMyFormDlg.getVars(cmd);
		form.SetTarget(t.GetNextToken(), CUtil.intToText(x), true, false, vars);
		form.SetTarget(t.GetNextToken(), CUtil.intToText(y), true, false, vars);
		form.SetTarget(t.GetNextToken(), CUtil.intToText(action), true, false, vars);
		stepOk(cmd);
	}

	/**
	 * Op 253. Closes the forms up to an open form, which goes on: result 10 with the form in
	 * CDadosCarregados.stateText (id) and titleText (sub-project prefix). Tokens: form id,
	 * sub-project prefix (empty: this form's).
	 */
	void returnToCaller(ScannerState cmd)
	{
		CMyToken t = uiTokens(cmd);
		int formId = stepNumber(t.GetNextToken(), cmd);
		String prefixToken = t.GetNextToken();
		String prefix = prefixToken.equals("") ? form.currentText : stepText(prefixToken, cmd);
		if (formId == form.formId && prefix.equals(form.currentText)) {
			stepOk(cmd);
			return;
		}
		CMyFormDlg caller = form.parentForm;
		while (caller != null && !(caller.formId == formId && prefix.equals(caller.currentText))) {
			caller = caller.parentForm;
		}
		if (caller == null) {
			stepFail(cmd, -6, "The form is not open!\r\n" + formId, "1.3416");
			return;
		}
		CDadosCarregados.stateText = CUtil.intToText(formId);
		CDadosCarregados.titleText = prefix;
		Intent result = new Intent();
		result.putExtra("RESULT_COUNT", 0);
		stepOk(cmd);
		uiFinish(10, result, true);
	}

	/**
	 * Op 254. Shows the progress dialog (see 187, 255). Tokens: title, message, progress (0..100;
	 * empty or negative: no bar), cancel (1: the user may close it).
	 */
	void showProgressDialog(ScannerState cmd)
	{
		CMyToken t = uiTokens(cmd);
		final String title = stepText(t.GetNextToken(), cmd);
		final String message = stepText(t.GetNextToken(), cmd);
		String valueToken = t.GetNextToken();
		final int value = valueToken.equals("") ? -1 : stepNumber(valueToken, cmd);
		final boolean cancelable = stepNumber(t.GetNextToken(), cmd) == 1;
		if (stepOnUiThread(cmd, -1, "Error showing the progress dialog!\r\n", "1.3417", new StepWork()
		{
			@Override
			public void run() throws Exception
			{
				ProgressDialog2 old = uiProgressDialog;
				if (old != null && old.isShowing())
					old.dismiss();
				final ProgressDialog2 dialog = new ProgressDialog2(form);
				dialog.setTitle(title);
				dialog.setMessage(message);
				dialog.setProgressValue(value);
				dialog.setCancelable(cancelable);
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
				{
					@Override
					public void onDismiss(DialogInterface d)
					{
						if (uiProgressDialog == dialog)
							uiProgressDialog = null;
					}
				});
				form.progressShowCancel = cancelable;
				uiProgressDialog = dialog;
				dialog.show();
			}
		})) {
			stepOk(cmd);
		}
	}

	/** Op 255. Closes the progress dialog of op 254, if one is shown. */
	void dismissProgress(int stepCode)
	{
		final ProgressDialog2 dialog = uiProgressDialog;
		uiProgressDialog = null;
		if (dialog == null)
			return;
		CUtil.runOnUiThread(true, handler, new UiAction()
		{
			@Override
			public void run()
			{
				try {
					if (dialog.isShowing())
						dialog.dismiss();
				} catch (Exception ignored) {
					// the form of the dialog is gone already
				}
			}
		});
	}

	/** Op 295. Full-screen mode: token 1 hides the status and navigation bars, 0 shows them. */
	void applyViewMode(ScannerState cmd)
	{
		CMyToken t = uiTokens(cmd);
		final boolean full = stepNumber(t.GetNextToken(), cmd) == 1;
		if (stepOnUiThread(cmd, -1, "Error changing the view mode!\r\n", "1.3418", new StepWork()
		{
			@Override
			public void run() throws Exception
			{
				View decor = form.getWindow().getDecorView();
				form.hasSelection = full;
				if (full) {
					form.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
					decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
							| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
							| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
							| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
							| View.SYSTEM_UI_FLAG_FULLSCREEN
							| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
				} else {
					form.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
					decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
				}
			}
		})) {
			stepOk(cmd);
		}
	}

	/**
	 * Op 296. Closes the project (result 5, as op 16) and hands a text back to the program that
	 * started it: extras RESULT_TEXT, and RESULT_COUNT 1 with RESULT_VALUES. Token: the text.
	 */
	void setLastText(ScannerState cmd)
	{
		CMyToken t = uiTokens(cmd);
		String text = stepText(t.GetNextToken(), cmd);
		Intent result = new Intent();
		result.putExtra("RESULT_COUNT", 1);
		result.putExtra("RESULT_VALUES", new String[] { text });
		result.putExtra("RESULT_IS_STRING", new boolean[] { true });
		result.putExtra("RESULT_TEXT", text);
		stepOk(cmd);
		uiFinish(5, result, true);
	}

	/**
	 * Op 304, blocking. Asks a yes/no question and writes 1 (yes) or 0 (no) to the target. Tokens:
	 * message, title, target.
	 */
	void checkCondition(ScannerState cmd)
	{
		CMyToken t = uiTokens(cmd);
		String message = stepText(t.GetNextToken(), cmd);
		String title = stepText(t.GetNextToken(), cmd);
		String target = t.GetNextToken();
		if (uiOnUiThread()) {
			stepFail(cmd, -917, "A question cannot wait on the UI thread!", "1.3419");
			return;
		}
		IntHolder answer = new IntHolder(-1);
		try {
			CUtil.askYesNoOnUiThread(title, message, form, handler, answer);
		} catch (Exception e) {
			stepFail(cmd, -1, "Error asking the question!\r\n" + CUtil.exceptionMessage(e), "1.3420");
			return;
		}
		form.SetTarget(target, CUtil.intToText(answer.value == 1 ? 1 : 0), true, false, CMyFormDlg.getVars(cmd));
		stepOk(cmd);
	}

	/**
	 * Op 335. Screen orientation: 0 free (as the user sets it), 1 portrait, 2 landscape, 3 locked
	 * to the current one.
	 */
	void applyOrientation(ScannerState cmd)
	{
		CMyToken t = uiTokens(cmd);
		int mode = stepNumber(t.GetNextToken(), cmd);
		final int requested;
		switch (mode) {
		case 0:
			requested = ActivityInfo.SCREEN_ORIENTATION_USER;
			break;
		case 1:
			requested = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
			break;
		case 2:
			requested = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
			break;
		case 3:
			requested = ActivityInfo.SCREEN_ORIENTATION_LOCKED;
			break;
		default:
			stepFail(cmd, -6, "Invalid orientation!\r\n" + mode, "1.3421");
			return;
		}
		CUtil.runOnUiThread(true, handler, new UiAction()
		{
			@Override
			public void run()
			{
				form.setRequestedOrientation(requested);
			}
		});
		stepOk(cmd);
	}

	// ---------------------------------------------------------------------------------------
	// C. Timers and waits
	// ---------------------------------------------------------------------------------------

	/**
	 * Op 54. Waits some milliseconds (token). With probe (the UI pass) it only answers whether a
	 * wait is needed (non-zero: the worker pass waits); a wait of 0 or less is done at once.
	 */
	int waitDelay(ScannerState cmd, boolean probe)
	{
		CMyToken t = uiTokens(cmd);
		int millis = stepNumber(t.GetNextToken(), cmd);
		if (millis <= 0) {
			stepOk(cmd);
			return 0;
		}
		if (probe)
			return 1;
		long end = System.currentTimeMillis() + millis;
		long left;
		while (!form.finishing && (left = end - System.currentTimeMillis()) > 0) {
			CUtil.sleepMillis((int) Math.min(left, 100));
		}
		stepOk(cmd);
		return 0;
	}

	/**
	 * Op 60. Starts (or restarts) a timer of the form that runs a form event's script every so
	 * many milliseconds, while the form is open; a run still busy is not started again. Tokens:
	 * timer id, interval (ms), event.
	 */
	void startTimer(ScannerState cmd)
	{
		CMyToken t = uiTokens(cmd);
		String id = stepText(t.GetNextToken(), cmd);
		final int interval = stepNumber(t.GetNextToken(), cmd);
		final String event = stepText(t.GetNextToken(), cmd);
		if (interval <= 0) {
			stepFail(cmd, -6, "Invalid timer interval!\r\n" + interval, "1.3422");
			return;
		}
		if (event.equals("")) {
			stepFail(cmd, -6, "No event for the timer!", "1.3423");
			return;
		}
		final String key = System.identityHashCode(form) + ":" + id;
		final android.os.Handler timerHandler = form.uiHandler;
		final AtomicBoolean busy = new AtomicBoolean(false);
		Runnable tick = new Runnable()
		{
			@Override
			public void run()
			{
				synchronized (uiTimers) {
					if (uiTimers.get(key) != this)
						return;
					if (form.finishing) {
						uiTimers.remove(key);
						return;
					}
				}
				if (busy.compareAndSet(false, true)) {
					BatchRunner runner = loadJob(form.formId, -2, event, null);
					if (runner == null) {
						busy.set(false);
					} else {
						ScriptCommands engine = new ScriptCommands(timerHandler, form);
						engine.running = false;
						engine.start(runner, new UiAction()
						{
							@Override
							public void run()
							{
								busy.set(false);
							}
						});
					}
				}
				timerHandler.postDelayed(this, interval);
			}
		};
		synchronized (uiTimers) {
			Runnable old = uiTimers.put(key, tick);
			if (old != null)
				timerHandler.removeCallbacks(old);
		}
		timerHandler.postDelayed(tick, interval);
		stepOk(cmd);
	}

	/** Op 61. Stops a timer of op 60 (token: timer id; empty: every timer of the form). */
	void stopTimer(ScannerState cmd)
	{
		CMyToken t = uiTokens(cmd);
		String token = t.GetNextToken();
		String prefix = System.identityHashCode(form) + ":";
		synchronized (uiTimers) {
			if (token.equals("")) {
				Iterator<Map.Entry<String, Runnable>> it = uiTimers.entrySet().iterator();
				while (it.hasNext()) {
					Map.Entry<String, Runnable> entry = it.next();
					if (entry.getKey().startsWith(prefix)) {
						form.uiHandler.removeCallbacks(entry.getValue());
						it.remove();
					}
				}
			} else {
				Runnable old = uiTimers.remove(prefix + stepText(token, cmd));
				if (old != null)
					form.uiHandler.removeCallbacks(old);
			}
		}
		stepOk(cmd);
	}

	// ---------------------------------------------------------------------------------------
	// U. Steps BatchRunner calls only by opcode
	// ---------------------------------------------------------------------------------------

	/** Op 36. Writes the last choice of a list (op 35: item from 1, 0 cancelled) to the target. */
	void readListChoice(ScannerState cmd)
	{
		CMyToken t = uiTokens(cmd);
		TempVars vars = CMyFormDlg.getVars(cmd);
		int choice = (vars == null || vars.popup == null) ? 0 : Math.max(vars.popup.value, 0);
		form.SetTarget(t.GetNextToken(), CUtil.intToText(choice), true, false, vars);
		stepOk(cmd);
	}

	/**
	 * Op 45. Clears the fields of a plane and of plane 0 (CMyFormDlg.resetControlsByTarget). Token:
	 * the plane (empty: the current one).
	 */
	void clearPlaneFields(ScannerState cmd)
	{
		CMyToken t = uiTokens(cmd);
		int plane = uiPlane(t.GetNextToken(), cmd);
		if (plane < 0 || plane > 99) {
			stepFail(cmd, -6, "Invalid plane!\r\n" + plane, "1.3424");
			return;
		}
		form.resetControlsByTarget(plane);
		stepOk(cmd);
	}

	/** Op 55. Turns the program's sounds on (token 1) or off (CDadosCarregados.soundEnabled). */
	void setSoundEnabled(ScannerState cmd)
	{
		CMyToken t = uiTokens(cmd);
		CDadosCarregados.soundEnabled = stepNumber(t.GetNextToken(), cmd) == 1;
		stepOk(cmd);
	}

	/** Op 56. Beeps, unless sounds are off. Token: duration in ms (empty: 200). */
	void playBeep(ScannerState cmd)
	{
		CMyToken t = uiTokens(cmd);
		String token = t.GetNextToken();
		int millis = token.equals("") ? 200 : stepNumber(token, cmd);
		if (!CDadosCarregados.soundEnabled || millis <= 0) {
			stepOk(cmd);
			return;
		}
		try {
			final ToneGenerator tone = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
			tone.startTone(ToneGenerator.TONE_PROP_BEEP, millis);
			form.uiHandler.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					tone.release();
				}
			}, millis + 100);
		} catch (Exception e) {
			stepFail(cmd, -1, "Error playing the beep!\r\n" + CUtil.exceptionMessage(e), "1.3425");
			return;
		}
		stepOk(cmd);
	}

	/**
	 * Op 110. Connects to an FTP server (CDadosCarregados.ftpConnection, used by the FTP steps).
	 * Tokens: host, port (empty: 21), user (empty: anonymous), password, timeout ms (empty: 30 s).
	 */
	void connectFtp(ScannerState cmd)
	{
		CMyToken t = uiTokens(cmd);
		String host = stepText(t.GetNextToken(), cmd).trim();
		int port = stepNumber(t.GetNextToken(), cmd);
		String user = stepText(t.GetNextToken(), cmd);
		String password = stepText(t.GetNextToken(), cmd);
		int timeout = stepNumber(t.GetNextToken(), cmd);
		if (host.equals("")) {
			stepFail(cmd, -6, "No FTP server given!", "1.3426");
			return;
		}
		final ftp.FtpConnection old = CDadosCarregados.ftpConnection;
		final ftp.FtpConnection connection = new ftp.FtpConnection();
		String error = offUiComms(new WorkComms()
		{
			@Override
			public String run()
			{
				if (old != null)
					old.close();
				return connection.connect(host, port, user, password, timeout);
			}
		});
		if (!error.equals("")) {
			CDadosCarregados.ftpConnection = null;
			stepFail(cmd, -1, error, "1.3427");
			return;
		}
		CDadosCarregados.ftpConnection = connection;
		CDadosCarregados.ftpMode = 0;
		stepOk(cmd);
	}

	/**
	 * Op 112. Sends a file to the FTP server of op 110. Tokens: local file, remote path, ascii (1:
	 * text transfer, else binary).
	 */
	void uploadFtpFile(ScannerState cmd)
	{
		CMyToken t = uiTokens(cmd);
		String local = CUtil.normalizePath(stepText(t.GetNextToken(), cmd));
		String remote = stepText(t.GetNextToken(), cmd);
		boolean ascii = stepNumber(t.GetNextToken(), cmd) == 1;
		ftp.FtpConnection connection = CDadosCarregados.ftpConnection;
		if (connection == null || !connection.isConnected()) {
			stepFail(cmd, -912, "Not connected!", "1.3428");
			return;
		}
		if (!new File(local).isFile()) {
			stepFail(cmd, -1, "File not found!\r\n" + local, "1.3429");
			return;
		}
		String error = offUiComms(new WorkComms()
		{
			@Override
			public String run()
			{
				return connection.store(local, remote, ascii);
			}
		});
		if (!error.equals("")) {
			stepFail(cmd, -1, error, "1.3430");
			return;
		}
		stepOk(cmd);
	}

	/** Op 121. Opens an address (URL) in the app that shows it, e.g. the browser. Token: the URL. */
	void openAddress(ScannerState cmd)
	{
		CMyToken t = uiTokens(cmd);
		String url = stepText(t.GetNextToken(), cmd).trim();
		if (url.equals("")) {
			stepFail(cmd, -6, "No address given!", "1.3431");
			return;
		}
		final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		if (stepOnUiThread(cmd, -1, "Error opening the address!\r\n", "1.3432", new StepWork()
		{
			@Override
			public void run() throws Exception
			{
				form.startActivity(intent);
			}
		})) {
			stepOk(cmd);
		}
	}

	/**
	 * Op 123, blocking. Shares a file (or a text) with an app the user picks, and waits until the
	 * user is back. Tokens: file (empty: share the text), chooser title, MIME type (empty: from
	 * the file name), text.
	 */
	void shareFile(ScannerState cmd)
	{
		CMyToken t = uiTokens(cmd);
		String path = CUtil.normalizePath(stepText(t.GetNextToken(), cmd));
		String title = stepText(t.GetNextToken(), cmd);
		String type = stepText(t.GetNextToken(), cmd).trim();
		String text = stepText(t.GetNextToken(), cmd);
		Intent send = new Intent(Intent.ACTION_SEND);
		if (!path.equals("")) {
			if (!new File(path).isFile()) {
				stepFail(cmd, -1, "File not found!\r\n" + path, "1.3433");
				return;
			}
			if (type.equals("")) {
				String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(new File(path)).toString());
				String mime = (extension == null) ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
				type = (mime == null) ? "*/*" : mime;
			}
			try {
				send.putExtra(Intent.EXTRA_STREAM, form.getShareUri(path));
			} catch (Exception e) {
				stepFail(cmd, -1, "Error sharing the file!\r\n" + CUtil.exceptionMessage(e), "1.3434");
				return;
			}
			send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		} else if (type.equals("")) {
			type = "text/plain";
		}
		send.setType(type);
		if (!text.equals(""))
			send.putExtra(Intent.EXTRA_TEXT, text);
		final Intent chooser = Intent.createChooser(send, title);
		CDadosCarregados.pendingUriCount = 0;
		if (!stepOnUiThread(cmd, -1, "Error sharing!\r\n", "1.3435", new StepWork()
		{
			@Override
			public void run() throws Exception
			{
				form.startActivityForResult(chooser, 16);
			}
		})) {
			return;
		}
		if (!uiOnUiThread()) {
			while (CDadosCarregados.pendingUriCount == 0 && !form.finishing) {
				CUtil.sleepMillis(250);
			}
		}
		stepOk(cmd);
	}

	/** Op 125. Writes the text on the clipboard to the target. */
	void readClipboard(ScannerState cmd)
	{
		CMyToken t = uiTokens(cmd);
		String target = t.GetNextToken();
		final StringBuilder text = new StringBuilder();
		if (!stepOnUiThread(cmd, -1, "Error reading the clipboard!\r\n", "1.3436", new StepWork()
		{
			@Override
			public void run() throws Exception
			{
				ClipboardManager clipboard = (ClipboardManager) form.getSystemService(Context.CLIPBOARD_SERVICE);
				ClipData clip = (clipboard == null) ? null : clipboard.getPrimaryClip();
				if (clip != null && clip.getItemCount() > 0) {
					CharSequence s = clip.getItemAt(0).coerceToText(form);
					if (s != null)
						text.append(s);
				}
			}
		})) {
			return;
		}
		form.SetTarget(target, text.toString(), true, true, CMyFormDlg.getVars(cmd));
		stepOk(cmd);
	}

	/**
	 * Op 182. Writes a drawing control's text into a box (CMyFormDlg.applyControlStyle; tokens:
	 * CTRL(n), x, y, width, height, colour, font size, style).
	 */
	void drawTextBox(ScannerState cmd)
	{
		CMyToken t = uiTokens(cmd);
		String target = t.GetNextToken();
		int id = uiControlId(target);
		if (id < 0 || form.controls == null || form.controls.findControlView(id) == null) {
			stepFail(cmd, -310, "Control not found!\r\n" + target, "1.3437");
			return;
		}
		form.applyControlStyle(cmd);
		stepOk(cmd);
	}

	/**
	 * Op 199. Writes the device's memory to targets: total and available memory (KB), low memory
	 * (1/0).
	 */
	void readMemoryInfo(ScannerState cmd)
	{
		CMyToken t = uiTokens(cmd);
		ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
		try {
			ActivityManager manager = (ActivityManager) form.getSystemService(Context.ACTIVITY_SERVICE);
			manager.getMemoryInfo(info);
		} catch (Exception e) {
			stepFail(cmd, -1, "Error reading the memory!\r\n" + CUtil.exceptionMessage(e), "1.3438");
			return;
		}
		TempVars vars = CMyFormDlg.getVars(cmd);
		form.SetTarget(t.GetNextToken(), CUtil.LongToString(info.totalMem / 1024), true, false, vars);
		form.SetTarget(t.GetNextToken(), CUtil.LongToString(info.availMem / 1024), true, false, vars);
		form.SetTarget(t.GetNextToken(), info.lowMemory ? "1" : "0", true, false, vars);
		stepOk(cmd);
	}

	/** Op 245. Writes the date and the time of the last synchronisation to targets. */
	void readLastSyncTime(ScannerState cmd)
	{
		CMyToken t = uiTokens(cmd);
		TempVars vars = CMyFormDlg.getVars(cmd);
		form.SetTarget(t.GetNextToken(), CDadosCarregados.lastSyncDate, true, true, vars);
		form.SetTarget(t.GetNextToken(), CDadosCarregados.lastSyncHour, true, true, vars);
		stepOk(cmd);
	}

	/**
	 * Op 267. Packs a file into a zip file (CUtil.zipOrCopyFile). Tokens: file, zip file, method
	 * (2: the second packer; empty or other: deflate).
	 */
	void zipFile(ScannerState cmd)
	{
		CMyToken t = uiTokens(cmd);
		String source = CUtil.normalizePath(stepText(t.GetNextToken(), cmd));
		String zip = CUtil.normalizePath(stepText(t.GetNextToken(), cmd));
		String methodToken = t.GetNextToken();
		int method = methodToken.equals("") ? 1 : stepNumber(methodToken, cmd);
		if (!new File(source).isFile()) {
			stepFail(cmd, -1, "File not found!\r\n" + source, "1.3439");
			return;
		}
		if (zip.equals("")) {
			stepFail(cmd, -6, "No zip file given!", "1.3440");
			return;
		}
		String error = CUtil.zipOrCopyFile(method, source, zip);
		if (!error.equals("")) {
			stepFail(cmd, -1, error, "1.3441");
			return;
		}
		stepOk(cmd);
	}

	/**
	 * Op 300. Attaches an SQLite database file under a name (CDadosCarregados.attachDatabase; op
	 * 301 detaches it). Tokens: name, file, key.
	 */
	void attachDatabaseFile(ScannerState cmd)
	{
		CMyToken t = uiTokens(cmd);
		String name = stepText(t.GetNextToken(), cmd).trim();
		String file = stepText(t.GetNextToken(), cmd);
		String key = stepText(t.GetNextToken(), cmd);
		if (CDadosCarregados.mainDatabase == null) {
			stepFail(cmd, -912, "Not connected!", "1.3442");
			return;
		}
		String error = CDadosCarregados.attachDatabase(name, file, key);
		if (!error.equals("")) {
			stepFail(cmd, -1, error, "1.3443");
			return;
		}
		stepOk(cmd);
	}

	/** Op 331. Writes the synchronisation state to targets: running (1/0), its last message. */
	void readSyncState(ScannerState cmd)
	{
		CMyToken t = uiTokens(cmd);
		TempVars vars = CMyFormDlg.getVars(cmd);
		form.SetTarget(t.GetNextToken(), CDadosCarregados.syncRunning ? "1" : "0", true, false, vars);
		form.SetTarget(t.GetNextToken(), CDadosCarregados.syncMessage, true, true, vars);
		stepOk(cmd);
	}

	/**
	 * Op 482, blocking. Asks the user for a text in a dialog and writes it to the target; Cancel
	 * leaves the target and reports -8. Tokens: message, title, initial text, target.
	 */
	void askForText(ScannerState cmd)
	{
		CMyToken t = uiTokens(cmd);
		final String message = stepText(t.GetNextToken(), cmd);
		final String title = stepText(t.GetNextToken(), cmd);
		final String initial = stepText(t.GetNextToken(), cmd);
		String target = t.GetNextToken();
		if (uiOnUiThread()) {
			stepFail(cmd, -917, "An input cannot wait on the UI thread!", "1.3444");
			return;
		}
		final AtomicInteger answer = new AtomicInteger(-1);
		final StringBuilder text = new StringBuilder();
		if (!stepOnUiThread(cmd, -1, "Error showing the input!\r\n", "1.3445", new StepWork()
		{
			@Override
			public void run() throws Exception
			{
				final EditText edit = new EditText(form);
				edit.setText(initial);
				edit.setSelection(edit.getText().length());
				AlertDialog.Builder builder = new AlertDialog.Builder(form, CDadosCarregados.dialogTheme);
				builder.setTitle(title);
				builder.setMessage(message);
				builder.setView(edit);
				builder.setPositiveButton(CDadosCarregados.labelOk, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						text.append(edit.getText().toString());
						answer.set(1);
					}
				});
				builder.setNegativeButton(CDadosCarregados.labelCancel, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						answer.set(0);
					}
				});
				builder.setCancelable(false);
				builder.show();
			}
		})) {
			return;
		}
		while (answer.get() < 0 && !form.finishing) {
			CUtil.sleepMillis(100);
		}
		if (answer.get() != 1) {
			stepFail(cmd, -8, "User canceled!", "1.3446");
			return;
		}
		form.SetTarget(target, text.toString(), true, true, CMyFormDlg.getVars(cmd));
		stepOk(cmd);
	}

	/**
	 * Op 483. Writes a project parameter (MFTER TERPAR -> TERVAL of the project; set with op 480)
	 * to the target; a missing parameter gives "". Tokens: parameter, target.
	 */
	void readProjectParameter(ScannerState cmd)
	{
		CMyToken t = uiTokens(cmd);
		String name = stepText(t.GetNextToken(), cmd);
		String target = t.GetNextToken();
		if (CDadosCarregados.mainDatabase == null) {
			stepFail(cmd, -912, "Not connected!", "1.3447");
			return;
		}
		DbQuery q = new DbQuery(CDadosCarregados.mainDatabase);
		BooleanHolder failed = new BooleanHolder(false);
		String value = CUtil.readSettingWithPrefix(q, name, form.getCommandText(cmd), failed);
		q.close();
		if (failed.value) {
			stepFail(cmd, -408, "Error reading the parameter!\r\n" + name, "1.3448");
			return;
		}
		form.SetTarget(target, value, true, isText(value), CMyFormDlg.getVars(cmd));
		stepOk(cmd);
	}

	// Synchronisation, FTP, HTTP, mail, printing, security, project and speech steps


	// ------------------------------------------------------------------ state kept across jobs

	/** The open SMTP session (ops 161-163); one for the whole runtime, like the FTP connection. */
	static MailSession smtpSession = null;
	/** The open POP3 session (ops 164-168, 348). */
	static MailSession popSession = null;
	/** The connection of the synchronisation in progress, closed by terminateSynchronization. */
	static volatile Socket syncSocket = null;
	/** Raised by terminateSynchronization; a synchronisation in progress stops at its next try. */
	static volatile boolean syncCancelled = false;

	/** The MFSYN columns a script may read or change (SYNNUM is the row's key). */
	private static final String[] SYNC_COLUMNS = { "SYNDSC", "SYNTIP", "SYNPRT", "SYNBDR", "SYNPAR", "SYNDTB",
			"SYNSTB", "SYNFLX", "SYNTMO", "SYNTNT", "SYNTMW", "SYNREC", "SYNALT", "SYNNOM", "SYNSRV", "SYNTEL",
			"SYNUSR", "SYNPWD", "SYNMPW", "SYNCMG", "SYNENC", "SYNACL", "SYNSYN" };

	// ------------------------------------------------------------------ step helpers

	/** Writes a result into a raw target token; an empty target is skipped. */
	private void targetComms(String target, String value, boolean isString, ScannerState cmd)
	{
		if (!target.equals("")) {
			form.SetTarget(target, value, true, isString, CMyFormDlg.getVars(cmd));
		}
	}

	/** The step's status: code 0 clears it, any other code reports message at location. */
	private static void reportComms(ScannerState cmd, int code, String message, String location)
	{
		if (code == 0) {
			CDadosCarregados.clearCodeEntry(CMyFormDlg.getErrorState(cmd));
		} else {
			CDadosCarregados.setCodeEntry(CMyFormDlg.getErrorState(cmd), code, message, location, cmd.offset);
		}
	}

	/**
	 * Status of a step that only gets its code (ops 163, 168): the script's status is the shared
	 * CDadosCarregados.codeEntry while a form is open (BatchRunner), otherwise unreachable.
	 */
	private static void reportCodeComms(int stepCode, int code, String message, String location)
	{
		if (!CDadosCarregados.isFormOpen) {
			return;
		}
		if (code == 0) {
			CDadosCarregados.clearCodeEntry(CDadosCarregados.codeEntry);
		} else {
			CDadosCarregados.setCodeEntry(CDadosCarregados.codeEntry, code, message, location, stepCode);
		}
	}

	/** Network work: returns "" or the error text. */
	private interface WorkComms
	{
		String run() throws Exception;
	}

	/**
	 * Runs network work where Android allows it: on the UI thread (where the immediate steps run)
	 * it goes to a thread of its own and is waited for, elsewhere it runs at once. Returns "" or
	 * the error text.
	 */
	private static String offUiComms(final WorkComms work)
	{
		final StringHolder result = new StringHolder("");
		Runnable body = new Runnable()
		{
			@Override
			public void run()
			{
				try {
					result.value = work.run();
				} catch (Exception e) {
					result.value = CUtil.exceptionMessage(e);
				}
			}
		};
		if (CDadosCarregados.uiThreadId != android.os.Process.myTid()) {
			body.run();
		} else {
			Thread worker = new Thread(body, "comms");
			worker.start();
			try {
				worker.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return "Interrupted!";
			}
		}
		return result.value;
	}

	// ================================================================== G. synchronisation

	/** The MFSYN column a token names ("SYNSRV" or "SRV"), or null when it is not one. */
	private static String syncColumnComms(String name)
	{
		String column = name.trim().toUpperCase();
		if (column.length() == 3) {
			column = "SYN" + column;
		}
		for (String c : SYNC_COLUMNS) {
			if (c.equals(column)) {
				return c;
			}
		}
		return null;
	}

	private static boolean isSyncPasswordComms(String column)
	{
		return column.equals("SYNPWD") || column.equals("SYNMPW");
	}

	/**
	 * Sets a field of a synchronisation configuration of the terminal (op 118): the MFSYN row of
	 * the terminal configuration database. Parameters: configuration number, field (SYNSRV or
	 * SRV …), value. The row is made when missing; passwords (SYNPWD, SYNMPW) are stored
	 * encrypted with the runtime's key, as DatabaseConnection reads them.
	 */
	void updateSyncConfig(ScannerState cmd)
	{
		CMyToken t = new CMyToken(CMyFormDlg.getTokenString(cmd), CMyFormDlg.tokenSeparator);
		int number = stepNumber(t.GetNextToken(), cmd);
		String field = stepText(t.GetNextToken(), cmd);
		String value = stepText(t.GetNextToken(), cmd);
		String column = syncColumnComms(field);
		if (number <= 0 || column == null) {
			reportComms(cmd, -601, "Invalid synchronization configuration or field!\r\n" + number + " " + field, "1.3300");
			return;
		}
		if (isSyncPasswordComms(column)) {
			value = CUtil.encryptText(value, CDadosCarregados.mssDbKey, true);
		}
		DbQuery q = new DbQuery(CDadosCarregados.configDatabase);
		String[] key = { CUtil.intToText(number) };
		boolean ok = q.execute("Select SYNNUM From MFSYN Where SYNNUM = ?", key);
		if (ok) {
			q.moveFirst();
			if (q.isEof()) {
				ok = q.execute("Insert Into MFSYN (SYNNUM) Values (?)", key);
			}
		}
		ok = ok && q.execute("Update MFSYN Set " + column + " = ? Where SYNNUM = ?", new String[] { value, key[0] });
		String error = q.error;
		q.close();
		if (!ok) {
			reportComms(cmd, -403, "Error writing the synchronization configuration!\r\n" + error, "1.3301");
			return;
		}
		reportComms(cmd, 0, "", "");
	}

	/**
	 * Reads a field of a synchronisation configuration of the terminal (op 126). Parameters:
	 * configuration number, field (SYNSRV or SRV …), target. Passwords are given decrypted.
	 */
	void loadSyncConfig(ScannerState cmd)
	{
		CMyToken t = new CMyToken(CMyFormDlg.getTokenString(cmd), CMyFormDlg.tokenSeparator);
		int number = stepNumber(t.GetNextToken(), cmd);
		String field = stepText(t.GetNextToken(), cmd);
		String target = t.GetNextToken();
		String column = syncColumnComms(field);
		if (column == null) {
			reportComms(cmd, -601, "Invalid synchronization configuration field!\r\n" + field, "1.3302");
			return;
		}
		DbQuery q = new DbQuery(CDadosCarregados.configDatabase);
		if (!q.execute("Select " + column + " From MFSYN Where SYNNUM = ?", new String[] { CUtil.intToText(number) })) {
			reportComms(cmd, -403, "Error reading the synchronization configuration!\r\n" + q.error, "1.3303");
			q.close();
			return;
		}
		q.moveFirst();
		if (q.isEof()) {
			q.close();
			reportComms(cmd, -404, "Error reading the synchronization configuration!\r\nSettings not found!", "1.3304");
			return;
		}
		String value = q.readString(0);
		q.close();
		if (isSyncPasswordComms(column)) {
			value = CUtil.decryptText(value, CDadosCarregados.mssDbKey, true);
		}
		targetComms(target, value, true, cmd);
		reportComms(cmd, 0, "", "");
	}

	/**
	 * Marks records for synchronisation (op 136): sets the M_SYN column of a table's rows.
	 * Parameters: TBL(name), the flag ('N' = still to be sent), and an optional SQL condition
	 * choosing the rows (all rows without one). Only for tables of the local database.
	 */
	void updateSynchronizationFlag(ScannerState cmd)
	{
		CMyToken t = new CMyToken(CMyFormDlg.getTokenString(cmd), CMyFormDlg.tokenSeparator);
		String table = CUtil.extractBetween("TBL(", t.GetNextToken(), ")");
		String flag = stepText(t.GetNextToken(), cmd);
		String condition = stepText(t.GetNextToken(), cmd);
		DatabaseConnection db = new DatabaseConnection();
		if (!db.loadConfig(form.getCommandText(cmd), "", table, true)) {
			reportComms(cmd, db.errorCode, db.errorMessage, "1.3305");
			return;
		}
		String error = "";
		int code = 0;
		if (!db.useLocal) {
			code = -917;
			error = "Synchronization flags can only be set on local tables!\r\n" + table;
		} else {
			DbQuery q = new DbQuery(CDadosCarregados.mainDatabase);
			String sql = "Update " + db.schemaPrefix + "\"" + table.replace("\"", "\"\"") + "\" Set M_SYN = ?";
			if (!condition.trim().equals("")) {
				sql += " Where " + condition;
			}
			if (!q.execute(sql, new String[] { flag })) {
				code = -408;
				error = "Error setting the synchronization flag of the table " + table + "!\r\n" + q.error;
			}
			q.close();
		}
		db.disconnect();
		reportComms(cmd, code, error, "1.3306");
	}

	/**
	 * Stops the synchronisation in progress (op 243): it stops at once if it is connecting, and
	 * reports that it was cancelled. Without one there is nothing to do.
	 */
	void terminateSynchronization(ScannerState cmd)
	{
		if (CDadosCarregados.syncRunning) {
			syncCancelled = true;
			Socket s = syncSocket;
			if (s != null) {
				try {
					s.close();
				} catch (Exception ignored) {
				}
			}
		}
		reportComms(cmd, 0, "", "");
	}

	/**
	 * Loads a synchronisation configuration of the project into the terminal (op 244): copies the
	 * MFSYN row of the project database (its sub-project's, when there is one) into the terminal
	 * configuration database, replacing the terminal's row. Parameters: the project's
	 * configuration number, the terminal's number (the same when empty).
	 */
	void loadSyncConfiguration(ScannerState cmd)
	{
		CMyToken t = new CMyToken(CMyFormDlg.getTokenString(cmd), CMyFormDlg.tokenSeparator);
		int number = stepNumber(t.GetNextToken(), cmd);
		String terminalToken = t.GetNextToken();
		int terminalNumber = terminalToken.equals("") ? number : stepNumber(terminalToken, cmd);
		StringBuilder columns = new StringBuilder("SYNNUM");
		for (String c : SYNC_COLUMNS) {
			columns.append(", ").append(c);
		}
		DbQuery project = new DbQuery(CDadosCarregados.mainDatabase);
		if (!project.execute("Select " + columns + " From " + form.getCommandText(cmd) + "MFSYN Where SYNNUM = ?",
				new String[] { CUtil.intToText(number) })) {
			reportComms(cmd, -403, CDadosCarregados.getPrintMessage(19) + "\r\n" + project.error, "1.3307");
			return;
		}
		project.moveFirst();
		if (project.isEof() || terminalNumber <= 0) {
			project.close();
			reportComms(cmd, -404, CDadosCarregados.getPrintMessage(19) + "\r\nSettings not found!", "1.3308");
			return;
		}
		String[] values = new String[SYNC_COLUMNS.length + 1];
		StringBuilder marks = new StringBuilder("?");
		values[0] = CUtil.intToText(terminalNumber);
		for (int i = 1; i < values.length; i++) {
			values[i] = project.readString(i);
			marks.append(", ?");
		}
		project.close();
		DbQuery terminal = new DbQuery(CDadosCarregados.configDatabase);
		boolean ok = terminal.execute("Delete From MFSYN Where SYNNUM = ?", new String[] { values[0] })
				&& terminal.execute("Insert Into MFSYN (" + columns + ") Values (" + marks + ")", values);
		String error = terminal.error;
		terminal.close();
		if (!ok) {
			reportComms(cmd, -403, "Error writing the synchronization configuration!\r\n" + error, "1.3309");
			return;
		}
		reportComms(cmd, 0, "", "");
	}

	/**
	 * Reads the synchronisation state (op 330). Targets: running (1/0), last message, date and
	 * time of the last synchronisation that ended well (yyyymmdd, hhmmss; empty before one).
	 */
	void readSyncConfig2(ScannerState cmd)
	{
		CMyToken t = new CMyToken(CMyFormDlg.getTokenString(cmd), CMyFormDlg.tokenSeparator);
		targetComms(t.GetNextToken(), CDadosCarregados.syncRunning ? "1" : "0", false, cmd);
		targetComms(t.GetNextToken(), CDadosCarregados.syncMessage, true, cmd);
		targetComms(t.GetNextToken(), CDadosCarregados.lastSyncDate, true, cmd);
		targetComms(t.GetNextToken(), CDadosCarregados.lastSyncHour, true, cmd);
		reportComms(cmd, 0, "", "");
	}

	/**
	 * A synchronisation configuration: server, port, timeout (s), tries and wait between tries
	 * (s), from the terminal's MFSYN, else the project's. Null when there is none, with the
	 * reason in error.
	 */
	private String[] syncServerComms(int number, ScannerState cmd, StringHolder error)
	{
		String sql = "Select SYNSRV, SYNPRT, SYNTMO, SYNTNT, SYNTMW From ";
		String[] key = { CUtil.intToText(number) };
		DbQuery[] sources = { new DbQuery(CDadosCarregados.configDatabase), new DbQuery(CDadosCarregados.mainDatabase) };
		String[] tables = { "MFSYN", form.getCommandText(cmd) + "MFSYN" };
		for (int i = 0; i < sources.length; i++) {
			DbQuery q = sources[i];
			if (q.execute(sql + tables[i] + " Where SYNNUM = ?", key) && q.moveFirst()) {
				String[] row = new String[5];
				for (int c = 0; c < 5; c++) {
					row[c] = q.readString(c);
				}
				q.close();
				return row;
			}
			q.close();
		}
		error.value = CDadosCarregados.getPrintMessage(19) + "\r\nSettings not found! (" + number + ")";
		return null;
	}

	/**
	 * Connects to a synchronisation server with the configuration's tries, keeping the socket in
	 * syncSocket so terminateSynchronization can break it off. Returns "" or the error text.
	 */
	private static String connectSyncServerComms(String[] config, StringHolder messages)
	{
		String host = config[0];
		int port = CUtil.StringToInt(config[1]);
		int timeout = CUtil.StringToInt(config[2]);
		int tries = Math.max(1, CUtil.StringToInt(config[3]));
		int wait = Math.max(0, CUtil.StringToInt(config[4]));
		if (host.equals("") || port <= 0) {
			return CDadosCarregados.getPrintMessage(19) + "\r\nNo server or port!";
		}
		String error = "";
		for (int i = 0; i < tries && !syncCancelled; i++) {
			if (i > 0) {
				CUtil.sleepMillis(wait * 1000);
			}
			messages.value = CDadosCarregados.commMessages[18];
			Socket s = new Socket();
			syncSocket = s;
			try {
				s.connect(new InetSocketAddress(host, port), (timeout <= 0) ? 30000 : timeout * 1000);
				return "";
			} catch (Exception e) {
				error = CDadosCarregados.commMessages[21] + "\r\n" + CDadosCarregados.commMessages[22] + host + ":" + port
						+ "\r\n" + CUtil.exceptionMessage(e);
				syncSocket = null;
				try {
					s.close();
				} catch (Exception ignored) {
				}
			}
		}
		return syncCancelled ? "Synchronization canceled!" : error;
	}

	private static void closeSyncServerComms()
	{
		Socket s = syncSocket;
		syncSocket = null;
		if (s != null) {
			try {
				s.close();
			} catch (Exception ignored) {
			}
		}
	}

	/** Adds a line to the synchronisation log (CDadosCarregados.syncLogFile). */
	private static void syncLogComms(String line)
	{
		if (CDadosCarregados.syncLogFile == null || CDadosCarregados.syncLogFile.equals("")) {
			return;
		}
		try {
			FileWriter w = new FileWriter(CDadosCarregados.syncLogFile, true);
			w.write(CUtil.currentDateTimeText() + " " + line.replace("\r\n", " ") + "\r\n");
			w.close();
		} catch (Exception ignored) {
		}
	}

	/**
	 * Synchronises with the server of a configuration (op 401). Parameter: the configuration
	 * number (MFSYN). Connects with the configuration's timeout and tries and exchanges the sync
	 * files (synchronizeComms); the status message is the last progress message. Connection or
	 * exchange failures are -910, a
	 * cancelled synchronisation -8. syncRunning and syncMessage follow the progress; the log is
	 * CDadosCarregados.syncLogFile.
	 */
	void runSynchronization(ScannerState cmd)
	{
		CMyToken t = new CMyToken(CMyFormDlg.getTokenString(cmd), CMyFormDlg.tokenSeparator);
		int number = stepNumber(t.GetNextToken(), cmd);
		StringHolder error = new StringHolder("");
		final String[] config = syncServerComms(number, cmd, error);
		if (config == null) {
			reportComms(cmd, -404, error.value, "1.3310");
			return;
		}
		if (CDadosCarregados.syncRunning) {
			reportComms(cmd, -1, "A synchronization is already running!", "1.3311");
			return;
		}
		CDadosCarregados.syncRunning = true;
		syncCancelled = false;
		final StringHolder messages = new StringHolder("");
		String result = offUiComms(new WorkComms()
		{
			@Override
			public String run()
			{
				return synchronizeComms(config);
			}
		});
		boolean cancelled = syncCancelled;
		closeSyncServerComms();
		CDadosCarregados.syncRunning = false;
		syncCancelled = false;
		int code;
		if (cancelled) {
			code = -8;
			result = "Synchronization canceled!";
		} else if (!result.equals("")) {
			code = -910;
		} else {
			code = 0;
			result = CDadosCarregados.syncMessage;
			StringHolder date = new StringHolder(""), hour = new StringHolder("");
			CUtil.fillNowDateTime(date, hour);
			CDadosCarregados.lastSyncDate = date.value;
			CDadosCarregados.lastSyncHour = hour.value;
		}
		CDadosCarregados.syncMessage = result;
		syncLogComms(result);
		reportComms(cmd, code, result, "1.3312");
	}

	/**
	 * Saves project variables to a file (op 405). Parameters: file, first and last variable
	 * index (VAR(n), 0..999; all when both are empty). One line per variable: index, S (text) or
	 * N (number), and the value with \, CR and LF escaped, separated by tabs.
	 */
	/**
	 * The synchronisation itself (SyncHelper): the files of ToPC go to the server of the
	 * configuration (server, port, timeout, tries, wait) and its files come into ToPDA, then the
	 * rows of ToPDA/project.sinc go into the project's tables. Returns "" or the error text.
	 */
	private String synchronizeComms(String[] config)
	{
		CSincronizarDlg dialog = new CSincronizarDlg(form, form.uiHandler);
		dialog.hostName = config[0];
		dialog.portNumber = config[1];
		dialog.timeoutSeconds = config[2];
		dialog.retryCount = config[3];
		dialog.retryDelay = config[4];
		SyncHelper helper = new SyncHelper(dialog);
		if (!helper.transferFiles("")) {
			return dialog.status;
		}
		CDadosCarregados.importPath = CUtil.normalizePath(CDadosCarregados.dataPath + "\\ToPDA\\project.sinc");
		if (!helper.integrateSecondFile(CDadosCarregados.mainDatabase, CDadosCarregados.mainDatabase) || helper.hasError) {
			return "Error integrating the synchronization file!\r\n" + dialog.status;
		}
		helper.deleteSyncFiles();
		dialog.showStatus("Synchronization done");
		return "";
	}

	void storeProjectFields(ScannerState cmd)
	{
		CMyToken t = new CMyToken(CMyFormDlg.getTokenString(cmd), CMyFormDlg.tokenSeparator);
		String path = CUtil.normalizePath(stepText(t.GetNextToken(), cmd));
		String firstToken = t.GetNextToken();
		String lastToken = t.GetNextToken();
		int first = firstToken.equals("") ? 0 : stepNumber(firstToken, cmd);
		int last = lastToken.equals("") ? CDadosCarregados.K_DB_FIELDS - 1 : stepNumber(lastToken, cmd);
		if (first < 0 || last >= CDadosCarregados.K_DB_FIELDS || first > last) {
			reportComms(cmd, -6, "Invalid variable range!\r\n" + first + " - " + last, "1.3313");
			return;
		}
		StringArrayHolder values = new StringArrayHolder(null);
		BoolArrayHolder flags = new BoolArrayHolder(null);
		CDadosCarregados.getTableVariables(form.getCommandText(cmd), values, flags);
		StringBuilder text = new StringBuilder();
		for (int i = first; i <= last; i++) {
			String v = (values.values[i] == null) ? "" : values.values[i];
			text.append(i).append('\t').append(flags.values[i] ? 'S' : 'N').append('\t')
					.append(v.replace("\\", "\\\\").replace("\r", "\\r").replace("\n", "\\n")).append("\r\n");
		}
		try {
			Writer w = new java.io.OutputStreamWriter(new FileOutputStream(path), "UTF-8");
			w.write(text.toString());
			w.close();
		} catch (Exception e) {
			reportComms(cmd, -1, CDadosCarregados.getPrintMessage(25) + "\r\n" + path + "\r\n" + CUtil.exceptionMessage(e), "1.3314");
			return;
		}
		reportComms(cmd, 0, "", "");
	}

	/**
	 * Puts project variables saved by storeProjectFields back into the project (op 406).
	 * Parameter: the file. Targets: the number of variables set.
	 */
	void sendProjectFields(ScannerState cmd)
	{
		CMyToken t = new CMyToken(CMyFormDlg.getTokenString(cmd), CMyFormDlg.tokenSeparator);
		String path = CUtil.normalizePath(stepText(t.GetNextToken(), cmd));
		String countTarget = t.GetNextToken();
		IntHolder size = new IntHolder(0);
		byte[] bytes = CUtil.fileExists(path) ? CUtil.readFileBytes(path, size) : null;
		if (bytes == null) {
			reportComms(cmd, -1, CDadosCarregados.getPrintMessage(0) + path + CDadosCarregados.getPrintMessage(1), "1.3315");
			return;
		}
		String text;
		try {
			text = new String(bytes, 0, size.value, "UTF-8");
		} catch (Exception e) {
			text = "";
		}
		int count = 0;
		for (String line : text.split("\r\n|\n")) {
			String[] parts = line.split("\t", 3);
			if (parts.length < 3) {
				continue;
			}
			int index = CUtil.StringToInt(parts[0]);
			StringBuilder value = new StringBuilder();
			for (int i = 0; i < parts[2].length(); i++) {
				char c = parts[2].charAt(i);
				if (c == '\\' && i + 1 < parts[2].length()) {
					char n = parts[2].charAt(++i);
					value.append(n == 'r' ? '\r' : n == 'n' ? '\n' : n);
				} else {
					value.append(c);
				}
			}
			CDadosCarregados.setVariable(null, null, index, value.toString(), true, parts[1].equals("S"), form.getCommandText(cmd));
			count++;
		}
		targetComms(countTarget, CUtil.intToText(count), false, cmd);
		reportComms(cmd, 0, "", "");
	}

	/**
	 * An online query to the synchronisation server (op 407). Parameters: configuration number,
	 * request, answer target. Like runSynchronization it connects with the configuration's tries;
	 * the query is SyncEngine's exchange in mode "Q" (querySyncServerComms), the server's message
	 * the answer. Failures are -910.
	 */
	void handleSynQuery(ScannerState cmd)
	{
		CMyToken t = new CMyToken(CMyFormDlg.getTokenString(cmd), CMyFormDlg.tokenSeparator);
		int number = stepNumber(t.GetNextToken(), cmd);
		final String request = stepText(t.GetNextToken(), cmd);
		String answerTarget = t.GetNextToken();
		StringHolder error = new StringHolder("");
		final String[] config = syncServerComms(number, cmd, error);
		if (config == null) {
			reportComms(cmd, -404, error.value, "1.3316");
			return;
		}
		syncCancelled = false;
		final StringHolder messages = new StringHolder("");
		String result = offUiComms(new WorkComms()
		{
			@Override
			public String run()
			{
				String error = connectSyncServerComms(config, messages);
				return error.equals("") ? querySyncServerComms(config, request, messages) : error;
			}
		});
		closeSyncServerComms();
		if (!result.equals("")) {
			reportComms(cmd, -910, CDadosCarregados.commMessages[36] + "\r\n" + result, "1.3317");
			return;
		}
		targetComms(answerTarget, messages.value, true, cmd);
		reportComms(cmd, 0, "", "");
	}

	/**
	 * The query exchange (SyncEngine, mode "Q", no folders) on the socket connectSyncServerComms
	 * left in syncSocket: the server's answer goes into messages. Returns "" or the error text.
	 */
	private static String querySyncServerComms(String[] config, String request, final StringHolder messages)
	{
		SyncEngine engine = new SyncEngine(null, 1, 0, config[0], "", 1, 0, 0, CUtil.StringToInt(config[1]), "", 0,
				CUtil.StringToInt(config[2]), "Q", "", "", CDadosCarregados.terminalModel,
				CUtil.StringToInt(CDadosCarregados.terminalCode), CDadosCarregados.serverHost.replace(' ', '_'),
				CDadosCarregados.configCode, CDadosCarregados.minPrintLines, false, new SyncEngine.Listener()
				{
					@Override
					public void onStatus(String message)
					{
						messages.value = message;
					}
				}, null, request);
		return (engine.exchange(syncSocket, 0) == 0) ? "" : messages.value;
	}

	/**
	 * Opens a printer with the connection of a synchronisation configuration (op 429): the
	 * printer slot is a TCP/IP connection to the configuration's server and port, with its
	 * timeout. Parameters: printer slot (1..10), configuration number.
	 */
	void printWithSyncConfig(ScannerState cmd)
	{
		CMyToken t = new CMyToken(CMyFormDlg.getTokenString(cmd), CMyFormDlg.tokenSeparator);
		final int slot = stepNumber(t.GetNextToken(), cmd);
		int number = stepNumber(t.GetNextToken(), cmd);
		if (slot < 1 || slot > CDadosCarregados.K_MAX_PRN_CMDS) {
			reportComms(cmd, -6, CDadosCarregados.getPrintMessage(3) + "\r\nInvalid printer " + slot + "!", "1.3319");
			return;
		}
		StringHolder error = new StringHolder("");
		final String[] config = syncServerComms(number, cmd, error);
		if (config == null) {
			reportComms(cmd, -404, error.value, "1.3320");
			return;
		}
		final int timeout = CUtil.StringToInt(config[2]);
		String result = offUiComms(new WorkComms()
		{
			@Override
			public String run()
			{
				return slotComms(slot).open(slot - 1, PrinterSlot.TCP, config[0], CUtil.StringToInt(config[1]),
						(timeout <= 0) ? 30000 : timeout * 1000, false);
			}
		});
		if (!result.equals("")) {
			reportComms(cmd, -910, CDadosCarregados.getPrintMessage(15) + "\r\n" + result, "1.3321");
			return;
		}
		reportComms(cmd, 0, "", "");
	}

	/**
	 * Reads a parameter (op 479): a TERPAR row of MFTER. Parameters: name, target, and where: 0
	 * or empty the project (its sub-project's MFTER), 1 the terminal configuration. A missing
	 * parameter reads as empty.
	 */
	void readSyncConfig(ScannerState cmd)
	{
		CMyToken t = new CMyToken(CMyFormDlg.getTokenString(cmd), CMyFormDlg.tokenSeparator);
		String name = stepText(t.GetNextToken(), cmd);
		String target = t.GetNextToken();
		boolean terminal = stepNumber(t.GetNextToken(), cmd) == 1;
		BooleanHolder failed = new BooleanHolder(false);
		DbQuery q = new DbQuery(terminal ? CDadosCarregados.configDatabase : CDadosCarregados.mainDatabase);
		String value = terminal ? CUtil.readSetting(q, name, failed)
				: CUtil.readSettingWithPrefix(q, name, form.getCommandText(cmd), failed);
		String error = q.error;
		q.close();
		if (failed.value) {
			reportComms(cmd, -408, "Error reading the parameter " + name + "!\r\n" + error, "1.3322");
			return;
		}
		targetComms(target, value, true, cmd);
		reportComms(cmd, 0, "", "");
	}

	// ================================================================== I. FTP and HTTP

	/** The open FTP connection (ftpMode 1), or the reason why there is none. */
	private static FtpConnection ftpComms(StringHolder error)
	{
		if (CDadosCarregados.ftpMode == 2 && CDadosCarregados.sshFtpClient != null) {
			error.value = "SFTP is not supported by this runtime!";
			return null;
		}
		FtpConnection ftp = CDadosCarregados.ftpConnection;
		if (ftp == null || !ftp.isConnected()) {
			error.value = "Not connected to an FTP server!";
			return null;
		}
		return ftp;
	}

	/** Work on the open FTP connection: returns "" or the error text. */
	private interface FtpWorkComms
	{
		String run(FtpConnection ftp);
	}

	/**
	 * Runs work on the open FTP connection (offUiComms). Without a connection the step reports
	 * -912 (-917 for SFTP) at connectLocation; failed work reports -903 at location.
	 */
	private static void ftpStepComms(ScannerState cmd, String connectLocation, String location, final FtpWorkComms work)
	{
		StringHolder why = new StringHolder("");
		final FtpConnection ftp = ftpComms(why);
		if (ftp == null) {
			reportComms(cmd, CDadosCarregados.ftpMode == 2 ? -917 : -912, why.value, connectLocation);
			return;
		}
		String error = offUiComms(new WorkComms()
		{
			@Override
			public String run()
			{
				return work.run(ftp);
			}
		});
		reportComms(cmd, error.equals("") ? 0 : -903, error, location);
	}

	/**
	 * Downloads a file from the FTP server the script is connected to (op 111). Parameters:
	 * remote file, local file, ASCII mode (1; binary otherwise).
	 */
	void retrieveFile(ScannerState cmd)
	{
		CMyToken t = new CMyToken(CMyFormDlg.getTokenString(cmd), CMyFormDlg.tokenSeparator);
		final String remote = stepText(t.GetNextToken(), cmd);
		final String local = CUtil.normalizePath(stepText(t.GetNextToken(), cmd));
		final boolean ascii = stepNumber(t.GetNextToken(), cmd) == 1;
		ftpStepComms(cmd, "1.3323", "1.3324", new FtpWorkComms()
		{
			@Override
			public String run(FtpConnection ftp)
			{
				return ftp.retrieve(remote, local, ascii);
			}
		});
	}

	/** Deletes a file on the FTP server (op 131). Parameter: remote file. */
	void deleteRemoteFile(ScannerState cmd)
	{
		CMyToken t = new CMyToken(CMyFormDlg.getTokenString(cmd), CMyFormDlg.tokenSeparator);
		final String remote = stepText(t.GetNextToken(), cmd);
		ftpStepComms(cmd, "1.3325", "1.3326", new FtpWorkComms()
		{
			@Override
			public String run(FtpConnection ftp)
			{
				return ftp.delete(remote);
			}
		});
	}

	/** Renames a file on the FTP server (op 132). Parameters: remote file, new name. */
	void renameRemoteFile(ScannerState cmd)
	{
		CMyToken t = new CMyToken(CMyFormDlg.getTokenString(cmd), CMyFormDlg.tokenSeparator);
		final String from = stepText(t.GetNextToken(), cmd);
		final String to = stepText(t.GetNextToken(), cmd);
		ftpStepComms(cmd, "1.3327", "1.3328", new FtpWorkComms()
		{
			@Override
			public String run(FtpConnection ftp)
			{
				return ftp.rename(from, to);
			}
		});
	}

	/** An address without a scheme is taken as http://. */
	private static String urlComms(String url)
	{
		return url.contains("://") ? url : "http://" + url;
	}

	/** An HTTP client with the timeout (s; 0 = 30 s) and, for a user, basic authentication. */
	@SuppressWarnings("deprecation")
	private static DefaultHttpClient httpClientComms(int timeoutSeconds, String user, String password)
	{
		HttpParams params = new BasicHttpParams();
		int ms = ((timeoutSeconds <= 0) ? 30 : timeoutSeconds) * 1000;
		HttpConnectionParams.setConnectionTimeout(params, ms);
		HttpConnectionParams.setSoTimeout(params, ms);
		DefaultHttpClient client = new DefaultHttpClient(params);
		if (!user.equals("")) {
			client.getCredentialsProvider().setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(user, password));
		}
		return client;
	}

	/** The request body of a text in a payload type (as the HTML viewer's POST uses them). */
	private static HttpEntity payloadComms(String text, int payloadType)
	{
		switch (payloadType) {
			case 2:
				return new ByteArrayEntity(CUtil.toUtf7Bytes(text));
			case 3:
				return new ByteArrayEntity(CUtil.toIso88591Bytes(text));
			case 5:
				return new ByteArrayEntity(CUtil.stringToBytes(text));
			default:
				return new ByteArrayEntity(CUtil.toUtf8Bytes(text));
		}
	}

	/**
	 * Downloads a URL into a file (op 221). Parameters: URL, local file, timeout (s), user,
	 * password, HTTP status target. A status other than 2xx is an error (-903), the file is not
	 * kept; a failed connection is -910.
	 */
	@SuppressWarnings("deprecation")
	void receiveFile(ScannerState cmd)
	{
		CMyToken t = new CMyToken(CMyFormDlg.getTokenString(cmd), CMyFormDlg.tokenSeparator);
		final String url = urlComms(stepText(t.GetNextToken(), cmd));
		final String path = CUtil.normalizePath(stepText(t.GetNextToken(), cmd));
		final int timeout = stepNumber(t.GetNextToken(), cmd);
		final String user = stepText(t.GetNextToken(), cmd);
		final String password = stepText(t.GetNextToken(), cmd);
		String statusTarget = t.GetNextToken();
		final IntHolder status = new IntHolder(0);
		String error = offUiComms(new WorkComms()
		{
			@Override
			public String run() throws Exception
			{
				DefaultHttpClient client = httpClientComms(timeout, user, password);
				try {
					HttpResponse response = client.execute(new HttpGet(url));
					status.value = response.getStatusLine().getStatusCode();
					HttpEntity entity = response.getEntity();
					if (status.value < 200 || status.value > 299) {
						if (entity != null) {
							entity.consumeContent();
						}
						return "HTTP " + status.value + " " + response.getStatusLine().getReasonPhrase();
					}
					OutputStream file = new FileOutputStream(path);
					try {
						if (entity != null) {
							entity.writeTo(file);
						}
					} finally {
						file.close();
					}
					return "";
				} finally {
					client.getConnectionManager().shutdown();
				}
			}
		});
		targetComms(statusTarget, CUtil.intToText(status.value), false, cmd);
		if (!error.equals("")) {
			if (status.value / 100 == 2) {
				// The transfer broke off while the file was being written.
				new File(path).delete();
			}
			reportComms(cmd, (status.value == 0) ? -910 : -903, "Error receiving file " + url + "!\r\n" + error, "1.3329");
			return;
		}
		reportComms(cmd, 0, "", "");
	}

	/**
	 * A web-service request (op 270): POST of a text (GET when it is empty), with the answer
	 * into a target. Parameters: URL, request text, answer target, content type
	 * ("text/xml; charset=utf-8" when empty), SOAPAction (no header when empty), timeout (s),
	 * HTTP status target, user, password. A status other than 2xx is an error (-903) with the
	 * answer still written; a failed connection is -910.
	 */
	@SuppressWarnings("deprecation")
	void runRequest(ScannerState cmd)
	{
		CMyToken t = new CMyToken(CMyFormDlg.getTokenString(cmd), CMyFormDlg.tokenSeparator);
		final String url = urlComms(stepText(t.GetNextToken(), cmd));
		final String request = stepText(t.GetNextToken(), cmd);
		String answerTarget = t.GetNextToken();
		String type = stepText(t.GetNextToken(), cmd);
		final String contentType = type.equals("") ? "text/xml; charset=utf-8" : type;
		final String soapAction = stepText(t.GetNextToken(), cmd);
		final int timeout = stepNumber(t.GetNextToken(), cmd);
		String statusTarget = t.GetNextToken();
		final String user = stepText(t.GetNextToken(), cmd);
		final String password = stepText(t.GetNextToken(), cmd);
		final IntHolder status = new IntHolder(0);
		final StringHolder answer = new StringHolder("");
		String error = offUiComms(new WorkComms()
		{
			@Override
			public String run() throws Exception
			{
				DefaultHttpClient client = httpClientComms(timeout, user, password);
				try {
					HttpRequestBase http;
					if (request.equals("")) {
						http = new HttpGet(url);
					} else {
						HttpPost post = new HttpPost(url);
						post.setEntity(payloadComms(request, 1));
						post.setHeader("Content-Type", contentType);
						if (!soapAction.equals("")) {
							post.setHeader("SOAPAction", soapAction);
						}
						http = post;
					}
					HttpResponse response = client.execute(http);
					status.value = response.getStatusLine().getStatusCode();
					answer.value = (response.getEntity() == null) ? "" : EntityUtils.toString(response.getEntity(), "UTF-8");
					if (status.value < 200 || status.value > 299) {
						return "HTTP " + status.value + " " + response.getStatusLine().getReasonPhrase();
					}
					return "";
				} finally {
					client.getConnectionManager().shutdown();
				}
			}
		});
		targetComms(answerTarget, answer.value, true, cmd);
		targetComms(statusTarget, CUtil.intToText(status.value), false, cmd);
		if (!error.equals("")) {
			reportComms(cmd, (status.value == 0) ? -910 : -903, "Error in the request to " + url + "!\r\n" + error, "1.3330");
			return;
		}
		reportComms(cmd, 0, "", "");
	}

	/**
	 * An HTTP request with every option (op 279). Parameters: method (1 GET, 2 POST, 3 PUT,
	 * 4 DELETE, 5 HEAD), URL, headers ("Name: value" lines separated by CR LF), payload type
	 * (1 UTF-8, 2 UTF-7, 3 ISO-8859-1, 5 one byte per character), payload text, payload file
	 * (sent instead of the text when given), answer target, answer file (the answer goes there
	 * instead of the target when given), HTTP status target, answer headers target (CR LF
	 * separated lines), timeout (s), user, password. A status other than 2xx is an error (-903);
	 * a failed connection is -910.
	 */
	@SuppressWarnings("deprecation")
	void handleHttpRequest(ScannerState cmd)
	{
		CMyToken t = new CMyToken(CMyFormDlg.getTokenString(cmd), CMyFormDlg.tokenSeparator);
		final int method = stepNumber(t.GetNextToken(), cmd);
		final String url = urlComms(stepText(t.GetNextToken(), cmd));
		final String headers = stepText(t.GetNextToken(), cmd);
		final int payloadType = stepNumber(t.GetNextToken(), cmd);
		final String payload = stepText(t.GetNextToken(), cmd);
		final String payloadFile = CUtil.normalizePath(stepText(t.GetNextToken(), cmd));
		String answerTarget = t.GetNextToken();
		final String answerFile = CUtil.normalizePath(stepText(t.GetNextToken(), cmd));
		String statusTarget = t.GetNextToken();
		String headersTarget = t.GetNextToken();
		final int timeout = stepNumber(t.GetNextToken(), cmd);
		final String user = stepText(t.GetNextToken(), cmd);
		final String password = stepText(t.GetNextToken(), cmd);
		if (method < 1 || method > 5) {
			reportComms(cmd, -601, "Invalid HTTP method " + method + "!", "1.3331");
			return;
		}
		if (!payloadFile.equals("") && !CUtil.fileExists(payloadFile)) {
			reportComms(cmd, -1, CDadosCarregados.getPrintMessage(0) + payloadFile + CDadosCarregados.getPrintMessage(1), "1.3332");
			return;
		}
		final IntHolder status = new IntHolder(0);
		final StringHolder answer = new StringHolder("");
		final StringHolder answerHeaders = new StringHolder("");
		String error = offUiComms(new WorkComms()
		{
			@Override
			public String run() throws Exception
			{
				DefaultHttpClient client = httpClientComms(timeout, user, password);
				try {
					HttpRequestBase http;
					switch (method) {
						case 2:
							http = new HttpPost(url);
							break;
						case 3:
							http = new HttpPut(url);
							break;
						case 4:
							http = new HttpDelete(url);
							break;
						case 5:
							http = new HttpHead(url);
							break;
						default:
							http = new HttpGet(url);
							break;
					}
					CMyToken lines = new CMyToken(headers, "\r\n");
					while (lines.HasTokens()) {
						String header = lines.GetNextToken();
						int colon = header.indexOf(':');
						if (colon > 0) {
							http.addHeader(header.substring(0, colon).trim(), header.substring(colon + 1).trim());
						}
					}
					if (http instanceof HttpEntityEnclosingRequestBase) {
						((HttpEntityEnclosingRequestBase) http).setEntity(payloadFile.equals("")
								? payloadComms(payload, payloadType) : new FileEntity(new File(payloadFile), (String) null));
					}
					HttpResponse response = client.execute(http);
					status.value = response.getStatusLine().getStatusCode();
					StringBuilder h = new StringBuilder();
					for (Header header : response.getAllHeaders()) {
						if (h.length() > 0) {
							h.append("\r\n");
						}
						h.append(header.getName()).append(": ").append(header.getValue());
					}
					answerHeaders.value = h.toString();
					HttpEntity entity = response.getEntity();
					if (!answerFile.equals("")) {
						OutputStream file = new FileOutputStream(answerFile);
						try {
							if (entity != null) {
								entity.writeTo(file);
							}
						} finally {
							file.close();
						}
					} else if (entity != null) {
						answer.value = EntityUtils.toString(entity, "UTF-8");
					}
					if (status.value < 200 || status.value > 299) {
						return "HTTP " + status.value + " " + response.getStatusLine().getReasonPhrase();
					}
					return "";
				} finally {
					client.getConnectionManager().shutdown();
				}
			}
		});
		targetComms(answerTarget, answer.value, true, cmd);
		targetComms(statusTarget, CUtil.intToText(status.value), false, cmd);
		targetComms(headersTarget, answerHeaders.value, true, cmd);
		if (!error.equals("")) {
			reportComms(cmd, (status.value == 0) ? -910 : -903, "Error in the request to " + url + "!\r\n" + error, "1.3333");
			return;
		}
		reportComms(cmd, 0, "", "");
	}

	// ================================================================== J. mail

	/** Name and address of "Name <address>" or "address". */
	private static String[] mailAddressComms(String item)
	{
		String s = item.trim();
		int open = s.indexOf('<');
		int close = s.lastIndexOf('>');
		if (open >= 0 && close > open) {
			String name = s.substring(0, open).trim();
			if (name.length() >= 2 && name.startsWith("\"") && name.endsWith("\"")) {
				name = name.substring(1, name.length() - 1);
			}
			return new String[] { name, s.substring(open + 1, close).trim() };
		}
		return new String[] { "", s };
	}

	/** The non-empty items of a ';' separated list. */
	private static ArrayList<String> listComms(String list)
	{
		ArrayList<String> items = new ArrayList<String>();
		for (String item : list.split(";")) {
			if (!item.trim().equals("")) {
				items.add(item.trim());
			}
		}
		return items;
	}

	/**
	 * Writes a message into an SMTP DATA section: bare LF become CR LF (Base64 bodies use LF)
	 * and a line that starts with a dot gets a second one.
	 */
	private static final class DataWriterComms extends Writer
	{
		private final Writer out;
		private char last = '\n';

		DataWriterComms(Writer out)
		{
			this.out = out;
		}

		@Override
		public void write(char[] buffer, int offset, int length) throws IOException
		{
			for (int i = offset; i < offset + length; i++) {
				char c = buffer[i];
				if (c == '\n' && last != '\r') {
					out.write('\r');
				}
				if (c == '.' && last == '\n') {
					out.write('.');
				}
				out.write(c);
				last = c;
			}
		}

		boolean atLineStart()
		{
			return last == '\n';
		}

		@Override
		public void flush() throws IOException
		{
			out.flush();
		}

		@Override
		public void close()
		{
		}
	}

	private static void closeMailComms(MailSession session)
	{
		if (session == null) {
			return;
		}
		try {
			session.send("QUIT");
			session.readLine();
		} catch (Exception ignored) {
		}
		session.close();
	}

	/**
	 * Connects to an SMTP server (op 161). Parameters: server, port (25, or 465 for SSL, when
	 * empty), user (no authentication when empty), password, security (0 none, 1 SSL, 2
	 * STARTTLS), timeout (s, 30 when empty), name given in EHLO ("localhost" when empty). An open
	 * SMTP session is closed first. Errors: -910.
	 */
	void sendEmail(ScannerState cmd)
	{
		CMyToken t = new CMyToken(CMyFormDlg.getTokenString(cmd), CMyFormDlg.tokenSeparator);
		final String server = stepText(t.GetNextToken(), cmd);
		int port = stepNumber(t.GetNextToken(), cmd);
		final String user = stepText(t.GetNextToken(), cmd);
		final String password = stepText(t.GetNextToken(), cmd);
		final int security = stepNumber(t.GetNextToken(), cmd);
		int timeout = stepNumber(t.GetNextToken(), cmd);
		String name = stepText(t.GetNextToken(), cmd);
		final int smtpPort = (port > 0) ? port : (security == 1 ? 465 : 25);
		final int timeoutMs = ((timeout <= 0) ? 30 : timeout) * 1000;
		final String helo = name.equals("") ? "localhost" : name;
		final MailSession previous = smtpSession;
		smtpSession = null;
		String error = offUiComms(new WorkComms()
		{
			@Override
			public String run() throws Exception
			{
				closeMailComms(previous);
				MailSession s = MailSession.open(server, smtpPort, security == 1, timeoutMs);
				try {
					if (s.smtpReply() != 220) {
						throw new IOException(s.reply);
					}
					if (s.smtp("EHLO " + helo) != 250 && s.smtp("HELO " + helo) != 250) {
						throw new IOException(s.reply);
					}
					if (security == 2) {
						if (s.smtp("STARTTLS") != 220) {
							throw new IOException(s.reply);
						}
						s.startTls();
						if (s.smtp("EHLO " + helo) != 250) {
							throw new IOException(s.reply);
						}
					}
					if (!user.equals("")) {
						if (s.smtp("AUTH LOGIN") != 334
								|| s.smtp(android.util.Base64.encodeToString(CUtil.toUtf8Bytes(user), android.util.Base64.NO_WRAP)) != 334
								|| s.smtp(android.util.Base64.encodeToString(CUtil.toUtf8Bytes(password), android.util.Base64.NO_WRAP)) != 235) {
							throw new IOException("Authentication failed!\r\n" + s.reply);
						}
					}
				} catch (IOException e) {
					closeMailComms(s);
					throw e;
				}
				smtpSession = s;
				return "";
			}
		});
		if (!error.equals("")) {
			reportComms(cmd, -910, "Error connecting to the SMTP server " + server + "!\r\n" + error, "1.3334");
			return;
		}
		reportComms(cmd, 0, "", "");
	}

	/**
	 * Sends a message through the open SMTP session (op 162). Parameters: sender name, sender
	 * address, To, Cc and Bcc lists (';' separated, each "Name &lt;address&gt;" or "address"),
	 * subject, body (HTML when it starts with &lt;html&gt;), attachments (';' separated files).
	 * Errors: -912 not connected, -1 a missing attachment, -903 the server refused.
	 */
	void sendMail(ScannerState cmd)
	{
		CMyToken t = new CMyToken(CMyFormDlg.getTokenString(cmd), CMyFormDlg.tokenSeparator);
		String fromName = stepText(t.GetNextToken(), cmd);
		final String fromAddress = stepText(t.GetNextToken(), cmd);
		ArrayList<String> to = listComms(stepText(t.GetNextToken(), cmd));
		ArrayList<String> cc = listComms(stepText(t.GetNextToken(), cmd));
		ArrayList<String> bcc = listComms(stepText(t.GetNextToken(), cmd));
		String subject = stepText(t.GetNextToken(), cmd);
		String body = stepText(t.GetNextToken(), cmd);
		ArrayList<String> files = listComms(stepText(t.GetNextToken(), cmd));
		final MailSession s = smtpSession;
		if (s == null) {
			reportComms(cmd, -912, "Not connected to an SMTP server!", "1.3335");
			return;
		}
		final MailMessage message = new MailMessage();
		message.setFrom(fromName, fromAddress);
		final ArrayList<String> recipients = new ArrayList<String>();
		for (String item : to) {
			String[] a = mailAddressComms(item);
			message.addTo(a[0], a[1]);
			recipients.add(a[1]);
		}
		for (String item : cc) {
			String[] a = mailAddressComms(item);
			message.addCc(a[0], a[1]);
			recipients.add(a[1]);
		}
		for (String item : bcc) {
			recipients.add(mailAddressComms(item)[1]);
		}
		message.setSubject(subject);
		message.setBody(body);
		for (String file : files) {
			String path = CUtil.normalizePath(file);
			if (!CUtil.fileExists(path)) {
				reportComms(cmd, -1, "File \"" + path + "\" not found!", "1.3336");
				return;
			}
			message.addAttachment(path);
		}
		if (recipients.isEmpty()) {
			reportComms(cmd, -601, "The message has no recipient!", "1.3337");
			return;
		}
		String error = offUiComms(new WorkComms()
		{
			@Override
			public String run() throws Exception
			{
				try {
					if (s.smtp("MAIL FROM:<" + fromAddress + ">") != 250) {
						s.smtp("RSET");
						return s.reply;
					}
					for (String r : recipients) {
						int code = s.smtp("RCPT TO:<" + r + ">");
						if (code != 250 && code != 251) {
							String reply = s.reply;
							s.smtp("RSET");
							return reply;
						}
					}
					if (s.smtp("DATA") != 354) {
						return s.reply;
					}
					DataWriterComms data = new DataWriterComms(s.writer());
					String written = message.writeTo(data);
					if (!written.equals("")) {
						// The DATA section cannot be taken back: the session is dropped.
						smtpSession = null;
						s.close();
						return written;
					}
					if (!data.atLineStart()) {
						data.write("\r\n");
					}
					data.flush();
					if (s.smtp(".") != 250) {
						return s.reply;
					}
					return "";
				} catch (IOException e) {
					smtpSession = null;
					s.close();
					throw e;
				}
			}
		});
		if (!error.equals("")) {
			reportComms(cmd, -903, "Error sending the message!\r\n" + error, "1.3338");
			return;
		}
		reportComms(cmd, 0, "", "");
	}

	/** Closes the SMTP session (op 163); without one there is nothing to do. */
	void closeRemoteSession(int stepCode)
	{
		final MailSession s = smtpSession;
		smtpSession = null;
		if (s != null) {
			offUiComms(new WorkComms()
			{
				@Override
				public String run()
				{
					closeMailComms(s);
					return "";
				}
			});
		}
		reportCodeComms(stepCode, 0, "", "");
	}

	/**
	 * Connects to a POP3 server and logs in (op 164). Parameters: server, port (110, or 995 for
	 * SSL, when empty), user, password, security (0 none, 1 SSL, 2 STLS), timeout (s, 30 when
	 * empty). An open POP3 session is closed first. Errors: -910.
	 */
	void connectSmtp(ScannerState cmd)
	{
		CMyToken t = new CMyToken(CMyFormDlg.getTokenString(cmd), CMyFormDlg.tokenSeparator);
		final String server = stepText(t.GetNextToken(), cmd);
		int port = stepNumber(t.GetNextToken(), cmd);
		final String user = stepText(t.GetNextToken(), cmd);
		final String password = stepText(t.GetNextToken(), cmd);
		final int security = stepNumber(t.GetNextToken(), cmd);
		int timeout = stepNumber(t.GetNextToken(), cmd);
		final int popPort = (port > 0) ? port : (security == 1 ? 995 : 110);
		final int timeoutMs = ((timeout <= 0) ? 30 : timeout) * 1000;
		final MailSession previous = popSession;
		popSession = null;
		String error = offUiComms(new WorkComms()
		{
			@Override
			public String run() throws Exception
			{
				closeMailComms(previous);
				MailSession s = MailSession.open(server, popPort, security == 1, timeoutMs);
				try {
					if (!s.popReply()) {
						throw new IOException(s.reply);
					}
					if (security == 2) {
						if (!s.pop("STLS")) {
							throw new IOException(s.reply);
						}
						s.startTls();
					}
					if (!s.pop("USER " + user) || !s.pop("PASS " + password)) {
						throw new IOException("Login failed!\r\n" + s.reply);
					}
				} catch (IOException e) {
					closeMailComms(s);
					throw e;
				}
				popSession = s;
				return "";
			}
		});
		if (!error.equals("")) {
			reportComms(cmd, -910, "Error connecting to the POP3 server " + server + "!\r\n" + error, "1.3339");
			return;
		}
		reportComms(cmd, 0, "", "");
	}

	/**
	 * Runs one POP3 command on the open session (a multi-line answer is read when lines is
	 * given); returns "" or the error text, "" also for the session being gone (notConnected).
	 */
	private static String popCommandComms(final String command, final StringHolder status, final StringHolder lines)
	{
		final MailSession s = popSession;
		return offUiComms(new WorkComms()
		{
			@Override
			public String run() throws Exception
			{
				try {
					if (!s.pop(command)) {
						return s.reply;
					}
					status.value = s.reply;
					if (lines != null) {
						lines.value = s.popLines();
					}
					return "";
				} catch (IOException e) {
					popSession = null;
					s.close();
					throw e;
				}
			}
		});
	}

	/**
	 * The mailbox's state (op 165): number of messages and their total size in bytes into two
	 * targets. Errors: -912 not connected, -903 the server refused.
	 */
	void getMailboxStatus(ScannerState cmd)
	{
		CMyToken t = new CMyToken(CMyFormDlg.getTokenString(cmd), CMyFormDlg.tokenSeparator);
		String countTarget = t.GetNextToken();
		String sizeTarget = t.GetNextToken();
		if (popSession == null) {
			reportComms(cmd, -912, "Not connected to a POP3 server!", "1.3340");
			return;
		}
		StringHolder status = new StringHolder("");
		String error = popCommandComms("STAT", status, null);
		if (!error.equals("")) {
			reportComms(cmd, -903, "Error reading the mailbox state!\r\n" + error, "1.3341");
			return;
		}
		String[] parts = status.value.trim().split("\\s+");
		targetComms(countTarget, CUtil.intToText(parts.length > 1 ? CUtil.StringToInt(parts[1]) : 0), false, cmd);
		targetComms(sizeTarget, parts.length > 2 ? CUtil.LongToString(CUtil.StringToLong(parts[2])) : "0", false, cmd);
		reportComms(cmd, 0, "", "");
	}

	/**
	 * Downloads a message into a file (op 166). Parameters: message number (1 for the first),
	 * file. Errors: -912 not connected, -6 invalid number, -903 the server refused, -1 the file.
	 */
	void readMessage(ScannerState cmd)
	{
		CMyToken t = new CMyToken(CMyFormDlg.getTokenString(cmd), CMyFormDlg.tokenSeparator);
		int number = stepNumber(t.GetNextToken(), cmd);
		String path = CUtil.normalizePath(stepText(t.GetNextToken(), cmd));
		if (popSession == null) {
			reportComms(cmd, -912, "Not connected to a POP3 server!", "1.3342");
			return;
		}
		if (number <= 0) {
			reportComms(cmd, -6, "Invalid message number " + number + "!", "1.3343");
			return;
		}
		StringHolder status = new StringHolder("");
		StringHolder content = new StringHolder("");
		String error = popCommandComms("RETR " + number, status, content);
		if (!error.equals("")) {
			reportComms(cmd, -903, "Error reading message " + number + "!\r\n" + error, "1.3344");
			return;
		}
		MessageParser parser = new MessageParser();
		error = parser.loadFromReader(new StringReader(content.value));
		if (error.equals("")) {
			error = parser.saveToFile(path);
		}
		reportComms(cmd, error.equals("") ? 0 : -1, error, "1.3345");
	}

	/**
	 * Marks a message for deletion (op 167); the server deletes it when the session ends well
	 * (disconnectMail). Parameter: message number. Errors: -912, -6, -903.
	 */
	void deleteMessage(ScannerState cmd)
	{
		CMyToken t = new CMyToken(CMyFormDlg.getTokenString(cmd), CMyFormDlg.tokenSeparator);
		int number = stepNumber(t.GetNextToken(), cmd);
		if (popSession == null) {
			reportComms(cmd, -912, "Not connected to a POP3 server!", "1.3346");
			return;
		}
		if (number <= 0) {
			reportComms(cmd, -6, "Invalid message number " + number + "!", "1.3347");
			return;
		}
		String error = popCommandComms("DELE " + number, new StringHolder(""), null);
		reportComms(cmd, error.equals("") ? 0 : -903, "Error deleting message " + number + "!\r\n" + error, "1.3348");
	}

	/** Ends the POP3 session (op 168): QUIT, which deletes the marked messages, then closes. */
	void disconnectMail(int stepCode)
	{
		final MailSession s = popSession;
		popSession = null;
		if (s == null) {
			reportCodeComms(stepCode, 0, "", "");
			return;
		}
		String error = offUiComms(new WorkComms()
		{
			@Override
			public String run() throws Exception
			{
				try {
					return s.pop("QUIT") ? "" : s.reply;
				} finally {
					s.close();
				}
			}
		});
		reportCodeComms(stepCode, error.equals("") ? 0 : -911, "Error disconnecting from the POP3 server!\r\n" + error, "1.3349");
	}

	/**
	 * Reads the headers of a message file (op 169). Parameters: file, then targets for From, To,
	 * Cc, Subject and Date (encoded words decoded).
	 */
	void parseRecord(ScannerState cmd)
	{
		CMyToken t = new CMyToken(CMyFormDlg.getTokenString(cmd), CMyFormDlg.tokenSeparator);
		String path = CUtil.normalizePath(stepText(t.GetNextToken(), cmd));
		MessageParser parser = new MessageParser();
		String error = parser.loadFromFile(path);
		if (!error.equals("")) {
			reportComms(cmd, -1, error, "1.3350");
			return;
		}
		targetComms(t.GetNextToken(), parser.decodeEncodedWords(parser.getFrom()), true, cmd);
		targetComms(t.GetNextToken(), parser.decodeEncodedWords(parser.getHeader("To:", 0).trim()), true, cmd);
		targetComms(t.GetNextToken(), parser.decodeEncodedWords(parser.getHeader("Cc:", 0).trim()), true, cmd);
		targetComms(t.GetNextToken(), parser.decodeEncodedWords(parser.getSubject()), true, cmd);
		targetComms(t.GetNextToken(), parser.getDate(), true, cmd);
		reportComms(cmd, 0, "", "");
	}

	/**
	 * Unique ids of the messages (op 348, POP3 UIDL). Parameters: message number (all when 0 or
	 * empty), target of the id (of all ids in message order, separated by CR), target of the
	 * number of ids. Errors: -912, -903.
	 */
	void getMessageUids(ScannerState cmd)
	{
		CMyToken t = new CMyToken(CMyFormDlg.getTokenString(cmd), CMyFormDlg.tokenSeparator);
		int number = stepNumber(t.GetNextToken(), cmd);
		String idTarget = t.GetNextToken();
		String countTarget = t.GetNextToken();
		if (popSession == null) {
			reportComms(cmd, -912, "Not connected to a POP3 server!", "1.3351");
			return;
		}
		StringHolder status = new StringHolder("");
		StringHolder lines = new StringHolder("");
		String error = (number > 0) ? popCommandComms("UIDL " + number, status, null) : popCommandComms("UIDL", status, lines);
		if (!error.equals("")) {
			reportComms(cmd, -903, "Error reading the message ids!\r\n" + error, "1.3352");
			return;
		}
		StringBuilder ids = new StringBuilder();
		int count = 0;
		if (number > 0) {
			String[] parts = status.value.trim().split("\\s+");
			ids.append(parts.length > 2 ? parts[2] : "");
			count = 1;
		} else {
			for (String line : lines.value.split("\r\n")) {
				String[] parts = line.trim().split("\\s+");
				if (parts.length >= 2) {
					if (count > 0) {
						ids.append('\r');
					}
					ids.append(parts[1]);
					count++;
				}
			}
		}
		targetComms(idTarget, ids.toString(), true, cmd);
		targetComms(countTarget, CUtil.intToText(count), false, cmd);
		reportComms(cmd, 0, "", "");
	}

	/**
	 * Reads the body of a message file and saves its attachments (op 349). Parameters: file,
	 * body target, folder for the attachments (not saved when empty), target of the attachment
	 * file names (';' separated).
	 */
	void applyMessageToTargets(ScannerState cmd)
	{
		CMyToken t = new CMyToken(CMyFormDlg.getTokenString(cmd), CMyFormDlg.tokenSeparator);
		String path = CUtil.normalizePath(stepText(t.GetNextToken(), cmd));
		String bodyTarget = t.GetNextToken();
		String folder = stepText(t.GetNextToken(), cmd);
		String namesTarget = t.GetNextToken();
		MessageParser parser = new MessageParser();
		String error = parser.loadFromFile(path);
		if (!error.equals("")) {
			reportComms(cmd, -1, error, "1.3353");
			return;
		}
		if (!folder.equals("")) {
			folder = CUtil.withTrailingSeparator(CUtil.normalizePath(folder), false);
			new File(folder).mkdirs();
		}
		StringHolder names = new StringHolder("");
		String body = parser.extractBody(names, folder);
		targetComms(bodyTarget, body, true, cmd);
		targetComms(namesTarget, names.value, true, cmd);
		reportComms(cmd, 0, "", "");
	}

	/**
	 * Hands a message to the phone's mail app (op 611), where the user sends it. Parameters: To,
	 * Cc and Bcc lists (';' separated addresses), subject, body, attachments (';' separated
	 * files), title of the app chooser. Errors: -1 an attachment, -915 no app.
	 */
	void sendEmail2(ScannerState cmd)
	{
		CMyToken t = new CMyToken(CMyFormDlg.getTokenString(cmd), CMyFormDlg.tokenSeparator);
		ArrayList<String> to = listComms(stepText(t.GetNextToken(), cmd));
		ArrayList<String> cc = listComms(stepText(t.GetNextToken(), cmd));
		ArrayList<String> bcc = listComms(stepText(t.GetNextToken(), cmd));
		String subject = stepText(t.GetNextToken(), cmd);
		String body = stepText(t.GetNextToken(), cmd);
		ArrayList<String> files = listComms(stepText(t.GetNextToken(), cmd));
		String title = stepText(t.GetNextToken(), cmd);
		ArrayList<Uri> uris = new ArrayList<Uri>();
		for (String file : files) {
			try {
				uris.add(form.getShareUri(CUtil.normalizePath(file)));
			} catch (Exception e) {
				reportComms(cmd, -1, "Error attaching file \"" + file + "\"!\r\n" + CUtil.exceptionMessage(e), "1.3354");
				return;
			}
		}
		final Intent send = new Intent(uris.size() > 1 ? Intent.ACTION_SEND_MULTIPLE : Intent.ACTION_SEND);
		send.setType("message/rfc822");
		send.putExtra(Intent.EXTRA_EMAIL, mailListComms(to));
		send.putExtra(Intent.EXTRA_CC, mailListComms(cc));
		send.putExtra(Intent.EXTRA_BCC, mailListComms(bcc));
		send.putExtra(Intent.EXTRA_SUBJECT, subject);
		send.putExtra(Intent.EXTRA_TEXT, body);
		if (uris.size() == 1) {
			send.putExtra(Intent.EXTRA_STREAM, uris.get(0));
		} else if (uris.size() > 1) {
			send.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
		}
		if (!uris.isEmpty()) {
			send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		}
		final Intent chooser = Intent.createChooser(send, title);
		if (stepOnUiThread(cmd, -915, "Error starting intent!\r\n", "1.3355", new StepWork()
		{
			@Override
			public void run() throws Exception
			{
				form.startActivity(chooser);
			}
		})) {
			reportComms(cmd, 0, "", "");
		}
	}

	private static String[] mailListComms(ArrayList<String> items)
	{
		String[] addresses = new String[items.size()];
		for (int i = 0; i < addresses.length; i++) {
			addresses[i] = mailAddressComms(items.get(i))[1];
		}
		return addresses;
	}

	// ================================================================== P. printing

	/** Printer slot n (1..10), made when missing. */
	private static PrinterSlot slotComms(int n)
	{
		if (CDadosCarregados.printerSlots[n - 1] == null) {
			CDadosCarregados.printerSlots[n - 1] = new PrinterSlot();
		}
		return CDadosCarregados.printerSlots[n - 1];
	}

	/**
	 * Sends data to an open printer (op 4). Parameters: printer slot (1..10; 0 or empty = the one
	 * chosen with updatePrinterConfig), data, kind of data (1 text in the printer's encoding,
	 * 2 hexadecimal bytes, 3 the contents of the file the data names), copies (1 when empty), ask
	 * before each further copy (1: "Continue Printing?", No stops), target of the number of
	 * bytes sent. Errors: -6 printer, -912 not open, -1 data or file, -903 writing.
	 */
	void printReport(ScannerState cmd)
	{
		CMyToken t = new CMyToken(CMyFormDlg.getTokenString(cmd), CMyFormDlg.tokenSeparator);
		int slot = stepNumber(t.GetNextToken(), cmd);
		String data = stepText(t.GetNextToken(), cmd);
		int kind = stepNumber(t.GetNextToken(), cmd);
		String copiesToken = t.GetNextToken();
		int copies = copiesToken.equals("") ? 1 : stepNumber(copiesToken, cmd);
		boolean ask = stepNumber(t.GetNextToken(), cmd) == 1;
		String sentTarget = t.GetNextToken();
		if (slot == 0) {
			slot = CDadosCarregados.selectedPrinter;
		}
		if (slot < 1 || slot > CDadosCarregados.K_MAX_PRN_CMDS) {
			reportComms(cmd, -6, CDadosCarregados.getPrintMessage(3) + "\r\nInvalid printer " + slot + "!", "1.3356");
			return;
		}
		final PrinterSlot printer = slotComms(slot);
		if (!printer.isOpen()) {
			reportComms(cmd, -912, CDadosCarregados.getPrintMessage(3) + "\r\nThe printer " + slot + " is not open!", "1.3357");
			return;
		}
		byte[] bytes;
		if (kind == 2) {
			bytes = CUtil.hexToBytes(data.replace(" ", ""));
		} else if (kind == 3) {
			IntHolder size = new IntHolder(0);
			String path = CUtil.normalizePath(data);
			byte[] all = CUtil.fileExists(path) ? CUtil.readFileBytes(path, size) : null;
			bytes = (all == null) ? null : java.util.Arrays.copyOf(all, size.value);
		} else {
			bytes = printer.encode(data);
		}
		if (bytes == null) {
			reportComms(cmd, -1, (kind == 3) ? CDadosCarregados.getPrintMessage(0) + data + CDadosCarregados.getPrintMessage(1)
					: "Invalid data to print!", "1.3358");
			return;
		}
		final byte[] output = bytes;
		long sent = 0;
		for (int copy = 0; copy < copies; copy++) {
			if (copy > 0 && ask) {
				IntHolder answer = new IntHolder(-1);
				CUtil.askYesNoOnUiThread("", CDadosCarregados.getPrintMessage(13), form, handler, answer);
				if (answer.value != 1) {
					break;
				}
			}
			String error = offUiComms(new WorkComms()
			{
				@Override
				public String run()
				{
					return printer.write(output);
				}
			});
			if (!error.equals("")) {
				targetComms(sentTarget, CUtil.LongToString(sent), false, cmd);
				reportComms(cmd, -903, CDadosCarregados.getPrintMessage(21) + "\r\n" + error, "1.3359");
				return;
			}
			sent += output.length;
		}
		targetComms(sentTarget, CUtil.LongToString(sent), false, cmd);
		reportComms(cmd, 0, "", "");
	}

	/**
	 * Printer settings (op 159). Parameters: printer slot (1..10), which becomes the one printReport
	 * uses without a slot; text encoding (1 UTF-8, 2 UTF-7, 3 ISO-8859-1, 4 UTF-16LE, 5 one byte
	 * per character; kept when empty); Bluetooth printer language (CDadosCarregados.btPrinterType:
	 * 1 ZPL, 2 EPL, 3 CPCL, 4 ESC/POS, 5 IR; kept when empty).
	 */
	void updatePrinterConfig(ScannerState cmd)
	{
		CMyToken t = new CMyToken(CMyFormDlg.getTokenString(cmd), CMyFormDlg.tokenSeparator);
		int slot = stepNumber(t.GetNextToken(), cmd);
		String encodingToken = t.GetNextToken();
		String languageToken = t.GetNextToken();
		int encoding = encodingToken.equals("") ? 0 : stepNumber(encodingToken, cmd);
		int language = languageToken.equals("") ? 0 : stepNumber(languageToken, cmd);
		if (slot < 1 || slot > CDadosCarregados.K_MAX_PRN_CMDS || encoding < 0 || encoding > 5 || language < 0 || language > 5) {
			reportComms(cmd, -601, CDadosCarregados.getPrintMessage(3) + "\r\nInvalid printer settings!", "1.3360");
			return;
		}
		CDadosCarregados.selectedPrinter = slot;
		if (encoding > 0) {
			slotComms(slot).encoding = encoding;
		}
		if (language > 0) {
			CDadosCarregados.btPrinterType = language;
		}
		reportComms(cmd, 0, "", "");
	}

	/**
	 * Opens (or closes) a printer (op 332). Parameters: printer slot (1..10), type (0 closes the
	 * slot, 1 TCP/IP, 2 UDP, 3 Bluetooth SPP, 4 file), address (host, Bluetooth device address or
	 * file), port (9100 when empty), timeout (s, 10 when empty), append to the file (1). Errors:
	 * -6 slot, -910 the connection.
	 */
	void loadPrinter(ScannerState cmd)
	{
		CMyToken t = new CMyToken(CMyFormDlg.getTokenString(cmd), CMyFormDlg.tokenSeparator);
		final int slot = stepNumber(t.GetNextToken(), cmd);
		final int type = stepNumber(t.GetNextToken(), cmd);
		final String address = stepText(t.GetNextToken(), cmd);
		final int port = stepNumber(t.GetNextToken(), cmd);
		int timeout = stepNumber(t.GetNextToken(), cmd);
		final boolean append = stepNumber(t.GetNextToken(), cmd) == 1;
		if (slot < 1 || slot > CDadosCarregados.K_MAX_PRN_CMDS) {
			reportComms(cmd, -6, CDadosCarregados.getPrintMessage(3) + "\r\nInvalid printer " + slot + "!", "1.3361");
			return;
		}
		final PrinterSlot printer = slotComms(slot);
		if (type == 0) {
			printer.close(slot - 1);
			reportComms(cmd, 0, "", "");
			return;
		}
		final int timeoutMs = ((timeout <= 0) ? 10 : timeout) * 1000;
		String error = offUiComms(new WorkComms()
		{
			@Override
			public String run()
			{
				return printer.open(slot - 1, type, address, port, timeoutMs, append);
			}
		});
		if (!error.equals("")) {
			reportComms(cmd, -910, ((type == PrinterSlot.FILE) ? CDadosCarregados.printMessages[25]
					: CDadosCarregados.getPrintMessage(15)) + "\r\n" + address + "\r\n" + error, "1.3362");
			return;
		}
		reportComms(cmd, 0, "", "");
	}

	// ================================================================== R. security

	/**
	 * Hashes and ciphers (op 306). Parameters: command, input (a file for 1-5, a text
	 * otherwise), target, key, iterations (1000 when empty). Commands: 1 MD5, 2 SHA-256,
	 * 3 HMAC-SHA256 with the key, 4 key-derived hash (HMAC-SHA256 KDF with the key and iterations),
	 * 5 CRC32 of a file; 6-10 the same of a text (UTF-8); 11 encrypt a text with the key (the
	 * runtime's text cipher, as the project's passwords), 12 decrypt one. Hashes are upper-case
	 * hexadecimal. Errors: -601 command, -1 the file.
	 */
	void runSecurityCommand(ScannerState cmd)
	{
		CMyToken t = new CMyToken(CMyFormDlg.getTokenString(cmd), CMyFormDlg.tokenSeparator);
		int command = stepNumber(t.GetNextToken(), cmd);
		String input = stepText(t.GetNextToken(), cmd);
		String target = t.GetNextToken();
		String key = stepText(t.GetNextToken(), cmd);
		String iterationsToken = t.GetNextToken();
		int iterations = iterationsToken.equals("") ? 1000 : stepNumber(iterationsToken, cmd);
		String path = CUtil.normalizePath(input);
		byte[] text = CUtil.toUtf8Bytes(input);
		String result;
		switch (command) {
			case 1:
				result = CUtil.md5File(path);
				break;
			case 2:
				result = CUtil.sha256File(path);
				break;
			case 3:
				result = CUtil.hmacSha256File(path, key);
				break;
			case 4:
				result = CUtil.cipherFileHash(path, key, iterations);
				break;
			case 5:
				result = CUtil.fileCrc32Hex(path);
				break;
			case 6:
				result = CUtil.md5Hex(text, text.length);
				break;
			case 7:
				result = CUtil.sha256Hex(text, text.length);
				break;
			case 8:
				result = CUtil.hmacSha256Bytes(text, text.length, key);
				break;
			case 9:
				result = CUtil.cipherBytesHash(text, text.length, key, iterations);
				break;
			case 10:
				result = CUtil.crc32Hex(text, text.length);
				break;
			case 11:
				result = CUtil.encryptText(input, key, true);
				break;
			case 12:
				result = CUtil.decryptText(input, key, true);
				break;
			default:
				reportComms(cmd, -601, "Invalid security command " + command + "!", "1.3363");
				return;
		}
		if (command <= 5 && result.equals("")) {
			reportComms(cmd, -1, CDadosCarregados.getPrintMessage(0) + path + CDadosCarregados.getPrintMessage(1), "1.3364");
			return;
		}
		targetComms(target, result, true, cmd);
		reportComms(cmd, 0, "", "");
	}

	/**
	 * Decrypts a file made by the runtime's file cipher (op 307). Parameters: encrypted file,
	 * output file, key, with CRC (1). Errors: -1 reading, decrypting or writing.
	 */
	void decryptFile(ScannerState cmd)
	{
		CMyToken t = new CMyToken(CMyFormDlg.getTokenString(cmd), CMyFormDlg.tokenSeparator);
		String source = CUtil.normalizePath(stepText(t.GetNextToken(), cmd));
		String destination = CUtil.normalizePath(stepText(t.GetNextToken(), cmd));
		String key = stepText(t.GetNextToken(), cmd);
		boolean crc = stepNumber(t.GetNextToken(), cmd) == 1;
		IntHolder size = new IntHolder(0);
		byte[] data = CUtil.fileExists(source) ? CUtil.readFileBytes(source, size) : null;
		String error;
		if (data == null) {
			error = CDadosCarregados.getPrintMessage(0) + source + CDadosCarregados.getPrintMessage(1);
		} else {
			ByteArrayHolder clear = new ByteArrayHolder(null);
			IntHolder length = new IntHolder(0);
			if (!CUtil.decryptNative(key, data, size.value, clear, length, crc, true)) {
				error = "Error decrypting file \"" + source + "\"!";
			} else {
				error = "";
				try {
					OutputStream out = new FileOutputStream(destination);
					out.write(clear.data, 0, length.value);
					out.close();
				} catch (Exception e) {
					error = CDadosCarregados.getPrintMessage(25) + "\r\n" + destination + "\r\n" + CUtil.exceptionMessage(e);
				}
			}
		}
		reportComms(cmd, error.equals("") ? 0 : -1, error, "1.3365");
	}

	/**
	 * The fingerprint of the certificate the app is signed with (op 613). Parameters: target,
	 * algorithm (1 SHA-1, 2 SHA-256 (the default), 3 MD5), separator between the bytes. With
	 * several signers the fingerprints are separated by CR. Errors: -1.
	 */
	@SuppressWarnings("deprecation")
	void getSigningFingerprint(ScannerState cmd)
	{
		CMyToken t = new CMyToken(CMyFormDlg.getTokenString(cmd), CMyFormDlg.tokenSeparator);
		String target = t.GetNextToken();
		int algorithm = stepNumber(t.GetNextToken(), cmd);
		String separator = stepText(t.GetNextToken(), cmd);
		String name = (algorithm == 1) ? "SHA-1" : (algorithm == 3) ? "MD5" : "SHA-256";
		try {
			PackageManager pm = form.getPackageManager();
			Signature[] signatures;
			if (Build.VERSION.SDK_INT >= 28) {
				SigningInfo info = pm.getPackageInfo(form.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES).signingInfo;
				if (info == null) {
					signatures = null;
				} else if (info.hasMultipleSigners()) {
					signatures = info.getApkContentsSigners();
				} else {
					Signature[] history = info.getSigningCertificateHistory();
					signatures = (history == null || history.length == 0) ? null : new Signature[] { history[history.length - 1] };
				}
			} else {
				signatures = pm.getPackageInfo(form.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
			}
			if (signatures == null || signatures.length == 0) {
				reportComms(cmd, -1, "The app has no signing certificate!", "1.3366");
				return;
			}
			StringBuilder result = new StringBuilder();
			for (Signature s : signatures) {
				if (result.length() > 0) {
					result.append('\r');
				}
				result.append(CUtil.bytesToHex(MessageDigest.getInstance(name).digest(s.toByteArray()), separator));
			}
			targetComms(target, result.toString(), true, cmd);
			reportComms(cmd, 0, "", "");
		} catch (Exception e) {
			reportComms(cmd, -1, "Error reading the signing certificate!\r\n" + CUtil.exceptionMessage(e), "1.3367");
		}
	}

	// ================================================================== S. projects and texts

	/**
	 * Opens a project database of the data folder (or a full path) the way the launcher does
	 * and finds the form to start: firstForm when the project has it, else the page marked first,
	 * else the lowest. Returns "" or the error text; size gets the form's design size.
	 */
	private static String openProjectComms(String file, DbConnection db, IntHolder firstForm, IntHolder width, IntHolder height)
	{
		String path = file.startsWith("/") ? file : CUtil.normalizePath(CDadosCarregados.dataPath + "\\" + file);
		if (file.equals("") || !CUtil.fileExists(path)) {
			return "Error. Unable to open the project " + file + ".\r\nFile not found!";
		}
		if (!db.open(path, "", CDadosCarregados.K_DB_FIELDS, false, true)) {
			return "Error. Unable to open the project " + file + ".";
		}
		DbQuery q = new DbQuery(db);
		if (!q.execute("Select PAGIDJ, PAGWDT, PAGHGT From MFPAG Order By PAGFPG Desc, PAGIDJ") || !q.moveFirst()) {
			String error = "Error. The project " + file + " has no form!\r\n" + q.error;
			q.close();
			db.close();
			return error;
		}
		int wanted = firstForm.value;
		while (!q.isEof() && wanted > 0 && CUtil.StringToInt(q.readString(0)) != wanted) {
			q.moveNext();
		}
		if (q.isEof()) {
			q.moveFirst();
		}
		firstForm.value = CUtil.StringToInt(q.readString(0));
		width.value = CUtil.StringToInt(q.readString(1));
		height.value = CUtil.StringToInt(q.readString(2));
		q.close();
		return "";
	}

	private static String projectNameComms(String file)
	{
		String name = new File(CUtil.normalizePath(file)).getName();
		return name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name;
	}

	/** Makes the opened project the current one (its database, name, resources and size). */
	private static void useProjectComms(DbConnection db, String file, int width, int height)
	{
		CDadosCarregados.mainDatabase = db;
		CDadosCarregados.appDatabase = db;
		CDadosCarregados.projectName = projectNameComms(file);
		CDadosCarregados.appPath = CUtil.normalizePath(CDadosCarregados.dataPath + "\\" + CDadosCarregados.projectName + ".KIU");
		if (width > 0 && height > 0) {
			CDadosCarregados.formWidth = width;
			CDadosCarregados.formHeight = height;
		}
	}

	/** The intent of a project's first form. */
	private Intent firstFormIntentComms(int formId, boolean first)
	{
		Intent intent = new Intent(form, CMyFormDlg.class);
		intent.putExtra("m_lauchTimeStamp", CDadosCarregados.lastTimestamp);
		intent.putExtra("PAGIDJ", formId);
		intent.putExtra("FIRST_FORM", first);
		intent.putExtra("SUB_PROJECT", "");
		return intent;
	}

	/**
	 * Switches to another project (op 17; the script ends): its database becomes the project's,
	 * and its first form starts in a new launch, so the forms of the old project close as soon as
	 * they get control back; when the new project's first form closes, the program ends as after
	 * the launcher's project. Parameters: project database (a file of the data folder), first
	 * form (the project's own when empty or 0). Errors: -1.
	 */
	void initProject(ScannerState cmd)
	{
		CMyToken t = new CMyToken(CMyFormDlg.getTokenString(cmd), CMyFormDlg.tokenSeparator);
		String file = stepText(t.GetNextToken(), cmd);
		IntHolder formId = new IntHolder(stepNumber(t.GetNextToken(), cmd));
		IntHolder width = new IntHolder(0);
		IntHolder height = new IntHolder(0);
		DbConnection db = new DbConnection();
		String error = openProjectComms(file, db, formId, width, height);
		if (!error.equals("")) {
			reportComms(cmd, -1, error, "1.3368");
			return;
		}
		DbConnection old = CDadosCarregados.mainDatabase;
		DbConnection oldApp = CDadosCarregados.appDatabase;
		useProjectComms(db, file, width.value, height.value);
		if (old != null && old != db) {
			old.close();
		}
		if (oldApp != null && oldApp != old && oldApp != db) {
			oldApp.close();
		}
		long now = System.currentTimeMillis();
		CDadosCarregados.lastTimestamp = (now == CDadosCarregados.lastTimestamp) ? now + 1 : now;
		final Intent intent = firstFormIntentComms(formId.value, true);
		CUtil.runOnUiThread(true, handler, new UiAction()
		{
			@Override
			public void run()
			{
				form.startActivityForResult(intent, 2);
			}
		});
		reportComms(cmd, 0, "", "");
	}

	/**
	 * Runs another project and waits until its first form closes (ops 47 and 226), then goes on
	 * with this project. Parameters: project database (a file of the data folder), first form
	 * (the project's own when empty or 0). callerFormId is the calling form (op 47) or "-1"
	 * (op 226): with "-1" the calling form closes (result 5) once the project has run. A project
	 * that closed with 5..9 closes the calling form with the same code. Returns -1 when the
	 * calling form closes (the script stops), 1 when it goes on, 0 on error (-1).
	 */
	int runProject(ScannerState cmd, String callerFormId, int startPlane, int flags)
	{
		CMyToken t = new CMyToken(CMyFormDlg.getTokenString(cmd), CMyFormDlg.tokenSeparator);
		String file = stepText(t.GetNextToken(), cmd);
		IntHolder formId = new IntHolder(stepNumber(t.GetNextToken(), cmd));
		IntHolder width = new IntHolder(0);
		IntHolder height = new IntHolder(0);
		DbConnection db = new DbConnection();
		String error = openProjectComms(file, db, formId, width, height);
		if (!error.equals("")) {
			reportComms(cmd, -1, error, "1.3369");
			return 0;
		}
		DbConnection oldMain = CDadosCarregados.mainDatabase;
		DbConnection oldApp = CDadosCarregados.appDatabase;
		String oldName = CDadosCarregados.projectName;
		String oldPath = CDadosCarregados.appPath;
		int oldWidth = CDadosCarregados.formWidth;
		int oldHeight = CDadosCarregados.formHeight;
		useProjectComms(db, file, width.value, height.value);
		startFormAndWait(firstFormIntentComms(formId.value, false));
		CDadosCarregados.mainDatabase = oldMain;
		CDadosCarregados.appDatabase = oldApp;
		CDadosCarregados.projectName = oldName;
		CDadosCarregados.appPath = oldPath;
		CDadosCarregados.formWidth = oldWidth;
		CDadosCarregados.formHeight = oldHeight;
		CDadosCarregados.currentForm = form;
		db.close();
		reportComms(cmd, 0, "", "");
		int status = form.pendingStatus;
		if (status >= 5 && status <= 9) {
			finishWithResult(status, cmd);
			return -1;
		}
		if (callerFormId.equals("-1")) {
			finishWithResult(5, cmd);
			return -1;
		}
		return 1;
	}

	/**
	 * Checks a project database (op 189). Parameters: project database (the current project
	 * when empty), target of the result (1 valid, 0 not). A project is valid when its database
	 * passes SQLite's check and has forms (MFPAG), controls (MFPGD) and actions (MFACT); an
	 * invalid one is also reported (-1).
	 */
	void validateProject(ScannerState cmd)
	{
		CMyToken t = new CMyToken(CMyFormDlg.getTokenString(cmd), CMyFormDlg.tokenSeparator);
		String file = stepText(t.GetNextToken(), cmd);
		String target = t.GetNextToken();
		DbConnection db = CDadosCarregados.mainDatabase;
		DbConnection opened = null;
		String error = "";
		if (!file.equals("")) {
			String path = file.startsWith("/") ? file : CUtil.normalizePath(CDadosCarregados.dataPath + "\\" + file);
			opened = new DbConnection();
			if (!CUtil.fileExists(path)) {
				error = "File not found!";
			} else if (!opened.open(path, "", CDadosCarregados.K_DB_FIELDS, false, true)) {
				error = "Unable to open the database!";
			}
			db = opened;
		}
		if (error.equals("")) {
			DbQuery q = new DbQuery(db);
			if (!q.verify()) {
				error = "The database is damaged!\r\n" + q.error;
			} else {
				for (String table : new String[] { "MFPAG", "MFPGD", "MFACT" }) {
					if (!q.execute("Select Count(*) From sqlite_master Where type = 'table' And name = ? COLLATE NOCASE",
							new String[] { table }) || !q.moveFirst() || CUtil.StringToInt(q.readString(0)) == 0) {
						error = "The table " + table + " is missing!";
						break;
					}
				}
				if (error.equals("") && (!q.execute("Select Count(*) From MFPAG") || !q.moveFirst()
						|| CUtil.StringToInt(q.readString(0)) == 0)) {
					error = "The project has no form!";
				}
			}
			q.close();
		}
		if (opened != null) {
			opened.close();
		}
		targetComms(target, error.equals("") ? "1" : "0", false, cmd);
		reportComms(cmd, error.equals("") ? 0 : -1, "Invalid project " + (file.equals("") ? CDadosCarregados.projectName : file)
				+ "!\r\n" + error, "1.3370");
	}

	/**
	 * Translates the runtime's own texts (op 280). Parameters: pairs of a text number and its
	 * text. Numbers: 1 OK, 2 Cancel, 3 Space, 4 Caps Lock, 5 Shift, 6 Clear, 7 Enter (the
	 * keyboards' and dialogs' labels); 1000 + n the communication message n (0..59); 2000 + n the
	 * printing message n (0..25). loadDefaultLanguage puts the English texts back. Errors: -6.
	 */
	void applyLanguage(ScannerState cmd)
	{
		CMyToken t = new CMyToken(CMyFormDlg.getTokenString(cmd), CMyFormDlg.tokenSeparator);
		while (t.HasTokens()) {
			int id = stepNumber(t.GetNextToken(), cmd);
			String text = stepText(t.GetNextToken(), cmd);
			switch (id) {
				case 1:
					CDadosCarregados.labelOk = text;
					break;
				case 2:
					CDadosCarregados.labelCancel = text;
					break;
				case 3:
					CDadosCarregados.labelSpace = text;
					break;
				case 4:
					CDadosCarregados.labelCapsLock = text;
					break;
				case 5:
					CDadosCarregados.labelShift = text;
					break;
				case 6:
					CDadosCarregados.labelClear = text;
					break;
				case 7:
					CDadosCarregados.labelEnter = text;
					break;
				default:
					if (id >= 1000 && id < 1000 + CDadosCarregados.K_MAX_MSG) {
						CDadosCarregados.setCommMessage(id - 1000, text);
					} else if (id >= 2000 && id <= 2025) {
						CDadosCarregados.printMessages[id - 2000] = text;
					} else {
						reportComms(cmd, -6, "Invalid text number " + id + "!", "1.3371");
						return;
					}
					break;
			}
		}
		reportComms(cmd, 0, "", "");
	}

	/** Puts the runtime's own English texts back (op 435); see applyLanguage. */
	void loadDefaultLanguage(ScannerState cmd)
	{
		CDadosCarregados.labelOk = "OK";
		CDadosCarregados.labelCancel = "Cancel";
		CDadosCarregados.labelSpace = "Space";
		CDadosCarregados.labelCapsLock = "Caps Lock";
		CDadosCarregados.labelShift = "Shift";
		CDadosCarregados.labelClear = "Clear";
		CDadosCarregados.labelEnter = "Enter";
		CDadosCarregados.loadCommMessages();
		CDadosCarregados.loadPrintMessages();
		reportComms(cmd, 0, "", "");
	}

	/**
	 * Sets a parameter (op 480): a TERPAR row of MFTER, made when missing. Parameters: name,
	 * value, and where: 0 or empty the project, 1 the terminal configuration. Errors: -408.
	 */
	void setProjectParameter(ScannerState cmd)
	{
		CMyToken t = new CMyToken(CMyFormDlg.getTokenString(cmd), CMyFormDlg.tokenSeparator);
		String name = stepText(t.GetNextToken(), cmd);
		String value = stepText(t.GetNextToken(), cmd);
		boolean terminal = stepNumber(t.GetNextToken(), cmd) == 1;
		if (name.equals("")) {
			reportComms(cmd, -6, "No parameter name!", "1.3372");
			return;
		}
		DbQuery q = new DbQuery(terminal ? CDadosCarregados.configDatabase : CDadosCarregados.mainDatabase);
		boolean ok = CUtil.saveSetting(q, name, value, false);
		String error = q.error;
		q.close();
		reportComms(cmd, ok ? 0 : -408, "Error writing the parameter " + name + "!\r\n" + error, "1.3373");
	}

	/**
	 * Installs a project's resource package (op 558): the file &lt;folder&gt;\&lt;project&gt;.KIZ
	 * of the data folder is unpacked into &lt;project&gt;.KIU (SyncHelper.unzipProject), which it
	 * replaces, and removed. Parameters: project (the current one when empty), folder under the
	 * data folder (the data folder itself when empty). Returns true when a package was installed
	 * (the script stops, the form's resources having changed). Errors: -1.
	 */
	boolean updateProject(ScannerState cmd)
	{
		CMyToken t = new CMyToken(CMyFormDlg.getTokenString(cmd), CMyFormDlg.tokenSeparator);
		String project = stepText(t.GetNextToken(), cmd);
		String folder = stepText(t.GetNextToken(), cmd);
		if (project.equals("")) {
			project = CDadosCarregados.projectName;
		}
		String kiz = CUtil.normalizePath(CDadosCarregados.dataPath + "\\" + folder + "\\" + project + ".KIZ");
		if (!CUtil.fileExists(kiz)) {
			reportComms(cmd, 0, "", "");
			return false;
		}
		String error = SyncHelper.unzipProject(folder, project);
		if (!error.equals("")) {
			reportComms(cmd, -1, error, "1.3374");
			return false;
		}
		reportComms(cmd, 0, "", "");
		return true;
	}

	// ================================================================== T. speech input

	/** The speech recognizer, made when there is none yet; null with the reason in error. */
	private ProcessTask speechComms(StringHolder error)
	{
		if (CDadosCarregados.speechInputReceiver == null) {
			error.value = ProcessTask.initRecognizer(form);
		}
		if (CDadosCarregados.speechInputReceiver == null && error.value.equals("")) {
			error.value = "Speech recognition is not available!";
		}
		return CDadosCarregados.speechInputReceiver;
	}

	/** Prepares speech recognition (op 569; ProcessTask.initRecognizer). Errors: -1. */
	void validateAndBeep(ScannerState cmd)
	{
		StringHolder error = new StringHolder("");
		speechComms(error);
		reportComms(cmd, error.value.equals("") ? 0 : -1, error.value, "1.3375");
	}

	/**
	 * Starts continuous speech input (op 570): each thing said is written into the targets and
	 * raises the form's V_(2) event. Parameters: text target, confidence target, least confidence
	 * (0..100, the recognizer's score x 100) a result needs. Errors: -1.
	 */
	void validateNumbers(ScannerState cmd)
	{
		CMyToken t = new CMyToken(CMyFormDlg.getTokenString(cmd), CMyFormDlg.tokenSeparator);
		String textTarget = t.GetNextToken();
		String scoreTarget = t.GetNextToken();
		double minConfidence = CUtil.StringToDouble(form.CalculaExpressaoNum(t.GetNextToken(), CMyFormDlg.getVars(cmd)));
		StringHolder error = new StringHolder("");
		ProcessTask speech = speechComms(error);
		if (speech != null) {
			error.value = speech.startVoiceInput(form, textTarget, scoreTarget, minConfidence);
		}
		reportComms(cmd, error.value.equals("") ? 0 : -1, error.value, "1.3376");
	}

	/**
	 * Recognizes one thing said and waits for it (op 571). Parameters: text target, confidence
	 * target, with the system's recognition screen (1), timeout (s, 5 when empty), least
	 * confidence (0..100, the score x 100), prompt of the screen. Nothing is granted or assumed:
	 * without a result the targets are left as they are. Errors: -916 timeout, -1 otherwise.
	 */
	void checkLicenseStatus(ScannerState cmd)
	{
		CMyToken t = new CMyToken(CMyFormDlg.getTokenString(cmd), CMyFormDlg.tokenSeparator);
		String textTarget = t.GetNextToken();
		String scoreTarget = t.GetNextToken();
		boolean ui = stepNumber(t.GetNextToken(), cmd) == 1;
		int timeout = stepNumber(t.GetNextToken(), cmd);
		double minConfidence = CUtil.StringToDouble(form.CalculaExpressaoNum(t.GetNextToken(), CMyFormDlg.getVars(cmd)));
		String prompt = stepText(t.GetNextToken(), cmd);
		StringHolder error = new StringHolder("");
		ProcessTask speech = speechComms(error);
		StringHolder text = new StringHolder("");
		DoubleHolder confidence = new DoubleHolder(0);
		if (speech != null) {
			error.value = speech.recognizeBlocking(form, ui, timeout, minConfidence, prompt, text, confidence);
		}
		if (!error.value.equals("")) {
			reportComms(cmd, error.value.startsWith("Timeout") ? -916 : -1, error.value, "1.3377");
			return;
		}
		targetComms(textTarget, text.value, true, cmd);
		targetComms(scoreTarget, CUtil.DoubleToString(confidence.value, 12, 2), false, cmd);
		reportComms(cmd, 0, "", "");
	}

	/**
	 * Chooses the language of speech input (op 572). Parameter: language tag ("pt-PT", "en" …;
	 * the device's language when empty). Errors: -1 (also an unsupported language).
	 */
	void selectSpeechLanguage(ScannerState cmd)
	{
		CMyToken t = new CMyToken(CMyFormDlg.getTokenString(cmd), CMyFormDlg.tokenSeparator);
		String language = stepText(t.GetNextToken(), cmd);
		StringHolder error = new StringHolder("");
		ProcessTask speech = speechComms(error);
		if (speech != null) {
			error.value = speech.selectLanguage(form, language);
		}
		reportComms(cmd, error.value.equals("") ? 0 : -1, error.value, "1.3378");
	}

	/**
	 * Stops speech input (op 573). Parameter: release the recognizer (1), so the next speech
	 * step prepares a new one.
	 */
	void stopSpeechInput(ScannerState cmd)
	{
		CMyToken t = new CMyToken(CMyFormDlg.getTokenString(cmd), CMyFormDlg.tokenSeparator);
		boolean release = stepNumber(t.GetNextToken(), cmd) == 1;
		ProcessTask speech = CDadosCarregados.speechInputReceiver;
		String error = "";
		if (speech != null) {
			error = speech.cancelListening(form);
			if (release) {
				speech.releaseRecognizer();
			}
		}
		reportComms(cmd, error.equals("") ? 0 : -1, error, "1.3379");
	}

	// Port, socket, phone, location, device, image and critical section steps


	// ------------------------------------------------------------------ state

	static final int PORT_COUNT = 40;

	/** The serial device open on port n+1; null when the port is not a serial port. */
	static final RandomAccessFile[] serialFiles = new RandomAccessFile[PORT_COUNT];

	/** The listener of startLocationUpdates while updates run. */
	static LocationListener locationUpdates = null;

	/** The sound playSound is playing, released when it ends or the next one starts. */
	static MediaPlayer soundPlayer = null;

	/** Who holds each form's critical section (CMyFormDlg.displayInfo) and how deep. */
	static final class SectionState
	{
		Thread owner = null;
		int depth = 0;
		int waiting = 0;
	}

	static final WeakHashMap<TurnLock, SectionState> criticalSections = new WeakHashMap<TurnLock, SectionState>();

	// ------------------------------------------------------------------ step helpers

	private double devDouble(String token, ScannerState cmd)
	{
		return CUtil.StringToDouble(form.CalculaExpressaoNum(token, CMyFormDlg.getVars(cmd)));
	}

	private void devSet(ScannerState cmd, String target, String value, boolean isString)
	{
		form.SetTarget(target, value, true, isString, CMyFormDlg.getVars(cmd));
	}

	private Context devApp()
	{
		return form.getApplicationContext();
	}

	private static String devNumber(double d, int decimals)
	{
		return CUtil.DoubleToString(d, 15, decimals);
	}

	/** Milliseconds of a monotonic clock that also runs while the UI thread waits (timeouts). */
	private static long devClock()
	{
		return System.nanoTime() / 1000000L;
	}

	/** The bytes of a step's data: hex digits when hex, else one byte per character. */
	private static byte[] devBytes(String data, boolean hex)
	{
		byte[] b = hex ? CUtil.hexToBytes(data) : CUtil.toIso88591Bytes(data);
		return (b == null) ? new byte[0] : b;
	}

	/** The text of read bytes: hex digits when hex, else one character per byte. */
	private static String devText(byte[] b, boolean hex)
	{
		return hex ? CUtil.bytesToHex(b, "") : CUtil.bytesToLatin1String(b, b.length);
	}

	/**
	 * Reads up to max bytes (0: whatever has arrived) into out, waiting up to timeout ms for them
	 * (for the first byte when max is 0; timeout 0 takes only what is already there). A socket is
	 * read with its read timeout, so a closed connection is seen; other streams are polled with
	 * available(). Returns -1 when the stream has ended and nothing was read, else 0.
	 */
	private static int devRead(InputStream in, Socket socket, int max, int timeout, ByteArrayOutputStream out) throws IOException
	{
		long deadline = devClock() + Math.max(timeout, 0);
		byte[] buf = new byte[4096];
		boolean ended = false;
		while (true) {
			int want = (max > 0) ? Math.min(buf.length, max - out.size()) : buf.length;
			if (want <= 0) {
				break;
			}
			int n;
			if (socket != null) {
				long left = deadline - devClock();
				if (max <= 0 && out.size() > 0) {
					if (in.available() <= 0) {
						break;
					}
					left = 1;
				}
				socket.setSoTimeout((int) Math.max(1, Math.min(left, Integer.MAX_VALUE)));
				try {
					n = in.read(buf, 0, want);
				} catch (SocketTimeoutException e) {
					break;
				}
			} else {
				int available = in.available();
				if (available <= 0) {
					if ((max <= 0 && out.size() > 0) || devClock() >= deadline) {
						break;
					}
					CUtil.sleepMillis(10);
					continue;
				}
				n = in.read(buf, 0, Math.min(want, available));
			}
			if (n < 0) {
				ended = true;
				break;
			}
			out.write(buf, 0, n);
		}
		return (ended && out.size() == 0) ? -1 : 0;
	}

	// ------------------------------------------------------------------ ports 1..40

	private static boolean devPortOpen(int index)
	{
		return serialFiles[index] != null || CDadosCarregados.bluetoothSockets[index] != null;
	}

	private static InputStream devPortInput(int index) throws IOException
	{
		if (serialFiles[index] != null) {
			return new FileInputStream(serialFiles[index].getFD());
		}
		return CDadosCarregados.bluetoothSockets[index].getInputStream();
	}

	private static OutputStream devPortOutput(int index) throws IOException
	{
		if (serialFiles[index] != null) {
			return new FileOutputStream(serialFiles[index].getFD());
		}
		return CDadosCarregados.bluetoothSockets[index].getOutputStream();
	}

	/** Closes port index+1, whatever it is; errors are ignored. */
	private static void devClosePort(int index)
	{
		try {
			if (serialFiles[index] != null) {
				serialFiles[index].close();
			}
		} catch (Exception ignored) {
		}
		try {
			if (CDadosCarregados.bluetoothSockets[index] != null) {
				CDadosCarregados.bluetoothSockets[index].close();
			}
		} catch (Exception ignored) {
		}
		serialFiles[index] = null;
		CDadosCarregados.bluetoothSockets[index] = null;
	}

	/** The serial device file of a port name: a path as is, "COMn" or n through findSerialPortName. */
	private static String devSerialPath(String device)
	{
		String d = device.trim();
		if (d.startsWith("/")) {
			return d;
		}
		if (d.toUpperCase().startsWith("COM")) {
			d = d.substring(3).replace(":", "").trim();
		}
		return CUtil.findSerialPortName(CUtil.StringToInt(d));
	}

	/** The default Bluetooth adapter, or null when the device has none. */
	private static BluetoothAdapter devBluetoothAdapter()
	{
		if (CDadosCarregados.bluetoothAdapter == null) {
			CDadosCarregados.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		}
		return CDadosCarregados.bluetoothAdapter;
	}

	/**
	 * Connects an RFCOMM (serial port profile) socket to the device with that address or, when it
	 * is not an address, to the paired device with that name. Returns null with error set.
	 */
	private static BluetoothSocket devConnectBluetooth(String device, StringHolder error)
	{
		BluetoothAdapter adapter = devBluetoothAdapter();
		if (adapter == null) {
			error.value = "Bluetooth is not supported on this device!";
			return null;
		}
		try {
			if (!adapter.isEnabled()) {
				error.value = "Bluetooth is turned off!";
				return null;
			}
			BluetoothDevice remote = null;
			if (BluetoothAdapter.checkBluetoothAddress(device.toUpperCase())) {
				remote = adapter.getRemoteDevice(device.toUpperCase());
			} else {
				Set<BluetoothDevice> bonded = adapter.getBondedDevices();
				if (bonded != null) {
					for (BluetoothDevice d : bonded) {
						if (device.equalsIgnoreCase(d.getName())) {
							remote = d;
							break;
						}
					}
				}
			}
			if (remote == null) {
				error.value = "Bluetooth device \"" + device + "\" not found!";
				return null;
			}
			BluetoothSocket socket = CUtil.connectBluetoothSocket(adapter, remote, CDadosCarregados.SPP_UUID, error);
			if (socket == null && error.value.equals("")) {
				error.value = "Error connecting to " + device + "!";
			}
			return socket;
		} catch (SecurityException e) {
			error.value = "No permission to use Bluetooth!\r\n" + CUtil.exceptionMessage(e);
			return null;
		}
	}

	/**
	 * Opens port n (1..40). Tokens: port number, type (2 Bluetooth, otherwise serial), device (serial:
	 * a COM number, "COMn" or a device path; Bluetooth: the device address or the name of a paired
	 * device). An open port of that number is closed first.
	 */
	void openPort(ScannerState cmd)
	{
		CMyToken t = new CMyToken(CMyFormDlg.getTokenString(cmd), CMyFormDlg.tokenSeparator);
		int port = stepNumber(t.GetNextToken(), cmd);
		int type = stepNumber(t.GetNextToken(), cmd);
		String device = stepText(t.GetNextToken(), cmd);
		if (port < 1 || port > PORT_COUNT) {
			stepFail(cmd, -6, "Invalid port number: " + CUtil.intToText(port) + "!", "1.3200");
			return;
		}
		int index = port - 1;
		devClosePort(index);
		if (type == 2) {
			StringHolder error = new StringHolder("");
			BluetoothSocket socket = devConnectBluetooth(device, error);
			if (socket == null) {
				stepFail(cmd, -910, "Can't open port " + CUtil.intToText(port) + "!\r\n" + error.value, "1.3201");
				return;
			}
			CDadosCarregados.bluetoothSockets[index] = socket;
		} else {
			String path = devSerialPath(device);
			try {
				// "rw" would create a missing path as a plain file: only a device that exists opens.
				if (!new File(path).exists())
					throw new java.io.FileNotFoundException(path + " (No such device)");
				serialFiles[index] = new RandomAccessFile(path, "rw");
			} catch (Exception e) {
				stepFail(cmd, -910, "Can't open port " + path + "!\r\n" + CUtil.exceptionMessage(e), "1.3202");
				return;
			}
		}
		stepOk(cmd);
	}

	/** The index of the open port named by the step's first token, or -1 after reporting why not. */
	private int devOpenPortIndex(CMyToken t, ScannerState cmd, String invalidLocation, String closedLocation)
	{
		int port = stepNumber(t.GetNextToken(), cmd);
		if (port < 1 || port > PORT_COUNT) {
			stepFail(cmd, -6, "Invalid port number: " + CUtil.intToText(port) + "!", invalidLocation);
			return -1;
		}
		if (!devPortOpen(port - 1)) {
			stepFail(cmd, -912, "Port " + CUtil.intToText(port) + " not open!", closedLocation);
			return -1;
		}
		return port - 1;
	}

	/** Writes to a port. Tokens: port number, data, hex (1: the data is hexadecimal digits). */
	void writeToPort(ScannerState cmd)
	{
		CMyToken t = new CMyToken(CMyFormDlg.getTokenString(cmd), CMyFormDlg.tokenSeparator);
		int index = devOpenPortIndex(t, cmd, "1.3203", "1.3204");
		if (index < 0) {
			return;
		}
		String data = stepText(t.GetNextToken(), cmd);
		boolean hex = stepNumber(t.GetNextToken(), cmd) == 1;
		try {
			OutputStream out = devPortOutput(index);
			out.write(devBytes(data, hex));
			out.flush();
		} catch (Exception e) {
			stepFail(cmd, -1, CDadosCarregados.commMessages[17] + CUtil.intToText(index + 1) + "!\r\n" + CUtil.exceptionMessage(e), "1.3205");
			return;
		}
		stepOk(cmd);
	}

	/**
	 * Reads from a port. Tokens: port number, target, number of bytes (0: what has arrived),
	 * timeout in ms (0: no wait), hex (1: the target gets hexadecimal digits). Fails with -916 when
	 * a timeout was given and nothing arrived.
	 */
	void readFromPort(ScannerState cmd)
	{
		CMyToken t = new CMyToken(CMyFormDlg.getTokenString(cmd), CMyFormDlg.tokenSeparator);
		int index = devOpenPortIndex(t, cmd, "1.3206", "1.3207");
		if (index < 0) {
			return;
		}
		String target = t.GetNextToken();
		int count = stepNumber(t.GetNextToken(), cmd);
		int timeout = stepNumber(t.GetNextToken(), cmd);
		boolean hex = stepNumber(t.GetNextToken(), cmd) == 1;
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		int r;
		try {
			r = devRead(devPortInput(index), null, count, timeout, data);
		} catch (Exception e) {
			stepFail(cmd, -1, "Error reading from port " + CUtil.intToText(index + 1) + "!\r\n" + CUtil.exceptionMessage(e), "1.3208");
			return;
		}
		devSet(cmd, target, devText(data.toByteArray(), hex), true);
		if (r < 0) {
			stepFail(cmd, -912, "Port " + CUtil.intToText(index + 1) + " was closed by the device!", "1.3209");
			return;
		}
		if (timeout > 0 && data.size() == 0) {
			stepFail(cmd, -916, "Timeout reading from port " + CUtil.intToText(index + 1) + "!", "1.3210");
			return;
		}
		stepOk(cmd);
	}

	/** Discards what the port has received and not yet read, and sends what is pending. Token: port number. */
	void flushPort(ScannerState cmd)
	{
		CMyToken t = new CMyToken(CMyFormDlg.getTokenString(cmd), CMyFormDlg.tokenSeparator);
		int index = devOpenPortIndex(t, cmd, "1.3211", "1.3212");
		if (index < 0) {
			return;
		}
		try {
			devPortOutput(index).flush();
			InputStream in = devPortInput(index);
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.available()) > 0) {
				if (in.read(buf, 0, Math.min(n, buf.length)) <= 0) {
					break;
				}
			}
		} catch (Exception e) {
			stepFail(cmd, -1, "Error flushing port " + CUtil.intToText(index + 1) + "!\r\n" + CUtil.exceptionMessage(e), "1.3213");
			return;
		}
		stepOk(cmd);
	}

	/** Closes a port. Token: port number. */
	void closePort(ScannerState cmd)
	{
		CMyToken t = new CMyToken(CMyFormDlg.getTokenString(cmd), CMyFormDlg.tokenSeparator);
		int index = devOpenPortIndex(t, cmd, "1.3214", "1.3215");
		if (index < 0) {
			return;
		}
		devClosePort(index);
		stepOk(cmd);
	}

	/**
	 * Reads one record from a port: the bytes up to an end text. Tokens: port number, target, end
	 * text (empty: CR), timeout in ms (0: only what has arrived), keep end (1: the target keeps the
	 * end text). Without the end text in time, the target gets what was read and the step fails
	 * with -916.
	 */
	void readSerialPort(ScannerState cmd)
	{
		CMyToken t = new CMyToken(CMyFormDlg.getTokenString(cmd), CMyFormDlg.tokenSeparator);
		int index = devOpenPortIndex(t, cmd, "1.3216", "1.3217");
		if (index < 0) {
			return;
		}
		String target = t.GetNextToken();
		String end = stepText(t.GetNextToken(), cmd);
		int timeout = stepNumber(t.GetNextToken(), cmd);
		boolean keepEnd = stepNumber(t.GetNextToken(), cmd) == 1;
		if (end.equals("")) {
			end = "\r";
		}
		StringBuilder text = new StringBuilder();
		boolean found = false;
		boolean ended = false;
		try {
			InputStream in = devPortInput(index);
			long deadline = devClock() + Math.max(timeout, 0);
			while (!found) {
				if (in.available() <= 0) {
					if (devClock() >= deadline) {
						break;
					}
					CUtil.sleepMillis(10);
					continue;
				}
				int b = in.read();
				if (b < 0) {
					ended = true;
					break;
				}
				text.append((char) (b & 0xFF));
				found = text.length() >= end.length() && text.substring(text.length() - end.length()).equals(end);
			}
		} catch (Exception e) {
			stepFail(cmd, -1, "Error reading from port " + CUtil.intToText(index + 1) + "!\r\n" + CUtil.exceptionMessage(e), "1.3218");
			return;
		}
		String value = text.toString();
		if (found && !keepEnd) {
			value = value.substring(0, value.length() - end.length());
		}
		devSet(cmd, target, value, true);
		if (!found) {
			if (ended) {
				stepFail(cmd, -912, "Port " + CUtil.intToText(index + 1) + " was closed by the device!", "1.3219");
			} else {
				stepFail(cmd, -916, "Timeout reading from port " + CUtil.intToText(index + 1) + "!", "1.3220");
			}
			return;
		}
		stepOk(cmd);
	}

	// ------------------------------------------------------------------ socket slots 1..10

	/** Closes socket slot index+1, whatever it holds; errors are ignored. */
	private static void devCloseSlot(int index)
	{
		try {
			Socket s = CDadosCarregados.printerSockets[index];
			if (s != null) {
				try {
					s.shutdownOutput();
				} catch (Exception ignored) {
				}
				s.close();
			}
		} catch (Exception ignored) {
		}
		try {
			if (CDadosCarregados.printerDatagramSockets[index] != null) {
				CDadosCarregados.printerDatagramSockets[index].close();
			}
		} catch (Exception ignored) {
		}
		try {
			if (CDadosCarregados.printerBtSockets[index] != null) {
				CDadosCarregados.printerBtSockets[index].close();
			}
		} catch (Exception ignored) {
		}
		CDadosCarregados.printerSockets[index] = null;
		CDadosCarregados.printerDatagramSockets[index] = null;
		CDadosCarregados.printerBtSockets[index] = null;
		CDadosCarregados.printerTypes[index] = 0;
		CDadosCarregados.printerNames[index] = "";
		CDadosCarregados.printerPorts[index] = 0;
	}

	/** The index of the socket slot named by the first token (1..10), or -1 after reporting -6. */
	private int devSlotIndex(CMyToken t, ScannerState cmd, String location)
	{
		int slot = stepNumber(t.GetNextToken(), cmd);
		if (slot < 1 || slot > CDadosCarregados.K_MAX_PRN_CMDS) {
			stepFail(cmd, -6, "Invalid socket number: " + CUtil.intToText(slot) + "!", location);
			return -1;
		}
		return slot - 1;
	}

	/** As devSlotIndex, and the slot must be open (else -912). */
	private int devOpenSlotIndex(CMyToken t, ScannerState cmd, String invalidLocation, String closedLocation)
	{
		int index = devSlotIndex(t, cmd, invalidLocation);
		if (index < 0) {
			return -1;
		}
		if (CDadosCarregados.printerTypes[index] == 0) {
			stepFail(cmd, -912, "Socket " + CUtil.intToText(index + 1) + " not connected!", closedLocation);
			return -1;
		}
		return index;
	}

	/**
	 * Opens a TCP connection in a socket slot. Tokens: socket number (1..10), host, port, timeout of
	 * the connection in ms (0: 5000). An open slot of that number is closed first.
	 */
	void openSocket2(ScannerState cmd)
	{
		CMyToken t = new CMyToken(CMyFormDlg.getTokenString(cmd), CMyFormDlg.tokenSeparator);
		int index = devSlotIndex(t, cmd, "1.3221");
		if (index < 0) {
			return;
		}
		String host = stepText(t.GetNextToken(), cmd);
		int port = stepNumber(t.GetNextToken(), cmd);
		int timeout = stepNumber(t.GetNextToken(), cmd);
		if (timeout <= 0) {
			timeout = 5000;
		}
		devCloseSlot(index);
		Socket socket = new Socket();
		try {
			socket.connect(new InetSocketAddress(host, port), timeout);
			socket.setTcpNoDelay(true);
		} catch (Exception e) {
			try {
				socket.close();
			} catch (Exception ignored) {
			}
			stepFail(cmd, -910, CDadosCarregados.commMessages[22] + host + ":" + CUtil.intToText(port) + "\r\n" + CUtil.exceptionMessage(e), "1.3222");
			return;
		}
		CDadosCarregados.printerSockets[index] = socket;
		CDadosCarregados.printerTypes[index] = 1;
		CDadosCarregados.printerNames[index] = host;
		CDadosCarregados.printerPorts[index] = port;
		stepOk(cmd);
	}

	/**
	 * Opens a UDP socket in a socket slot. Tokens: socket number (1..10), remote host, remote port,
	 * local port (0: any). Datagrams are sent to the remote host and port; without a remote host,
	 * the first sender heard becomes the remote.
	 */
	void openSocket(ScannerState cmd)
	{
		CMyToken t = new CMyToken(CMyFormDlg.getTokenString(cmd), CMyFormDlg.tokenSeparator);
		int index = devSlotIndex(t, cmd, "1.3223");
		if (index < 0) {
			return;
		}
		String host = stepText(t.GetNextToken(), cmd);
		int port = stepNumber(t.GetNextToken(), cmd);
		int localPort = stepNumber(t.GetNextToken(), cmd);
		devCloseSlot(index);
		DatagramSocket socket;
		try {
			socket = new DatagramSocket(Math.max(localPort, 0));
		} catch (Exception e) {
			stepFail(cmd, -910, "Can't open UDP port " + CUtil.intToText(localPort) + "!\r\n" + CUtil.exceptionMessage(e), "1.3224");
			return;
		}
		CDadosCarregados.printerDatagramSockets[index] = socket;
		CDadosCarregados.printerTypes[index] = 2;
		CDadosCarregados.printerNames[index] = host;
		CDadosCarregados.printerPorts[index] = port;
		stepOk(cmd);
	}

	/**
	 * Opens a Bluetooth RFCOMM (serial port profile) connection in a socket slot. Tokens: socket
	 * number (1..10), device address or name of a paired device.
	 */
	void connectToDevice(ScannerState cmd)
	{
		CMyToken t = new CMyToken(CMyFormDlg.getTokenString(cmd), CMyFormDlg.tokenSeparator);
		int index = devSlotIndex(t, cmd, "1.3225");
		if (index < 0) {
			return;
		}
		String device = stepText(t.GetNextToken(), cmd);
		devCloseSlot(index);
		StringHolder error = new StringHolder("");
		BluetoothSocket socket = devConnectBluetooth(device, error);
		if (socket == null) {
			stepFail(cmd, -910, CDadosCarregados.commMessages[22] + device + "\r\n" + error.value, "1.3226");
			return;
		}
		CDadosCarregados.printerBtSockets[index] = socket;
		CDadosCarregados.printerTypes[index] = 3;
		CDadosCarregados.printerNames[index] = device;
		CDadosCarregados.printerPorts[index] = 0;
		stepOk(cmd);
	}

	/** Sends data through a socket slot. Tokens: socket number, data, hex (1: the data is hexadecimal digits). */
	void sendSocketData(ScannerState cmd)
	{
		CMyToken t = new CMyToken(CMyFormDlg.getTokenString(cmd), CMyFormDlg.tokenSeparator);
		int index = devOpenSlotIndex(t, cmd, "1.3227", "1.3228");
		if (index < 0) {
			return;
		}
		String data = stepText(t.GetNextToken(), cmd);
		boolean hex = stepNumber(t.GetNextToken(), cmd) == 1;
		byte[] bytes = devBytes(data, hex);
		try {
			switch (CDadosCarregados.printerTypes[index]) {
			case 1: {
				OutputStream out = CDadosCarregados.printerSockets[index].getOutputStream();
				out.write(bytes);
				out.flush();
				break;
			}
			case 2: {
				String host = CDadosCarregados.printerNames[index];
				if (host == null || host.equals("")) {
					stepFail(cmd, -912, "Socket " + CUtil.intToText(index + 1) + " has no remote address yet!", "1.3229");
					return;
				}
				DatagramPacket packet = new DatagramPacket(bytes, bytes.length, InetAddress.getByName(host), CDadosCarregados.printerPorts[index]);
				CDadosCarregados.printerDatagramSockets[index].send(packet);
				break;
			}
			default: {
				OutputStream out = CDadosCarregados.printerBtSockets[index].getOutputStream();
				out.write(bytes);
				out.flush();
				break;
			}
			}
		} catch (Exception e) {
			stepFail(cmd, -1, "Error sending data through socket " + CUtil.intToText(index + 1) + "!\r\n" + CUtil.exceptionMessage(e), "1.3230");
			return;
		}
		stepOk(cmd);
	}

	/**
	 * Reads from a socket slot. Tokens: socket number, target, number of bytes (0: what has arrived;
	 * UDP: one datagram), timeout in ms (0: no wait), hex (1: the target gets hexadecimal digits).
	 * Fails with -916 when a timeout was given and nothing arrived, -912 when the remote side has
	 * closed the connection.
	 */
	void readSocket(ScannerState cmd)
	{
		CMyToken t = new CMyToken(CMyFormDlg.getTokenString(cmd), CMyFormDlg.tokenSeparator);
		int index = devOpenSlotIndex(t, cmd, "1.3231", "1.3232");
		if (index < 0) {
			return;
		}
		String target = t.GetNextToken();
		int count = stepNumber(t.GetNextToken(), cmd);
		int timeout = stepNumber(t.GetNextToken(), cmd);
		boolean hex = stepNumber(t.GetNextToken(), cmd) == 1;
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		int r = 0;
		try {
			switch (CDadosCarregados.printerTypes[index]) {
			case 1:
				r = devRead(CDadosCarregados.printerSockets[index].getInputStream(), CDadosCarregados.printerSockets[index], count, timeout, data);
				break;
			case 2: {
				DatagramSocket socket = CDadosCarregados.printerDatagramSockets[index];
				byte[] buf = new byte[(count > 0) ? count : 65535];
				DatagramPacket packet = new DatagramPacket(buf, buf.length);
				socket.setSoTimeout(Math.max(timeout, 1));
				try {
					socket.receive(packet);
					data.write(buf, 0, packet.getLength());
					String host = CDadosCarregados.printerNames[index];
					if (host == null || host.equals("")) {
						CDadosCarregados.printerNames[index] = packet.getAddress().getHostAddress();
						CDadosCarregados.printerPorts[index] = packet.getPort();
					}
				} catch (SocketTimeoutException ignored) {
				}
				break;
			}
			default:
				r = devRead(CDadosCarregados.printerBtSockets[index].getInputStream(), null, count, timeout, data);
				break;
			}
		} catch (Exception e) {
			stepFail(cmd, -1, "Error reading from socket " + CUtil.intToText(index + 1) + "!\r\n" + CUtil.exceptionMessage(e), "1.3233");
			return;
		}
		devSet(cmd, target, devText(data.toByteArray(), hex), true);
		if (r < 0) {
			stepFail(cmd, -912, "Connection " + CUtil.intToText(index + 1) + " was closed by the remote side!", "1.3234");
			return;
		}
		if (timeout > 0 && data.size() == 0) {
			stepFail(cmd, -916, "Timeout reading from socket " + CUtil.intToText(index + 1) + "!", "1.3235");
			return;
		}
		stepOk(cmd);
	}

	/** Closes a socket slot (a TCP connection is shut down first, so what was sent is delivered). Token: socket number. */
	void closeSocket(ScannerState cmd)
	{
		CMyToken t = new CMyToken(CMyFormDlg.getTokenString(cmd), CMyFormDlg.tokenSeparator);
		int index = devOpenSlotIndex(t, cmd, "1.3236", "1.3237");
		if (index < 0) {
			return;
		}
		devCloseSlot(index);
		stepOk(cmd);
	}

	/** Closes every port (1..40) and socket slot (1..10). The step has no parameters and no status. */
	void closeConnections(int stepCode)
	{
		for (int i = 0; i < PORT_COUNT; i++) {
			devClosePort(i);
		}
		for (int i = 0; i < CDadosCarregados.K_MAX_PRN_CMDS; i++) {
			devCloseSlot(i);
		}
	}

	// ------------------------------------------------------------------ SMS

	/**
	 * Sends an SMS. Tokens: phone number, text, mode (1: opens the messaging app with the message
	 * for the user to send; otherwise the message is sent at once, after asking for the SEND_SMS
	 * permission).
	 */
	void sendSms(final ScannerState cmd)
	{
		CMyToken t = new CMyToken(CMyFormDlg.getTokenString(cmd), CMyFormDlg.tokenSeparator);
		final String number = stepText(t.GetNextToken(), cmd);
		final String text = stepText(t.GetNextToken(), cmd);
		int mode = stepNumber(t.GetNextToken(), cmd);
		if (number.trim().equals("")) {
			stepFail(cmd, -6, "No phone number given!", "1.3238");
			return;
		}
		if (mode == 1) {
			if (stepOnUiThread(cmd, -1, "Error starting activity for intent!\r\n", "1.3239", new StepWork()
			{
				@Override
				public void run() throws Exception
				{
					Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + Uri.encode(number)));
					intent.putExtra("sms_body", text);
					form.startActivity(intent);
				}
			})) {
				stepOk(cmd);
			}
			return;
		}
		if (!form.ensurePermission(Manifest.permission.SEND_SMS)) {
			stepFail(cmd, -20, "User did not give permission to send SMS!", "1.3240");
			return;
		}
		try {
			SmsManager sms = SmsManager.getDefault();
			// Up to 70 characters always fit in one message, whatever the alphabet.
			ArrayList<String> parts = (text.length() <= 70) ? null : sms.divideMessage(text);
			if (parts == null || parts.size() <= 1) {
				sms.sendTextMessage(number, null, text, null, null);
			} else {
				sms.sendMultipartTextMessage(number, null, parts, null, null);
			}
		} catch (Exception e) {
			// -917: the device cannot send SMS (no telephony)
			stepFail(cmd, (e instanceof UnsupportedOperationException) ? -917 : -1, "Error sending SMS!\r\n" + CUtil.exceptionMessage(e), "1.3241");
			return;
		}
		stepOk(cmd);
	}

	// ------------------------------------------------------------------ location

	/** The platform location service, kept in CDadosCarregados.locationManager. */
	private LocationManager devLocationManager()
	{
		CDadosCarregados.locationManager = (LocationManager) devApp().getSystemService(Context.LOCATION_SERVICE);
		return CDadosCarregados.locationManager;
	}

	/** The enabled providers of 0 all (GPS and network), 1 GPS, 2 network. */
	private static List<String> devProviders(LocationManager lm, int which)
	{
		List<String> result = new ArrayList<String>();
		List<String> enabled = lm.getProviders(true);
		if (enabled == null) {
			return result;
		}
		for (String p : enabled) {
			if (LocationManager.PASSIVE_PROVIDER.equals(p)) {
				continue;
			}
			if (which == 1 && !LocationManager.GPS_PROVIDER.equals(p)) {
				continue;
			}
			if (which == 2 && !LocationManager.NETWORK_PROVIDER.equals(p)) {
				continue;
			}
			result.add(p);
		}
		return result;
	}

	/** The newest last known fix of the providers, or null. */
	private static Location devLastKnown(LocationManager lm, List<String> providers)
	{
		Location best = null;
		for (String p : providers) {
			try {
				Location l = lm.getLastKnownLocation(p);
				if (l != null && (best == null || l.getTime() > best.getTime())) {
					best = l;
				}
			} catch (SecurityException ignored) {
			}
		}
		return best;
	}

	private static final Executor DIRECT = new Executor()
	{
		@Override
		public void execute(Runnable r)
		{
			r.run();
		}
	};

	/** Registers listener for the provider's fixes, delivered on the calling provider's thread. */
	private static void devRequestUpdates(LocationManager lm, String provider, long minTime, float minDistance, LocationListener listener)
	{
		if (Build.VERSION.SDK_INT >= 30) {
			lm.requestLocationUpdates(provider, minTime, minDistance, DIRECT, listener);
		} else {
			lm.requestLocationUpdates(provider, minTime, minDistance, listener, Looper.getMainLooper());
		}
	}

	/** A listener that hands each fix to onFix. */
	private abstract static class FixListener implements LocationListener
	{
		abstract void onFix(Location location);

		@Override
		public void onLocationChanged(Location location)
		{
			if (location != null) {
				onFix(location);
			}
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras)
		{
		}

		@Override
		public void onProviderEnabled(String provider)
		{
		}

		@Override
		public void onProviderDisabled(String provider)
		{
		}
	}

	/**
	 * Waits up to timeout ms for a new fix from the providers; with a radius, for a fix within
	 * radius metres of (lat, lon), the distance of the last fix going to lastDistance. Returns the
	 * fix or null.
	 */
	private static Location devWaitForFix(LocationManager lm, List<String> providers, int timeout, final double lat, final double lon,
			final double radius, final DoubleHolder lastDistance)
	{
		final Location[] fix = new Location[1];
		final Object lock = new Object();
		FixListener listener = new FixListener()
		{
			@Override
			void onFix(Location location)
			{
				if (radius >= 0) {
					float[] d = new float[1];
					Location.distanceBetween(location.getLatitude(), location.getLongitude(), lat, lon, d);
					lastDistance.value = d[0];
					if (d[0] > radius) {
						return;
					}
				}
				synchronized (lock) {
					if (fix[0] == null) {
						fix[0] = location;
					}
					lock.notifyAll();
				}
			}
		};
		try {
			for (String p : providers) {
				devRequestUpdates(lm, p, 0, 0, listener);
			}
			long deadline = devClock() + Math.max(timeout, 0);
			synchronized (lock) {
				while (fix[0] == null) {
					long left = deadline - devClock();
					if (left <= 0) {
						break;
					}
					try {
						lock.wait(Math.min(left, 250));
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
						break;
					}
				}
				return fix[0];
			}
		} finally {
			lm.removeUpdates(listener);
		}
	}

	/** Writes latitude, longitude, altitude and accuracy of a fix to the targets. */
	private void devSetFix(ScannerState cmd, Location fix, String latTarget, String lonTarget, String altTarget, String accTarget)
	{
		devSet(cmd, latTarget, devNumber(fix.getLatitude(), 8), false);
		devSet(cmd, lonTarget, devNumber(fix.getLongitude(), 8), false);
		devSet(cmd, altTarget, devNumber(fix.getAltitude(), 2), false);
		devSet(cmd, accTarget, devNumber(fix.getAccuracy(), 2), false);
	}

	/**
	 * Gets the device's position from any location provider. Tokens: latitude, longitude,
	 * altitude (m) and accuracy (m) targets, timeout in ms (0: 30000), maximum age in ms of a
	 * known fix that is used without waiting (0: 60000). Fails with -916 when no fix came in time.
	 */
	void getCurrentLocation(ScannerState cmd)
	{
		CMyToken t = new CMyToken(CMyFormDlg.getTokenString(cmd), CMyFormDlg.tokenSeparator);
		String latTarget = t.GetNextToken();
		String lonTarget = t.GetNextToken();
		String altTarget = t.GetNextToken();
		String accTarget = t.GetNextToken();
		int timeout = stepNumber(t.GetNextToken(), cmd);
		int maxAge = stepNumber(t.GetNextToken(), cmd);
		if (timeout <= 0) {
			timeout = 30000;
		}
		if (maxAge <= 0) {
			maxAge = 60000;
		}
		if (!form.ensurePermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
			stepFail(cmd, -20, "User did not give permission to access the location!", "1.3242");
			return;
		}
		LocationManager lm = devLocationManager();
		List<String> providers = (lm == null) ? new ArrayList<String>() : devProviders(lm, 0);
		if (providers.isEmpty()) {
			stepFail(cmd, -917, "Location is not available or turned off!", "1.3243");
			return;
		}
		Location fix;
		try {
			fix = devLastKnown(lm, providers);
			if (fix == null || System.currentTimeMillis() - fix.getTime() > maxAge) {
				fix = devWaitForFix(lm, providers, timeout, 0, 0, -1, null);
			}
		} catch (Exception e) {
			stepFail(cmd, -1, "Error reading the location!\r\n" + CUtil.exceptionMessage(e), "1.3244");
			return;
		}
		if (fix == null) {
			stepFail(cmd, -916, "Timeout reading the location!", "1.3245");
			return;
		}
		devSetFix(cmd, fix, latTarget, lonTarget, altTarget, accTarget);
		stepOk(cmd);
	}

	/**
	 * Gets a fix from the GPS receiver. Tokens: latitude, longitude, altitude (m), accuracy (m),
	 * speed (m/s), bearing (degrees) and time (yyyymmddhhmmss) targets, timeout in ms (0: 60000),
	 * maximum age in ms of the last GPS fix that is used without waiting (0: always wait for a new
	 * one).
	 */
	void getGpsLocation(ScannerState cmd)
	{
		CMyToken t = new CMyToken(CMyFormDlg.getTokenString(cmd), CMyFormDlg.tokenSeparator);
		String latTarget = t.GetNextToken();
		String lonTarget = t.GetNextToken();
		String altTarget = t.GetNextToken();
		String accTarget = t.GetNextToken();
		String speedTarget = t.GetNextToken();
		String bearingTarget = t.GetNextToken();
		String timeTarget = t.GetNextToken();
		int timeout = stepNumber(t.GetNextToken(), cmd);
		int maxAge = stepNumber(t.GetNextToken(), cmd);
		if (timeout <= 0) {
			timeout = 60000;
		}
		if (!form.ensurePermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
			stepFail(cmd, -20, "User did not give permission to access the location!", "1.3246");
			return;
		}
		LocationManager lm = devLocationManager();
		List<String> providers = (lm == null) ? new ArrayList<String>() : devProviders(lm, 1);
		if (providers.isEmpty()) {
			stepFail(cmd, -917, "GPS is not available or turned off!", "1.3247");
			return;
		}
		Location fix = null;
		try {
			if (maxAge > 0) {
				fix = devLastKnown(lm, providers);
				if (fix != null && System.currentTimeMillis() - fix.getTime() > maxAge) {
					fix = null;
				}
			}
			if (fix == null) {
				fix = devWaitForFix(lm, providers, timeout, 0, 0, -1, null);
			}
		} catch (Exception e) {
			stepFail(cmd, -1, "Error reading the GPS!\r\n" + CUtil.exceptionMessage(e), "1.3248");
			return;
		}
		if (fix == null) {
			stepFail(cmd, -916, "Timeout reading the GPS!", "1.3249");
			return;
		}
		devSetFix(cmd, fix, latTarget, lonTarget, altTarget, accTarget);
		devSet(cmd, speedTarget, devNumber(fix.getSpeed(), 2), false);
		devSet(cmd, bearingTarget, devNumber(fix.getBearing(), 2), false);
		Calendar time = Calendar.getInstance();
		time.setTimeInMillis(fix.getTime());
		devSet(cmd, timeTarget, CUtil.formatDateTimeCompact(time, false), true);
		stepOk(cmd);
	}

	/**
	 * Opens a destination in the navigation app. Tokens: destination (an address or "lat,lon"),
	 * travel mode (1 walking, 2 bicycling, otherwise driving). Without a navigation app the map
	 * app is asked to show the place.
	 */
	void navigateToDestination(final ScannerState cmd)
	{
		CMyToken t = new CMyToken(CMyFormDlg.getTokenString(cmd), CMyFormDlg.tokenSeparator);
		final String destination = stepText(t.GetNextToken(), cmd);
		int mode = stepNumber(t.GetNextToken(), cmd);
		if (destination.trim().equals("")) {
			stepFail(cmd, -6, "No destination given!", "1.3250");
			return;
		}
		final String travel = (mode == 1) ? "w" : (mode == 2) ? "b" : "d";
		if (stepOnUiThread(cmd, -1, "Error starting the navigation!\r\n", "1.3251", new StepWork()
		{
			@Override
			public void run() throws Exception
			{
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=" + Uri.encode(destination) + "&mode=" + travel));
				if (intent.resolveActivity(form.getPackageManager()) == null) {
					intent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + Uri.encode(destination)));
				}
				form.startActivity(intent);
			}
		})) {
			stepOk(cmd);
		}
	}

	/**
	 * Prepares the location service. Token: target of "1" when a location provider is on, else
	 * "0". Fails with -917 when the device has no location service.
	 */
	void initNavClient(ScannerState cmd)
	{
		CMyToken t = new CMyToken(CMyFormDlg.getTokenString(cmd), CMyFormDlg.tokenSeparator);
		String enabledTarget = t.GetNextToken();
		LocationManager lm = devLocationManager();
		if (lm == null) {
			stepFail(cmd, -917, "Location service not available on this device!", "1.3252");
			return;
		}
		devSet(cmd, enabledTarget, devProviders(lm, 0).isEmpty() ? "0" : "1", false);
		stepOk(cmd);
	}

	/**
	 * Starts location updates that write each fix to targets (with the variables of the current
	 * form: VAR, LVAR, CTRL targets). Tokens: providers (0 GPS and network, 1 GPS, 2 network),
	 * minimum time between fixes in ms, minimum distance in m, latitude, longitude, altitude,
	 * accuracy, speed and bearing targets. Running updates are replaced.
	 */
	void startLocationUpdates(ScannerState cmd)
	{
		CMyToken t = new CMyToken(CMyFormDlg.getTokenString(cmd), CMyFormDlg.tokenSeparator);
		int which = stepNumber(t.GetNextToken(), cmd);
		int minTime = stepNumber(t.GetNextToken(), cmd);
		double minDistance = devDouble(t.GetNextToken(), cmd);
		final String[] targets = new String[6];
		for (int i = 0; i < targets.length; i++) {
			targets[i] = t.GetNextToken();
		}
		if (!form.ensurePermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
			stepFail(cmd, -20, "User did not give permission to access the location!", "1.3253");
			return;
		}
		LocationManager lm = devLocationManager();
		List<String> providers = (lm == null) ? new ArrayList<String>() : devProviders(lm, which);
		if (providers.isEmpty()) {
			stepFail(cmd, -917, "Location is not available or turned off!", "1.3254");
			return;
		}
		devStopLocationUpdates(lm);
		final CMyFormDlg owner = form;
		final Handler ui = handler;
		FixListener listener = new FixListener()
		{
			@Override
			void onFix(Location fix)
			{
				final String[] values = new String[] { devNumber(fix.getLatitude(), 8), devNumber(fix.getLongitude(), 8),
						devNumber(fix.getAltitude(), 2), devNumber(fix.getAccuracy(), 2), devNumber(fix.getSpeed(), 2),
						devNumber(fix.getBearing(), 2) };
				CUtil.runOnUiThread(false, ui, new UiAction()
				{
					@Override
					public void run()
					{
						CMyFormDlg target = (owner.finishing) ? CDadosCarregados.currentForm : owner;
						if (target == null) {
							return;
						}
						for (int i = 0; i < targets.length; i++) {
							target.SetTarget(targets[i], values[i], true, false, null);
						}
					}
				});
			}
		};
		try {
			for (String p : providers) {
				devRequestUpdates(lm, p, Math.max(minTime, 0), (float) Math.max(minDistance, 0), listener);
			}
		} catch (Exception e) {
			lm.removeUpdates(listener);
			stepFail(cmd, -1, "Error starting the location updates!\r\n" + CUtil.exceptionMessage(e), "1.3255");
			return;
		}
		locationUpdates = listener;
		stepOk(cmd);
	}

	private static void devStopLocationUpdates(LocationManager lm)
	{
		LocationListener l = locationUpdates;
		locationUpdates = null;
		if (l != null && lm != null) {
			lm.removeUpdates(l);
		}
	}

	/** Stops the updates of startLocationUpdates, if they run. No parameters. */
	void stopLocationUpdates(ScannerState cmd)
	{
		try {
			devStopLocationUpdates(devLocationManager());
		} catch (Exception e) {
			stepFail(cmd, -1, "Error stopping the location updates!\r\n" + CUtil.exceptionMessage(e), "1.3256");
			return;
		}
		stepOk(cmd);
	}

	/**
	 * Distance and bearing between two points. Tokens: latitude and longitude of the start,
	 * latitude and longitude of the end, distance target (m), bearing target (initial bearing in
	 * degrees 0..360 from north).
	 */
	void setDistanceAndBearing(ScannerState cmd)
	{
		CMyToken t = new CMyToken(CMyFormDlg.getTokenString(cmd), CMyFormDlg.tokenSeparator);
		double lat1 = devDouble(t.GetNextToken(), cmd);
		double lon1 = devDouble(t.GetNextToken(), cmd);
		double lat2 = devDouble(t.GetNextToken(), cmd);
		double lon2 = devDouble(t.GetNextToken(), cmd);
		String distanceTarget = t.GetNextToken();
		String bearingTarget = t.GetNextToken();
		if (Math.abs(lat1) > 90 || Math.abs(lat2) > 90 || Math.abs(lon1) > 180 || Math.abs(lon2) > 180) {
			stepFail(cmd, -6, "Invalid coordinates!", "1.3257");
			return;
		}
		float[] results = new float[2];
		Location.distanceBetween(lat1, lon1, lat2, lon2, results);
		double bearing = results[1];
		if (bearing < 0) {
			bearing += 360;
		}
		devSet(cmd, distanceTarget, devNumber(results[0], 2), false);
		devSet(cmd, bearingTarget, devNumber(bearing, 2), false);
		stepOk(cmd);
	}

	/**
	 * Waits until the device is within a distance of a point. Tokens: latitude, longitude, radius
	 * in m, timeout in ms (0: only the last known fix is checked), distance target (the distance in
	 * m of the last fix). Fails with -916 when the point was not reached in time.
	 */
	void setDistanceTarget(ScannerState cmd)
	{
		CMyToken t = new CMyToken(CMyFormDlg.getTokenString(cmd), CMyFormDlg.tokenSeparator);
		double lat = devDouble(t.GetNextToken(), cmd);
		double lon = devDouble(t.GetNextToken(), cmd);
		double radius = devDouble(t.GetNextToken(), cmd);
		int timeout = stepNumber(t.GetNextToken(), cmd);
		String distanceTarget = t.GetNextToken();
		if (Math.abs(lat) > 90 || Math.abs(lon) > 180 || radius < 0) {
			stepFail(cmd, -6, "Invalid coordinates or distance!", "1.3258");
			return;
		}
		if (!form.ensurePermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
			stepFail(cmd, -20, "User did not give permission to access the location!", "1.3259");
			return;
		}
		LocationManager lm = devLocationManager();
		List<String> providers = (lm == null) ? new ArrayList<String>() : devProviders(lm, 0);
		if (providers.isEmpty()) {
			stepFail(cmd, -917, "Location is not available or turned off!", "1.3260");
			return;
		}
		DoubleHolder distance = new DoubleHolder(-1);
		Location fix;
		try {
			fix = devLastKnown(lm, providers);
			if (fix != null) {
				float[] d = new float[1];
				Location.distanceBetween(fix.getLatitude(), fix.getLongitude(), lat, lon, d);
				distance.value = d[0];
				if (d[0] > radius) {
					fix = null;
				}
			}
			if (fix == null && timeout > 0) {
				fix = devWaitForFix(lm, providers, timeout, lat, lon, radius, distance);
			}
		} catch (Exception e) {
			stepFail(cmd, -1, "Error reading the location!\r\n" + CUtil.exceptionMessage(e), "1.3261");
			return;
		}
		devSet(cmd, distanceTarget, (distance.value < 0) ? "" : devNumber(distance.value, 2), false);
		if (fix == null) {
			stepFail(cmd, -916, "The destination was not reached!", "1.3262");
			return;
		}
		stepOk(cmd);
	}

	// ------------------------------------------------------------------ device, system, network

	/**
	 * Plays a sound file (wav, mp3, ...) without waiting for its end, or a beep when no file is
	 * given. Tokens: file, volume 0..100 (0: 100), beep length in ms (0: 200). Nothing plays while
	 * the sound is turned off (CDadosCarregados.soundEnabled).
	 */
	void playSound(ScannerState cmd)
	{
		CMyToken t = new CMyToken(CMyFormDlg.getTokenString(cmd), CMyFormDlg.tokenSeparator);
		String file = stepText(t.GetNextToken(), cmd);
		int volume = stepNumber(t.GetNextToken(), cmd);
		int length = stepNumber(t.GetNextToken(), cmd);
		if (volume <= 0 || volume > 100) {
			volume = 100;
		}
		if (length <= 0) {
			length = 200;
		}
		if (!CDadosCarregados.soundEnabled) {
			stepOk(cmd);
			return;
		}
		final int vol = volume;
		final int len = length;
		final String path = CUtil.normalizePath(file);
		if (!path.equals("") && !new File(path).isFile()) {
			stepFail(cmd, -1, "Sound file not found: " + path, "1.3263");
			return;
		}
		if (stepOnUiThread(cmd, -1, "Error playing sound!\r\n", "1.3264", new StepWork()
		{
			@Override
			public void run() throws Exception
			{
				if (path.equals("")) {
					final ToneGenerator tone = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, vol);
					tone.startTone(ToneGenerator.TONE_PROP_BEEP, len);
					handler.postDelayed(new Runnable()
					{
						@Override
						public void run()
						{
							tone.release();
						}
					}, len + 100);
					return;
				}
				MediaPlayer old = soundPlayer;
				soundPlayer = null;
				if (old != null) {
					old.release();
				}
				final MediaPlayer player = new MediaPlayer();
				player.setDataSource(path);
				player.setVolume(vol / 100f, vol / 100f);
				player.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
				{
					@Override
					public void onCompletion(MediaPlayer mp)
					{
						if (soundPlayer == mp) {
							soundPlayer = null;
						}
						mp.release();
					}
				});
				player.prepare();
				player.start();
				soundPlayer = player;
			}
		})) {
			stepOk(cmd);
		}
	}

	/**
	 * Sends key presses to the form, as if typed. Tokens: key codes (the script's key codes, the
	 * ones key events report, separated by commas, semicolons or line ends), text (its characters
	 * are typed after the keys).
	 */
	void sendKeys(ScannerState cmd)
	{
		CMyToken t = new CMyToken(CMyFormDlg.getTokenString(cmd), CMyFormDlg.tokenSeparator);
		String codes = stepText(t.GetNextToken(), cmd);
		final String text = stepText(t.GetNextToken(), cmd);
		final List<Integer> keys = new ArrayList<Integer>();
		for (String part : codes.split("[,;\r\n]")) {
			if (part.trim().equals("")) {
				continue;
			}
			int key = KeyCodeTable.fromKeyCode(CUtil.StringToInt(part.trim()));
			if (key == 0) {
				stepFail(cmd, -6, "Invalid key code: " + part.trim(), "1.3265");
				return;
			}
			keys.add(key);
		}
		if (stepOnUiThread(cmd, -1, "Error sending keys!\r\n", "1.3266", new StepWork()
		{
			@Override
			public void run() throws Exception
			{
				for (int key : keys) {
					long now = SystemClock.uptimeMillis();
					form.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, key, 0));
					form.dispatchKeyEvent(new KeyEvent(now, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, key, 0));
				}
				if (!text.equals("")) {
					KeyEvent[] events = KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(text.toCharArray());
					if (events == null) {
						events = new KeyEvent[] { new KeyEvent(SystemClock.uptimeMillis(), text, KeyCharacterMap.VIRTUAL_KEYBOARD, 0) };
					}
					for (KeyEvent e : events) {
						form.dispatchKeyEvent(e);
					}
				}
			}
		})) {
			stepOk(cmd);
		}
	}

	/** Sets the system clock (needs the system's SET_TIME permission); -20 when refused. */
	private void devSetClock(ScannerState cmd, Calendar when)
	{
		try {
			AlarmManager am = (AlarmManager) devApp().getSystemService(Context.ALARM_SERVICE);
			am.setTime(when.getTimeInMillis());
		} catch (SecurityException e) {
			stepFail(cmd, -20, "No permission to set the system clock!\r\n" + CUtil.exceptionMessage(e), "1.3268");
			return;
		} catch (Exception e) {
			stepFail(cmd, -917, "Setting the system clock is not supported!\r\n" + CUtil.exceptionMessage(e), "1.3269");
			return;
		}
		stepOk(cmd);
	}

	/** Parses text with a pattern, strictly; null when it is not valid. */
	private static Calendar devParse(String text, String pattern)
	{
		if (text.length() != pattern.length()) {
			return null;
		}
		SimpleDateFormat f = new SimpleDateFormat(pattern);
		f.setLenient(false);
		try {
			Calendar c = Calendar.getInstance();
			c.setTime(f.parse(text));
			return c;
		} catch (Exception e) {
			return null;
		}
	}

	/** Sets the system date, keeping the time of day. Token: date yyyymmdd. */
	void setSystemDate(ScannerState cmd)
	{
		CMyToken t = new CMyToken(CMyFormDlg.getTokenString(cmd), CMyFormDlg.tokenSeparator);
		String date = stepText(t.GetNextToken(), cmd).trim();
		Calendar d = devParse(date, "yyyyMMdd");
		if (d == null) {
			stepFail(cmd, -6, "Invalid date: " + date, "1.3267");
			return;
		}
		Calendar now = Calendar.getInstance();
		now.set(d.get(Calendar.YEAR), d.get(Calendar.MONTH), d.get(Calendar.DAY_OF_MONTH));
		devSetClock(cmd, now);
	}

	/** Sets the system time of day, keeping the date. Token: time hhmmss (or hhmm). */
	void setSystemTime(ScannerState cmd)
	{
		CMyToken t = new CMyToken(CMyFormDlg.getTokenString(cmd), CMyFormDlg.tokenSeparator);
		String time = stepText(t.GetNextToken(), cmd).trim();
		Calendar d = devParse(time.length() == 4 ? time + "00" : time, "HHmmss");
		if (d == null) {
			stepFail(cmd, -6, "Invalid time: " + time, "1.3270");
			return;
		}
		Calendar now = Calendar.getInstance();
		now.set(Calendar.HOUR_OF_DAY, d.get(Calendar.HOUR_OF_DAY));
		now.set(Calendar.MINUTE, d.get(Calendar.MINUTE));
		now.set(Calendar.SECOND, d.get(Calendar.SECOND));
		now.set(Calendar.MILLISECOND, 0);
		devSetClock(cmd, now);
	}

	/** Puts a text on the clipboard. Token: text. */
	void copyToClipboard(ScannerState cmd)
	{
		CMyToken t = new CMyToken(CMyFormDlg.getTokenString(cmd), CMyFormDlg.tokenSeparator);
		final String text = stepText(t.GetNextToken(), cmd);
		if (stepOnUiThread(cmd, -1, "Error copying to the clipboard!\r\n", "1.3271", new StepWork()
		{
			@Override
			public void run() throws Exception
			{
				ClipboardManager cm = (ClipboardManager) devApp().getSystemService(Context.CLIPBOARD_SERVICE);
				cm.setPrimaryClip(ClipData.newPlainText("text", text));
			}
		})) {
			stepOk(cmd);
		}
	}

	/**
	 * Starts another application. Tokens: package name, activity class (empty: the app's launcher
	 * activity), data URI (optional).
	 */
	void runApplication(ScannerState cmd)
	{
		CMyToken t = new CMyToken(CMyFormDlg.getTokenString(cmd), CMyFormDlg.tokenSeparator);
		String pkg = stepText(t.GetNextToken(), cmd).trim();
		String cls = stepText(t.GetNextToken(), cmd).trim();
		String data = stepText(t.GetNextToken(), cmd);
		Intent intent;
		if (!cls.equals("")) {
			intent = new Intent(Intent.ACTION_MAIN);
			intent.setClassName(pkg, cls.startsWith(".") ? pkg + cls : cls);
		} else {
			intent = form.getPackageManager().getLaunchIntentForPackage(pkg);
		}
		if (pkg.equals("") || intent == null) {
			stepFail(cmd, -6, "Application not found: " + pkg, "1.3272");
			return;
		}
		if (!data.equals("")) {
			intent.setData(Uri.parse(data));
		}
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		final Intent start = intent;
		if (stepOnUiThread(cmd, -1, "Error starting the application!\r\n", "1.3273", new StepWork()
		{
			@Override
			public void run() throws Exception
			{
				form.startActivity(start);
			}
		})) {
			stepOk(cmd);
		}
	}

	/**
	 * The device's memory. Tokens: targets of the total memory, the available memory (bytes),
	 * "1" when the system considers memory low (else "0"), the low-memory threshold (bytes), the
	 * most memory this app may use and the memory it uses now (bytes).
	 */
	void getMemoryInfo2(ScannerState cmd)
	{
		CMyToken t = new CMyToken(CMyFormDlg.getTokenString(cmd), CMyFormDlg.tokenSeparator);
		String totalTarget = t.GetNextToken();
		String availableTarget = t.GetNextToken();
		String lowTarget = t.GetNextToken();
		String thresholdTarget = t.GetNextToken();
		String maxHeapTarget = t.GetNextToken();
		String usedHeapTarget = t.GetNextToken();
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		try {
			ActivityManager am = (ActivityManager) devApp().getSystemService(Context.ACTIVITY_SERVICE);
			am.getMemoryInfo(mi);
		} catch (Exception e) {
			stepFail(cmd, -1, "Error reading the memory information!\r\n" + CUtil.exceptionMessage(e), "1.3274");
			return;
		}
		Runtime rt = Runtime.getRuntime();
		devSet(cmd, totalTarget, Long.toString(mi.totalMem), false);
		devSet(cmd, availableTarget, Long.toString(mi.availMem), false);
		devSet(cmd, lowTarget, mi.lowMemory ? "1" : "0", false);
		devSet(cmd, thresholdTarget, Long.toString(mi.threshold), false);
		devSet(cmd, maxHeapTarget, Long.toString(rt.maxMemory()), false);
		devSet(cmd, usedHeapTarget, Long.toString(rt.totalMemory() - rt.freeMemory()), false);
		stepOk(cmd);
	}

	/**
	 * The display. Tokens: targets of the width and height in pixels (as the display is turned
	 * now), the density in dpi and the density scale (pixels per dp).
	 */
	void readDisplaySize(ScannerState cmd)
	{
		CMyToken t = new CMyToken(CMyFormDlg.getTokenString(cmd), CMyFormDlg.tokenSeparator);
		String widthTarget = t.GetNextToken();
		String heightTarget = t.GetNextToken();
		String dpiTarget = t.GetNextToken();
		String scaleTarget = t.GetNextToken();
		DisplayMetrics dm = new DisplayMetrics();
		try {
			form.getWindowManager().getDefaultDisplay().getRealMetrics(dm);
		} catch (Exception e) {
			stepFail(cmd, -1, "Error reading the display size!\r\n" + CUtil.exceptionMessage(e), "1.3275");
			return;
		}
		devSet(cmd, widthTarget, CUtil.intToText(dm.widthPixels), false);
		devSet(cmd, heightTarget, CUtil.intToText(dm.heightPixels), false);
		devSet(cmd, dpiTarget, CUtil.intToText(dm.densityDpi), false);
		devSet(cmd, scaleTarget, devNumber(dm.density, 3), false);
		stepOk(cmd);
	}

	/** Turns a radio on or off. Tokens: network (1 Wi-Fi, 2 Bluetooth), state (1 on, otherwise off). */
	void setNetworkState(ScannerState cmd)
	{
		CMyToken t = new CMyToken(CMyFormDlg.getTokenString(cmd), CMyFormDlg.tokenSeparator);
		int network = stepNumber(t.GetNextToken(), cmd);
		boolean on = stepNumber(t.GetNextToken(), cmd) == 1;
		boolean done = false;
		String unsupported = null;
		try {
			if (network == 1) {
				WifiManager wm = (WifiManager) devApp().getSystemService(Context.WIFI_SERVICE);
				if (wm == null) {
					unsupported = "Wi-Fi is not supported on this device!";
				} else {
					done = wm.setWifiEnabled(on);
				}
			} else if (network == 2) {
				BluetoothAdapter adapter = devBluetoothAdapter();
				if (adapter == null) {
					unsupported = "Bluetooth is not supported on this device!";
				} else {
					done = (adapter.isEnabled() == on) || (on ? adapter.enable() : adapter.disable());
				}
			} else {
				unsupported = "Changing the state of network " + CUtil.intToText(network) + " is not supported!";
			}
		} catch (SecurityException e) {
			stepFail(cmd, -20, "No permission to change the network state!\r\n" + CUtil.exceptionMessage(e), "1.3278");
			return;
		} catch (Exception e) {
			stepFail(cmd, -1, "Error changing the network state!\r\n" + CUtil.exceptionMessage(e), "1.3279");
			return;
		}
		if (unsupported != null) {
			stepFail(cmd, -917, unsupported, "1.3276");
			return;
		}
		if (!done) {
			stepFail(cmd, -917, "The system did not allow the network state to be changed!", "1.3280");
			return;
		}
		stepOk(cmd);
	}

	/**
	 * The active network connection. Tokens: targets of "1" when connected (else "0"), the type
	 * (0 none, 1 Wi-Fi, 2 mobile, 3 Ethernet, 4 Bluetooth, 5 other) and the type name.
	 */
	void readConnectivityState(ScannerState cmd)
	{
		CMyToken t = new CMyToken(CMyFormDlg.getTokenString(cmd), CMyFormDlg.tokenSeparator);
		String connectedTarget = t.GetNextToken();
		String typeTarget = t.GetNextToken();
		String nameTarget = t.GetNextToken();
		NetworkInfo info;
		try {
			ConnectivityManager cm = (ConnectivityManager) devApp().getSystemService(Context.CONNECTIVITY_SERVICE);
			info = cm.getActiveNetworkInfo();
		} catch (Exception e) {
			// -20: the permission to read the network state is missing
			stepFail(cmd, (e instanceof SecurityException) ? -20 : -1, "Error reading the network state!\r\n" + CUtil.exceptionMessage(e), "1.3281");
			return;
		}
		boolean connected = info != null && info.isConnected();
		int type = 0;
		if (info != null) {
			switch (info.getType()) {
			case ConnectivityManager.TYPE_WIFI:
				type = 1;
				break;
			case ConnectivityManager.TYPE_MOBILE:
				type = 2;
				break;
			case ConnectivityManager.TYPE_ETHERNET:
				type = 3;
				break;
			case ConnectivityManager.TYPE_BLUETOOTH:
				type = 4;
				break;
			default:
				type = 5;
				break;
			}
		}
		devSet(cmd, connectedTarget, connected ? "1" : "0", false);
		devSet(cmd, typeTarget, CUtil.intToText(type), false);
		devSet(cmd, nameTarget, (info == null) ? "" : info.getTypeName(), true);
		stepOk(cmd);
	}

	/**
	 * Deletes the copies that were made to share files with other apps (the KSHAREK folder of the
	 * cache); same as CDadosCarregados.clearShareCache. No parameters and no status.
	 */
	void flushCache(int stepCode)
	{
		try {
			CDadosCarregados.clearShareCache(form);
		} catch (Exception ignored) {
		}
	}

	/**
	 * The device. Tokens: targets of the device identifier (CUtil.deviceIdentifier), manufacturer,
	 * model, Android version, API level, device name and this app's version.
	 */
	void collectDeviceInfo(ScannerState cmd)
	{
		CMyToken t = new CMyToken(CMyFormDlg.getTokenString(cmd), CMyFormDlg.tokenSeparator);
		String idTarget = t.GetNextToken();
		String manufacturerTarget = t.GetNextToken();
		String modelTarget = t.GetNextToken();
		String versionTarget = t.GetNextToken();
		String apiTarget = t.GetNextToken();
		String nameTarget = t.GetNextToken();
		String appVersionTarget = t.GetNextToken();
		String id;
		String name;
		String appVersion;
		try {
			if (CDadosCarregados.appContext == null) {
				CDadosCarregados.appContext = devApp();
			}
			id = CUtil.deviceIdentifier("");
			name = null;
			if (Build.VERSION.SDK_INT >= 25) {
				name = android.provider.Settings.Global.getString(devApp().getContentResolver(), android.provider.Settings.Global.DEVICE_NAME);
			}
			if (name == null || name.equals("")) {
				name = Build.DEVICE;
			}
			appVersion = form.getPackageManager().getPackageInfo(form.getPackageName(), 0).versionName;
		} catch (Exception e) {
			stepFail(cmd, -1, "Error reading the device information!\r\n" + CUtil.exceptionMessage(e), "1.3283");
			return;
		}
		devSet(cmd, idTarget, id, true);
		devSet(cmd, manufacturerTarget, Build.MANUFACTURER, true);
		devSet(cmd, modelTarget, Build.MODEL, true);
		devSet(cmd, versionTarget, Build.VERSION.RELEASE, true);
		devSet(cmd, apiTarget, CUtil.intToText(Build.VERSION.SDK_INT), false);
		devSet(cmd, nameTarget, name, true);
		devSet(cmd, appVersionTarget, (appVersion == null) ? "" : appVersion, true);
		stepOk(cmd);
	}

	/**
	 * The Wi-Fi connection. Tokens: targets of the network name (SSID), the access point (BSSID),
	 * the signal (dBm), the IP address, the link speed (Mbps) and "1" when Wi-Fi is on (else "0").
	 */
	void readWifiInfo(ScannerState cmd)
	{
		CMyToken t = new CMyToken(CMyFormDlg.getTokenString(cmd), CMyFormDlg.tokenSeparator);
		String ssidTarget = t.GetNextToken();
		String bssidTarget = t.GetNextToken();
		String rssiTarget = t.GetNextToken();
		String ipTarget = t.GetNextToken();
		String speedTarget = t.GetNextToken();
		String enabledTarget = t.GetNextToken();
		WifiManager wm = (WifiManager) devApp().getSystemService(Context.WIFI_SERVICE);
		if (wm == null) {
			stepFail(cmd, -917, "Wi-Fi is not supported on this device!", "1.3284");
			return;
		}
		WifiInfo info;
		boolean enabled;
		try {
			enabled = wm.isWifiEnabled();
			info = wm.getConnectionInfo();
		} catch (Exception e) {
			// -20: the permission to read the Wi-Fi state is missing
			stepFail(cmd, (e instanceof SecurityException) ? -20 : -1, "Error reading the Wi-Fi state!\r\n" + CUtil.exceptionMessage(e), "1.3285");
			return;
		}
		String ssid = "";
		String bssid = "";
		int rssi = 0;
		int ip = 0;
		int speed = 0;
		if (info != null) {
			ssid = (info.getSSID() == null || info.getSSID().equals(WifiManager.UNKNOWN_SSID)) ? "" : info.getSSID();
			if (ssid.length() >= 2 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
				ssid = ssid.substring(1, ssid.length() - 1);
			}
			bssid = (info.getBSSID() == null) ? "" : info.getBSSID();
			rssi = info.getRssi();
			ip = info.getIpAddress();
			speed = info.getLinkSpeed();
		}
		String ipText = (ip == 0) ? "" : (ip & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + ((ip >> 16) & 0xFF) + "." + ((ip >> 24) & 0xFF);
		devSet(cmd, ssidTarget, ssid, true);
		devSet(cmd, bssidTarget, bssid, true);
		devSet(cmd, rssiTarget, CUtil.intToText(rssi), false);
		devSet(cmd, ipTarget, ipText, true);
		devSet(cmd, speedTarget, CUtil.intToText(Math.max(speed, 0)), false);
		devSet(cmd, enabledTarget, enabled ? "1" : "0", false);
		stepOk(cmd);
	}

	/**
	 * The addresses of the network interfaces that are up. Tokens: target of the addresses and
	 * target of the matching interface names (both one per line, separated by CR), IPv6 (1: IPv6
	 * addresses too), loopback (1: the loopback interface too).
	 */
	void getNetworkInterfaces(ScannerState cmd)
	{
		CMyToken t = new CMyToken(CMyFormDlg.getTokenString(cmd), CMyFormDlg.tokenSeparator);
		String addressTarget = t.GetNextToken();
		String nameTarget = t.GetNextToken();
		boolean ipv6 = stepNumber(t.GetNextToken(), cmd) == 1;
		boolean loopback = stepNumber(t.GetNextToken(), cmd) == 1;
		StringBuilder addresses = new StringBuilder();
		StringBuilder names = new StringBuilder();
		try {
			java.util.Enumeration<NetworkInterface> all = NetworkInterface.getNetworkInterfaces();
			List<NetworkInterface> list = (all == null) ? new ArrayList<NetworkInterface>() : Collections.list(all);
			for (NetworkInterface ni : list) {
				if (!ni.isUp() || (ni.isLoopback() && !loopback)) {
					continue;
				}
				for (InetAddress a : Collections.list(ni.getInetAddresses())) {
					if (a instanceof Inet6Address && !ipv6) {
						continue;
					}
					String text = a.getHostAddress();
					int zone = text.indexOf('%');
					if (zone >= 0) {
						text = text.substring(0, zone);
					}
					if (addresses.length() > 0) {
						addresses.append('\r');
						names.append('\r');
					}
					addresses.append(text);
					names.append(ni.getName());
				}
			}
		} catch (Exception e) {
			stepFail(cmd, -1, "Error reading the network interfaces!\r\n" + CUtil.exceptionMessage(e), "1.3287");
			return;
		}
		devSet(cmd, addressTarget, addresses.toString(), true);
		devSet(cmd, nameTarget, names.toString(), true);
		stepOk(cmd);
	}

	/** The permissions a step names: separated by commas, semicolons or line ends; "X" means "android.permission.X". */
	private static List<String> devPermissions(String text)
	{
		List<String> result = new ArrayList<String>();
		for (String part : text.split("[,;\r\n]")) {
			String p = part.trim();
			if (p.equals("")) {
				continue;
			}
			result.add(p.indexOf('.') < 0 ? "android.permission." + p.toUpperCase() : p);
		}
		return result;
	}

	/**
	 * Whether permissions are granted, without asking the user. Tokens: permissions (e.g.
	 * "CAMERA, ACCESS_FINE_LOCATION"), target of "1" when all are granted (else "0"). Fails with
	 * -20 when one is not granted.
	 */
	void checkPrerequisites(ScannerState cmd)
	{
		CMyToken t = new CMyToken(CMyFormDlg.getTokenString(cmd), CMyFormDlg.tokenSeparator);
		List<String> permissions = devPermissions(stepText(t.GetNextToken(), cmd));
		String target = t.GetNextToken();
		String missing = "";
		for (String p : permissions) {
			if (ContextCompat.checkSelfPermission(form, p) != PackageManager.PERMISSION_GRANTED) {
				missing += (missing.equals("") ? "" : ", ") + p;
			}
		}
		devSet(cmd, target, missing.equals("") ? "1" : "0", false);
		if (!missing.equals("")) {
			stepFail(cmd, -20, "Permission not granted: " + missing, "1.3288");
			return;
		}
		stepOk(cmd);
	}

	/**
	 * Asks the user for the permissions that are not granted yet. Tokens: permissions (as
	 * checkPrerequisites), target of "1" when all are granted afterwards (else "0"). Fails with -20
	 * when one is refused.
	 */
	void runChecks(ScannerState cmd)
	{
		CMyToken t = new CMyToken(CMyFormDlg.getTokenString(cmd), CMyFormDlg.tokenSeparator);
		List<String> permissions = devPermissions(stepText(t.GetNextToken(), cmd));
		String target = t.GetNextToken();
		String refused = "";
		for (String p : permissions) {
			if (!form.ensurePermission(p)) {
				refused += (refused.equals("") ? "" : ", ") + p;
			}
		}
		devSet(cmd, target, refused.equals("") ? "1" : "0", false);
		if (!refused.equals("")) {
			stepFail(cmd, -20, "User did not give permission: " + refused, "1.3289");
			return;
		}
		stepOk(cmd);
	}

	// ------------------------------------------------------------------ images and barcode

	/**
	 * Reads one barcode with the scanner the project uses (CDadosCarregados.scannerMode; the camera
	 * when none): the same step as CMyFormDlg.startScan. Tokens: data target, type target, timeout,
	 * option.
	 */
	void scanBarcodeOnce(ScannerState cmd)
	{
		form.startScan(cmd);
	}

	/** The size of an image file. Tokens: file, width target, height target (pixels). */
	void loadImageSize(ScannerState cmd)
	{
		CMyToken t = new CMyToken(CMyFormDlg.getTokenString(cmd), CMyFormDlg.tokenSeparator);
		String path = CUtil.normalizePath(stepText(t.GetNextToken(), cmd));
		String widthTarget = t.GetNextToken();
		String heightTarget = t.GetNextToken();
		if (!new File(path).isFile()) {
			stepFail(cmd, -1, "Image file not found: " + path, "1.3290");
			return;
		}
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, o);
		if (o.outWidth <= 0 || o.outHeight <= 0) {
			stepFail(cmd, -1, "Error reading the image " + path + "!", "1.3291");
			return;
		}
		devSet(cmd, widthTarget, CUtil.intToText(o.outWidth), false);
		devSet(cmd, heightTarget, CUtil.intToText(o.outHeight), false);
		stepOk(cmd);
	}

	/** Saves a bitmap in the format of the file's extension (jpg/jpeg, png, bmp, pcx; other: JPEG). */
	private static void devSaveImage(Bitmap bitmap, String path) throws IOException
	{
		String ext = CUtil.splitCharField(path, 1, '.').toLowerCase();
		int type = CDadosCarregados.imageTypeJpeg;
		if (ext.equals("png")) {
			type = CDadosCarregados.imageTypePng;
		} else if (ext.equals("pcx")) {
			type = CDadosCarregados.imageTypePcx;
		} else if (ext.equals("bmp")) {
			type = 1;
		}
		CUtil.saveBitmapFile(bitmap, type, false, path, false);
	}

	/** Decodes an image file, or reports why not and returns null. */
	private Bitmap devLoadImage(ScannerState cmd, String path, String missingLocation, String errorLocation)
	{
		if (!new File(path).isFile()) {
			stepFail(cmd, -1, "Image file not found: " + path, missingLocation);
			return null;
		}
		Bitmap b = null;
		try {
			b = BitmapFactory.decodeFile(path);
		} catch (OutOfMemoryError e) {
			b = null;
		}
		if (b == null) {
			stepFail(cmd, -1, "Error reading the image " + path + "!", errorLocation);
		}
		return b;
	}

	/**
	 * Rotates an image file. Tokens: file, angle in degrees clockwise (0: as its EXIF orientation
	 * says), file to save (empty: the same file).
	 */
	void rotateImage(ScannerState cmd)
	{
		CMyToken t = new CMyToken(CMyFormDlg.getTokenString(cmd), CMyFormDlg.tokenSeparator);
		String path = CUtil.normalizePath(stepText(t.GetNextToken(), cmd));
		double angle = devDouble(t.GetNextToken(), cmd);
		String dest = CUtil.normalizePath(stepText(t.GetNextToken(), cmd));
		if (dest.equals("")) {
			dest = path;
		}
		Bitmap source = devLoadImage(cmd, path, "1.3292", "1.3293");
		if (source == null) {
			return;
		}
		try {
			Bitmap rotated;
			if (angle == 0) {
				rotated = CUtil.rotateBitmapByExif(source, path);
			} else {
				Matrix m = new Matrix();
				m.postRotate((float) angle);
				rotated = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), m, true);
			}
			devSaveImage(rotated, dest);
		} catch (Exception | OutOfMemoryError e) {
			stepFail(cmd, -1, "Error rotating the image " + path + "!\r\n" + e.toString(), "1.3294");
			return;
		}
		stepOk(cmd);
	}

	/**
	 * Resizes an image file. Tokens: file, width, height (pixels; one of them 0 keeps the
	 * proportions), file to save (empty: the same file).
	 */
	void resizeImage(ScannerState cmd)
	{
		CMyToken t = new CMyToken(CMyFormDlg.getTokenString(cmd), CMyFormDlg.tokenSeparator);
		String path = CUtil.normalizePath(stepText(t.GetNextToken(), cmd));
		int width = stepNumber(t.GetNextToken(), cmd);
		int height = stepNumber(t.GetNextToken(), cmd);
		String dest = CUtil.normalizePath(stepText(t.GetNextToken(), cmd));
		if (dest.equals("")) {
			dest = path;
		}
		if (width < 0 || height < 0 || (width == 0 && height == 0)) {
			stepFail(cmd, -6, "Invalid image size!", "1.3295");
			return;
		}
		Bitmap source = devLoadImage(cmd, path, "1.3296", "1.3297");
		if (source == null) {
			return;
		}
		if (width == 0) {
			width = Math.max(1, (int) Math.round((double) source.getWidth() * height / source.getHeight()));
		} else if (height == 0) {
			height = Math.max(1, (int) Math.round((double) source.getHeight() * width / source.getWidth()));
		}
		try {
			devSaveImage(Bitmap.createScaledBitmap(source, width, height, true), dest);
		} catch (Exception | OutOfMemoryError e) {
			stepFail(cmd, -1, "Error resizing the image " + path + "!\r\n" + e.toString(), "1.3298");
			return;
		}
		stepOk(cmd);
	}

	// ------------------------------------------------------------------ threads

	private static SectionState devSection(TurnLock lock)
	{
		synchronized (criticalSections) {
			SectionState s = criticalSections.get(lock);
			if (s == null) {
				s = new SectionState();
				criticalSections.put(lock, s);
			}
			return s;
		}
	}

	/**
	 * Enters the form's critical section, waiting while another script holds it (first come,
	 * first served). A script that holds it may enter again; it must leave as often. No parameters.
	 */
	void enterCriticalSection(ScannerState cmd)
	{
		TurnLock lock = form.displayInfo;
		SectionState s = devSection(lock);
		Thread me = Thread.currentThread();
		synchronized (lock) {
			if (s.owner == me) {
				s.depth++;
				stepOk(cmd);
				return;
			}
			s.waiting++;
		}
		try {
			lock.awaitTurn();
		} catch (InterruptedException e) {
			synchronized (lock) {
				s.waiting--;
			}
			Thread.currentThread().interrupt();
			stepFail(cmd, -1, "Interrupted while waiting for the critical section!", "1.3299");
			return;
		}
		synchronized (lock) {
			s.waiting--;
			s.owner = me;
			s.depth = 1;
		}
		stepOk(cmd);
	}

	/**
	 * Enters the form's critical section only if no other script holds it or waits for it, without
	 * waiting. Token: target of "1" when entered (else "0").
	 */
	void enterCriticalSection2(ScannerState cmd)
	{
		CMyToken t = new CMyToken(CMyFormDlg.getTokenString(cmd), CMyFormDlg.tokenSeparator);
		String target = t.GetNextToken();
		TurnLock lock = form.displayInfo;
		SectionState s = devSection(lock);
		Thread me = Thread.currentThread();
		boolean entered = false;
		synchronized (lock) {
			if (s.owner == me) {
				s.depth++;
				entered = true;
			} else if (s.owner == null && s.waiting == 0) {
				// Every ticket taken so far was released, so this one's turn is now.
				try {
					lock.awaitTurn();
					s.owner = me;
					s.depth = 1;
					entered = true;
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
		}
		devSet(cmd, target, entered ? "1" : "0", false);
		stepOk(cmd);
	}

	/** Leaves the form's critical section. No parameters; -912 when this script does not hold it. */
	void getCriticalSection(ScannerState cmd)
	{
		TurnLock lock = form.displayInfo;
		SectionState s = devSection(lock);
		synchronized (lock) {
			if (s.owner != Thread.currentThread()) {
				stepFail(cmd, -912, "The critical section was not entered!", "1.3286");
				return;
			}
			s.depth--;
			if (s.depth <= 0) {
				s.owner = null;
				s.depth = 0;
				lock.advanceTurn();
			}
		}
		stepOk(cmd);
	}

	/**
	 * Sets the priority of the thread that runs the step. Token: priority, as Android's thread
	 * priorities: -20 (highest) .. 19 (lowest), 0 normal, 10 background.
	 */
	void setThreadPriority(ScannerState cmd)
	{
		CMyToken t = new CMyToken(CMyFormDlg.getTokenString(cmd), CMyFormDlg.tokenSeparator);
		int priority = stepNumber(t.GetNextToken(), cmd);
		if (priority < -20 || priority > 19) {
			stepFail(cmd, -6, "Invalid thread priority: " + CUtil.intToText(priority), "1.3277");
			return;
		}
		try {
			android.os.Process.setThreadPriority(android.os.Process.myTid(), priority);
		} catch (Exception e) {
			stepFail(cmd, -1, "Error setting the thread priority!\r\n" + CUtil.exceptionMessage(e), "1.3282");
			return;
		}
		stepOk(cmd);
	}
}
