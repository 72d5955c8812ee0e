package com.milerel.kclientlibv40;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Client of the relay server through which the terminal reaches remote databases (ODBC or OLEDB
 * on a server). Each connection is a TCP socket to the relay; the relay logs on to the database
 * and runs the statements sent to it. Connections are named by small int handles (1 and up;
 * -1 is never a connection); the rows of the last query on a connection are kept here, so
 * moveFirst, moveNext, isEof and fetchString read them without going back to the relay.
 *
 * <p>The protocol is line-based text in UTF-8; every line ends with '\n'. Inside a line each
 * value escapes '\' as "\\", a line feed as "\n" and a carriage return as "\r". After the TCP
 * connect the client sends its login, one field a line, ended by LOGIN:
 * <pre>
 *   KRELAY 1                   protocol name and version
 *   TERMINAL code              terminal code
 *   CLIENT name                the terminal's host name, or the user's code
 *   ENCRYPTED 0|1              1: PASSWORD and DBPASSWORD are sent encrypted (see below)
 *   PASSWORD text              the relay's password
 *   DBTYPE ODBC|OLEDB|SQLITE|UNDEFINED
 *   SERVER text                data source or database server
 *   DATABASE text
 *   DBUSER text
 *   DBPASSWORD text
 *   OPTION name=text           zero or more: the caller's other settings, as given
 *   LOGIN
 * </pre>
 * The relay answers "OK text" or "ERR code text" (and then closes). Then, any number of times:
 * <pre>
 *   EXEC sql                   answered by "OK columns rows" and then one line a row, the cells
 *                              separated by U+0005 (CDadosCarregados.valueSeparator), or by
 *                              "ERR code text" when the statement fails
 *   QUIT                       answered by "BYE"; the relay then closes
 * </pre>
 * With ENCRYPTED 1 and a non-empty relay password, PASSWORD carries
 * CUtil.encryptText(password, password, true) and DBPASSWORD carries
 * CUtil.encryptText(dbPassword, password, true): digits only, and nothing secret in clear.
 *
 * <p>Result codes: connect returns 0, a negative code when the relay can't be reached or
 * stops answering (-1 refused or unreachable, -2 timed out, -3 broken or unexpected answer),
 * or the relay's positive code when it refuses the login. execute returns 0, a negative code
 * when the connection fails, or the relay's positive code when the statement fails. The text
 * goes to connect's StringHolder, or is read with getLastError.
 */
public class RemoteDbClient
{
	private static final int UNREACHABLE = -1;
	private static final int TIMED_OUT = -2;
	private static final int BROKEN = -3;

	private static final char VALUE_SEPARATOR = (char) 5;
	private static final int DEFAULT_TIMEOUT_SECONDS = 30;
	private static final int MAX_RETRY_WAIT_SECONDS = 60;

	/** One open connection: its socket and the rows of its last query. */
	private static final class Connection
	{
		final String address;
		final int readTimeout;
		Socket socket;
		BufferedReader in;
		Writer out;
		String[][] rows = new String[0][];
		int columns = 0;
		int position = -1;
		String error = "";

		Connection(String address, int readTimeout) {
			this.address = address;
			this.readTimeout = readTimeout;
		}
	}

	/** Slot i holds handle i; slot 0 is never used, so a zeroed handle names no connection. */
	private final List<Connection> connections = new ArrayList<Connection>();
	/** Error of the last call made with a handle that names no open connection. */
	private String handleError = "";

	/**
	 * Opens a connection: the call shape of DatabaseConnection, whose sync settings give one
	 * timeout and a wait between retries. Timeouts and waits are in seconds; 0 or less means 30
	 * for a timeout.
	 */
	public int connect(IntHolder handleOut, int port, String host, int timeout, int retryCount,
			int retryWait, String password, boolean encrypted, String extra, int terminalCode,
			String clientHost, CDadosCarregados.DatabaseType databaseType, String dataSource,
			String databaseName, String userName, String userPassword, int connectTimeout,
			String oledbDataSource, int portNumber, String connectString,
			boolean useLongTransactions, boolean useRemoteTransactions, StringHolder errorOut,
			boolean isOnline) {
		List<String> options = new ArrayList<String>();
		// text turns null into "", so no option ever carries the word null.
		options.add("extra=" + text(extra));
		options.add("connectTimeout=" + connectTimeout);
		options.add("oledbDataSource=" + text(oledbDataSource));
		options.add("portNumber=" + portNumber);
		options.add("connectString=" + text(connectString));
		options.add("longTransactions=" + (useLongTransactions ? 1 : 0));
		options.add("remoteTransactions=" + (useRemoteTransactions ? 1 : 0));
		options.add("online=" + (isOnline ? 1 : 0));
		// The single timeout serves as both the connect and the read timeout.
		return open(handleOut, errorOut, host, port, timeout, timeout, retryCount, retryWait,
				login(terminalCode, clientHost, password, encrypted, databaseType, dataSource,
						databaseName, userName, userPassword, options));
	}

