package ftp;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * A connection to an FTP server (RFC 959): the control connection logs in once, and each
 * transfer opens a passive data connection. The methods return "" on success, otherwise the error
 * text, which ends with the server's last reply when there is one.
 */
public class FtpConnection
{
	private Socket control = null;
	private BufferedReader in = null;
	private Writer out = null;
	private String host = "";
	private int timeout = 30000;

	/** Code and text of the server's last reply (0 and "" before the first one). */
	public int replyCode = 0;
	public String replyText = "";

	/**
	 * Connects and logs in; an empty user logs in as "anonymous". A port of 0 or less is 21, a
	 * timeout of 0 or less is 30 s.
	 */
	public String connect(String host, int port, String user, String password, int timeoutMs)
	{
		close();
		this.host = host;
		this.timeout = (timeoutMs <= 0) ? 30000 : timeoutMs;
		try {
			control = new Socket();
			control.connect(new InetSocketAddress(host, (port <= 0) ? 21 : port), timeout);
			control.setSoTimeout(timeout);
			in = new BufferedReader(new InputStreamReader(control.getInputStream(), "UTF-8"));
			out = new OutputStreamWriter(control.getOutputStream(), "UTF-8");
			if (readReply() != 220) {
				String error = failure("The server refused the connection!");
				close();
				return error;
			}
			int code = command("USER " + (user.equals("") ? "anonymous" : user));
			if (code == 331 || code == 332) {
				code = command("PASS " + password);
			}
			if (code != 230 && code != 202) {
				String error = failure("Login failed!");
				close();
				return error;
			}
			return "";
		} catch (Exception e) {
			close();
			return "Unable to connect to " + host + "!\r\n" + e.getMessage();
		}
	}

	public boolean isConnected()
	{
		return control != null && control.isConnected() && !control.isClosed();
	}

	/**
	 * Downloads a file (ascii: TYPE A, else binary) into localPath, which is replaced.
	 */
	public String retrieve(String remotePath, String localPath, boolean ascii)
	{
		if (!isConnected()) {
			return "Not connected!";
		}
		Socket data = null;
		OutputStream file = null;
		boolean completed = false;
		try {
			if (command(ascii ? "TYPE A" : "TYPE I") != 200) {
				return failure("Error setting the transfer type!");
			}
			data = openDataConnection();
			if (data == null) {
				return failure("Unable to open the data connection!");
			}
			int code = command("RETR " + remotePath);
			if (code != 125 && code != 150) {
				return failure("Error retrieving file \"" + remotePath + "\"!");
			}
			file = new FileOutputStream(new File(localPath));
			InputStream stream = new BufferedInputStream(data.getInputStream());
			byte[] buffer = new byte[8192];
			int n;
			while ((n = stream.read(buffer)) >= 0) {
				file.write(buffer, 0, n);
			}
			file.close();
			file = null;
			data.close();
			data = null;
			code = readReply();
			if (code != 226 && code != 250) {
				return failure("Error retrieving file \"" + remotePath + "\"!");
			}
			completed = true;
			return "";
		} catch (Exception e) {
			return "Error retrieving file \"" + remotePath + "\"!\r\n" + e.getMessage();
		} finally {
			closeQuietly(file);
			closeQuietly(data);
			if (!completed) {
				new File(localPath).delete();
			}
		}
	}

	/**
	 * Uploads localPath (ascii: TYPE A, else binary) as remotePath, which the server replaces.
	 */
	public String store(String localPath, String remotePath, boolean ascii)
	{
		if (!isConnected()) {
			return "Not connected!";
		}
		Socket data = null;
		InputStream file = null;
		try {
			if (command(ascii ? "TYPE A" : "TYPE I") != 200) {
				return failure("Error setting the transfer type!");
			}
			data = openDataConnection();
			if (data == null) {
				return failure("Unable to open the data connection!");
			}
			int code = command("STOR " + remotePath);
			if (code != 125 && code != 150) {
				return failure("Error sending file \"" + localPath + "\"!");
			}
			file = new java.io.FileInputStream(new File(localPath));
			OutputStream stream = data.getOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			while ((n = file.read(buffer)) >= 0) {
				stream.write(buffer, 0, n);
			}
			stream.flush();
			data.close();
			data = null;
			code = readReply();
			if (code != 226 && code != 250) {
				return failure("Error sending file \"" + localPath + "\"!");
			}
			return "";
		} catch (Exception e) {
			return "Error sending file \"" + localPath + "\"!\r\n" + e.getMessage();
		} finally {
			closeQuietly(file);
			closeQuietly(data);
		}
	}

