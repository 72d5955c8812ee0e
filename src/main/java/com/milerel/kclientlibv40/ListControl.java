/*
 * Implements a single-choice list box on a form: it holds parallel value and label arrays, fills
 * them from stored answers in an MFPGR table, from a database query, or by copying the same
 * control in the previous row of a parent grid, and shows them through a ChoiceListAdapter in a
 * GridListView. Position and size are kept per axis in views[] in form units and converted to
 * pixels for AbsoluteLayout parameters. Selections made from code go through applySelection on the
 * UI thread, while taps go through selectAndSave, which runs the X6 script event and the gesture
 * event. createView attaches focus and gesture listeners according to the flags set by setText2,
 * and isValid saves the current value and detaches the view so a later createView can restore it.
 */
package com.milerel.kclientlibv40;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.ListView;

import java.util.concurrent.atomic.AtomicInteger;

public class ListControl extends FormControl
{
	/**
	 * Null until createView runs and again after isValid, which is why most methods check it
	 * before touching the view.
	 */
	public GridListView listView =  null;
	
	/**
	 * -1 means no item is selected; getText2 and getValue both return empty text for it.
	 */
	int selectedIndex;
	int itemCount = 0;
	/**
	 * values and labels are parallel: the same index gives an item's stored value and its shown
	 * text, and only the first itemCount entries count.
	 */
	String[] values = null;
	String[] labels = null;
	/**
	 * 2 or 3 makes loadOptions read stored answers from the MFPGR table; 2 puts them before any
	 * query rows and 3 puts them after.
	 */
	int valueType = 0;
	/**
	 * 2 builds a query from sourceTable, textField and valueField; 3 runs the evaluated sqlText2
	 * on a connection configured from keyField and keyTable.
	 */
	int labelType = 0;
	String keyTable = "";
	String keyField = "";
	String valueField = "";
	String textField = "";
	String sqlVersion = "";
	String whereClause = "";
	String orderClause = "";
	String sourceTable = "";
	String sqlText2 = "";
	ChoiceListAdapter adapter = null;
	int fontStyle;
	
	Typeface typeface;		
    int backgroundColor = 0;
    
	// selection changes made from code; the next X6 event is skipped for each of them
	AtomicInteger pendingUpdates = new AtomicInteger(0);
    boolean hasCustomLayout = false;
    int layoutLeft = 0;
    int layoutTop = 0;
    int layoutRight = 0;
    int layoutBottom = 0;
    int layoutPadding = 0;
    boolean hasLayoutFlag = false;
    
	// X7, X18, X1, X6 , X2 e X3
	boolean singleTapEnabled = true;
	boolean focusEnterEnabled = true;
	boolean focusLeaveEnabled = true;
	boolean valueChangeEnabled = true;
	boolean doubleTapEnabled = true;
	boolean longPressEnabled = true;

	/**
	 * views holds one ViewBounds per axis index, and the layout methods read and write the entry
	 * for form.axisIndex.
	 */
	public ListControl()
	{	
		level = 8;
		index = 0;
		views = new ViewBounds[2];

		views[0] = new ViewBounds();
		views[1] = new ViewBounds();

		selectedIndex = -1;
		name = "";
	}

	/**
	 * Dropping the adapter on the UI thread leaves the list empty while the arrays are reloaded.
	 */
	void clearAdapter()
	{
		if( listView != null ) {
			CUtil.runOnUiThread(true, form.uiHandler, new UiAction() { public void run()
				{
					adapter = null;
					listView.setAdapter(adapter);
				} 
			} );
		}
	}

