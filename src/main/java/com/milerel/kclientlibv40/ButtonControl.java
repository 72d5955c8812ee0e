package com.milerel.kclientlibv40;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.Button;

/**
 * Push button (PGDTIP 5). The caption is the control text (setStyle/setCaption), setName gives the
 * text colour and setValue the background colour. A click runs the control's X1 job, a long click
 * its X18 job, and focus changes X2/X3, each only when listed in the event string (setText2).
 */
public class ButtonControl extends FormControl
{
	public Button view = null;

	boolean clickEnabled = true;
	boolean longClickEnabled = true;
	boolean focusEnabled = true;
	boolean blurEnabled = true;

	public ButtonControl()
	{
		level = 5;
		index = 0;
		views = new ViewBounds[2];
		views[0] = new ViewBounds();
		views[1] = new ViewBounds();
		name = "";
	}

	// Runs one event job of this control, unless the form is closing or the control is not
	// editable.
	void runJob(String event)
	{
		if (!form.finished && active)
		{
			new ScriptCommands(new Handler(), form).runLocalJob(form.formId, type, event);
		}
	}

	@Override
	public boolean createView(AbsoluteLayout layout, int id, Context context, View convertView)
	{
		if (convertView == null)
			view = new Button(context);
		else
			view = (Button) convertView;

		view.setIncludeFontPadding(false);

		setEnabled2(enabled);
		setSize(flags);
		setName(backColor);
		setSource(source);
		setValue(foreColor);
		setVisible(active);
		refresh();
		setStyle(format);

		if (convertView == null)
		{
			view.setId(id);
			selectedIndex = id;
			layout.addView(view, id, new AbsoluteLayout.LayoutParams(
					form.convertUnits(views[form.axisIndex].getWidth(), 1),
					form.convertUnits(views[form.axisIndex].getHeight(), 2),
					form.convertUnits(views[form.axisIndex].getX(), 1),
					form.convertUnits(views[form.axisIndex].getY(), 2)));
		}
		else
		{
			AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams) view.getLayoutParams();
			lp.x = form.convertUnits(views[form.axisIndex].getX(), 1);
			lp.y = form.convertUnits(views[form.axisIndex].getY(), 2);
			lp.width = form.convertUnits(views[form.axisIndex].getWidth(), 1);
			lp.height = form.convertUnits(views[form.axisIndex].getHeight(), 2);
			view.setLayoutParams(lp);
		}

