package com.milerel.kclientlibv40;

import com.google.zxing.oned.Code128Writer;

/** Linear writer of drawBarcode; the bar pattern comes from zxing's Code128Writer (CODE_128). */
public class LinearWriterA extends BarcodeWriterBase
{
	void drawBarcode()
	{
		// encode returns one boolean per module, true for a bar.
		drawModules(new Code128Writer().encode(text));
	}
}
