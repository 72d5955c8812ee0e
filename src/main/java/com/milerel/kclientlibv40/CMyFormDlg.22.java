package com.milerel.kclientlibv40;

import android.app.Activity;
import android.net.Uri;
import android.os.Handler;
import android.view.KeyEvent;
import android.webkit.ValueCallback;

public class CMyFormDlg extends Activity {
    public int formId;
    String pageTitle;
    boolean initialized;
    PageControlSet controls = null;
    ScannerState[] actions;
    String currentText = "";
    int tableCount;

    ColumnDef[] tables;

    int actionCount;

    int[] actionTypes;
    int[] actionEvents;

    volatile TempVars tempVars;

    KeyEvent lastKeyEvent;
    ValueCallback<Uri> fileChooserCallback;
    final Handler uiHandler;
    int pageType;
    boolean paused;
    boolean resumed;
    boolean loaded;
    boolean closing;

    void applyControlDraw(ScannerState action) {
        CMyToken token = new CMyToken(getTokenString(action), tokenSeparator);

        // Get this action's parameters
        final String targetControl = CUtil.extractBetween("CTRL(", token.GetNextToken(), ")");
        // The last argument of convertUnits is 1 for horizontal values and 2 for vertical ones,
        // matching x/width and y/height.
        final int x = convertUnits(
                CUtil.StringToInt(CalculaExpressaoNum(token.GetNextToken(), getVars(action))), 1);
        final int y = convertUnits(
                CUtil.StringToInt(CalculaExpressaoNum(token.GetNextToken(), getVars(action))), 2);
        final int width = convertUnits(
                CUtil.StringToInt(CalculaExpressaoNum(token.GetNextToken(), getVars(action))), 1);
        final int height = convertUnits(
                CUtil.StringToInt(CalculaExpressaoNum(token.GetNextToken(), getVars(action))), 2);
        final String strColor = CalculaExpressaoStr(token.GetNextToken(), getVars(action));
        final String strShape = CalculaExpressaoNum(token.GetNextToken(), getVars(action));
        // The fill flag is on only when the expression evaluates exactly to 1.
        final boolean fill = CUtil.StringToLong(
                CalculaExpressaoNum(token.GetNextToken(), getVars(action))) == 1;
        final String strFillColor = CalculaExpressaoStr(token.GetNextToken(), getVars(action));

        final ControlView control = controls.findItem(CUtil.StringToInt(targetControl));

        // An unknown control is ignored silently, without setting an error state.
        if (control != null) {
            // The view can only be changed on the UI thread, so the values are captured as finals
            // and applied there.
            CUtil.runOnUiThread(true, uiHandler, new UiAction() {
                @Override
                public void run() {
                    // Apply the parameters to the draw control
                    control.setShape(x, y,
                            width, height,
                            CUtil.parseColorOrBlack(strColor),
                            CUtil.StringToInt(strShape), fill,
                            CUtil.parseColorOrBlack(strFillColor));
                }
            });
        }
    }

    void commitDatabase(ScannerState action) {
        // The current layout is closed before a new one is opened, so on an open failure the old
        // layout is no longer usable.
        CDadosCarregados.screenLayout.close();

        CDadosCarregados.screenLayout = new ScreenLayout();
        int ret = CDadosCarregados.screenLayout.open(CDadosCarregados.secondaryFormDialog);

        // A non-zero return is the error code passed on to the action's error state.
        if (ret != 0) {
            CDadosCarregados.setError(getErrorState(action),
                    ret, CDadosCarregados.screenLayout.errorMessage, "1.1909", action.id);
        } else {
            CDadosCarregados.setSuccess(getErrorState(action));
        }
    }

