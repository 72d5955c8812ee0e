package com.milerel.kclientlibv40;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.os.Build;
import android.os.Handler;

public class CMyFormDlg extends Activity {
    static final String tokenSeparator = CDadosCarregados.fieldSeparator;
    boolean busy;
    boolean hasCustomTheme;
    boolean busy2;
    boolean editing;
    public int formId;
    String currentCode;
    int mode;
    String backgroundFile;
    int backgroundMode;
    int backgroundX;
    int statusCode;
    volatile boolean cancelled;
    boolean dirty4;
    boolean hasHScroll;
    SqlBuilder helper = new SqlBuilder(this);
    ControlContainer controls = null;
    String currentText = "";
    String formName;
    double scaleX;
    double scaleY;
    boolean hasSelection;
    boolean dirty3;
    int[] colors;
    int[] heights;
    int[] widths;
    int[] heights2;
    public final TurnLock displayInfo;
    boolean paused;
    boolean firstForm;
    final Handler uiHandler;
    private BroadcastReceiver localReceiver;
    boolean filledFields;
    boolean autoSave;
    boolean demoMode;
    boolean hasError2;

    void getSelectedRows(final ScannerState st) {
        final CMyToken tk = new CMyToken(this.getTokenString(st), tokenSeparator);
        final String v1 = tk.GetNextToken();
        final String v2 = tk.GetNextToken();
        String v3 = CUtil.unescapeTags(this.CalculaExpressaoStr(tk.GetNextToken(), this.getVars(st)));
        String ar = "";
        if (v3.equals("")) {
            v3 = "\r";
        }
        int cnt = 0;
        final IntArrayHolder selected = new IntArrayHolder(null);
        final IntHolder idx = new IntHolder(0);
        final int err = CDadosCarregados.printerControl.getSelection(selected, idx);
        if (err != 0) {
            CDadosCarregados.reportError(this.getCommandState(st), err, CDadosCarregados.printerControl.lastError, "1.2196", st.offset);
            return;
        }
        for (int i = 0; i < idx.value; ++i) {
            if (selected.values[i] != 0) {
                if (cnt > 0) {
                    ar = ar + v3;
                }
                ar += CUtil.intToText(selected.values[i]);
                ++cnt;
            }
        }
        this.SetTarget(v1, ar, true, true, this.getVars(st));
        this.SetTarget(v2, CUtil.intToText(cnt), true, false, this.getVars(st));
        CDadosCarregados.commandDone(this.getCommandState(st));
    }
    
    void setCellText(final ScannerState st) {
        final CMyToken tk = new CMyToken(this.getTokenString(st), tokenSeparator);
        final int ctrlId = CUtil.StringToInt(CUtil.extractBetween("CTRL(", tk.GetNextToken(), ")"));
        final int colIdx = CUtil.StringToInt(this.CalculaExpressaoNum(CUtil.extractBetween("COL_IND(", tk.GetNextToken(), ")"), this.getVars(st)));
        final String txt = this.CalculaExpressaoStr(tk.GetNextToken(), this.getVars(st));
        TableControl t9 = null;
        for (int x = 0; x < this.controls.type9Count; ++x) {
            if (this.controls.type9Controls[x].type == ctrlId) {
                t9 = this.controls.type9Controls[x];
                break;
            }
        }
        if (t9 == null) {
            final FormControl o = this.controls.findControl(ctrlId);
            if (o != null && o instanceof TableControl) {
                t9 = (TableControl)o;
            }
        }
        if (t9 != null && colIdx > 0 && colIdx < t9.columnCount) {
            t9.columnTitles[colIdx - 1] = txt;
            if (t9.hasHeaderRow) {
                final TableControl _t9 = t9;
                CUtil.runOnUiThread(true, this.uiHandler, new UiAction() {
                    @Override
                    public void run() {
                        _t9.headerButtons[colIdx - 1].setText(txt);
                    }
                });
            }
        }
    }
    
