package com.milerel.kclientlibv40;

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
	 * Raises the form's timer event (X4) once a second, on the form that handles it, for as long
	 * as this form is open.
	 */
	public void startRefreshThread()
	{
		Thread timer = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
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
	 * of the form's local variables LVAR(0), LVAR(1) … in order. Returns the code the form closed
	 * with (5..9 close the calling forms as well, 10 goes to the form in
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
		final android.content.Intent intent = new android.content.Intent(form, CMyFormDlg.class);
		intent.putExtra("m_lauchTimeStamp", CDadosCarregados.lastTimestamp);
		intent.putExtra("PAGIDJ", formId);
		intent.putExtra("FIRST_FORM", false);
		intent.putExtra("SUB_PROJECT", form.currentText);
		intent.putExtra("VARS_VALUES", values);
		intent.putExtra("VARS_IS_STRING", isString);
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
		CDadosCarregados.clearCodeEntry(CMyFormDlg.getErrorState(cmd));
		return form.pendingStatus;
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

	/** Runs another event's script to its end before the next step (op 568). */
	void runBatch(ScannerState cmd)
	{
		BatchRunner runner = namedJob(cmd, null);
		if (runner != null) {
			runner.run(true);
			CDadosCarregados.clearCodeEntry(CMyFormDlg.getErrorState(cmd));
		}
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

	/** Runs another event's script with this script's variables, to its end (op 433). */
	void runBatch3(ScannerState cmd)
	{
		BatchRunner runner = namedJob(cmd, CMyFormDlg.getVars(cmd));
		if (runner != null) {
			runner.run(true);
			CDadosCarregados.clearCodeEntry(CMyFormDlg.getErrorState(cmd));
		}
	}
}
