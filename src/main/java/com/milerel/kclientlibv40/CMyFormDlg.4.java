package com.milerel.kclientlibv40;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.text.Editable;
import android.view.View;
import android.view.ViewGroup;

public class CMyFormDlg extends Activity {

    ActionRunner helper = new ActionRunner(this);
    int backgroundColorFlag;
    boolean active;
    boolean confirmed;
    static final String tokenSeparator = CDadosCarregados.fieldSeparator;

    boolean closing;
    final Handler uiHandler;

    boolean dirty3;
    ControlContainer controls = null;
    
    volatile Intent resultIntent;
    volatile int resultCode;
    boolean paused;
    boolean started;
    boolean loaded;
    boolean finishing;

    //////////////////////////////
    /// control target actions ///
    //////////////////////////////

    // stores the text of a control in a target
    void setControlTarget(ScannerState s1, int offset) {
        // get the parameters
        String tokens = getTokenString(s1);
        CMyToken token = new CMyToken(tokens, tokenSeparator);
        String strPos = token.GetNextToken();
        String strValue = token.GetNextToken();

        // check whether we are trying to use the current control
        if (strPos.equalsIgnoreCase("CURRENTCTRL"))
            strPos = "CTRL(" + CUtil.LongToString(offset) + ")";
        else {
        	// or a dynamic control 
            String left7 = CUtil.leftText(strPos, 8);
            // Dynamic references take the form DYN_CTRL(expression). The expression between
            // "DYN_CTRL(" and the closing parenthesis is evaluated to a control name, and it is
            // then rewritten as CTRL(id) so the rest of the method uses one format.
            if (left7.equalsIgnoreCase("DYN_CTRL")) {
                String ctrlName = CUtil.midText(strPos, 9, strPos.length() - 10);
                TempVars vars = getVars(s1);
                ctrlName = CalculaExpressaoStr(ctrlName, vars);
                int ctrlId = controls.findIdByName(ctrlName);
                // A negative id means no control has that name. The error is reported here and
                // nothing is stored.
                if (ctrlId < 0) {
                    CDadosCarregados.reportError(getErrorState(s1), -17, "Control \"" + ctrlName + "\"not found!", "1.1885", s1.offset);
                    return;
                }
                strPos = "CTRL(" + CUtil.intToText(ctrlId) + ")";
            }
        }

        // locate the control
        String ctrlText = CUtil.extractBetween("CTRL(", strPos, ")");
        int ctrlId = CUtil.StringToInt(ctrlText);
        ControlContainer container = controls;
        int n = container.controlCount;
        FormControl[] list = container.controls;

        // The first control whose type field equals the parsed number is used. Any later matches
        // are ignored.
        for (int i = 0; i < n; i++) {
            // check that the control exists
            if (list[i].type != ctrlId)
                continue;

            // and store its value
            FormControl ctrl = list[i];
            // The control's hint is the value written to the target.
            SetTarget(strValue, ctrl.hint, true, true, getVars(s1));

            CDadosCarregados.reportOk(getErrorState(s1));
            return;
        }

        // no such control, return an error
        CDadosCarregados.reportError(getErrorState(s1), -17, "Control \"" + strPos + "\"not found!", "1.1446", s1.offset);
    }

    void initEmdk(ScannerState s1) {
        // get input data
        String tokens = getTokenString(s1);
        CMyToken token = new CMyToken(tokens, tokenSeparator);
        String strProfile = token.GetNextToken();
        TempVars vars = getVars(s1);
        strProfile = CalculaExpressaoStr(strProfile, vars);
        // Any earlier link is closed before a new one is created, so only one reader is held in
        // the shared slot at a time.
        if (CDadosCarregados.bluetoothLink != null)
            CDadosCarregados.bluetoothLink.close();
        BarcodeReader2 reader;
        try {
            // The new reader is placed in the shared slot before init runs. If init fails, the
            // slot still holds that reader, and its errorText supplies the message.
            reader = CDadosCarregados.bluetoothLink = new BarcodeReader2();
        }
        catch(Exception exc) {
            CDadosCarregados.reportError(getErrorState(s1), -908, "Error initializing EMDK API!\r\n" + CUtil.exceptionMessage(exc), "1.1958", s1.offset);
            return;
        }
        catch(Error err) {
            CDadosCarregados.reportError(getErrorState(s1), -908, "Error initializing EMDK API!\r\n" + CUtil.errorMessage(err), "1.1403", s1.offset);
            return;
        }
        // A non-zero result is passed on unchanged as the error code.
        int result = reader.init(CDadosCarregados.secondaryFormDialog, strProfile);
        if (result != 0) {
            CDadosCarregados.reportError(getErrorState(s1), result, CDadosCarregados.bluetoothLink.errorText, "1.1404", s1.offset);
            return;
        }
        CDadosCarregados.reportOk(getErrorState(s1));
    }

