package com.milerel.kclientlibv40;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.os.Handler;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;

public class CMyFormDlg extends Activity {
	
	boolean dirty;
	int axisIndex;
	double scaleY;
	boolean editable;
	int currentIndex;
	TableCursor tables[];
	int tableCount;
	Bitmap backBitmap;
	boolean layoutDone;
	String currentText="";
	int backgroundColorFlag;
	
	boolean clickable;
	
	boolean showToolbar;
	boolean dirty4; // true se tem scroll vertical
	boolean hasHScroll; // true se tem scroll horizontal
	int heights2[];
	int widths[];
	int baseWidths[];
	int baseHeights[];
	
	boolean hasListButtons;
	boolean autoSave;
	
	boolean enabled;
	boolean hasBackground;
	boolean closing;
	
	String formName;
	
	String backgroundFile;
	
	int mode;
	
	ValueCallback<Uri[]>	filePathCallback;
	
	boolean hasError;		
	volatile int resultCode;
	
	boolean busy;
	

	final static String tokenSeparator = CDadosCarregados.fieldSeparator;

	final static String rowSep = CDadosCarregados.recordSeparator;
	final static String cellSep = CDadosCarregados.valueSeparator;

	ActionRunner helper = new ActionRunner(this);
	
	int statusCode;
	
	final Handler uiHandler;

	Runnable pendingAction;
	
