package com.milerel.kclientlibv40;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

// Horizontal scroll view whose scrolling is disabled while the owner's form is finished or its width fits
public class LockableScrollView extends HorizontalScrollView
{
	ColumnControl owner;

	public LockableScrollView( ColumnControl own, Context context ) {
		super(context);
		this.owner = own;
	}
		
	@Override
	public boolean onInterceptTouchEvent( MotionEvent ev ) {
		// Returning true here captures every touch, so child views get nothing once the form is
		// finished.
		if (owner.form.finished)
			return true;
		// Leaves touches to the children and never scrolls.
		if (owner.widthFits) {return false;}
		return super.onInterceptTouchEvent(ev);
	}
	
	@Override
	public boolean onTouchEvent( MotionEvent ev ) {
		if (owner.form.finished)
			return true;
		if (owner.widthFits) {return false;}
		// An exception from the base handler is swallowed and reported as not handled.
		try {
			return super.onTouchEvent(ev);
		}catch(Exception e){}
		return false;
	}
}
