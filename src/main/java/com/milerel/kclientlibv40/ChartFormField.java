/*
 * Shows database query results as an androidplot chart inside an absolutely positioned form.
 * chartType 1 draws a pie, 2 and 3 draw a single bar or line series, 4 and 5 draw bars or lines
 * grouped by a key column, and 6 and 7 draw one bar or line series per selected value column.
 * buildDataQuery builds and runs the SQL, fills parallel per-point arrays, then calls
 * populateChart, which turns those arrays into series on the UI thread. Layout and style setters
 * record each value in fields or in views[form.axisIndex], and push it to chartView only when a
 * view exists. createView replays every recorded value onto a new or supplied view, and isValid
 * detaches it.
 */
package com.milerel.kclientlibv40;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.view.View;
import android.widget.AbsoluteLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.Arrays;
import java.util.List;

public class ChartFormField extends FormControl {

    /**
     * Chart kind: 1 builds a PieChart and 2 through 7 an XYPlot. createView picks the view class
     * from it, and refresh, setName and setValue cast chartView according to it, so it must be set
     * before the view is created.
     */
    int chartType;
    /**
     * Null until createView runs and again after isValid. Every setter that touches the view
     * checks it, so values set meanwhile are only stored and are replayed later by createView.
     */
    com.androidplot.Plot chartView = null;
    /**
     * Border color used while source is ValueSource.STANDARD; createView sets it to opaque black
     * (-16777216) before the first setSource call.
     */
    int borderColor;
    /**
     * Text size for axis tick labels and legend text, scaled through form.scaleValue in refresh,
     * where it also drives the graph's top and bottom margins.
     */
    int fontSize2 = 0;
    /**
     * When non-empty, this color text replaces the per-row color column for every point of types 1
     * to 5; types 6 and 7 take their colors from the labelColumn expressions instead.
     */
    String valueColorText = "";
    String domainLabelText;
    String rangeLabelText;
    /**
     * populateChart reads this text as an int and fixes the range's lower boundary to it; an empty
     * string leaves that boundary to the library.
     */
    String rangeMaxText;
    /**
     * Read as an int and used as the fixed upper range boundary; both boundary texts also feed the
     * left padding width in populateChart.
     */
    String rangeMinText;
    /**
     * Value step between range ticks; 0 leaves the library's own step.
     */
    double rangeStep;
    /**
     * Any value other than 2 makes the range grid lines transparent.
     */
    int gridMode;
    /**
     * Largest absolute point value from the last query, used only to size the left padding for
     * range labels.
     */
    double maxAbsValue;
    /**
     * 2 builds a SELECT from sourceTable and the column fields, and 3 evaluates fullQuery as an
     * expression; any other value loads no data, so populateChart just clears the chart.
     */
    int queryMode = 0;
    /**
     * lookupTable and lookupField are passed to loadConfig only in queryMode 3.
     */
    String lookupTable = "";
    String lookupField = "";
    /**
     * For types 6 and 7 in queryMode 2, a separator-delimited list of value columns, one series
     * each. For other types it is the value column, and when it is empty the first selected column
     * serves as the value too.
     */
    String legendFields = "";
    /**
     * First selected data column: it supplies the point labels in every layout, and also the
     * values when legendFields is empty.
     */
    String valueColumn = "";
    /**
     * Third selected column, holding a per-row color text for types 1 to 5. For types 6 and 7 and
     * for queryMode 3 it is a separator-delimited list of color expressions, one per series.
     */
    String labelColumn = "";
    /**
     * For types 4 and 5 in queryMode 2, the group key column that is selected first. For types 6
     * and 7 and for queryMode 3, a separator-delimited list of series name expressions.
     */
    String keyColumns = "";
    /**
     * Exactly "2.4" switches clause building to SqlBuilder.buildClause; any other value uses
     * evaluateString.
     */
    String serverVersion = "";
    String whereClause = "";
    String orderClause = "";
    String sourceTable = "";
    String fullQuery = "";
    /**
     * Number of loaded points and the used length of the per-point arrays; types 6 and 7 store
     * rows times series.
     */
    int pointCount = 0;
    /**
     * valueStrings, labelStrings and seriesColors are parallel arrays indexed by point, and they
     * are only reallocated when a query returns rows.
     */
    String[] valueStrings = null;
    String[] labelStrings = null;
    int[] seriesColors = null;
    /**
     * Series key of each point for types 4 to 7, matched against seriesKeys when series are built.
     */
    String[] groupKeys = null;
    /**
     * Point count of the largest series; it sets the bar width divisor, the end of the line domain
     * and how many domain labels exist.
     */
    int maxGroupSize = 0;
    /**
     * Labels of the first series that reached maxGroupSize; the domain axis formatter reads its
     * text from here.
     */
    String[] groupLabels = null;
    /**
     * Distinct series keys in first-seen order, with seriesCount as the number registered;
     * findSeriesIndex appends to both.
     */
    String[] seriesKeys = null;
    int seriesCount = 0;
    /**
     * Both flags are replaced by setText2 and read in createView and isValid to attach or detach
     * the click and long-click listeners.
     */
    boolean clickable = true;
    boolean longClickable = true;

    public ChartFormField() {
        domainLabelText = "";
        rangeLabelText = "";
        rangeMaxText = "";
        rangeMinText = "";
        rangeStep = 0.0;
        // 2 keeps range grid lines visible.
        gridMode = 2;
        maxAbsValue = 0.0;
        level = 12;
        index = 0;
        // Two stored bounds; form.axisIndex (0 or 1) picks which one the setters, getters and
        // layout code use.
        views = new ViewBounds[2];
        views[0] = new ViewBounds();
        views[1] = new ViewBounds();
        name = "";
    }

    @Override
    public void setCaption(String s) {
        // The caption becomes the chart title through setStyle, which also stores it in format.
        defaultText = s;
        setStyle(s);
    }

    @Override
    public void setSelectedIndex(int n) {
        // Stores the width, which getPosition reads back. On axis 1 under zoomLevel 2 the value is
        // scaled first. The stored value stays in form units, and the view gets it converted with
        // convertUnits mode 1 for horizontal values.
        if (form.axisIndex == 1 && CDadosCarregados.zoomLevel == 2) {
            n = form.scaleWidth(n);
        }
        views[form.axisIndex].setWidth(n);
        if (chartView != null) {
            AbsoluteLayout.LayoutParams layoutParams = (AbsoluteLayout.LayoutParams) chartView.getLayoutParams();
            layoutParams.width = form.convertUnits(n, 1);
            chartView.setLayoutParams(layoutParams);
        }
    }

    @Override
    public void setColumnCount(int n) {
        // Stores the X position, which getWidth reads back, with the same scaling and conversion
        // as the width setter.
        if (form.axisIndex == 1 && CDadosCarregados.zoomLevel == 2) {
            n = form.scaleWidth(n);
        }
        views[form.axisIndex].setX(n);
        if (chartView != null) {
            AbsoluteLayout.LayoutParams layoutParams = (AbsoluteLayout.LayoutParams) chartView.getLayoutParams();
            layoutParams.x = form.convertUnits(n, 1);
            chartView.setLayoutParams(layoutParams);
        }
    }

