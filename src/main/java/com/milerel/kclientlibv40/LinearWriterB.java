package com.milerel.kclientlibv40;

import com.google.zxing.oned.Code39Writer;

/** Linear writer of drawBarcode; the bar pattern comes from zxing's Code39Writer (CODE_39). */
public class LinearWriterB extends BarcodeWriterBase
{
	void drawBarcode()
	{
		// Code39Writer.encode rejects text outside the Code 39 character set.
		drawModules(new Code39Writer().encode(text));
	}
}
