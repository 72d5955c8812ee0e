/*
 * Reads the settings of one data connection from configuration tables in the main database. It
 * then sends SQL and result-set navigation either to a query on the main database (local mode) or
 * to a remote session opened through CDadosCarregados.remoteDb (remote mode). loadConfig or
 * loadProcedureConfig must run first: each calls disconnect, fills the fields, sets useLocal and,
 * when useShared is true, opens the shared localQuery or a remote handle. executeSql and the
 * cursor methods then branch on useLocal, and executeSql reopens a dropped query or handle through
 * reconnect. Failures do not throw; they return false and leave text in errorMessage and a
 * negative code in errorCode.
 */
package com.milerel.kclientlibv40;

/**
 * One instance holds one configured connection: the public fields are settings read from MFODB,
 * and the package fields hold the mode, the MFSYN communication parameters and the open query or
 * handle.
 */
public class DatabaseConnection 
{

	/**
	 * Set from ODBTYP: 2 gives OLEDB, 3 gives SQLITE, and any other value, including unparsable
	 * text, gives ODBC.
	 */
	public CDadosCarregados.DatabaseType connectionType;
	public String dataSource = "";
	public String databaseName = "";
	public String userName = "";
	public String userPassword = "";
	public int connectTimeout;
	public String oledbDataSource = "";
	public int portNumber;
	public String connectString = "";
	/**
	 * True routes every call to localQuery on the main database; false routes it to remoteHandle.
	 * loadConfig derives it from the sync number, and loadProcedureConfig always sets it false.
	 */
	boolean  useLocal = true;
	String sqlitePath;
	String storedProcName;
	boolean  autoQuery = true;
	boolean  noLoginOnly = false;
	/**
	 * After a load it is either empty or ends with a dot, so it can be put straight before a table
	 * name; for a local SQLite source it is the attached database name plus a dot.
	 */
	String schemaPrefix = "";
	/**
	 * -1 means no remote session is open; connect fills it through an IntHolder, and it returns to
	 * -1 after disconnect or a failed remote execute.
	 */
	int remoteHandle = -1;
	/**
	 * Set true by a successful load and never cleared by disconnect, so executeSql can tell a
	 * connection that was never loaded (error) from one whose query or handle was dropped
	 * (reconnect).
	 */
	boolean connected = false;
	
	/**
	 * Kept as text from MFSYN and converted with StringToInt at each connect, so reconnect can
	 * open a new session without reading the configuration again.
	 */
	String server;
	String port;
	String timeout;
	String retryCount;
	String retryWait;
	String password;
	boolean encrypted;
	String proxyHost = "";
	String proxyPort = "";
	String cloudServer = "";
	String cloudPort = "";
	String cloudUser = "";
	String cloudPassword = "";
	String cloudDatabase = "";
	String cloudToken = "";
	String cloudTimeout = "";
	
	/**
	 * Shared query used in local mode; loadConfig and findSchemaPrefix declare a local variable
	 * with the same name, so inside them this field is reached only as this.localQuery.
	 */
	DbQuery localQuery = null;
	boolean useLongTransactions;
	boolean useRemoteTransactions;
	/**
	 * Codes in the -100s are local failures, the -200s remote ones and the -400s failures reading
	 * the configuration tables.
	 */
	int errorCode;
	String errorMessage;
	
	/**
	 * Reused by getString for every remote fetch instead of allocating a holder per call.
	 */
	private StringHolder errorHolder = new StringHolder("");

	private static String quoteLiteral(String value)
	{
		// Doubles single quotes so the value can sit inside a '...' literal, e.g. a'b becomes
		// a''b.
		return value.replace("'", "''");
	}

	private static String quoteIdentifier(String value)
	{
		// Doubles double quotes so the value can sit inside a "..." identifier, e.g. a"b becomes
		// a""b.
		return value.replace("\"", "\"\"");
	}

