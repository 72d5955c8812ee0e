package com.milerel.kclientlibv40;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.webkit.ValueCallback;
import java.io.UnsupportedEncodingException;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.StringEntity;

public class CMyFormDlg extends Activity {

    static final String TOKEN_SEPARATOR = CDadosCarregados.tokenSeparator;

    ActionRunner actionRunner = new ActionRunner(this);
    CMyFormDlg linkedDlg = null;
    ControlContainer controls = null;

    ValueCallback<Uri> fileChooserCallback;
    String[] choiceItems;
    boolean[] choiceChecked;
    boolean choiceMultiple, choiceCancelled;
    int choiceIndex;

    final Handler uiHandler;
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
        for (int k = 0; k < controls.gridCount; k++) {
            // The column is 1-based in the script, so column 1 reads cell index 0. Rows are summed
            // across every grid of the given type. With no matching grid the result is 0.0.
            if (controls.grids[k].type == tipo) {

                for (int i = 0; i < controls.grids[k].getRowCount(); i++) {
                    res += CUtil.StringToDouble(controls.grids[k].getCellText(i, column - 1));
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
        if (CDadosCarregados.datalogicScanner != null) {
            CDadosCarregados.datalogicScanner.close();
        }

        try {

            CDadosCarregados.datalogicScanner = new SerialLink();

        } catch (Exception e) {

            CDadosCarregados.reportError(getErrorState(state), -908, "Error initializing Datalogic API!\r\n" + CUtil.exceptionMessage(e), "1.1404", state.offset);
            return;
        } catch (Error e2) {
            CDadosCarregados.reportError(getErrorState(state), -908, "Error initializing Datalogic API!\r\n" + CUtil.errorMessage(e2), "1.2229", state.offset);
            return;
        }

        // open returns 0 on success. Any other value is reported as the error code together with
        // the scanner's errorMessage.
        k = CDadosCarregados.datalogicScanner.open(CDadosCarregados.appContext, uiHandler);
        if (k != 0) {

            CDadosCarregados.reportError(getErrorState(state), k, CDadosCarregados.datalogicScanner.errorMessage, "1.1403", state.offset);
            return;
        }

        CDadosCarregados.reportSuccess(getErrorState(state));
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
        t = new CMyToken(getTokenString(state), TOKEN_SEPARATOR);
        block = CUtil.StringToInt(CalculaExpressaoNum(t.GetNextToken(), getVars(state)));
        start = CUtil.StringToInt(CalculaExpressaoNum(t.GetNextToken(), getVars(state)));
        data = CalculaExpressaoStr(t.GetNextToken(), getVars(state));
        // Unescaping happens only when the fourth parameter evaluates to exactly 1.
        unescape = CUtil.StringToInt(CalculaExpressaoNum(t.GetNextToken(), getVars(state))) == 1;

        if (CDadosCarregados.nfcDevice == null) {

            CDadosCarregados.reportError(getErrorState(state), -1, "Not connected to NFC device!", "1.2106", state.offset);
            return;
        }

        if (unescape) {
            data = CUtil.unescapeTags(data);
        }

        target = CDadosCarregados.nfcDevice.writeTag(block, start, data);

        // writeTag returns an empty string on success, and otherwise returns the error text.
        if (!(target.equals(""))) {

            CDadosCarregados.reportError(getErrorState(state), -1, "Error writing tag data!\r\n" + target, "1.2107", state.offset);
            return;
        }

        CDadosCarregados.reportSuccess(getErrorState(state));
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

        t = new CMyToken(getTokenString(state), TOKEN_SEPARATOR);

        data = t.GetNextToken();
        status = t.GetNextToken();
        wait = CUtil.StringToInt(CalculaExpressaoNum(t.GetNextToken(), getVars(state)));
        // The fourth parameter is still evaluated, so any effects of the expression happen, but
        // its value is not kept.
        CUtil.StringToInt(CalculaExpressaoNum(t.GetNextToken(), getVars(state)));

        if (CDadosCarregados.starScanner == null) {
            CDadosCarregados.reportError(getErrorState(state), -912, "Not connected!", "1.1901", state.offset);
            return;
        }

        // Configura timeout
        try {
            CDadosCarregados.starScanner.h(wait);
        } catch (Exception e) {
            CDadosCarregados.reportError(getErrorState(state), -912, "Error configuring timeout!\r\n" + e.getMessage(), "1.1902", state.offset);
            return;
        }

        // Faz leitura do código de barras
        CDadosCarregados.starScanState.scanDone = false;
        CDadosCarregados.starScanState.scanning = true;
        try {

            // The current mode is saved so it can be put back after a single scan, on both the
            // timeout path and the success path.
            com.StarMicronics.jasura.b_2.a_2 oldMode = CDadosCarregados.starScanner.d();
            CDadosCarregados.starScanner.g(com.StarMicronics.jasura.b_2.a_2.JABARCODE_MODE_SCAN_ONCE);

            synchronized (CDadosCarregados.starScanState.lock) {
                // The wait is capped at the requested timeout plus 100 ms, so with wait = 3000 it
                // gives up after about 3100 ms. Because wait can also return on timeout or a
                // spurious wakeup, the scanDone flag decides the outcome, not the return itself.
                // If wait + 100 is negative, Object.wait throws IllegalArgumentException, which
                // the catch below reports as -903.
                CDadosCarregados.starScanState.lock.wait(wait + 100);
            }

            if (!(CDadosCarregados.starScanState.scanDone)) {

                CDadosCarregados.starScanner.g(oldMode);
                CDadosCarregados.reportError(getErrorState(state), -916, "Timeout reading the barcode!", "1.1903", state.offset);
                // The flags are cleared on every exit so the next single scan or continuous read
                // starts from a clean state.
                CDadosCarregados.starScanState.scanDone = false;
                CDadosCarregados.starScanState.scanning = false;
                return;
            }

            target = CDadosCarregados.starScanner.e();
            if (target == null) {
                target = "";
            }

            CDadosCarregados.starScanState.scanDone = false;
            CDadosCarregados.starScanState.scanning = false;
            CDadosCarregados.starScanner.g(oldMode);

            SetTarget(data, target, true, true, getVars(state));
            // The status variable is cleared to an empty string after a successful read.
            SetTarget(status, "", true, false, getVars(state));

            CDadosCarregados.reportSuccess(getErrorState(state));

        } catch (Exception e) {

            CDadosCarregados.reportError(getErrorState(state), -903, "Error reading the barcode!\r\n" + e.getMessage(), "1.1904", state.offset);
            CDadosCarregados.starScanState.scanDone = false;
            CDadosCarregados.starScanState.scanning = false;
            return;
        }
    }

    /**
     * Interrompe leitura de dataloic
     */
    void stopDatalogicScan(ScannerState state) {

        if (CDadosCarregados.datalogicScanner != null) {

            int k;
            k = CDadosCarregados.datalogicScanner.pollStatus(false);
            if (k != 0) {

                CDadosCarregados.reportError(getErrorState(state), k, CDadosCarregados.datalogicScanner.errorMessage, "1.1408", state.offset);
                return;
            }

            CDadosCarregados.reportSuccess(getErrorState(state));
            return;
        }

        CDadosCarregados.reportError(getErrorState(state), -912, "Scanner not connected!", "1.2231", state.offset);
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

        t = new CMyToken(getTokenString(state), TOKEN_SEPARATOR);

        valueVar = t.GetNextToken();
        data = t.GetNextToken();
        timeout = CUtil.StringToInt(CalculaExpressaoNum(t.GetNextToken(), getVars(state)));
        option = CUtil.StringToInt(CalculaExpressaoNum(t.GetNextToken(), getVars(state))) == 1;

        value = new StringHolder("");

        count = new IntHolder(0);
        // A nonzero return is the error code, and the variables are assigned only on success.
        k = CDadosCarregados.rfidReader.read(timeout, option, value, count);
        if (k != 0) {

            CDadosCarregados.reportError(getErrorState(state), k, CDadosCarregados.rfidReader.errorMessage, "1.2229", state.offset);
            return;
        }

        SetTarget(valueVar, value.value, true, true, getVars(state));
        // The second variable receives the count returned by the reader as text.
        SetTarget(data, CUtil.intToText(count.value), true, false, getVars(state));

        CDadosCarregados.reportSuccess(getErrorState(state));
    }

    void connectScanner2(ScannerState state) {

        try {

            CDadosCarregados.starScanner = new com.StarMicronics.jasura.b_2();
            CDadosCarregados.starScanner.b();
            // The port settings object is created once and reused by later connections.
            if (CDadosCarregados.starScanState == null) {
                CDadosCarregados.starScanState = new PortSettings();
            }

            CDadosCarregados.starScanner.a(CDadosCarregados.starScanState);

        } catch (Exception e) {

            // The field is reset to null on failure, so later commands report "Not connected!"
            // instead of using a half-built scanner.
            CDadosCarregados.starScanner = null;
            CDadosCarregados.reportError(getErrorState(state), -910, "Error connecting to scanner!\r\n" + e.getMessage(), "1.1893", state.offset);
            return;

        } catch (Error e2) {

            CDadosCarregados.starScanner = null;
            CDadosCarregados.reportError(getErrorState(state), -910, "Error connecting to scanner!\r\n" + e2.getMessage(), "1.1894", state.offset);
            return;
        }

        CDadosCarregados.reportSuccess(getErrorState(state));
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

        t = new CMyToken(getTokenString(state), TOKEN_SEPARATOR);

        controlId = CUtil.StringToInt(CUtil.extractBetween("CTRL(", t.GetNextToken(), ")"));
        script = CalculaExpressaoStr(t.GetNextToken(), getVars(state));
        resultVar = t.GetNextToken();

        viewer = null;
        // Registered viewers are searched first. After that, the id is looked up among all
        // controls and cast to HtmlViewer.
        for (int k = 0; k < controls.viewerCount; k++) {
            if (controls.viewers[k].viewId == controlId) {
                viewer = controls.viewers[k];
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

            CDadosCarregados.reportError(getErrorState(state), -1, "Script execution error!\r\n" + target, "1.2119", state.offset);
            return;
        }

        CDadosCarregados.reportSuccess(getErrorState(state));
    }

    /**
     * Inicializa o leitor de RFID
     */
    void initRfidReader(ScannerState state) {

        int k;

        // The existing reader is closed before it is replaced, so rfidReader must not be null
        // here.
        CDadosCarregados.rfidReader.close();

        CDadosCarregados.rfidReader = new SocketPool();
        k = CDadosCarregados.rfidReader.open(CDadosCarregados.appContext);
        if ((k != 0)) {

            CDadosCarregados.reportError(getErrorState(state), k, CDadosCarregados.rfidReader.errorMessage, "1.2223", state.offset);
            return;
        }

        CDadosCarregados.reportSuccess(getErrorState(state));
    }

    void disableScanner(ScannerState state) {

        if (CDadosCarregados.starScanner == null) {

            CDadosCarregados.reportError(getErrorState(state), -912, "Not connected!", "1.1899", state.offset);
            return;
        }

        try {
            // Switching the mode off keeps the connection. Only the read mode changes.
            CDadosCarregados.starScanner.g(com.StarMicronics.jasura.b_2.a_2.JABARCODE_MODE_OFF);
        } catch (Exception e) {
            CDadosCarregados.reportError(getErrorState(state), -905, "Error disabling scanner!\r\n" + e.getMessage(), "1.1900", state.offset);
            return;
        }

        CDadosCarregados.reportSuccess(getErrorState(state));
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

        t = new CMyToken(getTokenString(state), TOKEN_SEPARATOR);

        valueVar = t.GetNextToken();
        data = t.GetNextToken();
        timeout = CUtil.StringToInt(CalculaExpressaoNum(t.GetNextToken(), getVars(state)));
        option = CUtil.StringToInt(CalculaExpressaoNum(t.GetNextToken(), getVars(state))) == 1;

        if (CDadosCarregados.adlinkScanner == null) {

            CDadosCarregados.reportError(getErrorState(state), -912, "Not connected!", "1.1934", state.offset);
            return;
        }

        value = new StringHolder("");
        count = new IntHolder(0);
        // This form is passed to the query along with the timeout and option.
        k = CDadosCarregados.adlinkScanner.queryValue(timeout, option, value, count, this);
        if (k != 0) {

            CDadosCarregados.reportError(getErrorState(state), k, CDadosCarregados.adlinkScanner.errorMessage, "1.1935", state.offset);
            return;
        }

        SetTarget(valueVar, value.value, true, true, getVars(state));
        SetTarget(data, CUtil.intToText(count.value), true, false, getVars(state));

        CDadosCarregados.reportSuccess(getErrorState(state));
    }

    /**
     * Ativa o leitor Datalogic
     */
    void startDatalogicScan(ScannerState state) {

        int k;
        final CMyToken t;

        t = new CMyToken(getTokenString(state), TOKEN_SEPARATOR);

        if (CDadosCarregados.datalogicScanner != null) {

            // Prefix and suffix are stored before the scanner is enabled, so they apply from the
            // first read.
            CDadosCarregados.datalogicScanner.prefix = t.GetNextToken();
            CDadosCarregados.datalogicScanner.suffix = t.GetNextToken();

            // pollStatus(true) enables reading and pollStatus(false) stops it. A nonzero return is
            // reported as the error code.
            k = CDadosCarregados.datalogicScanner.pollStatus(true);
            if (k != 0) {

                CDadosCarregados.reportError(getErrorState(state), k, CDadosCarregados.datalogicScanner.errorMessage, "1.1407", state.offset);
                return;
            }

            CDadosCarregados.reportSuccess(getErrorState(state));
            return;
        }

        CDadosCarregados.reportError(getErrorState(state), -912, "Scanner not connected!", "1.2230", state.offset);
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

        t = new CMyToken(getTokenString(state), TOKEN_SEPARATOR);

        controlId = CUtil.StringToInt(CUtil.extractBetween("CTRL(", t.GetNextToken(), ")"));
        resultVar = t.GetNextToken();

        viewer = null;
        for (int k = 0; k < controls.viewerCount; k++) {
            if (controls.viewers[k].viewId == controlId) {
                viewer = controls.viewers[k];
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

        k = CDadosCarregados.rfidReader.flush(false);
        if (k != 0) {
            CDadosCarregados.reportError(getErrorState(state), k, CDadosCarregados.rfidReader.errorMessage, "1.2228", state.offset);
            return;
        }

        CDadosCarregados.reportSuccess(getErrorState(state));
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

                CDadosCarregados.reportError(getErrorState(state), -910, "Error connecting to scanner!\r\ncom.adlink.IMXUtil not found.", "1.1926", state.offset);
                return;
            }

            CDadosCarregados.adlinkScanner = new DatabaseType();
            CDadosCarregados.adlinkScanner.connect(CDadosCarregados.appContext);

            CDadosCarregados.reportSuccess(getErrorState(state));

        } catch (Exception e) {

            CDadosCarregados.reportError(getErrorState(state), -910, "Error connecting to scanner!\r\n" + e.getMessage(), "1.1927", state.offset);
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

        t = new CMyToken(getTokenString(state), TOKEN_SEPARATOR);
        codesVar = t.GetNextToken();
        data = t.GetNextToken();
        separator = CUtil.unescapeTags(CalculaExpressaoStr(t.GetNextToken(), getVars(state)));
        // An empty separator, after tag unescaping, falls back to a carriage return.
        if (separator.equals("")) {
            separator = "\r";
        }

        if (CDadosCarregados.datalogicScanner == null) {
            CDadosCarregados.reportError(getErrorState(state), -912, "Scanner not connected!", "1.2233", state.offset);
            return;
        }

        codes = new IntArrayHolder(null);
        codeCount = new IntHolder(0);
        k = CDadosCarregados.datalogicScanner.readCodes(codes, codeCount);
        if (k != 0) {

            CDadosCarregados.reportError(getErrorState(state), k, CDadosCarregados.datalogicScanner.errorMessage, "1.1411", state.offset);
            return;
        }

        target = "";
        cp = 0;

        // Zero entries are dropped. Only nonzero codes are joined, with the separator placed
        // between them, never leading. For example, codes {5, 0, 7} give "5\r7" and cp = 2, and cp
        // is the value stored as the count.
        for (k = 0; k < codeCount.value; k++) {
            if (codes.value[k] != 0) {

                if (cp > 0) {
                    target += separator;
                }
                target += CUtil.intToText(codes.value[k]);
                cp++;
            }
        }

        SetTarget(codesVar, target, true, true, getVars(state));
        SetTarget(data, CUtil.intToText(cp), true, false, getVars(state));

        CDadosCarregados.reportSuccess(getErrorState(state));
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

        t = new CMyToken(getTokenString(state), TOKEN_SEPARATOR);

        controlId = CUtil.StringToInt(CUtil.extractBetween("CTRL(", t.GetNextToken(), ")"));
        command = CUtil.StringToInt(CalculaExpressaoNum(t.GetNextToken(), getVars(state)));

        viewer = null;
        for (int k = 0; k < controls.viewerCount; k++) {
            if (controls.viewers[k].viewId == controlId) {
                viewer = controls.viewers[k];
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

            CDadosCarregados.reportError(getErrorState(state), -1, "Navigation error!\r\n" + target, "1.2056", state.offset);
            return;
        }

        CDadosCarregados.reportSuccess(getErrorState(state));
    }

    /**
     * Ativa o leitor de código de barras em modo contínuo; as leituras são
     * enviadas para as variáveis indicadas nos parâmetros.
     */
    void enableBarcodeScanner(ScannerState state) {

        if (CDadosCarregados.starScanner == null) {

            CDadosCarregados.reportError(getErrorState(state), -912, "Not connected!", "1.1897", state.offset);
            return;
        }

        final CMyToken t;
        t = new CMyToken(getTokenString(state), TOKEN_SEPARATOR);
        // The data and status variable names are kept globally so that reads arriving later in
        // continuous mode know where to go.
        CDadosCarregados.scanDataTarget = t.GetNextToken();
        CDadosCarregados.scanStatusTarget = t.GetNextToken();

        try {

            CDadosCarregados.starScanner.g(com.StarMicronics.jasura.b_2.a_2.JABARCODE_MODE_AUTO);

        } catch (Exception e) {

            CDadosCarregados.reportError(getErrorState(state), -905, "Error enabling scanner!\r\n" + e.getMessage(), "1.1898", state.offset);
            return;
        }

        CDadosCarregados.reportSuccess(getErrorState(state));
    }

    void disconnectScanner(ScannerState state) {

        if (CDadosCarregados.adlinkScanner == null) {

            CDadosCarregados.reportError(getErrorState(state), -912, "Not connected!", "1.1932", state.offset);
            return;
        }

        try {
            CDadosCarregados.adlinkScanner.disconnect(CDadosCarregados.appContext);
        } catch (Exception e) {
            CDadosCarregados.reportError(getErrorState(state), -905, "Error disabling scanner!\r\n" + e.getMessage(), "1.1933", state.offset);
            return;
        }

        CDadosCarregados.reportSuccess(getErrorState(state));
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

        t = new CMyToken(getTokenString(state), TOKEN_SEPARATOR);
        part = t.GetNextToken();
        data = CalculaExpressaoStr(t.GetNextToken(), getVars(state));

        if (CDadosCarregados.datalogicScanner == null) {

            CDadosCarregados.reportError(getErrorState(state), -912, "Scanner not connected!", "1.2232", state.offset);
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

        k = CDadosCarregados.datalogicScanner.setCodeTypes(types, k);
        if (k != 0) {

            CDadosCarregados.reportError(getErrorState(state), k, CDadosCarregados.datalogicScanner.errorMessage, "1.1410", state.offset);
            return;
        }

        CDadosCarregados.reportSuccess(getErrorState(state));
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


        t = new CMyToken(getTokenString(state), TOKEN_SEPARATOR);
        valueVar = t.GetNextToken();
        data = t.GetNextToken();
        timeout = CUtil.StringToInt(CalculaExpressaoNum(t.GetNextToken(), getVars(state)));
        option = CUtil.StringToInt(CalculaExpressaoNum(t.GetNextToken(), getVars(state))) == 1;

        value = new StringHolder("");
        count = new IntHolder(0);

        // The tag reader's error text comes from errorText() rather than an errorMessage field.
        k = CDadosCarregados.tagReader.readForm(timeout, option, value, count);
        if (k != 0) {

            CDadosCarregados.reportError(getErrorState(state), k, CDadosCarregados.tagReader.errorText(), "1.1481", state.offset);
            return;
        }

        SetTarget(valueVar, value.value, true, true, getVars(state));
        SetTarget(data, CUtil.intToText(count.value), true, false, getVars(state));

        CDadosCarregados.reportSuccess(getErrorState(state));
    }


}
