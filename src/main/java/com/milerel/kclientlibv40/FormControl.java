/*
 * Builds Android form controls from one row of a control-definition table and gives them shared
 * runtime behavior. configure reads the row through fixed column numbers and fills the common
 * state: unscaled and zoomed bounds, display settings, initial text and value, and value source
 * and binding. It then casts ctrl to the concrete subclass chosen by the container-kind column and
 * fills that type's fields, usually before creating its view. Subclasses build the view and
 * implement the abstract setters, while this base holds the flags they share, such as enabled,
 * dirty, editable and the cell indices. A second path, startCycle, runs a background loop that
 * swaps two values into the control on the UI thread until it is stopped or reaches its count,
 * then puts foreColor back.
 */
package com.milerel.kclientlibv40;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.AbsoluteLayout;

/**
 * Abstract base for every control kind that configure handles. The object passed to configure must
 * already be the subclass that matches the row's CONTAINER_KIND column, or the cast in that branch
 * throws ClassCastException.
 */
public abstract class FormControl
{
    /**
     * Number read from the VERT_SCROLL column. setEnabled turns the view on only when this equals
     * form.currentIndex or is 0. configure also raises the form's backgroundColorFlag to the
     * largest value seen across the controls it configures.
     */
    public int index;
    public PageControlSet container;
    public CMyFormDlg form;
    /**
     * Bounds per scale. configure sets entry 0 from the row's unscaled rectangle and entry 1 from
     * the zoomed one, and form.axisIndex selects the entry that calcRange and case 10 read. The
     * array must hold at least two entries before configure runs.
     */
    public ViewBounds[] views;
    public String name;

    /**
     * Last value passed to setEnabled. The view can still be disabled when index does not match
     * the form's current index.
     */
    public boolean enabled = true;
    public int type;

    public enum ValueSource
    {
        NONE, STANDARD, CUSTOM
    }

    public String label;
    public String hint = "";

    public boolean active = true;

    /**
     * Written through the abstract setSource. configure reads it back straight away to decide
     * whether to keep binding, and calcRange returns without touching its holders unless this is
     * CUSTOM.
     */
    protected ValueSource source = ValueSource.NONE;
    /**
     * Descriptor whose unit, mode, flag and values drive calcRange. configure keeps it only for a
     * CUSTOM source and sets it to null otherwise, so a reconfigured control drops any earlier
     * binding.
     */
    public ComponentDesc binding = null;
    /**
     * Two entries written by setDisplay: index 0 takes the width argument and index 1 the height
     * argument.
     */
    public int[] size = new int[2];
    public String link = "";

    /**
     * The value -1 means no cell position. configure holds both indices at -1 while a view is
     * created and writes the row's COL_INDEX and ROW_INDEX values afterwards.
     */
    public int columnIndex = -1;
    public int rowIndex = -1;

    /**
     * Filled by configure for the data-bound kinds. fieldIndex and tableName come from the
     * out-parameters of owner readColumnType, not straight from the row.
     */
    public String dataSource = "";
    public String sqlText = "";
    public String tableName = "";
    public int fieldIndex = -1;

    /**
     * Copied from the FORMULA, LABEL_TEXT and TYPE_NAME columns. typeName and formula are the
     * inputs passed to readColumnType.
     */
    public String formula = "";
    public String labelText = "";
    public String typeName = "";

    // Set once a pass of CMyFormDlg.applyControl has loaded the control's options or its value.
    public boolean refreshed;
    public boolean valueSet;

    /**
     * Maps the SOURCE column's integer. 1 gives STANDARD and 2 gives CUSTOM. Any other value,
     * including 0 or a negative, gives NONE.
     */
    public static ValueSource toValueSource(int src)
    {
        switch (src)
        {
            case 1:
                return ValueSource.STANDARD;
            case 2:
                return ValueSource.CUSTOM;
        }
        return ValueSource.NONE;
    }

    /**
     * Column numbers passed to tableScan.readString. Several names share a number, so one column
     * is read with a different meaning per control kind: 16 is EDITABLE, IS_RDN_ROW and
     * CHART_TYPE, 18 is DEFAULT_VALUE and CAPTION, and 67 is TABLE_VERSION and DB_VERSION.
     * Changing a value here moves every reader of that name to another column.
     */
    private static final int SOURCE = 52;
    private static final int KIND = 0;
    private static final int X = 2;
    private static final int Y = 3;
    private static final int WIDTH = 4;
    private static final int HEIGHT = 5;
    private static final int ENABLED = 6;
    private static final int VISIBLE = 7;
    private static final int BACK_COLOR = 14;
    private static final int COMP_VAL = 15;

    private static final int LEFT_2 = 60;
    private static final int TOP_2 = 61;
    private static final int WIDTH_2 = 62;
    private static final int HEIGHT_2 = 63;

    /**
     * FONT_W_LOW and FONT_H_LOW both name column 10. The width and height given to setDisplay
     * therefore come from the same column, with the height scaled by the owner when the zoom level
     * is 1 or 2.
     */
    private static final int FONT_SIZE_LOW = 9;
    private static final int FONT_W_LOW = 10;
    private static final int FONT_H_LOW = 10;
    private static final int FONT_W_MEDIUM = 105;
    private static final int FONT_H_HIGH = 12;

    private static final int INITIAL_TEXT = 42;
    private static final int NAME = 38;
    private static final int PREFIX = 29;
    private static final int VERT_SCROLL = 37;
    private static final int SIZE = 13;

    private static final int TYPE_NAME = 31;
    private static final int LABEL_TEXT = 32;
    private static final int FORMULA = 33;

    private static final int STYLE = 27;

    private static final int MAX_LENGTH = 20;
    private static final int DEFAULT_VALUE = 18;
    private static final int UNIT = 23;
    private static final int INPUT_MASK = 17;
    private static final int OUTPUT_MASK = 66;
    private static final int HINT = 104;

    private static final int HAS_FORMULA = 65;
    private static final int MIN_VALUE = 21;
    private static final int MAX_VALUE = 22;
    private static final int LIMITED_LENGTH = 64;
    private static final int DECIMALS = 40;
    private static final int EDITABLE = 16;

    /**
     * ORDER_BY_EX and HAS_ORDER_BY both name column 48. CANDIDATE_SOURCE and ACCESS_MODE share 43,
     * and CANDIDATE_SQL and ACCESS_SOURCE share 44, so the list kinds and the chart or table kinds
     * read the same cells under different names.
     */
    private static final int LAYOUT_FLAGS = 39;
    private static final int ROW_COUNT = 96;
    private static final int HEADER_COLOR = 107;
    private static final int HEADER_HEIGHT = 108;
    private static final int HEADER_FONT = 109;

    private static final int SQL_MODE = 45;
    private static final int TABLE_VERSION = 67;
    private static final int WHERE_EX = 49;
    private static final int ORDER_BY_EX = 48;
    private static final int TABLE_NAME = 50;
    private static final int SQL_QUERY = 34;
    private static final int QUERY_SOURCE = 35;
    private static final int LINK_SET = 36;

    private static final int CAPTION = 18;
    private static final int COL_INDEX = 30;
    private static final int ROW_INDEX = 41;
    private static final int WIDTH_TYPE = 106;

    private static final int ONLY_LIST = 24;

    private static final int CHECKED = 25;

    /**
     * The value in this column picks the switch branch in configure, and with it the subclass that
     * ctrl is cast to. Values outside 1 to 14 leave only the common fields set.
     */
    private static final int CONTAINER_KIND = 1;
    private static final int CANDIDATE_FIELD_NAME = 32;
    private static final int CANDIDATE_TABLE_REF = 46;
    private static final int CANDIDATE_KEY_COLUMN = 47;
    private static final int KEY_TABLE = 51;
    private static final int KEY_FIELD = 97;
    private static final int CANDIDATE_SOURCE = 43;
    private static final int CANDIDATE_SQL = 44;

    private static final int ICON_FILE = 55;
    private static final int LABEL_COLUMN = 56;
    private static final int TEXT_ON = 98;
    private static final int TEXT_OFF = 99;

    private static final int IS_RDN_ROW = 16;

    private static final int DB_VERSION = 67;
    private static final int HAS_ORDER_BY = 48;
    private static final int SHOW_FORMAT = 68;
    private static final int MIN_VISIBLE_ROWS = 70;

    private static final int CONDITIONAL_COLORS = 69;
    private static final int EVEN_BACK_COLOR = 73;
    private static final int EVEN_FORE_COLOR = 74;
    private static final int SHOW_STRIPES = 71;
    private static final int STRIPE_COLOR = 72;
    private static final int ROW_ACTION_COUNT = 75;
    private static final int ROW_ACTION_MODE = 76;

    private static final int ODD_BACK_COLOR = 78;

    private static final int UNSELECTED_MARK = 55;
    private static final int SCALE_MODE = 53;

    private static final int LEFT_3 = 58;
    private static final int TOP_3 = 59;
    private static final int WIDTH_3 = 80;
    private static final int HEIGHT_3 = 81;

    private static final int WIDTH_4 = 82;
    private static final int HEIGHT_4 = 83;

    private static final int WIDTH_5 = 84;
    private static final int HEIGHT_5 = 85;