	/**
	 * selectedIndex changes at once on the calling thread, while the view update is queued to the
	 * UI thread.
	 */
	private void applySelection( final int index )
	{
		selectedIndex = index;
		if( listView != null ) {
			CUtil.runOnUiThread(true, form.uiHandler, new UiAction() { public void run()
			{
				// Counts a code-driven change only when the list really moves, so that the next
				// selectAndSave that changes the index skips its X6 event and decrements the
				// counter again.
				if( listView.getSelectedItemPosition() != index )
					pendingUpdates.incrementAndGet();
				listView.setSelection( index );
				// A negative index clears the checked item instead of checking one.
				if( index >= 0 )
					listView.setItemChecked( index, true );
				else
					listView.clearChoices();
				if( adapter != null )
					adapter.notifyDataSetChanged();
				notifyDependents(true);
			}});
		}
	}

	@Override
	public void setCaption( String str )
	{
		defaultText = str;
		// Selects the first item whose stored value equals str; with no match the current
		// selection stays and only defaultText changes.
		for( int i = 0; i < itemCount; i++ ) {
			if( values[i].equals(str) ) {
				applySelection(i);
				break;
			}
		}
	}

	@Override
	public void setSelectedIndex(int value )
	{
		// With axis index 1 and zoom level 2 the value is scaled before being stored; the same
		// rule is used by each layout setter.
		if( form.axisIndex == 1 && CDadosCarregados.zoomLevel == 2 )
			value = form.scaleWidth( value );
		// Stores the width for the current axis in form units; convertUnits then turns it into
		// pixels, with 1 for the horizontal and 2 for the vertical direction.
		views[form.axisIndex].setWidth( value );

		if( listView == null )
			return;
		AbsoluteLayout.LayoutParams cell = (AbsoluteLayout.LayoutParams)listView.getLayoutParams();
		cell.width = form.convertUnits( value, 1 /* LEFT */ );
		listView.setLayoutParams(cell);
	}

	@Override
	public void setColumnCount(int value )
	{
		if( form.axisIndex == 1 && CDadosCarregados.zoomLevel == 2 )
			value = form.scaleWidth( value );
		// Stores the horizontal position for the current axis and moves the view when it exists.
		views[form.axisIndex].setX( value );

		if( listView == null )
			return;
		AbsoluteLayout.LayoutParams cell = (AbsoluteLayout.LayoutParams)listView.getLayoutParams();
		cell.x = form.convertUnits( value, 1 /* LEFT */ );
		listView.setLayoutParams(cell);
	}

	@Override
	public void setRowCount(int value )
	{
		if( form.axisIndex == 1 && CDadosCarregados.zoomLevel == 2 )
			value = form.scaleHeight( value );
		// Stores the vertical position for the current axis and moves the view when it exists.
		views[form.axisIndex].setY( value );

		if( listView == null )
			return;
		AbsoluteLayout.LayoutParams cell = (AbsoluteLayout.LayoutParams)listView.getLayoutParams();
		cell.y = form.convertUnits( value, 2 /* TOP */ );
		listView.setLayoutParams(cell);
	}

	@Override
	public void refresh()
	{
        fontStyle = 0;
		// Maps fontSize to a style: 1, 4, 5 and 6 add bold, and 3, 4, 6 and 7 add italic, so 4
		// gives BOLD|ITALIC and 2 gives plain.
		if( fontSize == 1 ||  fontSize == 4 ||  fontSize == 5 ||  fontSize == 6 )
			fontStyle |= Typeface.BOLD;
		if( fontSize == 3 ||  fontSize == 4 ||  fontSize == 6 ||  fontSize == 7 )
			fontStyle |= Typeface.ITALIC;

		typeface = CUtil.createTypeface( label, fontSize );
	}

	@Override
	public void applyEnabled(boolean enabled)
	{
        // Shows or hides the view, then lets the container pick the next focus target because a
        // hidden list is no longer a candidate.
        if( listView != null ) {
            listView.setVisibility( enabled ? View.VISIBLE : View.INVISIBLE );
            container.assignNextFocus();
		}
	}

	int getSelectedIndex()
	{
		return selectedIndex;
	}

