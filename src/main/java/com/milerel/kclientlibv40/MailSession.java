package com.milerel.kclientlibv40;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * A line-based connection to a mail server, SMTP or POP3: plain, SSL from the start, or switched
 * to TLS later (STARTTLS / STLS). Reading past the end of the connection throws IOException.
 */
class MailSession
{
	private Socket socket;
	private BufferedReader in;
	private Writer out;
	private final String host;
	/** The server's last reply line(s). */
	String reply = "";

	private MailSession(String host)
	{
		this.host = host;
	}

	/** Connects; ssl makes the connection SSL from the start. */
	static MailSession open(String host, int port, boolean ssl, int timeoutMs) throws IOException
	{
		MailSession session = new MailSession(host);
		// The socket is created unconnected so the connect below can take a timeout.
		Socket plain = new Socket();
		try {
			plain.connect(new InetSocketAddress(host, port), timeoutMs);
			plain.setSoTimeout(timeoutMs);
			session.socket = ssl ? session.secure(plain, port) : plain;
			session.streams();
		} catch (IOException e) {
			// Closing the plain socket also closes an SSL socket layered on it.
			try {
				plain.close();
			} catch (Exception ignored) {
			}
			throw e;
		}
		return session;
	}

	/** Switches the open connection to TLS (after the server accepted STARTTLS or STLS). */
	void startTls() throws IOException
	{
		socket = secure(socket, socket.getPort());
		// The old reader is replaced, so nothing may be buffered past the STARTTLS or STLS reply.
		streams();
	}

	private Socket secure(Socket plain, int port) throws IOException
	{
		// Layered over the already connected socket. autoClose true closes the plain socket along
		// with it.
		SSLSocket s = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(plain, host, port, true);
		s.setSoTimeout(plain.getSoTimeout());
		s.startHandshake();
		// The handshake checks the certificate chain but not the host name, so the host is checked
		// here with the default HTTPS verifier.
		if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(host, s.getSession()))
			throw new SSLPeerUnverifiedException("Certificate does not match host " + host + "!");
		return s;
	}

	private void streams() throws IOException
	{
		in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "ISO-8859-1"));
		out = new OutputStreamWriter(socket.getOutputStream(), "ISO-8859-1");
	}

	Writer writer()
	{
		return out;
	}

	void send(String line) throws IOException
	{
		out.write(line + "\r\n");
		out.flush();
	}

	String readLine() throws IOException
	{
		String line = in.readLine();
		if (line == null) {
			throw new IOException("The server closed the connection!");
		}
		return line;
	}

	/** Reads an SMTP reply (all its "250-" lines up to the "250 " line) and returns its code. */
	int smtpReply() throws IOException
	{
		String line = readLine();
		StringBuilder text = new StringBuilder(line);
		// "250-x" continues the reply. A line shorter than four chars ends it, and the code comes
		// from the last line.
		while (line.length() >= 4 && line.charAt(3) == '-') {
			line = readLine();
			text.append("\r\n").append(line);
		}
		reply = text.toString();
		try {
			return Integer.parseInt(line.substring(0, 3));
		} catch (Exception e) {
			// A reply without a numeric code gives 0, which matches no SMTP success code.
			return 0;
		}
	}

	/** Sends an SMTP command and returns the code of its reply. */
	int smtp(String line) throws IOException
	{
		send(line);
		return smtpReply();
	}

	/** Reads a POP3 status line; true for "+OK". */
	boolean popReply() throws IOException
	{
		reply = readLine();
		return reply.startsWith("+OK");
	}

	/** Sends a POP3 command; true when the server answered "+OK". */
	boolean pop(String line) throws IOException
	{
		send(line);
		return popReply();
	}

	/** Reads the lines of a POP3 multi-line answer up to "." (not included), un-stuffing dots. */
	String popLines() throws IOException
	{
		StringBuilder text = new StringBuilder();
		while (true) {
			String line = readLine();
			if (line.equals(".")) {
				return text.toString();
			}
			// Dot-unstuffing: "..x" becomes ".x".
			if (line.startsWith("..")) {
				line = line.substring(1);
			}
			text.append(line).append("\r\n");
		}
	}

	void close()
	{
		try {
			socket.close();
		} catch (Exception ignored) {
		}
	}
}
