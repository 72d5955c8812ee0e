package com.milerel.kclientlibv40;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.List;

// ###############################################################################################
// This class contains window related aspects of the form run time engine
// ###############################################################################################

public class CMyFormDlg extends Activity {

    // Fields
    static final String tokenSeparator = CDadosCarregados.fieldSeparator;
    static final String rowSep = CDadosCarregados.recordSeparator;
    static final String cellSep = CDadosCarregados.valueSeparator;

    boolean recordOpen;
    boolean noRedraw;
    volatile int pendingStatus;
    String currentText;
    int statusIndex;
    SqlBuilder helper = new SqlBuilder(this);
    PageControlSet controls = null;
    String initialText = "";
    volatile boolean busy;
    Runnable pendingAction;
    volatile Object lock3;
    volatile TempVars tempVars;
    volatile CodeEntry helpTag;
    boolean hasTitle;
    double[] maxScale;
    double[] minScale;
    public final TurnLock displayInfo;
    int resultCode;
    volatile Intent resultIntent;
    final Handler uiHandler;
    int currentIndex;
    int axisIndex;
    boolean clickable;
    boolean barcodeEnabled;
    boolean prevCRLF;
    boolean hasInet;
    boolean statusShow;
    boolean hasTransaction;
    boolean hasAnswers;
    boolean transactionOpen;
    boolean hasError;
    boolean formatOpen;
    boolean autoSave;


    /**
     * Convert screen coordinates
     * @param value
     * @param units - 2 for vertical, any other value for horizontal; scaled with axisIndex
     */
    public int convertValue(int value, int units) {
        return scaleByMode(value, units, axisIndex);
    }

    String buildColumnList(String tableName, boolean hasCollationWrapper, String directionSuffix) {
        PageControlSet pageControls = controls;
        int columnCount = pageControls.formControlCount;
        FormControl[] columnMetaSets = pageControls.formControls;
        String columnList = "";

        for (int columnIdx = 0; columnIdx < columnCount; ++columnIdx) {
            // Only controls with a non-empty type name equal to tableName (ignoring case) and an
            // empty label are included. The result is a comma-separated list, or "" when nothing
            // matches.
            if (!columnMetaSets[columnIdx].typeName.equals("") && columnMetaSets[columnIdx].typeName.equalsIgnoreCase(tableName) && columnMetaSets[columnIdx].labelText.equals("")) {
                // With the wrapper on, the table and column are double-quoted, for example
                // X"T"."c". Otherwise the result is XT.c, where X is directionSuffix, which goes
                // in front of each entry.
                if (hasCollationWrapper) {
                    if (columnList.equals(""))
                        columnList = directionSuffix + "\"" + tableName + "\".\"" + columnMetaSets[columnIdx].formula + "\"";
                    else
                        columnList += (", " + directionSuffix + "\"" + tableName + "\".\"" + columnMetaSets[columnIdx].formula + "\"");
                    continue;
                }
                if (columnList.equals(""))
                    columnList = directionSuffix + tableName + "." + columnMetaSets[columnIdx].formula;
                else
                    columnList += (", " + directionSuffix + tableName + "." + columnMetaSets[columnIdx].formula);
            }
        }

        return columnList;
    }

    public void stopBluetoothScan(ScannerState state) {
        ActivityHandle activityHandle = CDadosCarregados.activityHandle;
        if (activityHandle != null) {
            // The handle is cleared whether or not stopping discovery succeeds. On failure, the
            // error text is read before the field is nulled.
            if (activityHandle.stopDiscovery() != 0) {
                CDadosCarregados.reportError(getErrorState(state), -1, "Error stoping bluetooth device disconvery!\r\n" + CDadosCarregados.activityHandle.lastError, "1.2182", state.offset);
                CDadosCarregados.activityHandle = null;
                return;
            }
            CDadosCarregados.activityHandle = null;
        }
        CDadosCarregados.completeAction(getErrorState(state));
    }

