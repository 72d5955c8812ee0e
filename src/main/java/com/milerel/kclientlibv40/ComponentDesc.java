package com.milerel.kclientlibv40;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.view.View;
import android.widget.AbsoluteLayout;

/**
 * Drawn shape (PGDTIP 10) that groups the controls after it: each following control with a CUSTOM
 * source takes it as its binding, keeps its own background transparent and is inset by the
 * shape's border (FormControl.calcRange). The shape is painted by a CanvasView, which hands
 * drawing back to draw(Canvas, Paint).
 *
 * Row fields, as FormControl.configure loads them: mode is the shape (1 line, 3 ellipse, 4 circle
 * centred on the longer side, anything else a rectangle), unit the border width in design units,
 * count the line style (2 dashed, 3 dotted, 4 dash-dot, otherwise solid), flag the rounded
 * corners with values[axis] as their radius, backColor the border colour and parts the first
 * field of the extra option list: for a rectangle, a four-character mask of the sides drawn (left,
 * top, right, bottom, '1' = drawn). The fill colour is the control value (foreColor, set through
 * setValue); a negative value leaves the shape unfilled.
 */
public class ComponentDesc extends FormControl
{
    public CanvasView canvasView = null;

    public boolean attached = false;    // Some later control is bound to this one.
    public boolean excluded = false;    // Skipped by the form's property commands addressed by type.
    public int width = 0;               // Design width and height in the current layout.
    public int height = 0;
    public int mode = 0;
    public int unit = 0;
    public int count = 0;
    public boolean flag = false;
    public int[] values = new int[2];
    public String parts = "";

    // Side mask as the bound controls read it: parts when it is four 0/1 flags, else all sides.
    public String layoutMask = "1111";

    boolean clickEnabled = true;
    boolean longClickEnabled = true;

    public ComponentDesc()
    {
        level = 10;
        index = 0;
        views = new ViewBounds[2];
        views[0] = new ViewBounds();
        views[1] = new ViewBounds();
        name = "";
    }

    // Brings layoutMask up to date with parts.
    void syncLayout()
    {
        String mask = (parts == null) ? "" : parts.trim();
        if (mask.length() == 4 && mask.replace('0', ' ').replace('1', ' ').trim().equals(""))
            layoutMask = mask;
        else
            layoutMask = "1111";
    }

    void runJob(String event)
    {
        if (!form.finished && active)
        {
            new ScriptCommands(new Handler(), form).runLocalJob(form.formId, type, event);
        }
    }