    void setTargetsFromMessage(ScannerState action) {
        CMyToken token = new CMyToken(getTokenString(action), tokenSeparator);
        String strId = token.GetNextToken();
        String strDesc = token.GetNextToken();
        String strType = CalculaExpressaoStr(token.GetNextToken(), getVars(action));

        // An empty value is replaced by a carriage return
        if (strType.length() == 0)
            strType = "\r";

        StringHolder strTypeOut = new StringHolder("");
        int nType = MyFcmListenerService.parseValue(strTypeOut, strType);

        // Fill targets
        SetTarget(strId, strTypeOut.value, true, true, getVars(action));
        SetTarget(strDesc, CUtil.intToText(nType), true, false, getVars(action));
    }

    void updateTableRecord(ScannerState action) {
        String tableName = CUtil.extractBetween("TBL(", getTokenString(action), ")");
        IntHolder validFields = new IntHolder(0);
        DatabaseConnection databaseConn;
        DbQuery queryFetch;
        StringHolder fields = new StringHolder("");
        StringHolder pKeys = new StringHolder("");
        IntHolder keyCount = new IntHolder(0);

        queryFetch = new DbQuery(CDadosCarregados.mainDb);
        databaseConn = new DatabaseConnection();

        // 1. Load the table parameters
        if (!databaseConn.loadConfig(getCommandText(action), "", tableName, true)) {
            CDadosCarregados.setError(getErrorState(action),
                    databaseConn.errorCode, databaseConn.errorMessage, "1.59", action.id);
            queryFetch.close();

            return;
        }

        // 2. Prepare the clauses to execute the query
        // Get all fields of the table and the fields that are keys
        if (!buildSqlClauses(databaseConn.schemaPrefix, tableName,
                databaseConn.useLocal, databaseConn.connectionType, databaseConn.autoQuery, null, null,
                fields, pKeys, validFields, keyCount, action)) {
            queryFetch.close();
            databaseConn.disconnect();

            return;
        }

        // Check if we have fields to update
        if (validFields.value == 0) {
            CDadosCarregados.setError(getErrorState(action),
                    -303, "There are no fields to update on the table " + tableName, "1.77", action.id);

            queryFetch.close();
            databaseConn.disconnect();

            return;
        }

        // 3. Read the fields that are PRIMARY KEYS from the table
        String schemaPrefix = DatabaseConnection.findSchemaPrefix(tableName);

        // Single quotes in the table name are doubled so the name can sit inside the SQL string
        // literal.
        if (!queryFetch.execute(
                "Select Count(*) From " + schemaPrefix + "MFTBC, " + schemaPrefix + "MFTAB" +
                " Where TABTAB = '" + tableName.replace("'", "''") + "' And TBCIDO = TABIDO And TBCKEY = 1")) {
            CDadosCarregados.setError(getErrorState(action),
                    -408, "Error reading the fields from the table " + tableName, "1.519", action.id);

            queryFetch.close();
            databaseConn.disconnect();

            return;
        }

        queryFetch.moveFirst();

        // Verify if there are primary keys defined in the table (will be used to update the record with the user data)
        if ((!queryFetch.isEof()) && (keyCount.value < CUtil.StringToInt(queryFetch.getField(0)))) {
            CDadosCarregados.setError(getErrorState(action),
                    -7, "Primary key for table \"" + tableName + "\" not specified!", "1.520", action.id);

            queryFetch.close();
            databaseConn.disconnect();

            return;
        }

        // Zero keys would leave the Where clause empty, which could update every row, so this is
        // rejected too.
        if (keyCount.value == 0) {
            CDadosCarregados.setError(getErrorState(action),
                    -308, "Not possible to update a record from the table \"" + tableName + "\". No key found or incomplete key!", "1.79", action.id);

            queryFetch.close();
            databaseConn.disconnect();

            return;
        }

        // 4. Update the record
        if (!databaseConn.executeSql(fields.value + " Where " + pKeys.value)) {
            CDadosCarregados.setError(getErrorState(action),
                    -309,
                    "Error updating a record from the table " + tableName + "\n" + databaseConn.errorMessage, "1.78", action.id);

            queryFetch.close();
            databaseConn.disconnect();

            return;
        }

        // The update connection is closed before the local table is re-queried, since
        // executeTableQuery works on the loaded table.
        databaseConn.disconnect();

        // Search the loaded tables for the updated one
        for (int lc = 0; lc < tableCount; lc++) {
            // Find the table
            if (!tables[lc].tableName.equalsIgnoreCase(tableName))
                continue;

            // 5. Re-execute the query with the current filter (so the updated data can be read)
            int oldPosition = tables[lc].scanState.position;

            if (!executeTableQuery(lc, action)) {
                // executeTableQuery reports its own error, so only the fetch query is closed here.
                queryFetch.close();

                return;
            }

            // Restore the previous position, or rewind if that is not possible
            if (!CUtil.setPosition(tables[lc].scanState, oldPosition))
                CUtil.rewind(tables[lc].scanState);

            // Only the first loaded table with a matching name, compared case-insensitively, is
            // refreshed.
            break;
        }

        CDadosCarregados.setSuccess(getErrorState(action));

        queryFetch.close();
    }

