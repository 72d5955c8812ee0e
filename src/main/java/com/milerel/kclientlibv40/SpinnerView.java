package com.milerel.kclientlibv40;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.Spinner;

/**
 * Drop-down list of a ComboField. Touches are discarded while the owning form is finished.
 */
public class SpinnerView extends Spinner
{
	CMyFormDlg form;

	public SpinnerView(CMyFormDlg form, Context ctx)
	{
		super(ctx);
		this.form = form;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		// Returning true marks the touch as handled, so the list cannot open. A null form never
		// blocks touches.
		if (form != null && form.finished) {
			// discard event
			return true;
		}
		return super.onTouchEvent(ev);
	}
}