    // moves the cursor or the selection in a text box
    void selectText(final ScannerState s1) {
        String tokens = getTokenString(s1);
        CMyToken token = new CMyToken(tokens, tokenSeparator);
        String ctrl = token.GetNextToken();
        String ctrlText = CUtil.extractBetween("CTRL(", ctrl, ")");
        final int ctrlId = CUtil.StringToInt(ctrlText);
        String startPos = token.GetNextToken();
        String endPos = token.GetNextToken();
        TempVars vars = getVars(s1);
        startPos = CalculaExpressaoNum(startPos, vars);
        endPos = CalculaExpressaoNum(endPos, vars);
        final int startPos0 = CUtil.StringToInt(startPos);
        final int endPos0 = CUtil.StringToInt(endPos);

        // locate the control
        FormControl ctrl0 = controls.findControlByKind(ctrlId, 2);
        // Only a control of kind 2 is handled, and it is cast to TextFieldView. If no such control
        // is found, nothing happens and no status is reported.
        if (ctrl0 != null) {
            final TextFieldView field = (TextFieldView) ctrl0;
            // run on the UI thread
            UiAction r = new UiAction() {
                @Override
                public void run() {
                    String text = field.getValue();

                    // if field empty, do nothing
                    if (text.length() == 0)
                        return;

                    // move cursor
                    if (field.editor.hasFocus()) {
                        // rewrite the first character in place
                        Editable editable = field.editor.getText();
                        // When the field already has focus, its first character is replaced with
                        // itself. The text stays the same, but the editor sees an edit.
                        if (editable.length() > 0)
                            editable.replace(0, 1, editable.subSequence(0, 1), 0, 1);
                    } else
                        // give focus to the control
                        field.editor.requestFocus();

                    // limit the positions to the length of the field
                    int start0 = startPos0;
                    // Start 0 with end -1 means "select all". It is checked before clamping,
                    // because clamping would turn it into an empty selection.
                    if (start0 == 0 && endPos0 == -1) {
                        field.editor.selectAll();
                        return;
                    }

                    // Start -1 means "cursor at the beginning", whatever the end value is.
                    if (start0 == -1) {
                        field.editor.setSelection(0);
                        return;
                    }

                    // Both positions are clamped to 0..length. For example, with "hello", start 2
                    // and end 9 select 2..5.
                    if (startPos0 < 0)
                        start0 = 0;
                    else if (startPos0 > text.length())
                        start0 = text.length();
                    int end0 = endPos0;
                    if (end0 < 0)
                        end0 = 0;
                    else if (end0 > text.length())
                        end0 = text.length();

                    // An end before the start collapses to a caret. For example, start 4 and end 1
                    // give 4..4.
                    if (end0 < start0)
                        end0 = start0;
                    field.editor.setSelection(start0, end0);
                }
            };

            // Widget changes must happen on the UI thread, so the work is posted through
            // uiHandler.
            CUtil.runOnUiThread(true, uiHandler, r);
        }
    }


    //////////////////////////////////// utility functions /////////////////////////////////////////

    // updates the layout after changing the orientation
    void refreshCtrl(int orientation) {
        // The orientation is set first, so the refresh and layout that follow see it.
        setOrientation(orientation);

        controls.refreshAll();

        // Layout is applied last, after every control has been refreshed.
        applyLayout();
    }

