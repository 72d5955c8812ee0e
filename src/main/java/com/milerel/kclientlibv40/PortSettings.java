package com.milerel.kclientlibv40;

/**
 * The Star reader's scan state: as CDadosCarregados.starScanState the object is the listener of
 * the Star reader. A single scan sets scanning, waits on lock and reads scanDone; a code read in
 * automatic mode goes to the form's continuous-scan targets.
 */
public class PortSettings implements com.StarMicronics.jasura.b_2.IBarcodeListener
{
	/** The Star single scan waits on this object; barcodeScanned notifies it. */
	public final Object lock = new Object();
	/** Set by barcodeScanned when a code arrived for the single scan in progress. */
	public volatile boolean scanDone = false;
	/** True while a Star single scan waits for a code. */
	public volatile boolean scanning = false;

	/**
	 * A code was read: a single scan in progress is woken with scanDone set; otherwise (automatic
	 * mode) the code is handed to the current form for the continuous-scan targets.
	 */
	@Override
	public void barcodeScanned()
	{
		// The flag is read before the lock, so a code read in automatic mode never takes the lock.
		// A single-scan waiter has to check scanDone after it wakes.
		if (scanning) {
			synchronized (lock) {
				scanDone = true;
				lock.notifyAll();
			}
			return;
		}
		com.StarMicronics.jasura.b_2 reader = CDadosCarregados.starPrinter;
		CMyFormDlg form = CDadosCarregados.currentForm;
		if (reader == null || form == null)
			return;
		String code;
		try {
			code = reader.e();
		} catch (Exception e) {
			return;
		}
		// A failed or empty read is dropped, so the form never gets an empty code.
		if (code == null || code.equals(""))
			return;
		// The Star reader reports no symbology, so the status target gets an empty value.
		form.showMessageDialog(CDadosCarregados.scanDataTarget, code, CDadosCarregados.scanStatusTarget, "");
	}

	/** The reader failed: a single scan in progress stops waiting without a code. */
	@Override
	public void barcodeScannerError()
	{
		if (scanning) {
			synchronized (lock) {
				// A waiter that wakes with scanDone false knows an error, not a code, ended the
				// wait.
				scanDone = false;
				lock.notifyAll();
			}
		}
	}
}
