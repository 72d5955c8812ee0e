package com.milerel.kclientlibv40;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.TypedValue;
import android.view.View;
import android.widget.AbsoluteLayout;

import java.io.IOException;

/**
 * Drawing surface (PGDTIP 7). Everything drawn on it goes into a bitmap the size of the control,
 * held by drawView together with a Canvas on it (drawView.canvas). The draw commands of the form
 * (lines, rectangles, shapes, text, images) and the barcode writers paint on that canvas; the view
 * shows the bitmap over its background colour. The drawing stays until the control is dropped, and
 * saveTo writes it, background included, to an image file.
 *
 * Coordinates passed to the draw methods are pixels of the control (the callers convert them).
 * attributes holds the current pen: the colour set by setColor, the font set by setFont and the
 * image index set by setImageIndex.
 */
public class ControlView extends SingleViewControl
{
    /**
     * Current drawing attributes.
     */
    public static class DrawAttributes
    {
        public int color = Color.BLACK;         // Pen colour.
        public int penWidth = 1;
        public String fontName = "";
        public int fontSize = 10;
        public boolean bold = false;
        public boolean italic = false;
        public int textColor = Color.BLACK;
        /**
         * The index is 1-based, matching the frame argument of formatStyle.
         */
        public int imageIndex = 1;
    }

    /**
     * The view: draws its bitmap. The bitmap follows the view size; when the size changes the
     * drawing is copied to the new bitmap from the top left corner.
     */
    public static class DrawView extends View
    {
        public Bitmap bitmap;
        public Canvas canvas;
        ControlView owner;
        final Paint borderPaint = new Paint();

        public DrawView(ControlView owner, Context context, int width, int height)
        {
            super(context);
            this.owner = owner;
            borderPaint.setStyle(Paint.Style.STROKE);
            resize(width, height);
        }

        /**
         * Gives the view a bitmap of the given pixel size. The current drawing is kept, cropped
         * to the new size.
         */
        void resize(int width, int height)
        {
            // Bitmap.createBitmap rejects a zero size, so the bitmap is at least 1x1.
            if (width < 1) width = 1;
            if (height < 1) height = 1;
            // At the same size the bitmap and canvas are kept, and with them the drawing.
            if (bitmap != null && bitmap.getWidth() == width && bitmap.getHeight() == height)
                return;

            Bitmap fresh = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            fresh.eraseColor(Color.TRANSPARENT);
            Canvas freshCanvas = new Canvas(fresh);
            // The old drawing is copied at 0,0. A larger bitmap leaves the new area transparent; a
            // smaller one crops the right and bottom.
            if (bitmap != null)
                freshCanvas.drawBitmap(bitmap, 0, 0, null);
            bitmap = fresh;
            canvas = freshCanvas;
        }

        // Takes a bitmap drawn earlier (by the same control) as the current drawing.
        void useBitmap(Bitmap drawing, int width, int height)
        {
            // A Canvas needs a mutable bitmap, so an immutable one is copied.
            bitmap = drawing.isMutable() ? drawing : drawing.copy(Bitmap.Config.ARGB_8888, true);
            canvas = new Canvas(bitmap);
            resize(width, height);
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh)
        {
            super.onSizeChanged(w, h, oldw, oldh);
            // A zero size, as while hidden, is ignored so the drawing is not cropped to 1x1.
            if (w > 0 && h > 0)
                resize(w, h);
        }

        @Override
        protected void onDraw(Canvas c)
        {
            super.onDraw(c);
            if (bitmap != null)
                c.drawBitmap(bitmap, 0, 0, CDadosCarregados.bitmapPaint);
            // The frame is drawn on the view, not into the bitmap. It therefore never covers the
            // drawing and is not written by saveTo.
            if (owner != null && owner.source == ValueSource.STANDARD)
            {
                borderPaint.setColor(CUtil.parseColorOrBlack(owner.backColor));
                // The one-pixel stroke is drawn at width - 1 and height - 1 so its right and
                // bottom edges fall inside the view.
                c.drawRect(0, 0, getWidth() - 1, getHeight() - 1, borderPaint);
            }
        }
    }

