/*
 * Switch that paints a rectangular outline under its thumb and track when showBorder is set.
 */
package com.milerel.kclientlibv40;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.widget.Switch;

/**
 * Switch which can draw a border around itself
 */
public class BorderedSwitch extends Switch   
{
	Paint borderPaint;
	boolean showBorder = false;
	
    public BorderedSwitch(Context ctx)
    {
        super(ctx);
        borderPaint = new Paint();
        borderPaint.setStyle(Paint.Style.STROKE);
        setThumbResource(com.sysdevmobile.MSSTabletV50.R.drawable.switch_thumb);
        setTrackResource(com.sysdevmobile.MSSTabletV50.R.drawable.switch_bg);
        setThumbTextPadding(5);        
    }
    
    @Override
    protected void onDraw(Canvas c)
    {
    	if (showBorder) {
	    	// Drawn before super.onDraw so the switch paints over it; the -1 keeps the right and
	    	// bottom edges inside the view's bounds.
	    	c.drawRect(0, 0, getWidth()-1, getHeight()-1, borderPaint);
    	}
		super.onDraw(c);
    }
}
