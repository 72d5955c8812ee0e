package com.milerel.kclientlibv40;

import android.content.Context;
import android.os.Handler;

/**
 * The receiving side of a synchronisation: the progress dialog shown while SyncEngine exchanges
 * the files, on the dialog's context, with the handler of the UI thread.
 */
public class FileImporter
{
	final Context context;
	final Handler handler;
	/**
	 * Not set by the constructor, so it stays null until a dialog is assigned.
	 */
	ProgressDialog2 progressDialog;

	public FileImporter(Context context, Handler handler)
	{
		this.context = context;
		this.handler = handler;
	}
}
