package com.milerel.kclientlibv40;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsoluteLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ScrollView;

public class CMyFormDlg extends Activity {
    static final String tokenSeparator = CDadosCarregados.fieldSeparator; // Separator for script command arguments
    public int formId;
    CMyFormDlg parentForm = null;
    boolean busy;
    boolean mustRefresh;
    boolean active;
    int mode;
    /** 2=stretched;
     * 3=scaled to fit and centered;
     * 4=centered;
     * other=placed at backgroundX/statusCode;
     * */
    int backgroundMode;
    String backgroundFile;
    PageControlSet controls = null;
    int axisIndex;
    double[] minScale;
    double[] maxScale;
    int backgroundX;
    int statusCode;
    boolean fitToScreen;
    int[] colors;
    int[] heights;
    int[] heights2;
    int[] widths;
    ColumnDef[] tables;
    boolean hasH3;
    volatile CodeEntry dataSource;
    volatile int pendingStatus;
    boolean clickable;
    boolean barcodeEnabled;
    ImageView imageView;
    boolean hasHScroll;
    String currentText = "";
    int[] pendingIds;
    boolean dirty;
    boolean dirty4;
    Bitmap backgroundBitmap;
    Bitmap backBitmap;
    boolean fullScreen;
    boolean enabled2;
    int backgroundColorFlag;
    int activeTab;
    boolean editing;
    boolean autoClose;
    boolean hasCustomTheme;
    boolean hasV2;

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
                                c.drawBitmap(backBitmap, null, dst, CDadosCarregados.drawPaint);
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
                                c.drawBitmap(backBitmap, null, dst, CDadosCarregados.drawPaint);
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
                                c.drawBitmap(backBitmap, null, dst, CDadosCarregados.drawPaint);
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
                                c.drawBitmap(backBitmap, null, dst, CDadosCarregados.drawPaint);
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
     * Reads an integer list from tcpLink and stores it as text in the first target, with the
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
        final int err = CDadosCarregados.tcpLink.readList(array, len);
        if (err != 0) {
            CDadosCarregados.setError(getErrorState(state), err, CDadosCarregados.tcpLink.lastError, "1.2006", state.startOffset);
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
        CDadosCarregados.clearError(getErrorState(state));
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
            CDadosCarregados.setError(getErrorState(state), err, CDadosCarregados.deviceRegistry.lastError, "1.1427", state.startOffset);
            return;
        }
        SetTarget(targetA, state2.value, true, true, getVars(state));
        SetTarget(targetB, CUtil.intToText(pending.value), true, false, getVars(state));