    String lookupDbValue(String tableName, String fieldName, String keyName, String keyValue) {
        // determine which schema to use
        DatabaseConnection db = new DatabaseConnection();
        // The schema prefix comes from the table name and is placed before every table in the
        // query.
        String schemaPrefix = DatabaseConnection.findSchemaPrefix(tableName);

        // connect to database
        if (!db.loadConfig(schemaPrefix, "", tableName, true)) {
            CUtil.showMessage(db.errorMessage, this);
            return "";
        }

        String sql;
        // In autoQuery mode, identifiers are double-quoted. Otherwise they are inserted as given.
        if (db.autoQuery)
            sql = "Select " + "\"" + fieldName + "\"" + " From " + db.schemaPrefix + "\"" + tableName + "\"";
        else
            sql = "Select " + fieldName + " From " + db.schemaPrefix + tableName;
        if (db.noLoginOnly)
            sql = sql + "(nolock)";
        if (db.autoQuery)
            sql = sql + " Where " + "\"" + keyName + "\"" + " = ";
        else
            sql = sql + " Where " + keyName + " = ";
        // Column types 2 and 3 take the key as an unquoted numeric expression. Every other type,
        // including the -1 returned when the lookup fails, is quoted, with single quotes doubled.
        int ctrlType = readColumnTypeCode(tableName, keyName, schemaPrefix);
        if (ctrlType != 2 && ctrlType != 3)
            sql = sql + "'" + escapeSqlText(CalculaExpressaoStr(keyValue, null)) + "'";
        else
            sql = sql + CalculaExpressaoNum(keyValue, null);

        // read server data
        if (!db.executeSql(sql)) {
            // show an error message
            CUtil.showMessage("Error filling an input box!\r\n" + db.errorMessage, this);
            // Every exit after a successful loadConfig disconnects. An empty string stands for an
            // error, no row, or an empty value alike.
            db.disconnect();
            return "";
        }

        // moveNext is called once before reading, and only the first row's first column is
        // returned.
        db.moveNext();
        if (!db.isEof()) {
            // return the value read
            String fieldValue = db.getString(0);
            db.disconnect();
            return fieldValue;
        }

        db.disconnect();
        return "";
    }

    // starts the scanner
    void startScanner(ScannerState s1) {
        String tokens = getTokenString(s1);
        CMyToken token = new CMyToken(tokens, tokenSeparator);
        String deviceName = token.GetNextToken();
        String deviceValue = token.GetNextToken();
        // The device name and value are stored on the link before scanning starts. Without a link,
        // -912 is reported.
        if (CDadosCarregados.bluetoothLink != null) {
            CDadosCarregados.bluetoothLink.deviceName = deviceName;
            CDadosCarregados.bluetoothLink.deviceValue = deviceValue;
            // start scanning
            int result = CDadosCarregados.bluetoothLink.setScanning(true);
            if (result != 0) { // error
                CDadosCarregados.reportError(getErrorState(s1), result, CDadosCarregados.bluetoothLink.errorText, "1.1407", s1.offset);
                return;
            }
            CDadosCarregados.reportOk(getErrorState(s1));
        } else
            CDadosCarregados.reportError(getErrorState(s1), -912, "Scanner not connected!", "1.1959", s1.offset);
    }

    // stops the scanner
    void stopScanner(ScannerState s1) {
        if (CDadosCarregados.bluetoothLink != null) {
            // stop scanning
            int result = CDadosCarregados.bluetoothLink.setScanning(false);
            if (result != 0) { // error
                CDadosCarregados.reportError(getErrorState(s1), result, CDadosCarregados.bluetoothLink.errorText, "1.1408", s1.offset);
                return;
            }
            CDadosCarregados.reportOk(getErrorState(s1));
        } else
            CDadosCarregados.reportError(getErrorState(s1), -912, "Scanner not connected!", "1.1960", s1.offset);
    }

    ///////////////////////////////////////// sensors stuff //////////////////////////////////////////

