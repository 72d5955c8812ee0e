/*
 * A drop-down field of a form that wraps a SpinnerView and keeps its options in two parallel
 * arrays, with shown labels in one and returned keys in the other. loadItems fills those arrays
 * from template answer rows, from a database query, or from both. When the control sits in a grid
 * row and is read-only, it copies them from the same control in the row above instead. Spinner
 * position optionCount is used as a "dummy" entry that stands for no selection, and noSelection
 * and selectedIndex track that state across threads. Layout, style and scripts are stored on the
 * control, so createView can rebuild a spinner and isValid can release it without losing the
 * current value.
 */
package com.milerel.kclientlibv40;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.NinePatch;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.NinePatchDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.util.StateSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;

import com.sysdevmobile.MSSTabletV50.R;

public class ComboField extends FormControl
{
	/**
	 * Number of real options in labels and values; spinner position optionCount is the
	 * no-selection entry.
	 */
	int optionCount = 0;
	String[] labels = null;   // shown texts
	String[] values = null;   // keys returned by getText2()
	/**
	 * sourceMode 2 or 3 adds template answers, placed first for 2 and last for 3; listMode 2
	 * queries a configured table and 3 runs sqlExpression.
	 */
	int sourceMode = 0, listMode = 0;
	/**
	 * keyColumn, valueColumn, tableRef, whereClause and orderClause build the listMode 2 query,
	 * and versionTag "2.4" picks the newer clause syntax; keyTable and tableName4 configure the
	 * listMode 3 connection.
	 */
	String tableName4 = "", keyTable = "", valueColumn = "", keyColumn = "",
		   versionTag = "", whereClause = "", orderClause = "",
		   tableRef = "", sqlExpression = "";
	/**
	 * Bold and italic bits derived from fontSize by refresh.
	 */
	int styleFlags;
	Typeface labelFont;
	boolean noSelection = false;
	
	// instance variables
	int selectedIndex = -1;
	/**
	 * Flags for the X2 (focus gained), X3 (focus lost) and X6 (selection changed) scripts, reset
	 * by setText2 and checked by the listeners that createView installs.
	 */
	boolean enterScriptEnabled = true,
		    exitScriptEnabled = true,
		    changeScriptEnabled = true;
	
	// run-time use
	public SpinnerView spinner = null;
	/**
	 * Built on the UI thread by resetAdapter, loadItems or restoreCachedItems, and kept across
	 * spinner rebuilds so createView can reattach it.
	 */
	SpinnerItemAdapter adapter = null;
	/**
	 * Cached state background; flatStyle tells which of the two image sets it holds, so setSource
	 * rebuilds it only when the style switches.
	 */
	StateListDrawable backgroundState = null;
	boolean flatStyle = false;

	public ComboField()
	{
		level = 6;
		index = 0;
		// One bounds record per axisIndex value (0 and 1); every geometry getter and setter reads
		// views[form.axisIndex].
		this.views = new ViewBounds[2];
		this.views[0] = new ViewBounds();
		this.views[1] = new ViewBounds();
		this.name = "";
	}

	// select an item on the UI thread; -1 selects the empty option
	private void selectIndex(final int index)
	{
		// Runs on the form's UI handler because it touches the spinner; it sets selectedIndex
		// before calling setSelection, so if the item listener fires it sees no change and does
		// not run the X6 script.
		CUtil.runOnUiThread(true, form.uiHandler, new UiAction()
		{
			@Override
			public void run()
			{
				// The old flag is kept so the adapter is redrawn only when the selection moves
				// between empty and non-empty.
				boolean wasNoSelection = noSelection;
				selectedIndex = index;
				
				if (index == -1)
				{
					noSelection = true;
					if (spinner != null)
						spinner.setSelection(optionCount, false);    // select the "dummy" option
				} // no selection
				
				else
				{
					noSelection = false;
					if (spinner != null)
						spinner.setSelection(index, false);	 // don't call the item selected listener
				}
				
				if (wasNoSelection != noSelection && spinner != null && adapter != null)
					adapter.notifyDataSetChanged();
				
				// Publishes the new key to the form variables right away, whether or not the
				// spinner listener fires.
				dispatchEvents(true);
			}
		});
	} // selectIndex()
	
	@Override
	public void setCaption(String value)
	{
		// Matches against values, not labels: with values {"A","B"}, "B" selects index 1 and "C"
		// falls through to the no-selection entry; defaultText keeps the value for later rebuilds.
		defaultText = value;
		
		for (int i = 0; i < optionCount; i++)
			if (values[i].equals(value))
			{
				selectIndex(i);
				return;
			} // value exists
		
		// set "no selection" value
		selectIndex(-1);
	} // setCaption() override
	