	void selectAndSave( int index, String actionText )
	{
		// The old index decides whether the value changed; a tap on the already selected row sends
		// no X6.
		int oldIndex = selectedIndex;
		selectedIndex = index;
		if( adapter != null )
			adapter.notifyDataSetChanged();

		notifyDependents(true);
		boolean sent = false;
		if( valueChangeEnabled ) {
			sent = oldIndex != index;
			if( sent ) {
				// Each earlier code-driven change uses up one skip. For example, with a count of
				// 1, a tap from 2 to 5 drops the counter to 0 and sends no X6, but still runs
				// actionText alone below.
				if( pendingUpdates.get() > 0 ) {
					pendingUpdates.decrementAndGet();
					sent = false;
				} else {
					ScriptCommands route = new ScriptCommands( new Handler(), form );
					// Without a gesture event only X6 runs; otherwise runTwoPasses runs X6
					// together with the gesture event, such as X1.
					if( actionText.equals("") )
						route.runLocalJob( form.formId, type, "X6");
					else
						route.runTwoPasses( form.formId, type, "X6", actionText );
				}
			}
		}
		// When X6 was not sent (same index, skipped, or X6 disabled), the gesture event still runs
		// by itself.
		if (!sent && !actionText.equals("") ) {
		    new ScriptCommands( new Handler(), form ).runLocalJob( form.formId, type, actionText );
		}
	}

