package com.milerel.kclientlibv40;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The alphanumeric keypad that CMyFormDlg.startInputActivity opens (request 5) for a step that asks
 * for a text: it shows m_title and an editor holding m_texto (at most m_maxCar characters, hidden
 * with m_password, several lines with m_multiLine) with the OK and Cancel labels it is given.
 * OK returns RESULT_OK with the extras it was started with and the entered text in m_texto;
 * Cancel returns RESULT_CANCELED with them (actionID among them). CTeclNum and CTeclDateTime
 * change only the editor and the value they return.
 */
public class CTeclAlNum extends Activity
{
	EditText editor;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Intent in = getIntent();
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		TextView title = new TextView(this);
		title.setText(text(in, "m_title", ""));
		root.addView(title);
		root.addView(createInput(in));
		LinearLayout buttons = new LinearLayout(this);
		Button ok = new Button(this);
		// A missing or empty label falls back to "OK", as "Cancel" does below.
		ok.setText(text(in, "m_kbTranslationOk", "OK"));
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) { close(RESULT_OK); }
		});
		Button cancel = new Button(this);
		cancel.setText(text(in, "m_kbTranslationCancel", "Cancel"));
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) { close(RESULT_CANCELED); }
		});
		buttons.addView(ok);
		buttons.addView(cancel);
		root.addView(buttons);
		setContentView(root);
	}

	/** The editor of the value, filled from the starting extras. */
	View createInput(Intent in)
	{
		editor = new EditText(this);
		int type = InputType.TYPE_CLASS_TEXT;
		// The password and multi-line flags are added to the text class.
		if (in.getBooleanExtra("m_password", false)) type |= InputType.TYPE_TEXT_VARIATION_PASSWORD;
		if (in.getBooleanExtra("m_multiLine", false)) type |= InputType.TYPE_TEXT_FLAG_MULTI_LINE;
		editor.setInputType(type);
		// Without m_maxCar, the limit is 10000 characters.
		editor.setFilters(new InputFilter[] { new InputFilter.LengthFilter(in.getIntExtra("m_maxCar", 10000)) });
		editor.setText(text(in, "m_texto", ""));
		return editor;
	}

	/** Puts the entered value into the result. */
	void putValue(Intent result)
	{
		result.putExtra("m_texto", editor.getText().toString());
	}

	/** Returns the result (the starting extras, and the value on OK) and closes the keypad. */
	void close(int resultCode)
	{
		Intent result = new Intent();
		// Every starting extra is returned, so the caller gets actionID and the rest back
		// unchanged.
		result.putExtras(getIntent());
		// m_texto is replaced only on OK, so on Cancel the caller gets back the text it sent.
		if (resultCode == RESULT_OK) putValue(result);
		setResult(resultCode, result);
		finish();
	}

	static String text(Intent in, String name, String absent)
	{
		String s = in.getStringExtra(name);
		// An empty extra is treated like a missing one.
		return (s == null || s.equals("")) ? absent : s;
	}
}