	@Override
	public void setSelectedIndex(int index)
	{
		// At zoom level 2 on axis 1 the value is scaled before it is stored, so the stored bounds
		// and the spinner agree.
		if (form.axisIndex == 1 && CDadosCarregados.zoomLevel == 2)
			index = form.scaleWidth(index);

		// Stores the width of the current axis bounds, which getPosition returns, then converts it
		// with unit mode 1 for the live spinner.
		views[form.axisIndex].setWidth(index);
		
		if (spinner != null)
		{
			android.widget.AbsoluteLayout.LayoutParams  params = (android.widget.AbsoluteLayout.LayoutParams)spinner.getLayoutParams();
			
			params.width = form.convertUnits(index, 1);
			
			spinner.setLayoutParams(params);
		}
	} // setSelectedIndex() override
	
	@Override
	public void setColumnCount(int index)
	{
		if (form.axisIndex == 1 && CDadosCarregados.zoomLevel == 2)
			index = form.scaleWidth(index);

		// Stores the x position, which getWidth returns; the spinner gets it in unit mode 1.
		views[form.axisIndex].setX(index);
		
		if (spinner != null)
		{
			android.widget.AbsoluteLayout.LayoutParams  params = (android.widget.AbsoluteLayout.LayoutParams)spinner.getLayoutParams();
			
			params.x = form.convertUnits(index, 1);
			
			spinner.setLayoutParams(params);
		}
	} // setColumnCount override
	
	@Override
	public void setRowCount(int index)
	{
		if (form.axisIndex == 1 && CDadosCarregados.zoomLevel == 2)
			index = form.scaleHeight(index);

		// Stores the y position, which getHeight returns; vertical values use scaleHeight and unit
		// mode 2.
		views[form.axisIndex].setY(index);
		
		if (spinner != null)
		{
			android.widget.AbsoluteLayout.LayoutParams  params = (android.widget.AbsoluteLayout.LayoutParams)spinner.getLayoutParams();
			
			params.y = form.convertUnits(index, 2);
			
			spinner.setLayoutParams(params);
		}
	} // setRowCount override
	
	@Override
	public void refresh()
	{
		// take the styles
		styleFlags = 0;
		// fontSize codes map to styles: 1, 4, 5 and 6 set bold, and 3, 4, 6 and 7 set italic, so 4
		// gives BOLD|ITALIC and 2 gives neither.
		if (fontSize == 1 || fontSize == 4 ||
				fontSize == 5 || fontSize == 6)
			styleFlags |= Typeface.BOLD;
		if (fontSize == 3 || fontSize == 4 ||
				fontSize == 6 || fontSize == 7)
			styleFlags |= Typeface.ITALIC;
		labelFont = CUtil.createTypeface(label, fontSize);
	} // refresh() override
	
	@Override
	public void applyEnabled(boolean value)
	{
		if (spinner != null)
		{
			boolean visible = value;
			// INVISIBLE keeps the layout slot. The container then reassigns the focus chain,
			// because a hidden spinner can no longer take focus.
			spinner.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
			this.container.assignNextFocus();
		}
	} // applyEnabled() override
	
	void resetAdapter()
	{
		// Installs a one-entry adapter with an empty label, so the spinner shows a blank choice
		// while items load or after a load fails.
		CUtil.runOnUiThread(true, form.uiHandler, new UiAction()
		{
			@Override
			public void run()
			{
				// a single empty option
				String[] labels = new String[1];
				labels[0] = "";
				adapter = new SpinnerItemAdapter(ComboField.this,
						form, android.R.layout.simple_spinner_item,
						labels);

				adapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
				
				if (spinner != null)
					spinner.setAdapter(adapter);
			}
		});
	} // resetAdapter()
	
	int getSelectedPosition()
	{
		final IntHolder holder = new IntHolder(-1);
		
		// Returns at once in the empty state without a trip to the UI thread; if spinner is null
		// the holder stays -1.
		if (noSelection)
			return -1;
		
		if (spinner != null)
			CUtil.runOnUiThread(true, form.uiHandler, new UiAction()
		{
			@Override
			public void run()
			{
				holder.value = spinner.getSelectedItemPosition();
			}
		});
			
		return holder.value;		
	} // getSelectedPosition()
	
