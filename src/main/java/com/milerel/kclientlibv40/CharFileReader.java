package com.milerel.kclientlibv40;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.InputStream;

/**
 * Reads a file one byte at a time, each byte as the char of the same code (0..255), through a
 * buffer of the given size.
 */
public class CharFileReader
{
	final int bufferSize;
	InputStream in;

	public CharFileReader(int bufferSize)
	{
		this.bufferSize = bufferSize;
	}

	/** Opens the file; false when it can't be opened. */
	boolean open(String path)
	{
		// A stream left open by an earlier open is closed first, so reopening does not leak it.
		close();
		try {
			in = new BufferedInputStream(new FileInputStream(path), bufferSize);
			return true;
		} catch (Exception e) {
			in = null;
			return false;
		}
	}

	/** The next char into holder; false at the end of the file or on an error. */
	boolean read(CharHolder holder)
	{
		if (in == null) {
			return false;
		}
		try {
			int b = in.read();
			if (b < 0) {
				return false;
			}
			// read() gives 0..255 here, so the char has the byte's own value and no charset
			// decoding takes place.
			holder.value = (char) b;
			return true;
		} catch (Exception e) {
			// To the caller, a read error looks the same as the end of the file.
			return false;
		}
	}

	void close()
	{
		if (in != null) {
			try {
				in.close();
			} catch (Exception ignored) {
			}
		}
		in = null;
	}
}
