/*
 * Binds an Android text-entry view to a form field. It configures the view's input type, colours,
 * padding and placement from the control's stored settings, and keeps the typed text in sync with
 * the shared variables in CDadosCarregados through commitValue and setCaption. createView builds
 * or reuses the view and attaches key, text, focus, touch and long-click listeners, each of which
 * runs a named local script job; isValid saves the text and detaches them again. The settings are
 * stored in fields even while no view exists, so setters only touch the view when editor is
 * non-null, and createView replays them all.
 */
package com.milerel.kclientlibv40;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsoluteLayout;

public class EditControl extends FormControl {
	/**
	 * The fields up to multiLine set validation and input type; they are read by updateInputType,
	 * the focus listener and the text watcher.
	 */
	boolean allowNegative = false;
	String defaultText2 = "";
	boolean hasDecimals = false;
	int decimalPlaces = 0;
	boolean hasMinimum = false;
	double minimum = 0;
	boolean hasMaximum = false;
	double maximum = 0;
	boolean hasMaxLength = false;
	int maxLength = 0;
	boolean multiLine = false;
	/**
	 * Text that last fired the "X6" job, so an unchanged value does not fire it twice.
	 */
	String lastText = "";
	/**
	 * Font-size factor that updatePadding computes and refresh applies; 1.0 means no shrink.
	 */
	double textScale = 1.0;
	String hint2 = "";
	/**
	 * When true, the text watcher puts back pendingText whenever the view's text differs from it.
	 */
	boolean synced = false;
	/**
	 * -1 means not yet captured; updatePadding copies the view's own padding once and clamps from
	 * that copy, so repeated calls don't compound.
	 */
	int paddingLeft = -1;
	int paddingTop = -1;
	int paddingRight = -1;
	int paddingBottom = -1;
	boolean hasFormula = false;
	String inputMask = "";
	String outputMask = "";
	String prefix = "";
	/**
	 * Stored form of the value for the date, time and timestamp kinds, converted through
	 * outputMask; getText2 returns it in place of the view's text.
	 */
	String rawValue = "";
	/**
	 * Per-event switches set by setText2; createView and setupFocusListener read them to decide
	 * which listeners to attach.
	 */
	boolean tapEnabled = true;
	boolean focusEnabled = true;
	boolean blurEnabled = true;
	boolean changeEnabled = true;
	boolean doubleTapEnabled = true;
	boolean keyEnabled = true;
	boolean longClickEnabled = true;
	boolean s6Enabled = true;
	/**
	 * Parallel arrays filled by loadActions, one entry per configured action row.
	 */
	ScannerState[] actions;
	int[] actionTypes;
	int[] actionIds;
	TextWatcher watcher = null;
	/**
	 * -1 means loadActions has not yet succeeded; runKeyActions loads on first use.
	 */
	int actionCount = -1;
	public EditTextWidget editor = null;
	Drawable background = null;
	/**
	 * Text the control last set or expects in the view; the watcher and the blur checks compare
	 * against it.
	 */
	String pendingText;

	public EditControl() {
		// Two ViewBounds, one per form.axisIndex value, so each axis keeps its own geometry.
		level = 2;
		index = 0;
		views = new ViewBounds[2];
		views[0] = new ViewBounds();
		views[1] = new ViewBounds();
		name = "";
	}

	@Override
	public int getCount() {
		return 0;
	}

	@Override
	public int getMaxValue() {
		// Returns the stored height for the current axis.
		return views[form.axisIndex].getHeight();
	}