	String loadItems()
	{
		// The spinner is blanked before any work, so a failing load leaves it empty rather than
		// showing stale options.
		resetAdapter();
		
		optionCount = 0;
		// Read-only controls inside a grid reuse the previous row's options and skip all queries.
		if (readOnly && restoreCachedItems())
			return "";	 // read-only page
		
		TempVars vars = new TempVars();
		
		IntHolder holder = new IntHolder(0);
		
		CodeEntry errorState = new CodeEntry();
		vars.errorState = errorState;
		errorState.index = 0;
		errorState.code = 0;
		errorState.name = "";
		errorState.value = "";
		vars.recordCount = new IntHolder(0);
		vars.popup = new IntHolder(0);
		
		// The query context (variables, table prefix and sub-project) comes from form.currentText;
		// the variable names and types are loaded for that prefix so SqlBuilder can substitute
		// them into the clauses.
		vars.subProjectPrefix = form.currentText;
		
		StringArrayHolder varNames = new StringArrayHolder(null);
		BoolArrayHolder varTypes = new BoolArrayHolder(null);
		
		CDadosCarregados.getTableVariables(form.currentText, varNames, varTypes);
		vars.variaveisProject = varNames.values;
		vars.variaveisStringProject = varTypes.values;
		
		int goal = 0;
		DbQuery reader = new DbQuery(CDadosCarregados.mainDatabase);
		DatabaseConnection db2 = new DatabaseConnection();
		SqlBuilder main = null;
		
		main = new SqlBuilder(form);

		 // add those from the "template"
		if (sourceMode == 2 || sourceMode == 3)
		{
			// Reads the template answers for this form and control type, in position order; goal
			// starts as their row count.
			if (!reader.execute("Select PGRRSP, PGRSCR, PGRPOS From " +
				 form.currentText + "MFPGR Where PGRIDJ = " +
				 form.formId + " And PGRIDC = " +
				 CUtil.LongToString(type) +
				 " Order By PGRPOS"))
			{
				reader.close();
				resetAdapter();
				return "Error reading possible answers from the Data Base!\r\n" + reader.error;
			}
			goal = reader.getRowCount();
		} // sourceMode == 2 or 3

		 // add the items from the data base
		if (listMode == 2 || listMode == 3)
		{
			if (listMode == 2)
			{
				// listMode 2 loads the connection config by table reference; listMode 3 loads it
				// from keyTable and tableName4.
				if (!db2.loadConfig(form.currentText, "", tableRef, true))
				{
					reader.close();
					resetAdapter();
					return "Error reading the tables from the Data Base!\r\n" + db2.errorMessage;
				}
			}
			else
			{
				if (!db2.loadConfig(keyTable, tableName4, "", true))
				{
					reader.close();
					resetAdapter();
					return "Error reading the tables from the Data Base!\r\n" + db2.errorMessage;
				}
			}
			
			// Without a value column, each row's first column serves as both label and key.
			boolean hasValues = !valueColumn.equals("");
						
			// read the fields from the table
			String lastVersion = "2.4";
			// Carries the SELECT text into buildClause or evaluateString, which may rewrite it;
			// the rewritten text is read back from aHolder.value.
			StringHolder aHolder = new StringHolder("");
			
			String finalSqlSelect;
			
			if (listMode == 2)
			{
				String temp;
				
				// With autoQuery the names are double-quoted: key "K", value "V" and table "T"
				// with an empty schemaPrefix give Select "K", "V" From "T"; otherwise Select K, V
				// From T.
				if (db2.autoQuery)
					temp = hasValues ? "Select \"" + keyColumn + "\", \"" + valueColumn + "\"" :
									   "Select \"" + keyColumn + "\"";
				else
					temp = hasValues ? "Select " + keyColumn + ", " + valueColumn :
									   "Select " + keyColumn;
				
				if (db2.autoQuery)
					finalSqlSelect = temp + " From " + db2.schemaPrefix + "\"" + tableRef + "\"";
				else
					finalSqlSelect = temp + " From " + db2.schemaPrefix + tableRef;
				
				if (db2.noLoginOnly)
					finalSqlSelect += " (nolock)";
				
				String packedSql = "";
				String packedWhere = "";
				
				if (versionTag.equals(lastVersion))
				{
					// The order clause is packed first and the where clause second, both through
					// the same holder, so either step can extend the base query before the clauses
					// are appended.
					aHolder.value = finalSqlSelect; // initial query
					
					// pack the "order by"
					packedSql = main.buildClause(orderClause, aHolder, db2.autoQuery,
							 db2.noLoginOnly, db2.schemaPrefix, vars);

					// pack the where clause too
					packedWhere = main.buildClause(whereClause, aHolder, db2.autoQuery,
							 db2.noLoginOnly, db2.schemaPrefix, vars);
					
					finalSqlSelect = aHolder.value;
					
					// merge the control strings
					if (!packedWhere.equals(""))
						{
							String subTemp = packedWhere.trim(); // remove spaces
							
							// A packed where clause that already begins with ORDER BY or GROUP BY,
							// with one or two spaces, is appended as is; anything else gets a "
							// Where " prefix.
							if (CUtil.leftText(subTemp, 8).equalsIgnoreCase("ORDER BY") ||
								CUtil.leftText(subTemp, 8).equalsIgnoreCase("GROUP BY") ||
								CUtil.leftText(subTemp, 9).equalsIgnoreCase("ORDER  BY") ||
								CUtil.leftText(subTemp, 9).equalsIgnoreCase("GROUP  BY"))
								finalSqlSelect = finalSqlSelect + " " + subTemp;
							
							else
								finalSqlSelect = finalSqlSelect + " Where " + subTemp;
						}
					
					// finish the merge and add the "order by"
					if (!packedSql.equals(""))
						finalSqlSelect = finalSqlSelect + " Order By " + packedSql.trim();
					
				} // version 2.4 syntax
				
				else   // older syntax
				{
					// check the restrictions
					if (!whereClause.equals(""))
					{
						// Older syntax evaluates the where clause with the connection's quoting
						// options and lets it rewrite the base query through aHolder.
						aHolder.value = finalSqlSelect; // initial query
						packedWhere = main.evaluateString(whereClause, vars, 1, 1, aHolder, db2.autoQuery, db2.noLoginOnly,
						 db2.schemaPrefix, null, 0, null, 0);
						
						finalSqlSelect = aHolder.value;
					
						if (!packedWhere.equals(""))
							finalSqlSelect = finalSqlSelect + " Where " + packedWhere;
					}

					if (!orderClause.equals(""))
					{
						// The order clause is evaluated without the holder, so it cannot change
						// the base query.
						packedSql = main.evaluateString(orderClause, vars, 1, 1, null, true, false,
						 "", null, 0, null, 0);

						if (!packedSql.equals(""))
							finalSqlSelect = finalSqlSelect + " Order By " + packedSql;
					}
					
				} // old version
			}
			
			else // the whole query comes from an expression
			{
				// In expression mode the first two result columns are always read as label and
				// key.
				hasValues = true;
				
				// substitute variables
				finalSqlSelect = main.evaluateString(sqlExpression, vars, 1, 1, null, true, false,
					 "", null, 0, null, 0);
			}
			
			// Each failure path closes the template reader, and the database connection once it is
			// open, then resets the adapter and returns a message; success returns "".
			if (!db2.executeSql(finalSqlSelect))
			{
				reader.close();
				db2.disconnect();
				resetAdapter();
				return "Error filling a combo box!\r\n" + db2.errorMessage;
			}
			
			// Arrays are sized for template rows plus query rows, e.g. 3 + 5 = 8, and holder.value
			// is the shared write cursor that both fill loops advance.
			goal += db2.getRowCount(); // get the total value
			if (goal > 0)
			{
				labels = new String[goal];
				values = new String[goal];
			}
			
			// With sourceMode 2 the template rows take slots 0..n-1 and the query rows follow;
			// with sourceMode 3 the order is reversed.
			if (sourceMode == 2) // template answers come first
			{
				readItemRows(reader, holder);
			}
			
			// Column 0 becomes the label and column 1 the key when a value column exists.
			db2.moveFirst();
			while (!db2.isEof())
			{
				labels[holder.value] = db2.getString(0);
				
				if (hasValues)
					values[holder.value] = db2.getString(1);
				else
					values[holder.value] = db2.getString(0);
				
				holder.value++;
				db2.moveNext();
			}
			if (sourceMode == 3) // template answers come last
				readItemRows(reader, holder);
			
			db2.disconnect(); // close connection after use it!
			
		} // use the data base
		
		else if (sourceMode == 2 || sourceMode == 3) // only the template answers
		{
			// Without a query, goal is the template row count alone.
			if (goal > 0)
			{
				labels = new String[goal];
				values = new String[goal];
			}
			
			readItemRows(reader, holder);
		}
		
		// The new adapter starts on the dummy entry, so a fresh load always begins with no
		// selection, whatever was selected before.
		optionCount = goal;   // set the initial number
		if (goal > 0)
			CUtil.runOnUiThread(true, form.uiHandler, new UiAction()
		{
			@Override
			public void run()
			{
				adapter = new SpinnerItemAdapter(ComboField.this,
						form, R.layout.spinner_item, labels);
				adapter.setDropDownViewResource(R.layout.spinner_item);

				noSelection = true;
				selectedIndex = -1;
				
				if (spinner != null) // spinner is set to null after clean up
				{
					spinner.setAdapter(adapter);
					spinner.setSelection(optionCount, false); // the "dummy" option
				}
			}
		});
		
		reader.close();
		return "";
	} // loadItems()
	
