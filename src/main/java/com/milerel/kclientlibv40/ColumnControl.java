/*
 * Runs a scrollable, multi-column list control on a form. It reads its column definitions and key
 * actions from project tables in the main database, and builds a row list, optionally under a row
 * of header buttons, inside a horizontal scroll view. reloadData prepares a connection through
 * prepareQuery, builds and runs the SQL, sizes the buffers with rebuildRowBuffers and fills the
 * column-major cellValues through fillRows, either inline or on a worker thread. Loading, editing
 * and lookups share cellValues, rowCount and the loading, cancelLoad and busy flags, so readers
 * wait on loading before trusting the row count. buildColumns must run before any data method,
 * because it allocates every per-column array.
 */
package com.milerel.kclientlibv40;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.view.Gravity;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.concurrent.atomic.AtomicInteger;

public class ColumnControl extends FormControl
{
  /**
   * Link-mode codes. Only MODE_TWO is read, where selectRow compares it with linkMode.
   */
  static int MODE_ONE = 1;
  static int MODE_TWO = 2;
  static int MODE_TWO_ALT = 2;
  static int MODE_THREE = 3;
  
  /**
   * Data source mode. With 0 or 1, reloadData loads nothing. With 2 the query is assembled from
   * the column definitions, and any other value evaluates sourceSql. Mode 3 also maps each column
   * to a result column through columnSourceIndex.
   */
  int mode = 0;
  String sourceSchema = "";
  String sourceTable = "";
  String dbVersion = "";
  String filterExpr = "";
  String orderExpr = "";
  String sourceSql = "";
  
  /**
   * Cache guard for the prepared connection. prepareQuery rebuilds queryCursor whenever queryKey
   * no longer equals CDadosCarregados.placeholderText.
   */
  boolean queryValid = false;
  boolean layoutDone = false;
  String queryKey = "";
  DatabaseConnection queryCursor = null;
  
  int queryOffset = 0;
  String baseQuery = "";
  String whereClause = "";
  String fromClause = "";
  String selectColumns = "";
  String pagedQuery = "";
  String pageSizeText = CUtil.intToText(200);
  
  /**
   * loading is raised by the worker thread while fillRows runs. Setting cancelLoad makes fillRows
   * stop before the next row. busy lets only one reloadData run at a time; others spin until it
   * clears.
   */
  volatile boolean loading = false;
  volatile boolean cancelLoad = false;
  volatile boolean busy = false;
  
  boolean hasLinkedData = false;
  int linkMode = 0;
  boolean transparentBackground = false;
  /**
   * rowCount counts rows written to the buffers and changes on the calling thread. uiRowCount
   * changes only inside actions posted to the UI handler, by the same deltas, so it lags rowCount
   * until those actions run.
   */
  AtomicInteger rowCount = new AtomicInteger(0);
  AtomicInteger uiRowCount = new AtomicInteger(0);
  
  /**
   * Allocated length of every per-column row array. growRowBuffers and rebuildRowBuffers set it,
   * and buildColumns and reloadData reset it to zero.
   */
  volatile int rowCapacity = 0;
  /**
   * -1 means no row is selected. selectRow compares previousRow with lastClickRow to detect a
   * repeated click in link mode two.
   */
  int selectedRow = -1;
  int previousRow = -1;
  int lastClickRow = -1;
  
  /**
   * When a column has an aggregate code above 1, fillRows appends a blank row at summaryRow and a
   * totals row at totalsRow. Both stay -1 otherwise. formatCell returns the blank row's text
   * unchanged.
   */
  boolean hasAggregates = false;
  int summaryRow = -1;
  int totalsRow = -1;
  
  /**
   * Per-cell background colors indexed [column][row], with flags telling whether a color was set.
   * The outer arrays exist only when hasLinkedData is true. Each column's row array stays null
   * until setCellColor allocates it.
   */
  int[][] cellColors = null;
  boolean[][] cellColorSet = null;
  
  int[][] cellTextColors = null;
  boolean[][] cellTextColorSet = null;
  
  /**
   * Header row height in pixels. buildColumns recomputes it from the header font, and
   * measureColumn derives its text padding from it.
   */
  int rowHeight = 40;
  
  /**
   * Event switches written by setText2. Each gates one scripted event id: X1 tap, X2 focus gained,
   * X3 focus lost, X6 selection change, X7 double tap, X15 key, X16 header click and X18 long
   * press.
   */
  boolean clickEnabled = true;
  boolean focusEnterEnabled = true;
  boolean focusLeaveEnabled = true;
  boolean selectionChangeEnabled = true;
  boolean doubleTapEnabled = true;
  boolean keyEventEnabled = true;
  boolean clickEventEnabled = true;
  boolean longPressEnabled = true;
  
  RowListView listView = null;
  
  /**
   * configureRows stores the converted row height in both fields. refresh copies configuredWidth
   * into baseWidth when configuredWidth is zero or negative.
   */
  int baseWidth = 0;
  int configuredWidth = 0;
  
  /**
   * Divider modes 0 and 3 hide the row divider. Any other mode draws a one-pixel divider in
   * dividerColor.
   */
  int dividerMode = 0;
  int dividerColor = 0;
  
  /**
   * True when the summed column width is within 1% of the control's pixel width; updateWidthFit
   * computes it.
   */
  boolean widthFits = false;
  AbsoluteLayout contentLayout = null;
  
  public BorderedLayout containerLayout = null;
  public LockableScrollView horizontalScroll = null;
  
  int backgroundColor;
  int highlightColor;
  int lightColor;
  /**
   * -1 means the key actions have not been read yet. loadActions replaces it with the number of
   * action rows found, so the read happens at most once after a successful query.
   */
  int actionCount;
  
  /**
   * Parallel arrays indexed by action row: the script state, the action type and the key or event
   * number that triggers it.
   */
  ScannerState[] actions;
  int[] actionTypes;
  int[] eventNumbers;
  
  /**
   * Linked variable ids per column, or -1 for none. Ids 0 to 999 in fieldIdsA are written with no
   * form. Ids 0 to 99 in fieldIdsB are written for this form.
   */
  int[] fieldIdsA;
  int[] fieldIdsB;
  
  /**
   * Sum of visible column widths in pixels; it sets the width of the list and the header strip.
   */
  int totalWidth;
  
  int[] columnAlign;
  /**
   * columnWidths holds pixels. columnWidthSource holds the designer width in form units, or -1
   * once measureColumn has sized the column, which stops updateColumnWidths from recalculating it.
   */
  int[] columnWidths;
  int[] columnWidthSource;
  
  /**
   * columnVisible is kept at 0 or 1, so multiplying a width by it gives zero for hidden columns.
   */
  int[] columnVisible;
  int[] formatKinds;
  
  String[] thousandsSeparator;
  String[] decimalSeparator;
  
  boolean[] useDecimalFlags;
  String[] columnSuffixes;
  
  String[] columnTitles;
  Button[] headerButtons;
  
  int[] columnTypes;
  int[] columnDecimals;
  
  int[] columnLinkIds;
  String[] columnFormatA;
  
  String[] columnFormatB;
  String[] columnWidthExpr;
  
  String[] columnThousandsExpr;
  String[] columnDecimalExpr;
  
  /**
   * Aggregate code per column as fillRows applies it: 5 minimum, 6 maximum, 3 average, 4 row
   * count, 7 fixed text from columnCustomTotals, and any other value above 1 a sum.
   */
  String[] columnTotalExpr;
  int[] columnAggregates;
  
  String[] columnCustomTotals;
  double[] columnTotals;
  
  boolean[] columnEditable;
  int defaultRowColor;
  
  int alternateRowColor;
  Typeface typeface;
  
  int textStyle;
  Typeface headerTypeface;
  
  int textSize;
  int headerTextStyle;
  
  String textColorName;
  boolean hasHeaderRow;
  
  int headerStyleCode;
  int columnCount;
  
  String headerBackground;
  /**
   * Zero-based result column used for each control column; filled only in mode 3.
   */
  int[] columnSourceIndex;
  
  /**
   * Display order of columns. buildColumns sets it to the identity, and the width and header code
   * walks columns through it.
   */
  int[] columnOrder;
  /**
   * Raw cell strings indexed [column][row]. Formatting happens only when cells are shown, read or
   * measured.
   */
  String[][] cellValues;
  
  /**
   * Sets defaults: two axis bounds entries, a blue highlight color, a white light color and
   * actionCount -1, so key actions load on first use.
   */
  public ColumnControl()
  {
    level = 9;
    index = 0;
    views = new ViewBounds[2];
    views[0] = new ViewBounds();
    views[1] = new ViewBounds();
    name = "";
    foreColor = "000000000";
    backgroundColor = 0;
    highlightColor = Color.rgb(0, 0, 255);
    lightColor = Color.rgb(255, 255, 255);
    actionCount = -1;
  }
  
  @Override
  public void setCaption(String text)
  {
    defaultText = text;
  }
  
