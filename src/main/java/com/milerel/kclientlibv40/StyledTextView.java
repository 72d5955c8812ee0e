package com.milerel.kclientlibv40;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.widget.TextView;

/**
 * Text view of a TextFieldControl. With the standard style it draws a thin border around itself.
 */
public class StyledTextView extends TextView
{
	Paint borderPaint;
	boolean standardStyle = false;

	public StyledTextView(CMyFormDlg form)
	{
		super(form);
		borderPaint = new Paint();
		// A new Paint is black with stroke width 0, which draws a one-pixel hairline.
		borderPaint.setStyle(Paint.Style.STROKE);
	}

	@Override
	protected void onDraw(Canvas c)
	{
		if (standardStyle) {
			// The canvas is translated by the scroll offset, so the border is moved back by it to
			// stay on the view edges. Right and bottom are inset by 1 to stay inside the bounds.
			int x = getScrollX();
			int y = getScrollY();
			c.drawRect(x, y, x + getWidth() - 1, y + getHeight() - 1, borderPaint);
		}
		// The border is drawn first, so the text is drawn over it.
		super.onDraw(c);
	}
}