    void loadControls() {
        // Get the number of controls associated with real tables
        String query_text = "Select PGDSID, Count(*) From " + currentText + "MFPGD, " + currentText + "MFTAB" +
                " Where PGDIDJ = " + CUtil.intToText(formId) +
                " And (PGDTIP = 2 OR PGDTIP = 3 OR PGDTIP = 12) And PGDSFD = '' And PGDSID <> ''" +
                " And TABTAB = PGDSID Group By PGDSID";

        DbQuery qyM = new DbQuery(CDadosCarregados.mainDb);

        if (!qyM.execute(query_text)) {
            CUtil.showMessage("Error reading the controls of the page!\r\n" + qyM.errorText, CMyFormDlg.this);

            qyM.close();

            return;
        }

        // If there are no record, then there is nothing to load!
        int recCount = qyM.getRecordCount();

        // With no matching controls, tables and tableCount keep their earlier values.
        if (recCount <= 0) {
            qyM.close();
            return;
        }

        // Load the query information
        tableCount = recCount;
        tables = new ColumnDef[recCount];

        qyM.moveFirst();

        DatabaseConnection databaseConn = new DatabaseConnection();

        // The loop stops on end of data, not on recCount, so it relies on the record count
        // matching the rows actually read.
        for (int lc = 0; !qyM.isEof(); lc++) {
            // -------------------------------------------------------------------------------
            // Load the connection configuration of the table
            // -------------------------------------------------------------------------------
            if (!databaseConn.loadConfig(currentText, "", qyM.getField(0), false)) {
                CUtil.showMessage("Error reading ODBC configuration from the database!\r\n" + databaseConn.errorMessage, CMyFormDlg.this);
                return;
            }

            tables[lc] = new ColumnDef();
            tables[lc].connectionType = CDadosCarregados.DatabaseType.ODBC;
            tables[lc].tableName = qyM.getField(0);

            // Control variables
            tables[lc].isRemote = false;
            tables[lc].isOpen = false;

            // Table information
            tables[lc].quoteNames = true; // Quoting
            tables[lc].noLock = false; // No lock
            tables[lc].schemaPrefix = "";
            tables[lc].databaseFile = "";

            tables[lc].scanState = new ScanState();
            // Position -1 marks the table as not yet positioned on any row; rowCount and data stay
            // empty until a query runs.
            tables[lc].scanState.position = -1;
            tables[lc].scanState.data = null;
            tables[lc].scanState.fieldCount = 0;
            tables[lc].scanState.rowCount = 0;
            tables[lc].scanState.isRemote = false;

            if (!databaseConn.useLocal) {
                tables[lc].isRemote = true;
                tables[lc].scanState.isRemote = true;

                tables[lc].connectionType = databaseConn.connectionType;
                tables[lc].driverName = databaseConn.driverName;
                tables[lc].databaseName = databaseConn.databaseName;
                tables[lc].serverName = databaseConn.serverName;
                tables[lc].connectionString = databaseConn.connectionString;
                tables[lc].userName = databaseConn.userName;
                tables[lc].password = databaseConn.password;
                tables[lc].port = databaseConn.port;
                tables[lc].timeout = databaseConn.timeout;

                tables[lc].proxyHost = databaseConn.proxyHost;
                tables[lc].proxyPort = databaseConn.proxyPort;

                tables[lc].quoteNames = databaseConn.autoQuery;
                tables[lc].noLock = databaseConn.noLock;
                tables[lc].schemaPrefix = databaseConn.schemaPrefix;

                tables[lc].cloudServer = databaseConn.cloudServer;
                tables[lc].cloudPort = databaseConn.cloudPort;
                tables[lc].cloudUser = databaseConn.cloudUser;
                tables[lc].cloudPassword = databaseConn.cloudPassword;
                tables[lc].cloudDatabase = databaseConn.cloudDatabase;
                tables[lc].cloudToken = databaseConn.cloudToken;
                // Remote tables copy the full connection set, including cloud settings, so each
                // table can later be queried without reloading its configuration.
                tables[lc].cloudTimeout = databaseConn.cloudTimeout;

                String query_build = "Select " + buildColumnList(tables[lc].tableName, tables[lc].quoteNames, tables[lc].schemaPrefix);

                // Only remote tables honour the configured quoting choice; local tables below
                // always quote the table name.
                if (tables[lc].quoteNames)
                    query_build += " From " + tables[lc].schemaPrefix + "\"" + qyM.getField(0) + "\"";
                else
                    query_build += " From " + tables[lc].schemaPrefix + qyM.getField(0);

                // The lock hint is appended after the table name, so it only applies to the
                // single-table select built here.
                if (tables[lc].noLock)
                    query_build += " (nolock)";

                tables[lc].selectQuery = query_build;
            } else {
                // Params for local database
                tables[lc].connectionString = databaseConn.connectionString;

                tables[lc].connectionType = databaseConn.connectionType;

                // For SQLite the database name becomes the schema prefix, so the select reads
                // "name."table"" from the attached file.
                if (tables[lc].connectionType == CDadosCarregados.DatabaseType.SQLITE) {
                    tables[lc].databaseName = databaseConn.databaseName;
                    tables[lc].databaseFile = databaseConn.databaseFile;

                    tables[lc].schemaPrefix = tables[lc].databaseName + ".";
                }

                String query_build = "Select " + buildColumnList(tables[lc].tableName, true, tables[lc].schemaPrefix);

                query_build += " From " + tables[lc].schemaPrefix + "\"" + qyM.getField(0) + "\"";

                tables[lc].selectQuery = query_build;
            }

            tables[lc].queryVersion = "3.0";
            tables[lc].whereClause = "";
            tables[lc].orderClause = "";
            tables[lc].groupClause = "";
            tables[lc].havingClause = "";

            qyM.moveNext();
            // The connection is disconnected after every table, since the same object is reused to
            // load the next table's configuration.
            databaseConn.disconnect();
        }

        qyM.close();
    }

