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
import android.view.WindowManager;
import android.Manifest;
import android.content.res.Configuration;
import android.webkit.MimeTypeMap;
import androidx.core.content.FileProvider;
import java.io.File;
import java.util.ArrayList;
import android.text.Editable;
import android.view.ViewGroup;
import android.content.pm.PackageManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.text.InputFilter;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;
import android.content.pm.PackageInfo;
import java.io.UnsupportedEncodingException;
import java.util.List;
import org.apache.http.HttpEntity;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.StringEntity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.media.RingtoneManager;
import android.os.Build;
import android.widget.BaseAdapter;
import android.widget.ListView;
import com.sysdevmobile.MSSTabletV50.KClientDlg;
import android.content.IntentFilter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.Gravity;
import android.graphics.Color;
import android.bluetooth.BluetoothAdapter;
import android.content.ClipData;
import android.content.pm.ActivityInfo;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.view.MotionEvent;
import android.view.Window;
import com.google.firebase.FirebaseApp;
import com.google.zxing.BarcodeFormat;
import android.content.pm.ResolveInfo;
import com.google.zxing.client.android.CaptureActivity;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.datamatrix.DataMatrixWriter;
import com.google.zxing.datamatrix.encoder.SymbolShapeHint;
import com.google.zxing.pdf417.PDF417Writer;
import com.google.zxing.qrcode.QRCodeWriter;
import java.util.EnumMap;
import java.util.Map;
import android.provider.MediaStore;
import androidx.recyclerview.widget.RecyclerView;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import java.io.FileInputStream;
import java.io.FileOutputStream;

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
    static final String rowSep = CDadosCarregados.recordSeparator;
    static final String cellSep = CDadosCarregados.valueSeparator;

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
                        if (CDadosCarregados.printerTypes[i] == 3 && CDadosCarregados.printerBtSockets[i] != null) {
                            // The device extra is read once, only when the first candidate socket
                            // is found; if no slot qualifies the intent extra is never touched.
                            if (bluetoothDevice == null) {
                                bluetoothDevice = (BluetoothDevice) intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");
                            }
                            // A null device extra or a failing close throws here and is swallowed,
                            // so that slot is skipped and the loop still visits the remaining
                            // slots.
                            try {
                                if (CDadosCarregados.printerBtSockets[i].getRemoteDevice().getAddress().equalsIgnoreCase(bluetoothDevice.getAddress())) {
                                    CDadosCarregados.printerBtSockets[i].close();
                                }
                            } catch (Exception unused) {
                            }
                        }
                        i++;
                    }
                } else {
                    if ("android.bluetooth.device.action.FOUND".equals(action)) {
                        if (CDadosCarregados.bluetoothHelper != null) {
                            BluetoothDevice bluetoothDevice2 = (BluetoothDevice) intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");
                            if (bluetoothDevice2 == null) {
                                return;
                            }
                            CDadosCarregados.bluetoothHelper.onDeviceFound(bluetoothDevice2);
                            return;
                        }
                        return;
                    }
                    if ("android.bluetooth.adapter.action.DISCOVERY_FINISHED".equals(action)) {
                        BluetoothHelper bluetoothHelper = CDadosCarregados.bluetoothHelper;
                        if (bluetoothHelper != null) {
                            bluetoothHelper.notifyDiscoveryFinished();
                            return;
                        }
                        return;
                    }
                    // Bond changes are reported only while the secondary handle holds a result
                    // holder; broadcasts arriving with no waiter are dropped.
                    if ("android.bluetooth.device.action.BOND_STATE_CHANGED".equals(action) && CDadosCarregados.secondaryBluetoothHelper != null && CDadosCarregados.secondaryBluetoothHelper.bondResult != null) {
                        // 12 = bonded, 11 = bonding; any other state counts as a failed bond
                        if (intent.getIntExtra("android.bluetooth.device.extra.BOND_STATE", 10) == 12) {
                            CDadosCarregados.secondaryBluetoothHelper.bondResult.set(1);
                        } else if (intent.getIntExtra("android.bluetooth.device.extra.BOND_STATE", 10) != 11) {
                            CDadosCarregados.secondaryBluetoothHelper.bondResult.set(-1);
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
                CMyFormDlg cMyFormDlg = CDadosCarregados.currentForm;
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
                                MyFcmListenerService.handleMessage(CMyFormDlg.this, CDadosCarregados.messagingHandle);
                            }
                            // The pending message is cleared whether or not handling was enabled,
                            // so one message is never delivered twice.
                            CDadosCarregados.messagingHandle = null;
                        }
                    });
                    return;
                }
                // A lost message is saved only when the setting reads exactly 1; a missing or
                // non-numeric setting is taken as whatever StringToInt returns.
                if (CUtil.StringToInt(CUtil.readSetting(new DbQuery(CDadosCarregados.mainDatabase), "PUSH_NOTIFICATION_SAVE_LOST_MESSAGES", null)) == 1) {
                    MyFcmListenerService.saveLostMessage(context, CDadosCarregados.messagingHandle);
                }
                if (CDadosCarregados.enabled) {
                    MyFcmListenerService.handleMessage(CMyFormDlg.this, CDadosCarregados.messagingHandle);
                }
                CDadosCarregados.messagingHandle = null;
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
        int l = CDadosCarregados.barcodeScanner.disconnect();
        if (l == 0) {
            CDadosCarregados.clearCodeEntry(getErrorState(scannerState));
        } else {
            CDadosCarregados.setCodeEntry(getErrorState(scannerState), l, CDadosCarregados.barcodeScanner.getLastError(), "1.1478", scannerState.offset);
        }
    }

    static void closeSocketPool(ScannerState scannerState) {
        int g = CDadosCarregados.socketPool.close();
        if (g == 0) {
            CDadosCarregados.clearCodeEntry(getErrorState(scannerState));
        } else {
            CDadosCarregados.setCodeEntry(getErrorState(scannerState), g, CDadosCarregados.socketPool.errorMessage, "1.2225", scannerState.offset);
        }
    }

    /**
     * The handle is cleared even when disconnect throws, so a failed disconnect still leaves the
     * state "not connected"; -912 means nothing to disconnect and -911 a thrown error.
     */
    static void disconnectDatabase(ScannerState scannerState) {
        AdlinkScanner databaseType = CDadosCarregados.portSettings;
        if (databaseType == null) {
            CDadosCarregados.setCodeEntry(getErrorState(scannerState), -912, "Not connected!", "1.1928", scannerState.offset);
            return;
        }
        try {
            databaseType.disconnect();
            CDadosCarregados.portSettings = null;
        } catch (Exception e) {
            CDadosCarregados.portSettings = null;
            CDadosCarregados.setCodeEntry(getErrorState(scannerState), -911, "Error disconnecting from scanner!\r\n" + e.getMessage(), "1.1929", scannerState.offset);
            return;
        }
        CDadosCarregados.clearCodeEntry(getErrorState(scannerState));
    }

    /**
     * A null sync task counts as already stopped and reports success; a failed stop keeps the task
     * so its lastError can be read.
     */
    static void stopSyncTask(ScannerState scannerState) {
        int e;
        if (CDadosCarregados.syncTask == null || (e = CDadosCarregados.syncTask.stop()) == 0) {
            CDadosCarregados.syncTask = null;
            CDadosCarregados.clearCodeEntry(getErrorState(scannerState));
        } else {
            CDadosCarregados.setCodeEntry(getErrorState(scannerState), e, CDadosCarregados.syncTask.message, "1.2173", scannerState.offset);
        }
    }

    /**
     * On failure the scanner is still cleared after its lastError is read; the order matters,
     * since clearing first would make the error lookup fail on null.
     */
    static void disconnectTcp(ScannerState scannerState) {
        if (CDadosCarregados.barcodeScanner3 == null) {
            CDadosCarregados.setCodeEntry(getErrorState(scannerState), -912, "Scanner not connected!", "1.2000", scannerState.offset);
            return;
        }
        int i = CDadosCarregados.barcodeScanner3.disconnect();
        if (i == 0) {
            CDadosCarregados.barcodeScanner3 = null;
            CDadosCarregados.clearCodeEntry(getErrorState(scannerState));
        } else {
            CDadosCarregados.setCodeEntry(getErrorState(scannerState), i, CDadosCarregados.barcodeScanner3.lastError, "1.2001", scannerState.offset);
            CDadosCarregados.barcodeScanner3 = null;
        }
    }

    /**
     * Unlike the TCP, Bluetooth and GSM helpers, a failed serial disconnect keeps the link, so the
     * script can retry it.
     */
    static void disconnectSerial(ScannerState scannerState) {
        if (CDadosCarregados.serialLink == null) {
            CDadosCarregados.setCodeEntry(getErrorState(scannerState), -912, "Scanner not connected!", "1.1406", scannerState.offset);
            return;
        }
        int j = CDadosCarregados.serialLink.disconnect();
        if (j == 0) {
            CDadosCarregados.serialLink = null;
            CDadosCarregados.clearCodeEntry(getErrorState(scannerState));
        } else {
            CDadosCarregados.setCodeEntry(getErrorState(scannerState), j, CDadosCarregados.serialLink.errorMessage, "1.1405", scannerState.offset);
        }
    }

    static void disconnectBluetooth(ScannerState scannerState) {
        if (CDadosCarregados.barcodeReader == null) {
            CDadosCarregados.setCodeEntry(getErrorState(scannerState), -912, "Scanner not connected!", "1.1406", scannerState.offset);
            return;
        }
        int m = CDadosCarregados.barcodeReader.disconnect();
        if (m == 0) {
            CDadosCarregados.barcodeReader = null;
            CDadosCarregados.clearCodeEntry(getErrorState(scannerState));
        } else {
            CDadosCarregados.setCodeEntry(getErrorState(scannerState), m, CDadosCarregados.barcodeReader.message, "1.1405", scannerState.offset);
            CDadosCarregados.barcodeReader = null;
        }
    }

    static void disconnectGsm(ScannerState scannerState) {
        if (CDadosCarregados.gsmLink == null) {
            CDadosCarregados.setCodeEntry(getErrorState(scannerState), -912, "Scanner not connected!", "1.1833", scannerState.offset);
            return;
        }
        int m = CDadosCarregados.gsmLink.disconnect();
        if (m == 0) {
            CDadosCarregados.gsmLink = null;
            CDadosCarregados.clearCodeEntry(getErrorState(scannerState));
        } else {
            CDadosCarregados.setCodeEntry(getErrorState(scannerState), m, CDadosCarregados.gsmLink.message, "1.1552", scannerState.offset);
            CDadosCarregados.gsmLink = null;
        }
    }

    /**
     * A successful disconnect also clears the screen state; a thrown error clears only the handle.
     */
    static void disconnectJasura(ScannerState scannerState) {
        com.StarMicronics.jasura.b_2 starPrinterHandle = CDadosCarregados.starPrinter;
        if (starPrinterHandle == null) {
            CDadosCarregados.setCodeEntry(getErrorState(scannerState), -912, "Not connected!", "1.1895", scannerState.offset);
            return;
        }
        try {
            starPrinterHandle.f();
            CDadosCarregados.starPrinter = null;
            CDadosCarregados.starScanState = null;
        } catch (Exception e) {
            CDadosCarregados.starPrinter = null;
            CDadosCarregados.setCodeEntry(getErrorState(scannerState), -911, "Error disconnecting from scanner!\r\n" + e.getMessage(), "1.1896", scannerState.offset);
            return;
        }
        CDadosCarregados.clearCodeEntry(getErrorState(scannerState));
    }

    // Returns the form that handles the given event, or null; "A_" events are searched up the parent chain.
    public static CMyFormDlg findFormByName(String str) {
        CMyFormDlg cMyFormDlg = CDadosCarregados.currentForm;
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
        this.parentForm = CDadosCarregados.currentForm;
        CDadosCarregados.currentForm = this;
        CDadosCarregados.isFormOpen = true;
        computeLayout();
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
                    if (CDadosCarregados.currentForm != null) {
                        CUtil.showMessage("The demo time has expired and the project was closed!", CDadosCarregados.m_androidMainActivity);
                        Intent intent = new Intent();
                        // The form finishes with result code 5 and a result count of 0.
                        intent.putExtra("RESULT_COUNT", 0);
                        CDadosCarregados.currentForm.setResult(5, intent);
                        CDadosCarregados.currentForm.finishing = true;
                        CDadosCarregados.currentForm.cancelDelayedRefresh();
                        CDadosCarregados.currentForm.finish();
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
	boolean layoutChanged;
	int boxCount;
	boolean refreshPending;
	boolean queryFieldsReady;
	boolean resumed;
	boolean started;

	// Finishes the action that was left pending and resets it
	static void runPendingAction(ScannerState paramScannerState) {
		// Each pending action code runs its completion and then clears printCount, so the action
		// never runs twice; an unknown code also clears it and reports -912.
		switch ( CDadosCarregados.scannerMode ) {
		case 1:
			disconnectBluetooth( paramScannerState );
			CDadosCarregados.scannerMode = 0;
			return;
		case 2:
			reportExternalDeviceResult( paramScannerState );
			CDadosCarregados.scannerMode = 0;
			return;
		case 4:
			disconnectGsm( paramScannerState );
			CDadosCarregados.scannerMode = 0;
			return;
		case 6:
			disconnectForms( paramScannerState );
			CDadosCarregados.scannerMode = 0;
			return;
		case 7:
			disconnectSerial( paramScannerState );
			CDadosCarregados.scannerMode = 0;
			return;
		case 8:
			disconnectJasura( paramScannerState );
			CDadosCarregados.scannerMode = 0;
			return;
		case 10:
			reportScreenLayoutResult( paramScannerState );
			CDadosCarregados.scannerMode = 0;
			return;
		case 11:
			disconnectDatabase( paramScannerState );
			CDadosCarregados.scannerMode = 0;
			return;
		case 12:
			disconnectTcp( paramScannerState );
			CDadosCarregados.scannerMode = 0;
			return;
		case 14:
			stopSyncTask( paramScannerState );
			CDadosCarregados.scannerMode = 0;
			return;
		case 15:
			reportAuxiliaryDeviceResult( paramScannerState );
			CDadosCarregados.scannerMode = 0;
			return;
		case 16:
			closeSocketPool( paramScannerState );
			CDadosCarregados.scannerMode = 0;
			return;
		default:
			CDadosCarregados.scannerMode = 0;
			CDadosCarregados.setCodeEntry( getErrorState(paramScannerState),
				-912, "Not connected!", "1.1453", paramScannerState.offset );
			return;
		}
	}

	static void reportExternalDeviceResult(ScannerState paramScannerState) {
		int errorCode = CDadosCarregados.deviceRegistry.finishOperation();
		if ( errorCode != 0) {
			CDadosCarregados.setCodeEntry( getErrorState(paramScannerState),
				errorCode, CDadosCarregados.deviceRegistry.errorMessage, "1.1424", paramScannerState.offset );
		} else {
			CDadosCarregados.clearCodeEntry( getErrorState(paramScannerState));
		}
	}

	static void reportAuxiliaryDeviceResult(ScannerState paramScannerState) {
		int errorCode = CDadosCarregados.printerControl.close();
		if ( errorCode != 0) {
			CDadosCarregados.setCodeEntry( getErrorState(paramScannerState),
				errorCode, CDadosCarregados.printerControl.errorMessage, "1.2190", paramScannerState.offset );
		} else {
			CDadosCarregados.clearCodeEntry( getErrorState(paramScannerState));
		}
	}

	/**
	 * The result is null when the scanner state has no variables, and reporting then receives no
	 * error target.
	 */
	static CodeEntry getErrorState(ScannerState paramScannerState) {
		TempVars vars = paramScannerState.vars;
		return vars == null ? null : vars.errorState;
	}

	static void reportScreenLayoutResult(ScannerState paramScannerState) {
		int errorCode = CDadosCarregados.screenLayout.finishOperation();
		if ( errorCode != 0) {
			CDadosCarregados.setCodeEntry( getErrorState(paramScannerState),
				errorCode, CDadosCarregados.screenLayout.errorMessage, "1.1910", paramScannerState.offset );
		} else {
			CDadosCarregados.clearCodeEntry( getErrorState(paramScannerState));
		}
	}

	static int getCallerId( ScannerState _params ) {
		return _params.offset;
	}

	/**
	 * When b2 is set, the change goes to the window itself instead of the view; property types 7
	 * to 10 are x, y, width and height.
	 */
	void applyViewLayout(View view, int propertyType, int paramInt3, boolean b2, int paramInt5) {

		if ( view == null ){
			return;
		}

		if	(b2) {
			int i1, l1, i2;
			View darkTheme = getWindow().getDecorView();
			WindowManager.LayoutParams darkThemeLayout = (WindowManager.LayoutParams)
					darkTheme.getLayoutParams();
			// The decor padding is cleared only when a custom theme is set and the form is not
			// busy.
			if ( busy || !hasCustomTheme) {
			} else {
				darkTheme.setPadding( 0, 0, 0, 0 );
			}
			if ( propertyType == 7) {
				i1 = convertUnits( paramInt3, 1 );
				darkThemeLayout.x = i1;
				// Both slots get the same x, so a later axis switch keeps the window position.
				colors[1] = i1;
				colors[0] = i1;
				getWindowManager().updateViewLayout( darkTheme, darkThemeLayout );
				return;
			} else if ( propertyType == 8) {
				l1 = convertUnits( paramInt3, 2 );
				darkThemeLayout.y = l1;
				heights[1] = l1;
				heights[0] = l1;
				getWindowManager().updateViewLayout( darkTheme, darkThemeLayout );
				return;
			} else if ( propertyType == 9) {
				i1 = convertUnits( paramInt3, 1 );
				darkThemeLayout.width = i1;
				// Only the slot of the current axis is written; while busy, the new width also
				// becomes the height of the other axis slot, so a later orientation swap keeps the
				// window shape.
				widths[ axisIndex ] = i1;
				i2 = axisIndex == 0 ? 1 : 0;
				if	(busy) {
					heights2[ i2 ] = widths[ axisIndex ];
				} else {
					controls.layout.getLayoutParams().width = widths[ axisIndex ];
				}
				// The scale factors are the ratio of slot 1 to slot 0; for example, widths 480 and
				// 960 give scaleX 2.0. A zero in slot 0 gives infinity or NaN.
				scaleX = ((double)widths[1]) / ((double)widths[0]);
				scaleY = ((double)heights2[1]) / ((double)heights2[0]);
				getWindowManager().updateViewLayout( darkTheme, darkThemeLayout );
				applyLayout();
				return;
			} else if ( propertyType == 10) {
				l1 = convertUnits( paramInt3, 2 );
				darkThemeLayout.height = l1;
				heights2[ axisIndex ] = l1;
				i2 = axisIndex == 0 ? 1 : 0;
				if	( busy) {
					widths[ i2 ] = heights2[ axisIndex ];
				} else {
					controls.layout.getLayoutParams().height = heights2[ axisIndex ];
				}
				scaleX = ((double)widths[1]) / ((double)widths[0]);
				scaleY = ((double)heights2[1]) / ((double)heights2[0]);
				getWindowManager().updateViewLayout( darkTheme, darkThemeLayout );
				applyLayout();
				return;
			} else {
				return;
			}
		}

		// A view that is not in a window must carry AbsoluteLayout parameters, or the cast fails.
		AbsoluteLayout.LayoutParams layoutParams = (AbsoluteLayout.LayoutParams)
				view.getLayoutParams();
		if ( propertyType == 7) {
			layoutParams.x = convertUnits( paramInt3, 1 );
		} else if ( propertyType == 8) {
			layoutParams.y = convertUnits( paramInt3, 2 );
		} else if ( propertyType == 9) {
			layoutParams.width = convertUnits( paramInt3, 1 );
		} else if ( propertyType == 10) {
			layoutParams.height = convertUnits( paramInt3, 2 );
		}
		view.setLayoutParams( layoutParams );

	}

	void updateControl(ScannerState paramScannerState) {
		CMyToken tokens = new CMyToken(
			getTokenString(paramScannerState), tokenSeparator );
		// Control text is expected as CTRL(n); coordinates and size are converted to screen units
		// before the update is posted to the UI thread.
		String controlId = CUtil.extractBetween( "CTRL(", tokens.GetNextToken(), ")" );
		int x = convertUnits( CUtil.StringToInt( CalculaExpressaoNum(
			tokens.GetNextToken(), getVars(paramScannerState) ) ), 1 );
		int y = convertUnits( CUtil.StringToInt( CalculaExpressaoNum(
			tokens.GetNextToken(), getVars(paramScannerState) ) ), 2 );
		int width = convertUnits( CUtil.StringToInt( CalculaExpressaoNum(
			tokens.GetNextToken(), getVars(paramScannerState) ) ), 1 );
		int height = convertUnits( CUtil.StringToInt( CalculaExpressaoNum(
			tokens.GetNextToken(), getVars(paramScannerState) ) ), 2 );
		String text = CalculaExpressaoStr( tokens.GetNextToken(), getVars(paramScannerState) );
		int id = CUtil.StringToInt( controlId );
		FormControl control = controls.findControl( id );
		if ( control != null ) {
			// The control is changed only on the UI thread; an unknown id does nothing and reports
			// nothing.
			CUtil.runOnUiThread( true, uiHandler, new UiAction() {
				@Override
				public void run() {
					control.update( text, x, y, width, height );
				}
			});
		}
	}

	void openScreenLayout(ScannerState paramScannerState) {
		CMyToken tokens = new CMyToken(
			getTokenString(paramScannerState), tokenSeparator );
		CDadosCarregados.screenLayout.deviceName = tokens.GetNextToken();
		CDadosCarregados.screenLayout.deviceSettings = tokens.GetNextToken();
		int errorCode = CDadosCarregados.screenLayout.open( true );
		if ( errorCode != 0) {
			CDadosCarregados.setCodeEntry( getErrorState(paramScannerState),
				errorCode, CDadosCarregados.screenLayout.errorMessage, "1.1912", paramScannerState.offset );
			return;
		}
		CDadosCarregados.clearCodeEntry( getErrorState(paramScannerState));
	}

	void refreshTable(ScannerState paramScannerState) {
		String tableName = CUtil.extractBetween( "TBL(", getTokenString(paramScannerState), ")" );
		int i = 0;
		// Table names are compared ignoring case and only the first match is refreshed; when no
		// table matches, the call still reports success.
		while ( i < tableCount ) {
			if ( !tables[i].tableName.equalsIgnoreCase( tableName ) ) {
				i++;
				continue;
			}
			int currentRow = tables[i].recordSet.count;
			// The current row is saved before the query resets it to -1, so the cursor can be put
			// back afterwards.
			if ( !queryTable( i, paramScannerState ) ) {
				return;
			}
			// Go back to the row that was current before the query, or to the first one
			if ( !CUtil.setPosition( tables[i].recordSet, currentRow ) ) {
				CUtil.rewind( tables[i].recordSet );
			}
			break;
		}
		CDadosCarregados.clearCodeEntry( getErrorState(paramScannerState));
	}

	boolean saveDrawing(ScannerState paramScannerState) {
		CMyToken tokens = new CMyToken(
			getTokenString(paramScannerState), tokenSeparator );
		String controlId = CUtil.extractBetween( "CTRL(", tokens.GetNextToken(), ")" );
		String fileName = CalculaExpressaoStr( tokens.GetNextToken(), getVars(paramScannerState) );
		int format = CUtil.StringToInt( CalculaExpressaoNum(
			tokens.GetNextToken(), getVars(paramScannerState) ) );
		// Without a valid format the file extension decides it
		if ( format != 1 && format != 2 && format != 3 && format != 4 && format != 5 ) {
			if ( !CUtil.rightText( fileName, 3 ).equalsIgnoreCase("JPG")
					&& !CUtil.rightText( fileName, 4 ).equalsIgnoreCase("JPEG") ) {
				if ( CUtil.rightText( fileName, 3 ).equalsIgnoreCase("GIF") ) {
					format = 3;
				} else if ( CUtil.rightText( fileName, 3 ).equalsIgnoreCase("PCX") ) {
					format = 4;
				} else if ( CUtil.rightText( fileName, 3 ).equalsIgnoreCase("PNG") ) {
					format = 5;
				} else {
					format = 1;
				}
			} else {
				format = 2;
			}
		}
		int id = CUtil.StringToInt( controlId );
		for ( int i = 0; i < controls.type12Count; i++ ) {
			if ( controls.type12Controls[i].type == id ) {
				CodeEntry error = new CodeEntry();
				if ( !saveFileNamed( fileName, format, controls.type12Controls[i], error ) ) {
					CDadosCarregados.setCodeEntry( getErrorState(paramScannerState),
						error.index, error.name, "1.2024;" + error.value, paramScannerState.offset );
					return false;
				}
				CDadosCarregados.clearCodeEntry( getErrorState(paramScannerState));
				return true;
			}
		}
		// This is reached only when no draw control has the given id.
		CDadosCarregados.setCodeEntry( getErrorState(paramScannerState),
			-310, "Error saving draw!\r\nControl not found", "1.2029", paramScannerState.offset );
		return false;
	}

	boolean queryTable(int index, ScannerState paramScannerState) {
		String baseQuery = tables[index].selectQuery;
		String query;
		if ( tables[index].queryVersion.equals("2.4") ) {
			StringHolder queryHolder = new StringHolder( baseQuery );
			tables[index].whereClause = helper.buildClause( tables[index].whereExpression, queryHolder,
				tables[index].quoteStrings, tables[index].useVars, tables[index].clauseMode,
				getVars(paramScannerState) );
			tables[index].orderClause = helper.buildClause( tables[index].orderExpression, queryHolder,
				tables[index].quoteStrings, tables[index].useVars, tables[index].clauseMode,
				getVars(paramScannerState) );
			query = queryHolder.value;
			// A condition must stand between "Where" and an ORDER BY / GROUP BY clause
			String where = CUtil.trimBoth( tables[index].whereClause );
			if ( CUtil.leftText( where, 8 ).equalsIgnoreCase("ORDER BY") ) {
				tables[index].whereClause = " 1=1 " + tables[index].whereClause;
			} else if ( CUtil.leftText( where, 8 ).equalsIgnoreCase("GROUP BY") ) {
				tables[index].whereClause = " 1=1 " + tables[index].whereClause;
			} else if ( CUtil.leftText( where, 9 ).equalsIgnoreCase("ORDER  BY") ) {
				tables[index].whereClause = " 1=1 " + tables[index].whereClause;
			} else if ( CUtil.leftText( where, 9 ).equalsIgnoreCase("GROUP  BY") ) {
				tables[index].whereClause = " 1=1 " + tables[index].whereClause;
			}
		} else {
			StringHolder queryHolder = new StringHolder( baseQuery );
			tables[index].whereClause = helper.evaluateString( tables[index].whereExpression, null, 1, 1,
				queryHolder, tables[index].quoteStrings, tables[index].useVars, "", null, 0, null, 0 );
			tables[index].orderClause = CalculaExpressaoStr( tables[index].orderExpression, null );
			query = queryHolder.value;
		}
		if ( !tables[index].whereClause.equals("") ) {
			query = query + " Where " + tables[index].whereClause;
		}
		if ( !tables[index].orderClause.equals("") ) {
			query = query + " Order By " + tables[index].orderClause;
		}
		if ( !tables[index].isRemote ) {
			if ( tables[index].connectionType == CDadosCarregados.DatabaseType.SQLITE
					&& !CDadosCarregados.isDatabaseAttached( tables[index].databaseName ) ) {
				String error = CDadosCarregados.attachDatabase( tables[index].databaseName,
					tables[index].databaseFile, tables[index].password );
				if ( !error.equals("") ) {
					CDadosCarregados.setCodeEntry( getErrorState(paramScannerState), -101,
						"Error executing query on table! Unable to connect to SQLite database!\r\n" + error,
						"1.1177", getCallerId(paramScannerState) );
					return false;
				}
			}
			// Any previous local result is closed and dropped before the new query runs, so a
			// failed query leaves the table closed with no data rather than holding stale rows.
			if ( tables[index].recordSet.payload != null ) {
				((DbQuery) tables[index].recordSet.payload).close();
				tables[index].recordSet.payload = null;
			}
			tables[index].isOpen = false;
			DbQuery sqliteQuery = new DbQuery( CDadosCarregados.mainDatabase );
			if ( !sqliteQuery.execute( query ) ) {
				CDadosCarregados.setCodeEntry( getErrorState(paramScannerState), -103,
					"Error executing query on table!\r\n" + sqliteQuery.error + "\r\n" + query,
					"1.1178", getCallerId(paramScannerState) );
				sqliteQuery.close();
				return false;
			}
			getVars(paramScannerState).recordCount.value = sqliteQuery.getRowCount();
			tables[index].recordSet.active = tables[index].isRemote;
			// Data is kept only when rows came back, so an empty result leaves recordSet.data null
			// while rowCount and columnCount are still set.
			if ( sqliteQuery.getRowCount() > 0 ) {
				tables[index].recordSet.payload = sqliteQuery;
			}
			tables[index].recordSet.rowIndex = sqliteQuery.getRowCount();
			tables[index].recordSet.columnIndex = sqliteQuery.getColumnCount();
			// Row -1 means no current row after a fresh query; callers must seek before reading.
			tables[index].recordSet.count = -1;
			tables[index].isOpen = true;
			return true;
		}
		// The remote path drops the old data without closing it and ends with the table closed
		// until the query succeeds.
		if ( tables[index].recordSet.payload != null ) {
			tables[index].recordSet.payload = null;
		}
		tables[index].isOpen = false;
		StringHolder errorHolder = new StringHolder("");
		IntHolder connectionHolder = new IntHolder(0);
		StringHolder connectErrorHolder = new StringHolder("");
		RemoteDbClient remoteDb = CDadosCarregados.remoteDb;
		int port = CUtil.StringToInt( tables[index].port );
		String host = tables[index].serverName;
		int connectTimeout = CUtil.StringToInt( tables[index].timeout );
		int readTimeout = CUtil.StringToInt( tables[index].readTimeout );
		int retries = CUtil.StringToInt( tables[index].retries );
		String login = tables[index].password;
		boolean encrypted = tables[index].encrypted;
		int terminalCode = CUtil.StringToInt( CDadosCarregados.terminalCode );
		String userCode = CDadosCarregados.userCode;
		TableCursor table = tables[index];
		// One connection is opened for each query and closed on every exit after it connects,
		// whether the query succeeds or fails.
		int connectResult = remoteDb.connect( connectionHolder, port, host, connectTimeout, readTimeout,
			retries, login, encrypted, "", terminalCode, userCode, table.connectionType, table.serverName,
			table.databaseName, table.userName, table.password, table.dbPort, table.dbCharset, table.dbInstance,
			table.driverName, table.dbOptions, table.dbSchema, connectErrorHolder, CDadosCarregados.remoteOptions );
		int connection = connectionHolder.value;
		if ( connectResult != 0 ) {
			CDadosCarregados.setCodeEntry( getErrorState(paramScannerState), -201,
				"Error executing query on table! Unable to connect to remote database!\r\n" + connectErrorHolder.value,
				"1.1179", getCallerId(paramScannerState) );
			return false;
		}
		int executeResult = CDadosCarregados.remoteDb.execute( connection, query );
		// A negative execute result and a positive one are reported with different codes, -201 and
		// -202, each with the server message and the query text appended.
		if ( executeResult < 0 ) {
			CDadosCarregados.remoteDb.getLastError( connection, errorHolder );
			CDadosCarregados.remoteDb.close( connection );
			CDadosCarregados.setCodeEntry( getErrorState(paramScannerState), -201,
				"Error connecting to remote database!\r\n" + errorHolder.value + "\r\n" + query,
				"1.1587", getCallerId(paramScannerState) );
			return false;
		}
		if ( executeResult > 0 ) {
			CDadosCarregados.remoteDb.getLastError( connection, errorHolder );
			CDadosCarregados.remoteDb.close( connection );
			CDadosCarregados.setCodeEntry( getErrorState(paramScannerState), -202,
				"Error executing query on table! Error executing an SQL query in a remote database!\r\n"
				+ errorHolder.value + "\r\n" + query, "1.1180", getCallerId(paramScannerState) );
			return false;
		}
		getVars(paramScannerState).recordCount.value = CDadosCarregados.remoteDb.getRowCount( connection );
		tables[index].recordSet.active = tables[index].isRemote;
		if ( CDadosCarregados.remoteDb.getRowCount( connection ) > 0 ) {
			tables[index].recordSet.payload = CDadosCarregados.remoteDb.getResult( connection );
		}
		tables[index].recordSet.rowIndex = CDadosCarregados.remoteDb.getRowCount( connection );
		tables[index].recordSet.columnIndex = CDadosCarregados.remoteDb.getColumnCount( connection );
		tables[index].recordSet.count = -1;
		tables[index].isOpen = true;
		CDadosCarregados.remoteDb.close( connection );
		return true;
	}

	void readNumericList(ScannerState paramScannerState) {
		CMyToken tokens = new CMyToken(
			getTokenString(paramScannerState), tokenSeparator );
		String valuesTarget = tokens.GetNextToken();
		String countTarget = tokens.GetNextToken();
		String separator = CUtil.unescapeTags( CalculaExpressaoStr(
			tokens.GetNextToken(), getVars(paramScannerState) ) );
		String values = "";
		// An empty separator defaults to a carriage return.
		if ( separator.equals("") ) {
			separator = "\r";
		}
		IntArrayHolder list = new IntArrayHolder( null );
		IntHolder length = new IntHolder(0);
		int errorCode = CDadosCarregados.screenLayout.readList( list, length );
		if ( errorCode != 0) {
			CDadosCarregados.setCodeEntry( getErrorState(paramScannerState),
				errorCode, CDadosCarregados.screenLayout.errorMessage, "1.1916", paramScannerState.offset );
			return;
		}
		// Zero entries are skipped
		int count = 0;
		for ( int i = 0; i < length.value; i++ ) {
			if ( list.values[i] != 0 ) {
				if ( count > 0 ) {
					values = values + separator;
				}
				values = values + CUtil.intToText( list.values[i] );
				count++;
			}
		}
		SetTarget( valuesTarget, values, true, true, getVars(paramScannerState) );
		SetTarget( countTarget, CUtil.intToText( count ), true, false, getVars(paramScannerState) );
		CDadosCarregados.clearCodeEntry( getErrorState(paramScannerState));
	}

	/**
	 * The value is truncated toward zero after scaling; for example, 10 at a scale of 1.55 gives
	 * 15.
	 */
	int scaleWidth(int value) {
		return (int) ( (double) value * scaleX );
	}

	String getCommandText(ScannerState paramScannerState) {
		// Without variables the form's current text is returned instead of the sub-project prefix.
		if ( paramScannerState.vars == null) return currentText;
		return paramScannerState.vars.subProjectPrefix;
	}

	void requestStoragePermission() {
		try {
			String[] requestedPermissions = getPackageManager().getPackageInfo(
				getPackageName(), PackageManager.GET_PERMISSIONS ).requestedPermissions;
			boolean canWrite = false;
			boolean canRead = false;
			for ( int i = 0; i < requestedPermissions.length; i++ ) {
				String permission = requestedPermissions[i];
				// A match at position 0 is not counted, because indexOf must be greater than 0;
				// the full "android.permission." names always pass this test.
				if ( permission.toUpperCase().indexOf("WRITE_EXTERNAL_STORAGE") > 0 ) {
					canWrite = true;
				}
				if ( permission.toUpperCase().indexOf("READ_EXTERNAL_STORAGE") > 0 ) {
					canRead = true;
				}
			}
			// Only one permission is requested, and write takes precedence over read. Any failure
			// while reading the package info is ignored.
			if ( canWrite ) {
				ensurePermission("android.permission.WRITE_EXTERNAL_STORAGE");
			} else if ( canRead ) {
				ensurePermission("android.permission.READ_EXTERNAL_STORAGE");
			}
		} catch ( Exception exc ) {}
	}

	void postApplyLayout(ScannerState paramScannerState) {
		CUtil.runOnUiThread( true, uiHandler, new UiAction() {
			@Override
			public void run() {
				CMyFormDlg.this.applyLayout();
			}
		});
		// The pending flag is cleared at once, before the posted layout has actually run.
		refreshPending = false;
	}

	void writeNumericList(ScannerState paramScannerState) {
		CMyToken tokens = new CMyToken(
			getTokenString(paramScannerState), tokenSeparator );
		// The first token is read only to skip it.
		tokens.GetNextToken();
		String text = CalculaExpressaoStr(
				tokens.GetNextToken(), getVars(paramScannerState) );
		// The array holds one slot per carriage return plus one, so the number of lines can never
		// exceed it; empty lines are skipped and not counted.
		int capacity = CUtil.countChar( text, '\r') + 1;
		int intArray[] = new int[capacity];
		CMyToken lineTokens = new CMyToken( text, "\r" );
		int count = 0;
		while ( lineTokens.HasTokens() && count < capacity ) {
			String line = lineTokens.GetNextToken();
			if ( !line.equals("") ) {
				intArray[count] = CUtil.StringToInt( line );
				count++;
			}
		}
		int errorCode = CDadosCarregados.screenLayout.writeList( intArray, count );
		if ( errorCode != 0) {
			CDadosCarregados.setCodeEntry( getErrorState(paramScannerState),
				errorCode, CDadosCarregados.screenLayout.errorMessage, "1.1915", paramScannerState.offset );
			return;
		}
		CDadosCarregados.clearCodeEntry( getErrorState(paramScannerState));
	}

	int scaleHeight(int value) {
		return (int) ( (double) value * scaleY );
	}

	String CalculaExpressaoNum(String expression, TempVars vars) {
		return helper.evaluateNumeric( expression, vars, 1, 2, null, 0, null, 0 );
	}

	String CalculaExpressaoStr(String expression, TempVars vars) {
		return helper.evaluateString( expression, vars, 1, 1, null, true, false, "", null, 0, null, 0 );
	}

	void scanBarcode(ScannerState paramScannerState) {
		int timeoutMs;

		// A missing link is reported as -912 before any tokens are read.
		if	(CDadosCarregados.gsmLink == null ) {
			CDadosCarregados.setCodeEntry( getErrorState(paramScannerState),
				-912, "Scanner not connected!", "1.1297", paramScannerState.offset );
			return;
		}
		CMyToken tokens = new CMyToken(
				getTokenString(paramScannerState), tokenSeparator );
		String errorState = tokens.GetNextToken();
		String errorParams = tokens.GetNextToken();
		timeoutMs = CUtil.StringToInt( CalculaExpressaoNum(
			tokens.GetNextToken(), getVars(paramScannerState) ));
		// A timeout of zero, including one from an empty or non-numeric expression, becomes 5000.
		if ( timeoutMs == 0 ) {
			// take default
			timeoutMs = 5000;
		}
		boolean isAscii = true;
		String isAsciiStr = tokens.GetNextToken();
		// An empty fourth token keeps ASCII mode; otherwise only a value of 1 turns it on.
		if (isAsciiStr.length() > 0 ) {
			isAscii = CUtil.StringToInt( CalculaExpressaoNum(
					isAsciiStr, getVars(paramScannerState) ) ) == 1;
		}
		StringHolder errorMsg = new StringHolder("");
		IntHolder readCount = new IntHolder(0);
		int errorCode = CDadosCarregados.gsmLink.readBarcode(
				timeoutMs, isAscii, errorMsg,
				readCount, uiHandler );
		if ( errorCode == 0){
			SetTarget( errorState, errorMsg.value, true, true, getVars(paramScannerState) );
			SetTarget( errorParams, CUtil.intToText( readCount.value ),
				true, false, getVars(paramScannerState) );
			CDadosCarregados.clearCodeEntry( getErrorState(paramScannerState));
		} else {
			CDadosCarregados.setCodeEntry( getErrorState(paramScannerState),
				errorCode, CDadosCarregados.gsmLink.message, "1.1300", paramScannerState.offset );
		}
		return;
	}

	// Position of the named control among the top-level controls of a group, or -1
	int findGroupIndex(String groupName, String controlName) {
		int count = controls.controlCount;
		FormControl[] controlDefs = controls.controls;
		int index = 0;
		for ( int i = 0; i < count; i++ ) {
			// Only controls with a nonempty, matching group name and no parent are counted; the
			// index is the position among those controls alone.
			if ( !controlDefs[i].typeName.equals("") && controlDefs[i].typeName.equalsIgnoreCase( groupName )
					&& controlDefs[i].labelText.equals("") ) {
				if ( controlDefs[i].formula.equalsIgnoreCase( controlName ) ) {
					return index;
				}
				index++;
			}
		}
		return -1;
	}
	Runnable pendingRunnable;
	int pendingItems;

	void callPhone(ScannerState params2) {
		CMyToken params = new CMyToken(getTokenString(params2), tokenSeparator);
		final String number = CalculaExpressaoStr(params.GetNextToken(), getVars(params2));
		String displayName = CalculaExpressaoStr(params.GetNextToken(), getVars(params2));
		final int dialMode = CUtil.StringToInt(CalculaExpressaoNum(params.GetNextToken(), getVars(params2)));
		final int waitFlag = CUtil.StringToInt(CalculaExpressaoNum(params.GetNextToken(), getVars(params2))); // 1 = wait

		// Without CALL_PHONE the command fails with status -20 and nothing is started, even for
		// dial mode 1.
		if (!ensurePermission(Manifest.permission.CALL_PHONE)) {
			CDadosCarregados.setCodeEntry(getErrorState(params2), -20, "User did not give permission to make phone call!", "1.2258", params2.offset);
			return;
		}

		// This flag is cleared before posting the call. When waiting (waitFlag 1), the loop at the
		// end only stops once it is set true again, either by the failure branch below or by
		// whatever handles result request 12.
		CDadosCarregados.isListening = false;
		CUtil.runOnUiThread(true, uiHandler, new UiAction() {
			@Override
			public void run() {
				try {
					Intent intent = null;
					// Mode 1 only opens the dialer with the number filled in. Any other value
					// places the call directly.
					if (dialMode == 1)
						intent = new Intent(Intent.ACTION_DIAL);
					else
						intent = new Intent(Intent.ACTION_CALL);

					intent.setData(Uri.parse("tel:" + number));

					if (waitFlag == 1)
						startActivityForResult(intent, 12);
					else
						startActivity(intent);
				}
				catch (Exception ex) {
					CDadosCarregados.setCodeEntry(getErrorState(params2), -1, "Error starting activity for intent!\r\n" +
						ex.getMessage(), "1.547", params2.offset);
					CDadosCarregados.isListening = true;
					return;
				}

				CDadosCarregados.clearCodeEntry(getErrorState(params2));
			}
		});

		// With waitFlag 1 the calling thread sleeps in 250 ms steps until the call activity's
		// result re-enables listening. Other values return at once.
		if (waitFlag == 1) {
			while (!CDadosCarregados.isListening)
				CUtil.sleepMillis(250);
		}
	} // end callPhone

	void showMessageDialog(final String title, final String message, final String title6, final String message6) {
		CUtil.runOnUiThread(true, uiHandler, new UiAction() {
			@Override
			public void run() {
				int ix;
				String[] titles = new String[2]; String[] messages = new String[2];
				boolean[] type6 = new boolean[] { true, false };
				titles[0] = title; messages[0] = message;
				titles[1] = title6; messages[1] = message6;

				boolean printedFooter = false;
				int count = controls.type2Count; EditControl[] ctls = controls.type2Controls;

				// Only the control that has the focus is considered
				for (ix=0;ix<count;ix++) {
					if (!ctls[ix].editor.hasFocus()) continue;

					if (ctls[ix].s6Enabled) {
						ScriptCommands commands = new ScriptCommands(uiHandler, CMyFormDlg.this);
						commands.running = false;
						commands.sendFormRequest(formId,
							ctls[ix].type, "S_(6)", titles, messages, type6, null);
						printedFooter = true;
					}
					break;
				}

				// With no dialog shown for a focused control, deviceType picks a form-level dialog
				// (control type -2). Otherwise message and message6 go straight to the targets
				// title and title6.
				if (!printedFooter) {
					if (deviceType) {
						ScriptCommands commands = new ScriptCommands(uiHandler, CMyFormDlg.this);
						commands.running = false;
						commands.sendFormRequest(formId, -2,
							"S_(6)", titles, messages, type6, null);
					}
					else {
						SetTarget(title, message, true, true, null);
						SetTarget(title6, message6, true, false, null);
					}
				}
			}
		});
	}

	/**
	 * The GSM link is created on first use and kept in shared state. Later calls reconnect the
	 * same instance.
	 */
	void connectScanner(ScannerState params2) {
		if (CDadosCarregados.gsmLink == null)
			CDadosCarregados.gsmLink = new GsmLink();

		int err = CDadosCarregados.gsmLink.connect(CDadosCarregados.previousForm);
		if (err != 0)
			CDadosCarregados.setCodeEntry(getErrorState(params2), err, CDadosCarregados.gsmLink.message, "1.1277", params2.offset);
		else
			CDadosCarregados.clearCodeEntry(getErrorState(params2));
	} // connectScanner

	/**
	 * The file is copied into the cache subfolder KSHAREK and a FileProvider URI for the copy is
	 * returned. The authority is the package name plus ".fileprovider", so the manifest provider
	 * must declare it and cover that folder. An existing copy with the same name is the one
	 * exposed.
	 */
	Uri getShareUri(String path) throws Exception {
		File file = new File(path);
		File sharedDir = new File(CUtil.withTrailingSeparator(this.getCacheDir().getAbsolutePath(), false) + "KSHAREK");
		// The mkdir result is ignored. If the folder is missing or cannot be made, the copy below
		// fails and throws.
		sharedDir.mkdir();

		// Copia a ese directorio
		StringHolder error = new StringHolder("");
		if (!CUtil.copyFileWithContext(path,
			 CUtil.withTrailingSeparator(sharedDir.getAbsolutePath(), false) + file.getName(), false, error, CMyFormDlg.this)) {
			throw new Exception("Error copying file to internal share folder!\r\n" + error.value);
		}

		File copy = new File(CUtil.withTrailingSeparator(sharedDir.getAbsolutePath(), false) + file.getName());
		return FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", copy);
	} // getShareUri

	/**
	 * Fails with -912 when no bluetooth link exists. Tokens are: data target, type target, index,
	 * and pause (1 = true). Both targets are written only when readData returns 0.
	 */
	void readScannerData(ScannerState params2) {
		if (CDadosCarregados.barcodeReader == null) {
			CDadosCarregados.setCodeEntry(getErrorState(params2), -912, "Scanner not connected!", "1.1963", params2.offset);
			return;
		}

		CMyToken params = new CMyToken(getTokenString(params2), tokenSeparator);
		String dataTarget = params.GetNextToken();
		String typeTarget = params.GetNextToken();
		int index = CUtil.StringToInt(CalculaExpressaoNum(params.GetNextToken(), getVars(params2)));
		boolean pause = CUtil.StringToInt(CalculaExpressaoNum(params.GetNextToken(), getVars(params2))) == 1;

		StringHolder data = new StringHolder("");
		IntHolder type = new IntHolder(0);

		int e = CDadosCarregados.barcodeReader.readData(index, pause, data, type);
		if (e != 0) {
			CDadosCarregados.setCodeEntry(getErrorState(params2), e, CDadosCarregados.barcodeReader.message, "1.1409", params2.offset);
			return;
		}

		SetTarget(dataTarget, data.value, true, true, getVars(params2));
		SetTarget(typeTarget, CUtil.intToText(type.value), true, false, getVars(params2));
		CDadosCarregados.clearCodeEntry(getErrorState(params2));
	} // readScannerData

	void startIntentActivity(ScannerState params2) {
		CMyToken params = new CMyToken(getTokenString(params2), tokenSeparator);
		// The first four tokens are skipped so later tokens keep their positions. The action is
		// the fifth.
		params.GetNextToken(); // no usado
		params.GetNextToken(); // no usado
		params.GetNextToken(); // no usado
		params.GetNextToken(); // no usado

		String action = CalculaExpressaoStr(params.GetNextToken(), getVars(params2));
		Intent intent = new Intent(action);

		// Set Data and Type
		String uri = CalculaExpressaoStr(params.GetNextToken(), getVars(params2));
		String type = CalculaExpressaoStr(params.GetNextToken(), getVars(params2));
		if (uri.length() > 0) {
			File file = new File(CUtil.normalizePath(uri));
			Uri dataUri = null;
			String mimeType = type;

			if (file.exists()) {
				try {
					dataUri = getShareUri(CUtil.normalizePath(uri));
				} catch (Exception ex) {}

				if (dataUri == null) dataUri = Uri.fromFile(file);
				// With no explicit type, the MIME type is guessed from the extension, first as
				// written, then lowercased. Example: "photo.JPG" retries as "jpg". If there is no
				// match, only setData is used.
				if (type.length() == 0) {
					String extension = CUtil.splitCharField(uri, 1, '.');
					if (!extension.equals("")) {
						mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
						if (mimeType == null) {
							extension = extension.toLowerCase();
							mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
							if (mimeType == null) mimeType = "";
						}
					}
				}
			}
			else
				dataUri = Uri.parse(uri);

			if (mimeType.length() > 0) intent.setDataAndType(dataUri, mimeType);
			else intent.setData(dataUri);
		}
		else if (type.length() > 0) intent.setType(type);

		// Extras: name, type, value, mode (1 = array, 3 = list), separator
		String extras = params.GetNextToken();
		CMyToken subParams = new CMyToken(extras, rowSep);
		String name;
		while (subParams.HasTokens()) {
			CMyToken subParams2 = new CMyToken(subParams.GetNextToken(), cellSep);

			name = CalculaExpressaoStr(subParams2.GetNextToken(), getVars(params2));
			int xmode = CUtil.StringToInt(CalculaExpressaoNum(subParams2.GetNextToken(), getVars(params2)));
			String value = subParams2.GetNextToken();
			int mode = CUtil.StringToInt(CalculaExpressaoNum(subParams2.GetNextToken(), getVars(params2)));
			boolean isArray = (mode == 1), isList = (mode == 3);
			String separator = subParams2.GetNextToken();

			int itemsIx;
			String tempText = ""; int count = 0;

			if (isArray || isList) {
				separator = CalculaExpressaoStr(separator, getVars(params2));
				tempText = CalculaExpressaoStr(value, getVars(params2));
				// Empty text gives zero items. Otherwise the item count is the number of
				// separators plus one. Example: "1;2;3" with ";" gives 3, and "a;" gives 2 with an
				// empty last item.
				if (tempText.length() == 0) count = 0;
				else count = CUtil.countSubstring(tempText, separator) + 1;
			}

			if (xmode == 1) { // Integer
				if (isArray) {
					int[] items = new int[count];
					for (itemsIx=0;itemsIx<count;itemsIx++) {
						items[itemsIx] = CUtil.StringToInt(CUtil.splitStringField(tempText, itemsIx, separator));
					}
					intent.putExtra(name, items);
				}
				else if (isList) {
					ArrayList<Integer> items = new ArrayList<Integer>();
					for (itemsIx=0;itemsIx<count;itemsIx++) {
						items.add(CUtil.StringToInt(CUtil.splitStringField(tempText, itemsIx, separator)));
					}
					intent.putIntegerArrayListExtra(name, items);
				}
				else {
					intent.putExtra(name, CUtil.StringToInt(CalculaExpressaoNum(value, getVars(params2))));
				}
			}
			else if (xmode == 2) { // Long
				// Long, short, boolean, float, double, char and byte have no list extra. Mode 3 is
				// sent as a plain array for these types.
				if (isArray || isList) {
					long[] items = new long[count];
					for (itemsIx=0;itemsIx<count;itemsIx++) {
						items[itemsIx] = CUtil.StringToLong(CUtil.splitStringField(tempText, itemsIx, separator));
					}
					intent.putExtra(name, items);
				}
				else {
					intent.putExtra(name, CUtil.StringToLong(CalculaExpressaoNum(value, getVars(params2))));
				}
			}
			else if (xmode == 3) { // Short
				if (isArray || isList) {
					short[] items = new short[count];
					for (itemsIx=0;itemsIx<count;itemsIx++) {
						// Values outside the short range are truncated by the cast rather than
						// rejected. For example, 70000 becomes 4464.
						items[itemsIx] = (short) CUtil.StringToInt(CUtil.splitStringField(tempText, itemsIx, separator));
					}
					intent.putExtra(name, items);
				}
				else {
					intent.putExtra(name, (short) CUtil.StringToInt(CalculaExpressaoNum(value, getVars(params2))));
				}
			}
			else if (xmode == 4) { // Boolean
				if (isArray || isList) {
					boolean[] items = new boolean[count];
					for (itemsIx=0;itemsIx<count;itemsIx++) {
						items[itemsIx] = (CUtil.StringToInt(CUtil.splitStringField(tempText, itemsIx, separator)) != 0);
					}
					intent.putExtra(name, items);
				}
				else {
					intent.putExtra(name, (CUtil.StringToInt(CalculaExpressaoNum(value, getVars(params2))) != 0));
				}
			}
			else if (xmode == 5) { // Float
				if (isArray || isList) {
					float[] items = new float[count];
					for (itemsIx=0;itemsIx<count;itemsIx++) {
						items[itemsIx] = (float) (CUtil.StringToDouble(CUtil.splitStringField(tempText, itemsIx, separator)));
					}
					intent.putExtra(name, items);
				}
				else {
					intent.putExtra(name, (float) CUtil.StringToDouble(CalculaExpressaoNum(value, getVars(params2))));
				}
			}
			else if (xmode == 6) { // Double
				if (isArray || isList) {
					double[] items = new double[count];
					for (itemsIx=0;itemsIx<count;itemsIx++) {
						items[itemsIx] = CUtil.StringToDouble(CUtil.splitStringField(tempText, itemsIx, separator));
					}
					intent.putExtra(name, items);
				}
				else {
					intent.putExtra(name, CUtil.StringToDouble(CalculaExpressaoNum(value, getVars(params2))));
				}
			}
			else if (xmode == 100) { // URI (copia file)
				if (isArray || isList) {
					Uri[] items = null;
					if (isArray) items = new Uri[count];
					ArrayList<Uri> items2 = null;
					if (isList) items2 = new ArrayList<Uri>();

					for (itemsIx=0;itemsIx<count;itemsIx++) {
						String item = CUtil.splitStringField(tempText, itemsIx, separator);

						File file = new File(CUtil.normalizePath(item));
						Uri dataUri = null;
						if (file.exists()) {
							try {
								dataUri = getShareUri(CUtil.normalizePath(item));
							} catch (Exception ex) {}

							if (dataUri == null) dataUri = Uri.fromFile(file);
						}
						else
							dataUri = Uri.parse(item);

						if (isArray) items[itemsIx] = dataUri;
						if (isList) items2.add(dataUri);
					}

					if (isArray) intent.putExtra(name, items);
					if (isList) intent.putParcelableArrayListExtra(name, items2);
				}
				else {
					String data = CalculaExpressaoStr(value, getVars(params2));
					File file = new File(CUtil.normalizePath(data));
					Uri dataUri = null;
					if (file.exists()) {
						try {
							dataUri = getShareUri(CUtil.normalizePath(data));
						} catch (Exception ex) {}

						if (dataUri == null) dataUri = Uri.fromFile(file);
					}
					else
						dataUri = Uri.parse(data);

					intent.putExtra(name, dataUri);
				}
			}
			else if (xmode == 101) { // String
				if (isArray) {
					String[] items = new String[count];
					for (itemsIx=0;itemsIx<count;itemsIx++) {
						items[itemsIx] = CUtil.splitStringField(tempText, itemsIx, separator);
					}
					intent.putExtra(name, items);
				}
				else if (isList) {
					ArrayList<String> items = new ArrayList<String>();
					for (itemsIx=0;itemsIx<count;itemsIx++) {
						items.add(CUtil.splitStringField(tempText, itemsIx, separator));
					}
					intent.putStringArrayListExtra(name, items);
				}
				else {
					intent.putExtra(name, CalculaExpressaoStr(value, getVars(params2)));
				}
			}
			else if (xmode == 102) { // CharSequence
				if (isArray) {
					CharSequence[] items = new CharSequence[count];
					for (itemsIx=0;itemsIx<count;itemsIx++) {
						items[itemsIx] = CUtil.splitStringField(tempText, itemsIx, separator);
					}
					intent.putExtra(name, items);
				}
				else if (isList) {
					ArrayList<CharSequence> items = new ArrayList<CharSequence>();
					for (itemsIx=0;itemsIx<count;itemsIx++) {
						items.add(CUtil.splitStringField(tempText, itemsIx, separator));
					}
					intent.putCharSequenceArrayListExtra(name, items);
				}
				else {
					String data = CalculaExpressaoStr(value, getVars(params2));
					intent.putExtra(name, (CharSequence) data);
				}
			}
			else if (xmode == 103) { // Char
				if (isArray || isList) {
					char[] items = new char[count];
					for (itemsIx=0;itemsIx<count;itemsIx++) {
						// The appended '\0' makes an empty item yield character 0 instead of
						// throwing. Only the first character of each item is used.
						items[itemsIx] = (CUtil.splitStringField(tempText, itemsIx, separator)+'\0').charAt(0);
					}
					intent.putExtra(name, items);
				}
				else {
					String data = CalculaExpressaoStr(value, getVars(params2));
					intent.putExtra(name, (data+'\0').charAt(0));
				}
			}
			else if (xmode == 104) { // Byte
				if (isArray || isList) {
					byte[] items = new byte[count];
					for (itemsIx=0;itemsIx<count;itemsIx++) {
						items[itemsIx] = CUtil.charToByte((CUtil.splitStringField(tempText, itemsIx, separator)+'\0').charAt(0));
					}
					intent.putExtra(name, items);
				}
				else {
					String data = CalculaExpressaoStr(value, getVars(params2));
					intent.putExtra(name, CUtil.charToByte((data+'\0').charAt(0)));
				}
			};
		} // subParams.HasTokens()

		// Launch mode: 1 = for result, 3 = broadcast, otros = normal
		final String actionFinal = action, dataFinal = uri, typeFinal = type, extrasFinal = extras;
		int launchMode = CUtil.StringToInt(CalculaExpressaoNum(params.GetNextToken(), getVars(params2)));
		final int launchMode2 = launchMode;

		// Any mode other than 1 starts the target in a new task. Mode 1 must stay in this
		// activity's task, or startActivityForResult would not deliver a result back here.
		if (launchMode != 1)
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		// Grant read/write access to the shared URIs
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

		// Both values are cleared before the launch. The wait loop below can then only end on a
		// fresh result or failure, and a returned Intent from an earlier call is not read again.
		CDadosCarregados.resultIntent = null;
		CDadosCarregados.isCommunicating = false;

		final BooleanHolder aborted = new BooleanHolder(false);
		CUtil.runOnUiThread(true, uiHandler, new UiAction() {
			@Override
			public void run() {
				try {
					if (launchMode2 == 3) sendBroadcast(intent);
					else if (launchMode2 == 1) startActivityForResult(intent, 10);
					else startActivity(intent);
				} catch (Exception ex) {
					int confirm = 0;
					// Without data, type and extras, the action may be a package name to launch
					if (dataFinal.equals("") && typeFinal.equals("") && extrasFinal.equals("")) {
						 try {
							Intent launchIntent = getPackageManager().getLaunchIntentForPackage(actionFinal);
							if (launchIntent != null) {
								if (launchMode2 != 1)
									launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

								if (launchMode2 == 3) sendBroadcast(launchIntent);
								else if (launchMode2 == 1) startActivityForResult(launchIntent, 10);
								else startActivity(launchIntent);

								confirm = 1;
							}
						 }
						 catch (Exception ex2) {}
					}

					// Status -4 carries the original launch exception, not the fallback's. Setting
					// isCommunicating releases the wait loop, and aborted stops the result
					// reading.
					if (confirm == 0) {
						CDadosCarregados.setCodeEntry(getErrorState(params2), -4, ex.toString(), "1.147", params2.offset);
						aborted.value = true;
						CDadosCarregados.isCommunicating = true;
					}
				}
			}
		});

		// Only launch mode 1 waits for an answer. Broadcast and normal launches complete the step
		// as soon as the UI action has been posted, even if starting it later fails and reports an
		// error.
		if (launchMode != 1) {
			CDadosCarregados.clearCodeEntry(getErrorState(params2));
			return;
		}

		// This blocks the calling thread, polling every 250 ms, until isCommunicating turns true.
		// The launch-failure branch above sets it; otherwise it must be set where result request
		// 10 comes back, or this loop never ends.
		while (!CDadosCarregados.isCommunicating)
			CUtil.sleepMillis(250);

		// After a failed launch an error was already reported, so the remaining tokens are left
		// unread and no second completion is signalled.
		if (aborted.value) return;
		// The next token names the target that receives activeSerialCount. It is read only after
		// the result has arrived.
		SetTarget(params.GetNextToken(), CUtil.intToText(CDadosCarregados.pendingCount.get()), true, false, getVars(params2));
		extras = params.GetNextToken();

		// Lee los extras del Intent devuelto
		if (CDadosCarregados.resultIntent != null) {
			subParams = new CMyToken(extras, rowSep);
			while (subParams.HasTokens()) {
				CMyToken subParams2 = new CMyToken(subParams.GetNextToken(), cellSep);
				String type1 = CalculaExpressaoStr(subParams2.GetNextToken(), getVars(params2));
				int mode = CUtil.StringToInt(CalculaExpressaoNum(subParams2.GetNextToken(), getVars(params2)));
				String target1 = subParams2.GetNextToken();

				if (mode == 1)
					SetTarget(target1, CUtil.intToText(CDadosCarregados.resultIntent.getIntExtra(type1, 0)), true, false, getVars(params2));
				else if (mode == 2)
					SetTarget(target1, CUtil.LongToString(CDadosCarregados.resultIntent.getLongExtra(type1, 0)), true, false, getVars(params2));
				else if (mode == 3)
					SetTarget(target1, CUtil.intToText(CDadosCarregados.resultIntent.getShortExtra(type1, (short)0)), true, false, getVars(params2));
				else if (mode == 4)
					SetTarget(target1, CUtil.intToText(
					  CDadosCarregados.resultIntent.getBooleanExtra(type1, false) ? 1 : 0), true, false, getVars(params2));
				else if (mode == 5)
					SetTarget(target1, CUtil.DoubleToString(CDadosCarregados.resultIntent.getFloatExtra(type1, (float)0), 15, 6), true, false, getVars(params2));
				else if (mode == 6)
					SetTarget(target1, CUtil.DoubleToString(CDadosCarregados.resultIntent.getDoubleExtra(type1, (double)0), 15, 6), true, false, getVars(params2));
				else if (mode == 100) {
					String value = CDadosCarregados.resultIntent.getStringExtra(type1);
					// If no string extra exists under that name, the names "data" and "datastring"
					// (any case) fall back to the Intent's data URI. Anything still missing
					// becomes an empty string.
					if (value == null) {
						if (type1.equalsIgnoreCase("data") || type1.equalsIgnoreCase("datastring"))
							value = CDadosCarregados.resultIntent.getDataString();
						if (value == null) value = "";
					}
					SetTarget(target1, value, true, true, getVars(params2));
				}
				else if (mode == 101) {
					String value = CDadosCarregados.resultIntent.getStringExtra(type1);
					if (value == null) {
						if (type1.equalsIgnoreCase("data") || type1.equalsIgnoreCase("datastring"))
							value = CDadosCarregados.resultIntent.getDataString();
						if (value == null) value = "";
					}
					SetTarget(target1, value, true, true, getVars(params2));
				}
				else if (mode == 102) {
					// The cast assumes the extra is a String. Any other CharSequence type would
					// throw a ClassCastException here.
					String value = (String)CDadosCarregados.resultIntent.getCharSequenceExtra(type1);
					if (value == null) value = "";
					SetTarget(target1, value, true, true, getVars(params2));
				}
				else if (mode == 103)
					SetTarget(target1, String.valueOf(CDadosCarregados.resultIntent.getCharExtra(type1, '\0')), true, true, getVars(params2));
				else if (mode == 104)
					SetTarget(target1, String.valueOf(CDadosCarregados.resultIntent.getByteExtra(type1, (byte)0)), true, true, getVars(params2));
			}
		} // pendingIntent null check

		CDadosCarregados.clearCodeEntry(getErrorState(params2));
	} // startIntentActivity

	void setOrientation(int orientation) {
		// axisIndex becomes 0 for landscape when fontSize exceeds gridColumns, and 0 for portrait
		// otherwise. Every other orientation value gives 1.
		if (CDadosCarregados.formWidth > CDadosCarregados.formHeight) {
			if (orientation == Configuration.ORIENTATION_LANDSCAPE)
				axisIndex = 0;
			else
				axisIndex = 1;
		}
		else if (CDadosCarregados.formWidth <= CDadosCarregados.formHeight) {
			if (orientation == Configuration.ORIENTATION_PORTRAIT)
				axisIndex = 0;
			else
				axisIndex = 1;
		}
	}

	void queryScannerStatus(ScannerState params2) {
		// Unlike connectScanner, this never creates the link. It reports -912 until a connect has
		// run.
		if (CDadosCarregados.gsmLink == null) {
  			CDadosCarregados.setCodeEntry(getErrorState(params2), -912, "Scanner not connected!", "1.1734", params2.offset);
			return;
		}

		int err = CDadosCarregados.gsmLink.apply(false);
		if (err != 0) {
			CDadosCarregados.setCodeEntry(getErrorState(params2), err, CDadosCarregados.gsmLink.message, "1.1735", params2.offset);
		}
		else
			CDadosCarregados.clearCodeEntry(getErrorState(params2));
	}
    volatile int resultCode;
    boolean loaded;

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
                String ctrlName = CUtil.middleText(strPos, 9, strPos.length() - 10);
                TempVars vars = getVars(s1);
                ctrlName = CalculaExpressaoStr(ctrlName, vars);
                int ctrlId = controls.getTypeByName(ctrlName);
                // A negative id means no control has that name. The error is reported here and
                // nothing is stored.
                if (ctrlId < 0) {
                    CDadosCarregados.setCodeEntry(getErrorState(s1), -17, "Control \"" + ctrlName + "\"not found!", "1.1885", s1.offset);
                    return;
                }
                strPos = "CTRL(" + CUtil.intToText(ctrlId) + ")";
            }
        }

        // locate the control
        String ctrlText = CUtil.extractBetween("CTRL(", strPos, ")");
        int ctrlId = CUtil.StringToInt(ctrlText);
        PageControlSet container = controls;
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

            CDadosCarregados.clearCodeEntry(getErrorState(s1));
            return;
        }

        // no such control, return an error
        CDadosCarregados.setCodeEntry(getErrorState(s1), -17, "Control \"" + strPos + "\"not found!", "1.1446", s1.offset);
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
        if (CDadosCarregados.barcodeReader != null)
            CDadosCarregados.barcodeReader.close();
        BarcodeReader2 reader;
        try {
            // The new reader is placed in the shared slot before init runs. If init fails, the
            // slot still holds that reader, and its errorText supplies the message.
            reader = CDadosCarregados.barcodeReader = new BarcodeReader2();
        }
        catch(Exception exc) {
            CDadosCarregados.setCodeEntry(getErrorState(s1), -908, "Error initializing EMDK API!\r\n" + CUtil.exceptionMessage(exc), "1.1958", s1.offset);
            return;
        }
        catch(Error err) {
            CDadosCarregados.setCodeEntry(getErrorState(s1), -908, "Error initializing EMDK API!\r\n" + CUtil.errorMessage(err), "1.1403", s1.offset);
            return;
        }
        // A non-zero result is passed on unchanged as the error code.
        int result = reader.init(CDadosCarregados.previousForm, strProfile);
        if (result != 0) {
            CDadosCarregados.setCodeEntry(getErrorState(s1), result, CDadosCarregados.barcodeReader.message, "1.1404", s1.offset);
            return;
        }
        CDadosCarregados.clearCodeEntry(getErrorState(s1));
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
        FormControl ctrl0 = controls.findControlOfLevel(ctrlId, 2);
        // Only a control of kind 2 is handled, and it is cast to TextFieldView. If no such control
        // is found, nothing happens and no status is reported.
        if (ctrl0 != null) {
            final EditControl field = (EditControl) ctrl0;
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
        if (CDadosCarregados.barcodeReader != null) {
            CDadosCarregados.barcodeReader.deviceName = deviceName;
            CDadosCarregados.barcodeReader.deviceValue = deviceValue;
            // start scanning
            int result = CDadosCarregados.barcodeReader.setScanning(true);
            if (result != 0) { // error
                CDadosCarregados.setCodeEntry(getErrorState(s1), result, CDadosCarregados.barcodeReader.message, "1.1407", s1.offset);
                return;
            }
            CDadosCarregados.clearCodeEntry(getErrorState(s1));
        } else
            CDadosCarregados.setCodeEntry(getErrorState(s1), -912, "Scanner not connected!", "1.1959", s1.offset);
    }

    // stops the scanner
    void stopScanner(ScannerState s1) {
        if (CDadosCarregados.barcodeReader != null) {
            // stop scanning
            int result = CDadosCarregados.barcodeReader.setScanning(false);
            if (result != 0) { // error
                CDadosCarregados.setCodeEntry(getErrorState(s1), result, CDadosCarregados.barcodeReader.message, "1.1408", s1.offset);
                return;
            }
            CDadosCarregados.clearCodeEntry(getErrorState(s1));
        } else
            CDadosCarregados.setCodeEntry(getErrorState(s1), -912, "Scanner not connected!", "1.1960", s1.offset);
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
                CDadosCarregados.setCodeEntry(getErrorState(s1), -1, "Unrecognized Sensor Type parameter!", "1.2069", s1.offset);
                return;
            }
            else if (sensorId == SyncTask.SensorType.Accelerometer) {
                // Each status call returns an empty string when the sensor is usable, or an error
                // text to report.
                result = CDadosCarregados.syncTaskHandle.accelerometerStatus();
                if (!result.equals("")) {
                    CDadosCarregados.setCodeEntry(getErrorState(s1), -1, result, "1.2070", s1.offset);
                    return;
                }
            }
            else if (sensorId == SyncTask.SensorType.Gyroscope) {
                result = CDadosCarregados.syncTaskHandle.gyroscopeStatus();
                if (!result.equals("")) {
                    CDadosCarregados.setCodeEntry(getErrorState(s1), -1, result, "1.2071", s1.offset);
                    return;
                }
            }
            else if (sensorId == SyncTask.SensorType.Magnetic) {
                result = CDadosCarregados.syncTaskHandle.magneticStatus();
                if (!result.equals("")) {
                    CDadosCarregados.setCodeEntry(getErrorState(s1), -1, result, "1.2072", s1.offset);
                    return;
                }
            }
            else if (sensorId == SyncTask.SensorType.Orientation) {
                result = CDadosCarregados.syncTaskHandle.orientationStatus();
                if (!result.equals("")) {
                    CDadosCarregados.setCodeEntry(getErrorState(s1), -1, result, "1.2073", s1.offset);
                    return;
                }
            }
            else if (sensorId == SyncTask.SensorType.Proximity) {
                result = CDadosCarregados.syncTaskHandle.proximityStatus();
                if (!result.equals("")) {
                    CDadosCarregados.setCodeEntry(getErrorState(s1), -1, result, "1.2074", s1.offset);
                    return;
                }
            }
            else if (sensorId == SyncTask.SensorType.AmbientTemperature) {
                result = CDadosCarregados.syncTaskHandle.ambientTemperatureStatus();
                if (!result.equals("")) {
                    CDadosCarregados.setCodeEntry(getErrorState(s1), -1, result, "1.2075", s1.offset);
                    return;
                }
            }
            else if (sensorId == SyncTask.SensorType.Light) {
                result = CDadosCarregados.syncTaskHandle.lightStatus();
                if (!result.equals("")) {
                    CDadosCarregados.setCodeEntry(getErrorState(s1), -1, result, "1.2076", s1.offset);
                    return;
                }
            }
            else if (sensorId == SyncTask.SensorType.AtmosphericPressure) {
                result = CDadosCarregados.syncTaskHandle.pressureStatus();
                if (!result.equals("")) {
                    CDadosCarregados.setCodeEntry(getErrorState(s1), -1, result, "1.2077", s1.offset);
                    return;
                }
            }
            else if (sensorId == SyncTask.SensorType.RelativeHumidity) {
                result = CDadosCarregados.syncTaskHandle.humidityStatus();
                if (!result.equals("")) {
                    CDadosCarregados.setCodeEntry(getErrorState(s1), -1, result, "1.2078", s1.offset);
                    return;
                }
            }
            else if (sensorId == SyncTask.SensorType.Activity) {
                result = CDadosCarregados.syncTaskHandle.activityStatus();
                if (!result.equals("")) {
                    CDadosCarregados.setCodeEntry(getErrorState(s1), -1, result, "1.2079", s1.offset);
                    return;
                }
            }
            else if (sensorId == SyncTask.SensorType.Pedometer) {
                result = CDadosCarregados.syncTaskHandle.pedometerStatus();
                if (!result.equals("")) {
                    CDadosCarregados.setCodeEntry(getErrorState(s1), -1, result, "1.2080", s1.offset);
                    return;
                }
            }
        }

        // mark operation as completed
        CDadosCarregados.clearCodeEntry(getErrorState(s1));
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
            CDadosCarregados.setCodeEntry(getErrorState(s1), -912, "Scanner not connected!", "1.1727", s1.offset);
            return;
        }
        String tokens = getTokenString(s1);
        CMyToken token = new CMyToken(tokens, tokenSeparator);
        // Exactly one key/value pair is set before apply runs.
        CDadosCarregados.gsmLink.configKey = token.GetNextToken();
        CDadosCarregados.gsmLink.configValue = token.GetNextToken();
        int result = CDadosCarregados.gsmLink.apply(true);
        if (result != 0) {
            CDadosCarregados.setCodeEntry(getErrorState(s1), result, CDadosCarregados.gsmLink.message, "1.1728", s1.offset);
            return;
        }
        CDadosCarregados.clearCodeEntry(getErrorState(s1));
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
    	
        DbQuery rs = new DbQuery(CDadosCarregados.mainDatabase);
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
        columnType.value = CUtil.StringToInt(rs.readString(0));
        dataMask.value = rs.readString(1);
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
            CDadosCarregados.setCodeEntry(getErrorState(s1), -1, "Unrecognized Sensor Type parameter!", "1.2057", s1.offset);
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
                CDadosCarregados.setCodeEntry(getErrorState(s1), -1, result, "1.2058", s1.offset);
                return;
            }
        } else if (sensorId == SyncTask.SensorType.Gyroscope) {
            String initialRate = token.GetNextToken();
            String fixedRate = token.GetNextToken();
            String readRate = token.GetNextToken();
            result = CDadosCarregados.syncTaskHandle.startGyroscope(this, iId, enabled, initialRate, fixedRate, readRate);
            if (!result.equals("")) {
                CDadosCarregados.setCodeEntry(getErrorState(s1), -1, result, "1.2059", s1.offset);
                return;
            }
        } else if (sensorId == SyncTask.SensorType.Magnetic) {
            String initialRate = token.GetNextToken();
            String fixedRate = token.GetNextToken();
            String readRate = token.GetNextToken();
            result = CDadosCarregados.syncTaskHandle.startMagnetic(this, iId, enabled, initialRate, fixedRate, readRate);
            if (!result.equals("")) {
                CDadosCarregados.setCodeEntry(getErrorState(s1), -1, result, "1.2060", s1.offset);
                return;
            }
        } else if (sensorId == SyncTask.SensorType.Orientation) {
            String initialRate = token.GetNextToken();
            String fixedRate = token.GetNextToken();
            String readRate = token.GetNextToken();
            result = CDadosCarregados.syncTaskHandle.startOrientation(this, iId, enabled, initialRate, fixedRate, readRate);
            if (!result.equals("")) {
                CDadosCarregados.setCodeEntry(getErrorState(s1), -1, result, "1.2061", s1.offset);
                return;
            }
        } else if (sensorId == SyncTask.SensorType.Proximity) {
            String initialRate = token.GetNextToken();
            result = CDadosCarregados.syncTaskHandle.startProximity(this, iId, initialRate);
            if (!result.equals("")) {
                CDadosCarregados.setCodeEntry(getErrorState(s1), -1, result, "1.2062", s1.offset);
                return;
            }
        } else if (sensorId == SyncTask.SensorType.AmbientTemperature) {
            String initialRate = token.GetNextToken();
            result = CDadosCarregados.syncTaskHandle.startAmbientTemperature(this, iId, initialRate);
            if (!result.equals("")) {
                CDadosCarregados.setCodeEntry(getErrorState(s1), -1, result, "1.2063", s1.offset);
                return;
            }
        } else if (sensorId == SyncTask.SensorType.Light) {
            String initialRate = token.GetNextToken();
            result = CDadosCarregados.syncTaskHandle.startLight(this, iId, initialRate);
            if (!result.equals("")) {
                CDadosCarregados.setCodeEntry(getErrorState(s1), -1, result, "1.2064", s1.offset);
                return;
            }
        } else if (sensorId == SyncTask.SensorType.AtmosphericPressure) {
            String initialRate = token.GetNextToken();
            result = CDadosCarregados.syncTaskHandle.startPressure(this, iId, initialRate);
            if (!result.equals("")) {
                CDadosCarregados.setCodeEntry(getErrorState(s1), -1, result, "1.2065", s1.offset);
                return;
            }
        } else if (sensorId == SyncTask.SensorType.RelativeHumidity) {
            String initialRate = token.GetNextToken();
            result = CDadosCarregados.syncTaskHandle.startHumidity(this, iId, initialRate);
            if (!result.equals("")) {
                CDadosCarregados.setCodeEntry(getErrorState(s1), -1, result, "1.2066", s1.offset);
                return;
            }
        } else if (sensorId == SyncTask.SensorType.Activity) {
            String initialRate = token.GetNextToken();
            String maxTimeBetweenUpdates = token.GetNextToken();
            result = CDadosCarregados.syncTaskHandle.startActivity(this, iId, initialRate, maxTimeBetweenUpdates);
            if (!result.equals("")) {
                CDadosCarregados.setCodeEntry(getErrorState(s1), -1, result, "1.2067", s1.offset);
                return;
            }
        } else if (sensorId == SyncTask.SensorType.Pedometer) {
            String initialRate = token.GetNextToken();
            result = CDadosCarregados.syncTaskHandle.startPedometer(this, iId, initialRate);
            if (!result.equals("")) {
                CDadosCarregados.setCodeEntry(getErrorState(s1), -1, result, "1.2068", s1.offset);
                return;
            }
        }

        // mark operation as completed
        CDadosCarregados.clearCodeEntry(getErrorState(s1));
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
            CDadosCarregados.setCodeEntry(getErrorState(s1), result, CDadosCarregados.gsmLink.message, "1.2227", s1.offset);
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
        CDadosCarregados.clearCodeEntry(getErrorState(s1));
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
        DbQuery rs = new DbQuery(CDadosCarregados.mainDatabase);
        // Both failure paths show a message and return -1, which callers treat as a non-numeric
        // type.
        if (!rs.execute(sql)) {
            CUtil.showMessage("Error reading the tables from the Data Base!\r\n" + rs.error, this);
            rs.close();
            return -1;
        }

        rs.moveFirst();
        if (!rs.isEof()) {
            int result = CUtil.StringToInt(rs.readString(0));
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
                    CDadosCarregados.setCodeEntry(getErrorState(s2), -601, "Invalid baud rate specified!", "1.2169", s2.offset);
                    return false;
                }

                // Code "1" means 7 data bits and "2" means 8. Stop bits are passed through
                // unchecked.
                if (dataBits.equals("1"))
                    iDataBits = 7;
                else if (dataBits.equals("2"))
                    iDataBits = 8;
                else {
                    CDadosCarregados.setCodeEntry(getErrorState(s2), -601, "Invalid data bits specified!", "1.2170", s2.offset);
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
                    CDadosCarregados.setCodeEntry(getErrorState(s2), -601, "Invalid parity specified!", "1.2171", s2.offset);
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
            CDadosCarregados.setCodeEntry(getErrorState(s2), result, "Error connecting to scanner!\r\n" + gsm.message, "1.2172", s2.offset);
            return false;
        }
        // The new scanner is published only after a successful connect.
        CDadosCarregados.syncTask = gsm;
        CDadosCarregados.clearCodeEntry(getErrorState(s2));
        return true;
    }

    // stores the number of scanners available on the app
    void readScannerCount(ScannerState s1) {
        // read destination
        String tokens = getTokenString(s1);
        CMyToken token = new CMyToken(tokens, tokenSeparator);
        String text = token.GetNextToken();

        // read the scanner count
        GsmLink gsm = CDadosCarregados.gsmLink;
        // Without a gsm link, -912 is reported and the target stays untouched.
        if (gsm == null) {
            CDadosCarregados.setCodeEntry(getErrorState(s1), -912, "Not connected to scanner!", "1.1290", s1.offset);
            return;
        }
        int qtd = gsm.count();

        //  store the count in a variable
        SetTarget(text, CUtil.intToText(qtd), true, false, getVars(s1));

        // mark operation as completed
        CDadosCarregados.clearCodeEntry(getErrorState(s1));
    }
	int actionCount;
	int formIndex;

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

	void doScanBarcode(ScannerState parms) {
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
			CDadosCarregados.setCodeEntry(getErrorState(parms), error_code, error_message.value, "1.1402", parms.offset);
		} else {
			SetTarget(result, value.value, true, true, getVars(parms));
			SetTarget(type, codeType.value, true, true, getVars(parms));
			SetTarget(len, CUtil.intToText(codeLen.value), true, false, getVars(parms));
			CDadosCarregados.clearCodeEntry(getErrorState(parms));
		}
	}

	void checkConnection(ScannerState parms) {
		if (CDadosCarregados.syncTask == null) {
			CDadosCarregados.setCodeEntry(getErrorState(parms), -912, "Not connected!", "1.2176", parms.offset);
			return;
		}
		int error_code = CDadosCarregados.syncTask.checkStatus();
		if (error_code != 0) {
			CDadosCarregados.setCodeEntry(getErrorState(parms), error_code, CDadosCarregados.syncTask.message,
					"1.2177", parms.offset);
			return;
		}
		CDadosCarregados.clearCodeEntry(getErrorState(parms));
	}

	void triggerScanner(ScannerState parms) {
		if (CDadosCarregados.gsmLink == null) {
			CDadosCarregados.setCodeEntry(getErrorState(parms), -912, "Not connected to scanner!", "1.1292",
					parms.offset);
			return;
		}
		CDadosCarregados.gsmLink.trigger();
		CDadosCarregados.clearCodeEntry(getErrorState(parms));
	}

	void readScanData(ScannerState parms) {
		if (CDadosCarregados.barcodeReader == null) {
			CDadosCarregados.setCodeEntry(getErrorState(parms), -912, "Scanner not connected!", "1.1962", parms.offset);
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
		int error_code = CDadosCarregados.barcodeReader.readCodes(holder, count);
		if (error_code != 0) {
			CDadosCarregados.setCodeEntry(getErrorState(parms), error_code, CDadosCarregados.barcodeReader.message,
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
		CDadosCarregados.clearCodeEntry(getErrorState(parms));
	}

	void sendScannerData(ScannerState parms) {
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
			CDadosCarregados.setCodeEntry(getErrorState(parms), error_code, CDadosCarregados.gsmLink.message, "1.2226",
					parms.offset);
			return;
		}
		CDadosCarregados.clearCodeEntry(getErrorState(parms));
	}

	// Sets hr.value to 1 and returns -1 when localOnly is set and a matching grid is still loading
	int findItemValue(int item, PageControlSet c, boolean localOnly, IntHolder hr) {
		int i, got;
		got = -1;
		for (i = 0; i < c.type8Count; ++i) {
			if (c.type8Controls[i].type == item) {
				got = c.type8Controls[i].getCount();
			}
		}
		for (i = 0; i < c.type6Count; ++i) {
			if (c.type6Controls[i].type == item) {
				got = c.type6Controls[i].getCount();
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
				PageControlSet row = c.containers[i].getCurrentRow();
				if (row != null) {
					got = findItemValue(item, row, localOnly, hr);
				}
				if (got >= 0)
					break;
			}
		}
		return got;
	}

	void setScannerValues(ScannerState parms) {
		if (CDadosCarregados.barcodeReader == null) {
			CDadosCarregados.setCodeEntry(getErrorState(parms), -912, "Scanner not connected!", "1.1961", parms.offset);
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
		int error_code = CDadosCarregados.barcodeReader.setValues(arr, real_count);
		if (error_code != 0) {
			CDadosCarregados.setCodeEntry(getErrorState(parms), error_code, CDadosCarregados.barcodeReader.message,
					"1.1410", parms.offset);
			return;
		}
		CDadosCarregados.clearCodeEntry(getErrorState(parms));
	}

	void sendServerCommand(ScannerState parms) {
		CMyToken tk = new CMyToken(this.getTokenString(parms), tokenSeparator);
		String cmd = tk.GetNextToken();
		// The second token is read only to move past it.
		tk.GetNextToken();
		if (CDadosCarregados.syncTask == null) {
			CDadosCarregados.setCodeEntry(getErrorState(parms), -912, "Not connected!", "1.2174", parms.offset);
			return;
		}
		int error_code = CDadosCarregados.syncTask.sendCommand(cmd);
		if (error_code != 0) {
			CDadosCarregados.setCodeEntry(getErrorState(parms), error_code, CDadosCarregados.syncTask.message,
					"1.2175", parms.offset);
			return;
		}
		CDadosCarregados.clearCodeEntry(getErrorState(parms));
	}

	void configureScanner2(ScannerState parms) {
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
			CDadosCarregados.setCodeEntry(getErrorState(parms), -912, "Not connected to scanner!", "1.1301",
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
			CDadosCarregados.setCodeEntry(getErrorState(parms), -905,
					"Error configuring scanner!\r\n" + CDadosCarregados.gsmLink.message, "1.1302", parms.offset);
			return;
		}
		CDadosCarregados.clearCodeEntry(getErrorState(parms));
	}

	/**
	 * A nonzero return is the loading signal from findItemValue, and then the target is left
	 * unchanged. When no control matches, -1 is written to the target as text.
	 */
	int fetchControlValue(ScannerState parms, boolean localOnly) {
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

	void findTableRecord(ScannerState parms) {
		String idx = this.getTokenString(parms);
		String tname = CUtil.extractBetween("TBL(", idx, ")");
		int i, index = -1;
		for (i = 0; i < this.tableCount; ++i) {
			if (this.tables[i].tableName.equalsIgnoreCase(tname)) {
				index = i;
				break;
			}
		}
		// An unknown table name is reported as success, not as an error.
		if (index == -1) {
			CDadosCarregados.clearCodeEntry(getErrorState(parms));
			return;
		}
		// The table is queried on first use only. If the query fails, this method returns without
		// writing any report of its own.
		if (!this.tables[index].isOpen)
			if (!this.queryTable(index, parms))
				return;
		// Success here depends only on whether the cursor can be rewound, meaning whether the
		// result has a first record.
		if (!CUtil.rewind(this.tables[index].recordSet)) {
			CDadosCarregados.setCodeEntry(getErrorState(parms), -301, "Record not found!", "1.7", parms.offset);
		} else {
			CDadosCarregados.clearCodeEntry(getErrorState(parms));
		}
		showTableRecord(index);
	}

	void rejectBarcodeFunction(ScannerState parms) {
		// This always reports -917 and has no other effect.
		CDadosCarregados.setCodeEntry(getErrorState(parms), -917,
				"This function is not supported in Serial Barcode!", "1.2180", parms.offset);
	}

	void initScanner(ScannerState parms) {
		CMyToken tk = new CMyToken(this.getTokenString(parms), tokenSeparator);
		int method = CUtil.StringToInt(this.CalculaExpressaoNum(tk.GetNextToken(), getVars(parms)));
		if (CDadosCarregados.gsmLink == null) {
			CDadosCarregados.setCodeEntry(getErrorState(parms), -912, "Not connected to scanner!", "1.1323",
					parms.offset);
			return;
		}
		// The tokenizer is handed on with the method token already consumed, so connectWith reads
		// the remaining arguments.
		int ret = CDadosCarregados.gsmLink.connectWith(method, tk, getVars(parms), this);
		if (ret != 0) {
			CDadosCarregados.setCodeEntry(getErrorState(parms), -905,
					"Error configuring scanner!\r\n" + CDadosCarregados.gsmLink.message, "1.1325", parms.offset);
			return;
		}
		CDadosCarregados.clearCodeEntry(getErrorState(parms));
	}

	/**
	 * Top-level controls are searched before the current row of each grid, and the first match is
	 * returned. The result is null when nothing matches.
	 */
	FormControl findItemById(int item) {
		int i, j;
		final PageControlSet cc = this.controls;
		final int len = cc.controlCount;
		final FormControl[] list = cc.controls;
		for (i = 0; i < len; ++i) {
			if (list[i].type == item) {
				return list[i];
			}
		}
		final PageControlSet cc2 = this.controls;
		final int len2 = cc2.type13Count;
		final GridTableControl[] list2 = cc2.containers;
		for (i = 0; i < len2; ++i) {
			PageControlSet cc3 = list2[i].getCurrentRow();
			if (cc3 != null) {
				final int len3 = cc3.controlCount;
				final FormControl[] list3 = cc3.controls;
				for (j = 0; j < len3; ++j) {
					if (list3[j].type == item) {
						return list3[j];
					}
				}
			}
		}
		return null;
	}

	void checkTableNext(ScannerState parms) {
		String idx = this.getTokenString(parms);
		String tname = CUtil.extractBetween("TBL(", idx, ")");
		int i, index = -1;
		for (i = 0; i < this.tableCount; ++i) {
			if (this.tables[i].tableName.equalsIgnoreCase(tname)) {
				index = i;
				break;
			}
		}
		if (index == -1) {
			CDadosCarregados.clearCodeEntry(getErrorState(parms));
			return;
		}
		if (!this.tables[index].isOpen)
			if (!this.queryTable(index, parms))
				return;
		// Success here depends on whether the cursor can move to its last record, so an empty
		// result is reported as -301.
		if (!CUtil.moveToLast(this.tables[index].recordSet)) {
			CDadosCarregados.setCodeEntry(getErrorState(parms), -301, "Record not found!", "1.9", parms.offset);
		} else {
			CDadosCarregados.clearCodeEntry(getErrorState(parms));
		}
	}

	void rejectSerialFunction(ScannerState parms) {
		CDadosCarregados.setCodeEntry(getErrorState(parms), -917,
				"This function is not supported in Serial Barcode!", "1.2178", parms.offset);
	}

	void resetAllFields(int target) {
		// Caption and selection resets go through the UI handler. The grid row removal below is
		// written after this call and is not itself posted to the handler.
		CUtil.runOnUiThread(true, this.uiHandler, new UiAction() {
			@Override
			public void run() {
				EditControl ctrl;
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
					controls.type3Controls[i].setSelectedIndex2(0);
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
	boolean busy3;
	volatile Object dataHolder;
	volatile CodeEntry dataSource2;
	volatile Intent intentData;
	int selectedCtrlIndex;
	boolean active2;
	boolean hasError3;
	boolean barcodeEnabled2;
	boolean dirty2b;
	boolean waiting;
	boolean visible;

	// Builds the Insert/Update statements and the key Where clause for the controls bound to the given table.
	boolean buildSqlStatements(String schemaPrefix, String tableName, boolean syncTable, CDadosCarregados.DatabaseType dbType, boolean quoteNames, StringHolder insertColumns, StringHolder insertValues, StringHolder updateSql, StringHolder whereClause, IntHolder fieldCount, IntHolder keyCount, ScannerState state)
	{
		DbQuery query = new DbQuery(CDadosCarregados.mainDatabase);
		fieldCount.value = 0;
		keyCount.value = 0;
		if (insertColumns != null)
		{
			insertColumns.value = "";
		}
		if (insertValues != null)
		{
			insertValues.value = "";
		}
		if (updateSql != null)
		{
			updateSql.value = "";
		}
		if (whereClause != null)
		{
			whereClause.value = "";
		}
		if (syncTable && dbType != CDadosCarregados.DatabaseType.SQLITE)
		{
			if (insertColumns != null)
			{
				insertColumns.value = "Insert Into " + schemaPrefix + "\"" + tableName + "\" (M_SYN";
			}
			if (insertValues != null)
			{
				insertValues.value = " Values('N'";
			}
			if (updateSql != null)
			{
				updateSql.value = "Update " + schemaPrefix + "\"" + tableName + "\" Set M_SYN = 'N'";
			}
		}
		else
		{
			if (insertColumns != null)
			{
				if (quoteNames)
				{
					insertColumns.value = "Insert Into " + schemaPrefix + "\"" + tableName + "\" (";
				}
				else
				{
					insertColumns.value = "Insert Into " + schemaPrefix + tableName + " (";
				}
			}
			if (insertValues != null)
			{
				insertValues.value = " Values(";
			}
			if (updateSql != null)
			{
				if (quoteNames)
				{
					updateSql.value = "Update " + schemaPrefix + "\"" + tableName + "\" Set ";
				}
				else
				{
					updateSql.value = "Update " + schemaPrefix + tableName + " Set ";
				}
			}
		}
		String ownerPrefix = DatabaseConnection.findSchemaPrefix(tableName);
		PageControlSet pageControls = controls;
		int count = pageControls.controlCount;
		FormControl[] allControls = pageControls.controls;
		String mask = "";
		for (int i = 0; i < count; i++)
		{
			if (allControls[i].typeName.equalsIgnoreCase(tableName) && !allControls[i].formula.equals(""))
			{
				if (!query.execute("Select TBCTYP, TBCKEY, TBCIMK From " + ownerPrefix + "MFTBC, " + ownerPrefix + "MFTAB Where TABTAB = " + quoteLiteral(tableName)
						+ " And TBCIDO = TABIDO And TBCCOL = " + quoteLiteral(allControls[i].formula)))
				{
					CDadosCarregados.setCodeEntry(getErrorState(state), -408, "Error reading the fields from the table " + tableName, "1.14", getCallerId(state));
					query.close();
					return false;
				}
				query.moveFirst();
				if (query.isEof())
				{
					CDadosCarregados.setCodeEntry(getErrorState(state), -409, "There is no field " + allControls[i].formula + " on the table " + tableName, "1.16",
							getCallerId(state));
					return false;
				}
				if (syncTable && dbType != CDadosCarregados.DatabaseType.SQLITE)
				{
					if (insertColumns != null)
					{
						insertColumns.value = insertColumns.value + ", ";
					}
					if (insertValues != null)
					{
						insertValues.value = insertValues.value + ", ";
					}
					if (updateSql != null)
					{
						updateSql.value = updateSql.value + ", ";
					}
				}
				else if (fieldCount.value != 0)
				{
					if (insertColumns != null)
					{
						insertColumns.value = insertColumns.value + ", ";
					}
					if (insertValues != null)
					{
						insertValues.value = insertValues.value + ", ";
					}
					if (updateSql != null)
					{
						updateSql.value = updateSql.value + ", ";
					}
				}
				if (quoteNames)
				{
					if (insertColumns != null)
					{
						insertColumns.value = insertColumns.value + "\"" + allControls[i].formula + "\"";
					}
					if (updateSql != null)
					{
						updateSql.value = updateSql.value + "\"" + allControls[i].formula + "\" = ";
					}
				}
				else
				{
					if (insertColumns != null)
					{
						insertColumns.value = insertColumns.value + allControls[i].formula;
					}
					if (updateSql != null)
					{
						updateSql.value = updateSql.value + allControls[i].formula + " = ";
					}
				}
				int columnType = CUtil.StringToInt(query.readString(0));
				// Column types 1, 4, 5 and 6 hold text; all others are numeric
				if (columnType != 1 && columnType != 4 && columnType != 5 && columnType != 6)
				{
					String value = allControls[i].getText2();
					if (value.equals(""))
					{
						value = "0";
					}
					else if (value.startsWith("."))
					{
						value = "0" + value;
					}
					if (insertValues != null)
					{
						insertValues.value = insertValues.value + value;
					}
					if (updateSql != null)
					{
						updateSql.value = updateSql.value + value;
					}
					if (query.readString(1).equals("1"))
					{
						if (whereClause != null)
						{
							if (keyCount.value != 0)
							{
								whereClause.value = whereClause.value + " And ";
							}
							if (quoteNames)
							{
								whereClause.value = whereClause.value + " \"" + allControls[i].formula + "\" = " + value;
							}
							else
							{
								whereClause.value = whereClause.value + " " + allControls[i].formula + " = " + value;
							}
						}
						keyCount.value++;
					}
				}
				else
				{
					String value = allControls[i].getText2();
					if (value.equals("") && allControls[i].checked)
					{
						CDadosCarregados.setCodeEntry(getErrorState(state), -302,
								"It is necessary to fill the control linked to the field " + allControls[i].formula + " of the table "
								+ allControls[i].typeName, "1.15", getCallerId(state));
						query.close();
						return false;
					}
					if (!syncTable)
					{
						mask = query.readString(2);
						if (columnType == 4)
						{
							value = CUtil.formatDatePattern(value, mask);
						}
						else if (columnType == 5)
						{
							value = CUtil.formatTimeWithPattern(value, mask);
						}
						else if (columnType == 6)
						{
							value = CUtil.formatTimestampPattern(value, mask);
						}
					}
					// A mask holding a function call yields an expression, which is written unquoted
					if (columnType != 1 && (columnType != 4 && columnType != 5 && columnType != 6 || !syncTable && mask.indexOf('(') >= 0 && mask.indexOf(')') >= 0))
					{
						if (insertValues != null)
						{
							insertValues.value = insertValues.value + value;
						}
						if (updateSql != null)
						{
							updateSql.value = updateSql.value + value;
						}
					}
					else
					{
						if (insertValues != null)
						{
							insertValues.value = insertValues.value + quoteLiteral(value);
						}
						if (updateSql != null)
						{
							updateSql.value = updateSql.value + quoteLiteral(value);
						}
					}
					if (query.readString(1).equals("1"))
					{
						if (whereClause != null)
						{
							if (keyCount.value != 0)
							{
								whereClause.value = whereClause.value + " And ";
							}
							if (columnType != 1 && (columnType != 4 && columnType != 5 && columnType != 6
									|| !syncTable && mask.indexOf('(') >= 0 && mask.indexOf(')') >= 0))
							{
								if (quoteNames)
								{
									whereClause.value = whereClause.value + " \"" + allControls[i].formula + "\" = " + value;
								}
								else
								{
									whereClause.value = whereClause.value + " " + allControls[i].formula + " = " + value;
								}
							}
							else if (quoteNames)
							{
								whereClause.value = whereClause.value + " \"" + allControls[i].formula + "\" = " + quoteLiteral(value);
							}
							else
							{
								whereClause.value = whereClause.value + " " + allControls[i].formula + " = " + quoteLiteral(value);
							}
						}
						keyCount.value++;
					}
				}
				fieldCount.value++;
			}
		}
		query.close();
		return true;
	}

	// Writes a value as an SQL string literal, doubling any embedded single quotes.
	private static String quoteLiteral(String value)
	{
		return "'" + value.replace("'", "''") + "'";
	}

	// Copies the current row of tables[idx] into the controls bound to it, column by column in the
	// order of buildColumnList (the select of loadControls).
	void showTableRecord(final int idx) {
		CUtil.runOnUiThread(true, uiHandler, new UiAction() { public void run() {
			int col = 0;
			for (int f = 0; f < controls.controlCount; f++)
				if (controls.controls[f].typeName.equalsIgnoreCase(tables[idx].tableName) && controls.controls[f].labelText.equals(""))
					controls.controls[f].setCaption(CUtil.readResultValue(tables[idx].recordSet, col++));
		}});
	}

	void moveToNextRecord(ScannerState state)
	{
		int idx = -1;
		int i = 0;
		String tableName = CUtil.extractBetween("TBL(", getTokenString(state), ")");
		while (true)
		{
			if (i >= tableCount)
			{
				break;
			}
			if (tables[i].tableName.equalsIgnoreCase(tableName))
			{
				idx = i;
				break;
			}
			i++;
		}
		if (idx == -1)
		{
			return;
		}
		if (tables[idx].isOpen || queryTable(idx, state))
		{
			if (!CUtil.moveToNext(tables[idx].recordSet))
			{
				CUtil.moveToLast(tables[idx].recordSet);
				CDadosCarregados.setCodeEntry(getErrorState(state), -301, "Record not found or reached end of records!", "1.3", state.offset);
			}
			else
			{
				CDadosCarregados.clearCodeEntry(getErrorState(state));
			}
			showTableRecord(idx);
		}
	}

	void showSerialBarcodeUnsupported(ScannerState state)
	{
		CDadosCarregados.setCodeEntry(getErrorState(state), -917, "This function is not supported in Serial Barcode!", "1.2179", state.offset);
	}

	void resetControlsByTarget(int index)
	{
		CUtil.runOnUiThread(true, uiHandler, new UiAction()
		{
			@Override
			public void run()
				{
					PageControlSet pageControlSet = controls;
					int controlCount = pageControlSet.type2Count;
					EditControl[] cntrls2 = pageControlSet.type2Controls;
					for (int i = 0; i < controlCount; i++)
					{
						if ((cntrls2[i].index == index) || (cntrls2[i].index == 0))
						{
							if (cntrls2[i].hasFormula)
							{
								cntrls2[i].applyDerivedValue();
							}
							else if (cntrls2[i].kind != 5)
							{
								if (cntrls2[i].kind == 6)
								{
									cntrls2[i].setCaption(CDadosCarregados.terminalCode);
								}
								else
								{
									cntrls2[i].setCaption(cntrls2[i].defaultText2);
								}
							}
						}
					}
					pageControlSet = controls;
					controlCount = pageControlSet.type6Count;
					ComboField[] cntrls6 = pageControlSet.type6Controls;
					for (int i = 0; i < controlCount; i++)
					{
						if ((cntrls6[i].index == index) || (cntrls6[i].index == 0))
						{
							cntrls6[i].selectOneBased(0);
						}
					}
					pageControlSet = controls;
					controlCount = pageControlSet.type8Count;
					ListControl[] cntrls8 = pageControlSet.type8Controls;
					for (int i = 0; i < controlCount; i++)
					{
						if ((cntrls8[i].index == index) || (cntrls8[i].index == 0))
						{
							cntrls8[i].selectFromOneBased(0);
						}
					}
					pageControlSet = controls;
					controlCount = pageControlSet.type3Count;
					CompoundButtonField[] cntrls3 = pageControlSet.type3Controls;
					for (int i = 0; i < controlCount; i++)
					{
						if ((cntrls3[i].index == index) || (cntrls3[i].index == 0))
						{
							cntrls3[i].setSelectedIndex2(0);
						}
					}
					pageControlSet = controls;
					controlCount = pageControlSet.type4Count;
					RadioGroupField[] cntrls4 = pageControlSet.type4Controls;
					for (int i = 0; i < controlCount; i++)
					{
						if ((cntrls4[i].index == index) || (cntrls4[i].index == 0))
						{
							cntrls4[i].selectIndex(0);
						}
					}
				}
		});
		PageControlSet pageControlSet = controls;
		int controlCount = pageControlSet.type9Count;
		ColumnControl[] cntrls9 = pageControlSet.type9Controls;
		for (int i = 0; i < controlCount; i++)
		{
			if ((cntrls9[i].index == index) || (cntrls9[i].index == 0))
			{
				cntrls9[i].removeRow(-1);
				cntrls9[i].clearLinkedFields();
			}
		}
		pageControlSet = controls;
		controlCount = pageControlSet.type13Count;
		GridTableControl[] cntrls13 = pageControlSet.containers;
		for (int i = 0; i < controlCount; i++)
		{
			if ((cntrls13[i].index == index) || (cntrls13[i].index == 0))
			{
				cntrls13[i].removeRow(-1);
			}
		}
	}

	void setControlProperty(ScannerState state, final int currentCtrlId)
	{
		CMyToken toks = new CMyToken(getTokenString(state), tokenSeparator);
		String controlName = toks.GetNextToken();
		final String propId = toks.GetNextToken();
		final String propValue = toks.GetNextToken();
		if (controlName.equalsIgnoreCase("CURRENTCTRL"))
		{
			controlName = "CTRL(" + CUtil.LongToString(currentCtrlId) + ")";
		}
		else if (CUtil.leftText(controlName, 8).equalsIgnoreCase("DYN_CTRL"))
		{
			String controlId = CUtil.middleText(controlName, 9, controlName.length() - 10);
			controlId = CalculaExpressaoStr(controlId, getVars(state));
			int idx = controls.getTypeByName(controlId);
			if (idx < 0)
			{
				return;
			}
			controlName = "CTRL(" + CUtil.intToText(idx) + ")";
		}
		final String targetCtrl = controlName;
		String keyString = toks.GetNextToken();
		String recordText = CalculaExpressaoNum(keyString, getVars(state));
		final int recordNum = CUtil.StringToInt(recordText);
		keyString = propId;
		final boolean usesKey;
		switch (CUtil.StringToInt(keyString))
		{
			case 1:
			case 2:
			case 3:
			case 7:
			case 8:
			case 9:
			case 10:
			case 11:
			case 13:
			case 16:
			case 17:
			case 20:
				usesKey = false;
				break;
			default:
				usesKey = true;
				break;
		}
		CUtil.runOnUiThread(true, uiHandler, new UiAction()
		{
			@Override
			public void run()
				{
					String keyName;
					boolean isForm;
					isForm = CUtil.leftText(targetCtrl, 4).equalsIgnoreCase("FORM");
					keyName = "2";
					if (isForm)
					{
						if (propId.equals("1"))
						{
							keyName = "2";
							if (dirty3)
							{
								keyName = "1";
							}
						}
						else if (propId.equals("4"))
						{
							keyName = getTitle().toString();
						}
						else if (propId.equals("6"))
						{
							keyName = CUtil.colorToText(mode);
						}
						else if (propId.equals("7"))
						{
							WindowManager.LayoutParams params = (WindowManager.LayoutParams)getWindow().getDecorView().getLayoutParams();
							keyName = CUtil.intToText(convertValue(params.x, 1));
						}
						else if (propId.equals("8"))
						{
							WindowManager.LayoutParams params = (WindowManager.LayoutParams)getWindow().getDecorView().getLayoutParams();
							keyName = CUtil.intToText(convertValue(params.y, 2));
						}
						else if (propId.equals("9"))
						{
							WindowManager.LayoutParams params = (WindowManager.LayoutParams)getWindow().getDecorView().getLayoutParams();
							keyName = CUtil.intToText(convertValue(params.width, 1));
						}
						else if (propId.equals("10"))
						{
							WindowManager.LayoutParams params = (WindowManager.LayoutParams)getWindow().getDecorView().getLayoutParams();
							keyName = CUtil.intToText(convertValue(params.height, 2));
						}
						else if (propId.equals("12"))
						{
							keyName = "";
						}
						else if (propId.equals("19"))
						{
							keyName = formName;
						}
						else
						{
							keyName = "";
						}
						SetTarget(propValue, keyName, true, usesKey, getVars(state));
						return;
					}
					int controlId = CUtil.StringToInt(CUtil.extractBetween("CTRL(", targetCtrl, ")"));
					FormControl control = controls.findControlInRow(controlId, recordNum - 1);
					if (control == null)
					{
						return;
					}
					if (propId.equals("0"))
					{
						keyName = control.getText2();
					}
					else if (propId.equals("1"))
					{
						keyName = "2";
						if (control.enabled)
						{
							keyName = "1";
						}
					}
					else if (propId.equals("2"))
					{
						keyName = "2";
						if (control.active)
						{
							if ((control.level == 2) && ((EditControl) control).synced)
							{
								keyName = "3";
							}
							else
							{
								keyName = "1";
							}
						}
					}
					else if (propId.equals("3"))
					{
						keyName = "2";
						boolean tmp2 = control.checked;
						if (tmp2)
						{
							keyName = "1";
						}
					}
					else if (propId.equals("4"))
					{
						keyName = control.getValue();
					}
					else if (propId.equals("5"))
					{
						keyName = control.backColor;
					}
					else if (propId.equals("6"))
					{
						FormControl controlCopy = control.binding;
						if (controlCopy != null)
						{
							keyName = controlCopy.foreColor;
						}
						else
						{
							keyName = control.foreColor;
						}
					}
					else if (propId.equals("7"))
					{
						keyName = CUtil.intToText(control.getWidth());
					}
					else if (propId.equals("8"))
					{
						keyName = CUtil.intToText(control.getHeight());
					}
					else if (propId.equals("9"))
					{
						keyName = CUtil.intToText(control.getPosition());
					}
					else if (propId.equals("10"))
					{
						keyName = CUtil.intToText(control.getMaxValue());
					}
					else if (propId.equals("11"))
					{
						keyName = "2";
						if ((control.source == FormControl.ValueSource.STANDARD) || (control.source == FormControl.ValueSource.CUSTOM))
						{
							keyName = "1";
						}
					}
					else if (propId.equals("13"))
					{
						keyName = CUtil.intToText(control.index);
					}
					else if (propId.equals("14"))
					{
						keyName = "";
						if (control.level == 2)
						{
							keyName = ((EditControl) control).getHint();
						}
					}
					else if (propId.equals("15"))
					{
						keyName = control.label;
					}
					else if (propId.equals("16"))
					{
						keyName = CUtil.intToText(control.size[axisIndex]);
					}
					else if (propId.equals("17"))
					{
						keyName = CUtil.intToText(control.fontSize);
					}
					else if (propId.equals("18"))
					{
						keyName = "";
						if (control.level == 11)
						{
							keyName = ((PictureControl) control).altImagePath;
						}
					}
					else if (propId.equals("19"))
					{
						keyName = control.hint;
					}
					else if (propId.equals("20"))
					{
						keyName = CUtil.intToText(control.flags);
					}
					else if (propId.equals("49"))
					{
						keyName = "";
						if (control.level == 2)
						{
							EditControl textField = (EditControl) control;
							if (textField.hasMaxLength)
							{
								keyName = CUtil.intToText(textField.maxLength);
							}
						}
					}
					else if (propId.equals("50"))
					{
						keyName = "";
						if (control.level == 2)
						{
							EditControl textField = (EditControl) control;
							if (textField.hasMinimum)
							{
								keyName = CUtil.DoubleToString(textField.minimum, 30, 10);
							}
						}
					}
					else if (propId.equals("51"))
					{
						keyName = "";
						if (control.level == 2)
						{
							EditControl textField = (EditControl) control;
							if (textField.hasMaximum)
							{
								keyName = CUtil.DoubleToString(textField.maximum, 30, 10);
							}
						}
					}
					else
					{
						keyName = "";
						if (propId.equals("52"))
						{
							if (control.level == 2)
							{
								EditControl textField = (EditControl) control;
								if (textField.hasDecimals)
								{
									keyName = CUtil.intToText(textField.decimalPlaces);
								}
							}
						}
					}
					SetTarget(propValue, keyName, true, usesKey, getVars(state));
				}
		});
	}

	void moveToPreviousRecord(ScannerState state)
	{
		int idx = -1;
		int i = 0;
		String tableName = CUtil.extractBetween("TBL(", getTokenString(state), ")");
		while (true)
		{
			if (i >= tableCount)
			{
				break;
			}
			if (tables[i].tableName.equalsIgnoreCase(tableName))
			{
				idx = i;
				break;
			}
			i++;
		}
		if (idx == -1)
		{
			CDadosCarregados.clearCodeEntry(getErrorState(state));
			return;
		}
		if (tables[idx].isOpen || queryTable(idx, state))
		{
			if (!CUtil.moveToPrevious(tables[idx].recordSet))
			{
				CUtil.rewind(tables[idx].recordSet);
				CDadosCarregados.setCodeEntry(getErrorState(state), -301, "Record not found or was already on first record!", "1.5", state.offset);
			}
			else
			{
				CDadosCarregados.clearCodeEntry(getErrorState(state));
			}
			showTableRecord(idx);
		}
	}

	void executeSetCommand(ScannerState state)
	{
		final int queueSize;
		boolean barcodeFilterEnabled;
		CMyToken toks = new CMyToken(getTokenString(state), tokenSeparator);
		String controlName = toks.GetNextToken();
		String tokenText = toks.GetNextToken();
		String evaluated = CalculaExpressaoNum(tokenText, getVars(state));
		if (evaluated.equals("1"))
		{
			barcodeFilterEnabled = true;
		}
		else
		{
			barcodeFilterEnabled = false;
		}
		final String targetPath = CalculaExpressaoStr(toks.GetNextToken(), getVars(state));
		final String outputObj = CalculaExpressaoStr(toks.GetNextToken(), getVars(state));
		tokenText = toks.GetNextToken();
		evaluated = CalculaExpressaoNum(tokenText, getVars(state));
		final int cycleDelay = CUtil.StringToInt(evaluated);
		tokenText = toks.GetNextToken();
		evaluated = CalculaExpressaoNum(tokenText, getVars(state));
		queueSize = CUtil.StringToInt(evaluated);
		active = true;
		if (CUtil.leftText(controlName, 4).equalsIgnoreCase("FORM"))
		{
			if (barcodeFilterEnabled)
			{
				pendingIds[0] = CUtil.parseColorText(targetPath);
				pendingIds[1] = CUtil.parseColorText(outputObj);
				delay = cycleDelay;
				boxCount = queueSize;
				if (queueSize <= 0)
				{
					boxCount = -1;
				}
				busy3 = false;
				Thread cycleThread = new Thread(new Runnable()
				{
					@Override
					public void run()
						{
							cycleDisplayValues();
						}
				});
				cycleThread.start();
			}
			else
			{
				busy3 = true;
			}
		}
		else
		{
			String controlIndex = CUtil.extractBetween("CTRL(", controlName, ")");
			int controlId = CUtil.StringToInt(controlIndex);

			FormControl control = controls.findControl(controlId);
			if (control != null)
			{
				control.startCycle(barcodeFilterEnabled, targetPath, outputObj, cycleDelay, queueSize);
			}
		}
	}
	int[] sizes;
	
	//Insert record
	void insertRecord(final ScannerState state)
	//==================================
	{
		String table = CUtil.extractBetween("TBL(", getTokenString(state), ")");
		IntHolder fieldCount = new IntHolder(0);
		DbQuery explorer = new DbQuery(CDadosCarregados.mainDatabase);
		DatabaseConnection db = new DatabaseConnection();
		StringHolder valueList = new StringHolder("");
		StringHolder fieldList = new StringHolder("");
		StringHolder whereClause = new StringHolder("");
		IntHolder pkCount = new IntHolder(0);
		//
		if(!db.loadConfig(getCommandText(state), "", table, true))
		{
			CDadosCarregados.setCodeEntry(getErrorState(state), db.errorCode, db.errorMessage, "1.10", state.offset);
			explorer.close();
			return;
		}
		//
		if(!buildSqlStatements(db.schemaPrefix, table, db.useLocal, db.connectionType, db.autoQuery, fieldList, valueList, null, whereClause, fieldCount, pkCount, state))
		{
			explorer.close();
			db.disconnect();
			return;
		}
		//
		if(fieldCount.value == 0)
		{
			CDadosCarregados.setCodeEntry(getErrorState(state), -303, "There are no fields to insert on the table " + table, "1.28", state.offset);
			explorer.close();
			db.disconnect();
			return;
		}
		//
		String schemaPrefix = DatabaseConnection.findSchemaPrefix(table);
		//This query return pk count on the results. So we get a value for sure.
		if(!explorer.execute("Select Count(*) From " + schemaPrefix + "MFTBC, " + schemaPrefix + "MFTAB Where " + 
						"TABTAB = '" + table + "'" + " And " + 
						"TBCIDO = TABIDO And " + 
						"TBCKEY = 1"))
		{
			CDadosCarregados.setCodeEntry(getErrorState(state), -408, "Error reading the fields from the table " + table, "1.523", state.offset);
			explorer.close();
			db.disconnect();
			return;
		}
		//
		explorer.moveNext();
		if((!explorer.isEof()) && (pkCount.value < CUtil.StringToInt(explorer.readString(0)))) //Not all key fields given: insert without the duplicate check
			pkCount.value = 0;
		//
		if(pkCount.value != 0)
		{
			String testQuery;
			if(db.autoQuery)
				if(db.noLoginOnly)
					testQuery = "Select * From " + db.schemaPrefix + "\"" + table + "\"(nolock) Where " + whereClause.value;
				else
					testQuery = "Select * From " + db.schemaPrefix + "\"" + table + "\" Where " + whereClause.value;
			else
				if(db.noLoginOnly)
					testQuery = "Select * From " + db.schemaPrefix + table + "(nolock) Where " + whereClause.value;
				else
					testQuery = "Select * From " + db.schemaPrefix + table + " Where " + whereClause.value;
			//Look for an existing record with the same PK
			if(!db.executeSql(testQuery))
			{
				CDadosCarregados.setCodeEntry(getErrorState(state), -304, "Error reading the records from the table " + table + "\n" + db.errorMessage, "1.29", state.offset);
				explorer.close();
				db.disconnect();
				return;
			}
			//
			db.moveNext();
			if(!db.isEof()) //Unable to insert (duplicate) because there is a record with the same PK present
			{
				CDadosCarregados.setCodeEntry(getErrorState(state), -306, "It's not possible to insert a record in the table \"" + table + "\". It would create duplicate records on primary key!", "1.31", state.offset);
				explorer.close();
				db.disconnect();
				return;
			}
			//Insert new record
			//Close the field and value lists
			fieldList.value = fieldList.value + ")";
			valueList.value = valueList.value + ")";
			//
			if(!db.executeSql(fieldList.value + valueList.value))
			{
				CDadosCarregados.setCodeEntry(getErrorState(state), -305, "Error inserting a record on the table " + table + "\n" + db.errorMessage, "1.30", state.offset);
				explorer.close();
				db.disconnect();
				return;
			}
		}
		else
		{
			//Close the field and value lists
			fieldList.value = fieldList.value + ")";
			valueList.value = valueList.value + ")";
			//
			if(!db.executeSql(fieldList.value + valueList.value))
			{
				CDadosCarregados.setCodeEntry(getErrorState(state), -305, "Error inserting a record on the table " + table + "\n" + db.errorMessage, "1.32", state.offset);
				explorer.close();
				db.disconnect();
				return;
			}
		}
		//
		db.disconnect();
		//Refresh the query if present on the query list
		int i = 0;
		while(i < tableCount)
		{
			if(tables[i].tableName.equalsIgnoreCase(table))
			{
				//The query for records already exists.
				int savedPosition = tables[i].recordSet.count;
				//Refresh the query
				if(!queryTable(i, state))
				{
					explorer.close();
					return;
				}
				if(!CUtil.setPosition(tables[i].recordSet, savedPosition)) //Position no longer valid, so rewind
					CUtil.rewind(tables[i].recordSet);
				//
				break;
			}
			//
			i++;
		}
		//
		CDadosCarregados.clearCodeEntry(getErrorState(state));
		explorer.close();
	}
	
	boolean ensurePermission(final String permission)
	//========================================
	{
		if(androidx.core.content.ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED)
		{
			//Ask for the permission and wait for the answer
			CDadosCarregados.printRunning = false;
			CUtil.runOnUiThread(true, uiHandler, new UiAction()
			//======================
			{
				@Override
				public void run()
				//---------
				{
					androidx.core.app.ActivityCompat.requestPermissions(CMyFormDlg.this, new String[] { permission }, 0);
				}
			});
			while(!CDadosCarregados.printRunning)
				CUtil.sleepMillis(250);
			return CDadosCarregados.printCancelled;
		}
		else
			return true;
	}
	
	//Connect to the NFC adaptor
	public void connectNfc(final ScannerState state)
	//============================================
	{
		CUtil.runOnUiThread(true, uiHandler, new UiAction()
		//========================
		{
			@Override
			public void run()
			//---------
			{
				//Extract token
				CMyToken token = new CMyToken(getTokenString(state), tokenSeparator);
				String foregroundNfc = token.GetNextToken();
				//
				NfcController nfc = CDadosCarregados.nfcController;
				if(nfc != null)
					nfc.disableNfc();
				//
				CDadosCarregados.nfcController = new NfcController();
				String res = CDadosCarregados.nfcController.enableNfc(CMyFormDlg.this, foregroundNfc);
				//
				if(!res.equals(""))
					CDadosCarregados.setCodeEntry(getErrorState(state), -1, "Error connecting to NFC device!\r\n" + res, "1.2080", state.offset);
				else
					CDadosCarregados.clearCodeEntry(getErrorState(state));
			}
		});
	}
	
	void setControlText(final ScannerState state, final int controlOffset)
	//==================================
	{
		boolean res;
		int controlId;
		//
		CMyToken token = new CMyToken(getTokenString(state), tokenSeparator);
		String controlName = token.GetNextToken();
		String targetText = token.GetNextToken();
		
		//Check if is the current control
		if(controlName.equalsIgnoreCase("CURRENTCTRL"))
			controlName = "CTRL(" + CUtil.intToText(controlOffset) + ")";
		else
			if(CUtil.leftText(controlName, 8).equalsIgnoreCase("DYN_CTRL"))
			{
				controlName = CUtil.middleText(controlName, 9, controlName.length() - 10); //Get and strip the "DYN_CTRL"
				//
				String dynNameString;
				dynNameString = CalculaExpressaoStr(controlName, getVars(state));
				//
				res = true;
				int controlId3 = controls.getTypeByName(dynNameString);
				if(controlId3 < 0)
				{
					CDadosCarregados.setCodeEntry(getErrorState(state), -17, "Control \"" + dynNameString + "\"" + "not found!", "1.1884", state.offset);
					res = false;
				}
				//
				if(!res)
					return;
				//
				controlName = "CTRL(" + CUtil.intToText(controlId3) + ")";
			}
		//
		controlId = CUtil.StringToInt(CUtil.extractBetween("CTRL(", controlName, ")"));
		//
		String text = CalculaExpressaoStr(targetText, getVars(state));
		//
		PageControlSet rec = controls;
		int count = rec.controlCount;
		FormControl[] list = rec.controls;
		for(int i = 0; i < count; i++)
		//--------------------------
		{
			if(list[i].type == controlId)
			{
				//Set value
				list[i].hint = text;
				//
				CDadosCarregados.clearCodeEntry(getErrorState(state));
				return;
			}
		}
		//
		CDadosCarregados.setCodeEntry(getErrorState(state), -17, "Control \"" + controlName + "\"" + "not found!", "1.1446", state.offset);
	}
	
	//Insert the record, or update it when one with the same key exists
	void insertOrUpdateRecord(final ScannerState state)
	//=========================
	{
		String table = CUtil.extractBetween("TBL(", getTokenString(state), ")");
		IntHolder fieldCount = new IntHolder(0);
		DbQuery explorer = new DbQuery(CDadosCarregados.mainDatabase);
		DatabaseConnection db = new DatabaseConnection();
		StringHolder valueList = new StringHolder("");
		StringHolder fieldList = new StringHolder("");
		StringHolder whereClause = new StringHolder("");
		StringHolder setClause = new StringHolder("");
		IntHolder pkCount = new IntHolder(0);
		//
		if(!db.loadConfig(getCommandText(state), "", table, true))
		{
			CDadosCarregados.setCodeEntry(getErrorState(state), db.errorCode, db.errorMessage, "1.84", state.offset);
			explorer.close();
			return;
		}
		//
		if(!buildSqlStatements(db.schemaPrefix, table, db.useLocal, db.connectionType, db.autoQuery, fieldList, valueList, setClause, whereClause, fieldCount, pkCount, state))
		{
			explorer.close();
			db.disconnect();
			return;
		}
		//
		if(fieldCount.value == 0)
		{
			CDadosCarregados.setCodeEntry(getErrorState(state), -303, "There are no fields to insert on the table " + table, "1.102", state.offset);
			explorer.close();
			db.disconnect();
			return;
		}
		//
		String schemaPrefix = DatabaseConnection.findSchemaPrefix(table);
		//This query return pk count on the results. So we get a value for sure.
		if(!explorer.execute("Select Count(*) From " + schemaPrefix + "MFTBC, " + schemaPrefix + "MFTAB Where " + 
						"TABTAB = '" + table + "'" + " And " + 
						"TBCIDO = TABIDO And " + 
						"TBCKEY = 1"))
		{
			CDadosCarregados.setCodeEntry(getErrorState(state), -408, "Error reading the fields from the table " + table, "1.517", state.offset);
			explorer.close();
			db.disconnect();
			return;
		}
		//
		explorer.moveNext();
		if((!explorer.isEof()) && (pkCount.value < CUtil.StringToInt(explorer.readString(0)))) //Force user to specify all the key fields
		{
			CDadosCarregados.setCodeEntry(getErrorState(state), -7, "Primary key for table \"" + table + "\" not specified!", "1.518", state.offset);
			explorer.close();
			db.disconnect();
			return;
		}
		//
		if(pkCount.value != 0)
		{
			String testQuery;
			if(db.autoQuery)
				if(db.noLoginOnly)
					testQuery = "Select * From " + db.schemaPrefix + "\"" + table + "\"(nolock) Where " + whereClause.value;
				else
					testQuery = "Select * From " + db.schemaPrefix + "\"" + table + "\" Where " + whereClause.value;
			else
				if(db.noLoginOnly)
					testQuery = "Select * From " + db.schemaPrefix + table + "(nolock) Where " + whereClause.value;
				else
					testQuery = "Select * From " + db.schemaPrefix + table + " Where " + whereClause.value;
			//Look for an existing record with the same PK
			if(!db.executeSql(testQuery))
			{
				CDadosCarregados.setCodeEntry(getErrorState(state), -304, "Error reading the records from the table " + table + "\n" + db.errorMessage, "1.103", state.offset);
				explorer.close();
				db.disconnect();
				return;
			}
			//
			db.moveNext();
			if(db.isEof()) //No record found for the key
			{
				//Insert
				//Close the field and value lists
				fieldList.value = fieldList.value + ")";
				valueList.value = valueList.value + ")";
				//
				if(!db.executeSql(fieldList.value + valueList.value))
				{
					CDadosCarregados.setCodeEntry(getErrorState(state), -305, "Error inserting a record on the table " + table + "\n" + db.errorMessage, "1.104", state.offset);
					explorer.close();
					db.disconnect();
					return;
				}
			}
			else //Record found, need to update
				if(!db.executeSql(setClause.value + " Where " + whereClause.value))
				{
					CDadosCarregados.setCodeEntry(getErrorState(state), -309, "Error updating a record from the table " + table + "\n" + db.errorMessage, "1.105", state.offset);
					explorer.close();
					db.disconnect();
					return;
				}
		}
		else
		{
			//Close the field and value lists
			fieldList.value = fieldList.value + ")";
			valueList.value = valueList.value + ")";
			//
			if(!db.executeSql(fieldList.value + valueList.value))
			{
				CDadosCarregados.setCodeEntry(getErrorState(state), -305, "Error inserting a record on the table " + table + "\n" + db.errorMessage, "1.106", state.offset);
				explorer.close();
				db.disconnect();
				return;
			}
		}
		//
		db.disconnect();
		//Refresh the query if present on the query list
		int i = 0;
		while(i < tableCount)
		{
			if(tables[i].tableName.equalsIgnoreCase(table))
			{
				//The query for records already exists.
				int savedPosition = tables[i].recordSet.count;
				//Refresh the query
				if(!queryTable(i, state))
				{
					explorer.close();
					return;
				}
				if(!CUtil.setPosition(tables[i].recordSet, savedPosition)) //Position no longer valid, so rewind
					CUtil.rewind(tables[i].recordSet);
				//
				break;
			}
			//
			i++;
		}
		//
		CDadosCarregados.clearCodeEntry(getErrorState(state));
		explorer.close();
	}

	int nextControlIndex(final int controlType, final PageControlSet rec)
	//============================================================
	{
		final IntHolder result = new IntHolder(-1);
		//
		for(int i = 0; i < rec.type8Count; i++)
			if(rec.type8Controls[i].type == controlType)
			{
				final int j = i;
				CUtil.runOnUiThread(true, uiHandler, new UiAction()
				//----------------------
				{
					@Override
					public void run()
					//---------
					{
						result.value = rec.type8Controls[j].getSelectedIndex();
					}
				});
				//
				if(result.value < 0)
					result.value = 0;
				else
					result.value = result.value + 1;
			}
		//
		for(int i = 0; i < rec.type6Count; i++)
			if(rec.type6Controls[i].type == controlType)
			{
				result.value = rec.type6Controls[i].getSelectedPosition();
				if(result.value < 0)
					result.value = 0;
				else
					result.value = result.value + 1;
			}
		//
		for(int i = 0; i < rec.type4Count; i++)
			if(rec.type4Controls[i].type == controlType)
			{
				result.value = rec.type4Controls[i].selectedIndex;
				if(result.value < 0)
					result.value = 0;
				else
					result.value = result.value + 1;
			}
		//
		for(int i = 0; i < rec.type9Count; i++)
			if(rec.type9Controls[i].type == controlType)
			{
				result.value = rec.type9Controls[i].getSelectedRow();
				if(result.value < 0)
					result.value = 0;
				else
					result.value = result.value + 1;
			}
		//
		for(int i = 0; i < rec.type13Count; i++)
			if(rec.containers[i].type == controlType)
			{
				result.value = rec.containers[i].getSelectedIndex();
				if(result.value < 0)
					result.value = 0;
				else
					result.value = result.value + 1;
			}
		//
		if(result.value < 0) //Then maybe it´s placed on some of the containers
		{
			for(int i = 0; i < rec.type13Count; i++)
			{
				PageControlSet rec2 = rec.containers[i].getCurrentRow();
				//
				if(rec2 != null)
					result.value = nextControlIndex(controlType, rec2);
				//
				if(result.value >= 0)
					break;
			}
		}
		//
		return result.value;
	}

	//Build a NDEF message and store it in the target variable
	public void writeNfcMessage(final ScannerState state)
	//=============================================
	{
		//======== Extract parameters ========
		CMyToken token = new CMyToken(getTokenString(state), tokenSeparator);
		int sourceMsgType = CUtil.StringToInt(CalculaExpressaoNum(token.GetNextToken(), getVars(state)));
		String sourceMsg = CalculaExpressaoStr(token.GetNextToken(), getVars(state));
		String destVar = token.GetNextToken();
		int type = CUtil.StringToInt(CalculaExpressaoNum(token.GetNextToken(), getVars(state)));
		//
		NdefMessage msg = null;
		//
		if(sourceMsgType == 2) //We are using an existing message
			//Then we get it to append to it
			try
			{
				msg = new NdefMessage(CUtil.stringToBytes(sourceMsg));
			}
			catch(Exception e)
			{
				CDadosCarregados.setCodeEntry(getErrorState(state), -1, "Error loading source message!\r\n" + CUtil.exceptionMessage(e), "1.2086", state.offset);
				return;
			}
		//
		NdefRecord record;
		//
		try
		{
			//Calculate the Ndef record to add to the message
			if(type == 1) //TNF record
			{
				int tnfType = CUtil.StringToInt(CalculaExpressaoNum(token.GetNextToken(), getVars(state)));
				if((tnfType < 0) || (tnfType > 7))
				{
					CDadosCarregados.setCodeEntry(getErrorState(state), -1, "Invalid TNF type specifyed!", "1.2087", state.offset);
					return;
				}
				byte[] recordType = CUtil.stringToBytes(CalculaExpressaoStr(token.GetNextToken(), getVars(state)));
				byte[] payload = CUtil.stringToBytes(CalculaExpressaoStr(token.GetNextToken(), getVars(state)));
				byte[] id = CUtil.stringToBytes(CalculaExpressaoStr(token.GetNextToken(), getVars(state)));
				//
				record = new NdefRecord((short) tnfType, recordType, id, payload);
			}
			else if(type == 2) //Uri record
			{
				String uri = CalculaExpressaoStr(token.GetNextToken(), getVars(state));
				//
				record = NdefRecord.createUri(uri);
				//Get and fix id
				byte[] id = CUtil.stringToBytes(CalculaExpressaoStr(token.GetNextToken(), getVars(state)));
				if(id != null)
					record = new NdefRecord(record.getTnf(), record.getType(), id, record.getPayload());
			}
			else if(type == 3) //Text record
			{
				//Extract parameters
				String languageCode = CalculaExpressaoStr(token.GetNextToken(), getVars(state));
				String text = CalculaExpressaoStr(token.GetNextToken(), getVars(state));
				byte[] recordType = CUtil.stringToBytes("T");
				byte[] id = CUtil.stringToBytes(CalculaExpressaoStr(token.GetNextToken(), getVars(state)));
				byte[] languageCodeBytes = CUtil.toUtf8Bytes(languageCode);
				byte[] textBytes = CUtil.toUtf8Bytes(text);
				//Build the text record payload: status byte, language code, text
				byte[] payload = new byte[1 + languageCodeBytes.length + 
				                          textBytes.length];
				payload[0] = 0;
				payload[0] &= 0x7F; // Bit_7 == 0 -> Text encoding UTF-8
				payload[0] |= (byte) (0x3F & (byte) languageCodeBytes.length); // Bits_5_0 -> Length of IANA language code
				//Copy locale bytes to our payload
				System.arraycopy(languageCodeBytes, 0, payload, 1, languageCodeBytes.length);
				//Copy text bytes to our payload. Append it to the locale bytes we added
				System.arraycopy(textBytes, 0, payload, 1 + languageCodeBytes.length, textBytes.length);
				record = new NdefRecord(NdefRecord.TNF_WELL_KNOWN, recordType, id, payload);
			}
			else if(type == 4) //Mime record
			{
				String recordType = CalculaExpressaoStr(token.GetNextToken(), getVars(state));
				byte[] data = CUtil.stringToBytes(CalculaExpressaoStr(token.GetNextToken(), getVars(state)));
				//
				record = NdefRecord.createMime(recordType, data);
				//Get and fix id
				byte[] id = CUtil.stringToBytes(CalculaExpressaoStr(token.GetNextToken(), getVars(state)));
				if(id != null)
					record = new NdefRecord(record.getTnf(), record.getType(), id, record.getPayload());
			}
			else if(type == 5) //Smart poster record
			{
				byte[] recordType = CUtil.stringToBytes("Sp");
				byte[] payload = CUtil.stringToBytes(CalculaExpressaoStr(token.GetNextToken(), getVars(state)));
				byte[] id = CUtil.stringToBytes(CalculaExpressaoStr(token.GetNextToken(), getVars(state)));
				//
				record = new NdefRecord(NdefRecord.TNF_WELL_KNOWN, recordType, id, payload);
			}
			else if(type == 6) //External record
			{
				//Extract parameters
				String domain = CalculaExpressaoStr(token.GetNextToken(), getVars(state));
				String type2 = CalculaExpressaoStr(token.GetNextToken(), getVars(state));
				byte[] data = CUtil.stringToBytes(CalculaExpressaoStr(token.GetNextToken(), getVars(state)));
				//
				record = NdefRecord.createExternal(domain, type2, data);
				byte[] id = CUtil.stringToBytes(CalculaExpressaoStr(token.GetNextToken(), getVars(state)));
				if(id != null)
					record = new NdefRecord(record.getTnf(), record.getType(), id, record.getPayload());
			}
			else
			{
				CDadosCarregados.setCodeEntry(getErrorState(state), -1, "Invalid message type parameter!", "1.2088", state.offset);
				return;
			}
		}
		catch(Exception e)
		{
			CDadosCarregados.setCodeEntry(getErrorState(state), -1, "Error creating Ndef record!\r\n" + CUtil.exceptionMessage(e), "1.2089", state.offset);
			return;
		}
		//
		try
		{
			//If we weren´t using an existing message
			if(msg == null)
				//Create a new NdefMessage
				msg = new NdefMessage(record);
			else
			{
				//Add the record to the existing one and create a new message	
				NdefRecord[] recs = msg.getRecords();
				NdefRecord[] newRecs = new NdefRecord[recs.length + 1];
				System.arraycopy(recs, 0, newRecs, 0, recs.length);
				newRecs[recs.length] = record;
				msg = new NdefMessage(newRecs);
			}
		}
		catch(Exception e)
		{
			CDadosCarregados.setCodeEntry(getErrorState(state), -1, "Error adding Ndef record to Ndef message!\r\n" + CUtil.exceptionMessage(e), "1.2092", state.offset);
			return;
		}
		//
		SetTarget(destVar, CUtil.bytesToCharString(msg.toByteArray()), true, true, getVars(state));
		//
		CDadosCarregados.clearCodeEntry(getErrorState(state));
	}

	//Update table configuration with a new setup
	void updateTableConfig(ScannerState state)
	//=========================
	{
		CMyToken token = new CMyToken(getTokenString(state), tokenSeparator);
		String cmd = token.GetNextToken();
		String table = CUtil.extractBetween("TBL(", token.GetNextToken(), ")");
		CUtil.StringToInt(CalculaExpressaoNum(token.GetNextToken(), getVars(state)));
		String cacheData = token.GetNextToken();
		CUtil.StringToInt(CalculaExpressaoNum(token.GetNextToken(), getVars(state)));
		String proposedCacheId = token.GetNextToken();
		//
		for(int i = 0; i < tableCount; i++)
			if(tables[i].tableName.equalsIgnoreCase(table))
			{
				tables[i].queryVersion = cmd;
				if(cmd.equals("2.4"))
				{
					tables[i].cacheData = cacheData;
					tables[i].cacheId = proposedCacheId;
					tables[i].cacheExtra = "";
					tables[i].cacheExtraId = "";
				}
				else
				{
					tables[i].cacheData = cacheData;
					tables[i].cacheId = proposedCacheId;
					tables[i].cacheExtra = "";
					tables[i].cacheExtraId = "";
				}
				//
				break;
			}
	}

	boolean createControls()
	//=================
	{
		controls = new PageControlSet();
		//
		String err = controls.loadControls(this, 0, true, null, null);
		if(!err.equals(""))
		{
			CUtil.showMessage(err, this);
			return false;
		}
		//
		return true;
	}
	
	public CMyFormDlg getRootDlg()
	//================================
	{
		CMyFormDlg rec = this;
		//
		while((rec != null) && (!rec.busy))
			rec = rec.parentForm;
		//
		return rec;
	}
	
	public void disconnectNfc(final ScannerState state)
	//===============================================
	{
		CUtil.runOnUiThread(true, uiHandler, new UiAction()
		//========================
		{
			@Override
			public void run()
			//---------
			{
				NfcController nfc = CDadosCarregados.nfcController;
				if(nfc != null)
				{
					String res = nfc.disableNfc();
					//
					if(!res.equals(""))
					{
						CDadosCarregados.setCodeEntry(getErrorState(state), -1, "Error disconnecting from NFC device!\r\n" + res, "1.2081", state.offset);
						return;
					}
					//
					CDadosCarregados.nfcController = null;
				}
				//
				CDadosCarregados.clearCodeEntry(getErrorState(state));
			}
		});
	}
	boolean modalDialog;
	boolean noTitleBar;
	boolean showProgressBar;
	boolean showResizeArrow;
	int backgroundStyle;
	int backgroundScaleMode;
	String backgroundAssetName;
	boolean dontCheckNullKeys;
	volatile boolean isDialog;
	boolean isFullscreen;
	boolean mapStatusBarColorToBackground;
	int[] listLabelIds;
	double[] columnWidths;
	int tabletColumns;
	int screenWidth;
	int screenHeight;
	boolean asyncTaskRunning;
	boolean isNestedCall;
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

						PageControlSet c = controls;

						if (i >= 0)
						{
							c = controls.containers[i].getCurrentRow();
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
								c.type12Controls[j].getView().requestFocus();
								return;
							}
						}
						for (int j = 0; j < c.type14Count; j++)
						{
							if (c.listContainers[j].type == id)
							{
								c.listContainers[j].getView().requestFocus();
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

				int id = controls.getTypeByName(name);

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
			CDadosCarregados.setCodeEntry(getErrorState(state), -6, msg, "1.798", state.offset);
			return;
		}

		--id;

		CDadosCarregados.libraryHandles[id] = NativeDll.LoadLibrary(dllName);

		// A zero handle means loading failed; the failed value stays stored in the slot.
		if (CDadosCarregados.libraryHandles[id] == 0L)
		{
			String err = NativeDll.GetLastError();
			String msg = "Error Loading DLL!\r\n" + err;
			CDadosCarregados.setCodeEntry(getErrorState(state), -801, msg, "1.799", state.offset);
			return;
		}

		CDadosCarregados.clearCodeEntry(getErrorState(state));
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
			DbQuery q = new DbQuery(CDadosCarregados.mainDatabase);

			if (q.execute("Select LVRIDV From " + subProject + "MFLVR Where LVRIDJ="
							+ formId
							+ " And LVRNOM='"
							+ safeName
							+ "'"))
			{
				q.moveFirst();

				if (!q.isEof()) {
					int ret = CUtil.StringToInt(q.readString(0));
					q.close();
					return ret;
				}
			}

			q.close();
		}
		else {
			DbQuery q = new DbQuery(CDadosCarregados.mainDatabase);

			if (q.execute("Select VARIDV From " + subProject + "MFVAR Where VARNOM='"
							+ safeName
							+ "'"))
			{
				q.moveFirst();

				if (!q.isEof()) {
					int ret = CUtil.StringToInt(q.readString(0));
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

		if (CDadosCarregados.nfcController == null)
		{
			String msg = "Not connected to NFC device!";
			CDadosCarregados.setCodeEntry(getErrorState(state), -1, msg, "1.2101", state.offset);
			return;
		}

		IntHolder holder = new IntHolder(0);
		String err = CDadosCarregados.nfcController.detectTagType(holder);

		// An empty error string means the tag type was read into holder.
		if (!err.equals(""))
		{
			String msg = "Error retrieving tag type!\r\n" + err;
			CDadosCarregados.setCodeEntry(getErrorState(state), -1, msg, "1.2102", state.offset);
			return;
		}

		String x = CUtil.intToText(holder.value);

		// The tag type is written as a number into the destination named by the first token;
		// arrays are allowed.
		SetTarget(dest, x, true, false, getVars(state));

		CDadosCarregados.clearCodeEntry(getErrorState(state));
	}

	int color;	

	Runnable myRunnable; 

	int count;	

	volatile Intent intent;	

	boolean dirty5;

	boolean hasControls;	

	boolean needRefresh;

	public boolean hasCommands;		

	boolean scaleFlag;	
	
	void applyCommand(final ScannerState state, final int ctrl) 
	{
		CMyToken token;
		String targetId;			
		final String commandCode;			
		String commandValue;		
		String typeIndexExpr;	
		final int typeIndex;
		final int rowSelector;

		token = new CMyToken(getTokenString(state),tokenSeparator);

		targetId = token.GetNextToken();

		commandCode = token.GetNextToken();

		commandValue = token.GetNextToken();

		typeIndexExpr = token.GetNextToken();

		// A PLANE(expr) wrapper is removed before evaluating, so PLANE(2) and 2 give the same
		// typeIndex.
		if (CUtil.leftText(typeIndexExpr,6).equalsIgnoreCase("PLANE("))
			typeIndex = CUtil.StringToInt(CalculaExpressaoNum(CUtil.extractBetween("PLANE(",typeIndexExpr,")"),getVars(state)));	
		else
			typeIndex = CUtil.StringToInt(CalculaExpressaoNum(typeIndexExpr,getVars(state)));	

		rowSelector = CUtil.StringToInt(CalculaExpressaoNum(token.GetNextToken(),getVars(state)));

		// Each command code decides whether its value is evaluated as a string or numeric
		// expression before any control is touched. Codes 49 to 52 leave an empty value
		// unevaluated, because for those codes an empty value clears the limit.
		switch (CUtil.StringToInt(commandCode))	
		{
			case 0: 
				commandValue = CalculaExpressaoStr(commandValue,getVars(state));
				break;

			case 1: 
				commandValue = CalculaExpressaoNum(commandValue,getVars(state));
				break;

			case 2: 
				commandValue = CalculaExpressaoNum(commandValue,getVars(state));				
				break;

			case 3: 
				commandValue = CalculaExpressaoNum(commandValue,getVars(state));				
				break;

			case 4: 
				commandValue = CalculaExpressaoStr(commandValue,getVars(state));				
				break;

			case 5: 
				commandValue = CalculaExpressaoStr(commandValue,getVars(state));				
				break;

			case 6: 
				commandValue = CalculaExpressaoStr(commandValue,getVars(state));				
				break;

			case 7: 
				commandValue = CalculaExpressaoNum(commandValue,getVars(state));				
				break;

			case 8: 
				commandValue = CalculaExpressaoNum(commandValue,getVars(state));				
				break;

			case 9: 
				commandValue = CalculaExpressaoNum(commandValue,getVars(state));				
				break;
				
			case 10: 
				commandValue = CalculaExpressaoNum(commandValue,getVars(state));				
				break;

			case 11: 
				commandValue = CalculaExpressaoNum(commandValue,getVars(state));				
				break;

			case 12: 
				commandValue = CalculaExpressaoNum(commandValue,getVars(state));				
				break;

			case 13: 
				commandValue = CalculaExpressaoNum(commandValue,getVars(state));								
				break;

			case 14: 
				commandValue = CalculaExpressaoStr(commandValue,getVars(state));				
				break;
				
			case 15: 
				commandValue = CalculaExpressaoStr(commandValue,getVars(state));				
				break;

			case 16: 
				commandValue = CalculaExpressaoNum(commandValue,getVars(state));				
				break;

			case 17: 
				commandValue = CalculaExpressaoNum(commandValue,getVars(state));
				break;

			case 18: 
				commandValue = CalculaExpressaoStr(commandValue,getVars(state));				
				break;

			case 19: 
				commandValue = CalculaExpressaoStr(commandValue,getVars(state));				
				break;

			case 20: 
				commandValue = CalculaExpressaoNum(commandValue,getVars(state));				
				break;

			case 49: 
				if (!commandValue.equals(""))					
					commandValue = CalculaExpressaoNum(commandValue,getVars(state));				
				break;
			case 50: 
				if (!commandValue.equals(""))					
					commandValue = CalculaExpressaoNum(commandValue,getVars(state));				
				break;
			case 51: 
				if (!commandValue.equals(""))					
					commandValue = CalculaExpressaoNum(commandValue,getVars(state));				
				break;
			case 52: 
				if (!commandValue.equals(""))					
					commandValue = CalculaExpressaoNum(commandValue,getVars(state));				
				break;

			default:
				break;
		}

		final CMyToken targetIdToken = new CMyToken(targetId,rowSep);
		final BooleanHolder containerFound = new BooleanHolder(false);
		final String commandValueFinal = commandValue;

		// All control changes run on the UI thread through uiHandler; the values used inside are
		// captured in final locals first.
		CUtil.runOnUiThread(true,uiHandler, new UiAction() {

			@Override
			public void run() {

		while (targetIdToken.HasTokens()) 
		{
			// Reset for each target, so a match on one target does not carry over to the next.
			containerFound.value = false;
			
			String targetControl = targetIdToken.GetNextToken();

			// CURRENTCTRL is rewritten to CTRL(ctrl) for the control that raised the command.
			if (targetControl.equalsIgnoreCase("CURRENTCTRL")) 
			{
				targetControl = "CTRL(" + CUtil.LongToString(ctrl) + ")";
			}
			else if (CUtil.leftText(targetControl,8).equalsIgnoreCase("DYN_CTRL")) 
			{
				// DYN_CTRL(expr) is resolved by name at run time; the text between the first 9
				// characters and the closing parenthesis is the name expression. An unknown name
				// skips this target without error.
				String targetCtrlName = CMyFormDlg.this.CalculaExpressaoStr(CUtil.middleText(targetControl,9,targetControl.length()-10),CMyFormDlg.getVars(state));

				int index = CMyFormDlg.this.controls.getTypeByName(targetCtrlName);
				if (index < 0) 
				{
					continue;
				}
				targetControl = "CTRL(" + CUtil.intToText(index) + ")";
			}

			// the index filter only applies to CTRL_TYP targets with a non-negative index
			int typeFilter = typeIndex;
			boolean isTypeTarget = CUtil.leftText(targetControl,8).equalsIgnoreCase("CTRL_TYP");
			int indexFilter = -2;
			if (!isTypeTarget)
				typeFilter = -2;
			if (typeFilter >= 0)
				indexFilter = typeFilter;

			// FORM targets change the dialog itself and never reach the control search; codes not
			// listed here do nothing for FORM.
			if (CUtil.leftText(targetControl,4).equalsIgnoreCase("FORM")) 
			{
				if (commandCode.equals("1")) 
				{
					if (commandValueFinal.equals("1")) 
					{
						CMyFormDlg.this.dirty3 = true;
						CMyFormDlg.this.setVisible(true);
					}
					else 
					{
						CMyFormDlg.this.dirty3 = false;
						CMyFormDlg.this.setVisible(false);
					}
				}
				else if (commandCode.equals("4")) 
				{
					CMyFormDlg.this.currentCode = commandValueFinal;
					CMyFormDlg.this.setTitle(CMyFormDlg.this.currentCode);
				}
				else if (commandCode.equals("6")) 
				{
					CMyFormDlg.this.mode = CUtil.parseColorOrBlack(commandValueFinal);
					CMyFormDlg.this.applyLayout();
				}
				else if (commandCode.equals("7")) 
				{
					CMyFormDlg.this.applyViewLayout(CMyFormDlg.this.controls.layout,7,CUtil.StringToInt(commandValueFinal),true,0);
				}
				else if (commandCode.equals("8")) 
				{
					CMyFormDlg.this.applyViewLayout(CMyFormDlg.this.controls.layout,8,CUtil.StringToInt(commandValueFinal),true,0);
				}
				else if (commandCode.equals("9")) 
				{
					CMyFormDlg.this.applyViewLayout(CMyFormDlg.this.controls.layout,9,CUtil.StringToInt(commandValueFinal),true,0);
				}
				else if (commandCode.equals("10")) 
				{
					CMyFormDlg.this.applyViewLayout(CMyFormDlg.this.controls.layout,10,CUtil.StringToInt(commandValueFinal),true,0);
				}
				else if (commandCode.equals("19")) 
				{
					CMyFormDlg.this.formName = commandValueFinal;
				}
				continue;
			}

			int targetCtrl;
			int targetType;
			if (CUtil.leftText(targetControl,8).equalsIgnoreCase("CTRL_TYP")) 
			{
				targetType = CUtil.StringToInt(CUtil.extractBetween("CTRL_TYP(",targetControl,")"));
				targetCtrl = -1;
			}
			else 
			{
				targetCtrl = CUtil.StringToInt(CUtil.extractBetween("CTRL(",targetControl,")"));
				targetType = -1;
			}

			PageControlSet currentContainer = CMyFormDlg.this.controls;
			int rowExhausted = 1;
			int currentRecord = 0;
			int containerIndex = -1;
			while (currentContainer != null) 
			{
				int recordCount = currentContainer.controlCount;
				FormControl[] list = currentContainer.controls;
				// A CTRL(n) target matches on the control's type; a CTRL_TYP(n) target matches on
				// its level and, when indexFilter is set, its index. The unused side of each pair
				// is -1 or -2 so it can never match. Level-10 components flagged excluded are
				// always skipped.
				for (int i = 0; i < recordCount; i++) 
				{
					if ((list[i].level != 10 || !((ComponentDesc)list[i]).excluded)
							&& (list[i].type == targetCtrl || list[i].level == targetType && (indexFilter < 0 || indexFilter == list[i].index)))
					{
						if (commandCode.equals("0")) 
						{
							list[i].setCaption(commandValueFinal);
						}
						else if (commandCode.equals("1")) 
						{
							list[i].setEnabled(commandValueFinal.equals("1"));
							if (list[i].binding != null && list[i].source == FormControl.ValueSource.CUSTOM)
							{
								list[i].binding.setEnabled(commandValueFinal.equals("1"));
							}
						}
						else if (commandCode.equals("2")) 
						{
							// Values 1 and 3 both show the control; only 3 also marks a level-2
							// edit control as synced.
							if (!commandValueFinal.equals("1") && !commandValueFinal.equals("3")) 
							{
								list[i].setVisible(false);	
							}								
							else 
							{
								list[i].setVisible(true);	
							}

							if (list[i].level==2)
							{
								((EditControl)list[i]).setSynced(commandValueFinal.equals("3"));
							}
						}
						else if (commandCode.equals("3")) 
						{
							if (commandValueFinal.equals("1"))
								list[i].checked = true;
							else
								list[i].checked = false;
						}
						else if (commandCode.equals("4")) 
						{
							list[i].setStyle(commandValueFinal);
						}
						else if (commandCode.equals("5")) 
						{
							list[i].setName(commandValueFinal);
						}
						else if (commandCode.equals("6")) 
						{
							// A bound control in CUSTOM or STANDARD mode only forwards the value
							// to its binding; in NONE mode both get it.
							if (list[i].binding != null) 
							{
								if (list[i].source == FormControl.ValueSource.NONE) 
								{
									list[i].setValue(commandValueFinal);
								}
								list[i].binding.setValue(commandValueFinal);
							}
							else
								list[i].setValue(commandValueFinal);
						}
						else if (commandCode.equals("7")) 
						{
							list[i].setColumnCount(CUtil.StringToInt(commandValueFinal));
							if (list[i].binding != null)
								list[i].binding.setColumnCount(CUtil.StringToInt(commandValueFinal));
						}
						else if (commandCode.equals("8")) 
						{
							list[i].setRowCount(CUtil.StringToInt(commandValueFinal));
							if (list[i].binding != null)
								list[i].binding.setRowCount(CUtil.StringToInt(commandValueFinal));
						}
						else if (commandCode.equals("9")) 
						{
							list[i].setSelectedIndex(CUtil.StringToInt(commandValueFinal));
							if (list[i].binding != null)
								list[i].binding.setSelectedIndex(CUtil.StringToInt(commandValueFinal));
						}
						else if (commandCode.equals("10")) 
						{
							list[i].setPosition(CUtil.StringToInt(commandValueFinal));
							if (list[i].binding != null)
								list[i].binding.setPosition(CUtil.StringToInt(commandValueFinal));
						}
						else if (commandCode.equals("11")) 
						{
							// Switching to CUSTOM resets the value to -1 and enables the binding
							// only if the control itself is enabled. Switching to NONE copies the
							// binding's foreColor back as the value.
							if (commandValueFinal.equals("1"))
							{
								if (list[i].binding != null) 
								{
									if (list[i].enabled)
										list[i].binding.setEnabled(true);
									list[i].setSource(FormControl.ValueSource.CUSTOM);										
									list[i].setValue("-1");
								}
								else
								{
									list[i].setSource(FormControl.ValueSource.STANDARD);
								}
							}
							else
							{
								list[i].setSource(FormControl.ValueSource.NONE);									
								if (list[i].binding != null)
								{
									list[i].binding.setEnabled(false);
									list[i].setValue(list[i].binding.foreColor);
								}
							}
						}
						else if (commandCode.equals("13")) 
						{
							// The index is clamped to 0..99, so -5 becomes 0 and 150 becomes 99.
							list[i].index = CUtil.StringToInt(commandValueFinal);
							if (list[i].index < 0)
								list[i].index = 0;
							else if (list[i].index > 99)
								list[i].index = 99;
							if (list[i].binding != null)
								list[i].binding.index = list[i].index;
							
							// A control stays usable only when it is enabled and its index is 0 or
							// equals currentIndex; index 0 is treated as always shown.
							if (((list[i].index == CMyFormDlg.this.currentIndex) || list[i].index == 0) && list[i].enabled)
							{
								list[i].applyEnabled(true);
								if (list[i].binding != null && list[i].source == FormControl.ValueSource.CUSTOM)
								{
									list[i].binding.applyEnabled(true);
								}
							}
							else
							{
								list[i].applyEnabled(false);
								if (list[i].binding != null && list[i].source == FormControl.ValueSource.CUSTOM)
								{
									list[i].binding.applyEnabled(false);
								}
							}
						}
						else if (commandCode.equals("14")) 
						{
							if (list[i].level==2)
								((EditControl)list[i]).setHint(commandValueFinal);
						}
						else if (commandCode.equals("15")) 
						{
							list[i].setDisplay(commandValueFinal, list[i].size[0], list[i].size[1], list[i].fontSize);
						}
						else if (commandCode.equals("16")) 
						{
							int [] sizeArray = {list[i].size[0], list[i].size[1]};
							// axisIndex picks which entry of the size pair is replaced, so 0
							// changes size[0] and 1 changes size[1].
							sizeArray[CMyFormDlg.this.axisIndex] = CUtil.StringToInt(commandValueFinal);								
							list[i].setDisplay(list[i].label, sizeArray[0], sizeArray[1], list[i].fontSize);
						}
						else if (commandCode.equals("17")) 
						{
							list[i].setDisplay(list[i].label, list[i].size[0], list[i].size[1], CUtil.StringToInt(commandValueFinal));
						}
						else if (commandCode.equals("18")) 
						{
							if (list[i].level==11)
								((PictureControl)list[i]).setAltImageFile(commandValueFinal);
						}
						else if (commandCode.equals("19")) 
						{
							list[i].hint = commandValueFinal;
						}
						else if (commandCode.equals("20")) 
						{
							list[i].setSize(CUtil.StringToInt(commandValueFinal));								
						}
						else if (commandCode.equals("49")) 
						{
							if (list[i].level==2)
							{
								EditControl ed = (EditControl)list[i];
								
								// A max length applies only to kind-1 edit controls; any other
								// kind, or an empty value, removes all input filters.
								if (!commandValueFinal.equals("") && ed.kind == 1)
								{	
									ed.hasMaxLength = true;
									ed.maxLength = CUtil.StringToInt(commandValueFinal);
									EditText editor = ed.editor;
									if (editor != null)
										editor.setFilters(new InputFilter[] { new InputFilter.LengthFilter(ed.maxLength) });
								}
								else
								{
									ed.hasMaxLength = false;
									EditText editor = ed.editor;
									if (editor != null)
										editor.setFilters(new InputFilter[0]);
								}

								// The focus listener is rebuilt after every limit change so it
								// sees the new settings.
								ed.setupFocusListener();
							}								
						}
						else if (commandCode.equals("50")) 
						{
							if (list[i].level==2)
							{
								EditControl ed = (EditControl)list[i];
								// Minimum, maximum and decimals apply only to kind-2 edit
								// controls; otherwise the flag is cleared.
								if (!commandValueFinal.equals("") && ed.kind == 2)
								{	
									ed.hasMinimum = true;
									ed.minimum = CUtil.StringToDouble(commandValueFinal);
								}
								else
									ed.hasMinimum = false;

								ed.setupFocusListener();
							}								
						}
						else if (commandCode.equals("51")) 
						{
							if (list[i].level==2)
							{
								EditControl ed = (EditControl)list[i];
								if (!commandValueFinal.equals("") && ed.kind == 2)
								{	
									ed.hasMaximum = true;
									ed.maximum = CUtil.StringToDouble(commandValueFinal);
								}
								else
									ed.hasMaximum = false;

								ed.setupFocusListener();
							}								
						}
						else if (commandCode.equals("52") && list[i].level==2) 
						{
							EditControl ed = (EditControl)list[i];
							if (!commandValueFinal.equals("") && ed.kind == 2)
							{	
								ed.hasDecimals = true;
								ed.decimalPlaces = CUtil.StringToInt(commandValueFinal);
							}
							else
								ed.hasDecimals = false;

							ed.updateInputType();

							ed.setupFocusListener();
						}

						// A CTRL(n) target names one control, so the scan of this container stops
						// at the first match; CTRL_TYP targets keep going and hit every matching
						// control in every container visited.
						if (list[i].type == targetCtrl) 
						{
							containerFound.value = true;
							break;
						}
					}
				}

				// move on to the next row container to search
				PageControlSet nextContainer = null;
				if (rowSelector < 0) 
				{
					while (true)
					{
						PageControlSet root = CMyFormDlg.this.controls;
						// The loop ends with currentContainer still null once containerIndex
						// reaches tableCount, which ends the outer while loop.
						if (containerIndex >= root.type9Count)
							break;
						// rowExhausted starts at 1, so the first pass moves to table 0 and row -1;
						// the increment below then makes the first row read row 0. When getRow
						// returns null, that table is done and the next pass moves to the next
						// table.
						if (rowExhausted != 0)
						{
							containerIndex++;
							currentContainer = null;
							rowExhausted = 0;
							currentRecord = -1;
							continue;
						}
						currentRecord++;
						currentContainer = root.containers[containerIndex].getRow(currentRecord);
						if (currentContainer != null)
							break;
						rowExhausted = 1;
					}
				}
				else 
				{
					containerIndex++;
					while (true)
					{
						PageControlSet root = CMyFormDlg.this.controls;
						if (containerIndex < root.type9Count)
						{
							// A positive rowSelector is 1-based, so rowSelector 3 reads row index
							// 2 of each table. Zero means the table's current row. Tables with no
							// such row are skipped.
							int rowNumber = rowSelector;
							if (rowNumber > 0)
							{
								rowNumber--;
								nextContainer = root.containers[containerIndex].getRow(rowNumber);
							}
							else
							{
								nextContainer = root.containers[containerIndex].getCurrentRow();
							}
							if (nextContainer == null)
							{
								containerIndex++;
								continue;
							}
						}
						// When every table has been tried, nextContainer is still null, so the
						// outer search loop ends.
						currentContainer = nextContainer;
						break;
					}
				}
			}
		}
			}});
	}

	/**
	 * Returns a variable's text, wrapped in single quotes when it is flagged as a string, so it
	 * can be pasted back into an expression. Global reads return an empty string with no var set;
	 * non-global, non-array reads fall back to the shared project variables. The index is not
	 * range-checked.
	 */
	String readVariable(String readArgument, boolean isArray, boolean isGlobal, TempVars varSet) 
	{
		int index;
		boolean[] stringFlags;
		String[] values;
		
		index = CUtil.StringToInt(readArgument);
		
		if (isGlobal) 
		{
			if (varSet == null) return "";
			
			if (varSet.m_variaveisString[index]) 
				return '\''+varSet.m_variaveis[index]+'\'';
			else
				return varSet.m_variaveis[index];
		}
		
		else if (isArray)	
		{
			if (flagValues[index])
				return '\''+fieldNames[index]+'\'';
			else
				return fieldNames[index];
		}
		else 
		{
			if (varSet == null)
			{ 
				stringFlags = CDadosCarregados.dbFieldFlags; 
				values = CDadosCarregados.dbFieldValues;
			}
			else 
			{
				stringFlags = varSet.variaveisStringProject; 
				values = varSet.variaveisProject;
			}

			if (stringFlags[index]) 
				return '\''+values[index]+'\'';
			else
				return values[index];
		}
	}

	/**
	 * Calls a native function. With a DLL(n) spec it uses library slot n, 1 to 10, which must
	 * already be loaded; without one it loads libraryFile just for this call and frees it
	 * afterwards.
	 */
	void callDllFunction(final ScannerState state) 
	{
		CMyToken token;
		String dllSpec;			
		String libraryFile;	
		final String functionName;		
		final int orderFlag;
		final int typeFlag;
		final String returnFormat;	
		final String parameters;	
		final int compatFlag;		
		long libraryHandle;		
		int dllIndex = -1;		 
		String error;

		token = new CMyToken(getTokenString(state),tokenSeparator);

		dllSpec = token.GetNextToken();

		libraryFile = CalculaExpressaoStr(token.GetNextToken(), getVars(state));

		functionName = CalculaExpressaoStr(token.GetNextToken(), getVars(state));
		// Evaluated for any side effects and the token is consumed to keep the field order; the
		// result is unused.
		CUtil.StringToInt(CalculaExpressaoNum(token.GetNextToken(),getVars(state)));
		orderFlag = CUtil.StringToInt(CalculaExpressaoNum(token.GetNextToken(),getVars(state)));
		typeFlag = CUtil.StringToInt(CalculaExpressaoNum(token.GetNextToken(),getVars(state)));
		returnFormat = token.GetNextToken();
		parameters = token.GetNextToken();
		CUtil.StringToInt(CalculaExpressaoNum(token.GetNextToken(),getVars(state)));
		compatFlag = CUtil.StringToInt(CalculaExpressaoNum(token.GetNextToken(),getVars(state)));
	
		CUtil.countFirstChar(parameters,rowSep);

		String libPath = CUtil.normalizePath(libraryFile);

		if (!dllSpec.equals("")) 
		{
			int dllId = CUtil.StringToInt(CalculaExpressaoNum(CUtil.extractBetween("DLL(",dllSpec,")"),getVars(state)));

			if ((dllId < 1) || (dllId > 10)) 
			{
				CDadosCarregados.setCodeEntry(getErrorState(state),-6,
						"Invalid DLL ID!\r\nID: "+CUtil.intToText(dllId),"1.802",state.offset);		
				return;
			}

			dllIndex = dllId - 1;

			if (CDadosCarregados.libraryHandles [dllIndex] == 0L) 
			{
				CDadosCarregados.setCodeEntry(getErrorState(state),-803,
						"DLL not loaded!\r\nID: "+CUtil.intToText(dllIndex+1),"1.803",state.offset);		
				return;
			}
		}

		if (dllIndex < 0) 
		{
			libraryHandle = NativeDll.LoadLibrary(libPath);
			if (libraryHandle == 0L) 
			{
				error = NativeDll.GetLastError();
				CDadosCarregados.setCodeEntry(getErrorState(state),-801,
						"Error Loading DLL!\r\n"+error,"1.804",state.offset);		
				return;
			}
		}
		else
			libraryHandle = CDadosCarregados.libraryHandles [dllIndex];

		final StringHolder dllResult = new StringHolder("");

		final long handleCopy = libraryHandle;
		
		CUtil.runOnUiThread(true, uiHandler, new UiAction() {

			@Override
			public void run() {
		// The native call runs on the UI thread; the result is read after this call returns.
		dllResult.value = NativeDll.DllRun(CMyFormDlg.this,CMyFormDlg.getVars(state),handleCopy,functionName,parameters,compatFlag,orderFlag,typeFlag,returnFormat);
			}});

		boolean ok = true;
		// Only a library loaded by this call is freed; slot libraries stay loaded.
		if (dllIndex < 0 && !NativeDll.FreeLibrary(libraryHandle)) 
		{
			error = NativeDll.GetLastError();
			CDadosCarregados.setCodeEntry(getErrorState(state),-802,
					"Error Unlading DLL!\r\n"+error,"1.801",state.offset);		
			ok = false;
		}
		// A result starting with "0:" carries its own error text after the prefix; any other
		// result starting with "0" uses the native last error. The error state is cleared only
		// when the call and any unload both succeeded.
		if (dllResult.value.startsWith("0:")) 
		{	
			CDadosCarregados.setCodeEntry(getErrorState(state),-804,
					"Error loading function from dll!\r\n"+CUtil.rightFrom(dllResult.value,2),"1.805",state.offset);		
		}
		else if (dllResult.value.startsWith("0")) 
		{	
			CDadosCarregados.setCodeEntry(getErrorState(state),-804,
					"Error loading function from dll!\r\n"+NativeDll.GetLastError(),"1.806",state.offset);		
		}
		else if (ok)
			CDadosCarregados.clearCodeEntry(getErrorState(state));
	}
	
	boolean showToolbar;
	int baseWidths[];
	int baseHeights[];
	
	boolean hasListButtons;
	boolean hasBackground;
	
	// //////////////////////////////////////////////////////////
	public void handleNdefCommand(ScannerState scannerState) {
		
		CMyToken tokens=new CMyToken(getTokenString(scannerState), tokenSeparator);
		String message=CalculaExpressaoStr(tokens.GetNextToken(), getVars(scannerState));
		int type=CUtil.StringToInt(CalculaExpressaoNum(tokens.GetNextToken(), getVars(scannerState)));
		
		NdefMessage parsedMessage;
		try	{
			parsedMessage =  new NdefMessage(CUtil.stringToBytes(message));
		}
		catch (Exception e)	{
			CDadosCarregados.setCodeEntry(getErrorState(scannerState), -1,
					"Error loading message!\r\n" + CUtil.exceptionMessage(e), "1.2093", scannerState.offset);
			return;
		}

		// 0=Contagem; 1=TNF; 2=Uri; 3=Text; 4=Mime; 5=Smart Poster; 6=External
		if (type==0) {
			// Option 0 only stores the record count and needs no index token.
			SetTarget(tokens.GetNextToken(), CUtil.intToText(parsedMessage.getRecords().length), true, false, getVars(scannerState));
		}
		else {
			// Record numbers in the script start at 1; the check below accepts 1 up to the record
			// count.
			int index=CUtil.StringToInt(CalculaExpressaoNum(tokens.GetNextToken(), getVars(scannerState)))-1;

			NdefRecord records[]=parsedMessage.getRecords();
			
			if (index<0 || index>=records.length) {
				CDadosCarregados.setCodeEntry(getErrorState(scannerState), -1,
						"Invalid record index!", "1.2094", scannerState.offset);
				return;
			}
			
			NdefRecord record=records[index];
			
			if (type==1) {
				String targetTNF=tokens.GetNextToken();
				String targetType=tokens.GetNextToken();
				String targetPayload=tokens.GetNextToken();
				String targetID=tokens.GetNextToken();
			
				SetTarget(targetTNF, CUtil.intToText(record.getTnf()), true, false, getVars(scannerState));
				SetTarget(targetType, CUtil.bytesToCharString(record.getType()), true, true, getVars(scannerState));
				SetTarget(targetPayload, CUtil.bytesToCharString(record.getPayload()), true, true, getVars(scannerState));
				SetTarget(targetID, CUtil.bytesToCharString(record.getId()), true, true, getVars(scannerState));
			}
			else if (type==2) {
				String targetUri=tokens.GetNextToken();
				String targetID=tokens.GetNextToken();
				
				try {
					Uri uri=record.toUri();
					if (uri==null)
						throw new Exception("Message does not contain recognized Uri record type!");

					SetTarget(targetUri, uri.toString(), true, true, getVars(scannerState));
					SetTarget(targetID, CUtil.bytesToCharString(record.getId()), true, true, getVars(scannerState));
				}
				catch (Exception e) {
					CDadosCarregados.setCodeEntry(getErrorState(scannerState), -1,
							"Error parsing record for Uri or it is not an URI record!\r\n" + CUtil.exceptionMessage(e), "1.2095", scannerState.offset);
					return;
				}
			}
			else if (type==3) {
				String targetLanguage=tokens.GetNextToken();
				String targetText=tokens.GetNextToken();
				String targetID=tokens.GetNextToken();
				
				try {
					if (record.getTnf()!=NdefRecord.TNF_WELL_KNOWN)
						throw new Exception("Message is not TNF Well known type");

					if (!(CUtil.bytesToCharString(record.getType()).equalsIgnoreCase("T")))
						throw new Exception("Message RTD type is not \"T\"!");

					byte[] payload = record.getPayload();
					/*
					 * payload[0] contains the "Status Byte Encodings" field, per the
					 * NFC Forum "Text Record Type Definition" section 3.2.1. bit7 is the
					 * Text Encoding Field. if (Bit_7 == 0): The text is encoded in UTF-8
					 * if (Bit_7 == 1): The text is encoded in UTF16
					 * Bit_6 is reserved for future use and must be set to zero. Bits 5 to 0
					 * are the length of the IANA language code.
					 */
					
					String textEncoding = ((payload[0] & 0x80) == 0) ? "UTF-8" : "UTF-16";
					// Get the Language Code
					int languageCodeLength = payload[0] & 0x3F;
					// The low 6 bits of the status byte give the language code length, from 0 to
					// 63 bytes; a payload shorter than that makes the String constructor throw,
					// and the catch below reports it as error 1.2096.
					String languageCode = new String(payload, 1, languageCodeLength, "UTF-8");
					// The text starts after the status byte and the language code, so it is the
					// payload minus 1 + languageCodeLength bytes; for example, a status byte of
					// 0x02 with "en" gives a text that starts at offset 3.
					String text = new String(payload, languageCodeLength + 1, 
							payload.length - languageCodeLength - 1, textEncoding);
					
					SetTarget(targetLanguage, languageCode, true, true, getVars(scannerState));
					SetTarget(targetText, text, true, true, getVars(scannerState));
					SetTarget(targetID, CUtil.bytesToCharString(record.getId()), true, true, getVars(scannerState));
				}
				catch (Exception e) {
					CDadosCarregados.setCodeEntry(getErrorState(scannerState), -1,
							"Error parsing record for Text or it is not a Text record!\r\n" + CUtil.exceptionMessage(e), "1.2096", scannerState.offset);
					return;
				}
			}
			else if (type==4) {
				String targetType=tokens.GetNextToken();
				String targetPayload=tokens.GetNextToken();
				String targetID=tokens.GetNextToken();
				
				try {
					String mime = record.toMimeType();
					if (mime==null)
						throw new Exception("Message cannot be parsed to a mime type!");

					SetTarget(targetType, mime, true, true, getVars(scannerState));
					SetTarget(targetPayload, CUtil.bytesToCharString(record.getPayload()), true, true, getVars(scannerState));
					SetTarget(targetID, CUtil.bytesToCharString(record.getId()), true, true, getVars(scannerState));
				}
				catch (Exception e) {
					CDadosCarregados.setCodeEntry(getErrorState(scannerState), -1,
							"Error parsing record for Mime!\r\n" + CUtil.exceptionMessage(e), "1.2097", scannerState.offset);
					return;
				}
			}
			else if (type==5) {
				String targetUri = tokens.GetNextToken();
				String targetMessage = tokens.GetNextToken();

				try {
					if (record.getTnf()!=NdefRecord.TNF_WELL_KNOWN)
						throw new Exception("Message is not TNF Well known type");

					if (!(CUtil.bytesToCharString(record.getType()).equalsIgnoreCase("Sp")))
						throw new Exception("Message RTD type is not \"Sp\"!");

					// The Smart Poster payload is a nested NDEF message and is passed on as raw
					// characters without being parsed; the message target gets the record ID.
					SetTarget(targetUri, CUtil.bytesToCharString(record.getPayload()), true, true, getVars(scannerState));
					SetTarget(targetMessage, CUtil.bytesToCharString(record.getId()), true, true, getVars(scannerState));
				}
				catch (Exception e) {
					CDadosCarregados.setCodeEntry(getErrorState(scannerState), -1,
							"Error parsing record for Smart Poster or it is not a Smart Poster record!\r\n" + CUtil.exceptionMessage(e), "1.2098", scannerState.offset);
					return;
				}
			}
			else if (type==6) {
				String targetDomain=tokens.GetNextToken();
				String targetType=tokens.GetNextToken();
				String targetPayload=tokens.GetNextToken();
				String targetID=tokens.GetNextToken();
				
				try	{
					if (record.getTnf()!=NdefRecord.TNF_EXTERNAL_TYPE)
						throw new Exception("Message is not TNF External type");

					String extType = CUtil.bytesToCharString(record.getType());

					// "domain:type", only a domain, or only a type
					if (extType.indexOf(':')>=0) {
						// For "example.com:thing" the domain target gets the text before the colon
						// and the type target gets the text after it.
						SetTarget(targetDomain, CUtil.textBefore(extType, ":"), true, true, getVars(scannerState));
						SetTarget(targetType, CUtil.textAfterColon(extType, ":"), true, true, getVars(scannerState));
					}
					else if (extType.indexOf('.')>=0) {
						SetTarget(targetDomain, extType, true, true, getVars(scannerState));
						SetTarget(targetType, "", true, true, getVars(scannerState));
					}
					else {
						SetTarget(targetDomain, "", true, true, getVars(scannerState));
						SetTarget(targetType, extType, true, true, getVars(scannerState));
					}

					SetTarget(targetPayload, CUtil.bytesToCharString(record.getPayload()), true, true, getVars(scannerState));
					SetTarget(targetID, CUtil.bytesToCharString(record.getId()), true, true, getVars(scannerState));
				}
				catch (Exception e) {
					CDadosCarregados.setCodeEntry(getErrorState(scannerState), -1,
							"Error parsing record for External Type!\r\n" + CUtil.exceptionMessage(e), "1.2099", scannerState.offset);
					return;
				}
			}
			else {
				CDadosCarregados.setCodeEntry(getErrorState(scannerState), -1,
						"Invalid option parameter!", "1.2100", scannerState.offset);
				return;
			}
		}

		CDadosCarregados.clearCodeEntry(getErrorState(scannerState));
	}


	// /////////////////////////////////////////////////////


    // //////////////////////////////////////////////////////////

	void unloadDll(ScannerState scannerState) {
		String libIDString=CUtil.extractBetween("DLL(", getTokenString(scannerState), ")");

		int libID=CUtil.StringToInt(CalculaExpressaoNum(libIDString, getVars(scannerState)));

		if (libID<1 || libID>10) {
			CDadosCarregados.setCodeEntry(getErrorState(scannerState), -6,
					"Invalid DLL ID!\r\nID: " + CUtil.intToText(libID), "1.800", scannerState.offset);
			return;	
		}

		// Script DLL IDs run from 1 to 10; the slots in libraryHandles run from 0 to 9.
		libID--;

		if (!NativeDll.FreeLibrary(CDadosCarregados.libraryHandles[libID])) { 
			final String lastError=NativeDll.GetLastError();
			CDadosCarregados.setCodeEntry(getErrorState(scannerState), -802,
					"Error Unloading DLL!\r\n" + lastError, "1.801", scannerState.offset);
		}
		else {
			CDadosCarregados.clearCodeEntry(getErrorState(scannerState));
		}

		// The handle slot is cleared even if FreeLibrary fails, so the slot counts as free after
		// any unload attempt.
		CDadosCarregados.libraryHandles[libID]=0;
	}

	// //////////////////////////////////////////////////////////

	double getScaleY() {
		return scaleY;
	}


	// //////////////////////////////////////////////////////////

	public void readNfcTagData(ScannerState scannerState) {
		CMyToken tokens=new CMyToken(getTokenString(scannerState), tokenSeparator);
		int messageIndex=CUtil.StringToInt(CalculaExpressaoNum(tokens.GetNextToken(), getVars(scannerState)));
		int option=CUtil.StringToInt(CalculaExpressaoNum(tokens.GetNextToken(), getVars(scannerState)));
		int address=CUtil.StringToInt(CalculaExpressaoNum(tokens.GetNextToken(), getVars(scannerState)));
		int size=CUtil.StringToInt(CalculaExpressaoNum(tokens.GetNextToken(), getVars(scannerState)));
		String target=tokens.GetNextToken();
		boolean isHex=CUtil.StringToLong(CalculaExpressaoNum(tokens.GetNextToken(), getVars(scannerState)))==1;
		
		// Both read options need an NFC connection to be open first.
		if (CDadosCarregados.nfcController==null) {
			CDadosCarregados.setCodeEntry(getErrorState(scannerState), -1, "Not connected to NFC device!", "1.2103", scannerState.offset);
			return;
		}
		
		StringHolder data=new StringHolder("");
		
		// Option 2 reads raw data from the given address and size; any other value reads the tag
		// ID, and address, size and the hex flag are ignored.
		if (option==2) {
			String error=CDadosCarregados.nfcController.readTagData(messageIndex, address, size, data);
			if (!error.equals("")) {
				CDadosCarregados.setCodeEntry(getErrorState(scannerState), -1, "Error reading tag data!\r\n" + error, "1.2104", scannerState.offset);
				return;
			}
			
			if (isHex) {
				// The hex conversion applies only to data reads and never to tag IDs.
				data.value=CUtil.toHexChars(data.value);
			}
		}
		else {		
			String error=CDadosCarregados.nfcController.readTagUid(messageIndex, data);
			if (!error.equals("")) {
				CDadosCarregados.setCodeEntry(getErrorState(scannerState), -1, "Error reading tag ID!\r\n" + error, "1.2105", scannerState.offset);
				return;
			}
		}
		
		SetTarget(target, data.value, true, true, getVars(scannerState));
		CDadosCarregados.clearCodeEntry(getErrorState(scannerState));
	}
	
	// //////////////////////////////////////////////////////////

	public void scrollView(ScannerState scannerState) {
		CMyToken tokens=new CMyToken(getTokenString(scannerState), tokenSeparator);
		int isVertical=CUtil.StringToInt(CalculaExpressaoNum(tokens.GetNextToken(), getVars(scannerState)));
		int viewPos=CUtil.StringToInt(CalculaExpressaoNum(tokens.GetNextToken(), getVars(scannerState)));
		
		if (isVertical==1) {
			if (!dirty4) {
				CDadosCarregados.setCodeEntry(getErrorState(scannerState), -311, "Vertical scroll not active on this form!", "1.1120", scannerState.offset);
				return;
			}
			
			CUtil.runOnUiThread(true, uiHandler, new UiAction() {
				@Override
				public void run() {
					ScrollView sv;
					
					try	{
						ViewGroup m = (ViewGroup) findViewById(android.R.id.content);
						sv = (ScrollView)m.getChildAt(0);
						// A missing or different view tree ends the action without a change; the
						// command is still reported as done below.
						if (sv==null) return;
					}
					catch (Exception e)	{
						return;
					}

					// The maximum scroll is the content height minus the viewport height, so the
					// position is clamped to 0..temp; for example, content 1200 and view 800 allow
					// 0..400.
					int temp=heights2[axisIndex]-sv.getHeight();
					// Script positions are in form units and are turned into pixels before the
					// clamp.
					int viewPos2=convertUnits(viewPos, 2);
					
					if (viewPos2<0)
						viewPos2=0;
					else if (viewPos2>temp)
						viewPos2=temp;
					
					sv.setScrollY(viewPos2);				
				}
			});
		}
		else {
			if (!hasHScroll) {
				CDadosCarregados.setCodeEntry(getErrorState(scannerState), -312, "Horizontal scroll not active on this form!", "1.1121", scannerState.offset);
				return;
			}

			CUtil.runOnUiThread(true, uiHandler, new UiAction() {
				@Override
				public void run() {
					HorizontalScrollView sv;
					
					try	{
						// with vertical scroll the horizontal one is nested inside it
						if (dirty4)	{
							ViewGroup m = (ViewGroup) findViewById(android.R.id.content);
							ScrollView sv2 = (ScrollView)m.getChildAt(0);
							sv = (HorizontalScrollView)sv2.getChildAt(0);
						}
						else {
							ViewGroup m = (ViewGroup) findViewById(android.R.id.content);
							sv = (HorizontalScrollView)m.getChildAt(0);
						}
						if (sv==null) return;
					}
					catch (Exception e)	{
						return;
					}

					int temp=widths[axisIndex]-sv.getWidth();
					int viewPos2=convertUnits(viewPos, 1);
					
					if (viewPos2<0)
						viewPos2=0;
					else if (viewPos2>temp)
						viewPos2=temp;
					
					sv.setScrollX(viewPos2);				
				}
			});
		}
		
		// This runs right after posting the UI action and does not wait for the scroll to happen.
		CDadosCarregados.clearCodeEntry(getErrorState(scannerState));
	}
	
	// //////////////////////////////////////////////////////////
	
	void readScanner(ScannerState scannerState) {
		CMyToken tokens=new CMyToken(getTokenString(scannerState), tokenSeparator);
		String barcodeID=tokens.GetNextToken();
		String codeID=tokens.GetNextToken();
		int baudRate=CUtil.StringToInt(CalculaExpressaoNum(tokens.GetNextToken(), getVars(scannerState)));
		int useLight=CUtil.StringToInt(CalculaExpressaoNum(tokens.GetNextToken(), getVars(scannerState)));
		
		// Only 1 turns the light on; any other value leaves it off.
		boolean turnOnLight=(useLight==1);

		if (CDadosCarregados.serialLink == null) {
			CDadosCarregados.setCodeEntry(getErrorState(scannerState), -912, "Scanner not connected!", "1.2234", scannerState.offset);
			return;
		}
		
		StringHolder codeHolder=new StringHolder("");
		
		IntHolder codeType=new IntHolder(0);
		// A result of 0 means success; any other value becomes the status code, with the link's
		// errorText as the message.
		int result=CDadosCarregados.serialLink.readBarcode(baudRate, turnOnLight, codeHolder, codeType);

		if (result!=0) {
			CDadosCarregados.setCodeEntry(getErrorState(scannerState), 
					result, 
					CDadosCarregados.serialLink.errorMessage,
					"1.1409", scannerState.offset);
			return;
		}
		
		SetTarget(barcodeID, codeHolder.value, true, true, getVars(scannerState));
		SetTarget(codeID, CUtil.intToText(codeType.value), true, false, getVars(scannerState));
		CDadosCarregados.clearCodeEntry(getErrorState(scannerState));
	}
	
	// //////////////////////////////////////////////////////////
	
	void findMatchingRecord(ScannerState scannerState) {
		CMyToken tokens=new CMyToken(getTokenString(scannerState), tokenSeparator);
		
		String tableName=CUtil.extractBetween("TBL(", tokens.GetNextToken(), ")");
		String recordValues=tokens.GetNextToken();
	
		int tableIndex=-1;
		
		for(int zz=0; zz<tableCount; zz++)
			if (tables[zz].tableName.equalsIgnoreCase(tableName)) {
				tableIndex=zz;
				break;
			}
			
		if (tableIndex==-1) {
			// An unknown table name finishes without an error, and the position does not change.
			CDadosCarregados.clearCodeEntry(getErrorState(scannerState));
			return;
		}
		
		// A table that has not been loaded is queried first; when the query fails, that call has
		// already reported the error.
		if (!tables[tableIndex].isOpen && !queryTable(tableIndex, scannerState))
			return;
		
		boolean matched;
		int recordIndex=0;
		
		// With no conditions, the first row, index 0, counts as a match.
		if (recordValues.equals(""))
			matched=true;
		else {
			// The number of candidates is one more than the number of '\4' separators; this must
			// stay the same as rowSep, or the arrays will not match the tokens.
			int candidateCount=CUtil.countChar(recordValues, '\4')+1;
			
			int[] columnIndexes=new int[candidateCount];
			String[] valueList=new String[candidateCount];
			boolean[] isText=new boolean[candidateCount];
			
			CMyToken candidateTokens=new CMyToken(recordValues, CMyFormDlg.rowSep);

			int countTokens=0;
			
			while (candidateTokens.HasTokens()) {
				String recordValue=candidateTokens.GetNextToken();
				
				// An empty token ends the parse; array slots after it keep their defaults but the
				// match loop below still reads them.
				if (recordValue.equals(""))
					break;
				
				CMyToken recordTokens=new CMyToken(recordValue, CMyFormDlg.cellSep);
				String columnName=recordTokens.GetNextToken();
				// The second field is "1" for text comparison, which is exact and case-sensitive;
				// any other value compares the fields as doubles.
				isText[countTokens]=recordTokens.GetNextToken().equals("1");
				
				if (isText[countTokens])
					valueList[countTokens]=CalculaExpressaoStr(recordTokens.GetNextToken(), getVars(scannerState));
				else
					valueList[countTokens]=CalculaExpressaoNum(recordTokens.GetNextToken(), getVars(scannerState));
				
				columnIndexes[countTokens++]=findGroupIndex(tableName, columnName);
			}

			int candidateRowCount=CUtil.rowCount(tables[tableIndex].recordSet);
			
			while (true) {
				if (recordIndex>=candidateRowCount) {
					matched=false;
					break;
				}

				matched=true;
				
				for(int zz=0; zz<candidateCount; zz++)
					if (isText[zz]) {
						if (!valueList[zz].equals(CUtil.readCellValue(tables[tableIndex].recordSet, columnIndexes[zz], recordIndex))) {
							matched=false;
							break;
						}		
					}
					else if (CUtil.StringToDouble(valueList[zz])!=CUtil.StringToDouble(CUtil.readCellValue(tables[tableIndex].recordSet, columnIndexes[zz], recordIndex))) {
						matched=false;
						break;
					}
				
				if (matched)
					break;
				else
					recordIndex++;
			}
		}

		if (!matched) {
			CDadosCarregados.setCodeEntry(getErrorState(scannerState), -301, "Record not found!", "1.1493", scannerState.offset);
			return;
		}
		
		// The matched row is set as the table's current position, and a failure there is reported
		// with the same "Record not found" message.
		if (!CUtil.setPosition(tables[tableIndex].recordSet, recordIndex)) {
			CDadosCarregados.setCodeEntry(getErrorState(scannerState), -301, "Record not found!", "1.1494", scannerState.offset);
			return;
		}
		
		CDadosCarregados.clearCodeEntry(getErrorState(scannerState));
	}
	
	// //////////////////////////////////////////////////////////

	public void publishNfcMessage(ScannerState scannerState) {
		CMyToken tokens=new CMyToken(getTokenString(scannerState), tokenSeparator);
		
		int action=CUtil.StringToInt(CalculaExpressaoNum(tokens.GetNextToken(), getVars(scannerState)));
		int type=CUtil.StringToInt(CalculaExpressaoNum(tokens.GetNextToken(), getVars(scannerState)));
		String text=CalculaExpressaoStr(tokens.GetNextToken(), getVars(scannerState));

		if (CDadosCarregados.nfcController==null) {
			CDadosCarregados.setCodeEntry(getErrorState(scannerState), -1, "Not connected to NFC device!", "1.2083", scannerState.offset);
			return;
		}
		
		String error;
		
		// Action 2 stops publishing; type and text are still read but not used.
		if (action==2) {
			error=CDadosCarregados.nfcController.stopPublish();
			if (!error.equals("")) {
				CDadosCarregados.setCodeEntry(getErrorState(scannerState), -1, "Error stoping message publishing!\r\n" + error, "1.2084", scannerState.offset);
				return;
			}
		}
		else {
			// Types 2 and 3 publish the text with the flag false or true; type 4 publishes with no
			// text; any other type pushes plain text.
			if (type==2)
				error=CDadosCarregados.nfcController.publishMessage(text, false);
			else if (type==3)
				error=CDadosCarregados.nfcController.publishMessage(text, true);
			else if (type==4)
				error=CDadosCarregados.nfcController.publishMessage(null, true);
			else
				error=CDadosCarregados.nfcController.pushText(text);
			
			if (!error.equals("")) {
				CDadosCarregados.setCodeEntry(getErrorState(scannerState), -1, "Error publishing message!\r\n" + error, "1.2085", scannerState.offset);
				return;
			}
		}
		
		CDadosCarregados.clearCodeEntry(getErrorState(scannerState));
	}

	// //////////////////////////////////////////////////////////

    CMyFormDlg linkedDlg = null;
    String[] choiceItems;
    boolean[] choiceChecked;
    boolean choiceMultiple, choiceCancelled;
    int choiceIndex;
    boolean formActive, formVisible, formClosing, formPaused, formReady;
    volatile int pendingResult;

    /**
     * Soma os valores de uma coluna das grades com o tipo indicado.
     */
    double sumGridColumn(final String str, final int column) {

        int tipo;
        double res;

        tipo = CUtil.StringToInt(str);

        res = 0.0;
        for (int k = 0; k < controls.type9Count; k++) {
            // The column is 1-based in the script, so column 1 reads cell index 0. Rows are summed
            // across every grid of the given type. With no matching grid the result is 0.0.
            if (controls.type9Controls[k].type == tipo) {

                for (int i = 0; i < controls.type9Controls[k].getRowCount(); i++) {
                    res += CUtil.StringToDouble(controls.type9Controls[k].getCellText(i, column - 1));
                }
            }
        }

        return res;
    }

    /**
     * Inicializa coletor Datalogic;
     */
    void initDatalogic(ScannerState state) {

        int k;

        // Any previous scanner is closed before a new one replaces it in the shared field.
        if (CDadosCarregados.serialLink != null) {
            CDadosCarregados.serialLink.close();
        }

        try {

            CDadosCarregados.serialLink = new SerialLink();

        } catch (Exception e) {

            CDadosCarregados.setCodeEntry(getErrorState(state), -908, "Error initializing Datalogic API!\r\n" + CUtil.exceptionMessage(e), "1.1404", state.offset);
            return;
        } catch (Error e2) {
            CDadosCarregados.setCodeEntry(getErrorState(state), -908, "Error initializing Datalogic API!\r\n" + CUtil.errorMessage(e2), "1.2229", state.offset);
            return;
        }

        // open returns 0 on success. Any other value is reported as the error code together with
        // the scanner's errorMessage.
        k = CDadosCarregados.serialLink.open(CDadosCarregados.appContext, uiHandler);
        if (k != 0) {

            CDadosCarregados.setCodeEntry(getErrorState(state), k, CDadosCarregados.serialLink.errorMessage, "1.1403", state.offset);
            return;
        }

        CDadosCarregados.clearCodeEntry(getErrorState(state));
    }

    /**
     * Salva o conteúdo do controle em um arquivo.
     */
    boolean saveFile(final String file,
                     final int type,
                     final ControlView form,
                     final CodeEntry reason) {

        // The holder starts true and only turns false if the UI action catches an exception. The
        // caller sees a failure only if the action has run before this returns.
        final BooleanHolder res = new BooleanHolder(true);

        CUtil.runOnUiThread(true, uiHandler, new UiAction() {
            @Override
            public void run() {
                try {

                    form.saveTo(CUtil.normalizePath(file), type);

                } catch (Exception e) {

                    // On failure, index -1, the message and the code are handed back through
                    // reason for the caller to report.
                    reason.index = -1;
                    reason.name = "Error saving file!\r\n" + e.getMessage();
                    reason.value = "1.138";
                    res.value = false;
                }
            }
        });

        return res.value;
    }

    /**
     * Grava tag.
     */
    public void writeNfcTag(ScannerState state) {

        String target;
        int block;
        String data;
        int start;
        boolean unescape;
        final CMyToken t;

        // All parameters are read before the device check, so their expressions are evaluated even
        // when no device is connected.
        t = new CMyToken(getTokenString(state), tokenSeparator);
        block = CUtil.StringToInt(CalculaExpressaoNum(t.GetNextToken(), getVars(state)));
        start = CUtil.StringToInt(CalculaExpressaoNum(t.GetNextToken(), getVars(state)));
        data = CalculaExpressaoStr(t.GetNextToken(), getVars(state));
        // Unescaping happens only when the fourth parameter evaluates to exactly 1.
        unescape = CUtil.StringToInt(CalculaExpressaoNum(t.GetNextToken(), getVars(state))) == 1;

        if (CDadosCarregados.nfcController == null) {

            CDadosCarregados.setCodeEntry(getErrorState(state), -1, "Not connected to NFC device!", "1.2106", state.offset);
            return;
        }

        if (unescape) {
            data = CUtil.unescapeTags(data);
        }

        target = CDadosCarregados.nfcController.writeTagData(block, start, data);

        // writeTag returns an empty string on success, and otherwise returns the error text.
        if (!(target.equals(""))) {

            CDadosCarregados.setCodeEntry(getErrorState(state), -1, "Error writing tag data!\r\n" + target, "1.2107", state.offset);
            return;
        }

        CDadosCarregados.clearCodeEntry(getErrorState(state));
    }

    /**
     * Faz uma leitura única de código de barras
     */
    void scanBarcodeOnce(ScannerState state) {

        String data;
        String status;
        String target;
        int wait;

        final CMyToken t;

        t = new CMyToken(getTokenString(state), tokenSeparator);

        data = t.GetNextToken();
        status = t.GetNextToken();
        wait = CUtil.StringToInt(CalculaExpressaoNum(t.GetNextToken(), getVars(state)));
        // The fourth parameter is still evaluated, so any effects of the expression happen, but
        // its value is not kept.
        CUtil.StringToInt(CalculaExpressaoNum(t.GetNextToken(), getVars(state)));

        if (CDadosCarregados.starPrinter == null) {
            CDadosCarregados.setCodeEntry(getErrorState(state), -912, "Not connected!", "1.1901", state.offset);
            return;
        }

        // Configura timeout
        try {
            CDadosCarregados.starPrinter.h(wait);
        } catch (Exception e) {
            CDadosCarregados.setCodeEntry(getErrorState(state), -912, "Error configuring timeout!\r\n" + e.getMessage(), "1.1902", state.offset);
            return;
        }

        // Faz leitura do código de barras
        CDadosCarregados.starScanState.scanDone = false;
        CDadosCarregados.starScanState.scanning = true;
        try {

            // The current mode is saved so it can be put back after a single scan, on both the
            // timeout path and the success path.
            com.StarMicronics.jasura.b_2.a_2 oldMode = CDadosCarregados.starPrinter.d();
            CDadosCarregados.starPrinter.g(com.StarMicronics.jasura.b_2.a_2.JABARCODE_MODE_SCAN_ONCE);

            synchronized (CDadosCarregados.starScanState.lock) {
                // The wait is capped at the requested timeout plus 100 ms, so with wait = 3000 it
                // gives up after about 3100 ms. Because wait can also return on timeout or a
                // spurious wakeup, the scanDone flag decides the outcome, not the return itself.
                // If wait + 100 is negative, Object.wait throws IllegalArgumentException, which
                // the catch below reports as -903.
                CDadosCarregados.starScanState.lock.wait(wait + 100);
            }

            if (!(CDadosCarregados.starScanState.scanDone)) {

                CDadosCarregados.starPrinter.g(oldMode);
                CDadosCarregados.setCodeEntry(getErrorState(state), -916, "Timeout reading the barcode!", "1.1903", state.offset);
                // The flags are cleared on every exit so the next single scan or continuous read
                // starts from a clean state.
                CDadosCarregados.starScanState.scanDone = false;
                CDadosCarregados.starScanState.scanning = false;
                return;
            }

            target = CDadosCarregados.starPrinter.e();
            if (target == null) {
                target = "";
            }

            CDadosCarregados.starScanState.scanDone = false;
            CDadosCarregados.starScanState.scanning = false;
            CDadosCarregados.starPrinter.g(oldMode);

            SetTarget(data, target, true, true, getVars(state));
            // The status variable is cleared to an empty string after a successful read.
            SetTarget(status, "", true, false, getVars(state));

            CDadosCarregados.clearCodeEntry(getErrorState(state));

        } catch (Exception e) {

            CDadosCarregados.setCodeEntry(getErrorState(state), -903, "Error reading the barcode!\r\n" + e.getMessage(), "1.1904", state.offset);
            CDadosCarregados.starScanState.scanDone = false;
            CDadosCarregados.starScanState.scanning = false;
            return;
        }
    }

    /**
     * Interrompe leitura de dataloic
     */
    void stopDatalogicScan(ScannerState state) {

        if (CDadosCarregados.serialLink != null) {

            int k;
            k = CDadosCarregados.serialLink.pollStatus(false);
            if (k != 0) {

                CDadosCarregados.setCodeEntry(getErrorState(state), k, CDadosCarregados.serialLink.errorMessage, "1.1408", state.offset);
                return;
            }

            CDadosCarregados.clearCodeEntry(getErrorState(state));
            return;
        }

        CDadosCarregados.setCodeEntry(getErrorState(state), -912, "Scanner not connected!", "1.2231", state.offset);
    }

    /**
     * Salva uma imagem de um gráfico
     *
     * @param cf   objeto a ser salvo
     */
    boolean saveFileNamed(final String file,
                          final int type,
                          final ChartFormField cf,
                          final CodeEntry reason) {

        // The holder starts true, the same as in saveFile. Only an exception from exportImage
        // makes it false.
        final BooleanHolder res = new BooleanHolder(true);

        CUtil.runOnUiThread(true, uiHandler, new UiAction() {
            @Override
            public void run() {
                try {

                    cf.exportImage(CUtil.normalizePath(file), type);

                } catch (Exception e) {

                    reason.index = -1;
                    reason.name = "Error saving file!\r\n" + e.getMessage();
                    reason.value = "1.2025";
                    res.value = false;
                }
            }
        });

        return res.value;
    }

    void readRfidTag(ScannerState state) {

        int k;
        String valueVar;
        String data;
        StringHolder value;
        IntHolder count;
        int timeout;
        boolean option;

        final CMyToken t;

        t = new CMyToken(getTokenString(state), tokenSeparator);

        valueVar = t.GetNextToken();
        data = t.GetNextToken();
        timeout = CUtil.StringToInt(CalculaExpressaoNum(t.GetNextToken(), getVars(state)));
        option = CUtil.StringToInt(CalculaExpressaoNum(t.GetNextToken(), getVars(state))) == 1;

        value = new StringHolder("");

        count = new IntHolder(0);
        // A nonzero return is the error code, and the variables are assigned only on success.
        k = CDadosCarregados.socketPool.read(timeout, option, value, count);
        if (k != 0) {

            CDadosCarregados.setCodeEntry(getErrorState(state), k, CDadosCarregados.socketPool.errorMessage, "1.2229", state.offset);
            return;
        }

        SetTarget(valueVar, value.value, true, true, getVars(state));
        // The second variable receives the count returned by the reader as text.
        SetTarget(data, CUtil.intToText(count.value), true, false, getVars(state));

        CDadosCarregados.clearCodeEntry(getErrorState(state));
    }

    void connectScanner2(ScannerState state) {

        try {

            CDadosCarregados.starPrinter = new com.StarMicronics.jasura.b_2();
            CDadosCarregados.starPrinter.b();
            // The port settings object is created once and reused by later connections.
            if (CDadosCarregados.starScanState == null) {
                CDadosCarregados.starScanState = new PortSettings();
            }

            CDadosCarregados.starPrinter.a(CDadosCarregados.starScanState);

        } catch (Exception e) {

            // The field is reset to null on failure, so later commands report "Not connected!"
            // instead of using a half-built scanner.
            CDadosCarregados.starPrinter = null;
            CDadosCarregados.setCodeEntry(getErrorState(state), -910, "Error connecting to scanner!\r\n" + e.getMessage(), "1.1893", state.offset);
            return;

        } catch (Error e2) {

            CDadosCarregados.starPrinter = null;
            CDadosCarregados.setCodeEntry(getErrorState(state), -910, "Error connecting to scanner!\r\n" + e2.getMessage(), "1.1894", state.offset);
            return;
        }

        CDadosCarregados.clearCodeEntry(getErrorState(state));
    }

    /**
     * Executa um script no HtmlView
     */
    void executeScript(ScannerState state) {

        int controlId;
        String script;
        HtmlViewer viewer;
        String resultVar;
        StringHolder result;
        String target;

        final CMyToken t;

        t = new CMyToken(getTokenString(state), tokenSeparator);

        controlId = CUtil.StringToInt(CUtil.extractBetween("CTRL(", t.GetNextToken(), ")"));
        script = CalculaExpressaoStr(t.GetNextToken(), getVars(state));
        resultVar = t.GetNextToken();

        viewer = null;
        // Registered viewers are searched first. After that, the id is looked up among all
        // controls and cast to HtmlViewer.
        for (int k = 0; k < controls.type14Count; k++) {
            if (controls.listContainers[k].type == controlId) {
                viewer = controls.listContainers[k];
                break;
            }
        }

        if (viewer == null) {

            viewer = (HtmlViewer) controls.findControl(controlId);
        }

        // An unknown control id ends the command silently, with no success or error reported.
        if (viewer == null) {
            return;
        }

        // With no result variable, null is passed so no result is collected. Otherwise the
        // variable is assigned only when the script returns no error text.
        if (resultVar.equals("")) {
            target = viewer.runScript(script, null);

        } else {

            result = new StringHolder("");
            target = viewer.runScript(script, result);

            if (target.equals("")) {

                SetTarget(resultVar, result.value, true, true, getVars(state));
            }
        }

        if (!(target.equals(""))) {

            CDadosCarregados.setCodeEntry(getErrorState(state), -1, "Script execution error!\r\n" + target, "1.2119", state.offset);
            return;
        }

        CDadosCarregados.clearCodeEntry(getErrorState(state));
    }

    /**
     * Inicializa o leitor de RFID
     */
    void initRfidReader(ScannerState state) {

        int k;

        // The existing reader is closed before it is replaced, so rfidReader must not be null
        // here.
        CDadosCarregados.socketPool.close();

        CDadosCarregados.socketPool = new SocketPool();
        k = CDadosCarregados.socketPool.open(CDadosCarregados.appContext);
        if ((k != 0)) {

            CDadosCarregados.setCodeEntry(getErrorState(state), k, CDadosCarregados.socketPool.errorMessage, "1.2223", state.offset);
            return;
        }

        CDadosCarregados.clearCodeEntry(getErrorState(state));
    }

    void disableScanner(ScannerState state) {

        if (CDadosCarregados.starPrinter == null) {

            CDadosCarregados.setCodeEntry(getErrorState(state), -912, "Not connected!", "1.1899", state.offset);
            return;
        }

        try {
            // Switching the mode off keeps the connection. Only the read mode changes.
            CDadosCarregados.starPrinter.g(com.StarMicronics.jasura.b_2.a_2.JABARCODE_MODE_OFF);
        } catch (Exception e) {
            CDadosCarregados.setCodeEntry(getErrorState(state), -905, "Error disabling scanner!\r\n" + e.getMessage(), "1.1900", state.offset);
            return;
        }

        CDadosCarregados.clearCodeEntry(getErrorState(state));
    }

    void readNfcTag2(ScannerState state) {

        String valueVar;
        String data;
        int timeout;
        StringHolder value;
        IntHolder count;
        boolean option;

        final CMyToken t;
        int k;

        t = new CMyToken(getTokenString(state), tokenSeparator);

        valueVar = t.GetNextToken();
        data = t.GetNextToken();
        timeout = CUtil.StringToInt(CalculaExpressaoNum(t.GetNextToken(), getVars(state)));
        option = CUtil.StringToInt(CalculaExpressaoNum(t.GetNextToken(), getVars(state))) == 1;

        if (CDadosCarregados.portSettings == null) {

            CDadosCarregados.setCodeEntry(getErrorState(state), -912, "Not connected!", "1.1934", state.offset);
            return;
        }

        value = new StringHolder("");
        count = new IntHolder(0);
        // This form is passed to the query along with the timeout and option.
        k = CDadosCarregados.portSettings.queryValue(timeout, option, value, count, this);
        if (k != 0) {

            CDadosCarregados.setCodeEntry(getErrorState(state), k, CDadosCarregados.portSettings.errorMessage, "1.1935", state.offset);
            return;
        }

        SetTarget(valueVar, value.value, true, true, getVars(state));
        SetTarget(data, CUtil.intToText(count.value), true, false, getVars(state));

        CDadosCarregados.clearCodeEntry(getErrorState(state));
    }

    /**
     * Ativa o leitor Datalogic
     */
    void startDatalogicScan(ScannerState state) {

        int k;
        final CMyToken t;

        t = new CMyToken(getTokenString(state), tokenSeparator);

        if (CDadosCarregados.serialLink != null) {

            // Prefix and suffix are stored before the scanner is enabled, so they apply from the
            // first read.
            CDadosCarregados.serialLink.prefix = t.GetNextToken();
            CDadosCarregados.serialLink.suffix = t.GetNextToken();

            // pollStatus(true) enables reading and pollStatus(false) stops it. A nonzero return is
            // reported as the error code.
            k = CDadosCarregados.serialLink.pollStatus(true);
            if (k != 0) {

                CDadosCarregados.setCodeEntry(getErrorState(state), k, CDadosCarregados.serialLink.errorMessage, "1.1407", state.offset);
                return;
            }

            CDadosCarregados.clearCodeEntry(getErrorState(state));
            return;
        }

        CDadosCarregados.setCodeEntry(getErrorState(state), -912, "Scanner not connected!", "1.2230", state.offset);
    }

    /**
     * Lê o conteúdo do visualizador HTML; a leitura é feita na thread da interface.
     */
    void readNodeValue(ScannerState state) {

        int controlId;
        String resultVar;
        HtmlViewer viewer;
        StringHolder result;

        final CMyToken t;

        t = new CMyToken(getTokenString(state), tokenSeparator);

        controlId = CUtil.StringToInt(CUtil.extractBetween("CTRL(", t.GetNextToken(), ")"));
        resultVar = t.GetNextToken();

        viewer = null;
        for (int k = 0; k < controls.type14Count; k++) {
            if (controls.listContainers[k].type == controlId) {
                viewer = controls.listContainers[k];
                break;
            }
        }

        if (viewer == null) {

            viewer = (HtmlViewer) controls.findControl(controlId);
        }

        if (viewer == null) {
            return;
        }

        result = new StringHolder("");
        final HtmlViewer htmlViewer = viewer;
        final StringHolder html = result;
        // The page HTML is read on the UI thread. The holder is read after the call returns, and
        // this command reports neither success nor error.
        CUtil.runOnUiThread(true, uiHandler, new UiAction() {
            @Override
            public void run() {
                html.value = htmlViewer.getPageHtml();
            }
        });

        SetTarget(resultVar, result.value, true, true, getVars(state));
    }

    void stopRfidReading(ScannerState state) {

        int k;

        k = CDadosCarregados.socketPool.flush(false);
        if (k != 0) {
            CDadosCarregados.setCodeEntry(getErrorState(state), k, CDadosCarregados.socketPool.errorMessage, "1.2228", state.offset);
            return;
        }

        CDadosCarregados.clearCodeEntry(getErrorState(state));
    }

    void connectAdlinkScanner(ScannerState state) {

        try {

            // Verifica se o pacote do leitor está instalado
            PackageManager pm = getPackageManager();
            // The connection is attempted only if the com.adlink.IMXUtil package is installed. The
            // name is compared case-insensitively.
            List<PackageInfo> packs = pm.getInstalledPackages(0);

            boolean inst = false;
            for (int k = 0; k < packs.size(); k++) {

                if (packs.get(k).packageName.equalsIgnoreCase("com.adlink.IMXUtil")) {
                    inst = true;
                    break;
                }
            }

            if (!(inst)) {

                CDadosCarregados.setCodeEntry(getErrorState(state), -910, "Error connecting to scanner!\r\ncom.adlink.IMXUtil not found.", "1.1926", state.offset);
                return;
            }

            CDadosCarregados.portSettings = new AdlinkScanner();
            CDadosCarregados.portSettings.connect(CDadosCarregados.appContext);

            CDadosCarregados.clearCodeEntry(getErrorState(state));

        } catch (Exception e) {

            CDadosCarregados.setCodeEntry(getErrorState(state), -910, "Error connecting to scanner!\r\n" + e.getMessage(), "1.1927", state.offset);
            return;
        }
    }

    /**
     * Faz qualquer leitura pendente do leitor Datalogic.
     */
    void readDatalogicCodes(ScannerState state) {

        String codesVar;
        String data;
        String separator;
        IntArrayHolder codes;
        IntHolder codeCount;
        String target;
        int k, cp;

        final CMyToken t;

        t = new CMyToken(getTokenString(state), tokenSeparator);
        codesVar = t.GetNextToken();
        data = t.GetNextToken();
        separator = CUtil.unescapeTags(CalculaExpressaoStr(t.GetNextToken(), getVars(state)));
        // An empty separator, after tag unescaping, falls back to a carriage return.
        if (separator.equals("")) {
            separator = "\r";
        }

        if (CDadosCarregados.serialLink == null) {
            CDadosCarregados.setCodeEntry(getErrorState(state), -912, "Scanner not connected!", "1.2233", state.offset);
            return;
        }

        codes = new IntArrayHolder(null);
        codeCount = new IntHolder(0);
        k = CDadosCarregados.serialLink.readCodes(codes, codeCount);
        if (k != 0) {

            CDadosCarregados.setCodeEntry(getErrorState(state), k, CDadosCarregados.serialLink.errorMessage, "1.1411", state.offset);
            return;
        }

        target = "";
        cp = 0;

        // Zero entries are dropped. Only nonzero codes are joined, with the separator placed
        // between them, never leading. For example, codes {5, 0, 7} give "5\r7" and cp = 2, and cp
        // is the value stored as the count.
        for (k = 0; k < codeCount.value; k++) {
            if (codes.values[k] != 0) {

                if (cp > 0) {
                    target += separator;
                }
                target += CUtil.intToText(codes.values[k]);
                cp++;
            }
        }

        SetTarget(codesVar, target, true, true, getVars(state));
        SetTarget(data, CUtil.intToText(cp), true, false, getVars(state));

        CDadosCarregados.clearCodeEntry(getErrorState(state));
    }

    /**
     * Comando de navegação em um visualizador HTML
     */
    void navigateNode(ScannerState state) {

        int controlId, command, method, payloadType;
        String data, headers, payload, target;
        HtmlViewer viewer;

        final CMyToken t;
        HttpEntity postEntity;

        t = new CMyToken(getTokenString(state), tokenSeparator);

        controlId = CUtil.StringToInt(CUtil.extractBetween("CTRL(", t.GetNextToken(), ")"));
        command = CUtil.StringToInt(CalculaExpressaoNum(t.GetNextToken(), getVars(state)));

        viewer = null;
        for (int k = 0; k < controls.type14Count; k++) {
            if (controls.listContainers[k].type == controlId) {
                viewer = controls.listContainers[k];
                break;
            }
        }

        if (viewer == null) {

            viewer = (HtmlViewer) controls.findControl(controlId);
        }

        if (viewer == null) {
            return;
        }

        // Commands are 1 browse, 2 back, 3 forward, 4 stop and 5 reload. Any other number does
        // nothing and is reported as success.
        if (command == 1) {
            // Browse

            method = CUtil.StringToInt(CalculaExpressaoNum(t.GetNextToken(), getVars(state)));
            data = CalculaExpressaoStr(t.GetNextToken(), getVars(state));
            headers = CalculaExpressaoStr(t.GetNextToken(), getVars(state));
            payloadType = CUtil.StringToInt(CalculaExpressaoNum(t.GetNextToken(), getVars(state)));
            payload = CalculaExpressaoStr(t.GetNextToken(), getVars(state));

            // Only method 2 builds a request body and passes 2 to loadRequest. Any other value
            // passes 1 with no body.
            if (method == 2) {

                // Payload type 2 encodes as UTF-7, 3 as ISO-8859-1, 4 uses StringEntity's default
                // charset, 5 uses CUtil.stringToBytes, and any other value uses UTF-8.
                if (payloadType == 2) {
                    postEntity = new ByteArrayEntity(CUtil.toUtf7Bytes(payload));
                } else if (payloadType == 3) {
                    postEntity = new ByteArrayEntity(CUtil.toIso88591Bytes(payload));
                } else if (payloadType == 4) {

                    try {
                        postEntity = new StringEntity(payload);
                    } catch (UnsupportedEncodingException e) {
                        // If the encoding is unsupported, the command ends here without reporting
                        // either success or an error.
                        return;
                    }

                } else if (payloadType == 5) {
                    postEntity = new ByteArrayEntity(CUtil.stringToBytes(payload));
                } else {
                    postEntity = new ByteArrayEntity(CUtil.toUtf8Bytes(payload));
                }

                target = viewer.loadRequest(2, data, headers, postEntity);

            } else {

                target = viewer.loadRequest(1, data, headers, null);
            }

        } else if (command == 2) {

            target = viewer.goBack();

        } else if (command == 3) {

            target = viewer.goForward();

        } else if (command == 4) {

            target = viewer.stopLoading();

        } else if (command == 5) {

            target = viewer.reloadPage();

        } else {

            target = "";
        }

        // For the viewer calls, an empty string means success, and anything else is the error
        // text.
        if (!(target.equals(""))) {

            CDadosCarregados.setCodeEntry(getErrorState(state), -1, "Navigation error!\r\n" + target, "1.2056", state.offset);
            return;
        }

        CDadosCarregados.clearCodeEntry(getErrorState(state));
    }

    /**
     * Ativa o leitor de código de barras em modo contínuo; as leituras são
     * enviadas para as variáveis indicadas nos parâmetros.
     */
    void enableBarcodeScanner(ScannerState state) {

        if (CDadosCarregados.starPrinter == null) {

            CDadosCarregados.setCodeEntry(getErrorState(state), -912, "Not connected!", "1.1897", state.offset);
            return;
        }

        final CMyToken t;
        t = new CMyToken(getTokenString(state), tokenSeparator);
        // The data and status variable names are kept globally so that reads arriving later in
        // continuous mode know where to go.
        CDadosCarregados.scanDataTarget = t.GetNextToken();
        CDadosCarregados.scanStatusTarget = t.GetNextToken();

        try {

            CDadosCarregados.starPrinter.g(com.StarMicronics.jasura.b_2.a_2.JABARCODE_MODE_AUTO);

        } catch (Exception e) {

            CDadosCarregados.setCodeEntry(getErrorState(state), -905, "Error enabling scanner!\r\n" + e.getMessage(), "1.1898", state.offset);
            return;
        }

        CDadosCarregados.clearCodeEntry(getErrorState(state));
    }

    void disconnectScanner(ScannerState state) {

        if (CDadosCarregados.portSettings == null) {

            CDadosCarregados.setCodeEntry(getErrorState(state), -912, "Not connected!", "1.1932", state.offset);
            return;
        }

        try {
            CDadosCarregados.portSettings.disconnect(CDadosCarregados.appContext);
        } catch (Exception e) {
            CDadosCarregados.setCodeEntry(getErrorState(state), -905, "Error disabling scanner!\r\n" + e.getMessage(), "1.1933", state.offset);
            return;
        }

        CDadosCarregados.clearCodeEntry(getErrorState(state));
    }

    /**
     * Configura os tipos de código para leitura
     */
    void setDatalogicTypes(ScannerState state) {

        String part, data;
        int k;
        int[] types;

        final CMyToken t;
        CMyToken lines;

        t = new CMyToken(getTokenString(state), tokenSeparator);
        part = t.GetNextToken();
        data = CalculaExpressaoStr(t.GetNextToken(), getVars(state));

        if (CDadosCarregados.serialLink == null) {

            CDadosCarregados.setCodeEntry(getErrorState(state), -912, "Scanner not connected!", "1.2232", state.offset);
            return;
        }

        // The array is sized as the number of carriage returns plus one, which is an upper bound
        // on the entries. For example, "1\r\r3" gives size 3.
        k = CUtil.countChar(data, '\r') + 1;
        types = new int[k];

        k = 0;
        lines = new CMyToken(data, "\r");
        // Empty lines are skipped, so k counts only the filled entries and is passed as the count.
        // For "1\r\r3" that is {1, 3} with k = 2, and the last slot stays 0.
        while ((lines.HasTokens()) && (k < types.length)) {

            part = lines.GetNextToken();
            if (!(part.equals(""))) {

                types[k] = CUtil.StringToInt(part);
                k++;
            }
        }

        k = CDadosCarregados.serialLink.setCodeTypes(types, k);
        if (k != 0) {

            CDadosCarregados.setCodeEntry(getErrorState(state), k, CDadosCarregados.serialLink.errorMessage, "1.1410", state.offset);
            return;
        }

        CDadosCarregados.clearCodeEntry(getErrorState(state));
    }

    void readTagBlock(ScannerState state) {

        String valueVar;
        String data;
        int timeout;
        boolean option;
        StringHolder value;
        IntHolder count;
        int k;

        final CMyToken t;


        t = new CMyToken(getTokenString(state), tokenSeparator);
        valueVar = t.GetNextToken();
        data = t.GetNextToken();
        timeout = CUtil.StringToInt(CalculaExpressaoNum(t.GetNextToken(), getVars(state)));
        option = CUtil.StringToInt(CalculaExpressaoNum(t.GetNextToken(), getVars(state))) == 1;

        value = new StringHolder("");
        count = new IntHolder(0);

        // The tag reader's error text comes from errorText() rather than an errorMessage field.
        k = CDadosCarregados.barcodeScanner.decode(timeout, option, value, count);
        if (k != 0) {

            CDadosCarregados.setCodeEntry(getErrorState(state), k, CDadosCarregados.barcodeScanner.getLastError(), "1.1481", state.offset);
            return;
        }

        SetTarget(valueVar, value.value, true, true, getVars(state));
        SetTarget(data, CUtil.intToText(count.value), true, false, getVars(state));

        CDadosCarregados.clearCodeEntry(getErrorState(state));
    }

	boolean hasX01;

	boolean busyFlag2;

	//
	// Set the two device parameters and open the device.
	//
	void readFileRecord(ScannerState state) {
		CMyToken t = new CMyToken(getTokenString(state), tokenSeparator);
		CDadosCarregados.socketPool.address = t.GetNextToken();
		CDadosCarregados.socketPool.settings = t.GetNextToken();

		int err = CDadosCarregados.socketPool.flush(true);
		if (0 != err) {
			CDadosCarregados.setCodeEntry(getErrorState(state),
					err, CDadosCarregados.socketPool.errorMessage, "1.2227", state.offset);
			return;

		}
		CDadosCarregados.clearCodeEntry(getErrorState(state));

	}

	//
	// Schedule the delayed S_(8) job once no activity is pending.
	//
	public void scheduleDelayedRefresh() {
		if (!autoClose)
			return; // AutoClose not enabled

		if (CDadosCarregados.autoCloseDelay <= 0)
			return; // No delay set.

		lock.lock(); {
			currentTab--;
			if (0 == currentTab) {
				delayedTask = new Runnable() {
					@Override
					public void run() {
						// The task clears its own handle under the lock first, so a later
						// cancelDelayedRefresh does not try to remove a job that has already
						// started.
						lock.lock(); {
							delayedTask = null;
						}
						lock.unlock();
						// This takes one more off currentTab, so the counter can go below zero
						// while the S_(8) job runs; the fail-safe in scheduleDelayedRefresh sets
						// it back to 0.
						releasePending();

						final ScriptCommands sc = new ScriptCommands(uiHandler,
								CMyFormDlg.this);
						sc.running = false;
						sc.runLocalJob(formId, -2, "S_(8)");
					}
				};

				// Each cancelDelayedRefresh adds one to currentTab and each scheduleDelayedRefresh
				// takes one away, so the S_(8) job is only posted when the last pending activity
				// ends (count back to 0).
				uiHandler.postDelayed(delayedTask,
						CDadosCarregados.autoCloseDelay);
			} else {
				// More schedule calls than cancel calls would otherwise leave a negative count,
				// and then 0 would never be reached again.
				if (currentTab < 0) // Fail-safe code.
					currentTab = 0;

			}
		}
		lock.unlock();

	}

	/**
	 * Takes one pending activity off currentTab with no lower bound and posts nothing, even when
	 * the count reaches 0.
	 */
	public void releasePending() {
		lock.lock(); {
			currentTab--;
		}
		lock.unlock();

	}

	//
	// Open the barcode reader, creating it when needed.
	//
	void openReader(final ScannerState state) {
		if (null == CDadosCarregados.barcodeScanner) {
			CDadosCarregados.barcodeScanner = new BarcodeScanner();
		}
		int err = CDadosCarregados.barcodeScanner.connect(CDadosCarregados.appContext);

		if (0 != err) {
			CDadosCarregados.setCodeEntry(getErrorState(state),
					err, CDadosCarregados.barcodeScanner.getLastError(), "1.1475", state.offset);
			return;

		}
		CDadosCarregados.clearCodeEntry(getErrorState(state));

	}

	//
	// Read the device values and save them, with their count, into targets.
	//
	void fetchValuesToTargets(final ScannerState state) {
		CMyToken t = new CMyToken(getTokenString(state), tokenSeparator);

		String listTarget = t.GetNextToken(); // Where to save the list of values

		String countTarget = t.GetNextToken(); // Where to save the number of values

		// Separator between individual values.
		String separator = CUtil.unescapeTags(CalculaExpressaoStr(t.GetNextToken(),
				getVars(state)));
		String list = "";
		// An empty separator falls back to "\r".
		if (separator.equals(""))
			separator = "\r";

		final IntArrayHolder values = new IntArrayHolder(null);
		final IntHolder valueCount = new IntHolder(0);
		int err = CDadosCarregados.socketPool.readValues(values, valueCount);
		if (0 != err) {
			CDadosCarregados.setCodeEntry(getErrorState(state),
					err, CDadosCarregados.socketPool.errorMessage, "1.2231", state.offset);
			return;

		}

		// Zero values are left out of both the list and the count. Example: values 3,0,8 with
		// separator "," give "3,8" and count 2.
		int count = 0;
		for (int i = 0; i < valueCount.value; i++) {
			if (0 != values.values[i]) {
				if (count > 0) {
					list = list + separator;
				}

				list = list + CUtil.intToText(values.values[i]);
				count++;
			}
		}

		SetTarget(listTarget, list, true, true, getVars(state));
		SetTarget(countTarget, CUtil.intToText(count), true, false, getVars(state));

		CDadosCarregados.clearCodeEntry(getErrorState(state));

	}

	//
	// Reset the controls and wait until the busy flag is cleared.
	//
	void stopAndWait() {
		if (!active)
			return;

		// busy3 is set before the reset so that code watching it sees the form as stopping while
		// the wait runs.
		busy3 = true;
		controls.resetControls();

		// Busy-waits in 100 ms steps and has no timeout, so the caller blocks until busyFlag is
		// cleared from another thread.
		while (busyFlag) {
			CUtil.sleepMillis(100);
		}
	}

	//
	// Enable the scanner.
	//
	void enableScanner(ScannerState state) {
		if (null == CDadosCarregados.portSettings) {
			CDadosCarregados.setCodeEntry(getErrorState(state),
					-912, "Not connected!", "1.1930", state.offset);
			return;

		}
		CMyToken t = new CMyToken(getTokenString(state), tokenSeparator);

		CDadosCarregados.scanDataTarget = t.GetNextToken();
		CDadosCarregados.scanStatusTarget = t.GetNextToken();

		try {
			CDadosCarregados.portSettings.enable(CDadosCarregados.appContext);
		} catch (Exception ex) {
			CDadosCarregados.setCodeEntry(getErrorState(state), -905,
					"Error enabling scanner!\r\n" + ex.getMessage(), "1.1931", state.offset);
			return;

		}
		CDadosCarregados.clearCodeEntry(getErrorState(state));

	}

	//
	// Delete the current record in a table.
	//
	void deleteTableRecord(ScannerState state) {
		String name = CUtil.extractBetween("TBL(", getTokenString(state), ")");
		final IntHolder cnt = new IntHolder(0);

		final DbQuery query = new DbQuery(CDadosCarregados.mainDatabase);
		final DatabaseConnection conn = new DatabaseConnection();

		final StringHolder whereClause = new StringHolder("");
		final IntHolder keyCount = new IntHolder(0);
		// The query object was created before the config load, so every exit path has to close it,
		// and after a good load the connection is disconnected as well.
		if (!conn.loadConfig(getCommandText(state), "", name, true)) {
			CDadosCarregados.setCodeEntry(getErrorState(state), conn.errorCode,
					conn.errorMessage, "1.39", state.offset);
			query.close();
			return;

		}

		if (!buildSqlStatements(conn.schemaPrefix, name, conn.useLocal, conn.connectionType, conn.autoQuery,
				null, null, null, whereClause, cnt, keyCount, state)) {
			query.close();
			conn.disconnect();
			return;
		}
		final String prefix = DatabaseConnection.findSchemaPrefix(name);
		if (!query.execute("Select Count(*) From " + prefix
				+ "MFTBC, " + prefix + "MFTAB Where TABTAB = '"
				+ name + "' And TBCIDO = TABIDO And TBCKEY = 1")) {
			CDadosCarregados.setCodeEntry(getErrorState(state), -408,
					"Error reading the fields from the table " + name,
					"1.521", state.offset);
			query.close(); conn.disconnect(); return;

		}
		query.moveFirst();
		// The count is the number of key columns the table defines (TBCKEY = 1). If fewer key
		// values were given, the delete would hit more rows than the current one, so it is
		// refused. Example: 2 defined keys and 1 given fails with -7.
		if (!query.isEof() && keyCount.value < (CUtil.StringToInt(query.readString(0)))) {
			CDadosCarregados.setCodeEntry(getErrorState(state), -7,
					"Primary key for table \"" + name + "\" not specified!",
					"1.522", state.offset);
			query.close(); conn.disconnect(); return;

		}

		// keyCount 0 means no key value was found; nothing is deleted and the code falls through
		// to error -308.
		if (0 != keyCount.value) {
			// With autoQuery the table name is quoted and the schema prefix is put in front of it.
			// Otherwise the name is used as given.
			if (!conn.executeSql(conn.autoQuery ? "Delete From " + conn.schemaPrefix + "\"" + name + "\" Where "
					+ whereClause.value : "Delete From " + conn.schemaPrefix + name + " Where " + whereClause.value)) {
				CDadosCarregados.setCodeEntry(getErrorState(state),
						-307, "Error deleting a record from the table " + name + "\n"
								+ conn.errorMessage, "1.53", state.offset);
				query.close(); conn.disconnect(); return;

			}
			conn.disconnect();

			// Reload the matching table and restore its position.
			for (int i = 0; i < this.tableCount; i++) {
				if (!tables[i].tableName.equalsIgnoreCase(name)) continue;

				int position = tables[i].recordSet.count;
				// On a failed reload the error status is left as set by executeTableQuery, and no
				// OK status is written.
				if (!this.queryTable(i, state)) {
					query.close();
					return;

				}
				if (!CUtil.setPosition(tables[i].recordSet, position)) {
					CUtil.rewind(tables[i].recordSet);
				}

				break;
			}
			CDadosCarregados.clearCodeEntry(getErrorState(state));
			query.close();
			return;
		}

		// Key not found or key not fully specified.
		CDadosCarregados.setCodeEntry(getErrorState(state),
				-308, "Not possible to delete a record from table \"" + name
						+ "\". Key not found or incomplete!", "1.54",
				state.offset);
		query.close();
		conn.disconnect();

	}

	//
	// Reset the barcode reader.
	//
	void resetReader(ScannerState state) {
		int err;
		err = CDadosCarregados.barcodeScanner.setScanOptions(false, "", "");
		if (0 != err) {
			CDadosCarregados.setCodeEntry(getErrorState(state),
					err, CDadosCarregados.barcodeScanner.getLastError(), "1.1480", state.offset);
			return;

		}
		CDadosCarregados.clearCodeEntry(getErrorState(state));

	}

	//
	// Write a "\r" separated list of numbers to the device.
	//
	void setFieldValues(ScannerState state) {
		CMyToken t = new CMyToken(getTokenString(state), tokenSeparator);

		t.GetNextToken();

		String s1 = this.CalculaExpressaoStr(t.GetNextToken(), getVars(state));

		// The array size is one more than the number of "\r" characters, which is the most tokens
		// the text can hold. Empty lines are skipped, so count can be smaller. Example: "5\r\r7"
		// gives size 3 and count 2.
		int size = CUtil.countChar(s1, '\r') + 1;

		int[] values = new int[size];

		CMyToken lines = new CMyToken(s1, "\r");
		int count = 0;
		while (lines.HasTokens() && count < size) {
			String line = lines.GetNextToken();
			if (!line.equals("")) {
				values[count] = CUtil.StringToInt(line);
				count++;
			}
		}

		// Only the first count entries are sent; the rest of the array stays 0.
		int err = CDadosCarregados.socketPool.writeValues(values, count);

		if (0 != err) {
			CDadosCarregados.setCodeEntry(getErrorState(state),
					err, CDadosCarregados.socketPool.errorMessage, "1.2230", state.offset);
			return;

		}
		CDadosCarregados.clearCodeEntry(getErrorState(state));

	}

	//
	// Cancel the delayed job and count one more pending activity.
	//
	public void cancelDelayedRefresh() {
		if (!autoClose)
			return; // AutoClose not enabled

		if (CDadosCarregados.autoCloseDelay <= 0)
			return; // No delay set.

		lock.lock(); {
			// Removing the queued job here stops S_(8) from running while a new activity is
			// pending; scheduleDelayedRefresh posts it again once the count is back to 0.
			if (delayedTask != null) {
				uiHandler.removeCallbacks(delayedTask);
				delayedTask = null;
			}
			// The increment happens even when no job was queued, so every call has to be matched
			// by one scheduleDelayedRefresh or releasePending.
			currentTab++;
		}
		lock.unlock();

	}

	//
	// - Read the values of the scanner.
	// - Save the text into a list (values joined by the separator).
	// - Save the number of values.
	//
	void readScannerValues(ScannerState state) {
		CMyToken t = new CMyToken(getTokenString(state), tokenSeparator);

		String listTarget = t.GetNextToken(); // Where to save the list of values

		String countTarget = t.GetNextToken(); // Where to save the number of values

		// Separator between individual values.
		String separator = CUtil.unescapeTags(this.CalculaExpressaoStr(t.GetNextToken(),
				getVars(state)));
		String list = "";
		if (separator.equals(""))
			separator = "\r";

		if (null == CDadosCarregados.portSettings) {
			CDadosCarregados.setCodeEntry(getErrorState(state),
					-912, "Not connected!", "1.1938", state.offset);
			return;

		}
		final IntArrayHolder values = new IntArrayHolder(null);
		final IntHolder valueCount = new IntHolder(0);
		int err = CDadosCarregados.portSettings.readValues(values, valueCount, CDadosCarregados.appContext);
		if (0 != err) {
			CDadosCarregados.setCodeEntry(getErrorState(state),
					err, CDadosCarregados.portSettings.errorMessage, "1.1939", state.offset);
			return;

		}

		// Zero entries are skipped, so the saved count can be lower than valueCount.
		int count = 0;
		for (int i = 0; i < valueCount.value; i++) {
			if (0 != values.values[i]) {
				if (count > 0) {
					list = list + separator;
				}

				list = list + CUtil.intToText(values.values[i]);
				count++;
			}
		}

		this.SetTarget(listTarget, list, true, true, getVars(state));
		this.SetTarget(countTarget, CUtil.intToText(count), true, false, getVars(state));

		CDadosCarregados.clearCodeEntry(getErrorState(state));

	}

	//
	// Scan a barcode with the camera scanner and save the code and status.
	//
	void scanBarcode2(ScannerState state) {
		if (null == CDadosCarregados.barcodeScanner3) {
			CDadosCarregados.setCodeEntry(getErrorState(state),
					-912, "Scanner not connected!", "1.2004", state.offset);
			return;

		}
		final CMyToken t = new CMyToken(getTokenString(state), tokenSeparator);
		final String v1 = t.GetNextToken(); // Target for the scanned code.
		final String v2 = t.GetNextToken(); // Target for the scanning status.
		int timeout = CUtil.StringToInt(this.CalculaExpressaoNum(t.GetNextToken(), getVars(state)));
		// A timeout that evaluates to 0, including an empty or non-numeric token, is replaced by
		// 5000.
		if (0 == timeout) timeout = 5000;
		String option = t.GetNextToken();
		boolean focusedBarcodeField;
		// When the option token is missing the default is true; when it is present, only the value
		// 1 gives true.
		if (option.length() > 0) {
			int value = CUtil.StringToInt(this.CalculaExpressaoNum(option, getVars(state)));
			focusedBarcodeField = (value == 1);
		}
		else focusedBarcodeField = true; // default
		final StringHolder barcode = new StringHolder("");
		final IntHolder sts = new IntHolder(0);


		int err = CDadosCarregados.barcodeScanner3.scan(timeout, focusedBarcodeField, barcode, sts, uiHandler);

		if (0 != err) {
			CDadosCarregados.setCodeEntry(getErrorState(state), err, CDadosCarregados.barcodeScanner3.lastError, "1.2225", state.offset);
			return;

		}
		this.SetTarget(v1, barcode.value, true, true, getVars(state));
		this.SetTarget(v2, CUtil.intToText(sts.value), true, false, getVars(state));

		CDadosCarregados.clearCodeEntry(getErrorState(state));

	}

	//
	// Show a notification to the user.
	//
	void showNotification(ScannerState state) {
		final String tag, title, text;
		boolean playSound;
		CMyToken t = new CMyToken(getTokenString(state), tokenSeparator);

		tag = this.CalculaExpressaoStr(t.GetNextToken(), getVars(state)); // Notification tag
		title = this.CalculaExpressaoStr(t.GetNextToken(), getVars(state)); // Title
		text = this.CalculaExpressaoStr(t.GetNextToken(), getVars(state)); // Description
		playSound = (1 == CUtil.StringToInt(this.CalculaExpressaoNum(t.GetNextToken(), getVars(state))));
		final Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

		// From Android O on, a notification needs a channel. The channel is created once, and the
		// stored non-empty id stops it being created again later.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && CDadosCarregados.notificationChannelId.equals("")) {
			CDadosCarregados.notificationChannelId = "NotificationMessage_1";
			final String channelName = CDadosCarregados.notificationChannelName;
			final NotificationChannel channel = new NotificationChannel(
				CDadosCarregados.notificationChannelId,
				channelName,
				NotificationManager.IMPORTANCE_DEFAULT);

			final NotificationManager notificationManager = getSystemService(NotificationManager.class);
			notificationManager.createNotificationChannel(channel);
		}


		final androidx.core.app.NotificationCompat.Builder nb = new androidx.core.app.NotificationCompat.Builder(this, CDadosCarregados.notificationChannelId)
				.setSmallIcon(com.sysdevmobile.MSSTabletV50.R.drawable.ic_notification_k); // Status bar icon

		nb.setContentTitle(title); // Title

		nb.setContentText(text); // Text

		// Long or multi-line texts use the big text style.
		if (text.contains("\r") || text.contains("\n")
				|| text.length() > 40) {
			nb.setStyle(new androidx.core.app.NotificationCompat.BigTextStyle()
					.bigText(text));

		}

		if (playSound)
			nb.setSound(defaultSoundUri);

		// Auto cancel the notification.
		nb.setAutoCancel(true);

		final Intent intent = new Intent(this, KClientDlg.class);
		// Request code 0 and flags 0 are used on every call, so all these notifications share one
		// pending intent that opens KClientDlg.
		final PendingIntent pendingIntent = PendingIntent.getActivity(this,
				0 /* Request code */, intent, 0 /* Flags */);

		nb.setContentIntent(pendingIntent);

		// Display the notification.
		final NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// With an empty tag the uptime in milliseconds is used as the tag, so each notification
		// gets its own entry instead of replacing the last one. With a given tag and the fixed id
		// 0, the last notification with that tag is replaced.
		notificationManager.notify(
				((tag.equals("")) ? CUtil.LongToString(CUtil.uptimeMillis()) : tag),
				0 /* ID of notification */,
				nb.build());

	}

	//
	// Set the cancel flag of the control with the given id.
	//
	void markControlHidden(ScannerState state) {
		int id;

		id = CUtil.StringToInt(CUtil.extractBetween("CTRL(",
				new CMyToken(getTokenString(state), CMyFormDlg.tokenSeparator).GetNextToken(), ")"));

		final PageControlSet contr = controls;

		// Simple controls are searched first. The first match stops the search, so a container
		// with the same id is never marked.
		for (int i = 0, n = contr.type9Count; i < n; i++) {// Simple
			// Controls
			if (contr.type9Controls[i].type != id)
				continue;

			contr.type9Controls[i].cancelLoad = true;
			return;
		}

		for (int i = 0, n = contr.type13Count; i < n; i++) {// Containers
			if (contr.containers[i].type != id)
				continue;

			contr.containers[i].cancelRequested = true;
			return;
		}
	}

	//
	// Send a "\r" separated list of numbers to the scanner.
	//
	void sendIntArray(ScannerState state) {
		int err;
		String expression = "";
		String line = "";

		final CMyToken t = new CMyToken(getTokenString(state), CMyFormDlg.tokenSeparator);

		t.GetNextToken();

		expression = this.CalculaExpressaoStr(t.GetNextToken(), getVars(state));

		if (null == CDadosCarregados.portSettings) {
			// Not connected!
			CDadosCarregados.setCodeEntry(getErrorState(state),
					-912, "Not connected!", "1.1936", state.offset);
			return;

		}
		int count = 0;
		// Sized the same way as in setFieldValues: "\r" count + 1 is the upper bound, and empty
		// lines do not add to count.
		int size = CUtil.countChar(expression, '\r') + 1;
		int[] values = new int[size];

		final CMyToken lines = new CMyToken(expression, "\r");
		while (lines.HasTokens() && count < size) {
			line = lines.GetNextToken();
			if (!line.equals("")) {
				values[count] = CUtil.StringToInt(line);
				count++;
			}
		}

		err = CDadosCarregados.portSettings.writeValues(values, count, CDadosCarregados.appContext);
		if (0 != err) {
			CDadosCarregados.setCodeEntry(getErrorState(state),
					err, CDadosCarregados.portSettings.errorMessage, "1.1937", state.offset);
			return;

		}
		CDadosCarregados.clearCodeEntry(getErrorState(state));

	}

	//
	// Open the camera scanner, creating it when needed.
	//
	void startScanner2(ScannerState state) {
		if (null == CDadosCarregados.barcodeScanner3) {
			CDadosCarregados.barcodeScanner3 = new BarcodeScanner3();
		}
		int err = CDadosCarregados.barcodeScanner3.open(CDadosCarregados.appContext);

		if (0 != err) {
			CDadosCarregados.setCodeEntry(getErrorState(state),
					err, CDadosCarregados.barcodeScanner3.lastError, "1.1998", state.offset);
			return;

		}
		CDadosCarregados.clearCodeEntry(getErrorState(state));

	}

	//
	// Configure the barcode reader with the two given targets.
	//
	void setDistanceTarget(ScannerState state) {
		int err;
		String s1 = "";
		String s2 = "";

		CMyToken t = new CMyToken(getTokenString(state), tokenSeparator);

		s1 = t.GetNextToken();
		s2 = t.GetNextToken();
		err = CDadosCarregados.barcodeScanner.setScanOptions(true, s1, s2);

		if (0 != err) {
			CDadosCarregados.setCodeEntry(getErrorState(state),
					err, CDadosCarregados.barcodeScanner.getLastError(), "1.1479", state.offset);
			return;

		}
		CDadosCarregados.clearCodeEntry(getErrorState(state));

	}

	//
	// Insert a row into a grid control (at the end when no row is given)
	// and fill in the given columns.
	//
	void updateColumnCells(ScannerState state) {
		int row;
		ColumnControl gc3 = null; // the grid control that gets the row
		String expression;
		String name = "";

		final CMyToken t = new CMyToken(getTokenString(state),
				CMyFormDlg.tokenSeparator);

		int controlId = CUtil.StringToInt(CUtil.extractBetween("CTRL(",
				t.GetNextToken(), ")"));
		int row2 = CUtil.StringToInt(this.CalculaExpressaoNum(t.GetNextToken(), getVars(state)));
		expression = t.GetNextToken();

		// Negative row numbers are treated as 0, which means the row is added after the last row.
		// A row of 1 or more is 1-based and becomes index row - 1.
		if (row2 < 0) {
			row2 = 0;
		}

		// Find the control handle
		final PageControlSet contr = controls;

		for (int i = 0; i < contr.type9Count; i++) {
			if (contr.type9Controls[i].type != controlId)
				continue;

			gc3 = contr.type9Controls[i];
			break;
		}
		if (null == gc3) {
			final FormControl cc;
			cc = contr.findControl(controlId);
			if (cc instanceof ColumnControl) {
				gc3 = (ColumnControl) cc;
			}
		}
		final ColumnControl gc2 = gc3;
		if (gc3 != null) {
			// A grid with no columns is left unchanged, and no status is set.
			if (gc2.columnCount <= 0) {
				return;

			}
			if (0 == row2) {
				row = gc2.getRowCount();
			} else {
				row = row2 - 1;
			}

		} else {
			return;
		}

		CMyToken t3 = new CMyToken(expression, rowSep);

		IntHolder rowHolder = new IntHolder(row);

		// insertRow can change the index it used and reports it through rowHolder. The cells below
		// are written at rowHolder.value, not at the requested row.
		String error = gc3.insertRow(row, false, rowHolder);
		if (!error.equals("")) {
			CUtil.showMessage(error, this);
			return;

		}

		while (t3.HasTokens()) { // Columns
			CMyToken cell = new CMyToken(t3.GetNextToken(), cellSep);

			int column = CUtil.StringToInt(CUtil.extractBetween("COL_IND(", cell.GetNextToken(), ")"));

			name = this.CalculaExpressaoStr(cell.GetNextToken(), getVars(state));
			// COL_IND is 1-based, so COL_IND(1) writes to column index 0.
			gc2.setCellValue(rowHolder.value, column - 1, name, false, false);
		}

		final ColumnControl gc1 = gc2;
		// The adapter refresh and the row selection run on the UI thread, because the view may
		// only be changed from that thread.
		CUtil.runOnUiThread(true,
				uiHandler, new UiAction() {
					@Override
					public void run() {
						final ListView listView;
						final BaseAdapter adapter;
						listView = gc1.listView;
						if (null != listView) {
							adapter = (GridAdapter) listView.getAdapter();
							if (null != adapter) {
								adapter.notifyDataSetChanged();
							}
						}
						gc1.selectRowAt(gc1.getSelectedRow(),
								true, false);
					}
				});
	}

	//
	// Re-apply the enabled state of the enabled controls with the given index.
	//
	void refreshItemsMatching(final int itemId) {
		CUtil.runOnUiThread(true,
				uiHandler, new UiAction() {
					@Override
					public void run() {
						final PageControlSet fc = controls;
						final FormControl[] items = fc.controls;

						for (int i = 0, n = fc.controlCount; i < n; i++) {
							// Controls with index 0 never match, even when itemId is 0.
							if (items[i].index == 0)
								continue;

							if (items[i].index != itemId)
								continue;

							if (!items[i].enabled)
								continue;

							items[i].applyEnabled(true);
						}

						// The focus order is linked again after the enabled states change.
						controls.assignNextFocus();
					}
				});
	}


	//
	// Close the camera scanner.
	//
	void stopScanner2(ScannerState state) {
		final BarcodeScanner3 scanner = CDadosCarregados.barcodeScanner3;
		if (null == scanner) {
			CDadosCarregados.setCodeEntry(getErrorState(state),
					-912, "Scanner not connected!", "1.2003", state.offset);
			return;

		}
		int err = scanner.close(false);

		if (0 != err) {
			CDadosCarregados.setCodeEntry(getErrorState(state),
					err, CDadosCarregados.barcodeScanner3.lastError, "1.2224", state.offset);
			return;

		}
		CDadosCarregados.clearCodeEntry(getErrorState(state));

	}

	//
	// Read the barcode reader values and save them, with their count, into targets.
	//
	void readReaderValues(ScannerState state) {
		CMyToken t = new CMyToken(getTokenString(state), tokenSeparator);

		String listTarget = t.GetNextToken(); // Where to save the list of values

		String countTarget = t.GetNextToken(); // Where to save the number of values

		// Separator between individual values.
		String separator = CUtil.unescapeTags(this.CalculaExpressaoStr(t.GetNextToken(),
				getVars(state)));
		String list = "";
		if (separator.equals(""))
			separator = "\r";

		final IntArrayHolder values = new IntArrayHolder(null);
		final IntHolder valueCount = new IntHolder(0);
		int err = CDadosCarregados.barcodeScanner.readEnabledSymbologies(values, valueCount);
		if (0 != err) {
			CDadosCarregados.setCodeEntry(getErrorState(state),
					err, CDadosCarregados.barcodeScanner.getLastError(), "1.1483", state.offset);
			return;

		}

		// Zero entries are skipped in the same way as in the other value readers.
		int count = 0;
		for (int i = 0; i < valueCount.value; i++) {
			if (0 != values.values[i]) {
				if (count > 0) {
					list = list + separator;
				}

				list = list + CUtil.intToText(values.values[i]);
				count++;
			}
		}

		this.SetTarget(listTarget, list, true, true, getVars(state));
		this.SetTarget(countTarget, CUtil.intToText(count), true, false, getVars(state));

		CDadosCarregados.clearCodeEntry(getErrorState(state));

	}

	//
	// Store the event id, run the X15 job when set and start the actions
	// registered for the event.
	//
	boolean onRecordChanged(int eventId) {

		CDadosCarregados.lastEventId = eventId;

		// The X15 job is started before the event actions, each with its own ScriptCommands on a
		// new Handler.
		if (hasX15) {
			final ScriptCommands sc = new ScriptCommands(new Handler(), this);

			sc.runLocalJob(this.formId, -2, "X15");

		}

		// The actions are only started when at least one of them is registered for this event id.
		// The method returns true whether or not an action was found.
		if (actionCount > 0) {
			boolean found = false;
			for (int i = 0; i < actionCount; i++) {
				if (actionEvents[i] != eventId)
					continue;

				found = true;
				break;
			}

			if (found) {
				final ScriptCommands sc = new ScriptCommands(new Handler(), this);
				sc.runInBackground(actionCount, actions, actionTypes, -2, eventId, actionEvents, null);
			}
			return true;
		}

		return true;
	}
	volatile boolean pendingFlag;
	String lastText;
	boolean enabledFlag;
	boolean activeFlag;

	void deleteTableLine(ScannerState state) {
		int line;
		CMyToken t;
		String con;
		int nControlID;
		ColumnControl colCtrl = null;

		t = new CMyToken(getTokenString(state), tokenSeparator);

		//CTRL(...)
		con = t.GetNextToken();
		con = CUtil.extractBetween("CTRL(", con, ")");
		nControlID = CUtil.StringToInt(con);

		//Line()
		con = t.GetNextToken();
		con = CalculaExpressaoNum(con, getVars(state));
		line = CUtil.StringToInt(con);

		//Procura o ID nos dominios globais
		for (int i=0; i<controls.type9Count; i++)
			if (controls.type9Controls[i].type == nControlID) {
				colCtrl = controls.type9Controls[i];
				break;
			}

		if (colCtrl==null) {
			//Procura o ID na pilha de seletores
			FormControl ctrl = controls.findControl(nControlID);
			if (ctrl!=null && ctrl instanceof ColumnControl)
				colCtrl = (ColumnControl)ctrl;
		}

		if (colCtrl!=null) {

			// Line numbers from the script are 1-based; -1 clears every row and 0 means the
			// currently selected row.
			if (line==-1) {	//All lines
				colCtrl.removeRow(-1);
			}

			else {
				//Selected line
				if (line==0) {
					line = colCtrl.getSelectedRow();
					if (line<0)
						line = 0;
					else
						line++;
					
					// A selected row index of -1 becomes 0 here, so this branch is the only path
					// for "no selection"; row 0 selected becomes line 1.
					if (line==0) {
						CDadosCarregados.setCodeEntry(getErrorState(state), -1701, "Trying to delete selected line, but there is no selected line!", "1.778", state.offset);
						return;
					}
					
				}

				//verifica o intervalo das linhas
				if (line-1>=colCtrl.getRowCount()) {
					CDadosCarregados.setCodeEntry(getErrorState(state), -1702, "Trying to delete line "+CUtil.LongToString(line)+", but this line does not exist!", "1.779", state.offset);
					return;
				}

				colCtrl.removeRow(line-1);
			}
		}
		
		// Success is reported even when no table with the given ID was found, so a wrong CTRL(...)
		// ID deletes nothing and raises no error.
		CDadosCarregados.clearCodeEntry(getErrorState(state));
	}

	//Processa Form line commands
	void parseFlags(String flags) {
		//Limpa as flags
		clickable = false;
		hasX4 = false;
		enabled2 = false;
		editable = false;
		hasX14 = false;
		hasX15 = false;
		barcodeEnabled = false;
		hasPreviousValue = false;
		hasX24 = false;
		hasS1 = false;
		hasError = false;
		autoSize = false;
		hasS4 = false;
		hasS5 = false;
		deviceType = false;
		fitToScreen = false;
		autoClose = false;
		advancedStyle = false;
		cellSelectionMode = false;
		finished2 = false;
		hasS12 = false;
		hasS13 = false;
		hasS14 = false;
		hasError2 = false;
		hasS16 = false;
		demoMode = false;
		demoStartTime = false;
		hasA3 = false;
		hasA4 = false;
		hasA5 = false;
		hasA6 = false;
		hasA7 = false;
		dirty2 = false;
		hasA9 = false;
		hasA10 = false;
		hasA11 = false;
		hasN1 = false;
		hasN2 = false;
		columnLookupActive = false;
		confirmed = false;
		hasV2 = false;
		
		if (flags.equals(""))
			return;

		CMyToken t = new CMyToken(flags, CDadosCarregados.tokenSeparator);
		while (t.HasTokens()) {
			String s = t.GetNextToken();
			
			// Matching is case-insensitive and unknown tokens are silently ignored.
			if (s.compareToIgnoreCase("X1")==0) clickable = true;
			else if (s.compareToIgnoreCase("X4")==0) hasX4 = true;
			else if (s.compareToIgnoreCase("X5")==0) enabled2 = true;
			else if (s.compareToIgnoreCase("X13")==0) editable  = true;
			else if (s.compareToIgnoreCase("X14")==0) hasX14  = true;
			else if (s.compareToIgnoreCase("X15")==0) hasX15 = true;
			else if (s.compareToIgnoreCase("X18")==0) barcodeEnabled = true;
			else if (s.compareToIgnoreCase("X19")==0) hasPreviousValue = true;
			else if (s.compareToIgnoreCase("X24")==0) hasX24 = true;

			else if (s.compareToIgnoreCase("S_(1)")==0) hasS1 = true;
			else if (s.compareToIgnoreCase("S_(2)")==0) hasError = true;
			else if (s.compareToIgnoreCase("S_(3)")==0) autoSize = true;
			else if (s.compareToIgnoreCase("S_(4)")==0) hasS4 = true;
			else if (s.compareToIgnoreCase("S_(5)")==0) hasS5 = true;			
			else if (s.compareToIgnoreCase("S_(6)")==0) deviceType = true;
			else if (s.compareToIgnoreCase("S_(7)")==0) fitToScreen = true;
			else if (s.compareToIgnoreCase("S_(8)")==0) autoClose = true;
			else if (s.compareToIgnoreCase("S_(9)")==0) advancedStyle = true;

			else if (s.compareToIgnoreCase("S_(10)")==0) cellSelectionMode = true;
			else if (s.compareToIgnoreCase("S_(11)")==0) finished2 = true;
			else if (s.compareToIgnoreCase("S_(12)")==0) hasS12 = true;
			else if (s.compareToIgnoreCase("S_(13)")==0) hasS13 = true;
			else if (s.compareToIgnoreCase("S_(14)")==0) hasS14 = true;
			else if (s.compareToIgnoreCase("S_(15)")==0) hasError2 = true;	
			else if (s.compareToIgnoreCase("S_(16)")==0) hasS16 = true;

			else if (s.compareToIgnoreCase("A_(1)")==0) demoMode = true;
			else if (s.compareToIgnoreCase("A_(2)")==0) demoStartTime = true;
			else if (s.compareToIgnoreCase("A_(3)")==0) hasA3 = true;
			else if (s.compareToIgnoreCase("A_(4)")==0) hasA4 = true;
			else if (s.compareToIgnoreCase("A_(5)")==0) hasA5 = true;
			else if (s.compareToIgnoreCase("A_(6)")==0) hasA6 = true;
			else if (s.compareToIgnoreCase("A_(7)")==0) hasA7 = true;
			else if (s.compareToIgnoreCase("A_(8)")==0) dirty2 = true;
			else if (s.compareToIgnoreCase("A_(9)")==0) hasA9 = true;
			else if (s.compareToIgnoreCase("A_(10)")==0) hasA10 = true;
			else if (s.compareToIgnoreCase("A_(11)")==0) hasA11 = true;

			else if (s.compareToIgnoreCase("N_(1)")==0) hasN1 = true;
			else if (s.compareToIgnoreCase("N_(2)")==0) hasN2 = true;
			else if (s.compareToIgnoreCase("N_(3)")==0) columnLookupActive = true;
			else if (s.compareToIgnoreCase("N_(4)")==0) confirmed = true;

			else if (s.compareToIgnoreCase("V_(2)")==0) hasV2 = true;

		}

	}

	void applyNumericList(ScannerState state) {
		CMyToken t = new CMyToken(getTokenString(state), tokenSeparator);

		//Field number
		t.GetNextToken();

		//Field name
		String sFieldName = t.GetNextToken();
		sFieldName = CalculaExpressaoStr(sFieldName, getVars(state));

		//conta os tokens
		int len = CUtil.countChar(sFieldName, '\r') + 1;
		
		//conta o total de tokens c/ conteudo
		int[] y = new int[len];
		int x = 0;
		
		CMyToken t2 = new CMyToken(sFieldName, "\r");
		while (t2.HasTokens() && x<len) {

			String sVal = t2.GetNextToken();
			// Empty entries are skipped, so x may end up below len; only the first x slots of y
			// are passed on.
			if (sVal.equals(""))
				continue;

			//Converte num inteiro
			y[x++] = CUtil.StringToInt(sVal);
		}

		//Atribui no FormManager
		int nError = CDadosCarregados.barcodeScanner.setSymbologies(y, x);

		if (nError!=0) {
			CDadosCarregados.setCodeEntry(getErrorState(state), nError, CDadosCarregados.barcodeScanner.getLastError(), "1.1482", state.offset);
			return;
		}

		CDadosCarregados.clearCodeEntry(getErrorState(state));
	} 

	void pickFile(ScannerState state) {
		CMyToken t = new CMyToken(getTokenString(state), tokenSeparator);

		//actionCode
		String s = t.GetNextToken();
		int actionCode = CUtil.StringToInt(CalculaExpressaoNum(s, getVars(state)));

		//file name
		String name = t.GetNextToken();
		name = CalculaExpressaoStr(name, getVars(state));
		final String fileName = name;
		
		//target
		final String target = t.GetNextToken();
		
		// Zero marks the request as pending; the wait loop below spins until the activity result
		// or the catch block changes it, so it must be reset before posting the UI action.
		CDadosCarregados.pendingRequestCode = 0;
		
		CUtil.runOnUiThread(true, uiHandler, new UiAction() {
			@Override
			public void run() {

				Intent ii = null;

				try {
					if (actionCode==1) {
						// ACTION_OPEN_DOCUMENT exists only from KitKat on; older devices fall back
						// to ACTION_GET_CONTENT.
						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
							ii = new Intent(Intent.ACTION_GET_CONTENT);
						else
							ii = new Intent(Intent.ACTION_OPEN_DOCUMENT);

						ii.addCategory(Intent.CATEGORY_OPENABLE);
						ii.setType("*/*");
					}

					else if (actionCode==2) {
						ii = new Intent(Intent.ACTION_CREATE_DOCUMENT);
						ii.putExtra(Intent.EXTRA_TITLE, fileName);
						ii.addCategory(Intent.CATEGORY_OPENABLE);
						ii.setType("*/*");
					}

					else if (actionCode==3) {
						ii = new Intent(Intent.ACTION_PICK);
						ii.setType("image/*");
					}

					else if (actionCode==4) {
						ii = new Intent(Intent.ACTION_PICK);
						ii.setType("video/*");
					}
					
					else if (actionCode==10) {
						ii = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
						ii.setType("*/*");
					}
					
					else {
						ii = new Intent(Intent.ACTION_GET_CONTENT);
						ii.addCategory(Intent.CATEGORY_OPENABLE);
						ii.setType("*/*");
					}

					// Request code 15 identifies this picker's result when it comes back to the
					// activity.
					startActivityForResult(ii, 15);
				} catch (Exception e) {
					CDadosCarregados.setCodeEntry(getErrorState(state), -1, "Error starting activity for intent!\r\n" + e.getMessage(), "1.2276", state.offset);
					// Setting -1 releases the wait loop and tells it an error was already
					// reported, so no second error is raised.
					CDadosCarregados.pendingRequestCode = -1;
				}        
			}
		});

		//Aguarda o resultado
		while (CDadosCarregados.pendingRequestCode == 0)
			CUtil.sleepMillis(250);

		if (CDadosCarregados.pendingRequestCode == -1)
			return;

		//Arquivo escolhido?
		if (CDadosCarregados.resultUri != null) {
			SetTarget(target, CDadosCarregados.resultUri.toString(), true, true, getVars(state));
			CDadosCarregados.clearCodeEntry(getErrorState(state));
		}

		else
			CDadosCarregados.setCodeEntry(getErrorState(state), -1, "No file picked!", "1.2275", state.offset);
	}

	//! Le a referencia da celula (coluna, linha, campo) e apenas sinaliza sucesso
	void validateCellRef(ScannerState state) {
		CMyToken t = new CMyToken(getTokenString(state), tokenSeparator);

		//Seletor da coluna
		String s = t.GetNextToken();
		s = CUtil.extractBetween("CTRL(", s, ")");
		int column = CUtil.StringToInt(s);

		//Numero da linha
		s = t.GetNextToken();
		s = CalculaExpressaoNum(s, getVars(state));
		int row = CUtil.StringToInt(s);

		//Numero do campo
		s = t.GetNextToken();
		s = CUtil.extractBetween("COL_IND(", s, ")");

		s = CalculaExpressaoNum(s, getVars(state));
		int fieldID = CUtil.StringToInt(s);

		CDadosCarregados.clearCodeEntry(getErrorState(state));
	}
	
    //! Aplica todos os labels, listas e tabelas
    void applyControl(CodeEntry code, int pos, int lineNumber, PageControlSet forName)
	{
    	DbQuery q = new DbQuery(CDadosCarregados.mainDatabase);
    	DbQuery q2 = new DbQuery(CDadosCarregados.mainDatabase);
    	DbQuery q3 = new DbQuery(CDadosCarregados.mainDatabase);
    	
    	String sRet, sError = "";
    	
    	int nControls = forName.controlCount;
    	FormControl ctrl[] = forName.controls;

    	int nLabel = forName.type6Count;
    	ComboField label[] = forName.type6Controls;

    	int nLists = forName.type8Count;
    	ListControl listBoxField[] = forName.type8Controls;

    	int nRadioGroup = forName.type4Count;
    	RadioGroupField radioField[] = forName.type4Controls;

    	int nTables = forName.type9Count;
    	ColumnControl tableField[] = forName.type9Controls;

    	int nChart = forName.type12Count;
    	ChartFormField chartField[] = forName.type12Controls;
    	
    	int nLoopers = forName.type13Count;
    	GridTableControl loopers[] = forName.containers;

    	int nTextViewField = forName.type2Count;
    	EditControl textViewField[] = forName.type2Controls;

    	//Primeiro executa o comboBox
    	for (int i=0; i<nLabel; i++) {
    		// The refreshed flag makes each control refresh at most once, so repeated or recursive
    		// calls only handle controls not yet done.
    		if (!label[i].refreshed) {
    			sRet = label[i].loadItems();

    			if (!sRet.equals("")) {
    				// Multi-line messages are indented under their control's heading so all errors
    				// can be joined into one report.
    				sRet = sRet.replace("\r\n", "\r\n\t");
    				sError = sError + "\r\nError refreshing ComboBox("+label[i].name+")!\r\n\t" + sRet;
    			}

    			label[i].refreshed = true;
    		}
    	}

    	//ListBox
    	for (int i=0; i<nLists; i++) {
    		if (!listBoxField[i].refreshed) {
    			sRet = listBoxField[i].loadOptions();

    			if (!sRet.equals("")) {
    				sRet = sRet.replace("\r\n", "\r\n\t");
    				sError = sError + "\r\nError refreshing ListBox("+listBoxField[i].name+")!\r\n\t" + sRet;
    			}

    			listBoxField[i].refreshed = true;
    		}
    	}

    	//Radio Groups depois das listas
    	for (int i=0; i<nRadioGroup; i++) {
    		if (!radioField[i].refreshed) {
    			sRet = radioField[i].loadAnswers();

    			if (!sRet.equals("")) {
    				sRet = sRet.replace("\r\n", "\r\n\t");
    				sError = sError + "\r\nError refreshing RadioGroup("+radioField[i].name+")!\r\n\t" + sRet;
    			}

    			radioField[i].refreshed = true;
    		}
    	}

    	//Tabelas depois dos radio groups
    	for (int i=0; i<nTables; i++) {
    		if (!tableField[i].refreshed) {
    			sRet = tableField[i].reloadData(pos);

    			if (!sRet.equals("")) {
    				sRet = sRet.replace("\r\n", "\r\n\t");
    				sError = sError + "\r\nError refreshing Table("+tableField[i].name+")!\r\n\t" + sRet;
    			}

    			tableField[i].refreshed = true;
    		}
    	}

    	//Charts depois da tabela
    	for (int i=0; i<nChart; i++) {
    		if (!chartField[i].refreshed) {
    			sRet = chartField[i].buildDataQuery();

    			if (!sRet.equals("")) {
    				sRet = sRet.replace("\r\n", "\r\n\t");
    				sError = sError + "\r\nError refreshing Chart("+chartField[i].name+")!\r\n\t" + sRet;
    			}

    			chartField[i].refreshed = true;
    		}
    	}

    	//Loopers no final
    	for (int i=0; i<nLoopers; i++) {    		
    		
    		//Dominio abaixo
    		PageControlSet f = loopers[i].getCurrentRow();

    		//Recursivo: aplica os controles ainda nao alocados do dominio abaixo
    		if (f!=null)
    			applyControl(code, pos, lineNumber, f);

    		if (!loopers[i].refreshed) {
    			// The flag is set before running the query, so a failing query is not retried on
    			// the next call.
    			loopers[i].refreshed = true;
    			sRet = loopers[i].runQuery(pos);

    			if (sRet.length()!=0) {
    				sRet = sRet.replace("\r\n", "\r\n\t");
    				sError = sError + "\r\nError refreshing Looper(" + loopers[i].name + ")!\r\n\t" + sRet;
    			}

    		}
    	}

    	//Preenche os controles ligados a cada tabela de resultados
    	if (tableCount>0) {
    		for (int i=0; i<tableCount; i++) {

    			// nCount is the column position in the query result: a control matched to this
    			// query takes the next column, including controls already set, which only advance
    			// the position so the columns stay aligned.
    			int nCount = 0;
    			for (int f=0; f<nControls; f++) {
    				if (!ctrl[f].typeName.equals("") && ctrl[f].typeName.equalsIgnoreCase(tables[i].tableName) && ctrl[f].labelText.equals("")) {
    					
    					if (ctrl[f].valueSet) {
    						nCount = nCount + 1;
    						
    					} else {
    						//Campos CHAR: monta os campos a partir dos retornos do SQL
    						if (tables[i].isOpen) {
    							String value = CUtil.readResultValue(tables[i].recordSet, nCount);

    							// Format types 4, 5 and 6 reformat the raw value as date, time and
    							// date-time with the control's pattern; other types pass the value
    							// through.
    							if (ctrl[f].fieldIndex == 4) {
    								value = CUtil.formatDateWithPattern(value, ctrl[f].tableName);
    							} else if (ctrl[f].fieldIndex == 5) {
    								value = CUtil.formatTimePattern(value, ctrl[f].tableName);
    							} else if (ctrl[f].fieldIndex == 6) {
    								value = CUtil.formatFullDateTime(value, ctrl[f].tableName);
    							}

    							ctrl[f].setValue(value);
    						} else {
    							// With no result data the bound control is cleared rather than
    							// left showing an old value.
    							ctrl[f].setValue("");
    						}
    						
    						nCount = nCount + 1;
    						ctrl[f].valueSet = true;
    					}
    				}
    			}
    		}
    	}

    	//Depois as caixas de texto ligadas ao bd
    	for (int i=0; i<nControls; i++) {
    		// Only controls bound to both a table and a field are read one at a time from the
    		// database; controls bound just to a table were handled by the query pass above.
    		if (!ctrl[i].valueSet && !ctrl[i].typeName.equals("") && !ctrl[i].labelText.equals("")) {
    			
    			String s = lookupDbValue(ctrl[i].typeName, ctrl[i].formula, ctrl[i].labelText, ctrl[i].sqlText);
				if (ctrl[i].fieldIndex == 4) {
					s = CUtil.formatDateWithPattern(s, ctrl[i].tableName);
				} else if (ctrl[i].fieldIndex == 5) {
					s = CUtil.formatTimePattern(s, ctrl[i].tableName);
				} else if (ctrl[i].fieldIndex == 6) {
					s = CUtil.formatFullDateTime(s, ctrl[i].tableName);
				}
    			
				ctrl[i].setValue(s);
    			ctrl[i].valueSet = true;
    		}
    	}

    	//Campos de texto - valida conteudo aplicando mascaras
    	for (int i=0; i<nTextViewField; i++) {
    		if (!textViewField[i].valueSet) {
    			// Masks apply only to data types 3, 4 and 8; type 5 is formatted instead, and any
    			// other type stays unset for later passes.
    			if (textViewField[i].hasFormula && (textViewField[i].kind == 3 || textViewField[i].kind == 4 || textViewField[i].kind == 8)) {
    				textViewField[i].applyDerivedValue();
    				textViewField[i].valueSet = true;
    			}
    			
    			else if (textViewField[i].kind == 5) {
    				textViewField[i].applyDerivedValue();
    				textViewField[i].valueSet = true;
    			}
    		}
    	}

    	//Depois todo o resto (estaticos)
    	for (int i=0; i<nControls; i++) {

    		// Static controls have no table and are filled by evaluating their expression,
    		// numerically for data type 2 and as text otherwise.
    		if (!ctrl[i].valueSet && !ctrl[i].sqlText.equals("") && ctrl[i].typeName.equals("")) {
    			if (ctrl[i].fieldIndex == 2) {
    				sRet = CalculaExpressaoNum(ctrl[i].sqlText, null);
    				
    			} else {
    				sRet = CalculaExpressaoStr(ctrl[i].sqlText, null);
    			}
    			
    			ctrl[i].setValue(sRet);
    			ctrl[i].valueSet = true;
    		}
    	} 

    	// All refresh errors are gathered into one report instead of stopping at the first
    	// failure.
    	if (!sError.equals(""))        
    		CDadosCarregados.setCodeEntry(code, -2, "Error refreshing controls!" + sError, "1.1", lineNumber);
    	else       
    		CDadosCarregados.clearCodeEntry(code);

    	q.close();
    	q2.close();
    	q3.close();
	}
    
  //! 1.2002 - Connect TCP scanner
    void connectTcpScanner(ScannerState state) {
    	
    	// Host and port are only set on an existing link; with no link the command fails before
    	// reading its arguments.
    	if (CDadosCarregados.barcodeScanner3==null) {
    		CDadosCarregados.setCodeEntry(getErrorState(state), -912, "Scanner not connected!", "1.2002", state.offset);
    		return;
    	}
    	
		CMyToken t = new CMyToken(getTokenString(state), tokenSeparator);

		//Host IP/dns
		CDadosCarregados.barcodeScanner3.host = t.GetNextToken();
		
		//Porta
		CDadosCarregados.barcodeScanner3.port = t.GetNextToken();
		
		//Conecta ao servidor
		int nError = CDadosCarregados.barcodeScanner3.connect(true);
		
		if (nError != 0) {
			CDadosCarregados.setCodeEntry(getErrorState(state), nError, CDadosCarregados.barcodeScanner3.lastError, "1.2223", state.offset);
			return;
		}
		
		CDadosCarregados.clearCodeEntry(getErrorState(state));
	}

  //! Configura broadcast receiver
    public void registerPushReceiver() {
    	
    	try {
    		// Any earlier registration is removed first so the receiver is never registered twice;
    		// failure, as on the first call, is ignored.
    		LocalBroadcastManager.getInstance(this).unregisterReceiver(localReceiver);
    	} catch (Exception ex) {}
    	
    	//PUSH registration enabled?	
    	DbQuery q = new DbQuery(CDadosCarregados.mainDatabase);
		String isTableEnabled = CUtil.readSetting(q, "PUSH_NOTIFICATION_ENABLED", null);
		int nTableEnabled = CUtil.StringToInt(isTableEnabled);
		// The receiver is installed only when the setting reads exactly 1; a missing or other
		// value leaves push messages unhandled.
		if (nTableEnabled == 1)	{
				
			//Install the receiver
			try {
				LocalBroadcastManager.getInstance(this).registerReceiver(localReceiver, new IntentFilter("GCM_Message_Received"));
			} catch (Exception ex) {}
				
			//Clear lost messages?
			isTableEnabled = CUtil.readSetting(q, "PUSH_NOTIFICATION_SAVE_LOST_MESSAGES", null);
			nTableEnabled = CUtil.StringToInt(isTableEnabled);
			// Lost messages are cleared unless saving them is explicitly set to 1.
			if (nTableEnabled != 1) {
				MyFcmListenerService.clearLostMessages();
			}
		}
    }
		
    //! Converte valor lógico em pixels nessa activity
    public int toPixels(int logicalUnit)
    {
    	// Mode 3 scales by the smaller of the two factors for the current axis, e.g. 10 units with
    	// factors 1.5 and 2.0 give 15 pixels; mode 2 returns the value unchanged.
    	if (CDadosCarregados.printCopies == 3)
    	{
    		if (maxScale[axisIndex] < minScale[axisIndex])
    			return (int)Math.round(logicalUnit * maxScale[axisIndex]);
    		else
    			return (int)Math.round(logicalUnit * minScale[axisIndex]);
    	}
    	else if (CDadosCarregados.printCopies == 2)
    		return logicalUnit;
    	
    	// Any other mode scales by the global factor, rounded to the nearest pixel.
    	return Math.round(logicalUnit * CDadosCarregados.density);
    }

    //! Acha o numero da linha pelo valor do campo
    void findRowIndex(ScannerState state) {
		CMyToken t = new CMyToken(getTokenString(state), tokenSeparator);

		//Seletor da tabela
		String s = t.GetNextToken();
		s = CUtil.extractBetween("CTRL(", s, ")");
		int tableID = CUtil.StringToInt(s);
		
		//Numero do campo
		s = t.GetNextToken();
		s = CUtil.extractBetween("COL_IND(", s, ")");
		s = CalculaExpressaoNum(s, getVars(state));
		int fieldID = CUtil.StringToInt(s);
		
		//Data Type
		s = t.GetNextToken();
		int dataType = CUtil.StringToInt(CalculaExpressaoNum(s, getVars(state)));
		
		//Valor a pesquisar (3 = numerico)
		String value;
		// Data type 3 is compared as a number; other types are compared as text, and type 2 is
		// passed to the text search as a flag.
		if (dataType!=3)
			value = CalculaExpressaoStr(t.GetNextToken(), getVars(state));
		else
			value = CalculaExpressaoNum(t.GetNextToken(), getVars(state));
		
		int nFirstRow = CUtil.StringToInt(CalculaExpressaoNum(t.GetNextToken(), getVars(state)));
		String target = t.GetNextToken();
		
		//Linha de inicio
		if (nFirstRow<1)
			nFirstRow = 1;

		//Procura a tabela alvo
		int index = -1;
		ColumnControl colCtrl = null;
    	for (int i=0; i<controls.type9Count; i++) {
    		if (controls.type9Controls[i].type == tableID) {
    			colCtrl = controls.type9Controls[i];
    			break;
    		}
    	}

    	//Procura o ID na pilha de seletores
    	if (colCtrl==null) {
    		FormControl ctrl = controls.findControl(tableID);
    		if (ctrl!=null && ctrl instanceof ColumnControl)
    			colCtrl = (ColumnControl)ctrl;
    	}

		if (colCtrl!=null) {
			//Valor numerico
			if (dataType==3)
				index = colCtrl.findRowByValue(nFirstRow-1, fieldID-1, CUtil.StringToDouble(value));

			//Texto
			else
				index = colCtrl.findRowByText(nFirstRow-1, fieldID-1, dataType==2, value);
		}

    	// A found row is returned 1-based; a not-found result is passed through unchanged, and -1
    	// is also returned when the table does not exist.
    	SetTarget(target,  CUtil.LongToString(index>=0 ? index+1 : index), true, false, getVars(state));
    }
    boolean mustRefresh;
    boolean hasH3;
    boolean fullScreen;

    void applyLayout() {
        int w;
        int h;
        // Once dirty is set the scroll containers already wrap controls.layout, so later calls
        // only resize the layout and do not add it to a second parent, which Android refuses.
        if (dirty4 || hasHScroll) {
            if (dirty) {
                ViewGroup.LayoutParams lp = controls.layout.getLayoutParams();
                lp.width = widths[axisIndex];
                lp.height = heights2[axisIndex];
                controls.layout.setLayoutParams(lp);
            } else {
                // Both scroll directions nest a HorizontalScrollView inside a vertical ScrollView,
                // because one ScrollView scrolls in only one direction.
                if (dirty4 && hasHScroll) {
                    dirty = true;
                    ScrollView sv = new ScrollView(this);
                    setContentView(sv);
                    HorizontalScrollView hsv = new HorizontalScrollView(this);
                    sv.addView(hsv);
                    hsv.addView(controls.layout, 0, new AbsoluteLayout.LayoutParams(widths[axisIndex], heights2[axisIndex], 0, 0));

                } else if (dirty4) {
                    dirty = true;
                    ScrollView sv = new ScrollView(this);
                    setContentView(sv);
                    sv.addView(controls.layout, 0, new AbsoluteLayout.LayoutParams(widths[axisIndex], heights2[axisIndex], 0, 0));
                } else if (hasHScroll) {
                    dirty = true;
                    HorizontalScrollView hsv = new HorizontalScrollView(this);
                    setContentView(hsv);
                    hsv.addView(controls.layout, 0, new AbsoluteLayout.LayoutParams(widths[axisIndex], heights2[axisIndex], 0, 0));
                }
            }
        } else if (!busy) {
            setContentView(controls.layout, new AbsoluteLayout.LayoutParams(widths[axisIndex], heights2[axisIndex], 0, 0));
        }
        w = widths[axisIndex];
        h = heights2[axisIndex];
        // A zero width or height skips all background work, because Bitmap.createBitmap rejects
        // zero sizes.
        if (w != 0 && h != 0) {
            if (!backgroundFile.equals("")) {
                try {
                    // The drawing bitmap is reused only while its size matches the current layout;
                    // any size change allocates a new one.
                    if (backgroundBitmap == null) {
                        backgroundBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                    } else {
                        if (w != backgroundBitmap.getWidth() || h != backgroundBitmap.getHeight()) {
                            backgroundBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                        }
                    }
                    // The fill color comes from mode, so areas not covered by the image, such as
                    // the borders left in modes 3 and 4, show that color.
                    backgroundBitmap.eraseColor(mode);
                    int i, j;
                    final double scaleW;
                    final double scaleH;
                    final double scale;
                    Canvas c = new Canvas(backgroundBitmap);
                    final Rect dst;
                    // The path is resolved once per call; backBitmap is decoded from it only when
                    // not already held, and is cleared at the end of this method, so each layout
                    // pass decodes the file again.
                    String filePath = CUtil.resolveResourcePath(backgroundFile, currentText);
                    switch (backgroundMode) {
                        case 2:
                            if (backBitmap == null) {
                                backBitmap = BitmapFactory.decodeFile(filePath);
                            }
                            if (backBitmap != null) {
                                dst = new Rect(0, 0, w, h);
                                c.drawBitmap(backBitmap, null, dst, CDadosCarregados.bitmapPaint);
                            } else {
                                throw new Exception("Error loading background image file!");
                            }
                            break;
                        case 3:
                            if (backBitmap == null) {
                                backBitmap = BitmapFactory.decodeFile(filePath);
                            }
                            if (backBitmap != null) {
                                // Scale to fit keeps the aspect ratio by taking the smaller
                                // factor. Example: a 1080x1920 layout with a 540x480 image gives
                                // factors 2.0 and 4.0, so 2.0, a 1080x960 image, centred with a
                                // top offset of 480.
                                scaleW = w / (double) backBitmap.getWidth();
                                scaleH = h / (double) backBitmap.getHeight();
                                scale = Math.min(scaleW, scaleH);
                                int wNew = (int) (backBitmap.getWidth() * scale);
                                int hNew = (int) (backBitmap.getHeight() * scale);
                                i = (w - wNew) / 2;
                                j = (h - hNew) / 2;
                                dst = new Rect(i, j, i + wNew, j + hNew);
                                c.drawBitmap(backBitmap, null, dst, CDadosCarregados.bitmapPaint);
                            } else {
                                throw new Exception("Error loading background image file!");
                            }
                            break;
                        case 4:
                            if (backBitmap == null) {
                                backBitmap = BitmapFactory.decodeFile(filePath);
                            }
                            if (backBitmap != null) {
                                // Centred at natural size; when the image is larger than the
                                // layout the offsets go negative and the edges are cropped.
                                i = (w - backBitmap.getWidth()) / 2;
                                j = (h - backBitmap.getHeight()) / 2;
                                dst = new Rect(i, j, i + backBitmap.getWidth(), j + backBitmap.getHeight());
                                c.drawBitmap(backBitmap, null, dst, CDadosCarregados.bitmapPaint);
                            } else {
                                throw new Exception("Error loading background image file!");
                            }
                            break;
                        default:
                            if (backBitmap == null) {
                                backBitmap = BitmapFactory.decodeFile(filePath);
                            }
                            if (backBitmap != null) {
                                // Placement uses backgroundX and statusCode converted to screen
                                // units; the image keeps its pixel size, only the origin scales.
                                i = convertUnits(backgroundX, 1);
                                j = convertUnits(statusCode, 2);
                                dst = new Rect(i, j, convertUnits(backgroundX, 1) + backBitmap.getWidth(), convertUnits(statusCode, 2) + backBitmap.getHeight());
                                c.drawBitmap(backBitmap, null, dst, CDadosCarregados.bitmapPaint);
                            } else {
                                throw new Exception("Error loading background image file!");
                            }
                            break;
                    }

                } catch (Exception ex) {
                    CUtil.showMessage("Error applying background!\r\n" + ex.getMessage(), this);
                    backgroundBitmap = null;
                } catch (Error err) {
                    CUtil.showMessage("Error applying background!\r\n" + err.toString(), this);
                    backgroundBitmap = null;
                }
                // The background view always goes in at index 0 so it stays behind every other
                // control; creationCounter is only increased when the view is first added.
                if (backgroundBitmap != null) {
                    if (imageView == null) {
                        imageView = new ImageView(this);
                        imageView.setImageBitmap(backgroundBitmap);
                        controls.layout.addView(imageView, 0, new AbsoluteLayout.LayoutParams(w, h, 0, 0));
                        controls.creationCounter++;
                    } else {
                        imageView.setImageBitmap(backgroundBitmap);
                        imageView.setLayoutParams(new AbsoluteLayout.LayoutParams(w, h, 0, 0));
                    }
                } else {
                    if (imageView == null) {
                        imageView = new ImageView(this);
                        imageView.setBackgroundColor(mode);
                        controls.layout.addView(imageView, 0, new AbsoluteLayout.LayoutParams(w, h, 0, 0));
                        controls.creationCounter++;
                    } else {
                        imageView.setBackgroundColor(mode);
                        imageView.setLayoutParams(new AbsoluteLayout.LayoutParams(w, h, 0, 0));
                    }
                }
                // Both bitmap fields are dropped once the ImageView holds the image, so the
                // activity keeps no extra reference between layouts.
                backgroundBitmap = null;
                backBitmap = null;
            } else {
                if (imageView == null) {
                    imageView = new ImageView(this);
                    imageView.setBackgroundColor(mode);
                    controls.layout.addView(imageView, 0, new AbsoluteLayout.LayoutParams(w, h, 0, 0));
                    controls.creationCounter++;
                } else {
                    imageView.setBackgroundColor(mode);
                    imageView.setLayoutParams(new AbsoluteLayout.LayoutParams(w, h, 0, 0));
                }
            }
            // The click and long-click listeners are only set, never removed, so clearing
            // clickable or barcodeEnabled later leaves an earlier listener in place.
            if (clickable) {
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ScriptCommands sc = new ScriptCommands(new Handler(), CMyFormDlg.this);
                        sc.runLocalJob(formId, -2, "X1");
                    }
                });
            }
            if (barcodeEnabled) {
                imageView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        ScriptCommands sc = new ScriptCommands(new Handler(), CMyFormDlg.this);
                        sc.runLocalJob(formId, -2, "X18");
                        return true;
                    }
                });
            }
            // Without a custom theme the window is pinned to the top-left and moved to the
            // per-axis offset held in colors and heights, which here serve as x and y.
            if (!busy && !hasCustomTheme) {
                View v = getWindow().getDecorView();
                WindowManager.LayoutParams lp = (WindowManager.LayoutParams) v.getLayoutParams();
                lp.gravity = Gravity.LEFT | Gravity.TOP;
                lp.horizontalMargin = 0;
                lp.verticalMargin = 0;
                lp.x = colors[axisIndex];
                lp.y = heights[axisIndex];
                getWindowManager().updateViewLayout(v, lp);
            }
        }
    }

    /**
     * Reads an integer list from the camera scanner and stores it as text in the first target, with the
     * number of items in the second; a read error returns at once and leaves both targets
     * unchanged.
     */
    void executeGetList(ScannerState state) {
        CMyToken token = new CMyToken(getTokenString(state), tokenSeparator);
        final String targetList = token.GetNextToken();
        final String targetCount = token.GetNextToken();
        String separator = CalculaExpressaoStr(token.GetNextToken(), getVars(state));
        separator = CUtil.unescapeTags(separator);
        // An empty separator becomes a carriage return, the same delimiter setScanList reads.
        if (separator.equals("")) {
            separator = "\r";
        }
        IntArrayHolder array = new IntArrayHolder(null);
        IntHolder len = new IntHolder(0);
        final int err = CDadosCarregados.barcodeScanner3.readList(array, len);
        if (err != 0) {
            CDadosCarregados.setCodeEntry(getErrorState(state), err, CDadosCarregados.barcodeScanner3.lastError, "1.2006", state.offset);
            return;
        }
        String result = "";
        int j = 0;
        // Zero entries are skipped and do not count, so the count written out is the number of
        // non-zero values rather than len.
        for (int i = 0; i < len.value; i++) {
            if (array.values[i] != 0) {
                if (j > 0) {
                    result += separator;
                }
                result += CUtil.intToText(array.values[i]);
                j++;
            }
        }
        SetTarget(targetList, result, true, true, getVars(state));
        SetTarget(targetCount, CUtil.intToText(j), true, false, getVars(state));
        CDadosCarregados.clearCodeEntry(getErrorState(state));
    }

    /**
     * The fourth argument counts as true only when it evaluates to exactly 1; both targets are
     * written only after readStatus returns 0.
     */
    void executeGetStatus(ScannerState state) {
        CMyToken token = new CMyToken(getTokenString(state), tokenSeparator);
        final String targetA = token.GetNextToken();
        final String targetB = token.GetNextToken();
        final int id = CUtil.StringToInt(CalculaExpressaoNum(token.GetNextToken(), getVars(state)));
        final boolean barras = (CUtil.StringToInt(CalculaExpressaoNum(token.GetNextToken(), getVars(state))) == 1);
        StringHolder state2 = new StringHolder("");
        IntHolder pending = new IntHolder(0);
        final int err = CDadosCarregados.deviceRegistry.readStatus(id, barras, state2, pending);
        if (err != 0) {
            CDadosCarregados.setCodeEntry(getErrorState(state), err, CDadosCarregados.deviceRegistry.errorMessage, "1.1427", state.offset);
            return;
        }
        SetTarget(targetA, state2.value, true, true, getVars(state));
        SetTarget(targetB, CUtil.intToText(pending.value), true, false, getVars(state));

        CDadosCarregados.clearCodeEntry(getErrorState(state));
    }

    /**
     * Scales a layout value against the current axisIndex; unit 1 is used for x positions and unit
     * 2 for y positions when placing the background.
     */
    public int convertUnits(int what, int unit) {
        return computeRange(what, unit, axisIndex);
    }

    void getLineColor(ScannerState state) {
        CMyToken token = new CMyToken(getTokenString(state), tokenSeparator);
        int controlId = CUtil.StringToInt(CUtil.extractBetween("CTRL(", token.GetNextToken(), ")"));
        int row = CUtil.StringToInt(CalculaExpressaoNum(token.GetNextToken(), getVars(state)));
        int column = CUtil.StringToInt(CalculaExpressaoNum(CUtil.extractBetween("COL_IND(", token.GetNextToken(), ")"), getVars(state)));
        String colorA = token.GetNextToken();
        String colorB = token.GetNextToken();
        ColumnControl gridColumn = null;
        // Controls of type 9 are searched first, with findControl as the fallback; when no column
        // control matches, the call ends with no error and no targets set.
        for (int i = 0; i < controls.type9Count; i++) {
            if (controls.type9Controls[i].type == controlId) {
                gridColumn = controls.type9Controls[i];
                break;
            }
        }
        if (gridColumn == null) {
            FormControl ctrl = controls.findControl(controlId);
            if (ctrl != null && ctrl instanceof ColumnControl) {
                gridColumn = (ColumnControl) ctrl;
            }
        }

        if (gridColumn != null) {
            if (!gridColumn.hasLinkedData) {
                CDadosCarregados.setCodeEntry(getErrorState(state), -1706, "Trying to get color in table control, but the advanced style is not active!", "1.1370", state.offset);
                return;
            }
            // Row 0 means the selected row. getSelectedRow is zero-based with a negative value for
            // no selection, so it is moved to one-based, and 0 is left only when nothing is
            // selected.
            if (row == 0) {
                row = gridColumn.getSelectedRow();
                if (row < 0) {
                    row = 0;
                } else {
                    row++;
                }
                if (row == 0) {
                    CDadosCarregados.setCodeEntry(getErrorState(state), -1701, "Trying to get color in selected line, but there is no selected line!", "1.1371", state.offset);
                    return;
                }
            }
            // A row is rejected only when it is beyond both rowCount and getRowCount, so it passes
            // if either count includes it.
            if (row - 1 >= gridColumn.rowCount.get() && row - 1 >= gridColumn.getRowCount()) {
                CDadosCarregados.setCodeEntry(getErrorState(state), -1702, "Trying to get color in line " + CUtil.LongToString(row) + ", but this line does not exist!", "1.1373", state.offset);
                return;
            }
            if (column - 1 >= gridColumn.columnCount) {
                CDadosCarregados.setCodeEntry(getErrorState(state), -1703, "Trying to get color in column " + CUtil.LongToString(column) + ", but this column does not exist!", "1.1376", state.offset);
                return;
            } else {
                IntHolder foreColor = new IntHolder(0);
                IntHolder backColor = new IntHolder(0);
                if (gridColumn.getCellColors(row - 1, column - 1, foreColor, backColor)) {
                    // An empty target name skips that color, so the script can ask for only the
                    // fore or back color.
                    if (!colorA.equals("")) {
                        SetTarget(colorA, CUtil.colorToText(foreColor.value), true, true, getVars(state));
                    }
                    if (!colorB.equals("")) {
                        SetTarget(colorB, CUtil.colorToText(backColor.value), true, true, getVars(state));
                    }
                    CDadosCarregados.clearCodeEntry(getErrorState(state));
                    return;
                } else {
                    CDadosCarregados.setCodeEntry(getErrorState(state), -1, "Error retrieving color!", "1.1377", state.offset);
                    return;
                }
            }
        }
        CDadosCarregados.clearCodeEntry(getErrorState(state));
    }

    void connectScanner3(ScannerState state) {
        // A scanner already connected is handled by runPendingAction first, before printCount is
        // replaced by the new connection.
        if (CDadosCarregados.scannerMode > 0) {
            runPendingAction(state);
        }
        CMyToken token = new CMyToken(getTokenString(state), tokenSeparator);
        int t = CUtil.StringToInt(CalculaExpressaoNum(token.GetNextToken(), getVars(state)));
        // Types above 3 fall back to 0, the automatic search; negative values are not changed and
        // also take the automatic path.
        if (t > 3) {
            t = 0;
        }
        if (t > 0) {
            ScannerType.ConnectionKind tipo = ScannerType.ConnectionKind.UNDEFINED;
            if (t == 1) {
                tipo = ScannerType.ConnectionKind.SERIAL;
            } else if (t == 2) {
                tipo = ScannerType.ConnectionKind.BLUETOOTH;
            } else if (t == 3) {
                tipo = ScannerType.ConnectionKind.SOCKET;
            }
            String address = CalculaExpressaoStr(token.GetNextToken(), getVars(state));
            boolean optionFlag = (CUtil.StringToInt(CalculaExpressaoNum(token.GetNextToken(), getVars(state))) == 1);
            if (connectScanner(state, address, tipo, CalculaExpressaoStr(token.GetNextToken(), getVars(state)),
                    CUtil.StringToInt(CalculaExpressaoNum(token.GetNextToken(), getVars(state))),
                    CUtil.StringToInt(CalculaExpressaoNum(token.GetNextToken(), getVars(state))),
                    CalculaExpressaoNum(token.GetNextToken(), getVars(state)),
                    CUtil.StringToInt(CalculaExpressaoNum(token.GetNextToken(), getVars(state))),
                    CalculaExpressaoNum(token.GetNextToken(), getVars(state)), optionFlag)) {
                // printCount records which backend connected; 14 marks an explicit serial,
                // Bluetooth or socket connection.
                CDadosCarregados.scannerMode = 14;
            }
            return;
        }

        // Probes run on a copy with an empty label, so each failed attempt sets its error on the
        // copy and only the final -910 reaches the caller's state.
        ScannerState state2 = state.copy();
        state2.label = "";
        // Backends matched by manufacturer are tried first; on failure the full list below runs
        // anyway, so those backends may be tried a second time.
        String manufacturer = Build.MANUFACTURER.toUpperCase();
        if (manufacturer.contains("DATALOGIC")) {
            initDatalogic(state2);
            if (getErrorState(state2).index == 0) {
                CDadosCarregados.scannerMode = 7;
                return;
            }
        } else if (manufacturer.contains("CIPHERLAB")) {
            connectScanner(state2);
            if (getErrorState(state2).index == 0) {
                CDadosCarregados.scannerMode = 4;
                return;
            }
        } else if (manufacturer.contains("HONEYWELL")) {
            openReader(state2);
            if (getErrorState(state2).index == 0) {
                CDadosCarregados.scannerMode = 6;
                return;
            }
        }

        initEmdk(state2);
        if (getErrorState(state2).index == 0) {
            CDadosCarregados.scannerMode = 1;
            return;
        }
        initScanner2(state2);
        if (getErrorState(state2).index == 0) {
            CDadosCarregados.scannerMode = 2;
            return;
        }
        connectScanner(state2);
        if (getErrorState(state2).index == 0) {
            CDadosCarregados.scannerMode = 4;
            return;
        }
        openReader(state2);
        if (getErrorState(state2).index == 0) {
            CDadosCarregados.scannerMode = 6;
            return;
        }
        initDatalogic(state2);
        if (getErrorState(state2).index == 0) {
            CDadosCarregados.scannerMode = 7;
            return;
        }
        connectScanner2(state2);
        if (getErrorState(state2).index == 0) {
            CDadosCarregados.scannerMode = 8;
            return;
        }
        commitDatabase(state2);
        if (getErrorState(state2).index == 0) {
            CDadosCarregados.scannerMode = 10;
            return;
        }
        connectAdlinkScanner(state2);
        if (getErrorState(state2).index == 0) {
            CDadosCarregados.scannerMode = 11;
            return;
        }
        startScanner2(state2);
        if (getErrorState(state2).index == 0) {
            CDadosCarregados.scannerMode = 12;
            return;
        }
        reloadDataFile(state2);
        if (getErrorState(state2).index == 0) {
            CDadosCarregados.scannerMode = 15;
            return;
        }
        initRfidReader(state2);
        if (getErrorState(state2).index == 0) {
            CDadosCarregados.scannerMode = 16;
            return;
        }
        CDadosCarregados.setCodeEntry(getErrorState(state), -910, "No supported scanner found or error connecting to scanner!", "1.1452", state.offset);
    }

    void setScanList(ScannerState state) {
        CMyToken token = new CMyToken(getTokenString(state), tokenSeparator);
        token.GetNextToken();
        String str = CalculaExpressaoStr(token.GetNextToken(), getVars(state));
        // The array is sized for every line, including empty ones; empty lines are skipped, so n
        // may stay below the array length and only the first n entries are sent.
        int n = CUtil.countChar(str, '\r') + 1;
        int[] intList = new int[n];
        CMyToken lineTokens = new CMyToken(str, "\r");
        n = 0;
        while (lineTokens.HasTokens() && n < intList.length) {
            str = lineTokens.GetNextToken();
            if (!str.equals("")) {
                intList[n] = CUtil.StringToInt(str);
                n++;
            }
        }
        final int err = CDadosCarregados.barcodeScanner3.writeList(intList, n);
        if (err != 0) {
            CDadosCarregados.setCodeEntry(getErrorState(state), err, CDadosCarregados.barcodeScanner3.lastError, "1.2005", state.offset);
            return;
        }
        CDadosCarregados.clearCodeEntry(getErrorState(state));
    }

    void initScanner2(ScannerState state) {
        CMyToken token = new CMyToken(getTokenString(state), tokenSeparator);
        // The argument is evaluated but its result is unused; open always takes the shared
        // secondaryFormDialog.
        CalculaExpressaoStr(token.GetNextToken(), getVars(state));
        int err = CDadosCarregados.deviceRegistry.open(CDadosCarregados.previousForm);
        if (err != 0) {
            CDadosCarregados.setCodeEntry(getErrorState(state), err, CDadosCarregados.deviceRegistry.errorMessage, "1.1421", state.offset);
            return;
        }
        CDadosCarregados.clearCodeEntry(getErrorState(state));
    }

    // Converts a layout value to screen units for the given layout index
    public int computeRange(int value, int unit, int viewport) {
        long div;
        int result;
        // With printCopies 3, unit 1 scales by minScale and unit 2 by maxScale; unit 3 takes unit
        // 1 when maxScale exceeds minScale, otherwise unit 2. Example: value 100, minScale 1.5,
        // maxScale 2.0 gives 150 for unit 1, 200 for units 2 and 3.
        if (CDadosCarregados.printCopies == 3)
        {
            if (unit == 3) {
                if (maxScale[viewport] > minScale[viewport]) unit = 1;
                else unit = 2;
            }
            if (unit == 2) {
                div = Math.round(value * maxScale[viewport]);
            } else {
                div = Math.round(value * minScale[viewport]);
            }
            result = (int) div;
        } else if (CDadosCarregados.printCopies == 2) {
            result = value;
        }
        else {
            // Any other printCopies value scales every unit by the single factor printSpeed, so
            // the viewport argument is not read on this path.
            result = Math.round(value * CDadosCarregados.density);
        }
        return result;
    }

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
			FormControl ctrl = controls.findControl(tableIdRaw);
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
					CDadosCarregados.setCodeEntry(getErrorState(state), -1701, "Trying to get value from selected line, but there is no selected line!", "1.786", state.offset);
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
					CDadosCarregados.setCodeEntry(getErrorState(state), -1702, "Trying to get value from line " + CUtil.LongToString(row + 1) + ", but this line does not exist!", "1.787", state.offset);
					return;
				}
			}
			// Column arguments are 1-based; a column argument of 0 or below becomes negative here
			// and is not caught by the upper-bound check that follows.
			col--; // correct for base 0
			if (col >= tableCtrl.columnCount) {
				CDadosCarregados.setCodeEntry(getErrorState(state), -1703, "Trying to get value from column " + CUtil.LongToString(col + 1) + ", but this column does not exist!", "1.788", state.offset);
				return;
			}
			// Columns whose type is 2 are stored into the target with a different flag from all
			// other column types.
			SetTarget(targetName, tableCtrl.getCellText(row, col),
					true, tableCtrl.columnTypes[col] != 2, getVars(state));
		}
		// Success is also recorded when no table matches the id, in which case the target is left
		// unchanged.
		CDadosCarregados.clearCodeEntry(getErrorState(state));
	}

	void dispatchDisconnectedAction(final ScannerState state) {
		// Both dispatchers branch on the same shared counter; any code without a handler, such as
		// 3, 5, 9 or 13, is reported as "Not connected!" with error -912.
		int code = CDadosCarregados.scannerMode;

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
			CDadosCarregados.setCodeEntry(getErrorState(state), -912, "Not connected!", "1.1460", state.offset);
		}
	}

	void resetTaggedControls(int tag) {
		// The changes touch views, so they run on the UI thread through uiHandler.
		CUtil.runOnUiThread(true, uiHandler, new UiAction() {
			@Override
			public void run() {
				// apply disabled mode for all controls matching the tag
				FormControl[] ctrlArray = controls.controls;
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
				controls.assignNextFocus();
			}
		});
	}

	void checkDatabaseStatus(final ScannerState state) {
		int err = CDadosCarregados.deviceRegistry.verify(false);
		if (err != 0) {
			CDadosCarregados.setCodeEntry(getErrorState(state), err, CDadosCarregados.deviceRegistry.errorMessage, "1.1426", state.offset);
			return;
		}
		CDadosCarregados.clearCodeEntry(getErrorState(state));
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
			CDadosCarregados.setCodeEntry(getErrorState(state), err, CDadosCarregados.printerControl.errorMessage, "1.2194", state.offset);
			return;
		}
		SetTarget(errorDescTarget, buf.value, true, true, getVars(state));
		SetTarget(vaciarReservaTarget, CUtil.intToText(status.value), true, false, getVars(state));

		CDadosCarregados.clearCodeEntry(getErrorState(state));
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
			FormControl ctrl = controls.findControl(tableIdRaw);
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
				value = convertValue(value, 1);
				result = CUtil.intToText(value);
			}
		}
		// No error or success status is set here, unlike the other table commands.
		SetTarget(targetName, result, true, false, getVars(state));
	}

	void propagateToChildren(int id, boolean b1, int param3, int param4, int param5, PageControlSet ctrlCont) {
		// apply changes to all matching controls in this container
		int count = ctrlCont.controlCount;
		FormControl[] tempCtrls = ctrlCont.controls;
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
			PageControlSet tempContainer = tctrls[i].getCurrentRow();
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
		int err = CDadosCarregados.printerControl.open(CDadosCarregados.previousForm);
		if (err != 0) {
			CDadosCarregados.setCodeEntry(getErrorState(state), err, CDadosCarregados.printerControl.errorMessage, "1.2188", state.offset);
			return;
		}

		CDadosCarregados.clearCodeEntry(getErrorState(state));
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
			FormControl ctrl = controls.findControl(tableIdRaw);
			if (ctrl != null && ctrl instanceof ColumnControl) {
				tableCtrl = (ColumnControl) ctrl;
			}
		}
		if (tableCtrl != null) {
			// Row and column positions are only meaningful in cell-selection mode, so other modes
			// are rejected.
			if (tableCtrl.linkMode != ColumnControl.MODE_TWO) { // cell selection mode?
				CDadosCarregados.setCodeEntry(getErrorState(state), -1704, "This table control does not have cell selection mode activated!", "1.784", state.offset);
				return;
			}

			// get current row position
			SetTarget(rowTarget, CUtil.intToText(tableCtrl.getSelectedRow() + 1), true,
						false, getVars(state));
			SetTarget(colTarget, CUtil.intToText(tableCtrl.previousRow + 1), true,
						false, getVars(state));
		}
		CDadosCarregados.clearCodeEntry(getErrorState(state));
	}

	void dispatchConnectedAction(final ScannerState state) {
		int code = CDadosCarregados.scannerMode;

		if (code == 1) {
			startScanner(state);
		} else if (code == 2) {
			setKeyAndVerify(state);
		} else if (code == 4) {
			configureScanner(state);
		} else if (code == 6) {
			setDistanceTarget(state);
		} else if (code == 7) {
			startDatalogicScan(state);
		} else if (code == 8) {
			enableBarcodeScanner(state);
		} else if (code == 10) {
			openScreenLayout(state);
		} else if (code == 11) {
			enableScanner(state);
		} else if (code == 12) {
			connectTcpScanner(state);
		} else if (code == 14) {
			sendServerCommand(state);
		} else if (code == 15) {
			setDataFields(state);
		} else if (code == 16) {
			readFileRecord(state);
		} else {
			CDadosCarregados.setCodeEntry(getErrorState(state), -912, "Not connected!", "1.1454", state.offset);
		}
	}

	void applyToAllControls(boolean b1, int param3, int param4, int param5, PageControlSet ctrlCont) {
		// apply changes to all controls in this container
		int count = ctrlCont.controlCount;
		FormControl[] tempCtrls = ctrlCont.controls;
		for (int i = 0; i < count; i++) {
			tempCtrls[i].applyState(b1, param3, param4, param5);
		}
		// apply to the current sub-container of each grid control
		count = ctrlCont.type13Count;
		GridTableControl[] tctrls = ctrlCont.containers;
		for (int i = 0; i < count; i++) {
			// Unlike propagateToChildren, every control and every grid's current row is updated
			// without checking the index.
			PageControlSet tempContainer = tctrls[i].getCurrentRow();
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
			CDadosCarregados.setCodeEntry(getErrorState(state), err, CDadosCarregados.deviceRegistry.errorMessage, "1.1425", state.offset);
			return;
		}
		CDadosCarregados.clearCodeEntry(getErrorState(state));
	}

	void checkDataFileStatus(final ScannerState state) {
		int err = CDadosCarregados.printerControl.execute(false);
		if (err != 0) {
			CDadosCarregados.setCodeEntry(getErrorState(state), err, CDadosCarregados.printerControl.errorMessage, "1.2193", state.offset);
			return;
		}
		CDadosCarregados.clearCodeEntry(getErrorState(state));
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
			FormControl ctrl = controls.findControl(tableIdRaw);
			if (ctrl != null && ctrl instanceof ColumnControl) {
				tableCtrl = (ColumnControl) ctrl;
			}
		}
		if (tableCtrl != null) {
			// Cell colors need hasLinkedData; without it error -1706 is raised before the row is
			// examined.
			if (!tableCtrl.hasLinkedData) {
				CDadosCarregados.setCodeEntry(getErrorState(state), -1706, "Trying to set color in table control, but the advanced style is not active!", "1.1365", state.offset);
				return;
			}
			if (row == 0) {
				int currRow = tableCtrl.getSelectedRow();
				if (currRow < 0)
					row = 0;
				else
					row = currRow + 1;
				if (row == 0) {
					CDadosCarregados.setCodeEntry(getErrorState(state), -1701, "Trying to set color in selected line, but there is no selected line!", "1.1366", state.offset);
					return;
				}
			}
			row--; // convert from screen 1..N format to API 0..N-1 format
			// check target line
			if (row >= tableCtrl.rowCount.get() && row >= tableCtrl.getRowCount()) {
				CDadosCarregados.setCodeEntry(getErrorState(state), -1702, "Trying to set color in line " + CUtil.LongToString(row + 1) + ", but this line does not exist!", "1.1367", state.offset);
				return;
			}
			col--; // correct for base 0
			if (col >= tableCtrl.columnCount) {
				CDadosCarregados.setCodeEntry(getErrorState(state), -1703, "Trying to set color in column " + CUtil.LongToString(col + 1) + ", but this column does not exist!", "1.1369", state.offset);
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
		CDadosCarregados.clearCodeEntry(getErrorState(state));
	}
    boolean m_modal;
    boolean blnScannerRunning;
    boolean m_skipPauseNotify;
    boolean blnWait;
    int m_selectedIndex;
    int[] m_controlIds;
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
            finishing = true;
            cancelDelayedRefresh();
            finish();
            return;
        }

        if ((requestCode == 2)) {
            pendingStatus = resultCode;
            resultIntent = data;
            resultReceived = true;
            // The waiting script thread blocks on m_resultLock; the result fields are written
            // before notify so the woken thread reads them set.
            synchronized (lock2) {
                lock2.notify();
            }
            CDadosCarregados.currentForm = this;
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
                EditControl objCtrlEditable2 = null;
                // The destination is a tag such as "CTRL(12)"; the middle text strips the prefix,
                // the opening bracket and the closing character, leaving the number.
                if (CUtil.leftText(strPropriedades, 4).equalsIgnoreCase("CTRL")) {
                    String strValorExpCampo = CUtil.middleText(strPropriedades, 5, strPropriedades.length() - 6);
                    int fieldTagId5 = CUtil.StringToInt(strValorExpCampo);
                    FormControl ctrl5 = findItemById(fieldTagId5);
                    // Only controls at level 2 are treated as text fields; any other control is
                    // left untouched.
                    if (ctrl5 != null && (ctrl5.level == 2)) {
                        objCtrlEditable2 = (EditControl) ctrl5;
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
                // The input succeeded: the error state of the step that asked for it is cleared.
                CDadosCarregados.clearCodeEntry(dataSource);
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
                        CDadosCarregados.setVariable(null, tempVars, m_campo, m_strValor, false, true, data.getStringExtra("subProjectPrefix"));
                    }
                }
            } else {
                int id1 = 0;
                if (data != null) {
                    id1 = data.getIntExtra("actionID", 0);
                }
                // A non-OK result is reported as a -8 error; data may be null on cancel, so the
                // action id defaults to 0.
                CDadosCarregados.setCodeEntry(dataSource, -8, "User canceled!", "1.534", id1);
            }
            // Both the success and the cancel path end here, so a script waiting on
            // m_scriptCommandsWaiting3 is woken whatever the outcome.
            cancelled = true;
            synchronized (lock3) {
                lock3.notify();
            }
        } else if (requestCode == 8) {
            if (resultCode == RESULT_OK) {
                CDadosCarregados.activeCount.set(1);
            } else {
                CDadosCarregados.activeCount.set(-1);
            }
        } else if (requestCode == 10) {
            // The raw result code is stored, not a success flag, so the waiter can tell OK from
            // cancel.
            CDadosCarregados.pendingCount.set((resultCode));
            CDadosCarregados.resultIntent = data;
            CDadosCarregados.isCommunicating = true;

        } else if (requestCode == 11) {
            if (resultCode == RESULT_OK) {
                String scanResult = data.getStringExtra("SCAN_RESULT");
                String scanFormat = data.getStringExtra("SCAN_RESULT_FORMAT");
                CDadosCarregados.scanData = scanResult;
                CDadosCarregados.scanType = scanFormat;
                CDadosCarregados.activeStatusCode = 1;
            } else if (resultCode == RESULT_CANCELED) {
                CDadosCarregados.activeStatusCode = -1;
            }
        } else if (requestCode == 12) {
            CDadosCarregados.isListening = true;
        } else if (requestCode == 14) {
            ProcessTask oProcessTask1 = CDadosCarregados.speechInputReceiver;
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
            CDadosCarregados.resultUri = null;
            if ((resultCode == RESULT_OK) && data != null) {
                CDadosCarregados.resultUri = data.getData();
            }
            CDadosCarregados.pendingRequestCode = 1;
        } else if (requestCode == 16) {
            CDadosCarregados.pendingUriCount = 1;
        } else if (requestCode == 17) {
            if (filePathCallback != null) {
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
                filePathCallback.onReceiveValue(results);
                filePathCallback = null;
            } else if (fileChooserCallback != null) {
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
                fileChooserCallback.onReceiveValue(result);
                fileChooserCallback = null;
            }
        }
    }


    @Override
    public void onBackPressed() {
        // While input is blocked, Back is ignored; otherwise Back never closes the form itself, it
        // only runs the X19 event when the form defines one.
        if (finished) {
            return;
        }
        if (hasPreviousValue) {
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
        if ((CDadosCarregados.rotation == 1) && (axisIndex == 0)) {
            return;
        }

        refreshCtrl((newConfig.orientation));
        if (hasX14) {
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
            finishing = true;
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
            finishing = true;
            cancelDelayedRefresh();
            finish();
            return;
        }

        if (CDadosCarregados.mainDatabase == null) {
            super.onCreate(savedInstanceState);
            finishing = true;
            cancelDelayedRefresh();
            finish();
            return;
        }

        String txtSubProject = start.getStringExtra("SUB_PROJECT");
        if (txtSubProject == null) {
            currentText = "";
        } else {
            currentText = txtSubProject;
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
            CDadosCarregados.previousForm = this;
            IntentFilter filter = new IntentFilter();
            filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
            filter.addAction(BluetoothDevice.ACTION_FOUND);
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
            registerReceiver(bluetoothReceiver, filter);
            registerPushReceiver();
        }

        currentIndex = start.getIntExtra("START_PLANE", 0);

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
        if (heights2[0] == 0 || widths[0] == 0) {
            setTheme(android.R.style.Theme_NoDisplay);
        }

        // setTheme must precede super.onCreate, and requestWindowFeature must precede any content
        // view, which is why this ordering holds.
        super.onCreate(savedInstanceState);
        setFinishOnTouchOutside(false);


        int actualRotation = 0;
        int orientation = getResources().getConfiguration().orientation;
        if (busy) {
            if (CDadosCarregados.rotation == 1) {
                // Comparing the two dimensions picks landscape or portrait; if the device is not
                // yet in that orientation, the build waits for the rotation.
                if (CDadosCarregados.formWidth > CDadosCarregados.formHeight) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                    if (orientation != Configuration.ORIENTATION_LANDSCAPE) {
                        actualRotation = 1;
                    }
                } else if (CDadosCarregados.formWidth < CDadosCarregados.formHeight) {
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
        if (!editing || hasSelection) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        if (hasSelection) {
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
        if (CDadosCarregados.rotation == 1) {
            axisIndex = 0;
        } else {
            if (CDadosCarregados.formWidth <= CDadosCarregados.formHeight) {
                if (CDadosCarregados.formWidth < CDadosCarregados.formHeight) {
                    if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                        axisIndex = 0;
                    } else {
                        axisIndex = 1;
                    }
                }
            } else {
                if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    axisIndex = 0;
                } else {
                    axisIndex = 1;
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
                            if (!layoutDone) {
                                initLayout();
                            }
                        }
                    });
        } else {
            initLayout();
        }
    }

    @Override
    protected void onDestroy() {
        finishing = true;
        if (CDadosCarregados.currentForm == this)
            CDadosCarregados.isFormOpen = false;
        // Receivers are unregistered in separate try blocks so a failure on one never stops the
        // others or super.onDestroy.
        if (firstForm) {
            try {
                unregisterReceiver(bluetoothReceiver);
            } catch (Exception ignored) {
            }
            try {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(localReceiver);
            } catch (Exception ignored) {
            }
        }
        if (dynamicReceiver != null) {
            try {
                unregisterReceiver(dynamicReceiver);
                dynamicReceiver = null;
            } catch (Exception ignored) {
            }
        }

        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // An event equal to lastKey goes straight to the framework without raising form key events
        // again.
        if (event == lastKeyEvent) {
            return super.onKeyDown(keyCode, event);
        }
        // Mode 1 raises form key events on key down, mode 2 on key up, and mode 3 on both.
        if ((CDadosCarregados.keyEventMode == 1) || (CDadosCarregados.keyEventMode == 3)) {
            onRecordChanged(KeyCodeTable.toKeyCode(keyCode));
        }
        if (keyCode == KeyEvent.KEYCODE_UNKNOWN) {
            if (CDadosCarregados.barcodeScanner.isScanning()) {
                // These scan codes arrive with an unknown key code and start the hardware scanner;
                // onKeyUp stops it on the same codes.
                if (event.getScanCode() == 148 ||
                        (event.getScanCode() == 87) ||
                        (event.getScanCode() == 88)) {
                    CDadosCarregados.barcodeScanner.startScanning();
                }
            }
        }

        if (CDadosCarregados.portSettings != null) {
            if (keyCode == AdlinkScanner.triggerKeyCode) {
                if (AdlinkScanner.triggerEnabled) {
                    CDadosCarregados.portSettings.onTriggerDown(this);
                }
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (event == lastKeyEvent) {
            return super.onKeyUp(keyCode, event);
        }
        if ((CDadosCarregados.keyEventMode == 2) || (CDadosCarregados.keyEventMode == 3)) {
            onRecordChanged(KeyCodeTable.toKeyCode(keyCode));
        }
        if (keyCode == 0)
        {
            if (CDadosCarregados.barcodeScanner.isScanning()) {
                if (event.getScanCode() == 148 ||
                        (event.getScanCode() == 87) ||
                        (event.getScanCode() == 88)) {
                    CDadosCarregados.barcodeScanner.stopScanning();
                }
            }
        }

        if (CDadosCarregados.portSettings != null) {
            if (keyCode == AdlinkScanner.triggerKeyCode) {
                if (AdlinkScanner.triggerEnabled) {
                    CDadosCarregados.portSettings.onTriggerUp(this);
                }
            }
        }

        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onNewIntent(Intent intent) {
        if (intent.getAction().equals(NfcAdapter.ACTION_NDEF_DISCOVERED)) {
            NfcController oUploadHandler = CDadosCarregados.nfcController;

            if (oUploadHandler != null) {
                oUploadHandler.onNfcIntent(intent);
            }
        } else if (intent.getAction().equals(NfcAdapter.ACTION_TAG_DISCOVERED)) {
            NfcController oUploadHandler = CDadosCarregados.nfcController;

            if (oUploadHandler != null) {
                oUploadHandler.onNfcIntent(intent);
            }
        } else if (intent.getAction().equals(NfcAdapter.ACTION_TECH_DISCOVERED)) {
            NfcController oUploadHandler = CDadosCarregados.nfcController;

            if (oUploadHandler != null) {
                oUploadHandler.onNfcIntent(intent);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        NfcController oUploadHandler = CDadosCarregados.nfcController;

        if (oUploadHandler != null) {
            oUploadHandler.onPause(this);
        }

        // Only the primary form reports pause and resume, and not while the scanner activity is in
        // front.
        if (CDadosCarregados.currentForm == this) {
            if (!blnScannerRunning) {
                if (!m_skipPauseNotify) {
                    CDadosCarregados.pauseReaders();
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
        if (hasSelection) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_FULLSCREEN);
        }

        NfcController oUploadHandler = CDadosCarregados.nfcController;
        if (oUploadHandler != null) {
            oUploadHandler.onResume(this);
        }
        if (CDadosCarregados.currentForm == this) {
            if (!blnScannerRunning) {
                if (!blnWait) {
                    CDadosCarregados.resumeReaders();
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
            if (pendingAction != null) {
                try {
                    uiHandler.removeCallbacks(pendingAction);
                } catch (Exception ignored) {
                }
            }
            // Once more than 600000 ms have passed since lastHandle the primary form closes with
            // result 5 and a zero count.
            if (contador - CDadosCarregados.lastHandle > 600000L) {
                if (CDadosCarregados.currentForm != null) {
                    CUtil.showMessage("The demo time has expired and the project was closed!", CDadosCarregados.m_androidMainActivity);
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("RESULT_COUNT", 0);
                    CDadosCarregados.currentForm.setResult(5, returnIntent);
                    CDadosCarregados.currentForm.finishing = true;
                    CDadosCarregados.currentForm.cancelDelayedRefresh();
                    CDadosCarregados.currentForm.finish();
                }
            } else {
                if (pendingAction != null) {
                    try {
                        uiHandler.postDelayed(pendingAction, 600000L - (contador - CDadosCarregados.lastHandle));
                    } catch (Exception ignored) {
                    }
                }
            }
        }
        // The form is shown on resume and hidden again 100 ms later unless it is marked dirty3 or
        // is closing; the check is repeated inside the runnable because either may change during
        // the delay.
        if ((!dirty3) && (!finishing)) {
            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {

                    if ((!dirty3) && (!finishing)) {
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
        if (finished) {
            return true;
        }
        if (!busy) {
            // A touch outside a dialog form on a smartphone raises the form's X19 event
            if (hasPreviousValue && CUtil.startsWithIgnoreCase(CDadosCarregados.projectName, "MSSSmartPhone")) {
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
        if (hasSelection && hasFocus) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_FULLSCREEN);
        }
    }
   int topHeight;
   boolean useDefaultTopHeight;
   boolean scanActive;
   boolean ready;

   void dispatchCommand(ScannerState context) {
	   switch(CDadosCarregados.scannerMode) {
	   case 1:
		   readScanData(context);
		   break;

	   case 2:
		   readValueIndices(context);
		   break;

	   case 4:
		   readBarcodeList(context);
		   break;

	   case 6:
		   readReaderValues(context);
		   break;

	   case 7:
		   readDatalogicCodes(context);
		   break;

	   case 10:
		   readNumericList(context);
		   break;

	   case 11:
		   readScannerValues(context);
		   break;
	   case 12:
		   executeGetList(context);
		   break;
	   case 14:
		   rejectBarcodeFunction(context);
		   break;
	   case 15:
		   getSelectedRows(context);
		   break;
	   case 16:
		   fetchValuesToTargets(context);
		   break;
	   default:
		   // Builds one list of numeric type codes from the formats named in
		   // CDadosCarregados.pendingText. Its tokens are the data target, the count target and
		   // the separator expression, in that order.
		   CMyToken token = new CMyToken(getTokenString(context), tokenSeparator);
		   String dataTarget = token.GetNextToken();
		   String deviceTarget = token.GetNextToken();
		   String deviceFilter = CUtil.unescapeTags(CalculaExpressaoStr(token.GetNextToken(), getVars(context)));

		   if(deviceFilter.equals(""))
			   deviceFilter = "\r"; // Default to a carriage return.
		   int nDevices = 0;
		   String sDeviceTypes = CDadosCarregados.pendingText;
		   String deviceTypes = "";
		   // Formats are matched with indexOf on their enum names, so any name that is a substring
		   // of another would also match. Separators go only between entries, never before the
		   // first, and nDevices counts the entries written.
		   if(sDeviceTypes.indexOf(BarcodeFormat.EAN_13.toString()) >= 0) {
			   ++nDevices;
			   deviceTypes += "1";
			   // An EAN-13 with UPC_EAN_EXTENSION adds codes 5 and 9 after 1. EAN-8, UPC-A and
			   // UPC-E follow the same pattern with 6/10, 7/11 and 8/12.
			   if(sDeviceTypes.indexOf(BarcodeFormat.UPC_EAN_EXTENSION.toString()) >= 0) {
				   deviceTypes += deviceFilter;
				   deviceTypes += "5"; ++nDevices; deviceTypes += deviceFilter;
				   deviceTypes += "9"; ++nDevices;
			   }
		   }
		   if(sDeviceTypes.indexOf(BarcodeFormat.EAN_8.toString()) >= 0) {
			   if(nDevices > 0)
				   { deviceTypes += deviceFilter; }
			   deviceTypes += "2"; ++nDevices;
			   if(sDeviceTypes.indexOf(BarcodeFormat.UPC_EAN_EXTENSION.toString()) >= 0) {
				   deviceTypes += deviceFilter;
				   deviceTypes += "6"; ++nDevices; deviceTypes += deviceFilter;
				   deviceTypes += "10"; ++nDevices;
			   }
		   }
		   if(sDeviceTypes.indexOf(BarcodeFormat.UPC_A.toString()) >= 0) {
			   if(nDevices > 0)
				   { deviceTypes += deviceFilter; }
			   deviceTypes += "3"; ++nDevices;
			   if(sDeviceTypes.indexOf(BarcodeFormat.UPC_EAN_EXTENSION.toString()) >= 0) {
				   deviceTypes += deviceFilter;
				   deviceTypes += "7"; ++nDevices; deviceTypes += deviceFilter;
				   deviceTypes += "11"; ++nDevices;
			   }
		   }
		   if(sDeviceTypes.indexOf(BarcodeFormat.UPC_E.toString()) >= 0) {
			   if(nDevices > 0)
				   { deviceTypes += deviceFilter; }
			   deviceTypes += "4"; ++nDevices;
			   if(sDeviceTypes.indexOf(BarcodeFormat.UPC_EAN_EXTENSION.toString()) >= 0) {
				   deviceTypes += deviceFilter;
				   deviceTypes += "8"; ++nDevices; deviceTypes += deviceFilter;
				   deviceTypes += "12"; ++nDevices;
			   }
		   }
		   // CODE_39 always writes two codes, 13 and 29, and adds 2 to nDevices. For example, if
		   // only CODE_39 and ITF are named, the result is "13\r29\r15" with a count of 3.
		   if(sDeviceTypes.indexOf(BarcodeFormat.CODE_39.toString()) >= 0) {
			   if(nDevices > 0)
				   { deviceTypes += deviceFilter; }
			   deviceTypes += "13"; ++nDevices;
			   deviceTypes += deviceFilter;
			   deviceTypes += "29"; ++nDevices;
		   }
		   if(sDeviceTypes.indexOf(BarcodeFormat.ITF.toString()) >= 0) {
			   if(nDevices > 0)
				   { deviceTypes += deviceFilter; }
			   deviceTypes += "15"; ++nDevices;
		   }
		   if(sDeviceTypes.indexOf(BarcodeFormat.CODABAR.toString()) >= 0) {
			   if(nDevices > 0)
				   { deviceTypes += deviceFilter; }
			   deviceTypes += "19"; ++nDevices;
		   }
		   // CODE_128 writes three codes, 23, 34 and 35, and adds 3 in total; the last two are
		   // counted together by the += 2.
		   if(sDeviceTypes.indexOf(BarcodeFormat.CODE_128.toString()) >= 0) {
			   if(nDevices > 0)
				   { deviceTypes += deviceFilter; }
			   deviceTypes += "23"; ++nDevices;
			   deviceTypes += deviceFilter;
			   deviceTypes += "34";
			   deviceTypes += deviceFilter; deviceTypes += "35"; nDevices += 2;
		   }
		   if(sDeviceTypes.indexOf(BarcodeFormat.CODE_93.toString()) >= 0) {
			   if(nDevices > 0) { deviceTypes += deviceFilter; }
			   deviceTypes += "25"; ++nDevices;
		   }
		   if(sDeviceTypes.indexOf(BarcodeFormat.PDF_417.toString()) >= 0) {
			   if(nDevices > 0)
				   { deviceTypes += deviceFilter; }
			   deviceTypes += "33"; ++nDevices;
		   }
		   if(sDeviceTypes.indexOf(BarcodeFormat.RSS_14.toString()) >= 0) {
			   if(nDevices > 0) { deviceTypes += deviceFilter; }
			   deviceTypes += "37"; ++nDevices;
		   }
		   if(sDeviceTypes.indexOf(BarcodeFormat.RSS_EXPANDED.toString()) >= 0) {
			   if(nDevices > 0) { deviceTypes += deviceFilter; }
			   deviceTypes += "39"; ++nDevices;
		   }
		   if(sDeviceTypes.indexOf(BarcodeFormat.DATA_MATRIX.toString()) >= 0) {
			   if(nDevices > 0) { deviceTypes += deviceFilter; }
			   deviceTypes += "40"; ++nDevices;
		   }
		   if(sDeviceTypes.indexOf(BarcodeFormat.QR_CODE.toString()) >= 0) {
			   if(nDevices > 0) { deviceTypes += deviceFilter; }
			   deviceTypes += "41"; ++nDevices;
		   }
		   if(sDeviceTypes.indexOf(BarcodeFormat.MAXICODE.toString()) >= 0) {
			   if(nDevices > 0) { deviceTypes += deviceFilter; }
			   deviceTypes += "42"; ++nDevices;
		   }
		   if(sDeviceTypes.indexOf(BarcodeFormat.AZTEC.toString()) >= 0) {
			   if(nDevices > 0) { deviceTypes += deviceFilter; }
			   deviceTypes += "74"; ++nDevices;
		   }
		   
		   // When no format matches, an empty list and a count of "0" are stored and the error
		   // state is still cleared.
		   SetTarget(dataTarget, deviceTypes, true, true, getVars(context));
		   SetTarget(deviceTarget, CUtil.intToText(nDevices), true, false, getVars(context));
		   CDadosCarregados.clearCodeEntry(getErrorState(context));
	   }
   }


   /**
    * Computes the scale ranges for both orientations: index 0 is the current display and index 1
    * is the rotated one. It also sets scaleX and scaleY from the grid sizes.
    */
   void computeLayout() {
      CMyFormDlg rootDlg = this.getRootDlg();
      if(rootDlg == null)
		 rootDlg = this;
      // The top offset defaults to CDadosCarregados.lastButtonId. It is replaced by topHeight only
      // when busy is set and useDefaultTopHeight is off.
      int top = CDadosCarregados.lastButtonId;
      if(busy && !useDefaultTopHeight)
		 top = topHeight;
      for(int nx = 0; nx < 2; ++nx) {
		  double width;
		  double height;
		  if(nx == 0) {
			  width = CDadosCarregados.screenWidth;
			  height = CDadosCarregados.screenHeight;
			  // With hasSelection set, the navigation bar sizes for the current orientation are
			  // added back to the display size.
			  if(hasSelection) {
				  if(width > height)
					  { height += CDadosCarregados.navBarHeightLandscape; width += CDadosCarregados.navBarWidthLandscape; }
				  else
					  { height += CDadosCarregados.navBarHeightPortrait; width += CDadosCarregados.navBarWidthPortrait; }
			  }  
			  // When the measured shape disagrees with the grid's orientation, width and height
			  // are swapped. The navigation bar terms are swapped with them so the area matches
			  // the orientation the layout will use.
			  if(width > height && CDadosCarregados.formHeight <= CDadosCarregados.formWidth) {
				  // It will be landscape.
				  height = CDadosCarregados.screenWidth + CDadosCarregados.navBarWidthLandscape;
				  if(!hasSelection)
					  height -= CDadosCarregados.navBarHeightPortrait;
				  width = CDadosCarregados.screenHeight + CDadosCarregados.navBarHeightLandscape;
				  if(!hasSelection)
					  width -= CDadosCarregados.navBarWidthPortrait;
			  }
			  else if(width <= height && CDadosCarregados.formHeight > CDadosCarregados.formWidth) {
				  // It will be portrait.
				  height = CDadosCarregados.screenWidth + CDadosCarregados.navBarWidthPortrait;
				  if(!hasSelection)
					  height -= CDadosCarregados.navBarHeightLandscape;
				  width = CDadosCarregados.screenHeight + CDadosCarregados.navBarHeightPortrait;
				  if(!hasSelection)
					  width -= CDadosCarregados.navBarWidthLandscape;
			  }
		  }
		  
		  else {
			  // Start from the rotated display.
			  double displayWidth = CDadosCarregados.screenWidth;
			  double displayHeight = CDadosCarregados.screenHeight;
			  // The rotated case starts from the swapped display. If that swap already matches the
			  // grid's orientation, the result is replaced by the unrotated size, so index 1 never
			  // keeps an orientation that conflicts with the grid.
			  if(CDadosCarregados.screenWidth > CDadosCarregados.screenHeight) {
				  height = displayWidth + CDadosCarregados.navBarWidthLandscape;
				  if(!hasSelection)
					  height -= CDadosCarregados.navBarHeightPortrait;
				  width = displayHeight + CDadosCarregados.navBarHeightLandscape;
				  if(!hasSelection)
					  width -= CDadosCarregados.navBarWidthPortrait;
			  }
			  else {
				  height = displayWidth + CDadosCarregados.navBarWidthPortrait;
				  if(!hasSelection)
					  height -= CDadosCarregados.navBarHeightLandscape;
				  width = displayHeight + CDadosCarregados.navBarHeightPortrait;
				  if(!hasSelection)
					  width -= CDadosCarregados.navBarWidthLandscape;
			  }
			  if(width > height && CDadosCarregados.formHeight > CDadosCarregados.formWidth) {
				  height = CDadosCarregados.screenHeight;
				  width = CDadosCarregados.screenWidth;
				  if(hasSelection)
					  { height += CDadosCarregados.navBarHeightPortrait; width += CDadosCarregados.navBarWidthPortrait; }
			  }
			  else if(width <= height && CDadosCarregados.formHeight <= CDadosCarregados.formWidth) {
				  height = CDadosCarregados.screenHeight;
				  width = CDadosCarregados.screenWidth;
				  if(hasSelection)
					  { height += CDadosCarregados.navBarHeightLandscape; width += CDadosCarregados.navBarWidthLandscape; }
			  }
		  }
		  double widthUnits;
		  double heightUnits;
		  // The larger of gridColumns and fontSize is always paired with the longer side, so the
		  // units follow the screen's orientation.
		  if(width > height) {
			  if(CDadosCarregados.formHeight > CDadosCarregados.formWidth)
				  { widthUnits = CDadosCarregados.formHeight; heightUnits = CDadosCarregados.formWidth; }
			  else
				  { widthUnits = CDadosCarregados.formWidth; heightUnits = CDadosCarregados.formHeight; }
		  }
		  else if(CDadosCarregados.formHeight > CDadosCarregados.formWidth)
			  { widthUnits = CDadosCarregados.formWidth; heightUnits = CDadosCarregados.formHeight; }
		  else
			  { widthUnits = CDadosCarregados.formHeight; heightUnits = CDadosCarregados.formWidth; }
		  // The height and the height units are reduced for busy and editing together. This keeps
		  // the pixels-per-unit ratio in maxScale consistent with the space that remains.
		  if(busy)
			 height -= top;
		  if(rootDlg.editing && !hasSelection)
			 height -= CDadosCarregados.statusBarHeight;
		  if(busy) { heightUnits -= CDadosCarregados.lineSpacing; }
		  if(rootDlg.editing) { heightUnits -= CDadosCarregados.gridRows; }
		  // If widthUnits or heightUnits reaches zero after the reductions, the double division
		  // yields Infinity or NaN rather than throwing.
		  minScale[nx] = width / widthUnits;
		  maxScale[nx] = height / heightUnits;
		  // The stored values are passed back through computeRange for each orientation; the 1 and
		  // 2 select the kind of range.
		  colors[nx] = computeRange(colors[nx], 1, nx);
		  heights[nx] = computeRange(heights[nx], 2, nx);
		  widths[nx] = computeRange(widths[nx], 1, nx);
		  heights2[nx] = computeRange(heights2[nx], 2, nx);
      }
      double baseColumns = CDadosCarregados.formHeight;
      double baseRows = CDadosCarregados.formWidth;
      double usableRows = CDadosCarregados.formWidth;
      double usableColumns = CDadosCarregados.formHeight;
      if(busy) { usableRows -= CDadosCarregados.lineSpacing; usableColumns -= CDadosCarregados.lineSpacing; }
	  if(editing) {
		 usableRows -= CDadosCarregados.gridRows;
		 usableColumns -= CDadosCarregados.gridRows;
	  }
	  scaleX = baseRows / baseColumns; scaleY = usableColumns / usableRows;
   }


   /**
    * Reads value slots from the device registry and lists only the nonzero ones, in slot order,
    * joined by the separator. The list goes to the first target and its count to the second.
    */
   void readValueIndices(ScannerState context) {
	   CMyToken token = new CMyToken(getTokenString(context), tokenSeparator);
	   String dataTarget = token.GetNextToken();
	   String deviceTarget = token.GetNextToken();
	   String deviceFilter = CUtil.unescapeTags(CalculaExpressaoStr(token.GetNextToken(), getVars(context)));

      // An empty separator expression falls back to a carriage return, the same default used in
      // dispatchCommand.
      if(deviceFilter.equals("")) { deviceFilter = "\r"; }
	   IntArrayHolder values = new IntArrayHolder(null);
	   IntHolder index = new IntHolder(0);
	   int nx;
	   int nValues = 0;
	   String values2 = "";
	   int error = CDadosCarregados.deviceRegistry.readValues(values, index);
	   // On a read error the error is recorded and both targets are left unchanged.
	   if(error != 0)
	   { CDadosCarregados.setCodeEntry(getErrorState(context), error, CDadosCarregados.deviceRegistry.errorMessage, "1.1429", context.offset); return; }
	   // index.value is the number of slots filled by readValues. Zero entries are skipped without
	   // being counted, so {3,0,7} gives "3\r7" with a count of 2.
	   for(nx = 0; nx < index.value; ++nx) {
		 if(values.values[nx] != 0) {
			 if(nValues > 0)
			  values2 += deviceFilter;
			 values2 += CUtil.intToText(values.values[nx]);
			 ++nValues;
		 }
	   }
	   SetTarget(dataTarget, values2, true, true, getVars(context));
	   SetTarget(deviceTarget, CUtil.intToText(nValues), true, false, getVars(context));
	   CDadosCarregados.clearCodeEntry(getErrorState(context));
	} // void readValueIndices()


   /**
    * Applies a column order to a control identified by a "CTRL(n)" token. The order comes from
    * rowSep-separated "COL_IND(k)" tokens, which are one-based.
    */
   void setColumnIndices(ScannerState context) {
   	  CMyToken tokenizer = new CMyToken(getTokenString(context), tokenSeparator);
   	  int ctrlId = // Get control ID.
   		  CUtil.StringToInt( CUtil.extractBetween("CTRL(", tokenizer.GetNextToken(), ")") );
   	  String columnList = tokenizer.GetNextToken();
   	  ColumnControl control = null;
   	  // Controls in type9Controls are matched by their type field and searched first. Only if none
   	  // matches is the general findControl lookup used, and its result must be a ColumnControl.
   	  for(int nx = 0; nx < controls.type9Count; ++nx)
   		 if(controls.type9Controls[nx].type == ctrlId)
   		   { control = controls.type9Controls[nx]; break; }
   	  if(control == null) {
   		 FormControl ctrl = controls.findControl(ctrlId);
	  	 if(ctrl != null && ctrl instanceof ColumnControl)
	  		 control = (ColumnControl)ctrl;
   	  }
   	  if(control == null) return;
   	  if(control.columnCount <= 0) return;
   	  CMyToken columnListTokens = new CMyToken(columnList, rowSep);
   	  // Exactly columnCount entries are written. Extra tokens are ignored, and missing ones
   	  // default to index 0. "COL_IND(3)" becomes index 2.
   	  for(int nx = 0; nx < control.columnCount; ++nx)
   		if(columnListTokens.HasTokens())
   			control.columnOrder[nx] = // Get next array index (one-based).
   				(CUtil.StringToInt( CUtil.extractBetween("COL_IND(", columnListTokens.GetNextToken(), ")") ) - 1);
   		else
   			control.columnOrder[nx] = 0; // If no line specified, use the first one.
   	  // The change is notified only after every entry of columnOrder has been written.
   	  control.notifyColumnsChanged();
   }
boolean backgroundThread;

/**
 * Each scanner type has its own handler, and the dispatch returns at once. Only types not listed
 * fall through to the camera-based scan below.
 */
void startScan(final ScannerState state) {
int type=CDadosCarregados.scannerMode;
if(type==1){readScannerData(state);return;}
if(type==2){executeGetStatus(state);return;}
if(type==4){scanBarcode(state);return;}
if(type==6){readTagBlock(state);return;}
if(type==7){readScanner(state);return;}
if(type==8){scanBarcodeOnce(state);return;}
if(type==10){loadScreenLayout(state);return;}
if(type==11){readNfcTag2(state);return;}
if(type==12){scanBarcode2(state);return;}
if(type==14){rejectSerialFunction(state);return;}
if(type==15){parseAndAssignResult(state);return;}
if(type==16){readRfidTag(state);return;}
{

// The first token names the target for the scanned text and the second names the target for the
// numeric format code. The next two are evaluated, but their results are discarded.
CMyToken t=new   CMyToken(getTokenString(state), tokenSeparator);
String c=t.GetNextToken();
String viewName=t.GetNextToken();
CUtil.StringToInt(CalculaExpressaoNum(t.GetNextToken(),getVars(state)));
CUtil.StringToInt(CalculaExpressaoNum(t.GetNextToken(),getVars(state)));
// This status must be reset to 0 before the scan starts, because the wait loop below runs until
// something sets it to a nonzero value.
CDadosCarregados.activeStatusCode=0;
final BooleanHolder bResult=new BooleanHolder(false);

// Device count 2 always hands the scan to an external app through an intent, so the camera
// permission is checked only for the other modes.
if(CDadosCarregados.deviceCount!=2&&!ensurePermission(Manifest.permission.CAMERA)){
CDadosCarregados.setCodeEntry(getErrorState(state),-20,"User did not give permission to access the camera!","1.2256",state.offset);
return;
}
CUtil.runOnUiThread(true,uiHandler,new UiAction() {
@Override
public void run() {
try {
Intent scanIntent;
// Mode 3 uses an installed app that answers the SCAN action if one resolves. If none resolves, or
// the lookup throws, it falls back to the bundled CaptureActivity.
if(CDadosCarregados.deviceCount==2){
scanIntent = new   Intent("com.google.zxing.client.android.SCAN");
}
else if(CDadosCarregados.deviceCount==3){
// prefer an installed scanner app, else use the built-in one
try {
scanIntent = new Intent("com.google.zxing.client.android.SCAN");
android.content.ComponentName info=scanIntent.resolveActivity(getPackageManager());
if(info==null){
scanIntent = new   Intent("com.google.zxing.client.android.KSCAN");
scanIntent.setClass(CMyFormDlg.this, CaptureActivity.class);
}
}
catch(Exception ex)
{
scanIntent = new   Intent("com.google.zxing.client.android.KSCAN");
scanIntent.setClass(CMyFormDlg.this, CaptureActivity.class);
}
}else{
scanIntent = new   Intent("com.google.zxing.client.android.KSCAN");
scanIntent.setClass(CMyFormDlg.this, CaptureActivity.class);
}

// The format list comes from pendingText, which setBarcodeTypes builds as a comma-separated list
// of BarcodeFormat names.
scanIntent.putExtra("SCAN_FORMATS",   CDadosCarregados.pendingText);
scanIntent.putExtra("RESULT_DISPLAY_DURATION_MS",0L);
scanIntent.putExtra("ASSUME_GS1",true);
// The result is not returned here; the scan thread picks it up later through the shared
// CDadosCarregados fields.
startActivityForResult(scanIntent, 11);

}
catch(Exception e)
{
CDadosCarregados.setCodeEntry(getErrorState(state),-915,"Error starting intent!\r\n"+e.toString(),"1.1828",state.offset);
// The flag is set before the status becomes -1, so the waiting thread returns without also
// reporting "User canceled".
bResult.value = true;
CDadosCarregados.activeStatusCode=-1;
}
}
});

// wait for the scan activity to report its result
while(CDadosCarregados.activeStatusCode==0)
CUtil.sleepMillis(250);

// After the wait, currentPath holds the format name and currentFileName holds the scanned text.
if(bResult.value)
return;
if(CDadosCarregados.activeStatusCode==-1)
{
CDadosCarregados.setCodeEntry(getErrorState(state),-1,"User canceled!","1.1829",state.offset);
return;
}


String pt="";
// These codes are the reverse of the mapping in setBarcodeTypes, so a reported code can be passed
// back to select the same format. For example, AZTEC gives 74 here, and 74 maps back to AZTEC
// there.
if(CDadosCarregados.scanType.equalsIgnoreCase(BarcodeFormat.AZTEC.toString()))pt="74";
else if(CDadosCarregados.scanType.equalsIgnoreCase(BarcodeFormat.CODABAR.toString()))pt="19";
else if(CDadosCarregados.scanType.equalsIgnoreCase(BarcodeFormat.CODE_128.toString()))
{
// A CODE_128 result that starts with "]C1" loses those 3 characters and is reported as 34 instead
// of 23. Both codes map back to CODE_128.
if(CDadosCarregados.scanData.startsWith("]C1"))
{

CDadosCarregados.scanData= CUtil.middleText(CDadosCarregados.scanData,3,CDadosCarregados.scanData.length()-3);
pt="34";
}
else
pt="23";
// One trailing character with code 29 is dropped from CODE_128 text.
if(CDadosCarregados.scanData.endsWith(String.valueOf((char)29)))
CDadosCarregados.scanData= CUtil.leftText(CDadosCarregados.scanData,CDadosCarregados.scanData.length()-1);
}
else if(CDadosCarregados.scanType.equalsIgnoreCase(BarcodeFormat.CODE_39.toString()))pt="13";
else if(CDadosCarregados.scanType.equalsIgnoreCase(BarcodeFormat.CODE_93.toString()))pt="25";
else if(CDadosCarregados.scanType.equalsIgnoreCase(BarcodeFormat.DATA_MATRIX.toString()))pt="40";
else if(CDadosCarregados.scanType.equalsIgnoreCase(BarcodeFormat.EAN_13.toString()))pt="1";
else if(CDadosCarregados.scanType.equalsIgnoreCase(BarcodeFormat.EAN_8.toString()))pt="2";
else if(CDadosCarregados.scanType.equalsIgnoreCase(BarcodeFormat.ITF.toString()))pt="15";
else if(CDadosCarregados.scanType.equalsIgnoreCase(BarcodeFormat.MAXICODE.toString()))pt="42";
else if(CDadosCarregados.scanType.equalsIgnoreCase(BarcodeFormat.PDF_417.toString()))pt="33";
else if(CDadosCarregados.scanType.equalsIgnoreCase(BarcodeFormat.QR_CODE.toString()))pt="41";
else if(CDadosCarregados.scanType.equalsIgnoreCase(BarcodeFormat.RSS_14.toString()))pt="37";
else if(CDadosCarregados.scanType.equalsIgnoreCase(BarcodeFormat.RSS_EXPANDED.toString()))pt="39";
else if(CDadosCarregados.scanType.equalsIgnoreCase(BarcodeFormat.UPC_A.toString()))pt="3";
else if(CDadosCarregados.scanType.equalsIgnoreCase(BarcodeFormat.UPC_E.toString()))pt="4";
else if(CDadosCarregados.scanType.equalsIgnoreCase(BarcodeFormat.UPC_EAN_EXTENSION.toString()))pt="11";
SetTarget(c,CDadosCarregados.scanData,true,true,getVars(state));
SetTarget(viewName,pt,true,false,getVars(state));
CDadosCarregados.clearCodeEntry(getErrorState(state));
return;
}


}
/**
 * This alternates mode between pendingIds[0] and pendingIds[1], so pendingIds must hold at least 2
 * entries. It stops when busy3 is set, or after boxCount steps if boxCount is positive. Afterwards
 * the original mode is restored and redrawn.
 */
void cycleDisplayValues() {
// busyFlag stays true for the whole cycle and is cleared only after the final redraw.
busyFlag=true;
int oldMode=mode;
int index=0;
int count=0;
// alternate between the two modes until stopped or the count is reached
while(!busy3)
{
mode=pendingIds[index];

// The layout is applied on the UI thread without waiting, while this thread sleeps for delay
// milliseconds between steps.
CUtil.runOnUiThread(false,uiHandler,new UiAction() {
@Override
public void run() {
applyLayout();
}
});
count++;
CUtil.sleepMillis(delay);
if(boxCount>0 && count>=boxCount)
break;
index++;
if(index>1)index=0;
}
mode = oldMode;

CUtil.runOnUiThread(false,uiHandler,new UiAction() {
@Override
public void run() {
applyLayout();
}
});
busyFlag=false;
}
void validateData(ScannerState state) {
CMyToken t = new   CMyToken(getTokenString(state), tokenSeparator);

t.GetNextToken();

String rs = CalculaExpressaoStr(t.GetNextToken(),getVars(state));
// There is one slot per '\r'-separated item. Empty items are skipped, so only the first cnt2
// entries are filled and passed on.
int cnt = 1 + CUtil.countChar(rs, '\r');
int[] lens = new int[cnt];
CMyToken tr = new   CMyToken(rs,   "\r");
int cnt2=0;
while(tr.HasTokens() && cnt2<cnt){

String str = tr.GetNextToken();
if(str.equals(""))
continue;
lens[cnt2] =   CUtil.StringToInt(str);
cnt2++;
}
int i=CDadosCarregados.deviceRegistry.setSymbologies(lens,cnt2);
if(i!=0)CDadosCarregados.setCodeEntry(getErrorState(state),i,CDadosCarregados.deviceRegistry.errorMessage,"1.1428",
state.offset);
else
CDadosCarregados.clearCodeEntry(getErrorState(state));

}
void setDataFields(ScannerState state) {
CMyToken t = new   CMyToken(getTokenString(state), tokenSeparator);

CDadosCarregados.printerControl.firstParameter=t.GetNextToken();
CDadosCarregados.printerControl.secondParameter=t.GetNextToken();

int er=CDadosCarregados.printerControl.execute(true);
if(er!=0)
CDadosCarregados.setCodeEntry(getErrorState(state), er,CDadosCarregados.printerControl.errorMessage,"1.2192",state.offset);
else
CDadosCarregados.clearCodeEntry(getErrorState(state));
}

void reorderColumn(ScannerState state) {
CMyToken t = new   CMyToken(getTokenString(state), tokenSeparator);
// The control is given as CTRL(id) and the column as COL_IND(expr). Columns are 1-based, and
// anything outside 1..columnCount is ignored.
int ctrlId=CUtil.StringToInt(CUtil.extractBetween("CTRL(", t.GetNextToken(), ")"));
int colInd=CUtil.StringToInt(
CalculaExpressaoNum(CUtil.extractBetween("COL_IND(", t.GetNextToken(), ")"),getVars(state)));
int action=CUtil.StringToInt(CalculaExpressaoNum(t.GetNextToken(),getVars(state)));
String val=t.GetNextToken();
int intVal=0;
// Actions 1 and 2 take a numeric value; any other action evaluates the value as a string.
if(action==1 || action==2)
intVal=CUtil.StringToInt(CalculaExpressaoNum(val,getVars(state)));
else
val=CalculaExpressaoStr(val,getVars(state));

ColumnControl ctl=null;
int i;
// The type-9 list is searched first, and the general lookup is tried only when the id is not found
// there.
for(i=0;i<controls.type9Count;i++){
if(controls.type9Controls[i].type==ctrlId){
ctl=controls.type9Controls[i];
break;
}
}
if(ctl==null){
FormControl cb=controls.findControl(ctrlId);
if(cb!=null){
if(cb instanceof ColumnControl)
ctl=(ColumnControl)cb;
}
}
if(ctl==null)return;
if(colInd<=0 || colInd>ctl.columnCount)return;
int pos;
if(action==1){
boolean visible;
// Only a value of exactly 1 shows the column; any other value hides it.
if(intVal==1)visible=true;else visible=false;
ctl.setColumnVisible(colInd-1,visible);
}
else if(action==2){
// The target position is 1-based as well. The column is removed from its slot, the entries between
// are shifted, and the column is placed at the target. For example, order [0,1,2,3] with column 1
// moved to position 3 gives [1,2,0,3].
int td=intVal-1;
if(td>=0 && td<ctl.columnCount) {
pos=-1;
for(i=0;i<ctl.columnCount; i++) {
if(ctl.columnOrder[i]==colInd-1){
pos=i;
break;
}
}
if(pos<0)return;

if(pos<td) {
for(i=pos;i<td;i++)
ctl.columnOrder[i]=ctl.columnOrder[i+1];
}
else if(pos>td) {
for(i=pos;i>td;i--)
ctl.columnOrder[i]=ctl.columnOrder[i-1];
}
// Listeners are notified only when the order actually changed.
if(pos!=td) {
ctl.columnOrder[td]=colInd-1;
ctl.notifyColumnsChanged();
}
}
}

}
/**
 * Types with their own handler return first. The rest build the format list used by the camera
 * scan.
 */
void setBarcodeTypes(ScannerState state) {
int type=CDadosCarregados.scannerMode;
if(type==1){setScannerValues(state);return;}
if(type==2){validateData(state);return;}
if(type==4){sendScannerData(state);return;}
if(type==6){applyNumericList(state);return;}
if(type==7){setDatalogicTypes(state);return;}
if(type==10){writeNumericList(state);return;}
if(type==11){sendIntArray(state);return;}
if(type==12){setScanList(state);return;}
if(type==14){showSerialBarcodeUnsupported(state);return;}
if(type==15){setDataArray(state);return;}
if(type==16){setFieldValues(state);return;}
CMyToken t = new   CMyToken(getTokenString(state), tokenSeparator);
t.GetNextToken();

String rs = CalculaExpressaoStr(t.GetNextToken(),getVars(state));
int cnt = 1 + CUtil.countChar(rs, '\r');
int[] lens = new int[cnt];
CMyToken tr = new   CMyToken(rs,   "\r");
int cnt2=0;
while(tr.HasTokens()){

String str = tr.GetNextToken().trim();
if(str.equals(""))
continue;
lens[cnt2] =   CUtil.StringToInt(str);
cnt2++;
}
// build the comma separated list of formats for the scanner
String classes = "";
for(int i=0;i<cnt2;i++)
{
int gl=lens[i];
String format="";
String extension="";
// Codes 5-12 repeat the base formats of codes 1-4 and also add UPC_EAN_EXTENSION. Codes with no
// mapping add nothing.
if(gl==1)
format=BarcodeFormat.EAN_13.toString();
else if(gl==2)
format=BarcodeFormat.EAN_8.toString();
else if(gl==3)
format=BarcodeFormat.UPC_A.toString();
else if(gl==4)
format=BarcodeFormat.UPC_E.toString();
else if(gl==5){
format=BarcodeFormat.EAN_13.toString();
extension=BarcodeFormat.UPC_EAN_EXTENSION.toString();
}
else if(gl==6){
format=BarcodeFormat.EAN_8.toString();
extension=BarcodeFormat.UPC_EAN_EXTENSION.toString();
}
else if(gl==7){
format=BarcodeFormat.UPC_A.toString();
extension=BarcodeFormat.UPC_EAN_EXTENSION.toString();
}
else if(gl==8){
format=BarcodeFormat.UPC_E.toString();
extension=BarcodeFormat.UPC_EAN_EXTENSION.toString();
}
else if(gl==9){
format=BarcodeFormat.EAN_13.toString();
extension=BarcodeFormat.UPC_EAN_EXTENSION.toString();
}
else if(gl==10){
format=BarcodeFormat.EAN_8.toString();
extension=BarcodeFormat.UPC_EAN_EXTENSION.toString();
}
else if(gl==11){
format=BarcodeFormat.UPC_A.toString();
extension=BarcodeFormat.UPC_EAN_EXTENSION.toString();
}
else if(gl==12){
format=BarcodeFormat.UPC_E.toString();
extension=BarcodeFormat.UPC_EAN_EXTENSION.toString();
}
else if(gl==13)
format=BarcodeFormat.CODE_39.toString();
else if(gl==15)
format=BarcodeFormat.ITF.toString();
else if(gl==19)
format=BarcodeFormat.CODABAR.toString();
else if(gl==23)
format=BarcodeFormat.CODE_128.toString();
else if(gl==25)
format=BarcodeFormat.CODE_93.toString();
else if(gl==29)
format=BarcodeFormat.CODE_39.toString();
else if(gl==33)
format=BarcodeFormat.PDF_417.toString();
else if(gl==34)
format=BarcodeFormat.CODE_128.toString();
else if(gl==35)
format=BarcodeFormat.CODE_128.toString();
else if(gl==37)
format=BarcodeFormat.RSS_14.toString();
else if(gl==39)
format=BarcodeFormat.RSS_EXPANDED.toString();
else if(gl==40)
format=BarcodeFormat.DATA_MATRIX.toString();
else if(gl==41)
format=BarcodeFormat.QR_CODE.toString();
else if(gl==42)
format=BarcodeFormat.MAXICODE.toString();
else if(gl==74)
format=BarcodeFormat.AZTEC.toString();
if(!format.equals("")){
if(classes.equals(""))classes=format;
else{
// A format already present in the list is not added again, so repeated codes yield one entry each.
if(classes.indexOf(format)<0)
classes+=","+format;
}
}
if(!extension.equals("")){
if(classes.equals(""))classes=extension;
else{
if(classes.indexOf(extension)<0)
classes+=","+extension;
}
}
}
// An empty list is stored as is when no code maps to a format.
CDadosCarregados.pendingText = classes;
CDadosCarregados.clearCodeEntry(getErrorState(state));
}

volatile int asyncState;
int statusCount;
int status;
String localCmdText = "";
boolean onReset;

/**
 * Reads thirteen separator-delimited arguments in a fixed order (text, type, bar width, bar
 * height, x, y, ratio, control, file, colour flag, rect width, rect height, target), draws the
 * barcode into a control canvas or an offscreen bitmap, optionally saves that bitmap, and writes
 * the result code to the target.
 */
void drawBarcode(ScannerState b_)
{
String szSaida;
BitmapHolder bitmapHolder = new BitmapHolder(null);

	String tok = getTokenString(b_);
	String sep = tokenSeparator;

	int x;
	int y;

	CMyToken token = new CMyToken(tok, sep);

	String str = token.GetNextToken();
	String a_strFind = CalculaExpressaoStr(str, getVars(b_));
	str = token.GetNextToken();
	str= CalculaExpressaoNum(str, getVars(b_));
	int a_bcType = CUtil.StringToInt(str);
	str = token.GetNextToken();
	str= CalculaExpressaoNum(str, getVars(b_));
	double barWidth = CUtil.StringToDouble(str);
	str = token.GetNextToken();
	str= CalculaExpressaoNum(str, getVars(b_));
	double barheight = CUtil.StringToDouble(str);
	str = token.GetNextToken();
	str= CalculaExpressaoNum(str, getVars(b_));
	x = CUtil.StringToInt(str);
	str = token.GetNextToken();
	str= CalculaExpressaoNum(str, getVars(b_));
	y = CUtil.StringToInt(str);
	str = token.GetNextToken();
	str= CalculaExpressaoNum(str, getVars(b_));
	double ratio = CUtil.StringToDouble(str);
	String szCtrlName = token.GetNextToken();
	str = token.GetNextToken();
	str= CalculaExpressaoStr(str, getVars(b_));
	String fileTag = CUtil.normalizePath(str);
	str = token.GetNextToken();
	str= CalculaExpressaoNum(str, getVars(b_));
	int colorFlag = CUtil.StringToInt(str);
	str = token.GetNextToken();
	str= CalculaExpressaoNum(str, getVars(b_));
	int rectW = CUtil.StringToInt(str);
	str = token.GetNextToken();
	str= CalculaExpressaoNum(str, getVars(b_));
	int rectH = CUtil.StringToInt(str);
	String targetSpec = token.GetNextToken();

	// A zero bar width would collapse every symbol to nothing, so it falls back to 1; bar height
	// falls back to 3 the same way.
	if(barWidth == 0)
		barWidth = 1;
	
	if(barheight == 0)
		barheight = 3;

	ControlView controlView = null;  

	// The control name is read as CTRL(n). A name that does not resolve stops the action with an
	// error before anything is drawn.
	if(!szCtrlName.equals(""))
	{
		int idx = CUtil.StringToInt(CUtil.extractBetween("CTRL(", szCtrlName, ")"));
		controlView = controls.findControlView(idx);
		if(controlView == null)
		{
			CDadosCarregados.setCodeEntry(getErrorState(b_), -416, "Draw not found!", "1.1099", b_.offset);
			return;
		}
	}
	else
		if(!(colorFlag == 1 || colorFlag == 2 || colorFlag == 3 || colorFlag == 4) && (!CUtil.rightText(fileTag, 3).equalsIgnoreCase("JPG") && !CUtil.rightText(fileTag, 4).equalsIgnoreCase("JPEG") && 
				!CUtil.rightText(fileTag, 3).equalsIgnoreCase("GIF") && !CUtil.rightText(fileTag, 3).equalsIgnoreCase("PCX") && !CUtil.rightText(fileTag, 3).equalsIgnoreCase("BMP")))
			;
	
	// Type 2, 3, 4 and 5 use their own linear writers. Type 3 always passes a height of 3.0 and
	// ignores the bar height argument.
	if (a_bcType == 2)
	{
		LinearWriterA linearWriterA = new LinearWriterA();
		linearWriterA.draw(a_strFind, barWidth, ratio, controlView, bitmapHolder, 0, x, y, rectW, rectH, -1, barheight);
		szSaida = CUtil.intToText(linearWriterA.getResult());
		// The writer is finished only when there is somewhere to send the image, either a control
		// or a file.
		if(controlView != null || !fileTag.equals(""))
			linearWriterA.finish();
	}
	else 
		if (a_bcType == 3)
	{
		LinearWriterB linearWriterB = new LinearWriterB();
		linearWriterB.draw(a_strFind, barWidth, ratio, controlView, bitmapHolder, 0, x, y, rectW, rectH, -1, 3.0);
		szSaida = CUtil.intToText(linearWriterB.getResult());
		if(controlView != null || !fileTag.equals(""))
			linearWriterB.finish();
	}
	else 
		if (a_bcType == 4)
	{
		PatternBarcodeWriter pdf417Writer = new PatternBarcodeWriter();
		pdf417Writer.draw(a_strFind, barWidth, ratio, controlView, bitmapHolder, 0, x, y, rectW, rectH, -1, barheight);
		szSaida = CUtil.intToText(pdf417Writer.getResult());
		if(controlView != null || !fileTag.equals(""))
			pdf417Writer.finish();
	}
	else 
		if (a_bcType == 5)
	{
		LinearWriterC linearWriterC = new LinearWriterC();
		linearWriterC.draw(a_strFind, barWidth, ratio, controlView, bitmapHolder, 0, x, y, rectW, rectH, -1, barheight);
		szSaida = CUtil.intToText(linearWriterC.getResult());
		if(controlView != null || !fileTag.equals(""))
			linearWriterC.finish();
	}
	else 
		if (a_bcType == 6)
	{
		try
		{
			BarcodeFormat barcodeFormat = BarcodeFormat.PDF_417;
			PDF417Writer pdf417Writer = new PDF417Writer();
			// first pass only measures the symbol, second pass encodes it at the scaled size
			BitMatrix tempMatrix = pdf417Writer.encode(a_strFind, barcodeFormat, 0, 0, null);
			int tempWidth = tempMatrix.getWidth();   
			int tempHeight = tempMatrix.getHeight(); 
			// The scale factor truncates toward zero; a 30x20 symbol with barWidth 1.5 asks for
			// 45x30, and any factor below 1 gives a size smaller than the symbol itself.
			int finalWidth = (int)((double)tempWidth * barWidth);
			int finalHeight = (int)((double)tempHeight * barWidth);
			BitMatrix encodedMatrix = pdf417Writer.encode(a_strFind,
				barcodeFormat, finalWidth, finalHeight, null);
			int qrWidth = encodedMatrix.getWidth();
	        int qrHeight = encodedMatrix.getHeight();	        
	        int[] qrPixels = new int[qrWidth * qrHeight];
	        for (int row = 0; row < qrHeight; row++)
	        {
	            final int srcRowStart = row * qrWidth;  
	            for (int col = 0; col < qrWidth; col++)
	            {
	                // Set modules become opaque black and clear modules opaque white, so the
	                // bitmap never carries transparency.
	                qrPixels[srcRowStart + col] = encodedMatrix.get(col, row) ? (0xFF << 24) | 0 : (0xFF << 24) | 0x00FFFFFF;
	            }
	        }
	        final Bitmap generatedQR = Bitmap.createBitmap(qrWidth, qrHeight, Bitmap.Config.ARGB_8888);
	        generatedQR.setPixels(qrPixels, 0, qrWidth, 0, 0, qrWidth, qrHeight);   
			if(controlView != null)
			{
		        Rect src = new Rect(0, 0, qrWidth, qrHeight);
		        Rect dest = new Rect(x, y, x + qrWidth, y + qrHeight);
				controlView.drawView.canvas.drawBitmap(generatedQR, src, dest, null);
			}
			else
			{
				// The offscreen bitmap keeps the same margin on the right and bottom as the x,y
				// offset on the left and top, and grows to rectW or rectH only when those are
				// larger. With x=10 and a 45-wide symbol the width is 65.
				int reqW = 2*x+qrWidth;
				int reqH = 2*y+qrHeight;
				if(rectW > reqW)
					reqW = rectW;
				if(rectH > reqH)
					reqH = rectH;
				bitmapHolder.bitmap = Bitmap.createBitmap(reqW, reqH, Bitmap.Config.ARGB_8888);
				
				
				
				bitmapHolder.bitmap.eraseColor(0xFFFFFFFF);
				Canvas bitmapCanvas = new Canvas(bitmapHolder.bitmap);
				Rect src = new Rect(0, 0, qrWidth, qrHeight);
				Rect dest = new Rect(x, y, x + qrWidth, y + qrHeight);				
				bitmapCanvas.drawBitmap(generatedQR, src, dest, null);
			}
	   
		}    
			catch(Exception e)
			{
			}
		szSaida = CUtil.intToText(0);
	}
	else
		if (a_bcType == 7 || a_bcType == 10)
	{
		try
		{
			BarcodeFormat barcodeFormat = BarcodeFormat.DATA_MATRIX;
			DataMatrixWriter pdf417Writer = new DataMatrixWriter();
			
			Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        	// Type 10 forces a rectangular Data Matrix and type 7 forces a square one; everything
        	// else about the two types is the same.
        	if(a_bcType == 10)
            	hints.put(EncodeHintType.DATA_MATRIX_SHAPE, SymbolShapeHint.FORCE_RECTANGLE);
            else
            	hints.put(EncodeHintType.DATA_MATRIX_SHAPE, SymbolShapeHint.FORCE_SQUARE);
        	
			BitMatrix tempMatrix = pdf417Writer.encode(a_strFind, barcodeFormat, 0, 0, hints);
			int tempWidth = tempMatrix.getWidth();   
			int tempHeight = tempMatrix.getHeight(); 
			int qrWidth = tempWidth;
	        int qrHeight = tempHeight;           
	        int[] qrPixels = new int[qrWidth * qrHeight];
	        for (int row = 0; row < qrHeight; row++)
	        {
	            final int srcRowStart = row * qrWidth;  
	            for (int col = 0; col < qrWidth; col++)
	            {
	                qrPixels[srcRowStart + col] = tempMatrix.get(col, row) ? (0xFF << 24) | 0 : (0xFF << 24) | 0x00FFFFFF;
	            }
	        }
	        final Bitmap generatedQR = Bitmap.createBitmap(qrWidth, qrHeight, Bitmap.Config.ARGB_8888);
	        generatedQR.setPixels(qrPixels, 0, qrWidth, 0, 0, qrWidth, qrHeight);
			
			// the matrix is encoded at its natural size and scaled while drawing
			if(controlView != null)
			{
				try
				{
			        Rect src = new Rect(0, 0, qrWidth, qrHeight);
			        // Unlike the PDF417 and QR branches, the matrix is left at module size and
			        // stretched by barWidth in the destination rect, so the drawn size is not
			        // limited by the encoder.
			        Rect dest = new Rect(x, y, x + (int)(qrWidth*barWidth), y + (int)(qrHeight*barWidth));
					controlView.drawView.canvas.drawBitmap(generatedQR, src, dest, null);
				}
				catch(Exception e)
				{
				}
			}
			else
			{
				int finalWidth = (int)((double)tempWidth * barWidth);
				int finalHeight = (int)((double)tempHeight * barWidth);  	
				int reqW = 2*x+finalWidth;
				int reqH = 2*y+finalHeight;
				if(rectW > reqW)
					reqW = rectW;
				if(rectH > reqH)
					reqH = rectH;
				bitmapHolder.bitmap = Bitmap.createBitmap(reqW, reqH, Bitmap.Config.ARGB_8888);
				bitmapHolder.bitmap.eraseColor(0xFFFFFFFF);
				Canvas bitmapCanvas = new Canvas(bitmapHolder.bitmap);
				Rect src = new Rect(0, 0, qrWidth, qrHeight);
				Rect dest = new Rect(x, y, x + (int)(qrWidth*barWidth), y + (int)(qrHeight*barWidth));
				try
				{
					bitmapCanvas.drawBitmap(generatedQR, src, dest, null);
				}
				catch(Exception e)
				{
				}
			}	   
		}    
			catch(Exception e)
			{
			}
		szSaida = CUtil.intToText(0);
	}
	else
		if (a_bcType == 8)
	{
		try
		{
			BarcodeFormat barcodeFormat = BarcodeFormat.QR_CODE;
			QRCodeWriter pdf417Writer = new QRCodeWriter();
			// first pass only measures the symbol, second pass encodes it at the scaled size
			BitMatrix tempMatrix = pdf417Writer.encode(a_strFind, barcodeFormat, 0, 0, null);
			int tempWidth = tempMatrix.getWidth();   
			int tempHeight = tempMatrix.getHeight(); 
			int finalWidth = (int)((double)tempWidth * barWidth);
			int finalHeight = (int)((double)tempHeight * barWidth);
			BitMatrix encodedMatrix = pdf417Writer.encode(a_strFind,
				barcodeFormat, finalWidth, finalHeight, null);
			int qrWidth = encodedMatrix.getWidth();
	        int qrHeight = encodedMatrix.getHeight();	        
	        int[] qrPixels = new int[qrWidth * qrHeight];
	        for (int row = 0; row < qrHeight; row++)
	        {
	            final int srcRowStart = row * qrWidth;  
	            for (int col = 0; col < qrWidth; col++)
	            {
	                qrPixels[srcRowStart + col] = encodedMatrix.get(col, row) ? (0xFF << 24) | 0 : (0xFF << 24) | 0x00FFFFFF;
	            }
	        }
	        final Bitmap generatedQR = Bitmap.createBitmap(qrWidth, qrHeight, Bitmap.Config.ARGB_8888);
	        generatedQR.setPixels(qrPixels, 0, qrWidth, 0, 0, qrWidth, qrHeight);   
			if(controlView != null)
			{
		        Rect src = new Rect(0, 0, qrWidth, qrHeight);
		        Rect dest = new Rect(x, y, x + qrWidth, y + qrHeight);
				controlView.drawView.canvas.drawBitmap(generatedQR, src, dest, null);
			}
			else
			{
				int reqW = 2*x+qrWidth;
				int reqH = 2*y+qrHeight;
				if(rectW > reqW)
					reqW = rectW;
				if(rectH > reqH)
					reqH = rectH;
				bitmapHolder.bitmap = Bitmap.createBitmap(reqW, reqH, Bitmap.Config.ARGB_8888);
				
				
				
				bitmapHolder.bitmap.eraseColor(0xFFFFFFFF);
				Canvas bitmapCanvas = new Canvas(bitmapHolder.bitmap);
				Rect src = new Rect(0, 0, qrWidth, qrHeight);
				Rect dest = new Rect(x, y, x + qrWidth, y + qrHeight);				
				bitmapCanvas.drawBitmap(generatedQR, src, dest, null);
			}
	   
		}    
			catch(Exception e)
		{
		}
		szSaida = CUtil.intToText(0);
	}
	else
		if (a_bcType == 9)
	{
		// left-pad with zeros to exactly 12 digits
		String stemp = "000000000000" + CUtil.leftText(a_strFind, 12);
		a_strFind = CUtil.rightText(stemp, 12);
		Ean13Writer ean13Writer = new Ean13Writer();
		ean13Writer.draw(a_strFind, barWidth, ratio, 0, controlView, bitmapHolder, 0, x, y, rectW, rectH, -1, barheight);
		
		szSaida = CUtil.intToText(ean13Writer.getResult());
		if(controlView != null || !fileTag.equals(""))
			ean13Writer.finish();
			
	}
	else
	{
		// Every type not handled above falls through to the generic writer. Type 11 turns on its
		// flag and passes the GS character (0x1D) as the separator.
		GenericWriter ucc128Writer = new GenericWriter();
		ucc128Writer.draw(a_strFind, barWidth, ratio, controlView, bitmapHolder, 0, x, y, rectW, rectH, a_bcType == 11, (char)0x1D);
		
		szSaida = CUtil.intToText(ucc128Writer.getResult());
		if(controlView != null || !fileTag.equals(""))
			ucc128Writer.finish();
			
	}
	
	TempVars vars = getVars(b_);
	final ControlView drawControl = controlView;
	// The target is written before the file is saved, so it already holds the result code even
	// when saving later fails and returns early.
	SetTarget(targetSpec, szSaida, true, false, vars);
	if(!fileTag.equals(""))
	{
		// The bitmap stays null when drawing went to a control, so in that case nothing is saved
		// even if a file name was given.
		Bitmap bitmap = bitmapHolder.bitmap;
		if (bitmap != null)
		{
			try
			{
				CUtil.saveBmpFile(bitmap, fileTag, true, false);
			}
			catch(Exception e)
			{
				CDadosCarregados.setCodeEntry(getErrorState(b_), -15, "Error saving image to file!\r\n" + e.getMessage(), "1.1100", b_.offset);
				return;
			}
			catch(OutOfMemoryError e)
			{
				CDadosCarregados.setCodeEntry(getErrorState(b_), -15, "Error saving image to file!\r\n" + e.getMessage(), "1.1826", b_.offset);
				return;
			}
		}
	}
	
	if(drawControl != null)
	{
	    // Invalidation must run on the UI thread; this method runs on a worker that is driving the
	    // script.
	    CUtil.runOnUiThread(true, uiHandler, new UiAction()
	    {
			@Override
			public void run()
			{
				drawControl.drawView.invalidate();
			}
		});
	}
	
	CDadosCarregados.clearCodeEntry(getErrorState(b_));
}



/**
 * Opens a keypad activity for a CTRL, VAR, LVAR or TVAR destination and blocks the calling worker
 * thread until the result has been handled.
 */
void startInputActivity(ScannerState b_)
{
int controlIndex;
String text;

	FormControl op;
	EditControl editControl;

	String tok = getTokenString(b_);
	String sep = tokenSeparator;

	CMyToken token = new CMyToken(tok, sep);

	String str = token.GetNextToken();
	int createLayout = CUtil.StringToInt(str); 
	String len = token.GetNextToken();
	String len2 = token.GetNextToken();
	String len3 = token.GetNextToken();
	str = token.GetNextToken();
	String dest = str;
	str = token.GetNextToken();
	str = CalculaExpressaoNum(str, getVars(b_));
	int pwd = CUtil.StringToInt(str);
	str = token.GetNextToken();
	str = CalculaExpressaoNum(str, getVars(b_));
	int caps = CUtil.StringToInt(str);
	str = token.GetNextToken();
	str = CalculaExpressaoNum(str, getVars(b_));
	int focus = CUtil.StringToInt(str);
	str = token.GetNextToken();
	str = CalculaExpressaoNum(str, getVars(b_));
	int x = CUtil.StringToInt(str);
	str = token.GetNextToken();
	str = CalculaExpressaoNum(str, getVars(b_));
	int y = CUtil.StringToInt(str);
	str = token.GetNextToken();
	str = CalculaExpressaoNum(str, getVars(b_));
	int negativeFlag = CUtil.StringToInt(str);
	str = token.GetNextToken();
	str = CalculaExpressaoStr(str, getVars(b_));
	String initialText = str;
	str = token.GetNextToken();
	str = CalculaExpressaoStr(str, getVars(b_));
	String title = str;
	str = token.GetNextToken();
	str = CalculaExpressaoNum(str, getVars(b_));
	int multiLine = CUtil.StringToInt(str);
	if (CUtil.leftText(dest, 4).equalsIgnoreCase("CTRL"))
	{
		// Takes the number out of a bracketed destination such as CTRL(12): it skips the prefix
		// and bracket and drops the closing bracket.
		controlIndex = CUtil.StringToInt(CUtil.middleText(dest, 5, dest.length()-6));
		op = findItemById(controlIndex);
		if ((op != null) && ((op.level == 2)))
		{
			editControl = (EditControl) op;
			text = editControl.getText2();
			// A synced edit control returns at once, without opening the keypad or waiting.
			if(editControl.synced)
				return;
		}
		else
			text = "";
	}
	else
		if (CUtil.leftText(dest, 3).equalsIgnoreCase("VAR"))
	{
		controlIndex = CUtil.StringToInt(CUtil.middleText(dest, 4, dest.length()-5));
		// VAR indexes accept 0 to 999, and LVAR and TVAR accept 0 to 99. Anything out of range
		// starts the keypad with empty text.
		if ((controlIndex >= 0) && ((controlIndex < 1000)))
			text = getVars(b_).variaveisProject[controlIndex];
		else
			text = "";
	}
	else
		if (CUtil.leftText(dest, 4).equalsIgnoreCase("LVAR"))
	{
		controlIndex = CUtil.StringToInt(CUtil.middleText(dest, 5, dest.length()-6));
		if ((controlIndex >= 0) && ((controlIndex < 100)))
			text = fieldNames[controlIndex];
		else
			text = "";
	}
	else
		if (CUtil.leftText(dest, 4).equalsIgnoreCase("TVAR"))
	{
		controlIndex = CUtil.StringToInt(CUtil.middleText(dest, 5, dest.length()-6));
		if ((controlIndex >= 0) && ((controlIndex < 100)))
			text = b_.vars.m_variaveis[controlIndex];
		else
			text = "";
	}
	else
		text = "";
	Intent kbIntent;
	// Layout 2 is numeric, layouts 3, 4 and 5 are date, time and date-time, and every other value
	// gets the alphanumeric keypad.
	if (createLayout == 2)
		kbIntent = new Intent(this, CTeclNum.class);
	else
		if (createLayout == 3 || createLayout == 4 || createLayout == 5)
			kbIntent = new Intent(this, CTeclDateTime.class);
	else 
		kbIntent = new Intent(this, CTeclAlNum.class);
	kbIntent.putExtra("m_kbTranslationOk", CalculaExpressaoStr(CDadosCarregados.labelOk, getVars(b_)));
	kbIntent.putExtra("m_kbTranslationCancel", CalculaExpressaoStr(CDadosCarregados.labelCancel, getVars(b_)));
	kbIntent.putExtra("m_kbTranslationSpace", CalculaExpressaoStr(CDadosCarregados.labelSpace, getVars(b_)));
	kbIntent.putExtra("m_kbTranslationCapsLock", CalculaExpressaoStr(CDadosCarregados.labelCapsLock, getVars(b_)));
	kbIntent.putExtra("m_kbTranslationShift", CalculaExpressaoStr(CDadosCarregados.labelShift, getVars(b_)));
	kbIntent.putExtra("m_kbTranslationClear", CalculaExpressaoStr(CDadosCarregados.labelClear, getVars(b_)));
	kbIntent.putExtra("m_kbTranslationEnter", CalculaExpressaoStr(CDadosCarregados.labelEnter, getVars(b_)));
	kbIntent.putExtra("m_title", title);
	kbIntent.putExtra("m_type", createLayout);
	kbIntent.putExtra("subProjectPrefix", getCommandText(b_));
	// This must be cleared before the activity starts. The wait loop below ends only when the
	// result handler sets it again.
	cancelled = false;
	
	// These are published for the result handler and cleared after the wait, so only one input can
	// be pending on this form at a time.
	tempVars = getVars(b_);
	dataSource = getErrorState(b_);
	if (createLayout == 2)
	{
		kbIntent.putExtra("m_password", pwd == 1);
		if (len3.equals(""))
		{
			kbIntent.putExtra("m_inteiro", false);
			kbIntent.putExtra("m_maxDecimais", 6);
		}
		else
		{
			str= CalculaExpressaoNum(len3, getVars(b_));
			controlIndex = CUtil.StringToInt(str);
			// A decimals count of 0 means integer entry. With no count given, the keypad allows up
			// to 6 decimals.
			kbIntent.putExtra("m_inteiro", controlIndex == 0);
			kbIntent.putExtra("m_maxDecimais", controlIndex);
		}
		kbIntent.putExtra("m_valor", text);
		double density = (double)x;
		// x and y are percentages and are passed on as fractions, so 50 becomes 0.5.
		kbIntent.putExtra("m_xRatio", density/100.0);
		density = (double)y;
		kbIntent.putExtra("m_yRatio", density/100.0);
		kbIntent.putExtra("m_allowNegative", negativeFlag == 1);
		if(!len.equals(""))
		{
			str= CalculaExpressaoNum(len, getVars(b_));
			kbIntent.putExtra("m_minVal", str);
		}
		else
			kbIntent.putExtra("m_minVal", "");
		if(!len2.equals(""))
		{
			str= CalculaExpressaoNum(len2, getVars(b_));
			kbIntent.putExtra("m_maxVal", str);
		}
		else
			kbIntent.putExtra("m_maxVal", "");
		kbIntent.putExtra("destination", dest);
		kbIntent.putExtra("setFocus", focus);
		kbIntent.putExtra("actionID", b_.offset);
		startActivityForResult(kbIntent, 6);
	}
	else if (createLayout == 3 || createLayout == 4 || createLayout == 5)
	{
		double density = (double)x;
			kbIntent.putExtra("m_xRatio", density/100.0);
		density = (double)y;
			kbIntent.putExtra("m_yRatio", density/100.0);
		kbIntent.putExtra("m_useDate", createLayout == 3 || createLayout == 5);
		kbIntent.putExtra("m_useTime", createLayout == 4 || createLayout == 5);
		if (createLayout == 3)
			kbIntent.putExtra("m_dateVal", CUtil.formatDateWithPattern(text, initialText));
		else if (createLayout == 4)
			kbIntent.putExtra("m_timeVal", CUtil.formatTimePattern(text, initialText));
		else
		{
			// The combined value is split into its first 8 characters as the date and the next 6
			// as the time.
			kbIntent.putExtra("m_dateVal", CUtil.leftText(CUtil.formatFullDateTime(text, initialText),8));
			kbIntent.putExtra("m_timeVal", CUtil.middleText(CUtil.formatFullDateTime(text, initialText),8, 6));
		}
		kbIntent.putExtra("m_mask", initialText);
		kbIntent.putExtra("destination", dest);
		kbIntent.putExtra("setFocus", focus);
		kbIntent.putExtra("actionID", b_.offset);
		startActivityForResult(kbIntent, 7);
	}
	else
	{
		kbIntent.putExtra("m_password", pwd == 1);
	    kbIntent.putExtra("m_multiLine", multiLine == 1);
		// With no maximum length given, the limit is 10000 characters.
		if(len2.equals(""))
			kbIntent.putExtra("m_maxCar", 10000);
		else
		{
			str= CalculaExpressaoNum(len2, getVars(b_));
			kbIntent.putExtra("m_maxCar", CUtil.StringToInt(str));
		}
		kbIntent.putExtra("m_texto", text);
		// Caps mode 1 checks caps lock, mode 3 checks shift, and mode 4 checks both.
		kbIntent.putExtra("m_checkCaps", caps == 1 || caps == 4);
		kbIntent.putExtra("m_checkShift", caps == 3 || caps == 4);
		double density = (double)x;
		kbIntent.putExtra("m_xRatio", density/100.0);
		density = (double)y;
		kbIntent.putExtra("m_yRatio", density/100.0);
		kbIntent.putExtra("destination", dest);
		kbIntent.putExtra("setFocus", focus);
		kbIntent.putExtra("actionID", b_.offset);
		startActivityForResult(kbIntent, 5);
	}
	
	// block until the input activity signals that its result was handled
	while(!cancelled)
	{
		// The wait wakes every second, so the flag is rechecked even if no notify arrives. An
		// interrupt is ignored and the loop keeps waiting.
		synchronized(lock3)
		{
			try
			{
				lock3.wait(1000);
			}
			catch(InterruptedException e)
			{
			}
		}
	}
	tempVars = null;
	dataSource = null;
}
    boolean filledFields;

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
            CDadosCarregados.setCodeEntry(this.getErrorState(st), err, CDadosCarregados.printerControl.errorMessage, "1.2196", st.offset);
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
        CDadosCarregados.clearCodeEntry(this.getErrorState(st));
    }
    
    void setCellText(final ScannerState st) {
        final CMyToken tk = new CMyToken(this.getTokenString(st), tokenSeparator);
        final int ctrlId = CUtil.StringToInt(CUtil.extractBetween("CTRL(", tk.GetNextToken(), ")"));
        final int colIdx = CUtil.StringToInt(this.CalculaExpressaoNum(CUtil.extractBetween("COL_IND(", tk.GetNextToken(), ")"), this.getVars(st)));
        final String txt = this.CalculaExpressaoStr(tk.GetNextToken(), this.getVars(st));
        ColumnControl t9 = null;
        for (int x = 0; x < this.controls.type9Count; ++x) {
            if (this.controls.type9Controls[x].type == ctrlId) {
                t9 = this.controls.type9Controls[x];
                break;
            }
        }
        if (t9 == null) {
            final FormControl o = this.controls.findControl(ctrlId);
            if (o != null && o instanceof ColumnControl) {
                t9 = (ColumnControl)o;
            }
        }
        if (t9 != null && colIdx > 0 && colIdx < t9.columnCount) {
            t9.columnTitles[colIdx - 1] = txt;
            if (t9.hasHeaderRow) {
                final ColumnControl _t9 = t9;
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
            CDadosCarregados.setCodeEntry(this.getErrorState(st), -1, "Error determining pairing state!\r\n" + activityHandle.lastError, "1.2187", st.offset);
            return;
        }
        this.SetTarget(v2, isBonded.value ? "1" : "0", true, false, this.getVars(st));
        CDadosCarregados.clearCodeEntry(this.getErrorState(st));
    }
    
    boolean setControlBounds(final ScannerState st) {
        final CMyToken tk = new CMyToken(this.getTokenString(st), tokenSeparator);
        final int ctrlId = CUtil.StringToInt(CUtil.extractBetween("CTRL(", tk.GetNextToken(), ")"));
        final int nx1 = this.convertUnits(CUtil.StringToInt(this.CalculaExpressaoNum(tk.GetNextToken(), this.getVars(st))), 1);
        final int ny1 = this.convertUnits(CUtil.StringToInt(this.CalculaExpressaoNum(tk.GetNextToken(), this.getVars(st))), 2);
        final int nx2 = this.convertUnits(CUtil.StringToInt(this.CalculaExpressaoNum(tk.GetNextToken(), this.getVars(st))), 1);
        final int ny2 = this.convertUnits(CUtil.StringToInt(this.CalculaExpressaoNum(tk.GetNextToken(), this.getVars(st))), 2);
        final ControlView control = this.controls.findControlView(ctrlId);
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
        final DbQuery dbQuery = new DbQuery(CDadosCarregados.mainDatabase);
        if (!dbQuery.execute(vSql)) {
            CUtil.showMessage("Error reading the form parameters from database!\r\n" + dbQuery.error, this);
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
        this.currentCode = dbQuery.readString(7);
        this.mode = CUtil.parseColorOrBlack(dbQuery.readString(11));
        this.backgroundFile = "";
        this.backgroundMode = CUtil.StringToInt(dbQuery.readString(20));
        this.backgroundX = CUtil.StringToInt(dbQuery.readString(15));
        this.statusCode = CUtil.StringToInt(dbQuery.readString(16));
        if (!dbQuery.readString(13).equals("")) {
            if (!dbQuery.readString(14).equals("")) {
                this.backgroundFile = CUtil.normalizePath(dbQuery.readString(14));
                this.backgroundFile = CUtil.withTrailingSeparator(this.backgroundFile, false) + dbQuery.readString(13);
            }
            else {
                this.backgroundFile = CUtil.normalizePath(CDadosCarregados.appPath + "\\" + dbQuery.readString(13));
            }
        }
        this.hasCustomTheme = (CUtil.StringToInt(dbQuery.readString(8)) == 1);
        if (this.firstForm) {
            this.busy = true;
        }
        else {
            this.busy = (CUtil.StringToInt(dbQuery.readString(2)) == 1);
        }
        this.busy2 = (CUtil.StringToInt(dbQuery.readString(28)) == 1);
        this.editing = (CUtil.StringToInt(dbQuery.readString(29)) == 1);
        this.dirty3 = (CUtil.StringToInt(dbQuery.readString(19)) == 1);
        final int n = CUtil.StringToInt(CUtil.splitCharField(dbQuery.readString(30), 0, '\u0002'));
        if (n == 2) {
            this.paused = CDadosCarregados.syncRunning;
        }
        else {
            this.paused = (n == 1);
        }
        final int n2 = CUtil.StringToInt(CUtil.splitCharField(dbQuery.readString(30), 1, '\u0002'));
        if (n2 == 2) {
            this.hasSelection = CDadosCarregados.tablesLoaded;
        }
        else {
            this.hasSelection = (n2 == 1);
        }
        if (Build.VERSION.SDK_INT < 19) {
            this.hasSelection = false;
        }
        this.dirty4 = (CUtil.StringToInt(dbQuery.readString(26)) == 1);
        this.hasHScroll = (CUtil.StringToInt(dbQuery.readString(27)) == 1);
        this.colors[0] = CUtil.StringToInt(dbQuery.readString(9));
        this.heights[0] = CUtil.StringToInt(dbQuery.readString(10));
        this.widths[0] = CUtil.StringToInt(dbQuery.readString(3));
        this.heights2[0] = CUtil.StringToInt(dbQuery.readString(4));
        if (CDadosCarregados.zoomLevel == 2) {
            final int[] colors = this.colors;
            final double n3 = CUtil.StringToInt(dbQuery.readString(9));
            final double n4 = CDadosCarregados.formWidth;
            final double n5 = CDadosCarregados.formHeight;
            Double.isNaN(n4);
            Double.isNaN(n5);
            Double.isNaN(n3);
            colors[1] = (int)(n3 * (n4 / n5));
            final int[] heights = this.heights;
            final double n6 = CUtil.StringToInt(dbQuery.readString(10));
            final double n7 = CDadosCarregados.formHeight;
            final double n8 = CDadosCarregados.formWidth;
            Double.isNaN(n7);
            Double.isNaN(n8);
            Double.isNaN(n6);
            heights[1] = (int)(n6 * (n7 / n8));
            if (this.busy) {
                this.heights2[1] = CUtil.StringToInt(dbQuery.readString(3));
                this.widths[1] = CUtil.StringToInt(dbQuery.readString(4));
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
                final double n9 = CUtil.StringToInt(dbQuery.readString(4));
                final double n10 = CDadosCarregados.formWidth;
                final double n11 = CDadosCarregados.formHeight;
                Double.isNaN(n10);
                Double.isNaN(n11);
                Double.isNaN(n9);
                heights4[1] = (int)(n9 * (n10 / n11));
                final int[] widths3 = this.widths;
                final double n12 = CUtil.StringToInt(dbQuery.readString(3));
                final double n13 = CDadosCarregados.formHeight;
                final double n14 = CDadosCarregados.formWidth;
                Double.isNaN(n13);
                Double.isNaN(n14);
                Double.isNaN(n12);
                widths3[1] = (int)(n12 * (n13 / n14));
            }
        }
        else if (CDadosCarregados.zoomLevel == 3) {
            this.colors[1] = CUtil.StringToInt(dbQuery.readString(22));
            this.heights[1] = CUtil.StringToInt(dbQuery.readString(23));
            this.widths[1] = CUtil.StringToInt(dbQuery.readString(24));
            this.heights2[1] = CUtil.StringToInt(dbQuery.readString(25));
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
        this.parseFlags(dbQuery.readString(21));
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
            CDadosCarregados.setCodeEntry(this.getErrorState(st), err, CDadosCarregados.printerControl.errorMessage, "1.2195", st.offset);
            return;
        }
        CDadosCarregados.clearCodeEntry(this.getErrorState(st));
    }
    
    void setCellValue(final ScannerState st) {
        final CMyToken tk = new CMyToken(this.getTokenString(st), tokenSeparator);
        final int ctrlId = CUtil.StringToInt(CUtil.extractBetween("CTRL(", tk.GetNextToken(), ")"));
        int rowIdx = CUtil.StringToInt(this.CalculaExpressaoNum(tk.GetNextToken(), this.getVars(st)));
        final int colIdx = CUtil.StringToInt(this.CalculaExpressaoNum(CUtil.extractBetween("COL_IND(", tk.GetNextToken(), ")"), this.getVars(st)));
        final String txt = this.CalculaExpressaoStr(tk.GetNextToken(), this.getVars(st));
        ColumnControl t9 = null;
        for (int x = 0; x < this.controls.type9Count; ++x) {
            if (this.controls.type9Controls[x].type == ctrlId) {
                t9 = this.controls.type9Controls[x];
                break;
            }
        }
        if (t9 == null) {
            final FormControl o = this.controls.findControl(ctrlId);
            if (o != null && o instanceof ColumnControl) {
                t9 = (ColumnControl)o;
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
                    CDadosCarregados.setCodeEntry(this.getErrorState(st), -1701, "Trying to set value in selected line, but there is no selected line!", "1.789", st.offset);
                    return;
                }
            }
            if ((rowIdx - 1 >= t9.rowCount.get() || rowIdx - 1 < 0) && (rowIdx - 1 >= t9.getRowCount() || rowIdx - 1 < 0)) {
                CDadosCarregados.setCodeEntry(this.getErrorState(st), -1702, "Trying to set value in line " + CUtil.LongToString(rowIdx) + ", but this line does not exist!", "1.790", st.offset);
                return;
            }
            if (colIdx - 1 >= t9.columnCount) {
                CDadosCarregados.setCodeEntry(this.getErrorState(st), -1703, "Trying to set value in column " + CUtil.LongToString(colIdx) + ", but this column does not exist!", "1.791", st.offset);
                return;
            }
            t9.setCellValue(rowIdx - 1, colIdx - 1, txt, true, true);
        }
        CDadosCarregados.clearCodeEntry(this.getErrorState(st));
    }
    
    public void pairBluetooth(final ScannerState st) {
        final CMyToken tk = new CMyToken(this.getTokenString(st), tokenSeparator);
        final String address = this.CalculaExpressaoStr(tk.GetNextToken(), this.getVars(st));
        if (!this.ensurePermission("android.permission.ACCESS_FINE_LOCATION")) {
            CDadosCarregados.setCodeEntry(this.getErrorState(st), -20, "User did not give permission to access coarse location!", "1.2926", st.offset);
            return;
        }
        if ((CDadosCarregados.secondaryBluetoothHelper = new BluetoothHelper()).bondDevice(address) != 0) {
            CDadosCarregados.setCodeEntry(this.getErrorState(st), -1, "Error pairing bluetooth device!\r\n" + CDadosCarregados.secondaryBluetoothHelper.lastError, "1.2183", st.offset);
            return;
        }
        CDadosCarregados.clearCodeEntry(this.getErrorState(st));
    }
    
    void setControlShape(final ScannerState st) {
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
        final ControlView control = this.controls.findControlView(ctrlId2);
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
        if (!db.loadConfig(connInfo, "", tName, true)) {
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
        CDadosCarregados.clearCodeEntry(this.getErrorState(st));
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
        ColumnControl t9 = null;
        boolean f = false;
        for (int x = 0; x < this.controls.type9Count; ++x) {
            if (this.controls.type9Controls[x].type == ctrlId) {
                t9 = this.controls.type9Controls[x];
                break;
            }
        }
        if (t9 == null) {
            final FormControl o = this.controls.findControl(ctrlId);
            if (o != null && o instanceof ColumnControl) {
                t9 = (ColumnControl)o;
            }
        }
        if (t9 != null) {
            if (v4.equals("")) {
                if (i5 == -1) {
                    while (t9.loading) {
                        CUtil.sleepMillis(250);
                    }
                }
                else if (i5 > 0) {
                    while (t9.loading && t9.rowCount.get() < i5) {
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
            CDadosCarregados.setCodeEntry(this.getErrorState(st), -20, "User did not give permission to access coarse location!", "1.2332", st.offset);
            return;
        }
        if (CDadosCarregados.bluetoothHelper != null) {
            CDadosCarregados.bluetoothHelper.stopDiscovery();
            CDadosCarregados.bluetoothHelper = null;
        }
        if ((CDadosCarregados.bluetoothHelper = new BluetoothHelper()).startDiscovery(v1, v2, v3) != 0) {
            CDadosCarregados.setCodeEntry(this.getErrorState(st), -1, "Error starting bluetooth device disconvery!\r\n" + CDadosCarregados.bluetoothHelper.lastError, "1.2181", st.offset);
            CDadosCarregados.bluetoothHelper = null;
            return;
        }
        CDadosCarregados.clearCodeEntry(this.getErrorState(st));
    }
    
    void setControlEnabled(final ScannerState st) {
        final CMyToken tk = new CMyToken(this.getTokenString(st), tokenSeparator);
        final String ctrlId1 = CUtil.extractBetween("CTRL(", tk.GetNextToken(), ")");
        final String v2 = tk.GetNextToken();
        final int ctrlId2 = CUtil.StringToInt(ctrlId1);
        final ControlView control = this.controls.findControlView(ctrlId2);
        if (control != null) {
            this.SetTarget(v2, control.active ? "1" : "0", false, false, this.getVars(st));
        }
    }

    boolean recordOpen;
    boolean noRedraw;
    int statusIndex;
    String initialText = "";
    volatile CodeEntry helpTag;
    boolean hasTitle;
    boolean prevCRLF;
    boolean hasInet;
    boolean statusShow;
    boolean hasTransaction;
    boolean hasAnswers;
    boolean transactionOpen;
    boolean formatOpen;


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
        int columnCount = pageControls.controlCount;
        FormControl[] columnMetaSets = pageControls.controls;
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
        BluetoothHelper activityHandle = CDadosCarregados.bluetoothHelper;
        if (activityHandle != null) {
            // The handle is cleared whether or not stopping discovery succeeds. On failure, the
            // error text is read before the field is nulled.
            if (activityHandle.stopDiscovery() != 0) {
                CDadosCarregados.setCodeEntry(getErrorState(state), -1, "Error stoping bluetooth device disconvery!\r\n" + CDadosCarregados.bluetoothHelper.lastError, "1.2182", state.offset);
                CDadosCarregados.bluetoothHelper = null;
                return;
            }
            CDadosCarregados.bluetoothHelper = null;
        }
        CDadosCarregados.clearCodeEntry(getErrorState(state));
    }

    void applyControlStyle(final ScannerState state) {
        CMyToken tokenizer = new CMyToken(getTokenString(state), tokenSeparator);
        String controlId = CUtil.extractBetween("CTRL(", tokenizer.GetNextToken(), ")");

        // Horizontal values (left, width) are converted with axis code 1 and vertical values (top,
        // height) with code 2. The font size and flags are not converted.
        final int left = convertUnits(CUtil.StringToInt(CalculaExpressaoNum(tokenizer.GetNextToken(), getVars(state))), 1);
        final int top = convertUnits(CUtil.StringToInt(CalculaExpressaoNum(tokenizer.GetNextToken(), getVars(state))), 2);
        final int width = convertUnits(CUtil.StringToInt(CalculaExpressaoNum(tokenizer.GetNextToken(), getVars(state))), 1);
        final int height = convertUnits(CUtil.StringToInt(CalculaExpressaoNum(tokenizer.GetNextToken(), getVars(state))), 2);
        final String colorText = CalculaExpressaoStr(tokenizer.GetNextToken(), getVars(state));
        final int fontSize = CUtil.StringToInt(CalculaExpressaoNum(tokenizer.GetNextToken(), getVars(state)));
        final int styleFlags = CUtil.StringToInt(CalculaExpressaoNum(tokenizer.GetNextToken(), getVars(state)));

        final ControlView control = controls.findControlView(CUtil.StringToInt(controlId));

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
            CDadosCarregados.setCodeEntry(getErrorState(state), -1, "Target file already exists!", "1.1753", state.offset);
            return;
        }

        // Check for permissions.
        if (!ensurePermission(Manifest.permission.CAMERA))
        {
            CDadosCarregados.setCodeEntry(getErrorState(state), -20, "User did not give permission to access the camera!", "1.2255", state.offset);
            return;
        }

        // The flag must be reset to 0 before the capture activity is launched, because the wait
        // loop below treats 0 as "no result yet". A leftover value from an earlier capture would
        // let the wait return at once.
        CDadosCarregados.activeCount.set(0);

        // Photo type 2 or 3 records a video and any other value takes a still photo. A video
        // quality of 3 requests EXTRA_VIDEO_QUALITY 0 (low), and any other value requests 1
        // (high).
        if ((CUtil.StringToInt(photoType) == 2) || CUtil.StringToInt(photoType) == 3)
        {
            if (!CUtil.canHandleIntent(this, MediaStore.ACTION_VIDEO_CAPTURE))
            {
                CDadosCarregados.setCodeEntry(getErrorState(state), -1, "No application found for taking videos!", "1.1751", state.offset);
                return;
            }

            final File tempFile = new File(getCacheDir().getAbsolutePath() + "/Ktmp_videoK");
            tempFile.delete();

            // The form manager is suspended only when isSuspended() already returns true, and it
            // is resumed after the capture under the same condition. The suspend and resume calls
            // therefore always come in pairs.
            boolean didSuspend = CDadosCarregados.barcodeScanner.isConnected();

            if (didSuspend)
            {
                CDadosCarregados.barcodeScanner.disconnect();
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
            while (CDadosCarregados.activeCount.get() == 0)
                CUtil.sleepMillis(250);

            if (didSuspend)
            {
                CDadosCarregados.barcodeScanner.connect(this);
            }

            if (CDadosCarregados.activeCount.get() == -1)
            {
                CDadosCarregados.setCodeEntry(getErrorState(state), -1, "User canceled video!", "1.729", state.offset);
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
                CDadosCarregados.setCodeEntry(getErrorState(state), -1, "Error copying video to final destination!\r\n" + ex.getMessage(), "1.1752", state.offset);
                return;
            }
        }
        else
        {
            if (!CUtil.canHandleIntent(this, MediaStore.ACTION_IMAGE_CAPTURE))
            {
                CDadosCarregados.setCodeEntry(getErrorState(state), -1, "No application found for taking photos!", "1.1583", state.offset);
                return;
            }

            final File tempFile = new File(getCacheDir().getAbsolutePath() + "/Ktmp_imageK");
            tempFile.delete();

            boolean didSuspend = CDadosCarregados.barcodeScanner.isConnected();

            if (didSuspend)
            {
                CDadosCarregados.barcodeScanner.disconnect();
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
            while (CDadosCarregados.activeCount.get() == 0)
                CUtil.sleepMillis(250);

            if (didSuspend)
            {
                CDadosCarregados.barcodeScanner.connect(this);
            }

            if (CDadosCarregados.activeCount.get() == -1)
            {
                CDadosCarregados.setCodeEntry(getErrorState(state), -1, "User canceled photo!", "1.728", state.offset);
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
                CDadosCarregados.setCodeEntry(getErrorState(state), -1, "Error copying image to final destination!\r\n" + ex.getMessage(), "1.1750", state.offset);
                return;
            }
        }

        SetTarget(controlVarName, targetFileName, true, true, getVars(state));
        CDadosCarregados.clearCodeEntry(getErrorState(state));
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
                            CDadosCarregados.setCodeEntry(getErrorState(state), -1701, "Trying to delete selected line, but there is no selected line!", "1.778", state.offset);
                            return;
                        }
                    }
                    // Rejects a row past the end of the table. Example: with 3 rows, row 4 gives 4
                    // - 1 = 3, which is >= 3, so an error is reported. Negative rows other than -1
                    // are not checked here.
                    if (row - 1 >= controls.containers[x].awaitRowCount()) {
                        CDadosCarregados.setCodeEntry(getErrorState(state), -1702, "Trying to delete line " + CUtil.LongToString(row) + ", but this line does not exist!", "1.779", state.offset);
                        return;
                    }
                    controls.containers[x].removeRow(row - 1);
                }
                // Only the first table with a matching control id is affected.
                break;
            }
        }

        CDadosCarregados.clearCodeEntry(getErrorState(state));
    }

    void fetchPushToken(final ScannerState state) {
        CMyToken tokenizer = new CMyToken(getTokenString(state), tokenSeparator);
        String assignVar = tokenizer.GetNextToken();
        DbQuery tempQuery = new DbQuery(CDadosCarregados.mainDatabase);
        // Push support requires the PUSH_NOTIFICATION_ENABLED setting to be exactly 1.
        if (CUtil.StringToInt(CUtil.readSetting(tempQuery, "PUSH_NOTIFICATION_ENABLED", null)) != 1) {
            CDadosCarregados.setCodeEntry(getErrorState(state), -1, "Push Notifications are not active!", "1.2050", state.offset);
            return;
        }
        CDadosCarregados.previousForm.registerPushReceiver();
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
            CDadosCarregados.setCodeEntry(getErrorState(state), -1, "Error retrieving token ID!\r\n" + CUtil.exceptionMessage(ex), "1.2051", state.offset);
            return;
        }

        CDadosCarregados.clearCodeEntry(getErrorState(state));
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
                                RecyclerView.Adapter adapter = CMyFormDlg.this.controls.containers[index].gridView.getAdapter();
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
            CDadosCarregados.setCodeEntry(getErrorState(state), -1, "Error retrieving notification message!\r\nNo message found!", "1.2053", state.offset);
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
        CDadosCarregados.clearCodeEntry(getErrorState(state));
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
            CDadosCarregados.setCodeEntry(getErrorState(state), errorCode, CDadosCarregados.screenLayout.errorMessage, "1.1914", state.offset);
            return;
        }

        CDadosCarregados.clearCodeEntry(getErrorState(state));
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
            temp = Math.round(value / CDadosCarregados.density);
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
            if (targetControl != null && targetControl instanceof ColumnControl)
                targetControl = (ColumnControl) targetControl;
            else
                targetControl = null;
        }
        if (targetControl != null) {
            final ColumnControl target = (ColumnControl) targetControl;
            CUtil.runOnUiThread(true, uiHandler, new UiAction() {
                @Override
                public void run() {
                    if (target.linkMode == ColumnControl.MODE_TWO) {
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
                            CDadosCarregados.setCodeEntry(getErrorState(state), -1704, "This table control does not have cell selection mode activated!", "1.785", state.offset);
                    }
                }
            });
        }
        // Completion is reported even when no table matched. It may also run before the UI action
        // reports an error.
        CDadosCarregados.clearCodeEntry(getErrorState(state));
    }

    void setControlFormat(final ScannerState state) {
        CMyToken tokenizer = new CMyToken(getTokenString(state), tokenSeparator);
        String typeString = CUtil.extractBetween("CTRL(", tokenizer.GetNextToken(), ")");
        final int left = convertUnits(CUtil.StringToInt(CalculaExpressaoNum(tokenizer.GetNextToken(), getVars(state))), 1);
        final int top = convertUnits(CUtil.StringToInt(CalculaExpressaoNum(tokenizer.GetNextToken(), getVars(state))), 2);
        final int width = convertUnits(CUtil.StringToInt(CalculaExpressaoNum(tokenizer.GetNextToken(), getVars(state))), 1);
        final int height = convertUnits(CUtil.StringToInt(CalculaExpressaoNum(tokenizer.GetNextToken(), getVars(state))), 2);
        final String fontId = CalculaExpressaoNum(tokenizer.GetNextToken(), getVars(state));
        final int alignment = CUtil.StringToInt(CalculaExpressaoNum(tokenizer.GetNextToken(), getVars(state)));
        final String iconPath = CUtil.normalizePath(CalculaExpressaoStr(tokenizer.GetNextToken(), getVars(state)));
        final int codeLength = CUtil.StringToInt(CalculaExpressaoNum(tokenizer.GetNextToken(), getVars(state)));
        final String colorValue = CalculaExpressaoStr(tokenizer.GetNextToken(), getVars(state));
        int controlId = CUtil.StringToInt(typeString);
        final ControlView control = controls.findControlView(controlId);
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
                CDadosCarregados.setCodeEntry(getErrorState(state), -14, result.value, "1.601", state.offset);
                return;
            }
        }
        CDadosCarregados.clearCodeEntry(getErrorState(state));
    }
    String pageTitle;
    boolean initialized;
    int pageType;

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

        final ControlView control = controls.findControlView(CUtil.StringToInt(targetControl));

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
        int ret = CDadosCarregados.screenLayout.open(CDadosCarregados.previousForm);

        // A non-zero return is the error code passed on to the action's error state.
        if (ret != 0) {
            CDadosCarregados.setCodeEntry(getErrorState(action),
                    ret, CDadosCarregados.screenLayout.errorMessage, "1.1909", action.offset);
        } else {
            CDadosCarregados.clearCodeEntry(getErrorState(action));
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

        queryFetch = new DbQuery(CDadosCarregados.mainDatabase);
        databaseConn = new DatabaseConnection();

        // 1. Load the table parameters
        if (!databaseConn.loadConfig(getCommandText(action), "", tableName, true)) {
            CDadosCarregados.setCodeEntry(getErrorState(action),
                    databaseConn.errorCode, databaseConn.errorMessage, "1.59", action.offset);
            queryFetch.close();

            return;
        }

        // 2. Prepare the clauses to execute the query
        // Get all fields of the table and the fields that are keys
        if (!buildSqlStatements(databaseConn.schemaPrefix, tableName,
                databaseConn.useLocal, databaseConn.connectionType, databaseConn.autoQuery, null, null,
                fields, pKeys, validFields, keyCount, action)) {
            queryFetch.close();
            databaseConn.disconnect();

            return;
        }

        // Check if we have fields to update
        if (validFields.value == 0) {
            CDadosCarregados.setCodeEntry(getErrorState(action),
                    -303, "There are no fields to update on the table " + tableName, "1.77", action.offset);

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
            CDadosCarregados.setCodeEntry(getErrorState(action),
                    -408, "Error reading the fields from the table " + tableName, "1.519", action.offset);

            queryFetch.close();
            databaseConn.disconnect();

            return;
        }

        queryFetch.moveFirst();

        // Verify if there are primary keys defined in the table (will be used to update the record with the user data)
        if ((!queryFetch.isEof()) && (keyCount.value < CUtil.StringToInt(queryFetch.readString(0)))) {
            CDadosCarregados.setCodeEntry(getErrorState(action),
                    -7, "Primary key for table \"" + tableName + "\" not specified!", "1.520", action.offset);

            queryFetch.close();
            databaseConn.disconnect();

            return;
        }

        // Zero keys would leave the Where clause empty, which could update every row, so this is
        // rejected too.
        if (keyCount.value == 0) {
            CDadosCarregados.setCodeEntry(getErrorState(action),
                    -308, "Not possible to update a record from the table \"" + tableName + "\". No key found or incomplete key!", "1.79", action.offset);

            queryFetch.close();
            databaseConn.disconnect();

            return;
        }

        // 4. Update the record
        if (!databaseConn.executeSql(fields.value + " Where " + pKeys.value)) {
            CDadosCarregados.setCodeEntry(getErrorState(action),
                    -309,
                    "Error updating a record from the table " + tableName + "\n" + databaseConn.errorMessage, "1.78", action.offset);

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
            int oldPosition = tables[lc].recordSet.count;

            if (!queryTable(lc, action)) {
                // executeTableQuery reports its own error, so only the fetch query is closed here.
                queryFetch.close();

                return;
            }

            // Restore the previous position, or rewind if that is not possible
            if (!CUtil.setPosition(tables[lc].recordSet, oldPosition))
                CUtil.rewind(tables[lc].recordSet);

            // Only the first loaded table with a matching name, compared case-insensitively, is
            // refreshed.
            break;
        }

        CDadosCarregados.clearCodeEntry(getErrorState(action));

        queryFetch.close();
    }

    void loadControls() {
        // Get the number of controls associated with real tables
        String query_text = "Select PGDSID, Count(*) From " + currentText + "MFPGD, " + currentText + "MFTAB" +
                " Where PGDIDJ = " + CUtil.intToText(formId) +
                " And (PGDTIP = 2 OR PGDTIP = 3 OR PGDTIP = 12) And PGDSFD = '' And PGDSID <> ''" +
                " And TABTAB = PGDSID Group By PGDSID";

        DbQuery qyM = new DbQuery(CDadosCarregados.mainDatabase);

        if (!qyM.execute(query_text)) {
            CUtil.showMessage("Error reading the controls of the page!\r\n" + qyM.error, CMyFormDlg.this);

            qyM.close();

            return;
        }

        // If there are no record, then there is nothing to load!
        int recCount = qyM.getRowCount();

        // With no matching controls, tables and tableCount keep their earlier values.
        if (recCount <= 0) {
            qyM.close();
            return;
        }

        // Load the query information
        tableCount = recCount;
        tables = new TableCursor[recCount];

        qyM.moveFirst();

        DatabaseConnection databaseConn = new DatabaseConnection();

        // The loop stops on end of data, not on recCount, so it relies on the record count
        // matching the rows actually read.
        for (int lc = 0; !qyM.isEof(); lc++) {
            // -------------------------------------------------------------------------------
            // Load the connection configuration of the table
            // -------------------------------------------------------------------------------
            if (!databaseConn.loadConfig(currentText, "", qyM.readString(0), false)) {
                CUtil.showMessage("Error reading ODBC configuration from the database!\r\n" + databaseConn.errorMessage, CMyFormDlg.this);
                return;
            }

            tables[lc] = new TableCursor();
            tables[lc].connectionType = CDadosCarregados.DatabaseType.ODBC;
            tables[lc].tableName = qyM.readString(0);

            // Control variables
            tables[lc].isRemote = false;
            tables[lc].isOpen = false;

            // Table information
            tables[lc].quoteNames = true; // Quoting
            tables[lc].noLock = false; // No lock
            tables[lc].schemaPrefix = "";
            tables[lc].databaseFile = "";

            tables[lc].recordSet = new ScanState();
            // Position -1 marks the table as not yet positioned on any row; rowCount and data stay
            // empty until a query runs.
            tables[lc].recordSet.count = -1;
            tables[lc].recordSet.payload = null;
            tables[lc].recordSet.columnIndex = 0;
            tables[lc].recordSet.rowIndex = 0;
            tables[lc].recordSet.active = false;

            if (!databaseConn.useLocal) {
                tables[lc].isRemote = true;
                tables[lc].recordSet.active = true;

                tables[lc].connectionType = databaseConn.connectionType;
                tables[lc].driverName = databaseConn.dataSource;
                tables[lc].databaseName = databaseConn.databaseName;
                tables[lc].serverName = databaseConn.server;
                tables[lc].connectionString = databaseConn.connectString;
                tables[lc].userName = databaseConn.userName;
                tables[lc].password = databaseConn.password;
                tables[lc].port = databaseConn.port;
                tables[lc].timeout = databaseConn.timeout;

                tables[lc].proxyHost = databaseConn.proxyHost;
                tables[lc].proxyPort = databaseConn.proxyPort;

                tables[lc].quoteNames = databaseConn.autoQuery;
                tables[lc].noLock = databaseConn.noLoginOnly;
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
                    query_build += " From " + tables[lc].schemaPrefix + "\"" + qyM.readString(0) + "\"";
                else
                    query_build += " From " + tables[lc].schemaPrefix + qyM.readString(0);

                // The lock hint is appended after the table name, so it only applies to the
                // single-table select built here.
                if (tables[lc].noLock)
                    query_build += " (nolock)";

                tables[lc].selectQuery = query_build;
            } else {
                // Params for local database
                tables[lc].connectionString = databaseConn.connectString;

                tables[lc].connectionType = databaseConn.connectionType;

                // For SQLite the database name becomes the schema prefix, so the select reads
                // "name."table"" from the attached file.
                if (tables[lc].connectionType == CDadosCarregados.DatabaseType.SQLITE) {
                    tables[lc].databaseName = databaseConn.databaseName;
                    tables[lc].databaseFile = databaseConn.sqlitePath;

                    tables[lc].schemaPrefix = tables[lc].databaseName + ".";
                }

                String query_build = "Select " + buildColumnList(tables[lc].tableName, true, tables[lc].schemaPrefix);

                query_build += " From " + tables[lc].schemaPrefix + "\"" + qyM.readString(0) + "\"";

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
        final ControlView control = controls.findControlView(CUtil.StringToInt(targetControl));

        if (control != null) {
            // Save the drawing to the file
            CodeEntry error = new CodeEntry();
            if (!saveFile(strFile, strType, control, error)) {
                CDadosCarregados.setCodeEntry(getErrorState(action),
                        error.index, error.name, "1.136;" + error.value, action.offset);
                return false;
            }

            CDadosCarregados.clearCodeEntry(getErrorState(action));
            return true;
        } else {
            // Not possible to find the control!
            CDadosCarregados.setCodeEntry(getErrorState(action),
                    -310, "Error saving draw!\r\nControl not found", "1.137", action.offset);
            return false;
        }
    }

    void saveDatabaseChanges(ScannerState action) {
        // The false argument is passed to commit; any non-zero result is reported as the error
        // code.
        int ret = CDadosCarregados.screenLayout.commit(false);
        if (ret != 0) {
            CDadosCarregados.setCodeEntry(getErrorState(action),
                    ret, CDadosCarregados.screenLayout.errorMessage, "1.1913", action.offset);
        } else {
            // Everything was OK
            CDadosCarregados.clearCodeEntry(getErrorState(action));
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
        com.google.firebase.messaging.RemoteMessage pushHandler = CDadosCarregados.messagingHandle;

        // The handler is read once into a local for the null check, but later lines read the
        // static field again.
        if (pushHandler == null) {
            CDadosCarregados.setCodeEntry(getErrorState(action),
                    -1, "Error retrieving notification message!\r\nNo message found!", "1.2052", action.offset);
            return;
        }

        // Load variables
        SetTarget(strTextTarget, pushHandler.getMessageId(), true, true, getVars(action));

        // Verify if notification details were received as part of the message
        if (CDadosCarregados.messagingHandle.getNotification() == null) {
            // Load default values
            SetTarget(strImageTarget, "", true, true, getVars(action));
            SetTarget(strAdditionalImageTarget, "", true, true, getVars(action));
        } else {
            SetTarget(strImageTarget,
                    CDadosCarregados.messagingHandle.getNotification().getTitle(), true, true, getVars(action));

            SetTarget(strAdditionalImageTarget,
                    CDadosCarregados.messagingHandle.getNotification().getBody(), true, true, getVars(action));
        }

        // Copy additional data that came on the message to variables
        if (!CDadosCarregados.messagingHandle.getData().isEmpty())
            copyNotificationData(CDadosCarregados.messagingHandle, strTextData, action, getVars(action));

        // The flag is stored globally only after the targets are filled and only when a message
        // exists.
        CDadosCarregados.enabled = enabled;

        CDadosCarregados.clearCodeEntry(getErrorState(action));
    }

    void loadActions() {
        // Get the the page actions
        String query_text = "Select ACTEVN, ACTACT, ACTPAR, ACTORD, ACTIDA From " + currentText + "MFACT" +
                " Where ACTIDJ = " + formId +
                " And ACTIDC = -2" +
                " And ACTEVN Not Like 'X%' COLLATE NOCASE And ACTEVN Not Like 'V%' COLLATE NOCASE And ACTEVN Not Like 'S%' COLLATE NOCASE" +
                " Order By ACTORD Asc";

        DbQuery qyM = new DbQuery(CDadosCarregados.mainDatabase);

        // On a failed query actionCount and the arrays are left unchanged.
        if (!qyM.execute(query_text)) {
            CUtil.showDialogOnUiThread("Error", "Error reading the actions of the page!", CMyFormDlg.this, uiHandler);

            qyM.close();

            return;
        }

        // If there are no actions, then it is done here!
        int recCount = qyM.getRowCount();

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

            actions[lc].label = qyM.readString(2);
            actions[lc].offset = CUtil.StringToInt(qyM.readString(4));
            // Tokens start null so they are parsed from the parameters on first use.
            actions[lc].vars = null;

            // actionTypes and actionEvents are parallel to actions: the same index describes the
            // same row.
            actionTypes[lc] = CUtil.StringToInt(qyM.readString(1));
            actionEvents[lc] = CUtil.StringToInt(qyM.readString(0));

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
        ControlView control = controls.findControlView(CUtil.StringToInt(targetControl));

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
            control.applyState(enabled, control_type, min, max);

        applyControl(getErrorState(action), visible, getCallerId(action), controls);
    }

    /**
     * The steps of opcodes 101, 237 and 257: no body of them is in the code, so each one
     * reports that it is not available.
     */
    private void stepNotAvailable(ScannerState state, int opcode) {
        CDadosCarregados.setCodeEntry(getErrorState(state), -917, "Step " + opcode + " is not available!", "1.3504", state.offset);
    }

    void formOp101(ScannerState state) {
        stepNotAvailable(state, 101);
    }

    void formOp237(ScannerState state) {
        stepNotAvailable(state, 237);
    }

    void formOp257(ScannerState state) {
        stepNotAvailable(state, 257);
    }
}
