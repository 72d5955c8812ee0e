package com.milerel.kclientlibv40;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.CompoundButton;
import android.widget.TableRow;

// ******************************************************************************************
// *** CLASS RadioGroupField
// *** A group of radio buttons.
// ******************************************************************************************

public class RadioGroupField extends FormControl
{
    int			columns;		// Number of columns in a table.
    int			itemCount = 0;	// Number of item fields to display.
    String[]	values = null;	// Values of the list items (Array of strings).
    String[]	captions = null; // Captions of the list items (Array of strings).
    int			answerSource = 0; // Use of the stored possible answers (MFPGR):
                                // 2=Stored answers first, then the answers from the source.
                                // 3=Answers from the source first, then the stored answers.
    int			sourceKind = 0; // [Source 1] Type of answer source:
                                // 2=Read answers from table.
                                // 3=Read answers from free SQL text expression.
    String		tableName3 = "";	// [Source 2] Name of table.
    String		tableOwner = "";	// [Source 2] Name of table owner.
    String		valueField = "";	// [Source 2] Name of value field.
    String		textField = "";		// [Source 2] Name of text field.
    String		dbVersion = "";		// [Source 2] Version as a string, such as "2.4".
    String		whereClause = "";	// [Source 2] WHERE clause.
    String		orderClause = "";	// [Source 2] ORDER BY clause.
    String		sourceTable = "";	// [Source 2] Name of the table to read answers from.
    String		query = "";			// [Source 3] SQL expression.
    int			selectedIndex = -1; // Index of the selected item field: 0 = first, 1 = second, etc.
    FormField[]		buttons = null; // Radio/Button field objects. Array of buttons.
    boolean		updating = false; // Set while the selection is changed from code; suppresses the X6 script.
    boolean		logOnFocus = true; // Run the X2 script on getting focus.
    boolean		logOnBlur = true; // Run the X3 script on losing focus.
    boolean		logOnCheck = true; // Run the X6 script on check.
    public FormTableLayout radioGroupView = null;
    int textStyle;
    Typeface t;
    
    public RadioGroupField()
    {
        level = 4;		// radio group.
        index = 0;
        views = new ViewBounds[2];
        views[0] = new ViewBounds();
        views[1] = new ViewBounds();
        name = "";
        updating = false;
    }
    
    //******************************************************************************************
    //*** IMPLEMENTATION OF PUBLIC INTERFACE METHODS
    //******************************************************************************************
    
    // Set the value (caption).
    @Override
    public void setCaption(final String caption)
    {
        defaultText = caption;
        
        if (values == null) // There are no buttons.
            return;
        
        if (buttons == null) // The radioGroupView hasn't been created yet.
            return;
        
        CUtil.runOnUiThread(true,form.uiHandler,new UiAction() {
            @Override
            public void run() {
                // The listener below checks this flag, so selection set from code updates
                // selectedIndex and notifies bound variables but never runs the X6 script; it
                // must be cleared again after the loop.
                updating = true; // Flag to prevent execution of onclick (click) script.	
                
                // Mark selected button.
                for (int i = 0; i < itemCount; i++)
                {
                    // Matching is against values, not captions, so a caption string that is only a
                    // display text selects nothing; a caption matching no value unchecks every
                    // button.
                    if (values[i].equals(caption))
                        buttons[i].setChecked(true);
                    else
                        buttons[i].setChecked(false);
                }
                updating = false;
            }
        });
    }
    
    // Set the width to a given number of logical units.
    @Override
    public void setSelectedIndex(int logicalUnits)
    {
        // At zoom level 2 the second axis stores scaled units, so every setter scales before
        // storing; skipping this would mix scaled and unscaled sizes.
        if (form.axisIndex == 1 && CDadosCarregados.zoomLevel == 2)
            logicalUnits = form.scaleWidth(logicalUnits);

        views[form.axisIndex].setWidth(logicalUnits);
        if (radioGroupView != null)
        {
            AbsoluteLayout.LayoutParams layoutParams = (AbsoluteLayout.LayoutParams)radioGroupView.getLayoutParams();
            layoutParams.width = form.convertUnits(logicalUnits,1);
            radioGroupView.setLayoutParams(layoutParams);
        }
        // Button widths are derived from the group width, so a width change must rebuild the
        // buttons, not only resize the table.
        refresh2(); // Rebuild the group.
    }
    
