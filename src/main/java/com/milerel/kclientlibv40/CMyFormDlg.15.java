package com.milerel.kclientlibv40;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;

public class CMyFormDlg extends Activity {

	static final String tokenSeparator = CDadosCarregados.fieldSeparator;
	volatile int pendingStatus;
	int delay;
	int mode;
	boolean busy3;
	ActionRunner helper = new ActionRunner(this);
	CMyFormDlg parentForm = null;
	ControlContainer controls = null;
	volatile boolean finished;
	boolean hasSelection;
	boolean dirty3;
	boolean closing;
	int tableCount;
	boolean firstForm;
	final Handler uiHandler;
	boolean editable;
	boolean hasX15;
	boolean hasS4;
	boolean deviceType;
	boolean advancedStyle;
	boolean cellSelectionMode;
	boolean finished2;

	void setCellValueFromToken(final ScannerState state) {
		CMyToken token = new CMyToken(getTokenString(state), tokenSeparator);
		int tableIdRaw = CUtil.StringToInt(CUtil.extractBetween(
				"CTRL(", token.GetNextToken(), ")"));
		int row = CUtil.StringToInt(CalculaExpressaoNum(token.GetNextToken(), getVars(state)));
		int col = CUtil.StringToInt(CalculaExpressaoNum(CUtil.extractBetween("COL_IND(", token.GetNextToken(), ")"), getVars(state)));
		String targetName = token.GetNextToken();

		ColumnControl tableCtrl = null;
		// try fast search in the cached array of table controls
		for (int i = 0; i < controls.type9Count; i++) {
			if (controls.type9Controls[i].type == tableIdRaw) {
				tableCtrl = controls.type9Controls[i];
				break;
			}
		}
		// if not found, then use regular search
		if (tableCtrl == null) {
			ControlBase ctrl = controls.findControl(tableIdRaw);
			if (ctrl != null && ctrl instanceof ColumnControl) {
				tableCtrl = (ColumnControl) ctrl;
			}
		}
		if (tableCtrl != null) {
			if (row == 0) {
				int currRow = tableCtrl.getSelectedRow();
				if (currRow < 0)
					row = 0;
				else
					row = currRow + 1;
				if (row == 0) {
					CDadosCarregados.setError(getErrorState(state), -1701, "Trying to get value from selected line, but there is no selected line!", "1.786", state.offset);
					return;
				}
			}
			// A row argument of 0 means "the selected row"; the selected row is 0-based, so +1
			// puts it in the same 1-based form as an explicit row, and -1 from no selection
			// becomes 0 and is rejected as an error.
			row--; // convert from screen 1..N format to API 0..N-1 format
			// check target line
			if (row >= tableCtrl.rowCount.get() || row < 0) {
				if (row >= tableCtrl.getRowCount() || row < 0) {
					CDadosCarregados.setError(getErrorState(state), -1702, "Trying to get value from line " + CUtil.LongToString(row + 1) + ", but this line does not exist!", "1.787", state.offset);
					return;
				}
			}
			// Column arguments are 1-based; a column argument of 0 or below becomes negative here
			// and is not caught by the upper-bound check that follows.
			col--; // correct for base 0
			if (col >= tableCtrl.columnCount) {
				CDadosCarregados.setError(getErrorState(state), -1703, "Trying to get value from column " + CUtil.LongToString(col + 1) + ", but this column does not exist!", "1.788", state.offset);
				return;
			}
			// Columns whose type is 2 are stored into the target with a different flag from all
			// other column types.
			SetTarget(targetName, tableCtrl.getCellText(row, col),
					true, tableCtrl.columnTypes[col] != 2, getVars(state));
		}
		// Success is also recorded when no table matches the id, in which case the target is left
		// unchanged.
		CDadosCarregados.setSuccess(getErrorState(state));
	}

	void dispatchDisconnectedAction(final ScannerState state) {
		// Both dispatchers branch on the same shared counter; any code without a handler, such as
		// 3, 5, 9 or 13, is reported as "Not connected!" with error -912.
		int code = CDadosCarregados.printCount;

		if (code == 1) {
			stopScanner(state);
		} else if (code == 2) {
			checkDatabaseStatus(state);
		} else if (code == 4) {
			queryScannerStatus(state);
		} else if (code == 6) {
			resetReader(state);
		} else if (code == 7) {
			stopDatalogicScan(state);
		} else if (code == 8) {
			disableScanner(state);
		} else if (code == 10) {
			saveDatabaseChanges(state);
		} else if (code == 11) {
			disconnectScanner(state);
		} else if (code == 12) {
			stopScanner2(state);
		} else if (code == 14) {
			checkConnection(state);
		} else if (code == 15) {
			checkDataFileStatus(state);
		} else if (code == 16) {
			stopRfidReading(state);
		} else {
			CDadosCarregados.setError(getErrorState(state), -912, "Not connected!", "1.1460", state.offset);
		}
	}