	// //////////////////////////////////////////////////////////
	public void handleNdefCommand(ScannerState scannerState) {
		
		CMyToken tokens=new CMyToken(getTokenString(scannerState), tokenSeparator);
		String message=CalculaExpressaoStr(tokens.GetNextToken(), getVars(scannerState));
		int type=CUtil.StringToInt(CalculaExpressaoNum(tokens.GetNextToken(), getVars(scannerState)));
		
		NdefMessage parsedMessage;
		try	{
			parsedMessage =  new NdefMessage(CUtil.stringToBytes(message));
		}
		catch (Exception e)	{
			CDadosCarregados.reportStatus(getErrorState(scannerState), -1,
					"Error loading message!\r\n" + CUtil.exceptionMessage(e), "1.2093", scannerState.offset);
			return;
		}

		// 0=Contagem; 1=TNF; 2=Uri; 3=Text; 4=Mime; 5=Smart Poster; 6=External
		if (type==0) {
			// Option 0 only stores the record count and needs no index token.
			SetTarget(tokens.GetNextToken(), CUtil.intToText(parsedMessage.getRecords().length), true, false, getVars(scannerState));
		}
		else {
			// Record numbers in the script start at 1; the check below accepts 1 up to the record
			// count.
			int index=CUtil.StringToInt(CalculaExpressaoNum(tokens.GetNextToken(), getVars(scannerState)))-1;

			NdefRecord records[]=parsedMessage.getRecords();
			
			if (index<0 || index>=records.length) {
				CDadosCarregados.reportStatus(getErrorState(scannerState), -1,
						"Invalid record index!", "1.2094", scannerState.offset);
				return;
			}
			
			NdefRecord record=records[index];
			
			if (type==1) {
				String targetTNF=tokens.GetNextToken();
				String targetType=tokens.GetNextToken();
				String targetPayload=tokens.GetNextToken();
				String targetID=tokens.GetNextToken();
			
				SetTarget(targetTNF, CUtil.intToText(record.getTnf()), true, false, getVars(scannerState));
				SetTarget(targetType, CUtil.bytesToCharString(record.getType()), true, true, getVars(scannerState));
				SetTarget(targetPayload, CUtil.bytesToCharString(record.getPayload()), true, true, getVars(scannerState));
				SetTarget(targetID, CUtil.bytesToCharString(record.getId()), true, true, getVars(scannerState));
			}
			else if (type==2) {
				String targetUri=tokens.GetNextToken();
				String targetID=tokens.GetNextToken();
				
				try {
					Uri uri=record.toUri();
					if (uri==null)
						throw new Exception("Message does not contain recognized Uri record type!");

					SetTarget(targetUri, uri.toString(), true, true, getVars(scannerState));
					SetTarget(targetID, CUtil.bytesToCharString(record.getId()), true, true, getVars(scannerState));
				}
				catch (Exception e) {
					CDadosCarregados.reportStatus(getErrorState(scannerState), -1,
							"Error parsing record for Uri or it is not an URI record!\r\n" + CUtil.exceptionMessage(e), "1.2095", scannerState.offset);
					return;
				}
			}
			else if (type==3) {
				String targetLanguage=tokens.GetNextToken();
				String targetText=tokens.GetNextToken();
				String targetID=tokens.GetNextToken();
				
				try {
					if (record.getTnf()!=NdefRecord.TNF_WELL_KNOWN)
						throw new Exception("Message is not TNF Well known type");

					if (!(CUtil.bytesToCharString(record.getType()).equalsIgnoreCase("T")))
						throw new Exception("Message RTD type is not \"T\"!");

					byte[] payload = record.getPayload();
					/*
					 * payload[0] contains the "Status Byte Encodings" field, per the
					 * NFC Forum "Text Record Type Definition" section 3.2.1. bit7 is the
					 * Text Encoding Field. if (Bit_7 == 0): The text is encoded in UTF-8
					 * if (Bit_7 == 1): The text is encoded in UTF16
					 * Bit_6 is reserved for future use and must be set to zero. Bits 5 to 0
					 * are the length of the IANA language code.
					 */
					
					String textEncoding = ((payload[0] & 0x80) == 0) ? "UTF-8" : "UTF-16";
					// Get the Language Code
					int languageCodeLength = payload[0] & 0x3F;
					// The low 6 bits of the status byte give the language code length, from 0 to
					// 63 bytes; a payload shorter than that makes the String constructor throw,
					// and the catch below reports it as error 1.2096.
					String languageCode = new String(payload, 1, languageCodeLength, "UTF-8");
					// The text starts after the status byte and the language code, so it is the
					// payload minus 1 + languageCodeLength bytes; for example, a status byte of
					// 0x02 with "en" gives a text that starts at offset 3.
					String text = new String(payload, languageCodeLength + 1, 
							payload.length - languageCodeLength - 1, textEncoding);
					
					SetTarget(targetLanguage, languageCode, true, true, getVars(scannerState));
					SetTarget(targetText, text, true, true, getVars(scannerState));
					SetTarget(targetID, CUtil.bytesToCharString(record.getId()), true, true, getVars(scannerState));
				}
				catch (Exception e) {
					CDadosCarregados.reportStatus(getErrorState(scannerState), -1,
							"Error parsing record for Text or it is not a Text record!\r\n" + CUtil.exceptionMessage(e), "1.2096", scannerState.offset);
					return;
				}
			}
			else if (type==4) {
				String targetType=tokens.GetNextToken();
				String targetPayload=tokens.GetNextToken();
				String targetID=tokens.GetNextToken();
				
				try {
					String mime = record.toMimeType();
					if (mime==null)
						throw new Exception("Message cannot be parsed to a mime type!");

					SetTarget(targetType, mime, true, true, getVars(scannerState));
					SetTarget(targetPayload, CUtil.bytesToCharString(record.getPayload()), true, true, getVars(scannerState));
					SetTarget(targetID, CUtil.bytesToCharString(record.getId()), true, true, getVars(scannerState));
				}
				catch (Exception e) {
					CDadosCarregados.reportStatus(getErrorState(scannerState), -1,
							"Error parsing record for Mime!\r\n" + CUtil.exceptionMessage(e), "1.2097", scannerState.offset);
					return;
				}
			}
			else if (type==5) {
				String targetUri = tokens.GetNextToken();
				String targetMessage = tokens.GetNextToken();

				try {
					if (record.getTnf()!=NdefRecord.TNF_WELL_KNOWN)
						throw new Exception("Message is not TNF Well known type");

					if (!(CUtil.bytesToCharString(record.getType()).equalsIgnoreCase("Sp")))
						throw new Exception("Message RTD type is not \"Sp\"!");

					// The Smart Poster payload is a nested NDEF message and is passed on as raw
					// characters without being parsed; the message target gets the record ID.
					SetTarget(targetUri, CUtil.bytesToCharString(record.getPayload()), true, true, getVars(scannerState));
					SetTarget(targetMessage, CUtil.bytesToCharString(record.getId()), true, true, getVars(scannerState));
				}
				catch (Exception e) {
					CDadosCarregados.reportStatus(getErrorState(scannerState), -1,
							"Error parsing record for Smart Poster or it is not a Smart Poster record!\r\n" + CUtil.exceptionMessage(e), "1.2098", scannerState.offset);
					return;
				}
			}
			else if (type==6) {
				String targetDomain=tokens.GetNextToken();
				String targetType=tokens.GetNextToken();
				String targetPayload=tokens.GetNextToken();
				String targetID=tokens.GetNextToken();
				
				try	{
					if (record.getTnf()!=NdefRecord.TNF_EXTERNAL_TYPE)
						throw new Exception("Message is not TNF External type");

					String extType = CUtil.bytesToCharString(record.getType());

					// "domain:type", only a domain, or only a type
					if (extType.indexOf(':')>=0) {
						// For "example.com:thing" the domain target gets the text before the colon
						// and the type target gets the text after it.
						SetTarget(targetDomain, CUtil.substringFrom(extType, ":"), true, true, getVars(scannerState));
						SetTarget(targetType, CUtil.textAfterColon(extType, ":"), true, true, getVars(scannerState));
					}
					else if (extType.indexOf('.')>=0) {
						SetTarget(targetDomain, extType, true, true, getVars(scannerState));
						SetTarget(targetType, "", true, true, getVars(scannerState));
					}
					else {
						SetTarget(targetDomain, "", true, true, getVars(scannerState));
						SetTarget(targetType, extType, true, true, getVars(scannerState));
					}

					SetTarget(targetPayload, CUtil.bytesToCharString(record.getPayload()), true, true, getVars(scannerState));
					SetTarget(targetID, CUtil.bytesToCharString(record.getId()), true, true, getVars(scannerState));
				}
				catch (Exception e) {
					CDadosCarregados.reportStatus(getErrorState(scannerState), -1,
							"Error parsing record for External Type!\r\n" + CUtil.exceptionMessage(e), "1.2099", scannerState.offset);
					return;
				}
			}
			else {
				CDadosCarregados.reportStatus(getErrorState(scannerState), -1,
						"Invalid option parameter!", "1.2100", scannerState.offset);
				return;
			}
		}

		CDadosCarregados.reportDone(getErrorState(scannerState));
	}