        CDadosCarregados.clearError(getErrorState(state));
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
                CDadosCarregados.setError(getErrorState(state), -1706, "Trying to get color in table control, but the advanced style is not active!", "1.1370", state.startOffset);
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
                    CDadosCarregados.setError(getErrorState(state), -1701, "Trying to get color in selected line, but there is no selected line!", "1.1371", state.startOffset);
                    return;
                }
            }
            // A row is rejected only when it is beyond both rowCount and getRowCount, so it passes
            // if either count includes it.
            if (row - 1 >= gridColumn.rowCount.get() && row - 1 >= gridColumn.getRowCount()) {
                CDadosCarregados.setError(getErrorState(state), -1702, "Trying to get color in line " + CUtil.LongToString(row) + ", but this line does not exist!", "1.1373", state.startOffset);
                return;
            }
            if (column - 1 >= gridColumn.columnCount) {
                CDadosCarregados.setError(getErrorState(state), -1703, "Trying to get color in column " + CUtil.LongToString(column) + ", but this column does not exist!", "1.1376", state.startOffset);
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
                    CDadosCarregados.clearError(getErrorState(state));
                    return;
                } else {
                    CDadosCarregados.setError(getErrorState(state), -1, "Error retrieving color!", "1.1377", state.startOffset);
                    return;
                }
            }
        }
        CDadosCarregados.clearError(getErrorState(state));
    }

    void connectScanner3(ScannerState state) {
        // A scanner already connected is handled by runPendingAction first, before printCount is
        // replaced by the new connection.
        if (CDadosCarregados.printCount > 0) {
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
            ScannerType.ConnectionType tipo = ScannerType.ConnectionType.UNDEFINED;
            if (t == 1) {
                tipo = ScannerType.ConnectionType.SERIAL;
            } else if (t == 2) {
                tipo = ScannerType.ConnectionType.BLUETOOTH;
            } else if (t == 3) {
                tipo = ScannerType.ConnectionType.SOCKET;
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
                CDadosCarregados.printCount = 14;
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
                CDadosCarregados.printCount = 7;
                return;
            }
        } else if (manufacturer.contains("CIPHERLAB")) {
            connectCipherLab(state2);
            if (getErrorState(state2).index == 0) {
                CDadosCarregados.printCount = 4;
                return;
            }
        } else if (manufacturer.contains("HONEYWELL")) {
            openReader(state2);
            if (getErrorState(state2).index == 0) {
                CDadosCarregados.printCount = 6;
                return;
            }
        }

        initEmdk(state2);
        if (getErrorState(state2).index == 0) {
            CDadosCarregados.printCount = 1;
            return;
        }
        initScanner2(state2);
        if (getErrorState(state2).index == 0) {
            CDadosCarregados.printCount = 2;
            return;
        }
        connectCipherLab(state2);
        if (getErrorState(state2).index == 0) {
            CDadosCarregados.printCount = 4;
            return;
        }
        openReader(state2);
        if (getErrorState(state2).index == 0) {
            CDadosCarregados.printCount = 6;
            return;
        }
        initDatalogic(state2);
        if (getErrorState(state2).index == 0) {
            CDadosCarregados.printCount = 7;
            return;
        }
        connectScanner2(state2);
        if (getErrorState(state2).index == 0) {
            CDadosCarregados.printCount = 8;
            return;
        }
        commitDatabase(state2);
        if (getErrorState(state2).index == 0) {
            CDadosCarregados.printCount = 10;
            return;
        }
        connectAdlinkScanner(state2);
        if (getErrorState(state2).index == 0) {
            CDadosCarregados.printCount = 11;
            return;
        }
        startScanner2(state2);
        if (getErrorState(state2).index == 0) {
            CDadosCarregados.printCount = 12;
            return;
        }
        reloadDataFile(state2);
        if (getErrorState(state2).index == 0) {
            CDadosCarregados.printCount = 15;
            return;
        }
        initRfidReader(state2);
        if (getErrorState(state2).index == 0) {
            CDadosCarregados.printCount = 16;
            return;
        }
        CDadosCarregados.setError(getErrorState(state), -910, "No supported scanner found or error connecting to scanner!", "1.1452", state.startOffset);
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
        final int err = CDadosCarregados.tcpLink.writeList(intList, n);
        if (err != 0) {
            CDadosCarregados.setError(getErrorState(state), err, CDadosCarregados.tcpLink.lastError, "1.2005", state.startOffset);
            return;
        }
        CDadosCarregados.clearError(getErrorState(state));
    }

    void initScanner2(ScannerState state) {
        CMyToken token = new CMyToken(getTokenString(state), tokenSeparator);
        // The argument is evaluated but its result is unused; open always takes the shared
        // secondaryFormDialog.
        CalculaExpressaoStr(token.GetNextToken(), getVars(state));
        int err = CDadosCarregados.deviceRegistry.open(CDadosCarregados.secondaryFormDialog);
        if (err != 0) {
            CDadosCarregados.setError(getErrorState(state), err, CDadosCarregados.deviceRegistry.lastError, "1.1421", state.startOffset);
            return;
        }
        CDadosCarregados.clearError(getErrorState(state));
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
            result = Math.round(value * CDadosCarregados.printSpeed);
        }
        return result;
    }
}
