package com.milerel.kclientlibv40;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.RandomAccessFile;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * A printer opened by a script: its connection and settings. Slot i (0..9) of
 * CDadosCarregados.printerSlots; while it is open, the slot's entries of the printer tables
 * (printerTypes, printerNames, printerPorts, printerSockets, printerDatagramSockets,
 * printerBtSockets, printerFiles) describe the same connection, so the form's Bluetooth receiver
 * can close a Bluetooth printer whose device went away.
 * <p>
 * Types: 1 TCP/IP socket (port 9100 by default), 2 UDP datagrams (port 9100 by default),
 * 3 Bluetooth serial (SPP) by device address, 4 file.
 */
public class PrinterSlot
{
	static final int TCP = 1;
	static final int UDP = 2;
	static final int BLUETOOTH = 3;
	static final int FILE = 4;

	int type = 0;
	String name = "";
	int port = 0;
	/**
	 * How text is turned into bytes: 1 UTF-8 (the default), 2 UTF-7, 3 ISO-8859-1, 4 UTF-16LE,
	 * 5 each character as one byte.
	 */
	int encoding = 1;
	private Socket socket = null;
	private DatagramSocket datagram = null;
	private InetAddress datagramAddress = null;
	private BluetoothSocket bluetooth = null;
	private RandomAccessFile file = null;

	boolean isOpen()
	{
		return type != 0;
	}

	/**
	 * Opens the connection of slot index; returns "" or the error text. A file is emptied unless
	 * append.
	 */
	String open(int index, int type, String address, int port, int timeoutMs, boolean append)
	{
		// Closing first releases whatever the slot held and clears its table entries, so reopening
		// a slot never keeps the old connection.
		close(index);
		try {
			switch (type) {
				case TCP: {
					Socket s = new Socket();
					// The same timeout bounds the connect and every later read. Per
					// java.net.Socket, 0 means wait without limit.
					s.connect(new InetSocketAddress(address, (port <= 0) ? 9100 : port), timeoutMs);
					s.setSoTimeout(timeoutMs);
					socket = s;
					CDadosCarregados.printerSockets[index] = s;
					break;
				}
				case UDP: {
					// UDP has no connection, so open only resolves the address. A printer that
					// isn't there is not detected here.
					datagramAddress = InetAddress.getByName(address);
					datagram = new DatagramSocket();
					CDadosCarregados.printerDatagramSockets[index] = datagram;
					break;
				}
				case BLUETOOTH: {
					BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
					// These early returns come after close, so the slot stays closed with type 0.
					if (adapter == null) {
						return "Bluetooth is not available!";
					}
					BluetoothDevice device = adapter.getRemoteDevice(address.toUpperCase());
					StringHolder error = new StringHolder("");
					bluetooth = CUtil.connectBluetoothSocket(adapter, device, CDadosCarregados.SPP_UUID, error);
					if (bluetooth == null) {
						return error.value;
					}
					CDadosCarregados.printerBtSockets[index] = bluetooth;
					break;
				}
				case FILE: {
					file = new RandomAccessFile(CUtil.normalizePath(address), "rw");
					if (append) {
						// Append puts the first write after the existing content; otherwise the
						// file is truncated to empty.
						file.seek(file.length());
					} else {
						file.setLength(0);
					}
					CDadosCarregados.printerFiles[index] = file;
					break;
				}
				default:
					return "Invalid printer type!";
			}
		} catch (Exception e) {
			// A half-done open, such as a file that opened but couldn't be truncated, is closed
			// again, so the slot never stays half open.
			close(index);
			return CUtil.exceptionMessage(e);
		}
		// type is set only once the connection is up, so isOpen stays false on every failure path.
		this.type = type;
		this.name = address;
		// The 9100 default is stored for every type, but only the UDP write uses the port.
		this.port = (port <= 0) ? 9100 : port;
		CDadosCarregados.printerTypes[index] = type;
		CDadosCarregados.printerNames[index] = address;
		CDadosCarregados.printerPorts[index] = this.port;
		return "";
	}

	/** Sends bytes to the printer; returns "" or the error text. */
	String write(byte[] data)
	{
		try {
			switch (type) {
				case TCP:
					socket.getOutputStream().write(data);
					socket.getOutputStream().flush();
					return "";
				case UDP:
					// Each write goes out as one datagram, so the data of one call must fit in a
					// single UDP packet.
					datagram.send(new DatagramPacket(data, data.length, datagramAddress, port));
					return "";
				case BLUETOOTH:
					bluetooth.getOutputStream().write(data);
					bluetooth.getOutputStream().flush();
					return "";
				case FILE:
					file.write(data);
					return "";
				default:
					return "The printer is not open!";
			}
		} catch (Exception e) {
			return CUtil.exceptionMessage(e);
		}
	}

	/** Text as the bytes the printer gets, after the slot's encoding. */
	byte[] encode(String text)
	{
		switch (encoding) {
			case 2:
				return CUtil.toUtf7Bytes(text);
			case 3:
				return CUtil.toIso88591Bytes(text);
			case 4:
				return CUtil.toUtf16LeBytes(text);
			case 5:
				return CUtil.stringToBytes(text);
			default:
				return CUtil.toUtf8Bytes(text);
		}
	}

	/** Closes the connection of slot index and clears its table entries. */
	void close(int index)
	{
		// Each close has its own try, so one failing close doesn't stop the others.
		try {
			if (socket != null) {
				socket.close();
			}
		} catch (Exception ignored) {
		}
		try {
			if (datagram != null) {
				datagram.close();
			}
		} catch (Exception ignored) {
		}
		try {
			if (bluetooth != null) {
				bluetooth.close();
			}
		} catch (Exception ignored) {
		}
		try {
			if (file != null) {
				file.close();
			}
		} catch (Exception ignored) {
		}
		socket = null;
		datagram = null;
		datagramAddress = null;
		bluetooth = null;
		file = null;
		// encoding and port are not reset, so a reopened slot keeps its encoding.
		type = 0;
		name = "";
		CDadosCarregados.printerTypes[index] = 0;
		CDadosCarregados.printerNames[index] = "";
		CDadosCarregados.printerPorts[index] = 0;
		CDadosCarregados.printerSockets[index] = null;
		CDadosCarregados.printerDatagramSockets[index] = null;
		CDadosCarregados.printerBtSockets[index] = null;
		CDadosCarregados.printerFiles[index] = null;
	}
}