	// /////////////////////////////////////////////////////

	boolean applyControlCommand(String id, String command, String value,
			ControlContainer t, TempVars vars) {

		int id2=CUtil.StringToInt(id);

		// The caption and number changes to number, string, currency and combo controls run inside
		// this one UI action; each return only ends the UI action, so the list and container
		// search below still runs on the calling thread.
		CUtil.runOnUiThread(true, uiHandler, new UiAction() {
			@Override
			public void run() {
				for (int zz=0; zz<t.numberControlCount; zz++) {					
					if (t.numberControls[zz].type==id2) {
						if (command.equals("1")) { // caption
							String value2=CalculaExpressaoStr(value, vars);
							
							// An empty caption expression sets the number to 0 and leaves the
							// caption alone.
							if (value2.equals("")) {
								t.numberControls[zz].setNumber(0);
							}
							else {
								t.numberControls[zz].setCaption(value2);
							}
						} 
						else if (command.equals("2")) { // number
							int value3=CUtil.StringToInt(CalculaExpressaoNum(value, vars));

							// Negative numbers are dropped and the control keeps its value.
							if (value3>=0) {
								t.numberControls[zz].setNumber(value3);
							}
						}
						return;
					}
				}

				for (int zz=0; zz<t.stringControlCount; zz++)
					if (t.stringControls[zz].type==id2) {
						if (command.equals("1")) {
							String value2=CalculaExpressaoStr(value, vars);
							
							if (value2.equals("")) {
								t.stringControls[zz].setNumber(0);
							}
							else {
								t.stringControls[zz].setCaption(value2);
							}
						} 
						else if (command.equals("2")) {
							int value3=CUtil.StringToInt(CalculaExpressaoNum(value, vars));

							if (value3>=0) {
								t.stringControls[zz].setNumber(value3);
							}
						}
						return;
					}

				for (int zz=0; zz<t.currencyControlCount; zz++) {					
					if (t.currencyControls[zz].type==id2) {
						if (command.equals("1")) { // caption
							String value2=CalculaExpressaoStr(value, vars);
							
							if (value2.equals("")) { 
								t.currencyControls[zz].setNumber(0);
							}
							else {
								t.currencyControls[zz].setCaption(value2);
							}
						} 
						else if (command.equals("2")) { // number
							int value3=CUtil.StringToInt(CalculaExpressaoNum(value, vars));

							if (value3>=0) {
								t.currencyControls[zz].setNumber(value3);
							}
						}
						return;
					}
				}

				for (int zz=0; zz<t.comboControlCount; zz++) {
					if (t.comboControls[zz].type==id2) {
						if (command.equals("1")) { // caption
							String value2=CalculaExpressaoStr(value, vars);
							if (value2.equals("")) {
								t.comboControls[zz].setNumber(0);
							}
							else {
								t.comboControls[zz].setCaption(value2);
							}
						} 
						else if (command.equals("2")) { // number
							int value3=CUtil.StringToInt(CalculaExpressaoNum(value, vars));

							if (value3>=0) {
								t.comboControls[zz].setNumber(value3);
							}
						}
						return;
					}
				}
			}
		});

		for (int zz=0; zz<t.listControlCount; zz++) {
			if (t.listControls[zz].type==id2) {
				if (command.equals("1")) { // caption
					// Lists and containers take no caption, so a false return tells the caller the
					// command was not applied; the number and string loops above run on the UI
					// thread and cannot report back like this.
					return false;
				} 
				else if (command.equals("2")) { // number
					// The script gives a 1-based row, which becomes 0-based here; 0 becomes -1 and
					// passes the check, so it is a valid value to send as the index.
					int value3=CUtil.StringToInt(CalculaExpressaoNum(value, vars))-1;

					// Any value below 0 in the script becomes less than -1 here and is ignored
					// without an error.
					if (value3>=-1) {
						t.listControls[zz].setIndex(value3);
						
						final int zzz=zz;
						final int value4=value3;
						
						CUtil.runOnUiThread(true, uiHandler, new UiAction() { 
							@Override
							public void run() {
								t.listControls[zzz].applyIndex(value4, true, true);
							}
						});
					}
				}
				return true;
			}
		}

		for (int zz=0; zz<t.containerCount; zz++) {						
			if (t.containers[zz].type==id2) {
				if (command.equals("1")) { // caption
					return false;
				} 
				else if (command.equals("2")) { // number
					int value3=CUtil.StringToInt(CalculaExpressaoNum(value, vars))-1;

					if (value3>=-1) {
						// The row is loaded on the calling thread before the selection is posted
						// to the UI thread, so the UI action sees the row it asks for.
						t.containers[zz].waitUntilLoaded(value3);

						final int zzz=zz;
						final int value4=value3;
						
						CUtil.runOnUiThread(true, uiHandler, new UiAction() {
							@Override
							public void run() {
								t.containers[zzz].selectRow(value4, true);
							}
						});
					}
				}

				return true;
			}

			// also search the controls of the container's current row
			ControlContainer c2=t.containers[zz].getCurrentRow();
			
			// When a current row is found, the search goes into it recursively; a false from the
			// nested call, meaning a caption command hit a list or container, stops the outer
			// search at once and is passed up.
			if (c2!=null && !applyControlCommand(id, command, value, c2, vars))
				return false;
		}

		return true;
	}

