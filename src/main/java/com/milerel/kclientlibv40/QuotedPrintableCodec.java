package com.milerel.kclientlibv40;

/**
 * Quoted-printable decoding (RFC 2045; with underscores as spaces, the "Q" encoded words of
 * RFC 2047), as MessageParser uses it.
 */
class QuotedPrintableCodec
{
	private static int hexValue(byte b)
	{
		// Character.digit accepts either case, so "=3d" and "=3D" decode alike.
		return Character.digit((char) (b & 0xff), 16);
	}

	/**
	 * Decodes the bytes in place and returns the decoded length. "=XX" becomes that byte, "="
	 * at a line end (a soft break) goes; underscores become spaces when underscoreIsSpace.
	 */
	static int decodeLength(byte[] encoded, boolean underscoreIsSpace)
	{
		// out never passes i, so writing into the same array never overwrites a byte that hasn't
		// been read yet.
		int out = 0;
		for (int i = 0; i < encoded.length; i++) {
			byte b = encoded[i];
			if (b == '=') {
				// Both following bytes must be hex digits. Otherwise the "=" is kept as a plain
				// byte, unless a line break follows: "=4" at the end stays "=4".
				if (i + 2 < encoded.length && hexValue(encoded[i + 1]) >= 0 && hexValue(encoded[i + 2]) >= 0) {
					encoded[out++] = (byte) ((hexValue(encoded[i + 1]) << 4) | hexValue(encoded[i + 2]));
					i += 2;
					continue;
				}
				if (i + 1 < encoded.length && (encoded[i + 1] == '\r' || encoded[i + 1] == '\n')) {
					// "=\r\n" drops three bytes, "=\n" or "=\r" two; for example "a=\r\nb" decodes
					// to "ab".
					i += (encoded[i + 1] == '\r' && i + 2 < encoded.length && encoded[i + 2] == '\n') ? 2 : 1;
					continue;
				}
			}
			encoded[out++] = (underscoreIsSpace && b == '_') ? (byte) ' ' : b;
		}
		return out;
	}

	/** Decodes the bytes (in place) and returns them as text in the charset (Latin-1 when empty). */
	static String decodeToText(byte[] encoded, String charset, boolean underscoreIsSpace)
	{
		int length = decodeLength(encoded, underscoreIsSpace);
		byte[] bytes = new byte[length];
		System.arraycopy(encoded, 0, bytes, 0, length);
		return CUtil.decodeBytes(bytes, charset);
	}
}