    private static final int IS_CARTESIAN = 86;
    private static final int ORIGIN_X = 87;
    private static final int ORIGIN_Y = 88;
    private static final int UNIT_COUNT = 57;

    private static final int GRID_COLUMN_NAMES = 110;

    private static final int CHART_TYPE = 16;
    private static final int RANGE_MAX_TEXT = 21;
    private static final int RANGE_MIN_TEXT = 22;
    private static final int RANGE_STEP = 70;
    private static final int STACKING_MODE = 68;

    private static final int ACCESS_MODE = 43;
    private static final int ACCESS_SOURCE = 44;
    private static final int YEARS = 77;

    private static final int INITIAL_VIEW = 90;
    private static final int ZOOM_MODE = 91;
    private static final int SLIDE_WIDTH = 92;
    private static final int SLIDE_HEIGHT = 94;
    private static final int ZOOM_WIDTH = 93;
    private static final int ZOOM_HEIGHT = 95;
    private static final int FRAME_COUNT = 102;
    private static final int ZOOM_FRAME_COUNT = 103;

    private static final int BACK_COLOR_4 = 11;

    /**
     * Cycle settings. startCycle writes them and runCommandLoop reads them on its own thread.
     * interval is the sleep in milliseconds between swaps, maxCount is the swap count that ends
     * the loop (-1 means no limit), and stopped ends the loop at its next check.
     */
    public int interval;
    public int maxCount;
    public boolean stopped;

    /**
     * 1 gives WRAP. Every other value read from the WIDTH_TYPE column gives NONE.
     */
    public static WrapMode toWrapMode(int mode)
    {
        switch (mode)
        {
            case 1:
                return WrapMode.WRAP;
        }
        return WrapMode.NONE;
    }

    public enum WrapMode
    {
        NONE, WRAP
    }

    /**
     * Set by startCycle when a loop is already running. The loop clears it and restarts its swap
     * count from zero, so new values and interval apply without starting a second thread.
     */
    public boolean restartRequested;

    /**
     * Builds the Android view inside layout. configure passes flag as color_, owner_ as context
     * and null as view, which compiles only because CMyFormDlg is a Context.
     */
    public abstract boolean createView(AbsoluteLayout layout, int color_, Context context, View view);

    public abstract View getView();

    public abstract void reset();

    public abstract boolean isValid();

