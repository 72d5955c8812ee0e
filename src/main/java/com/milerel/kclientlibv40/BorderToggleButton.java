package com.milerel.kclientlibv40;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.widget.ToggleButton;

/**
 * Based on the native Android ToggleButton, this customized one
 * paints a border around the button when enabled
 *
 */
public class BorderToggleButton extends ToggleButton
	{
	public BorderToggleButton(Context context)
		{
		super(context);
		borderPaint.setStyle(Paint.Style.STROKE);
		}
	
	
	Paint borderPaint = new Paint();
	boolean showBorder = false;
	
	
	@Override
	protected void onDraw(Canvas canvas)
		{
		if (showBorder)
			{
			// The -1 keeps the right and bottom strokes inside the view. Drawing before super puts
			// the border under the button's own content.
			canvas.drawRect(0, 0, getWidth() - 1, getHeight() - 1, borderPaint);
			}
		super.onDraw(canvas);
		}
	}