    boolean saveImageDraw(ScannerState action) {
        CMyToken token = new CMyToken(getTokenString(action), tokenSeparator);
        final String targetControl = CUtil.extractBetween("CTRL(", token.GetNextToken(), ")");
        final String strFile = CalculaExpressaoStr(token.GetNextToken(), getVars(action));
        int strType = CUtil.StringToInt(CalculaExpressaoNum(token.GetNextToken(), getVars(action)));

        // Verify the type (filetype)
        // 2 - JPG, 3 - GIF, 4 - PCX, 5 - PNG, otherwise 1
        if ((strType != 1) && (strType != 2) && (strType != 3) && (strType != 4) && (strType != 5)) {
            if ((CUtil.rightText(strFile, 3).equalsIgnoreCase("JPG")) ||
                    (CUtil.rightText(strFile, 4).equalsIgnoreCase("JPEG")))
                strType = 2;
            else if (CUtil.rightText(strFile, 3).equalsIgnoreCase("GIF"))
                strType = 3;
            else if (CUtil.rightText(strFile, 3).equalsIgnoreCase("PCX"))
                strType = 4;
            else if (CUtil.rightText(strFile, 3).equalsIgnoreCase("PNG"))
                strType = 5;
            else
                strType = 1;
        }

        // Find the control on the screen
        final ControlView control = controls.findItem(CUtil.StringToInt(targetControl));

        if (control != null) {
            // Save the drawing to the file
            CodeEntry error = new CodeEntry();
            if (!saveFile(strFile, strType, control, error)) {
                CDadosCarregados.setError(getErrorState(action),
                        error.index, error.name, "1.136;" + error.value, action.id);
                return false;
            }

            CDadosCarregados.setSuccess(getErrorState(action));
            return true;
        } else {
            // Not possible to find the control!
            CDadosCarregados.setError(getErrorState(action),
                    -310, "Error saving draw!\r\nControl not found", "1.137", action.id);
            return false;
        }
    }