	/**
	 * Returns an empty string on success or an error message, and after every error the adapter is
	 * cleared again. The counter is raised first so that the reload counts as one code-driven
	 * change.
	 */
	String loadOptions()
	{
        pendingUpdates.incrementAndGet();
		clearAdapter();
		selectedIndex = -1;
		itemCount = 0;

		// A read-only control first tries to copy the options of the previous grid row and skips
		// the database entirely when that works.
		if( readOnly && restoreCachedOptions() ) {
			return "";
		}

		TempVars vars = new TempVars();
		vars.errorState = new CodeEntry();
		vars.errorState.code = 0;
		vars.errorState.index = 0;
		vars.errorState.name = "";
		vars.errorState.value = "";
		vars.recordCount = new IntHolder(0);
        vars.popup = new IntHolder(0);

		vars.subProjectPrefix = form.currentText;
		StringArrayHolder vars2 = new StringArrayHolder( null );
		BoolArrayHolder vars3 = new BoolArrayHolder(null);

		CDadosCarregados.getTableVariables( form.currentText, vars2, vars3);
		vars.variaveisProject = vars2.values;
		vars.variaveisStringProject = vars3.values;

		DbQuery query = new DbQuery( CDadosCarregados.mainDatabase );	// used for MFPGR table...
		DatabaseConnection db = new DatabaseConnection();	// used for query selections...
        SqlBuilder tempRuntime = new SqlBuilder( form ); // evaluates the expressions

		// read the possible answers stored in the MFPGR table
		if( valueType == 2 || valueType == 3 ) {
			// Stored answers for this form and control type, in PGRPOS order; readRowsInto takes
			// column 1 as the label and column 0 as the value.
			String sql = "Select PGRRSP, PGRSCR, PGRPOS From " + form.currentText + "MFPGR Where PGRIDJ = " + form.formId +
				" And PGRIDC = " + CUtil.LongToString(type) + " Order By PGRPOS";
			if( !query.execute( sql) ) {
				query.close();
				clearAdapter();
				return"Error reading possible answers from the Data Base!\r\n" + query.error;
			}
            // itemCount starts from the stored answers, and the query rows are added to it below.
            itemCount = query.getRowCount();
		}
		
		if( labelType == 2 || labelType == 3 ) {
			if( labelType == 2 ) {
				if( !db.loadConfig( form.currentText, "", sourceTable, true ) ) {
					query.close();
					clearAdapter();
					return "Error reading the tables from the Data Base!\r\n" + db.errorMessage;
				}
			} else if( !db.loadConfig( keyField, keyTable, "", true ) ) {
				query.close();
				clearAdapter();
				return "Error reading the tables from the Data Base!\r\n" + db.errorMessage;
			}

			// Any labelType other than 2 reaching here is 3, which runs the evaluated sqlText2 as
			// it stands.
			boolean automaticLabel = labelType != 2;
			boolean hasValueField = true;
			if ( automaticLabel ) {
				String sql = tempRuntime.evaluateString( sqlText2, vars, 1, 1, null, true /* automatic */, false, "", null, 0, null, 0 );
				if( !db.executeSql(sql) ) {
					query.close();
					db.disconnect();
					clearAdapter();
					return "Error filling a combo box!\r\n" + db.errorMessage;
				}
			}
			// read from the database for this type
			else if( labelType == 2 ) {
				// With no value field only the text field is selected, and that one column fills
				// both label and value.
				hasValueField = false;
				String sql = "";
				if( !valueField.equals("") )
					hasValueField = true;
				// With autoQuery the column and table names are double-quoted, and the schema
				// prefix is always placed in front of the table.
				if( db.autoQuery ) {
					if( hasValueField )
						sql = "Select \"" + textField + "\", \"" + valueField + "\"";
					else
						sql = "Select \"" + textField + "\"";
				} else {
					if( hasValueField )
						sql = "Select " + textField + ", " + valueField;
					else
						sql = "Select " + textField;
				}
				if( db.autoQuery )
					sql += " From " + db.schemaPrefix + "\"" + sourceTable + "\"";
				else
					sql += " From " + db.schemaPrefix + sourceTable;
				// noLoginOnly adds the (nolock) table hint right after the table name, before any
				// Where.
				if( db.noLoginOnly )
					sql += " (nolock)";

				// apply the filtering and ordering clauses...
				StringHolder s2 = new StringHolder( "" );

				// Version 2.4 builds both clauses through buildClause, which may also rewrite the
				// select text held in s2, so sql is read back from s2 afterwards.
				if( sqlVersion.equals("2.4") ) {
					s2.value = sql;
                    String orderByClause = tempRuntime.buildClause( orderClause, s2, db.autoQuery, db.noLoginOnly, db.schemaPrefix, vars );
					String whereClauseEvaluated = tempRuntime.buildClause( whereClause, s2, db.autoQuery, db.noLoginOnly, db.schemaPrefix, vars );
					sql = s2.value;
					if( !whereClauseEvaluated.equals("") ) {
						String temp = whereClauseEvaluated.trim();
						// A where clause that already starts with ORDER BY or GROUP BY, with one
						// or two spaces, is appended as is instead of after Where.
						if( CUtil.leftText( temp, 8 ).equalsIgnoreCase("ORDER BY")
							|| CUtil.leftText( temp, 8 ).equalsIgnoreCase("GROUP BY")
							|| CUtil.leftText( temp, 9 ).equalsIgnoreCase("ORDER  BY")
							|| CUtil.leftText( temp, 9 ).equalsIgnoreCase("GROUP  BY") )
							sql += " " + temp;
						else
							sql += " Where " + temp;
					}
					if( !orderByClause.equals("") )
						sql += " Order By " + orderByClause.trim();
				} else {
					// Older versions evaluate each clause separately, and only the where clause
					// may rewrite the select text in s2.
					if( !whereClause.equals("") ) {
						s2.value = sql;
						String temp = tempRuntime.evaluateString( whereClause, vars, 1, 1, s2, db.autoQuery, db.noLoginOnly, db.schemaPrefix, null, 0, null, 0 );
						sql = s2.value;
						if( !temp.equals("") )
							sql += " Where " + temp;
					}
					if( !orderClause.equals("") ) {
						String temp = tempRuntime.evaluateString( orderClause, vars, 1, 1, null, true, false, "", null, 0, null, 0 );
						if( !temp.equals("") )
							sql += " Order By " + temp;
					}
				}

				if( !db.executeSql(sql) ) {
					query.close();
					db.disconnect();
					clearAdapter();
					return "Error filling a combo box!\r\n" + db.errorMessage;
				}
			}
			// Example: 2 stored answers plus 3 query rows give 5 slots. With 0 rows the old arrays
			// remain, but itemCount 0 makes the getters return empty text.
			itemCount += db.getRowCount();
			if( itemCount > 0 ) {
				values = new String[itemCount];
				labels = new String[itemCount];
			}

			// The holder carries the next free slot from one reader to the next, so stored answers
			// and query rows fill one sequence.
			IntHolder i = new IntHolder(0);
			if( valueType == 2 )
				readRowsInto(query, i);

			// The cursor is advanced once before the first read, and each row is read after the
			// cursor moves onto it.
			db.moveNext();
			while( !db.isEof() ) {
				labels[i.value] = db.getString(0);
				if( hasValueField )
					values[i.value] = db.getString(1);
				else
					values[i.value] = db.getString(0);
				i.value++;
				db.moveNext();
			}
			// With valueType 3 the stored answers follow the query rows, for example indexes 3 and
			// 4 after three rows.
			if( valueType == 3 )
				readRowsInto(query, i);
			db.disconnect();
		} else if( valueType == 2 || valueType == 3 ) {
			if( itemCount > 0 ) {
				values = new String[itemCount];
				labels = new String[itemCount];
			}
			// Without a label query only the stored answers fill the arrays, starting at index 0.
			readRowsInto(query, new IntHolder(0));
		}
		// A new adapter is set only when there are items; with none, the cleared adapter from the
		// start remains.
		if( listView != null && itemCount > 0 ) {
			CUtil.runOnUiThread(true, form.uiHandler, new UiAction() { public void run()
            {
                adapter = new ChoiceListAdapter(ListControl.this);
                listView.setAdapter(adapter);
            }});
		}
		query.close();
		return "";
	}



