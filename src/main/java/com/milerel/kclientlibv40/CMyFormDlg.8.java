package com.milerel.kclientlibv40;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.View;

public class CMyFormDlg extends Activity
{
	// ===========================================================================
	//    M e m b e r   V a r i a b l e s
	// ===========================================================================

	static final String tokenSeparator = CDadosCarregados.fieldSeparator;
	boolean modalDialog;
	boolean noTitleBar;
	boolean showProgressBar;
	boolean showResizeArrow;
	volatile int pendingStatus;
	volatile int currentTab;
	public int formId;
	String formName;
	int backgroundStyle;
	int backgroundScaleMode;
	String backgroundAssetName;
	int statusCode;
	boolean dontCheckNullKeys;
	ControlContainer controls = null;
	String currentText = "";
	volatile boolean isDialog;
	Runnable pendingAction;
	String currentCode;
	boolean isFullscreen;
	boolean mapStatusBarColorToBackground;
	Bitmap backgroundBitmap;
	int[] listLabelIds;
	double[] columnWidths;
	int tabletColumns;
	volatile Intent resultIntent;
	final Handler uiHandler;
	boolean active;
	int screenWidth;
	int screenHeight;
	boolean hasCustomTheme;
	boolean asyncTaskRunning;
	boolean isNestedCall;
	boolean finished;
	boolean progressShowCancel;
	boolean keyboardVisible;
	boolean spinnerVisible;

	// ===========================================================================
	//    M e t h o d s   U s e d   S p e c i f i c a l l y   f o r   F o r m s
	// ===========================================================================

	// ------------------------------------------------------------------------
	// Set focus to another field like a text or spinner or button or some other
	// control that supports focus.
	// Type 1 moves to the next view, type 2 to the previous one; any other type
	// focuses the control whose id is given.
	// ------------------------------------------------------------------------
	void moveFocus(final int type, final int id)
	{
		// Types 1 and 2 step through the focusable views in order, wrapping at both ends: next
		// from the last goes to the first, previous from the first goes to the last.
		boolean textbox = (type == 1 || type == 2);

		if (textbox)
		{
			final CMyFormDlg dlg = this;

			CUtil.runOnUiThread(true, uiHandler, new UiAction() {
				@Override
				public void run() {
					View v = dlg.getCurrentFocus();
					// Nothing has focus, so there is no position to move from.
					if (v == null) return;

					for (int i = 0; i < controls.viewCount; i++)
					{
						if (v == controls.controlViews[i])
						{
							// ------------------------------------------------------
							// If we're on the last field, move focus to the first field
							// ------------------------------------------------------

							if (type == 1)
							{
								int end = controls.viewCount - 1;

								if (i == end)
									controls.controlViews[0].requestFocus();
								else
									controls.controlViews[i +1].requestFocus();
							}
							else
							{
								int end = controls.viewCount - 1;

								if (i == 0)
									controls.controlViews[end].requestFocus();
								else
									controls.controlViews[i -1].requestFocus();
							}
						}
					}
				}
			});
		}
		else
		{
			CUtil.runOnUiThread(true, uiHandler, new UiAction() {
				@Override
				public void run() {

					// Index -1 is the form itself, so the form's controls are searched before
					// those of any child container.
					for (int i = -1; i < controls.type13Count; i++)
					{
						// ------------------------------------------------------
						// Index -1 searches the form's own controls, the others
						// search each child container
						// ------------------------------------------------------

						ControlContainer c = controls;

						if (i >= 0)
						{
							c = controls.containers[i].getChildContainer();
							if (c == null) continue;
						}

						// Control kinds are searched in a fixed order and the first control whose
						// id matches gets focus; later matches are ignored.
						for (int j = 0; j < c.type2Count; j++)
						{
							if (c.type2Controls[j].type == id)
							{
								c.type2Controls[j].editor.requestFocus();
								return;
							}
						}
						for (int j = 0; j < c.type5Count; j++)
						{
							if (c.type5Controls[j].type == id)
							{
								c.type5Controls[j].view.requestFocus();
								return;
							}
						}
						for (int j = 0; j < c.type3Count; j++)
						{
							if (c.type3Controls[j].type == id)
							{
								c.type3Controls[j].button.requestFocus();
								return;
							}
						}
						for (int j = 0; j < c.type6Count; j++)
						{
							if (c.type6Controls[j].type == id)
							{
								c.type6Controls[j].spinner.requestFocus();
								return;
							}
						}
						for (int j = 0; j < c.type8Count; j++)
						{
							if (c.type8Controls[j].type == id)
							{
								c.type8Controls[j].listView.requestFocus();
								return;
							}
						}
						for (int j = 0; j < c.type9Count; j++)
						{
							if (c.type9Controls[j].type == id)
							{
								c.type9Controls[j].containerLayout.requestFocus();
								return;
							}
						}
						for (int j = 0; j < c.type4Count; j++)
						{
							if (c.type4Controls[j].type == id)
							{
								c.type4Controls[j].radioGroupView.requestFocus();
								return;
							}
						}
						for (int j = 0; j < c.type12Count; j++)
						{
							if (c.type12Controls[j].type == id)
							{
								c.type12Controls[j].view.requestFocus();
								return;
							}
						}
						for (int j = 0; j < c.type14Count; j++)
						{
							if (c.listContainers[j].type == id)
							{
								c.listContainers[j].view.requestFocus();
								return;
							}
						}
					}
				}
			});
		}
	}

