package com.milerel.kclientlibv40;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.ImageView;

public class CMyFormDlg extends Activity
{
	static final String tokenSeparator = CDadosCarregados.fieldSeparator;
	boolean editing;
	boolean hasSelection;
	boolean dirty;
	volatile int pendingStatus;
	public int formId;
	String backgroundFile;
	int activeTab;
	int delay;
	int boxCount;
	int mode;
	boolean busy3;
	String currentCode;
	int statusCode;
	volatile boolean cancelled;
	boolean autoSave;
	SqlBuilder helper = new SqlBuilder(this);
	PageControlSet controls = null;
	volatile boolean finished2;
	Runnable pendingAction;
	String formName;
	volatile Object dataHolder;
	volatile CodeEntry dataSource2;
	boolean busy;
	boolean enabled;
	int currentIndex;
	boolean dirty3;
	boolean dirty2;
	ImageView imageView;
	Bitmap backgroundBitmap;
	int[] heights;
	int[] colors;
	int[] heights2;
	double[] minScale;
	KeyEvent lastKeyEvent;
	Runnable[] pendingRunnables;
	int tableCount;
	ColumnDef[] tables;
	volatile Intent intentData;
	Object lock2;
	final Handler uiHandler;
	boolean active;
	int[] pendingIds;
	boolean barcodeEnabled;
	int selectedCtrlIndex;
	int axisIndex;
	boolean confirmed;
	boolean hasError2;
	boolean finished;
	boolean hasPreviousValue;
	boolean editable;
	boolean active2;
	boolean enabled2;
	boolean busyFlag;
	public boolean busy2;
	boolean hasError3;
	boolean barcodeEnabled2;
	boolean dirty2b;
	boolean waiting;
	boolean paused;
	boolean loaded;
	boolean visible;

