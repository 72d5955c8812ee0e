/*
 * Stand-in for the FTP connection class ftp.FtpConnection, outside code that the runtime only
 * declares: the members the FTP steps call (ops 110, 111, 112, 131, 132), handing on to Apache
 * commons-net's FTPClient.
 */
package ftp;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

/**
 * A connection to an FTP server: logs in once, and each transfer opens a passive data
 * connection. The methods return "" on success, otherwise the error text, which ends with the
 * server's last reply when there is one.
 */
public class FtpConnection
{
	private final FTPClient client = new FTPClient();

	/**
	 * Connects and logs in; an empty user logs in as "anonymous". A port of 0 or less is 21, a
	 * timeout of 0 or less is 30 s.
	 */
	public String connect(String host, int port, String user, String password, int timeoutMs)
	{
		close();
		int timeout = (timeoutMs <= 0) ? 30000 : timeoutMs;
		try {
			client.setConnectTimeout(timeout);
			client.setDefaultTimeout(timeout);
			client.connect(host, (port <= 0) ? 21 : port);
			client.setSoTimeout(timeout);
			if (!FTPReply.isPositiveCompletion(client.getReplyCode())) {
				String error = failure("The server refused the connection!");
				close();
				return error;
			}
			if (!client.login(user.equals("") ? "anonymous" : user, password)) {
				String error = failure("Login failed!");
				close();
				return error;
			}
			client.enterLocalPassiveMode();
			return "";
		} catch (Exception e) {
			close();
			return "Unable to connect to " + host + "!\r\n" + e.getMessage();
		}
	}

	public boolean isConnected()
	{
		return client.isConnected();
	}

	/** Downloads a file (ascii: TYPE A, else binary) into localPath, which is replaced. */
	public String retrieve(String remotePath, String localPath, boolean ascii)
	{
		if (!isConnected()) {
			return "Not connected!";
		}
		boolean done = false;
		try {
			OutputStream file = new FileOutputStream(localPath);
			try {
				done = client.setFileType(ascii ? FTP.ASCII_FILE_TYPE : FTP.BINARY_FILE_TYPE)
						&& client.retrieveFile(remotePath, file);
			} finally {
				file.close();
			}
			return done ? "" : failure("Error retrieving file \"" + remotePath + "\"!");
		} catch (Exception e) {
			return "Error retrieving file \"" + remotePath + "\"!\r\n" + e.getMessage();
		} finally {
			if (!done) {
				new java.io.File(localPath).delete();
			}
		}
	}

	/** Uploads localPath (ascii: TYPE A, else binary) as remotePath, which the server replaces. */
	public String store(String localPath, String remotePath, boolean ascii)
	{
		if (!isConnected()) {
			return "Not connected!";
		}
		try {
			InputStream file = new FileInputStream(localPath);
			try {
				if (client.setFileType(ascii ? FTP.ASCII_FILE_TYPE : FTP.BINARY_FILE_TYPE)
						&& client.storeFile(remotePath, file)) {
					return "";
				}
			} finally {
				file.close();
			}
			return failure("Error sending file \"" + localPath + "\"!");
		} catch (Exception e) {
			return "Error sending file \"" + localPath + "\"!\r\n" + e.getMessage();
		}
	}

	/** Deletes a file on the server. */
	public String delete(String remotePath)
	{
		if (!isConnected()) {
			return "Not connected!";
		}
		try {
			return client.deleteFile(remotePath) ? "" : failure("Error deleting file \"" + remotePath + "\"!");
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
			return client.rename(fromPath, toPath) ? ""
					: failure("Error renaming file \"" + fromPath + "\" to \"" + toPath + "\"!");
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
				client.logout();
			} catch (Exception e) {
				error = "Error disconnecting!\r\n" + e.getMessage();
			}
			try {
				client.disconnect();
			} catch (Exception ignored) {
			}
		}
		return error;
	}

	private String failure(String message)
	{
		String reply = client.getReplyString();
		return (reply == null || reply.equals("")) ? message : message + "\r\n" + reply.trim();
	}
}