    public void checkSensorAvailable(ScannerState s1) {
        // get the parameters
        String tokens = getTokenString(s1);
        CMyToken token = new CMyToken(tokens, tokenSeparator);
        TempVars vars = getVars(s1);
        String strType = token.GetNextToken();
        strType = CalculaExpressaoNum(strType, vars);
        int iType = CUtil.StringToInt(strType);
        // The numeric parameter is mapped to a sensor type. Unknown numbers become UNDEFINED.
        SyncTask.SensorType sensorId = SyncTask.sensorTypeOf(iType);

        // When no sync task exists, no sensor is checked and success is reported. An UNDEFINED
        // type is rejected only when a task exists.
        if (CDadosCarregados.syncTaskHandle != null) {
            // according to the sensor type, call an appropriate subroutine
            String result = "";
            if (sensorId == SyncTask.SensorType.UNDEFINED) {
                CDadosCarregados.reportError(getErrorState(s1), -1, "Unrecognized Sensor Type parameter!", "1.2069", s1.offset);
                return;
            }
            else if (sensorId == SyncTask.SensorType.Accelerometer) {
                // Each status call returns an empty string when the sensor is usable, or an error
                // text to report.
                result = CDadosCarregados.syncTaskHandle.accelerometerStatus();
                if (!result.equals("")) {
                    CDadosCarregados.reportError(getErrorState(s1), -1, result, "1.2070", s1.offset);
                    return;
                }
            }
            else if (sensorId == SyncTask.SensorType.Gyroscope) {
                result = CDadosCarregados.syncTaskHandle.gyroscopeStatus();
                if (!result.equals("")) {
                    CDadosCarregados.reportError(getErrorState(s1), -1, result, "1.2071", s1.offset);
                    return;
                }
            }
            else if (sensorId == SyncTask.SensorType.Magnetic) {
                result = CDadosCarregados.syncTaskHandle.magneticStatus();
                if (!result.equals("")) {
                    CDadosCarregados.reportError(getErrorState(s1), -1, result, "1.2072", s1.offset);
                    return;
                }
            }
            else if (sensorId == SyncTask.SensorType.Orientation) {
                result = CDadosCarregados.syncTaskHandle.orientationStatus();
                if (!result.equals("")) {
                    CDadosCarregados.reportError(getErrorState(s1), -1, result, "1.2073", s1.offset);
                    return;
                }
            }
            else if (sensorId == SyncTask.SensorType.Proximity) {
                result = CDadosCarregados.syncTaskHandle.proximityStatus();
                if (!result.equals("")) {
                    CDadosCarregados.reportError(getErrorState(s1), -1, result, "1.2074", s1.offset);
                    return;
                }
            }
            else if (sensorId == SyncTask.SensorType.AmbientTemperature) {
                result = CDadosCarregados.syncTaskHandle.ambientTemperatureStatus();
                if (!result.equals("")) {
                    CDadosCarregados.reportError(getErrorState(s1), -1, result, "1.2075", s1.offset);
                    return;
                }
            }
            else if (sensorId == SyncTask.SensorType.Light) {
                result = CDadosCarregados.syncTaskHandle.lightStatus();
                if (!result.equals("")) {
                    CDadosCarregados.reportError(getErrorState(s1), -1, result, "1.2076", s1.offset);
                    return;
                }
            }
            else if (sensorId == SyncTask.SensorType.AtmosphericPressure) {
                result = CDadosCarregados.syncTaskHandle.pressureStatus();
                if (!result.equals("")) {
                    CDadosCarregados.reportError(getErrorState(s1), -1, result, "1.2077", s1.offset);
                    return;
                }
            }
            else if (sensorId == SyncTask.SensorType.RelativeHumidity) {
                result = CDadosCarregados.syncTaskHandle.humidityStatus();
                if (!result.equals("")) {
                    CDadosCarregados.reportError(getErrorState(s1), -1, result, "1.2078", s1.offset);
                    return;
                }
            }
            else if (sensorId == SyncTask.SensorType.Activity) {
                result = CDadosCarregados.syncTaskHandle.activityStatus();
                if (!result.equals("")) {
                    CDadosCarregados.reportError(getErrorState(s1), -1, result, "1.2079", s1.offset);
                    return;
                }
            }
            else if (sensorId == SyncTask.SensorType.Pedometer) {
                result = CDadosCarregados.syncTaskHandle.pedometerStatus();
                if (!result.equals("")) {
                    CDadosCarregados.reportError(getErrorState(s1), -1, result, "1.2080", s1.offset);
                    return;
                }
            }
        }

        // mark operation as completed
        CDadosCarregados.reportOk(getErrorState(s1));
    }

    ViewGroup GetContainerViewGroup() {
        // Returns null until the control container exists.
        if (controls == null)
            return null;

        // get GUI container
        ViewGroup layout = controls.layout;

        return layout;
    }

    // gets a view from its Id
    View GetHCTRLView(String controlId) {
        if (controls == null)
            return null;

        // locate the control
        String ctrlText = CUtil.extractBetween("HCTRL(", controlId, ")");
        int ctrlId = CUtil.StringToInt(ctrlText);
        FormControl ctrl = controls.findControl(ctrlId);
        if (ctrl == null)
            return null;

        // return the control view
        return ctrl.getView();
    }


