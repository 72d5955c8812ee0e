package com.milerel.kclientlibv40;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.widget.ImageView;

public class CMyFormDlg extends Activity {
	static final String tokenSeparator = CDadosCarregados.fieldSeparator;
	boolean busy;
	ActionRunner helper = new ActionRunner(this);
	ControlContainer controls = null;
	double[] minScale;
	int[] actionTypes;
	int[] actionEvents;
	boolean active;
	boolean dirty;
	boolean hasV2;
	int backgroundColorFlag;
	String backgroundFile;
	Bitmap backgroundBitmap;
	Bitmap backBitmap;
	int[] colors;
	int[] heights;
	int[] heights2;
	String formName;
	int mode;
	int actionCount;
	ImageView imageView;
	volatile int pendingStatus;
	volatile boolean finished;
	Runnable pendingAction;
	int currentIndex;
	int axisIndex;
	int formIndex;
	int tableCount;
	TableQuery[] tables;
	final Handler uiHandler;
	boolean autoSave;
	boolean dirty2;
	boolean confirmed;
	boolean finished2;
	boolean enabled;
	boolean closing;

	/**
	 * minPenOffset selects the unit rule. -1 treats value as points at 96 dpi and converts it to
	 * pixels first. -36 multiplies by penScale and truncates toward zero. -2 and every other value
	 * pass value straight to convertUnits.
	 */
	public int scaleValue(int value) {
		if (CDadosCarregados.minPenOffset == -1) {
			return this.convertUnits(CUtil.pointsToPixels(value, 96), CDadosCarregados.maxPenOffset);
		}
		if (CDadosCarregados.minPenOffset == -2) {
			return this.convertUnits(value, CDadosCarregados.maxPenOffset);
		}
		if (CDadosCarregados.minPenOffset == -36) {
			return (int) ((double) value * CDadosCarregados.penScale);
		}
		return this.convertUnits(value, CDadosCarregados.maxPenOffset);
	}

	void doScanBarcode(CommandContext parms) {
		CMyToken tk = new CMyToken(this.getTokenString(parms), tokenSeparator);
		String result = tk.GetNextToken();
		String type = tk.GetNextToken();
		String len = tk.GetNextToken();
		String end = CUtil.unescapeTags(this.CalculaExpressaoStr(tk.GetNextToken(), getVars(parms)));
		// An empty terminator expression falls back to a carriage return before it reaches the
		// scanner connection.
		if (end.length() == 0) {
			end = "\r";
		}
		StringHolder value = new StringHolder("");
		StringHolder codeType = new StringHolder("");
		IntHolder codeLen = new IntHolder(0);
		StringHolder error_message = new StringHolder("");
		int error_code = BluetoothLink.connect(this, value, codeType, codeLen, end, error_message);
		if (error_code != 0) {
			CDadosCarregados.reportError(getErrorState(parms), error_code, error_message.value, "1.1402", parms.offset);
		} else {
			SetTarget(result, value.value, true, true, getVars(parms));
			SetTarget(type, codeType.value, true, true, getVars(parms));
			SetTarget(len, CUtil.intToText(codeLen.value), true, false, getVars(parms));
			CDadosCarregados.reportSuccess(getErrorState(parms));
		}
	}

	void checkConnection(CommandContext parms) {
		if (CDadosCarregados.syncTask == null) {
			CDadosCarregados.reportError(getErrorState(parms), -912, "Not connected!", "1.2176", parms.offset);
			return;
		}
		int error_code = CDadosCarregados.syncTask.checkStatus();
		if (error_code != 0) {
			CDadosCarregados.reportError(getErrorState(parms), error_code, CDadosCarregados.syncTask.message,
					"1.2177", parms.offset);
			return;
		}
		CDadosCarregados.reportSuccess(getErrorState(parms));
	}

	void triggerScanner(CommandContext parms) {
		if (CDadosCarregados.gsmLink == null) {
			CDadosCarregados.reportError(getErrorState(parms), -912, "Not connected to scanner!", "1.1292",
					parms.offset);
			return;
		}
		CDadosCarregados.gsmLink.trigger();
		CDadosCarregados.reportSuccess(getErrorState(parms));
	}

