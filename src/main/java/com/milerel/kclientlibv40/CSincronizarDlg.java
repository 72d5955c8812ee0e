package com.milerel.kclientlibv40;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Handler;

/**
 * The synchronisation dialog: the settings of one synchronisation (from an MFSYN row) that
 * SyncHelper and SyncEngine read, the context its progress dialog and messages show on (the
 * form's), the form's handler (activity) for UI work, and where the progress is reported.
 */
public class CSincronizarDlg extends ContextWrapper
{
	/** Handler of the UI thread the dialogs are shown through. */
	Handler activity;
	boolean compress = false;
	/** 1 TCP/IP; 3 also uses the shared folder (sharePath, shareAddress, shareUser, sharePassword). */
	String connectionType = "1";
	String connectionSubtype = "0";
	String hostName = "";
	String shareAddress = "";
	String sharePath = "";
	String shareUser = "";
	String sharePassword = "";
	/**
	 * The numeric settings are kept as text.
	 */
	String retryCount = "1";
	String retryDelay = "0";
	String blockSize = "0";
	String portNumber = "0";
	String proxyHost = "";
	String proxyPort = "0";
	String timeoutSeconds = "30";
	/** Where SyncEngine reports its progress and errors. */
	SyncEngine.Listener syncListener;
	/** Handler of the UI thread, for SyncEngine. */
	Handler syncHandler;
	/** The last status shown. */
	volatile String status = "";

	public CSincronizarDlg(Context base, Handler handler)
	{
		super(base);
		// The same handler serves both the dialogs and SyncEngine.
		this.activity = handler;
		this.syncHandler = handler;
		this.syncListener = new SyncEngine.Listener()
		{
			@Override
			public void onStatus(String message)
			{
				showStatus(message);
			}
		};
	}

	/** Shows a progress message: it becomes the runtime's synchronisation message. */
	void showStatus(String message)
	{
		this.status = message;
		// Copied to CDadosCarregados.syncMessage so the runtime can show it.
		CDadosCarregados.syncMessage = message;
	}

	/** True once the synchronisation has been stopped (terminateSynchronization). */
	boolean isCancelled()
	{
		// The flag is a shared static, so stopping applies to whichever synchronisation is
		// running.
		return ScriptCommands.syncCancelled;
	}
}