    void configureScanner(ScannerState s1) {
        // The gsm link must exist before any parameters are read.
        if (CDadosCarregados.gsmLink == null) {
            CDadosCarregados.reportError(getErrorState(s1), -912, "Scanner not connected!", "1.1727", s1.offset);
            return;
        }
        String tokens = getTokenString(s1);
        CMyToken token = new CMyToken(tokens, tokenSeparator);
        // Exactly one key/value pair is set before apply runs.
        CDadosCarregados.gsmLink.configKey = token.GetNextToken();
        CDadosCarregados.gsmLink.configValue = token.GetNextToken();
        int result = CDadosCarregados.gsmLink.apply(true);
        if (result != 0) {
            CDadosCarregados.reportError(getErrorState(s1), result, CDadosCarregados.gsmLink.errorText, "1.1728", s1.offset);
            return;
        }
        CDadosCarregados.reportOk(getErrorState(s1));
    }
    
    // reads the type and the mask of a column on the database
    void readColumnType(String tableName, String columnName, IntHolder columnType, StringHolder dataMask) {
    	// Type 1 is the fallback for blank names, a failed query, or a missing row, always with an
    	// empty mask.
    	if (tableName.equals("") || columnName.equals("")) {
            columnType.value = 1; // unable to determine field type
            dataMask.value = "";
            return;
        }

    	// determine which schema to use
    	String schemaPrefix = DatabaseConnection.findSchemaPrefix(tableName);
    	
        DbQuery rs = new DbQuery(CDadosCarregados.mainDb);
        String sql = "Select TBCTYP, TBCMSK From " + schemaPrefix + "MFTBC, " + schemaPrefix + "MFTAB";
        sql = sql + " Where TABTAB = '" + escapeSqlText(tableName) + "' And TBCIDO = TABIDO And TBCCOL = '" + escapeSqlText(columnName) + "'";
        if (!rs.execute(sql)) {
            columnType.value = 1; // unable to determine field type
            dataMask.value = "";
            rs.close();
            return;
        }
        rs.moveFirst();
        if (rs.isEof()) {
            columnType.value = 1; // unable to determine field type
            dataMask.value = "";
            rs.close();
            return;
        }
        // The values are read from the first row: the type in column 0 and the mask in column 1.
        columnType.value = CUtil.StringToInt(rs.getString(0));
        dataMask.value = rs.getString(1);
        rs.close();
    }

