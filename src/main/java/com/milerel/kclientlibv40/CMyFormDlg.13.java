package com.milerel.kclientlibv40;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class CMyFormDlg extends Activity {

	static final String tokenSeparator = CDadosCarregados.fieldSeparator;

	volatile int pendingResult;
	volatile boolean pendingFlag;
	int mode;

	ActionRunner helper = new ActionRunner(this);
	
	//Controles do formulario
	ControlContainer controls = null;

	String currentText = "";
	String lastText;
	double[] minScale;
	double[] maxScale;
	int tableQueryCount;
	TableQuery[] tableQueries;
	final Handler uiHandler;
	boolean enabledFlag;
	private BroadcastReceiver localReceiver;
	int currentIndex;
	int axisIndex;
	boolean activeFlag;

	void deleteTableLine(ScannerState state) {
		int line;
		CMyToken t;
		String con;
		int nControlID;
		ColumnControl colCtrl = null;

		t = new CMyToken(getTokenString(state), tokenSeparator);

		//CTRL(...)
		con = t.GetNextToken();
		con = CUtil.extractBetween("CTRL(", con, ")");
		nControlID = CUtil.StringToInt(con);

		//Line()
		con = t.GetNextToken();
		con = CalculaExpressaoNum(con, getVars(state));
		line = CUtil.StringToInt(con);

		//Procura o ID nos dominios globais
		for (int i=0; i<controls.tableCount; i++)
			if (controls.tables[i].id == nControlID) {
				colCtrl = controls.tables[i];
				break;
			}

		if (colCtrl==null) {
			//Procura o ID na pilha de seletores
			FormControl ctrl = controls.findControl(nControlID);
			if (ctrl!=null && ctrl instanceof ColumnControl)
				colCtrl = (ColumnControl)ctrl;
		}

		if (colCtrl!=null) {

			// Line numbers from the script are 1-based; -1 clears every row and 0 means the
			// currently selected row.
			if (line==-1) {	//All lines
				colCtrl.removeRow(-1);
			}

			else {
				//Selected line
				if (line==0) {
					line = colCtrl.getSelectedRow();
					if (line<0)
						line = 0;
					else
						line++;
					
					// A selected row index of -1 becomes 0 here, so this branch is the only path
					// for "no selection"; row 0 selected becomes line 1.
					if (line==0) {
						CDadosCarregados.reportError(getCodeEntry(state), -1701, "Trying to delete selected line, but there is no selected line!", "1.778", state.offset);
						return;
					}
					
				}

				//verifica o intervalo das linhas
				if (line-1>=colCtrl.getRowCount()) {
					CDadosCarregados.reportError(getCodeEntry(state), -1702, "Trying to delete line "+CUtil.LongToString(line)+", but this line does not exist!", "1.779", state.offset);
					return;
				}

				colCtrl.removeRow(line-1);
			}
		}
		
		// Success is reported even when no table with the given ID was found, so a wrong CTRL(...)
		// ID deletes nothing and raises no error.
		CDadosCarregados.reportSuccess(getCodeEntry(state));
	}

	//Processa Form line commands
	void parseFlags(String flags) {
		//Limpa as flags
		flagX1 = false;
		flagX4 = false;
		flagX5 = false;
		flagX13 = false;
		flagX14 = false;
		flagX15 = false;
		flagX18 = false;
		flagX19 = false;
		flagX24 = false;
		flagS1 = false;
		flagS2 = false;
		flagS3 = false;
		flagS4 = false;
		flagS5 = false;
		flagS6 = false;
		flagS7 = false;
		flagS8 = false;
		flagS9 = false;
		flagS10 = false;
		flagS11 = false;
		flagS12 = false;
		flagS13 = false;
		flagS14 = false;
		flagS15 = false;
		flagS16 = false;
		flagA1 = false;
		flagA2 = false;
		flagA3 = false;
		flagA4 = false;
		flagA5 = false;
		flagA6 = false;
		flagA7 = false;
		flagA8 = false;
		flagA9 = false;
		flagA10 = false;
		flagA11 = false;
		flagN1 = false;
		flagN2 = false;
		flagN3 = false;
		flagN4 = false;
		flagV2 = false;
		
		if (flags.equals(""))
			return;

		CMyToken t = new CMyToken(flags, CDadosCarregados.fieldSeparator);
		while (t.HasTokens()) {
			String s = t.GetNextToken();
			
			// Matching is case-insensitive and unknown tokens are silently ignored.
			if (s.compareToIgnoreCase("X1")==0) flagX1 = true;
			else if (s.compareToIgnoreCase("X4")==0) flagX4 = true;
			else if (s.compareToIgnoreCase("X5")==0) flagX5 = true;
			else if (s.compareToIgnoreCase("X13")==0) flagX13  = true;
			else if (s.compareToIgnoreCase("X14")==0) flagX14  = true;
			else if (s.compareToIgnoreCase("X15")==0) flagX15 = true;
			else if (s.compareToIgnoreCase("X18")==0) flagX18 = true;
			else if (s.compareToIgnoreCase("X19")==0) flagX19 = true;
			else if (s.compareToIgnoreCase("X24")==0) flagX24 = true;

			else if (s.compareToIgnoreCase("S_(1)")==0) flagS1 = true;
			else if (s.compareToIgnoreCase("S_(2)")==0) flagS2 = true;
			else if (s.compareToIgnoreCase("S_(3)")==0) flagS3 = true;
			else if (s.compareToIgnoreCase("S_(4)")==0) flagS4 = true;
			else if (s.compareToIgnoreCase("S_(5)")==0) flagS5 = true;			
			else if (s.compareToIgnoreCase("S_(6)")==0) flagS6 = true;
			else if (s.compareToIgnoreCase("S_(7)")==0) flagS7 = true;
			else if (s.compareToIgnoreCase("S_(8)")==0) flagS8 = true;
			else if (s.compareToIgnoreCase("S_(9)")==0) flagS9 = true;

			else if (s.compareToIgnoreCase("S_(10)")==0) flagS10 = true;
			else if (s.compareToIgnoreCase("S_(11)")==0) flagS11 = true;
			else if (s.compareToIgnoreCase("S_(12)")==0) flagS12 = true;
			else if (s.compareToIgnoreCase("S_(13)")==0) flagS13 = true;
			else if (s.compareToIgnoreCase("S_(14)")==0) flagS14 = true;
			else if (s.compareToIgnoreCase("S_(15)")==0) flagS15 = true;	
			else if (s.compareToIgnoreCase("S_(16)")==0) flagS16 = true;

			else if (s.compareToIgnoreCase("A_(1)")==0) flagA1 = true;
			else if (s.compareToIgnoreCase("A_(2)")==0) flagA2 = true;
			else if (s.compareToIgnoreCase("A_(3)")==0) flagA3 = true;
			else if (s.compareToIgnoreCase("A_(4)")==0) flagA4 = true;
			else if (s.compareToIgnoreCase("A_(5)")==0) flagA5 = true;
			else if (s.compareToIgnoreCase("A_(6)")==0) flagA6 = true;
			else if (s.compareToIgnoreCase("A_(7)")==0) flagA7 = true;
			else if (s.compareToIgnoreCase("A_(8)")==0) flagA8 = true;
			else if (s.compareToIgnoreCase("A_(9)")==0) flagA9 = true;
			else if (s.compareToIgnoreCase("A_(10)")==0) flagA10 = true;
			else if (s.compareToIgnoreCase("A_(11)")==0) flagA11 = true;

			else if (s.compareToIgnoreCase("N_(1)")==0) flagN1 = true;
			else if (s.compareToIgnoreCase("N_(2)")==0) flagN2 = true;
			else if (s.compareToIgnoreCase("N_(3)")==0) flagN3 = true;
			else if (s.compareToIgnoreCase("N_(4)")==0) flagN4 = true;

			else if (s.compareToIgnoreCase("V_(2)")==0) flagV2 = true;

		}

	}

	//! Estado das Flags
	boolean
	flagX1,	//0
	flagX4,	//1
	flagX5,	//2
	flagX13,	//3
	flagX14,	//4
	flagX15,	//5
	flagX18,	//6
	flagX19;	//7
	public boolean
	flagX24;	//8
	boolean
	flagS1,	//9
	flagS2,	//10
	flagS3,	//11
	flagS4,	//12
	flagS5,	//13
	flagS6,	//14
	flagS7,	//15
	flagS8,	//16
	flagS9,	//17
	flagS10,	//18
	flagS11,	//19
	flagS12,	//20
	flagS13,	//21
	flagS14,	//22
	flagS15,	//23
	flagS16,	//24
	flagA1,	//25
	flagA2,	//26
	flagA3,	//27
	flagA4,	//28
	flagA5,	//29
	flagA6,	//30
	flagA7,	//31
	flagA8,	//32
	flagA9,	//33
	flagA10,	//34
	flagA11,	//35
	flagN1,	//36
	flagN2,	//37
	flagN3,	//38
	flagN4,	//39
	flagV2;	

	void applyNumericList(ScannerState state) {
		CMyToken t = new CMyToken(getTokenString(state), tokenSeparator);

		//Field number
		t.GetNextToken();

		//Field name
		String sFieldName = t.GetNextToken();
		sFieldName = CalculaExpressaoStr(sFieldName, getVars(state));

		//conta os tokens
		int len = CUtil.countChar(sFieldName, '\r') + 1;
		
		//conta o total de tokens c/ conteudo
		int[] y = new int[len];
		int x = 0;
		
		CMyToken t2 = new CMyToken(sFieldName, "\r");
		while (t2.HasTokens() && x<len) {

			String sVal = t2.GetNextToken();
			// Empty entries are skipped, so x may end up below len; only the first x slots of y
			// are passed on.
			if (sVal.equals(""))
				continue;

			//Converte num inteiro
			y[x++] = CUtil.StringToInt(sVal);
		}

		//Atribui no FormManager
		int nError = CDadosCarregados.formManager.applyIds(y, x);

		if (nError!=0) {
			CDadosCarregados.reportError(getCodeEntry(state), nError, CDadosCarregados.formManager.getLastError(), "1.1482", state.offset);
			return;
		}

		CDadosCarregados.reportSuccess(getCodeEntry(state));
	} 

	void pickFile(ScannerState state) {
		CMyToken t = new CMyToken(getTokenString(state), tokenSeparator);

		//actionCode
		String s = t.GetNextToken();
		int actionCode = CUtil.StringToInt(CalculaExpressaoNum(s, getVars(state)));

		//file name
		String name = t.GetNextToken();
		name = CalculaExpressaoStr(name, getVars(state));
		final String fileName = name;
		
		//target
		final String target = t.GetNextToken();
		
		// Zero marks the request as pending; the wait loop below spins until the activity result
		// or the catch block changes it, so it must be reset before posting the UI action.
		CDadosCarregados.pendingRequestCode = 0;
		
		CUtil.runOnUiThread(true, uiHandler, new UiAction() {
			@Override
			public void run() {

				Intent ii = null;

				try {
					if (actionCode==1) {
						// ACTION_OPEN_DOCUMENT exists only from KitKat on; older devices fall back
						// to ACTION_GET_CONTENT.
						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
							ii = new Intent(Intent.ACTION_GET_CONTENT);
						else
							ii = new Intent(Intent.ACTION_OPEN_DOCUMENT);

						ii.addCategory(Intent.CATEGORY_OPENABLE);
						ii.setType("*/*");
					}

					else if (actionCode==2) {
						ii = new Intent(Intent.ACTION_CREATE_DOCUMENT);
						ii.putExtra(Intent.EXTRA_TITLE, fileName);
						ii.addCategory(Intent.CATEGORY_OPENABLE);
						ii.setType("*/*");
					}

					else if (actionCode==3) {
						ii = new Intent(Intent.ACTION_PICK);
						ii.setType("image/*");
					}

					else if (actionCode==4) {
						ii = new Intent(Intent.ACTION_PICK);
						ii.setType("video/*");
					}
					
					else if (actionCode==10) {
						ii = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
						ii.setType("*/*");
					}
					
					else {
						ii = new Intent(Intent.ACTION_GET_CONTENT);
						ii.addCategory(Intent.CATEGORY_OPENABLE);
						ii.setType("*/*");
					}

					// Request code 15 identifies this picker's result when it comes back to the
					// activity.
					startActivityForResult(ii, 15);
				} catch (Exception e) {
					CDadosCarregados.reportError(getCodeEntry(state), -1, "Error starting activity for intent!\r\n" + e.getMessage(), "1.2276", state.offset);
					// Setting -1 releases the wait loop and tells it an error was already
					// reported, so no second error is raised.
					CDadosCarregados.pendingRequestCode = -1;
				}        
			}
		});

		//Aguarda o resultado
		while (CDadosCarregados.pendingRequestCode == 0)
			CUtil.sleepMillis(250);

		if (CDadosCarregados.pendingRequestCode == -1)
			return;

		//Arquivo escolhido?
		if (CDadosCarregados.pendingUri != null) {
			SetTarget(target, CDadosCarregados.pendingUri.toString(), true, true, getVars(state));
			CDadosCarregados.reportSuccess(getCodeEntry(state));
		}

		else
			CDadosCarregados.reportError(getCodeEntry(state), -1, "No file picked!", "1.2275", state.offset);
	}

	//! Le a referencia da celula (coluna, linha, campo) e apenas sinaliza sucesso
	void validateCellRef(ScannerState state) {
		CMyToken t = new CMyToken(getTokenString(state), tokenSeparator);

		//Seletor da coluna
		String s = t.GetNextToken();
		s = CUtil.extractBetween("CTRL(", s, ")");
		int column = CUtil.StringToInt(s);

		//Numero da linha
		s = t.GetNextToken();
		s = CalculaExpressaoNum(s, getVars(state));
		int row = CUtil.StringToInt(s);

		//Numero do campo
		s = t.GetNextToken();
		s = CUtil.extractBetween("COL_IND(", s, ")");

		s = CalculaExpressaoNum(s, getVars(state));
		int fieldID = CUtil.StringToInt(s);

		CDadosCarregados.reportSuccess(getCodeEntry(state));
	}
	
    //! Aplica todos os labels, listas e tabelas
    void applyControl(CodeEntry code, int pos, int lineNumber, ControlContainer forName)
	{
    	DbQuery q = new DbQuery(CDadosCarregados.mainDb);
    	DbQuery q2 = new DbQuery(CDadosCarregados.mainDb);
    	DbQuery q3 = new DbQuery(CDadosCarregados.attachDb);
    	
    	String sRet, sError = "";
    	
    	int nControls = forName.controlCount;
    	FormControl ctrl[] = forName.allControls;

    	int nLabel = forName.labelCount;
    	LabelControl label[] = forName.labels;

    	int nLists = forName.listCount;
    	ListControl listBoxField[] = forName.lists;

    	int nRadioGroup = forName.radioGroupCount;
    	RadioGroupField radioField[] = forName.radioGroups;

    	int nTables = forName.tableCount;
    	ColumnControl tableField[] = forName.tables;

    	int nChart = forName.chartCount;
    	ChartFormField chartField[] = forName.charts;
    	
    	int nLoopers = forName.looperCount;
    	GridTableControl loopers[] = forName.loopers;

    	int nTextViewField = forName.textFieldCount;
    	TextFieldView textViewField[] = forName.textFields;

    	//Primeiro executa o comboBox
    	for (int i=0; i<nLabel; i++) {
    		// The refreshed flag makes each control refresh at most once, so repeated or recursive
    		// calls only handle controls not yet done.
    		if (!label[i].refreshed) {
    			sRet = label[i].refresh();

    			if (!sRet.equals("")) {
    				// Multi-line messages are indented under their control's heading so all errors
    				// can be joined into one report.
    				sRet = sRet.replace("\r\n", "\r\n\t");
    				sError = sError + "\r\nError refreshing ComboBox("+label[i].name+")!\r\n\t" + sRet;
    			}

    			label[i].refreshed = true;
    		}
    	}

    	//ListBox
    	for (int i=0; i<nLists; i++) {
    		if (!listBoxField[i].refreshed) {
    			sRet = listBoxField[i].refresh();

    			if (!sRet.equals("")) {
    				sRet = sRet.replace("\r\n", "\r\n\t");
    				sError = sError + "\r\nError refreshing ListBox("+listBoxField[i].name+")!\r\n\t" + sRet;
    			}

    			listBoxField[i].refreshed = true;
    		}
    	}

    	//Radio Groups depois das listas
    	for (int i=0; i<nRadioGroup; i++) {
    		if (!radioField[i].refreshed) {
    			sRet = radioField[i].refresh();

    			if (!sRet.equals("")) {
    				sRet = sRet.replace("\r\n", "\r\n\t");
    				sError = sError + "\r\nError refreshing RadioGroup("+radioField[i].name+")!\r\n\t" + sRet;
    			}

    			radioField[i].refreshed = true;
    		}
    	}

    	//Tabelas depois dos radio groups
    	for (int i=0; i<nTables; i++) {
    		if (!tableField[i].refreshed) {
    			sRet = tableField[i].refresh(pos);

    			if (!sRet.equals("")) {
    				sRet = sRet.replace("\r\n", "\r\n\t");
    				sError = sError + "\r\nError refreshing Table("+tableField[i].name+")!\r\n\t" + sRet;
    			}

    			tableField[i].refreshed = true;
    		}
    	}

    	//Charts depois da tabela
    	for (int i=0; i<nChart; i++) {
    		if (!chartField[i].refreshed) {
    			sRet = chartField[i].refresh();

    			if (!sRet.equals("")) {
    				sRet = sRet.replace("\r\n", "\r\n\t");
    				sError = sError + "\r\nError refreshing Chart("+chartField[i].name+")!\r\n\t" + sRet;
    			}

    			chartField[i].refreshed = true;
    		}
    	}

    	//Loopers no final
    	for (int i=0; i<nLoopers; i++) {    		
    		
    		//Dominio abaixo
    		ControlContainer f = loopers[i].getCurrentRow();

    		//Recursivo: aplica os controles ainda nao alocados do dominio abaixo
    		if (f!=null)
    			applyControl(code, pos, lineNumber, f);

    		if (!loopers[i].refreshed) {
    			// The flag is set before running the query, so a failing query is not retried on
    			// the next call.
    			loopers[i].refreshed = true;
    			sRet = loopers[i].runQuery(pos);

    			if (sRet.length()!=0) {
    				sRet = sRet.replace("\r\n", "\r\n\t");
    				sError = sError + "\r\nError refreshing Looper(" + loopers[i].name + ")!\r\n\t" + sRet;
    			}

    		}
    	}

    	//Preenche os controles ligados a cada tabela de resultados
    	if (tableQueryCount>0) {
    		for (int i=0; i<tableQueryCount; i++) {

    			// nCount is the column position in the query result: a control matched to this
    			// query takes the next column, including controls already set, which only advance
    			// the position so the columns stay aligned.
    			int nCount = 0;
    			for (int f=0; f<nControls; f++) {
    				if (!ctrl[f].tableName.equals("") && ctrl[f].tableName.equalsIgnoreCase(tableQueries[i].name) && ctrl[f].fieldName.equals("")) {
    					
    					if (ctrl[f].valueSet) {
    						nCount = nCount + 1;
    						
    					} else {
    						//Campos CHAR: monta os campos a partir dos retornos do SQL
    						if (tableQueries[i].hasData) {
    							String value = CUtil.readResultValue(tableQueries[i].data, nCount);

    							// Format types 4, 5 and 6 reformat the raw value as date, time and
    							// date-time with the control's pattern; other types pass the value
    							// through.
    							if (ctrl[f].formatType == 4) {
    								value = CUtil.formatDateWithPattern(value, ctrl[f].formatPattern);
    							} else if (ctrl[f].formatType == 5) {
    								value = CUtil.formatTimePattern(value, ctrl[f].formatPattern);
    							} else if (ctrl[f].formatType == 6) {
    								value = CUtil.formatFullDateTime(value, ctrl[f].formatPattern);
    							}

    							ctrl[f].setValue(value);
    						} else {
    							// With no result data the bound control is cleared rather than
    							// left showing an old value.
    							ctrl[f].setValue("");
    						}
    						
    						nCount = nCount + 1;
    						ctrl[f].valueSet = true;
    					}
    				}
    			}
    		}
    	}

    	//Depois as caixas de texto ligadas ao bd
    	for (int i=0; i<nControls; i++) {
    		// Only controls bound to both a table and a field are read one at a time from the
    		// database; controls bound just to a table were handled by the query pass above.
    		if (!ctrl[i].valueSet && !ctrl[i].tableName.equals("") && !ctrl[i].fieldName.equals("")) {
    			
    			String s = lookupDbValue(ctrl[i].tableName, ctrl[i].keyField, ctrl[i].fieldName, ctrl[i].expression);
				if (ctrl[i].formatType == 4) {
					s = CUtil.formatDateWithPattern(s, ctrl[i].formatPattern);
				} else if (ctrl[i].formatType == 5) {
					s = CUtil.formatTimePattern(s, ctrl[i].formatPattern);
				} else if (ctrl[i].formatType == 6) {
					s = CUtil.formatFullDateTime(s, ctrl[i].formatPattern);
				}
    			
				ctrl[i].setValue(s);
    			ctrl[i].valueSet = true;
    		}
    	}

    	//Campos de texto - valida conteudo aplicando mascaras
    	for (int i=0; i<nTextViewField; i++) {
    		if (!textViewField[i].valueSet) {
    			// Masks apply only to data types 3, 4 and 8; type 5 is formatted instead, and any
    			// other type stays unset for later passes.
    			if (textViewField[i].masked && (textViewField[i].dataType == 3 || textViewField[i].dataType == 4 || textViewField[i].dataType == 8)) {
    				textViewField[i].applyMask();
    				textViewField[i].valueSet = true;
    			}
    			
    			else if (textViewField[i].dataType == 5) {
    				textViewField[i].applyFormat();
    				textViewField[i].valueSet = true;
    			}
    		}
    	}

    	//Depois todo o resto (estaticos)
    	for (int i=0; i<nControls; i++) {

    		// Static controls have no table and are filled by evaluating their expression,
    		// numerically for data type 2 and as text otherwise.
    		if (!ctrl[i].valueSet && !ctrl[i].expression.equals("") && ctrl[i].tableName.equals("")) {
    			if (ctrl[i].dataType == 2) {
    				sRet = CalculaExpressaoNum(ctrl[i].expression, null);
    				
    			} else {
    				sRet = CalculaExpressaoStr(ctrl[i].expression, null);
    			}
    			
    			ctrl[i].setValue(sRet);
    			ctrl[i].valueSet = true;
    		}
    	} 

    	// All refresh errors are gathered into one report instead of stopping at the first
    	// failure.
    	if (!sError.equals(""))        
    		CDadosCarregados.reportError(code, -2, "Error refreshing controls!" + sError, "1.1", lineNumber);
    	else       
    		CDadosCarregados.reportSuccess(code);

    	q.close();
    	q2.close();
    	q3.close();
	}
    
  //! 1.2002 - Connect TCP scanner
    void connectTcpScanner(ScannerState state) {
    	
    	// Host and port are only set on an existing link; with no link the command fails before
    	// reading its arguments.
    	if (CDadosCarregados.tcpLink==null) {
    		CDadosCarregados.reportError(getCodeEntry(state), -912, "Scanner not connected!", "1.2002", state.offset);
    		return;
    	}
    	
		CMyToken t = new CMyToken(getTokenString(state), tokenSeparator);

		//Host IP/dns
		CDadosCarregados.tcpLink.host = t.GetNextToken();
		
		//Porta
		CDadosCarregados.tcpLink.port = t.GetNextToken();
		
		//Conecta ao servidor
		int nError = CDadosCarregados.tcpLink.connect(true);
		
		if (nError != 0) {
			CDadosCarregados.reportError(getCodeEntry(state), nError, CDadosCarregados.tcpLink.lastError, "1.2223", state.offset);
			return;
		}
		
		CDadosCarregados.reportSuccess(getCodeEntry(state));
	}

  //! Configura broadcast receiver
    public void registerPushReceiver() {
    	
    	try {
    		// Any earlier registration is removed first so the receiver is never registered twice;
    		// failure, as on the first call, is ignored.
    		LocalBroadcastManager.getInstance(this).unregisterReceiver(localReceiver);
    	} catch (Exception ex) {}
    	
    	//PUSH registration enabled?	
    	DbQuery q = new DbQuery(CDadosCarregados.mainDb);
		String isTableEnabled = CUtil.readSetting(q, "PUSH_NOTIFICATION_ENABLED", null);
		int nTableEnabled = CUtil.StringToInt(isTableEnabled);
		// The receiver is installed only when the setting reads exactly 1; a missing or other
		// value leaves push messages unhandled.
		if (nTableEnabled == 1)	{
				
			//Install the receiver
			try {
				LocalBroadcastManager.getInstance(this).registerReceiver(localReceiver, new IntentFilter("GCM_Message_Received"));
			} catch (Exception ex) {}
				
			//Clear lost messages?
			isTableEnabled = CUtil.readSetting(q, "PUSH_NOTIFICATION_SAVE_LOST_MESSAGES", null);
			nTableEnabled = CUtil.StringToInt(isTableEnabled);
			// Lost messages are cleared unless saving them is explicitly set to 1.
			if (nTableEnabled != 1) {
				MyFcmListenerService.clearLostMessages();
			}
		}
    }
		
    //! Converte valor lógico em pixels nessa activity
    public int toPixels(int logicalUnit)
    {
    	// Mode 3 scales by the smaller of the two factors for the current axis, e.g. 10 units with
    	// factors 1.5 and 2.0 give 15 pixels; mode 2 returns the value unchanged.
    	if (CDadosCarregados.printCopies == 3)
    	{
    		if (maxScale[axisIndex] < minScale[axisIndex])
    			return (int)Math.round(logicalUnit * maxScale[axisIndex]);
    		else
    			return (int)Math.round(logicalUnit * minScale[axisIndex]);
    	}
    	else if (CDadosCarregados.printCopies == 2)
    		return logicalUnit;
    	
    	// Any other mode scales by the global factor, rounded to the nearest pixel.
    	return Math.round(logicalUnit * CDadosCarregados.printSpeed);
    }

    //! Acha o numero da linha pelo valor do campo
    void findRowIndex(ScannerState state) {
		CMyToken t = new CMyToken(getTokenString(state), tokenSeparator);

		//Seletor da tabela
		String s = t.GetNextToken();
		s = CUtil.extractBetween("CTRL(", s, ")");
		int tableID = CUtil.StringToInt(s);
		
		//Numero do campo
		s = t.GetNextToken();
		s = CUtil.extractBetween("COL_IND(", s, ")");
		s = CalculaExpressaoNum(s, getVars(state));
		int fieldID = CUtil.StringToInt(s);
		
		//Data Type
		s = t.GetNextToken();
		int dataType = CUtil.StringToInt(CalculaExpressaoNum(s, getVars(state)));
		
		//Valor a pesquisar (3 = numerico)
		String value;
		// Data type 3 is compared as a number; other types are compared as text, and type 2 is
		// passed to the text search as a flag.
		if (dataType!=3)
			value = CalculaExpressaoStr(t.GetNextToken(), getVars(state));
		else
			value = CalculaExpressaoNum(t.GetNextToken(), getVars(state));
		
		int nFirstRow = CUtil.StringToInt(CalculaExpressaoNum(t.GetNextToken(), getVars(state)));
		String target = t.GetNextToken();
		
		//Linha de inicio
		if (nFirstRow<1)
			nFirstRow = 1;

		//Procura a tabela alvo
		int index = -1;
		ColumnControl colCtrl = null;
    	for (int i=0; i<controls.tableCount; i++) {
    		if (controls.tables[i].id == tableID) {
    			colCtrl = controls.tables[i];
    			break;
    		}
    	}

    	//Procura o ID na pilha de seletores
    	if (colCtrl==null) {
    		FormControl ctrl = controls.findControl(tableID);
    		if (ctrl!=null && ctrl instanceof ColumnControl)
    			colCtrl = (ColumnControl)ctrl;
    	}

		if (colCtrl!=null) {
			//Valor numerico
			if (dataType==3)
				index = colCtrl.findRowByNumber(nFirstRow-1, fieldID-1, CUtil.StringToDouble(value));

			//Texto
			else
				index = colCtrl.findRowByText(nFirstRow-1, fieldID-1, dataType==2, value);
		}

    	// A found row is returned 1-based; a not-found result is passed through unchanged, and -1
    	// is also returned when the table does not exist.
    	SetTarget(target,  CUtil.LongToString(index>=0 ? index+1 : index), true, false, getVars(state));
    }

}
