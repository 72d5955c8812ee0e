package com.milerel.kclientlibv40;

import android.content.Intent;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;

/**
 * The numeric keypad that CMyFormDlg.startInputActivity opens (request 6): the editor holds
 * m_valor and takes digits, a decimal point unless m_inteiro, a sign with m_allowNegative, hidden
 * with m_password; OK returns the number in m_valor (CMyFormDlg.onActivityResult keeps it within
 * m_minVal and m_maxVal, which come back among the starting extras).
 */
public class CTeclNum extends CTeclAlNum
{
	@Override
	View createInput(Intent in)
	{
		editor = new EditText(this);
		int type = InputType.TYPE_CLASS_NUMBER;
		// Without the decimal flag the keyboard offers no point, so m_inteiro limits input to
		// whole numbers.
		if (!in.getBooleanExtra("m_inteiro", false)) type |= InputType.TYPE_NUMBER_FLAG_DECIMAL;
		if (in.getBooleanExtra("m_allowNegative", false)) type |= InputType.TYPE_NUMBER_FLAG_SIGNED;
		if (in.getBooleanExtra("m_password", false)) type |= InputType.TYPE_NUMBER_VARIATION_PASSWORD;
		editor.setInputType(type);
		editor.setText(text(in, "m_valor", ""));
		return editor;
	}

	@Override
	void putValue(Intent result)
	{
		// The text is returned as typed and may be empty or just a sign.
		result.putExtra("m_valor", editor.getText().toString());
	}
}