    public void startSensor(ScannerState s1) {
        // get the parameters
        String tokens = getTokenString(s1);
        CMyToken token = new CMyToken(tokens, tokenSeparator);
        TempVars vars = getVars(s1);
        String strType = token.GetNextToken();
        strType = CalculaExpressaoNum(strType, vars);
        int iType = CUtil.StringToInt(strType);
        SyncTask.SensorType sensorId = SyncTask.sensorTypeOf(iType);
        String strId = token.GetNextToken();
        strId = CalculaExpressaoNum(strId, vars);
        int iId = CUtil.StringToInt(strId);
        String strEnabled = token.GetNextToken();
        strEnabled = CalculaExpressaoNum(strEnabled, vars);
        // Only a value that evaluates exactly to 1 enables the sensor. Any other number disables
        // it.
        boolean enabled = false;
        if (CUtil.StringToInt(strEnabled) == 1)
            enabled = true;

        // Unlike the availability check, starting a sensor creates the sync task when it is
        // missing.
        if (CDadosCarregados.syncTaskHandle == null)
            CDadosCarregados.syncTaskHandle = new SyncTask();
        String result = "";
        // The type is validated after the sync task exists, so a bad type still leaves a task
        // created.
        if (sensorId == SyncTask.SensorType.UNDEFINED) {
            CDadosCarregados.reportError(getErrorState(s1), -1, "Unrecognized Sensor Type parameter!", "1.2057", s1.offset);
            return;
        }

        // according to the sensor type, call an appropriate subroutine
        if (sensorId == SyncTask.SensorType.Accelerometer) {
            // Only the accelerometer's max rate is evaluated, as a double. The remaining
            // parameters, for this sensor and the others, go on as raw tokens.
            String strMaxRate = token.GetNextToken();
            strMaxRate = CalculaExpressaoNum(strMaxRate, vars);
            double maxRate = CUtil.StringToDouble(strMaxRate);
            String initialRate = token.GetNextToken();
            String fixedRate = token.GetNextToken();
            String maxSteps = token.GetNextToken();
            String sensitivity = token.GetNextToken();
            String readValueRate = token.GetNextToken();
            String readMinRate = token.GetNextToken();
            result = CDadosCarregados.syncTaskHandle.startAccelerometer(this, iId, enabled, maxRate, initialRate, fixedRate,
                    maxSteps, sensitivity, readValueRate, readMinRate);
            if (!result.equals("")) {
                CDadosCarregados.reportError(getErrorState(s1), -1, result, "1.2058", s1.offset);
                return;
            }
        } else if (sensorId == SyncTask.SensorType.Gyroscope) {
            String initialRate = token.GetNextToken();
            String fixedRate = token.GetNextToken();
            String readRate = token.GetNextToken();
            result = CDadosCarregados.syncTaskHandle.startGyroscope(this, iId, enabled, initialRate, fixedRate, readRate);
            if (!result.equals("")) {
                CDadosCarregados.reportError(getErrorState(s1), -1, result, "1.2059", s1.offset);
                return;
            }
        } else if (sensorId == SyncTask.SensorType.Magnetic) {
            String initialRate = token.GetNextToken();
            String fixedRate = token.GetNextToken();
            String readRate = token.GetNextToken();
            result = CDadosCarregados.syncTaskHandle.startMagnetic(this, iId, enabled, initialRate, fixedRate, readRate);
            if (!result.equals("")) {
                CDadosCarregados.reportError(getErrorState(s1), -1, result, "1.2060", s1.offset);
                return;
            }
        } else if (sensorId == SyncTask.SensorType.Orientation) {
            String initialRate = token.GetNextToken();
            String fixedRate = token.GetNextToken();
            String readRate = token.GetNextToken();
            result = CDadosCarregados.syncTaskHandle.startOrientation(this, iId, enabled, initialRate, fixedRate, readRate);
            if (!result.equals("")) {
                CDadosCarregados.reportError(getErrorState(s1), -1, result, "1.2061", s1.offset);
                return;
            }
        } else if (sensorId == SyncTask.SensorType.Proximity) {
            String initialRate = token.GetNextToken();
            result = CDadosCarregados.syncTaskHandle.startProximity(this, iId, initialRate);
            if (!result.equals("")) {
                CDadosCarregados.reportError(getErrorState(s1), -1, result, "1.2062", s1.offset);
                return;
            }
        } else if (sensorId == SyncTask.SensorType.AmbientTemperature) {
            String initialRate = token.GetNextToken();
            result = CDadosCarregados.syncTaskHandle.startAmbientTemperature(this, iId, initialRate);
            if (!result.equals("")) {
                CDadosCarregados.reportError(getErrorState(s1), -1, result, "1.2063", s1.offset);
                return;
            }
        } else if (sensorId == SyncTask.SensorType.Light) {
            String initialRate = token.GetNextToken();
            result = CDadosCarregados.syncTaskHandle.startLight(this, iId, initialRate);
            if (!result.equals("")) {
                CDadosCarregados.reportError(getErrorState(s1), -1, result, "1.2064", s1.offset);
                return;
            }
        } else if (sensorId == SyncTask.SensorType.AtmosphericPressure) {
            String initialRate = token.GetNextToken();
            result = CDadosCarregados.syncTaskHandle.startPressure(this, iId, initialRate);
            if (!result.equals("")) {
                CDadosCarregados.reportError(getErrorState(s1), -1, result, "1.2065", s1.offset);
                return;
            }
        } else if (sensorId == SyncTask.SensorType.RelativeHumidity) {
            String initialRate = token.GetNextToken();
            result = CDadosCarregados.syncTaskHandle.startHumidity(this, iId, initialRate);
            if (!result.equals("")) {
                CDadosCarregados.reportError(getErrorState(s1), -1, result, "1.2066", s1.offset);
                return;
            }
        } else if (sensorId == SyncTask.SensorType.Activity) {
            String initialRate = token.GetNextToken();
            String maxTimeBetweenUpdates = token.GetNextToken();
            result = CDadosCarregados.syncTaskHandle.startActivity(this, iId, initialRate, maxTimeBetweenUpdates);
            if (!result.equals("")) {
                CDadosCarregados.reportError(getErrorState(s1), -1, result, "1.2067", s1.offset);
                return;
            }
        } else if (sensorId == SyncTask.SensorType.Pedometer) {
            String initialRate = token.GetNextToken();
            result = CDadosCarregados.syncTaskHandle.startPedometer(this, iId, initialRate);
            if (!result.equals("")) {
                CDadosCarregados.reportError(getErrorState(s1), -1, result, "1.2068", s1.offset);
                return;
            }
        }

        // mark operation as completed
        CDadosCarregados.reportOk(getErrorState(s1));
    }