	/**
	 * Returns the schema name plus a dot whose MFTAB lists tableName, checking the unprefixed
	 * MFTAB first. Empty means the table is in the main schema, no listed schema has it,
	 * tableNames is empty or a query failed. Example: with tableNames "S1;S2" and the table only
	 * in S2, it probes MFTAB, then S1.MFTAB, then S2.MFTAB and returns "S2.".
	 */
	static String findSchemaPrefix(String tableName) 
	{
		DbQuery localQuery;
		String R;
		String tempPrefix;

		if (CDadosCarregados.tableNames.length() == 0)
		{
			return "";
		}
		// One query object serves every probe and is closed on each return path.
		localQuery = new DbQuery(CDadosCarregados.mainDatabase);
		R = "Select TABTAB From MFTAB Where TABTAB='" + quoteLiteral(tableName) + "'";
		if (!localQuery.execute(R))
		{
			localQuery.close();
			return "";
		}
		// Table found in the main schema: no prefix needed
		if (localQuery.getRowCount() > 0)
		{
			localQuery.close();
			return "";
		}
		// Otherwise search each schema listed in tableListText
		CMyToken st = new CMyToken(CDadosCarregados.tableNames, ";");
		while (st.HasTokens() == true)
		{
			tempPrefix = st.GetNextToken();
			// Empty tokens, as from "S1;;S2", are skipped.
			if (tempPrefix.length() > 0)
			{
				R = "Select TABTAB From " + tempPrefix + ".MFTAB Where TABTAB='" + quoteLiteral(tableName) + "'";
				if (!localQuery.execute(R))
				{
					localQuery.close();
					return "";
				}
				if (localQuery.getRowCount() > 0)
				{
					localQuery.close();
					return tempPrefix + ".";
				}
			}
		}
		localQuery.close();
		return "";
	}

	/**
	 * Returns executeSql's result, so on failure the details are in errorMessage and errorCode; an
	 * empty name starts an unnamed transaction in either mode.
	 */
	boolean beginTransaction(String transactionName) 
	{

		// Named transactions on the local database are savepoints
		if (transactionName.equals(""))
			return executeSql("Begin Transaction");
		else if (useLocal == true)
			return executeSql("Savepoint \"" + quoteIdentifier(transactionName) + "\"");
		else
			return executeSql("Begin Transaction " + transactionName);
	}

	/**
	 * A named local commit releases the savepoint, which keeps its changes inside the enclosing
	 * transaction rather than committing them.
	 */
	boolean commitTransaction(String transactionName) 
	{

		if (transactionName.equals(""))
			return executeSql("Commit Transaction");
		else if (useLocal == true)
			return executeSql("Release Savepoint \"" + quoteIdentifier(transactionName) + "\"");
		else
			return executeSql("Commit Transaction " + transactionName);
	}

