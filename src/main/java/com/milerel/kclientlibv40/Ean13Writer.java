package com.milerel.kclientlibv40;

/** EAN-13 writer of drawBarcode type 9: text is the 12 data digits; the check digit is computed. */
public class Ean13Writer extends Ean13BarcodeView
{
	public void draw(String text, double barW, double ratio, int extra, ControlView view, BitmapHolder holder, int rot, int x0, int y0, int rectW, int rectH, int color, double barH)
	{
		// Set before the shared draw so the extra height applies to this barcode.
		extraHeight = extra;
		draw(text, barW, ratio, view, holder, rot, x0, y0, rectW, rectH, color, barH);
	}
}