    public void checkPairingState(final ScannerState st) {
        final CMyToken tk = new CMyToken(this.getTokenString(st), tokenSeparator);
        final String address = this.CalculaExpressaoStr(tk.GetNextToken(), this.getVars(st));
        final String v2 = tk.GetNextToken();
        final BluetoothHelper activityHandle = new BluetoothHelper();
        final BooleanHolder isBonded = new BooleanHolder(false);
        if (activityHandle.isBonded(address, isBonded) != 0) {
            CDadosCarregados.reportError(this.getCommandState(st), -1, "Error determining pairing state!\r\n" + activityHandle.lastError, "1.2187", st.offset);
            return;
        }
        this.SetTarget(v2, isBonded.value ? "1" : "0", true, false, this.getVars(st));
        CDadosCarregados.commandDone(this.getCommandState(st));
    }
    
    boolean setControlBounds(final ScannerState st) {
        final CMyToken tk = new CMyToken(this.getTokenString(st), tokenSeparator);
        final int ctrlId = CUtil.StringToInt(CUtil.extractBetween("CTRL(", tk.GetNextToken(), ")"));
        final int nx1 = this.convertUnits(CUtil.StringToInt(this.CalculaExpressaoNum(tk.GetNextToken(), this.getVars(st))), 1);
        final int ny1 = this.convertUnits(CUtil.StringToInt(this.CalculaExpressaoNum(tk.GetNextToken(), this.getVars(st))), 2);
        final int nx2 = this.convertUnits(CUtil.StringToInt(this.CalculaExpressaoNum(tk.GetNextToken(), this.getVars(st))), 1);
        final int ny2 = this.convertUnits(CUtil.StringToInt(this.CalculaExpressaoNum(tk.GetNextToken(), this.getVars(st))), 2);
        final ControlView control = this.controls.findItem(ctrlId);
        if (control != null) {
            CUtil.runOnUiThread(true, this.uiHandler, new UiAction() {
                @Override
                public void run() {
                    control.setBounds(nx1, ny1, nx2, ny2);
                }
            });
            return true;
        }
        return false;
    }
    
