/*
 * Draws a barcode for a digit string onto the canvas inherited from BarcodeWriterBase. drawBarcode
 * emits a fixed start pattern, then one ten-element pattern per pair of digits taken from
 * getDigitPattern, then a fixed stop pattern. drawPattern turns each pattern letter into a
 * rectangle barHeight tall: 'n' is narrowWidth wide and 'w' is wideWidth wide. Colours alternate
 * black and white, and each rectangle advances the shared x position. text, x, y, paint and canvas
 * come from the base class and must be set before drawBarcode runs.
 */
package com.milerel.kclientlibv40;

import android.graphics.Color;
import android.graphics.Rect;

public class PatternBarcodeWriter
	extends BarcodeWriterBase
{
	public PatternBarcodeWriter()
	{
		super();

		mode = 2;

	}

	/**
	 * text is read as consecutive two-digit numbers. For example, "0734" gives 7 and 34, which
	 * draw "nnnnwnwwnw" and then "wnwnnwnnnw" between the start and stop patterns.
	 */
	void drawBarcode()
	{
		String sb;
		int pattern;

		sb = "nnnn";
		drawPattern(sb);

		// Requires an even-length text, because each step reads charAt(i+1).
		for(int i=0; i<text.length(); i += 2)
		{
			// Characters are not checked to be digits. A value with no case gets an empty pattern
			// and draws nothing.
			pattern = (10 * (text.charAt(i) - '0') + (text.charAt(i+1) - '0'));
			sb = getDigitPattern(pattern);
			drawPattern(sb);
		}

		sb = "wnn";
		drawPattern(sb);

	}

	/**
	 * Colour follows the index within the pattern: even is black, odd is white. The start pattern
	 * has 4 elements and each digit pattern has 10, so every call begins on an even overall
	 * position and the alternation carries on across calls. For example, "wnn" draws wide black,
	 * narrow white and narrow black, moving x by wideWidth + 2 × narrowWidth.
	 */
	void drawPattern(String sb)
	{
		int w;

		for(int i=0; i<sb.length(); i++)
		{
			if (sb.charAt(i) == 'n') w = narrowWidth; else w = wideWidth;

			int fg;

			if ((i % 2) == 0) fg = Color.BLACK; else fg = Color.WHITE;

			paint.setColor(fg);

			canvas.drawRect(new Rect(x, y, x + w, y + barHeight), paint);
			// x is base-class state and is never reset here, so a later drawBarcode continues from
			// where the last one ended.
			x += w;
		}
	}

	/**
	 * Returns an empty string for c outside 0 to 99.
	 */
	String getDigitPattern(int c)
	{
		String sb = "";

		switch(c)
		{
			case 0: sb = "nnnnwwwwnn"; break;
			case 1: sb = "nwnnwnwnnw"; break;
			case 2: sb = "nnnwwnwnnw"; break;
			case 3: sb = "nwnwwnwnnn"; break;
			case 4: sb = "nnnnwwwnnw"; break;
			case 5: sb = "nwnnwwwnnn"; break;
			case 6: sb = "nnnwwwwnnn"; break;
			case 7: sb = "nnnnwnwwnw"; break;
			case 8: sb = "nwnnwnwwnn"; break;
			case 9: sb = "nnnwwnwwnn"; break;
			case 10: sb = "wnnnnwnwwn"; break;
			case 11: sb = "wwnnnnnnww"; break;
			case 12: sb = "wnnwnnnnww"; break;
			case 13: sb = "wwnwnnnnwn"; break;
			case 14: sb = "wnnnnwnnww"; break;
			case 15: sb = "wwnnnwnnwn"; break;
			case 16: sb = "wnnwnwnnwn"; break;
			case 17: sb = "wnnnnnnwww"; break;
			case 18: sb = "wwnnnnnwwn"; break;
			case 19: sb = "wnnwnnnwwn"; break;
			case 20: sb = "nnwnnwnwwn"; break;
			case 21: sb = "nwwnnnnnww"; break;
			case 22: sb = "nnwwnnnnww"; break;
			case 23: sb = "nwwwnnnnwn"; break;
			case 24: sb = "nnwnnwnnww"; break;
			case 25: sb = "nwwnnwnnwn"; break;
			case 26: sb = "nnwwnwnnwn"; break;
			case 27: sb = "nnwnnnnwww"; break;
			case 28: sb = "nwwnnnnwwn"; break;
			case 29: sb = "nnwwnnnwwn"; break;
			case 30: sb = "wnwnnwnwnn"; break;
			case 31: sb = "wwwnnnnnnw"; break;
			case 32: sb = "wnwwnnnnnw"; break;
			case 33: sb = "wwwwnnnnnn"; break;
			case 34: sb = "wnwnnwnnnw"; break;
			case 35: sb = "wwwnnwnnnn"; break;
			case 36: sb = "wnwwnwnnnn"; break;
			case 37: sb = "wnwnnnnwnw"; break;
			case 38: sb = "wwwnnnnwnn"; break;
			case 39: sb = "wnwwnnnwnn"; break;
			case 40: sb = "nnnnwwnwwn"; break;
			case 41: sb = "nwnnwnnnww"; break;
			case 42: sb = "nnnwwnnnww"; break;
			case 43: sb = "nwnwwnnnwn"; break;
			case 44: sb = "nnnnwwnnww"; break;
			case 45: sb = "nwnnwwnnwn"; break;
			case 46: sb = "nnnwwwnnwn"; break;
			case 47: sb = "nnnnwnnwww"; break;
			case 48: sb = "nwnnwnnwwn"; break;
			case 49: sb = "nnnwwnnwwn"; break;
			case 50: sb = "wnnnwwnwnn"; break;
			case 51: sb = "wwnnwnnnnw"; break;
			case 52: sb = "wnnwwnnnnw"; break;
			case 53: sb = "wwnwwnnnnn"; break;
			case 54: sb = "wnnnwwnnnw"; break;
			case 55: sb = "wwnnwwnnnn"; break;
			case 56: sb = "wnnwwwnnnn"; break;
			case 57: sb = "wnnnwnnwnw"; break;
			case 58: sb = "wwnnwnnwnn"; break;
			case 59: sb = "wnnwwnnwnn"; break;
			case 60: sb = "nnwnwwnwnn"; break;
			case 61: sb = "nwwnwnnnnw"; break;
			case 62: sb = "nnwwwnnnnw"; break;
			case 63: sb = "nwwwwnnnnn"; break;
			case 64: sb = "nnwnwwnnnw"; break;
			case 65: sb = "nwwnwwnnnn"; break;
			case 66: sb = "nnwwwwnnnn"; break;
			case 67: sb = "nnwnwnnwnw"; break;
			case 68: sb = "nwwnwnnwnn"; break;
			case 69: sb = "nnwwwnnwnn"; break;
			case 70: sb = "nnnnnwwwwn"; break;
			case 71: sb = "nwnnnnwnww"; break;
			case 72: sb = "nnnwnnwnww"; break;
			case 73: sb = "nwnwnnwnwn"; break;
			case 74: sb = "nnnnnwwnww"; break;
			case 75: sb = "nwnnnwwnwn"; break;
			case 76: sb = "nnnwnwwnwn"; break;
			case 77: sb = "nnnnnnwwww"; break;
			case 78: sb = "nwnnnnwwwn"; break;
			case 79: sb = "nnnwnnwwwn"; break;
			case 80: sb = "wnnnnwwwnn"; break;
			case 81: sb = "wwnnnnwnnw"; break;
			case 82: sb = "wnnwnnwnnw"; break;
			case 83: sb = "wwnwnnwnnn"; break;
			case 84: sb = "wnnnnwwnnw"; break;
			case 85: sb = "wwnnnwwnnn"; break;
			case 86: sb = "wnnwnwwnnn"; break;
			case 87: sb = "wnnnnnwwnw"; break;
			case 88: sb = "wwnnnnwwnn"; break;
			case 89: sb = "wnnwnnwwnn"; break;
			case 90: sb = "nnwnnwwwnn"; break;
			case 91: sb = "nwwnnnwnnw"; break;
			case 92: sb = "nnwwnnwnnw"; break;
			case 93: sb = "nwwwnnwnnn"; break;
			case 94: sb = "nnwnnwwnnw"; break;
			case 95: sb = "nwwnnwwnnn"; break;
			case 96: sb = "nnwwnwwnnn"; break;
			case 97: sb = "nnwnnnwwnw"; break;
			case 98: sb = "nwwnnnwwnn"; break;
			case 99: sb = "nnwwnnwwnn"; break;
		}

		return sb;
	}



}
