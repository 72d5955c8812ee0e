package com.milerel.kclientlibv40;

/**
 * Design-unit rectangle of a control for one orientation. FormControl keeps two of them in views[]
 * (slot 0 portrait/design, slot 1 the second layout) and reads the one form.axisIndex picks. The
 * rectangle is held as its four edges. width and height are cached and follow the edges: setRect
 * and measure() recompute them, and the setters move the opposite edge so the two stay in step.
 * length is a separate per-orientation extent (the line thickness of a type 10 shape in mode 1).
 *
 * The subclasses read the same values under several names: getX, getLeft, getOffsetX, getBaseX,
 * x() and left() all give the left edge; getY, getTop, getOffsetY, getBaseY, y() and top() the top
 * edge; getWidth/width() and getHeight/height() the size.
 */
public class ViewBounds
{
    /**
     * After measure(), left <= right and top <= bottom.
     */
    int left = 0;
    int top = 0;
    int right = 0;
    int bottom = 0;
    int width = 0;
    int height = 0;
    int length = 0;

    public ViewBounds()
    {
    }

    /**
     * Sets the four edges and measures. Edges given in the wrong order are swapped, so (10, 0, 0,
     * 5) gives left 0, right 10.
     */
    public void setRect(int l, int t, int r, int b)
    {
        left = l;
        top = t;
        right = r;
        bottom = b;
        measure();
    }

    /**
     * Puts the edges in order and recomputes width and height from them.
     */
    public void measure()
    {
        if (right < left)
        {
            int swap = left;
            left = right;
            right = swap;
        }
        if (bottom < top)
        {
            int swap = top;
            top = bottom;
            bottom = swap;
        }
        // Never negative after the swaps above.
        width = right - left;
        height = bottom - top;
    }

    /**
     * Drops the derived length. The rectangle itself is kept, so a following measure() gives the
     * same width and height again.
     */
    public void clear()
    {
        length = 0;
    }

    public void setLength(int value)
    {
        length = value;
    }

    public int getLength()
    {
        return length;
    }

    // Moving keeps the size: the right (or bottom) edge follows.
    public void setX(int value)
    {
        // Relies on the cached width being current. For example, left 5, width 20, setX(30) gives
        // right 50.
        left = value;
        right = value + width;
    }

    public void setY(int value)
    {
        top = value;
        bottom = value + height;
    }

    // Resizing keeps the left (or top) edge.
    public void setWidth(int value)
    {
        // Nothing is checked here: left 10 with setWidth(-4) gives right 6. A later measure() then
        // gives left 6, right 10, width 4.
        width = value;
        right = left + value;
    }

    public void setHeight(int value)
    {
        height = value;
        bottom = top + value;
    }

    public int getX()
    {
        return left;
    }

    public int getY()
    {
        return top;
    }

    public int getWidth()
    {
        return width;
    }

    public int getHeight()
    {
        return height;
    }
}