    // //////////////////////////////////////////////////////////

	void unloadDll(ScannerState scannerState) {
		String libIDString=CUtil.extractBetween("DLL(", getTokenString(scannerState), ")");

		int libID=CUtil.StringToInt(CalculaExpressaoNum(libIDString, getVars(scannerState)));

		if (libID<1 || libID>10) {
			CDadosCarregados.reportStatus(getErrorState(scannerState), -6,
					"Invalid DLL ID!\r\nID: " + CUtil.intToText(libID), "1.800", scannerState.offset);
			return;	
		}

		// Script DLL IDs run from 1 to 10; the slots in libraryHandles run from 0 to 9.
		libID--;

		if (!NativeDll.FreeLibrary(CDadosCarregados.libraryHandles[libID])) { 
			final String lastError=NativeDll.GetLastError();
			CDadosCarregados.reportStatus(getErrorState(scannerState), -802,
					"Error Unloading DLL!\r\n" + lastError, "1.801", scannerState.offset);
		}
		else {
			CDadosCarregados.reportDone(getErrorState(scannerState));
		}

		// The handle slot is cleared even if FreeLibrary fails, so the slot counts as free after
		// any unload attempt.
		CDadosCarregados.libraryHandles[libID]=0;
	}

	// //////////////////////////////////////////////////////////

	double getScaleY() {
		return scaleY;
	}


	// //////////////////////////////////////////////////////////