    /**
     * Paints the shape over the whole view. Called by CanvasView.onDraw with its shared paint.
     */
    public void draw(Canvas canvas, Paint paint)
    {
        syncLayout();
        int axis = form.axisIndex;

        float w = (canvasView != null && canvasView.getWidth() > 0) ? canvasView.getWidth()
                : form.convertUnits(views[axis].getWidth(), 1);
        float h = (canvasView != null && canvasView.getHeight() > 0) ? canvasView.getHeight()
                : form.convertUnits(views[axis].getHeight(), 2);
        if (w <= 0 || h <= 0)
            return;

        boolean hasFill = CUtil.StringToInt(foreColor) >= 0;
        int fillColor = CUtil.parseColorOrBlack(foreColor);
        boolean hasBorder = CUtil.StringToInt(backColor) >= 0;
        int borderColor = CUtil.parseColorOrBlack(backColor);

        // A line takes its thickness from the length of the current bounds (mode 1 stores the
        // unit there per layout); the other shapes use the unit in pixels.
        float stroke;
        if (mode == 1 && views[axis].getLength() > 0)
            stroke = form.convertUnits(views[axis].getLength(), 2);
        else
            stroke = form.toPixels(unit);
        if (mode == 1 && stroke < 1)
            stroke = 1;
        if (stroke <= 0)
            hasBorder = false;

        paint.setAntiAlias(true);
        paint.setPathEffect(null);
        paint.setStrokeWidth(stroke);
        if (count == 2)
            paint.setPathEffect(new DashPathEffect(new float[] {stroke * 3 + 3, stroke * 2 + 2}, 0));
        else if (count == 3)
            paint.setPathEffect(new DashPathEffect(new float[] {stroke + 1, stroke + 1}, 0));
        else if (count == 4)
            paint.setPathEffect(new DashPathEffect(new float[] {stroke * 3 + 3, stroke + 1, stroke + 1, stroke + 1}, 0));

        if (mode == 1)
        {
            // A line along the longer side, centred across the shorter one.
            if (!hasBorder && !hasFill)
                return;
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(hasBorder ? borderColor : fillColor);
            if (w >= h)
                canvas.drawLine(0, h / 2f, w, h / 2f, paint);
            else
                canvas.drawLine(w / 2f, 0, w / 2f, h, paint);
            paint.setPathEffect(null);
            return;
        }

        float half = hasBorder ? stroke / 2f : 0;
        RectF rect;
        if (mode == 4)
        {
            // Circle on the shorter side, centred along the longer one.
            float d = Math.min(w, h);
            float left = (w - d) / 2f;
            float top = (h - d) / 2f;
            rect = new RectF(left + half, top + half, left + d - half, top + d - half);
        }
        else
        {
            rect = new RectF(half, half, w - half, h - half);
        }

        float radius = flag ? form.toPixels(values[axis]) : 0;
        boolean allSides = layoutMask.equals("1111");

        if (hasFill)
        {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(fillColor);
            if (mode == 3 || mode == 4)
                canvas.drawOval(rect, paint);
            else if (radius > 0)
                canvas.drawRoundRect(rect, radius, radius, paint);
            else
                canvas.drawRect(rect, paint);
        }

        if (hasBorder)
        {
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(borderColor);
            if (mode == 3 || mode == 4)
                canvas.drawOval(rect, paint);
            else if (radius > 0)
                canvas.drawRoundRect(rect, radius, radius, paint);
            else if (allSides)
                canvas.drawRect(rect, paint);
            else
            {
                // Only the sides the mask names: left, top, right, bottom.
                if (layoutMask.charAt(0) == '1')
                    canvas.drawLine(rect.left, 0, rect.left, h, paint);
                if (layoutMask.charAt(1) == '1')
                    canvas.drawLine(0, rect.top, w, rect.top, paint);
                if (layoutMask.charAt(2) == '1')
                    canvas.drawLine(rect.right, 0, rect.right, h, paint);
                if (layoutMask.charAt(3) == '1')
                    canvas.drawLine(0, rect.bottom, w, rect.bottom, paint);
            }
        }
        paint.setPathEffect(null);
    }

    // Redraws the shape on the UI thread.
    void invalidateView()
    {
        if (canvasView != null)
        {
            CUtil.runOnUiThread(false, form.uiHandler, new UiAction()
            {
                @Override
                public void run()
                {
                    if (canvasView != null)
                        canvasView.invalidate();
                }
            });
        }
    }

    @Override
    public boolean createView(AbsoluteLayout layout, int id, Context context, View convertView)
    {
        syncLayout();
        if (convertView == null)
            canvasView = new CanvasView(this, context);
        else
        {
            canvasView = (CanvasView) convertView;
            canvasView.renderer = this;
        }
        canvasView.setBackgroundColor(0);

        setEnabled2(enabled);
        setVisible(active);

        if (convertView == null)
        {
            canvasView.setId(id);
            selectedIndex = id;
            layout.addView(canvasView, id, new AbsoluteLayout.LayoutParams(
                    form.convertUnits(views[form.axisIndex].getWidth(), 1),
                    form.convertUnits(views[form.axisIndex].getHeight(), 2),
                    form.convertUnits(views[form.axisIndex].getX(), 1),
                    form.convertUnits(views[form.axisIndex].getY(), 2)));
        }
        else
        {
            AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams) canvasView.getLayoutParams();
            lp.x = form.convertUnits(views[form.axisIndex].getX(), 1);
            lp.y = form.convertUnits(views[form.axisIndex].getY(), 2);
            lp.width = form.convertUnits(views[form.axisIndex].getWidth(), 1);
            lp.height = form.convertUnits(views[form.axisIndex].getHeight(), 2);
            canvasView.setLayoutParams(lp);
        }