	void readScanData(CommandContext parms) {
		if (CDadosCarregados.bluetoothLink == null) {
			CDadosCarregados.reportError(getErrorState(parms), -912, "Scanner not connected!", "1.1962", parms.offset);
			return;
		}
		CMyToken tk = new CMyToken(this.getTokenString(parms), tokenSeparator);
		String result = tk.GetNextToken();
		String list = tk.GetNextToken();
		String sep = CUtil.unescapeTags(this.CalculaExpressaoStr(tk.GetNextToken(), getVars(parms)));
		// An empty separator expression falls back to a carriage return.
		if (sep.equals("")) {
			sep = "\r";
		}
		IntArrayHolder holder = new IntArrayHolder(null);
		IntHolder count = new IntHolder(0);
		int error_code = CDadosCarregados.bluetoothLink.readCodes(holder, count);
		if (error_code != 0) {
			CDadosCarregados.reportError(getErrorState(parms), error_code, CDadosCarregados.bluetoothLink.message,
					"1.1411", parms.offset);
			return;
		}
		int real_count = 0;
		String text = "";
		// Entries equal to zero are left out of both the text and the count. For example, codes
		// {5, 0, 9} with sep "," give "5,9" and a count of 2.
		for (int i = 0; i < count.value; ++i) {
			if (holder.values[i] != 0) {
				if (real_count > 0) {
					text += sep;
				}
				text += CUtil.intToText(holder.values[i]);
				++real_count;
			}
		}
		SetTarget(result, text, true, true, getVars(parms));
		SetTarget(list, CUtil.intToText(real_count), true, false, getVars(parms));
		CDadosCarregados.reportSuccess(getErrorState(parms));
	}

	void sendScannerData(CommandContext parms) {
		CMyToken tk = new CMyToken(this.getTokenString(parms), tokenSeparator);
		// The first argument is read only to move past it; its value is not used.
		tk.GetNextToken();
		String list = this.CalculaExpressaoStr(tk.GetNextToken(), getVars(parms));
		// One slot per carriage-return field is the most the list can need. For example, "12\r\r7"
		// has two separators, so three slots are allocated and two values are filled: arr = {12,
		// 7, ...}, real_count = 2.
		int count = CUtil.countChar(list, '\r') + 1;
		int[] arr = new int[count];
		CMyToken tk2 = new CMyToken(list, "\r");
		int real_count = 0;
		while (tk2.HasTokens()) {
			String v = tk2.GetNextToken();
			// Empty fields are skipped, so consecutive or trailing separators add no zero entries,
			// and only real_count values are passed on.
			if (v.equals(""))
				continue;
			arr[real_count] = CUtil.StringToInt(v);
			++real_count;
			if (real_count >= count)
				break;
		}
		int error_code = CDadosCarregados.gsmLink.sendValues(arr, real_count);
		if (error_code != 0) {
			CDadosCarregados.reportError(getErrorState(parms), error_code, CDadosCarregados.gsmLink.message, "1.2226",
					parms.offset);
			return;
		}
		CDadosCarregados.reportSuccess(getErrorState(parms));
	}

	// Sets hr.value to 1 and returns -1 when localOnly is set and a matching grid is still loading
	int findItemValue(int item, ControlContainer c, boolean localOnly, IntHolder hr) {
		int i, got;
		got = -1;
		for (i = 0; i < c.type8Count; ++i) {
			if (c.type8Controls[i].type == item) {
				got = c.type8Controls[i].getCount();
			}
		}
		for (i = 0; i < c.type6Count; ++i) {
			if (c.type6Controls[i].type == item) {
				got = c.type6Controls[i].getItemCount();
			}
		}
		for (i = 0; i < c.type4Count; ++i) {
			if (c.type4Controls[i].type == item) {
				got = c.type4Controls[i].getCount();
			}
		}
		for (i = 0; i < c.type9Count; ++i) {
			if (c.type9Controls[i].type == item) {
				// The loading check runs only for a control whose type matches, so a loading grid
				// elsewhere never stops the lookup.
				if (localOnly && c.type9Controls[i].loading) {
					hr.value = 1;
					return -1;
				}
				got = c.type9Controls[i].getRowCount();
			}
		}
		for (i = 0; i < c.type13Count; ++i) {
			if (c.containers[i].type == item) {
				if (localOnly && c.containers[i].loading) {
					hr.value = 1;
					return -1;
				}
				got = c.containers[i].awaitRowCount();
			}
		}
		// Each grid's current row is searched in order, and the search stops at the first row that
		// gives a count of zero or more. hr carries any loading signal up from the nested call.
		if (got < 0) {
			for (i = 0; i < c.type13Count; ++i) {
				ControlContainer row = c.containers[i].getCurrentRow();
				if (row != null) {
					got = findItemValue(item, row, localOnly, hr);
				}
				if (got >= 0)
					break;
			}
		}
		return got;
	}