    boolean loadFormParameters() {
        final String vSql = "Select PAGIDJ,     '', PAGFSC, PAGWDT, PAGHGT, PAGDSC, PAGFPG, PAGTIT, PAGPOS, PAGXPS, PAGYPS, PAGBCR, PAGSQL, PAGIMG, PAGPTH, PAGBIX, PAGBIY, PAGBIW, PAGBIH, PAGHDD, PAGBIM, PAGEVN, PAGXP2, PAGYP2, PAGWD2, PAGHG2, PAGVSC, PAGHSC, PAGTBR, PAGSBR, PAGACL From " + this.currentText + "MFPAG Where PAGIDJ = " + String.valueOf(this.formId);
        final DbQuery dbQuery = new DbQuery(CDadosCarregados.mainDb);
        if (!dbQuery.executeQuery(vSql)) {
            CUtil.showMessage("Error reading the form parameters from database!\r\n" + dbQuery.errorMessage, this);
            dbQuery.close();
            return false;
        }
        dbQuery.moveNext();
        if (dbQuery.isEof()) {
            CUtil.showMessage("Error reading the form parameters from database!\r\nRecord not found!", this);
            CUtil.showMessage(vSql, this);
            dbQuery.close();
            return false;
        }
        this.currentCode = dbQuery.getField(7);
        this.mode = CUtil.parseColorOrBlack(dbQuery.getField(11));
        this.backgroundFile = "";
        this.backgroundMode = CUtil.StringToInt(dbQuery.getField(20));
        this.backgroundX = CUtil.StringToInt(dbQuery.getField(15));
        this.statusCode = CUtil.StringToInt(dbQuery.getField(16));
        if (!dbQuery.getField(13).equals("")) {
            if (!dbQuery.getField(14).equals("")) {
                this.backgroundFile = CUtil.normalizePath(dbQuery.getField(14));
                this.backgroundFile = CUtil.withTrailingSeparator(this.backgroundFile, false) + dbQuery.getField(13);
            }
            else {
                this.backgroundFile = CUtil.normalizePath(CDadosCarregados.appDirectory + "\\" + dbQuery.getField(13));
            }
        }
        this.hasCustomTheme = (CUtil.StringToInt(dbQuery.getField(8)) == 1);
        if (this.firstForm) {
            this.busy = true;
        }
        else {
            this.busy = (CUtil.StringToInt(dbQuery.getField(2)) == 1);
        }
        this.busy2 = (CUtil.StringToInt(dbQuery.getField(28)) == 1);
        this.editing = (CUtil.StringToInt(dbQuery.getField(29)) == 1);
        this.dirty3 = (CUtil.StringToInt(dbQuery.getField(19)) == 1);
        final int n = CUtil.StringToInt(CUtil.splitCharField(dbQuery.getField(30), 0, '\u0002'));
        if (n == 2) {
            this.paused = CDadosCarregados.syncRunning;
        }
        else {
            this.paused = (n == 1);
        }
        final int n2 = CUtil.StringToInt(CUtil.splitCharField(dbQuery.getField(30), 1, '\u0002'));
        if (n2 == 2) {
            this.hasSelection = CDadosCarregados.tablesLoaded;
        }
        else {
            this.hasSelection = (n2 == 1);
        }
        if (Build.VERSION.SDK_INT < 19) {
            this.hasSelection = false;
        }
        this.dirty4 = (CUtil.StringToInt(dbQuery.getField(26)) == 1);
        this.hasHScroll = (CUtil.StringToInt(dbQuery.getField(27)) == 1);
        this.colors[0] = CUtil.StringToInt(dbQuery.getField(9));
        this.heights[0] = CUtil.StringToInt(dbQuery.getField(10));
        this.widths[0] = CUtil.StringToInt(dbQuery.getField(3));
        this.heights2[0] = CUtil.StringToInt(dbQuery.getField(4));
        if (CDadosCarregados.zoomLevel == 2) {
            final int[] colors = this.colors;
            final double n3 = CUtil.StringToInt(dbQuery.getField(9));
            final double n4 = CDadosCarregados.fontSize;
            final double n5 = CDadosCarregados.gridColumns;
            Double.isNaN(n4);
            Double.isNaN(n5);
            Double.isNaN(n3);
            colors[1] = (int)(n3 * (n4 / n5));
            final int[] heights = this.heights;
            final double n6 = CUtil.StringToInt(dbQuery.getField(10));
            final double n7 = CDadosCarregados.gridColumns;
            final double n8 = CDadosCarregados.fontSize;
            Double.isNaN(n7);
            Double.isNaN(n8);
            Double.isNaN(n6);
            heights[1] = (int)(n6 * (n7 / n8));
            if (this.busy) {
                this.heights2[1] = CUtil.StringToInt(dbQuery.getField(3));
                this.widths[1] = CUtil.StringToInt(dbQuery.getField(4));
                if (this.busy2) {
                    final int[] heights2 = this.heights2;
                    heights2[1] -= CDadosCarregados.lineSpacing;
                    final int[] widths = this.widths;
                    widths[1] += CDadosCarregados.lineSpacing;
                }
                if (this.editing) {
                    final int[] heights3 = this.heights2;
                    heights3[1] -= CDadosCarregados.gridRows;
                    final int[] widths2 = this.widths;
                    widths2[1] += CDadosCarregados.gridRows;
                }
            }
            else {
                final int[] heights4 = this.heights2;
                final double n9 = CUtil.StringToInt(dbQuery.getField(4));
                final double n10 = CDadosCarregados.fontSize;
                final double n11 = CDadosCarregados.gridColumns;
                Double.isNaN(n10);
                Double.isNaN(n11);
                Double.isNaN(n9);
                heights4[1] = (int)(n9 * (n10 / n11));
                final int[] widths3 = this.widths;
                final double n12 = CUtil.StringToInt(dbQuery.getField(3));
                final double n13 = CDadosCarregados.gridColumns;
                final double n14 = CDadosCarregados.fontSize;
                Double.isNaN(n13);
                Double.isNaN(n14);
                Double.isNaN(n12);
                widths3[1] = (int)(n12 * (n13 / n14));
            }
        }
        else if (CDadosCarregados.zoomLevel == 3) {
            this.colors[1] = CUtil.StringToInt(dbQuery.getField(22));
            this.heights[1] = CUtil.StringToInt(dbQuery.getField(23));
            this.widths[1] = CUtil.StringToInt(dbQuery.getField(24));
            this.heights2[1] = CUtil.StringToInt(dbQuery.getField(25));
        }
        final int[] widths4 = this.widths;
        final double n15 = widths4[1];
        final double n16 = widths4[0];
        Double.isNaN(n15);
        Double.isNaN(n16);
        this.scaleX = n15 / n16;
        final int[] heights5 = this.heights2;
        final double n17 = heights5[1];
        final double n18 = heights5[0];
        Double.isNaN(n17);
        Double.isNaN(n18);
        this.scaleY = n17 / n18;
        if (this.busy) {
            this.setTheme(android.R.style.Theme);
        }
        else if (!this.hasCustomTheme) {
            this.setTheme(com.sysdevmobile.MSSTabletV50.R.style.Theme_KDialog);
        }
        if (!this.dirty3) {
            this.setVisible(false);
        }
        this.parseFlags(dbQuery.getField(21));
        dbQuery.close();
        return true;
    }
    