	public void readNfcTag(ScannerState scannerState) {
		CMyToken tokens=new CMyToken(getTokenString(scannerState), tokenSeparator);
		int messageIndex=CUtil.StringToInt(CalculaExpressaoNum(tokens.GetNextToken(), getVars(scannerState)));
		int option=CUtil.StringToInt(CalculaExpressaoNum(tokens.GetNextToken(), getVars(scannerState)));
		int address=CUtil.StringToInt(CalculaExpressaoNum(tokens.GetNextToken(), getVars(scannerState)));
		int size=CUtil.StringToInt(CalculaExpressaoNum(tokens.GetNextToken(), getVars(scannerState)));
		String target=tokens.GetNextToken();
		boolean isHex=CUtil.StringToLong(CalculaExpressaoNum(tokens.GetNextToken(), getVars(scannerState)))==1;
		
		// Both read options need an NFC connection to be open first.
		if (CDadosCarregados.uploadTaskHandle==null) {
			CDadosCarregados.reportStatus(getErrorState(scannerState), -1, "Not connected to NFC device!", "1.2103", scannerState.offset);
			return;
		}
		
		StringHolder data=new StringHolder("");
		
		// Option 2 reads raw data from the given address and size; any other value reads the tag
		// ID, and address, size and the hex flag are ignored.
		if (option==2) {
			String error=CDadosCarregados.uploadTaskHandle.readTagData(messageIndex, address, size, data);
			if (!error.equals("")) {
				CDadosCarregados.reportStatus(getErrorState(scannerState), -1, "Error reading tag data!\r\n" + error, "1.2104", scannerState.offset);
				return;
			}
			
			if (isHex) {
				// The hex conversion applies only to data reads and never to tag IDs.
				data.value=CUtil.stringToHex(data.value, false);
			}
		}
		else {		
			String error=CDadosCarregados.uploadTaskHandle.readTagId(messageIndex, data);
			if (!error.equals("")) {
				CDadosCarregados.reportStatus(getErrorState(scannerState), -1, "Error reading tag ID!\r\n" + error, "1.2105", scannerState.offset);
				return;
			}
		}
		
		SetTarget(target, data.value, true, true, getVars(scannerState));
		CDadosCarregados.reportDone(getErrorState(scannerState));
	}
	
	// //////////////////////////////////////////////////////////

	public void scrollView(ScannerState scannerState) {
		CMyToken tokens=new CMyToken(getTokenString(scannerState), tokenSeparator);
		int isVertical=CUtil.StringToInt(CalculaExpressaoNum(tokens.GetNextToken(), getVars(scannerState)));
		int viewPos=CUtil.StringToInt(CalculaExpressaoNum(tokens.GetNextToken(), getVars(scannerState)));
		
		if (isVertical==1) {
			if (!dirty4) {
				CDadosCarregados.reportStatus(getErrorState(scannerState), -311, "Vertical scroll not active on this form!", "1.1120", scannerState.offset);
				return;
			}
			
			CUtil.runOnUiThread(true, uiHandler, new UiAction() {
				@Override
				public void run() {
					ScrollView sv;
					
					try	{
						ViewGroup m = (ViewGroup) findViewById(android.R.id.content);
						sv = (ScrollView)m.getChildAt(0);
						// A missing or different view tree ends the action without a change; the
						// command is still reported as done below.
						if (sv==null) return;
					}
					catch (Exception e)	{
						return;
					}

					// The maximum scroll is the content height minus the viewport height, so the
					// position is clamped to 0..temp; for example, content 1200 and view 800 allow
					// 0..400.
					int temp=heights2[axisIndex]-sv.getHeight();
					// Script positions are in form units and are turned into pixels before the
					// clamp.
					int viewPos2=convertUnits(viewPos, 2);
					
					if (viewPos2<0)
						viewPos2=0;
					else if (viewPos2>temp)
						viewPos2=temp;
					
					sv.setScrollY(viewPos2);				
				}
			});
		}
		else {
			if (!hasHScroll) {
				CDadosCarregados.reportStatus(getErrorState(scannerState), -312, "Horizontal scroll not active on this form!", "1.1121", scannerState.offset);
				return;
			}

			CUtil.runOnUiThread(true, uiHandler, new UiAction() {
				@Override
				public void run() {
					HorizontalScrollView sv;
					
					try	{
						// with vertical scroll the horizontal one is nested inside it
						if (dirty4)	{
							ViewGroup m = (ViewGroup) findViewById(android.R.id.content);
							ScrollView sv2 = (ScrollView)m.getChildAt(0);
							sv = (HorizontalScrollView)sv2.getChildAt(0);
						}
						else {
							ViewGroup m = (ViewGroup) findViewById(android.R.id.content);
							sv = (HorizontalScrollView)m.getChildAt(0);
						}
						if (sv==null) return;
					}
					catch (Exception e)	{
						return;
					}

					int temp=widths[axisIndex]-sv.getWidth();
					int viewPos2=convertUnits(viewPos, 1);
					
					if (viewPos2<0)
						viewPos2=0;
					else if (viewPos2>temp)
						viewPos2=temp;
					
					sv.setScrollX(viewPos2);				
				}
			});
		}
		
		// This runs right after posting the UI action and does not wait for the scroll to happen.
		CDadosCarregados.reportDone(getErrorState(scannerState));
	}
	