	void setScannerValues(CommandContext parms) {
		if (CDadosCarregados.bluetoothLink == null) {
			CDadosCarregados.reportError(getErrorState(parms), -912, "Scanner not connected!", "1.1961", parms.offset);
			return;
		}
		CMyToken tk = new CMyToken(this.getTokenString(parms), tokenSeparator);
		tk.GetNextToken();
		String list = this.CalculaExpressaoStr(tk.GetNextToken(), getVars(parms));
		// This uses the same bound as sendScannerData: the number of separators plus one is the
		// upper limit for the number of values.
		int count = CUtil.countChar(list, '\r') + 1;
		int[] arr = new int[count];
		CMyToken tk2 = new CMyToken(list, "\r");
		int real_count = 0;
		while (tk2.HasTokens()) {
			String v = tk2.GetNextToken();
			if (v.equals(""))
				continue;
			arr[real_count] = CUtil.StringToInt(v);
			++real_count;
			if (real_count >= count)
				break;
		}
		int error_code = CDadosCarregados.bluetoothLink.setValues(arr, real_count);
		if (error_code != 0) {
			CDadosCarregados.reportError(getErrorState(parms), error_code, CDadosCarregados.bluetoothLink.message,
					"1.1410", parms.offset);
			return;
		}
		CDadosCarregados.reportSuccess(getErrorState(parms));
	}

	void sendServerCommand(CommandContext parms) {
		CMyToken tk = new CMyToken(this.getTokenString(parms), tokenSeparator);
		String cmd = tk.GetNextToken();
		// The second token is read only to move past it.
		tk.GetNextToken();
		if (CDadosCarregados.syncTask == null) {
			CDadosCarregados.reportError(getErrorState(parms), -912, "Not connected!", "1.2174", parms.offset);
			return;
		}
		int error_code = CDadosCarregados.syncTask.sendCommand(cmd);
		if (error_code != 0) {
			CDadosCarregados.reportError(getErrorState(parms), error_code, CDadosCarregados.syncTask.message,
					"1.2175", parms.offset);
			return;
		}
		CDadosCarregados.reportSuccess(getErrorState(parms));
	}

	void configureScanner2(CommandContext parms) {
		CMyToken tk = new CMyToken(this.getTokenString(parms), tokenSeparator);
		String arg1 = tk.GetNextToken();
		String arg2 = tk.GetNextToken();
		String arg3 = tk.GetNextToken();
		String arg4 = tk.GetNextToken();
		String arg5 = tk.GetNextToken();
		String arg6 = tk.GetNextToken();
		String arg7 = tk.GetNextToken();
		// All seven tokens are consumed before the connection check, and on that failure path none
		// of them is evaluated.
		if (CDadosCarregados.gsmLink == null) {
			CDadosCarregados.reportError(getErrorState(parms), -912, "Not connected to scanner!", "1.1301",
					parms.offset);
			return;
		}
		int a1, a2, a3, a4, a5, a6, a7;
		// An empty argument becomes -1 and is not evaluated; any other argument is evaluated as a
		// numeric expression.
		a1 = arg1.length() > 0 ? CUtil.StringToInt(this.CalculaExpressaoNum(arg1, getVars(parms))) : -1;
		a2 = arg2.length() > 0 ? CUtil.StringToInt(this.CalculaExpressaoNum(arg2, getVars(parms))) : -1;
		a3 = arg3.length() > 0 ? CUtil.StringToInt(this.CalculaExpressaoNum(arg3, getVars(parms))) : -1;
		a4 = arg4.length() > 0 ? CUtil.StringToInt(this.CalculaExpressaoNum(arg4, getVars(parms))) : -1;
		a5 = arg5.length() > 0 ? CUtil.StringToInt(this.CalculaExpressaoNum(arg5, getVars(parms))) : -1;
		a6 = arg6.length() > 0 ? CUtil.StringToInt(this.CalculaExpressaoNum(arg6, getVars(parms))) : -1;
		a7 = arg7.length() > 0 ? CUtil.StringToInt(this.CalculaExpressaoNum(arg7, getVars(parms))) : -1;
		int ret = CDadosCarregados.gsmLink.configureAll(a1, a2, a3, a4, a5, a6, a7);
		if (ret != 0) {
			// Any nonzero result from configureAll is reported as -905, and the link's message is
			// added to the text.
			CDadosCarregados.reportError(getErrorState(parms), -905,
					"Error configuring scanner!\r\n" + CDadosCarregados.gsmLink.message, "1.1302", parms.offset);
			return;
		}
		CDadosCarregados.reportSuccess(getErrorState(parms));
	}