	/**
	 * Opens a connection: the call shape of CMyFormDlg, whose remote tables give a connect and a
	 * read timeout (seconds; 0 or less means 30) and a retry count, retried at once.
	 */
	public int connect(IntHolder handleOut, int port, String host, int connectTimeout,
			int readTimeout, int retries, String password, boolean encrypted, String extra,
			int terminalCode, String userCode, CDadosCarregados.DatabaseType databaseType,
			String serverName, String databaseName, String userName, String userPassword,
			String dbPort, String dbCharset, String dbInstance, String driverName,
			String dbOptions, String dbSchema, StringHolder errorOut, String remoteOptions) {
		List<String> options = new ArrayList<String>();
		options.add("extra=" + text(extra));
		options.add("dbPort=" + text(dbPort));
		options.add("charset=" + text(dbCharset));
		options.add("instance=" + text(dbInstance));
		options.add("driver=" + text(driverName));
		options.add("dbOptions=" + text(dbOptions));
		options.add("schema=" + text(dbSchema));
		options.add("remoteOptions=" + text(remoteOptions));
		// A retry wait of 0 makes the retries follow each other at once.
		return open(handleOut, errorOut, host, port, connectTimeout, readTimeout, retries, 0,
				login(terminalCode, userCode, password, encrypted, databaseType, serverName,
						databaseName, userName, userPassword, options));
	}

	/**
	 * Runs one statement. The rows it returns replace the connection's previous ones, with the
	 * position before the first row.
	 */
	public int execute(int handle, String sql) {
		Connection c = find(handle);
		if (c == null) return UNREACHABLE;
		// The lock is held across the network round trip, so other calls on the same handle wait
		// for the statement to finish.
		synchronized (c) {
			// The rows are cleared before anything can fail, so a failed statement never leaves
			// the previous rows readable.
			c.rows = new String[0][];
			c.columns = 0;
			c.position = -1;
			// A connection that failed earlier keeps its handle but has no socket; every later
			// statement on it returns UNREACHABLE.
			if (c.socket == null) {
				c.error = "The connection to the relay server " + c.address + " is closed!";
				return UNREACHABLE;
			}
			try {
				send(c.out, "EXEC " + escape(text(sql)));
				String status = readLine(c);
				if (status.startsWith("ERR")) {
					int code = errorCode(status);
					c.error = errorText(status);
					// A missing or non-positive relay code still returns 1, so a failed statement
					// never reads as success (0).
					return code > 0 ? code : 1;
				}
				String[] counts = status.split(" ");
				if (!counts[0].equals("OK") || counts.length < 3) {
					throw new IOException("Unexpected answer from the relay server: " + status);
				}
				// Non-numeric counts throw NumberFormatException, which is reported below as
				// BROKEN.
				int columns = Integer.parseInt(counts[1]);
				int count = Integer.parseInt(counts[2]);
				String[][] rows = new String[count][];
				for (int i = 0; i < count; i++) {
					// With limit -1, trailing empty cells are kept: "a" U+0005 U+0005 splits into
					// "a", "", "". Missing cells become "" and extra ones are ignored.
					String[] cells = readLine(c).split(String.valueOf(VALUE_SEPARATOR), -1);
					rows[i] = new String[columns];
					for (int j = 0; j < columns; j++) {
						rows[i][j] = j < cells.length ? unescape(cells[j]) : "";
					}
				}
				c.rows = rows;
				c.columns = columns;
				c.error = "";
				return 0;
			} catch (SocketTimeoutException e) {
				// readTimeout is in milliseconds, so 30000 is reported as 30 s.
				return fail(c, TIMED_OUT, "Timed out after " + c.readTimeout / 1000
						+ " s waiting for the relay server " + c.address + "!");
			} catch (NumberFormatException e) {
				// fail drops the socket but keeps the handle, so getLastError still returns this
				// text.
				return fail(c, BROKEN, "Unexpected answer from the relay server " + c.address + "!");
			} catch (IOException e) {
				return fail(c, BROKEN, "Connection to the relay server " + c.address + " lost: "
						+ e.getMessage());
			}
		}
	}

