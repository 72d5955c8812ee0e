/*
 * Stand-in for the remote database relay server, which can't be had: it runs the statements on a
 * PostgreSQL database on this machine (stubs/relay/start.sh starts one on loopback).
 */
package relay;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Speaks the relay protocol of com.milerel.kclientlibv40.RemoteDbClient (described there) on a
 * loopback port. Whatever database the login names, every session opens its own JDBC connection
 * to the one database URL the server was started with (org.postgresql:postgresql must be on the
 * class path). With a password, logins must give it; without one, any password is taken.
 *
 * <p>Run it in-process with {@link #start(int, String)} and close what it returns, or from the
 * command line: {@code java relay.RelayServer PORT JDBC_URL [PASSWORD]}.
 */
public final class RelayServer implements Closeable
{
	/** Error codes of "ERR code text" answers. */
	static final int STATEMENT_FAILED = 1;
	static final int LOGIN_REFUSED = 2;
	static final int PROTOCOL_ERROR = 3;
	static final int DATABASE_UNAVAILABLE = 4;

	private static final char VALUE_SEPARATOR = (char) 5;
	private static final int MAX_LOGIN_LINES = 200;

	private final ServerSocket serverSocket;
	private final String database;
	private final String password;
	private final Thread acceptThread;
	private final Set<Socket> sessions = new HashSet<Socket>();
	private volatile boolean closed;

	/** Serves the database at JDBC URL db on 127.0.0.1:port (0 for any free port), any password taken. */
	public static RelayServer start(int port, String db) throws IOException {
		return start(port, db, null);
	}

	/** As {@link #start(int, String)}, taking only logins that give password (null: any). */
	public static RelayServer start(int port, String db, String password) throws IOException {
		return new RelayServer(port, db, password);
	}

	private RelayServer(int port, String db, String password) throws IOException {
		this.database = db;
		this.password = password;
		this.serverSocket = new ServerSocket();
		serverSocket.setReuseAddress(true);
		serverSocket.bind(new java.net.InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
		acceptThread = new Thread(new Runnable() {
			public void run() {
				acceptLoop();
			}
		}, "relay-accept-" + serverSocket.getLocalPort());
		acceptThread.setDaemon(true);
		acceptThread.start();
	}

	/** The port it listens on. */
	public int getPort() {
		return serverSocket.getLocalPort();
	}

	/** Stops listening and ends every open session. */
	public void close() {
		closed = true;
		try {
			serverSocket.close();
		} catch (IOException ignored) {
		}
		synchronized (sessions) {
			for (Socket s : sessions) closeQuietly(s);
			sessions.clear();
		}
		try {
			acceptThread.join(5000);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 2) {
			System.err.println("usage: java relay.RelayServer PORT JDBC_URL [PASSWORD]");
			System.exit(2);
		}
		final RelayServer server = start(Integer.parseInt(args[0]), args[1],
				args.length > 2 ? args[2] : null);
		System.out.println("relay stand-in on 127.0.0.1:" + server.getPort() + " serving " + server.database);
		server.acceptThread.join();
	}

	private void acceptLoop() {
		while (!closed) {
			final Socket socket;
			try {
				socket = serverSocket.accept();
			} catch (IOException e) {
				if (closed) return;
				continue;
			}
			synchronized (sessions) {
				if (closed) {
					closeQuietly(socket);
					return;
				}
				sessions.add(socket);
			}
			Thread t = new Thread(new Runnable() {
				public void run() {
					try {
						serve(socket);
					} catch (IOException ignored) {
						// the client went away
					} finally {
						closeQuietly(socket);
						synchronized (sessions) {
							sessions.remove(socket);
						}
					}
				}
			}, "relay-session-" + socket.getPort());
			t.setDaemon(true);
			t.start();
		}
	}

	private void serve(Socket socket) throws IOException {
		BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(),
				StandardCharsets.UTF_8));
		Writer out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);

		// the login: "KEY value" lines up to LOGIN
		Map<String, String> login = new HashMap<String, String>();
		String first = in.readLine();
		if (first == null) return;
		if (!first.equals("KRELAY 1")) {
			error(out, PROTOCOL_ERROR, "Unsupported protocol: " + first);
			return;
		}
		for (int n = 0; ; n++) {
			String line = in.readLine();
			if (line == null) return;
			if (line.equals("LOGIN")) break;
			if (n >= MAX_LOGIN_LINES) {
				error(out, PROTOCOL_ERROR, "Login too long");
				return;
			}
			int space = line.indexOf(' ');
			String key = space < 0 ? line : line.substring(0, space);
			String value = space < 0 ? "" : unescape(line.substring(space + 1));
			if (!key.equals("OPTION")) login.put(key, value);
		}
		if (password != null) {
			String given = text(login.get("PASSWORD"));
			if ("1".equals(login.get("ENCRYPTED"))) {
				given = password.length() == 0 ? "" : decrypt(given, password);
			}
			if (!given.equals(password)) {
				error(out, LOGIN_REFUSED, "Invalid relay server password!");
				return;
			}
		}

		Connection db;
		String product;
		try {
			Class.forName("org.postgresql.Driver");
			db = DriverManager.getConnection(database);
			product = db.getMetaData().getDatabaseProductName();
		} catch (ClassNotFoundException e) {
			error(out, DATABASE_UNAVAILABLE, "The PostgreSQL JDBC driver is not on the relay's class path!");
			return;
		} catch (SQLException e) {
			error(out, DATABASE_UNAVAILABLE, "Can't open the database: " + e.getMessage());
			return;
		}
		try {
			send(out, "OK relay stand-in, " + product);
			for (;;) {
				String line = in.readLine();
				if (line == null) return;
				if (line.equals("QUIT")) {
					send(out, "BYE");
					return;
				}
				if (line.startsWith("EXEC ")) {
					execute(db, unescape(line.substring(5)), out);
				} else {
					error(out, PROTOCOL_ERROR, "Unknown command: " + line);
				}
			}
		} finally {
			try {
				db.close();
			} catch (SQLException ignored) {
			}
		}
	}

	private static void execute(Connection db, String sql, Writer out) throws IOException {
		List<String> rows = new ArrayList<String>();
		int columns = 0;
		try {
			// An ODBC call escape ({call name(...)}), as ODBC drivers take it, runs as a JDBC call.
			boolean call = sql.trim().startsWith("{");
			Statement st = call ? db.prepareCall(sql) : db.createStatement();
			try {
				if (call ? ((CallableStatement) st).execute() : st.execute(sql)) {
					ResultSet rs = st.getResultSet();
					columns = rs.getMetaData().getColumnCount();
					while (rs.next()) {
						StringBuilder row = new StringBuilder();
						for (int i = 1; i <= columns; i++) {
							if (i > 1) row.append(VALUE_SEPARATOR);
							String value = rs.getString(i);
							row.append(escape(value == null ? "" : value));
						}
						rows.add(row.toString());
					}
					rs.close();
				}
			} finally {
				st.close();
			}
		} catch (SQLException e) {
			error(out, STATEMENT_FAILED, e.getMessage());
			return;
		}
		StringBuilder answer = new StringBuilder();
		answer.append("OK ").append(columns).append(' ').append(rows.size()).append('\n');
		for (String row : rows) answer.append(row).append('\n');
		out.write(answer.toString());
		out.flush();
	}

	/** Undoes CUtil.encryptText(text, key, true): five digits a char, each less the key's char. */
	static String decrypt(String digits, String key) {
		StringBuilder b = new StringBuilder(digits.length() / 5);
		for (int i = 0; i + 5 <= digits.length(); i += 5) {
			int c;
			try {
				c = Integer.parseInt(digits.substring(i, i + 5));
			} catch (NumberFormatException e) {
				return "";
			}
			int x = c - key.charAt((i / 5) % key.length());
			if (x < 0) x += 65536;
			b.append((char) x);
		}
		return b.toString();
	}

	private static void error(Writer out, int code, String text) throws IOException {
		send(out, "ERR " + code + " " + escape(text(text)));
	}

	private static void send(Writer out, String line) throws IOException {
		out.write(line);
		out.write('\n');
		out.flush();
	}

	private static void closeQuietly(Socket s) {
		try {
			s.close();
		} catch (IOException ignored) {
		}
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
		if (value.indexOf('\\') < 0) return value;
		StringBuilder b = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char ch = value.charAt(i);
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