	/**
	 * A nonzero return is the loading signal from findItemValue, and then the target is left
	 * unchanged. When no control matches, -1 is written to the target as text.
	 */
	int fetchControlValue(CommandContext parms, boolean localOnly) {
		CMyToken tk = new CMyToken(this.getTokenString(parms), tokenSeparator);
		int target = CUtil.StringToInt(CUtil.extractBetween("CTRL(", tk.GetNextToken(), ")"));
		String result = tk.GetNextToken();
		IntHolder hr = new IntHolder(0);
		int value = this.findItemValue(target, controls, localOnly, hr);
		if (hr.value != 0) {
			return hr.value;
		}
		SetTarget(result, CUtil.intToText(value), true, false, getVars(parms));
		return 0;
	}

	void findTableRecord(CommandContext parms) {
		String idx = this.getTokenString(parms);
		String tname = CUtil.extractBetween("TBL(", idx, ")");
		int i, index = -1;
		for (i = 0; i < this.tableCount; ++i) {
			if (this.tables[i].name.equalsIgnoreCase(tname)) {
				index = i;
				break;
			}
		}
		// An unknown table name is reported as success, not as an error.
		if (index == -1) {
			CDadosCarregados.reportSuccess(getErrorState(parms));
			return;
		}
		// The table is queried on first use only. If the query fails, this method returns without
		// writing any report of its own.
		if (!this.tables[index].queried)
			if (!this.executeTableQuery(index, parms))
				return;
		// Success here depends only on whether the cursor can be rewound, meaning whether the
		// result has a first record.
		if (!CUtil.rewind(this.tables[index].cursor)) {
			CDadosCarregados.reportError(getErrorState(parms), -301, "Record not found!", "1.7", parms.offset);
		} else {
			CDadosCarregados.reportSuccess(getErrorState(parms));
		}
	}

	void rejectBarcodeFunction(CommandContext parms) {
		// This always reports -917 and has no other effect.
		CDadosCarregados.reportError(getErrorState(parms), -917,
				"This function is not supported in Serial Barcode!", "1.2180", parms.offset);
	}

	void initScanner(CommandContext parms) {
		CMyToken tk = new CMyToken(this.getTokenString(parms), tokenSeparator);
		int method = CUtil.StringToInt(this.CalculaExpressaoNum(tk.GetNextToken(), getVars(parms)));
		if (CDadosCarregados.gsmLink == null) {
			CDadosCarregados.reportError(getErrorState(parms), -912, "Not connected to scanner!", "1.1323",
					parms.offset);
			return;
		}
		// The tokenizer is handed on with the method token already consumed, so connectWith reads
		// the remaining arguments.
		int ret = CDadosCarregados.gsmLink.connectWith(method, tk, getVars(parms), this);
		if (ret != 0) {
			CDadosCarregados.reportError(getErrorState(parms), -905,
					"Error configuring scanner!\r\n" + CDadosCarregados.gsmLink.message, "1.1325", parms.offset);
			return;
		}
		CDadosCarregados.reportSuccess(getErrorState(parms));
	}