	/** The error text of the connection's last failure. */
	public void getLastError(int handle, StringHolder errorOut) {
		Connection c = find(handle);
		if (c == null) {
			// handleError is written by find under this lock, so it is read under the same lock.
			synchronized (this) { errorOut.value = handleError; }
			return;
		}
		synchronized (c) { errorOut.value = c.error; }
	}

	/** Rows of the last query. */
	public int getRowCount(int handle) {
		Connection c = find(handle);
		if (c == null) return 0;
		synchronized (c) { return c.rows.length; }
	}

	/** Columns of the last query. */
	public int getColumnCount(int handle) {
		Connection c = find(handle);
		if (c == null) return 0;
		synchronized (c) { return c.columns; }
	}

	/**
	 * The rows of the last query as a remote table's data: one string a row, its cells separated
	 * by CDadosCarregados.valueSeparator (what CUtil.readCellValue reads). It stays valid after
	 * close.
	 */
	public String[] getResult(int handle) {
		Connection c = find(handle);
		if (c == null) return null;
		synchronized (c) {
			String[] result = new String[c.rows.length];
			for (int i = 0; i < c.rows.length; i++) {
				StringBuilder row = new StringBuilder();
				for (int j = 0; j < c.rows[i].length; j++) {
					if (j > 0) row.append(VALUE_SEPARATOR);
					row.append(c.rows[i][j]);
				}
				result[i] = row.toString();
			}
			return result;
		}
	}

	/**
	 * Column col (0 for the first) of the current row; "" and a non-zero result when there is
	 * no current row or no such column.
	 */
	public int fetchString(int handle, int col, StringHolder valueOut) {
		valueOut.value = "";
		Connection c = find(handle);
		if (c == null) return UNREACHABLE;
		synchronized (c) {
			if (c.position < 0 || c.position >= c.rows.length || col < 0 || col >= c.columns) {
				return 1;
			}
			valueOut.value = c.rows[c.position][col];
			return 0;
		}
	}

	/** Moves to the next row (to the first one from before it); false past the last row. */
	public boolean moveNext(int handle) {
		Connection c = find(handle);
		if (c == null) return false;
		synchronized (c) {
			// position stops at rows.length. With 2 rows it goes -1, 0, 1, 2 and then stays at 2.
			if (c.position < c.rows.length) c.position++;
			return c.position < c.rows.length;
		}
	}

	/** Moves to the first row; false when there is none. */
	public boolean moveFirst(int handle) {
		Connection c = find(handle);
		if (c == null) return false;
		synchronized (c) {
			// Set to 0 even when there are no rows; isEof still reports true then.
			c.position = 0;
			return c.rows.length > 0;
		}
	}

	/** True past the last row, when there is no row, and for a handle that names nothing. */
	public boolean isEof(int handle) {
		Connection c = find(handle);
		if (c == null) return true;
		synchronized (c) { return c.position >= c.rows.length || c.rows.length == 0; }
	}

	/** True before the first row. */
	public boolean isBeginning(int handle) {
		Connection c = find(handle);
		if (c == null) return false;
		synchronized (c) { return c.position < 0; }
	}

	/** Says goodbye to the relay and frees the handle; a handle that names nothing is ignored. */
	public void close(int handle) {
		Connection c;
		// The handle is freed under the client lock, so no new call can find it. The socket is
		// closed under the connection lock, after any statement still running.
		synchronized (this) {
			c = find(handle);
			if (c == null) return;
			connections.set(handle, null);
		}
		synchronized (c) {
			if (c.socket != null) {
				try {
					// The BYE answer is not awaited, and a failing QUIT is ignored: the socket is
					// closed either way.
					send(c.out, "QUIT");
				} catch (IOException ignored) {
				}
				disconnect(c);
			}
		}
	}

	// ---- internals ----

