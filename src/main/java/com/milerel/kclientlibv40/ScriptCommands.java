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
}
