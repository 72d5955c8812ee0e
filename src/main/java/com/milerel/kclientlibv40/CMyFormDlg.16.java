package com.milerel.kclientlibv40;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.speech.RecognizerIntent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import java.util.ArrayList;
import java.util.Calendar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.google.firebase.FirebaseApp;

public class CMyFormDlg extends Activity {
    boolean busy;
    boolean hasCustomTheme;
    boolean busy2;
    boolean m_showStatusBar;
    volatile int m_Result;
    public int formId;
    volatile boolean m_blnActuouLigacoesFinished;
    volatile boolean cancelScan;
    boolean m_modal;
    SqlBuilder m_oChangeData = new SqlBuilder(this);
    CMyFormDlg m_parentForm = null;
    String m_currentText = "";
    volatile boolean m_blockInput;
    Runnable oPendingRunner;
    volatile Object m_scriptCommandsWaiting3;
    volatile TempVars m_tempVarFicheiro;
    volatile CodeEntry m_valorFicheiro;
    boolean m_immersiveMode;
    boolean dirty3;
    boolean blnScannerRunning;
    boolean m_skipPauseNotify;
    boolean blnWait;
    boolean m_closing;
    int[] heights4;
    int[] m_planeWidths;
    int m_selectedIndex;
    KeyEvent lastKey;
    boolean m_blnLayoutCompleted;
    ValueCallback<Uri[]> m_uploadMessage;
    ValueCallback<Uri> mUploadMessage;
    volatile Intent m_returnIntent;
    boolean firstForm;
    Object m_resultLock;
    final Handler mUIHandler;
    int[] m_controlIds;
    BroadcastReceiver oBroadcastReceiver;
    private final BroadcastReceiver m_bluetoothReceiver;
    private BroadcastReceiver m_localReceiver;
    int mCurrentIndex;
    int mAxisIndex;
    boolean m_loaded;
    boolean m_hasX14;
    boolean blnDisplayOnBackBtnClickNativeSuppl;
    boolean m_hasLoadEvent;
    boolean m_hasUnloadEvent;
    boolean m_hasFocusEvent;
    boolean m_hasTimerEvent;
    boolean m_hasKeyEvent;
    boolean m_hasTouchEvent;
    boolean m_hasScrollEvent;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Intent lastIntent = getIntent();
        long intentTime = lastIntent.getLongExtra("m_lauchTimeStamp", 0);
        // The activity belongs to an earlier launch of the project
        if (CDadosCarregados.lastTimestamp != intentTime) {
            m_closing = true;
            cancelDelayedRefresh();
            finish();
            return;
        }