    void setDataArray(final ScannerState st) {
        final CMyToken tk = new CMyToken(this.getTokenString(st), tokenSeparator);
        tk.GetNextToken();
        final String v = this.CalculaExpressaoStr(tk.GetNextToken(), this.getVars(st));
        final int arraySize = CUtil.countChar(v, '\r') + 1;
        final int[] e1 = new int[arraySize];
        final CMyToken tk2 = new CMyToken(v, "\r");
        int x = 0;
        while (tk2.HasTokens() && x < arraySize) {
            final String v2 = tk2.GetNextToken();
            if (!v2.equals("")) {
                e1[x] = CUtil.StringToInt(v2);
                ++x;
            }
        }
        final int err = CDadosCarregados.printerControl.setSelection(e1, x);
        if (err != 0) {
            CDadosCarregados.reportError(this.getCommandState(st), err, CDadosCarregados.printerControl.lastError, "1.2195", st.offset);
            return;
        }
        CDadosCarregados.commandDone(this.getCommandState(st));
    }
    
    void setCellValue(final ScannerState st) {
        final CMyToken tk = new CMyToken(this.getTokenString(st), tokenSeparator);
        final int ctrlId = CUtil.StringToInt(CUtil.extractBetween("CTRL(", tk.GetNextToken(), ")"));
        int rowIdx = CUtil.StringToInt(this.CalculaExpressaoNum(tk.GetNextToken(), this.getVars(st)));
        final int colIdx = CUtil.StringToInt(this.CalculaExpressaoNum(CUtil.extractBetween("COL_IND(", tk.GetNextToken(), ")"), this.getVars(st)));
        final String txt = this.CalculaExpressaoStr(tk.GetNextToken(), this.getVars(st));
        TableControl t9 = null;
        for (int x = 0; x < this.controls.type9Count; ++x) {
            if (this.controls.type9Controls[x].type == ctrlId) {
                t9 = this.controls.type9Controls[x];
                break;
            }
        }
        if (t9 == null) {
            final FormControl o = this.controls.findControl(ctrlId);
            if (o != null && o instanceof TableControl) {
                t9 = (TableControl)o;
            }
        }
        if (t9 != null) {
            if (rowIdx == 0) {
                rowIdx = t9.getSelectedRow();
                if (rowIdx < 0) {
                    rowIdx = 0;
                }
                else {
                    ++rowIdx;
                }
                if (rowIdx == 0) {
                    CDadosCarregados.reportError(this.getCommandState(st), -1701, "Trying to set value in selected line, but there is no selected line!", "1.789", st.offset);
                    return;
                }
            }
            if ((rowIdx - 1 >= t9.rowCount.get() || rowIdx - 1 < 0) && (rowIdx - 1 >= t9.getRowCount() || rowIdx - 1 < 0)) {
                CDadosCarregados.reportError(this.getCommandState(st), -1702, "Trying to set value in line " + CUtil.LongToString(rowIdx) + ", but this line does not exist!", "1.790", st.offset);
                return;
            }
            if (colIdx - 1 >= t9.columnCount) {
                CDadosCarregados.reportError(this.getCommandState(st), -1703, "Trying to set value in column " + CUtil.LongToString(colIdx) + ", but this column does not exist!", "1.791", st.offset);
                return;
            }
            t9.setCellValue(rowIdx - 1, colIdx - 1, txt, true, true);
        }
        CDadosCarregados.commandDone(this.getCommandState(st));
    }
    