    void applyControlStyle(final ScannerState state) {
        CMyToken tokenizer = new CMyToken(getTokenString(state), tokenSeparator);
        String controlId = CUtil.extractBetween("CTRL(", tokenizer.GetNextToken(), ")");

        // Horizontal values (left, width) are converted with axis code 1 and vertical values (top,
        // height) with code 2. The font size and flags are not converted.
        final int left = toScreenUnits(CUtil.StringToInt(CalculaExpressaoNum(tokenizer.GetNextToken(), getVars(state))), 1);
        final int top = toScreenUnits(CUtil.StringToInt(CalculaExpressaoNum(tokenizer.GetNextToken(), getVars(state))), 2);
        final int width = toScreenUnits(CUtil.StringToInt(CalculaExpressaoNum(tokenizer.GetNextToken(), getVars(state))), 1);
        final int height = toScreenUnits(CUtil.StringToInt(CalculaExpressaoNum(tokenizer.GetNextToken(), getVars(state))), 2);
        final String colorText = CalculaExpressaoStr(tokenizer.GetNextToken(), getVars(state));
        final int fontSize = CUtil.StringToInt(CalculaExpressaoNum(tokenizer.GetNextToken(), getVars(state)));
        final int styleFlags = CUtil.StringToInt(CalculaExpressaoNum(tokenizer.GetNextToken(), getVars(state)));

        final ControlView control = controls.findItem(CUtil.StringToInt(controlId));

        if (control != null) {
            CUtil.runOnUiThread(true, uiHandler, new UiAction() {
                @Override
                public void run() {
                    control.setStyle(left, top, width, height, CUtil.parseColorOrBlack(colorText), fontSize, styleFlags);
                }
            });
        }
    }

    void copyNotificationData(RemoteMessage message, String fieldList, ScannerState state, TempVars vars) {
        // Each record has the form field id, offset, target variable, with the parts split by
        // cellSep. Every record assigns its target, so missing data becomes "".
        CMyToken th = new CMyToken(fieldList, rowSep);
        MapLookup tempMap = new MapLookup(message.getData());
        String fldId, targetVar, value;
        while (th.HasTokens()) {
            // Field id, offset, target variable
            fldId = th.GetNextToken();
            CMyToken th2 = new CMyToken(fldId, cellSep);
            fldId = th2.GetNextToken();
            fldId = CalculaExpressaoStr(fldId, vars);
            // The offset is evaluated only to move past its token, and its value is not used.
            CUtil.StringToInt(CalculaExpressaoNum(th2.GetNextToken(), vars));
            targetVar = th2.GetNextToken();
            value = tempMap.lookup(fldId);
            // When a field is not found in the message data, it falls back to the notification's
            // title, body or tag, chosen by name without regard to case. Any other field, or a
            // message with no notification part, gives "".
            if (value == null)
                if (message.getNotification() != null)
                    if (fldId.equalsIgnoreCase("title"))
                        value = message.getNotification().getTitle();
                    else if (fldId.equalsIgnoreCase("body"))
                        value = message.getNotification().getBody();
                    else if (fldId.equalsIgnoreCase("tag"))
                        value = message.getNotification().getTag();
                    else
                        value = "";
                else
                    value = "";
            SetTarget(targetVar, value, true, true, vars);
        }
    }

