package com.milerel.kclientlibv40;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.text.InputFilter;
import android.widget.EditText;

public class CMyFormDlg extends Activity 
{
	static final String tokenSeparator = CDadosCarregados.fieldSeparator;

	static final String rowSep = CDadosCarregados.recordSeparator;

	boolean dirty;		
	
	boolean closing;

	boolean editing;

	boolean autoSave;

	public int formId;				

	String currentCode;	

	volatile boolean cancelled;		

	int tableCount;		

	int mode;			

	int color;	

	int statusCode;		

	volatile boolean waiting;

	boolean hasSelection;		

	ActionRunner helper = new ActionRunner(this);	
	CMyFormDlg parentForm = null;					
	ControlContainer controls = null;				

	String currentText = "";

	Runnable myRunnable; 
	String formName;

	volatile Object lock3;
	volatile TempVars tempVars;
	volatile CodeEntry dataSource;

	boolean enabled;	
	boolean enabled2;			
	boolean dirty3;	
	boolean editable;			
	boolean busy;

	Bitmap backgroundBitmap;	
	Bitmap backBitmap;	

	int[] colors;		
	int [] heights;
	int [] widths;

	double [] maxScale;	

	Runnable delayedTask;	

	String[] fieldNames;	
	boolean[] flagValues;	

	int count;	

	volatile Intent intent;	

	Object lock2;

	final Handler uiHandler;

	int currentIndex;	

	int axisIndex;	

	boolean busy2;

	boolean dirty2;

	boolean dirty4;

	boolean dirty5;

	boolean demoMode;

	boolean hasControls;	

	boolean needRefresh;

	public boolean hasCommands;		

	boolean hasPreviousValue;

	boolean scaleFlag;	

	boolean barcodeEnabled;
	