    public void pairBluetooth(final ScannerState st) {
        final CMyToken tk = new CMyToken(this.getTokenString(st), tokenSeparator);
        final String address = this.CalculaExpressaoStr(tk.GetNextToken(), this.getVars(st));
        if (!this.ensurePermission("android.permission.ACCESS_FINE_LOCATION")) {
            CDadosCarregados.reportError(this.getCommandState(st), -20, "User did not give permission to access coarse location!", "1.2926", st.offset);
            return;
        }
        if ((CDadosCarregados.secondaryActivityHandle = new BluetoothHelper()).bondDevice(address) != 0) {
            CDadosCarregados.reportError(this.getCommandState(st), -1, "Error pairing bluetooth device!\r\n" + CDadosCarregados.secondaryActivityHandle.lastError, "1.2183", st.offset);
            return;
        }
        CDadosCarregados.commandDone(this.getCommandState(st));
    }
    
    void setControlFormat(final ScannerState st) {
        final CMyToken tk = new CMyToken(this.getTokenString(st), tokenSeparator);
        final String ctrlId1 = CUtil.extractBetween("CTRL(", tk.GetNextToken(), ")");
        final int nx1 = this.convertUnits(CUtil.StringToInt(this.CalculaExpressaoNum(tk.GetNextToken(), this.getVars(st))), 1);
        final int ny1 = this.convertUnits(CUtil.StringToInt(this.CalculaExpressaoNum(tk.GetNextToken(), this.getVars(st))), 2);
        final int nx2 = this.convertUnits(CUtil.StringToInt(this.CalculaExpressaoNum(tk.GetNextToken(), this.getVars(st))), 1);
        final int ny2 = this.convertUnits(CUtil.StringToInt(this.CalculaExpressaoNum(tk.GetNextToken(), this.getVars(st))), 2);
        final String f6 = this.CalculaExpressaoStr(tk.GetNextToken(), this.getVars(st));
        final String f7 = this.CalculaExpressaoNum(tk.GetNextToken(), this.getVars(st));
        final boolean f8 = CUtil.StringToLong(this.CalculaExpressaoNum(tk.GetNextToken(), this.getVars(st))) == 1L;
        final String f9 = this.CalculaExpressaoStr(tk.GetNextToken(), this.getVars(st));
        final int ctrlId2 = CUtil.StringToInt(ctrlId1);
        final ControlView control = this.controls.findItem(ctrlId2);
        if (control != null) {
            final boolean _f8 = f8;
            CUtil.runOnUiThread(true, this.uiHandler, new UiAction() {
                @Override
                public void run() {
                    control.setFormat(nx1, ny1, nx2, ny2, CUtil.parseColorOrBlack(f6), CUtil.StringToInt(f7), _f8, CUtil.parseColorOrBlack(f9));
                }
            });
        }
    }
    