	/**
	 * Chooses the settings query R in one of four ways: by sId when tableName is empty; by table
	 * name through an unprefixed MFTAB–MFODB join when tableNames is empty; by the TABIDP found in
	 * the MFTAB under schemaPrefix_P; or, when that MFTAB has no row, in the schema returned by
	 * findSchemaPrefix. An sId of "", "0" or "-1" leaves R empty, which means local mode on the
	 * main database.
	 */
	boolean loadConfig(String schemaPrefix_P, String sId, String tableName,
			boolean useShared) 
	{

		int tempInt;
		String oConStr = "";
		DbQuery localQuery;
		String R;

		// Drops any handle or shared query from an earlier load before the fields are overwritten.
		disconnect();
		localQuery = new DbQuery(CDadosCarregados.mainDatabase);
		if (tableName.length() == 0) 
		{
			if ((sId.equals("")) || (sId.equals("0")) || (sId.equals("-1"))) 
			{
				R = "";
			} else 
			{
				R = "Select ODBTYP, ODBODB, ODBDBN, ODBOUS, ODBOPW, ODBOLP, ODBPRT, ODBCST, ODBNUM, ODBLTM, ODBRTM, ODBUAQ, ODBNLO, ODBPRF, ODBPTH From "
						+ schemaPrefix_P
						+ "MFODB Where ODBIDP = "
						+ sId;
			}
		} else if (CDadosCarregados.tableNames.length() == 0) 
		{
			R = "Select ODBTYP, ODBODB, ODBDBN, ODBOUS, ODBOPW, ODBOLP, ODBPRT, ODBCST, ODBNUM, ODBLTM, ODBRTM, ODBUAQ, ODBNLO, ODBPRF, ODBPTH From MFTAB, MFODB Where TABTAB = '"
					+ quoteLiteral(tableName) + "' And TABIDP = ODBIDP";
		} else if (!localQuery.execute("Select TABIDP From "
				+ schemaPrefix_P + "MFTAB Where TABTAB = '" + quoteLiteral(tableName) + "'")) 
		{
			errorMessage = "Error reading ODBC configuration from the database!\r\n"
					+ localQuery.error;
			errorCode = -401;
			localQuery.close();
			return false;
		} else 
		{
			// moveNext is called once to reach the first row before isEof is tested.
			localQuery.moveNext();
			if (localQuery.isEof() == true) 
			{
				// schemaPrefix_P is overwritten here so the MFSYN lookup further down reads the
				// schema where the table was found.
				schemaPrefix_P = findSchemaPrefix(tableName);
				R = "Select ODBTYP, ODBODB, ODBDBN, ODBOUS, ODBOPW, ODBOLP, ODBPRT, ODBCST, ODBNUM, ODBLTM, ODBRTM, ODBUAQ, ODBNLO, ODBPRF, ODBPTH From "
						+ schemaPrefix_P
						+ "MFTAB, "
						+ schemaPrefix_P
						+ "MFODB Where TABTAB = '"
						+ quoteLiteral(tableName)
						+ "' And TABIDP = ODBIDP";
			} else 
			{
				R = "Select ODBTYP, ODBODB, ODBDBN, ODBOUS, ODBOPW, ODBOLP, ODBPRT, ODBCST, ODBNUM, ODBLTM, ODBRTM, ODBUAQ, ODBNLO, ODBPRF, ODBPTH From "
						+ schemaPrefix_P + "MFODB Where ODBIDP=" + localQuery.readString(0);
			}
		}

		// Set before the branches so the no-configuration path also leaves a defined type.
		connectionType = CDadosCarregados.DatabaseType.ODBC;
		// No configuration id: local mode on the main database with default flags and no schema
		// prefix.
		if (R.equals("")) 
		{
			useLocal = true;
			autoQuery = true;
			noLoginOnly = false;
			schemaPrefix = "";
			localQuery.close();
			if (useShared == true)
			{
				this.localQuery = new DbQuery(CDadosCarregados.mainDatabase);
			}
			connected = true;
			return true;
		} else 
		{
			if (localQuery.execute(R)) 
			{
				localQuery.moveNext();
				if (!localQuery.isEof()) 
				{
					tempInt = CUtil.StringToInt(localQuery.readString(0));
					if (tempInt == 2)
						connectionType = CDadosCarregados.DatabaseType.OLEDB;
					else if (tempInt == 3)
						connectionType = CDadosCarregados.DatabaseType.SQLITE;
					else
						connectionType = CDadosCarregados.DatabaseType.ODBC;
					// Each type reads only the columns it uses; SQLite takes just the database
					// name and password, and ODBC skips timeout, port and connect string. Column
					// 8, the sync number, is read in every branch.
					if (connectionType == CDadosCarregados.DatabaseType.OLEDB) 
					{
						oledbDataSource = localQuery.readString(1);
						databaseName = localQuery.readString(2);
						userName = localQuery.readString(3);
						userPassword = CUtil.decryptText(localQuery.readString(4), CDadosCarregados.mssDbKey, true);
						connectTimeout = CUtil.StringToInt(localQuery.readString(5));
						portNumber = CUtil.StringToInt(localQuery.readString(6));
						connectString = CUtil.decryptText(localQuery.readString(7), CDadosCarregados.mssDbKey, true);
						tempInt = CUtil.StringToInt(localQuery.readString(8));
					} else if (connectionType == CDadosCarregados.DatabaseType.SQLITE) 
					{
						databaseName = localQuery.readString(2);
						userPassword = CUtil.decryptText(localQuery.readString(4), CDadosCarregados.mssDbKey, true);
						tempInt = CUtil.StringToInt(localQuery.readString(8));
					} else 
					{
						dataSource = localQuery.readString(1);
						databaseName = localQuery.readString(2);
						userName = localQuery.readString(3);
						userPassword = CUtil.decryptText(localQuery.readString(4), CDadosCarregados.mssDbKey, true);
						tempInt = CUtil.StringToInt(localQuery.readString(8));
					}
					// A positive sync number means the data is on a remote server
					if (tempInt > 0) 
					{
						useLocal = false;
					} else 
					{
						useLocal = true;
					}
					// Each flag is true only when its column text is exactly "1"; any other value,
					// including empty, gives false.
					useLongTransactions = localQuery.readString(9).equals("1");
					useRemoteTransactions = localQuery.readString(10).equals("1");
					autoQuery = localQuery.readString(11).equals("1");
					noLoginOnly = localQuery.readString(12).equals("1");
					schemaPrefix = localQuery.readString(13);
					if (!schemaPrefix.equals(""))
						schemaPrefix = schemaPrefix + ".";
					if (useLocal == false) 
					{
						// A separate query is used so localQuery stays on its row for
						// readString(8) in the Where clause.
						DbQuery syncQuery = new DbQuery(CDadosCarregados.mainDatabase);
						R = "Select SYNSRV, SYNPRT, SYNTMO, SYNTNT, SYNTMW, SYNMPW, SYNENC From "
								+ schemaPrefix_P + "MFSYN Where SYNNUM = "
								+ localQuery.readString(8);
						if (!syncQuery.execute(R)) 
						{
							errorMessage = "Error reading communication parameters from the project!\r\n"
									+ syncQuery.error;
							errorCode = -403;
							syncQuery.close();
							localQuery.close();
							return false;
						}
						// No MFSYN row for that sync number is reported as -404, apart from a
						// failed query, which gives -403.
						if (!syncQuery.moveNext()) 
						{
							errorMessage = "Error reading communication parameters from the project!\r\nSettings not found!";
							errorCode = -404;
							syncQuery.close();
							localQuery.close();
							return false;
						}
						server = syncQuery.readString(0);
						port = syncQuery.readString(1);
						timeout = syncQuery.readString(2);
						retryCount = syncQuery.readString(3);
						retryWait = syncQuery.readString(4);
						password = CUtil.decryptText(syncQuery.readString(5), CDadosCarregados.mssDbKey, true);
						tempInt = CUtil.StringToInt(syncQuery.readString(6));
						encrypted = tempInt == 1;
						syncQuery.close();
						// Without useShared no session is opened here; connected still becomes
						// true, so the first executeSql opens it through reconnect.
						if (useShared == true) 
						{
							StringHolder tempInt2;
							IntHolder ih;

							tempInt2 = new StringHolder("");
		    				ih = new IntHolder(0);
							tempInt = CDadosCarregados.remoteDb.connect(ih, CUtil
									.StringToInt(port), server, CUtil
									.StringToInt(timeout),
									CUtil.StringToInt(retryCount),
									CUtil.StringToInt(retryWait),
									password, encrypted, "", CUtil
											.StringToInt(CDadosCarregados.terminalCode),
											CDadosCarregados.serverHost, connectionType, dataSource, databaseName, userName, userPassword, connectTimeout, oledbDataSource, portNumber, connectString, useLongTransactions, useRemoteTransactions, tempInt2, CDadosCarregados.isOnline);
							remoteHandle = ih.value;
							if (tempInt != 0) 
							{
								errorMessage = "Error connecting to remote database!\r\n"
										+ tempInt2.value;
								errorCode = -201;
								localQuery.close();
								return false;
							}
						}
					} else 
					{
						// Local mode overrides the flags and the prefix just read: SQLite tables
						// are addressed through the attached database name, and other local
						// sources get no prefix.
						autoQuery = true;
						noLoginOnly = false;
						if (connectionType == CDadosCarregados.DatabaseType.SQLITE) 
						{
							sqlitePath = localQuery.readString(14);
							schemaPrefix = databaseName + ".";
							if (useShared == true) 
							{
								// attachDatabase returns an empty string on success and an error
								// text otherwise; an already attached name is not attached again.
								if (!CDadosCarregados.isDatabaseAttached(databaseName)) 
								{
									oConStr = CDadosCarregados.attachDatabase(databaseName, sqlitePath,
											userPassword);
									if (!oConStr.equals("")) 
									{
										errorMessage = "Error connecting to SQLite Database\r\n"
												+ oConStr;
										errorCode = -101;
										localQuery.close();
										return false;
									}
								}
							}
						} else
							schemaPrefix = "";
					}
				} else 
				{
					// No matching configuration row is not an error: the connection falls back to
					// local mode with the credentials cleared.
					useLocal = true;
					dataSource = "";
					userName = "";
					userPassword = "";
					autoQuery = true;
					noLoginOnly = false;
					schemaPrefix = "";
				}
				// Only local mode needs the shared query; remote mode works through remoteHandle.
				if ((useShared == true) && (useLocal == true))
					this.localQuery = new DbQuery(CDadosCarregados.mainDatabase);
				connected = true;
				localQuery.close();
				return true;
			} else 
			{
				errorMessage = "Error reading ODBC configuration from the database!\r\n"
						+ localQuery.error;
				errorCode = -401;
				localQuery.close();
				return false;
			}
		}
	}