    /**
     * Reads every property from the current row of tableScan. The order matters: common bounds and
     * display come first, then text, value and source, then the per-kind branch. Most branches
     * create the view only when createView is true, but case 9 creates it whatever createView
     * holds. parent becomes the binding only for CUSTOM sources.
     */
    public static final void configure(FormControl ctrl, DbQuery tableScan, CMyFormDlg owner_, PageControlSet ps, boolean createView,
                                       AbsoluteLayout layout, int flag, ComponentDesc parent)
    {
        // Out-parameters shared across the branches. Each branch that calls readColumnType copies
        // the results into fieldIndex and tableName straight after the call.
        IntHolder fld_index = new IntHolder(0);
        StringHolder str_holder = new StringHolder("");
        // CONTAINER_KIND selects the switch below, while KIND is stored separately in ctrl.type.
        // The two columns are independent.
        int container_type = CUtil.StringToInt(tableScan.readString(CONTAINER_KIND));
        ctrl.name = tableScan.readString(NAME);
        ctrl.form = owner_;
        ctrl.container = ps;
        ctrl.type = CUtil.StringToInt(tableScan.readString(KIND));
        int x = CUtil.StringToInt(tableScan.readString(X));
        int y = CUtil.StringToInt(tableScan.readString(Y));
        int width_ = CUtil.StringToInt(tableScan.readString(WIDTH));
        int height_ = CUtil.StringToInt(tableScan.readString(HEIGHT));
        int bounds_left = CUtil.StringToInt(tableScan.readString(LEFT_2));
        int bounds_top = CUtil.StringToInt(tableScan.readString(TOP_2));
        int bounds_width_ = CUtil.StringToInt(tableScan.readString(WIDTH_2));
        int bounds_height_ = CUtil.StringToInt(tableScan.readString(HEIGHT_2));

        // Entry 0 always gets the unscaled rectangle as left, top, right, bottom. For example, x
        // 10, y 20, width 50 and height 30 give 10, 20, 60, 50.
        ctrl.views[0].setRect(x, y, x + width_, y + height_);
        // The global zoom level decides entry 1. Levels 1 and 2 scale the unscaled rectangle
        // through the owner, level 3 uses the second bounds columns as given, and any other level
        // leaves views[1] as it was.
        switch (CDadosCarregados.zoomLevel)
        {
            case 1:
            case 2:
                ctrl.views[1].setRect(owner_.scaleWidth(x), owner_.scaleHeight(y),
                        owner_.scaleWidth(x + width_), owner_.scaleHeight(y + height_));
                // setDisplay ends with refresh(), so the subclass refresh runs here, before text,
                // value, source and the per-kind fields are set.
                ctrl.setDisplay(tableScan.readString(FONT_SIZE_LOW), CUtil.StringToInt(tableScan.readString(FONT_W_LOW)),
                        owner_.scaleHeight(CUtil.StringToInt(tableScan.readString(FONT_H_LOW))), CUtil.StringToInt(tableScan.readString(FONT_H_HIGH)));
                break;
            // At level 3 the height argument comes from column 105 (FONT_W_MEDIUM), unscaled,
            // instead of the scaled column 10.
            case 3:
                ctrl.views[1].setRect(bounds_left, bounds_top, bounds_left + bounds_width_, bounds_top + bounds_height_);
                ctrl.setDisplay(tableScan.readString(FONT_SIZE_LOW), CUtil.StringToInt(tableScan.readString(FONT_W_LOW)),
                        CUtil.StringToInt(tableScan.readString(FONT_W_MEDIUM)), CUtil.StringToInt(tableScan.readString(FONT_H_HIGH)));
                break;
            // At other zoom levels, both size values come from column 10 unscaled, and views[1]
            // keeps its earlier bounds.
            default:
                ctrl.setDisplay(tableScan.readString(FONT_SIZE_LOW), CUtil.StringToInt(tableScan.readString(FONT_W_LOW)),
                        CUtil.StringToInt(tableScan.readString(FONT_H_LOW)), CUtil.StringToInt(tableScan.readString(FONT_H_HIGH)));
        }
        // Keeps a running maximum on the form. After all controls are configured,
        // backgroundColorFlag holds the largest index among them, or its earlier value if that was
        // larger.
        ctrl.index = CUtil.StringToInt(tableScan.readString(VERT_SCROLL));
        if (ctrl.index > owner_.backgroundColorFlag)
        {
            owner_.backgroundColorFlag = ctrl.index;
        }
        // The initial text, value, source and size go through abstract setters, so what each does
        // depends on the concrete subclass.
        ctrl.setText2(tableScan.readString(INITIAL_TEXT));
        ctrl.setValue(tableScan.readString(COMP_VAL));
        ctrl.setSource(toValueSource(CUtil.StringToInt(tableScan.readString(SOURCE))));
        // source is read right after setSource so that the subclass setter decides the stored
        // value. Only a CUSTOM result links the control to parent and marks parent as attached.
        if (ctrl.source == ValueSource.CUSTOM)
        {
            ctrl.binding = parent;
            if (parent != null)
            {
                parent.attached = true;
            }
        }
        else
        {
            ctrl.binding = null;
        }

        ctrl.setSize(CUtil.StringToInt(tableScan.readString(SIZE)));

        // Each branch casts to one concrete type and reads the columns that type uses. Where a
        // control has data binding, the pattern is: set indices to -1, create the view, then store
        // the real indices.
        switch (container_type)
        {
            case 1:
                // Text field: enabled when the ENABLED column is 1, hidden only when VISIBLE
                // parses to 0, and the view is created last so it sees every setting.
                TextFieldControl textFieldControl = (TextFieldControl) ctrl;
                textFieldControl.setEnabled(CUtil.StringToInt(tableScan.readString(ENABLED)) == 1);
                textFieldControl.setWrapMode(toWrapMode(CUtil.StringToInt(tableScan.readString(WIDTH_TYPE))));
                textFieldControl.setName(tableScan.readString(BACK_COLOR_4));
                textFieldControl.setStyle(tableScan.readString(STYLE));
                textFieldControl.setVisible(!(CUtil.StringToInt(tableScan.readString(VISIBLE)) == 0));
                if (createView)
                {
                    textFieldControl.createView(layout, flag, owner_, null);
                }
                break;
            case 2:
                EditControl editControl = (EditControl) ctrl;
                // The value of kind gates which later columns are used. Kind 2 reads allowNegative
                // and decimals, kind 1 reads the length limit, and kinds 5 and 6 get early cell
                // indices.
                editControl.kind = CUtil.StringToInt(tableScan.readString(ONLY_LIST));
                editControl.multiLine = (CUtil.StringToInt(tableScan.readString(EDITABLE)) == 1);
                if (editControl.kind == 2)
                {
                    editControl.allowNegative = (CUtil.StringToInt(tableScan.readString(LIMITED_LENGTH)) != 0);
                    // An empty DECIMALS column clears hasDecimals and leaves decimalPlaces
                    // unchanged. Any other text, even text that does not parse, sets hasDecimals.
                    if (tableScan.readString(DECIMALS).equals(""))
                    {
                        editControl.hasDecimals = false;
                    }
                    else
                    {
                        editControl.hasDecimals = true;
                        editControl.decimalPlaces = CUtil.StringToInt(tableScan.readString(DECIMALS));
                    }
                }

                editControl.setEnabled(CUtil.StringToInt(tableScan.readString(ENABLED)) == 1);

                // changeEnabled is saved and cleared, so setCaption, applyDerivedValue and
                // createView below run with it false. The saved value comes back at the end of the
                // branch.
                boolean b_changeEnabled = editControl.changeEnabled;
                editControl.changeEnabled = false;
                editControl.inputMask = tableScan.readString(INPUT_MASK);
                editControl.outputMask = tableScan.readString(OUTPUT_MASK);

                editControl.prefix = tableScan.readString(PREFIX);
                editControl.dirty = true;
                editControl.checked = CUtil.StringToInt(tableScan.readString(CHECKED)) == 1;
                editControl.hasFormula = CUtil.StringToInt(tableScan.readString(HAS_FORMULA)) == 1;
                // VISIBLE is compared as text here. "0" hides the control, and "2" also marks it
                // synced. Any other text, the empty string included, leaves it visible.
                editControl.setVisible(!tableScan.readString(VISIBLE).equals("0"));
                editControl.setSynced(tableScan.readString(VISIBLE).equals("2"));
                // A length limit applies only to kind 1 with a non-empty column. In every other
                // case hasMaxLength is false and maxLength keeps its earlier value.
                if (!tableScan.readString(MAX_LENGTH).equals("") && (editControl.kind == 1))
                {
                    editControl.hasMaxLength = true;
                    editControl.maxLength = CUtil.StringToInt(tableScan.readString(MAX_LENGTH));
                }
                else
                {
                    editControl.hasMaxLength = false;
                }

                // Minimum and maximum apply only to kind 2 with a non-empty column, parsed as
                // doubles. Otherwise the has flag is cleared and the bound keeps its earlier
                // value.
                if (!tableScan.readString(MIN_VALUE).equals("") && (editControl.kind == 2))
                {
                    editControl.hasMinimum = true;
                    editControl.minimum = CUtil.StringToDouble(tableScan.readString(MIN_VALUE));
                }
                else
                {
                    editControl.hasMinimum = false;
                }

                if (!tableScan.readString(MAX_VALUE).equals("") && (editControl.kind == 2))
                {
                    editControl.hasMaximum = true;
                    editControl.maximum = CUtil.StringToDouble(tableScan
                            .readString(MAX_VALUE));
                }
                else
                {
                    editControl.hasMaximum = false;
                }
                editControl.typeName = tableScan.readString(TYPE_NAME);
                editControl.labelText = tableScan.readString(LABEL_TEXT);
                editControl.formula = tableScan.readString(FORMULA);

                // readColumnType turns typeName and formula into a field index and a table name
                // through the two holders.
                owner_.readColumnType(editControl.typeName, editControl.formula, fld_index, str_holder);
                editControl.fieldIndex = fld_index.value;
                editControl.tableName = str_holder.value;
                editControl.sqlText = tableScan.readString(SQL_QUERY);
                editControl.dataSource = tableScan.readString(QUERY_SOURCE);
                editControl.setName(tableScan.readString(BACK_COLOR_4));
                editControl.link = tableScan.readString(TABLE_NAME);
                editControl.defaultText2 = tableScan.readString(DEFAULT_VALUE);
                // For kind 6, the terminal code replaces any default read from the row. That makes
                // the default non-empty whenever the code is non-empty, which changes the two
                // checks below.
                if (editControl.kind == 6)
                {
                    editControl.defaultText2 = CDadosCarregados.terminalCode;
                }
                // The cell indices are set before applyDerivedValue only when there is a default,
                // a formula, or kind 5 or 6. Otherwise that call sees the -1 values it had. For
                // example, an edit with an empty default, no formula and kind 1 keeps -1.
                if (!editControl.defaultText2.equals("") || editControl.hasFormula
                        || (editControl.kind == 5) || (editControl.kind == 6))
                {
                    editControl.columnIndex = CUtil.StringToInt(tableScan
                            .readString(COL_INDEX));
                    editControl.rowIndex = CUtil.StringToInt(tableScan
                            .readString(ROW_INDEX));
                }
                if (!editControl.defaultText2.equals(""))
                {
                    editControl.setCaption(editControl.defaultText2);
                }
                // After the derived value is applied, the indices drop back to -1 so that
                // createView runs without a cell position. The real indices are written again
                // after the view exists.
                editControl.applyDerivedValue();
                editControl.columnIndex = -1;
                editControl.rowIndex = -1;

                editControl.setHint(tableScan.readString(HINT));

                if (createView)
                {
                    editControl.createView(layout, flag, owner_, null);
                }
                editControl.columnIndex = CUtil.StringToInt(tableScan
                        .readString(COL_INDEX));
                editControl.rowIndex = CUtil.StringToInt(tableScan
                        .readString(ROW_INDEX));

                editControl.changeEnabled = b_changeEnabled;
                break;
            case 3:
                CompoundButtonField compoundButtonField = (CompoundButtonField) ctrl;
                int int_0 = CUtil.StringToInt(tableScan.readString(IS_RDN_ROW));

                // IS_RDN_ROW picks the button style: 2 is TOGGLE, 3 is SWITCH, and any other
                // value, including 0 or empty, is NORMAL.
                if (int_0 == 2)
                {
                    compoundButtonField.style = CompoundButtonField.ControlStyle.TOGGLE;
                }
                else if (int_0 == 3)
                {
                    compoundButtonField.style = CompoundButtonField.ControlStyle.SWITCH;
                }
                else
                {
                    compoundButtonField.style = CompoundButtonField.ControlStyle.NORMAL;
                }
                compoundButtonField.setEnabled(CUtil.StringToInt(
                        tableScan.readString(ENABLED)) == 1);

                compoundButtonField.dirty = true;
                compoundButtonField.setName(tableScan.readString(BACK_COLOR_4));
                compoundButtonField.textOn = tableScan.readString(TEXT_ON);
                compoundButtonField.textOff = tableScan.readString(TEXT_OFF);
                // Indices stay at -1 until after createView, matching the other data-bound kinds.
                compoundButtonField.columnIndex = -1;
                compoundButtonField.rowIndex = -1;
                compoundButtonField.typeName = tableScan.readString(TYPE_NAME);
                compoundButtonField.labelText = tableScan
                        .readString(LABEL_TEXT);
                compoundButtonField.formula = tableScan
                        .readString(FORMULA);

                owner_.readColumnType(compoundButtonField.typeName, compoundButtonField.formula,
                        fld_index, str_holder);
                compoundButtonField.fieldIndex = fld_index.value;
                compoundButtonField.tableName = str_holder.value;
                compoundButtonField.sqlText = tableScan.readString(SQL_QUERY);
                compoundButtonField.dataSource = tableScan
                        .readString(QUERY_SOURCE);
                compoundButtonField.link = tableScan.readString(TABLE_NAME);
                compoundButtonField.kind = (short) CUtil.StringToInt(tableScan
                        .readString(ONLY_LIST));
                compoundButtonField.setVisible(!(CUtil.StringToInt(tableScan.readString(VISIBLE)) == 0));
                compoundButtonField.setStyle(tableScan.readString(STYLE));

                if (createView)
                {
                    compoundButtonField.createView(layout, flag, owner_, null);
                }
                compoundButtonField.columnIndex = CUtil.StringToInt(tableScan
                        .readString(COL_INDEX));
                compoundButtonField.rowIndex = CUtil.StringToInt(tableScan
                        .readString(ROW_INDEX));
                break;
            case 4:
                RadioGroupField radioGroupField = (RadioGroupField) ctrl;
                radioGroupField.setEnabled(CUtil.StringToInt(tableScan.readString(ENABLED)) == 1);
                // logOnCheck is saved and cleared for the duration of the setup and the view
                // creation, then restored at the end of the branch.
                boolean b_logOnCheck = radioGroupField.logOnCheck;
                radioGroupField.logOnCheck = false;
                radioGroupField.answerSource = CUtil.StringToInt(tableScan.readString(SQL_MODE));
                int int_1 = radioGroupField.sourceKind = CUtil.StringToInt(tableScan.readString(CANDIDATE_SOURCE));
                radioGroupField.dirty = true;

                // The group is made read-only only when the global flagV is set and the candidate
                // source is 1. Every other combination leaves it editable.
                if (CDadosCarregados.flagV && (int_1 == 1))
                {
                    radioGroupField.editable = false;
                }
                else
                {
                    radioGroupField.editable = true;
                }
                radioGroupField.query = tableScan.readString(CANDIDATE_SQL);
                radioGroupField.tableName3 = tableScan.readString(KEY_TABLE);
                // Builds a name prefix from KEY_FIELD. An empty value takes the owner's
                // currentText, a value equal to the project name becomes empty, and any other
                // value gets a trailing dot, so "sales" becomes "sales.". The same rule repeats in
                // the combo, list, table, chart and grid branches.
                if (!(radioGroupField.tableOwner = tableScan.readString(KEY_FIELD)).equals(""))
                {
                    if (radioGroupField.tableOwner.equals(CDadosCarregados.projectName))
                    {
                        radioGroupField.tableOwner = "";
                    }
                    else
                    {
                        radioGroupField.tableOwner = radioGroupField.tableOwner + ".";
                    }
                }
                else
                {
                    radioGroupField.tableOwner = owner_.currentText;
                }
                radioGroupField.setName(tableScan.readString(BACK_COLOR_4));
                radioGroupField.columnIndex = -1;
                radioGroupField.rowIndex = -1;
                radioGroupField.link = tableScan.readString(TABLE_NAME);
                radioGroupField.typeName = tableScan.readString(TYPE_NAME);
                radioGroupField.formula = tableScan.readString(FORMULA);
                owner_.readColumnType(radioGroupField.typeName, radioGroupField.formula, fld_index, str_holder);
                radioGroupField.fieldIndex = fld_index.value;
                radioGroupField.tableName = str_holder.value;
                radioGroupField.sourceTable = tableScan.readString(CANDIDATE_TABLE_REF);
                // An empty key column becomes two single quotes, the SQL empty-string literal, so
                // text built from it still has an expression in that position.
                if ((radioGroupField.textField = tableScan.readString(CANDIDATE_KEY_COLUMN)).equals(""))
                {
                    radioGroupField.textField = "\'\'";
                }
                radioGroupField.valueField = tableScan.readString(CANDIDATE_FIELD_NAME);
                radioGroupField.sqlText = tableScan.readString(SQL_QUERY);
                radioGroupField.dataSource = tableScan.readString(QUERY_SOURCE);
                radioGroupField.dbVersion = tableScan.readString(TABLE_VERSION);
                radioGroupField.whereClause = tableScan.readString(WHERE_EX);
                radioGroupField.orderClause = tableScan.readString(ORDER_BY_EX);
                radioGroupField.kind = (short) CUtil.StringToInt(tableScan.readString(ONLY_LIST));
                radioGroupField.checked = (CUtil.StringToInt(tableScan.readString(CHECKED)) == 1);
                // The column count is read from IS_RDN_ROW and cast to short. A count of 0 or less
                // becomes 1.
                if ((radioGroupField.columns = (short) CUtil.StringToInt(tableScan.readString(IS_RDN_ROW))) <= 0)
                {
                    radioGroupField.columns = 1;
                }
                radioGroupField.setVisible(!(CUtil.StringToInt(tableScan.readString(VISIBLE)) == 0));

                if (createView)
                {
                    radioGroupField.createView(layout, flag, owner_, null);
                }
                radioGroupField.columnIndex = CUtil.StringToInt(tableScan.readString(COL_INDEX));
                radioGroupField.rowIndex = CUtil.StringToInt(tableScan.readString(ROW_INDEX));
                radioGroupField.logOnCheck = b_logOnCheck;
                break;
            case 5:
                // Button: only enabled state, name, visibility and style are read before the
                // optional view creation.
                ButtonControl buttonControl = (ButtonControl)ctrl;
                buttonControl.setEnabled(CUtil.StringToInt(tableScan.readString(ENABLED)) == 1);
                buttonControl.setName(tableScan.readString(BACK_COLOR_4));
                buttonControl.setVisible(CUtil.StringToInt(tableScan.readString(VISIBLE)) != 0);
                buttonControl.setStyle(tableScan.readString(STYLE));
                if (createView)
                {
                    buttonControl.createView(layout, flag, owner_, null);
                }
                break;
            case 6:
                ComboField comboField = (ComboField) ctrl;
                comboField.setEnabled(CUtil.StringToInt(tableScan.readString(ENABLED)) == 1);

                // changeScriptEnabled is saved and cleared here, then restored at the end of the
                // branch, in the same way as the edit branch handles changeEnabled.
                boolean b_changeScriptEnabled = comboField.changeScriptEnabled;
                comboField.changeScriptEnabled = false;

                comboField.sourceMode = CUtil.StringToInt(tableScan
                        .readString(SQL_MODE));
                comboField.listMode = CUtil.StringToInt(tableScan
                        .readString(CANDIDATE_SOURCE));
                comboField.sqlExpression = tableScan
                        .readString(CANDIDATE_SQL);
                comboField.dirty = true;

                // Read-only only when flagV is set and listMode is 1.
                if (CDadosCarregados.flagV && (comboField.listMode == 1))
                {
                    comboField.editable = false;
                }
                else
                {
                    comboField.editable = true;
                }
                comboField.tableName4 = tableScan.readString(KEY_TABLE);
                if (!(comboField.keyTable = tableScan.readString(KEY_FIELD)).equals(""))
                {
                    if (comboField.keyTable.equals(CDadosCarregados.projectName))
                    {
                        comboField.keyTable = "";
                    }
                    else
                    {
                        comboField.keyTable = comboField.keyTable
                                + ".";
                    }
                }
                else
                {
                    comboField.keyTable = owner_.currentText;
                }
                comboField.kind = CUtil.StringToInt(tableScan
                        .readString(ONLY_LIST));
                comboField.columnIndex = -1;
                comboField.rowIndex = -1;
                comboField.link = tableScan.readString(TABLE_NAME);
                comboField.typeName = tableScan.readString(TYPE_NAME);
                comboField.formula = tableScan.readString(FORMULA);

                owner_.readColumnType(comboField.typeName, comboField.formula, fld_index,
                        str_holder);
                comboField.fieldIndex = fld_index.value;
                comboField.tableName = str_holder.value;
                comboField.tableRef = tableScan.readString(CANDIDATE_TABLE_REF);
                if ((comboField.keyColumn = tableScan
                        .readString(CANDIDATE_KEY_COLUMN)).equals(""))
                {
                    comboField.keyColumn = "\'\'";
                }
                comboField.valueColumn = tableScan
                        .readString(CANDIDATE_FIELD_NAME);
                comboField.sqlText = tableScan.readString(SQL_QUERY);
                comboField.dataSource = tableScan.readString(QUERY_SOURCE);
                comboField.versionTag = tableScan.readString(TABLE_VERSION);
                comboField.whereClause = tableScan.readString(WHERE_EX);
                comboField.orderClause = tableScan.readString(ORDER_BY_EX);
                comboField.setName(tableScan.readString(BACK_COLOR_4));
                comboField.checked = (CUtil.StringToInt(tableScan
                        .readString(CHECKED)) == 1);
                comboField.setVisible((CUtil.StringToInt(tableScan
                        .readString(VISIBLE)) != 0));
                if (createView)
                {
                    comboField.createView(layout, flag, owner_, null);
                }
                comboField.columnIndex = CUtil.StringToInt(tableScan
                        .readString(COL_INDEX));
                comboField.rowIndex = CUtil.StringToInt(tableScan
                        .readString(ROW_INDEX));

                comboField.changeScriptEnabled = b_changeScriptEnabled;
                break;
            case 7:
                ControlView componentDesc = (ControlView) ctrl;
                componentDesc.setEnabled(CUtil.StringToInt(tableScan.readString(ENABLED)) == 1);
                componentDesc.setVisible((CUtil.StringToInt(tableScan
                        .readString(VISIBLE)) != 0));
                if (createView)
                    componentDesc.createView(layout, flag, owner_, null);
                break;
            case 8:
                ListControl listControl = (ListControl)ctrl;
                listControl.setEnabled(CUtil.StringToInt(tableScan
                        .readString(ENABLED)) == 1);

                // With conditional colors on, two colors are resolved. Fore falls back to RGB
                // 51,153,255 when EVEN_FORE_COLOR is empty or negative. Back uses the BACK_COLOR_4
                // column when ODD_BACK_COLOR is empty, white when it is negative, and the parsed
                // text otherwise.
                if (CUtil.StringToInt(tableScan.readString(CONDITIONAL_COLORS)) == 1)
                {
                    int foreColor;
                    String s_back_color = tableScan.readString(EVEN_FORE_COLOR);
                    if ((s_back_color.equals("")) || (CUtil.StringToInt(s_back_color) < 0))
                    {
                        foreColor = Color.rgb(51, 153, 255);
                    }
                    else
                    {
                        foreColor = CUtil.parseColorOrBlack(s_back_color);
                    }

                    int backColor;
                    s_back_color = tableScan.readString(ODD_BACK_COLOR);
                    if (s_back_color.equals(""))
                    {
                        backColor = CUtil.parseColorOrBlack(tableScan.readString(BACK_COLOR_4));
                    }
                    else
                    {
                        if (CUtil.StringToInt(s_back_color) < 0)
                        {
                            backColor = Color.rgb(255, 255, 255);
                        }
                        else
                        {
                            backColor = CUtil.parseColorOrBlack(s_back_color);
                        }
                    }
                    listControl.setLayoutOptions(true, CUtil.StringToInt(tableScan
                            .readString(MIN_VISIBLE_ROWS)), CUtil
                                    .parseColorOrBlack(tableScan
                                            .readString(STRIPE_COLOR)), CUtil
                                                    .parseColorOrBlack(tableScan
                                                            .readString(EVEN_BACK_COLOR)),
                            foreColor, backColor, tableScan
                                    .readString(IS_RDN_ROW).equals("1"));
                }
                else
                {
                    // With conditional colors off, every option is passed as zero or false.
                    listControl.setLayoutOptions(false, 0, 0, 0, 0, 0, false);
                }

                // valueChangeEnabled is cleared during setup and view creation and restored at the
                // end of the branch.
                boolean b_valueChangeEnabled = listControl.valueChangeEnabled;
                listControl.valueChangeEnabled = false;

                listControl.valueType = CUtil.StringToInt(tableScan
                        .readString(SQL_MODE));
                listControl.labelType = CUtil.StringToInt(tableScan
                        .readString(CANDIDATE_SOURCE));
                listControl.sqlText2 = tableScan
                        .readString(CANDIDATE_SQL);
                listControl.dirty = true;

                if (CDadosCarregados.flagV && (listControl.labelType == 1))
                {
                    listControl.editable = false;
                }
                else
                {
                    listControl.editable = true;
                }
                listControl.keyTable = tableScan.readString(KEY_TABLE);
                if (!(listControl.keyField = tableScan
                        .readString(KEY_FIELD)).equals(""))
                {
                    if (listControl.keyField
                            .equals(CDadosCarregados.projectName))
                    {
                        listControl.keyField = "";
                    }
                    else
                    {
                        listControl.keyField = listControl.keyField
                                + ".";
                    }
                }
                else
                {
                    listControl.keyField = owner_.currentText;
                }
                listControl.kind = (short) CUtil.StringToInt(tableScan
                        .readString(ONLY_LIST));
                listControl.columnIndex = -1;
                listControl.rowIndex = -1;
                listControl.link = tableScan.readString(TABLE_NAME);
                listControl.typeName = tableScan.readString(TYPE_NAME);
                listControl.formula = tableScan.readString(FORMULA);

                owner_.readColumnType(listControl.typeName, listControl.formula,
                        fld_index, str_holder);
                listControl.fieldIndex = fld_index.value;
                listControl.tableName = str_holder.value;
                listControl.sourceTable = tableScan.readString(CANDIDATE_TABLE_REF);
                if ((listControl.textField = tableScan
                        .readString(CANDIDATE_KEY_COLUMN)).equals(""))
                {
                    listControl.textField = "\'\'";
                }
                listControl.valueField = tableScan.readString(CANDIDATE_FIELD_NAME);
                listControl.sqlText = tableScan.readString(SQL_QUERY);
                listControl.dataSource = tableScan
                        .readString(QUERY_SOURCE);
                listControl.sqlVersion = tableScan.readString(TABLE_VERSION);
                listControl.whereClause = tableScan.readString(WHERE_EX);
                listControl.orderClause = tableScan.readString(ORDER_BY_EX);
                listControl.setName(tableScan.readString(BACK_COLOR_4));
                listControl.checked = (CUtil.StringToInt(tableScan
                        .readString(CHECKED)) == 1);
                listControl.setVisible((CUtil.StringToInt(tableScan
                        .readString(VISIBLE)) != 0));
                if (createView)
                {
                    listControl.createView(layout, flag, owner_, null);
                }
                listControl.columnIndex = CUtil.StringToInt(tableScan
                        .readString(COL_INDEX));
                listControl.rowIndex = CUtil.StringToInt(tableScan
                        .readString(ROW_INDEX));

                listControl.valueChangeEnabled = b_valueChangeEnabled;
                break;
            case 9:
                ColumnControl tableControl = (ColumnControl) ctrl;
                tableControl.setEnabled(CUtil.StringToInt(tableScan.readString(ENABLED)) == 1);
                // Header options come first. The flag is true when LAYOUT_FLAGS is non-zero, and
                // the row count, color text, height and font text are passed as read.
                tableControl.setHeaderOptions((CUtil.StringToInt(tableScan.readString(LAYOUT_FLAGS)) != 0),
                        CUtil.StringToInt(tableScan.readString(ROW_COUNT)), tableScan.readString(HEADER_COLOR),
                        CUtil.StringToInt(tableScan.readString(HEADER_HEIGHT)), tableScan.readString(HEADER_FONT));
                // The same color fallback as the list branch, except that the default fore color
                // is pure blue, RGB 0,0,255.
                if (CUtil.StringToInt(tableScan.readString(CONDITIONAL_COLORS)) == 1)
                {
                    int foreColor;
                    String s_back_color = tableScan.readString(EVEN_FORE_COLOR);
                    if ((s_back_color.equals("")) || (CUtil.StringToInt(s_back_color) < 0))
                    {
                        foreColor = Color.rgb(0, 0, 255);
                    }
                    else
                    {
                        foreColor = CUtil.parseColorOrBlack(s_back_color);
                    }

                    int backColor;
                    s_back_color = tableScan.readString(ODD_BACK_COLOR);
                    if (s_back_color.equals(""))
                    {
                        backColor = CUtil.parseColorOrBlack(tableScan.readString(BACK_COLOR_4));
                    }
                    else
                    {
                        if (CUtil.StringToInt(s_back_color) < 0)
                        {
                            backColor = Color.rgb(255, 255, 255);
                        }
                        else
                        {
                            backColor = CUtil.parseColorOrBlack(s_back_color);
                        }
                    }
                    // ROW_ACTION_MODE m feeds four booleans: m > 1, m in {2,4}, m in {3,5} and m
                    // in {4,5,6}. For example, m = 4 gives true, true, false, true, and m = 1
                    // gives all false. ROW_ACTION_COUNT 2 selects MODE_TWO, and any other value
                    // selects MODE_ONE.
                    tableControl.configureRows(true, (CUtil.StringToInt(tableScan.readString(ROW_ACTION_MODE)) > 1),
                            CUtil.StringToInt(tableScan.readString(MIN_VISIBLE_ROWS)),
                            CUtil.StringToInt(tableScan.readString(SHOW_STRIPES)) == 1,
                            CUtil.parseColorOrBlack(tableScan.readString(STRIPE_COLOR)),
                            CUtil.parseColorOrBlack(tableScan.readString(EVEN_BACK_COLOR)),
                            foreColor, backColor,
                            CUtil.StringToInt(tableScan.readString(ROW_ACTION_COUNT)) == 2 ? ColumnControl.MODE_TWO : ColumnControl.MODE_ONE,
                            (CUtil.StringToInt(tableScan.readString(ROW_ACTION_MODE)) == 2)
                                    || (CUtil.StringToInt(tableScan.readString(ROW_ACTION_MODE)) == 4),
                            (CUtil.StringToInt(tableScan.readString(ROW_ACTION_MODE)) == 3)
                                    || (CUtil.StringToInt(tableScan.readString(ROW_ACTION_MODE)) == 5),
                            (CUtil.StringToInt(tableScan.readString(ROW_ACTION_MODE)) == 4)
                                    || (CUtil.StringToInt(tableScan.readString(ROW_ACTION_MODE)) == 5)
                                    || (CUtil.StringToInt(tableScan.readString(ROW_ACTION_MODE)) == 6));
                }
                else
                {
                    tableControl.configureRows(false, false, 0, false, 0, 0, 0, 0, 0,
                            false, false, false);
                }

                // selectionChangeEnabled is cleared while the table is set up and its view is
                // created, and restored at the end of the branch.
                boolean b_selectionChangeEnabled = tableControl.selectionChangeEnabled;
                tableControl.selectionChangeEnabled = false;

                tableControl.editable = true;
                tableControl.dbVersion = tableScan.readString(DB_VERSION);
                tableControl.filterExpr = tableScan.readString(WHERE_EX);
                tableControl.orderExpr = tableScan.readString(HAS_ORDER_BY);
                tableControl.mode = CUtil.StringToInt(tableScan.readString(ACCESS_MODE));
                tableControl.sourceSql = tableScan.readString(CANDIDATE_SQL);
                tableControl.sourceSchema = tableScan.readString(KEY_TABLE);
                if (!(tableControl.sourceTable = tableScan.readString(KEY_FIELD)).equals(""))
                {
                    if (tableControl.sourceTable.equals(CDadosCarregados.projectName))
                    {
                        tableControl.sourceTable = "";
                    }
                    else
                    {
                        tableControl.sourceTable = tableControl.sourceTable + ".";
                    }
                }
                else
                {
                    tableControl.sourceTable = owner_.currentText;
                }
                tableControl.setName(tableScan.readString(BACK_COLOR_4));

                tableControl.setVisible(CUtil.StringToInt(tableScan.readString(VISIBLE)) != 0);
                tableControl.dividerMode = CUtil.StringToInt(tableScan.readString(SHOW_FORMAT));

                // The divider color falls back to opaque grey 180,180,180 when the YEARS column is
                // empty or negative, or when hasLinkedData is false at this point. Otherwise the
                // column's color text is parsed.
                String s_back_color = tableScan.readString(YEARS);
                if (s_back_color.equals("") || (CUtil.StringToInt(s_back_color) < 0) ||
                        !tableControl.hasLinkedData)
                    tableControl.dividerColor = Color.argb(255, 180, 180, 180);
                else
                    tableControl.dividerColor = CUtil.parseColorOrBlack(s_back_color);

                // Final copies let the anonymous UiAction capture the table, layout, flag and
                // owner. Unlike the other branches, this one does not check createView.
                final ColumnControl fTableControl = tableControl;
                final AbsoluteLayout fLayout = layout;
                final int fFlag = flag;
                final CMyFormDlg fOwner = owner_;
                // The table view is always created, on the UI thread
                CUtil.runOnUiThread(true, owner_.uiHandler, new UiAction()
                {
                    @Override
                    public void run()
                    {
                        fTableControl.createView(fLayout, fFlag, fOwner, null);
                    }
                });

                tableControl.selectionChangeEnabled = b_selectionChangeEnabled;
                break;
            case 10:
                ComponentDesc componentDesc_ = (ComponentDesc)ctrl;
                componentDesc_.setEnabled(CUtil.StringToInt(tableScan.readString(ENABLED)) == 1);
                // Clears and re-measures the view for the form's current axis, then copies its
                // measured width and height into the descriptor before any other field is set.
                componentDesc_.views[owner_.axisIndex].clear();
                componentDesc_.views[owner_.axisIndex].measure();
                componentDesc_.width = componentDesc_.views[
                        owner_.axisIndex].getWidth();
                componentDesc_.height = componentDesc_.views[
                        owner_.axisIndex].getHeight();
                componentDesc_.backColor = tableScan.readString(BACK_COLOR);
                componentDesc_.mode = CUtil.StringToInt(tableScan
                        .readString(IS_RDN_ROW));
                componentDesc_.unit = CUtil.StringToInt(tableScan
                        .readString(UNIT));
                componentDesc_.count = CUtil.StringToInt(tableScan
                        .readString(UNIT_COUNT));
                componentDesc_.flag = (CUtil.StringToInt(tableScan.readString(IS_CARTESIAN)) == 1);
                // values[0] comes from ORIGIN_X. values[1] is read from ORIGIN_Y only at zoom
                // level 3, and at any other level it keeps its current value.
                componentDesc_.values[0] = CUtil.StringToInt(tableScan
                        .readString(ORIGIN_X));
                switch (CDadosCarregados.zoomLevel)
                {
                    case 2:
                        componentDesc_.values[1] = componentDesc_.values[1];
                        break;
                    case 3:
                        componentDesc_.values[1] = CUtil.StringToInt(tableScan
                                .readString(ORIGIN_Y));
                        break;
                    case 1:
                    default:
                        componentDesc_.values[1] = componentDesc_.values[1];
                        break;
                }
                // GRID_COLUMN_NAMES is split on the control character 0x02 into parts.
                componentDesc_.parts = CUtil.splitCharField(tableScan
                        .readString(GRID_COLUMN_NAMES), 0, '\002');
                // In mode 1, both views get a length from unit: the unscaled view as read, and the
                // zoomed view multiplied by the owner's Y scale and rounded. For example, unit 20
                // with a scale of 1.5 gives 20 and 30.
                if (componentDesc_.mode == 1)
                {
                    componentDesc_.views[0].setLength(componentDesc_.unit);
                    componentDesc_.views[1].setLength((int) Math
                            .round(componentDesc_.unit * owner_.getScaleY()));
                }
                if (createView)
                {
                    componentDesc_.createView(layout, flag, owner_, null);
                }
                break;
            case 11:
                PictureControl pictureControl = (PictureControl)ctrl;
                // With the CONDITIONAL_COLORS column at 1, eight bound values come from the row.
                // Otherwise both size pairs reuse the row's plain width and height with zero
                // offsets.
                if (CUtil.StringToInt(tableScan.readString(CONDITIONAL_COLORS)) == 1)
                    pictureControl.setBounds(true, CUtil.StringToInt(tableScan.readString(LEFT_3)),
                            CUtil.StringToInt(tableScan.readString(TOP_3)),
                            CUtil.StringToInt(tableScan.readString(WIDTH_3)),
                            CUtil.StringToInt(tableScan.readString(HEIGHT_3)),
                            CUtil.StringToInt(tableScan.readString(WIDTH_4)),
                            CUtil.StringToInt(tableScan.readString(HEIGHT_4)),
                            CUtil.StringToInt(tableScan.readString(WIDTH_5)),
                            CUtil.StringToInt(tableScan.readString(HEIGHT_5))
                    );
                else
                    pictureControl.setBounds(false, 0, 0, width_, height_, 0, 0, width_, height_);
                pictureControl.layoutMode = CUtil.StringToInt(tableScan
                        .readString(SCALE_MODE));
                pictureControl.setEnabled(
                        CUtil.StringToInt(tableScan.readString(ENABLED)) == 1);

                pictureControl.dirty = true;

                pictureControl.typeName = tableScan.readString(TYPE_NAME);
                pictureControl.labelText = tableScan.readString(LABEL_TEXT);
                pictureControl.formula = tableScan.readString(FORMULA);

                owner_.readColumnType(pictureControl.typeName, pictureControl.formula,
                        fld_index, str_holder);
                pictureControl.fieldIndex = fld_index.value;
                pictureControl.tableName = str_holder.value;
                pictureControl.link = tableScan.readString(TABLE_NAME);
                pictureControl.setImageType(CUtil.StringToInt(tableScan.readString(IS_RDN_ROW)));
                pictureControl.setVisible((CUtil.StringToInt(tableScan.readString(VISIBLE)) != 0));
                // The base path and the caption come from evaluating text through the owner's
                // CalculaExpressaoStr. The caption uses link, which is read a few lines earlier,
                // so that order must be kept.
                pictureControl.basePath = owner_.CalculaExpressaoStr(tableScan.readString(LINK_SET), null);
                pictureControl.setAltImageFile(tableScan.readString(UNSELECTED_MARK));
                pictureControl.setCaption(owner_.CalculaExpressaoStr(pictureControl.link, null));
                pictureControl.setStyle(tableScan.readString(STYLE));
                pictureControl.setName(tableScan.readString(BACK_COLOR_4));
                if (createView)
                {
                    pictureControl.createView(layout, flag, owner_, null);
                }
                break;
            case 12:
                ChartFormField chartFormField = (ChartFormField)ctrl;
                chartFormField.chartType = CUtil.StringToInt(tableScan.readString(CHART_TYPE));
                chartFormField.setEnabled(CUtil.StringToInt(tableScan.readString(ENABLED)) == 1);
                chartFormField.setName(tableScan.readString(BACK_COLOR_4));
                chartFormField.setStyle(tableScan.readString(STYLE));
                chartFormField.queryMode = CUtil.StringToInt(tableScan.readString(ACCESS_MODE));
                chartFormField.fullQuery = tableScan.readString(ACCESS_SOURCE);
                chartFormField.dirty = true;
                // Read-only only when flagV is set and queryMode is 1.
                if (CDadosCarregados.flagV && (chartFormField.queryMode == 1))
                {
                    chartFormField.editable = false;
                }
                else
                {
                    chartFormField.editable = true;
                }
                chartFormField.lookupTable = tableScan.readString(KEY_TABLE);
                if (!(chartFormField.lookupField = tableScan.readString(KEY_FIELD)).equals(""))
                {
                    if (chartFormField.lookupField.equals(CDadosCarregados.projectName))
                    {
                        chartFormField.lookupField = "";
                    }
                    else
                    {
                        chartFormField.lookupField += ".";
                    }
                }
                else
                {
                    chartFormField.lookupField = owner_.currentText;
                }

                chartFormField.sourceTable = tableScan.readString(CANDIDATE_TABLE_REF);
                chartFormField.valueColumn = tableScan.readString(CANDIDATE_KEY_COLUMN);
                chartFormField.labelColumn = tableScan.readString(LABEL_COLUMN);
                chartFormField.keyColumns = tableScan.readString(ICON_FILE);
                // For chart types other than 6 and 7, empty value, label and key columns become
                // the SQL empty-string literal. Types 6 and 7 keep them empty.
                if ((chartFormField.chartType != 6) && (chartFormField.chartType != 7))
                {
                    if (chartFormField.valueColumn.equals("")) chartFormField.valueColumn = "\'\'";
                    if (chartFormField.labelColumn.equals("")) chartFormField.labelColumn = "\'\'";
                    if (chartFormField.keyColumns.equals("")) chartFormField.keyColumns = "\'\'";
                }

                chartFormField.legendFields = tableScan.readString(CANDIDATE_FIELD_NAME);
                chartFormField.serverVersion = tableScan.readString(TABLE_VERSION);
                chartFormField.whereClause = tableScan.readString(WHERE_EX);
                chartFormField.orderClause = tableScan.readString(ORDER_BY_EX);
                chartFormField.setFontSize(CUtil.StringToInt(tableScan.readString(ROW_COUNT)));
                chartFormField.setVisible(CUtil.StringToInt(tableScan.readString(VISIBLE)) != 0);
                chartFormField.valueColorText = tableScan.readString(BACK_COLOR);
                chartFormField.domainLabelText = tableScan.readString(INPUT_MASK);
                chartFormField.rangeLabelText = tableScan.readString(DEFAULT_VALUE);
                chartFormField.rangeMaxText = tableScan.readString(RANGE_MAX_TEXT);
                chartFormField.rangeMinText = tableScan.readString(RANGE_MIN_TEXT);
                chartFormField.rangeStep = CUtil.StringToDouble(tableScan.readString(RANGE_STEP));
                chartFormField.gridMode = CUtil.StringToInt(tableScan.readString(STACKING_MODE));

                if (createView)
                {
                    chartFormField.createView(layout, flag, owner_, null);
                }
                break;
            case 13:
                GridTableControl gridControl = (GridTableControl) ctrl;
                // Index 0 holds the unscaled view type, cell size and column count. A count of 0
                // or less becomes 1.
                gridControl.viewTypes[0] = CUtil.StringToInt(tableScan.readString(INITIAL_VIEW));
                gridControl.cellSizes[0].first = CUtil.StringToInt(tableScan.readString(SLIDE_WIDTH));
                gridControl.cellSizes[0].second = CUtil.StringToInt(tableScan.readString(SLIDE_HEIGHT));
                gridControl.columnCounts[0] = CUtil.StringToInt(tableScan.readString(FRAME_COUNT));

                if (gridControl.columnCounts[0] <= 0)
                {
                    gridControl.columnCounts[0] = 1;
                }

                // Index 1 depends on the zoom level: level 2 copies the type, scales the cell size
                // and reuses the count, level 3 reads the zoom columns, and other levels leave
                // index 1 as it was. In every case the count is then raised to at least 1.
                switch (CDadosCarregados.zoomLevel)
                {
                    case 2:
                        gridControl.viewTypes[1] = CUtil.StringToInt(tableScan.readString(INITIAL_VIEW));
                        gridControl.cellSizes[1].first = owner_.scaleWidth(CUtil.StringToInt(tableScan.readString(SLIDE_WIDTH)));
                        gridControl.cellSizes[1].second = owner_.scaleHeight(CUtil.StringToInt(tableScan.readString(SLIDE_HEIGHT)));
                        gridControl.columnCounts[1] = gridControl.columnCounts[0];
                        break;
                    case 3:
                        gridControl.viewTypes[1] = CUtil.StringToInt(tableScan.readString(ZOOM_MODE));
                        gridControl.cellSizes[1].first = CUtil.StringToInt(tableScan.readString(ZOOM_WIDTH));
                        gridControl.cellSizes[1].second = CUtil.StringToInt(tableScan.readString(ZOOM_HEIGHT));
                        gridControl.columnCounts[1] = CUtil.StringToInt(tableScan.readString(ZOOM_FRAME_COUNT));
                        break;
                }
                if (gridControl.columnCounts[1] <= 0)
                {
                    gridControl.columnCounts[1] = 1;
                }
                gridControl.setEnabled(CUtil.StringToInt(tableScan.readString(ENABLED)) == 1);

                gridControl.editable = true;
                gridControl.dbVersion = tableScan.readString(DB_VERSION);
                gridControl.whereClause = tableScan.readString(WHERE_EX);
                gridControl.orderClause = tableScan.readString(ORDER_BY_EX);
                gridControl.queryMode = CUtil.StringToInt(tableScan.readString(ACCESS_MODE));
                gridControl.sourceSql = tableScan.readString(ACCESS_SOURCE);
                gridControl.tableAlias = tableScan.readString(KEY_TABLE);
                if (!(gridControl.tableName2 = tableScan.readString(KEY_FIELD)).equals(""))
                {
                    if (gridControl.tableName2.equals(CDadosCarregados.projectName))
                    {
                        gridControl.tableName2 = "";
                    }
                    else
                    {
                        gridControl.tableName2 = gridControl.tableName2 + ".";
                    }
                }
                else
                {
                    gridControl.tableName2 = owner_.currentText;
                }
                // The BACK_COLOR_4 text is stored in backColor and also passed to setName in one
                // expression.
                gridControl.setName(gridControl.backColor = tableScan.readString(BACK_COLOR_4));
                gridControl.setVisible(CUtil.StringToInt(tableScan.readString(VISIBLE)) != 0);

                // This reuses s_back_color declared in case 9. Switch cases share one block scope,
                // and this assignment gives the variable a value before it is used.
                s_back_color = tableScan.readString(EVEN_FORE_COLOR);
                // The literal "-2" selects a fixed color text. Any other value is parsed as read.
                if (s_back_color.equals("-2"))
                {
                    gridControl.focusColor = CUtil.parseColorText("041164204");
                }
                else
                {
                    gridControl.focusColor = CUtil.parseColorText(s_back_color);
                }
                gridControl.displayMode = CUtil.StringToInt(tableScan.readString(ROW_ACTION_COUNT));
                // The columns are loaded before createView so that the view is built with them.
                gridControl.loadColumns();

                if (createView)
                {
                    gridControl.createView(layout, flag, owner_, null);
                }

                break;
            case 14:
                HtmlViewer htmlViewer = (HtmlViewer)ctrl;
                htmlViewer.setEnabled(CUtil.StringToInt(tableScan.readString(ENABLED)) == 1);
                htmlViewer.dirty = true;
                htmlViewer.setVisible(!tableScan.readString(VISIBLE).equals("0"));
                htmlViewer.typeName = tableScan.readString(TYPE_NAME);
                htmlViewer.labelText = tableScan.readString(LABEL_TEXT);
                htmlViewer.formula = tableScan.readString(FORMULA);

                owner_.readColumnType(htmlViewer.typeName, htmlViewer.formula, fld_index, str_holder);
                htmlViewer.fieldIndex = fld_index.value;
                htmlViewer.tableName = str_holder.value;
                htmlViewer.sqlText = tableScan.readString(SQL_QUERY);
                htmlViewer.dataSource = tableScan.readString(QUERY_SOURCE);
                htmlViewer.setName(tableScan.readString(BACK_COLOR_4));
                htmlViewer.link = tableScan.readString(TABLE_NAME);
                htmlViewer.columnIndex = -1;
                htmlViewer.rowIndex = -1;

                // The caption is read from column 18, the same column the edit branch reads as
                // DEFAULT_VALUE.
                htmlViewer.setCaption(tableScan.readString(CAPTION));

                htmlViewer.setStyle(tableScan.readString(STYLE));

                if (createView)
                {
                    htmlViewer.createView(layout, flag, owner_, null);
                }
                // The real cell indices are stored only after the optional view creation, as in
                // the other data-bound branches.
                htmlViewer.columnIndex = CUtil.StringToInt(tableScan.readString(COL_INDEX));
                htmlViewer.rowIndex = CUtil.StringToInt(tableScan.readString(ROW_INDEX));
                break;
        }
    }

