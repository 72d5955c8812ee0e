package com.milerel.kclientlibv40;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsoluteLayout;

/**
 * Form activity that interprets and runs the project's commands.
 */
public class CMyFormDlg extends Activity {

	/**
	 * Command list field separator.
	 */
	static final String tokenSeparator = CDadosCarregados.fieldSeparator;
	boolean busy;
	boolean hasCustomTheme;
	boolean dirty;
	int backgroundColorFlag;
	int activeTab;
	/**
	 * Expression evaluator and SQL clause builder.
	 */
	SqlBuilder helper = new SqlBuilder( this );
	/**
	 * Form controls and views.
	 */
	PageControlSet controls = null;
	String currentText = "";
	double scaleX;
	double scaleY;
	boolean layoutChanged;
	int boxCount;
	// Window x positions
	int colors[];
	// Window y positions
	int heights[];
	int widths[];
	int heights2[];
	public final TurnLock displayInfo;
	/**
	 * Row value field names.
	 */
	String[] fieldNames;
	boolean refreshPending;
	int tableCount;
	/**
	 * Table definition list.
	 */
	TableCursor tables[];
	volatile Intent resultIntent;
	final Handler uiHandler;
	int axisIndex;
	boolean queryFieldsReady;
	boolean resumed;
	boolean started;
	boolean finishing;
	boolean closing;
	boolean confirmed;

	// Finishes the action that was left pending and resets it
	static void runPendingAction(ScannerState paramScannerState) {
		// Each pending action code runs its completion and then clears printCount, so the action
		// never runs twice; an unknown code also clears it and reports -912.
		switch ( CDadosCarregados.printCount ) {
		case 1:
			sendSlaveCommand( paramScannerState );
			CDadosCarregados.printCount = 0;
			return;
		case 2:
			reportExternalDeviceResult( paramScannerState );
			CDadosCarregados.printCount = 0;
			return;
		case 4:
			setScreenBrightness( paramScannerState );
			CDadosCarregados.printCount = 0;
			return;
		case 6:
			receiveServerData( paramScannerState );
			CDadosCarregados.printCount = 0;
			return;
		case 7:
			loadDataFile( paramScannerState );
			CDadosCarregados.printCount = 0;
			return;
		case 8:
			deleteExtraFile( paramScannerState );
			CDadosCarregados.printCount = 0;
			return;
		case 10:
			reportScreenLayoutResult( paramScannerState );
			CDadosCarregados.printCount = 0;
			return;
		case 11:
			notifyDone( paramScannerState );
			CDadosCarregados.printCount = 0;
			return;
		case 12:
			cutFileSize( paramScannerState );
			CDadosCarregados.printCount = 0;
			return;
		case 14:
			playWavFile( paramScannerState );
			CDadosCarregados.printCount = 0;
			return;
		case 15:
			reportAuxiliaryDeviceResult( paramScannerState );
			CDadosCarregados.printCount = 0;
			return;
		case 16:
			runProgram( paramScannerState );
			CDadosCarregados.printCount = 0;
			return;
		default:
			CDadosCarregados.printCount = 0;
			CDadosCarregados.reportError( getErrorState(paramScannerState),
				-912, "Not connected!", "1.1453", paramScannerState.offset );
			return;
		}
	}

	static void reportExternalDeviceResult(ScannerState paramScannerState) {
		int errorCode = CDadosCarregados.externalDevice.finishOperation();
		if ( errorCode != 0) {
			CDadosCarregados.reportError( getErrorState(paramScannerState),
				errorCode, CDadosCarregados.externalDevice.errorMessage, "1.1424", paramScannerState.offset );
		} else {
			CDadosCarregados.reportOk( getErrorState(paramScannerState));
		}
	}

	static void reportAuxiliaryDeviceResult(ScannerState paramScannerState) {
		int errorCode = CDadosCarregados.auxiliaryDevice.finishOperation();
		if ( errorCode != 0) {
			CDadosCarregados.reportError( getErrorState(paramScannerState),
				errorCode, CDadosCarregados.auxiliaryDevice.errorMessage, "1.2190", paramScannerState.offset );
		} else {
			CDadosCarregados.reportOk( getErrorState(paramScannerState));
		}
	}