    @Override
    public void setRowCount(int n) {
        // Stores the Y position, which getHeight reads back; vertical values use scaleHeight and
        // convertUnits mode 2.
        if (form.axisIndex == 1 && CDadosCarregados.zoomLevel == 2) {
            n = form.scaleHeight(n);
        }
        views[form.axisIndex].setY(n);
        if (chartView != null) {
            AbsoluteLayout.LayoutParams layoutParams = (AbsoluteLayout.LayoutParams) chartView.getLayoutParams();
            layoutParams.y = form.convertUnits(n, 2);
            chartView.setLayoutParams(layoutParams);
        }
    }

    @Override
    public void setPosition(int n) {
        // Stores the height, which getMaxValue reads back.
        if (form.axisIndex == 1 && CDadosCarregados.zoomLevel == 2) {
            n = form.scaleHeight(n);
        }
        views[form.axisIndex].setHeight(n);
        if (chartView != null) {
            AbsoluteLayout.LayoutParams layoutParams = (AbsoluteLayout.LayoutParams) chartView.getLayoutParams();
            layoutParams.height = form.convertUnits(n, 2);
            chartView.setLayoutParams(layoutParams);
        }
    }

    @Override
    public void setSize(int n) {
        // Only records flags; createView replays it.
        flags = n;
    }

    @Override
    public void setName(String s) {
        // backColor holds the text color, parsed with parseColorOrBlack. It goes to the title and,
        // on XY charts, to the axis titles, tick labels and legend text.
        backColor = s;
        if (chartView != null) {
            Paint paint = chartView.getTitleWidget().getLabelPaint();
            if (paint != null) {
                paint.setColor(CUtil.parseColorOrBlack(s));
                chartView.setTitle(chartView.getTitle());
            }
            // Only XY plots (types 2 to 7) have axis and legend widgets, so pies skip this cast.
            if (chartType != 1) {
                com.androidplot.xy.XYPlot xyPlot = (com.androidplot.xy.XYPlot) chartView;
                Paint paint2 = xyPlot.getDomainLabelWidget().getLabelPaint();
                if (paint2 != null) {
                    paint2.setColor(CUtil.parseColorOrBlack(s));
                    xyPlot.setDomainLabel(xyPlot.getDomainLabel());
                }
                Paint paint3 = xyPlot.getRangeLabelWidget().getLabelPaint();
                if (paint3 != null) {
                    paint3.setColor(CUtil.parseColorOrBlack(s));
                    xyPlot.setRangeLabel(xyPlot.getRangeLabel());
                }
                // After each paint change the label is set again to its current text; the range
                // label is re-set for the tick and legend paints too.
                Paint paint4 = xyPlot.getGraphWidget().getDomainLabelPaint();
                if (paint4 != null) {
                    paint4.setColor(CUtil.parseColorOrBlack(s));
                    xyPlot.setRangeLabel(xyPlot.getRangeLabel());
                }
                Paint paint5 = xyPlot.getGraphWidget().getRangeLabelPaint();
                if (paint5 != null) {
                    paint5.setColor(CUtil.parseColorOrBlack(s));
                    xyPlot.setRangeLabel(xyPlot.getRangeLabel());
                }
                Paint paint6 = xyPlot.getLegendWidget().getTextPaint();
                if (paint6 != null) {
                    paint6.setColor(CUtil.parseColorOrBlack(s));
                    xyPlot.setRangeLabel(xyPlot.getRangeLabel());
                }
            }
        }
    }

    @Override
    public void refresh() {
        if (chartView != null) {
            // fontHeight sizes the title and axis titles from size[axisIndex], and labelHeight
            // sizes tick labels and legend from fontSize2. Both are scaled through
            // form.scaleValue, and every paint gets the typeface built from label and fontSize.
            int fontHeight = form.scaleValue(size[form.axisIndex]);
            int labelHeight = form.scaleValue(fontSize2);
            Paint paint = chartView.getTitleWidget().getLabelPaint();
            if (paint != null) {
                paint.setTypeface(CUtil.createTypeface(label, fontSize));
                paint.setTextSize(fontHeight);
                chartView.setTitle(chartView.getTitle());
            }
            if (chartType == 1) {
                com.androidplot.pie.PieChart pieChart = (com.androidplot.pie.PieChart) chartView;
                // A pie reserves top margin for the title only when the title text (format) is
                // non-empty.
                if (format.length() == 0) {
                    pieChart.getPieWidget().setMarginTop(0.0f);
                } else {
                    pieChart.getPieWidget().setMarginTop(fontHeight);
                }
            } else {
                com.androidplot.xy.XYPlot xyPlot = (com.androidplot.xy.XYPlot) chartView;
                // The top graph margin is three quarters of labelHeight, plus fontHeight when
                // there is a title; e.g. labelHeight 20 and fontHeight 30 give 15 without a title
                // and 45 with one.
                if (format.length() == 0) {
                    xyPlot.getGraphWidget().setMarginTop((int) (labelHeight * 0.75d));
                } else {
                    xyPlot.getGraphWidget().setMarginTop(((int) (labelHeight * 0.75d)) + fontHeight);
                }
                Paint paint3 = xyPlot.getDomainLabelWidget().getLabelPaint();
                if (paint3 != null) {
                    paint3.setTypeface(CUtil.createTypeface(label, fontSize));
                    paint3.setTextSize(fontHeight);
                    xyPlot.setDomainLabel(xyPlot.getDomainLabel());
                    // An empty domain title collapses its widget to zero height; otherwise the
                    // height is 1.2 times fontHeight, e.g. 36 for 30.
                    if (domainLabelText.length() == 0) {
                        xyPlot.getDomainLabelWidget().setHeight(0.0f, com.androidplot.ui.SizeLayoutType.ABSOLUTE);
                    } else {
                        xyPlot.getDomainLabelWidget().setHeight(fontHeight * 1.2f, com.androidplot.ui.SizeLayoutType.ABSOLUTE);
                    }
                }
                Paint paint4 = xyPlot.getRangeLabelWidget().getLabelPaint();
                if (paint4 != null) {
                    paint4.setTypeface(CUtil.createTypeface(label, fontSize));
                    paint4.setTextSize(fontHeight);
                    xyPlot.setRangeLabel(xyPlot.getRangeLabel());
                    // The left margin leaves room for the range title only when one is set.
                    if (rangeLabelText.length() == 0) {
                        xyPlot.getGraphWidget().setMarginLeft(0.0f);
                    } else {
                        xyPlot.getGraphWidget().setMarginLeft(fontHeight);
                    }
                }
                Paint paint5 = xyPlot.getGraphWidget().getDomainLabelPaint();
                if (paint5 != null) {
                    paint5.setTypeface(CUtil.createTypeface(label, fontSize));
                    paint5.setTextSize(labelHeight);
                    xyPlot.setDomainLabel(xyPlot.getDomainLabel());
                }
                Paint paint6 = xyPlot.getGraphWidget().getRangeLabelPaint();
                if (paint6 != null) {
                    paint6.setTypeface(CUtil.createTypeface(label, fontSize));
                    paint6.setTextSize(labelHeight);
                    xyPlot.setRangeLabel(xyPlot.getRangeLabel());
                }
                Paint paint7 = xyPlot.getLegendWidget().getTextPaint();
                if (paint7 != null) {
                    paint7.setTypeface(CUtil.createTypeface(label, fontSize));
                    paint7.setTextSize(labelHeight);
                    xyPlot.setRangeLabel(xyPlot.getRangeLabel());
                    // Types 4 to 7 show a legend row 1.2 × labelHeight tall; types 2 and 3 hide it
                    // with zero height.
                    if (chartType > 3) {
                        xyPlot.getLegendWidget().setHeight(1.2f * labelHeight, com.androidplot.ui.SizeLayoutType.ABSOLUTE);
                    } else {
                        xyPlot.getLegendWidget().setHeight(0.0f, com.androidplot.ui.SizeLayoutType.ABSOLUTE);
                    }
                }
                // The bottom margin stacks the tick labels, the legend row for types 4 to 7, and
                // the domain title if any; e.g. labelHeight 20 and fontHeight 30 on type 5 with a
                // domain title give 30 + 20 + 20 = 70.
                if (domainLabelText.length() == 0) {
                    int legendHeight = 0;
                    if (chartType > 3) {
                        legendHeight = labelHeight;
                    }
                    xyPlot.getGraphWidget().setMarginBottom(labelHeight + legendHeight);
                } else {
                    int legendHeight = 0;
                    if (chartType > 3) {
                        legendHeight = labelHeight;
                    }
                    xyPlot.getGraphWidget().setMarginBottom(fontHeight + labelHeight + legendHeight);
                }
                xyPlot.getGraphWidget().refreshLayout();
            }
        }
    }