	/**
	 * Reads the data source and communication parameters of a stored procedure in one join of
	 * MFSPH, MFODB and MFSYN and always selects remote mode. Unlike loadConfig, a missing row is
	 * an error (-410), no SQLite database is attached, and the prefix from column 13 is kept for
	 * every type.
	 */
	boolean loadProcedureConfig(String schemaPrefix_P, String sId,
			boolean useShared) 
	{

		int tempInt;
		String R;
		DbQuery localQuery;

		disconnect();
		localQuery = new DbQuery(CDadosCarregados.mainDatabase);
		R = "Select ODBTYP, ODBODB, ODBDBN, ODBOUS, ODBOPW, ODBOLP, ODBPRT, ODBCST, ODBNUM, ODBLTM, ODBRTM, ODBUAQ, ODBNLO, ODBPRF, SPHNOM, SYNSRV, SYNPRT, SYNTMO, SYNTNT, SYNTMW, SYNMPW, SYNENC From "
				+ schemaPrefix_P
				+ "MFSPH, "
				+ schemaPrefix_P
				+ "MFODB, "
				+ schemaPrefix_P
				+ "MFSYN Where SPHIDS = "
				+ sId
				+ " And SPHIDP = ODBIDP And ODBNUM = SYNNUM";
		if (!localQuery.execute(R)) 
		{
			errorMessage = "Error reading ODBC configuration from the database!\r\n"
					+ localQuery.error;
			errorCode = -410;
			localQuery.close();
			return false;
		}
		localQuery.moveNext();
		connectionType = CDadosCarregados.DatabaseType.ODBC;
		if (!localQuery.isEof()) 
		{
			tempInt = CUtil.StringToInt(localQuery.readString(0));
			if (tempInt == 2)
				connectionType = CDadosCarregados.DatabaseType.OLEDB;
			else if (tempInt == 3)
				connectionType = CDadosCarregados.DatabaseType.SQLITE;
			else
				connectionType = CDadosCarregados.DatabaseType.ODBC;
			if (connectionType == CDadosCarregados.DatabaseType.OLEDB) 
			{
				oledbDataSource = localQuery.readString(1);
				databaseName = localQuery.readString(2);
				userName = localQuery.readString(3);
				userPassword = CUtil.decryptText(localQuery.readString(4), CDadosCarregados.mssDbKey, true);
				connectTimeout = CUtil.StringToInt(localQuery.readString(5));
				portNumber = CUtil.StringToInt(localQuery.readString(6));
				connectString = CUtil.decryptText(localQuery.readString(7), CDadosCarregados.mssDbKey, true);
			} else if (connectionType == CDadosCarregados.DatabaseType.SQLITE) 
			{
				databaseName = localQuery.readString(2);
				userPassword = CUtil.decryptText(localQuery.readString(4), CDadosCarregados.mssDbKey, true);
			} else 
			{
				dataSource = localQuery.readString(1);
				databaseName = localQuery.readString(2);
				userName = localQuery.readString(3);
				userPassword = CUtil.decryptText(localQuery.readString(4), CDadosCarregados.mssDbKey, true);
			}
			// Remote regardless of the sync number, because the join already required a matching
			// MFSYN row.
			useLocal = false;
			useLongTransactions = localQuery.readString(9).equals("1");
			useRemoteTransactions = localQuery.readString(10).equals("1");
			autoQuery = localQuery.readString(11).equals("1");
			noLoginOnly = localQuery.readString(12).equals("1");
			schemaPrefix = localQuery.readString(13);
			if (!schemaPrefix.equals(""))
				schemaPrefix = schemaPrefix + ".";
			// Columns 14 to 21 hold the procedure name and the communication parameters that
			// loadConfig reads from MFSYN separately.
			storedProcName = localQuery.readString(14);
			server = localQuery.readString(15);
			port = localQuery.readString(16);
			timeout = localQuery.readString(17);
			retryCount = localQuery.readString(18);
			retryWait = localQuery.readString(19);
			password = CUtil.decryptText(localQuery.readString(20), CDadosCarregados.mssDbKey, true);
			tempInt = CUtil.StringToInt(localQuery.readString(21));
			encrypted = tempInt == 1;
			if (useShared == true) 
			{
				StringHolder tempInt2;
				IntHolder ih;

				tempInt2 = new StringHolder("");
				ih = new IntHolder(0);
				tempInt = CDadosCarregados.remoteDb.connect(ih, CUtil
						.StringToInt(port), server, CUtil
						.StringToInt(timeout),
						CUtil.StringToInt(retryCount),
						CUtil.StringToInt(retryWait), password, encrypted, "",
						CUtil.StringToInt(CDadosCarregados.terminalCode),
						CDadosCarregados.serverHost, connectionType, dataSource, databaseName, userName, userPassword, connectTimeout, oledbDataSource, portNumber, connectString, useLongTransactions, useRemoteTransactions,
						tempInt2, CDadosCarregados.isOnline);
				remoteHandle = ih.value;
				if (tempInt != 0) 
				{
					errorMessage = "Error connecting to remote database!\r\n"
							+ tempInt2.value;
					errorCode = -201;
					localQuery.close();
					return false;
				}
			}
		} else 
		{
			errorMessage = "Stored Procedure configuration not found or invalid!";
			errorCode = -410;
			localQuery.close();
			return false;
		}
		connected = true;
		localQuery.close();
		return true;
	}