    public DrawView drawView = null;
    public DrawAttributes attributes = new DrawAttributes();

    Bitmap savedDrawing = null;     // Drawing kept while the control has no view.

    public ControlView()
    {
        super(7);
    }

    int pixelWidth()
    {
        return form.convertUnits(views[form.axisIndex].getWidth(), 1);
    }

    int pixelHeight()
    {
        return form.convertUnits(views[form.axisIndex].getHeight(), 2);
    }

    // Canvas to draw on, or null before the view exists.
    Canvas drawCanvas()
    {
        return (drawView == null) ? null : drawView.canvas;
    }

    Paint newPaint()
    {
        Paint p = new Paint();
        p.setAntiAlias(true);
        return p;
    }

    /**
     * Draws a line from (x1, y1) to (x2, y2) with the current pen colour and width.
     */
    public void setBounds(int x1, int y1, int x2, int y2)
    {
        Canvas c = drawCanvas();
        // Draw calls made before the view exists are dropped, not queued.
        if (c == null)
            return;
        Paint p = newPaint();
        p.setStyle(Paint.Style.STROKE);
        p.setColor(attributes.color);
        p.setStrokeWidth(attributes.penWidth);
        c.drawLine(x1, y1, x2, y2, p);
        drawView.invalidate();
    }

    /**
     * Draws a rectangle with corners (x1, y1) and (x2, y2): a frame of the given colour and width
     * (none when width is 0 or less), filled with fillColor when fill is set. The width becomes
     * the pen width for later lines.
     */
    public void setFormat(int x1, int y1, int x2, int y2, int color, int width, boolean fill, int fillColor)
    {
        // The pen width is kept even when there is no canvas yet.
        if (width > 0)
            attributes.penWidth = width;
        Canvas c = drawCanvas();
        if (c == null)
            return;
        // The corners are ordered, so the two points may come in any order.
        RectF r = new RectF(Math.min(x1, x2), Math.min(y1, y2), Math.max(x1, x2), Math.max(y1, y2));
        Paint p = newPaint();
        if (fill)
        {
            p.setStyle(Paint.Style.FILL);
            p.setColor(fillColor);
            c.drawRect(r, p);
        }
        // The frame is drawn after the fill, so it lies on top.
        if (width > 0)
        {
            p.setStyle(Paint.Style.STROKE);
            p.setColor(color);
            p.setStrokeWidth(width);
            c.drawRect(r, p);
        }
        drawView.invalidate();
    }

    /**
     * Draws a shape in the box (x, y, width, height): 2 ellipse, 3 rounded rectangle, 4 line from
     * the top left to the bottom right corner, anything else a rectangle. The outline uses color
     * and the current pen width; fill paints the inside with fillColor first.
     */
    public void setShape(int x, int y, int width, int height, int color, int shape, boolean fill, int fillColor)
    {
        Canvas c = drawCanvas();
        if (c == null)
            return;
        Paint p = newPaint();
        p.setStrokeWidth(attributes.penWidth);
        if (shape == 4)
        {
            p.setStyle(Paint.Style.STROKE);
            p.setColor(color);
            c.drawLine(x, y, x + width, y + height, p);
            drawView.invalidate();
            return;
        }

        // A negative width or height draws the box on the other side. For example, x 10 with width
        // -4 spans 6..10.
        RectF r = new RectF(Math.min(x, x + width), Math.min(y, y + height),
                Math.max(x, x + width), Math.max(y, y + height));
        // The corner radius is a quarter of the shorter side: 80x40 gives 10.
        float radius = Math.min(r.width(), r.height()) / 4f;
        // Pass 0 fills and pass 1 draws the outline over it. Pass 0 is skipped without fill.
        for (int pass = 0; pass < 2; pass++)
        {
            if (pass == 0)
            {
                if (!fill)
                    continue;
                p.setStyle(Paint.Style.FILL);
                p.setColor(fillColor);
            }
            else
            {
                p.setStyle(Paint.Style.STROKE);
                p.setColor(color);
            }
            if (shape == 2)
                c.drawOval(r, p);
            else if (shape == 3)
                c.drawRoundRect(r, radius, radius, p);
            else
                c.drawRect(r, p);
        }
        drawView.invalidate();
    }