    // Set the left position (the column) to a given number of logical units.
    @Override
    public void setColumnCount(int logicalUnits)
    {
        if (form.axisIndex == 1 && CDadosCarregados.zoomLevel == 2)
            logicalUnits = form.scaleWidth(logicalUnits);
        
        views[form.axisIndex].setX(logicalUnits);
        if (radioGroupView != null)
        {
            AbsoluteLayout.LayoutParams layoutParams = (AbsoluteLayout.LayoutParams)radioGroupView.getLayoutParams();
            layoutParams.x = form.convertUnits(logicalUnits,1);
            radioGroupView.setLayoutParams(layoutParams);
        }
    }
    
    // Set the top position (the row) to a given number of logical units.
    @Override
    public void setRowCount(int logicalUnits)
    {
        if (form.axisIndex == 1 && CDadosCarregados.zoomLevel == 2)
            logicalUnits = form.scaleHeight(logicalUnits);
        
        views[form.axisIndex].setY(logicalUnits);
        if (radioGroupView != null)
        {
            AbsoluteLayout.LayoutParams layoutParams = (AbsoluteLayout.LayoutParams)radioGroupView.getLayoutParams();
            layoutParams.y = form.convertUnits(logicalUnits,2);
            radioGroupView.setLayoutParams(layoutParams);
        }
    }
    
    // Refresh the font style and typeface.
    @Override
    public void refresh()
    {
        // Evaluate the font style.
        textStyle = Typeface.NORMAL;
        // fontSize codes 1, 4, 5 and 6 add bold and 3, 4, 6 and 7 add italic, so 4 and 6 give bold
        // italic and 0 or 2 give normal.
        if (fontSize == 1 || fontSize == 4 || fontSize == 5 || fontSize == 6)
            textStyle |= Typeface.BOLD;
        if (fontSize == 3 || fontSize == 4 || fontSize == 6 || fontSize == 7)
            textStyle |= Typeface.ITALIC;
        
        t = CUtil.createTypeface(label, fontSize);
    }
    
    // Show or hide the control
    @Override
    public void applyEnabled(boolean value)
    {
        if (radioGroupView != null)
        {
            int visibility = (value) ? View.VISIBLE : View.INVISIBLE;
            radioGroupView.setVisibility(visibility);
            container.assignNextFocus();
        }
    }
    