	/**
	 * Runs a statement and leaves its result in the shared query or remote handle for the cursor
	 * methods. When that query or handle is missing it fails with -101 or -201 if nothing was
	 * loaded, and otherwise calls reconnect first.
	 */
	boolean executeSql(String sSQL) 
	{

		int rc;
		if (useLocal == true) 
		{
			if (localQuery == null) 
			{
				if (connected == false) 
				{
					errorMessage = "Not connected to local database!";
					errorCode = -101;
					return false;
				} else
				{
					if (reconnect() == false)
						return false;
				}
			}
			// reconnect has created localQuery by this point, so it is not null here.
			if (!localQuery.execute(sSQL)) 
			{
				errorMessage = "Error executing an SQL query!\r\n"
						+ localQuery.error;
				errorCode = -103;
				return false;
			}
		} else 
		{
			if (remoteHandle < 0) 
			{
				if (connected == false) 
				{
					errorMessage = "Not connected to remote database!";
					errorCode = -201;
					return false;
				} else
				{
					if (reconnect() == false)
						return false;
				}
			}
			// A negative result means a connection failure (-201), a positive one an SQL failure
			// (-202); zero is success.
			rc = CDadosCarregados.remoteDb.execute(remoteHandle, sSQL); 
			if (rc < 0) 
			{
				StringHolder emp = new StringHolder("");
				CDadosCarregados.remoteDb.getLastError(remoteHandle, emp);
				errorMessage = "Error connecting to remote database!\r\n"
						+ emp.value;
				errorCode = -201;
				// The handle is closed after either failure and set to -1, so the next executeSql
				// reconnects while the cursor methods report an empty result meanwhile.
				CDadosCarregados.remoteDb.close(remoteHandle);
				remoteHandle = -1;
				return false;
			} else if (rc > 0) 
			{
				StringHolder emp = new StringHolder("");
				CDadosCarregados.remoteDb.getLastError(remoteHandle, emp);
				errorMessage = "Error executing an SQL query in a remote database!\r\n"
						+ emp.value;
				errorCode = -202;
				CDadosCarregados.remoteDb.close(remoteHandle);
				remoteHandle = -1;
				return false;
			}
		}
		return true;
	}

