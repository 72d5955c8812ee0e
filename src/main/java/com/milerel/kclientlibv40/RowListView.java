package com.milerel.kclientlibv40;

import android.view.MotionEvent;
import android.widget.ListView;

/**
 * Row list of a ColumnControl. Scrolling and row selection are disabled while the owner's form is
 * finished.
 */
public class RowListView extends ListView
{
	ColumnControl owner;

	public RowListView(ColumnControl owner, CMyFormDlg form)
	{
		super(form);
		this.owner = owner;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev)
	{
		// Returning true takes the gesture away from the rows, so finished forms ignore input.
		if (owner.form.finished)
			return true;
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		if (owner.form.finished)
			return true;
		return super.onTouchEvent(ev);
	}
}