    @Override // com.milerel.kclientlibv40.ControlBase
    public void applyEnabled(boolean visible) {
        if (chartView != null) {
            // INVISIBLE rather than GONE keeps the chart's space in the AbsoluteLayout.
            chartView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    void clearRenderers() {
        if (chartView != null) {
            // Runs on the UI thread through form.uiHandler, removing the series and also emptying
            // the renderer list.
            CUtil.runOnUiThread(true, form.uiHandler, new UiAction() {
                @Override // com.milerel.kclientlibv40.UiAction
                public void run() {
                    chartView.clear();
                    List rendererList = chartView.getRendererList();
                    if (rendererList != null) {
                        rendererList.clear();
                    }
                }
            });
        }
    }

    String buildDataQuery() {
        String query;
        // Point count is reset first, so getCount reports 0 after an error return, and with a
        // queryMode other than 2 or 3 populateChart only clears the chart.
        pointCount = 0;
        DatabaseConnection databaseConnection = new DatabaseConnection();
        SqlBuilder sqlBuilder = new SqlBuilder(form);
        TempVars tempVars = new TempVars();
        // Evaluation context for the expressions and clauses below: an empty error state, zeroed
        // counters, and the project's variable names and string flags loaded for form.currentText.
        CodeEntry errorState = new CodeEntry();
        tempVars.errorState = errorState;
        errorState.index = 0;
        errorState.code = 0;
        errorState.name = "";
        errorState.value = "";
        tempVars.recordCount = new IntHolder(0);
        tempVars.popup = new IntHolder(0);
        tempVars.subProjectPrefix = form.currentText;
        StringArrayHolder stringArrayHolder = new StringArrayHolder(null);
        BoolArrayHolder boolArrayHolder = new BoolArrayHolder(null);
        CDadosCarregados.getTableVariables(form.currentText, stringArrayHolder, boolArrayHolder);
        tempVars.variaveisProject = stringArrayHolder.values;
        tempVars.variaveisStringProject = boolArrayHolder.values;
        clearRenderers();
        // seriesKeys and seriesCount start empty because findSeriesIndex registers the series from
        // scratch on each load.
        seriesKeys = null;
        seriesCount = 0;
        if (queryMode == 2 || queryMode == 3) {
            // queryMode 2 loads the connection for form.currentText and sourceTable, and queryMode
            // 3 for lookupField and lookupTable. A failure returns the connection's message before
            // any SQL runs.
            if (queryMode == 2 ? !databaseConnection.loadConfig(form.currentText, "", sourceTable, true) : !databaseConnection.loadConfig(lookupField, lookupTable, "", true)) {
                clearRenderers();
                return databaseConnection.errorMessage;
            }
            String[] seriesColorTexts = null;
            String[] seriesNames = null;
            boolean hasLegendFields = true;
            if (queryMode == 2) {
                // Types 6 and 7 select the first column and then one column per legendFields
                // token. An empty token becomes the literal '' so column positions still match
                // seriesCount. E.g. valueColumn x with tokens a and b gives Select x, a, b and
                // seriesCount 2.
                if (chartType == 6 || chartType == 7) {
                    if (databaseConnection.autoQuery) {
                        query = "Select \"" + valueColumn + "\"";
                    } else {
                        query = "Select " + valueColumn;
                    }
                    CMyToken fieldTokens = new CMyToken(legendFields, CDadosCarregados.tokenSeparator);
                    while (fieldTokens.HasTokens()) {
                        String field = fieldTokens.GetNextToken();
                        if (field.length() == 0) {
                            field = "''";
                        } else if (databaseConnection.autoQuery) {
                            field = "\"" + field + "\"";
                        }
                        query = query + ", " + field;
                        seriesCount++;
                    }
                    // The name and color arrays get one spare slot, and are evaluated from the
                    // keyColumns and labelColumn tokens in series order.
                    seriesNames = new String[seriesCount + 1];
                    seriesColorTexts = new String[seriesCount + 1];
                    CMyToken keyTokens = new CMyToken(keyColumns, CDadosCarregados.tokenSeparator);
                    CMyToken labelTokens = new CMyToken(labelColumn, CDadosCarregados.tokenSeparator);
                    for (int i = 0; i < seriesCount; i++) {
                        seriesNames[i] = form.CalculaExpressaoStr(keyTokens.GetNextToken(), tempVars);
                        seriesColorTexts[i] = form.CalculaExpressaoStr(labelTokens.GetNextToken(), tempVars);
                    }
                } else {
                    // Other types select an optional key, then the label column, the value column
                    // and the color column. Without legendFields the first column is selected
                    // twice, so the color column stays third.
                    if (legendFields.equals("")) {
                        hasLegendFields = false;
                    }
                    query = "";
                    // Types 4 and 5 put the group key column first, which shifts the other columns
                    // by one (columnOffset below).
                    if (chartType == 4 || chartType == 5) {
                        if (databaseConnection.autoQuery) {
                            query = "\"" + keyColumns + "\", ";
                        } else {
                            query = keyColumns + ", ";
                        }
                    }
                    // With autoQuery every identifier is wrapped in double quotes, and a quoted ''
                    // is then turned back into a bare string literal.
                    if (databaseConnection.autoQuery) {
                        if (hasLegendFields) {
                            query = "Select " + query + "\"" + valueColumn + "\", \"" + legendFields + "\", \"" + labelColumn + "\"";
                        } else {
                            query = "Select " + query + "\"" + valueColumn + "\", \"" + valueColumn + "\", \"" + labelColumn + "\"";
                        }
                    } else if (hasLegendFields) {
                        query = "Select " + query + valueColumn + ", " + legendFields + ", " + labelColumn;
                    } else {
                        query = "Select " + query + valueColumn + ", " + valueColumn + ", " + labelColumn;
                    }
                    if (databaseConnection.autoQuery) {
                        query = query.replace("\"''\"", "''");
                    }
                }
                if (databaseConnection.autoQuery) {
                    query = query + " From " + databaseConnection.schemaPrefix + "\"" + sourceTable + "\"";
                } else {
                    query = query + " From " + databaseConnection.schemaPrefix + sourceTable;
                }
                // noLoginOnly appends a (nolock) table hint after the table name.
                if (databaseConnection.noLoginOnly) {
                    query = query + " (nolock)";
                }
                StringHolder stringHolder = new StringHolder("");
                // Version "2.4" builds both clauses with buildClause, which receives the query so
                // far in stringHolder and may rewrite it. The query is taken back from the holder
                // before the clauses are appended.
                if (serverVersion.equals("2.4")) {
                    stringHolder.value = query;
                    String orderText = sqlBuilder.buildClause(orderClause, stringHolder, databaseConnection.autoQuery, databaseConnection.noLoginOnly, databaseConnection.schemaPrefix, tempVars);
                    String whereText = sqlBuilder.buildClause(whereClause, stringHolder, databaseConnection.autoQuery, databaseConnection.noLoginOnly, databaseConnection.schemaPrefix, tempVars);
                    query = stringHolder.value;
                    if (!whereText.equals("")) {
                        String trim = whereText.trim();
                        // A where clause that already starts with ORDER BY or GROUP BY, with one
                        // or two spaces, is appended as it is instead of behind Where.
                        if (CUtil.leftText(trim, 8).equalsIgnoreCase("ORDER BY") || CUtil.leftText(trim, 8).equalsIgnoreCase("GROUP BY") || CUtil.leftText(trim, 9).equalsIgnoreCase("ORDER  BY") || CUtil.leftText(trim, 9).equalsIgnoreCase("GROUP  BY")) {
                            query = query + " " + trim;
                        } else {
                            query = query + " Where " + trim;
                        }
                    }
                    if (!orderText.equals("")) {
                        query = query + " Order By " + orderText.trim();
                    }
                } else {
                    // Other versions evaluate the where clause with the query in the holder, so it
                    // can also rewrite the query; the order clause is evaluated without the
                    // holder.
                    if (!whereClause.equals("")) {
                        stringHolder.value = query;
                        String whereText = sqlBuilder.evaluateString(whereClause, tempVars, 1, 1, stringHolder, databaseConnection.autoQuery, databaseConnection.noLoginOnly, databaseConnection.schemaPrefix, null, 0, null, 0);
                        query = stringHolder.value;
                        if (!whereText.equals("")) {
                            query = query + " Where " + whereText;
                        }
                    }
                    if (!orderClause.equals("")) {
                        String orderText = sqlBuilder.evaluateString(orderClause, tempVars, 1, 1, null, true, false, "", null, 0, null, 0);
                        if (!orderText.equals("")) {
                            query = query + " Order By " + orderText;
                        }
                    }
                }
            } else {
                // queryMode 3 runs fullQuery as evaluated, and its series count is one more than
                // CUtil.countFirstChar reports for keyColumns with the token separator. The name
                // and color arrays again get one spare slot.
                query = sqlBuilder.evaluateString(fullQuery, tempVars, 1, 1, null, true, false, "", null, 0, null, 0);
                int separatorCount = CUtil.countFirstChar(keyColumns, CDadosCarregados.tokenSeparator);
                this.seriesCount = separatorCount + 1;
                seriesNames = new String[separatorCount + 2];
                seriesColorTexts = new String[separatorCount + 2];
                CMyToken keyTokens = new CMyToken(keyColumns, CDadosCarregados.tokenSeparator);
                CMyToken labelTokens = new CMyToken(labelColumn, CDadosCarregados.tokenSeparator);
                for (int i = 0; i < seriesCount; i++) {
                    seriesNames[i] = form.CalculaExpressaoStr(keyTokens.GetNextToken(), tempVars);
                    seriesColorTexts[i] = form.CalculaExpressaoStr(labelTokens.GetNextToken(), tempVars);
                }
            }
            // On SQL failure the connection is closed and the chart cleared before the message is
            // returned.
            if (!databaseConnection.executeSql(query)) {
                databaseConnection.disconnect();
                clearRenderers();
                return "Error filling a combo box!\r\n" + databaseConnection.errorMessage;
            }

            // Types 6 and 7 read each row once per series, so they store rows × seriesCount
            // points; e.g. 5 rows and 3 series give 15.
            if (chartType == 6 || chartType == 7) {
                pointCount += databaseConnection.getRowCount() * seriesCount;
            } else {
                pointCount += databaseConnection.getRowCount();
            }
            int[] seriesIndex = null;
            // With no rows the old arrays are kept, but pointCount 0 stops populateChart from
            // reading them. seriesIndex holds one color per registered series and is sized by
            // point count, the most series there can be.
            if (pointCount > 0) {
                valueStrings = new String[pointCount];
                labelStrings = new String[pointCount];
                seriesColors = new int[pointCount];
                if (chartType == 4 || chartType == 5 || chartType == 6 || chartType == 7) {
                    groupKeys = new String[pointCount];
                    seriesKeys = new String[pointCount];
                    seriesIndex = new int[pointCount];
                }
            }
            maxAbsValue = 0.0d;
            IntHolder intHolder = new IntHolder(0);
            // columnOffset skips the group key column for types 4 and 5, and passCount repeats the
            // row scan once per value column for types 6 and 7.
            boolean grouped = chartType == 4 || chartType == 5;
            boolean multiColumn = chartType == 6 || chartType == 7;
            int columnOffset = grouped ? 1 : 0;
            int passCount = multiColumn ? seriesCount : 1;
            // seriesCount is reset after being copied into passCount, because findSeriesIndex
            // reuses it as the count of registered series.
            if (multiColumn) {
                seriesCount = 0;
            }
            // The default series color is opaque black (-16777216) until findSeriesIndex supplies
            // one.
            int color = -16777216;
            int paletteIndex = 0;
            // row keeps counting across passes, so each pass fills the next block of points; e.g.
            // with 5 rows, pass 1 fills points 5 to 9.
            int row = 0;
            for (int pass = 0; pass < passCount; pass++) {
                // Each pass rewinds the cursor, so the same rows are read again for the next column.
                databaseConnection.moveFirst();
                while (!databaseConnection.isEof()) {
                    // Grouped types key by column 0 with the color text in column 3, and
                    // multi-column types key by the series name of the current pass.
                    if (grouped) {
                        groupKeys[row] = databaseConnection.getString(0);
                        color = findSeriesIndex(databaseConnection.getString(0), databaseConnection.getString(3), seriesIndex);
                    } else if (multiColumn) {
                        groupKeys[row] = seriesNames[pass];
                        color = findSeriesIndex(seriesNames[pass], seriesColorTexts[pass], seriesIndex);
                    }
                    // The label comes from the first column after the key. The value comes from
                    // the pass's column for types 6 and 7, from the second column when
                    // legendFields is set, and otherwise from the label column itself.
                    labelStrings[row] = databaseConnection.getString(0 + columnOffset);
                    if (multiColumn) {
                        valueStrings[row] = databaseConnection.getString(pass + 1);
                    } else if (hasLegendFields) {
                        valueStrings[row] = databaseConnection.getString(columnOffset + 1);
                    } else {
                        valueStrings[row] = databaseConnection.getString(0 + columnOffset);
                    }
                    // The absolute value is used, so negative values widen the label padding as
                    // much as positive ones.
                    maxAbsValue = Math.max(maxAbsValue, Math.abs(CUtil.StringToDouble(valueStrings[row])));
                    String colorText;
                    // Color text priority: the series color for types 6 and 7, then
                    // valueColorText, then the third column.
                    if (multiColumn) {
                        colorText = seriesColorTexts[pass];
                    } else if (!valueColorText.equals("")) {
                        colorText = valueColorText;
                    } else {
                        colorText = databaseConnection.getString(columnOffset + 2);
                    }
                    // When the color text is empty, pies take successive palette colors based on
                    // foreColor, types 2 and 3 use opaque blue (-16776961), and grouped types use
                    // their series color.
                    if (colorText.equals("")) {
                        if (chartType == 1) {
                            seriesColors[row] = CUtil.pickPaletteColor(paletteIndex, CUtil.parseColorOrBlack(foreColor));
                            paletteIndex++;
                        } else if (chartType == 2 || chartType == 3) {
                            seriesColors[row] = -16776961;
                        } else if (chartType == 4 || chartType == 5 || chartType == 6 || chartType == 7) {
                            seriesColors[row] = color;
                        }
                    } else {
                        seriesColors[row] = CUtil.parseColorOrBlack(colorText);
                    }
                    row++;
                    databaseConnection.moveNext();
                }
            }
            databaseConnection.disconnect();
        }
        // Also runs when no query was made, so the chart is redrawn from pointCount and the arrays
        // as they stand.
        populateChart();
        return "";
    }

    // Returns the color of the series with this key, registering the series first if it is new.
    private int findSeriesIndex(String key, String defaultColor, int[] colors) {
        // Linear search over the registered keys; a repeated key returns its stored color, and its
        // defaultColor is ignored.
        for (int i = 0; i < this.seriesCount; i++) {
            if (key.equals(this.seriesKeys[i])) {
                return colors[i];
            }
        }
        int color;
        // A new series without a color text takes the palette color for its position, the same
        // call pies make for point n.
        if (defaultColor.equals("")) {
            color = CUtil.pickPaletteColor(this.seriesCount, CUtil.parseColorOrBlack(foreColor));
        } else {
            color = CUtil.parseColorOrBlack(defaultColor);
        }
        // The key and color are stored at index seriesCount; the arrays were sized to pointCount,
        // which bounds the number of distinct keys.
        this.seriesKeys[this.seriesCount] = key;
        colors[this.seriesCount] = color;
        this.seriesCount++;
        return color;
    }

    private void populateChart() {
        // All view work happens on the UI thread via form.uiHandler, reading the fields filled by
        // buildDataQuery.
        CUtil.runOnUiThread(true, form.uiHandler, new UiAction() {
            @Override // com.milerel.kclientlibv40.UiAction
            public void run() {
                com.androidplot.xy.SimpleXYSeries seriesAsXYSeries;
                if (chartView == null) {
                    return;
                }
                // The plot is cleared every time, so a load with no points leaves a blank chart.
                chartView.clear();
                if (pointCount == 0) {
                    return;
                }
                if (chartType == 1) {
                    // Each point becomes a pie slice labelled and colored from the parallel
                    // arrays; a donut size of 0 draws a full pie.
                    for (int i = 0; i < pointCount; i++) {
                        com.androidplot.pie.Segment slice = new com.androidplot.pie.Segment(labelStrings[i], CUtil.StringToDouble(valueStrings[i]));
                        com.androidplot.pie.SegmentFormatter formatterForSeries = new com.androidplot.pie.SegmentFormatter(Integer.valueOf(seriesColors[i]));
                        chartView.addSeries(slice, formatterForSeries);
                    }
                    ((com.androidplot.pie.PieRenderer) chartView.getRenderer(com.androidplot.pie.PieRenderer.class)).setDonutSize(0.0f, com.androidplot.pie.PieRenderer.DonutMode.PERCENT);
                } else if (chartType == 2 || chartType == 3) {
                    com.androidplot.xy.XYPlot xyPlot = (com.androidplot.xy.XYPlot) chartView;
                    // Only y values are given, so each point's index is its x value, which the
                    // domain formatter maps back to labelStrings.
                    Number[] datX = new Number[pointCount];
                    for (int i = 0; i < pointCount; i++) {
                        datX[i] = CUtil.StringToDouble(valueStrings[i]);
                    }
                    seriesAsXYSeries = new com.androidplot.xy.SimpleXYSeries(Arrays.asList(datX), com.androidplot.xy.SimpleXYSeries.ArrayFormat.Y_VALS_ONLY, "");
                    if (chartType == 2) {
                        // Bars are centered on range value 0 and take per-point colors through
                        // SeriesColorSet; lines use the first point's color.
                        xyPlot.centerOnRangeOrigin(0);
                        SeriesFormatter formatterForSeries2 = new SeriesFormatter(-16776961, -16776961, new SeriesColorSet[]{new SeriesColorSet(seriesAsXYSeries, seriesColors)});
                        xyPlot.addSeries(seriesAsXYSeries, formatterForSeries2);
                    } else if (chartType == 3) {
                        xyPlot.addSeries(seriesAsXYSeries, new com.androidplot.xy.LineAndPointFormatter(seriesColors[0], seriesColors[0], null, null));
                    }
                    // Single-series charts hide the legend.
                    xyPlot.getLegendWidget().setVisible(false);
                    xyPlot.setTicksPerRangeLabel(1);
                    if (rangeStep != 0.0d) {
                        xyPlot.setRangeStep(com.androidplot.xy.XYStepMode.INCREMENT_BY_VAL, rangeStep);
                    }
                    if (gridMode != 2) {
                        xyPlot.getGraphWidget().getRangeGridLinePaint().setColor(0);
                    }
                    if (!rangeMaxText.equals("")) {
                        xyPlot.setRangeLowerBoundary(CUtil.StringToInt(rangeMaxText), com.androidplot.xy.BoundaryMode.FIXED);
                    }
                    if (!rangeMinText.equals("")) {
                        xyPlot.setRangeUpperBoundary(CUtil.StringToInt(rangeMinText), com.androidplot.xy.BoundaryMode.FIXED);
                    }
                    xyPlot.setRangeLabel(rangeLabelText);
                    // One domain tick per index with step 1, with the domain grid and origin lines
                    // drawn transparent.
                    xyPlot.setTicksPerDomainLabel(1);
                    xyPlot.setDomainStepMode(com.androidplot.xy.XYStepMode.INCREMENT_BY_VAL);
                    xyPlot.setDomainStepValue(1.0d);
                    xyPlot.setDomainLabel(domainLabelText);
                    xyPlot.getGraphWidget().getDomainGridLinePaint().setColor(0);
                    xyPlot.getGraphWidget().getDomainOriginLinePaint().setColor(0);
                    // Left padding is the width, in the tick label paint, of the largest magnitude
                    // among the data and both boundary texts, formatted by CUtil.formatDouble and
                    // cut by one trailing character.
                    String text = CUtil.formatDouble(Math.max(Math.max(maxAbsValue, Math.abs(CUtil.StringToDouble(rangeMinText))), Math.abs(CUtil.StringToDouble(rangeMaxText))), 12, 1, true);
                    String leftText = CUtil.leftText(text, text.length() - 1);
                    xyPlot.getGraphWidget().setPaddingLeft(xyPlot.getGraphWidget().getRangeLabelPaint().measureText(leftText));
                    if (chartType == 2) {
                        // Bar width is 80% of the plot width minus margins and paddings (both
                        // truncated to int), integer-divided by pointCount, then times 0.8. E.g.
                        // width 1000, 100 of margins and paddings and 7 points give (800 - 100) /
                        // 7 = 100, so bars are 80 wide and the grid padding is 80 / 2 + 20 = 60 on
                        // each side.
                        float f = ((int) (xyPlot.getWidth() * 0.8d) - (int) (xyPlot.getGraphWidget().getMarginLeft() + xyPlot.getGraphWidget().getMarginRight()
                                + xyPlot.getGraphWidget().getPaddingLeft() + xyPlot.getGraphWidget().getPaddingRight())) / pointCount * 0.8f;
                        ((SeriesFormatterLookup) xyPlot.getRenderer(SeriesFormatterLookup.class)).setBarWidthStyle(com.androidplot.xy.BarRenderer.BarWidthStyle.FIXED_WIDTH, f);
                        xyPlot.getGraphWidget().setGridPadding(((f / 2.0f) + 20.0f), 10.0f, ((f / 2.0f) + 20.0f), 0.0f );
                    } else if (chartType == 3) {
                        // Line charts fix the domain from 0 to pointCount - 0.8, e.g. 0 to 4.2 for
                        // 5 points.
                        xyPlot.setDomainBoundaries(0, pointCount - 0.8d, com.androidplot.xy.BoundaryMode.FIXED);
                    }
                    // Domain ticks are rounded to the nearest index and shown as that point's
                    // label; indexes at or past pointCount show nothing, and parsing is not
                    // supported.
                    xyPlot.setDomainValueFormat(new NumberFormat() {
                        @Override // java.text.NumberFormat
                        public StringBuffer format(double value, StringBuffer buffer, FieldPosition position) {
                            return format(Math.round(value), buffer, position);
                        }
                        @Override // java.text.NumberFormat
                        public Number parse(String source, ParsePosition position) {
                            throw new UnsupportedOperationException("Not yet implemented.");
                        }
                        @Override // java.text.NumberFormat
                        public StringBuffer format(long value, StringBuffer buffer, FieldPosition position) {
                            return value < ((long) pointCount) ? new StringBuffer(labelStrings[(int) value]) : new StringBuffer("");
                        }
                    });
                    xyPlot.getGraphWidget().refreshLayout();
                } else if (chartType == 4 || chartType == 5 || chartType == 6 || chartType == 7) {
                    com.androidplot.xy.XYPlot xyPlot = (com.androidplot.xy.XYPlot) chartView;
                    SeriesColorSet[] groupData = new SeriesColorSet[seriesCount];
                    maxGroupSize = 0;
                    for (int g = 0; g < seriesCount; g++) { // For each series, point count is total groupKeys matching seriesKeys
                        int  n = 0;
                        for (int i = 0; i < pointCount; i++) {
                            if (seriesKeys[g].equals(groupKeys[i])) {
                                n += 1;
                            }
                        }
                        if (chartType == 6 && n == 1) {
                            n += 1; // a single-point line series gets a second point
                        }

                        // The second scan copies this series' values, labels and colors in point
                        // order, so labels[p] lines up with x index p.
                        Number[] datX = new Number[n];
                        String[] labels = new String[n];
                        int[] colors = new int[n];
                        int p = 0;
                        for (int i = 0; i < pointCount; i++) {
                            if (seriesKeys[g].equals(groupKeys[i])) {
                                datX[p] = CUtil.StringToDouble(valueStrings[i]);
                                labels[p] = labelStrings[i]; // Save for axis
                                colors[p] = seriesColors[i];
                                p += 1;
                            }
                        }
                        if (chartType == 6 && p == 1) { // second point of a single-point line series
                            datX[1] = 0;
                            labels[1] = labels[0];
                            colors[1] = colors[0];
                        }

                        // The series title is its key, which the visible legend shows for these
                        // types.
                        seriesAsXYSeries = new com.androidplot.xy.SimpleXYSeries(Arrays.asList(datX), com.androidplot.xy.SimpleXYSeries.ArrayFormat.Y_VALS_ONLY, "");
                        seriesAsXYSeries.setTitle(seriesKeys[g]);
                        // Bar types pass the shared groupData array, filled one entry per series
                        // as the loop goes on; line types use the series' first color.
                        if (chartType == 4 || chartType == 6) {
                            groupData[g] = new SeriesColorSet(seriesAsXYSeries, colors);
                            SeriesFormatter formatterForSeries3 = new SeriesFormatter(colors[0], colors[0], groupData);

                            xyPlot.addSeries(seriesAsXYSeries, formatterForSeries3 );
                        } else if (chartType == 5 || chartType == 7) {
                            xyPlot.addSeries(seriesAsXYSeries, new com.androidplot.xy.LineAndPointFormatter(colors[0], colors[0], null, null));
                        }
                        // The first series with the most points supplies the domain labels, since
                        // every series is drawn from index 0.
                        if (p > maxGroupSize) {
                            maxGroupSize = p;
                            groupLabels = labels;  // Remember labels for group with most bars
                        }
                    }
                    if (chartType == 4 || chartType == 6) {
                        xyPlot.centerOnRangeOrigin(0);
                    }
                    xyPlot.getLegendWidget().setVisible(true);
                    if (rangeStep != 0.0d) {
                        xyPlot.setRangeStep(com.androidplot.xy.XYStepMode.INCREMENT_BY_VAL, rangeStep);
                    }
                    if (gridMode != 2) {
                        xyPlot.getGraphWidget().getRangeGridLinePaint().setColor(0);
                    }
                    xyPlot.setTicksPerRangeLabel(1);
                    if (!rangeMaxText.equals("")) {
                        xyPlot.setRangeLowerBoundary( CUtil.StringToInt(rangeMaxText), com.androidplot.xy.BoundaryMode.FIXED);
                    }
                    if (!rangeMinText.equals("")) {
                        xyPlot.setRangeUpperBoundary(CUtil.StringToInt(rangeMinText), com.androidplot.xy.BoundaryMode.FIXED);
                    }
                    xyPlot.setRangeLabel(rangeLabelText);
                    xyPlot.setTicksPerDomainLabel(1);
                    xyPlot.setDomainStepMode(com.androidplot.xy.XYStepMode.INCREMENT_BY_VAL);
                    xyPlot.setDomainStepValue(1.0d);
                    xyPlot.setDomainLabel(domainLabelText);
                    xyPlot.getGraphWidget().getDomainGridLinePaint().setColor(0);
                    xyPlot.getGraphWidget().getDomainOriginLinePaint().setColor(0);

                    String numText = CUtil.formatDouble(Math.max(Math.max(maxAbsValue, Math.abs(CUtil.StringToDouble(rangeMinText))),
                            Math.abs(CUtil.StringToDouble(rangeMaxText))), 12, 1, true);
                    // The padding text is cut by two trailing characters here, one more than for
                    // types 2 and 3.
                    String leftText = CUtil.leftText(numText, numText.length() - 2);
                    xyPlot.getGraphWidget().setPaddingLeft(xyPlot.getGraphWidget().getRangeLabelPaint().measureText(leftText));

                    if (chartType == 4 || chartType == 6) {
                        // Grouped bar width divides by maxGroupSize and keeps 90%, with bars of
                        // different series side by side; e.g. 700 usable pixels and 7 points per
                        // group give 90.
                        float f = ((int) (xyPlot.getWidth() * 0.8d) - (int) (xyPlot.getGraphWidget().getMarginLeft() + xyPlot.getGraphWidget().getMarginRight()
                                + xyPlot.getGraphWidget().getPaddingLeft() + xyPlot.getGraphWidget().getPaddingRight())) / maxGroupSize * 0.9f;
                        ((SeriesFormatterLookup) xyPlot.getRenderer(SeriesFormatterLookup.class)).setBarWidthStyle(com.androidplot.xy.BarRenderer.BarWidthStyle.FIXED_WIDTH, f);
                        xyPlot.getGraphWidget().setGridPadding(((f / 2.0f) + 20.0f), 10.0f, ((f / 2.0f) + 20.0f), 0.0f);
                        ((SeriesFormatterLookup) xyPlot.getRenderer(SeriesFormatterLookup.class)).setBarRenderStyle(com.androidplot.xy.BarRenderer.BarRenderStyle.SIDE_BY_SIDE);
                    } else if (chartType == 5 || chartType == 7) {
                        // Grouped line charts end the domain at maxGroupSize - 0.8.
                        xyPlot.setDomainBoundaries(0, maxGroupSize - 0.8d, com.androidplot.xy.BoundaryMode.FIXED);
                    }
                    // Labels come from groupLabels, limited by maxGroupSize.
                    xyPlot.setDomainValueFormat(new NumberFormat() {
                        @Override // java.text.NumberFormat
                        public StringBuffer format(double value, StringBuffer buffer, FieldPosition position) {
                            return format(Math.round(value), buffer, position);
                        }

                        @Override // java.text.NumberFormat
                        public StringBuffer format(long value, StringBuffer buffer, FieldPosition position) {
                            return value < ((long) maxGroupSize) ? new StringBuffer(groupLabels[(int) value]) : new StringBuffer("");
                        }

                        @Override // java.text.NumberFormat
                        public Number parse(String source, ParsePosition position) {
                            throw new UnsupportedOperationException("Not yet implemented.");
                        }
                    });

                    xyPlot.getGraphWidget().refreshLayout();
                }
                chartView.redraw();
            }
        });
    }

    /**
     * Stores the tick and legend text size and reapplies all fonts and margins.
     */
    public void setFontSize(int i) {
        fontSize2 = i;
        refresh();
    }

    /**
     * Draws the chart into a bitmap the size of its layout params and writes it as type 1 BMP, 2
     * JPEG, 4 PCX or 5 PNG, with JPEG and PNG at quality 100; other types write nothing.
     */
    public void exportImage(String filePath, int type) throws Exception {
        try {
            Bitmap bitmap =  Bitmap.createBitmap(chartView.getLayoutParams().width, chartView.getLayoutParams().height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            boolean needRestore = false;
            chartView.layout(chartView.getLeft(), chartView.getTop(), chartView.getRight(), chartView.getBottom());
            // Under STANDARD the source switches to NONE for the drawing, which paints the border
            // in the background color from foreColor, and is restored afterwards.
            if (source == ValueSource.STANDARD) {
                setSource( ValueSource.NONE);
                needRestore = true;
            }
            chartView.draw(canvas);
            if (needRestore) {
                setSource( ValueSource.STANDARD);
            }
            File chartFile = new File(filePath);
            switch (type) {
                case 1:
                    CUtil.saveBmpFile(bitmap, filePath, false, false);
                    return;
                case 2:
                    chartFile.createNewFile();
                    FileOutputStream fos = new FileOutputStream(chartFile);
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                    fos.flush();
                    fos.close();
                    return;
                case 4:
                    CUtil.savePcxFile(bitmap, filePath);
                    return;
                case 5:
                    chartFile.createNewFile();
                    FileOutputStream fos2 = new FileOutputStream(chartFile);
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos2);
                    fos2.flush();
                    fos2.close();
                    return;
                default:
                    return;
            }
        } catch (OutOfMemoryError e) {
            throw new Exception("Out of memrory!\r\n" + e.getMessage());
        }
    }

    /**
     * Assumes chartView is set; createView calls it right after building a new view.
     */
    public void setViewId(int i) {
        viewId = i;
        chartView.setId(i);
    }

    @Override
    public void setText2(String s) {
        // Both interactions start disabled and are re-enabled only by the options X1 (click) and
        // X18 (long click), matched ignoring case; an empty string leaves both off. Listeners are
        // attached in createView, so this takes effect only if it runs before that.
        clickable = false;
        longClickable = false;
        if (!s.equals("")) {
            CMyToken optionTokens = new CMyToken(s, CDadosCarregados.tokenSeparator);
            while (optionTokens.HasTokens()) {
                String option = optionTokens.GetNextToken();
                if (option.equalsIgnoreCase("X1")) {
                    clickable = true;
                } else if (option.equalsIgnoreCase("X18")) {
                    longClickable = true;
                }
            }
        }
    }

    @Override // com.milerel.kclientlibv40.ControlBase
    public boolean createView(AbsoluteLayout container, final int id, Context context, final View theView) {
        // With no supplied view, a new PieChart or XYPlot is built from chartType; grouped types
        // size the legend to 1.2 × its text size, and the others hide it.
        if (theView == null) {
            if (chartType == 1) {
                chartView = new com.androidplot.pie.PieChart(context, "");
            } else if (chartType == 2 || chartType == 3 || chartType == 4 || chartType == 5 || chartType == 6 || chartType == 7) {
                chartView = new com.androidplot.xy.XYPlot(context, "");
                if (chartType == 4 || chartType == 5 || chartType == 6 || chartType == 7) {
                    ((com.androidplot.xy.XYPlot) chartView).getLegendWidget().setHeight(1.2f * ((com.androidplot.xy.XYPlot) chartView).getLegendWidget().getTextPaint().getTextSize());
                } else {
                    ((com.androidplot.xy.XYPlot) chartView).getLegendWidget().setHeight(0.0f);
                }
            }
        } else {
            this.chartView = (com.androidplot.Plot) theView;
        }
        // Every stored property is replayed onto the view in this order. borderColor is set first
        // because setSource, called from setValue and again below, reads it.
        chartView.setPlotMargins(0, 0, 0, 0);
        borderColor = -16777216;
        setEnabled(enabled);
        setSize(flags);
        setName(backColor);
        setValue(foreColor);
        setStyle(format);
        refresh();
        setSource( source);
        setVisible(active);
        // Draws whatever data is already loaded.
        populateChart();
        // A new view gets its id and is added to the container at the stored bounds converted to
        // pixels; a supplied view only has its layout params updated.
        if (theView == null) {
            setViewId(id);
            container.addView(getView(), id, new AbsoluteLayout.LayoutParams( form.convertUnits(views[form.axisIndex].getWidth(), 1), form.convertUnits(views[form.axisIndex].getHeight(), 2), form.convertUnits(views[form.axisIndex].getX(), 1), form.convertUnits(views[form.axisIndex].getY(), 2)));
        } else {
            AbsoluteLayout.LayoutParams layoutParams = (AbsoluteLayout.LayoutParams) chartView.getLayoutParams();
            layoutParams.x = form.convertUnits(views[form.axisIndex].getX(), 1);
            layoutParams.y = form.convertUnits(views[form.axisIndex].getY(), 2);
            layoutParams.width = form.convertUnits(views[form.axisIndex].getWidth(), 1);
            layoutParams.height = form.convertUnits(views[form.axisIndex].getHeight(), 2);
            chartView.setLayoutParams(layoutParams);
        }
        if (clickable && chartView != null) {
            chartView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A click runs the form's local job for this control with the option code X1.
                    new ScriptCommands(new Handler(), form).runLocalJob(form.formId, type, "X1");
                }
            });
        }
        if (longClickable && chartView != null) {
            chartView.setOnLongClickListener(new View.OnLongClickListener() {

                @Override // android.view.View.OnLongClickListener
                public boolean onLongClick(View v) {
                    // A long click first selects the row of the parent grid holding this control,
                    // if there is one, then runs the X18 job; returning true consumes the event.
                    GridTableControl gridTableControl = ChartFormField.this.container.parentContainer;
                    if (gridTableControl != null) {
                        gridTableControl.selectRowOf(ChartFormField.this.container, false);
                    }
                    new ScriptCommands(new Handler(), form).runLocalJob(form.formId, type, "X18");
                    return true;
                }
            });
        }
        return true;
    }

    @Override // com.milerel.kclientlibv40.ControlBase
    public boolean isValid() {
        // Removes the listeners attached by createView and drops the view, after which the setters
        // only store values; it always returns true.
        if (chartView != null) {
            if (clickable) {
                chartView.setOnClickListener(null);
            }
            if (longClickable) {
                chartView.setOnLongClickListener(null);
            }
        }
        this.chartView = null;
        return true;
    }

    @Override // com.milerel.kclientlibv40.ControlBase
    public String getValue() {
        // Without a view the stored title text is returned. With one, pies report the title read
        // on the UI thread and XY charts return an empty string.
        if (chartView == null) {
            return format;
        }
        StringHolder stringHolder = new StringHolder("");
        CUtil.runOnUiThread(true, form.uiHandler, new UiAction() {
            @Override // com.milerel.kclientlibv40.UiAction
            public void run() {
                if (chartType == 1) {
                    stringHolder.value = chartView.getTitle();
                }
            }
        });
        return stringHolder.value;
    }

    @Override
    public int getCount() {
        // Points from the last load, or 0 after a failed one.
        return pointCount;
    }

    @Override
    public int getMaxValue() {
        // The getters mirror the setters' pairing: getMaxValue returns the height, getPosition the
        // width, getWidth X and getHeight Y.
        return views[form.axisIndex].getHeight();
    }

    @Override
    public View getView() {
        return this.chartView;
    }

    @Override
    public String getText2() {
        return getValue();
    }

    @Override
    public int getPosition() {
        return views[form.axisIndex].getWidth();
    }

    @Override
    public int getWidth() {
        return views[form.axisIndex].getX();
    }

    @Override
    public int getHeight() {
        return views[form.axisIndex].getY();
    }

    @Override
    public void reset() {
        // Reapplies fonts and margins, then rebuilds the layout params from the bounds for the
        // current form.axisIndex.
        if (chartView != null) {
            refresh();
            int currentIndex = form.axisIndex;
            chartView.setLayoutParams(new AbsoluteLayout.LayoutParams(form.convertUnits(views[currentIndex].getWidth(), 1), form.convertUnits(views[currentIndex].getHeight(), 2), form.convertUnits(views[currentIndex].getX(), 1), form.convertUnits(views[currentIndex].getY(), 2)));
        }
    }

    @Override
    public void setValue(String text) {
        // foreColor is the background color: it fills the view, the plot's background paint and,
        // for XY charts, the graph and grid backgrounds. Layer type 1 is View.LAYER_TYPE_SOFTWARE.
        foreColor = text;
        if (chartView != null) {
            int color = CUtil.parseColorText(text);
            chartView.setBackgroundColor(color);
            chartView.getBackgroundPaint().setColor(color);
            chartView.setLayerType(1, null);
            if (chartType == 1) {
                com.androidplot.pie.PieChart pieChart = (com.androidplot.pie.PieChart) chartView;
            } else if (chartType == 2 || chartType == 3 || chartType == 4 || chartType == 5 || chartType == 6 || chartType == 7) {
                com.androidplot.xy.XYPlot xyPlot = (com.androidplot.xy.XYPlot) chartView;
                xyPlot.getGraphWidget().getBackgroundPaint().setColor(color);
                xyPlot.getGraphWidget().getGridBackgroundPaint().setColor(color);
            }
            // The border is recomputed because outside STANDARD it uses this same color.
            setSource( source);
        }
    }

    @Override
    public void setSource(ValueSource source) {
        this.source = source;
        if (chartView != null) {
            // STANDARD draws the border in borderColor; any other source draws it in the
            // background color from foreColor.
            if (this.source == ValueSource.STANDARD) {
                chartView.getBorderPaint().setColor(borderColor);
            } else {
                chartView.getBorderPaint().setColor(CUtil.parseColorText(foreColor));
            }
        }
    }

    @Override
    public void setStyle(String style) {
        format = style;
        if (chartView != null) {
            // The title is set on the UI thread together with setDisplay, using the stored font
            // values.
            CUtil.runOnUiThread(true, form.uiHandler, new UiAction() {
                @Override // com.milerel.kclientlibv40.UiAction
                public void run() {
                    chartView.setTitle(style);
                    setDisplay( label, size[form.axisIndex], fontSize2, fontSize);
                }
            });
        }
    }

    @Override
    public void setVisible(boolean visible) {
        // Only stores the flag, which createView passes here again; the view's own visibility is
        // handled in applyEnabled.
        active = visible;
    }
}