    /**
     * Runs on the thread started by startCycle. Each pass posts setValue with commands[0] or
     * commands[1] to the UI handler, sleeps for interval, and counts the pass. When the loop ends,
     * it posts foreColor as it was when the loop started.
     */
    private void runCommandLoop()
    {
        running = true;
        int int_0 = 0;
        // foreColor is captured once here, so a change made to it during the cycle is not what
        // gets restored.
        String s_back_color = foreColor;
        restartRequested = false;
        final IntHolder int_holder = new IntHolder(0);

        while (!stopped)
        {
            // The UiAction reads int_holder.value when it runs on the UI thread, not when it is
            // posted.
            CUtil.runOnUiThread(false, form.uiHandler, new UiAction()
            {
                @Override
                public void run()
                {
                    setValue(commands[int_holder.value]);
                }
            });

            int_0++;
            CUtil.sleepMillis(interval);
            // A restart from startCycle sets the count back to 0, so the limit is counted from the
            // restart.
            if (restartRequested)
            {
                restartRequested = false;
                int_0 = 0;
            }
            // With maxCount 3, the passes show commands[0], commands[1], commands[0], and the
            // count reaches 3 and ends the loop. A maxCount of -1 never ends it, leaving stopped
            // as the only exit.
            if ((maxCount > 0) && (int_0 >= maxCount))
            {
                break;
            }
            // The index alternates between 0 and 1, matching the two entries of commands.
            int_holder.value++;
            if (int_holder.value > 1)
            {
                int_holder.value = 0;
            }
        }
        CUtil.runOnUiThread(false, form.uiHandler, new UiAction()
        {
            @Override
            public void run()
            {
                setValue(s_back_color);
            }
        });
        // Cleared only after the restore is posted. Until then, startCycle sees a running loop and
        // requests a restart instead of starting a thread.
        running = false;
    }