	boolean restoreCachedOptions()
	{
		// Looks in the parent grid's row before the selected one: a selected index of 3 reads row
		// 2, and an index of 0 or less finds nothing.
		GridTableControl p = container.parentContainer;
		if( p != null ) {
			int index = p.getSelectedIndex();
			if( index > 0 ) {
				PageControlSet cc = container.parentContainer.getRow( index - 1);
				if( cc != null ) {
					int ccLength = cc.type8Count;
					ListControl[] ccControls = cc.type8Controls;
					// The matching control in that row is the one with the same type; its arrays
					// are copied element by element into new arrays.
					for( int i = 0; i < ccLength; i++ ) {
						if( ccControls[i].type == type ) {
							itemCount = ccControls[i].itemCount;
							values = null;
							labels = null;
							if( itemCount > 0 ) {
								values = new String[itemCount];
								labels = new String[itemCount];
							}
							for( int j = 0; j < itemCount; j++ ) {
								labels[j] = ccControls[i].labels[j];
								values[j] = ccControls[i].values[j];
							}
							if( itemCount == 0 )
								clearAdapter();
							else if( listView != null ) {
								CUtil.runOnUiThread(true, form.uiHandler, new UiAction() {public void run()
                                {
                                    adapter = new ChoiceListAdapter(ListControl.this);
                                    listView.setAdapter(adapter);
                                } });
							}
							return true;
						}
					}
				}
			}
		}
		return false;
	}

	/**
	 * Reads every row from the first, writing from index.value onward and leaving the holder at
	 * the slot after the last row.
	 */
	void readRowsInto(DbQuery query, IntHolder index)
	{
		query.moveFirst();
		while( !query.isEof() ) {
			labels[index.value] = query.readString(1);
			values[index.value] = query.readString(0);
			index.value++;
			query.moveNext();
		}
	}

	public void setLayoutOptions(boolean hasCustom, int padding, int left, int top, int right, int bottom, boolean mode)
	{
		hasCustomLayout = hasCustom;
		layoutLeft = left;
		layoutTop = top;
		layoutRight = right;
		layoutBottom = bottom;
		// Padding is converted to pixels only for a custom layout with positive padding; otherwise
		// the earlier value stays.
		if( hasCustom && padding > 0 )
			layoutPadding = form.convertUnits( padding, 2 /* TOP */);
		hasLayoutFlag = mode;
	}