    void saveDatabaseChanges(ScannerState action) {
        // The false argument is passed to commit; any non-zero result is reported as the error
        // code.
        int ret = CDadosCarregados.screenLayout.commit(false);
        if (ret != 0) {
            CDadosCarregados.setError(getErrorState(action),
                    ret, CDadosCarregados.screenLayout.errorMessage, "1.1913", action.id);
        } else {
            // Everything was OK
            CDadosCarregados.setSuccess(getErrorState(action));
        }
    }

    void loadNotificationFields(ScannerState action) {
        CMyToken token = new CMyToken(getTokenString(action), tokenSeparator);
        String strTextTarget = token.GetNextToken();
        String strTextData = token.GetNextToken();
        // The third and fourth parameters are read and discarded to keep later tokens in their
        // positions.
        token.GetNextToken();
        token.GetNextToken();
        boolean enabled = (CUtil.StringToInt(CalculaExpressaoNum(token.GetNextToken(), getVars(action))) == 1);
        String strImageTarget = token.GetNextToken();
        String strAdditionalImageTarget = token.GetNextToken();

        // Verify if a message was retrieved
        com.google.firebase.messaging.RemoteMessage pushHandler = CDadosCarregados.pushMessageHandler;

        // The handler is read once into a local for the null check, but later lines read the
        // static field again.
        if (pushHandler == null) {
            CDadosCarregados.setError(getErrorState(action),
                    -1, "Error retrieving notification message!\r\nNo message found!", "1.2052", action.id);
            return;
        }

        // Load variables
        SetTarget(strTextTarget, pushHandler.getMessageId(), true, true, getVars(action));

        // Verify if notification details were received as part of the message
        if (CDadosCarregados.pushMessageHandler.getNotification() == null) {
            // Load default values
            SetTarget(strImageTarget, "", true, true, getVars(action));
            SetTarget(strAdditionalImageTarget, "", true, true, getVars(action));
        } else {
            SetTarget(strImageTarget,
                    CDadosCarregados.pushMessageHandler.getNotification().getTitle(), true, true, getVars(action));

            SetTarget(strAdditionalImageTarget,
                    CDadosCarregados.pushMessageHandler.getNotification().getBody(), true, true, getVars(action));
        }

        // Copy additional data that came on the message to variables
        if (!CDadosCarregados.pushMessageHandler.getData().isEmpty())
            copyNotificationData(CDadosCarregados.pushMessageHandler, strTextData, action, getVars(action));

        // The flag is stored globally only after the targets are filled and only when a message
        // exists.
        CDadosCarregados.enabled = enabled;

        CDadosCarregados.setSuccess(getErrorState(action));
    }

