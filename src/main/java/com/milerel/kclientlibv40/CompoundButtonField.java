package com.milerel.kclientlibv40;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.CheckBox;
import android.widget.CompoundButton;

/**
 * Two-state field (PGDTIP 3): a check box (NORMAL), a toggle button (TOGGLE) or a switch
 * (SWITCH). Its value is textOn while checked and textOff while not; when both are empty the
 * values are "1" and "0". setCaption checks the field when given the on value and unchecks it
 * otherwise. Each change, from the user or from code, is written to the bound variables; only a
 * change by the user runs the X6 job.
 */
public class CompoundButtonField extends SingleViewControl
{
	public enum ControlStyle
	{
		NORMAL, TOGGLE, SWITCH
	}

	public ControlStyle style = ControlStyle.NORMAL;
	public String textOn = "";
	public String textOff = "";

	public CompoundButton button = null;

	boolean isOn = false;			// Current check state, kept while there is no view.
	boolean updating = false;		// Set while the state is changed from code: no X6 job then.

	public CompoundButtonField()
	{
		super(3);
	}

	// Value stored while checked.
	String onValue()
	{
		// "1" and "0" are used only when both texts are empty. If only textOn is set, the
		// unchecked value is "".
		if (textOn.equals("") && textOff.equals(""))
			return "1";
		return textOn;
	}

	// Value stored while unchecked.
	String offValue()
	{
		if (textOn.equals("") && textOff.equals(""))
			return "0";
		return textOff;
	}

	// Unlike the other controls, the field runs its jobs also while disabled.
	@Override
	void runJob(String event)
	{
		// No enabled check is made, so X6 and X1 still run on a disabled field. A finished form
		// runs nothing.
		if (!form.finished)
		{
			new ScriptCommands(new Handler(), form).runLocalJob(form.formId, type, event);
		}
	}

	// Writes the current value to the bound variables.
	void notifyChange()
	{
		// Both bindings may be set, and then both variables are written. A column below 1000 goes
		// to the shared variables (no form); a row below 100 goes to this form's variables.
		if (columnIndex >= 0 && columnIndex < 1000)
			CDadosCarregados.setVariable(null, null, columnIndex, getText2(), true, kind != 2, form.currentText);
		if (rowIndex >= 0 && rowIndex < 100)
			CDadosCarregados.setVariable(form, null, rowIndex, getText2(), true, kind != 2, form.currentText);
	}

	/**
	 * Sets the check state from code. The view is changed on the UI thread with updating set, so
	 * the change listener stores the state and notifies the variables without running X6.
	 */
	public void setChecked(final boolean checked)
	{
		// isOn changes at once, so getText2 gives the new value before the UI action has run.
		isOn = checked;
		if (button == null)
		{
			// Without a view no change listener will fire, so the variables are written here.
			notifyChange();
			return;
		}
		CUtil.runOnUiThread(true, form.uiHandler, new UiAction()
		{
			@Override
			public void run()
			{
				if (button == null)
					return;
				// setChecked fires the change listener at once when the state differs, and the
				// listener writes the variables. updating keeps it from running X6.
				updating = true;
				// An unchanged state fires no listener, so the variables are written explicitly.
				if (button.isChecked() != checked)
					button.setChecked(checked);
				else
					notifyChange();
				updating = false;
			}
		});
	}

	/**
	 * 0 unchecks the field, any other value checks it. Used to clear the field (with 0) when the
	 * form's values are reset.
	 */
	public void setSelectedIndex2(int state)
	{
		setChecked(state != 0);
	}

	public boolean isChecked()
	{
		return isOn;
	}

