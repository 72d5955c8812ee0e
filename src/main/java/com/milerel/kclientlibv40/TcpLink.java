package com.milerel.kclientlibv40;

import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * The TCP scanner link (CDadosCarregados.tcpLink) of the form's TCP scanner steps: host and port
 * are set by connectTcpScanner, then connect opens the socket and disconnectTcp closes it.
 */
class TcpLink
{
	public String host = "";
	public String port = "";
	/** Text of the last error. */
	public String lastError = "";

	private Socket socket = null;

	/** Opens the socket to host:port (keepAlive sets SO_KEEPALIVE); 0, or -910 with lastError. */
	public int connect(boolean keepAlive)
	{
		disconnect();
		try {
			Socket s = new Socket();
			s.connect(new InetSocketAddress(host, CUtil.StringToInt(port)), 10000);
			s.setKeepAlive(keepAlive);
			socket = s;
			return 0;
		} catch (Exception e) {
			lastError = "Error connecting to scanner!\r\n" + CUtil.exceptionMessage(e);
			return -910;
		}
	}

	/** Closes the socket; 0, or -911 with lastError. */
	public int disconnect()
	{
		if (socket == null)
			return 0;
		try {
			socket.close();
			socket = null;
			return 0;
		} catch (Exception e) {
			socket = null;
			lastError = "Error disconnecting from scanner!\r\n" + CUtil.exceptionMessage(e);
			return -911;
		}
	}

	/** Symbology lists: the link carries barcodes only, so -912 or -905 with lastError. */
	public int readList(IntArrayHolder list, IntHolder count)
	{
		return unsupported();
	}

	/** Symbology lists: the link carries barcodes only, so -912 or -905 with lastError. */
	public int writeList(int[] list, int count)
	{
		return unsupported();
	}

	private int unsupported()
	{
		if (socket == null) {
			lastError = "Scanner not connected!";
			return -912;
		}
		lastError = "Symbology lists are not supported by the TCP scanner!";
		return -905;
	}
}