    boolean isValueUnique(final String tName, final int iCount, final String[] fNames, final String[] codes, final boolean[] isNumber, final String[] fValues, final String connInfo) {
        final DatabaseConnection db = new DatabaseConnection();
        if (!db.connect(connInfo, "", tName, true)) {
            CUtil.showDialogOnUiThread("", db.errorMessage, this, this.uiHandler);
            return false;
        }
        String q = " Where ";
        boolean vF = true;
        for (int x = 0; x < iCount; ++x) {
            final String v = fValues[x];
            if (!isNumber[x]) {
                // quotes inside text values are doubled so they stay inside the SQL literal
                final String quoted = (v == null) ? null : v.replace("'", "''");
                if (!vF) {
                    if (!db.autoQuery) {
                        q = q + " And " + fNames[x] + " " + codes[x] + " '" + quoted + "' ";
                    }
                    else {
                        q = q + " And \"" + fNames[x] + "\" " + codes[x] + " '" + quoted + "' ";
                    }
                }
                else if (db.autoQuery) {
                    q = q + " \"" + fNames[x] + "\" " + codes[x] + " '" + quoted + "' ";
                }
                else {
                    q = q + " " + fNames[x] + " " + codes[x] + " '" + quoted + "' ";
                }
            }
            else {
                String s = v;
                if (s.equals("")) {
                    s = "0";
                }
                s = s.trim();
                if (!isNumericLiteral(s)) {
                    CUtil.showDialogOnUiThread("", "Error verifying if the value exists on a table!\r\nInvalid numeric value: " + v, this, this.uiHandler);
                    db.disconnect();
                    return false;
                }
                if (!vF) {
                    if (!db.autoQuery) {
                        q = q + " And " + fNames[x] + " " + codes[x] + " " + s + " ";
                    }
                    else {
                        q = q + " And \"" + fNames[x] + "\" " + codes[x] + " " + s + " ";
                    }
                }
                else if (db.autoQuery) {
                    q = q + " \"" + fNames[x] + "\" " + codes[x] + " " + s + " ";
                }
                else {
                    q = q + " " + fNames[x] + " " + codes[x] + " " + s + " ";
                }
            }
            vF = false;
        }
        if (!db.executeSql(db.autoQuery ? (db.noLoginOnly ? ("Select \"" + fNames[0] + "\" From " + db.schemaPrefix + "\"" + tName + "\"(nolock) " + q) : ("Select \"" + fNames[0] + "\" From " + db.schemaPrefix + "\"" + tName + "\" " + q)) : (db.noLoginOnly ? ("Select " + fNames[0] + " From " + db.schemaPrefix + tName + "(nolock) " + q) : ("Select " + fNames[0] + " From " + db.schemaPrefix + tName + " " + q)))) {
            CUtil.showDialogOnUiThread("", "Error verifying if the value exists on a table!\r\n" + db.errorMessage, this, this.uiHandler);
            return false;
        }
        db.moveNext();
        if (!db.isEof()) {
            db.disconnect();
            return true;
        }
        db.disconnect();
        return false;
    }
    
    private static boolean isNumericLiteral(final String s) {
        try {
            new java.math.BigDecimal(s);
            return true;
        }
        catch (NumberFormatException e) {
            return false;
        }
    }
    
    void updateFcmSubscription(final ScannerState st) {
        final CMyToken tk = new CMyToken(this.getTokenString(st), tokenSeparator);
        final String v1 = this.CalculaExpressaoNum(tk.GetNextToken(), this.getVars(st));
        final String v2 = this.CalculaExpressaoStr(tk.GetNextToken(), this.getVars(st));
        final int nCmd = CUtil.StringToInt(v1);
        if (nCmd == 2) {
            MyFcmListenerService.register(v2);
        }
        else if (nCmd == 3) {
            MyFcmListenerService.unregister();
        }
        else {
            MyFcmListenerService.register("");
        }
        CDadosCarregados.commandDone(this.getCommandState(st));
    }
    