    /**
     * Writes the control's text (its caption) into the box (left, top, width, height) in the
     * given colour (a transparent colour takes the text colour of setFont). The font is the one
     * set by setFont, at fontSize when that is above 0; styleFlags uses the font attribute codes
     * (1 bold, 2 underline, 3 italic, 4 bold italic, 5 bold underline, 6 bold italic underline, 7
     * italic underline), and 0 takes bold and italic from setFont. Lines are broken at line
     * feeds and aligned as setSize says (1-3 left/centre/right at the top; 4-9 as 1-3 but
     * centred, then at the bottom).
     */
    public void setStyle(int left, int top, int width, int height, int color, int fontSize, int styleFlags)
    {
        Canvas c = drawCanvas();
        if (c == null)
            return;
        // Without style flags the bold and italic set by setFont apply.
        if (styleFlags <= 0)
        {
            // This maps setFont's bold and italic to the attribute codes. With neither set, the
            // value stays 0 or below, which means a plain typeface.
            if (attributes.bold && attributes.italic)
                styleFlags = 4;
            else if (attributes.bold)
                styleFlags = 1;
            else if (attributes.italic)
                styleFlags = 3;
        }
        Paint p = newPaint();
        // Alpha 0 means "use setFont's text colour", so a fully transparent colour such as
        // 0x00FF0000 draws in that colour.
        p.setColor(Color.alpha(color) != 0 ? color : attributes.textColor);
        p.setTypeface(CUtil.createTypeface(attributes.fontName, styleFlags));
        int size = (fontSize > 0) ? fontSize : attributes.fontSize;
        p.setTextSize(textPixels(size));
        p.setUnderlineText(styleFlags == 2 || styleFlags == 5 || styleFlags == 6 || styleFlags == 7);
        drawTextBox(c, p, defaultText.equals("") ? format : defaultText, left, top, width, height, flags);
        drawView.invalidate();
    }

    float textPixels(int size)
    {
        return TypedValue.applyDimension(CDadosCarregados.textSizeUnit, form.scaleValue(size),
                form.getResources().getDisplayMetrics());
    }

    void drawTextBox(Canvas c, Paint p, String text, int left, int top, int width, int height, int align)
    {
        // CRLF and lone CR become LF. The -1 keeps trailing empty lines so they count toward the
        // height; "A\n" is two lines.
        String[] lines = text.replace("\r\n", "\n").replace('\r', '\n').split("\n", -1);
        Paint.FontMetrics fm = p.getFontMetrics();
        // ascent is negative, so this is the full height of one line.
        float lineHeight = fm.descent - fm.ascent;
        float total = lineHeight * lines.length;

        // For example, align 5 and align 8 both give column 2. 0 or below is left.
        int column = (align <= 0) ? 1 : ((align - 1) % 3) + 1;   // 1 left, 2 centre, 3 right
        float startY;
        // Text taller than the box starts above it and is cut by the clip.
        if (align >= 7)
            startY = top + height - total;
        else if (align >= 4)
            startY = top + (height - total) / 2f;
        else
            startY = top;

        c.save();
        c.clipRect(left, top, left + width, top + height);
        // drawText takes the baseline, so the negative ascent is subtracted to put the top of the
        // first line at startY.
        float y = startY - fm.ascent;
        for (String line : lines)
        {
            float tw = p.measureText(line);
            float x;
            if (column == 2)
                x = left + (width - tw) / 2f;
            else if (column == 3)
                x = left + width - tw;
            else
                x = left;
            c.drawText(line, x, y, p);
            y += lineHeight;
        }
        c.restore();
    }