    // reads the barcode list from the scanner
    void readBarcodeList(ScannerState s1) {
        // read parameters
        String tokens = getTokenString(s1);
        CMyToken token = new CMyToken(tokens, tokenSeparator);
        String text = token.GetNextToken();
        String text0 = token.GetNextToken();
        String text1 = token.GetNextToken();
        TempVars vars = getVars(s1);
        text1 = CalculaExpressaoStr(text1, vars);
        text1 = CUtil.unescapeTags(text1);
        if (text1.equals(""))
            text1 = "\r"; // default character is CR

        // read list
        IntArrayHolder list = new IntArrayHolder(null);
        IntHolder qtd = new IntHolder(0);
        int n;
        // The reader fills list and qtd. A non-zero result aborts before any target is written.
        int result = CDadosCarregados.gsmLink.readCodes(list, qtd);
        if (result != 0) { // error - show message
            CDadosCarregados.reportError(getErrorState(s1), result, CDadosCarregados.gsmLink.errorText, "1.2227", s1.offset);
            return;
        }

        //  build result string
        String sqrtBarcode = "";
        n = 0;
        // Zero entries are skipped and are not counted. For example, 12, 0, 7 with separator ","
        // gives "12,7" and n = 2.
        for (int i = 0; i < qtd.value; i++)
            if (list.values[i] != 0) {
                // The separator goes only between entries, never before the first one or after the
                // last.
                if (n > 0)
                    sqrtBarcode = sqrtBarcode + text1;
                sqrtBarcode = sqrtBarcode + CUtil.intToText(list.values[i]);
                n++;
            }

        // place data in target
        SetTarget(text, sqrtBarcode, true, true, getVars(s1));

        // return number of barcodes
        SetTarget(text0, CUtil.intToText(n), true, false, getVars(s1));

        // mark operation as completed
        CDadosCarregados.reportOk(getErrorState(s1));
    }

    // doubles single quotes so that a value can be placed inside an SQL string literal
    private static String escapeSqlText(String value) {
        if (value == null)
            return "";
        // A quote is doubled, so it's becomes it''s, and null becomes an empty string.
        return value.replace("'", "''");
    }

    // reads the type of a column on the database
    int readColumnTypeCode(String tableName, String columnName, String schemaPrefix) {
    	// prepare SQL
    	String sql = "Select TBCTYP From " + schemaPrefix + "MFTBC, " + schemaPrefix + "MFTAB";
    	sql = sql + " Where TABTAB = '" + escapeSqlText(tableName) + "' And TABIDO = TBCIDO And TBCCOL = '" + escapeSqlText(columnName) + "'";

        // search the column on the database
        DbQuery rs = new DbQuery(CDadosCarregados.mainDb);
        // Both failure paths show a message and return -1, which callers treat as a non-numeric
        // type.
        if (!rs.execute(sql)) {
            CUtil.showMessage("Error reading the tables from the Data Base!\r\n" + rs.errorMessage, this);
            rs.close();
            return -1;
        }

        rs.moveFirst();
        if (!rs.isEof()) {
            int result = CUtil.StringToInt(rs.getString(0));
            rs.close();
            return result;
        }
        else
            CUtil.showMessage("The table doesn\u2019t exist in the Data Base!", this);
        rs.close();
        return -1;
    }


    ///////////////////////////// Scanner communication protocol //////////////////////////////

