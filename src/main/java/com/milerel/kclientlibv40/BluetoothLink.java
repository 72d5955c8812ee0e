package com.milerel.kclientlibv40;

/**
 * One barcode read from the Bluetooth scanner of scanner back-end 1 (CDadosCarregados.barcodeReader,
 * a BarcodeReader2), for the form's Bluetooth scan step (doScanBarcode).
 */
class BluetoothLink
{
	/**
	 * Waits for the next barcode: value gets its text, codeType its symbology code, codeLen its
	 * length. The reader already ends each barcode at CR/LF, so end (the terminator the step names)
	 * is not used further. Returns 0, or -912 (not connected) with error set.
	 */
	static int connect(CMyFormDlg form, StringHolder value, StringHolder codeType, IntHolder codeLen, String end, StringHolder error)
	{
		BarcodeReader2 reader = CDadosCarregados.barcodeReader;
		if (reader == null) {
			error.value = "Scanner not connected!";
			return -912;
		}
		IntHolder type = new IntHolder(0);
		// Timeout 0 waits with no limit, so this returns only on a barcode or a dropped
		// connection.
		int err = reader.readData(0, false, value, type);
		if (err != 0) {
			error.value = reader.message;
			return err;
		}
		codeType.value = CUtil.intToText(type.value);
		// The length counts the text without the symbology identifier that the reader removes.
		codeLen.value = value.value.length();
		return 0;
	}
}