    /**
     * Takes a photo or records a video through an external camera app and copies the result to
     * path/fileName. The target file's name is then stored in the control variable. Several tokens
     * are evaluated only so that the tokenizer moves past them, and their values are thrown away.
     */
    void capturePhoto(final ScannerState state)
    {
        CMyToken tokenizer = new CMyToken(getTokenString(state), tokenSeparator);

        String photoType = CalculaExpressaoNum(tokenizer.GetNextToken(), getVars(state));

        CalculaExpressaoNum(tokenizer.GetNextToken(), getVars(state));

        final String photoQuality = CalculaExpressaoNum(tokenizer.GetNextToken(), getVars(state));

        final String duration = CalculaExpressaoNum(tokenizer.GetNextToken(), getVars(state));

        CalculaExpressaoNum(tokenizer.GetNextToken(), getVars(state));

        CalculaExpressaoNum(tokenizer.GetNextToken(), getVars(state));

        String path = CalculaExpressaoStr(tokenizer.GetNextToken(), getVars(state));
        path = CUtil.normalizePath(path);

        String fileName = CalculaExpressaoStr(tokenizer.GetNextToken(), getVars(state));
        fileName = CUtil.normalizePath(fileName);

        CalculaExpressaoStr(tokenizer.GetNextToken(), getVars(state));

        String controlVarName = tokenizer.GetNextToken();

        String targetFileName = CUtil.withTrailingSeparator(path, false) + fileName;

        File targetFile = new File(targetFileName);

        // Capture refuses to overwrite an existing file. The target is the directory with a
        // trailing separator, followed by the file name.
        if (targetFile.exists())
        {
            CDadosCarregados.reportError(getErrorState(state), -1, "Target file already exists!", "1.1753", state.offset);
            return;
        }

        // Check for permissions.
        if (!ensurePermission(Manifest.permission.CAMERA))
        {
            CDadosCarregados.reportError(getErrorState(state), -20, "User did not give permission to access the camera!", "1.2255", state.offset);
            return;
        }

        // The flag must be reset to 0 before the capture activity is launched, because the wait
        // loop below treats 0 as "no result yet". A leftover value from an earlier capture would
        // let the wait return at once.
        CDadosCarregados.activeSocketCount.set(0);

        // Photo type 2 or 3 records a video and any other value takes a still photo. A video
        // quality of 3 requests EXTRA_VIDEO_QUALITY 0 (low), and any other value requests 1
        // (high).
        if ((CUtil.StringToInt(photoType) == 2) || CUtil.StringToInt(photoType) == 3)
        {
            if (!CUtil.canHandleIntent(this, MediaStore.ACTION_VIDEO_CAPTURE))
            {
                CDadosCarregados.reportError(getErrorState(state), -1, "No application found for taking videos!", "1.1751", state.offset);
                return;
            }

            final File tempFile = new File(getCacheDir().getAbsolutePath() + "/Ktmp_videoK");
            tempFile.delete();

            // The form manager is suspended only when isSuspended() already returns true, and it
            // is resumed after the capture under the same condition. The suspend and resume calls
            // therefore always come in pairs.
            boolean didSuspend = CDadosCarregados.formManager.isSuspended();

            if (didSuspend)
            {
                CDadosCarregados.formManager.suspend();
            }

            CUtil.runOnUiThread(true, uiHandler, new UiAction()
            {
                @Override
                public void run()
                {
                    Intent captureVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                    if (CUtil.StringToInt(photoQuality) == 3)
                        captureVideoIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
                    else
                        captureVideoIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
                    captureVideoIntent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, CUtil.StringToInt(duration));
                    // The temporary file is exposed through the app's "<package>.fileprovider"
                    // authority, so the camera app writes to a content URI rather than a raw path.
                    // The cache file must be inside a path that this provider is configured to
                    // serve.
                    Uri photoURI = FileProvider.getUriForFile(CMyFormDlg.this, getPackageName() + ".fileprovider", tempFile);
                    captureVideoIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                    captureVideoIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    captureVideoIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                    // Grant every app that can handle the intent access to the temporary file
                    try
                    {
                        List<ResolveInfo> resInfoList = getPackageManager().queryIntentActivities(captureVideoIntent, PackageManager.MATCH_DEFAULT_ONLY);
                        for (ResolveInfo resolveInfo : resInfoList)
                        {
                            String packageName = resolveInfo.activityInfo.packageName;
                            grantUriPermission(packageName, photoURI, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        }
                    }
                    catch (Exception ex)
                    {
                    }

                    startActivityForResult(captureVideoIntent, 8);
                }
            });

            // Blocks this worker thread, polling every 250 ms, until the activity result changes
            // activeSocketCount from the 0 set above. -1 means the user cancelled; any other
            // non-zero value means a capture was returned. There is no timeout, so if the result
            // never arrives this loop never ends.
            while (CDadosCarregados.activeSocketCount.get() == 0)
                CUtil.sleepMillis(250);

            if (didSuspend)
            {
                CDadosCarregados.formManager.resume(this);
            }

            if (CDadosCarregados.activeSocketCount.get() == -1)
            {
                CDadosCarregados.reportError(getErrorState(state), -1, "User canceled video!", "1.729", state.offset);
                return;
            }

            // This copies the recorded video from the cache file to the target in 1 KB chunks.
            // Unlike the photo branch, the temporary video file is not deleted after the copy. The
            // next capture deletes it before it starts.
            try
            {
                FileInputStream inStream = new FileInputStream(tempFile);
                FileOutputStream outStream = new FileOutputStream(targetFile);
                int readCount;
                byte[] buffer = new byte[1024];

                while ((readCount = inStream.read(buffer)) > 0)
                    outStream.write(buffer, 0, readCount);

                inStream.close();
                outStream.close();
            }
            catch (Exception ex)
            {
                CDadosCarregados.reportError(getErrorState(state), -1, "Error copying video to final destination!\r\n" + ex.getMessage(), "1.1752", state.offset);
                return;
            }
        }
        else
        {
            if (!CUtil.canHandleIntent(this, MediaStore.ACTION_IMAGE_CAPTURE))
            {
                CDadosCarregados.reportError(getErrorState(state), -1, "No application found for taking photos!", "1.1583", state.offset);
                return;
            }

            final File tempFile = new File(getCacheDir().getAbsolutePath() + "/Ktmp_imageK");
            tempFile.delete();

            boolean didSuspend = CDadosCarregados.formManager.isSuspended();

            if (didSuspend)
            {
                CDadosCarregados.formManager.suspend();
            }

            CUtil.runOnUiThread(true, uiHandler, new UiAction()
            {
                @Override
                public void run()
                {
                    final Intent takePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    final Uri photoURI = FileProvider.getUriForFile(CMyFormDlg.this, getPackageName() + ".fileprovider", tempFile);
                    takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);

                    takePhotoIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    takePhotoIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                    // Grant every app that can handle the intent access to the temporary file
                    try
                    {
                        List<ResolveInfo> resInfoList = getPackageManager().queryIntentActivities(takePhotoIntent, PackageManager.MATCH_DEFAULT_ONLY);
                        for (ResolveInfo resolveInfo : resInfoList)
                        {
                            String packageName = resolveInfo.activityInfo.packageName;
                            grantUriPermission(packageName, photoURI, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        }
                    }
                    catch (Exception ex)
                    {
                    }

                    startActivityForResult(takePhotoIntent, 8);
                }
            });

            // Same wait as in the video branch: it polls every 250 ms until the activity result
            // sets a non-zero value, and -1 means the user cancelled.
            while (CDadosCarregados.activeSocketCount.get() == 0)
                CUtil.sleepMillis(250);

            if (didSuspend)
            {
                CDadosCarregados.formManager.resume(this);
            }

            if (CDadosCarregados.activeSocketCount.get() == -1)
            {
                CDadosCarregados.reportError(getErrorState(state), -1, "User canceled photo!", "1.728", state.offset);
                return;
            }

            try
            {
                FileInputStream inStream = new FileInputStream(tempFile);
                FileOutputStream outStream = new FileOutputStream(targetFile);
                int readCount;
                byte[] buffer = new byte[1024];

                while ((readCount = inStream.read(buffer)) > 0)
                    outStream.write(buffer, 0, readCount);

                inStream.close();
                outStream.close();

                // The temporary image is deleted only after both streams have closed without an
                // error. If the copy fails, the file stays in the cache until the next capture
                // deletes it.
                tempFile.delete();
            }
            catch (Exception ex)
            {
                CDadosCarregados.reportError(getErrorState(state), -1, "Error copying image to final destination!\r\n" + ex.getMessage(), "1.1750", state.offset);
                return;
            }
        }

        SetTarget(controlVarName, targetFileName, true, true, getVars(state));
        CDadosCarregados.completeAction(getErrorState(state));
    }