	// Builds the Insert/Update statements and the key Where clause for the controls bound to the given table.
	boolean buildSqlStatements(String schemaPrefix, String tableName, boolean syncTable, CDadosCarregados.DbType dbType, boolean quoteNames, StringRef insertColumns, StringRef insertValues, StringRef updateSql, StringRef whereClause, IntRef fieldCount, IntRef keyCount, ScannerState state)
	{
		DbQuery query = new DbQuery(CDadosCarregados.mainDb);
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
		if (syncTable && dbType != CDadosCarregados.DbType.SQLITE)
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
		String ownerPrefix = DbNames.ownerPrefix(tableName);
		PageControlSet pageControls = controls;
		int count = pageControls.allControlCount;
		FormControl[] allControls = pageControls.allControls;
		String mask = "";
		for (int i = 0; i < count; i++)
		{
			if (allControls[i].tableName.equalsIgnoreCase(tableName) && !allControls[i].columnName.equals(""))
			{
				if (!query.executeQuery("Select TBCTYP, TBCKEY, TBCIMK From " + ownerPrefix + "MFTBC, " + ownerPrefix + "MFTAB Where TABTAB = " + quoteLiteral(tableName)
						+ " And TBCIDO = TABIDO And TBCCOL = " + quoteLiteral(allControls[i].columnName)))
				{
					CDadosCarregados.reportError(getErrorState(state), -408, "Error reading the fields from the table " + tableName, "1.14", getCallerId(state));
					query.close();
					return false;
				}
				query.moveFirst();
				if (query.isEof())
				{
					CDadosCarregados.reportError(getErrorState(state), -409, "There is no field " + allControls[i].columnName + " on the table " + tableName, "1.16",
							getCallerId(state));
					return false;
				}
				if (syncTable && dbType != CDadosCarregados.DbType.SQLITE)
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
						insertColumns.value = insertColumns.value + "\"" + allControls[i].columnName + "\"";
					}
					if (updateSql != null)
					{
						updateSql.value = updateSql.value + "\"" + allControls[i].columnName + "\" = ";
					}
				}
				else
				{
					if (insertColumns != null)
					{
						insertColumns.value = insertColumns.value + allControls[i].columnName;
					}
					if (updateSql != null)
					{
						updateSql.value = updateSql.value + allControls[i].columnName + " = ";
					}
				}
				int columnType = CUtil.StringToInt(query.getColumn(0));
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
					if (query.getColumn(1).equals("1"))
					{
						if (whereClause != null)
						{
							if (keyCount.value != 0)
							{
								whereClause.value = whereClause.value + " And ";
							}
							if (quoteNames)
							{
								whereClause.value = whereClause.value + " \"" + allControls[i].columnName + "\" = " + value;
							}
							else
							{
								whereClause.value = whereClause.value + " " + allControls[i].columnName + " = " + value;
							}
						}
						keyCount.value++;
					}
				}
				else
				{
					String value = allControls[i].getText(false);
					if (value.equals("") && allControls[i].checked)
					{
						CDadosCarregados.reportError(getErrorState(state), -302,
								"It is necessary to fill the control linked to the field " + allControls[i].columnName + " of the table "
								+ allControls[i].tableName, "1.15", getCallerId(state));
						query.close();
						return false;
					}
					if (!syncTable)
					{
						mask = query.getColumn(2);
						if (columnType == 4)
						{
							value = CUtil.formatDateValue(value, mask);
						}
						else if (columnType == 5)
						{
							value = CUtil.formatTimeValue(value, mask);
						}
						else if (columnType == 6)
						{
							value = CUtil.formatDateTimeValue(value, mask);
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
					if (query.getColumn(1).equals("1"))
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
									whereClause.value = whereClause.value + " \"" + allControls[i].columnName + "\" = " + value;
								}
								else
								{
									whereClause.value = whereClause.value + " " + allControls[i].columnName + " = " + value;
								}
							}
							else if (quoteNames)
							{
								whereClause.value = whereClause.value + " \"" + allControls[i].columnName + "\" = " + quoteLiteral(value);
							}
							else
							{
								whereClause.value = whereClause.value + " " + allControls[i].columnName + " = " + quoteLiteral(value);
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
			if (tables[i].name.equalsIgnoreCase(tableName))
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
		if (tables[idx].queried || executeTableQuery(idx, state))
		{
			if (!CUtil.moveToNext(tables[idx].cursor))
			{
				CUtil.moveToLast(tables[idx].cursor);
				CDadosCarregados.reportError(getErrorState(state), -301, "Record not found or reached end of records!", "1.3", state.offset);
			}
			else
			{
				CDadosCarregados.notifyOk(getErrorState(state));
			}
		}
	}

	void showSerialBarcodeUnsupported(ScannerState state)
	{
		CDadosCarregados.reportError(getErrorState(state), -917, "This function is not supported in Serial Barcode!", "1.2179", state.offset);
	}

	void resetControlsByTarget(int index)
	{
		CUtil.runOnUiThread(true, uiHandler, new UiTask()
		{
			@Override
			public void execute()
				{
					PageControlSet pageControlSet = controls;
					int controlCount = pageControlSet.type2Count;
					TextFieldView[] cntrls2 = pageControlSet.type2Controls;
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
					ImageControl[] cntrls3 = pageControlSet.type3Controls;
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
		TableControl[] cntrls9 = pageControlSet.type9Controls;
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
			int idx = controls.findIdByName(controlId);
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
		CUtil.runOnUiThread(true, uiHandler, new UiTask()
		{
			@Override
			public void execute()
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
							keyName = CUtil.intToText(scaleWindowValue(params.x, 1));
						}
						else if (propId.equals("8"))
						{
							WindowManager.LayoutParams params = (WindowManager.LayoutParams)getWindow().getDecorView().getLayoutParams();
							keyName = CUtil.intToText(scaleWindowValue(params.y, 2));
						}
						else if (propId.equals("9"))
						{
							WindowManager.LayoutParams params = (WindowManager.LayoutParams)getWindow().getDecorView().getLayoutParams();
							keyName = CUtil.intToText(scaleWindowValue(params.width, 1));
						}
						else if (propId.equals("10"))
						{
							WindowManager.LayoutParams params = (WindowManager.LayoutParams)getWindow().getDecorView().getLayoutParams();
							keyName = CUtil.intToText(scaleWindowValue(params.height, 2));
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
					FormControl control = controls.findControlInPage(controlId, recordNum - 1);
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
							if ((control.level == 2) && ((TextFieldView) control).synced)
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
						if ((control.source == FormControl.ControlKind.STANDARD) || (control.source == FormControl.ControlKind.CUSTOM))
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
							keyName = ((TextFieldView) control).getHint();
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
							TextFieldView textField = (TextFieldView) control;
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
							TextFieldView textField = (TextFieldView) control;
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
							TextFieldView textField = (TextFieldView) control;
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
								TextFieldView textField = (TextFieldView) control;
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
			if (tables[i].name.equalsIgnoreCase(tableName))
			{
				idx = i;
				break;
			}
			i++;
		}
		if (idx == -1)
		{
			CDadosCarregados.notifyOk(getErrorState(state));
			return;
		}
		if (tables[idx].queried || executeTableQuery(idx, state))
		{
			if (!CUtil.moveToPrevious(tables[idx].cursor))
			{
				CUtil.rewind(tables[idx].cursor);
				CDadosCarregados.reportError(getErrorState(state), -301, "Record not found or was already on first record!", "1.5", state.offset);
			}
			else
			{
				CDadosCarregados.notifyOk(getErrorState(state));
			}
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
}
