package com.milerel.kclientlibv40;

import android.widget.RadioButton;

/**
 * One radio button of a RadioGroupField; index is its position in the group.
 */
public class FormField extends RadioButton
{
	/**
	 * Starts at 0; every button reads 0 until its position is set.
	 */
	int index = 0;

	public FormField(CMyFormDlg form)
	{
		super(form);
	}
}