        if ((requestCode == 2)) {
            m_Result = resultCode;
            m_returnIntent = data;
            m_blnActuouLigacoesFinished = true;
            // The waiting script thread blocks on m_resultLock; the result fields are written
            // before notify so the woken thread reads them set.
            synchronized (m_resultLock) {
                m_resultLock.notify();
            }
            CDadosCarregados.primaryFormDialog = this;
        } else if (requestCode == 5 || requestCode == 6 || requestCode == 7) {
            if (resultCode == RESULT_OK) {
                String m_strValor = "";
                if (requestCode == 6) {
                    m_strValor = data.getStringExtra("m_valor");
                    // Bounds are optional: an empty m_minVal or m_maxVal means no limit on that
                    // side. A value below the minimum becomes the minimum text itself, e.g. "3"
                    // with min "5" gives "5".
                    if (!data.getStringExtra("m_minVal").equals("")) {
                        if (CUtil.StringToDouble(m_strValor) < CUtil.StringToDouble(data.getStringExtra("m_minVal"))) {
                            m_strValor = data.getStringExtra("m_minVal");
                        }
                    }
                    if (!data.getStringExtra("m_maxVal").equals("")) {
                        if (CUtil.StringToDouble(m_strValor) > CUtil.StringToDouble(data.getStringExtra("m_maxVal"))) {
                            m_strValor = data.getStringExtra("m_maxVal");
                        }
                    }
                } else if (requestCode == 7) {
                    int m_type = data.getIntExtra("m_type", 0);
                    String m_mask;
                    if (m_type == 3) {
                        m_mask = data.getStringExtra("m_mask");
                        m_strValor = data.getStringExtra("m_dateVal");
                        if (!m_mask.equals("") && !m_strValor.equals("")) {
                            m_strValor = CUtil.formatDatePattern(m_strValor, m_mask);
                        }
                    } else if (m_type == 4) {
                        m_mask = data.getStringExtra("m_mask");
                        m_strValor = data.getStringExtra("m_timeVal");
                        if (!m_mask.equals("") && !m_strValor.equals("")) {
                            m_strValor = CUtil.formatTimeWithPattern(m_strValor, m_mask);
                        }
                    } else {
                        m_mask = data.getStringExtra("m_mask");
                        // Date and time strings are joined and padded with "000" before formatting
                        // as a timestamp.
                        m_strValor = data.getStringExtra("m_dateVal") +
                                data.getStringExtra("m_timeVal") +
                                "000" ;
                        if (!m_mask.equals("") && !m_strValor.equals("")) {
                            m_strValor = CUtil.formatTimestampPattern(m_strValor, m_mask);
                        }
                    }
                } else {
                    m_strValor = data.getStringExtra("m_texto");
                }
                String strPropriedades = data.getStringExtra("destination");
                int focus = data.getIntExtra("setFocus", 0);
                int m_campo = -1;
                TextFieldView objCtrlEditable2 = null;
                // The destination is a tag such as "CTRL(12)"; the middle text strips the prefix,
                // the opening bracket and the closing character, leaving the number.
                if (CUtil.leftText(strPropriedades, 4).equalsIgnoreCase("CTRL")) {
                    String strValorExpCampo = CUtil.middleText(strPropriedades, 5, strPropriedades.length() - 6);
                    int fieldTagId5 = CUtil.StringToInt(strValorExpCampo);
                    ControlBase ctrl5 = findItemById(fieldTagId5);
                    // Only controls at level 2 are treated as text fields; any other control is
                    // left untouched.
                    if (ctrl5 != null && (ctrl5.level == 2)) {
                        objCtrlEditable2 = (TextFieldView) ctrl5;
                    }
                } else if (CUtil.leftText(strPropriedades, 3).equalsIgnoreCase("VAR")) {
                    String strValorExpCampo = CUtil.middleText(strPropriedades, 4, strPropriedades.length() - 5);
                    m_campo = CUtil.StringToInt(strValorExpCampo);
                    // Global variable indexes must be in 0..999; out-of-range indexes become -1
                    // and the value is dropped.
                    if ((m_campo >= 1000) || (m_campo < 0)) {
                        m_campo = -1;
                    }
                } else if (CUtil.leftText(strPropriedades, 4).equalsIgnoreCase("LVAR")) {
                    String strValorExpCampo = CUtil.middleText(strPropriedades, 5, strPropriedades.length() - 6);
                    m_campo = CUtil.StringToInt(strValorExpCampo);
                    // Local and temporary variable indexes are limited to 0..99.
                    if ((m_campo >= 100) || (m_campo < 0)) {
                        m_campo = -1;
                    }
                } else if (CUtil.leftText(strPropriedades, 4).equalsIgnoreCase("TVAR")) {
                    String strValorExpCampo = CUtil.middleText(strPropriedades, 5, strPropriedades.length() - 6);
                    m_campo = CUtil.StringToInt(strValorExpCampo);
                    if ((m_campo >= 100) || (m_campo < 0)) {
                        m_campo = -1;
                    }
                }
                // The current code entry is restored before writing so the value lands in the
                // context of the script that asked for it.
                CDadosCarregados.setCurrentCode(m_valorFicheiro);
                if (objCtrlEditable2 != null) {
                    objCtrlEditable2.setCaption(m_strValor);
                    if (focus == 1) {
                        objCtrlEditable2.editor.requestFocus();
                        objCtrlEditable2.editor.setSelection(objCtrlEditable2.editor.getText().length());
                    }
                }
                if (m_campo >= 0) {
                    // The first argument selects the scope: null for global, this form for local,
                    // and the temp-var holder for temporary variables.
                    if (CUtil.leftText(strPropriedades, 3).equalsIgnoreCase("VAR")) {
                        CDadosCarregados.setVariable(null, null, m_campo, m_strValor, false, true, data.getStringExtra("subProjectPrefix"));
                    } else if (CUtil.leftText(strPropriedades, 4).equalsIgnoreCase("LVAR")) {
                        CDadosCarregados.setVariable(this, null, m_campo, m_strValor, false, true, data.getStringExtra("subProjectPrefix"));
                    } else if (CUtil.leftText(strPropriedades, 4).equalsIgnoreCase("TVAR")) {
                        CDadosCarregados.setVariable(null, m_tempVarFicheiro, m_campo, m_strValor, false, true, data.getStringExtra("subProjectPrefix"));
                    }
                }
            } else {
                int id1 = 0;
                if (data != null) {
                    id1 = data.getIntExtra("actionID", 0);
                }
                // A non-OK result is reported as a -8 error; data may be null on cancel, so the
                // action id defaults to 0.
                CDadosCarregados.setError(m_valorFicheiro, -8, "User canceled!", "1.534", id1);
            }
            // Both the success and the cancel path end here, so a script waiting on
            // m_scriptCommandsWaiting3 is woken whatever the outcome.
            cancelScan = true;
            synchronized (m_scriptCommandsWaiting3) {
                m_scriptCommandsWaiting3.notify();
            }
        } else if (requestCode == 8) {
            if (resultCode == RESULT_OK) {
                CDadosCarregados.activeSocketCount.set(1);
            } else {
                CDadosCarregados.activeSocketCount.set(-1);
            }
        } else if (requestCode == 10) {
            // The raw result code is stored, not a success flag, so the waiter can tell OK from
            // cancel.
            CDadosCarregados.activeSerialCount.set((resultCode));
            CDadosCarregados.pendingIntent = data;
            CDadosCarregados.isCommunicating = true;

        } else if (requestCode == 11) {
            if (resultCode == RESULT_OK) {
                String scanResult = data.getStringExtra("SCAN_RESULT");
                String scanFormat = data.getStringExtra("SCAN_RESULT_FORMAT");
                CDadosCarregados.currentFileName = scanResult;
                CDadosCarregados.currentPath = scanFormat;
                CDadosCarregados.activeStatusCode = 1;
            } else if (resultCode == RESULT_CANCELED) {
                CDadosCarregados.activeStatusCode = -1;
            }
        } else if (requestCode == 12) {
            CDadosCarregados.isListening = true;
        } else if (requestCode == 14) {
            ProcessTask oProcessTask1 = CDadosCarregados.processTaskHandle;
            if (oProcessTask1 != null) {
                if (resultCode == RESULT_OK) {
                    ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                    float[] confidences = data.getFloatArrayExtra(RecognizerIntent.EXTRA_CONFIDENCE_SCORES);
                    oProcessTask1.handleResults(matches, confidences);
                } else {
                    oProcessTask1.handleResults(null, null);
                }
            }
        } else if (requestCode == 15) {
            // The URI is cleared first so a cancelled or empty pick never leaves the previous one
            // behind; the request code is set last, which signals completion.
            CDadosCarregados.pendingUri = null;
            if ((resultCode == RESULT_OK) && data != null) {
                CDadosCarregados.pendingUri = data.getData();
            }
            CDadosCarregados.pendingRequestCode = 1;
        } else if (requestCode == 16) {
            CDadosCarregados.pendingUriCount = 1;
        } else if (requestCode == 17) {
            if (m_uploadMessage != null) {
                Uri[] results = null;
                if (resultCode == RESULT_OK && data != null) {
                    try {
                        String dataString = data.getDataString();
                        ClipData clipData = data.getClipData();
                        if (clipData != null) {
                            results = new Uri[clipData.getItemCount()];
                            for (int i = 0; i < clipData.getItemCount(); i++) {
                                ClipData.Item item = clipData.getItemAt(i);
                                results[i] = item.getUri();
                            }
                        }
                        // A single data string replaces any ClipData list, so when both are
                        // present the callback receives only that one URI.
                        if (dataString != null) {
                            results = new Uri[]{Uri.parse(dataString)};
                        }
                    } catch (Exception ignored) {
                    }
                }
                // The callback is always invoked, with null on cancel or on any parsing failure,
                // and is then cleared so it is answered exactly once.
                m_uploadMessage.onReceiveValue(results);
                m_uploadMessage = null;
            } else if (mUploadMessage != null) {
                Uri result = null;
                try {
                    if (resultCode == RESULT_OK && data != null) {
                        String dataString = data.getDataString();
                        ClipData clipData = data.getClipData();
                        if (clipData != null && clipData.getItemCount() > 0) {
                            ClipData.Item item = clipData.getItemAt(0);
                            result = item.getUri();
                        }
                        // As in the multi-file path, the data string wins over the first ClipData
                        // item.
                        if (dataString != null) {
                            result = Uri.parse(dataString);
                        }
                    }
                } catch (Exception e) {
                }
                mUploadMessage.onReceiveValue(result);
                mUploadMessage = null;
            }
        }
    }


    @Override
    public void onBackPressed() {
        // While input is blocked, Back is ignored; otherwise Back never closes the form itself, it
        // only runs the X19 event when the form defines one.
        if (m_blockInput) {
            return;
        }
        if (blnDisplayOnBackBtnClickNativeSuppl) {
            Handler oHandler1 = new Handler();
            ScriptCommands oScriptCommands = new ScriptCommands(oHandler1, this);
            oScriptCommands.runLocalJob(formId, -2, "X19");
        }
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // With forced rotation on the first axis the layout is fixed, so orientation changes are
        // ignored.
        if ((CDadosCarregados.canvasRotationDegrees == 1) && (mAxisIndex == 0)) {
            return;
        }

        refreshCtrl((newConfig.orientation));
        if (m_hasX14) {
            Handler oHandler1 = new Handler();
            ScriptCommands oScriptCommands = new ScriptCommands(oHandler1, this);
            oScriptCommands.runLocalJob(formId, -2, "X14");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // A recreated activity means the process state was lost: shut down
        if (savedInstanceState != null) {
            super.onCreate(savedInstanceState);
            m_closing = true;
            cancelDelayedRefresh();
            finish();
            System.exit(0);
            return;
        }

        Intent start = getIntent();

        long intentTime = start.getLongExtra("m_lauchTimeStamp", 0);
        // Every form carries the launch timestamp of its project; a mismatch means the form
        // outlived a restart and must close.
        if (CDadosCarregados.lastTimestamp != intentTime) {
            super.onCreate(savedInstanceState);
            m_closing = true;
            cancelDelayedRefresh();
            finish();
            return;
        }

        if (CDadosCarregados.mainDb == null) {
            super.onCreate(savedInstanceState);
            m_closing = true;
            cancelDelayedRefresh();
            finish();
            return;
        }

        String txtSubProject = start.getStringExtra("SUB_PROJECT");
        if (txtSubProject == null) {
            m_currentText = "";
        } else {
            m_currentText = txtSubProject;
        }

        formId = start.getIntExtra("PAGIDJ", -1);
        // Without a form id nothing can be loaded; the message is shown and onCreate still reaches
        // super so the activity is valid.
        if (formId == -1) {
            CUtil.showMessage("Error loading form! No form identifier received in intent!", this);
            super.onCreate(savedInstanceState);
            return;
        }
        firstForm = start.getBooleanExtra("FIRST_FORM", false);
        // Only the first form registers the Bluetooth and push receivers; onDestroy unregisters
        // them under the same flag.
        if (firstForm) {
            try {
                FirebaseApp.initializeApp(this);
            } catch (Exception ignored) {
            }
            CDadosCarregados.secondaryFormDialog = this;
            IntentFilter filter = new IntentFilter();
            filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
            filter.addAction(BluetoothDevice.ACTION_FOUND);
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
            registerReceiver(m_bluetoothReceiver, filter);
            registerPushReceiver();
        }

        mCurrentIndex = start.getIntExtra("START_PLANE", 0);

        String[] arrayObjetosStrings1 = start.getStringArrayExtra("VARS_VALUES");
        if (arrayObjetosStrings1 != null) {
            boolean[] arrayBooleans = getIntent().getBooleanArrayExtra("VARS_IS_STRING");
            String strValue1 = null;
            // Exactly 100 local variables are copied, so the passed arrays must hold at least 100
            // entries; null entries are skipped.
            for (int it = 0; it < 100; it++) {
                strValue1 = arrayObjetosStrings1[it];
                if (strValue1 != null) {
                    CDadosCarregados.setVariable(this, null, it, strValue1, true, arrayBooleans[it], "");
                }
            }
        }

        if (!loadFormParameters()) {
            super.onCreate(savedInstanceState);
            return;
        }

        // A zero height or width of the first plane means the form has no visible area, so a
        // no-display theme is applied before super.onCreate.
        if (heights4[0] == 0 || m_planeWidths[0] == 0) {
            setTheme(android.R.style.Theme_NoDisplay);
        }

        // setTheme must precede super.onCreate, and requestWindowFeature must precede any content
        // view, which is why this ordering holds.
        super.onCreate(savedInstanceState);
        setFinishOnTouchOutside(false);


        int actualRotation = 0;
        int orientation = getResources().getConfiguration().orientation;
        if (busy) {
            if (CDadosCarregados.canvasRotationDegrees == 1) {
                // Comparing the two dimensions picks landscape or portrait; if the device is not
                // yet in that orientation, the build waits for the rotation.
                if (CDadosCarregados.fontSize > CDadosCarregados.gridColumns) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                    if (orientation != Configuration.ORIENTATION_LANDSCAPE) {
                        actualRotation = 1;
                    }
                } else if (CDadosCarregados.fontSize < CDadosCarregados.gridColumns) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                    if (orientation != Configuration.ORIENTATION_PORTRAIT) {
                        actualRotation = 1;
                    }
                }
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
            }
        }
        if (busy2 == false) {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        if (!m_showStatusBar || m_immersiveMode) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        if (m_immersiveMode) {
            final View decorView = getWindow().getDecorView();
            final int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_FULLSCREEN;
            decorView.setSystemUiVisibility(uiOptions);
            decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                @Override
                public void onSystemUiVisibilityChange(int visibility) {
                    // Any change to system UI visibility reapplies the immersive flags so the bars
                    // hide again.
                    decorView.setSystemUiVisibility(uiOptions);
                }
            });
        }
        // mAxisIndex chooses which layout axis applies; with equal dimensions and no forced
        // rotation it keeps its previous value.
        if (CDadosCarregados.canvasRotationDegrees == 1) {
            mAxisIndex = 0;
        } else {
            if (CDadosCarregados.fontSize <= CDadosCarregados.gridColumns) {
                if (CDadosCarregados.fontSize < CDadosCarregados.gridColumns) {
                    if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                        mAxisIndex = 0;
                    } else {
                        mAxisIndex = 1;
                    }
                }
            } else {
                if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    mAxisIndex = 0;
                } else {
                    mAxisIndex = 1;
                }
            }
        }


        if (busy2 && CDadosCarregados.lastButtonId < 0) {
            actualRotation = 1;
        }

        if (Build.VERSION.SDK_INT >= 26) {
            getWindow().getDecorView().setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        }
        // Build the form only once the window has its final size
        if (actualRotation != 0 || (!busy && !hasCustomTheme) || (!busy && busy2)) {
            getWindow().getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            // The listener removes itself before building so the form is laid out
                            // at most once, even though global layout fires repeatedly;
                            // m_blnLayoutCompleted also guards against a build already done
                            // elsewhere.
                            getWindow().getDecorView().getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            if (!m_blnLayoutCompleted) {
                                buildFormLayout();
                            }
                        }
                    });
        } else {
            buildFormLayout();
        }
    }

    @Override
    protected void onDestroy() {
        m_closing = true;
        // Receivers are unregistered in separate try blocks so a failure on one never stops the
        // others or super.onDestroy.
        if (firstForm) {
            try {
                unregisterReceiver(m_bluetoothReceiver);
            } catch (Exception ignored) {
            }
            try {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(m_localReceiver);
            } catch (Exception ignored) {
            }
        }
        if (oBroadcastReceiver != null) {
            try {
                unregisterReceiver(oBroadcastReceiver);
                oBroadcastReceiver = null;
            } catch (Exception ignored) {
            }
        }

        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // An event equal to lastKey goes straight to the framework without raising form key events
        // again.
        if (event == lastKey) {
            return super.onKeyDown(keyCode, event);
        }
        // Mode 1 raises form key events on key down, mode 2 on key up, and mode 3 on both.
        if ((CDadosCarregados.keyEventMode == 1) || (CDadosCarregados.keyEventMode == 3)) {
            onRecordChanged(KeyCodeTable.toKeyCode(keyCode));
        }
        if (keyCode == KeyEvent.KEYCODE_UNKNOWN) {
            if (CDadosCarregados.hardwareScanner.isEnabled()) {
                // These scan codes arrive with an unknown key code and start the hardware scanner;
                // onKeyUp stops it on the same codes.
                if (event.getScanCode() == 148 ||
                        (event.getScanCode() == 87) ||
                        (event.getScanCode() == 88)) {
                    CDadosCarregados.hardwareScanner.startScan();
                }
            }
        }

        if (CDadosCarregados.portSettings != null) {
            if (keyCode == DatabaseType.triggerKeyCode) {
                if (DatabaseType.triggerEnabled) {
                    CDadosCarregados.portSettings.onTriggerDown(this);
                }
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (event == lastKey) {
            return super.onKeyUp(keyCode, event);
        }
        if ((CDadosCarregados.keyEventMode == 2) || (CDadosCarregados.keyEventMode == 3)) {
            onRecordChanged(KeyCodeTable.toKeyCode(keyCode));
        }
        if (keyCode == 0)
        {
            if (CDadosCarregados.hardwareScanner.isEnabled()) {
                if (event.getScanCode() == 148 ||
                        (event.getScanCode() == 87) ||
                        (event.getScanCode() == 88)) {
                    CDadosCarregados.hardwareScanner.stopScan();
                }
            }
        }

        if (CDadosCarregados.portSettings != null) {
            if (keyCode == DatabaseType.triggerKeyCode) {
                if (DatabaseType.triggerEnabled) {
                    CDadosCarregados.portSettings.onTriggerUp(this);
                }
            }
        }

        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onNewIntent(Intent intent) {
        if (intent.getAction().equals(NfcAdapter.ACTION_NDEF_DISCOVERED)) {
            NfcController oUploadHandler = CDadosCarregados.uploadTaskHandle;

            if (oUploadHandler != null) {
                oUploadHandler.onNfcIntent(intent);
            }
        } else if (intent.getAction().equals(NfcAdapter.ACTION_TAG_DISCOVERED)) {
            NfcController oUploadHandler = CDadosCarregados.uploadTaskHandle;

            if (oUploadHandler != null) {
                oUploadHandler.onNfcIntent(intent);
            }
        } else if (intent.getAction().equals(NfcAdapter.ACTION_TECH_DISCOVERED)) {
            NfcController oUploadHandler = CDadosCarregados.uploadTaskHandle;

            if (oUploadHandler != null) {
                oUploadHandler.onNfcIntent(intent);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        NfcController oUploadHandler = CDadosCarregados.uploadTaskHandle;

        if (oUploadHandler != null) {
            oUploadHandler.onPause(this);
        }

        // Only the primary form reports pause and resume, and not while the scanner activity is in
        // front.
        if (CDadosCarregados.primaryFormDialog == this) {
            if (!blnScannerRunning) {
                if (!m_skipPauseNotify) {
                    CDadosCarregados.onFormPaused();
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // The flag receives true only when at least one permission was returned and the first was
        // granted; an empty array counts as not granted.
        CDadosCarregados.printCancelled = (grantResults.length > 0) &&
                (grantResults[0] == PackageManager.PERMISSION_GRANTED);
        CDadosCarregados.printRunning = true;
    }

    @Override
    public void onRestart() {
        super.onRestart();
    }


    @Override
    public void onResume() {
        if (!dirty3) {
            this.setVisible(true);
        }

        super.onResume();
        if (m_immersiveMode) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_FULLSCREEN);
        }

        NfcController oUploadHandler = CDadosCarregados.uploadTaskHandle;
        if (oUploadHandler != null) {
            oUploadHandler.onResume(this);
        }
        if (CDadosCarregados.primaryFormDialog == this) {
            if (!blnScannerRunning) {
                if (!blnWait) {
                    CDadosCarregados.onFormResumed();
                }
            }
        }

        // blnWait suppresses a single resume notification and is cleared afterwards.
        blnWait = false;
        // Demo runs are limited to ten minutes
        if ((CDadosCarregados.syncActive || CDadosCarregados.demoMode) && CDadosCarregados.lastHandle > 0) {
            // The delayed runner is removed before being rescheduled so only one copy is pending.
            // With 4 minutes elapsed it is posted for 600000 - 240000 = 360000 ms.
            long contador = Calendar.getInstance().getTimeInMillis();
            if (oPendingRunner != null) {
                try {
                    mUIHandler.removeCallbacks(oPendingRunner);
                } catch (Exception ignored) {
                }
            }
            // Once more than 600000 ms have passed since lastHandle the primary form closes with
            // result 5 and a zero count.
            if (contador - CDadosCarregados.lastHandle > 600000L) {
                if (CDadosCarregados.primaryFormDialog != null) {
                    CUtil.showMessage("The demo time has expired and the project was closed!", CDadosCarregados.m_androidMainActivity);
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("RESULT_COUNT", 0);
                    CDadosCarregados.primaryFormDialog.setResult(5, returnIntent);
                    CDadosCarregados.primaryFormDialog.m_closing = true;
                    CDadosCarregados.primaryFormDialog.cancelDelayedRefresh();
                    CDadosCarregados.primaryFormDialog.finish();
                }
            } else {
                if (oPendingRunner != null) {
                    try {
                        mUIHandler.postDelayed(oPendingRunner, 600000L - (contador - CDadosCarregados.lastHandle));
                    } catch (Exception ignored) {
                    }
                }
            }
        }
        // The form is shown on resume and hidden again 100 ms later unless it is marked dirty3 or
        // is closing; the check is repeated inside the runnable because either may change during
        // the delay.
        if ((!dirty3) && (!m_closing)) {
            mUIHandler.postDelayed(new Runnable() {
                @Override
                public void run() {

                    if ((!dirty3) && (!m_closing)) {
                        setVisible(false);
                    }
                }
            }, 100L);
        }
    }


    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // While input is blocked, touches are consumed so nothing below reacts.
        if (m_blockInput) {
            return true;
        }
        if (!busy) {
            // A touch outside a dialog form on a smartphone raises the form's X19 event
            if (blnDisplayOnBackBtnClickNativeSuppl && CUtil.startsWithIgnoreCase(CDadosCarregados.sharedDirectory, "MSSSmartPhone")) {
                Rect screensize = new Rect();
                getWindow().getDecorView().getHitRect(screensize);
                // The hit rect covers the dialog window, so a point outside it is a tap outside
                // the form; only ACTION_DOWN fires, so one tap raises the event once.
                if (!screensize.contains((int) event.getX(), (int) event.getY())) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        Handler oHandler1 = new Handler();
                        ScriptCommands oScriptCommands = new ScriptCommands(oHandler1, this);
                        oScriptCommands.runLocalJob(formId, -2, "X19");
                        return true;
                    }
                }
            }
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (m_immersiveMode && hasFocus) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_FULLSCREEN);
        }
    }
}