	void applyCommand(final ScannerState state, final int ctrl) 
	{
		CMyToken token;
		String targetId;			
		final String commandCode;			
		String commandValue;		
		String typeIndexExpr;	
		final int typeIndex;
		final int rowSelector;

		token = new CMyToken(getTokenString(state),tokenSeparator);

		targetId = token.GetNextToken();

		commandCode = token.GetNextToken();

		commandValue = token.GetNextToken();

		typeIndexExpr = token.GetNextToken();

		// A PLANE(expr) wrapper is removed before evaluating, so PLANE(2) and 2 give the same
		// typeIndex.
		if (CUtil.leftText(typeIndexExpr,6).equalsIgnoreCase("PLANE("))
			typeIndex = CUtil.StringToInt(CalculaExpressaoNum(CUtil.extractBetween("PLANE(",typeIndexExpr,")"),getVars(state)));	
		else
			typeIndex = CUtil.StringToInt(CalculaExpressaoNum(typeIndexExpr,getVars(state)));	

		rowSelector = CUtil.StringToInt(CalculaExpressaoNum(token.GetNextToken(),getVars(state)));

		// Each command code decides whether its value is evaluated as a string or numeric
		// expression before any control is touched. Codes 49 to 52 leave an empty value
		// unevaluated, because for those codes an empty value clears the limit.
		switch (CUtil.StringToInt(commandCode))	
		{
			case 0: 
				commandValue = CalculaExpressaoStr(commandValue,getVars(state));
				break;

			case 1: 
				commandValue = CalculaExpressaoNum(commandValue,getVars(state));
				break;

			case 2: 
				commandValue = CalculaExpressaoNum(commandValue,getVars(state));				
				break;

			case 3: 
				commandValue = CalculaExpressaoNum(commandValue,getVars(state));				
				break;

			case 4: 
				commandValue = CalculaExpressaoStr(commandValue,getVars(state));				
				break;

			case 5: 
				commandValue = CalculaExpressaoStr(commandValue,getVars(state));				
				break;

			case 6: 
				commandValue = CalculaExpressaoStr(commandValue,getVars(state));				
				break;

			case 7: 
				commandValue = CalculaExpressaoNum(commandValue,getVars(state));				
				break;

			case 8: 
				commandValue = CalculaExpressaoNum(commandValue,getVars(state));				
				break;

			case 9: 
				commandValue = CalculaExpressaoNum(commandValue,getVars(state));				
				break;
				
			case 10: 
				commandValue = CalculaExpressaoNum(commandValue,getVars(state));				
				break;

			case 11: 
				commandValue = CalculaExpressaoNum(commandValue,getVars(state));				
				break;

			case 12: 
				commandValue = CalculaExpressaoNum(commandValue,getVars(state));				
				break;

			case 13: 
				commandValue = CalculaExpressaoNum(commandValue,getVars(state));								
				break;

			case 14: 
				commandValue = CalculaExpressaoStr(commandValue,getVars(state));				
				break;
				
			case 15: 
				commandValue = CalculaExpressaoStr(commandValue,getVars(state));				
				break;

			case 16: 
				commandValue = CalculaExpressaoNum(commandValue,getVars(state));				
				break;

			case 17: 
				commandValue = CalculaExpressaoNum(commandValue,getVars(state));
				break;

			case 18: 
				commandValue = CalculaExpressaoStr(commandValue,getVars(state));				
				break;

			case 19: 
				commandValue = CalculaExpressaoStr(commandValue,getVars(state));				
				break;

			case 20: 
				commandValue = CalculaExpressaoNum(commandValue,getVars(state));				
				break;

			case 49: 
				if (!commandValue.equals(""))					
					commandValue = CalculaExpressaoNum(commandValue,getVars(state));				
				break;
			case 50: 
				if (!commandValue.equals(""))					
					commandValue = CalculaExpressaoNum(commandValue,getVars(state));				
				break;
			case 51: 
				if (!commandValue.equals(""))					
					commandValue = CalculaExpressaoNum(commandValue,getVars(state));				
				break;
			case 52: 
				if (!commandValue.equals(""))					
					commandValue = CalculaExpressaoNum(commandValue,getVars(state));				
				break;

			default:
				break;
		}

		final CMyToken targetIdToken = new CMyToken(targetId,rowSep);
		final BooleanHolder containerFound = new BooleanHolder(false);
		final String commandValueFinal = commandValue;

		// All control changes run on the UI thread through uiHandler; the values used inside are
		// captured in final locals first.
		CUtil.runOnUiThread(true,uiHandler, new UiAction() {

			@Override
			public void execute() {

		while (targetIdToken.HasTokens()) 
		{
			// Reset for each target, so a match on one target does not carry over to the next.
			containerFound.value = false;
			
			String targetControl = targetIdToken.GetNextToken();

			// CURRENTCTRL is rewritten to CTRL(ctrl) for the control that raised the command.
			if (targetControl.equalsIgnoreCase("CURRENTCTRL")) 
			{
				targetControl = "CTRL(" + CUtil.LongToString(ctrl) + ")";
			}
			else if (CUtil.leftText(targetControl,8).equalsIgnoreCase("DYN_CTRL")) 
			{
				// DYN_CTRL(expr) is resolved by name at run time; the text between the first 9
				// characters and the closing parenthesis is the name expression. An unknown name
				// skips this target without error.
				String targetCtrlName = CMyFormDlg.this.CalculaExpressaoStr(CUtil.middleText(targetControl,9,targetControl.length()-10),CMyFormDlg.getVars(state));

				int index = CMyFormDlg.this.controls.findIdByName(targetCtrlName);
				if (index < 0) 
				{
					continue;
				}
				targetControl = "CTRL(" + CUtil.intToText(index) + ")";
			}

			// the index filter only applies to CTRL_TYP targets with a non-negative index
			int typeFilter = typeIndex;
			boolean isTypeTarget = CUtil.leftText(targetControl,8).equalsIgnoreCase("CTRL_TYP");
			int indexFilter = -2;
			if (!isTypeTarget)
				typeFilter = -2;
			if (typeFilter >= 0)
				indexFilter = typeFilter;

			// FORM targets change the dialog itself and never reach the control search; codes not
			// listed here do nothing for FORM.
			if (CUtil.leftText(targetControl,4).equalsIgnoreCase("FORM")) 
			{
				if (commandCode.equals("1")) 
				{
					if (commandValueFinal.equals("1")) 
					{
						CMyFormDlg.this.dirty3 = true;
						CMyFormDlg.this.setVisible(true);
					}
					else 
					{
						CMyFormDlg.this.dirty3 = false;
						CMyFormDlg.this.setVisible(false);
					}
				}
				else if (commandCode.equals("4")) 
				{
					CMyFormDlg.this.currentCode = commandValueFinal;
					CMyFormDlg.this.setTitle(CMyFormDlg.this.currentCode);
				}
				else if (commandCode.equals("6")) 
				{
					CMyFormDlg.this.mode = CUtil.parseColorOrBlack(commandValueFinal);
					CMyFormDlg.this.applyLayout();
				}
				else if (commandCode.equals("7")) 
				{
					CMyFormDlg.this.applyViewLayout(CMyFormDlg.this.controls.layout,7,CUtil.StringToInt(commandValueFinal),true,0);
				}
				else if (commandCode.equals("8")) 
				{
					CMyFormDlg.this.applyViewLayout(CMyFormDlg.this.controls.layout,8,CUtil.StringToInt(commandValueFinal),true,0);
				}
				else if (commandCode.equals("9")) 
				{
					CMyFormDlg.this.applyViewLayout(CMyFormDlg.this.controls.layout,9,CUtil.StringToInt(commandValueFinal),true,0);
				}
				else if (commandCode.equals("10")) 
				{
					CMyFormDlg.this.applyViewLayout(CMyFormDlg.this.controls.layout,10,CUtil.StringToInt(commandValueFinal),true,0);
				}
				else if (commandCode.equals("19")) 
				{
					CMyFormDlg.this.formName = commandValueFinal;
				}
				continue;
			}

			int targetCtrl;
			int targetType;
			if (CUtil.leftText(targetControl,8).equalsIgnoreCase("CTRL_TYP")) 
			{
				targetType = CUtil.StringToInt(CUtil.extractBetween("CTRL_TYP(",targetControl,")"));
				targetCtrl = -1;
			}
			else 
			{
				targetCtrl = CUtil.StringToInt(CUtil.extractBetween("CTRL(",targetControl,")"));
				targetType = -1;
			}

			ControlContainer currentContainer = CMyFormDlg.this.controls;
			int rowExhausted = 1;
			int currentRecord = 0;
			int containerIndex = -1;
			while (currentContainer != null) 
			{
				int recordCount = currentContainer.controlCount;
				ControlBase[] list = currentContainer.controls;
				// A CTRL(n) target matches on the control's type; a CTRL_TYP(n) target matches on
				// its level and, when indexFilter is set, its index. The unused side of each pair
				// is -1 or -2 so it can never match. Level-10 components flagged excluded are
				// always skipped.
				for (int i = 0; i < recordCount; i++) 
				{
					if ((list[i].level != 10 || !((ComponentDesc)list[i]).excluded)
							&& (list[i].type == targetCtrl || list[i].level == targetType && (indexFilter < 0 || indexFilter == list[i].index)))
					{
						if (commandCode.equals("0")) 
						{
							list[i].setCaption(commandValueFinal);
						}
						else if (commandCode.equals("1")) 
						{
							list[i].setEnabled2(commandValueFinal.equals("1"));
							if (list[i].binding != null && list[i].source == ControlBase.ControlKind.CUSTOM)
							{
								list[i].binding.setEnabled2(commandValueFinal.equals("1"));
							}
						}
						else if (commandCode.equals("2")) 
						{
							// Values 1 and 3 both show the control; only 3 also marks a level-2
							// edit control as synced.
							if (!commandValueFinal.equals("1") && !commandValueFinal.equals("3")) 
							{
								list[i].setVisible(false);	
							}								
							else 
							{
								list[i].setVisible(true);	
							}

							if (list[i].level==2)
							{
								((EditControl)list[i]).setSynced(commandValueFinal.equals("3"));
							}
						}
						else if (commandCode.equals("3")) 
						{
							if (commandValueFinal.equals("1"))
								list[i].checked = true;
							else
								list[i].checked = false;
						}
						else if (commandCode.equals("4")) 
						{
							list[i].setStyle(commandValueFinal);
						}
						else if (commandCode.equals("5")) 
						{
							list[i].setName(commandValueFinal);
						}
						else if (commandCode.equals("6")) 
						{
							// A bound control in CUSTOM or STANDARD mode only forwards the value
							// to its binding; in NONE mode both get it.
							if (list[i].binding != null) 
							{
								if (list[i].source == ControlBase.ControlKind.NONE) 
								{
									list[i].setValue(commandValueFinal);
								}
								list[i].binding.setValue(commandValueFinal);
							}
							else
								list[i].setValue(commandValueFinal);
						}
						else if (commandCode.equals("7")) 
						{
							list[i].setColumnCount(CUtil.StringToInt(commandValueFinal));
							if (list[i].binding != null)
								list[i].binding.setColumnCount(CUtil.StringToInt(commandValueFinal));
						}
						else if (commandCode.equals("8")) 
						{
							list[i].setRowCount(CUtil.StringToInt(commandValueFinal));
							if (list[i].binding != null)
								list[i].binding.setRowCount(CUtil.StringToInt(commandValueFinal));
						}
						else if (commandCode.equals("9")) 
						{
							list[i].setSelectedIndex(CUtil.StringToInt(commandValueFinal));
							if (list[i].binding != null)
								list[i].binding.setSelectedIndex(CUtil.StringToInt(commandValueFinal));
						}
						else if (commandCode.equals("10")) 
						{
							list[i].setPosition(CUtil.StringToInt(commandValueFinal));
							if (list[i].binding != null)
								list[i].binding.setPosition(CUtil.StringToInt(commandValueFinal));
						}
						else if (commandCode.equals("11")) 
						{
							// Switching to CUSTOM resets the value to -1 and enables the binding
							// only if the control itself is enabled. Switching to NONE copies the
							// binding's foreColor back as the value.
							if (commandValueFinal.equals("1"))
							{
								if (list[i].binding != null) 
								{
									if (list[i].enabled)
										list[i].binding.setEnabled2(true);
									list[i].setSource(ControlBase.ControlKind.CUSTOM);										
									list[i].setValue("-1");
								}
								else
								{
									list[i].setSource(ControlBase.ControlKind.STANDARD);
								}
							}
							else
							{
								list[i].setSource(ControlBase.ControlKind.NONE);									
								if (list[i].binding != null)
								{
									list[i].binding.setEnabled2(false);
									list[i].setValue(list[i].binding.foreColor);
								}
							}
						}
						else if (commandCode.equals("13")) 
						{
							// The index is clamped to 0..99, so -5 becomes 0 and 150 becomes 99.
							list[i].index = CUtil.StringToInt(commandValueFinal);
							if (list[i].index < 0)
								list[i].index = 0;
							else if (list[i].index > 99)
								list[i].index = 99;
							if (list[i].binding != null)
								list[i].binding.index = list[i].index;
							
							// A control stays usable only when it is enabled and its index is 0 or
							// equals currentIndex; index 0 is treated as always shown.
							if (((list[i].index == CMyFormDlg.this.currentIndex) || list[i].index == 0) && list[i].enabled)
							{
								list[i].applyEnabled(true);
								if (list[i].binding != null && list[i].source == ControlBase.ControlKind.CUSTOM)
								{
									list[i].binding.applyEnabled(true);
								}
							}
							else
							{
								list[i].applyEnabled(false);
								if (list[i].binding != null && list[i].source == ControlBase.ControlKind.CUSTOM)
								{
									list[i].binding.applyEnabled(false);
								}
							}
						}
						else if (commandCode.equals("14")) 
						{
							if (list[i].level==2)
								((EditControl)list[i]).setHint(commandValueFinal);
						}
						else if (commandCode.equals("15")) 
						{
							list[i].setDisplay(commandValueFinal, list[i].size[0], list[i].size[1], list[i].fontSize);
						}
						else if (commandCode.equals("16")) 
						{
							int [] sizeArray = {list[i].size[0], list[i].size[1]};
							// axisIndex picks which entry of the size pair is replaced, so 0
							// changes size[0] and 1 changes size[1].
							sizeArray[CMyFormDlg.this.axisIndex] = CUtil.StringToInt(commandValueFinal);								
							list[i].setDisplay(list[i].label, sizeArray[0], sizeArray[1], list[i].fontSize);
						}
						else if (commandCode.equals("17")) 
						{
							list[i].setDisplay(list[i].label, list[i].size[0], list[i].size[1], CUtil.StringToInt(commandValueFinal));
						}
						else if (commandCode.equals("18")) 
						{
							if (list[i].level==11)
								((ComboControl)list[i]).setAltImageFile(commandValueFinal);
						}
						else if (commandCode.equals("19")) 
						{
							list[i].hint = commandValueFinal;
						}
						else if (commandCode.equals("20")) 
						{
							list[i].setSize(CUtil.StringToInt(commandValueFinal));								
						}
						else if (commandCode.equals("49")) 
						{
							if (list[i].level==2)
							{
								EditControl ed = (EditControl)list[i];
								
								// A max length applies only to kind-1 edit controls; any other
								// kind, or an empty value, removes all input filters.
								if (!commandValueFinal.equals("") && ed.kind == 1)
								{	
									ed.hasMaxLength = true;
									ed.maxLength = CUtil.StringToInt(commandValueFinal);
									EditText editor = ed.editor;
									if (editor != null)
										editor.setFilters(new InputFilter[] { new InputFilter.LengthFilter(ed.maxLength) });
								}
								else
								{
									ed.hasMaxLength = false;
									EditText editor = ed.editor;
									if (editor != null)
										editor.setFilters(new InputFilter[0]);
								}

								// The focus listener is rebuilt after every limit change so it
								// sees the new settings.
								ed.setupFocusListener();
							}								
						}
						else if (commandCode.equals("50")) 
						{
							if (list[i].level==2)
							{
								EditControl ed = (EditControl)list[i];
								// Minimum, maximum and decimals apply only to kind-2 edit
								// controls; otherwise the flag is cleared.
								if (!commandValueFinal.equals("") && ed.kind == 2)
								{	
									ed.hasMinimum = true;
									ed.minimum = CUtil.StringToDouble(commandValueFinal);
								}
								else
									ed.hasMinimum = false;

								ed.setupFocusListener();
							}								
						}
						else if (commandCode.equals("51")) 
						{
							if (list[i].level==2)
							{
								EditControl ed = (EditControl)list[i];
								if (!commandValueFinal.equals("") && ed.kind == 2)
								{	
									ed.hasMaximum = true;
									ed.maximum = CUtil.StringToDouble(commandValueFinal);
								}
								else
									ed.hasMaximum = false;

								ed.setupFocusListener();
							}								
						}
						else if (commandCode.equals("52") && list[i].level==2) 
						{
							EditControl ed = (EditControl)list[i];
							if (!commandValueFinal.equals("") && ed.kind == 2)
							{	
								ed.hasDecimals = true;
								ed.decimalPlaces = CUtil.StringToInt(commandValueFinal);
							}
							else
								ed.hasDecimals = false;

							ed.updateInputType();

							ed.setupFocusListener();
						}

						// A CTRL(n) target names one control, so the scan of this container stops
						// at the first match; CTRL_TYP targets keep going and hit every matching
						// control in every container visited.
						if (list[i].type == targetCtrl) 
						{
							containerFound.value = true;
							break;
						}
					}
				}

				// move on to the next row container to search
				ControlContainer nextContainer = null;
				if (rowSelector < 0) 
				{
					while (true)
					{
						ControlContainer root = CMyFormDlg.this.controls;
						// The loop ends with currentContainer still null once containerIndex
						// reaches tableCount, which ends the outer while loop.
						if (containerIndex >= root.tableCount)
							break;
						// rowExhausted starts at 1, so the first pass moves to table 0 and row -1;
						// the increment below then makes the first row read row 0. When getRow
						// returns null, that table is done and the next pass moves to the next
						// table.
						if (rowExhausted != 0)
						{
							containerIndex++;
							currentContainer = null;
							rowExhausted = 0;
							currentRecord = -1;
							continue;
						}
						currentRecord++;
						currentContainer = root.containers[containerIndex].getRow(currentRecord);
						if (currentContainer != null)
							break;
						rowExhausted = 1;
					}
				}
				else 
				{
					containerIndex++;
					while (true)
					{
						ControlContainer root = CMyFormDlg.this.controls;
						if (containerIndex < root.tableCount)
						{
							// A positive rowSelector is 1-based, so rowSelector 3 reads row index
							// 2 of each table. Zero means the table's current row. Tables with no
							// such row are skipped.
							int rowNumber = rowSelector;
							if (rowNumber > 0)
							{
								rowNumber--;
								nextContainer = root.containers[containerIndex].getRow(rowNumber);
							}
							else
							{
								nextContainer = root.containers[containerIndex].getCurrentRow();
							}
							if (nextContainer == null)
							{
								containerIndex++;
								continue;
							}
						}
						// When every table has been tried, nextContainer is still null, so the
						// outer search loop ends.
						currentContainer = nextContainer;
						break;
					}
				}
			}
		}
			}});
	}