	// copy the items of the same control in the previous grid row
	boolean restoreCachedItems()
	{
		// Only controls whose container has a parent grid can borrow options, and only from row
		// index-1, so the first row (index 0) always loads normally.
		if (container.parentContainer != null)   // only inside a grid
		{
			GridTableControl grid = container.parentContainer;
			int index = grid.getSelectedIndex();
			
			if (index > 0) // cache starts from the second row
			{
				// Searches the previous row's type6 controls for one with the same type; the first
				// match wins.
				PageControlSet test = container.parentContainer.getRow(index - 1);
				final PageControlSet row = test;
				
				if (row != null)
					for (int i = 0; i < row.type6Count; i++)
						if (row.type6Controls[i].type == type) // found
						{
							// Copies each entry into new arrays, so later reloads of either row do
							// not share array storage.
							optionCount = 0;
							int count = row.type6Controls[i].optionCount;
							labels = null;
							values = null;
							if (count > 0)
							{
								labels = new String[count];
								values = new String[count];
							}
							
							for (int j = 0; j < count; j++)
								labels[j] = row.type6Controls[i].labels[j];
							
							for (int j = 0; j < count; j++)
								values[j] = row.type6Controls[i].values[j];
							
							// An empty source row gets the blank adapter; otherwise the copied
							// labels go to a new adapter on the dummy entry, as loadItems does.
							optionCount = count;
							
							// finish in the UI thread
							if (optionCount == 0)
								resetAdapter();
							else
							CUtil.runOnUiThread(true, form.uiHandler, new UiAction()
							{
								@Override
								public void run()
								{
									adapter = new SpinnerItemAdapter(ComboField.this,
											form, R.layout.spinner_item, labels);
									adapter.setDropDownViewResource(R.layout.spinner_item);

									noSelection = true;
									selectedIndex = -1;
									
									if (spinner != null)
									{
										spinner.setAdapter(adapter);
										spinner.setSelection(optionCount, false); // the "dummy" option
									}
								}
							});
						
							// true tells loadItems to skip its queries.
							return true;
						}				
				}
			}
		
		return false; // by default...
	} // restoreCachedItems()
	