  /**
   * Sets the control width. On axis 1 at zoom level 2 the value is scaled first. It is then stored
   * in the axis bounds and applied, in pixels, to both the container and the scroll view once they
   * exist.
   */
  @Override
  public void setSelectedIndex(int width)
  {
    if ((form.axisIndex == 1) && (CDadosCarregados.zoomLevel == 2)) {
      width = form.scaleWidth(width);
    }
    views[form.axisIndex].setWidth(width);
    if (containerLayout != null)
    {
      AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams)containerLayout.getLayoutParams();
      params.width = form.convertUnits(width, 1);
      containerLayout.setLayoutParams(params);
      AbsoluteLayout.LayoutParams scrollParams = (AbsoluteLayout.LayoutParams)horizontalScroll.getLayoutParams();
      scrollParams.width = form.convertUnits(width, 1);
      horizontalScroll.setLayoutParams(scrollParams);
    }
  }
  
  /**
   * Sets the horizontal position on the current axis with the same zoom scaling, and moves the
   * container when it exists.
   */
  @Override
  public void setColumnCount(int x)
  {
    if ((form.axisIndex == 1) && (CDadosCarregados.zoomLevel == 2)) {
      x = form.scaleWidth(x);
    }
    views[form.axisIndex].setX(x);
    if (containerLayout != null)
    {
      AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams)containerLayout.getLayoutParams();
      params.x = form.convertUnits(x, 1);
      containerLayout.setLayoutParams(params);
    }
  }
  
  /**
   * Sets the vertical position on the current axis, scaling by height at zoom level 2, and moves
   * the container when it exists.
   */
  @Override
  public void setRowCount(int y)
  {
    if ((form.axisIndex == 1) && (CDadosCarregados.zoomLevel == 2)) {
      y = form.scaleHeight(y);
    }
    views[form.axisIndex].setY(y);
    if (containerLayout != null)
    {
      AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams)containerLayout.getLayoutParams();
      params.y = form.convertUnits(y, 2);
      containerLayout.setLayoutParams(params);
    }
  }
  
  /**
   * Recomputes the row text style from fontSize. Codes 1, 4, 5 and 6 set the value 1 and codes 3,
   * 4, 6 and 7 add 2, so code 4 gives 3, which Android reads as bold italic. It then asks the
   * adapter on the UI thread to redraw.
   */
  @Override
  public void refresh()
  {
    textStyle = 0;
    int style = fontSize;
    if ((style == 1) || (style == 4) || (style == 5) || (style == 6)) {
      textStyle = 1;
    }
    if ((style == 3) || (style == 4) || (style == 6) || (style == 7)) {
      textStyle |= 0x2;
    }
    typeface = CUtil.createTypeface(label, style);
    int height = configuredWidth;
    if (height <= 0) {
      baseWidth = height;
    }
    if (listView != null) {
      CUtil.runOnUiThread(false, form.uiHandler, new UiAction()
      {
        @Override
        public void run()
        {
          BaseAdapter adapter = (GridAdapter)listView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      });
    }
  }
  
  /**
   * Shows the container or makes it invisible (4 keeps its space), then lets the container
   * recompute its focus chain.
   */
  @Override
  public void applyEnabled(boolean shown)
  {
    if (containerLayout != null)
    {
      containerLayout.setVisibility(shown ? 0 : 4);
      container.assignNextFocus();
    }
  }
  
  /**
   * Turns a stored cell string into display text for its column. The blank aggregate row is
   * returned as is, and so is the totals row for columns with no aggregate (code 1 or less) or
   * fixed text (code 7); other totals are formatted like data cells. Any non-empty column suffix
   * is appended last.
   */
  String formatCell(int row, int col, String value)
  {
    if (row == summaryRow) {
      return value;
    }
    // Totals row: only custom text totals and plain columns go through the column format
    if ((row == totalsRow) && ((columnAggregates[col] <= 1) || (columnAggregates[col] == 7))) {
      return value;
    }
    if (columnTypes[col] == 1)
    {
      // For type 1 columns, a non-negative columnLinkIds value cuts the text to that many
      // characters from the left.
      if (columnLinkIds[col] >= 0) {
        value = CUtil.leftText(value, columnLinkIds[col]);
      }
    }
    else if (columnTypes[col] == 2)
    {
      // A decimals value of -1 means no rounding. Otherwise the number is reformatted with that
      // many decimals before signs and separators are applied.
      if (columnDecimals[col] >= 0) {
        value = CUtil.formatDouble(CUtil.StringToDouble(value), 12, columnDecimals[col], useDecimalFlags[col]);
      }
      double valueDouble = CUtil.StringToDouble(value);
      
      // Format kind 2 prefixes positive numbers with "+". Kind 3 drops the first character of
      // negative numbers, removing the minus sign.
      if (formatKinds[col] == 2)
      {
        if (valueDouble > 0.0D) {
          value = "+" + value;
        }
      }
      else if (formatKinds[col] == 3) {
        if (valueDouble < 0.0D) {
          value = CUtil.rightFrom(value, 1);
        }
      }
      // With a thousands separator, sign and fraction are split off and the integer part is
      // grouped in threes from the right. For example, "-1234567.5" with "," and "." gives
      // "-1,234,567.5".
      if (!thousandsSeparator[col].equals(""))
      {
        String sign;
        if ((value.startsWith("-")) || (value.startsWith("+")))
        {
          sign = CUtil.leftText(value, 1);
          value = CUtil.rightFrom(value, 1);
        }
        else
        {
          sign = "";
        }
        String fraction;
        if (value.indexOf('.') >= 0)
        {
          String integerPart = CUtil.splitCharField(value, 0, '.');
          fraction = CUtil.splitCharField(value, 1, '.');
          value = integerPart;
        }
        else
        {
          fraction = "";
        }
        String groupedValue = "";
        // Each pass takes the last three characters and shortens the remainder by three, so
        // "1234567" yields "567", then "234,567", then "1,234,567".
        for (; !value.equals(""); value = CUtil.leftText(value, value.length() - 3)) {
          if (groupedValue.equals("")) {
            groupedValue = CUtil.rightText(value, 3);
          } else {
            groupedValue = CUtil.rightText(value, 3) + thousandsSeparator[col] + groupedValue;
          }
        }
        if (fraction.equals("")) {
          value = sign + groupedValue;
        } else {
          value = sign + groupedValue + decimalSeparator[col] + fraction;
        }
      }
      else
      {
        // Without a thousands separator, only the decimal point is replaced, so "12.5" with ","
        // becomes "12,5".
        value = value.replace(".", decimalSeparator[col]);
      }
    }
    else if (columnTypes[col] == 3)
    {
      // Date, time and type 8 columns pass through two helpers: the one keyed by columnFormatB
      // runs first, then the one keyed by columnFormatA, each only when its pattern is non-empty.
      if (!columnFormatB[col].equals("")) {
        value = CUtil.formatDateWithPattern(value, columnFormatB[col]);
      }
      if (!columnFormatA[col].equals("")) {
        value = CUtil.formatDatePattern(value, columnFormatA[col]);
      }
    }
    else if (columnTypes[col] == 4)
    {
      if (!columnFormatB[col].equals("")) {
        value = CUtil.formatTimePattern(value, columnFormatB[col]);
      }
      if (!columnFormatA[col].equals("")) {
        value = CUtil.formatTimeWithPattern(value, columnFormatA[col]);
      }
    }
    else if (columnTypes[col] == 8)
    {
      if (!columnFormatB[col].equals("")) {
        value = CUtil.formatFullDateTime(value, columnFormatB[col]);
      }
      if (!columnFormatA[col].equals("")) {
        value = CUtil.formatTimestampPattern(value, columnFormatA[col]);
      }
    }
    if (!columnSuffixes[col].equals("")) {
      return value + columnSuffixes[col];
    }
    return value;
  }
  
  /**
   * Reads this control's key actions for the current form in ACTORD order, skipping event codes
   * starting with X, V or S. It fills the three parallel action arrays. On a query error it shows
   * a dialog and leaves actionCount at -1, so the read is retried next time. With no rows,
   * actionCount becomes 0 and the arrays stay unallocated.
   */
  void loadActions()
  {
    String sql = "Select ACTEVN, ACTACT, ACTPAR, ACTORD, ACTIDA From " + form.currentText + "MFACT Where ACTIDJ = " + form.formId + " And ACTIDC = " + CUtil.intToText(type) + " And ACTEVN Not Like 'X%' COLLATE NOCASE And ACTEVN Not Like 'V%' COLLATE NOCASE And ACTEVN Not Like 'S%' COLLATE NOCASE Order By ACTORD Asc";
    DbQuery cursor = new DbQuery(CDadosCarregados.mainDatabase);
    if (!cursor.execute(sql))
    {
      CUtil.showDialogOnUiThread("Error", "Error reading the actions of the page!", form, form.uiHandler);
      cursor.close();
      return;
    }
    int count = cursor.getRowCount();
    actionCount = count;
    if (count == 0)
    {
      cursor.close();
      return;
    }
    actions = new ScannerState[count];
    actionTypes = new int[count];
    eventNumbers = new int[count];
    cursor.moveFirst();
    int i = 0;
    while (!cursor.isEof())
    {
      actions[i] = new ScannerState();
      actions[i].label = cursor.readString(2);
      actions[i].offset = CUtil.StringToInt(cursor.readString(4));
      actions[i].vars = null;
      actionTypes[i] = CUtil.StringToInt(cursor.readString(1));
      eventNumbers[i] = CUtil.StringToInt(cursor.readString(0));
      cursor.moveNext();
      i++;
    }
    cursor.close();
  }
  
  /**
   * Converts the control width to pixels and checks whether the columns fit with 1% slack. For
   * example, a 500-pixel control fits up to 505 pixels of columns.
   */
  void updateWidthFit()
  {
    double zoomFactor = form.convertUnits(views[form.axisIndex].getWidth(), 1);
    widthFits = totalWidth <= (int)(zoomFactor * 1.01D);
  }
  
  /**
   * Writes an empty string into every linked variable, in both id ranges, for when no row is
   * selected. Listener updates are requested only for columns that are not type 2.
   */
  void clearLinkedFields()
  {
    int colIndex = 0;
    
    while (colIndex < columnCount)
    {
      if ((fieldIdsA[colIndex] >= 0) && (fieldIdsA[colIndex] < 1000)) {
        CDadosCarregados.setVariable(null, null, fieldIdsA[colIndex], "", true, columnTypes[colIndex] != 2, form.currentText);
      }
      if ((fieldIdsB[colIndex] >= 0) && (fieldIdsB[colIndex] < 100)) {
        CDadosCarregados.setVariable(form, null, fieldIdsB[colIndex], "", true, columnTypes[colIndex] != 2, form.currentText);
      }
      colIndex++;
    }
  }
  
  /**
   * Copies one row's cells into each column's linked variables. A negative row or a null cell
   * writes an empty string. Date, time and type 8 values are converted with the columnFormatB
   * helper first, the same helper getCellText uses, so variables receive the same text as a cell
   * read.
   */
  void pushLinkedFields(int rowIndex)
  {
    int colIndex = 0;
    
    while (colIndex < columnCount)
    {
      boolean hasField = false;
      
      if ((fieldIdsA[colIndex] >= 0) && (fieldIdsA[colIndex] < 1000)) {
        hasField = true;
      }
      if ((fieldIdsB[colIndex] >= 0) && (fieldIdsB[colIndex] < 100)) {
        hasField = true;
      }
      if (hasField)
      {
        String cellText;
        if ((rowIndex < 0) || ((cellText = cellValues[colIndex][rowIndex]) == null)) {
          cellText = "";
        }
        if (columnTypes[colIndex] == 3)
        {
          if (!columnFormatB[colIndex].equals("")) {
            cellText = CUtil.formatDatePattern(cellText, columnFormatB[colIndex]);
          }
        }
        else if (columnTypes[colIndex] == 4)
        {
          if (!columnFormatB[colIndex].equals("")) {
            cellText = CUtil.formatTimeWithPattern(cellText, columnFormatB[colIndex]);
          }
        }
        else if ((columnTypes[colIndex] == 8) && (!columnFormatB[colIndex].equals(""))) {
          cellText = CUtil.formatTimestampPattern(cellText, columnFormatB[colIndex]);
        }
        
        boolean updateListeners = columnTypes[colIndex] != 2;
        if ((fieldIdsA[colIndex] >= 0) && (fieldIdsA[colIndex] < 1000)) {
          CDadosCarregados.setVariable(null, null, fieldIdsA[colIndex], cellText, true, updateListeners, form.currentText);
        }
        if ((fieldIdsB[colIndex] >= 0) && (fieldIdsB[colIndex] < 100)) {
          CDadosCarregados.setVariable(form, null, fieldIdsB[colIndex], cellText, true, updateListeners, form.currentText);
        }
      }
      colIndex++;
    }
  }
  
  /**
   * Runs once per control (layoutDone). It reads the column definitions, allocates every
   * per-column array, converts widths to pixels, evaluates the numeric format expressions, then
   * builds the list view with its listeners and, when enabled, a header strip. It finally puts the
   * result into the horizontal scroll view. On a query error it shows a dialog and returns without
   * setting layoutDone.
   */
  void buildColumns()
  {
    if (layoutDone) {
      return;
    }
    String sql = "Select PTDLBL From " + form.currentText + "MFPTD Where PTDIDC = " + CUtil.intToText(type) + " And PTDPAR = 0";
    
    DbQuery countCursor = new DbQuery(CDadosCarregados.mainDatabase);
    
    if (!countCursor.execute(sql))
    {
      CUtil.showDialogOnUiThread("Error", "Error reading the columns from the ListView!", form, form.uiHandler);
      countCursor.close();
      return;
    }
    
    // The column count comes from a separate count query, so the arrays allocated next are sized
    // before the ordered definition query is walked.
    columnCount = countCursor.getRowCount();
    
    if (mode == 3)
    {
      columnSourceIndex = new int[columnCount];
    }
    cellValues = new String[columnCount][];
    if (hasLinkedData)
    {
      cellColors = new int[columnCount][];
      cellColorSet = new boolean[columnCount][];
      cellTextColors = new int[columnCount][];
      cellTextColorSet = new boolean[columnCount][];
    }
    columnOrder = new int[columnCount];
    
    for (int idx = 0; idx < columnCount; idx++)
    {
      cellValues[idx] = null;
      columnOrder[idx] = idx;
      if (hasLinkedData)
      {
        cellColors[idx] = null;
        cellColorSet[idx] = null;
        cellTextColors[idx] = null;
        cellTextColorSet[idx] = null;
      }
    }
    rowCapacity = 0;
    
    DbQuery cursor = new DbQuery(CDadosCarregados.mainDatabase);
    
    if (columnCount != 0)
    {
      fieldIdsA = new int[columnCount];
      fieldIdsB = new int[columnCount];
      
      columnAlign = new int[columnCount];
      columnWidths = new int[columnCount];
      columnWidthSource = new int[columnCount];
      columnTitles = new String[columnCount];
      headerButtons = new Button[columnCount];
      columnTypes = new int[columnCount];
      columnDecimals = new int[columnCount];
      columnLinkIds = new int[columnCount];
      columnFormatA = new String[columnCount];
      columnFormatB = new String[columnCount];
      columnAggregates = new int[columnCount];
      columnCustomTotals = new String[columnCount];
      columnTotals = new double[columnCount];
      columnEditable = new boolean[columnCount];
      columnVisible = new int[columnCount];
      formatKinds = new int[columnCount];
      thousandsSeparator = new String[columnCount];
      decimalSeparator = new String[columnCount];
      useDecimalFlags = new boolean[columnCount];
      columnSuffixes = new String[columnCount];
      columnWidthExpr = new String[columnCount];
      columnThousandsExpr = new String[columnCount];
      columnDecimalExpr = new String[columnCount];
      columnTotalExpr = new String[columnCount];
      
      // -1 marks columns with no linked variable, so the range checks elsewhere skip them.
      for (int i = 0; i < columnCount; i++)
      {
        fieldIdsA[i] = -1;
        fieldIdsB[i] = -1;
      }
    }
    
    sql = "Select PTDLBL, PTDWDT, PTDORD, PTDVAR, '1', PTDALI, PTDRND, PTDTXT, PTDCAL, PTDCAT, PTDLVR, PTDIND, PTDIPT, PTDMXL, PTDMSK, PTDMKV, PTDMLT, PTDVSB, PTDSGN, PTDTSP, PTDDSP, PTDRZS, PTDSFX From " + form.currentText + "MFPTD Where PTDIDC = " + CUtil.intToText(type) + " And PTDPAR = 0 Order By PTDORD Asc";
    
    if (!cursor.execute(sql))
    {
      CUtil.showDialogOnUiThread("Error", "Error reading the columns from the ListView!", form, form.uiHandler);
      cursor.close();
      return;
    }
    
    cursor.moveFirst();
    int i = 0;
    
    while (!cursor.isEof())
    {
      columnAlign[i] = CUtil.StringToInt(cursor.readString(5));
      columnWidthSource[i] = CUtil.StringToInt(cursor.readString(1));
      
      // Widths are scaled by the form's width factor only on a non-zero axis at zoom levels 1 and
      // 2. Otherwise the designer width is converted to pixels directly.
      if (form.axisIndex != 0)
      {
        if ((CDadosCarregados.zoomLevel == 1) || (CDadosCarregados.zoomLevel == 2))
        {
          columnWidths[i] = form.convertUnits(form.scaleWidth(columnWidthSource[i]), 1);
        }
        else {
          columnWidths[i] = form.convertUnits(columnWidthSource[i], 1);
        }
      } else {
        columnWidths[i] = form.convertUnits(columnWidthSource[i], 1);
      }
      columnTitles[i] = cursor.readString(7);
      
      fieldIdsA[i] = CUtil.StringToInt(cursor.readString(3));
      fieldIdsB[i] = CUtil.StringToInt(cursor.readString(10));
      
      columnTypes[i] = CUtil.StringToInt(cursor.readString(12));
      // Type 9 is folded into type 2, so it gets the same numeric formatting everywhere else.
      if (columnTypes[i] == 9) {
        columnTypes[i] = 2;
      }
      if (columnTypes[i] == 1)
      {
        columnDecimals[i] = 0;
        
        String linkText = cursor.readString(13);
        if (linkText.equals("")) {
          columnLinkIds[i] = -1;
        } else {
          columnLinkIds[i] = CUtil.StringToInt(linkText);
        }
        columnFormatA[i] = "";
        columnFormatB[i] = "";
      }
      else if (columnTypes[i] == 2)
      {
        // For type 2 the column stores expressions rather than values. The decimals, thousands,
        // decimal and suffix expressions are evaluated below and again on every reloadData.
        columnWidthExpr[i] = cursor.readString(6);
        columnLinkIds[i] = -1;
        columnFormatA[i] = "";
        columnFormatB[i] = "";
        
        formatKinds[i] = CUtil.StringToInt(cursor.readString(18));
        
        columnThousandsExpr[i] = cursor.readString(19);
        columnDecimalExpr[i] = cursor.readString(20);
        
        useDecimalFlags[i] = (CUtil.StringToInt(cursor.readString(21)) == 1);
      }
      else if (columnTypes[i] == 3)
      {
        columnDecimals[i] = 0;
        columnLinkIds[i] = -1;
        columnFormatA[i] = cursor.readString(14);
        columnFormatB[i] = cursor.readString(15);
      }
      else if (columnTypes[i] == 4)
      {
        columnDecimals[i] = 0;
        columnLinkIds[i] = -1;
        columnFormatA[i] = cursor.readString(14);
        columnFormatB[i] = cursor.readString(15);
      }
      else if (columnTypes[i] == 8)
      {
        columnDecimals[i] = 0;
        columnLinkIds[i] = -1;
        columnFormatA[i] = cursor.readString(14);
        columnFormatB[i] = cursor.readString(15);
      }
      else
      {
        columnDecimals[i] = 0;
        columnLinkIds[i] = -1;
        columnFormatA[i] = "";
        columnFormatB[i] = "";
      }
      columnAggregates[i] = CUtil.StringToInt(cursor.readString(8));
      columnCustomTotals[i] = cursor.readString(9);
      columnTotals[i] = 0.0D;
      
      columnEditable[i] = cursor.readString(16).equals("1");
      
      if (mode == 3) {
        columnSourceIndex[i] = (CUtil.StringToInt(cursor.readString(11)) - 1);
      }
      columnVisible[i] = CUtil.StringToInt(cursor.readString(17));
      columnTotalExpr[i] = cursor.readString(22);
      
      // An empty decimal separator falls back to ".". A thousands separator equal to the decimal
      // separator is dropped, so formatCell only swaps the decimal point.
      if (columnTypes[i] == 2)
      {
        if (columnWidthExpr[i].equals("")) {
          columnDecimals[i] = -1;
        } else {
          columnDecimals[i] = CUtil.StringToInt(form.CalculaExpressaoNum(columnWidthExpr[i], null));
        }
        thousandsSeparator[i] = form.CalculaExpressaoStr(columnThousandsExpr[i], null);
        decimalSeparator[i] = form.CalculaExpressaoStr(columnDecimalExpr[i], null);
        if (decimalSeparator[i].equals("")) {
          decimalSeparator[i] = ".";
        }
        if (thousandsSeparator[i].equals(decimalSeparator[i])) {
          thousandsSeparator[i] = "";
        }
      }
      columnSuffixes[i] = form.CalculaExpressaoStr(columnTotalExpr[i], null);
      
      // Any non-zero visibility becomes 1, so width times visibility is either the full width or
      // zero.
      if (columnVisible[i] != 0) {
        columnVisible[i] = 1;
      }
      i++;
      cursor.moveNext();
    }
    
    totalWidth = 0;
    
    // Linked variables are cleared without the flag that the row-selection writes pass as true,
    // and the visible widths are summed into totalWidth.
    for (i = 0; i < columnCount; i++)
    {
      if ((fieldIdsA[i] >= 0) && (fieldIdsA[i] < 1000)) {
        CDadosCarregados.setVariable(null, null, fieldIdsA[i], "", false, true, form.currentText);
      }
      if ((fieldIdsB[i] >= 0) && (fieldIdsB[i] < 100)) {
        CDadosCarregados.setVariable(form, null, fieldIdsB[i], "", false, true, form.currentText);
      }
      totalWidth += columnWidths[i] * columnVisible[i];
    }
    
    listView = new RowListView(this, form);
    
    if ((dividerMode == 0) || (dividerMode == 3))
    {
      listView.setDividerHeight(0);
    }
    else
    {
      listView.setDivider(new ColorDrawable(dividerColor));
      listView.setDividerHeight(1);
    }
    
    listView.setFocusable(true);
    listView.setFocusableInTouchMode(true);
    
    if (transparentBackground)
    {
      listView.setBackgroundColor(0);
      listView.setCacheColorHint(0);
      listView.setScrollingCacheEnabled(false);
    }
    else
    {
      listView.setBackgroundColor(backgroundColor);
    }
    // The list starts enabled only when the control is active; setVisible keeps the two in step
    // later.
    listView.setEnabled(active);
    AdapterView.OnItemClickListener clickListener = new AdapterView.OnItemClickListener()
    {
      @Override
      public void onItemClick(AdapterView<?> paramAnonymousAdapterView, View paramAnonymousView, int paramAnonymousInt, long paramAnonymousLong)
      {
        selectRow(paramAnonymousInt, "");
        listView.requestFocus();
      }
    };
    listView.setOnItemClickListener(clickListener);
    
    // Keyboard or trackball selection only follows through when a row is already selected, so
    // focusing the list does not select its first row by itself.
    AdapterView.OnItemSelectedListener itemSelectedListener = new AdapterView.OnItemSelectedListener()
    {
      @Override
      public void onItemSelected(AdapterView<?> paramAnonymousAdapterView, View paramAnonymousView, int paramAnonymousInt, long paramAnonymousLong)
      {
        if (selectedRow >= 0) {
          selectRow(paramAnonymousInt, "");
        }
      }
      
      @Override
      public void onNothingSelected(AdapterView<?> paramAnonymousAdapterView) {}
    };
    listView.setOnItemSelectedListener(itemSelectedListener);
    
    // The focus listener is installed only when a focus event is enabled. It runs X2 on gaining
    // focus and X3 on losing it.
    if ((focusEnterEnabled) || (focusLeaveEnabled))
    {
      View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener()
      {
        @Override
        public void onFocusChange(View paramAnonymousView, boolean paramAnonymousBoolean)
        {
          if ((paramAnonymousBoolean) && (focusEnterEnabled)) {
            new ScriptCommands(new Handler(), form).runLocalJob(form.formId, type, "X2");
          }
          if ((!paramAnonymousBoolean) && (focusLeaveEnabled)) {
            new ScriptCommands(new Handler(), form).runLocalJob(form.formId, type, "X3");
          }
        }
      };
      listView.setOnFocusChangeListener(focusListener);
    }
    // A gesture detector turns touches into tap, double-tap and long-press events. A gesture on a
    // row selects it and passes the event id to selectRow. A gesture outside any row runs the
    // event alone.
    if ((doubleTapEnabled) || (clickEnabled) || (longPressEnabled))
    {
      final GestureDetector gestureDetector = new GestureDetector(form, new GestureDetector.SimpleOnGestureListener()
      {
        @Override
        public boolean onDoubleTap(MotionEvent paramAnonymousMotionEvent)
        {
          if (doubleTapEnabled)
          {
            int row = listView.pointToPosition((int)paramAnonymousMotionEvent.getX(), (int)paramAnonymousMotionEvent.getY());
            if (row != -1) {
              selectRow(row, "X7");
            } else {
              new ScriptCommands(new Handler(), form).runLocalJob(form.formId, type, "X7");
            }
            return true;
          }
          return false;
        }
        
        @Override
        public void onLongPress(MotionEvent paramAnonymousMotionEvent)
        {
          // A long press first asks the parent table, if any, to select the row holding this
          // control, even when the long-press event itself is disabled.
          GridTableControl parent = container.parentContainer;
          if (parent != null) {
            parent.selectRowOf(container, false);
          }
          if (longPressEnabled)
          {
            int row = listView.pointToPosition((int)paramAnonymousMotionEvent.getX(), (int)paramAnonymousMotionEvent.getY());
            if (row != -1) {
              selectRow(row, "X18");
            } else {
              new ScriptCommands(new Handler(), form).runLocalJob(form.formId, type, "X18");
            }
          }
        }
        
        @Override
        public boolean onSingleTapUp(MotionEvent paramAnonymousMotionEvent)
        {
          if (clickEnabled)
          {
            int row = listView.pointToPosition((int)paramAnonymousMotionEvent.getX(), (int)paramAnonymousMotionEvent.getY());
            if (row != -1) {
              selectRow(row, "X1");
            } else {
              new ScriptCommands(new Handler(), form).runLocalJob(form.formId, type, "X1");
            }
            return true;
          }
          return false;
        }
      });
      View.OnTouchListener touchListener = new View.OnTouchListener()
      {
        @Override
        public boolean onTouch(View paramAnonymousView, MotionEvent paramAnonymousMotionEvent)
        {
          return gestureDetector.onTouchEvent(paramAnonymousMotionEvent);
        }
      };
      listView.setOnTouchListener(touchListener);
    }
    
    // With a header, the buttons and the list share an absolute layout: the buttons sit side by
    // side at y 0, and the list sits below them with the control height minus rowHeight.
    if (hasHeaderRow)
    {
      contentLayout = new AbsoluteLayout(form);
      contentLayout.setBackgroundColor(0);
      
      int offset = 0;
      for (i = 0; i < columnCount; i++)
      {
        final Button headerBtn = new Button(form);
        headerBtn.setText(columnTitles[i]);
        headerBtn.setTypeface(headerTypeface, headerTextStyle);
        headerBtn.setTextSize(CDadosCarregados.textSizeUnit, form.scaleValue(textSize));
        
        if (columnAlign[i] == 2) {
          headerBtn.setGravity(Gravity.CENTER);
        } else if (columnAlign[i] == 3) {
          headerBtn.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        } else {
          headerBtn.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        }
        headerBtn.setTextColor(CUtil.parseColorOrBlack(textColorName));
        
        // Header background: -1 is transparent, -2 uses the default button drawable, and any other
        // value tints that drawable with the parsed color by multiplication.
        if (CUtil.StringToInt(headerBackground) == -1)
        {
          headerBtn.setBackgroundColor(0);
        }
        else if (CUtil.StringToInt(headerBackground) == -2)
        {
          headerBtn.setBackgroundDrawable(headerBtn.getResources().getDrawable(com.sysdevmobile.MSSTabletV50.R.drawable.my_btn_default_small));
        }
        else
        {
          headerBtn.setBackgroundDrawable(headerBtn.getResources().getDrawable(com.sysdevmobile.MSSTabletV50.R.drawable.my_btn_default_small));
          headerBtn.getBackground().setColorFilter(CUtil.parseColorText(headerBackground), PorterDuff.Mode.MULTIPLY);
        }
        headerBtn.setPadding(5, 0, 5, 0);
        headerBtn.setIncludeFontPadding(false);
        
        if (i == 0)
        {
          // The header height follows the font's text bounds
          Rect rect = new Rect();
          headerBtn.getPaint().getTextBounds("XIJPxijp09", 0, 10, rect);
          // For example, text bounds 20 pixels tall give a 32-pixel header row. The value is
          // computed from the first button, before any button is laid out.
          rowHeight = ((int)(rect.height() * 1.6D));
        }
        if (clickEventEnabled)
        {
          // Header clicks on an active control store the one-based column number in pageCounter
          // before running X16. A click on the third column stores 3.
          final int columnIndex = i;
          headerBtn.setOnClickListener(new View.OnClickListener()
          {
            @Override
            public void onClick(View paramAnonymousView)
            {
              if (active)
              {
                CDadosCarregados.pageCounter = (columnIndex + 1);
                new ScriptCommands(new Handler(), form).runLocalJob(form.formId, type, "X16");
              }
            }
          });
        }
        // Hidden columns get zero-width buttons but keep their slot in the running offset, which
        // advances by zero for them.
        AbsoluteLayout.LayoutParams params = new AbsoluteLayout.LayoutParams(Math.max(columnWidths[i] * columnVisible[i], 0), rowHeight, offset, 0);
        
        contentLayout.addView(headerBtn, i, params);
        
        offset += columnWidths[i] * columnVisible[i];
        headerButtons[i] = headerBtn;
      }
      
      AbsoluteLayout.LayoutParams params = new AbsoluteLayout.LayoutParams(totalWidth, form.convertUnits(views[form.axisIndex].getHeight(), 2) - rowHeight, 0, rowHeight);
      
      contentLayout.addView(listView, columnCount - 1, params);
      
      params = new AbsoluteLayout.LayoutParams(totalWidth, form.convertUnits(views[form.axisIndex].getHeight(), 2), 0, 0);
      
      horizontalScroll.addView(contentLayout, 0, params);
    }
    else
    {
      AbsoluteLayout.LayoutParams params = new AbsoluteLayout.LayoutParams(totalWidth, form.convertUnits(views[form.axisIndex].getHeight(), 2), 0, 0);
      
      horizontalScroll.addView(listView, 0, params);
    }
    
    // Scroll-view pixel widths only become known here, so widthFits is refreshed after the layout
    // is built.
    cursor.close();
    layoutDone = true;
    
    updateWidthFit();
  }
  
  /**
   * Returns an empty string on success or an error message. In mode 2 it opens queryCursor from
   * the table named by the first column definition and assembles selectColumns, fromClause and
   * whereClause. Other modes open the configured sourceTable and schema. Every failure path
   * returns a message with queryCursor set to null. A cached result is reused until
   * placeholderText changes.
   */
  String prepareQuery()
  {
    if ((queryValid) && (!queryKey.equals(CDadosCarregados.placeholderText))) {
      queryValid = false;
    }
    if ((columnCount != 0) && (!queryValid))
    {
      // Mode 1 returns before a connection is created, and a null queryCursor later makes
      // reloadData stop quietly.
      if (mode == 1) {
        return "";
      }
      if (queryCursor != null) {
        queryCursor.disconnect();
      }
      queryCursor = new DatabaseConnection();
      
      whereClause = "";
      fromClause = "";
      selectColumns = "";
      
      DbQuery cursor = new DbQuery(CDadosCarregados.mainDatabase);
      
      if (mode == 2)
      {
        if (!cursor.execute("Select PTDIDP From " + form.currentText + "MFPTD Where PTDIDC = " + CUtil.intToText(type) + " And PTDPAR = 0"))
        {
          String message = "Error reading the columns from the ListView!\r\n" + cursor.error;
          cursor.close();
          queryCursor = null;
          return message;
        }
        cursor.moveFirst();
        if (cursor.isEof())
        {
          queryCursor = null;
          cursor.close();
          return "Error reading the columns from the ListView!\r\nNo table to use was found!";
        }
        if (!queryCursor.loadConfig(form.currentText, "", cursor.readString(0), true))
        {
          String message = queryCursor.errorMessage;
          queryCursor = null;
          cursor.close();
          return message;
        }
      }
      else if (!queryCursor.loadConfig(sourceTable, sourceSchema, "", true))
      {
        String message = queryCursor.errorMessage;
        queryCursor = null;
        cursor.close();
        return message;
      }
      
      if (mode == 2)
      {
        int col = 0;
        if (!cursor.execute("Select PTDIDP, PTDSCI, PTDORD From " + form.currentText + "MFPTD Where PTDIDC = " + CUtil.intToText(type) + " And PTDPAR = 0 Order By PTDORD Asc"))
        {
          String message = "Error reading the columns from the ListView!\r\n" + cursor.error;
          cursor.close();
          queryCursor.disconnect();
          queryCursor = null;
          return message;
        }
        cursor.moveFirst();
        
        while (!cursor.isEof())
        {
          if (col != 0) {
            selectColumns += ", ";
          }
          // An empty source column selects the literal '' so the result column positions still
          // line up with the control columns.
          if (cursor.readString(1).equals(""))
          {
            selectColumns += "''";
          }
          else if (queryCursor.autoQuery) {
            selectColumns = selectColumns + queryCursor.schemaPrefix + '"' + cursor.readString(0) + "\".\"" + cursor.readString(1) + '"';
          } else {
            selectColumns = selectColumns + queryCursor.schemaPrefix + cursor.readString(0) + "." + cursor.readString(1);
          }
          col++;
          cursor.moveNext();
        }
        
        // Each table used by any column appears once in the FROM list, because of the grouping by
        // table. A (nolock) hint is added when noLoginOnly is set.
        if (!cursor.execute("Select PTDIDP From " + form.currentText + "MFPTD Where PTDIDC = " + CUtil.intToText(type) + " And PTDIDP<>'' Group By PTDIDP"))
        {
          String message = "Error reading the columns from the ListView!\r\n" + cursor.error;
          cursor.close();
          queryCursor.disconnect();
          queryCursor = null;
          return message;
        }
        cursor.moveFirst();
        col = 0;
        
        while (!cursor.isEof())
        {
          if (col != 0) {
            fromClause += ", ";
          }
          if (queryCursor.autoQuery)
          {
            if (queryCursor.noLoginOnly) {
              fromClause = fromClause + queryCursor.schemaPrefix + '"' + cursor.readString(0) + "\"(nolock)";
            } else {
              fromClause = fromClause + queryCursor.schemaPrefix + '"' + cursor.readString(0) + '"';
            }
          } else if (queryCursor.noLoginOnly) {
            fromClause = fromClause + queryCursor.schemaPrefix + cursor.readString(0) + "(nolock)";
          } else {
            fromClause = fromClause + queryCursor.schemaPrefix + cursor.readString(0);
          }
          col++;
          cursor.moveNext();
        }
        
        if (!cursor.execute("Select PTDIDP, PTDSCI, PTDPAR, PTDORD From " + form.currentText + "MFPTD Where PTDIDC = " + CUtil.intToText(type) + " And PTDPAR > 0 Order By PTDPAR, PTDORD"))
        {
          String message = "Error reading the columns from the ListView!\r\n" + cursor.error;
          cursor.close();
          queryCursor.disconnect();
          queryCursor = null;
          return message;
        }
        cursor.moveFirst();
        
        // Columns sharing a PTDPAR group are joined to the previous column of that group
        String lastSource = "";
        col = 0;
        int lastParent = 0;
        
        while (!cursor.isEof())
        {
          // Each row equated with the previous row of the same group. For group 1 holding A.x, B.y
          // and C.z this gives "B.y = A.x And C.z = B.y". The first row of a group never matches,
          // because lastParent starts at 0 and group values are above 0.
          if (lastParent == CUtil.StringToInt(cursor.readString(2)))
          {
            if (col != 0) {
              whereClause += " And ";
            }
            if (queryCursor.autoQuery) {
              whereClause = whereClause + queryCursor.schemaPrefix + '"' + cursor.readString(0) + "\".\"" + cursor.readString(1) + "\" = " + lastSource;
            } else {
              whereClause = whereClause + queryCursor.schemaPrefix + cursor.readString(0) + "." + cursor.readString(1) + " = " + lastSource;
            }
            col++;
          }
          lastParent = CUtil.StringToInt(cursor.readString(2));
          if (queryCursor.autoQuery) {
            lastSource = queryCursor.schemaPrefix + '"' + cursor.readString(0) + "\".\"" + cursor.readString(1) + '"';
          } else {
            lastSource = queryCursor.schemaPrefix + cursor.readString(0) + "." + cursor.readString(1);
          }
          cursor.moveNext();
        }
      }
      queryValid = true;
      queryKey = CDadosCarregados.placeholderText;
      
      cursor.close();
    }
    return "";
  }
  
  public int getSelectedRow()
  {
    return selectedRow;
  }
  
  /**
   * Replaces each per-column buffer with one of length rowCapacity * 2 + 1000, so capacity grows
   * 0, 1000, 3000, 7000. Existing rows are copied over. Color buffers are copied only when the
   * first column's flag array exists. Any exception or error, including running out of memory,
   * comes back as its text instead of being thrown.
   */
  String growRowBuffers(boolean preserveCount)
  {
    try
    {
      String[][] copyValues = new String[columnCount][];
      boolean hasColors = (hasLinkedData) && (cellColorSet != null) && (cellColorSet[0] != null);
      
      int[][] copyColors = null;
      boolean[][] copyColorFlags = null;
      if (hasColors)
      {
        copyColors = new int[columnCount][];
        copyColorFlags = new boolean[columnCount][];
      }
      boolean hasTextColors = (hasLinkedData) && (cellTextColorSet != null) && (cellTextColorSet[0] != null);
      
      int[][] copyTextColors = null;
      boolean[][] copyTextFlags = null;
      if (hasTextColors)
      {
        copyTextColors = new int[columnCount][];
        copyTextFlags = new boolean[columnCount][];
      }
      for (int col = 0; col < columnCount; col++)
      {
        copyValues[col] = new String[rowCapacity * 2 + 1000];
        if (hasColors)
        {
          copyColors[col] = new int[rowCapacity * 2 + 1000];
          copyColorFlags[col] = new boolean[rowCapacity * 2 + 1000];
        }
        if (hasTextColors)
        {
          copyTextColors[col] = new int[rowCapacity * 2 + 1000];
          copyTextFlags[col] = new boolean[rowCapacity * 2 + 1000];
        }
      }
      // While fillRows is running, loading is true on the same thread, so getRowCount would wait
      // forever. preserveCount reads rowCount directly instead.
      int rowsCopied = preserveCount ? rowCount.get() : getRowCount();
      
      for (int row = 0; row < rowsCopied; row++) {
        for (int col = 0; col < columnCount; col++)
        {
          copyValues[col][row] = cellValues[col][row];
          if (hasColors)
          {
            copyColors[col][row] = cellColors[col][row];
            copyColorFlags[col][row] = cellColorSet[col][row];
          }
          if (hasTextColors)
          {
            copyTextColors[col][row] = cellTextColors[col][row];
            copyTextFlags[col][row] = cellTextColorSet[col][row];
          }
        }
      }
      cellValues = copyValues;
      if (hasColors)
      {
        cellColors = copyColors;
        cellColorSet = copyColorFlags;
      }
      if (hasTextColors)
      {
        cellTextColors = copyTextColors;
        cellTextColorSet = copyTextFlags;
      }
      rowCapacity = (rowCapacity * 2 + 1000);
      
      return "";
    }
    catch (Exception error)
    {
      return error.toString();
    }
    catch (Error error)
    {
      return error.toString();
    }
  }
  
  /**
   * Row -1 clears everything: it cancels and waits out any load, then drops the adapter and
   * selection. Any other row is removed by moving the rows below it up one place and blanking the
   * last row. For example, removing row 1 of 5 moves rows 2 to 4 into 1 to 3 and blanks row 4.
   */
  void removeRow(int row)
  {
    if (row == -1)
    {
      if (loading) {
        cancelLoad = true;
      }
      while (loading) {
        CUtil.sleepMillis(100);
      }
      cancelLoad = false;
      
      rowCount.set(0);
      
      CUtil.runOnUiThread(true, form.uiHandler, new UiAction()
      {
        @Override
        public void run()
        {
          uiRowCount.set(0);
          listView.setAdapter(null);
        }
      });
      selectedRow = -1;
    }
    else
    {
      int lastRow = getRowCount() - 1;
      for (; row < lastRow; row++)
      {
        for (int col = 0; col < columnCount; col++)
        {
          cellValues[col][row] = cellValues[col][(row + 1)];
          if ((hasLinkedData) && (cellColors != null) && (cellColorSet[col] != null))
          {
            cellColors[col][row] = cellColors[col][(row + 1)];
            cellColorSet[col][row] = cellColorSet[col][(row + 1)];
          }
          if ((hasLinkedData) && (cellTextColors != null) && (cellTextColorSet[col] != null))
          {
            cellTextColors[col][row] = cellTextColors[col][(row + 1)];
            cellTextColorSet[col][row] = cellTextColorSet[col][(row + 1)];
          }
        }
      }
      for (int col = 0; col < columnCount; col++)
      {
        cellValues[col][lastRow] = "";
        if ((hasLinkedData) && (cellColors != null) && (cellColorSet[col] != null))
        {
          cellColors[col][lastRow] = Color.rgb(0, 0, 0);
          cellColorSet[col][lastRow] = false;
        }
        if ((hasLinkedData) && (cellTextColors != null) && (cellTextColorSet[col] != null))
        {
          cellTextColors[col][lastRow] = Color.rgb(0, 0, 0);
          cellTextColorSet[col][lastRow] = false;
        }
      }
      rowCount.decrementAndGet();
      CUtil.runOnUiThread(true, form.uiHandler, new UiAction()
      {
        @Override
        public void run()
        {
          uiRowCount.decrementAndGet();
          
          BaseAdapter adapter = (GridAdapter)listView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
          // After the list shrinks, the current selection index is applied again, which scrolls to
          // it and rewrites the linked variables. An index now past the end clears them.
          selectRowAt(getSelectedRow(), true, false);
        }
      });
    }
  }
  
  /**
   * Returns the first row at or after startRow whose cell parses to exactly value, or -1. It waits
   * for any load to finish first.
   */
  int findRowByValue(int startRow, int col, double value)
  {
    while (loading) {
      CUtil.sleepMillis(250);
    }
    if (col >= columnCount) {
      return -1;
    }
    for (int row = startRow; row < rowCount.get(); row++) {
      if (CUtil.StringToDouble(cellValues[col][row]) == value) {
        return row;
      }
    }
    return -1;
  }
  
  /**
   * Returns the first row at or after startRow whose raw cell equals value, optionally ignoring
   * case, or -1. For date, time and type 8 columns the search text is first converted with the
   * columnFormatB helper that formatCell applies first.
   */
  int findRowByText(int startRow, int col, boolean matchCase, String value)
  {
    while (loading) {
      CUtil.sleepMillis(250);
    }
    if (col >= columnCount) {
      return -1;
    }
    String cellText = value;
    
    if (columnTypes[col] == 3)
    {
      if (!columnFormatB[col].equals("")) {
        cellText = CUtil.formatDateWithPattern(value, columnFormatB[col]);
      }
    }
    else if (columnTypes[col] == 4)
    {
      if (!columnFormatB[col].equals("")) {
        cellText = CUtil.formatTimePattern(value, columnFormatB[col]);
      }
    }
    else if (columnTypes[col] == 8) {
      if (!columnFormatB[col].equals("")) {
        cellText = CUtil.formatFullDateTime(value, columnFormatB[col]);
      }
    }
    for (int row = startRow; row < rowCount.get(); row++)
    {
      String cellValue = cellValues[col][row];
      if (matchCase)
      {
        if (cellValue.equals(cellText)) {
          return row;
        }
      }
      else if (cellValue.equalsIgnoreCase(cellText)) {
        return row;
      }
    }
    return -1;
  }
  
  /**
   * Gives a cell's background and text colors through the holders. It returns false without linked
   * data or for out-of-range indexes. Unset backgrounds alternate by row parity, so row 3 gets
   * alternateRowColor and row 4 gets defaultRowColor. Unset text colors are parsed from backColor.
   */
  boolean getCellColors(int row, int col, IntHolder colorRef, IntHolder textColorRef)
  {
    if (!hasLinkedData) {
      return false;
    }
    if (row >= getRowCount()) {
      return false;
    }
    if (col >= columnCount) {
      return false;
    }
    if (row < 0) {
      return false;
    }
    if (col < 0) {
      return false;
    }
    if (colorRef != null)
    {
      if (cellColorSet[col] == null)
      {
        colorRef.value = (row % 2 != 0 ? alternateRowColor : defaultRowColor);
      }
      else if (cellColorSet[col][row])
      {
        colorRef.value = cellColors[col][row];
      }
      else
      {
        colorRef.value = (row % 2 != 0 ? alternateRowColor : defaultRowColor);
      }
    }
    if (textColorRef != null)
    {
      if (cellTextColorSet[col] == null)
      {
        textColorRef.value = CUtil.parseColorOrBlack(backColor);
      }
      else if (cellTextColorSet[col][row])
      {
        textColorRef.value = cellTextColors[col][row];
      }
      else
      {
        textColorRef.value = CUtil.parseColorOrBlack(backColor);
      }
    }
    return true;
  }
  
  /**
   * Blocks until no load is running, so the count includes every fetched row.
   */
  int getRowCount()
  {
    while (loading) {
      CUtil.sleepMillis(250);
    }
    return rowCount.get();
  }
  
  /**
   * Reads a cell with the columnFormatB conversion applied. It waits only while a load runs and
   * the row is within 10 rows of the loaded edge. For example, row 95 with 100 rows loaded waits
   * until 106 rows exist or loading ends. Rows past the end, and null cells, give "".
   */
  String getCellText(int row, int col)
  {
    if (row + 10 > rowCount.get()) {
      while ((loading) && (row + 10 > rowCount.get())) {
        CUtil.sleepMillis(250);
      }
    }
    if (row < rowCount.get())
    {
      String cellText = cellValues[col][row];
      if (cellText == null) {
        return "";
      }
      if (columnTypes[col] == 3)
      {
        if (!columnFormatB[col].equals("")) {
          cellText = CUtil.formatDatePattern(cellText, columnFormatB[col]);
        }
      }
      else if (columnTypes[col] == 4)
      {
        if (!columnFormatB[col].equals("")) {
          cellText = CUtil.formatTimeWithPattern(cellText, columnFormatB[col]);
        }
      }
      else if (columnTypes[col] == 8) {
        if (!columnFormatB[col].equals("")) {
          cellText = CUtil.formatTimestampPattern(cellText, columnFormatB[col]);
        }
      }
      return cellText;
    }
    return "";
  }
  
  /**
   * Inserts an empty row before row when row is inside the current range; otherwise the row is
   * appended. Buffers grow first when full. The new index is returned through resultRow, and the
   * return value is "" or the growth error.
   */
  String insertRow(int row, boolean refresh, IntHolder resultRow)
  {
    final int lastRow = getRowCount();
    if ((row >= 0) && (row < lastRow))
    {
      if (lastRow >= rowCapacity)
      {
        String growCheck = growRowBuffers(false);
        if (!growCheck.equals("")) {
          return growCheck;
        }
      }
      // shiftRowsDown writes into index getRowCount(), so the capacity check just above must run
      // first.
      shiftRowsDown(row);
      
      rowCount.incrementAndGet();
      
      for (int col = 0; col < columnCount; col++)
      {
        setCellValue(row, col, "", false, refresh);
        if ((hasLinkedData) && (cellColorSet != null) && (cellColorSet[col] != null)) {
          cellColorSet[col][row] = false;
        }
        if ((hasLinkedData) && (cellTextColorSet != null) && (cellTextColorSet[col] != null)) {
          cellTextColorSet[col][row] = false;
        }
      }
    }
    else
    {
      if (lastRow >= rowCapacity)
      {
        String growCheck = growRowBuffers(false);
        if (!growCheck.equals("")) {
          return growCheck;
        }
      }
      rowCount.incrementAndGet();
      
      for (int col = 0; col < columnCount; col++)
      {
        setCellValue(lastRow, col, "", false, refresh);
        if ((hasLinkedData) && (cellColorSet != null) && (cellColorSet[col] != null)) {
          cellColorSet[col][lastRow] = false;
        }
        if ((hasLinkedData) && (cellTextColorSet != null) && (cellTextColorSet[col] != null)) {
          cellTextColorSet[col][lastRow] = false;
        }
      }
      row = lastRow;
    }
    CUtil.runOnUiThread(true, form.uiHandler, new UiAction()
    {
      @Override
      public void run()
      {
        uiRowCount.incrementAndGet();
        // After removeRow(-1) or reloadData the adapter is null, so inserting into an empty list
        // attaches a fresh adapter.
        if (lastRow == 0)
        {
          GridAdapter adapter = new GridAdapter(ColumnControl.this);
          listView.setAdapter(adapter);
        }
      }
    });
    resultRow.value = row;
    return "";
  }
  
  /**
   * Enables scripted events from a token list. All switches are turned off first, so an empty list
   * disables every event. Ids are compared without regard to case, and unknown ids are ignored.
   */
  @Override
  public void setText2(String events)
  {
    clickEnabled = false;
    focusEnterEnabled = false;
    focusLeaveEnabled = false;
    selectionChangeEnabled = false;
    doubleTapEnabled = false;
    keyEventEnabled = false;
    clickEventEnabled = false;
    longPressEnabled = false;
    if (events.equals("")) {
      return;
    }
    CMyToken token = new CMyToken(events, CDadosCarregados.tokenSeparator);
    while (token.HasTokens())
    {
      String eventId = token.GetNextToken();
      if (eventId.equalsIgnoreCase("X1")) {
        clickEnabled = true;
      } else if (eventId.equalsIgnoreCase("X2")) {
        focusEnterEnabled = true;
      } else if (eventId.equalsIgnoreCase("X3")) {
        focusLeaveEnabled = true;
      } else if (eventId.equalsIgnoreCase("X6")) {
        selectionChangeEnabled = true;
      } else if (eventId.equalsIgnoreCase("X7")) {
        doubleTapEnabled = true;
      } else if (eventId.equalsIgnoreCase("X15")) {
        keyEventEnabled = true;
      } else if (eventId.equalsIgnoreCase("X16")) {
        clickEventEnabled = true;
      } else if (eventId.equalsIgnoreCase("X18")) {
        longPressEnabled = true;
      }
    }
  }
  
  /**
   * Sets the background and/or text color of one cell. A negative row covers every row and a
   * negative column covers every column, so (-1, 2) colors all of column 2. It returns false
   * without linked data or when the start is out of range. Missing color arrays are allocated for
   * every column at once, with rowCapacity slots.
   */
  boolean setCellColor(int startRow, int startCol, boolean useBackground, int backColor, boolean useText, int textColor, boolean notify)
  {
    if (!hasLinkedData) {
      return false;
    }
    int rowTotal = getRowCount();
    if (startRow >= rowTotal) {
      return false;
    }
    if (startCol >= columnCount) {
      return false;
    }
    int endRow;
    if (startRow < 0)
    {
      endRow = rowTotal - 1;
      startRow = 0;
    }
    else
    {
      endRow = startRow;
    }
    int endCol;
    if (startCol < 0)
    {
      endCol = columnCount - 1;
      startCol = 0;
    }
    else
    {
      endCol = startCol;
    }
    int row;
    if (useBackground)
    {
      if (cellColorSet[startCol] == null)
      {
        for (int col = 0; col < columnCount; col++)
        {
          cellColors[col] = new int[rowCapacity];
          cellColorSet[col] = new boolean[rowCapacity];
          for (row = 0; row < rowTotal; row++) {
            cellColorSet[col][row] = false;
          }
        }
      }
      for (int col = startCol; col <= endCol; col++) {
        for (row = startRow; row <= endRow; row++)
        {
          cellColors[col][row] = backColor;
          cellColorSet[col][row] = true;
        }
      }
    }
    if (useText)
    {
      if (cellTextColorSet[startCol] == null)
      {
        for (int col = 0; col < columnCount; col++)
        {
          cellTextColors[col] = new int[rowCapacity];
          cellTextColorSet[col] = new boolean[rowCapacity];
          for (row = 0; row < rowTotal; row++) {
            cellTextColorSet[col][row] = false;
          }
        }
      }
      for (int col = startCol; col <= endCol; col++) {
        for (row = startRow; row <= endRow; row++)
        {
          cellTextColors[col][row] = textColor;
          cellTextColorSet[col][row] = true;
        }
      }
    }
    if (notify) {
      CUtil.runOnUiThread(true, form.uiHandler, new UiAction()
      {
        @Override
        public void run()
        {
          BaseAdapter adapter = (GridAdapter)listView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      });
    }
    return true;
  }
  
  /**
   * Stores a raw cell string and optionally asks the adapter to redraw and reapplies the
   * selection. It returns false for an out-of-range row or column.
   */
  boolean setCellValue(int row, int col, String value, boolean notify, boolean refresh)
  {
    if (row + 10 > rowCount.get()) {
      while ((loading) && (row + 10 > rowCount.get())) {
        CUtil.sleepMillis(250);
      }
    }
    // getRowCount, which waits for loading, is called only when the row is past the current count,
    // so in-range writes do not block on a running load.
    if ((row >= rowCount.get()) && (row >= getRowCount())) {
      return false;
    }
    if (col < 0) {
      return false;
    }
    if (col >= columnCount) {
      return false;
    }
    cellValues[col][row] = value;
    if (notify) {
      CUtil.runOnUiThread(true, form.uiHandler, new UiAction()
      {
        @Override
        public void run()
        {
          BaseAdapter adapter = (GridAdapter)listView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      });
    }
    if (refresh) {
      CUtil.runOnUiThread(true, form.uiHandler, new UiAction()
      {
        @Override
        public void run()
        {
          selectRowAt(getSelectedRow(), false, false);
        }
      });
    }
    return true;
  }
  
  /**
   * Selects a row from a touch or selection callback, redraws, and pushes the row's cells to the
   * linked variables. X6 runs when the row changed, or in link mode two when the previous and last
   * click rows differ. With a gesture event id both are run together through runTwoPasses. The
   * gesture event runs alone only when X6 did not run.
   */
  void selectRow(int rowIndex, String eventId)
  {
    // Both comparisons are taken before the fields are overwritten below, because they compare old
    // values.
    boolean rowChanged = selectedRow != rowIndex;
    boolean clickChanged = previousRow != lastClickRow;
    
    selectedRow = rowIndex;
    previousRow = lastClickRow;
    
    BaseAdapter adapter = (GridAdapter)listView.getAdapter();
    if (adapter != null) {
      adapter.notifyDataSetChanged();
    }
    pushLinkedFields(rowIndex);
    
    boolean handled = false;
    if ((selectionChangeEnabled) && ((rowChanged) || ((hasLinkedData) && (linkMode == MODE_TWO) && (clickChanged))))
    {
      handled = true;
      ScriptCommands runner = new ScriptCommands(new Handler(), form);
      if (eventId.equals("")) {
        runner.runLocalJob(form.formId, type, "X6");
      } else {
        runner.runTwoPasses(form.formId, type, "X6", eventId);
      }
    }
    if ((!handled) && (!eventId.equals("")))
    {
      ScriptCommands runner = new ScriptCommands(new Handler(), form);
      runner.runLocalJob(form.formId, type, eventId);
    }
  }
  
  /**
   * Creates the bordered container and scroll view on first call, then applies color, enable,
   * visibility, font and border through the setters. It attaches the container to parent at the
   * converted bounds, or just moves it if already attached. It builds the columns and installs the
   * key listener.
   */
  @Override
  public boolean createView(AbsoluteLayout parent, int index, Context context, View basePanel)
  {
    if (containerLayout == null)
    {
      containerLayout = new BorderedLayout(form, null, context);
      
      horizontalScroll = new LockableScrollView(this, context);
      horizontalScroll.setBackgroundColor(0);
      
      AbsoluteLayout.LayoutParams params = new AbsoluteLayout.LayoutParams(form.convertUnits(views[form.axisIndex].getWidth(), 1), form.convertUnits(views[form.axisIndex].getHeight(), 2), 0, 0);
      
      containerLayout.addView(horizontalScroll, 0, params);
    }
    horizontalScroll.setHorizontalScrollBarEnabled(true);
    horizontalScroll.setFocusable(true);
    
    setEnabled(enabled);
    setName(backColor);
    setValue(foreColor);
    setVisible(active);
    refresh();
    setSource(source);
    
    if (getView().getParent() == null)
    {
      setViewId(index);
      if (parent != null)
      {
        AbsoluteLayout.LayoutParams params = new AbsoluteLayout.LayoutParams(form.convertUnits(views[form.axisIndex].getWidth(), 1), form.convertUnits(views[form.axisIndex].getHeight(), 2), form.convertUnits(views[form.axisIndex].getX(), 1), form.convertUnits(views[form.axisIndex].getY(), 2));
        
        parent.addView(getView(), index, params);
      }
    }
    else
    {
      AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams)containerLayout.getLayoutParams();
      params.x = form.convertUnits(views[form.axisIndex].getX(), 1);
      params.y = form.convertUnits(views[form.axisIndex].getY(), 2);
      params.width = form.convertUnits(views[form.axisIndex].getWidth(), 1);
      params.height = form.convertUnits(views[form.axisIndex].getHeight(), 2);
      containerLayout.setLayoutParams(params);
    }
    buildColumns();
    
    // CDadosCarregados.keyEventMode chooses when keys act: 1 on key down, 2 on key up, 3 on both.
    // The listener returns false either way, so the list still handles the key itself.
    View.OnKeyListener keyListener = new View.OnKeyListener()
    {
      @Override
      public boolean onKey(View paramAnonymousView, int paramAnonymousInt, KeyEvent paramAnonymousKeyEvent)
      {
        boolean livePressRequested = false;
        form.lastKeyEvent = paramAnonymousKeyEvent;
        
        if (paramAnonymousKeyEvent.getAction() == KeyEvent.ACTION_DOWN)
        {
          if ((CDadosCarregados.keyEventMode == 1) || (CDadosCarregados.keyEventMode == 3)) {
            livePressRequested = true;
          }
        }
        else if (paramAnonymousKeyEvent.getAction() == KeyEvent.ACTION_UP)
        {
          if ((CDadosCarregados.keyEventMode == 2) || (CDadosCarregados.keyEventMode == 3)) {
            livePressRequested = true;
          }
        }
        if (livePressRequested)
        {
          if (processKeyAction(KeyCodeTable.toKeyCode(paramAnonymousInt))) {
            form.onRecordChanged(KeyCodeTable.toKeyCode(paramAnonymousInt));
          }
          return false;
        }
        return false;
      }
    };
    listView.setOnKeyListener(keyListener);
    
    return true;
  }
  
  /**
   * Returns true only when neither the X15 script nor a matching background action handled the
   * key. The key code is stored in copyCounter before scripts run. Background actions start only
   * when some action's event number equals the key code.
   */
  boolean processKeyAction(int keyCode)
  {
    if (actionCount == -1) {
      loadActions();
    }
    CDadosCarregados.copyCounter = keyCode;
    
    boolean handledByScript = false;
    if (keyEventEnabled)
    {
      ScriptCommands runner = new ScriptCommands(new Handler(), form);
      handledByScript = runner.runLocalJob(form.formId, type, "X15");
    }
    boolean handledByRuntime = false;
    if (actionCount > 0)
    {
      boolean match = false;
      for (int i = 0; i < actionCount; i++) {
        if (eventNumbers[i] == keyCode)
        {
          match = true;
          break;
        }
      }
      if (match)
      {
        ScriptCommands runner = new ScriptCommands(new Handler(), form);
        handledByRuntime = runner.runInBackground(actionCount, actions, actionTypes, type, keyCode, eventNumbers, null);
      }
    }
    return (!handledByScript) && (!handledByRuntime);
  }
  
  /**
   * Records a row as previousRow and redraws without running any script or touching linked
   * variables.
   */
  public void refreshSelection(int rowIndex)
  {
    previousRow = rowIndex;
    BaseAdapter adapter = (GridAdapter)listView.getAdapter();
    if (adapter != null) {
      adapter.notifyDataSetChanged();
    }
  }
  
  /**
   * Removes the key listener from the list and reports success.
   */
  @Override
  public boolean isValid()
  {
    ListView view = listView;
    if (view != null) {
      view.setOnKeyListener(null);
    }
    return true;
  }
  
  /**
   * Selects a row from code. -1, or a row at or past rowCount, clears the linked variables (an
   * out-of-range row also resets the selection to -1). A valid row pushes its cells. X6 runs only
   * when runScript is set, the selection changed and the event is enabled. The method returns true
   * in every case.
   */
  boolean selectRowAt(int rowIndex, boolean scrollIntoView, boolean runScript)
  {
    if (scrollIntoView) {
      listView.setSelection(rowIndex);
    }
    int previousSelection = selectedRow;
    selectedRow = rowIndex;
    
    if (scrollIntoView)
    {
      BaseAdapter adapter = (GridAdapter)listView.getAdapter();
      if (adapter != null) {
        adapter.notifyDataSetChanged();
      }
    }
    if (rowIndex == -1)
    {
      clearLinkedFields();
    }
    else if (rowIndex >= rowCount.get())
    {
      selectedRow = -1;
      clearLinkedFields();
    }
    else
    {
      pushLinkedFields(rowIndex);
      if (scrollIntoView) {
        listView.setSelection(rowIndex);
      }
    }
    if ((runScript) && (previousSelection != selectedRow) && (selectionChangeEnabled))
    {
      ScriptCommands runner = new ScriptCommands(new Handler(), form);
      runner.runLocalJob(form.formId, type, "X6");
    }
    return true;
  }
  
  /**
   * Reloads all rows and returns "" or an error message. It waits for any other reload, stops a
   * running load, resets rows and selection, prepares the connection and builds the SQL for the
   * mode. It then resets buffers and formats, runs the query and fills rows, either inline or, for
   * loadMode 1, on a new thread. Every return path clears busy.
   */
  String reloadData(final int loadMode)
  {
    while (busy) {
      CUtil.sleepMillis(100);
    }
    busy = true;
    if ((mode == 1) || (mode == 0))
    {
      busy = false;
      return "";
    }
    baseQuery = "";
    // The running loader sees cancelLoad at its next row and lowers loading on exit. The flag is
    // cleared afterwards so the next fill does not stop at once.
    if (loading) {
      cancelLoad = true;
    }
    while (loading) {
      CUtil.sleepMillis(100);
    }
    cancelLoad = false;
    if (columnCount == 0)
    {
      busy = false;
      return "";
    }
    rowCount.set(0);
    CUtil.runOnUiThread(true, form.uiHandler, new UiAction()
    {
      @Override
      public void run()
      {
        uiRowCount.set(0);
        listView.setAdapter(null);
      }
    });
    selectedRow = -1;
    
    // tempVars carries project variables and an empty error state into the filter, order and
    // format expressions evaluated below.
    TempVars tempVars = new TempVars();
    CodeEntry errorState = new CodeEntry();
    tempVars.errorState = errorState;
    errorState.code = 0;
    errorState.index = 0;
    errorState.name = "";
    errorState.value = "";
    tempVars.recordCount = new IntHolder(0);
    tempVars.popup = new IntHolder(0);
    tempVars.subProjectPrefix = form.currentText;
    
    StringArrayHolder variablesHolder = new StringArrayHolder(null);
    BoolArrayHolder variablesStrings = new BoolArrayHolder(null);
    
    CDadosCarregados.getTableVariables(form.currentText, variablesHolder, variablesStrings);
    tempVars.variaveisProject = variablesHolder.values;
    tempVars.variaveisStringProject = variablesStrings.values;
    
    clearLinkedFields();
    
    String prepareMessage = prepareQuery();
    if (!prepareMessage.equals(""))
    {
      busy = false;
      return prepareMessage;
    }
    if (queryCursor == null)
    {
      busy = false;
      return "";
    }
    SqlBuilder macroHelper = new SqlBuilder(form);
    
    StringHolder macroRef = new StringHolder("");
    String query;
    if (mode == 2)
    {
      query = "Select " + selectColumns + " From " + fromClause;
      if (!whereClause.equals(""))
      {
        // Two ways of building the query. With dbVersion "2.4" the filter and order are built with
        // buildClause. Otherwise evaluateString expands them and may rewrite the SELECT through
        // macroRef.
        if (dbVersion.equals("2.4"))
        {
          query = query + " Where " + whereClause;
          String order = macroHelper.buildClause(orderExpr, null, queryCursor.autoQuery, false, queryCursor.schemaPrefix, tempVars);
          
          String where = macroHelper.buildClause(filterExpr, null, queryCursor.autoQuery, false, queryCursor.schemaPrefix, tempVars);
          if (!where.equals(""))
          {
            String temp = where.trim();
            // A filter that begins with ORDER BY or GROUP BY, with one or two spaces, is appended
            // as is rather than joined with And, so it does not become part of the WHERE
            // condition.
            if ((CUtil.leftText(temp, 8).equalsIgnoreCase("ORDER BY")) || (CUtil.leftText(temp, 8).equalsIgnoreCase("GROUP BY")) || (CUtil.leftText(temp, 9).equalsIgnoreCase("ORDER  BY")) || (CUtil.leftText(temp, 9).equalsIgnoreCase("GROUP  BY"))) {
              query += " " + temp;
            } else {
              query = query + " And " + temp;
            }
          }
          if (!order.equals("")) {
            query = query + " Order By " + order.trim();
          }
        }
        else
        {
          macroRef.value = query;
          String macroText = macroHelper.evaluateString(filterExpr, tempVars, 1, 1, macroRef, queryCursor.autoQuery, queryCursor.noLoginOnly, queryCursor.schemaPrefix, null, 0, null, 0);
          
          String expanded = macroRef.value;
          
          String temp = macroText.trim();
          
          query = expanded + " Where " + whereClause;
          if (!temp.equals("")) {
            query = query + " And " + temp;
          }
          macroText = macroHelper.evaluateString(orderExpr, tempVars, 1, 1, null, true, false, "", null, 0, null, 0).trim();
          if (!macroText.equals("")) {
            query = query + " Order By " + macroText;
          }
        }
      }
      else if (dbVersion.equals("2.4"))
      {
        String order = macroHelper.buildClause(orderExpr, null, queryCursor.autoQuery, false, queryCursor.schemaPrefix, tempVars);
        
        String where = macroHelper.buildClause(filterExpr, null, queryCursor.autoQuery, false, queryCursor.schemaPrefix, tempVars);
        if (!where.equals(""))
        {
          String macroText = where.trim();
          if ((CUtil.leftText(macroText, 8).equalsIgnoreCase("ORDER BY")) || (CUtil.leftText(macroText, 8).equalsIgnoreCase("GROUP BY")) || (CUtil.leftText(macroText, 9).equalsIgnoreCase("ORDER  BY")) || (CUtil.leftText(macroText, 9).equalsIgnoreCase("GROUP  BY"))) {
            query += " " + macroText;
          } else {
            query = query + " Where " + macroText;
          }
        }
        if (!order.equals("")) {
          query = query + " Order By " + order.trim();
        }
      }
      else
      {
        macroRef.value = query;
        String macroText = macroHelper.evaluateString(filterExpr, tempVars, 1, 1, macroRef, queryCursor.autoQuery, queryCursor.noLoginOnly, queryCursor.schemaPrefix, null, 0, null, 0);
        
        query = macroRef.value;
        String temp = macroText.trim();
        if (!temp.equals("")) {
          query = query + " Where " + temp;
        }
        macroText = macroHelper.evaluateString(orderExpr, tempVars, 1, 1, null, true, false, "", null, 0, null, 0).trim();
        if (!macroText.equals("")) {
          query = query + " Order By " + macroText;
        }
      }
    }
    else
    {
      // Modes other than 2 use sourceSql, expanded by the macro helper, as the whole query.
      query = macroHelper.evaluateString(sourceSql, tempVars, 1, 1, null, true, false, "", null, 0, null, 0);
    }
    // Buffers are dropped here and resized from the result count in rebuildRowBuffers, so any
    // colors set before the reload are lost.
    for (int col = 0; col < columnCount; col++)
    {
      if (cellValues[col] != null) {
        cellValues[col] = null;
      }
      if ((hasLinkedData) && (cellColors != null))
      {
        if (cellColors[col] != null) {
          cellColors[col] = null;
        }
        if (cellColorSet[col] != null) {
          cellColorSet[col] = null;
        }
      }
      if ((hasLinkedData) && (cellTextColors != null))
      {
        if (cellTextColors[col] != null) {
          cellTextColors[col] = null;
        }
        if (cellTextColorSet[col] != null) {
          cellTextColorSet[col] = null;
        }
      }
    }
    rowCapacity = 0;
    
    hasAggregates = false;
    summaryRow = -1;
    totalsRow = -1;
    
    for (int col = 0; col < columnCount; col++)
    {
      if (columnAggregates[col] > 1)
      {
        columnTotals[col] = 0.0D;
        hasAggregates = true;
      }
      // Number formats and suffixes are evaluated again with tempVars, so separators and decimals
      // can depend on project variables at reload time.
      if (columnTypes[col] == 2)
      {
        if (columnWidthExpr[col].equals("")) {
          columnDecimals[col] = -1;
        } else {
          columnDecimals[col] = CUtil.StringToInt(form.CalculaExpressaoNum(columnWidthExpr[col], null));
        }
        thousandsSeparator[col] = form.CalculaExpressaoStr(columnThousandsExpr[col], tempVars);
        decimalSeparator[col] = form.CalculaExpressaoStr(columnDecimalExpr[col], tempVars);
        if (decimalSeparator[col].equals("")) {
          decimalSeparator[col] = ".";
        }
        if (thousandsSeparator[col].equals(decimalSeparator[col])) {
          thousandsSeparator[col] = "";
        }
      }
      columnSuffixes[col] = form.CalculaExpressaoStr(columnTotalExpr[col], tempVars);
    }
    baseQuery = query;
    
    if (queryCursor.useLocal)
    {
      queryOffset = 0;
      if (!CUtil.leftText(query, 6).equalsIgnoreCase("pragma")) {
        pagedQuery = (baseQuery + " LIMIT " + pageSizeText + " OFFSET " + CUtil.intToText(queryOffset));
      } else {
        pagedQuery = baseQuery;
      }
    }
    String sqlToUse = queryCursor.useLocal ? pagedQuery : baseQuery;
    if (!queryCursor.executeSql(sqlToUse))
    {
      String failure = "Error executing query!\r\n" + queryCursor.errorMessage;
      queryCursor.disconnect();
      busy = false;
      return failure;
    }
    rebuildRowBuffers();
    // For loadMode 1 the call returns after a 50 ms pause while the thread keeps filling. loading
    // is raised only once that thread runs, and readers such as getRowCount wait on it.
    if (loadMode == 1)
    {
      new Thread(new Runnable()
      {
        @Override
        public void run()
        {
          loading = true;
          cancelLoad = false;
          fillRows(loadMode);
          loading = false;
        }
      }).start();
      CUtil.sleepMillis(50);
    }
    else if (!fillRows(loadMode))
    {
      busy = false;
      return "Error adding records to table control!";
    }
    busy = false;
    return "";
  }
  
  @Override
  public String getValue()
  {
    return format;
  }
  
  /**
   * Sizes each column buffer to the current result count plus 102. For example, 500 rows give 602
   * slots, which leaves room for the two aggregate rows. A fresh adapter is set on the UI thread.
   */
  void rebuildRowBuffers()
  {
    rowCapacity = (queryCursor.getRowCount() + 2 + 100);
    for (int col = 0; col < columnCount; col++) {
      cellValues[col] = new String[rowCapacity];
    }
    CUtil.runOnUiThread(true, form.uiHandler, new UiAction()
    {
      @Override
      public void run()
      {
        GridAdapter adapter = new GridAdapter(ColumnControl.this);
        listView.setAdapter(adapter);
      }
    });
  }
  
  @Override
  public int getCount()
  {
    return getRowCount();
  }
  
  /**
   * Applies row appearance only when hasLinked is true; otherwise every argument is ignored. A
   * positive rowHeight is converted to pixels and stored in both configuredWidth and baseWidth.
   */
  void configureRows(boolean hasLinked, boolean hasAlternating, int rowHeight, boolean transparent, int defaultColor, int alternateColor, int highlightColor, int lightColor, int linkMode, boolean clickEnabled, boolean keyEnabled, boolean altColorEnabled)
  {
    if (!hasLinked) {
      return;
    }
    hasLinkedData = hasLinked;
    defaultRowColor = defaultColor;
    alternateRowColor = alternateColor;
    this.highlightColor = highlightColor;
    this.lightColor = lightColor;
    this.linkMode = linkMode;
    if ((hasLinked) && (rowHeight > 0)) {
      configuredWidth = (baseWidth = form.convertUnits(rowHeight, 2));
    }
    transparentBackground = transparent;
  }
  
  @Override
  public int getMaxValue()
  {
    return views[form.axisIndex].getHeight();
  }
  
  /**
   * Stores header font settings. A size of zero or less becomes 10. The style code maps to
   * text-style bits the same way refresh does, so code 7 gives 2.
   */
  public void setHeaderOptions(boolean visible, int fontSize, String fontName, int fontStyle, String backgroundColor)
  {
    hasHeaderRow = visible;
    textSize = fontSize;
    textColorName = fontName;
    headerStyleCode = fontStyle;
    headerBackground = backgroundColor;
    if (fontSize <= 0) {
      textSize = 10;
    }
    headerTextStyle = 0;
    if ((fontStyle == 1) || (fontStyle == 4) || (fontStyle == 5) || (fontStyle == 6)) {
      headerTextStyle = 1;
    }
    if ((fontStyle == 3) || (fontStyle == 4) || (fontStyle == 6) || (fontStyle == 7)) {
      headerTextStyle |= 0x2;
    }
    headerTypeface = CUtil.createTypeface(label, fontStyle);
  }
  
  @Override
  public View getView()
  {
    return containerLayout;
  }
  
  /**
   * Shows or hides one column and recomputes all widths and header positions.
   */
  void setColumnVisible(int col, boolean visible)
  {
    if (visible) {
      columnVisible[col] = 1;
    } else {
      columnVisible[col] = 0;
    }
    updateColumnWidths();
  }
  
  @Override
  public String getText2()
  {
    return defaultText;
  }
  
  /**
   * Sets a column width and marks it as measured (source -1), so updateColumnWidths keeps it. A
   * width of 0 or more is converted from form units. A negative width takes the widest formatted
   * cell plus padding of 0.6 * rowHeight (24 pixels for a 40-pixel row), over the first maxRows
   * rows or all rows when maxRows is 0 or less. -2 also counts the header title.
   */
  void measureColumn(int col, int width, int maxRows)
  {
    columnWidthSource[col] = -1;
    if (width >= 0)
    {
      columnWidths[col] = form.convertUnits(width, 1);
    }
    else
    {
      GridAdapter adapter = (GridAdapter)listView.getAdapter();
      TextView context = new TextView(form);
      context.setSingleLine(true);
      context.setTypeface(typeface, textStyle);
      context.setTextSize(CDadosCarregados.textSizeUnit, form.scaleValue(size[form.axisIndex]));
      
      int maxWidth = 0;
      int padding = (int)(rowHeight * 0.6D);
      
      for (int row = 0; (row < rowCount.get()) && ((row < maxRows) || (maxRows <= 0)); row++)
      {
        int measured = 0;
        try
        {
          measured = (int)context.getPaint().measureText(formatCell(row, col, cellValues[col][row])) + padding;
        }
        catch (Exception ignored) {}
        maxWidth = Math.max(maxWidth, measured);
      }
      if (width == -2)
      {
        int headerWidth = 0;
        try
        {
          headerWidth = (int)context.getPaint().measureText(columnTitles[col]) + padding;
        }
        catch (Exception ignored) {}
        maxWidth = Math.max(maxWidth, headerWidth);
      }
      columnWidths[col] = maxWidth;
      // Sizing the last column stretches it to fill the container when the columns would otherwise
      // end short. For example, 300 pixels of earlier columns in a 500-pixel container give it 200
      // pixels.
      if (col == columnCount - 1)
      {
        // The last column stretches to fill the remaining width of the control
        int previousTotal = 0;
        for (int idx = 0; idx < columnCount - 1; idx++) {
          previousTotal += columnWidths[idx] * columnVisible[idx];
        }
        int containerWidth = containerLayout.getLayoutParams().width;
        if (columnWidths[col] * columnVisible[col] + previousTotal < containerWidth) {
          columnWidths[col] = (containerWidth - previousTotal);
        }
      }
    }
  }
  
  /**
   * Copies each row to the next index, from the current count down to startRow + 1, leaving
   * startRow as a duplicate for the caller to overwrite. The buffers must have at least one spare
   * slot beyond the count.
   */
  void shiftRowsDown(int startRow)
  {
    for (int row = getRowCount(); row > startRow; row--) {
      for (int col = 0; col < columnCount; col++)
      {
        cellValues[col][row] = cellValues[col][(row - 1)];
        if ((hasLinkedData) && (cellColors != null) && (cellColorSet[col] != null))
        {
          cellColors[col][row] = cellColors[col][(row - 1)];
          cellColorSet[col][row] = cellColorSet[col][(row - 1)];
        }
        if ((hasLinkedData) && (cellTextColors != null) && (cellTextColorSet[col] != null))
        {
          cellTextColors[col][row] = cellTextColors[col][(row - 1)];
          cellTextColorSet[col][row] = cellTextColorSet[col][(row - 1)];
        }
      }
    }
  }
  
  @Override
  public int getPosition()
  {
    return views[form.axisIndex].getWidth();
  }
  
  /**
   * Copies query rows into the buffers page by page, updating aggregates and notifying the adapter
   * every 50 rows unless loadMode is 3. It then disconnects and, when aggregates exist, appends
   * the blank and totals rows. It returns false after showing a dialog if growth or a page query
   * fails.
   */
  boolean fillRows(int loadMode)
  {
    int remaining = queryCursor.getRowCount();
    int totalProcessed = 0;
    int pendingNotify = 0;
    
    while ((remaining > 0) && (!cancelLoad))
    {
      queryCursor.moveFirst();
      
      while ((!queryCursor.isEof()) && (!cancelLoad))
      {
        // The +2 keeps two spare slots, so the blank and totals rows appended at the end always
        // fit.
        if (totalProcessed + 2 >= rowCapacity)
        {
          notifyRowsAdded(pendingNotify);
          
          String growResult = growRowBuffers(true);
          if (!growResult.equals(""))
          {
            String uiError = "Error filling a ListView!\r\n" + growResult;
            CUtil.showDialogOnUiThread("Error", uiError, form, form.uiHandler);
            return false;
          }
          pendingNotify = 0;
        }
        for (int col = 0; col < columnCount; col++)
        {
          int sourceColumn = mode == 3 ? columnSourceIndex[col] : col;
          
          cellValues[col][totalProcessed] = queryCursor.getString(sourceColumn);
          // Minimum and maximum start from the first row's value; every other aggregate adds the
          // value to the running total.
          if (columnAggregates[col] == 5)
          {
            double value = CUtil.StringToDouble(cellValues[col][totalProcessed]);
            if ((totalProcessed == 0) || (value < columnTotals[col])) {
              columnTotals[col] = value;
            }
          }
          else if (columnAggregates[col] == 6)
          {
            double value = CUtil.StringToDouble(cellValues[col][totalProcessed]);
            if ((totalProcessed == 0) || (value > columnTotals[col])) {
              columnTotals[col] = value;
            }
          }
          else if (columnAggregates[col] > 1)
          {
            columnTotals[col] += CUtil.StringToDouble(cellValues[col][totalProcessed]);
          }
          // Each row is counted once, at its first column, in the batch still to be announced to
          // the adapter.
          if (col == 0) {
            pendingNotify++;
          }
        }
        if (cancelLoad) {
          break;
        }
        totalProcessed++;
        if ((totalProcessed % 50 == 0) && (loadMode != 3))
        {
          notifyRowsAdded(pendingNotify);
          pendingNotify = 0;
        }
        queryCursor.moveNext();
      }
      if (cancelLoad) {
        break;
      }
      // Local databases are read in pages of 200 rows
      if ((queryCursor.useLocal) && (remaining >= 200))
      {
        queryOffset += 200;
        if (!CUtil.leftText(baseQuery, 6).equalsIgnoreCase("pragma")) {
          pagedQuery = (baseQuery + " LIMIT " + pageSizeText + " OFFSET " + CUtil.LongToString(queryOffset));
        } else {
          pagedQuery = baseQuery;
        }
        if (!queryCursor.executeSql(pagedQuery))
        {
          CUtil.showDialogOnUiThread("Error", "Error filling a ListView!", form, form.uiHandler);
          return false;
        }
        remaining = queryCursor.getRowCount();
      }
      else
      {
        remaining = 0;
      }
    }
    if (loadMode != 3)
    {
      notifyRowsAdded(pendingNotify);
      pendingNotify = 0;
    }
    queryCursor.disconnect();
    // Once pending rows are announced, rowCount equals totalProcessed, so with 10 data rows the
    // blank row is 10 and the totals row is 11. Averages divide the sum by the row count, counts
    // store it, and results are formatted with formatDouble using 9 decimals.
    if (hasAggregates)
    {
      // An empty separator row followed by the totals row
      for (int col = 0; col < columnCount; col++) {
        cellValues[col][(rowCount.get() + pendingNotify)] = "";
      }
      summaryRow = totalProcessed;
      pendingNotify++;
      int totalsRowIndex = totalProcessed + 1;
      for (int col = 0; col < columnCount; col++)
      {
        cellValues[col][(rowCount.get() + pendingNotify)] = "";
        if (columnAggregates[col] > 1)
        {
          if (columnAggregates[col] == 3)
          {
            if (totalProcessed > 0) {
              columnTotals[col] /= totalProcessed;
            }
          }
          else if (columnAggregates[col] == 4) {
            columnTotals[col] = totalProcessed;
          }
          if (columnAggregates[col] == 7) {
            cellValues[col][(rowCount.get() + pendingNotify)] = columnCustomTotals[col];
          } else {
            cellValues[col][(rowCount.get() + pendingNotify)] = CUtil.formatDouble(columnTotals[col], 12, 9, false);
          }
        }
      }
      pendingNotify++;
      totalsRow = totalsRowIndex;
    }
    notifyRowsAdded(pendingNotify);
    return true;
  }
  
  @Override
  public int getWidth()
  {
    return views[form.axisIndex].getX();
  }
  
  /**
   * Adds a batch of rows to rowCount at once and to uiRowCount on the UI thread, then redraws.
   */
  void notifyRowsAdded(final int delta)
  {
    rowCount.addAndGet(delta);
    
    CUtil.runOnUiThread(false, form.uiHandler, new UiAction()
    {
      @Override
      public void run()
      {
        uiRowCount.addAndGet(delta);
        
        BaseAdapter adapter = (GridAdapter)listView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    });
  }
  
  @Override
  public int getHeight()
  {
    return views[form.axisIndex].getY();
  }
  
  /**
   * On the UI thread, places the header buttons in display order with a one-pixel gap after each,
   * then redraws when rows exist.
   */
  void notifyColumnsChanged()
  {
    CUtil.runOnUiThread(true, form.uiHandler, new UiAction()
    {
      @Override
      public void run()
      {
        if (hasHeaderRow)
        {
          int offset = 0;
          
          for (int i = 0; i < columnCount; i++)
          {
            AbsoluteLayout.LayoutParams params = new AbsoluteLayout.LayoutParams(Math.max(columnWidths[columnOrder[i]] * columnVisible[columnOrder[i]] - 1, 0), rowHeight, offset, 0);
            
            headerButtons[columnOrder[i]].setLayoutParams(params);
            offset += columnWidths[columnOrder[i]] * columnVisible[columnOrder[i]];
          }
        }
        if (rowCount.get() > 0)
        {
          ListView view = listView;
          if (view != null)
          {
            BaseAdapter adapter = (GridAdapter)view.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
      }
    });
  }
  
  /**
   * Reapplies the stored bounds in pixels to the container and scroll view, recomputes column
   * widths and the fit flag, and resizes the list height. With a header, the list height leaves
   * room for the header row.
   */
  @Override
  public void reset()
  {
    if (containerLayout != null)
    {
      refresh();
      int axis = form.axisIndex;
      AbsoluteLayout.LayoutParams params = new AbsoluteLayout.LayoutParams(form.convertUnits(views[axis].getWidth(), 1), form.convertUnits(views[axis].getHeight(), 2), form.convertUnits(views[axis].getX(), 1), form.convertUnits(views[axis].getY(), 2));
      
      containerLayout.setLayoutParams(params);
      
      params = new AbsoluteLayout.LayoutParams(form.convertUnits(views[axis].getWidth(), 1), form.convertUnits(views[axis].getHeight(), 2), 0, 0);
      
      horizontalScroll.setLayoutParams(params);
      
      updateColumnWidths();
    }
    updateWidthFit();
    ListView view = listView;
    if (view != null) {
      if (hasHeaderRow)
      {
        ViewGroup.LayoutParams listParams = view.getLayoutParams();
        listParams.height = (form.convertUnits(views[form.axisIndex].getHeight(), 2) - rowHeight);
        
        ViewGroup.LayoutParams parentParams = ((AbsoluteLayout)listView.getParent()).getLayoutParams();
        parentParams.height = form.convertUnits(views[form.axisIndex].getHeight(), 2);
      }
      else
      {
        ViewGroup.LayoutParams listParams = view.getLayoutParams();
        listParams.height = form.convertUnits(views[form.axisIndex].getHeight(), 2);
      }
    }
  }
  
  /**
   * On the UI thread, recalculates designer-sized column widths (measured columns keep their
   * width) and sums totalWidth in display order. It repositions the header buttons, sets the list
   * width, redraws and refreshes the fit flag.
   */
  void updateColumnWidths()
  {
    CUtil.runOnUiThread(true, form.uiHandler, new UiAction()
    {
      @Override
      public void run()
      {
        totalWidth = 0;
        
        for (int col = 0; col < columnCount; col++) {
          if (columnWidthSource[col] >= 0) {
            if (form.axisIndex != 0)
            {
              if ((CDadosCarregados.zoomLevel == 1) || (CDadosCarregados.zoomLevel == 2)) {
                columnWidths[col] = form.convertUnits(form.scaleWidth(columnWidthSource[col]), 1);
              } else {
                columnWidths[col] = form.convertUnits(columnWidthSource[col], 1);
              }
            }
            else {
              columnWidths[col] = form.convertUnits(columnWidthSource[col], 1);
            }
          }
        }
        int offset = 0;
        for (int i = 0; i < columnCount; i++)
        {
          totalWidth += columnWidths[columnOrder[i]] * columnVisible[columnOrder[i]];
          if (hasHeaderRow)
          {
            AbsoluteLayout.LayoutParams params = new AbsoluteLayout.LayoutParams(columnWidths[columnOrder[i]] * columnVisible[columnOrder[i]], rowHeight, offset, 0);
            
            headerButtons[columnOrder[i]].setLayoutParams(params);
            offset += columnWidths[columnOrder[i]] * columnVisible[columnOrder[i]];
          }
        }
        try
        {
          ((AbsoluteLayout.LayoutParams)listView.getLayoutParams()).width = totalWidth;
        }
        catch (Exception ignored) {}
        if (rowCount.get() > 0)
        {
          ListView view = listView;
          if (view != null)
          {
            BaseAdapter adapter = (GridAdapter)view.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        updateWidthFit();
      }
    });
  }
  
  /**
   * Stores the color text. A negative numeric value gives a transparent background; otherwise the
   * text is parsed as a color. The color is applied to the container and list unless
   * transparentBackground is set. Errors while updating views are ignored.
   */
  @Override
  public void setValue(String text)
  {
    foreColor = text;
    if (CUtil.StringToInt(text) < 0) {
      backgroundColor = 0;
    } else {
      backgroundColor = CUtil.parseColorOrBlack(text);
    }
    try
    {
      if (containerLayout != null)
      {
        if (transparentBackground) {
          containerLayout.setBackgroundColor(0);
        } else {
          containerLayout.setBackgroundColor(backgroundColor);
        }
      }
      if (listView != null)
      {
        if (transparentBackground)
        {
          listView.setBackgroundColor(0);
          listView.setCacheColorHint(0);
          listView.setScrollingCacheEnabled(false);
        }
        else
        {
          listView.setBackgroundColor(backgroundColor);
        }
        BaseAdapter adapter = (GridAdapter)listView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
    catch (Exception ignored) {}
  }
  
  /**
   * Waits while a load runs and the row is within 10 rows of the loaded edge, so a following read
   * finds the row filled.
   */
  public void ensureRowLoaded(int rowIndex)
  {
    if (rowIndex + 10 >= rowCount.get()) {
      while ((loading) && (rowIndex + 10 >= rowCount.get())) {
        CUtil.sleepMillis(250);
      }
    }
  }
  
  /**
   * Blocks the caller until no load is running.
   */
  void waitWhileLoading()
  {
    while (loading) {
      CUtil.sleepMillis(100);
    }
  }
  
  /**
   * STANDARD draws the container border with 1, 1, 1, 2 padding; any other source removes border
   * and padding.
   */
  @Override
  public void setSource(FormControl.ValueSource kind)
  {
    source = kind;
    if (containerLayout != null)
    {
      containerLayout.drawBorder = (kind == FormControl.ValueSource.STANDARD);
      if (kind == FormControl.ValueSource.STANDARD) {
        containerLayout.setPadding(1, 1, 1, 2);
      } else {
        containerLayout.setPadding(0, 0, 0, 0);
      }
    }
  }
  
  /**
   * The id is set on the container, so this needs containerLayout to exist already.
   */
  public void setViewId(int viewId)
  {
    this.viewId = viewId;
    containerLayout.setId(viewId);
  }
  
  @Override
  public void setStyle(String text)
  {
    format = text;
  }
  
  /**
   * Enables or disables the container and list together and lets the container recompute its focus
   * chain.
   */
  @Override
  public void setVisible(boolean isVisible)
  {
    active = isVisible;
    
    if (containerLayout != null) {
      containerLayout.setEnabled(isVisible);
    }
    if (listView != null)
    {
      listView.setEnabled(isVisible);
      container.assignNextFocus();
    }
  }
  
  /**
   * Sets the control height on the current axis, scaling at zoom level 2 on axis 1, and resizes
   * the container, scroll view, header layout and list. With a header the list gets the height
   * minus rowHeight.
   */
  @Override
  public void setPosition(int height)
  {
    if ((form.axisIndex == 1) && (CDadosCarregados.zoomLevel == 2)) {
      height = form.scaleHeight(height);
    }
    views[form.axisIndex].setHeight(height);
    if (containerLayout != null)
    {
      AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams)containerLayout.getLayoutParams();
      params.height = form.convertUnits(height, 2);
      containerLayout.setLayoutParams(params);
      AbsoluteLayout.LayoutParams scrollParams = (AbsoluteLayout.LayoutParams)horizontalScroll.getLayoutParams();
      scrollParams.height = form.convertUnits(height, 2);
      horizontalScroll.setLayoutParams(scrollParams);
    }
    if ((hasHeaderRow) && (contentLayout != null)) {
      contentLayout.getLayoutParams().height = form.convertUnits(height, 2);
    }
    if (listView != null)
    {
      if (hasHeaderRow) {
        listView.getLayoutParams().height = form.convertUnits(height, 2) - rowHeight;
      } else {
        listView.getLayoutParams().height = form.convertUnits(height, 2);
      }
    }
  }
  
  @Override
  public void setSize(int order)
  {
    flags = order;
  }
  
  /**
   * Stores the color name used as the default cell text color by getCellColors and redraws.
   */
  @Override
  public void setName(String color)
  {
    backColor = color;
    if (listView != null)
    {
      BaseAdapter adapter = (GridAdapter)listView.getAdapter();
      if (adapter != null) {
        adapter.notifyDataSetChanged();
      }
    }
  }
}