    /**
     * Stores the flag, then applies it to the view only when index equals form.currentIndex or is
     * 0. Otherwise applyEnabled(false) runs even when b is true.
     */
    public final void setEnabled(boolean b) {
        enabled = b;

        if (enabled && ((index == form.currentIndex) || (index == 0)))
        {
            applyEnabled(true);
        }
        else
        {
            applyEnabled(false);
        }
    }

    /**
     * Writes two insets into start and end from the bound descriptor. It returns early without
     * writing anything unless the source is CUSTOM and binding is not null. Width goes through
     * convertUnits with 1, height with 2, and each result is capped at half of that side.
     */
    public final void calcRange(IntHolder start, IntHolder end)
    {
        if (source != ValueSource.CUSTOM) return;

        if (binding == null) return;

        int axis = form.axisIndex;

        // Mode 4 spaces the insets from the shorter side. The longer side's excess, halved, is
        // added to one inset, and the descriptor's unit is pulled in by the factor of 1 minus 1
        // over the square root of 2.
        if (binding.mode == 4)
        {
            int arc_width = form.convertUnits(
                    views[axis].getWidth(), 1);
            int arc_height = form.convertUnits(
                    views[axis].getHeight(), 2);

            // Wider than tall. With width 200, height 100 and a unit of 10 pixels, y is 50 and the
            // half height is 50, so d_diff is 40. The inset is (int)(40 - 28.28) = 11, plus 10
            // gives 21. start becomes 71 and end becomes 21, and the +1 step below makes them 72
            // and 22.
            if (arc_width > arc_height)
            {
                int y = (form.convertUnits(views[axis].getWidth(),
                        1) - form.convertUnits(
                        views[axis].getHeight(), 2)) / 2;

                // The half is taken by integer division before being widened to double, so an odd
                // height loses its remainder.
                double d_arc_height = form.convertUnits(
                        views[axis].getHeight(), 2) / 2;

                double d_diff = d_arc_height - form.toPixels(binding.unit);
                int w_init_x = 0;
                // When the unit covers half the side or more, d_diff is 0 or less, and the inset
                // skips both the curve term and the unit itself.
                if (d_diff > 0)
                {
                    w_init_x = (int) (d_diff - Math.sqrt(Math
                            .pow(d_diff, 2) / 2));
                    w_init_x += form.toPixels(binding.unit);
                }

                start.value = y + w_init_x;
                end.value = w_init_x;
            }
            else
            {
                // Taller than wide, or square. The axes swap: the vertical excess goes to end, and
                // the curve inset is based on half the width.
                int y = (form.convertUnits(views[axis].getHeight(),
                        2) - form.convertUnits(
                        views[axis].getWidth(), 1)) / 2;

                double d_arc_width = form.convertUnits(
                        views[axis].getWidth(), 1) / 2;
                double d_diff = d_arc_width - form.toPixels(binding.unit);
                int w_init_y = 0;
                if (d_diff > 0)
                {
                    w_init_y = (int) (d_diff - Math.sqrt(Math.pow(
                            d_diff, 2) / (double) 2));
                    w_init_y += form.toPixels(binding.unit);
                }

                start.value = w_init_y;
                end.value = w_init_y + y;
            }
            // Both insets move out by one after the mode 4 computation.
            start.value += 1;
            end.value += 1;

            // Caps apply only to positive values. For example, start 72 against width 100 gives
            // 144 > 100, so start becomes 50. A value of 0 or less is never capped.
            if ((start.value > 0) && (start.value * 2 > form.convertUnits(views[axis].getWidth(), 1)))
            {
                start.value = form.convertUnits(
                        views[axis].getWidth(), 1) / 2;
            }
            if ((end.value > 0) && (end.value * 2 > form.convertUnits(views[axis].getHeight(), 2)))
            {
                end.value = form.convertUnits(
                        views[axis].getHeight(), 2) / 2;
            }
        }
        else
        {
            // Other modes use the unit for both insets. When binding.flag is set, start takes the
            // larger of that and the descriptor's value for the current axis.
            start.value = form.toPixels(binding.unit);
            if (binding.flag)
            {
                start.value = Math.max(start.value,
                        form.toPixels(binding.values[axis]));
            }
            end.value = form.toPixels(binding.unit);

            // The same half-side caps as mode 4. For example, a unit of 30 against width 50 gives
            // 60 > 50, so start becomes 25.
            if ((start.value > 0) && (start.value * 2 > form.convertUnits(
                    views[axis].getWidth(), 1)))
            {
                start.value = form.convertUnits(
                        views[axis].getWidth(), 1) / 2;
            }
            if ((end.value > 0) && (end.value * 2 > form.convertUnits(
                    views[axis].getHeight(), 2)))
            {
                end.value = form.convertUnits(
                        views[axis].getHeight(), 2) / 2;
            }
        }
    }

