package com.milerel.kclientlibv40;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.webkit.WebView;

/**
 * Web view of an HtmlViewer. It ignores touches while not active (a WebView keeps handling
 * touches when merely disabled) and draws a thin border with the standard style.
 */
public class CustomWebView extends WebView
{
	boolean active = true;
	boolean standardStyle = false;
	Paint borderPaint;

	public CustomWebView(Context ctx)
	{
		super(ctx);
		borderPaint = new Paint();
		// Stroke style, so drawRect in onDraw outlines the view instead of painting over the page.
		borderPaint.setStyle(Paint.Style.STROKE);
	}

	@Override
	protected void onDraw(Canvas c)
	{
		super.onDraw(c);
		if (standardStyle) {
			// Drawn after the page so it stays visible. The canvas is translated by the scroll
			// offset, so the border is moved back by it to stay on the view edges.
			int x = getScrollX();
			int y = getScrollY();
			// Right and bottom use width - 1 and height - 1 so the outline falls on the last pixel
			// inside the view.
			c.drawRect(x, y, x + getWidth() - 1, y + getHeight() - 1, borderPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		if (!active) {
			// discard event
			return true;
		}
		return super.onTouchEvent(ev);
	}
}
