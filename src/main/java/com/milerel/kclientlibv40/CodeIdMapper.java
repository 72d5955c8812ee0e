package com.milerel.kclientlibv40;

/**
 * Maps the runtime's symbology codes (1..128, the codes scripts see; see
 * BarcodeScanner2.getSymbologyProperties) to and from the Honeywell scanners' own ids: the
 * DecodeManager symbology ids (BarcodeScanner) and the one-letter AIM/Honeywell code ids of a
 * decoded barcode (BarcodeScanner, BarcodeScanner2).
 */
class CodeIdMapper
{
	/** The DecodeManager symbology id of a runtime code, or -1 when it has none. */
	static int toNativeId(int code)
	{
		// Several runtime codes share one native id: 1, 5 and 9 all give 10. The mapping therefore
		// cannot be reversed to tell the variants apart.
		switch (code)
		{
			case 1: case 5: case 9: return 10;		// EAN-13 (addenda are EAN-13 settings)
			case 2: case 6: case 10: return 9;		// EAN-8
			case 3: case 7: case 11: return 19;		// UPC-A
			case 4: case 8: case 12: return 20;		// UPC-E0
			case 13: return 4;		// Code 39
			case 15: return 11;		// Interleaved 2 of 5
			case 17: return 36;		// Matrix 2 of 5
			case 19: return 1;		// Codabar
			case 21: return 31;		// MSI
			case 23: return 3;		// Code 128
			case 25: return 6;		// Code 93
			case 26: return 2;		// Code 11
			case 27: return 40;		// Telepen
			case 30: case 31: return 27;	// Codablock
			case 33: return 15;		// PDF417
			case 34: return 47;		// GS1-128
			case 35: return 22;		// ISBT 128
			case 36: return 13;		// MicroPDF417
			case 37: case 38: case 39: return 18;	// GS1 DataBar
			case 40: return 8;		// Data Matrix
			case 41: return 17;		// QR Code
			case 42: return 12;		// MaxiCode
			case 61: return 16;		// Postnet
			case 62: return 29;		// Planet
			case 63: return 23;		// BPO
			case 64: return 24;		// Canada Post
			case 65: return 25;		// Australia Post
			case 66: return 28;		// Japan Post
			case 67: return 30;		// Dutch Post
			case 69: return 39;		// Korea Post
			case 70: return 32;		// TLC 39
			case 71: return 33;		// Trioptic
			case 74: return 0;		// Aztec
			case 101: return 26;	// IATA 2 of 5
			case 103: return 34;	// Code 32
			case 108: return 21;	// UPC-E1
		}
		// A code with no case here, such as 14, 68 or 111, gives -1, which is not a DecodeManager
		// id.
		return -1;
	}

	/** The runtime code of a decoded barcode's one-letter code id, 0 when unknown. */
	static int fromCodeId(char codeId)
	{
		// Matching is case-sensitive: 'd' is EAN-13 and 'D' is EAN-8.
		switch (codeId)
		{
			case 'd': return 1;		// EAN-13
			case 'D': return 2;		// EAN-8
			case 'c': return 3;		// UPC-A
			case 'E': return 4;		// UPC-E
			case 'b': return 13;	// Code 39
			case 'e': return 15;	// Interleaved 2 of 5
			case 'm': return 17;	// Matrix 2 of 5
			case 'a': return 19;	// Codabar
			case 'g': return 21;	// MSI
			case 'j': return 23;	// Code 128
			case 'i': return 25;	// Code 93
			case 'h': return 26;	// Code 11
			case 't': return 27;	// Telepen
			case 'q': return 31;	// Codablock
			case 'r': return 33;	// PDF417
			case 'I': return 34;	// GS1-128
			case 'R': return 36;	// MicroPDF417
			case 'y': return 37;	// GS1 DataBar
			case 'w': return 40;	// Data Matrix
			case 's': return 41;	// QR Code
			case 'x': return 42;	// MaxiCode
			// 68 and 111 can be reported from a decode, but toNativeId has no id for them.
			case 'H': return 68;	// Hong Kong 2 of 5
			case 'T': return 70;	// TLC 39
			case 'z': return 74;	// Aztec
			case 'f': return 101;	// IATA 2 of 5
			case '<': return 103;	// Code 32
			case '.': return 111;	// DotCode
		}
		// 0 lies outside the runtime codes 1..128, so it can mark an unknown code id.
		return 0;
	}

	/** Same as fromCodeId: the code id of a DecodeManager result. */
	static int toInternalId(char codeId)
	{
		return fromCodeId(codeId);
	}

	/** True when id is among the first count entries of ids. */
	static boolean containsId(int[] ids, int count, int id)
	{
		// Entries at count and beyond are ignored. A count above ids.length throws
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < count; i++)
			if (ids[i] == id)
				return true;
		return false;
	}
}
