package com.milerel.kclientlibv40;

import android.content.Intent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TimePicker;

/**
 * The date and time keypad that CMyFormDlg.startInputActivity opens (request 7): a date picker
 * (m_useDate) set from m_dateVal (YYYYMMDD) and a time picker (m_useTime) set from m_timeVal
 * (HHMISS); OK returns them in the same forms, with m_type and m_mask among the starting extras.
 * A missing value starts the picker at the current date or time.
 */
public class CTeclDateTime extends CTeclAlNum
{
	DatePicker datePicker;
	TimePicker timePicker;
	String seconds = "00";

	@Override
	View createInput(Intent in)
	{
		LinearLayout pickers = new LinearLayout(this);
		pickers.setOrientation(LinearLayout.VERTICAL);
		if (in.getBooleanExtra("m_useDate", false))
		{
			datePicker = new DatePicker(this);
			String d = text(in, "m_dateVal", "");
			// DatePicker months run 0..11, so the month digits are lowered by one. Text shorter
			// than eight characters leaves the picker at today.
			if (d.length() >= 8)
				datePicker.updateDate(CUtil.StringToInt(d.substring(0, 4)),
						CUtil.StringToInt(d.substring(4, 6)) - 1, CUtil.StringToInt(d.substring(6, 8)));
			pickers.addView(datePicker);
		}
		if (in.getBooleanExtra("m_useTime", false))
		{
			timePicker = new TimePicker(this);
			timePicker.setIs24HourView(true);
			String t = text(in, "m_timeVal", "");
			if (t.length() >= 4)
			{
				timePicker.setHour(CUtil.StringToInt(t.substring(0, 2)));
				timePicker.setMinute(CUtil.StringToInt(t.substring(2, 4)));
			}
			// The picker has no seconds, so the incoming seconds are kept and returned unchanged.
			// Without them OK returns "00".
			if (t.length() >= 6) seconds = t.substring(4, 6);
			pickers.addView(timePicker);
		}
		return pickers;
	}

	@Override
	void putValue(Intent result)
	{
		// Only the pickers that were created return a value. The month goes back to 1..12 and each
		// part is zero-padded, giving YYYYMMDD and HHMISS.
		if (datePicker != null)
			result.putExtra("m_dateVal", CUtil.padNumber(datePicker.getYear(), 4)
					+ CUtil.padNumber(datePicker.getMonth() + 1, 2) + CUtil.padNumber(datePicker.getDayOfMonth(), 2));
		if (timePicker != null)
			result.putExtra("m_timeVal", CUtil.padNumber(timePicker.getHour(), 2)
					+ CUtil.padNumber(timePicker.getMinute(), 2) + seconds);
	}
}
