package com.milerel.kclientlibv40;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.EditText;

/**
 * Edit box of an EditControl. Touches are discarded while the owning form is finished.
 */
public class EditTextWidget extends EditText
{
	CMyFormDlg form;

	public EditTextWidget(CMyFormDlg form, Context ctx)
	{
		super(ctx);
		this.form = form;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		// With a null form nothing is discarded; every touch reaches the edit box.
		if (form != null && form.finished) {
			// discard event
			return true;
		}
		return super.onTouchEvent(ev);
	}
}