	/**
	 * Both resources are reset after closing, so a second call does nothing; connected is left as
	 * it is so later calls can reconnect.
	 */
	void disconnect() 
	{

		if (remoteHandle >= 0) 
		{
			CDadosCarregados.remoteDb.close(remoteHandle);
			remoteHandle = -1;
		}
		if (localQuery != null) 
		{
			localQuery.close();
			localQuery = null;
		}
	}

	@Override
	protected void finalize() 
	{
	  try
	  {
			disconnect();
	  } finally
	  {
	    try{super.finalize();}catch(Throwable e){}
	  }
	}

	/**
	 * Like the other cursor methods below, this routes by useLocal and returns a neutral value
	 * (here 0) when no query or handle is open.
	 */
	int getColumnCount() 
	{
		if (useLocal == true) 
		{
			if (localQuery == null)
				return 0;
			else
				return localQuery.getColumnCount();
		} else 
		{
			if (remoteHandle < 0)
				return 0;
			else
				return CDadosCarregados.remoteDb.getColumnCount(remoteHandle);
		}
	}

	/**
	 * An unopened connection yields "" rather than an error.
	 */
	String getString(int index) 
	{
		if (useLocal == true) 
		{
			if (localQuery == null)
				return "";
			else
				return localQuery.readString(index);
		} else 
		{
			if (remoteHandle < 0)
				return "";
			else 
			{
				// Cleared first so a value from an earlier fetch is not returned if fetchString
				// leaves the holder unchanged.
				errorHolder.value = "";
				CDadosCarregados.remoteDb.fetchString(remoteHandle, index,
						errorHolder);
				return errorHolder.value;
			}
		}
	}