    public abstract void setCaption(String text);

    public abstract void setSelectedIndex(final int index);

    public abstract void setColumnCount(final int index);

    public abstract void setRowCount(final int index);

    public abstract void refresh();

    public abstract void applyEnabled(boolean value);

    /**
     * configure passes the INITIAL_TEXT column to setText2 and the COMP_VAL column to setValue.
     * runCommandLoop also calls setValue on the UI thread, with the cycle values and the final
     * restore.
     */
    public abstract void setText2(String text2);
    public abstract void setValue(String value);
    public abstract void setSource(ValueSource src);
    public abstract void setStyle(String value);
    public abstract void setVisible(boolean visible);
    public abstract void setPosition(int pos);
    public abstract void setSize(int start);
    public abstract void setName(String name);

    /**
     * getQuotedValue reads getText2, and applyState reads getCount.
     */
    public abstract String getValue();
    public abstract int getMaxValue();
    public abstract int getCount();
    public abstract int getWidth();
    public abstract int getHeight();
    public abstract int getPosition();
    public abstract String getText2();

    /**
     * Color text that runCommandLoop restores through setValue once a cycle ends.
     */
    public String foreColor = "255255255";

    public String backColor = "000000000";

    /**
     * The two values a cycle alternates between. startCycle fills both before any loop reads them.
     */
    public String[] commands = new String[2];