	boolean SetTarget(String dest,
				String value,
				boolean allowArrays,
				boolean isString,
				TempVars vars)
	{
		// An empty destination is a no-op and returns false; true is returned only when a target
		// was written.
		if (!dest.equals(""))
		{
			if (value == null)
				value = "";

			// For numeric targets, true/yes become "1" and false/no become "0", compared
			// case-insensitively.
			if (!isString)
			{
				// --------------------------------------------------------------
				// Replace boolean words with numeric values
				// --------------------------------------------------------------

				if (value.equalsIgnoreCase("true"))
					value = "1";

				else if (value.equalsIgnoreCase("false"))
					value = "0";

				else if (value.equalsIgnoreCase("yes"))
					value = "1";

				else if (value.equalsIgnoreCase("no"))
					value = "0";
			}

			if (CUtil.startsWithIgnoreCase(dest, "TVAR"))
			{
				if (vars != null)
				{
					// The name sits between a 5-character prefix ("TVAR" plus one separator) and
					// one closing character, e.g. "TVAR(12)" gives "12"; ids outside 0..99 fall
					// through and return false.
					int id = CUtil.StringToInt(CUtil.middleText(dest, 5, dest.length() - 6));

					if (id >= 0 && id < 100)
					{
						CDadosCarregados.setVariable(null,
								vars,
								id,
								value,
								allowArrays,
								isString,
								vars.subProjectPrefix);

						return true;
					}
				}
			}
			else if (CUtil.startsWithIgnoreCase(dest, "CTRL"))
			{
				int id = CUtil.StringToInt(CUtil.middleText(dest, 5, dest.length() - 6));

				FormControl ctrl = controls.findControl(id);

				if (ctrl != null)
				{
					ctrl.setCaption(value);

					return true;
				}
			}
			else if (CUtil.startsWithIgnoreCase(dest, "VAR"))
			{
				// "VAR" is one character shorter than the other prefixes, so the name starts at
				// offset 4, e.g. "VAR(250)" gives "250"; global ids run 0..999.
				int id = CUtil.StringToInt(CUtil.middleText(dest, 4, dest.length() - 5));

				if (id >= 0 && id < 1000)
				{
					CDadosCarregados.setVariable(null,
							null,
							id,
							value,
							allowArrays,
							isString,
							vars != null ? vars.subProjectPrefix : currentText);	// sub project, if applicable

					return true;
				}
			}
			else if (CUtil.startsWithIgnoreCase(dest, "LVAR"))
			{
				int id = CUtil.StringToInt(CUtil.middleText(dest, 5, dest.length() - 6));

				if (id >= 0 && id < 100)
				{
					// Passing this form to setVariable marks the variable as local to it, with ids
					// limited to 0..99.
					CDadosCarregados.setVariable(this,
							null,
							id,
							value,
							allowArrays,
							isString,
							vars != null ? vars.subProjectPrefix : currentText);	// sub project, if applicable

					return true;
				}
			}
			else if (CUtil.startsWithIgnoreCase(dest, "DYN_CTRL"))
			{
				String name = CUtil.middleText(dest, 9, dest.length() - 10);

				name = CalculaExpressaoStr(name, vars);

				int id = controls.findIdByName(name);

				if (id < 0)
					return false;

				FormControl ctrl = controls.findControl(id);

				if (ctrl != null)
				{
					ctrl.setCaption(value);

					return true;
				}
			}
			else if (CUtil.startsWithIgnoreCase(dest, "DYN_VAR"))
			{
				String name = CUtil.middleText(dest, 8, dest.length() - 9);

				name = CalculaExpressaoStr(name, vars);

				// The id comes from the project database; -1 means no row matched and is rejected
				// by the range check.
				int id = lookupVarId(name, false, vars != null ? vars.subProjectPrefix : currentText);

				if (id >= 0 && id < 1000)
				{
					CDadosCarregados.setVariable(null,
							null,
							id,
							value,
							allowArrays,
							isString,
							vars != null ? vars.subProjectPrefix : currentText);		// sub project, if applicable

					return true;
				}
			}
			else if (CUtil.startsWithIgnoreCase(dest, "DYN_LVAR"))
			{
				String name = CUtil.middleText(dest, 9, dest.length() - 10);

				name = CalculaExpressaoStr(name, vars);

				int id = lookupVarId(name, true, vars != null ? vars.subProjectPrefix : currentText);

				if (id >= 0 && id < 100)
				{
					CDadosCarregados.setVariable(this,
							null,
							id,
							value,
							allowArrays,
							isString,
							vars != null ? vars.subProjectPrefix : currentText);		// sub project, if applicable

					return true;
				}
			}
		}

		return false;
	}

