package com.milerel.kclientlibv40;

import android.os.Handler;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * The file exchange of a synchronisation over TCP/IP. The terminal connects to the server
 * (timeout and tries of the configuration), then, all through a DataOutputStream/DataInputStream
 * (strings as writeUTF, numbers big-endian):
 * <pre>
 * terminal: "MSSSYNC", int 1 (version), int terminal code, UTF mac, UTF terminal model,
 *           UTF configuration block, UTF mode, UTF parameters, int compress flag;
 *           then for each file of the outgoing folder: "FILE", UTF name, int length, the bytes;
 *           then "END"
 * server:   for each file for the terminal: "FILE", UTF name, int length, the bytes;
 *           then "END", int status (0 = done), UTF message
 * </pre>
 * The files received are written into the incoming folder; with deleteSent, the files sent are
 * deleted once the server ended with status 0. synchronize returns 0 when the
 * exchange ended with status 0, else a negative code, the reason going to the listener.
 * <p>Mode "X" is a synchronisation (SyncHelper.transferFiles). Mode "Q" is an online query
 * (ScriptCommands.handleSynQuery, op 407): the parameters are the request, no files go either
 * way (no folders), and the server's message is the answer.
 */
public class SyncEngine
{
	/** Progress and errors of the exchange. */
	public interface Listener
	{
		void onStatus(String message);
	}

	static final String HELLO = "MSSSYNC";
	static final int VERSION = 1;

	final FileImporter importer;
	final String host;
	final int tries;
	final int retryDelay;
	final int port;
	final int timeout;
	final String mode;
	final String inFolder;
	final String outFolder;
	final String terminalModel;
	final int terminalCode;
	final String mac;
	final String configBlock;
	final Listener listener;
	final String params;
	final boolean deleteSent;

	public SyncEngine(FileImporter importer, int connectionType, int connectionSubtype, String host,
			String shareAddress, int tries, int retryDelay, int blockSize, int port, String proxyHost,
			int proxyPort, int timeout, String mode, String inFolder, String outFolder, String terminalModel,
			int terminalCode, String mac, String configBlock, int minLines, boolean deleteSent,
			Listener listener, Handler handler, String params)
	{
		this.importer = importer;
		this.host = host;
		// There is always at least one try. A negative retry delay is treated as 0.
		this.tries = Math.max(1, tries);
		this.retryDelay = Math.max(0, retryDelay);
		this.port = port;
		this.timeout = timeout;
		this.mode = mode;
		this.inFolder = inFolder;
		this.outFolder = outFolder;
		// writeUTF throws on null, so these strings default to "". mode must not be null.
		this.terminalModel = (terminalModel == null) ? "" : terminalModel;
		this.terminalCode = terminalCode;
		this.mac = (mac == null) ? "" : mac;
		this.configBlock = (configBlock == null) ? "" : configBlock;
		this.listener = listener;
		this.params = (params == null) ? "" : params;
		this.deleteSent = deleteSent;
	}

	void report(String message)
	{
		if (listener != null) {
			listener.onStatus(message);
		}
	}

	/** Runs the exchange; 0 when it ended well, -1 connection failed, -2 exchange failed, -8 cancelled. */
	int synchronize(int compress)
	{
		Socket socket = null;
		String error = "";
		// The wait of retryDelay seconds comes only before a retry. A cancel stops further tries.
		for (int i = 0; i < tries && !ScriptCommands.syncCancelled; i++) {
			if (i > 0) {
				CUtil.sleepMillis(retryDelay * 1000);
			}
			report("Connecting to " + host + ":" + port + " ...");
			Socket s = new Socket();
			// ScriptCommands.syncSocket holds the socket while connecting and exchanging, and is
			// cleared afterwards.
			ScriptCommands.syncSocket = s;
			try {
				// The timeout is in seconds; 0 or less means 30 s. Example: 20 gives 20000 ms.
				s.connect(new InetSocketAddress(host, port), (timeout <= 0) ? 30000 : timeout * 1000);
				socket = s;
				break;
			} catch (Exception e) {
				error = "Unable to connect to " + host + ":" + port + "\r\n" + CUtil.exceptionMessage(e);
				ScriptCommands.syncSocket = null;
				try {
					s.close();
				} catch (Exception ignored) {
				}
			}
		}
		if (socket == null) {
			report(ScriptCommands.syncCancelled ? "Synchronization canceled!" : error);
			// A cancel gives -8 even when a connection error was recorded.
			return ScriptCommands.syncCancelled ? -8 : -1;
		}
		return exchange(socket, compress);
	}

	/** The exchange on a connected socket, which it closes; 0 when it ended well, -2 failed, -8 cancelled. */
	int exchange(Socket socket, int compress)
	{
		try {
			// The same timeout limits each read. A server that stays silent longer makes the read
			// throw, ending with -2.
			socket.setSoTimeout((timeout <= 0) ? 30000 : timeout * 1000);
			DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
			DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
			out.writeUTF(HELLO);
			out.writeInt(VERSION);
			out.writeInt(terminalCode);
			out.writeUTF(mac);
			out.writeUTF(terminalModel);
			out.writeUTF(configBlock);
			out.writeUTF(mode);
			out.writeUTF(params);
			out.writeInt(compress);
			report("Sending files ...");
			// The folder is listed once. Only these files are sent and later deleted, so files
			// added during the exchange are kept.
			File[] files = new File(outFolder).listFiles();
			if (files != null) {
				for (File f : files) {
					if (!f.isFile()) {
						continue;
					}
					IntHolder size = new IntHolder(0);
					byte[] bytes = CUtil.readFileBytes(f.getAbsolutePath(), size);
					// A file that cannot be read is still announced, with length 0.
					int length = (bytes == null) ? 0 : size.value;
					out.writeUTF("FILE");
					out.writeUTF(f.getName());
					out.writeInt(length);
					if (length > 0) {
						out.write(bytes, 0, length);
					}
				}
			}
			out.writeUTF("END");
			out.flush();
			report("Receiving files ...");
			new File(inFolder).mkdirs();
			while (true) {
				String tag = in.readUTF();
				if (tag.equals("END")) {
					break;
				}
				if (!tag.equals("FILE")) {
					report("Synchronization protocol error: " + tag);
					return -2;
				}
				// Only the last path part is kept, so a name like a/b.txt is written as b.txt in
				// inFolder.
				String name = new File(in.readUTF()).getName();
				// A negative length throws, and the exchange ends with -2.
				byte[] bytes = new byte[in.readInt()];
				in.readFully(bytes);
				FileOutputStream fo = new FileOutputStream(new File(inFolder, name));
				fo.write(bytes);
				fo.close();
			}
			int status = in.readInt();
			String message = in.readUTF();
			report(message);
			// Sent files are deleted only after the server ends with status 0.
			if (status == 0 && deleteSent && files != null) {
				for (File f : files) {
					if (f.isFile()) {
						f.delete();
					}
				}
			}
			return (status == 0) ? 0 : -2;
		} catch (Exception e) {
			report(ScriptCommands.syncCancelled ? "Synchronization canceled!"
					: "Synchronization failed!\r\n" + CUtil.exceptionMessage(e));
			return ScriptCommands.syncCancelled ? -8 : -2;
		} finally {
			// Runs on every return and exception, so the socket is always closed.
			ScriptCommands.syncSocket = null;
			try {
				socket.close();
			} catch (Exception ignored) {
			}
		}
	}
}
