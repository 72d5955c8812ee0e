package com.milerel.kclientlibv40;

/**
 * A table that a form's controls are bound to: where its data lives (the local database or a
 * remote connection), the query that reads it, and the rows that query read.
 */
public class TableCursor
{
	int id;
	String tableName = "";
	boolean isOpen;
	/**
	 * Every String field starts as "" rather than null, so a cursor that was never configured
	 * reads as empty text.
	 */
	boolean isRemote;
	/**
	 * Null until a record set is assigned.
	 */
	ScanState recordSet;

	// connection
	CDadosCarregados.DatabaseType connectionType;
	String driverName = "";
	String databaseName = "";
	String serverName = "";
	String connectionString = "";
	String userName = "";
	String password = "";
	/**
	 * Ports, timeouts and retries are kept as the text they were given, not as numbers.
	 */
	String port = "";
	String timeout = "";
	String proxyHost = "";
	String proxyPort = "";
	boolean quoteNames;
	boolean noLock;
	String schemaPrefix = "";
	String databaseFile = "";
	String cloudServer = "";
	String cloudPort = "";
	String cloudUser = "";
	String cloudPassword = "";
	String cloudDatabase = "";
	String cloudToken = "";
	String cloudTimeout = "";

	// remote query relay
	String readTimeout = "";
	String retries = "";
	boolean encrypted;
	String dbPort = "";
	String dbCharset = "";
	String dbInstance = "";
	String dbOptions = "";
	String dbSchema = "";

	// query
	String queryVersion = "";
	String selectQuery = "";
	String baseQuery = "";
	String whereExpression = "";
	String whereClause = "";
	String orderExpression = "";
	String orderClause = "";
	String groupClause = "";
	String havingClause = "";
	boolean quoteStrings;
	boolean useVars;
	int clauseMode;
	String cacheData = "";
	String cacheId = "";
	String cacheExtra = "";
	String cacheExtraId = "";
}