	void resetTaggedControls(int tag) {
		// The changes touch views, so they run on the UI thread through uiHandler.
		CUtil.runOnUiThread(true, uiHandler, new UiAction() {
			@Override
			public void run() {
				// apply disabled mode for all controls matching the tag
				ControlBase[] ctrlArray = controls.controls;
				int count = controls.controlCount;
				for (int i = 0; i < count; i++) {
					// Controls with index 0 are skipped, so the tag must be nonzero to affect
					// anything.
					if (ctrlArray[i].index == 0) {
						continue;
					}
					if (ctrlArray[i].index == tag) {
						ctrlArray[i].applyEnabled(false);
					}
				}
				// Focus order is relinked after the loop because disabling controls can change
				// which controls take part in it.
				controls.linkFocusOrder();
			}
		});
	}

	void checkDatabaseStatus(final ScannerState state) {
		int err = CDadosCarregados.deviceRegistry.verify(false);
		if (err != 0) {
			CDadosCarregados.setError(getErrorState(state), err, CDadosCarregados.deviceRegistry.errorMessage, "1.1426", state.offset);
			return;
		}
		CDadosCarregados.setSuccess(getErrorState(state));
	}

	void parseAndAssignResult(final ScannerState state) {
		CMyToken token = new CMyToken(getTokenString(state), tokenSeparator);
		String errorDescTarget = token.GetNextToken();
		String vaciarReservaTarget = token.GetNextToken();
		int increment = CUtil.StringToInt(CalculaExpressaoNum(token.GetNextToken(), getVars(state)));
		// Only a value of exactly 1 enables storing; any other number, including 2, counts as
		// false.
		boolean store = (CUtil.StringToInt(CalculaExpressaoNum(token.GetNextToken(), getVars(state))) == 1);

		StringHolder buf = new StringHolder("");
		IntHolder status = new IntHolder(0);
		// The text and status come back through the holder objects and are written to the targets
		// only when read returns 0.
		int err = CDadosCarregados.printerControl.read(increment, store, buf, status);
		if (err != 0) {
			CDadosCarregados.setError(getErrorState(state), err, CDadosCarregados.printerControl.errorMessage, "1.2194", state.offset);
			return;
		}
		SetTarget(errorDescTarget, buf.value, true, true, getVars(state));
		SetTarget(vaciarReservaTarget, CUtil.intToText(status.value), true, false, getVars(state));

		CDadosCarregados.setSuccess(getErrorState(state));
	}

	void getTableColumnValue(final ScannerState state) {
		CMyToken token = new CMyToken(getTokenString(state), tokenSeparator);
		int tableIdRaw = CUtil.StringToInt(CUtil.extractBetween(
				"CTRL(", token.GetNextToken(), ")"));
		int colIndex = CUtil.StringToInt(CalculaExpressaoNum(CUtil.extractBetween("COL_IND(", token.GetNextToken(), ")"), getVars(state)));
		String targetName = token.GetNextToken();

		ColumnControl tableCtrl = null;
		// try fast search in the cached array of table controls
		for (int i = 0; i < controls.type9Count; i++) {
			if (controls.type9Controls[i].type == tableIdRaw) {
				tableCtrl = controls.type9Controls[i];
				break;
			}
		}
		// if not found, then use regular search
		if (tableCtrl == null) {
			ControlBase ctrl = controls.findControl(tableIdRaw);
			if (ctrl != null && ctrl instanceof ColumnControl) {
				tableCtrl = (ColumnControl) ctrl;
			}
		}
		String result = "0";
		if (tableCtrl != null) {
			// The column index is 1-based and must be between 1 and columnCount; anything else
			// leaves the result as "0".
			if (colIndex > 0 && colIndex <= tableCtrl.columnCount) {
				int value = tableCtrl.columnWidths[colIndex - 1];
				value = columnValue(value, 1);
				result = CUtil.intToText(value);
			}
		}
		// No error or success status is set here, unlike the other table commands.
		SetTarget(targetName, result, true, false, getVars(state));
	}