	private static List<String> login(int terminalCode, String client, String password,
			boolean encrypted, CDadosCarregados.DatabaseType databaseType, String server,
			String databaseName, String userName, String userPassword, List<String> options) {
		password = text(password);
		userPassword = text(userPassword);
		// The relay's password is the key; with none there is nothing to encrypt with.
		boolean encrypt = encrypted && password.length() > 0;
		List<String> lines = new ArrayList<String>();
		lines.add("KRELAY 1");
		lines.add("TERMINAL " + terminalCode);
		lines.add("CLIENT " + escape(text(client)));
		lines.add("ENCRYPTED " + (encrypt ? 1 : 0));
		lines.add("PASSWORD " + escape(encrypt ? CUtil.encryptText(password, password, true) : password));
		// The enum constant's name is sent as is, for example ODBC.
		lines.add("DBTYPE " + (databaseType == null ? "UNDEFINED" : databaseType.name()));
		lines.add("SERVER " + escape(text(server)));
		lines.add("DATABASE " + escape(text(databaseName)));
		lines.add("DBUSER " + escape(text(userName)));
		// An empty database password is sent empty, not encrypted.
		lines.add("DBPASSWORD " + escape(encrypt && userPassword.length() > 0
				? CUtil.encryptText(userPassword, password, true) : userPassword));
		for (String option : options) {
			lines.add("OPTION " + escape(option));
		}
		lines.add("LOGIN");
		return lines;
	}

	private int open(IntHolder handleOut, StringHolder errorOut, String host, int port,
			int connectTimeout, int readTimeout, int retries, int retryWait, List<String> login) {
		handleOut.value = -1;
		errorOut.value = "";
		host = text(host).trim();
		String address = host + ":" + port;
		// The address is built before the check, so the message shows what was given, for example
		// ":0".
		if (host.length() == 0 || port <= 0 || port > 65535) {
			errorOut.value = "No relay server address (" + address + ")!";
			return UNREACHABLE;
		}
		// seconds turns 0 or less into 30, so a timeout of 0 becomes 30000 ms.
		int connectMillis = seconds(connectTimeout) * 1000;
		Connection c = new Connection(address, seconds(readTimeout) * 1000);
		// A negative retry count still makes one attempt; 2 retries make 3 attempts.
		int attempts = 1 + Math.max(0, retries);
		int result = UNREACHABLE;
		for (int attempt = 1; attempt <= attempts; attempt++) {
			Socket socket = new Socket();
			try {
				socket.connect(new InetSocketAddress(host, port), connectMillis);
				c.socket = socket;
				break;
			} catch (SocketTimeoutException e) {
				result = TIMED_OUT;
				errorOut.value = "Timed out after " + connectMillis / 1000
						+ " s connecting to the relay server " + address + "!";
			} catch (UnknownHostException e) {
				result = UNREACHABLE;
				errorOut.value = "Unknown relay server host " + host + "!";
			} catch (ConnectException e) {
				result = UNREACHABLE;
				errorOut.value = "Connection refused by the relay server " + address + "!";
			} catch (IOException e) {
				result = UNREACHABLE;
				errorOut.value = "Can't reach the relay server " + address + ": " + e.getMessage();
			}
			// Only a failed socket reaches this line, because success breaks out of the loop
			// first.
			closeQuietly(socket);
			// The wait falls only between attempts and is capped at 60 s: a wait of 90 sleeps 60.
			if (attempt < attempts && retryWait > 0) {
				try {
					Thread.sleep(Math.min(retryWait, MAX_RETRY_WAIT_SECONDS) * 1000L);
				} catch (InterruptedException e) {
					// The interrupt flag is restored and retrying stops; result keeps the last
					// failure.
					Thread.currentThread().interrupt();
					break;
				}
			}
		}
		if (c.socket == null) return result;
		try {
			// This read timeout applies to every later readLine: the login answer, EXEC answers
			// and their rows.
			c.socket.setSoTimeout(c.readTimeout);
			c.socket.setTcpNoDelay(true);
			c.in = new BufferedReader(new InputStreamReader(c.socket.getInputStream(),
					StandardCharsets.UTF_8));
			c.out = new OutputStreamWriter(c.socket.getOutputStream(), StandardCharsets.UTF_8);
			StringBuilder request = new StringBuilder();
			// The whole login goes out in one write and one flush.
			for (String line : login) request.append(line).append('\n');
			c.out.write(request.toString());
			c.out.flush();
			String status = readLine(c);
			if (status.startsWith("ERR")) {
				int code = errorCode(status);
				errorOut.value = errorText(status);
				disconnect(c);
				return code > 0 ? code : 1;
			}
			// "OK" alone or "OK text" is accepted; anything else, such as "OKAY", is BROKEN.
			if (!status.equals("OK") && !status.startsWith("OK ")) {
				errorOut.value = "Unexpected answer from the relay server " + address + ": " + status;
				disconnect(c);
				return BROKEN;
			}
		} catch (SocketTimeoutException e) {
			errorOut.value = "Timed out after " + c.readTimeout / 1000
					+ " s waiting for the relay server " + address + " to log in!";
			disconnect(c);
			return TIMED_OUT;
		} catch (IOException e) {
			errorOut.value = "Connection to the relay server " + address + " lost: " + e.getMessage();
			disconnect(c);
			return BROKEN;
		}
		synchronized (this) {
			// Slot 0 is filled before any handle is given out, so no handle is ever 0.
			if (connections.isEmpty()) connections.add(null);
			int handle = connections.indexOf(null);
			if (handle < 1) {
				handle = connections.size();
				connections.add(c);
			} else {
				connections.set(handle, c);
			}
			handleOut.value = handle;
		}
		return 0;
	}