    /**
     * Lays buttons out row by row, columns per row; with 5 items and 3 columns, rows hold 3 and 2
     * buttons. columns must be above zero, or the width division throws.
     */
    void buildButtons()
    {
        if (radioGroupView == null)
            return;
        
        // Evaluate the width and height of radioGroupView.
        int width = form.convertUnits(views[form.axisIndex].getWidth(),1);
        int height = form.convertUnits(views[form.axisIndex].getHeight(),2);
        
        // Create objects in an array of radio buttons.
        TableRow tableRow;
        int itemIndex = 0;
        // The array is shared with the table view so a reused view can hand the same buttons back
        // in createView.
        buttons = new FormField[itemCount];
        radioGroupView.rows = buttons;
        while (itemIndex < itemCount)
        {
            tableRow = new TableRow(form);
            int colIndex = 0;
            
            while (colIndex < columns && itemIndex < itemCount)
            {
                buttons[itemIndex] = new FormField(form);
                buttons[itemIndex].index = itemIndex;
                buttons[itemIndex].setText(captions[itemIndex]);
                buttons[itemIndex].setWidth(width/columns);
                // Height is split over the row count rounded up: height 100, 5 items and 3 columns
                // give 2 rows of 50 each.
                buttons[itemIndex].setHeight(height/(int)Math.ceil(itemCount/(double)columns));
                buttons[itemIndex].setFocusable(true);
                buttons[itemIndex].setTypeface(t, textStyle);
                buttons[itemIndex].setTextSize(CDadosCarregados.textSizeUnit, form.scaleValue(size[form.axisIndex]));
                // Text colour comes from backColor and background from foreColor; setName and
                // setValue follow the same swap.
                buttons[itemIndex].setTextColor(CUtil.parseColorOrBlack(backColor));
                try
                {
                    // A negative foreColor means a transparent background; a value that fails to
                    // parse leaves the default background.
                    if (CUtil.StringToInt(foreColor) < 0)
                        buttons[itemIndex].setBackgroundColor(Color.TRANSPARENT);
                    else
                        buttons[itemIndex].setBackgroundColor(CUtil.parseColorOrBlack(foreColor));
                }
                catch (Exception e)
                {
                
                }
                buttons[itemIndex].setEnabled(active);

                // Assign the handler for button mode.
                buttons[itemIndex].setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
                        // Only the newly checked button acts; unchecking the others from here
                        // fires this listener with false, which returns at once, so there is no
                        // recursion.
                        if (isChecked)
                        {
                            int i;
                            for (i = 0; i < itemCount; i++)
                            {
                                if (buttonView != buttons[i])
                                {
                                    // Buttons live in separate table rows, so exclusive selection
                                    // is kept by hand here rather than by a RadioGroup.
                                    buttons[i].setChecked(false);
                                }
                                else
                                    selectedIndex = buttons[i].index;
                            }
                            // Bound variables are notified even when the change came from code;
                            // only the script run depends on updating.
                            notifyChange(true);
                            if (logOnCheck && !updating)
                            {
                                ScriptCommands sc = new ScriptCommands(new Handler(),form);
                                sc.runLocalJob(form.formId,type,"X6");
                            }			
                        }
                    }
                    
                });
            
                // Set the focus listener.
                if (logOnFocus || logOnBlur)
                {
                	buttons[itemIndex].setOnFocusChangeListener(new View.OnFocusChangeListener() {
            			@Override
                        public void onFocusChange(View v, boolean hasFocus) {
            				if (hasFocus && logOnFocus)
            				{
            					ScriptCommands sc = new ScriptCommands(new Handler(),form);
            					sc.runLocalJob(form.formId,type,"X2");			
            				}
            				if (!hasFocus && logOnBlur)
            				{
            					ScriptCommands sc = new ScriptCommands(new Handler(),form);
            					sc.runLocalJob(form.formId,type,"X3");			
            				}
            			}
                    });
                }
                
