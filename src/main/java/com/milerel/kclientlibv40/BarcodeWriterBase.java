package com.milerel.kclientlibv40;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * Common drawing state of the linear barcode writers: subclasses draw bars from left to right with
 * drawBarcode() at x/currentX; draw() measures the symbol with a dry run, then draws it on the
 * control's canvas or on a new white bitmap handed back in the BitmapHolder.
 */
public class BarcodeWriterBase
{
	String text = "", content = "";
	int mode, moduleWidth = 1, narrowWidth = 1, wideWidth = 2, barWidth = 1, barHeight = 3;
	int x, y, currentX, currentY;
	int result;
	Paint paint = new Paint();
	Canvas canvas;

	/** Draws the symbol at x/currentX; overridden by each writer. */
	void drawBarcode()
	{
	}

	/** Draws every module of a zxing one-dimensional pattern (true = bar), barWidth pixels each. */
	void drawModules(boolean[] modules)
	{
		for (boolean bar : modules)
		{
			paint.setColor(bar ? Color.BLACK : Color.WHITE);
			canvas.drawRect(new Rect(x, y, x + barWidth, y + barHeight), paint);
			x += barWidth;
		}
	}

	/**
	 * text: data; barW: narrow bar width in pixels (at least 1); ratio: wide/narrow ratio (2 when
	 * below 2); view: control to draw on, or null for a new bitmap put in holder (size 2*x+width by
	 * 2*y+height, at least rectW x rectH); barH: bar height in pixels. getResult() is 0, or -1 when
	 * the text cannot be drawn.
	 */
	public void draw(String text, double barW, double ratio, ControlView view, BitmapHolder holder, int rot, int x0, int y0, int rectW, int rectH, int color, double barH)
	{
		this.text = this.content = text;
		// Fractions are cut off and the minimum is 1: 2.7 gives 2, and 0.5 gives 1.
		narrowWidth = barWidth = Math.max(1, (int)barW);
		moduleWidth = barWidth;
		// Cut to int after scaling: a narrow width of 3 with ratio 2.5 gives a wide width of 7.
		wideWidth = (int)(narrowWidth * (ratio < 2 ? 2 : ratio));
		barHeight = Math.max(1, (int)barH);
		try
		{
			// Dry run on a 1x1 bitmap: only how far x and currentX advance matters, since the
			// drawing itself is clipped away.
			canvas = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
			x = currentX = x0;
			drawBarcode();
			// Writers may advance either x or currentX, so the further one sets the width.
			int width = Math.max(x, currentX) - x0;
			if (view != null)
				canvas = view.drawView.canvas;
			else
			{
				// For example x0 10 and width 95 with rectW 50 give a bitmap 115 pixels wide.
				holder.bitmap = Bitmap.createBitmap(Math.max(rectW, 2 * x0 + width), Math.max(rectH, 2 * y0 + barHeight), Bitmap.Config.ARGB_8888);
				holder.bitmap.eraseColor(Color.WHITE);
				canvas = new Canvas(holder.bitmap);
			}
			// Both positions go back to the origin so the real draw matches the measured one.
			x = currentX = x0;
			y = currentY = y0;
			drawBarcode();
			result = 0;
		}
		catch (Exception e)
		{
			// Any exception gives -1; holder.bitmap may already be set by then.
			result = -1;
		}
	}

	void render(String rot, double x0, double y0, ControlView view, BitmapHolder holder, int backColor, int foreColor, int xScale, int yScale, int zoomLevel, int moduleWidth, double scale)
	{
		draw(content, moduleWidth, 2, view, holder, 0, (int)x0, (int)y0, 0, 0, foreColor, barHeight);
	}

	public int getResult()
	{
		return result;
	}

	/** Nothing to release: the caller invalidates the control and saves the bitmap. */
	public void finish()
	{
	}
}