    /**
     * When b_dirty is true, dirty is cleared. Type 1 then makes the control non-editable and sets
     * bold and readOnly when their arguments equal 1. Type 3 does the same only while getCount()
     * is 0 or less. Any other type changes only dirty.
     */
    public final void applyState(boolean b_dirty, int type, int bold, int readOnly)
{
    if (b_dirty) dirty = false;
    if (type == 1)
    {
        editable = false;

        this.bold = (bold == 1);
        this.readOnly = (readOnly == 1);
    }
    else if (type == 3)
    {
        // When the control already holds entries, type 3 returns without touching editable, bold
        // or readOnly.
        if (getCount() > 0) return;

        editable = false;

        this.bold = (bold == 1);
        this.readOnly = (readOnly == 1);
    }
}

/**
 * Escapes and optionally quotes the text for use in SQL. For kind other than 2 with quotes, O'Neil
 * gives 'O''Neil'. Kind 2 is never quoted, and an empty text becomes 0.
 */
public final String getQuotedValue(boolean b_quotes)
{
    // Doubles each single quote, so one quote in the text becomes two in the result.
    String s_result = getText2().replace("'", "\'\'");

    if (kind != 2)
    {
        if (b_quotes)
            s_result = "\'" + s_result + "\'";
    }
    else
    {
        if (s_result.equals("")) s_result = "0";
    }
    return s_result;
}

public boolean running = false;

/**
 * Read by getQuotedValue, where 2 selects the unquoted path that defaults empty text to zero. The
 * edit, combo, list, button and radio branches of configure overwrite it from the ONLY_LIST
 * column.
 */
public int kind = 1;
public boolean checked = false;