    void deleteTableRow(final ScannerState state) {
        CMyToken tokenizer = new CMyToken(getTokenString(state), tokenSeparator);
        int type = CUtil.StringToInt(CUtil.extractBetween("CTRL(", tokenizer.GetNextToken(), ")"));
        int row = CUtil.StringToInt(CalculaExpressaoNum(tokenizer.GetNextToken(), getVars(state)));
        for (int x = 0; x < controls.type13Count; x++) {
            if (controls.containers[x].type == type) {
                if (row == -1) {   // delete all table rows
                    controls.containers[x].removeRow(-1);
                } else {
                    // Row numbers in the script are 1-based. -1 deletes every row, and 0 means the
                    // selected row: getSelectedIndex() is 0-based, so it is shifted by +1, and a
                    // negative result (no selection) maps to 0, which is reported as an error.
                    if (row == 0) {   // Delete currently selected line
                        row = controls.containers[x].getSelectedIndex();
                        if (row < 0)
                            row = 0;
                        else
                            row++;

                        if (row == 0) {
                            CDadosCarregados.reportError(getErrorState(state), -1701, "Trying to delete selected line, but there is no selected line!", "1.778", state.offset);
                            return;
                        }
                    }
                    // Rejects a row past the end of the table. Example: with 3 rows, row 4 gives 4
                    // - 1 = 3, which is >= 3, so an error is reported. Negative rows other than -1
                    // are not checked here.
                    if (row - 1 >= controls.containers[x].awaitRowCount()) {
                        CDadosCarregados.reportError(getErrorState(state), -1702, "Trying to delete line " + CUtil.LongToString(row) + ", but this line does not exist!", "1.779", state.offset);
                        return;
                    }
                    controls.containers[x].removeRow(row - 1);
                }
                // Only the first table with a matching control id is affected.
                break;
            }
        }

        CDadosCarregados.completeAction(getErrorState(state));
    }

