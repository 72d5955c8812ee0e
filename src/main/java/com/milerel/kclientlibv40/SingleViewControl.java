package com.milerel.kclientlibv40;

import android.os.Handler;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.TextView;

/**
 * Control shown by one view placed at the control's bounds (ButtonControl, CompoundButtonField,
 * ComponentDesc, ControlView). It holds the event switches set by the event string (setText2),
 * the event listeners and the bounds setters and getters, which reach the view through getView().
 */
public abstract class SingleViewControl extends FormControl
{
    /**
     * These switches start true and setText2 overwrites them. The click and focus listeners read
     * them when the event fires. listenLongClick and listenFocus also read them when called, so
     * whether those listeners get installed depends on the switches at that moment.
     */
    boolean clickEnabled = true;     // X1
    boolean focusEnabled = true;     // X2
    boolean blurEnabled = true;      // X3
    boolean changeEnabled = true;    // X6
    boolean longClickEnabled = true; // X18

    SingleViewControl(int level)
    {
        this.level = level;
        index = 0;
        // There is one bounds object per value of form.axisIndex, so axisIndex must be 0 or 1.
        // Every bounds getter and setter works on the one it selects and leaves the other
        // unchanged.
        views = new ViewBounds[2];
        views[0] = new ViewBounds();
        views[1] = new ViewBounds();
        name = "";
    }

    // Runs one event job of this control, unless the form is closing or the control is not
    // editable.
    void runJob(String event)
    {
        // new Handler() binds to the calling thread's Looper, so runJob must be called on a thread
        // that has one, such as the UI thread.
        if (!form.finished && active)
        {
            new ScriptCommands(new Handler(), form).runLocalJob(form.formId, type, event);
        }
    }

    // Layout parameters of the current bounds, in pixels.
    AbsoluteLayout.LayoutParams boundsParams()
    {
        // Width and x are converted with 1, height and y with 2. The setters below keep the same
        // pairing.
        int axis = form.axisIndex;
        return new AbsoluteLayout.LayoutParams(
                form.convertUnits(views[axis].getWidth(), 1),
                form.convertUnits(views[axis].getHeight(), 2),
                form.convertUnits(views[axis].getX(), 1),
                form.convertUnits(views[axis].getY(), 2));
    }

