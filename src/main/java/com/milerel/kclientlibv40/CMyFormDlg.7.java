package com.milerel.kclientlibv40;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.os.Handler;
import android.view.KeyEvent;
import java.util.concurrent.locks.ReentrantLock;

public class CMyFormDlg extends Activity
//===================================================================================================
{

	//Other constants ////////////////////////////////////////////////////////////////////////////////
	static final String tokenSeparator = CDadosCarregados.fieldSeparator;
	
	ActionRunner helper = new ActionRunner(this);
	//Other important vars
	CMyFormDlg parentForm = null;
	ControlContainer controls = null;
	String currentText = "";
	//
	int[] heights;
	int[] sizes;
	int[] heights2;
	KeyEvent lastKeyEvent;
	public final LayoutHelper displayInfo;
	boolean busy;
	volatile int pendingStatus;
	int statusCode;
	//For progress dialog box
	ProgressDialog progressDialog;
	ReentrantLock lock;
	//Tables and their queries
	int tableCount;
	TableCursor[] tables;
	volatile Intent resultIntent;
	//Handler used to run calls on the main thread
	final Handler uiHandler;
	int currentIndex;
	boolean dirty2;
	
	//Insert record
	void insertRecord(final ScannerState state)
	//==================================
	{
		String table = CUtil.extractBetween("TBL(", getTokenString(state), ")");
		IntHolder fieldCount = new IntHolder(0);
		DbQuery explorer = new DbQuery(CDadosCarregados.mainDb);
		DatabaseConnection db = new DatabaseConnection();
		StringHolder valueList = new StringHolder("");
		StringHolder fieldList = new StringHolder("");
		StringHolder whereClause = new StringHolder("");
		IntHolder pkCount = new IntHolder(0);
		//
		if(!db.loadConfig(getCommandText(state), "", table, true))
		{
			CDadosCarregados.reportError(getErrorState(state), db.errorCode, db.errorMessage, "1.10", state.offset);
			explorer.close();
			return;
		}
		//
		if(!buildSqlClauses(db.schemaPrefix, table, db.useLocal, db.connectionType, db.autoQuery, fieldList, valueList, null, whereClause, fieldCount, pkCount, state))
		{
			explorer.close();
			db.disconnect();
			return;
		}
		//
		if(fieldCount.value == 0)
		{
			CDadosCarregados.reportError(getErrorState(state), -303, "There are no fields to insert on the table " + table, "1.28", state.offset);
			explorer.close();
			db.disconnect();
			return;
		}
		//
		String schemaPrefix = DatabaseConnection.findSchemaPrefix(table);
		//This query return pk count on the results. So we get a value for sure.
		if(!explorer.execute("Select Count(*) From " + schemaPrefix + "MFTBC, " + schemaPrefix + "MFTAB Where " + 
						"TABTAB = '" + table + "'" + " And " + 
						"TBCIDO = TABIDO And " + 
						"TBCKEY = 1"))
		{
			CDadosCarregados.reportError(getErrorState(state), -408, "Error reading the fields from the table " + table, "1.523", state.offset);
			explorer.close();
			db.disconnect();
			return;
		}
		//
		explorer.moveNext();
		if((!explorer.isEof()) && (pkCount.value < CUtil.StringToInt(explorer.getField(0)))) //Not all key fields given: insert without the duplicate check
			pkCount.value = 0;
		//
		if(pkCount.value != 0)
		{
			String testQuery;
			if(db.autoQuery)
				if(db.noLoginOnly)
					testQuery = "Select * From " + db.schemaPrefix + "\"" + table + "\"(nolock) Where " + whereClause.value;
				else
					testQuery = "Select * From " + db.schemaPrefix + "\"" + table + "\" Where " + whereClause.value;
			else
				if(db.noLoginOnly)
					testQuery = "Select * From " + db.schemaPrefix + table + "(nolock) Where " + whereClause.value;
				else
					testQuery = "Select * From " + db.schemaPrefix + table + " Where " + whereClause.value;
			//Look for an existing record with the same PK
			if(!db.executeSql(testQuery))
			{
				CDadosCarregados.reportError(getErrorState(state), -304, "Error reading the records from the table " + table + "\n" + db.errorMessage, "1.29", state.offset);
				explorer.close();
				db.disconnect();
				return;
			}
			//
			db.moveNext();
			if(!db.isEof()) //Unable to insert (duplicate) because there is a record with the same PK present
			{
				CDadosCarregados.reportError(getErrorState(state), -306, "It's not possible to insert a record in the table \"" + table + "\". It would create duplicate records on primary key!", "1.31", state.offset);
				explorer.close();
				db.disconnect();
				return;
			}
			//Insert new record
			//Close the field and value lists
			fieldList.value = fieldList.value + ")";
			valueList.value = valueList.value + ")";
			//
			if(!db.executeSql(fieldList.value + valueList.value))
			{
				CDadosCarregados.reportError(getErrorState(state), -305, "Error inserting a record on the table " + table + "\n" + db.errorMessage, "1.30", state.offset);
				explorer.close();
				db.disconnect();
				return;
			}
		}
		else
		{
			//Close the field and value lists
			fieldList.value = fieldList.value + ")";
			valueList.value = valueList.value + ")";
			//
			if(!db.executeSql(fieldList.value + valueList.value))
			{
				CDadosCarregados.reportError(getErrorState(state), -305, "Error inserting a record on the table " + table + "\n" + db.errorMessage, "1.32", state.offset);
				explorer.close();
				db.disconnect();
				return;
			}
		}
		//
		db.disconnect();
		//Refresh the query if present on the query list
		int i = 0;
		while(i < tableCount)
		{
			if(tables[i].name.equalsIgnoreCase(table))
			{
				//The query for records already exists.
				int savedPosition = tables[i].records.position;
				//Refresh the query
				if(!executeTableQuery(i, state))
				{
					explorer.close();
					return;
				}
				if(!CUtil.setPosition(tables[i].records, savedPosition)) //Position no longer valid, so rewind
					CUtil.rewind(tables[i].records);
				//
				break;
			}
			//
			i++;
		}
		//
		CDadosCarregados.reportSuccess(getErrorState(state));
		explorer.close();
	}
	
	boolean ensurePermission(final String permission)
	//========================================
	{
		if(androidx.core.content.ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED)
		{
			//Ask for the permission and wait for the answer
			CDadosCarregados.printRunning = false;
			CUtil.runOnUiThread(true, uiHandler, new UiAction()
			//======================
			{
				@Override
				public void run()
				//---------
				{
					androidx.core.app.ActivityCompat.requestPermissions(CMyFormDlg.this, new String[] { permission }, 0);
				}
			});
			while(!CDadosCarregados.printRunning)
				CUtil.sleepMillis(250);
			return CDadosCarregados.printCancelled;
		}
		else
			return true;
	}
	
	//Connect to the NFC adaptor
	public void connectNfc(final ScannerState state)
	//============================================
	{
		CUtil.runOnUiThread(true, uiHandler, new UiAction()
		//========================
		{
			@Override
			public void run()
			//---------
			{
				//Extract token
				CMyToken token = new CMyToken(getTokenString(state), tokenSeparator);
				String foregroundNfc = token.GetNextToken();
				//
				NfcController nfc = CDadosCarregados.uploadTaskHandle;
				if(nfc != null)
					nfc.disableNfc();
				//
				CDadosCarregados.uploadTaskHandle = new NfcController();
				String res = CDadosCarregados.uploadTaskHandle.enableNfc(CMyFormDlg.this, foregroundNfc);
				//
				if(!res.equals(""))
					CDadosCarregados.reportError(getErrorState(state), -1, "Error connecting to NFC device!\r\n" + res, "1.2080", state.offset);
				else
					CDadosCarregados.reportSuccess(getErrorState(state));
			}
		});
	}
	
	void setControlText(final ScannerState state, final int controlOffset)
	//==================================
	{
		boolean res;
		int controlId;
		//
		CMyToken token = new CMyToken(getTokenString(state), tokenSeparator);
		String controlName = token.GetNextToken();
		String targetText = token.GetNextToken();
		
		//Check if is the current control
		if(controlName.equalsIgnoreCase("CURRENTCTRL"))
			controlName = "CTRL(" + CUtil.intToText(controlOffset) + ")";
		else
			if(CUtil.leftText(controlName, 8).equalsIgnoreCase("DYN_CTRL"))
			{
				controlName = CUtil.middleText(controlName, 9, controlName.length() - 10); //Get and strip the "DYN_CTRL"
				//
				String dynNameString;
				dynNameString = CalculaExpressaoStr(controlName, getVars(state));
				//
				res = true;
				int controlId3 = controls.findIdByName(dynNameString);
				if(controlId3 < 0)
				{
					CDadosCarregados.reportError(getErrorState(state), -17, "Control \"" + dynNameString + "\"" + "not found!", "1.1884", state.offset);
					res = false;
				}
				//
				if(!res)
					return;
				//
				controlName = "CTRL(" + CUtil.intToText(controlId3) + ")";
			}
		//
		controlId = CUtil.StringToInt(CUtil.extractBetween("CTRL(", controlName, ")"));
		//
		String text = CalculaExpressaoStr(targetText, getVars(state));
		//
		ControlContainer rec = controls;
		int count = rec.controlCount;
		TextControl[] list = rec.controlList;
		for(int i = 0; i < count; i++)
		//--------------------------
		{
			if(list[i].type == controlId)
			{
				//Set value
				list[i].hint = text;
				//
				CDadosCarregados.reportSuccess(getErrorState(state));
				return;
			}
		}
		//
		CDadosCarregados.reportError(getErrorState(state), -17, "Control \"" + controlName + "\"" + "not found!", "1.1446", state.offset);
	}
	
	//Insert the record, or update it when one with the same key exists
	void insertOrUpdateRecord(final ScannerState state)
	//=========================
	{
		String table = CUtil.extractBetween("TBL(", getTokenString(state), ")");
		IntHolder fieldCount = new IntHolder(0);
		DbQuery explorer = new DbQuery(CDadosCarregados.mainDb);
		DatabaseConnection db = new DatabaseConnection();
		StringHolder valueList = new StringHolder("");
		StringHolder fieldList = new StringHolder("");
		StringHolder whereClause = new StringHolder("");
		StringHolder setClause = new StringHolder("");
		IntHolder pkCount = new IntHolder(0);
		//
		if(!db.loadConfig(getCommandText(state), "", table, true))
		{
			CDadosCarregados.reportError(getErrorState(state), db.errorCode, db.errorMessage, "1.84", state.offset);
			explorer.close();
			return;
		}
		//
		if(!buildSqlClauses(db.schemaPrefix, table, db.useLocal, db.connectionType, db.autoQuery, fieldList, valueList, setClause, whereClause, fieldCount, pkCount, state))
		{
			explorer.close();
			db.disconnect();
			return;
		}
		//
		if(fieldCount.value == 0)
		{
			CDadosCarregados.reportError(getErrorState(state), -303, "There are no fields to insert on the table " + table, "1.102", state.offset);
			explorer.close();
			db.disconnect();
			return;
		}
		//
		String schemaPrefix = DatabaseConnection.findSchemaPrefix(table);
		//This query return pk count on the results. So we get a value for sure.
		if(!explorer.execute("Select Count(*) From " + schemaPrefix + "MFTBC, " + schemaPrefix + "MFTAB Where " + 
						"TABTAB = '" + table + "'" + " And " + 
						"TBCIDO = TABIDO And " + 
						"TBCKEY = 1"))
		{
			CDadosCarregados.reportError(getErrorState(state), -408, "Error reading the fields from the table " + table, "1.517", state.offset);
			explorer.close();
			db.disconnect();
			return;
		}
		//
		explorer.moveNext();
		if((!explorer.isEof()) && (pkCount.value < CUtil.StringToInt(explorer.getField(0)))) //Force user to specify all the key fields
		{
			CDadosCarregados.reportError(getErrorState(state), -7, "Primary key for table \"" + table + "\" not specified!", "1.518", state.offset);
			explorer.close();
			db.disconnect();
			return;
		}
		//
		if(pkCount.value != 0)
		{
			String testQuery;
			if(db.autoQuery)
				if(db.noLoginOnly)
					testQuery = "Select * From " + db.schemaPrefix + "\"" + table + "\"(nolock) Where " + whereClause.value;
				else
					testQuery = "Select * From " + db.schemaPrefix + "\"" + table + "\" Where " + whereClause.value;
			else
				if(db.noLoginOnly)
					testQuery = "Select * From " + db.schemaPrefix + table + "(nolock) Where " + whereClause.value;
				else
					testQuery = "Select * From " + db.schemaPrefix + table + " Where " + whereClause.value;
			//Look for an existing record with the same PK
			if(!db.executeSql(testQuery))
			{
				CDadosCarregados.reportError(getErrorState(state), -304, "Error reading the records from the table " + table + "\n" + db.errorMessage, "1.103", state.offset);
				explorer.close();
				db.disconnect();
				return;
			}
			//
			db.moveNext();
			if(db.isEof()) //No record found for the key
			{
				//Insert
				//Close the field and value lists
				fieldList.value = fieldList.value + ")";
				valueList.value = valueList.value + ")";
				//
				if(!db.executeSql(fieldList.value + valueList.value))
				{
					CDadosCarregados.reportError(getErrorState(state), -305, "Error inserting a record on the table " + table + "\n" + db.errorMessage, "1.104", state.offset);
					explorer.close();
					db.disconnect();
					return;
				}
			}
			else //Record found, need to update
				if(!db.executeSql(setClause.value + " Where " + whereClause.value))
				{
					CDadosCarregados.reportError(getErrorState(state), -309, "Error updating a record from the table " + table + "\n" + db.errorMessage, "1.105", state.offset);
					explorer.close();
					db.disconnect();
					return;
				}
		}
		else
		{
			//Close the field and value lists
			fieldList.value = fieldList.value + ")";
			valueList.value = valueList.value + ")";
			//
			if(!db.executeSql(fieldList.value + valueList.value))
			{
				CDadosCarregados.reportError(getErrorState(state), -305, "Error inserting a record on the table " + table + "\n" + db.errorMessage, "1.106", state.offset);
				explorer.close();
				db.disconnect();
				return;
			}
		}
		//
		db.disconnect();
		//Refresh the query if present on the query list
		int i = 0;
		while(i < tableCount)
		{
			if(tables[i].name.equalsIgnoreCase(table))
			{
				//The query for records already exists.
				int savedPosition = tables[i].records.position;
				//Refresh the query
				if(!executeTableQuery(i, state))
				{
					explorer.close();
					return;
				}
				if(!CUtil.setPosition(tables[i].records, savedPosition)) //Position no longer valid, so rewind
					CUtil.rewind(tables[i].records);
				//
				break;
			}
			//
			i++;
		}
		//
		CDadosCarregados.reportSuccess(getErrorState(state));
		explorer.close();
	}

	int nextControlIndex(final int controlType, final ControlContainer rec)
	//============================================================
	{
		final IntHolder result = new IntHolder(-1);
		//
		for(int i = 0; i < rec.type8Count; i++)
			if(rec.type8Controls[i].id == controlType)
			{
				final int j = i;
				CUtil.runOnUiThread(true, uiHandler, new UiAction()
				//----------------------
				{
					@Override
					public void run()
					//---------
					{
						result.value = rec.type8Controls[j].getSelectedPosition();
					}
				});
				//
				if(result.value < 0)
					result.value = 0;
				else
					result.value = result.value + 1;
			}
		//
		for(int i = 0; i < rec.type6Count; i++)
			if(rec.type6Controls[i].id == controlType)
			{
				result.value = rec.type6Controls[i].getSelectedPosition();
				if(result.value < 0)
					result.value = 0;
				else
					result.value = result.value + 1;
			}
		//
		for(int i = 0; i < rec.type4Count; i++)
			if(rec.type4Controls[i].id == controlType)
			{
				result.value = rec.type4Controls[i].selectedIndex3;
				if(result.value < 0)
					result.value = 0;
				else
					result.value = result.value + 1;
			}
		//
		for(int i = 0; i < rec.type9Count; i++)
			if(rec.type9Controls[i].id == controlType)
			{
				result.value = rec.type9Controls[i].getSelectedPosition();
				if(result.value < 0)
					result.value = 0;
				else
					result.value = result.value + 1;
			}
		//
		for(int i = 0; i < rec.type13Count; i++)
			if(rec.containers[i].id == controlType)
			{
				result.value = rec.containers[i].getSelectedIndex();
				if(result.value < 0)
					result.value = 0;
				else
					result.value = result.value + 1;
			}
		//
		if(result.value < 0) //Then maybe it´s placed on some of the containers
		{
			for(int i = 0; i < rec.type13Count; i++)
			{
				ControlContainer rec2 = rec.containers[i].getCurrentRow();
				//
				if(rec2 != null)
					result.value = nextControlIndex(controlType, rec2);
				//
				if(result.value >= 0)
					break;
			}
		}
		//
		return result.value;
	}

	//Build a NDEF message and store it in the target variable
	public void writeNfcMessage(final ScannerState state)
	//=============================================
	{
		//======== Extract parameters ========
		CMyToken token = new CMyToken(getTokenString(state), tokenSeparator);
		int sourceMsgType = CUtil.StringToInt(CalculaExpressaoNum(token.GetNextToken(), getVars(state)));
		String sourceMsg = CalculaExpressaoStr(token.GetNextToken(), getVars(state));
		String destVar = token.GetNextToken();
		int type = CUtil.StringToInt(CalculaExpressaoNum(token.GetNextToken(), getVars(state)));
		//
		NdefMessage msg = null;
		//
		if(sourceMsgType == 2) //We are using an existing message
			//Then we get it to append to it
			try
			{
				msg = new NdefMessage(CUtil.stringToBytes(sourceMsg));
			}
			catch(Exception e)
			{
				CDadosCarregados.reportError(getErrorState(state), -1, "Error loading source message!\r\n" + CUtil.exceptionMessage(e), "1.2086", state.offset);
				return;
			}
		//
		NdefRecord record;
		//
		try
		{
			//Calculate the Ndef record to add to the message
			if(type == 1) //TNF record
			{
				int tnfType = CUtil.StringToInt(CalculaExpressaoNum(token.GetNextToken(), getVars(state)));
				if((tnfType < 0) || (tnfType > 7))
				{
					CDadosCarregados.reportError(getErrorState(state), -1, "Invalid TNF type specifyed!", "1.2087", state.offset);
					return;
				}
				byte[] recordType = CUtil.stringToBytes(CalculaExpressaoStr(token.GetNextToken(), getVars(state)));
				byte[] payload = CUtil.stringToBytes(CalculaExpressaoStr(token.GetNextToken(), getVars(state)));
				byte[] id = CUtil.stringToBytes(CalculaExpressaoStr(token.GetNextToken(), getVars(state)));
				//
				record = new NdefRecord((short) tnfType, recordType, id, payload);
			}
			else if(type == 2) //Uri record
			{
				String uri = CalculaExpressaoStr(token.GetNextToken(), getVars(state));
				//
				record = NdefRecord.createUri(uri);
				//Get and fix id
				byte[] id = CUtil.stringToBytes(CalculaExpressaoStr(token.GetNextToken(), getVars(state)));
				if(id != null)
					record = new NdefRecord(record.getTnf(), record.getType(), id, record.getPayload());
			}
			else if(type == 3) //Text record
			{
				//Extract parameters
				String languageCode = CalculaExpressaoStr(token.GetNextToken(), getVars(state));
				String text = CalculaExpressaoStr(token.GetNextToken(), getVars(state));
				byte[] recordType = CUtil.stringToBytes("T");
				byte[] id = CUtil.stringToBytes(CalculaExpressaoStr(token.GetNextToken(), getVars(state)));
				byte[] languageCodeBytes = CUtil.toUtf8Bytes(languageCode);
				byte[] textBytes = CUtil.toUtf8Bytes(text);
				//Build the text record payload: status byte, language code, text
				byte[] payload = new byte[1 + languageCodeBytes.length + 
				                          textBytes.length];
				payload[0] = 0;
				payload[0] &= 0x7F; // Bit_7 == 0 -> Text encoding UTF-8
				payload[0] |= (byte) (0x3F & (byte) languageCodeBytes.length); // Bits_5_0 -> Length of IANA language code
				//Copy locale bytes to our payload
				System.arraycopy(languageCodeBytes, 0, payload, 1, languageCodeBytes.length);
				//Copy text bytes to our payload. Append it to the locale bytes we added
				System.arraycopy(textBytes, 0, payload, 1 + languageCodeBytes.length, textBytes.length);
				record = new NdefRecord(NdefRecord.TNF_WELL_KNOWN, recordType, id, payload);
			}
			else if(type == 4) //Mime record
			{
				String recordType = CalculaExpressaoStr(token.GetNextToken(), getVars(state));
				byte[] data = CUtil.stringToBytes(CalculaExpressaoStr(token.GetNextToken(), getVars(state)));
				//
				record = NdefRecord.createMime(recordType, data);
				//Get and fix id
				byte[] id = CUtil.stringToBytes(CalculaExpressaoStr(token.GetNextToken(), getVars(state)));
				if(id != null)
					record = new NdefRecord(record.getTnf(), record.getType(), id, record.getPayload());
			}
			else if(type == 5) //Smart poster record
			{
				byte[] recordType = CUtil.stringToBytes("Sp");
				byte[] payload = CUtil.stringToBytes(CalculaExpressaoStr(token.GetNextToken(), getVars(state)));
				byte[] id = CUtil.stringToBytes(CalculaExpressaoStr(token.GetNextToken(), getVars(state)));
				//
				record = new NdefRecord(NdefRecord.TNF_WELL_KNOWN, recordType, id, payload);
			}
			else if(type == 6) //External record
			{
				//Extract parameters
				String domain = CalculaExpressaoStr(token.GetNextToken(), getVars(state));
				String type2 = CalculaExpressaoStr(token.GetNextToken(), getVars(state));
				byte[] data = CUtil.stringToBytes(CalculaExpressaoStr(token.GetNextToken(), getVars(state)));
				//
				record = NdefRecord.createExternal(domain, type2, data);
				byte[] id = CUtil.stringToBytes(CalculaExpressaoStr(token.GetNextToken(), getVars(state)));
				if(id != null)
					record = new NdefRecord(record.getTnf(), record.getType(), id, record.getPayload());
			}
			else
			{
				CDadosCarregados.reportError(getErrorState(state), -1, "Invalid message type parameter!", "1.2088", state.offset);
				return;
			}
		}
		catch(Exception e)
		{
			CDadosCarregados.reportError(getErrorState(state), -1, "Error creating Ndef record!\r\n" + CUtil.exceptionMessage(e), "1.2089", state.offset);
			return;
		}
		//
		try
		{
			//If we weren´t using an existing message
			if(msg == null)
				//Create a new NdefMessage
				msg = new NdefMessage(record);
			else
			{
				//Add the record to the existing one and create a new message	
				NdefRecord[] recs = msg.getRecords();
				NdefRecord[] newRecs = new NdefRecord[recs.length + 1];
				System.arraycopy(recs, 0, newRecs, 0, recs.length);
				newRecs[recs.length] = record;
				msg = new NdefMessage(newRecs);
			}
		}
		catch(Exception e)
		{
			CDadosCarregados.reportError(getErrorState(state), -1, "Error adding Ndef record to Ndef message!\r\n" + CUtil.exceptionMessage(e), "1.2092", state.offset);
			return;
		}
		//
		SetTarget(destVar, CUtil.bytesToCharString(msg.toByteArray()), true, true, getVars(state));
		//
		CDadosCarregados.reportSuccess(getErrorState(state));
	}

	//Update table configuration with a new setup
	void updateTableConfig(ScannerState state)
	//=========================
	{
		CMyToken token = new CMyToken(getTokenString(state), tokenSeparator);
		String cmd = token.GetNextToken();
		String table = CUtil.extractBetween("TBL(", token.GetNextToken(), ")");
		CUtil.StringToInt(CalculaExpressaoNum(token.GetNextToken(), getVars(state)));
		String cacheData = token.GetNextToken();
		CUtil.StringToInt(CalculaExpressaoNum(token.GetNextToken(), getVars(state)));
		String proposedCacheId = token.GetNextToken();
		//
		for(int i = 0; i < tableCount; i++)
			if(tables[i].name.equalsIgnoreCase(table))
			{
				tables[i].command = cmd;
				if(cmd.equals("2.4"))
				{
					tables[i].cacheData = cacheData;
					tables[i].cacheId = proposedCacheId;
					tables[i].cacheExtra = "";
					tables[i].cacheExtraId = "";
				}
				else
				{
					tables[i].cacheData = cacheData;
					tables[i].cacheId = proposedCacheId;
					tables[i].cacheExtra = "";
					tables[i].cacheExtraId = "";
				}
				//
				break;
			}
	}

	boolean createControls()
	//=================
	{
		controls = new ControlContainer();
		//
		String err = controls.build(this, 0, true, null, null);
		if(!err.equals(""))
		{
			CUtil.makeText(err, this);
			return false;
		}
		//
		return true;
	}
	
	public CMyFormDlg getRootDlg()
	//================================
	{
		CMyFormDlg rec = this;
		//
		while((rec != null) && (!rec.busy))
			rec = rec.parentForm;
		//
		return rec;
	}
	
	public void disconnectNfc(final ScannerState state)
	//===============================================
	{
		CUtil.runOnUiThread(true, uiHandler, new UiAction()
		//========================
		{
			@Override
			public void run()
			//---------
			{
				NfcController nfc = CDadosCarregados.uploadTaskHandle;
				if(nfc != null)
				{
					String res = nfc.disableNfc();
					//
					if(!res.equals(""))
					{
						CDadosCarregados.reportError(getErrorState(state), -1, "Error disconnecting from NFC device!\r\n" + res, "1.2081", state.offset);
						return;
					}
					//
					CDadosCarregados.uploadTaskHandle = null;
				}
				//
				CDadosCarregados.reportSuccess(getErrorState(state));
			}
		});
	}
	

}
