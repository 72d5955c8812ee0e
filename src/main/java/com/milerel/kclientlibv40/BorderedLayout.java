package com.milerel.kclientlibv40;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.widget.AbsoluteLayout;

/**
 * AbsoluteLayout holding the views of a control set (or of one control). It can draw a border
 * around itself, can be given a fixed measured size, and discards touches while the form is
 * finished.
 */
public class BorderedLayout extends AbsoluteLayout
{
	CMyFormDlg form;
	/** Control set whose views are placed on this layout, or null. */
	PageControlSet owner;
	/** Grid whose row is shown in this layout while it is a grid cell, or null. */
	GridTableControl dragHandler = null;
	/** Draw a border along the edges, under the children. */
	boolean drawBorder = false;
	/** Measured width and height in pixels; negative means measure normally. */
	int measuredWidthOverride = -1;
	int measuredHeightOverride = -1;
	Paint borderPaint;

	public BorderedLayout(CMyFormDlg form, PageControlSet owner, Context ctx)
	{
		super(ctx);
		this.form = form;
		this.owner = owner;
		borderPaint = new Paint();
		// Stroke style draws only the outline, so the inside stays transparent.
		borderPaint.setStyle(Paint.Style.STROKE);
		// A ViewGroup skips onDraw unless told otherwise.
		setWillNotDraw(false);
	}

	void setBorderColor(int color)
	{
		borderPaint.setColor(color);
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// An exact spec makes AbsoluteLayout take exactly the override as its own size.
		if (measuredWidthOverride >= 0)
			widthMeasureSpec = MeasureSpec.makeMeasureSpec(measuredWidthOverride, MeasureSpec.EXACTLY);
		if (measuredHeightOverride >= 0)
			heightMeasureSpec = MeasureSpec.makeMeasureSpec(measuredHeightOverride, MeasureSpec.EXACTLY);
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onDraw(Canvas c)
	{
		if (drawBorder) {
			// The right and bottom edges are inset by 1 so the stroke stays inside the view
			// bounds.
			c.drawRect(0, 0, getWidth()-1, getHeight()-1, borderPaint);
		}
		// The border is drawn before the children, which are drawn later and can cover it.
		super.onDraw(c);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev)
	{
		// Returning true takes the gesture away from child views, so finished forms ignore input.
		if (form != null && form.finished)
			return true;
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		// Touches reaching the layout itself are consumed too, so nothing behind it reacts.
		if (form != null && form.finished)
			return true;
		return super.onTouchEvent(ev);
	}
}