    void setCellAttributes(final ScannerState st) {
        final CMyToken tk = new CMyToken(this.getTokenString(st), tokenSeparator);
        final int ctrlId = CUtil.StringToInt(CUtil.extractBetween("CTRL(", tk.GetNextToken(), ")"));
        final int colIdx = CUtil.StringToInt(this.CalculaExpressaoNum(CUtil.extractBetween("COL_IND(", tk.GetNextToken(), ")"), this.getVars(st)));
        final int mode = CUtil.StringToInt(this.CalculaExpressaoNum(tk.GetNextToken(), this.getVars(st)));
        final String v4 = tk.GetNextToken();
        final int i5 = CUtil.StringToInt(this.CalculaExpressaoNum(tk.GetNextToken(), this.getVars(st)));
        final int delay = (i5 > 0) ? (i5 * 10) : -1;
        final int amount = v4.equals("") ? ((mode == 1) ? -1 : -2) : CUtil.StringToInt(this.CalculaExpressaoNum(v4, this.getVars(st)));
        TableControl t9 = null;
        boolean f = false;
        for (int x = 0; x < this.controls.type9Count; ++x) {
            if (this.controls.type9Controls[x].type == ctrlId) {
                t9 = this.controls.type9Controls[x];
                break;
            }
        }
        if (t9 == null) {
            final FormControl o = this.controls.findControl(ctrlId);
            if (o != null && o instanceof TableControl) {
                t9 = (TableControl)o;
            }
        }
        if (t9 != null) {
            if (v4.equals("")) {
                if (i5 == -1) {
                    while (t9.isLoading) {
                        CUtil.sleepMillis(250);
                    }
                }
                else if (i5 > 0) {
                    while (t9.isLoading && t9.rowCount.get() < i5) {
                        CUtil.sleepMillis(250);
                    }
                }
            }
            if (colIdx == 0) {
                for (int n = 0; n < t9.columnCount; ++n) {
                    t9.measureColumn(n, amount, delay);
                    f = true;
                }
            }
            else {
                if (colIdx > 0 && colIdx <= t9.columnCount) {
                    t9.measureColumn(colIdx - 1, amount, delay);
                }
                f = true;
            }
            if (f) {
                t9.updateColumnWidths();
            }
        }
    }
    
    public void startBluetoothDiscovery(final ScannerState st) {
        final CMyToken tk = new CMyToken(this.getTokenString(st), tokenSeparator);
        final String v1 = tk.GetNextToken();
        final String v2 = tk.GetNextToken();
        final String v3 = tk.GetNextToken();
        if (!this.ensurePermission("android.permission.ACCESS_FINE_LOCATION")) {
            CDadosCarregados.reportError(this.getCommandState(st), -20, "User did not give permission to access coarse location!", "1.2332", st.offset);
            return;
        }
        if (CDadosCarregados.activityHandle != null) {
            CDadosCarregados.activityHandle.stopDiscovery();
            CDadosCarregados.activityHandle = null;
        }
        if ((CDadosCarregados.activityHandle = new BluetoothHelper()).startDiscovery(v1, v2, v3) != 0) {
            CDadosCarregados.reportError(this.getCommandState(st), -1, "Error starting bluetooth device disconvery!\r\n" + CDadosCarregados.activityHandle.lastError, "1.2181", st.offset);
            CDadosCarregados.activityHandle = null;
            return;
        }
        CDadosCarregados.commandDone(this.getCommandState(st));
    }
    
    void setControlEnabled(final ScannerState st) {
        final CMyToken tk = new CMyToken(this.getTokenString(st), tokenSeparator);
        final String ctrlId1 = CUtil.extractBetween("CTRL(", tk.GetNextToken(), ")");
        final String v2 = tk.GetNextToken();
        final int ctrlId2 = CUtil.StringToInt(ctrlId1);
        final ControlView control = this.controls.findItem(ctrlId2);
        if (control != null) {
            this.SetTarget(v2, control.attributes.enabled ? "1" : "0", false, false, this.getVars(st));
        }
    }
}