        if (clickEnabled)
        {
            canvasView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    runJob("X1");
                }
            });
        }
        if (longClickEnabled)
        {
            canvasView.setOnLongClickListener(new View.OnLongClickListener()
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
        canvasView.invalidate();
        return true;
    }

    @Override
    public View getView()
    {
        return canvasView;
    }

    @Override
    public void reset()
    {
        syncLayout();
        int axis = form.axisIndex;
        width = views[axis].getWidth();
        height = views[axis].getHeight();
        if (canvasView != null)
        {
            canvasView.setLayoutParams(new AbsoluteLayout.LayoutParams(
                    form.convertUnits(views[axis].getWidth(), 1),
                    form.convertUnits(views[axis].getHeight(), 2),
                    form.convertUnits(views[axis].getX(), 1),
                    form.convertUnits(views[axis].getY(), 2)));
            canvasView.invalidate();
        }
    }

    @Override
    public boolean isValid()
    {
        if (canvasView != null)
        {
            canvasView.setOnClickListener(null);
            canvasView.setOnLongClickListener(null);
        }
        canvasView = null;
        return true;
    }

    // A shape has no text of its own; the caption is only kept as its value text.
    @Override
    public void setCaption(String text)
    {
        defaultText = text;
    }

    // Width
    @Override
    public void setSelectedIndex(int value)
    {
        if (form.axisIndex == 1 && CDadosCarregados.zoomLevel == 2)
            value = form.scaleWidth(value);
        views[form.axisIndex].setWidth(value);
        width = value;
        if (canvasView != null)
        {
            AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams) canvasView.getLayoutParams();
            lp.width = form.convertUnits(value, 1);
            canvasView.setLayoutParams(lp);
            canvasView.invalidate();
        }
    }

    // Left
    @Override
    public void setColumnCount(int value)
    {
        if (form.axisIndex == 1 && CDadosCarregados.zoomLevel == 2)
            value = form.scaleWidth(value);
        views[form.axisIndex].setX(value);
        if (canvasView != null)
        {
            AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams) canvasView.getLayoutParams();
            lp.x = form.convertUnits(value, 1);
            canvasView.setLayoutParams(lp);
        }
    }

    // Top
    @Override
    public void setRowCount(int value)
    {
        if (form.axisIndex == 1 && CDadosCarregados.zoomLevel == 2)
            value = form.scaleHeight(value);
        views[form.axisIndex].setY(value);
        if (canvasView != null)
        {
            AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams) canvasView.getLayoutParams();
            lp.y = form.convertUnits(value, 2);
            canvasView.setLayoutParams(lp);
        }
    }

    // Height
    @Override
    public void setPosition(int value)
    {
        if (form.axisIndex == 1 && CDadosCarregados.zoomLevel == 2)
            value = form.scaleHeight(value);
        views[form.axisIndex].setHeight(value);
        height = value;
        if (canvasView != null)
        {
            AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams) canvasView.getLayoutParams();
            lp.height = form.convertUnits(value, 2);
            canvasView.setLayoutParams(lp);
            canvasView.invalidate();
        }
    }

    @Override
    public void refresh()
    {
        invalidateView();
    }

    // Shows or hides the shape.
    @Override
    public void applyEnabled(boolean value)
    {
        if (canvasView != null)
            canvasView.setVisibility(value ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Every event is turned off, then only X1 (click) and X18 (long click) are turned back on
     * when listed.
     */
    @Override
    public void setText2(String text2)
    {
        clickEnabled = false;
        longClickEnabled = false;
        if (text2.equals(""))
            return;

        CMyToken token = new CMyToken(text2, CDadosCarregados.tokenSeparator);
        while (token.HasTokens())
        {
            String evn = token.GetNextToken();
            if (evn.equalsIgnoreCase("X1"))
                clickEnabled = true;
            else if (evn.equalsIgnoreCase("X18"))
                longClickEnabled = true;
        }
    }

    // Fill colour.
    @Override
    public void setValue(String value)
    {
        foreColor = value;
        invalidateView();
    }

    @Override
    public void setSource(ValueSource src)
    {
        source = src;
        invalidateView();
    }

    @Override
    public void setStyle(String value)
    {
        format = value;
    }

    @Override
    public void setVisible(boolean visible)
    {
        active = visible;
        if (canvasView != null)
            canvasView.setEnabled(visible);
    }

    @Override
    public void setSize(int value)
    {
        flags = value;
    }

    // Border colour.
    @Override
    public void setName(String value)
    {
        backColor = value;
        invalidateView();
    }

    @Override
    public String getValue()
    {
        return defaultText;
    }

    @Override
    public String getText2()
    {
        return defaultText;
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