	@Override
	public boolean createView(AbsoluteLayout parent, int nextSelectedIndex, final Context ctx, View previousView) {
		if (previousView == null) {
			editor = new EditTextWidget(form, ctx);
			background = editor.getResources().getDrawable(android.R.drawable.editbox_background);
			editor.setBackgroundDrawable(background);
		}
		else {
			editor = (EditTextWidget) previousView;
			background = editor.getBackground();
		}
		init();
		updateInputType();
		setEnabled(enabled);
		// Text colour comes from backColor and background from foreColor.
		setName(this.backColor);
		setValue(this.foreColor);
		setSize(this.flags);
		setVisible(this.active);
		// Snapshots the current text into pendingText before setCaption replaces it.
		setSynced(synced);
		refresh();
		setSource(this.source);
		if (hasMaxLength) {
			editor.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength) });
		}
		setHint(this.hint2);
		setCaption(this.defaultText);
		// Convert argument 1 is used for x and width and 2 for y and height, here and in every
		// other layout update.
		if (previousView == null) {
			setViewId(nextSelectedIndex);
			parent.addView(this.getView(), nextSelectedIndex, new AbsoluteLayout.LayoutParams(
				form.convertUnits(views[form.axisIndex].getWidth(), 1),
				form.convertUnits(views[form.axisIndex].getHeight(), 2),
				form.convertUnits(views[form.axisIndex].getX(), 1),
				form.convertUnits(views[form.axisIndex].getY(), 2))
			);
		}
		else {
			AbsoluteLayout.LayoutParams oLayoutParams = (AbsoluteLayout.LayoutParams) editor.getLayoutParams();
			oLayoutParams.x = form.convertUnits(views[form.axisIndex].getX(), 1);
			oLayoutParams.y = form.convertUnits(views[form.axisIndex].getY(), 2);
			oLayoutParams.width = form.convertUnits(views[form.axisIndex].getWidth(), 1);
			oLayoutParams.height = form.convertUnits(views[form.axisIndex].getHeight(), 2);
			editor.setLayoutParams(oLayoutParams);
		}
		updatePadding();
		editor.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View view, int keyCode, KeyEvent event) {
				form.lastKeyEvent = event;
				// keyEventMode 1 reacts on key down, 2 on key up, 3 on both; any other mode
				// ignores keys.
				boolean bKp = (event.getAction() == KeyEvent.ACTION_DOWN &&
					(CDadosCarregados.keyEventMode == 1 || CDadosCarregados.keyEventMode == 3)) ||
					(event.getAction() == KeyEvent.ACTION_UP &&
						(CDadosCarregados.keyEventMode == 2 || CDadosCarregados.keyEventMode == 3));
				if (!bKp) {
					return false;
				}
				// Returning false lets the view still handle the key itself, whether or not the
				// actions ran.
				if (runKeyActions(KeyCodeTable.toKeyCode(keyCode))) {
					form.onRecordChanged(KeyCodeTable.toKeyCode(keyCode));
				}
				return false;
			}
		});
		setupFocusListener();
		watcher = new TextWatcher() {
			@Override
			public void afterTextChanged(Editable editable) {
				if (editor == null) {
					return;
				}
				// Synced mode undoes user edits: the setText call re-enters this watcher, which
				// then finds the text equal to pendingText and carries on.
				if (synced && !editor.getText().toString().equals(pendingText)) {
					if (hasMaxLength && pendingText.length() > maxLength) {
						pendingText = CUtil.leftText(pendingText, maxLength);
					}
					editor.setText(pendingText);
					return;
				}
				String strText = editable.toString();
				// Example: "12.345" with 2 places gives nOffset 2 and 3 digits after the point, so
				// the cut length is 6 - (3 - 2) = 5 ("12.34"). The setText call re-enters the
				// watcher, which records and fires for the trimmed text, so the outer pass then
				// sees lastText already equal and skips the job.
				if (hasDecimals && decimalPlaces > 0) {
					int nOffset = strText.indexOf('.');
					if (nOffset >= 0 && strText.length() - nOffset - 1 > decimalPlaces) {
						nOffset = strText.length() - (strText.length() - nOffset - 1 - decimalPlaces);
						strText = CUtil.leftText(strText, nOffset);
						pendingText = strText;
						editor.setText(pendingText);
						editor.setSelection(nOffset);
					}
				}
				commitValue();
				if (changeEnabled && !lastText.equals(strText)) {
					new ScriptCommands(new Handler(), form).runLocalJob(form.formId, type, "X6");
					lastText = strText;
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		};
		editor.addTextChangedListener(watcher);
		// The gesture detector is built only if a tap event was enabled when the view was created.
		if (doubleTapEnabled || tapEnabled) {
			final GestureDetector detector = new GestureDetector(ctx, new GestureDetector.SimpleOnGestureListener() {
				@Override
				public boolean onDoubleTap(MotionEvent event) {
					if (doubleTapEnabled) {
						new ScriptCommands(new Handler(), form).runLocalJob(form.formId, type, "X7");
						return true;
					}
					return false;
				}

				@Override
				public boolean onFling (MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
					// Returns false, so a fling is never consumed.
					if (tapEnabled) {
						// A fling that barely moves counts as a tap
						final float dX = Math.abs(event1.getX() - event2.getX());
						final float dY = Math.abs(event1.getY() - event2.getY());
						if (dX < 30 && dY < 30) {
							new ScriptCommands(new Handler(), form).runLocalJob(form.formId, type, "X1");
						}
					}
					return false;
				}

				@Override
				public boolean onSingleTapConfirmed(MotionEvent event) {
					if (tapEnabled) {
						new ScriptCommands(new Handler(), form).runLocalJob(form.formId, type, "X1");
						return true;
					}
					return false;
				}
			});
			editor.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return detector.onTouchEvent(event);
				}
			});
		}
		if (longClickEnabled) {
			// Consumes the long click after selecting this control's row in the parent container.
			editor.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View view) {
					if (container.parentContainer != null) {
						container.parentContainer.selectRowOf(container, false);
					}
					new ScriptCommands(new Handler(), form).runLocalJob(form.formId, type, "X18");
					return true;
				}
			});
		}
		return true;
	}

	@Override
	public boolean isValid() {
		defaultText = getText2();
		if (editor != null) {
			editor.setOnKeyListener(null);
			if (focusEnabled || blurEnabled || hasMinimum || hasMaximum || hasMaxLength || hasDecimals ||
				kind == 3 || kind == 4 || kind == 8) {
				editor.setOnFocusChangeListener(null);
			}
			if (watcher != null) {
				editor.removeTextChangedListener(watcher);
				watcher = null;
			}
			if (doubleTapEnabled || tapEnabled) {
				editor.setOnTouchListener(null);
			}
			if (longClickEnabled) {
				editor.setOnLongClickListener(null);
			}
		}
		editor = null;
		background = null;
		return true;
	}

	@Override
	public String getValue() {
		final StringHolder holder = new StringHolder("");
		if (editor != null) {
			CUtil.runOnUiThread(true, form.uiHandler, new UiAction() {
				@Override
				public void run() {
					holder.value = editor.getText().toString();
				}
			});
		}
		return holder.value;
	}

	@Override
	public View getView() {
		return editor;
	}

	@Override
	public int getPosition() {
		// Returns the stored width, not a position.
		return views[form.axisIndex].getWidth();
	}

	@Override
	public int getWidth() {
		// Returns the stored x coordinate.
		return views[form.axisIndex].getX();
	}

	@Override
	public int getHeight() {
		// Returns the stored y coordinate.
		return views[form.axisIndex].getY();
	}

	@Override
	public void reset() {
		// Re-applies the stored geometry for the current axis, then padding, which depends on the
		// new height.
		if (editor != null) {
			editor.setLayoutParams(new AbsoluteLayout.LayoutParams(
				form.convertUnits(views[form.axisIndex].getWidth(), 1),
				form.convertUnits(views[form.axisIndex].getHeight(), 2),
				form.convertUnits(views[form.axisIndex].getX(), 1),
				form.convertUnits(views[form.axisIndex].getY(), 2))
			);
			updatePadding();
		}
	}

	@Override
	public void setValue(String newValue) {
		this.foreColor = newValue;
		if (editor != null) {
			if (CUtil.StringToInt(newValue) < 0) {
				editor.setBackgroundColor(0);
			} else {
				if (this.source == ValueSource.STANDARD) {
					background = editor.getResources().getDrawable(android.R.drawable.editbox_background);
					background.setColorFilter(CUtil.parseColorOrBlack(this.foreColor), PorterDuff.Mode.MULTIPLY);
					editor.setBackgroundDrawable(background);
				}
				else {
					editor.setBackgroundColor(CUtil.parseColorOrBlack(this.foreColor));
				}
			}
		}
	}

	@Override
	public void setCaption(String newCaption) {
		this.defaultText = newCaption;
		String strText = newCaption;
		// Numeric fields that don't allow negatives drop a leading minus
		if (kind == 2 && !allowNegative) {
			if (CUtil.leftText(CUtil.trimLeading(newCaption), 1).equals("-")) {
				strText = CUtil.rightFrom(CUtil.trimLeading(newCaption), 1);
			}
		}
		this.rawValue = strText;
		// Column slots 0 to 999 and row slots 0 to 99 are written; only the row write passes the
		// form. The flag is false only for kind 2.
		if (columnIndex >= 0 && columnIndex < 1000) {
			CDadosCarregados.setVariable(null, null, columnIndex, this.rawValue, true,
				kind != 2, form.currentText);
		}
		if (rowIndex >= 0 && rowIndex < 100) {
			CDadosCarregados.setVariable(form, null, rowIndex, this.rawValue, true,
				kind != 2, form.currentText);
		}
		if (kind == 3 && !this.rawValue.equals("")) {
			strText = this.rawValue;
			if (!this.outputMask.equals("")) {
				strText = CUtil.formatDateWithPattern(strText, this.outputMask);
				this.rawValue = CUtil.formatDatePattern(strText, this.outputMask);
			}
			if (!this.inputMask.equals("")) {
				strText = CUtil.formatDatePattern(strText, this.inputMask);
			}
		} else if (kind == 4 && !this.rawValue.equals("")) {
			strText = this.rawValue;
			if (!this.outputMask.equals("")) {
				strText = CUtil.formatTimePattern(strText, this.outputMask);
				this.rawValue = CUtil.formatTimeWithPattern(strText, this.outputMask);
			}
			if (!this.inputMask.equals("")) {
				strText = CUtil.formatTimeWithPattern(strText, this.inputMask);
			}
		} else if (kind == 8 && !this.rawValue.equals("")) {
			strText = this.rawValue;
			if (!this.outputMask.equals("")) {
				strText = CUtil.formatFullDateTime(strText, this.outputMask);
				this.rawValue = CUtil.formatTimestampPattern(strText, this.outputMask);
			}
			if (!this.inputMask.equals("")) {
				strText = CUtil.formatTimestampPattern(strText, this.inputMask);
			}
		}
		pendingText = strText;
		if (editor != null) {
			final String value = strText;
			CUtil.runOnUiThread(true, form.uiHandler, new UiAction() {
				@Override
				public void run() {
					editor.setText(value);
				}
			});
		}
	}

	@Override
	public void setStyle(String newStyle) {
		this.format = newStyle;
		if (editor != null) {
			final String style = newStyle;
			CUtil.runOnUiThread(true, form.uiHandler, new UiAction() {
				@Override
				public void run() {
					editor.setText(style);
				}
			});
		}
	}

	@Override
	public void setVisible(boolean visible) {
		active = visible;
		if (editor != null) {
			editor.setFocusable(visible);
			editor.setFocusableInTouchMode(visible);
			editor.setEnabled(visible);
			container.assignNextFocus();
		}
	}

	@Override
	public void setPosition(int y) {
		if (form.axisIndex == 1 && CDadosCarregados.zoomLevel == 2) {
			y = form.scaleHeight(y);
		}
		views[form.axisIndex].setHeight(y);
		if (editor != null) {
			AbsoluteLayout.LayoutParams lpLayoutParams = (AbsoluteLayout.LayoutParams) editor.getLayoutParams();
			lpLayoutParams.height = form.convertUnits(y, 2);
			editor.setLayoutParams(lpLayoutParams);
		}
	}

	@Override
	public void setSize(int flags) {
		this.flags = flags;
		if (editor != null) {
			if (flags == 1) {
				editor.setGravity(Gravity.TOP | Gravity.LEFT);
			}
			else if (flags == 2) {
				editor.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
			}
			else if (flags == 3) {
				editor.setGravity(Gravity.TOP | Gravity.RIGHT);
			}
		}
	}

	@Override
	public void setName(String newName) {
		this.backColor = newName;
		if (editor != null) {
			int color = CUtil.parseColorOrBlack(newName);
			ColorStateList states = editor.getTextColors();
			if (states == null) {
				editor.setTextColor(color);
			}
			else {
				int disabledColor = states.getColorForState(
					new int[]{-android.R.attr.state_enabled}, color);
				ColorStateList stateList = new ColorStateList(
					new int[][]{
						new int[]{-android.R.attr.state_enabled},
						new int[]{}
					},
					new int[]{
						disabledColor,
						color});
				editor.setTextColor(stateList);
			}
		}
	}

	@Override
	public void setText2(String newText) {
		tapEnabled = false;
		focusEnabled = false;
		blurEnabled = false;
		changeEnabled = false;
		doubleTapEnabled = false;
		keyEnabled = false;
		longClickEnabled = false;
		s6Enabled = false;
		CMyToken tokenizer = new CMyToken(newText, CDadosCarregados.tokenSeparator);
		while (tokenizer.HasTokens()) {
			String evnName = tokenizer.GetNextToken();
			if (evnName.equalsIgnoreCase("X1")) {
				tapEnabled = true;
			}
			else if (evnName.equalsIgnoreCase("X2")) {
				focusEnabled = true;
			}
			else if (evnName.equalsIgnoreCase("X3")) {
				blurEnabled = true;
			}
			else if (evnName.equalsIgnoreCase("X6")) {
				changeEnabled = true;
			}
			else if (evnName.equalsIgnoreCase("X7")) {
				doubleTapEnabled = true;
			}
			else if (evnName.equalsIgnoreCase("X15")) {
				keyEnabled = true;
			}
			else if (evnName.equalsIgnoreCase("X18")) {
				longClickEnabled = true;
			}
			else if (evnName.equalsIgnoreCase("S_(6)")) {
				s6Enabled = true;
			}
		}
	}

	@Override
	public String getText2() {
		if (kind == 3 || kind == 4 || kind == 8) {
			if (!this.rawValue.equals("")) {
				return this.rawValue;
			}
		}
		else if (kind == 5) {
			String text = prefix + CUtil.currentDateTimeText();
			setCaption(text);
			if (columnIndex >= 0 && columnIndex < 1000) {
				CDadosCarregados.setVariable(null, null, columnIndex, text, true, true, form.currentText);
			}
			if (rowIndex >= 0 && rowIndex < 100) {
				CDadosCarregados.setVariable(form, null, rowIndex, text, true, true, form.currentText);
			}
			return text;
		}
		if (editor == null) {
			return this.defaultText;
		}
		final StringHolder holder = new StringHolder("");
		CUtil.runOnUiThread(true, form.uiHandler, new UiAction() {
			@Override
			public void run() {
				holder.value = editor.getText().toString();
			}
		});
		return holder.value;
	}

	@Override
	public  void refresh()  {
		if (editor != null) {
			// Font size is the axis size scaled by textScale, truncated to int.
			CUtil.applyTextStyle(form, editor, this.label, (int) (size[form.axisIndex] * textScale), this.fontSize);
		}
	}

	@Override
	public void applyEnabled(boolean newEnabled) {
		if (editor != null) {
			editor.setVisibility(newEnabled ? View.VISIBLE : View.INVISIBLE);
			container.assignNextFocus();
		}
	}

    @SuppressLint("NewApi")
	public void init() {
	}

	/**
	 * Applies padding by source and computes textScale. STANDARD clamps vertical padding to 6;
	 * CUSTOM uses the calcRange insets plus 1; any other source uses 2 on each side. refresh then
	 * applies the new font scale.
	 */
	void updatePadding() {
		textScale = 1.0;
		if (editor != null) {
			if (paddingLeft < 0) {
				paddingLeft = editor.getPaddingLeft();
			}
			if (paddingTop < 0) {
				paddingTop = editor.getPaddingTop();
			}
			if (paddingRight < 0) {
				paddingRight = editor.getPaddingRight();
			}
			if (paddingBottom < 0) {
				paddingBottom = editor.getPaddingBottom();
			}
			editor.setIncludeFontPadding(false);
			if (source == ValueSource.STANDARD) {
				editor.setPadding(
					paddingLeft,
					Math.min(6, paddingTop),
					paddingRight,
					Math.min(6, paddingBottom)
				);
				// Shrink the text by the vertical padding that exceeds 6 pixels
				textScale = editor.getPaddingTop() + editor.getPaddingBottom();
				if (textScale > 6.0) {
					// Example: padding 6 + 6 = 12 against a converted height of 48 gives 1 - 6 /
					// 48 = 0.875.
					textScale = 1.0 - (textScale - 6.0) / form.convertUnits(views[form.axisIndex].getHeight(), 2);
				} else {
					textScale = 1.0;
				}
			} else if (source == ValueSource.CUSTOM) {
				IntHolder rangeX = new IntHolder(0);
				IntHolder rangeY = new IntHolder(0);
				calcRange(rangeX, rangeY);
				editor.setPadding(rangeX.value + 1, rangeY.value + 1, rangeX.value + 1, rangeY.value + 1);
			} else {
				editor.setPadding(2, 2, 2, 2);
			}
			refresh();
		}
	}

	void updateInputType() {
		// Kind 1 is plain text, optionally multi-line; kind 2 is numeric; kind 7 is a password.
		// Other kinds stay plain text.
		if (editor == null) {
			return;
		}
		int type = EditorInfo.TYPE_CLASS_TEXT;
		if (kind == 1) {
			if (multiLine) {
				type |= EditorInfo.TYPE_TEXT_FLAG_MULTI_LINE;
			}
		}
		else if (kind == 2) {
			type = InputType.TYPE_CLASS_NUMBER;
			if (this.allowNegative) {
				type |= EditorInfo.TYPE_NUMBER_FLAG_SIGNED;
			}
			// The decimal flag is left off only when hasDecimals is set with 0 places, which gives
			// an integer keypad.
			if ((!this.hasDecimals) || (this.hasDecimals && this.decimalPlaces > 0)) {
				type |= EditorInfo.TYPE_NUMBER_FLAG_DECIMAL;
			}
		}
		else if (kind == 7) {
			type = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
		}
		editor.setInputType(type);
	}

	void setupFocusListener() {
		// A focus listener is attached only when focus or blur events, validation settings, the
		// date kinds or a parent container need one; otherwise any old listener is removed.
		if (editor == null) {
			return;
		}
		if (focusEnabled || blurEnabled || hasMinimum || hasMaximum || hasMaxLength || hasDecimals ||
			kind == 3 || kind == 4 || kind == 8 ||
			container.parentContainer != null) {
			editor.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View view, boolean hasFocus) {
					if (hasFocus && container.parentContainer != null) {
						container.parentContainer.selectRowOf(container, false);
					}
					if (hasFocus && focusEnabled) {
						new ScriptCommands(new Handler(), form).runLocalJob(form.formId, type, "X2");
					}
					// On blur each check runs in turn against the text read once here, so several
					// can rewrite the view and each calls commitValue.
					if (!hasFocus && (hasMinimum || hasMaximum || hasMaxLength || hasDecimals ||
						kind == 3 || kind == 4 || kind == 8)) {
						String strText = editor.getText().toString();
						if (!strText.equals("")) {
							double value = CUtil.StringToDouble(strText);
							if (hasMinimum && value < minimum) {
								pendingText = "";
								editor.setText("");
								commitValue();
							}
							if (hasMaximum && value > maximum) {
								pendingText = "";
								editor.setText("");
								commitValue();
							}
							if (hasMaxLength && strText.length() > maxLength) {
								pendingText = CUtil.leftText(strText, maxLength);
								editor.setText(pendingText);
								commitValue();
							}
							if (kind == 2) {
								if (hasDecimals && decimalPlaces > 0) {
									int iPos = strText.indexOf('.');
									if (iPos >= 0) {
										int nDec = strText.length() - iPos - 1;
										if (nDec > decimalPlaces) {
											int newPos = strText.length() - (nDec - decimalPlaces);
											strText = CUtil.leftText(strText, newPos);
											pendingText = strText;
											editor.setText(pendingText);
											editor.setSelection(newPos);
											commitValue();
										}
									}
								}
								if (!allowNegative) {
									if (strText.indexOf('-') >= 0) {
										pendingText = strText.replace("-", "");
										editor.setText(pendingText);
										commitValue();
									}
								}
							}
							else if (kind == 3) {
								if (!inputMask.equals("") && !rawValue.equals("")) {
									if (!CUtil.isValidDate(strText, inputMask)) {
										pendingText = "";
										editor.setText("");
										commitValue();
									}
								}
							}
							else if (kind == 4) {
								if (!inputMask.equals("") && !rawValue.equals("")) {
									String timeText = strText;
									// Try to fix typed values
									if (strText.length() > 1) {
										if (Character.isDigit(strText.charAt(0)) && !Character.isDigit(strText.charAt(1))) {
											if (strText.charAt(1) == inputMask.charAt(2)) {
												timeText = "0" + strText;
											}
										}
									}
									if (!CUtil.isValidTime(timeText, inputMask)) {
										pendingText = "";
										editor.setText("");
										commitValue();
									} else if (!strText.equals(timeText)) {
										pendingText = timeText;
										editor.setText(timeText);
										commitValue();
									}
								}
							}
							else if (kind == 8) {
								if (!inputMask.equals("") && !rawValue.equals("")) {
									if (!CUtil.isValidDateTime(strText, inputMask)) {
										pendingText = "";
										editor.setText("");
										commitValue();
									}
								}
							}
						}
					}
					// The "X3" job runs after validation, so it sees the corrected text.
					if (!hasFocus && blurEnabled) {
						new ScriptCommands(new Handler(), form).runLocalJob(form.formId, type, "X3");
					}
				}
			});
		}
		else {
			editor.setOnFocusChangeListener(null);
		}
	}

	/**
	 * Reads the view's text (or "" without a view) and converts it into the stored form. Kinds 3,
	 * 4, 5 and 8 pass through inputMask and then outputMask and store the result in rawValue. The
	 * converted text is then written to the same column and row slots as setCaption.
	 */
	void commitValue() {
		String text = editor != null ? editor.getText().toString() : "";
		if (kind == 3) {
			if (!this.inputMask.equals("")) {
				text = CUtil.formatDateWithPattern(text, this.inputMask);
			}
			if (!this.outputMask.equals("")) {
				text = CUtil.formatDatePattern(text, this.outputMask);
			}
			this.rawValue = text;
		} else if (kind == 4) {
			if (!this.inputMask.equals("")) {
				text = CUtil.formatTimePattern(text, this.inputMask);
			}
			if (!this.outputMask.equals("")) {
				text = CUtil.formatTimeWithPattern(text, this.outputMask);
			}
			this.rawValue = text;
		} else if (kind == 5) {
			if (!this.inputMask.equals("")) {
				text = CUtil.formatFullDateTime(text, this.inputMask);
			}
			if (!this.outputMask.equals("")) {
				text = CUtil.formatTimestampPattern(text, this.outputMask);
			}
			this.rawValue = text;
		} else if (kind == 8) {
			if (!this.inputMask.equals("")) {
				text = CUtil.formatFullDateTime(text, this.inputMask);
			}
			if (!this.outputMask.equals("")) {
				text = CUtil.formatTimestampPattern(text, this.outputMask);
			}
			this.rawValue = text;
		}
		if (columnIndex >= 0 && columnIndex < 1000) {
			CDadosCarregados.setVariable(null, null, columnIndex, text, true,
				kind != 2, form.currentText);
		}
		if (rowIndex >= 0 && rowIndex < 100) {
			CDadosCarregados.setVariable(form, null, rowIndex, text, true,
				kind != 2, form.currentText);
		}
	}

	// PACKAGE METHODS

	void applyDerivedValue() {
		// With a formula set, the date kinds take the current date, time or both, formatted by
		// outputMask. Kind 5 always takes prefix plus the current time, and kind 6 takes
		// terminalCode.
		if (hasFormula) {
			if (kind == 3) {
				StringHolder dateText = new StringHolder("");
				StringHolder timeText = new StringHolder("");
				CUtil.fillNowDateTime(dateText, timeText);
                dateText.value = CUtil.formatDatePattern(dateText.value, this.outputMask);
				setCaption(dateText.value);
			} else if (kind == 4) {
				StringHolder dateText = new StringHolder("");
				StringHolder timeText = new StringHolder("");
				CUtil.fillNowDateTime(dateText, timeText);
                timeText.value = CUtil.formatTimeWithPattern(timeText.value, this.outputMask);
				setCaption(timeText.value);
			} else if (kind == 8) {
				StringHolder dateText = new StringHolder("");
				StringHolder timeText = new StringHolder("");
				CUtil.fillNowDateTimeMillis(dateText, timeText);
				dateText.value = dateText.value + timeText.value;
                dateText.value = CUtil.formatTimestampPattern(dateText.value, this.outputMask);
				setCaption(dateText.value);
			}
		}
		if (kind == 5) {
			setCaption(prefix + CUtil.currentDateTimeText());
		} else if (kind == 6) {
			String text = CDadosCarregados.terminalCode;
			setCaption(text);
			if (columnIndex >= 0 && columnIndex < 1000) {
				CDadosCarregados.setVariable(null, null, columnIndex, text, true, true, form.currentText);
			}
			if (rowIndex >= 0 && rowIndex < 100) {
				CDadosCarregados.setVariable(form, null, rowIndex, text, true, true, form.currentText);
			}
		}
	}

	/**
	 * Loads this control's non-X, non-V and non-S event actions in ACTORD order. Column 0 becomes
	 * the id that runKeyActions matches against the key, column 1 the action type, column 2 the
	 * label and column 4 the offset. On query failure actionCount stays -1, so the next key
	 * retries.
	 */
	void loadActions() {
		String strSql = "Select ACTEVN, ACTACT, ACTPAR, ACTORD, ACTIDA From " + form.currentText +
			"MFACT Where ACTIDJ = " + form.formId + " And ACTIDC = " + CUtil.intToText(type) + " And " +
			"ACTEVN Not Like 'X%' COLLATE NOCASE And " +
			"ACTEVN Not Like 'V%' COLLATE NOCASE And " +
			"ACTEVN Not Like 'S%' COLLATE NOCASE Order By ACTORD Asc";
		DbQuery configReader = new DbQuery(CDadosCarregados.mainDatabase);
		if (!configReader.execute(strSql)) {
			CUtil.showDialogOnUiThread("Error", "Error reading the actions of the page!", form, form.uiHandler);
			configReader.close();
			return;
		}
		// A count of 0 marks the actions as loaded, so no query is made again.
		int count = actionCount = configReader.getRowCount();
		if (count == 0) {
			configReader.close();
			return;
		}
		actions = new ScannerState[count];
		actionTypes = new int[count];
		actionIds = new int[count];
		int n = 0;
		configReader.moveFirst();
		while (!configReader.isEof()) {
			ScannerState action = actions[n] = new ScannerState();
			action.label = configReader.readString(2);
			action.offset = CUtil.StringToInt(configReader.readString(4));
			action.vars = null;
			actionTypes[n] = CUtil.StringToInt(configReader.readString(1));
			actionIds[n] = CUtil.StringToInt(configReader.readString(0));
			configReader.moveNext();
			n++;
		}
		configReader.close();
	}

	/**
	 * Stores the key in copyCounter, runs the "X15" job if enabled, then runs all loaded actions
	 * only when one of their ids equals key. Returns true only when neither run returned true; the
	 * key listener then calls onRecordChanged.
	 */
	boolean runKeyActions(int key) {
		if (actionCount == -1) {
			loadActions();
		}
		CDadosCarregados.copyCounter = key;
		boolean errX15 = keyEnabled ? new ScriptCommands(new Handler(), form).runLocalJob(form.formId, type, "X15") : false;
		boolean errX = false;
		if (actionCount > 0) {
			boolean found = false;
			for (int n = 0; n < actionCount; ++n) {
				if (actionIds[n] == key) {
					found = true;
					break;
				}
			}
			if (found) errX = new ScriptCommands(new Handler(), form).
				runInBackground(actionCount, actions, actionTypes, type, key, actionIds, null);
		}
		return !errX && !errX15;
	}

	public String getHint() {
		return this.hint2;
	}

	/**
	 * The UI action reads the field, not the parameter, so it shows the latest hint.
	 */
	public void setHint(final String hint2) {
		this.hint2 = hint2;
		if (editor != null) {
			CUtil.runOnUiThread(true, form.uiHandler, new UiAction() {
				@Override
				public void run() {
					editor.setHint(EditControl.this.hint2);
				}
			});
		}
	}

	@Override
	public void setSelectedIndex(int newIndex) {
		if (form.axisIndex == 1 && CDadosCarregados.zoomLevel == 2) {
			newIndex = form.scaleWidth(newIndex);
		}
		views[form.axisIndex].setWidth(newIndex);
		if (editor != null) {
			AbsoluteLayout.LayoutParams lpLayoutParams = (AbsoluteLayout.LayoutParams) editor.getLayoutParams();
			lpLayoutParams.width = form.convertUnits(newIndex, 1);
			editor.setLayoutParams(lpLayoutParams);
		}
	}

	@Override
	public void setSource(ValueSource newSource) {
		source = newSource;
		setValue(this.foreColor);
		updatePadding();
	}

	@Override
	public void setColumnCount(int x1) {
		if (form.axisIndex == 1 && CDadosCarregados.zoomLevel == 2) {
			x1 = form.scaleWidth(x1);
		}
		views[form.axisIndex].setX(x1);
		if (editor != null) {
			AbsoluteLayout.LayoutParams lpLayoutParams = (AbsoluteLayout.LayoutParams) editor.getLayoutParams();
			lpLayoutParams.x = form.convertUnits(x1, 1);
			editor.setLayoutParams(lpLayoutParams);
		}
	}

	@Override
	public void setRowCount(int y1) {
		if (form.axisIndex == 1 && CDadosCarregados.zoomLevel == 2) {
			y1 = form.scaleHeight(y1);
		}
		views[form.axisIndex].setY(y1);
		if (editor != null) {
			AbsoluteLayout.LayoutParams lpLayoutParams = (AbsoluteLayout.LayoutParams) editor.getLayoutParams();
			lpLayoutParams.y = form.convertUnits(y1, 2);
			editor.setLayoutParams(lpLayoutParams);
		}
	}

	/**
	 * Enabling sync takes the view's current text as the text to keep.
	 */
	public void setSynced(boolean val) {
		this.synced = val;
		if (editor != null) {
			this.pendingText = editor.getText().toString();
		}
	}

	/**
	 * Needs a non-null editor; createView calls it only after creating the view.
	 */
	public void setViewId(int id) {
		viewId = id;
		editor.setId(id);
	}

}
