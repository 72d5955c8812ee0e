package com.milerel.kclientlibv40;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.Button;

/**
 * Push button (PGDTIP 5). The caption is the control text (setStyle/setCaption), setName gives the
 * text colour and setValue the background colour. A click runs the control's X1 job, a long click
 * its X18 job, and focus changes X2/X3, each only when listed in the event string (setText2).
 */
public class ButtonControl extends SingleViewControl
{
	public Button view = null;

	public ButtonControl()
	{
		super(5);
	}

	@Override
	public boolean createView(AbsoluteLayout layout, int id, Context context, View convertView)
	{
		if (convertView == null)
			view = new Button(context);
		else
			view = (Button) convertView;

		view.setIncludeFontPadding(false);

		// The setters run in this order from the stored fields; setSource also calls setValue, so
		// the background depends on the border kind.
		setEnabled(enabled);
		setSize(flags);
		setName(backColor);
		setSource(source);
		setValue(foreColor);
		setVisible(active);
		refresh();
		setStyle(format);

		placeView(layout, id, view, convertView);

		// The click listener is always set, so the button keeps its pressed feedback. It runs X1
		// only when the event is configured.
		view.setOnClickListener(clickListener(true));
		// The long-click and focus listeners are set here and removed again in isValid.
		listenLongClick(view);
		listenFocus(view);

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
			view.setLayoutParams(boundsParams());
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
			// The caption shown is saved in format before the view is dropped.
			format = getValue();
			dropListeners(view);
		}
		view = null;
		return true;
	}

	@Override
	public void setCaption(String text)
	{
		// defaultText keeps the caption as given, apart from what the view shows.
		defaultText = text;
		setStyle(text);
	}

	@Override
	public void refresh()
	{
		if (view != null)
			CUtil.applyTextStyle(form, view, label, size[form.axisIndex], fontSize);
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

		// Any negative number, for example "-1", makes the button transparent.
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
			// The caption is inset 1 pixel beyond the range: a range of 3 gives padding 4.
			view.setPadding(rangeX.value + 1, rangeY.value + 1, rangeX.value + 1, rangeY.value + 1);
		}
		else if (source == ValueSource.NONE)
		{
			view.setPadding(2, 2, 2, 2);
		}
		// The background is applied again because its look depends on the border kind.
		setValue(foreColor);
	}

	// Caption text.
	@Override
	public void setStyle(final String value)
	{
		format = value;
		if (view != null)
		{
			// setText has to run on the UI thread; view is checked again there because isValid may
			// clear it before the action runs.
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

		// Values outside 1 to 9 leave the gravity as it was.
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
		// backColor holds the text colour here, and foreColor holds the background.
		backColor = value;
		if (view != null)
			view.setTextColor(CUtil.parseColorOrBlack(value));
	}

	// The caption as shown, read on the UI thread.
	@Override
	public String getValue()
	{
		return shownText();
	}
}