	/**
	 * Returns a variable's text, wrapped in single quotes when it is flagged as a string, so it
	 * can be pasted back into an expression. Global reads return an empty string with no var set;
	 * non-global, non-array reads fall back to the shared project variables. The index is not
	 * range-checked.
	 */
	String readVariable(String readArgument, boolean isArray, boolean isGlobal, TempVars varSet) 
	{
		int index;
		boolean[] stringFlags;
		String[] values;
		
		index = CUtil.StringToInt(readArgument);
		
		if (isGlobal) 
		{
			if (varSet == null) return "";
			
			if (varSet.m_variaveisString[index]) 
				return '\''+varSet.m_variaveis[index]+'\'';
			else
				return varSet.m_variaveis[index];
		}
		
		else if (isArray)	
		{
			if (flagValues[index])
				return '\''+fieldNames[index]+'\'';
			else
				return fieldNames[index];
		}
		else 
		{
			if (varSet == null)
			{ 
				stringFlags = CDadosCarregados.varFlags; 
				values = CDadosCarregados.varStrings;
			}
			else 
			{
				stringFlags = varSet.variaveisStringProject; 
				values = varSet.variaveisProject;
			}

			if (stringFlags[index]) 
				return '\''+values[index]+'\'';
			else
				return values[index];
		}
	}