	// selects an item by its 1-based position
	public void selectFromOneBased( int index )
	{
		// Accepts 0 to itemCount: 0 becomes -1 and clears the selection, and itemCount selects the
		// last item.
		if( index > itemCount )
			return;
		if( index < 0 )
			return;

		applySelection(index - 1);
	}

	void notifyDependents( boolean reload )
	{
		// Publishes the selected value to a variable slot by column index (0 to 999, with no form)
		// and by row index (0 to 99, for this form); indexes outside these ranges publish nothing.
		if( columnIndex >= 0 && columnIndex < 1000 ) {
			CDadosCarregados.setVariable(null, null, columnIndex, getText2(), true, kind != 2, form.currentText);
		}

		if( rowIndex >= 0 && rowIndex < 100 ) {
			CDadosCarregados.setVariable(form, null, rowIndex, getText2(), true, kind != 2, form.currentText);
		}
	}

	public void setId(int id )
	{
		viewId = id;
		listView.setId( id );
	}

	@Override
	public void setText2(String str )
	{
		// Every event is turned off first, so the string lists the complete set; a string holding
		// X1 and X6 enables only single tap and value change.
		singleTapEnabled = false;
		focusEnterEnabled = false;
		focusLeaveEnabled = false;
		valueChangeEnabled = false;
        doubleTapEnabled = false;
        longPressEnabled = false;

		CMyToken token = new CMyToken( str, CDadosCarregados.tokenSeparator );
		while( token.HasTokens() ) {
			String tempStr = token.GetNextToken();
			if( tempStr.equalsIgnoreCase("X1") )
				singleTapEnabled = true;
			else if( tempStr.equalsIgnoreCase("X2") )
				focusEnterEnabled = true;
			else if( tempStr.equalsIgnoreCase("X3") )
				focusLeaveEnabled = true;
			else if( tempStr.equalsIgnoreCase("X6") )
				valueChangeEnabled = true;
			else if( tempStr.equalsIgnoreCase("X7") )
				doubleTapEnabled = true;
			else if( tempStr.equalsIgnoreCase("X18") )
				longPressEnabled = true;
		}
	}