                // Add the radio button to the table row.
                tableRow.addView(buttons[itemIndex]);
                itemIndex++;
                colIndex++;
            } // For each column.
            
            // Always true here, since the method returned early when the view was null.
            if (radioGroupView != null)
                radioGroupView.addView(tableRow);
        }
    }

    // Read the possible answers
    String loadAnswers()
    {
        // Clear the views on the UI thread.
        if (this.radioGroupView != null)
        {
            // View changes must run on the UI thread; the counters below are reset on the calling
            // thread.
            CUtil.runOnUiThread(true,form.uiHandler,new UiAction() {
                @Override
                public void run() {
                    radioGroupView.removeAllViews();
                }
            });
        }
        
        // Reset the number of radio buttons.
        itemCount = 0;
        // Cleared with the count so getText2 cannot index into answers that are about to be
        // replaced.
        selectedIndex = -1;
        
        // If readOnly mode and the field has already been loaded, restore the values
        // and captions from the loaded list.
        if (readOnly && restoreFromCache())
            return "";
        
        TempVars errLoc = new TempVars();
        errLoc.errorState = new CodeEntry();
        errLoc.errorState.code = 0;
        errLoc.errorState.index = 0;
        errLoc.errorState.name = "";
        errLoc.errorState.value = "";
        errLoc.recordCount = new IntHolder(0);
        errLoc.popup = new IntHolder(0);
        
        // Fetch the list of project variables.
        errLoc.subProjectPrefix = form.currentText;
        StringArrayHolder localProjectNumericVars = new StringArrayHolder(null);
        BoolArrayHolder localProjectStringVars = new BoolArrayHolder(null);
        CDadosCarregados.getTableVariables(form.currentText,localProjectNumericVars,localProjectStringVars);
        errLoc.variaveisProject = localProjectNumericVars.values;
        errLoc.variaveisStringProject = localProjectStringVars.values;
        boolean hasValueSection;

        DbQuery rs = new DbQuery(CDadosCarregados.mainDatabase);
        DatabaseConnection dbConn2 = new DatabaseConnection();
        
        StringHolder oh;
        String wh = "";
        String oc = "";
        
        // Read the stored possible answers, if asked for.
        SqlBuilder actionRunner = new SqlBuilder(form);
        String sql2;
        if (answerSource == 2 || answerSource == 3)
        {
            // Stored answers for this form and control, ordered by PGRPOS; column 0 is the value
            // and column 1 the caption, as readAnswers expects.
            sql2 = "Select PGRRSP, PGRSCR, PGRPOS From " + form.currentText + "MFPGR Where PGRIDJ = " + form.formId + 
            " And PGRIDC = " + CUtil.intToText(type) + " Order By PGRPOS";
            if (!rs.execute(sql2))
            {
                rs.close();
                return "Error reading possible answers from the Data Base!" + "\r\n" + rs.error;
            }
            // Stored answers count first; the source rows are added to this total below so one
            // pair of arrays holds both lists.
            itemCount = rs.getRowCount();
        }
        
        if (sourceKind == 2 || sourceKind == 3)
        {
            // Read answers from a DB table first, if specified.
            if (sourceKind == 2 || sourceKind == 3)
            {
                boolean result;
                if (sourceKind == 2) // From a database table config.
                    result = dbConn2.loadConfig(form.currentText, "", sourceTable, true);
                else // From a manually-entered database table.
                    result = dbConn2.loadConfig(tableOwner,tableName3,"",true);
                if (!result)
                {
                    rs.close();
                    return "Error reading the tables from the Data Base!" + "\r\n" + dbConn2.errorMessage;
                }
            }
            
            if (sourceKind == 2) // From a database table config.
            {
                hasValueSection = !valueField.equals("");
                if (dbConn2.autoQuery)
                {
                    if (hasValueSection)
                        sql2 = "Select \"" + textField + "\", \"" + valueField + "\"";
                    else
                        sql2 = "Select \"" + textField + "\"";
                }
                else
                {
                    if (hasValueSection)
                        sql2 = "Select " + textField + ", " + valueField;
                    else
                        sql2 = "Select " + textField;
                }
                if (dbConn2.autoQuery)
                    sql2 = sql2 + " From " + dbConn2.schemaPrefix + "\"" + sourceTable + "\"";
                else
                    sql2 = sql2 + " From " + dbConn2.schemaPrefix + sourceTable;
                // Appends the lock hint straight after the table name, before any WHERE text.
                if (dbConn2.noLoginOnly)
                    sql2 = sql2 + " (nolock)";
                
                // Evaluate Where and Order By clauses.
                oh = new StringHolder("");
                // Version "2.4" evaluates both clauses through evaluateSqlPart, which may rewrite
                // the base SQL in oh; other versions add only non-empty clauses.
                if (dbVersion.equals("2.4"))
                {
                    oh.value = sql2; // Pass in the generated SQL string.
                    oc = actionRunner.buildClause(orderClause,oh,dbConn2.autoQuery,dbConn2.noLoginOnly,dbConn2.schemaPrefix,errLoc);
                    wh = actionRunner.buildClause(whereClause,oh,dbConn2.autoQuery,dbConn2.noLoginOnly,dbConn2.schemaPrefix,errLoc);
                    sql2 = oh.value; // Take back the SQL string, which may have been modified.
                    if (!wh.equals(""))
                    {
                        wh = wh.trim(); // Remove extra spaces.
                        // A where clause that already starts with ORDER BY or GROUP BY, with one
                        // or two spaces, is appended as is instead of after Where.
                        if (CUtil.leftText(wh, 8).equalsIgnoreCase("ORDER BY") || CUtil.leftText(wh, 8).equalsIgnoreCase("GROUP BY") || 
                            CUtil.leftText(wh, 9).equalsIgnoreCase("ORDER  BY") || CUtil.leftText(wh, 9).equalsIgnoreCase("GROUP  BY"))
                            sql2 = sql2 + " " + wh;
                        else
                            sql2 = sql2 + " Where " + wh;
                    }
                    if (!oc.equals(""))
                        sql2 = sql2 + " Order By " + oc.trim(); // Remove extra spaces.
                }
                else
                {
                    // For WHERE clause.
                    if (!whereClause.equals(""))
                    {
                        oh.value = sql2;
                        wh = actionRunner.evaluateString(whereClause, errLoc, 1, 1, oh, dbConn2.autoQuery, dbConn2.noLoginOnly,
                                dbConn2.schemaPrefix, null, 0, null, 0);
                        sql2 = oh.value;
                        if (!wh.equals(""))
                            sql2 = sql2 + " Where " + wh;
                    }
                    // Evaluate ORDER BY clause.
                    if (!orderClause.equals(""))
                    {
                        wh = actionRunner.evaluateString(orderClause, errLoc, 1, 1, null,
                                true, // Always auto query.
                                false,
                                "",
                                null, 0, null, 0);
                        if (!wh.equals(""))
                            sql2 = sql2 + " Order By " + wh;
                    }
                }
            }
            else // From a free SQL Text expression.
            {
                // Parse and evaluate the expression.
                sql2 = actionRunner.evaluateString(query, errLoc, 1, 1, null,
                        true, // Always auto query.
                        false,
                        "",
                        null, 0, null, 0);
                // A free SQL query must return the caption in column 0 and the value in column 1.
                hasValueSection = true;
            }

            // Execute the SQL query to read answers from a config table.
            if (!dbConn2.executeSql(sql2))
            {
                return "Error filling the radio button group!" + "\r\n" + dbConn2.errorMessage;
            }
            itemCount += dbConn2.getRowCount();
            // With zero items the arrays keep their previous contents, and no rows will be written
            // to them.
            if (itemCount > 0)
            {
                values = new String[itemCount];
                captions = new String[itemCount];
            }
            
            IntHolder itemIndex;
            if (answerSource == 2) // Stored answers first, followed by the answers from the query.
            {
                // With answerSource 2 the stored answers fill slots from 0 and the query rows
                // continue at the shared index.
                itemIndex = new IntHolder(0);
                
                // Read the stored answers.
                readAnswers(rs,itemIndex);
            }
            else // Answers from the query first.
            {
                itemIndex = new IntHolder(0);
            }

            // Read the answers returned by the query.
            dbConn2.moveNext();
            while (!dbConn2.isEof())
            {
                // Read the answer's text.
                captions[itemIndex.value] = dbConn2.getString(0);
                
                // Read the field's value, which can be different from the field text.
                if (hasValueSection)
                    values[itemIndex.value] = dbConn2.getString(1);
                else
                    values[itemIndex.value] = dbConn2.getString(0);
                
                // Move to the next answer.
                itemIndex.value++;
                dbConn2.moveNext();
            }
            
            // With answerSource 3 the stored answers follow the query rows at the index where they
            // stopped.
            if (answerSource == 3)
            {
                // Read the stored answers.
                readAnswers(rs,itemIndex);
            }
            
            // Close the connection.
            dbConn2.disconnect();
        }
        else if (answerSource == 2 || answerSource == 3)
        {
            // Only stored answers are used when there is no external source.
            if (itemCount > 0)
            {
                values = new String[itemCount];
                captions = new String[itemCount];
            }
            
            // Read the stored answers.
            readAnswers(rs, new IntHolder(0));
        }
        
        // Create the radio button objects, already filled with Application Objects and method handlers.
        CUtil.runOnUiThread(true,form.uiHandler,new UiAction() {
            @Override
            public void run() {
                // Built on the UI thread after the arrays are filled, since buildButtons reads
                // itemCount, captions and t.
                buildButtons();
            }
        });

        // Clear
        rs.close();

        // Return the success result.
        return "";
    }

    // Restore the values and captions from the loaded list, if there is one.
    // Read the answers from the parent list, if available, rather than from the database.
    // Return true if the field was restored from cache, or false if not.
    boolean restoreFromCache()
    {
    	GridTableControl table = this.container.parentContainer;
    	if (table == null)
    		return false;

    	// Row indices count from 1 here; 0 or less means no row is selected, so nothing is cached.
    	int rowIndex = table.getSelectedIndex();
    	if (rowIndex <= 0)
    		return false;
    	PageControlSet source = table.getRow(rowIndex-1);
    	if (source == null)
    		return false;
    	
    	int i,j;
    	RadioGroupField f;
    	for (i = 0; i < source.type4Count; i++)
    	{
    		f = source.type4Controls[i];
    		// The matching control in the cached row is found by its type; the first match wins.
    		if (f.type == this.type)
    		{
    			this.itemCount = f.itemCount;

                // Reset the values and captions arrays and fill them in data
                // restored from the cache.
                values = null;
                captions = null;

                if (itemCount > 0)
                {
                    values = new String[itemCount];
                    captions = new String[itemCount];
                }
                
                for (j = 0; j < itemCount; j++)
                {
                    // Copies are taken element by element so later reloads of this field do not
                    // reuse the source arrays.
                    captions[j] = f.captions[j];
                    values[j] = f.values[j];
                }
                
                // Refresh the display.
                if (this.radioGroupView != null)
                {
                	// With no items the view is only cleared, since buildButtons would add
                	// nothing.
                	if (this.itemCount == 0)
                	{
                		CUtil.runOnUiThread(true,form.uiHandler,new UiAction() {
                            @Override
                            public void run() {
                            	radioGroupView.removeAllViews();
                            }
                        });
                	}
                	else
                	{
                		CUtil.runOnUiThread(true,form.uiHandler,new UiAction() {
                            @Override
                            public void run() {
                            	buildButtons();
                            }
                        });
                	}
                }
                
    			return true;
    		}
    	}
    	
    	return false;
    }
    
	// Reads the possible answers from the database
	void readAnswers(DbQuery rs, IntHolder itemIndex)
	{
        // Read the answers from the database.
        rs.moveFirst();
        // Writes from the given index on, so the caller must size the arrays for every stored and
        // source row.
        while (!rs.isEof())
        {
			// Read the answer's text.
			captions[itemIndex.value] = rs.readString(1); // PGRSCR
				
			// Read the field's value, which can be different from the field text.
			values[itemIndex.value] = rs.readString(0); // PGRRSP

			// Read the next answer.
			itemIndex.value++;
			rs.moveNext();
        }
	}
    
    // Fully refresh the field (e.g., after setting to read only mode).
    void refresh2()
    {
        // Save the current caption of the radio group (if any)
        final String caption = getText2();
        
        // Clear the table and rebuild its buttons.
        if (radioGroupView != null)
            radioGroupView.removeAllViews();
        // Rebuilding without clearing first would append duplicate rows.
        buildButtons();
        
        // Reevaluate the buttons' currently-selected state.
        setCaption(caption);
        
    }
    
    public void selectIndex(int selectIndex)
    {
    	// selectIndex 0 maps to -1 and clears the selection; values beyond itemCount are ignored.
    	final int target = selectIndex - 1; // Language index is 1-based, while the field is 0-based.
    	if (target < -1 || target >= itemCount)
    		return;
    	
    	if (buttons == null) // The radioGroupView hasn't been created yet.
    		return;
    	
    	CUtil.runOnUiThread(true,form.uiHandler,new UiAction() {
            @Override
            public void run() {
                updating = true; // Flag to prevent execution of onclick (click) script.	
                
                // Mark selected button.
                int i;
                if (target == -1)
                {
                	// Set by hand because unchecking buttons never fires the listener path that
                	// writes selectedIndex.
                	selectedIndex = -1;
                	for (i = 0; i < itemCount; i++)
                	{
                		buttons[i].setChecked(false);
                	}
                }
                else
                {
                	for (i = 0; i < itemCount; i++)
                	{
                		if (i == target)
                			buttons[i].setChecked(true);
                		else
                			buttons[i].setChecked(false);
                	}
                }
                updating = false;
            }
        });
    }

	// Notify the bound variables of the current value.
    void notifyChange( boolean notifyTable )
    {
    	// Notify the external variable.
		if (columnIndex >= 0 && columnIndex < 1000)
			CDadosCarregados.setVariable( null, null, columnIndex, getText2(), true, kind != 2, form.currentText );
	
		if (rowIndex >= 0 && rowIndex < 100)
		{
			CDadosCarregados.setVariable( form, null, rowIndex, getText2(), true, kind != 2, form.currentText );
		}
    }
    
    // Assign an ID to the control group itself.
    public void assignId(int id)
    {
        viewId = id;
        // Needs radioGroupView to exist, so it is only called after createView has made it.
        radioGroupView.setId(id);
    }
    
    // Set the script commands
    @Override
    public void setText2(String value)
    {
        // Every script is switched off first; only the commands listed in value turn back on, so
        // an empty value disables all three.
        logOnFocus = false;
        logOnBlur = false;
        logOnCheck = false;

        // Set the script commands from the passed in value, which can contain
        // a delimited list of script commands (e.g., X6 X3).
        if (value.equals(""))
            return;
        
        CMyToken t = new CMyToken(value,CDadosCarregados.tokenSeparator);
        String v;
        while (t.HasTokens())
        {
            v = t.GetNextToken();
            if (v.equalsIgnoreCase("X2"))
                logOnFocus = true;
            else if (v.equalsIgnoreCase("X3"))
                logOnBlur = true;
            else if (v.equalsIgnoreCase("X6"))
                logOnCheck = true;
        }
    }
    
    // Create the view.
    @Override
    public boolean createView(AbsoluteLayout vg, int id, Context c, View toReuse)
    {
        if (toReuse == null)
        {
            radioGroupView = new FormTableLayout(form,c);
        } else
        {
            radioGroupView = (FormTableLayout) toReuse;
            // A reused view keeps its buttons, so they are taken back without rebuilding unless
            // itemCount is above zero.
            buttons = radioGroupView.rows;
        }
        
        if (itemCount > 0)
            refresh2();
        radioGroupView.setFocusable(true);
        radioGroupView.setFocusableInTouchMode(true);
        
        // Replays every stored setting onto the new view; setCaption runs last so it can check the
        // rebuilt buttons.
        setEnabled(enabled);
        setSize(flags);
        setName(backColor);
        setValue(foreColor);
        setVisible(active);
        refresh();
        setSource(source);
        setCaption(defaultText);

        if (toReuse == null)
        {
            assignId(id);
            
            // A new view is placed at its base position; a reused one has its existing parameters
            // updated below.
            vg.addView(getView(), id, new AbsoluteLayout.LayoutParams(form.convertUnits(views[form.axisIndex].getWidth(),1),
                    form.convertUnits(views[form.axisIndex].getHeight(),2),
                    form.convertUnits(views[form.axisIndex].getX(), 1),
                    form.convertUnits(views[form.axisIndex].getY(), 2)));
        } else {
            // Update layout parameters, if previously cached.
            AbsoluteLayout.LayoutParams layoutParams = (AbsoluteLayout.LayoutParams) radioGroupView.getLayoutParams();
            layoutParams.x = form.convertUnits(views[form.axisIndex].getX(), 1);
            layoutParams.y = form.convertUnits(views[form.axisIndex].getY(), 2);
            layoutParams.width = form.convertUnits(views[form.axisIndex].getWidth(),1);
            layoutParams.height = form.convertUnits(views[form.axisIndex].getHeight(),2);
            radioGroupView.setLayoutParams(layoutParams);
        }
        
        return true;
    }
    
    @Override
    public boolean isValid()
    {
        // Keeps the current answer in defaultText before the view and buttons are dropped, so
        // getText2 and setCaption still work without them.
        defaultText = getText2();
        radioGroupView = null;
        buttons = null;
        return true;
    }
        
    //******************************************************************************************
    //*** IMPLEMENTATION OF INHERITED INTERFACE METHODS
    //******************************************************************************************
    
    // Return the selected button's caption.
    @Override
    public String getValue()
    {
        // Returns the button text, the caption, while getText2 returns the stored value.
        if (selectedIndex < 0)
            format = "";
        else if (buttons == null) // The view was dropped; the button text is the stored caption.
            format = (captions != null && selectedIndex < itemCount) ? captions[selectedIndex] : "";
        else if (buttons[selectedIndex] != null)
            format = buttons[selectedIndex].getText().toString();
        else
            format = "";
        
        return format;
    }
    
    @Override
    public String getText2()
    {
        // Before the buttons exist, the last stored caption stands in for the selection.
        if (buttons == null)
            return defaultText;
        
        if (selectedIndex < 0 || selectedIndex >= itemCount)
            return "";
        else
            return values[selectedIndex];
    }
    
    @Override
    public int getCount()
    {
        return itemCount;
    }

    @Override
    public int getMaxValue()
    {
        // Method names and stored fields do not line up here: getMaxValue gives the height,
        // getPosition the width and getWidth and getHeight give X and Y.
        return views[form.axisIndex].getHeight();
    }

    @Override
    public int getPosition()
    {
        return views[form.axisIndex].getWidth();
    }
    
    @Override
    public int getWidth()
    {
        return views[form.axisIndex].getX();
    }

    @Override
    public int getHeight()
    {
        return views[form.axisIndex].getY();
    }
    
    @Override
    public View getView()
    {
        return radioGroupView;
    }
    
    @Override
    public void reset()
    {
        if (radioGroupView != null)
        {
            refresh();
        
            int ai = form.axisIndex;
            radioGroupView.setLayoutParams(new AbsoluteLayout.LayoutParams(
                    form.convertUnits(views[ai].getWidth(),1),
                    form.convertUnits(views[ai].getHeight(),2),
                    form.convertUnits(views[ai].getX(),1),
                    form.convertUnits(views[ai].getY(),2)));
        }

        refresh2();
    }
    
    // Set the backcolor.
    @Override
    public void setValue(String value)
    {
        foreColor = value;
        if (radioGroupView == null)
            return;
        
        int color = CUtil.parseColorOrBlack(value);

        // Write the new backcolor to each button.
        for (int i = 0; i < itemCount; i++)
        {
            try { buttons[i].setBackgroundColor(color); } catch (Exception e) { }
        }
    }
    
    // Set the control kind (source).
    @Override
    public void setSource(ValueSource api)
    {
        source = api;
        if (radioGroupView == null)
            return;
        
        // Only the STANDARD kind is highlighted and gets a transparent background; other kinds
        // keep their current background.
        radioGroupView.highlighted = (source == ValueSource.STANDARD);
        if (source == ValueSource.STANDARD)
            radioGroupView.setBackgroundColor(Color.argb(0, 0, 0, 0));
    }
    
    @Override
    public void setStyle(String styleName)
    {
        format = styleName;
    }
    
    // Enable or disable the buttons.
    @Override
    public void setVisible(boolean value)
    {
        // Needs buttons to exist whenever itemCount is above zero, since it is not guarded by a
        // null check.
        for (int i = 0; i < itemCount; i++)
            buttons[i].setEnabled(value);
        active = value;
        container.assignNextFocus();
    }

    // Set the height to a given number of logical units.
    @Override
    public void setPosition(int logicalUnits)
    {
        // Height changes rebuild the group because each button height is derived from it.
        if (form.axisIndex == 1 && CDadosCarregados.zoomLevel == 2)
            logicalUnits = form.scaleHeight(logicalUnits);
        
        views[form.axisIndex].setHeight(logicalUnits);
        if (radioGroupView != null)
        {
            AbsoluteLayout.LayoutParams layoutParams = (AbsoluteLayout.LayoutParams)radioGroupView.getLayoutParams();
            layoutParams.height = form.convertUnits(logicalUnits,2);
            radioGroupView.setLayoutParams(layoutParams);
        }
        refresh2(); // Rebuild the group.
    }
    
    // Set the flags.
    @Override
    public void setSize(int flag)
    {
        flags = flag;
    }
    
    // Set the color of the radio button caption.
    @Override
    public void setName(String value)
    {
        backColor = value;
        if (radioGroupView == null)
            return;
        
        int color = CUtil.parseColorOrBlack(value);

        // Write the new text color to each button.
        for (int i = 0; i < itemCount; i++)
        {
            buttons[i].setTextColor(color);
        }
    }
}