    void fetchPushToken(final ScannerState state) {
        CMyToken tokenizer = new CMyToken(getTokenString(state), tokenSeparator);
        String assignVar = tokenizer.GetNextToken();
        DbQuery tempQuery = new DbQuery(CDadosCarregados.mainDb);
        // Push support requires the PUSH_NOTIFICATION_ENABLED setting to be exactly 1.
        if (CUtil.StringToInt(CUtil.readSetting(tempQuery, "PUSH_NOTIFICATION_ENABLED", null)) != 1) {
            CDadosCarregados.reportError(getErrorState(state), -1, "Push Notifications are not active!", "1.2050", state.offset);
            return;
        }
        CDadosCarregados.secondaryFormDialog.registerPushReceiver();
        String sender_id = CUtil.readSetting(tempQuery, "PUSH_NOTIFICATION_ANDROID_SENDER_ID", null);
        // The stock client package uses its own sender id
        if (getPackageName().equalsIgnoreCase("com.example.kclientv40"))
            sender_id = "YOUR_FCM_SENDER_ID";
        try {
            String token = FirebaseInstanceId.getInstance().getToken(sender_id, "FCM");
            int count = 0;
            // Retries up to 9 more times, one second apart. After about 9 seconds with no token,
            // the wait gives up with a timeout error.
            while (token == null) {
                count++;
                if (count >= 10)
                    throw new Exception("Timeout waiting for token.\r\nToken not yet generated!");
                CUtil.sleepMillis(1000);
                token = FirebaseInstanceId.getInstance().getToken(sender_id, "FCM");
            }
            SetTarget(assignVar, token, true, true, getVars(state));
        } catch (Exception ex) {
            CDadosCarregados.reportError(getErrorState(state), -1, "Error retrieving token ID!\r\n" + CUtil.exceptionMessage(ex), "1.2051", state.offset);
            return;
        }

        CDadosCarregados.completeAction(getErrorState(state));
    }