	int getRowCount() 
	{
		if (useLocal == true) 
		{
			if (localQuery == null)
				return 0;
			else
				return localQuery.getRowCount();
		} else 
		{
			if (remoteHandle < 0)
				return 0;
			else
				return CDadosCarregados.remoteDb.getRowCount(remoteHandle);
		}
	}

	/**
	 * Returns the DbQuery itself in local mode or the remote result object in remote mode; callers
	 * must know the mode to use it, and null means nothing is open.
	 */
	Object getRecordSet() 
	{
		if (useLocal == true) 
		{
			if (localQuery == null)
				return null;
			else
				return localQuery;
		} else 
		{
			if (remoteHandle < 0)
				return null;
			else
				return CDadosCarregados.remoteDb.getResult(remoteHandle);
		}
	}

	/**
	 * Reports true when nothing is open, so read loops end at once.
	 */
	boolean isEof() 
	{
		if (useLocal == true) 
		{
			if (localQuery == null)
				return true;
			else
				return localQuery.isEof();
		} else 
		{
			if (remoteHandle < 0)
				return true;
			else
				return CDadosCarregados.remoteDb.isEof(remoteHandle);
		}
	}

	/**
	 * False means no query or handle is open, or the move itself returned false.
	 */
	boolean moveFirst() 
	{
		if (useLocal == true) 
		{
			if (localQuery == null)
				return false;
			else
				return localQuery.moveFirst();
		} else 
		{
			if (remoteHandle < 0)
				return false;
			else
				return CDadosCarregados.remoteDb.moveFirst(remoteHandle);
		}
	}