	void loadDll(ScannerState state)
	{
		CMyToken t = new CMyToken(getTokenString(state), tokenSeparator);

		String arg = t.GetNextToken();
		arg = CUtil.extractBetween("DLL(", arg, ")");
		int id = CUtil.StringToInt(CalculaExpressaoNum(arg, getVars(state)));

		String dllName = t.GetNextToken();
		dllName = CalculaExpressaoStr(dllName, getVars(state));
		dllName = CUtil.normalizePath(dllName);

		// DLL ids are 1-based in scripts (1..10) and stored 0-based, e.g. ID 3 goes to
		// libraryHandles[2].
		if (id < 1 || id > 10)
		{
			String msg = "Invalid DLL ID!\r\nID: " + CUtil.intToText(id);
			CDadosCarregados.reportError(getErrorState(state), -6, msg, "1.798", state.offset);
			return;
		}

		--id;

		CDadosCarregados.libraryHandles[id] = NativeDll.LoadLibrary(dllName);

		// A zero handle means loading failed; the failed value stays stored in the slot.
		if (CDadosCarregados.libraryHandles[id] == 0L)
		{
			String err = NativeDll.GetLastError();
			String msg = "Error Loading DLL!\r\n" + err;
			CDadosCarregados.reportError(getErrorState(state), -801, msg, "1.799", state.offset);
			return;
		}

		CDadosCarregados.reportSuccess(getErrorState(state));
	}

	/**
	 * Returns the numeric id of a named variable, looked up in the local table for this form or
	 * the global table, with tables prefixed by the sub-project; returns -1 when not found.
	 */
	int lookupVarId(String name, boolean local, String subProject)
	{
		// Quotes are doubled so the name stays inside the SQL string literal
		String safeName = name != null ? name.replace("'", "''") : null;

		if (local) {
			// Each branch closes the query on every path, including after a failed query.
			DbQuery q = new DbQuery(CDadosCarregados.mainDb);

			if (q.query("Select LVRIDV From " + subProject + "MFLVR Where LVRIDJ="
							+ formId
							+ " And LVRNOM='"
							+ safeName
							+ "'"))
			{
				q.moveFirst();

				if (!q.isEof()) {
					int ret = CUtil.StringToInt(q.getString(0));
					q.close();
					return ret;
				}
			}

			q.close();
		}
		else {
			DbQuery q = new DbQuery(CDadosCarregados.mainDb);

			if (q.query("Select VARIDV From " + subProject + "MFVAR Where VARNOM='"
							+ safeName
							+ "'"))
			{
				q.moveFirst();

				if (!q.isEof()) {
					int ret = CUtil.StringToInt(q.getString(0));
					q.close();
					return ret;
				}
			}

			q.close();
		}

		return -1;
	}

	public void readNfcTag(ScannerState state)
	{
		CMyToken t = new CMyToken(getTokenString(state), tokenSeparator);

		String dest = t.GetNextToken();

		if (CDadosCarregados.uploadTaskHandle == null)
		{
			String msg = "Not connected to NFC device!";
			CDadosCarregados.reportError(getErrorState(state), -1, msg, "1.2101", state.offset);
			return;
		}

		IntHolder holder = new IntHolder(0);
		String err = CDadosCarregados.uploadTaskHandle.getTagType(holder);

		// An empty error string means the tag type was read into holder.
		if (!err.equals(""))
		{
			String msg = "Error retrieving tag type!\r\n" + err;
			CDadosCarregados.reportError(getErrorState(state), -1, msg, "1.2102", state.offset);
			return;
		}

		String x = CUtil.intToText(holder.value);

		// The tag type is written as a number into the destination named by the first token;
		// arrays are allowed.
		SetTarget(dest, x, true, false, getVars(state));

		CDadosCarregados.reportSuccess(getErrorState(state));
	}
}