	@Override
	public boolean createView(AbsoluteLayout layout, int id, Context context, View convertView)
	{
		if (convertView == null)
		{
			if (style == ControlStyle.TOGGLE)
				button = new BorderToggleButton(context);
			else if (style == ControlStyle.SWITCH)
				button = new BorderedSwitch(context);
			else
				button = new CheckBox(context);
		}
		else
		{
			button = (CompoundButton) convertView;
		}
		// A reused view still carries the previous owner's listener. It is cleared so the setup
		// below cannot write that owner's variables or run its job.
		button.setOnCheckedChangeListener(null);
		button.setFocusable(true);
		button.setIncludeFontPadding(false);

		if (button instanceof BorderedSwitch)
		{
			((BorderedSwitch) button).setTextOn(textOn);
			((BorderedSwitch) button).setTextOff(textOff);
			((BorderedSwitch) button).setShowText(!(textOn.equals("") && textOff.equals("")));
		}

		updating = true;
		button.setChecked(isOn);
		updating = false;

		setEnabled(enabled);
		setSize(flags);
		// setName also redraws the background through setValue, and so does setSource. Each uses
		// the colours stored so far, so the order matters less than the final setSource.
		setName(backColor);
		setValue(foreColor);
		setVisible(active);
		refresh();
		setSource(source);
		setStyle(format);

		placeView(layout, id, button, convertView);

		// The listener is attached only after state and appearance are set, so restoring the view
		// notifies nobody.
		button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean checked)
			{
				isOn = checked;
				notifyChange();
				if (changeEnabled && !updating)
					runJob("X6");
			}
		});

		// A click also selects the row of a parent container. X1 runs after the state change.
		button.setOnClickListener(clickListener(true));
		listenLongClick(button);
		listenFocus(button);

		return true;
	}

	@Override
	public View getView()
	{
		return button;
	}

	@Override
	public void reset()
	{
		if (button != null)
		{
			refresh();
			button.setLayoutParams(boundsParams());
			setSource(source);
		}
	}

	/**
	 * Releases the view. The check state stays in isOn, so getText2 and a later createView still
	 * have it.
	 */
	@Override
	public boolean isValid()
	{
		if (button != null)
		{
			// The view's last state is kept before it is dropped.
			isOn = button.isChecked();
			button.setOnCheckedChangeListener(null);
			dropListeners(button);
		}
		button = null;
		return true;
	}

	/**
	 * Sets the value: the on value checks the field, anything else unchecks it.
	 */
	@Override
	public void setCaption(String text)
	{
		// The comparison is exact and case-sensitive. With textOn "S", the text "s" unchecks the
		// field.
		defaultText = text;
		setChecked(text.equals(onValue()));
	}

	@Override
	public void refresh()
	{
		if (button != null)
			CUtil.applyTextStyle(form, button, label, size[form.axisIndex], fontSize);
	}

	// Shows or hides the field.
	@Override
	public void applyEnabled(boolean value)
	{
		super.applyEnabled(value);
		if (button != null)
			container.assignNextFocus();
	}

	/**
	 * Background colour; a negative value is transparent. With the standard border, a one pixel
	 * frame in the text colour is drawn around the field.
	 */
	@Override
	public void setValue(String value)
	{
		foreColor = value;
		if (button == null)
			return;

		// A negative value means transparent; for example "-1" shows no background colour.
		int color = (CUtil.StringToInt(value) < 0) ? Color.TRANSPARENT : CUtil.parseColorOrBlack(value);
		boolean border = source == ValueSource.STANDARD;

		if (button instanceof BorderToggleButton)
		{
			BorderToggleButton toggle = (BorderToggleButton) button;
			toggle.showBorder = border;
			toggle.borderPaint.setColor(CUtil.parseColorOrBlack(backColor));
			// A transparent colour leaves the toggle's current background in place rather than
			// clearing it.
			if (color != Color.TRANSPARENT)
				toggle.setBackgroundColor(color);
			toggle.invalidate();
		}
		else if (button instanceof BorderedSwitch)
		{
			BorderedSwitch sw = (BorderedSwitch) button;
			sw.showBorder = border;
			sw.borderPaint.setColor(CUtil.parseColorOrBlack(backColor));
			sw.setBackgroundColor(color);
			sw.invalidate();
		}
		else
		{
			// The check box gets a new drawable each time, with a one-pixel stroke in the text
			// colour when bordered.
			GradientDrawable bg = new GradientDrawable();
			bg.setColor(color);
			if (border)
				bg.setStroke(1, CUtil.parseColorOrBlack(backColor));
			button.setBackgroundDrawable(bg);
		}
	}

	/**
	 * Border kind: STANDARD draws a frame, CUSTOM insets the content by the binding's range.
	 */
	@Override
	public void setSource(ValueSource src)
	{
		source = src;
		if (button == null)
			return;

		if (source == ValueSource.CUSTOM)
		{
			IntHolder rangeX = new IntHolder(0);
			IntHolder rangeY = new IntHolder(0);
			calcRange(rangeX, rangeY);
			// The padding is one pixel beyond the binding's range. For example, a range of 3,2
			// gives padding 4,3,4,3.
			button.setPadding(rangeX.value + 1, rangeY.value + 1, rangeX.value + 1, rangeY.value + 1);
		}
		// The border depends on source, so the background is redrawn.
		setValue(foreColor);
	}

	// Label text. A toggle button shows textOn/textOff instead, where they are set.
	@Override
	public void setStyle(final String value)
	{
		format = value;
		if (button != null)
		{
			CUtil.runOnUiThread(true, form.uiHandler, new UiAction()
			{
				@Override
				public void run()
				{
					if (button == null)
						return;
					if (button instanceof BorderToggleButton)
					{
						// A toggle button shows its state texts; an empty one falls back to the
						// label.
						BorderToggleButton toggle = (BorderToggleButton) button;
						toggle.setTextOn(textOn.equals("") ? value : textOn);
						toggle.setTextOff(textOff.equals("") ? value : textOff);
						// Changing the on and off texts does not change the text already shown, so
						// the text for the current state is set here.
						toggle.setText(toggle.isChecked() ? toggle.getTextOn() : toggle.getTextOff());
					}
					else
						button.setText(value);
				}
			});
		}
	}

	// Enables or disables the field for input.
	@Override
	public void setVisible(boolean visible)
	{
		active = visible;
		if (button != null)
		{
			button.setFocusable(visible);
			button.setEnabled(visible);
			container.assignNextFocus();
		}
	}

	/**
	 * Label alignment: 1 left, 2 centre, 3 right, vertically centred.
	 */
	@Override
	public void setSize(int value)
	{
		flags = value;
		if (button == null)
			return;

		// Any other value leaves the gravity as it was.
		if (value == 1)
			button.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		else if (value == 2)
			button.setGravity(Gravity.CENTER);
		else if (value == 3)
			button.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
	}

	// Text colour, also the colour of the standard border.
	@Override
	public void setName(String value)
	{
		backColor = value;
		if (button != null)
		{
			button.setTextColor(CUtil.parseColorOrBlack(value));
			// The standard border takes the text colour, so the background is rebuilt with it.
			setValue(foreColor);
		}
	}

	// The label as shown.
	@Override
	public String getValue()
	{
		return shownText();
	}

	// The stored value: the on value when checked, the off value otherwise.
	@Override
	public String getText2()
	{
		return isOn ? onValue() : offValue();
	}
}