	boolean moveNext() 
	{
		if (useLocal == true) 
		{
			if (localQuery == null)
				return false;
			else
				return localQuery.moveNext();
		} else 
		{
			if (remoteHandle < 0)
				return false;
			else
				return CDadosCarregados.remoteDb.moveNext(remoteHandle);
		}
	}

	/**
	 * False when nothing is open.
	 */
	boolean isBeginning() 
	{
		if (useLocal == true) 
		{
			if (localQuery == null)
				return false;
			else
				return localQuery.isBeginning();
		} else 
		{
			if (remoteHandle < 0)
				return false;
			else
				return CDadosCarregados.remoteDb.isBeginning(remoteHandle);
		}
	}

	/**
	 * Reopens from the fields kept by the last load without reading the configuration again. Local
	 * mode creates a new shared query and attaches the SQLite database again if needed, and remote
	 * mode opens a new session with the stored communication parameters.
	 */
	boolean reconnect() 
	{

		disconnect();
		if (useLocal == true) 
		{
			localQuery = new DbQuery(CDadosCarregados.mainDatabase);
			if (connectionType == CDadosCarregados.DatabaseType.SQLITE) 
			{
				if (!CDadosCarregados.isDatabaseAttached(databaseName)) 
				{
					String oConStr = CDadosCarregados.attachDatabase(databaseName,
							sqlitePath, userPassword);
					if (!oConStr.equals("")) 
					{
						errorMessage = "Error connecting to SQLite Database\r\n"
								+ oConStr;
						errorCode = -101;
						return false;
					}
				}
			}
		} else 
		{
			StringHolder tempInt2 = new StringHolder("");
			IntHolder ih = new IntHolder(0);
			int tempInt = CDadosCarregados.remoteDb.connect(ih, CUtil
					.StringToInt(port), server, CUtil.StringToInt(timeout),
					CUtil.StringToInt(retryCount), CUtil
							.StringToInt(retryWait), password, encrypted, "",
							CUtil.StringToInt(CDadosCarregados.terminalCode),
							CDadosCarregados.serverHost, connectionType, dataSource, databaseName, userName, userPassword, connectTimeout, oledbDataSource, portNumber, connectString, useLongTransactions, useRemoteTransactions,
							tempInt2, CDadosCarregados.isOnline);
			remoteHandle = ih.value;
			if (tempInt != 0) 
			{
				errorMessage = "Error connecting to remote database!\r\n"
						+ tempInt2.value;
				errorCode = -201;
				return false;
			}
		}
		return true;
	}

	/**
	 * A named local rollback first rolls back to the savepoint and then releases it, because
	 * rolling back to a savepoint leaves it open. The release is skipped when the rollback fails.
	 */
	boolean rollbackTransaction(String transactionName) 
	{
		if (transactionName.equals(""))
			return executeSql("Rollback Transaction");
		else if (useLocal == true) 
		{
			if (!executeSql("Rollback To Savepoint \"" + quoteIdentifier(transactionName) + "\""))
			{
				return false;
			}
			return executeSql("Release Savepoint \"" + quoteIdentifier(transactionName) + "\"");
		} else
			return executeSql("Rollback Transaction " + transactionName);
	}

}