    void loadActions() {
        // Get the the page actions
        String query_text = "Select ACTEVN, ACTACT, ACTPAR, ACTORD, ACTIDA From " + currentText + "MFACT" +
                " Where ACTIDJ = " + formId +
                " And ACTIDC = -2" +
                " And ACTEVN Not Like 'X%' COLLATE NOCASE And ACTEVN Not Like 'V%' COLLATE NOCASE And ACTEVN Not Like 'S%' COLLATE NOCASE" +
                " Order By ACTORD Asc";

        DbQuery qyM = new DbQuery(CDadosCarregados.mainDb);

        // On a failed query actionCount and the arrays are left unchanged.
        if (!qyM.execute(query_text)) {
            CUtil.showDialogOnUiThread("Error", "Error reading the actions of the page!", CMyFormDlg.this, uiHandler);

            qyM.close();

            return;
        }

        // If there are no actions, then it is done here!
        int recCount = qyM.getRecordCount();

        // Store the number of actions loaded
        actionCount = recCount;

        if (recCount == 0) {
            qyM.close();
            return;
        }

        // Load the query information
        actions = new ScannerState[recCount];
        actionTypes = new int[recCount];
        actionEvents = new int[recCount];

        qyM.moveFirst();

        for (int lc = 0; !qyM.isEof(); lc++) {
            actions[lc] = new ScannerState();

            actions[lc].parameters = qyM.getField(2);
            actions[lc].id = CUtil.StringToInt(qyM.getField(4));
            // Tokens start null so they are parsed from the parameters on first use.
            actions[lc].tokens = null;

            // actionTypes and actionEvents are parallel to actions: the same index describes the
            // same row.
            actionTypes[lc] = CUtil.StringToInt(qyM.getField(1));
            actionEvents[lc] = CUtil.StringToInt(qyM.getField(0));

            qyM.moveNext();
        }

        qyM.close();
    }

    void setControlProperty(ScannerState action) {
        CMyToken token = new CMyToken(getTokenString(action), tokenSeparator);

        // Get this action's parameters
        final String targetControl = CUtil.extractBetween("CTRL(", token.GetNextToken(), ")");
        int nProperty = CUtil.StringToInt(CalculaExpressaoNum(token.GetNextToken(), getVars(action)));

        String strFont = "";
        String strFontSize = "";
        String strTextColor = "";
        int bold = 0;
        int italic = 0;
        String strColor = "";

        // nImageIndex defaults to 1 and is only read when property 3 is chosen.
        int nImageIndex = 1;

        // Property 2 takes five font parameters and 3 takes one image index; any other value reads
        // a single colour.
        if (nProperty == 2) {
            // Font Properties
            strFont = CalculaExpressaoStr(token.GetNextToken(), getVars(action));
            strFontSize = CalculaExpressaoNum(token.GetNextToken(), getVars(action));
            bold = CUtil.StringToInt(CalculaExpressaoNum(token.GetNextToken(), getVars(action)));
            italic = CUtil.StringToInt(CalculaExpressaoNum(token.GetNextToken(), getVars(action)));
            strTextColor = CalculaExpressaoStr(token.GetNextToken(), getVars(action));
        } else if (nProperty == 3) {
            // Image Properties
            nImageIndex = CUtil.StringToInt(CalculaExpressaoNum(token.GetNextToken(), getVars(action)));
        } else
            strColor = CalculaExpressaoStr(token.GetNextToken(), getVars(action));

        // Find the control on the screen
        ControlView control = controls.findItem(CUtil.StringToInt(targetControl));

        if (control != null) {
            // Font Properties
            if (nProperty == 2)
                control.setFont(strFont, CUtil.StringToInt(strFontSize), bold, italic, CUtil.parseColorOrBlack(strTextColor));

                // Image Properties
            else if (nProperty == 3)
                control.setImageIndex(nImageIndex);

                // Other properties
            else
                control.setColor(CUtil.parseColorOrBlack(strColor));
        }
    }

    void applyActionEvent(int id, int control_type, boolean enabled, int visible, int min, int max, ScannerState action) {
        FormControl control;

        // Check if the target is the current object
        control = findItemById(id);
        // The control is updated only if found, but applyControl runs in either case.
        if (control != null)
            control.update(enabled, control_type, min, max);

        applyControl(getErrorState(action), visible, getCallerId(action), controls);
    }

    static final String tokenSeparator = CDadosCarregados.fieldSeparator;
}