	/** Deletes a file on the server. */
	public String delete(String remotePath)
	{
		if (!isConnected()) {
			return "Not connected!";
		}
		try {
			if (command("DELE " + remotePath) != 250) {
				return failure("Error deleting file \"" + remotePath + "\"!");
			}
			return "";
		} catch (Exception e) {
			return "Error deleting file \"" + remotePath + "\"!\r\n" + e.getMessage();
		}
	}

	/** Renames (or moves) a file on the server. */
	public String rename(String fromPath, String toPath)
	{
		if (!isConnected()) {
			return "Not connected!";
		}
		try {
			if (command("RNFR " + fromPath) != 350 || command("RNTO " + toPath) != 250) {
				return failure("Error renaming file \"" + fromPath + "\" to \"" + toPath + "\"!");
			}
			return "";
		} catch (Exception e) {
			return "Error renaming file \"" + fromPath + "\"!\r\n" + e.getMessage();
		}
	}

	/** Logs out (QUIT) and closes the connection; "" also when it was not open. */
	public String close()
	{
		String error = "";
		if (isConnected()) {
			try {
				command("QUIT");
			} catch (Exception e) {
				error = "Error disconnecting!\r\n" + e.getMessage();
			}
		}
		closeQuietly(control);
		control = null;
		in = null;
		out = null;
		return error;
	}

	/** Sends a command line and returns the code of the reply. */
	private int command(String line) throws IOException
	{
		out.write(line + "\r\n");
		out.flush();
		return readReply();
	}

	/**
	 * Reads one reply, also a multi-line one ("123-" lines up to the "123 " line), into replyCode
	 * and replyText.
	 */
	private int readReply() throws IOException
	{
		String line = in.readLine();
		if (line == null) {
			throw new IOException("The server closed the connection!");
		}
		StringBuilder text = new StringBuilder(line);
		if (line.length() >= 4 && line.charAt(3) == '-') {
			String end = line.substring(0, 3) + " ";
			do {
				line = in.readLine();
				if (line == null) {
					throw new IOException("The server closed the connection!");
				}
				text.append("\r\n").append(line);
			} while (!line.startsWith(end));
		}
		replyText = text.toString();
		try {
			replyCode = Integer.parseInt(line.substring(0, 3));
		} catch (Exception e) {
			replyCode = 0;
		}
		return replyCode;
	}

	/**
	 * Opens a passive data connection: EPSV, else PASV (whose address is replaced by the control
	 * connection's host when it is not routable).
	 */
	private Socket openDataConnection() throws IOException
	{
		String dataHost = host;
		int dataPort = -1;
		if (command("EPSV") == 229) {
			int open = replyText.indexOf("(|||");
			int close = (open < 0) ? -1 : replyText.indexOf('|', open + 4);
			if (close > 0) {
				dataPort = Integer.parseInt(replyText.substring(open + 4, close));
			}
		}
		if (dataPort < 0) {
			if (command("PASV") != 227) {
				return null;
			}
			int open = replyText.indexOf('(');
			int close = replyText.indexOf(')', open + 1);
			if (open < 0 || close < 0) {
				return null;
			}
			String[] parts = replyText.substring(open + 1, close).split(",");
			if (parts.length != 6) {
				return null;
			}
			String address = parts[0].trim() + "." + parts[1].trim() + "." + parts[2].trim() + "." + parts[3].trim();
			if (!address.equals("0.0.0.0")) {
				dataHost = address;
			}
			dataPort = Integer.parseInt(parts[4].trim()) * 256 + Integer.parseInt(parts[5].trim());
		}
		Socket data = new Socket();
		data.connect(new InetSocketAddress(dataHost, dataPort), timeout);
		data.setSoTimeout(timeout);
		return data;
	}

	private String failure(String message)
	{
		return replyText.equals("") ? message : message + "\r\n" + replyText;
	}

	private static void closeQuietly(java.io.Closeable c)
	{
		if (c != null) {
			try {
				c.close();
			} catch (Exception ignored) {
			}
		}
	}
}