    @Override
    public boolean createView( AbsoluteLayout layout, int id, Context context, View oldView )
    {
		// A reused view keeps its identity, so the id and layout parameters are updated instead of
		// adding it to the layout again.
		if( oldView == null ) {

			listView = new GridListView(ListControl.this, context);
		} else {
			listView = (GridListView) oldView; 
		}

		listView.setFocusable(true);
		listView.setFocusableInTouchMode(true);
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		// Reapplies every stored property to the new or reused view, because the setters skip view
		// work while listView is null.
		setEnabled( enabled );
		setSize( flags );
		setName( backColor );
		setValue( foreColor );
	    setVisible( active );
	    refresh();
	    setSource(source);
		
		if( itemCount == 0 ) {
			adapter = null;
			listView.setAdapter(null);

		} else {
			adapter = new ChoiceListAdapter(this);
			listView.setAdapter(adapter);
			adapter.notifyDataSetChanged();
		}

		// Restores the selection from defaultText, which isValid filled with the value selected
		// when the view was detached.
		setCaption( defaultText );

		if( oldView == null ) {
			setId(id);
			layout.addView( getView(), id, new AbsoluteLayout.LayoutParams (
				form.convertUnits( views[form.axisIndex].getWidth(), 1 /* LEFT */ ),
				form.convertUnits( views[form.axisIndex].getHeight(), 2 /* TOP */ ),
				form.convertUnits( views[form.axisIndex].getX(), 1 /* LEFT */ ),
				form.convertUnits( views[form.axisIndex].getY(), 2 /* TOP */ )));
		} else {
			AbsoluteLayout.LayoutParams cell = (AbsoluteLayout.LayoutParams)listView.getLayoutParams();
			cell.x = form.convertUnits ( views[form.axisIndex].getX(), 1 /* LEFT */ );
			cell.y = form.convertUnits ( views[form.axisIndex].getY(), 2 /* TOP */ );
			cell.width = form.convertUnits (views[form.axisIndex].getWidth(), 1 /* LEFT */ );
			cell.height = form.convertUnits (views[form.axisIndex].getHeight(), 2 /* TOP */ );
			listView.setLayoutParams(cell);
		}

		// Listeners are attached only for events enabled at this point; each handler still checks
		// its flag when it runs.
		if( focusEnterEnabled || focusLeaveEnabled ) {
			listView.setOnFocusChangeListener(new View.OnFocusChangeListener()
			{
				public void onFocusChange(View view, boolean hasFocus)
				{
					if( hasFocus  ) {
			            if( focusEnterEnabled ) {
			            	ScriptCommands route = new ScriptCommands( new Handler(), form );
			            	route.runLocalJob( form.formId, type, "X2");
			            }
					}
			        if( !hasFocus ) {
			            if( focusLeaveEnabled ) {
			            	ScriptCommands route = new ScriptCommands( new Handler(), form );
			            	route.runLocalJob( form.formId, type, "X3");
			            }
			        }
				}});
		}

		if( doubleTapEnabled || singleTapEnabled || longPressEnabled ) {
			final GestureDetector gestureDetector = new GestureDetector(new GestureDetector.SimpleOnGestureListener() {
				// Returning true for the down event makes the touch listener consume it, so the
				// rest of the gesture reaches this detector.
				public boolean onDown(MotionEvent e) {
					return true;
				}

				public boolean onDoubleTap(MotionEvent e) {
					if (doubleTapEnabled) {
						// A tap on a row selects it through selectAndSave; a tap outside any row
						// runs the event without changing the selection.
						int index = listView.pointToPosition((int)e.getX(),(int)e.getY());
						if (index != ListView.INVALID_POSITION) {
							selectAndSave( index, "X7" );
						}
						else {
						    ScriptCommands route = new ScriptCommands( new Handler(), form );
						    route.runLocalJob( form.formId, type, "X7");
						}
						return true;
					}
					return false;
				}
				public boolean onSingleTapUp(MotionEvent e) {
					if( singleTapEnabled ) {
						int index = listView.pointToPosition((int)e.getX(),(int)e.getY());
						if (index != ListView.INVALID_POSITION) {
							selectAndSave( index, "X1" );
						} else {
						    ScriptCommands route = new ScriptCommands( new Handler(), form );
						    route.runLocalJob( form.formId, type, "X1");
						}
						return true;
					}
					return false;
				}
				public void onLongPress(MotionEvent e) {
                    // A long press first selects the grid row that holds this control, even when
                    // the long-press event itself is off.
                    if( container.parentContainer != null ) container.parentContainer.selectRowOf( container, false );
					if( longPressEnabled ) {
						int index = listView.pointToPosition((int)e.getX(),(int)e.getY());
						if (index != ListView.INVALID_POSITION) {
							selectAndSave( index, "X18" );

						} else {
						    ScriptCommands route = new ScriptCommands( new Handler(), form );
						    route.runLocalJob( form.formId, type, "X18");
						}
					}
				}
			});

			listView.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					return gestureDetector.onTouchEvent(event);
				}}
			);
		}

    	return true;
    }

    @Override
    public boolean isValid()
    {
        // Keeps the current value in defaultText so the next createView can select it again
        // through setCaption.
        defaultText = getText2();
        if( listView != null ) {
            if( focusEnterEnabled || focusLeaveEnabled )
                listView.setOnFocusChangeListener(null);
            if( doubleTapEnabled || singleTapEnabled || longPressEnabled)
                listView.setOnTouchListener(null);
        }
        // Always returns true after dropping the view reference.
        listView = null;
        return true;
    }

	@Override
	public String getValue()
	{
		int index = getSelectedIndex();
		// Returns the label, not the value, and also stores it in format.
		if( index < 0 )
			return (format = "");
		if( itemCount == 0 || values == null )
			return (format = "");
		return (format = labels[index]);
	}

	@Override
	public int getCount()
	{
		return itemCount;
	}

	@Override
	public int getMaxValue()
	{
		return views[form.axisIndex].getHeight();
	}

    @Override
    public View getView()
    {  return listView; }

	@Override
	public String getText2()
	{
		if( getSelectedIndex() == -1 ) {
			// With kind 2 an empty selection reads as "0"; notifyDependents passes kind != 2 along
			// with this text.
			return ( kind == 2 ) ? "0" : "";
        }
		return ( itemCount == 0 || values == null ) ? "" : values[getSelectedIndex()];
	}
	
    @Override
    public int getPosition()
    { return views[form.axisIndex].getWidth(); }

    @Override
	public int getWidth()
	{
		return views[form.axisIndex].getX();
	}

	@Override
	public int getHeight()
	{ return views[form.axisIndex].getY(); }

	@Override
	public void reset()
	{
		if( listView != null ) {
			refresh();
			int axis = form.axisIndex;
			AbsoluteLayout.LayoutParams cell = new AbsoluteLayout.LayoutParams(
				form.convertUnits( views[axis].getWidth(), 1 /* LEFT */ ),
				form.convertUnits( views[axis].getHeight(), 2 /* TOP */ ),
				form.convertUnits( views[axis].getX(), 1 /* LEFT */ ),
				form.convertUnits( views[axis].getY(), 2 /* TOP */ ));
			listView.setLayoutParams(cell);
		}
	}

	@Override
	public void setValue( String str )
	{
		foreColor = str;
		// A negative number gives background 0, which is transparent; other strings are parsed as
		// a color.
		if( CUtil.StringToInt(str) < 0 )
			backgroundColor = 0;
		else {
			backgroundColor = CUtil.parseColorOrBlack( str );
		}
        if( listView != null ) {
            try {
                listView.setBackgroundColor(backgroundColor);
                // For a transparent background the cache color hint is cleared and the scrolling
                // cache is turned off; exceptions from these view calls are ignored.
                if( CUtil.StringToInt(str) < 0 ) {
                    listView.setCacheColorHint(0);
                    listView.setScrollingCacheEnabled(false);
                }
            } catch (Exception ignored) {
			}
            if( adapter != null )
				adapter.notifyDataSetChanged();
        }
	}

	@Override
	public void setSource(ValueSource source)
	{
		this.source = source;
		if( listView == null )
			return;
		// The STANDARD source marks the list as highlighted and adds one pixel of padding on each
		// side.
		listView.highlighted = ( source == ValueSource.STANDARD );
		if( source == ValueSource.STANDARD )
			listView.setPadding( 1, 1, 1, 1 );
		else
			listView.setPadding( 0, 0, 0, 0 );
		listView.invalidate();
	}
	
    @Override
    public void setStyle( String str )
    { format = str; }
    
    @Override
    public void setVisible(boolean value)
    {
        this.active = value;
        if( listView != null ) {
            // Enables or disables the view, separately from applyEnabled, which changes its
            // visibility.
            listView.setEnabled( value );
            container.assignNextFocus();
        }
    }

    @Override
    public void setPosition( int value )
    {
		if( form.axisIndex == 1 && CDadosCarregados.zoomLevel == 2 )
			value = form.scaleHeight( value );
		views[form.axisIndex].setHeight( value );
        if( listView == null )
            return;

		AbsoluteLayout.LayoutParams cell = (AbsoluteLayout.LayoutParams)listView.getLayoutParams();
		cell.height = form.convertUnits( value, 2 /* TOP */ );
		listView.setLayoutParams(cell);
    }
    
    @Override
    public void setSize( int value )
    {
        flags = value;
    }
    
    @Override
    public void setName(String str)
    {
        this.backColor = str;
        if( listView != null && adapter != null) {
			adapter.notifyDataSetChanged();
		}
    }
}