    boolean connectScanner(ScannerState s2, String deviceName, ScannerType.ConnectionKind conType, String port, int tcpPort, int baudRate, String dataBits, int stopBits,
        String parity, boolean secureLink) {
        // close previous barcode scanner
        if (CDadosCarregados.syncTask != null) {
            // Any previous scanner is closed and cleared before connecting, so a failed connect
            // leaves no scanner set.
            CDadosCarregados.syncTask.close();
            CDadosCarregados.syncTask = null;
        }

        int result;
        ScannerType gsm = new ScannerType();

        // open the selected port
        if (conType == ScannerType.ConnectionKind.BLUETOOTH)
            result = gsm.connectBluetooth(port, deviceName, secureLink, 3);
        else if (conType == ScannerType.ConnectionKind.SOCKET)
            result = gsm.connectSocket(port, tcpPort, deviceName, secureLink);
        else {
            // if a negative port is specified, we do not use buffered I/O
            boolean bufferedIO = true;
            // A negative number means unbuffered I/O. Its absolute value is the port number, so -3
            // means port 3 unbuffered.
            if (tcpPort < 0) {
                bufferedIO = false;
                tcpPort *= -1;
            }
            int iBaudRate, iDataBits;
            String strParity;
            // Unbuffered mode skips the baud, data-bits and parity checks and passes zeros and an
            // empty parity.
            if (!bufferedIO) {
                iBaudRate = iDataBits = 0;
                strParity = "";
            }
            else {
                // convert parameters
                if (baudRate == 1)
                    iBaudRate = 110;
                else if (baudRate == 2)
                    iBaudRate = 300;
                else if (baudRate == 3)
                    iBaudRate = 600;
                else if (baudRate == 4)
                    iBaudRate = 1200;
                else if (baudRate == 5)
                    iBaudRate = 2400;
                else if (baudRate == 6)
                    iBaudRate = 4800;
                else if (baudRate == 7)
                    iBaudRate = 9600;
                else if (baudRate == 8)
                    iBaudRate = 14400;
                else if (baudRate == 9)
                    iBaudRate = 19200;
                else if (baudRate == 10)
                    iBaudRate = 38400;
                else if (baudRate == 11)
                    iBaudRate = 56000;
                else if (baudRate == 12)
                    iBaudRate = 57600;
                else if (baudRate == 13)
                    iBaudRate = 115200;
                else if (baudRate == 14)
                    iBaudRate = 128000;
                else if (baudRate == 15)
                    iBaudRate = 256000;
                else {
                    CDadosCarregados.reportError(getErrorState(s2), -601, "Invalid baud rate specified!", "1.2169", s2.offset);
                    return false;
                }

                // Code "1" means 7 data bits and "2" means 8. Stop bits are passed through
                // unchecked.
                if (dataBits.equals("1"))
                    iDataBits = 7;
                else if (dataBits.equals("2"))
                    iDataBits = 8;
                else {
                    CDadosCarregados.reportError(getErrorState(s2), -601, "Invalid data bits specified!", "1.2170", s2.offset);
                    return false;
                }

                // Parity codes 1, 2 and 3 map to NONE, EVEN and ODD.
                if (parity.equals("1"))
                    strParity = "NONE";
                else if (parity.equals("2"))
                    strParity = "EVEN";
                else if (parity.equals("3"))
                    strParity = "ODD";
                else {
                    CDadosCarregados.reportError(getErrorState(s2), -601, "Invalid parity specified!", "1.2171", s2.offset);
                    return false;
                }
            }

            // The name is derived after the sign flip, so it always uses the positive number.
            if (port.equals("")) // if no port name was specified, derive it from the port number
                port = CUtil.findSerialPortName(tcpPort);
            result = gsm.connectSerial(port, iBaudRate, iDataBits, stopBits, strParity,
                    !bufferedIO, deviceName, secureLink, 3);
        }
        if (result != 0) {
            CDadosCarregados.reportError(getErrorState(s2), result, "Error connecting to scanner!\r\n" + gsm.errorText, "1.2172", s2.offset);
            return false;
        }
        // The new scanner is published only after a successful connect.
        CDadosCarregados.syncTask = gsm;
        CDadosCarregados.reportOk(getErrorState(s2));
        return true;
    }

    // stores the number of scanners available on the app
    void readScannerCount(ScannerState s1) {
        // read destination
        String tokens = getTokenString(s1);
        CMyToken token = new CMyToken(tokens, tokenSeparator);
        String text = token.GetNextToken();

        // read the scanner count
        ScannerDevice gsm = CDadosCarregados.gsmLink;
        // Without a gsm link, -912 is reported and the target stays untouched.
        if (gsm == null) {
            CDadosCarregados.reportError(getErrorState(s1), -912, "Not connected to scanner!", "1.1290", s1.offset);
            return;
        }
        int qtd = gsm.count();

        //  store the count in a variable
        SetTarget(text, CUtil.intToText(qtd), true, false, getVars(s1));

        // mark operation as completed
        CDadosCarregados.reportOk(getErrorState(s1));
    }

}