    /**
     * Draws an image file into the box (left, top, width, height) and returns "" or the error
     * text. The file may be a strip of frameCount equal frames side by side; frame (1-based)
     * picks one, 0 or less takes the current image index. scaleMode: 1 stretch to the box, 2 fit
     * inside the box keeping the proportions, 3 natural size centred, anything else natural size
     * from the top left corner, cropped to the box. A background colour that is not transparent
     * fills the box first. A bare file name is looked for in the application folder.
     */
    public String formatStyle(int left, int top, int width, int height, int frame, String path, int scaleMode,
                              int frameCount, int backColor)
    {
        Canvas c = drawCanvas();
        if (c == null)
            return "Draw control not created!";

        String file = path;
        // A path without '/' counts as bare, even one with backslashes, and is joined to appPath
        // with a backslash.
        if (file.indexOf('/') < 0)
            file = CUtil.normalizePath(CDadosCarregados.appPath + "\\" + file);
        file = CUtil.resolveResourcePath(file, form.currentText);

        Bitmap image;
        try
        {
            // OutOfMemoryError is not an Exception, so it is caught by its own type. decodeFile
            // gives null for a file it cannot read.
            image = BitmapFactory.decodeFile(file);
        }
        catch (OutOfMemoryError e)
        {
            return "Error loading image file!\r\n" + path + "\r\n" + e.getMessage();
        }
        if (image == null)
            return "Error loading image file!\r\n" + path;

        Rect src = new Rect(0, 0, image.getWidth(), image.getHeight());
        if (frameCount > 1)
        {
            // The frame is clamped to 1..frameCount. Frame width uses integer division: 100 px
            // with 3 frames gives 33 each, leaving the last column unused.
            int index = (frame > 0) ? frame : attributes.imageIndex;
            if (index < 1) index = 1;
            if (index > frameCount) index = frameCount;
            int frameWidth = image.getWidth() / frameCount;
            src = new Rect((index - 1) * frameWidth, 0, index * frameWidth, image.getHeight());
        }

        // The clip is saved and restored so it does not limit later drawing.
        c.save();
        c.clipRect(left, top, left + width, top + height);
        if (Color.alpha(backColor) != 0)
        {
            Paint bg = new Paint();
            bg.setColor(backColor);
            c.drawRect(left, top, left + width, top + height, bg);
        }

        float sw = src.width();
        float sh = src.height();
        RectF dest;
        if (scaleMode == 1)
        {
            dest = new RectF(left, top, left + width, top + height);
        }
        else if (scaleMode == 2)
        {
            // Box 100x50 with a 200x200 image gives ratio 0.25, a 50x50 image at left + 25.
            float ratio = Math.min(width / sw, height / sh);
            float dw = sw * ratio;
            float dh = sh * ratio;
            float dl = left + (width - dw) / 2f;
            float dt = top + (height - dh) / 2f;
            dest = new RectF(dl, dt, dl + dw, dt + dh);
        }
        else if (scaleMode == 3)
        {
            // An image larger than the box gets a negative offset and is cut by the clip.
            float dl = left + (width - sw) / 2f;
            float dt = top + (height - sh) / 2f;
            dest = new RectF(dl, dt, dl + sw, dt + sh);
        }
        else
        {
            dest = new RectF(left, top, left + sw, top + sh);
        }
        c.drawBitmap(image, src, dest, CDadosCarregados.bitmapPaint);
        c.restore();
        drawView.invalidate();
        return "";
    }

    /**
     * Font for text drawn later: name, size, bold and italic (1 = on) and text colour.
     */
    public void setFont(String fontName, int fontSize, int bold, int italic, int textColor)
    {
        attributes.fontName = fontName;
        // A size of 0 or below keeps the previous size. Bold and italic are on only for 1, and the
        // text colour is always replaced.
        if (fontSize > 0)
            attributes.fontSize = fontSize;
        attributes.bold = bold == 1;
        attributes.italic = italic == 1;
        attributes.textColor = textColor;
    }

    // Frame of a multi-frame image used when a draw command gives none.
    public void setImageIndex(int imageIndex)
    {
        attributes.imageIndex = imageIndex;
    }

    // Pen colour for later lines.
    public void setColor(int color)
    {
        attributes.color = color;
    }