    /**
     * Adds a new view (convertView null) to layout under id, or moves a reused one to the current
     * bounds.
     */
    void placeView(AbsoluteLayout layout, int id, View view, View convertView)
    {
        if (convertView == null)
        {
            view.setId(id);
            viewId = id;
            layout.addView(view, id, boundsParams());
        }
        else
        {
            // A reused view must already carry AbsoluteLayout.LayoutParams, or this cast throws.
            // Its id and listeners are left as they are.
            AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams) view.getLayoutParams();
            lp.x = form.convertUnits(views[form.axisIndex].getX(), 1);
            lp.y = form.convertUnits(views[form.axisIndex].getY(), 2);
            lp.width = form.convertUnits(views[form.axisIndex].getWidth(), 1);
            lp.height = form.convertUnits(views[form.axisIndex].getHeight(), 2);
            view.setLayoutParams(lp);
        }
    }

    // Selects the row of the parent container, if the control sits in one.
    void selectParentRow()
    {
        if (container.parentContainer != null)
            container.parentContainer.selectRowOf(container, false);
    }

    // Click listener running X1 when it is listed; with selectRow the parent row is selected first.
    View.OnClickListener clickListener(final boolean selectRow)
    {
        return new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The parent row is selected before X1 runs, so the job starts after the
                // selection.
                if (selectRow)
                    selectParentRow();
                if (clickEnabled)
                    runJob("X1");
            }
        };
    }

    // When X18 is listed, a long click on view selects the parent row and runs X18.
    void listenLongClick(View view)
    {
        if (longClickEnabled)
        {
            // Returning true consumes the long click, so no click (X1) follows it.
            view.setOnLongClickListener(new View.OnLongClickListener()
            {
                @Override
                public boolean onLongClick(View v)
                {
                    selectParentRow();
                    runJob("X18");
                    return true;
                }
            });
        }
    }

    // When X2 or X3 is listed, view runs X2 on gaining and X3 on losing the focus (each if listed).
    void listenFocus(View view)
    {
        if (focusEnabled || blurEnabled)
        {
            view.setOnFocusChangeListener(new View.OnFocusChangeListener()
            {
                @Override
                public void onFocusChange(View v, boolean hasFocus)
                {
                    // The switches are read again here, so a later setText2 can silence X2 or X3
                    // without removing the listener.
                    if (hasFocus && focusEnabled)
                        runJob("X2");
                    else if (!hasFocus && blurEnabled)
                        runJob("X3");
                }
            });
        }
    }

    // Removes the click, long click and focus listeners from view.
    void dropListeners(View view)
    {
        view.setOnClickListener(null);
        view.setOnLongClickListener(null);
        view.setOnFocusChangeListener(null);
    }

    // Text shown by the view (a TextView), read on the UI thread; format while there is no view.
    String shownText()
    {
        // The view is checked again on the UI thread because it can be gone by then. It must be a
        // TextView, or the cast throws. If the action never runs, result keeps its starting value
        // "".
        if (getView() == null)
            return format;

        final StringHolder result = new StringHolder("");
        CUtil.runOnUiThread(true, form.uiHandler, new UiAction()
        {
            @Override
            public void run()
            {
                TextView view = (TextView) getView();
                result.value = (view != null) ? view.getText().toString() : format;
            }
        });
        return result.value;
    }

    // Text kept as the value.
    @Override
    public void setCaption(String text)
    {
        // Only the stored text changes; the view is not updated here.
        defaultText = text;
    }

    // Width
    @Override
    public void setSelectedIndex(int value)
    {
        // On axis 1 with zoomLevel 2 the value is scaled before it is stored, so the bounds and
        // the view both hold the scaled value.
        if (form.axisIndex == 1 && CDadosCarregados.zoomLevel == 2)
            value = form.scaleWidth(value);
        views[form.axisIndex].setWidth(value);
        View view = getView();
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
        View view = getView();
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
        View view = getView();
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
        View view = getView();
        if (view != null)
        {
            AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams) view.getLayoutParams();
            lp.height = form.convertUnits(value, 2);
            view.setLayoutParams(lp);
        }
    }

    // Shows or hides the control.
    @Override
    public void applyEnabled(boolean value)
    {
        View view = getView();
        if (view != null)
            view.setVisibility(value ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Every event is turned off, then only the ones listed (X1 click, X2 focus, X3 blur, X6
     * change, X18 long click) are turned back on. Each control reacts to those it supports.
     */
    @Override
    public void setText2(String text2)
    {
        // All switches are cleared first, so an empty text2 turns every event off. text2 must not
        // be null. Tokens are split at CDadosCarregados.tokenSeparator and compared ignoring case;
        // unknown tokens are skipped.
        clickEnabled = false;
        focusEnabled = false;
        blurEnabled = false;
        changeEnabled = false;
        longClickEnabled = false;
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
            else if (evn.equalsIgnoreCase("X6"))
                changeEnabled = true;
            else if (evn.equalsIgnoreCase("X18"))
                longClickEnabled = true;
        }
    }

    @Override
    public void setStyle(String value)
    {
        format = value;
    }

    // Enables or disables the control for input.
    @Override
    public void setVisible(boolean visible)
    {
        // With active false, runJob skips every event of this control, not only input on the view.
        active = visible;
        View view = getView();
        if (view != null)
            view.setEnabled(visible);
    }

    @Override
    public void setSize(int value)
    {
        flags = value;
    }

    @Override
    public String getText2()
    {
        // Returns the control's value, not the event string given to setText2.
        return getValue();
    }

    @Override
    public int getMaxValue()
    {
        // Returns the height of the current bounds.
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
        // Returns the left (x) of the current bounds.
        return views[form.axisIndex].getX();
    }

    @Override
    public int getHeight()
    {
        // Returns the top (y) of the current bounds.
        return views[form.axisIndex].getY();
    }

    @Override
    public int getPosition()
    {
        // Returns the width of the current bounds.
        return views[form.axisIndex].getWidth();
    }
}