	/**
	 * The result is null when the scanner state has no variables, and reporting then receives no
	 * error target.
	 */
	static ErrorInfo getErrorState(ScannerState paramScannerState) {
		TempVars vars = paramScannerState.vars;
		return vars == null ? null : vars.errorState;
	}

	static void reportScreenLayoutResult(ScannerState paramScannerState) {
		int errorCode = CDadosCarregados.screenLayout.finishOperation();
		if ( errorCode != 0) {
			CDadosCarregados.reportError( getErrorState(paramScannerState),
				errorCode, CDadosCarregados.screenLayout.errorMessage, "1.1910", paramScannerState.offset );
		} else {
			CDadosCarregados.reportOk( getErrorState(paramScannerState));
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
					controls.contentView.getLayoutParams().width = widths[ axisIndex ];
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
					controls.contentView.getLayoutParams().height = heights2[ axisIndex ];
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
			CUtil.postToHandler( true, uiHandler, new UiTask() {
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
			CDadosCarregados.reportError( getErrorState(paramScannerState),
				errorCode, CDadosCarregados.screenLayout.errorMessage, "1.1912", paramScannerState.offset );
			return;
		}
		CDadosCarregados.reportOk( getErrorState(paramScannerState));
	}

	void refreshTable(ScannerState paramScannerState) {
		String tableName = CUtil.extractBetween( "TBL(", getTokenString(paramScannerState), ")" );
		int i = 0;
		// Table names are compared ignoring case and only the first match is refreshed; when no
		// table matches, the call still reports success.
		while ( i < tableCount ) {
			if ( !tables[i].name.equalsIgnoreCase( tableName ) ) {
				i++;
				continue;
			}
			int currentRow = tables[i].recordSet.currentRow;
			// The current row is saved before the query resets it to -1, so the cursor can be put
			// back afterwards.
			if ( !queryTable( i, paramScannerState ) ) {
				return;
			}
			// Go back to the row that was current before the query, or to the first one
			if ( !CUtil.seekRecord( tables[i].recordSet, currentRow ) ) {
				CUtil.seekFirst( tables[i].recordSet );
			}
			break;
		}
		CDadosCarregados.reportOk( getErrorState(paramScannerState));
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
			if ( !CUtil.right( fileName, 3 ).equalsIgnoreCase("JPG")
					&& !CUtil.right( fileName, 4 ).equalsIgnoreCase("JPEG") ) {
				if ( CUtil.right( fileName, 3 ).equalsIgnoreCase("GIF") ) {
					format = 3;
				} else if ( CUtil.right( fileName, 3 ).equalsIgnoreCase("PCX") ) {
					format = 4;
				} else if ( CUtil.right( fileName, 3 ).equalsIgnoreCase("PNG") ) {
					format = 5;
				} else {
					format = 1;
				}
			} else {
				format = 2;
			}
		}
		int id = CUtil.StringToInt( controlId );
		for ( int i = 0; i < controls.drawControlCount; i++ ) {
			if ( controls.drawControls[i].id == id ) {
				ErrorInfo error = new ErrorInfo();
				if ( !saveDrawingToFile( fileName, format, controls.drawControls[i], error ) ) {
					CDadosCarregados.reportError( getErrorState(paramScannerState),
						error.code, error.message, "1.2024;" + error.location, paramScannerState.offset );
					return false;
				}
				CDadosCarregados.reportOk( getErrorState(paramScannerState));
				return true;
			}
		}
		// This is reached only when no draw control has the given id.
		CDadosCarregados.reportError( getErrorState(paramScannerState),
			-310, "Error saving draw!\r\nControl not found", "1.2029", paramScannerState.offset );
		return false;
	}

	boolean queryTable(int index, ScannerState paramScannerState) {
		String baseQuery = tables[index].baseQuery;
		String query;
		if ( tables[index].version.equals("2.4") ) {
			StringHolder queryHolder = new StringHolder( baseQuery );
			tables[index].whereClause = helper.buildClause( tables[index].whereExpression, queryHolder,
				tables[index].quoteStrings, tables[index].useVars, tables[index].clauseMode,
				getVars(paramScannerState) );
			tables[index].orderClause = helper.buildClause( tables[index].orderExpression, queryHolder,
				tables[index].quoteStrings, tables[index].useVars, tables[index].clauseMode,
				getVars(paramScannerState) );
			query = queryHolder.value;
			// A condition must stand between "Where" and an ORDER BY / GROUP BY clause
			String where = CUtil.trim( tables[index].whereClause );
			if ( CUtil.left( where, 8 ).equalsIgnoreCase("ORDER BY") ) {
				tables[index].whereClause = " 1=1 " + tables[index].whereClause;
			} else if ( CUtil.left( where, 8 ).equalsIgnoreCase("GROUP BY") ) {
				tables[index].whereClause = " 1=1 " + tables[index].whereClause;
			} else if ( CUtil.left( where, 9 ).equalsIgnoreCase("ORDER  BY") ) {
				tables[index].whereClause = " 1=1 " + tables[index].whereClause;
			} else if ( CUtil.left( where, 9 ).equalsIgnoreCase("GROUP  BY") ) {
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
			if ( tables[index].dbType == CDadosCarregados.DbType.SQLITE
					&& !CDadosCarregados.isSqliteOpen( tables[index].dbName ) ) {
				String error = CDadosCarregados.openSqlite( tables[index].dbName,
					tables[index].sqliteMode, tables[index].dbPassword );
				if ( !error.equals("") ) {
					CDadosCarregados.reportError( getErrorState(paramScannerState), -101,
						"Error executing query on table! Unable to connect to SQLite database!\r\n" + error,
						"1.1177", getCallerId(paramScannerState) );
					return false;
				}
			}
			// Any previous local result is closed and dropped before the new query runs, so a
			// failed query leaves the table closed with no data rather than holding stale rows.
			if ( tables[index].recordSet.data != null ) {
				((SqliteQuery) tables[index].recordSet.data).close();
				tables[index].recordSet.data = null;
			}
			tables[index].isOpen = false;
			SqliteQuery sqliteQuery = new SqliteQuery( CDadosCarregados.localDatabase );
			if ( !sqliteQuery.execute( query ) ) {
				CDadosCarregados.reportError( getErrorState(paramScannerState), -103,
					"Error executing query on table!\r\n" + sqliteQuery.errorMessage + "\r\n" + query,
					"1.1178", getCallerId(paramScannerState) );
				sqliteQuery.close();
				return false;
			}
			getVars(paramScannerState).recordCount.value = sqliteQuery.getRowCount();
			tables[index].recordSet.remote = tables[index].isRemote;
			// Data is kept only when rows came back, so an empty result leaves recordSet.data null
			// while rowCount and columnCount are still set.
			if ( sqliteQuery.getRowCount() > 0 ) {
				tables[index].recordSet.data = sqliteQuery;
			}
			tables[index].recordSet.rowCount = sqliteQuery.getRowCount();
			tables[index].recordSet.columnCount = sqliteQuery.getColumnCount();
			// Row -1 means no current row after a fresh query; callers must seek before reading.
			tables[index].recordSet.currentRow = -1;
			tables[index].isOpen = true;
			return true;
		}
		// The remote path drops the old data without closing it and ends with the table closed
		// until the query succeeds.
		if ( tables[index].recordSet.data != null ) {
			tables[index].recordSet.data = null;
		}
		tables[index].isOpen = false;
		StringHolder errorHolder = new StringHolder("");
		IntHolder connectionHolder = new IntHolder(0);
		StringHolder connectErrorHolder = new StringHolder("");
		RemoteDbClient remoteDb = CDadosCarregados.remoteDb;
		int port = CUtil.StringToInt( tables[index].port );
		String host = tables[index].host;
		int connectTimeout = CUtil.StringToInt( tables[index].connectTimeout );
		int readTimeout = CUtil.StringToInt( tables[index].readTimeout );
		int retries = CUtil.StringToInt( tables[index].retries );
		String login = tables[index].login;
		boolean encrypted = tables[index].encrypted;
		int terminalCode = CUtil.StringToInt( CDadosCarregados.terminalCode );
		String userCode = CDadosCarregados.userCode;
		TableCursor table = tables[index];
		// One connection is opened for each query and closed on every exit after it connects,
		// whether the query succeeds or fails.
		int connectResult = remoteDb.connect( connectionHolder, port, host, connectTimeout, readTimeout,
			retries, login, encrypted, "", terminalCode, userCode, table.dbType, table.dbServer,
			table.dbName, table.dbUser, table.dbPassword, table.dbPort, table.dbCharset, table.dbInstance,
			table.dbDriver, table.dbOptions, table.dbSchema, connectErrorHolder, CDadosCarregados.remoteOptions );
		int connection = connectionHolder.value;
		if ( connectResult != 0 ) {
			CDadosCarregados.reportError( getErrorState(paramScannerState), -201,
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
			CDadosCarregados.reportError( getErrorState(paramScannerState), -201,
				"Error connecting to remote database!\r\n" + errorHolder.value + "\r\n" + query,
				"1.1587", getCallerId(paramScannerState) );
			return false;
		}
		if ( executeResult > 0 ) {
			CDadosCarregados.remoteDb.getLastError( connection, errorHolder );
			CDadosCarregados.remoteDb.close( connection );
			CDadosCarregados.reportError( getErrorState(paramScannerState), -202,
				"Error executing query on table! Error executing an SQL query in a remote database!\r\n"
				+ errorHolder.value + "\r\n" + query, "1.1180", getCallerId(paramScannerState) );
			return false;
		}
		getVars(paramScannerState).recordCount.value = CDadosCarregados.remoteDb.getRowCount( connection );
		tables[index].recordSet.remote = tables[index].isRemote;
		if ( CDadosCarregados.remoteDb.getRowCount( connection ) > 0 ) {
			tables[index].recordSet.data = CDadosCarregados.remoteDb.getResult( connection );
		}
		tables[index].recordSet.rowCount = CDadosCarregados.remoteDb.getRowCount( connection );
		tables[index].recordSet.columnCount = CDadosCarregados.remoteDb.getColumnCount( connection );
		tables[index].recordSet.currentRow = -1;
		tables[index].isOpen = true;
		CDadosCarregados.remoteDb.close( connection );
		return true;
	}

	void readNumericList(ScannerState paramScannerState) {
		CMyToken tokens = new CMyToken(
			getTokenString(paramScannerState), tokenSeparator );
		String valuesTarget = tokens.GetNextToken();
		String countTarget = tokens.GetNextToken();
		String separator = CUtil.unescape( CalculaExpressaoStr(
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
			CDadosCarregados.reportError( getErrorState(paramScannerState),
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
		CDadosCarregados.reportOk( getErrorState(paramScannerState));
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
			// 4096: PackageManager.GET_PERMISSIONS
			String[] requestedPermissions = getPackageManager().getPackageInfo(
				getPackageName(), 4096 ).requestedPermissions;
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
				requestPermission("android.permission.WRITE_EXTERNAL_STORAGE");
			} else if ( canRead ) {
				requestPermission("android.permission.READ_EXTERNAL_STORAGE");
			}
		} catch ( Exception exc ) {}
	}

	void postApplyLayout(ScannerState paramScannerState) {
		CUtil.postToHandler( true, uiHandler, new UiTask() {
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
			CDadosCarregados.reportError( getErrorState(paramScannerState),
				errorCode, CDadosCarregados.screenLayout.errorMessage, "1.1915", paramScannerState.offset );
			return;
		}
		CDadosCarregados.reportOk( getErrorState(paramScannerState));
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
			CDadosCarregados.reportError( getErrorState(paramScannerState),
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
			CDadosCarregados.reportOk( getErrorState(paramScannerState));
		} else {
			CDadosCarregados.reportError( getErrorState(paramScannerState),
				errorCode, CDadosCarregados.gsmLink.errorMessage, "1.1300", paramScannerState.offset );
		}
		return;
	}

	// Position of the named control among the top-level controls of a group, or -1
	int findGroupIndex(String groupName, String controlName) {
		int count = controls.controlCount;
		ControlDef[] controlDefs = controls.controlDefs;
		int index = 0;
		for ( int i = 0; i < count; i++ ) {
			// Only controls with a nonempty, matching group name and no parent are counted; the
			// index is the position among those controls alone.
			if ( !controlDefs[i].groupName.equals("") && controlDefs[i].groupName.equalsIgnoreCase( groupName )
					&& controlDefs[i].parentName.equals("") ) {
				if ( controlDefs[i].name.equalsIgnoreCase( controlName ) ) {
					return index;
				}
				index++;
			}
		}
		return -1;
	}

}