	/**
	 * handleError changes only when the handle names nothing; a found handle leaves it as it was.
	 */
	private synchronized Connection find(int handle) {
		Connection c = handle > 0 && handle < connections.size() ? connections.get(handle) : null;
		if (c == null) handleError = "No open connection to a relay server with handle " + handle + "!";
		return c;
	}

	/** After a connection failure: the socket is dropped, the handle stays for getLastError. */
	private static int fail(Connection c, int code, String error) {
		c.error = error;
		disconnect(c);
		return code;
	}

	private static void disconnect(Connection c) {
		closeQuietly(c.socket);
		c.socket = null;
		c.in = null;
		c.out = null;
	}

	private static void closeQuietly(Socket socket) {
		if (socket == null) return;
		try {
			socket.close();
		} catch (IOException ignored) {
		}
	}

	private static void send(Writer out, String line) throws IOException {
		out.write(line);
		out.write('\n');
		out.flush();
	}

	private static String readLine(Connection c) throws IOException {
		String line = c.in.readLine();
		// null means the relay closed the stream. It becomes an IOException, which callers report
		// as BROKEN.
		if (line == null) throw new IOException("closed by the relay server");
		return line;
	}

	/** "ERR code text" → code; 0 when it is missing. */
	private static int errorCode(String status) {
		// A limit of 3 keeps spaces in the text: "ERR 12 no such table" gives code 12 and text "no
		// such table".
		String[] parts = status.split(" ", 3);
		try {
			return parts.length > 1 ? Integer.parseInt(parts[1]) : 0;
		} catch (NumberFormatException e) {
			// A non-numeric code gives 0, which the callers turn into 1.
			return 0;
		}
	}

	/** "ERR code text" → text. */
	private static String errorText(String status) {
		String[] parts = status.split(" ", 3);
		return parts.length > 2 ? unescape(parts[2]) : "Error reported by the relay server";
	}

	private static int seconds(int value) {
		return value > 0 ? value : DEFAULT_TIMEOUT_SECONDS;
	}

	private static String text(String value) {
		return value == null ? "" : value;
	}

	private static String escape(String value) {
		StringBuilder b = new StringBuilder(value.length() + 8);
		for (int i = 0; i < value.length(); i++) {
			char ch = value.charAt(i);
			if (ch == '\\') b.append("\\\\");
			else if (ch == '\n') b.append("\\n");
			else if (ch == '\r') b.append("\\r");
			else b.append(ch);
		}
		return b.toString();
	}

	private static String unescape(String value) {
		// A value without a backslash is returned as it is, with no copy.
		if (value.indexOf('\\') < 0) return value;
		StringBuilder b = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char ch = value.charAt(i);
			// An unknown escape keeps only its second character ("\x" gives "x"); a lone trailing
			// backslash is kept.
			if (ch == '\\' && i + 1 < value.length()) {
				char next = value.charAt(++i);
				b.append(next == 'n' ? '\n' : next == 'r' ? '\r' : next);
			} else {
				b.append(ch);
			}
		}
		return b.toString();
	}
}