	void propagateToChildren(int id, boolean b1, int param3, int param4, int param5, ControlContainer ctrlCont) {
		// apply changes to all matching controls in this container
		int count = ctrlCont.controlCount;
		ControlBase[] tempCtrls = ctrlCont.controls;
		for (int i = 0; i < count; i++) {
			// A control with index 0 matches every id, so it receives every propagated state
			// change.
			if (tempCtrls[i].index != id && tempCtrls[i].index != 0) {
				continue; // not a match
			}
			tempCtrls[i].applyState(b1, param3, param4, param5);
		}
		// apply to the current sub-container of each matching grid control
		count = ctrlCont.type13Count;
		GridTableControl[] tctrls = ctrlCont.containers;
		for (int i = 0; i < count; i++) {
			if (tctrls[i].index != id && tctrls[i].index != 0) {
				continue; // not a match
			}
			// Only the row currently shown in each grid is updated; other rows keep their previous
			// state. The recursion descends into nested grids.
			ControlContainer tempContainer = tctrls[i].getCurrentRow();
			if (tempContainer != null) {
				propagateToChildren(id, b1, param3, param4, param5, tempContainer);
			}
		}
	}

	void reloadDataFile(ScannerState state) {
		// The previous instance is closed before it is replaced, so its resources are released
		// even when the new open fails.
		CDadosCarregados.printerControl.close();
		CDadosCarregados.printerControl = new PrinterControl();
		int err = CDadosCarregados.printerControl.open(CDadosCarregados.secondaryFormDialog);
		if (err != 0) {
			CDadosCarregados.setError(getErrorState(state), err, CDadosCarregados.printerControl.errorMessage, "1.2188", state.offset);
			return;
		}

		CDadosCarregados.setSuccess(getErrorState(state));
	}

	void getSelectedCellPosition(final ScannerState state) {
		CMyToken token = new CMyToken(getTokenString(state), tokenSeparator);
		int tableIdRaw = CUtil.StringToInt(CUtil.extractBetween(
				"CTRL(", token.GetNextToken(), ")"));
		String rowTarget = token.GetNextToken();
		String colTarget = token.GetNextToken();

		ColumnControl tableCtrl = null;
		// try fast search in the cached array of table controls
		for (int i = 0; i < controls.type9Count; i++) {
			if (controls.type9Controls[i].type == tableIdRaw) {
				tableCtrl = controls.type9Controls[i];
				break;
			}
		}
		// if not found, then use regular search
		if (tableCtrl == null) {
			ControlBase ctrl = controls.findControl(tableIdRaw);
			if (ctrl != null && ctrl instanceof ColumnControl) {
				tableCtrl = (ColumnControl) ctrl;
			}
		}
		if (tableCtrl != null) {
			// Row and column positions are only meaningful in cell-selection mode, so other modes
			// are rejected.
			if (tableCtrl.linkMode != ColumnControl.MODE_TWO) { // cell selection mode?
				CDadosCarregados.setError(getErrorState(state), -1704, "This table control does not have cell selection mode activated!", "1.784", state.offset);
				return;
			}

			// get current row position
			SetTarget(rowTarget, CUtil.intToText(tableCtrl.getSelectedRow() + 1), true,
						false, getVars(state));
			SetTarget(colTarget, CUtil.intToText(tableCtrl.previousRow + 1), true,
						false, getVars(state));
		}
		CDadosCarregados.setSuccess(getErrorState(state));
	}

	void dispatchConnectedAction(final ScannerState state) {
		int code = CDadosCarregados.printCount;

		if (code == 1) {
			startScanner(state);
		} else if (code == 2) {
			setKeyAndVerify(state);
		} else if (code == 4) {
			configureScanner(state);
		} else if (code == 6) {
			lockRecord(state);
		} else if (code == 7) {
			startDatalogicScan(state);
		} else if (code == 8) {
			enableBarcodeScanner(state);
		} else if (code == 10) {
			initE1Data(state);
		} else if (code == 11) {
			enableScanner(state);
		} else if (code == 12) {
			handleDeviceCode(state);
		} else if (code == 14) {
			sendServerCommand(state);
		} else if (code == 15) {
			setDataFields(state);
		} else if (code == 16) {
			readFileRecord(state);
		} else {
			CDadosCarregados.setError(getErrorState(state), -912, "Not connected!", "1.1454", state.offset);
		}
	}

	void applyToAllControls(boolean b1, int param3, int param4, int param5, ControlContainer ctrlCont) {
		// apply changes to all controls in this container
		int count = ctrlCont.controlCount;
		ControlBase[] tempCtrls = ctrlCont.controls;
		for (int i = 0; i < count; i++) {
			tempCtrls[i].applyState(b1, param3, param4, param5);
		}
		// apply to the current sub-container of each grid control
		count = ctrlCont.type13Count;
		GridTableControl[] tctrls = ctrlCont.containers;
		for (int i = 0; i < count; i++) {
			// Unlike propagateToChildren, every control and every grid's current row is updated
			// without checking the index.
			ControlContainer tempContainer = tctrls[i].getCurrentRow();
			if (tempContainer != null) {
				applyToAllControls(b1, param3, param4, param5, tempContainer);
			}
		}
	}

