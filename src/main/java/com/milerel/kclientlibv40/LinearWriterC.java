package com.milerel.kclientlibv40;

import com.google.zxing.oned.Code93Writer;

/** Linear writer of drawBarcode; the bar pattern comes from zxing's Code93Writer (CODE_93). */
public class LinearWriterC extends BarcodeWriterBase
{
	void drawBarcode()
	{
		// Code93Writer.encode rejects text it cannot encode in Code 93.
		drawModules(new Code93Writer().encode(text));
	}
}
