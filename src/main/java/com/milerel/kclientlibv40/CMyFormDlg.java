package com.milerel.kclientlibv40;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.ValueCallback;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.TextView;
import java.util.Calendar;
import java.util.concurrent.locks.ReentrantLock;

public class CMyFormDlg extends Activity {
    SqlBuilder helper = new SqlBuilder(this);
    CMyFormDlg parentForm = null;
    PageControlSet controls = null;
    String currentText = "";
    ImageView imageView;
    Bitmap backgroundBitmap;
    Bitmap backBitmap;
    int[] colors;
    int[] heights;
    int[] widths;
    int[] heights2;
    double[] minScale;
    double[] maxScale;
    ProgressDialog progressDialog;
    int[] pendingIds;
    boolean[] flagValues;
    int tableCount;
    TableCursor[] tables;
    Runnable[] pendingRunnables;
    public int formId;
    boolean busy2;
    boolean busy;
    String formName;
    int mode;
    public boolean hasX24;
    boolean hasX4;
    boolean hasX15;
    boolean hasX14;
    boolean hasError2;
    boolean hasV2;
    boolean autoSave;
    boolean hasPreviousValue;
    boolean hasS4;
    boolean hasS12;
    boolean hasS13;
    boolean hasS1;
    boolean hasS5;
    boolean hasS16;
    boolean deviceType;
    boolean advancedStyle;
    boolean finished2;
    boolean columnLookupActive;
    boolean hasError;
    boolean autoClose;
    boolean hasS14;
    boolean fitToScreen;
    boolean autoSize;
    boolean cellSelectionMode;
    boolean hasN2;
    boolean editable;
    boolean hasN1;
    boolean demoMode;
    boolean demoStartTime;
    boolean hasA11;
    boolean hasA10;
    boolean hasA9;
    boolean dirty2;
    boolean hasA7;
    boolean hasA6;
    boolean hasA5;
    boolean hasA4;
    boolean hasA3;
    boolean barcodeEnabled;
    boolean clickable;
    boolean enabled;
    boolean enabled2;
    boolean confirmed;
    boolean dirty4;
    boolean dirty3;
    boolean dirty;
    boolean confirmed2;
    boolean hasSelection;
    boolean finishing;
    boolean fitOnScreen;
    boolean editing;
    boolean paused;
    ValueCallback<Uri[]> filePathCallback;
    ValueCallback<Uri> fileChooserCallback;
    double scaleX;
    double scaleY;
    String[] fieldNames;
    int[] actionTypes;
    int[] actionEvents;
    volatile TempVars tempVars;
    volatile CodeEntry dataSource;
    KeyEvent lastKeyEvent;
    int activeTab;
    ReentrantLock lock;
    int delay;
    boolean enabled3;
    Runnable delayedTask;
    String currentCode;
    boolean layoutDone;
    volatile Intent resultIntent;
    volatile int currentTab;
    Runnable pendingAction;
    int statusCode;
    ScannerState[] actions;
    String backgroundFile;
    boolean hasHScroll;
    boolean closing;
    volatile int pendingStatus;
    boolean firstForm;
    int backgroundMode;
    int backgroundColorFlag;
    int backgroundX;
    volatile boolean cancelled;
    volatile boolean resultReceived;
    volatile Object lock3;
    volatile boolean finished;
    boolean active;
    boolean hasCustomTheme;
    boolean busyFlag;
    final Handler uiHandler;
    Object lock2;
    public final TurnLock displayInfo;
    BroadcastReceiver dynamicReceiver;
    private BroadcastReceiver localReceiver;
    private final BroadcastReceiver bluetoothReceiver;
    int currentIndex;
    int axisIndex;
    int currentAxis;
    int fieldIndex;
    static final String tokenSeparator = CDadosCarregados.tokenSeparator;
    static final String rowSep = CDadosCarregados.rowSep;
    static final String cellSep = CDadosCarregados.cellSep;