	/**
	 * Template rows hold the key in column 0 and the label in column 1, the reverse of the query
	 * rows. Writing starts at holder.value, which advances past each row.
	 */
	void readItemRows(DbQuery reader, IntHolder holder)
	{
		reader.moveFirst();
		while (!reader.isEof())
		{
			labels[holder.value] = reader.readString(1);
			values[holder.value] = reader.readString(0);
			
			holder.value++;
			reader.moveNext();
		}			
	} // readItemRows()
	
	// one based value, zero clears the selection
	public void selectOneBased(int value)
	{
		// Accepts 0..optionCount: 0 maps to -1 (no selection), and 3 selects index 2; out-of-range
		// values are ignored.
		if (value > optionCount)
			return;
		
		if (value < 0)
			return;
		
		selectIndex(value - 1);
	} // selectOneBased
	
	void dispatchEvents(boolean attach)
	{
		// Publishes the current key to a project variable slot (0..999) and to a form variable
		// slot (0..99); a negative index skips that slot, and kind 2 changes how the value is
		// stored.
		if (columnIndex >= 0 && columnIndex < 1000)
				CDadosCarregados.setVariable(null, null, columnIndex, getText2(), true,
					  kind != 2, form.currentText);
		
		if (rowIndex >= 0 && rowIndex < 100)
				CDadosCarregados.setVariable(form, null, rowIndex, getText2(), true,
					  kind != 2, form.currentText);
	} // dispatchEvents
	
	public void setControlId(int id)
	{
		viewId = id;
		// Needs a spinner, so it is only called from createView after one exists.
		spinner.setId(id);
	} // setControlId()
	
	@Override
	public void setText2(String value)
	{
		// Every script is disabled first and re-enabled only by its token: with the value split by
		// tokenSeparator into X2 and X6, enter and change run but exit does not.
		enterScriptEnabled = false;
		exitScriptEnabled = false;
		changeScriptEnabled = false;
		
		CMyToken token = new CMyToken(value, CDadosCarregados.tokenSeparator);
		
		while (token.HasTokens())
		{
			String aux = token.GetNextToken();
			
			if (aux.equalsIgnoreCase("X2")) // getting scripts
				enterScriptEnabled = true;
			else if (aux.equalsIgnoreCase("X3"))
				exitScriptEnabled = true;
			else if (aux.equalsIgnoreCase("X6"))
				changeScriptEnabled = true;
		}
	} // setText2()
	