    public boolean bold = false;
    protected String format = "";

    protected String defaultText = "";

    public int viewId = -1;

    /**
     * Starting copies both values and the period into fields that the loop reads on every pass. A
     * cycle count of 0 or less means no limit. Passing false only sets stopped, so the loop ends
     * after its current sleep.
     */
    public final void startCycle(boolean b_start, String value1, String value2, int period_, int cycles)
{
    if (b_start)
    {
        commands[0] = value1;
        commands[1] = value2;

        interval = period_;

        maxCount = cycles;
        // maxCount becomes -1 because the loop tests maxCount > 0 before comparing its count, so
        // any non-positive value disables the limit.
        if (cycles <= 0)
        {
            maxCount = -1;
        }
        stopped = false;
        // When a loop is already running, it picks up the new fields and resets its count through
        // restartRequested. Only an idle control starts a new thread. stopped is cleared first so
        // that a pending stop does not end the reused loop.
        if (running)
        {
            restartRequested = true;
        }
        else
        {
            (new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    runCommandLoop();
                }
            })).start();
        }
    }
    else
    {
        stopped = true;
    }
}

public int level = 0;
public int flags;
public int fontSize;
/**
 * Starts true. Several configure branches set it to true again, and applyState clears it when
 * asked.
 */
public boolean dirty = true;

public boolean editable = true;

public boolean readOnly = false;

/**
 * Stores the label text, the two sizes and the font size, then calls refresh so that the subclass
 * redraws with them.
 */
public final void setDisplay(String s_name, int w, int h, int s)
{
    label = s_name;
    size[0] = w;
    size[1] = h;
    fontSize = s;
    refresh();
}


/**
 * Sets the caption and the bounds (left, top, width, height) of the control, as
 * the step that changes a control (updateControl) asks; each setter refreshes its part itself.
 */
public final void update(String text, int x, int y, int width, int height)
{
    // The bounds go to setters named otherwise: left to setColumnCount, top to setRowCount, width
    // to setSelectedIndex and height to setPosition. Each subclass implementation decides how it
    // uses them.
    setCaption(text);
    setColumnCount(x);
    setRowCount(y);
    setSelectedIndex(width);
    setPosition(height);
}

}