	/**
	 * Calls a native function. With a DLL(n) spec it uses library slot n, 1 to 10, which must
	 * already be loaded; without one it loads libraryFile just for this call and frees it
	 * afterwards.
	 */
	void callDllFunction(final ScannerState state) 
	{
		CMyToken token;
		String dllSpec;			
		String libraryFile;	
		final String functionName;		
		final int orderFlag;
		final int typeFlag;
		final String returnFormat;	
		final String parameters;	
		final int compatFlag;		
		long libraryHandle;		
		int dllIndex = -1;		 
		String error;

		token = new CMyToken(getTokenString(state),tokenSeparator);

		dllSpec = token.GetNextToken();

		libraryFile = CalculaExpressaoStr(token.GetNextToken(), getVars(state));

		functionName = CalculaExpressaoStr(token.GetNextToken(), getVars(state));
		// Evaluated for any side effects and the token is consumed to keep the field order; the
		// result is unused.
		CUtil.StringToInt(CalculaExpressaoNum(token.GetNextToken(),getVars(state)));
		orderFlag = CUtil.StringToInt(CalculaExpressaoNum(token.GetNextToken(),getVars(state)));
		typeFlag = CUtil.StringToInt(CalculaExpressaoNum(token.GetNextToken(),getVars(state)));
		returnFormat = token.GetNextToken();
		parameters = token.GetNextToken();
		CUtil.StringToInt(CalculaExpressaoNum(token.GetNextToken(),getVars(state)));
		compatFlag = CUtil.StringToInt(CalculaExpressaoNum(token.GetNextToken(),getVars(state)));
	
		CUtil.countFirstChar(parameters,rowSep);

		String libPath = CUtil.normalizePath(libraryFile);

		if (!dllSpec.equals("")) 
		{
			int dllId = CUtil.StringToInt(CalculaExpressaoNum(CUtil.extractBetween("DLL(",dllSpec,")"),getVars(state)));

			if ((dllId < 1) || (dllId > 10)) 
			{
				CDadosCarregados.setError(getErrorState(state),-6,
						"Invalid DLL ID!\r\nID: "+CUtil.intToText(dllId),"1.802",state.offset);		
				return;
			}

			dllIndex = dllId - 1;

			if (CDadosCarregados.libraryHandles [dllIndex] == 0L) 
			{
				CDadosCarregados.setError(getErrorState(state),-803,
						"DLL not loaded!\r\nID: "+CUtil.intToText(dllIndex+1),"1.803",state.offset);		
				return;
			}
		}

		if (dllIndex < 0) 
		{
			libraryHandle = NativeDll.LoadLibrary(libPath);
			if (libraryHandle == 0L) 
			{
				error = NativeDll.GetLastError();
				CDadosCarregados.setError(getErrorState(state),-801,
						"Error Loading DLL!\r\n"+error,"1.804",state.offset);		
				return;
			}
		}
		else
			libraryHandle = CDadosCarregados.libraryHandles [dllIndex];

		final StringHolder dllResult = new StringHolder("");

		final long handleCopy = libraryHandle;
		
		CUtil.runOnUiThread(true, uiHandler, new UiAction() {

			@Override
			public void execute() {
		// The native call runs on the UI thread; the result is read after this call returns.
		dllResult.value = NativeDll.DllRun(CMyFormDlg.this,CMyFormDlg.getVars(state),handleCopy,functionName,parameters,compatFlag,orderFlag,typeFlag,returnFormat);
			}});

		boolean ok = true;
		// Only a library loaded by this call is freed; slot libraries stay loaded.
		if (dllIndex < 0 && !NativeDll.FreeLibrary(libraryHandle)) 
		{
			error = NativeDll.GetLastError();
			CDadosCarregados.setError(getErrorState(state),-802,
					"Error Unlading DLL!\r\n"+error,"1.801",state.offset);		
			ok = false;
		}
		// A result starting with "0:" carries its own error text after the prefix; any other
		// result starting with "0" uses the native last error. The error state is cleared only
		// when the call and any unload both succeeded.
		if (dllResult.value.startsWith("0:")) 
		{	
			CDadosCarregados.setError(getErrorState(state),-804,
					"Error loading function from dll!\r\n"+CUtil.rightFrom(dllResult.value,2),"1.805",state.offset);		
		}
		else if (dllResult.value.startsWith("0")) 
		{	
			CDadosCarregados.setError(getErrorState(state),-804,
					"Error loading function from dll!\r\n"+NativeDll.GetLastError(),"1.806",state.offset);		
		}
		else if (ok)
			CDadosCarregados.clearError(getErrorState(state));
	}
}