	@Override
	public boolean createView(android.widget.AbsoluteLayout parent, final int id,
			Context context, View cloned)
	{
		// A cloned view is reused as is; only a new spinner gets the padding.
		if (cloned == null) // create here
		{
			spinner = new SpinnerView(form, context);
			spinner.setPadding(5, 0, 33, 0);
		}

		else   // reuse the given view
		{
			spinner = (SpinnerView)cloned;
		}
		
		spinner.setFocusable(true);
		spinner.setFocusableInTouchMode(true);
		
		// Re-applies every stored property through its setter, so a rebuilt spinner matches the
		// control's state; refresh must run before setSource, which ends by re-applying the tint.
		this.setEnabled(this.enabled);
		this.setName(this.backColor);
		this.setValue(this.foreColor);
		this.setSize(this.flags);
		this.setVisible(this.active);
		this.refresh();
		this.setSource(this.source);
		
		// An adapter that survived an earlier isValid is reattached, so the options need no
		// reload.
		if (this.adapter != null)
		{
			spinner.setAdapter(this.adapter);
			this.adapter.notifyDataSetChanged();
		}
		
		// Restores the selection from defaultText, which isValid saved as the current key.
		this.setCaption(this.defaultText); // set the initial value
		
		// A new spinner is added to the parent with the stored bounds; a reused one only gets its
		// layout params updated.
		if (cloned == null)
		{
			this.setControlId(id);
			parent.addView(getView(), id, new android.widget.AbsoluteLayout.LayoutParams(
					form.convertUnits(views[form.axisIndex].getWidth(), 1),
					form.convertUnits(views[form.axisIndex].getHeight(), 2),
					form.convertUnits(views[form.axisIndex].getX(), 1),
					form.convertUnits(views[form.axisIndex].getY(), 2)));
		}
		
		else
		{
			android.widget.AbsoluteLayout.LayoutParams params = (android.widget.AbsoluteLayout.LayoutParams )spinner.getLayoutParams();
			
			params.x = form.convertUnits(views[form.axisIndex].getX(), 1);
			params.y = form.convertUnits(views[form.axisIndex].getY(), 2);
			params.width = form.convertUnits(views[form.axisIndex].getWidth(), 1);
			params.height = form.convertUnits(views[form.axisIndex].getHeight(), 2);
			
			spinner.setLayoutParams(params);						
		} // reused view
		
		// perform the click programmatically
		spinner.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				try
				{
					// Opens the drop-down on finger-up unless the form has finished; returning
					// false lets the spinner keep its normal touch handling.
					if (!form.finished && event.getAction() == MotionEvent.ACTION_UP)
					{
						spinner.performClick();                 
					}
				} catch (Exception ex)
				{
				}
				
				return false;
			}
		});
		
		// The focus listener is installed only when at least one focus script is enabled; isValid
		// checks the same flags before removing it.
		if (enterScriptEnabled || exitScriptEnabled)
		{
			spinner.setOnFocusChangeListener(new View.OnFocusChangeListener()
			{
				@Override
				public void onFocusChange(View view, boolean hasFocus)
				{
					// Gaining focus runs X2 and losing it runs X3, each on a new Handler and
					// ScriptCommands job.
					if (hasFocus)
					{
						if (enterScriptEnabled)
						{
							ScriptCommands job = new ScriptCommands(new Handler(), form);
							job.runLocalJob(form.formId, type, "X2");
						}
					} // got focus
					if (!hasFocus)
					{
						if (exitScriptEnabled)
						{
							ScriptCommands job = new ScriptCommands(new Handler(), form);
							job.runLocalJob(form.formId, type, "X3");
						}
					} // lost focus
				} // onFocusChange
			});
		} // set enter &/or exit scripts
		
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id)
			{
				// A real item clears noSelection, and the dummy entry is mapped to -1 so it
				// compares with selectedIndex.
				if (position < optionCount) // a real item
					noSelection = false;
				else if (position == optionCount)
					position = -1; // the "dummy" option means no selection
				
				dispatchEvents(true);
				
				// run the change script
				if (selectedIndex != position)
				{
					// X6 runs only on a real change, so reselecting the current item, or a change
					// already made by selectIndex, does not run it again.
					selectedIndex = position;

					if (changeScriptEnabled)
					{
						ScriptCommands job = new ScriptCommands(new Handler(), form);
						job.runLocalJob(form.formId, type, "X6");
					}
				}
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{
				// Treated like choosing the dummy entry: the empty value is published and X6 runs
				// if something was selected before.
				noSelection = true;
				
				dispatchEvents(true);

				// run the change script
				if (selectedIndex != -1)
				{
					selectedIndex = -1;

					if (changeScriptEnabled)
					{
						ScriptCommands job = new ScriptCommands(new Handler(), form);
						job.runLocalJob(form.formId, type, "X6");
					}
				}
			}
		});	
		
		return true;
	} // createView() override
	
	@Override
	public boolean isValid()
	{
		// Saves the current key before the spinner is dropped, so the next createView can restore
		// it through setCaption.
		defaultText = getText2();
		
		// clean event handlers
		if (spinner != null)
		{
			spinner.setOnTouchListener(null);
			if (enterScriptEnabled || exitScriptEnabled)
				spinner.setOnFocusChangeListener(null);
			spinner.setOnItemSelectedListener(null);
		}
		// From here on the getters fall back to stored values until createView runs again.
		spinner = null;
		
		return true;
	} // isValid() override
	
	@Override
	public String getValue()
	{
		if (spinner != null)
		{
			IntHolder holder = new IntHolder(0);
			
			// Reads the position on the UI thread; -1 or the empty state clears the cached label.
			holder.value = getSelectedPosition();
			
			// not selected
			if (holder.value < 0 || noSelection)
				{
					format = "";
					return "";
				}
			
			// only take a label when items are set
			if (optionCount == 0 || labels == null)
				format = "";
			else
				format = labels[holder.value];
		}
		
		// format caches the last shown label, which is returned when no spinner exists; setStyle
		// can also overwrite it.
		return format;
	} // getValue()
	
	@Override
	public int getCount()
	{
		return optionCount;
	} // getCount()
	
	@Override
	public int getMaxValue()
	{
		return views[form.axisIndex].getHeight();
	} // getMaxValue()
	
	@Override
	public View getView()
	{
		return spinner;
	} // getView()
	
	@Override
	public String getText2()
	{
		final IntHolder holder = new IntHolder(-1);
		
		// The UI thread is asked only when an item may be selected; if spinner is null the holder
		// stays -1.
		if (!noSelection)
					
			CUtil.runOnUiThread(true, form.uiHandler, new UiAction()
		{
			@Override
			public void run()
			{
				if (spinner != null)
					holder.value = spinner.getSelectedItemPosition();
			}
		});
		
		// The empty result is "0" for kind 2 and "" otherwise; a position maps to values, not
		// labels.
		if (holder.value == -1 || noSelection)
			return kind == 2 ? "0" : "";
		else if (optionCount == 0 || values == null)
			return "";
		else
			return values[holder.value];
	}
	
	@Override
	public int getPosition()
	{
		// Geometry getters mirror the setters: getPosition gives the width, getWidth the x,
		// getHeight the y and getMaxValue the height.
		return views[form.axisIndex].getWidth();
	} // getPosition()
	
	@Override
	public int getWidth()
	{
		return views[form.axisIndex].getX();
	} // getWidth()
	
	@Override
	public int getHeight()
	{
		return views[form.axisIndex].getY();
	} // getHeight
	
	@Override
	public void reset()
	{
		if (spinner != null)
		{
			// Rebuilds the layout params from the stored bounds of the current axis, converting
			// widths and x in unit mode 1 and heights and y in unit mode 2.
			refresh();
			
			android.widget.AbsoluteLayout.LayoutParams params = new android.widget.AbsoluteLayout.LayoutParams(
					form.convertUnits(views[form.axisIndex].getWidth(), 1),
					form.convertUnits(views[form.axisIndex].getHeight(), 2),
					form.convertUnits(views[form.axisIndex].getX(), 1),
					form.convertUnits(views[form.axisIndex].getY(), 2));
    		
			spinner.setLayoutParams(params);
		}
	} // reset()
	
	@Override
	public void setValue(String value)
	{
		foreColor = value;
		
		// The tint is applied only when the value parses to a non-negative number, and MULTIPLY
		// blends it over the state background.
		if (spinner != null && CUtil.StringToInt(value) >= 0) // there is a valid color
		{
			if (spinner.getBackground() != null)
				spinner.getBackground().setColorFilter(CUtil.parseColorOrBlack(value),
					PorterDuff.Mode.MULTIPLY);
		}
	} // setValue()
	
	@Override
	public void setSource(FormControl.ValueSource source)
	{
		this.source = source;
		
		if (spinner != null)
		{
			if (source == FormControl.ValueSource.NONE && CDadosCarregados.debugMode)
			{
				// source NONE in debug mode selects the flat image set; any other case uses the
				// normal set.
				if (backgroundState == null || !flatStyle) // rebuild only when the style changed
				{
					backgroundState = new StateListDrawable();
					Resources resources = spinner.getResources();

					// my_btn_dropdown_flat_
					Bitmap bitmap = BitmapFactory.decodeResource(resources, R.drawable.my_btn_dropdown_flat_pressed);
					NinePatchDrawable ninePatchToShow = new NinePatchDrawable(resources,
							new NinePatch(bitmap, bitmap.getNinePatchChunk(), null));
					// StateListDrawable uses the first state that matches, so pressed, selected
					// and disabled come before the WILD_CARD default, which must stay last.
					backgroundState.addState(new int[]{android.R.attr.state_pressed}, ninePatchToShow);

					bitmap = BitmapFactory.decodeResource(resources, R.drawable.my_btn_dropdown_flat_selected);
					ninePatchToShow = new NinePatchDrawable(resources,
							new NinePatch(bitmap, bitmap.getNinePatchChunk(), null));
					backgroundState.addState(new int[]{android.R.attr.state_selected}, ninePatchToShow);

					bitmap = BitmapFactory.decodeResource(resources, R.drawable.my_btn_dropdown_flat_disabled_focused);
					ninePatchToShow = new NinePatchDrawable(resources,
							new NinePatch(bitmap, bitmap.getNinePatchChunk(), null));
					backgroundState.addState(new int[]{android.R.attr.state_focused,
							-android.R.attr.state_enabled}, ninePatchToShow);

					bitmap = BitmapFactory.decodeResource(resources, R.drawable.my_btn_dropdown_flat_disabled);
					ninePatchToShow = new NinePatchDrawable(resources,
							new NinePatch(bitmap, bitmap.getNinePatchChunk(), null));
					backgroundState.addState(new int[]{-android.R.attr.state_enabled}, ninePatchToShow);

					bitmap = BitmapFactory.decodeResource(resources, R.drawable.my_btn_dropdown_flat_normal);
					ninePatchToShow = new NinePatchDrawable(resources,
							new NinePatch(bitmap, bitmap.getNinePatchChunk(), null));
					backgroundState.addState(StateSet.WILD_CARD, ninePatchToShow);

					flatStyle = true;
				}
			} // flat style
			
			else if (backgroundState == null || flatStyle) // rebuild only when the style changed
			{
				// The normal set uses the same state order as the flat set.
				backgroundState = new StateListDrawable();
				Resources resources = spinner.getResources();

				// my_btn_dropdown_
				Bitmap bitmap = BitmapFactory.decodeResource(resources, R.drawable.my_btn_dropdown_pressed);
				NinePatchDrawable ninePatchToShow = new NinePatchDrawable(resources,
						new NinePatch(bitmap, bitmap.getNinePatchChunk(), null));
				backgroundState.addState(new int[]{android.R.attr.state_pressed}, ninePatchToShow);

				bitmap = BitmapFactory.decodeResource(resources, R.drawable.my_btn_dropdown_selected);
				ninePatchToShow = new NinePatchDrawable(resources,
						new NinePatch(bitmap, bitmap.getNinePatchChunk(), null));
				backgroundState.addState(new int[]{android.R.attr.state_selected}, ninePatchToShow);

				bitmap = BitmapFactory.decodeResource(resources, R.drawable.my_btn_dropdown_disabled_focused);
				ninePatchToShow = new NinePatchDrawable(resources,
						new NinePatch(bitmap, bitmap.getNinePatchChunk(), null));
				backgroundState.addState(new int[]{android.R.attr.state_focused,
						-android.R.attr.state_enabled}, ninePatchToShow);

				bitmap = BitmapFactory.decodeResource(resources, R.drawable.my_btn_dropdown_disabled);
				ninePatchToShow = new NinePatchDrawable(resources,
						new NinePatch(bitmap, bitmap.getNinePatchChunk(), null));
				backgroundState.addState(new int[]{-android.R.attr.state_enabled}, ninePatchToShow);

				bitmap = BitmapFactory.decodeResource(resources, R.drawable.my_btn_dropdown_normal);
				ninePatchToShow = new NinePatchDrawable(resources,
						new NinePatch(bitmap, bitmap.getNinePatchChunk(), null));
				backgroundState.addState(StateSet.WILD_CARD, ninePatchToShow);

				flatStyle = false;
			} // normal style
			
			if (backgroundState != null)
				spinner.setBackgroundDrawable(backgroundState);
			
			// A new background drawable carries no tint, so the stored color is applied again.
			setValue(foreColor);
		} // spinner != null
	} // setSource
	
	@Override
	public void setStyle(String style)
	{
		format = style;
	} // setStyle() override
	
	@Override
	public void setVisible(boolean value)
	{
		active = value;
		
		if (spinner != null)
		{
			// Stores active and sets the spinner's enabled state, not its visibility; focus is
			// then reassigned as in applyEnabled.
			spinner.setEnabled(value);
			active = value;
			this.container.assignNextFocus();
		}
	} // setVisible()
	
	@Override
	public void setPosition(int value)
	{
		if (form.axisIndex == 1 && CDadosCarregados.zoomLevel == 2)
			value = form.scaleHeight(value);

		// Stores the height, which getMaxValue returns, and applies it in unit mode 2, scaled by
		// scaleHeight at zoom level 2 on axis 1.
		views[form.axisIndex].setHeight(value);
		
		if (spinner != null)
		{
			android.widget.AbsoluteLayout.LayoutParams  params = (android.widget.AbsoluteLayout.LayoutParams)spinner.getLayoutParams();
			
			params.height = form.convertUnits(value, 2);
			
			spinner.setLayoutParams(params);
		}
	} // setPosition()
	
	@Override
	public void setSize(int value)
	{
		flags = value;
	} // setSize()
	
	@Override
	public void setName(String value)
	{
		backColor = value; // keep the value
		
		// Redraws the items after the stored color changes; without an adapter only the value is
		// kept.
		if (spinner != null && this.adapter != null)
			this.adapter.notifyDataSetChanged(); // force repaint
	} // setName()
	
} // class ComboField