	// //////////////////////////////////////////////////////////
	
	void readScanner(ScannerState scannerState) {
		CMyToken tokens=new CMyToken(getTokenString(scannerState), tokenSeparator);
		String barcodeID=tokens.GetNextToken();
		String codeID=tokens.GetNextToken();
		int baudRate=CUtil.StringToInt(CalculaExpressaoNum(tokens.GetNextToken(), getVars(scannerState)));
		int useLight=CUtil.StringToInt(CalculaExpressaoNum(tokens.GetNextToken(), getVars(scannerState)));
		
		// Only 1 turns the light on; any other value leaves it off.
		boolean turnOnLight=(useLight==1);

		if (CDadosCarregados.serialLink == null) {
			CDadosCarregados.reportStatus(getErrorState(scannerState), -912, "Scanner not connected!", "1.2234", scannerState.offset);
			return;
		}
		
		StringHolder codeHolder=new StringHolder("");
		
		IntHolder codeType=new IntHolder(0);
		// A result of 0 means success; any other value becomes the status code, with the link's
		// errorText as the message.
		int result=CDadosCarregados.serialLink.readBarcode(baudRate, turnOnLight, codeHolder, codeType);

		if (result!=0) {
			CDadosCarregados.reportStatus(getErrorState(scannerState), 
					result, 
					CDadosCarregados.serialLink.errorText,
					"1.1409", scannerState.offset);
			return;
		}
		
		SetTarget(barcodeID, codeHolder.value, true, true, getVars(scannerState));
		SetTarget(codeID, CUtil.intToText(codeType.value), true, false, getVars(scannerState));
		CDadosCarregados.reportDone(getErrorState(scannerState));
	}
	
	// //////////////////////////////////////////////////////////
	
