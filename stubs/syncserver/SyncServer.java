/*
 * Stand-in for the synchronisation server, which can't be had: it speaks the file exchange of
 * com.milerel.kclientlibv40.SyncEngine (described there) on a loopback port and keeps its data in
 * a local SQLite database.
 */
package syncserver;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * For each terminal that connects it takes the files it sends (kept in the folder "received"
 * beside the database), adds the rows of a sync file among them ('A' lines: STX, 'A', 0x08, table,
 * then 0x08 before each value, ETX) to the tables of the same name in the database, then sends
 * back "project.sinc": for each table of the database a 'K' line (empty the table) and an 'A' line
 * per row (its columns in their declared order, M_SYN left out), values as UTF-8. One exchange
 * per connection. In mode "Q" (an online query) the parameters are an SQL query on the database
 * and the message answers it: its rows separated by CR LF, their columns by tabs. org.xerial:sqlite-jdbc must be on the class path.
 *
 * <p>In-process: {@link #start(int, File)} and close what it returns; from the command line:
 * {@code java syncserver.SyncServer PORT DATABASE_FILE}.
 */
public final class SyncServer implements Closeable
{
	static final char FIELD = (char) 8;
	static final char LINE_START = (char) 2;
	static final char LINE_END = (char) 3;

	private final ServerSocket serverSocket;
	private final File database;
	private final Thread acceptThread;
	private volatile boolean closed;

	/** Serves the SQLite file db on 127.0.0.1:port (0 for any free port). */
	public static SyncServer start(int port, File db) throws IOException {
		return new SyncServer(port, db);
	}

	private SyncServer(int port, File db) throws IOException {
		this.database = db.getAbsoluteFile();
		this.serverSocket = new ServerSocket();
		serverSocket.setReuseAddress(true);
		serverSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
		acceptThread = new Thread(new Runnable() {
			public void run() {
				acceptLoop();
			}
		}, "sync-accept-" + serverSocket.getLocalPort());
		acceptThread.setDaemon(true);
		acceptThread.start();
	}

	public int getPort() {
		return serverSocket.getLocalPort();
	}

	public void close() {
		closed = true;
		try {
			serverSocket.close();
		} catch (IOException ignored) {
		}
		try {
			acceptThread.join(5000);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 2) {
			System.err.println("usage: java syncserver.SyncServer PORT DATABASE_FILE");
			System.exit(2);
		}
		SyncServer server = start(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("sync stand-in on 127.0.0.1:" + server.getPort() + " serving " + server.database);
		server.acceptThread.join();
	}

	private void acceptLoop() {
		while (!closed) {
			Socket socket;
			try {
				socket = serverSocket.accept();
			} catch (IOException e) {
				if (closed) return;
				continue;
			}
			try {
				serve(socket);
			} catch (Exception ignored) {
				// the terminal went away or sent something else
			} finally {
				try {
					socket.close();
				} catch (IOException ignored) {
				}
			}
		}
	}

	private Connection open() throws Exception {
		Class.forName("org.sqlite.JDBC");
		return DriverManager.getConnection("jdbc:sqlite:" + database.getPath());
	}

	private void serve(Socket socket) throws Exception {
		socket.setSoTimeout(30000);
		DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
		DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
		if (!in.readUTF().equals("MSSSYNC") || in.readInt() != 1) {
			return;
		}
		int terminal = in.readInt();
		for (int i = 0; i < 3; i++) {
			in.readUTF(); // mac, model, configuration block
		}
		String mode = in.readUTF();
		String params = in.readUTF();
		in.readInt(); // compress flag
		File received = new File(database.getParentFile(), "received");
		received.mkdirs();
		List<byte[]> syncFiles = new ArrayList<byte[]>();
		while (true) {
			String tag = in.readUTF();
			if (tag.equals("END")) break;
			if (!tag.equals("FILE")) return;
			String name = new File(in.readUTF()).getName();
			byte[] bytes = new byte[in.readInt()];
			in.readFully(bytes);
			FileOutputStream fo = new FileOutputStream(new File(received, terminal + "_" + name));
			fo.write(bytes);
			fo.close();
			if (name.toLowerCase().endsWith(".sinc")) syncFiles.add(bytes);
		}
		int status = 0;
		String message = "Synchronization done";
		byte[] reply;
		Connection c = open();
		try {
			if (mode.equals("Q")) {
				message = answer(c, params);
				reply = null;
			} else {
				for (byte[] f : syncFiles) addRows(c, new String(f, StandardCharsets.ISO_8859_1));
				reply = tablesFile(c);
			}
		} catch (Exception e) {
			status = 1;
			message = "Server error: " + e.getMessage();
			reply = null;
		} finally {
			c.close();
		}
		if (reply != null) {
			out.writeUTF("FILE");
			out.writeUTF("project.sinc");
			out.writeInt(reply.length);
			out.write(reply);
		}
		out.writeUTF("END");
		out.writeInt(status);
		out.writeUTF(message);
		out.flush();
	}

	/** Inserts the rows of the 'A' lines of a sync file (bytes as chars) into their tables. */
	private static void addRows(Connection c, String file) throws Exception {
		for (String line : file.split(String.valueOf(LINE_START))) {
			int end = line.indexOf(LINE_END);
			if (end < 0 || line.length() < 3 || (line.charAt(0) != 'A' && line.charAt(0) != 'a')) continue;
			String[] parts = line.substring(2, end).split(String.valueOf(FIELD), -1);
			String table = utf8(parts[0]);
			StringBuilder marks = new StringBuilder();
			for (int i = 1; i < parts.length; i++) marks.append(i > 1 ? ", ?" : "?");
			PreparedStatement ps = c.prepareStatement(
					"Insert Or Replace Into \"" + table.replace("\"", "\"\"") + "\" Values (" + marks + ")");
			for (int i = 1; i < parts.length; i++) ps.setString(i, utf8(parts[i]));
			ps.executeUpdate();
			ps.close();
		}
	}

	/** The rows of a query: CR LF between rows, tabs between columns. */
	private static String answer(Connection c, String query) throws Exception {
		StringBuilder b = new StringBuilder();
		Statement st = c.createStatement();
		ResultSet rs = st.executeQuery(query);
		int columns = rs.getMetaData().getColumnCount();
		while (rs.next()) {
			if (b.length() > 0) b.append("\r\n");
			for (int i = 1; i <= columns; i++) {
				String v = rs.getString(i);
				b.append(i > 1 ? "\t" : "").append(v == null ? "" : v);
			}
		}
		rs.close();
		st.close();
		return b.toString();
	}

	private static String utf8(String latin1) {
		return new String(latin1.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
	}

	/** The sync file of every table of the database. */
	private static byte[] tablesFile(Connection c) throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		List<String> tables = new ArrayList<String>();
		Statement st = c.createStatement();
		ResultSet rs = st.executeQuery("Select name From sqlite_master Where type = 'table' And name Not Like 'sqlite_%'");
		while (rs.next()) tables.add(rs.getString(1));
		rs.close();
		for (String table : tables) {
			String quoted = "\"" + table.replace("\"", "\"\"") + "\"";
			List<String> columns = new ArrayList<String>();
			rs = st.executeQuery("Pragma table_info(" + quoted + ")");
			while (rs.next()) {
				if (!rs.getString("name").equalsIgnoreCase("M_SYN")) columns.add("\"" + rs.getString("name") + "\"");
			}
			rs.close();
			write(b, LINE_START + "K" + FIELD + table + LINE_END);
			rs = st.executeQuery("Select " + String.join(", ", columns) + " From " + quoted);
			while (rs.next()) {
				StringBuilder line = new StringBuilder().append(LINE_START).append('A').append(FIELD).append(table);
				for (int i = 1; i <= columns.size(); i++) {
					String v = rs.getString(i);
					line.append(FIELD).append(v == null ? "" : v);
				}
				write(b, line.append(LINE_END).toString());
			}
			rs.close();
		}
		st.close();
		return b.toByteArray();
	}

	private static void write(ByteArrayOutputStream b, String s) throws IOException {
		b.write(s.getBytes(StandardCharsets.UTF_8));
	}
}
