/*
 * Table layout for a form that can draw a highlight outline and swallows all touch input once the
 * owning form is finished, so its rows stop responding.
 */
package com.milerel.kclientlibv40;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.widget.TableLayout;

/**
 * Custom TableLayout, ensures event is intercepted if form is in finished state
 */
public class FormTableLayout extends TableLayout 
{
	CMyFormDlg form = null;
    FormField[] rows = null;
    boolean highlighted = false;
    Paint highlightPaint = null;

    public FormTableLayout(CMyFormDlg form, Context ctx)
    {
    	super(ctx);
    	this.form = form;
    }
    
    @Override
    protected void onDraw (Canvas c)
    {
    	if (highlighted) {
    		// The paint is created on the first highlighted draw only; its color stays the Paint
    		// default unless it is set elsewhere.
    		if (highlightPaint == null) {
    			highlightPaint = new Paint();
    			highlightPaint.setStyle(Paint.Style.STROKE);
    		}
    		c.drawRect(1, 1, getWidth()-1, getHeight()-1, highlightPaint);
    	}
    	super.onDraw(c);
    }
	    
    @Override
    
    public boolean onInterceptTouchEvent(MotionEvent ev){
        // Returning true claims the gesture for this layout, so child views never receive it;
        // onTouchEvent below then consumes it as well.
        if (form.finished) {
        	// discard event
        	return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev){
    	if (form.finished) {
    		// discard event
    		return true;
    	}
    	return super.onTouchEvent(ev);
    }}