    void insertTableRow(final ScannerState state) {
        CMyToken tokenizer = new CMyToken(getTokenString(state), tokenSeparator);
        int type = CUtil.StringToInt(CUtil.extractBetween("CTRL(", tokenizer.GetNextToken(), ")"));
        int row = CUtil.StringToInt(CalculaExpressaoNum(tokenizer.GetNextToken(), getVars(state)));
        final CMyToken dataList = new CMyToken(tokenizer.GetNextToken(), rowSep);
        // Row 0 or less appends after the last row, and row n inserts at the 0-based index n-1.
        // insertRow may change finalTarget, which is why the cell values and adapter notifications
        // use finalTarget.value and not rowIndex.
        if (row < 0)
            row = 0;
        int x = 0;
        // No completeAction is called here, in contrast to the other commands. When no table
        // matches, nothing happens at all.
        while (x < controls.type13Count) {
            final GridTableControl tableControl = controls.containers[x];
            if (tableControl.type == type) {
                final int index = x;
                int rowIndex;
                if (row == 0)
                    rowIndex = tableControl.awaitRowCount();
                else
                    rowIndex = row - 1;
                final IntHolder finalTarget = new IntHolder(rowIndex);
                CUtil.runOnUiThread(true, uiHandler, new UiAction() {
                    @Override
                    public void run() {
                        String message = CMyFormDlg.this.controls.containers[index].insertRow(finalTarget.value, finalTarget);
                        if (message.equals("") == false) {
                            CUtil.showMessage(message, CMyFormDlg.this);
                        } else {
                            while (dataList.HasTokens()) {
                                CMyToken cellTokenizer = new CMyToken(dataList.GetNextToken(), cellSep);
                                // Each data entry has the form COL_IND(n) followed by an
                                // expression, and n is 1-based. COL_IND(1) writes cell 0 of the
                                // inserted row.
                                int cellNum = CUtil.StringToInt(CUtil.extractBetween("COL_IND(", cellTokenizer.GetNextToken(), ")"));
                                String cellValue = CMyFormDlg.this.CalculaExpressaoStr(cellTokenizer.GetNextToken(), getVars(state));
                                CMyFormDlg.this.controls.containers[index].setCellValue(finalTarget.value, cellNum - 1, cellValue);
                            }
                            if (CMyFormDlg.this.controls.containers[index].gridView != null) {
                                RecyclerView.Adapter adapter = (GridPageAdapter) CMyFormDlg.this.controls.containers[index].gridView.getAdapter();
                                if (adapter != null) {
                                    // The adapter is notified at the inserted index and at the row
                                    // before it, so that the neighbouring row is also redrawn.
                                    adapter.notifyItemRangeInserted(finalTarget.value, 1);
                                    adapter.notifyItemRangeInserted(finalTarget.value - 1, 0);
                                }
                            }
                        }
                    }
                });

                break;
            }
            x++;
        }
    }