	void findTableRecord(ScannerState scannerState) {
		CMyToken tokens=new CMyToken(getTokenString(scannerState), tokenSeparator);
		
		String tableName=CUtil.extractBetween("TBL(", tokens.GetNextToken(), ")");
		String recordValues=tokens.GetNextToken();
	
		int tableIndex=-1;
		
		for(int zz=0; zz<tableCount; zz++)
			if (tables[zz].name.equalsIgnoreCase(tableName)) {
				tableIndex=zz;
				break;
			}
			
		if (tableIndex==-1) {
			// An unknown table name finishes without an error, and the position does not change.
			CDadosCarregados.reportDone(getErrorState(scannerState));
			return;
		}
		
		// A table that has not been loaded is queried first; when the query fails, that call has
		// already reported the error.
		if (!tables[tableIndex].loaded && !executeTableQuery(tableIndex, scannerState))
			return;
		
		boolean matched;
		int recordIndex=0;
		
		// With no conditions, the first row, index 0, counts as a match.
		if (recordValues.equals(""))
			matched=true;
		else {
			// The number of candidates is one more than the number of '\4' separators; this must
			// stay the same as rowSep, or the arrays will not match the tokens.
			int candidateCount=CUtil.countChar(recordValues, '\4')+1;
			
			int[] columnIndexes=new int[candidateCount];
			String[] valueList=new String[candidateCount];
			boolean[] isText=new boolean[candidateCount];
			
			CMyToken candidateTokens=new CMyToken(recordValues, CMyFormDlg.rowSep);

			int countTokens=0;
			
			while (candidateTokens.HasTokens()) {
				String recordValue=candidateTokens.GetNextToken();
				
				// An empty token ends the parse; array slots after it keep their defaults but the
				// match loop below still reads them.
				if (recordValue.equals(""))
					break;
				
				CMyToken recordTokens=new CMyToken(recordValue, CMyFormDlg.cellSep);
				String columnName=recordTokens.GetNextToken();
				// The second field is "1" for text comparison, which is exact and case-sensitive;
				// any other value compares the fields as doubles.
				isText[countTokens]=recordTokens.GetNextToken().equals("1");
				
				if (isText[countTokens])
					valueList[countTokens]=CalculaExpressaoStr(recordTokens.GetNextToken(), getVars(scannerState));
				else
					valueList[countTokens]=CalculaExpressaoNum(recordTokens.GetNextToken(), getVars(scannerState));
				
				columnIndexes[countTokens++]=findControlIndex(tableName, columnName);
			}

			int candidateRowCount=CUtil.rowCount(tables[tableIndex].rows);
			
			while (true) {
				if (recordIndex>=candidateRowCount) {
					matched=false;
					break;
				}

				matched=true;
				
				for(int zz=0; zz<candidateCount; zz++)
					if (isText[zz]) {
						if (!valueList[zz].equals(CUtil.readCellValue(tables[tableIndex].rows, columnIndexes[zz], recordIndex))) {
							matched=false;
							break;
						}		
					}
					else if (CUtil.StringToDouble(valueList[zz])!=CUtil.StringToDouble(CUtil.readCellValue(tables[tableIndex].rows, columnIndexes[zz], recordIndex))) {
						matched=false;
						break;
					}
				
				if (matched)
					break;
				else
					recordIndex++;
			}
		}

		if (!matched) {
			CDadosCarregados.reportStatus(getErrorState(scannerState), -301, "Record not found!", "1.1493", scannerState.offset);
			return;
		}
		
		// The matched row is set as the table's current position, and a failure there is reported
		// with the same "Record not found" message.
		if (!CUtil.setPosition(tables[tableIndex].rows, recordIndex)) {
			CDadosCarregados.reportStatus(getErrorState(scannerState), -301, "Record not found!", "1.1494", scannerState.offset);
			return;
		}
		
		CDadosCarregados.reportDone(getErrorState(scannerState));
	}
	
	// //////////////////////////////////////////////////////////

	public void publishNfcMessage(ScannerState scannerState) {
		CMyToken tokens=new CMyToken(getTokenString(scannerState), tokenSeparator);
		
		int action=CUtil.StringToInt(CalculaExpressaoNum(tokens.GetNextToken(), getVars(scannerState)));
		int type=CUtil.StringToInt(CalculaExpressaoNum(tokens.GetNextToken(), getVars(scannerState)));
		String text=CalculaExpressaoStr(tokens.GetNextToken(), getVars(scannerState));

		if (CDadosCarregados.uploadTaskHandle==null) {
			CDadosCarregados.reportStatus(getErrorState(scannerState), -1, "Not connected to NFC device!", "1.2083", scannerState.offset);
			return;
		}
		
		String error;
		
		// Action 2 stops publishing; type and text are still read but not used.
		if (action==2) {
			error=CDadosCarregados.uploadTaskHandle.stopPublish();
			if (!error.equals("")) {
				CDadosCarregados.reportStatus(getErrorState(scannerState), -1, "Error stoping message publishing!\r\n" + error, "1.2084", scannerState.offset);
				return;
			}
		}
		else {
			// Types 2 and 3 publish the text with the flag false or true; type 4 publishes with no
			// text; any other type pushes plain text.
			if (type==2)
				error=CDadosCarregados.uploadTaskHandle.publishMessage(text, false);
			else if (type==3)
				error=CDadosCarregados.uploadTaskHandle.publishMessage(text, true);
			else if (type==4)
				error=CDadosCarregados.uploadTaskHandle.publishMessage(null, true);
			else
				error=CDadosCarregados.uploadTaskHandle.pushText(text);
			
			if (!error.equals("")) {
				CDadosCarregados.reportStatus(getErrorState(scannerState), -1, "Error publishing message!\r\n" + error, "1.2085", scannerState.offset);
				return;
			}
		}
		
		CDadosCarregados.reportDone(getErrorState(scannerState));
	}

	// //////////////////////////////////////////////////////////
}