    public CMyFormDlg() {
        this.finished = false;
        this.pendingAction = null;
        this.formName = "";
        this.scaleX = 1.0d;
        this.scaleY = 1.0d;
        this.lock3 = new Object();
        this.tempVars = null;
        this.dataSource = null;
        this.fitOnScreen = false;
        this.hasSelection = false;
        this.activeTab = 0;
        this.dirty3 = true;
        this.hasHScroll = false;
        this.closing = false;
        this.hasCustomTheme = true;
        this.finishing = false;
        this.imageView = null;
        this.backgroundBitmap = null;
        this.backBitmap = null;
        this.colors = new int[2];
        this.heights = new int[2];
        this.widths = new int[2];
        this.heights2 = new int[2];
        this.minScale = new double[2];
        this.maxScale = new double[2];
        this.statusCode = 0;
        this.lastKeyEvent = null;
        this.pendingRunnables = new Runnable[10];
        this.displayInfo = new TurnLock();
        this.progressDialog = null;
        this.lock = new ReentrantLock();
        this.delayedTask = null;
        this.layoutDone = false;
        this.filePathCallback = null;
        this.fileChooserCallback = null;
        this.fieldNames = new String[100];
        this.flagValues = new boolean[100];
        this.confirmed2 = false;
        this.paused = false;
        this.tableCount = 0;
        this.tables = null;
        this.resultIntent = null;
        this.firstForm = false;
        this.lock2 = new Object();
        this.uiHandler = new Handler();
        this.busyFlag = false;
        this.pendingIds = new int[2];
        this.active = false;
        this.dynamicReceiver = null;
        this.bluetoothReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // On an ACL disconnect, every pool slot in state 3 with an open socket whose
                // remote address matches the disconnected device is closed, so one device with
                // several sockets loses all of them.
                if ("android.bluetooth.device.action.ACL_DISCONNECTED".equals(action)) {
                    BluetoothDevice bluetoothDevice = null;
                    int i = 0;
                    while (i < 10) {
                        if (CDadosCarregados.socketStates[i] == 3 && CDadosCarregados.btSockets[i] != null) {
                            // The device extra is read once, only when the first candidate socket
                            // is found; if no slot qualifies the intent extra is never touched.
                            if (bluetoothDevice == null) {
                                bluetoothDevice = (BluetoothDevice) intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");
                            }
                            // A null device extra or a failing close throws here and is swallowed,
                            // so that slot is skipped and the loop still visits the remaining
                            // slots.
                            try {
                                if (CDadosCarregados.btSockets[i].getRemoteDevice().getAddress().equalsIgnoreCase(bluetoothDevice.getAddress())) {
                                    CDadosCarregados.btSockets[i].close();
                                }
                            } catch (Exception unused) {
                            }
                        }
                        i++;
                    }
                } else {
                    if ("android.bluetooth.device.action.FOUND".equals(action)) {
                        if (CDadosCarregados.activityHandle != null) {
                            BluetoothDevice bluetoothDevice2 = (BluetoothDevice) intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");
                            if (bluetoothDevice2 == null) {
                                return;
                            }
                            CDadosCarregados.activityHandle.onDeviceFound(bluetoothDevice2);
                            return;
                        }
                        return;
                    }
                    if ("android.bluetooth.adapter.action.DISCOVERY_FINISHED".equals(action)) {
                        BluetoothHelper bluetoothHelper = CDadosCarregados.activityHandle;
                        if (bluetoothHelper != null) {
                            bluetoothHelper.notifyDiscoveryFinished();
                            return;
                        }
                        return;
                    }
                    // Bond changes are reported only while the secondary handle holds a result
                    // holder; broadcasts arriving with no waiter are dropped.
                    if ("android.bluetooth.device.action.BOND_STATE_CHANGED".equals(action) && CDadosCarregados.secondaryActivityHandle != null && CDadosCarregados.secondaryActivityHandle.bondResult != null) {
                        // 12 = bonded, 11 = bonding; any other state counts as a failed bond
                        if (intent.getIntExtra("android.bluetooth.device.extra.BOND_STATE", 10) == 12) {
                            CDadosCarregados.secondaryActivityHandle.bondResult.set(1);
                        } else if (intent.getIntExtra("android.bluetooth.device.extra.BOND_STATE", 10) != 11) {
                            CDadosCarregados.secondaryActivityHandle.bondResult.set(-1);
                        }
                    }
                }
            }
        };
        this.localReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The push message is routed to the primary form if it handles "S_(13)", otherwise
                // to this form; only when neither does are the lost-message setting and direct
                // handling used.
                CMyFormDlg cMyFormDlg = CDadosCarregados.primaryFormDialog;
                if (!cMyFormDlg.hasS13) {
                    cMyFormDlg = CMyFormDlg.this;
                }
                if (cMyFormDlg.hasS13) {
                    ScriptCommands scriptCommands = new ScriptCommands(cMyFormDlg.uiHandler, cMyFormDlg);
                    // The command runner is marked not running before the event script is started
                    // with the message handling as its completion callback.
                    scriptCommands.running = false;
                    scriptCommands.runWithCallback(cMyFormDlg.formId, -2, "S_(13)", new UiAction() {
                        @Override
                        public void run() {
                            if (CDadosCarregados.enabled) {
                                MyFcmListenerService.handleMessage(CMyFormDlg.this, CDadosCarregados.pushMessageHandler);
                            }
                            // The pending message is cleared whether or not handling was enabled,
                            // so one message is never delivered twice.
                            CDadosCarregados.pushMessageHandler = null;
                        }
                    });
                    return;
                }
                // A lost message is saved only when the setting reads exactly 1; a missing or
                // non-numeric setting is taken as whatever StringToInt returns.
                if (CUtil.StringToInt(CUtil.readSetting(new DbQuery(CDadosCarregados.mainDb), "PUSH_NOTIFICATION_SAVE_LOST_MESSAGES", null)) == 1) {
                    MyFcmListenerService.saveLostMessage(context, CDadosCarregados.pushMessageHandler);
                }
                if (CDadosCarregados.enabled) {
                    MyFcmListenerService.handleMessage(CMyFormDlg.this, CDadosCarregados.pushMessageHandler);
                }
                CDadosCarregados.pushMessageHandler = null;
            }
        };
        this.currentIndex = 0;
        this.axisIndex = 0;
        this.autoSave = false;
        this.hasHScroll = false;
        this.finishing = false;
        // Both orientation slots of the scale bounds start at 1.0, meaning no scaling until layout
        // measures the screen.
        this.minScale[0] = 1.0d;
        this.minScale[1] = 1.0d;
        this.maxScale[0] = 1.0d;
        this.maxScale[1] = 1.0d;
        // Every event-handler flag starts true; findFormByName treats a true flag as "this form
        // handles the event".
        this.clickable = true;
        this.hasX4 = true;
        this.enabled2 = true;
        this.editable = true;
        this.hasX14 = true;
        this.hasX15 = true;
        this.barcodeEnabled = true;
        this.hasPreviousValue = true;
        this.hasX24 = true;
        this.hasS1 = true;
        this.hasError = true;
        this.autoSize = true;
        this.hasS4 = true;
        this.hasS5 = true;
        this.deviceType = true;
        this.fitToScreen = true;
        this.autoClose = true;
        this.advancedStyle = true;
        this.cellSelectionMode = true;
        this.finished2 = true;
        this.hasS12 = true;
        this.hasS13 = true;
        this.hasS14 = true;
        this.hasError2 = true;
        this.hasS16 = true;
        this.demoMode = true;
        this.demoStartTime = true;
        this.hasA3 = true;
        this.hasA4 = true;
        this.hasA5 = true;
        this.hasA6 = true;
        this.hasA7 = true;
        this.dirty2 = true;
        this.hasA9 = true;
        this.hasA10 = true;
        this.hasA11 = true;
        this.hasN1 = true;
        this.hasN2 = true;
        this.columnLookupActive = true;
        this.confirmed = true;
        this.hasV2 = true;
        // Every one of the 100 field names starts empty and every flag starts true, so no slot is
        // ever null.
        for (int i = 0; i < 100; i++) {
            this.fieldNames[i] = "";
            this.flagValues[i] = true;
        }
        // All 10 pending-runnable slots start empty.
        for (int i = 0; i < 10; i++) {
            this.pendingRunnables[i] = null;
        }
    }

    static TempVars getVars(ScannerState scannerState) {
        return scannerState.vars;
    }

    static String getTokenString(ScannerState scannerState) {
        return scannerState.label;
    }

    /**
     * Each disconnect helper reports through the scanner state's error slot: success on a zero
     * result, otherwise the code, the component's last error text and a fixed location tag.
     */
    static void disconnectForms(ScannerState scannerState) {
        int l = CDadosCarregados.formManager.disconnect();
        if (l == 0) {
            CDadosCarregados.reportSuccess(getErrorState(scannerState));
        } else {
            CDadosCarregados.reportError(getErrorState(scannerState), l, CDadosCarregados.formManager.getLastError(), "1.1478", scannerState.offset);
        }
    }

    static void closeSocketPool(ScannerState scannerState) {
        int g = CDadosCarregados.socketPool.close();
        if (g == 0) {
            CDadosCarregados.reportSuccess(getErrorState(scannerState));
        } else {
            CDadosCarregados.reportError(getErrorState(scannerState), g, CDadosCarregados.socketPool.lastError, "1.2225", scannerState.offset);
        }
    }

    /**
     * The handle is cleared even when disconnect throws, so a failed disconnect still leaves the
     * state "not connected"; -912 means nothing to disconnect and -911 a thrown error.
     */
    static void disconnectDatabase(ScannerState scannerState) {
        DatabaseType databaseType = CDadosCarregados.portSettings;
        if (databaseType == null) {
            CDadosCarregados.reportError(getErrorState(scannerState), -912, "Not connected!", "1.1928", scannerState.offset);
            return;
        }
        try {
            databaseType.disconnect();
            CDadosCarregados.portSettings = null;
        } catch (Exception e) {
            CDadosCarregados.portSettings = null;
            CDadosCarregados.reportError(getErrorState(scannerState), -911, "Error disconnecting from scanner!\r\n" + e.getMessage(), "1.1929", scannerState.offset);
            return;
        }
        CDadosCarregados.reportSuccess(getErrorState(scannerState));
    }

    /**
     * A null sync task counts as already stopped and reports success; a failed stop keeps the task
     * so its lastError can be read.
     */
    static void stopSyncTask(ScannerState scannerState) {
        int e;
        if (CDadosCarregados.syncTask == null || (e = CDadosCarregados.syncTask.stop()) == 0) {
            CDadosCarregados.syncTask = null;
            CDadosCarregados.reportSuccess(getErrorState(scannerState));
        } else {
            CDadosCarregados.reportError(getErrorState(scannerState), e, CDadosCarregados.syncTask.lastError, "1.2173", scannerState.offset);
        }
    }

    /**
     * On failure the TCP link is still cleared after its lastError is read; the order matters,
     * since clearing first would make the error lookup fail on null.
     */
    static void disconnectTcp(ScannerState scannerState) {
        if (CDadosCarregados.tcpLink == null) {
            CDadosCarregados.reportError(getErrorState(scannerState), -912, "Scanner not connected!", "1.2000", scannerState.offset);
            return;
        }
        int i = CDadosCarregados.tcpLink.disconnect();
        if (i == 0) {
            CDadosCarregados.tcpLink = null;
            CDadosCarregados.reportSuccess(getErrorState(scannerState));
        } else {
            CDadosCarregados.reportError(getErrorState(scannerState), i, CDadosCarregados.tcpLink.lastError, "1.2001", scannerState.offset);
            CDadosCarregados.tcpLink = null;
        }
    }

    /**
     * Unlike the TCP, Bluetooth and GSM helpers, a failed serial disconnect keeps the link, so the
     * script can retry it.
     */
    static void disconnectSerial(ScannerState scannerState) {
        if (CDadosCarregados.serialLink == null) {
            CDadosCarregados.reportError(getErrorState(scannerState), -912, "Scanner not connected!", "1.1406", scannerState.offset);
            return;
        }
        int j = CDadosCarregados.serialLink.disconnect();
        if (j == 0) {
            CDadosCarregados.serialLink = null;
            CDadosCarregados.reportSuccess(getErrorState(scannerState));
        } else {
            CDadosCarregados.reportError(getErrorState(scannerState), j, CDadosCarregados.serialLink.lastError, "1.1405", scannerState.offset);
        }
    }

    static void disconnectBluetooth(ScannerState scannerState) {
        if (CDadosCarregados.bluetoothLink == null) {
            CDadosCarregados.reportError(getErrorState(scannerState), -912, "Scanner not connected!", "1.1406", scannerState.offset);
            return;
        }
        int m = CDadosCarregados.bluetoothLink.disconnect();
        if (m == 0) {
            CDadosCarregados.bluetoothLink = null;
            CDadosCarregados.reportSuccess(getErrorState(scannerState));
        } else {
            CDadosCarregados.reportError(getErrorState(scannerState), m, CDadosCarregados.bluetoothLink.lastError, "1.1405", scannerState.offset);
            CDadosCarregados.bluetoothLink = null;
        }
    }

    static void disconnectGsm(ScannerState scannerState) {
        if (CDadosCarregados.gsmLink == null) {
            CDadosCarregados.reportError(getErrorState(scannerState), -912, "Scanner not connected!", "1.1833", scannerState.offset);
            return;
        }
        int m = CDadosCarregados.gsmLink.disconnect();
        if (m == 0) {
            CDadosCarregados.gsmLink = null;
            CDadosCarregados.reportSuccess(getErrorState(scannerState));
        } else {
            CDadosCarregados.reportError(getErrorState(scannerState), m, CDadosCarregados.gsmLink.lastError, "1.1552", scannerState.offset);
            CDadosCarregados.gsmLink = null;
        }
    }

    /**
     * A successful disconnect also clears the screen state; a thrown error clears only the handle.
     */
    static void disconnectJasura(ScannerState scannerState) {
        com.StarMicronics.jasura.b_2 starPrinterHandle = CDadosCarregados.jasuraHandle;
        if (starPrinterHandle == null) {
            CDadosCarregados.reportError(getErrorState(scannerState), -912, "Not connected!", "1.1895", scannerState.offset);
            return;
        }
        try {
            starPrinterHandle.f();
            CDadosCarregados.jasuraHandle = null;
            CDadosCarregados.screenState = null;
        } catch (Exception e) {
            CDadosCarregados.jasuraHandle = null;
            CDadosCarregados.reportError(getErrorState(scannerState), -911, "Error disconnecting from scanner!\r\n" + e.getMessage(), "1.1896", scannerState.offset);
            return;
        }
        CDadosCarregados.reportSuccess(getErrorState(scannerState));
    }

    // Returns the form that handles the given event, or null; "A_" events are searched up the parent chain.
    public static CMyFormDlg findFormByName(String str) {
        CMyFormDlg cMyFormDlg = CDadosCarregados.primaryFormDialog;
        if (!str.equals("X1")) {
            if (str.equals("X4") && cMyFormDlg.hasX4) {
                return cMyFormDlg;
            }
            if (str.equals("X5") && cMyFormDlg.enabled2) {
                return cMyFormDlg;
            }
            if (str.equals("X13") && cMyFormDlg.editable) {
                return cMyFormDlg;
            }
            if (str.equals("X14") && cMyFormDlg.hasX14) {
                return cMyFormDlg;
            }
            if (str.equals("X15") && cMyFormDlg.hasX15) {
                return cMyFormDlg;
            }
            if (str.equals("X18") && cMyFormDlg.barcodeEnabled) {
                return cMyFormDlg;
            }
            if (str.equals("X19") && cMyFormDlg.hasPreviousValue) {
                return cMyFormDlg;
            }
            if (str.equals("X24") && cMyFormDlg.hasX24) {
                return cMyFormDlg;
            }
            if (str.equals("S_(1)") && cMyFormDlg.hasS1) {
                return cMyFormDlg;
            }
            if (str.equals("S_(2)") && cMyFormDlg.hasError) {
                return cMyFormDlg;
            }
            if (str.equals("S_(3)") && cMyFormDlg.autoSize) {
                return cMyFormDlg;
            }
            if (str.equals("S_(4)") && cMyFormDlg.hasS4) {
                return cMyFormDlg;
            }
            if (str.equals("S_(5)") && cMyFormDlg.hasS5) {
                return cMyFormDlg;
            }
            if (str.equals("S_(6)") && cMyFormDlg.deviceType) {
                return cMyFormDlg;
            }
            if (str.equals("S_(7)") && cMyFormDlg.fitToScreen) {
                return cMyFormDlg;
            }
            if (str.equals("S_(8)") && cMyFormDlg.autoClose) {
                return cMyFormDlg;
            }
            if (str.equals("S_(9)") && cMyFormDlg.advancedStyle) {
                return cMyFormDlg;
            }
            if (str.equals("S_(10)") && cMyFormDlg.cellSelectionMode) {
                return cMyFormDlg;
            }
            if (str.equals("S_(11)") && cMyFormDlg.finished2) {
                return cMyFormDlg;
            }
            if (str.equals("S_(12)") && cMyFormDlg.hasS12) {
                return cMyFormDlg;
            }
            if (str.equals("S_(13)") && cMyFormDlg.hasS13) {
                return cMyFormDlg;
            }
            if (str.equals("S_(14)") && cMyFormDlg.hasS14) {
                return cMyFormDlg;
            }
            if (str.equals("S_(15)") && cMyFormDlg.hasError2) {
                return cMyFormDlg;
            }
            if (str.equals("S_(16)") && cMyFormDlg.hasS16) {
                return cMyFormDlg;
            }
            // For "A_" events the search walks parentForm links from the primary form up to the
            // root and returns the first form whose flag is set, or null.
            if (str.equals("A_(1)")) {
                while (cMyFormDlg != null) {
                    if (cMyFormDlg.demoMode) {
                        return cMyFormDlg;
                    }
                    cMyFormDlg = cMyFormDlg.parentForm;
                }
                return null;
            }
            if (str.equals("A_(2)")) {
                while (cMyFormDlg != null) {
                    if (cMyFormDlg.demoStartTime) {
                        return cMyFormDlg;
                    }
                    cMyFormDlg = cMyFormDlg.parentForm;
                }
                return null;
            }
            if (str.equals("A_(3)")) {
                while (cMyFormDlg != null) {
                    if (cMyFormDlg.hasA3) {
                        return cMyFormDlg;
                    }
                    cMyFormDlg = cMyFormDlg.parentForm;
                }
                return null;
            }
            if (str.equals("A_(4)")) {
                while (cMyFormDlg != null) {
                    if (cMyFormDlg.hasA4) {
                        return cMyFormDlg;
                    }
                    cMyFormDlg = cMyFormDlg.parentForm;
                }
                return null;
            }
            if (str.equals("A_(5)")) {
                while (cMyFormDlg != null) {
                    if (cMyFormDlg.hasA5) {
                        return cMyFormDlg;
                    }
                    cMyFormDlg = cMyFormDlg.parentForm;
                }
                return null;
            }
            if (str.equals("A_(6)")) {
                while (cMyFormDlg != null) {
                    if (cMyFormDlg.hasA6) {
                        return cMyFormDlg;
                    }
                    cMyFormDlg = cMyFormDlg.parentForm;
                }
                return null;
            }
            if (str.equals("A_(7)")) {
                while (cMyFormDlg != null) {
                    if (cMyFormDlg.hasA7) {
                        return cMyFormDlg;
                    }
                    cMyFormDlg = cMyFormDlg.parentForm;
                }
                return null;
            }
            if (str.equals("A_(8)")) {
                while (cMyFormDlg != null) {
                    if (cMyFormDlg.dirty2) {
                        return cMyFormDlg;
                    }
                    cMyFormDlg = cMyFormDlg.parentForm;
                }
                return null;
            }
            if (str.equals("A_(9)")) {
                while (cMyFormDlg != null) {
                    if (cMyFormDlg.hasA9) {
                        return cMyFormDlg;
                    }
                    cMyFormDlg = cMyFormDlg.parentForm;
                }
                return null;
            }
            if (str.equals("A_(10)")) {
                while (cMyFormDlg != null) {
                    if (cMyFormDlg.hasA10) {
                        return cMyFormDlg;
                    }
                    cMyFormDlg = cMyFormDlg.parentForm;
                }
                return null;
            }
            if (str.equals("A_(11)")) {
                while (cMyFormDlg != null) {
                    if (cMyFormDlg.hasA11) {
                        return cMyFormDlg;
                    }
                    cMyFormDlg = cMyFormDlg.parentForm;
                }
                return null;
            }
            if (str.equals("N_(1)") && cMyFormDlg.hasN1) {
                return cMyFormDlg;
            }
            if (str.equals("N_(2)") && cMyFormDlg.hasN2) {
                return cMyFormDlg;
            }
            if (str.equals("N_(3)") && cMyFormDlg.columnLookupActive) {
                return cMyFormDlg;
            }
            if (str.equals("N_(4)") && cMyFormDlg.confirmed) {
                return cMyFormDlg;
            }
            if (!str.equals("V_(2)") || !cMyFormDlg.hasV2) {
                return null;
            }
            return cMyFormDlg;
        }
        // "X1" is tested last but chosen first: any name other than "X1" returns in the branch
        // above.
        if (cMyFormDlg.clickable) {
            return cMyFormDlg;
        }
        return null;
    }

    /**
     * Sets up the form once its window exists: records window metrics, pushes this form onto the
     * primary-form chain, builds controls and schedules refresh work. Nothing after a failed
     * createControls runs, but the form is already registered as primary.
     */
    private void initLayout() {
        this.layoutDone = true;
        // The content top offset is captured only once, while lastButtonId is still negative; the
        // status bar height is subtracted when editing without selection mode.
        if (this.busy2 && CDadosCarregados.lastButtonId < 0) {
            CDadosCarregados.lastButtonId = getWindow().findViewById(android.R.id.content).getTop() - ((this.editing && !this.hasSelection) ? CDadosCarregados.statusBarHeight : 0);
        }
        if (this.busy2 && !this.busy) {
            this.activeTab = getWindow().getDecorView().getHeight();
        }
        // The previous primary form becomes this form's parent, so "A_" lookups walk back through
        // the stack of opened forms.
        this.parentForm = CDadosCarregados.primaryFormDialog;
        CDadosCarregados.primaryFormDialog = this;
        prepareFields();
        setOrientation(getResources().getConfiguration().orientation);
        setTitle(this.currentCode);
        if (!createControls()) {
            return;
        }
        loadControls();
        if (this.busy) {
            setContentView(this.controls.layout);
        } else {
            if (CDadosCarregados.printFlag) {
                setTheme(com.sysdevmobile.MSSTabletV50.R.style.myThemes_Dialog);
                TextView textView = (TextView) getWindow().findViewById(android.R.id.title);
                textView.setPadding(10, 9, 10, 9);
                textView.setMinimumHeight(50);
                textView.setTextSize(16.0f);
            }
            // The non-busy layout is sized from the width and height stored for the current axis
            // index (0 or 1).
            setContentView(this.controls.layout, new AbsoluteLayout.LayoutParams(this.widths[this.axisIndex], this.heights2[this.axisIndex], 0, 0));
        }
        applyLayout();
        setVisible(this.dirty3);
        loadActions();
        // 35 = adjust pan with the keyboard always hidden, 32 = adjust pan only
        if (this.paused) {
            getWindow().setSoftInputMode(35);
        } else {
            getWindow().setSoftInputMode(32);
        }
        if (CDadosCarregados.flagV) {
            applyControl(null, 1, 0, this.controls);
        }
        // A zoomed layout is refreshed only when the axis index is not 0.
        if (CDadosCarregados.zoomLevel != 1 && this.axisIndex != 0) {
            refreshCtrl(getResources().getConfiguration().orientation);
        }
        // The demo close is posted 600000 ms (10 minutes) later and kept in pendingAction so
        // cancelDelayedRefresh can drop it; lastHandle records the start time in milliseconds.
        if (this.firstForm && (CDadosCarregados.syncActive || CDadosCarregados.demoMode)) {
            CDadosCarregados.lastHandle = -1L;
            CUtil.showMessage("You are running a demonstration project! This project will be closed in 10 minutes!", this);
            Runnable r2 = new Runnable() {
                @Override
                public void run() {
                    // The timer acts on whichever form is primary when it fires, not necessarily
                    // this one, and does nothing if no form is open.
                    if (CDadosCarregados.primaryFormDialog != null) {
                        CUtil.showMessage("The demo time has expired and the project was closed!", CDadosCarregados.m_androidMainActivity);
                        Intent intent = new Intent();
                        // The form finishes with result code 5 and a result count of 0.
                        intent.putExtra("RESULT_COUNT", 0);
                        CDadosCarregados.primaryFormDialog.setResult(5, intent);
                        CDadosCarregados.primaryFormDialog.finishing = true;
                        CDadosCarregados.primaryFormDialog.cancelDelayedRefresh();
                        CDadosCarregados.primaryFormDialog.finish();
                    }
                }
            };
            this.pendingAction = r2;
            this.uiHandler.postDelayed(r2, 600000L);
            CDadosCarregados.lastHandle = Calendar.getInstance().getTimeInMillis();
        }
        autoSave = true;
        this.delayedTask = null;
        this.currentTab = 1;
        scheduleDelayedRefresh();
        if (this.hasX4 || this.editable || this.hasS14 || this.firstForm) {
            new ScriptCommands(new Handler(), this).startRefreshThread();
        }
        if (hasSelection) {
            // The immersive flags are reapplied on every global layout pass because the system can
            // clear them, for example after the keyboard or system bars appear.
            getWindow().getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        if (hasSelection) {
                            getWindow()
                                .getDecorView()
                                .setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
                        }
                    }
                });
        }
    }

}