    void loadPushNotification(ScannerState state) {
        CMyToken tokenizer = new CMyToken(getTokenString(state), tokenSeparator);
        String message_id = tokenizer.GetNextToken();
        message_id = CalculaExpressaoStr(message_id, getVars(state));
        String typeVar = tokenizer.GetNextToken();
        String fldIdList = tokenizer.GetNextToken();
        tokenizer.GetNextToken();
        tokenizer.GetNextToken();
        String msgIdVar = tokenizer.GetNextToken();
        String dateVar = tokenizer.GetNextToken();
        String titleVar = tokenizer.GetNextToken();
        String bodyVar = tokenizer.GetNextToken();
        StringHolder typeSh = new StringHolder("");
        StringHolder msgIdSh = new StringHolder("");
        StringHolder dateSh = new StringHolder("");
        // The message type, id and date come back through the holders. The title and body are
        // taken from the notification part, or set to "" when there is none.
        RemoteMessage pm = MyFcmListenerService.findMessage(message_id, typeSh, msgIdSh, dateSh);
        if (pm == null) {
            CDadosCarregados.reportError(getErrorState(state), -1, "Error retrieving notification message!\r\nNo message found!", "1.2053", state.offset);
            return;
        }
        SetTarget(typeVar, typeSh.value, true, true, getVars(state));
        SetTarget(msgIdVar, msgIdSh.value, true, true, getVars(state));
        SetTarget(dateVar, dateSh.value, true, true, getVars(state));
        if (pm.getNotification() == null) {
            SetTarget(titleVar, "", true, true, getVars(state));
            SetTarget(bodyVar, "", true, true, getVars(state));
        } else {
            SetTarget(titleVar, pm.getNotification().getTitle(), true, true, getVars(state));
            SetTarget(bodyVar, pm.getNotification().getBody(), true, true, getVars(state));
        }
        copyNotificationData(pm, fldIdList, state, getVars(state));
        CDadosCarregados.completeAction(getErrorState(state));
    }

    void loadScreenLayout(ScannerState state)
    {
        CMyToken tokenizer = new CMyToken(getTokenString(state), tokenSeparator);

        String horizVar = tokenizer.GetNextToken();

        String vertVar = tokenizer.GetNextToken();

        String index = CalculaExpressaoNum(tokenizer.GetNextToken(), getVars(state));

        String singleDoubleRef = CalculaExpressaoNum(tokenizer.GetNextToken(), getVars(state));

        boolean singleDouble = (CUtil.StringToInt(singleDoubleRef) == 1);

        StringHolder rotation = new StringHolder("");
        IntHolder orientation = new IntHolder(0);

        int errorCode = CDadosCarregados.screenLayout.loadLayoutValue(CUtil.StringToInt(index), singleDouble, rotation, orientation);

        if (errorCode == 0)
        {
            SetTarget(horizVar, rotation.value, true, true, getVars(state));
            SetTarget(vertVar, CUtil.intToText(orientation.value), true, false, getVars(state));
        }
        else
        {
            CDadosCarregados.reportError(getErrorState(state), errorCode, CDadosCarregados.screenLayout.message, "1.1914", state.offset);
            return;
        }

        CDadosCarregados.completeAction(getErrorState(state));
    }

    public int scaleByMode(int value, int mode, int axis) {
        int units = CDadosCarregados.printCopies;
        long temp = 0;
        // printCopies selects the mode. In mode 3, each axis is divided by its own scale, using
        // minScale for mode 2 (vertical) and maxScale for anything else. In mode 2, the value
        // passes through unchanged. Any other mode divides by printSpeed. Example: 300 with
        // printSpeed 1.5 gives 200.
        if (units == 3) {
            if (mode == 2)
                temp = Math.round(value / minScale[axis]);
            else
                temp = Math.round(value / maxScale[axis]);
        } else if (units == 2)
            temp = value;
        else
            temp = Math.round(value / CDadosCarregados.printSpeed);
        return (int) temp;
    }