    /**
     * Saves the drawing over the control's background colour. type: 2 JPEG, 4 PCX, 5 PNG, 3 GIF
     * (not written), anything else BMP. Must run on the UI thread; errors are thrown to the
     * caller.
     */
    public void saveTo(String file, int type) throws IOException
    {
        // Without a view the saved drawing is used. Without either, only the background is
        // written, at the control's size.
        Bitmap drawing = (drawView != null) ? drawView.bitmap : savedDrawing;
        int w = (drawing != null) ? drawing.getWidth() : Math.max(1, pixelWidth());
        int h = (drawing != null) ? drawing.getHeight() : Math.max(1, pixelHeight());

        Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        // A transparent background is saved as white.
        if (CUtil.StringToInt(foreColor) < 0)
            out.eraseColor(Color.WHITE);
        else
            out.eraseColor(CUtil.parseColorOrBlack(foreColor));
        // The frame drawn by onDraw is not part of the bitmap, so it is not saved.
        if (drawing != null)
            new Canvas(out).drawBitmap(drawing, 0, 0, null);

        CUtil.saveBitmapFile(out, type, false, file, false);
    }

    @Override
    public boolean createView(AbsoluteLayout layout, int id, Context context, View convertView)
    {
        int w = pixelWidth();
        int h = pixelHeight();
        if (convertView == null)
        {
            drawView = new DrawView(this, context, w, h);
        }
        else
        {
            drawView = (DrawView) convertView;
            drawView.owner = this;
            // A reused view starts from this control's own drawing, or an empty one.
            drawView.bitmap = null;
            drawView.canvas = null;
            drawView.resize(w, h);
        }
        if (savedDrawing != null)
        {
            // The saved drawing now belongs to the view; clearing it keeps isValid as its only
            // source.
            drawView.useBitmap(savedDrawing, w, h);
            savedDrawing = null;
        }

        setEnabled(enabled);
        setValue(foreColor);
        setVisible(active);
        setSource(source);

        placeView(layout, id, drawView, convertView);

        if (clickEnabled)
            drawView.setOnClickListener(clickListener(true));
        listenLongClick(drawView);
        return true;
    }

    @Override
    public View getView()
    {
        return drawView;
    }

    // Relayouts for the current orientation; the drawing is kept, cropped to the new size.
    @Override
    public void reset()
    {
        if (drawView != null)
        {
            drawView.resize(pixelWidth(), pixelHeight());
            drawView.setLayoutParams(boundsParams());
            drawView.invalidate();
        }
    }

    // Drops the view; the drawing is kept for the next createView.
    @Override
    public boolean isValid()
    {
        if (drawView != null)
        {
            // The bitmap is kept for the next createView. owner is cleared so the detached view
            // stops drawing this control's frame.
            savedDrawing = drawView.bitmap;
            dropListeners(drawView);
            drawView.owner = null;
        }
        drawView = null;
        return true;
    }

    @Override
    public void refresh()
    {
        if (drawView != null)
            drawView.invalidate();
    }

    // Background colour under the drawing; negative is transparent.
    @Override
    public void setValue(String value)
    {
        foreColor = value;
        if (drawView != null)
        {
            // A negative value such as "-1" shows the views behind through the undrawn parts.
            if (CUtil.StringToInt(value) < 0)
                drawView.setBackgroundColor(Color.TRANSPARENT);
            else
                drawView.setBackgroundColor(CUtil.parseColorOrBlack(value));
        }
    }

    // STANDARD draws a one pixel frame in the text colour (backColor).
    @Override
    public void setSource(ValueSource src)
    {
        source = src;
        if (drawView != null)
            drawView.invalidate();
    }

    // Frame colour.
    @Override
    public void setName(String value)
    {
        backColor = value;
        if (drawView != null)
            drawView.invalidate();
    }

    // Text written by the text draw command: the caption (setCaption), else the style text
    // (setStyle).
    @Override
    public String getValue()
    {
        return defaultText.equals("") ? format : defaultText;
    }
}