		// The click listener is always set, so the button keeps its pressed feedback. It runs X1
		// only when the event is configured.
		view.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (container.parentContainer != null)
					container.parentContainer.selectRowOf(container, false);
				if (clickEnabled)
					runJob("X1");
			}
		});

		if (longClickEnabled)
		{
			view.setOnLongClickListener(new View.OnLongClickListener()
			{
				@Override
				public boolean onLongClick(View v)
				{
					if (container.parentContainer != null)
						container.parentContainer.selectRowOf(container, false);
					runJob("X18");
					return true;
				}
			});
		}

		if (focusEnabled || blurEnabled)
		{
			view.setOnFocusChangeListener(new View.OnFocusChangeListener()
			{
				@Override
				public void onFocusChange(View v, boolean hasFocus)
				{
					if (hasFocus && focusEnabled)
						runJob("X2");
					else if (!hasFocus && blurEnabled)
						runJob("X3");
				}
			});
		}

		return true;
	}

	@Override
	public View getView()
	{
		return view;
	}

	/**
	 * Relayouts the button for the current orientation.
	 */
	@Override
	public void reset()
	{
		if (view != null)
		{
			refresh();
			int axis = form.axisIndex;
			view.setLayoutParams(new AbsoluteLayout.LayoutParams(
					form.convertUnits(views[axis].getWidth(), 1),
					form.convertUnits(views[axis].getHeight(), 2),
					form.convertUnits(views[axis].getX(), 1),
					form.convertUnits(views[axis].getY(), 2)));
		}
	}

	/**
	 * Releases the view: the listeners are removed and the caption kept in format, so a later
	 * createView shows it again.
	 */
	@Override
	public boolean isValid()
	{
		if (view != null)
		{
			format = getValue();
			view.setOnClickListener(null);
			view.setOnLongClickListener(null);
			view.setOnFocusChangeListener(null);
		}
		view = null;
		return true;
	}

	@Override
	public void setCaption(String text)
	{
		defaultText = text;
		setStyle(text);
	}

	// Width
	@Override
	public void setSelectedIndex(int value)
	{
		if (form.axisIndex == 1 && CDadosCarregados.zoomLevel == 2)
			value = form.scaleWidth(value);
		views[form.axisIndex].setWidth(value);
		if (view != null)
		{
			AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams) view.getLayoutParams();
			lp.width = form.convertUnits(value, 1);
			view.setLayoutParams(lp);
		}
	}

	// Left
	@Override
	public void setColumnCount(int value)
	{
		if (form.axisIndex == 1 && CDadosCarregados.zoomLevel == 2)
			value = form.scaleWidth(value);
		views[form.axisIndex].setX(value);
		if (view != null)
		{
			AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams) view.getLayoutParams();
			lp.x = form.convertUnits(value, 1);
			view.setLayoutParams(lp);
		}
	}

	// Top
	@Override
	public void setRowCount(int value)
	{
		if (form.axisIndex == 1 && CDadosCarregados.zoomLevel == 2)
			value = form.scaleHeight(value);
		views[form.axisIndex].setY(value);
		if (view != null)
		{
			AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams) view.getLayoutParams();
			lp.y = form.convertUnits(value, 2);
			view.setLayoutParams(lp);
		}
	}

	// Height
	@Override
	public void setPosition(int value)
	{
		if (form.axisIndex == 1 && CDadosCarregados.zoomLevel == 2)
			value = form.scaleHeight(value);
		views[form.axisIndex].setHeight(value);
		if (view != null)
		{
			AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams) view.getLayoutParams();
			lp.height = form.convertUnits(value, 2);
			view.setLayoutParams(lp);
		}
	}

	@Override
	public void refresh()
	{
		if (view != null)
			CUtil.applyTextStyle(form, view, label, size[form.axisIndex], fontSize);
	}

	// Shows or hides the button.
	@Override
	public void applyEnabled(boolean value)
	{
		if (view != null)
		{
			view.setVisibility(value ? View.VISIBLE : View.INVISIBLE);
		}
	}

	/**
	 * Every event is turned off, then only the ones listed (X1 click, X2 focus, X3 blur, X18 long
	 * click) are turned back on.
	 */
	@Override
	public void setText2(String text2)
	{
		clickEnabled = false;
		longClickEnabled = false;
		focusEnabled = false;
		blurEnabled = false;
		if (text2.equals(""))
			return;

		CMyToken token = new CMyToken(text2, CDadosCarregados.tokenSeparator);
		while (token.HasTokens())
		{
			String evn = token.GetNextToken();
			if (evn.equalsIgnoreCase("X1"))
				clickEnabled = true;
			else if (evn.equalsIgnoreCase("X2"))
				focusEnabled = true;
			else if (evn.equalsIgnoreCase("X3"))
				blurEnabled = true;
			else if (evn.equalsIgnoreCase("X18"))
				longClickEnabled = true;
		}
	}

	/**
	 * Background colour. A negative value makes the button transparent. With the standard border
	 * the stock button drawable is kept and tinted, otherwise a flat colour is used.
	 */
	@Override
	public void setValue(String value)
	{
		foreColor = value;
		if (view == null)
			return;

		if (CUtil.StringToInt(value) < 0)
		{
			view.setBackgroundColor(0);
		}
		else if (source == ValueSource.STANDARD)
		{
			Drawable d = view.getResources().getDrawable(android.R.drawable.btn_default);
			d.setColorFilter(CUtil.parseColorOrBlack(value), PorterDuff.Mode.MULTIPLY);
			view.setBackgroundDrawable(d);
		}
		else
		{
			view.setBackgroundColor(CUtil.parseColorOrBlack(value));
		}
	}

	/**
	 * Border kind. The padding follows it: CUSTOM insets the caption by the binding's range.
	 */
	@Override
	public void setSource(ValueSource src)
	{
		source = src;
		if (view == null)
			return;

		if (source == ValueSource.CUSTOM)
		{
			IntHolder rangeX = new IntHolder(0);
			IntHolder rangeY = new IntHolder(0);
			calcRange(rangeX, rangeY);
			view.setPadding(rangeX.value + 1, rangeY.value + 1, rangeX.value + 1, rangeY.value + 1);
		}
		else if (source == ValueSource.NONE)
		{
			view.setPadding(2, 2, 2, 2);
		}
		setValue(foreColor);
	}

	// Caption text.
	@Override
	public void setStyle(final String value)
	{
		format = value;
		if (view != null)
		{
			CUtil.runOnUiThread(true, form.uiHandler, new UiAction()
			{
				@Override
				public void run()
				{
					if (view != null)
						view.setText(value);
				}
			});
		}
	}

	// Enables or disables the button for input.
	@Override
	public void setVisible(boolean visible)
	{
		active = visible;
		if (view != null)
			view.setEnabled(visible);
	}

	/**
	 * Caption alignment, 1 to 9 in reading order over a 3x3 grid: 1 to 3 vertically centred, 4 to
	 * 6 top, 7 to 9 bottom. Other values keep the button's centred default.
	 */
	@Override
	public void setSize(int value)
	{
		flags = value;
		if (view == null)
			return;

		if (value == 1) view.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		else if (value == 2) view.setGravity(Gravity.CENTER);
		else if (value == 3) view.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
		else if (value == 4) view.setGravity(Gravity.LEFT | Gravity.TOP);
		else if (value == 5) view.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
		else if (value == 6) view.setGravity(Gravity.RIGHT | Gravity.TOP);
		else if (value == 7) view.setGravity(Gravity.LEFT | Gravity.BOTTOM);
		else if (value == 8) view.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
		else if (value == 9) view.setGravity(Gravity.RIGHT | Gravity.BOTTOM);
	}

	// Text colour.
	@Override
	public void setName(String value)
	{
		backColor = value;
		if (view != null)
			view.setTextColor(CUtil.parseColorOrBlack(value));
	}

	// The caption as shown, read on the UI thread.
	@Override
	public String getValue()
	{
		if (view == null)
			return format;

		final StringHolder result = new StringHolder("");
		CUtil.runOnUiThread(true, form.uiHandler, new UiAction()
		{
			@Override
			public void run()
			{
				result.value = (view != null) ? view.getText().toString() : format;
			}
		});
		return result.value;
	}

	@Override
	public String getText2()
	{
		return getValue();
	}

	@Override
	public int getMaxValue()
	{
		return views[form.axisIndex].getHeight();
	}

	@Override
	public int getCount()
	{
		return 0;
	}

	@Override
	public int getWidth()
	{
		return views[form.axisIndex].getX();
	}

	@Override
	public int getHeight()
	{
		return views[form.axisIndex].getY();
	}

	@Override
	public int getPosition()
	{
		return views[form.axisIndex].getWidth();
	}
}