    void selectTableCell(final ScannerState state) {
        CMyToken tokenizer = new CMyToken(getTokenString(state), tokenSeparator);
        int type = CUtil.StringToInt(CUtil.extractBetween("CTRL(", tokenizer.GetNextToken(), ")"));
        final int row = CUtil.StringToInt(CalculaExpressaoNum(tokenizer.GetNextToken(), getVars(state)));
        final int column = CUtil.StringToInt(CalculaExpressaoNum(CUtil.extractBetween("COL_IND(", tokenizer.GetNextToken(), ")"), getVars(state)));
        FormControl targetControl = null;
        for (int x = 0; x < controls.type9Count; x++) {
            if (controls.type9Controls[x].type == type) {
                targetControl = controls.type9Controls[x];
                break;
            }
        }
        if (targetControl == null) {
            targetControl = controls.findControl(type);
            // Falls back to any control with this id, but only when it is a TableControl.
            // Otherwise nothing is selected.
            if (targetControl != null && targetControl instanceof TableControl)
                targetControl = (TableControl) targetControl;
            else
                targetControl = null;
        }
        if (targetControl != null) {
            final TableControl target = (TableControl) targetControl;
            CUtil.runOnUiThread(true, uiHandler, new UiAction() {
                @Override
                public void run() {
                    if (target.linkMode == TableControl.MODE_TWO) {
                        if (row != 0)
                            target.selectRowAt(row - 1, true, true);
                        // The column is 1-based. Column 0 keeps the previous row, and row 0 leaves
                        // the row selection as it is.
                        int newSelectedLine = column;
                        if (newSelectedLine == 0)
                            newSelectedLine = target.previousRow;
                        else
                            newSelectedLine--;
                        target.refreshSelection(newSelectedLine);
                    } else {
                            CDadosCarregados.reportError(getErrorState(state), -1704, "This table control does not have cell selection mode activated!", "1.785", state.offset);
                    }
                }
            });
        }
        // Completion is reported even when no table matched. It may also run before the UI action
        // reports an error.
        CDadosCarregados.completeAction(getErrorState(state));
    }

    void setControlFormat(final ScannerState state) {
        CMyToken tokenizer = new CMyToken(getTokenString(state), tokenSeparator);
        String typeString = CUtil.extractBetween("CTRL(", tokenizer.GetNextToken(), ")");
        final int left = toScreenUnits(CUtil.StringToInt(CalculaExpressaoNum(tokenizer.GetNextToken(), getVars(state))), 1);
        final int top = toScreenUnits(CUtil.StringToInt(CalculaExpressaoNum(tokenizer.GetNextToken(), getVars(state))), 2);
        final int width = toScreenUnits(CUtil.StringToInt(CalculaExpressaoNum(tokenizer.GetNextToken(), getVars(state))), 1);
        final int height = toScreenUnits(CUtil.StringToInt(CalculaExpressaoNum(tokenizer.GetNextToken(), getVars(state))), 2);
        final String fontId = CalculaExpressaoNum(tokenizer.GetNextToken(), getVars(state));
        final int alignment = CUtil.StringToInt(CalculaExpressaoNum(tokenizer.GetNextToken(), getVars(state)));
        final String iconPath = CUtil.normalizePath(CalculaExpressaoStr(tokenizer.GetNextToken(), getVars(state)));
        final int codeLength = CUtil.StringToInt(CalculaExpressaoNum(tokenizer.GetNextToken(), getVars(state)));
        final String colorValue = CalculaExpressaoStr(tokenizer.GetNextToken(), getVars(state));
        int controlId = CUtil.StringToInt(typeString);
        final ControlView control = controls.findItem(controlId);
        if (control != null) {
            final StringHolder result = new StringHolder("");
            CUtil.runOnUiThread(true, uiHandler, new UiAction() {
                @Override
                public void run() {
                    result.value = control.formatStyle(left, top, width, height, CUtil.StringToInt(fontId), iconPath, alignment, codeLength, CUtil.parseColorOrBlack(colorValue));
                }
            });
            // The result is read right after the UI action. This assumes runOnUiThread(true, ...)
            // waits for the action to finish, because otherwise the value would still be "".
            if (result.value.equals("") == false) {
                CDadosCarregados.reportError(getErrorState(state), -14, result.value, "1.601", state.offset);
                return;
            }
        }
        CDadosCarregados.completeAction(getErrorState(state));
    }
}