	/**
	 * Top-level controls are searched before the current row of each grid, and the first match is
	 * returned. The result is null when nothing matches.
	 */
	ControlBase findItemById(int item) {
		int i, j;
		final ControlContainer cc = this.controls;
		final int len = cc.controlCount;
		final ControlBase[] list = cc.controls;
		for (i = 0; i < len; ++i) {
			if (list[i].type == item) {
				return list[i];
			}
		}
		final ControlContainer cc2 = this.controls;
		final int len2 = cc2.type13Count;
		final GridTableControl[] list2 = cc2.containers;
		for (i = 0; i < len2; ++i) {
			ControlContainer cc3 = list2[i].getCurrentRow();
			if (cc3 != null) {
				final int len3 = cc3.controlCount;
				final ControlBase[] list3 = cc3.controls;
				for (j = 0; j < len3; ++j) {
					if (list3[j].type == item) {
						return list3[j];
					}
				}
			}
		}
		return null;
	}

	void checkTableNext(CommandContext parms) {
		String idx = this.getTokenString(parms);
		String tname = CUtil.extractBetween("TBL(", idx, ")");
		int i, index = -1;
		for (i = 0; i < this.tableCount; ++i) {
			if (this.tables[i].name.equalsIgnoreCase(tname)) {
				index = i;
				break;
			}
		}
		if (index == -1) {
			CDadosCarregados.reportSuccess(getErrorState(parms));
			return;
		}
		if (!this.tables[index].queried)
			if (!this.executeTableQuery(index, parms))
				return;
		// Success here depends on whether the cursor can move to its last record, so an empty
		// result is reported as -301.
		if (!CUtil.moveToLast(this.tables[index].cursor)) {
			CDadosCarregados.reportError(getErrorState(parms), -301, "Record not found!", "1.9", parms.offset);
		} else {
			CDadosCarregados.reportSuccess(getErrorState(parms));
		}
	}

	void rejectSerialFunction(CommandContext parms) {
		CDadosCarregados.reportError(getErrorState(parms), -917,
				"This function is not supported in Serial Barcode!", "1.2178", parms.offset);
	}

	void resetAllFields(int target) {
		// Caption and selection resets go through the UI handler. The grid row removal below is
		// written after this call and is not itself posted to the handler.
		CUtil.runOnUiThread(true, this.uiHandler, new UiAction() {
			@Override
			public void run() {
				TextControl ctrl;
				for (int i = 0; i < controls.type2Count; ++i) {
					ctrl = controls.type2Controls[i];
					// A field with a formula has its derived value recomputed. Kind 5 fields are
					// left as they are, and kind 6 fields take the terminal code instead of their
					// default text.
					if (ctrl.hasFormula) {
						controls.type2Controls[i].applyDerivedValue();
					} else if (ctrl.kind != 5) {
						if (ctrl.kind == 6) {
							controls.type2Controls[i].setCaption(CDadosCarregados.terminalCode);
						} else {
							controls.type2Controls[i].setCaption(controls.type2Controls[i].defaultText2);
						}
					}
				}
				for (int i = 0; i < controls.type6Count; ++i) {
					// Every list, combo and option control is reset to position 0.
					controls.type6Controls[i].selectOneBased(0);
				}
				for (int i = 0; i < controls.type8Count; ++i) {
					controls.type8Controls[i].selectFromOneBased(0);
				}
				for (int i = 0; i < controls.type3Count; ++i) {
					controls.type3Controls[i].setSelected(0);
				}
				for (int i = 0; i < controls.type4Count; ++i) {
					controls.type4Controls[i].selectIndex(0);
				}
			}
		});
		int i;
		// Each type9 control has its rows removed with -1 and then its linked fields cleared.
		// Containers only have their rows removed.
		for (i = 0; i < controls.type9Count; ++i) {
			controls.type9Controls[i].removeRow(-1);
			controls.type9Controls[i].clearLinkedFields();
		}
		for (i = 0; i < controls.type13Count; ++i) {
			controls.containers[i].removeRow(-1);
		}
	}

}
