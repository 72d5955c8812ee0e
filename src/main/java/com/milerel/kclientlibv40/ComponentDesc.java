package com.milerel.kclientlibv40;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.RectF;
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
public class ComponentDesc extends SingleViewControl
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

    public ComponentDesc()
    {
        super(10);
    }

    // Brings layoutMask up to date with parts.
    void syncLayout()
    {
        // A null parts counts as empty and gives the all-sides mask.
        String mask = (parts == null) ? "" : parts.trim();
        // Turning every 0 and 1 into a space leaves only blanks when all four characters are
        // flags. For example "1010" is accepted, while "10x1" or "101" fall back to "1111". "0000"
        // is accepted and draws no side.
        if (mask.length() == 4 && mask.replace('0', ' ').replace('1', ' ').trim().equals(""))
            layoutMask = mask;
        else
            layoutMask = "1111";
    }

    /**
     * Paints the shape over the whole view. Called by CanvasView.onDraw with its shared paint.
     */
    public void draw(Canvas canvas, Paint paint)
    {
        // parts can change after createView, so the mask is rebuilt on every draw.
        syncLayout();
        int axis = form.axisIndex;

        // Once the view is laid out its own size is used. Before that, the design bounds of the
        // current axis are converted to pixels.
        float w = (canvasView != null && canvasView.getWidth() > 0) ? canvasView.getWidth()
                : form.convertUnits(views[axis].getWidth(), 1);
        float h = (canvasView != null && canvasView.getHeight() > 0) ? canvasView.getHeight()
                : form.convertUnits(views[axis].getHeight(), 2);
        // A zero-sized area has nothing to paint.
        if (w <= 0 || h <= 0)
            return;

        // A negative colour value means none. For example "-1" leaves the shape unfilled and "-1"
        // as backColor leaves it without border.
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
        // A line is at least one pixel wide, so a line whose unit converts to 0 still shows.
        if (mode == 1 && stroke < 1)
            stroke = 1;
        // A zero stroke turns the border off for every shape.
        if (stroke <= 0)
            hasBorder = false;

        paint.setAntiAlias(true);
        // The paint is shared by CanvasView, so the dash effect is cleared here and again after
        // drawing. Otherwise it would carry over to the next draw.
        paint.setPathEffect(null);
        paint.setStrokeWidth(stroke);
        // Dash lengths grow with the stroke. With stroke 2: dashed is 9 on, 6 off; dotted is 3 on,
        // 3 off; dash-dot is 9, 3, 3, 3.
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
            // Without a border colour the line takes the fill colour.
            paint.setColor(hasBorder ? borderColor : fillColor);
            if (w >= h)
                canvas.drawLine(0, h / 2f, w, h / 2f, paint);
            else
                canvas.drawLine(w / 2f, 0, w / 2f, h, paint);
            paint.setPathEffect(null);
            return;
        }

        // The rectangle is inset by half the stroke so the whole border stays inside the view. For
        // example, stroke 4 on 100x50 gives 2,2 to 98,48.
        float half = hasBorder ? stroke / 2f : 0;
        RectF rect;
        if (mode == 4)
        {
            // Circle on the shorter side, centred along the longer one.
            float d = Math.min(w, h);
            float left = (w - d) / 2f;
            float top = (h - d) / 2f;
            // For example, w 100 and h 40 give d 40 and left 30, so the circle spans x 30..70.
            rect = new RectF(left + half, top + half, left + d - half, top + d - half);
        }
        else
        {
            rect = new RectF(half, half, w - half, h - half);
        }

        // The radius is stored in design units for each orientation and is converted for the
        // current one.
        float radius = flag ? form.toPixels(values[axis]) : 0;
        boolean allSides = layoutMask.equals("1111");

        // The fill is painted before the border so the border lies on top.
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
            // Ovals and rounded rectangles ignore the side mask; it applies only to a plain
            // rectangle.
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
                // Each side line runs the full width or height of the view, so adjacent sides
                // cross at the corners.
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
                    // The view can be dropped by isValid before this action runs, so it is checked
                    // again here.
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
            // A reused view still points to its previous owner, so it is rebound to draw this
            // shape.
            canvasView = (CanvasView) convertView;
            canvasView.renderer = this;
        }
        // The view itself stays transparent; the fill colour is painted by draw.
        canvasView.setBackgroundColor(0);

        setEnabled(enabled);
        setVisible(active);

        placeView(layout, id, canvasView, convertView);

        // Unlike the long click, a click does not select the parent row.
        if (clickEnabled)
            canvasView.setOnClickListener(clickListener(false));
        listenLongClick(canvasView);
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
        // The cached size follows the bounds of the current orientation.
        width = views[axis].getWidth();
        height = views[axis].getHeight();
        if (canvasView != null)
        {
            canvasView.setLayoutParams(boundsParams());
            canvasView.invalidate();
        }
    }

    @Override
    public boolean isValid()
    {
        // Listeners are removed so the detached view no longer calls into this control.
        if (canvasView != null)
            dropListeners(canvasView);
        canvasView = null;
        return true;
    }

    // Width; the shape is redrawn at the new size.
    @Override
    public void setSelectedIndex(int value)
    {
        // The width is read after the base call, so the cached value matches the bounds it set.
        super.setSelectedIndex(value);
        width = views[form.axisIndex].getWidth();
        if (canvasView != null)
            canvasView.invalidate();
    }

    // Height; the shape is redrawn at the new size.
    @Override
    public void setPosition(int value)
    {
        super.setPosition(value);
        height = views[form.axisIndex].getHeight();
        if (canvasView != null)
            canvasView.invalidate();
    }

    @Override
    public void refresh()
    {
        invalidateView();
    }

    // Fill colour.
    @Override
    public void setValue(String value)
    {
        // For a shape the value is the fill colour, not text.
        foreColor = value;
        invalidateView();
    }

    @Override
    public void setSource(ValueSource src)
    {
        source = src;
        invalidateView();
    }

    // Border colour.
    @Override
    public void setName(String value)
    {
        // For a shape the name is the border colour.
        backColor = value;
        invalidateView();
    }

    // A shape has no text of its own; the caption is only kept as its value text.
    @Override
    public String getValue()
    {
        return defaultText;
    }
}
