package com.milerel.kclientlibv40;

import com.google.zxing.EncodeHintType;
import com.google.zxing.oned.Code128Writer;
import java.util.Collections;

/** Code 128 writer of drawBarcode's remaining types; with gs1 set it writes GS1-128 (UCC-128), gs separating fields. */
public class GenericWriter extends BarcodeWriterBase
{
	boolean gs1;
	char gs;

	public void draw(String text, double barW, double ratio, ControlView view, BitmapHolder holder, int rot, int x0, int y0, int rectW, int rectH, boolean gs1, char gs)
	{
		this.gs1 = gs1;
		this.gs = gs;
		draw(text, barW, ratio, view, holder, rot, x0, y0, rectW, rectH, -1, 3.0);
	}

	void drawBarcode()
	{
		drawModules(new Code128Writer().encode(gs1 ? text.replace(gs, '\u00f1') : text, gs1 ? Collections.singletonMap(EncodeHintType.GS1_FORMAT, true) : null));
	}
}
