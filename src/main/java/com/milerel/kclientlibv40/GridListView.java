/*
 * A ListView bound to a ListControl. Both item clicks and item selection pass the position to
 * owner.selectAndSave, and a click also requests focus. While highlighted is set, a rectangle
 * outline inset by 1 px is drawn before the list content. While the owner's form is editing, the
 * view consumes all touches; otherwise it may stop ancestors from intercepting, depending on the
 * parent grid's view type.
 */
package com.milerel.kclientlibv40;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

public class GridListView extends ListView
{
	ListControl owner = null;
	Paint gridPaint = null;
	/**
	 * Switches the outline drawn in onDraw on or off.
	 */
	boolean highlighted = false;

	public GridListView(ListControl l, Context context)
	{
		super(context);
		owner = l;
		OnItemClickListener icl = new OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									final int position, long id)
			{
				owner.selectAndSave(position, "");
				requestFocus();
			}
		};

		OnItemSelectedListener isl = new OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
									   final int position, long id)
			{
				owner.selectAndSave(position, "");
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{
			}
		};

		setOnItemClickListener(icl);
		setOnItemSelectedListener(isl);
	}


	@Override
	protected void onDraw(Canvas canvas)
	{
		if(highlighted)
		{
			// Created once, on first use, as a stroke Paint with default colour and width.
			if (gridPaint == null)
			{
				gridPaint = new Paint();
				gridPaint.setStyle(Paint.Style.STROKE);
			}
			canvas.drawRect(1f, 1f, getWidth() - 1, getHeight() - 1, gridPaint);
		}
		super.onDraw(canvas);
	}


	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev)
	{
		// Intercepting sends every event to onTouchEvent, which also consumes it while editing, so
		// neither the items nor scrolling respond.
		if(owner.form.editing)
			return true;
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		if(owner.form.editing)
			return true;
		GridTableControl g = owner.container.parentContainer;
		if (g != null)
		{
			// view type 2 handles its own scrolling, so the parent may intercept
			if (g.viewTypes[g.form.axisIndex] != 2)
			{
				// Android resets this request at the start of the next gesture, so it is made on
				// every touch event.
				requestDisallowInterceptTouchEvent(true);
			}
		}
		return super.onTouchEvent(ev);
	}
}