	void setKeyAndVerify(ScannerState state) {
		CMyToken token = new CMyToken(getTokenString(state), tokenSeparator);
		String privateKey = token.GetNextToken();
		String textParamName = token.GetNextToken();
		// Both values are stored before verify, so they remain set even when verification fails.
		CDadosCarregados.deviceRegistry.privateKey = privateKey;
		CDadosCarregados.deviceRegistry.textParamName = textParamName;

		int err = CDadosCarregados.deviceRegistry.verify(true);
		if (err != 0) {
			CDadosCarregados.setError(getErrorState(state), err, CDadosCarregados.deviceRegistry.errorMessage, "1.1425", state.offset);
			return;
		}
		CDadosCarregados.setSuccess(getErrorState(state));
	}

	void checkDataFileStatus(final ScannerState state) {
		int err = CDadosCarregados.printerControl.checkStatus(false);
		if (err != 0) {
			CDadosCarregados.setError(getErrorState(state), err, CDadosCarregados.printerControl.errorMessage, "1.2193", state.offset);
			return;
		}
		CDadosCarregados.setSuccess(getErrorState(state));
	}

	void setCellColors(final ScannerState state) {
		CMyToken token = new CMyToken(getTokenString(state), tokenSeparator);
		int tableIdRaw = CUtil.StringToInt(CUtil.extractBetween(
				"CTRL(", token.GetNextToken(), ")"));
		int row = CUtil.StringToInt(CalculaExpressaoNum(token.GetNextToken(), getVars(state)));
		int col = CUtil.StringToInt(CalculaExpressaoNum(CUtil.extractBetween("COL_IND(", token.GetNextToken(), ")"), getVars(state)));
		String backColorStr = CalculaExpressaoStr(token.GetNextToken(), getVars(state));
		String foreColorStr = CalculaExpressaoStr(token.GetNextToken(), getVars(state));

		ColumnControl tableCtrl = null;
		// try fast search in the cached array of table controls
		for (int i = 0; i < controls.type9Count; i++) {
			if (controls.type9Controls[i].type == tableIdRaw) {
				tableCtrl = controls.type9Controls[i];
				break;
			}
		}
		// if not found, then use regular search
		if (tableCtrl == null) {
			ControlBase ctrl = controls.findControl(tableIdRaw);
			if (ctrl != null && ctrl instanceof ColumnControl) {
				tableCtrl = (ColumnControl) ctrl;
			}
		}
		if (tableCtrl != null) {
			// Cell colors need hasLinkedData; without it error -1706 is raised before the row is
			// examined.
			if (!tableCtrl.hasLinkedData) {
				CDadosCarregados.setError(getErrorState(state), -1706, "Trying to set color in table control, but the advanced style is not active!", "1.1365", state.offset);
				return;
			}
			if (row == 0) {
				int currRow = tableCtrl.getSelectedRow();
				if (currRow < 0)
					row = 0;
				else
					row = currRow + 1;
				if (row == 0) {
					CDadosCarregados.setError(getErrorState(state), -1701, "Trying to set color in selected line, but there is no selected line!", "1.1366", state.offset);
					return;
				}
			}
			row--; // convert from screen 1..N format to API 0..N-1 format
			// check target line
			if (row >= tableCtrl.rowCount.get() && row >= tableCtrl.getRowCount()) {
				CDadosCarregados.setError(getErrorState(state), -1702, "Trying to set color in line " + CUtil.LongToString(row + 1) + ", but this line does not exist!", "1.1367", state.offset);
				return;
			}
			col--; // correct for base 0
			if (col >= tableCtrl.columnCount) {
				CDadosCarregados.setError(getErrorState(state), -1703, "Trying to set color in column " + CUtil.LongToString(col + 1) + ", but this column does not exist!", "1.1369", state.offset);
				return;
			}
			// An empty color string leaves that color unset; black is then passed only as a
			// placeholder value alongside the false flag.
			tableCtrl.setCellColor(row, col, !backColorStr.equals(""),
					(!backColorStr.equals("") ? CUtil.parseColorOrBlack(backColorStr) : Color.rgb(0, 0, 0)),
					!foreColorStr.equals(""),
					(!foreColorStr.equals("") ? CUtil.parseColorOrBlack(foreColorStr) : Color.rgb(0, 0, 0)),
					true);
		}
		CDadosCarregados.setSuccess(getErrorState(state));
	}
}
