/*
 * Shows a picture with a text label over it inside a bordered absolute-layout container, and runs
 * script jobs when the control is tapped or long-pressed. The form's generic setters and getters
 * are mapped onto picture properties. Position and size go into per-axis view bounds. Image and
 * label rectangles are either given through setBounds or derived by setSource from an inset. The
 * caption and alternate-file setters resolve file paths. refreshImage loads the picture either
 * through Picasso with a scale type or by decoding and composing bitmaps itself, adding a
 * pressed-state image when one is set. createView builds or reuses the child views, replays every
 * stored property onto them and wires the listeners, and isValid detaches them again.
 */
package com.milerel.kclientlibv40;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Handler;
import android.util.StateSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;

/**
 * Most setters store their value first and touch views only when container2 exists. That lets them
 * run before createView, which later replays the stored values onto the views it builds or reuses.
 */
public class PictureControl extends FormControl {
    /**
     * Prefix used by setCaption and setAltImageFile when resolving file names; while it is empty,
     * bare names are joined to CDadosCarregados.appPath instead.
     */
    String basePath = "";
    /**
     * Main picture path as resolved by setCaption; getText2 returns it, and refreshImage resolves
     * it once more against form.currentText before loading.
     */
    String imagePath = "";
    /**
     * Resolved path of the image shown in the pressed state; it is used only when layoutMode is 3.
     */
    String altImagePath = "";
    /**
     * Raw value last given to setAltImageFile, kept so createView can resolve it again after the
     * views exist.
     */
    String altPathInput = "";

    /**
     * Pixel size of the control captured on each touch-down; a move outside this box ends the
     * pressed feedback.
     */
    float touchMaxX = 0;
    float touchMaxY = 0;
    /**
     * Shared by the container and image touch listeners, so a press started on one view can be
     * ended by events on the other.
     */
    boolean touchActive = false;

    /**
     * Slot 0 holds bounds exactly as passed to setBounds, and slot 1 holds a zoom-scaled copy. All
     * other code reads and writes the slot picked by form.axisIndex, so that index must be 0 or 1.
     */
    int [] imageLeft = new int[2], imageTop = new int[2];
    int [] imageWidth = new int[2], imageHeight = new int[2];
    int [] textLeft = new int[2], textTop = new int[2];
    int [] textWidth = new int[2], textHeight = new int[2];

    /**
     * Both start true, but setText2 clears both flags and turns each back on only when its token
     * is present.
     */
    boolean clickable = true ;
    boolean longClickable = true;

    /**
     * Outer bordered container that holds the image at child 0 and the label at child 1; it is
     * null before createView and after isValid.
     */
    public BorderedLayout container2 = null;
    /**
     * In refreshImage, 2 stretches, 3 fits and centres, 4 centres at natural size, and 5 uses a
     * zoomable view. Any other value draws the picture unscaled from the top-left corner.
     * createViews also reads it to pick the view class.
     */
    int imageType;

    /**
     * Value 2 makes createView add pressed-feedback touch listeners; value 3 forces refreshImage
     * to decode bitmaps itself and enables the alternate pressed image.
     */
    int layoutMode;
    /**
     * When true, setSource keeps the rectangles from setBounds instead of deriving them from the
     * inset.
     */
    boolean hasStoredBounds;

    /**
     * Typed as View because it holds either a ZoomImageView or a plain ImageView, depending on
     * imageType when the views were created.
     */
    View imageView = null;
    TextView textView = null;

    /**
     * One ViewBounds per axis index, matching the two-slot rectangle arrays.
     */
    public PictureControl() {
        level = 11;
        index = 0;

        views = new ViewBounds[2];
        views[0] = new ViewBounds();
        views[1] = new ViewBounds();

        name = "";
    }

    /**
     * Returns a power-of-two decode divisor for the bounds held in options. With forceScale the
     * loop stops as soon as either halved side would drop to the requested size, so both decoded
     * sides stay at least as large as requested. Without it, doubling goes on until both halved
     * sides fit. Example for 4000x1000 with 500x500 requested: forceScale gives 1, because 1000/2
     * is not above 500; the other mode gives 4 (2000, then 1000, then 500), which decodes to
     * 1000x250.
     */
    public static int computeSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight, boolean forceScale) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (forceScale) {
            if (height > reqHeight && width > reqWidth) {
                final int halfHeight = height / 2;
                final int halfWidth = width / 2;
                // Example with forceScale for 4000x3000 and 500x500: halves 2000x1500 move the
                // divisor to 2, then 4 (750 and 1000 still above 500); 1500/4 = 375 stops it, so
                // the decoded size is 1000x750.
                while ((halfHeight / inSampleSize > reqHeight)
                        && (halfWidth / inSampleSize > reqWidth)) {
                    inSampleSize *= 2;
                }
            }
        } else {
            if (height > reqHeight || width > reqWidth) {
                final int halfHeight = height / 2;
                final int halfWidth = width / 2;
                while ((halfHeight / inSampleSize > reqHeight)
                        || (halfWidth / inSampleSize > reqWidth)) {
                    inSampleSize *= 2;
                }
            }
        }

        return inSampleSize;
    }

    /**
     * Decodes in two passes: the first reads only the image size into options, the second decodes
     * with the computed divisor. BitmapFactory returns null when the file cannot be decoded, and
     * callers check for that.
     */
    public static Bitmap decodeSampled(String fileName, int reqWidth, int reqHeight, boolean forceScale) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(fileName, options);

        // options.outWidth and outHeight are filled only by the bounds pass above, so that pass
        // must come first.
        options.inSampleSize = computeSampleSize(options, reqWidth, reqHeight, forceScale);

        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(fileName, options);
    }

    /**
     * Stores the explicit image and label rectangles; the four op values are the label's left,
     * top, width and height. Slot 0 always keeps the raw numbers, and slot 1 gets the scaled or
     * copied values, so either axis index finds a complete set.
     */
    void setBounds(boolean isSet, int xIn, int yIn, int widthIn, int heightIn, int op1In, int op2In, int op3In, int op4In) {
        hasStoredBounds = isSet;
        imageLeft[0] = xIn;
        imageTop[0] = yIn;
        imageWidth[0] = widthIn;
        imageHeight[0] = heightIn;
        textLeft[0] = op1In;
        textTop[0] = op2In;
        textWidth[0] = op3In;
        textHeight[0] = op4In;

        // Only zoom levels 1 and 2 scale slot 1 through form.scaleWidth and scaleHeight; for any
        // other level slot 1 is a plain copy of the raw values.
        if (CDadosCarregados.zoomLevel == 1 || CDadosCarregados.zoomLevel == 2) {
            imageLeft[1] = form.scaleWidth(xIn);
            imageTop[1] = form.scaleHeight(yIn);
            imageWidth[1] = form.scaleWidth(widthIn);
            imageHeight[1] = form.scaleHeight(heightIn);
            textLeft[1] = form.scaleWidth(op1In);
            textTop[1] = form.scaleHeight(op2In);
            textWidth[1] = form.scaleWidth(op3In);
            textHeight[1] = form.scaleHeight(op4In);
        } else {
            imageLeft[1] = xIn;
            imageTop[1] = yIn;
            imageWidth[1] = widthIn;
            imageHeight[1] = heightIn;
            textLeft[1] = op1In;
            textTop[1] = op2In;
            textWidth[1] = op3In;
            textHeight[1] = op4In;
        }
    }

    /**
     * Resolves the pressed-state image path. An empty value clears it. With no basePath, a value
     * holding a slash is kept as normalized, and a bare name is joined to the app path with a
     * backslash and normalized again. With a basePath ending in a slash, a leading-slash value is
     * passed through CUtil.rightFrom(imgFile, 1) before being appended; otherwise the two are
     * concatenated. With any other basePath, a leading-slash value is appended as is, and a
     * relative one is joined with a backslash and normalized.
     */
    void setAltImageFile(String val) {
        String imgFile = CUtil.normalizePath(val);
        altPathInput = val;
        if (imgFile.equals("")) {
            altImagePath = "";
        } else if (basePath.equals("")) {
            if (imgFile.indexOf('/') >= 0) altImagePath = imgFile;
            else altImagePath = CUtil.normalizePath(CDadosCarregados.appPath + "\\" + imgFile);
        } else if (CUtil.normalizePath(basePath).endsWith("/")) {
            if (CUtil.normalizePath(imgFile).startsWith("/"))
                altImagePath = basePath + CUtil.rightFrom(imgFile, 1);
            else altImagePath = basePath + imgFile;
        } else {
            if (CUtil.normalizePath(imgFile).startsWith("/"))
                altImagePath = basePath + imgFile;
            else
                altImagePath = CUtil.normalizePath(basePath + "\\" + imgFile);
        }

        // The redraw is posted only once views exist; before that, createView replays altPathInput
        // and draws.
        if (container2 != null) {
            CUtil.runOnUiThread(true, form.uiHandler, new UiAction() {
                @Override
                public void run() {
                    refreshImage();
                }
            });
        }
    }

    public void setImageType(int op) {
        imageType = op;
    }

    /**
     * Requires container2 to exist, since the id is also set on the container; createView calls it
     * only after building the views.
     */
    public void setViewId(int op) {
        viewId = op;
        container2.setId(op);
    }

    @Override
    public void setText2(String op1) {
        clickable = false;
        longClickable = false;
        if (op1.equals("")) return;

        CMyToken tok = new CMyToken(op1, CDadosCarregados.tokenSeparator);
        while (tok.HasTokens()) {
            String attr = tok.GetNextToken();

            if (attr.equalsIgnoreCase("X1")) clickable = true;
            else if (attr.equalsIgnoreCase("X18")) longClickable = true;
        }
    }

    @Override
    public void setSource(FormControl.ValueSource op) {
        source = op;
        if (container2 != null) container2.drawBorder = op == ValueSource.STANDARD;

        if (!this.hasStoredBounds) {
            // calcRange fills these holders with the inset used below; form.convertValue converts
            // each one for its axis.
            IntHolder maxWidth = new IntHolder(0);
            IntHolder maxHeight = new IntHolder(0);
            calcRange(maxWidth, maxHeight);

            boolean optimized = false;
            // Binding mode 2 with a mask other than "1111" applies the inset per side: mask
            // characters 0 to 3 select left, top, right and bottom, so the mask needs at least
            // four characters. Example: with mask "1010", an inset of 3 on both axes and a 100x40
            // control, left is 3, top is 0, width is 100-3-3 = 94 and height is 40-0 = 40.
            if (binding != null && binding.mode == 2 && !binding.layoutMask.equals("1111")) {
                if (binding.layoutMask.charAt(0) == '1') {
                    imageLeft[form.axisIndex] = textLeft[form.axisIndex] = form.convertValue(maxWidth.value, 1);
                } else {
                    textLeft[form.axisIndex] = imageLeft[form.axisIndex] = 0;
                }

                if (binding.layoutMask.charAt(1) == '1') {
                    imageTop[form.axisIndex] = textTop[form.axisIndex] = form.convertValue(maxHeight.value, 2);
                } else {
                    textTop[form.axisIndex] = imageTop[form.axisIndex] = 0;
                }

                if (binding.layoutMask.charAt(2) == '1') {
                    // Width and height are clamped at zero so an inset larger than the control
                    // never yields a negative size.
                    imageWidth[form.axisIndex] = textWidth[form.axisIndex] = Math.max(0, views[form.axisIndex].getWidth() - imageLeft[form.axisIndex] - form.convertValue(maxWidth.value, 1));
                } else {
                    imageWidth[form.axisIndex] = textWidth[form.axisIndex] = Math.max(0, views[form.axisIndex].getWidth() - imageLeft[form.axisIndex]);
                }

                if (binding.layoutMask.charAt(3) == '1') {
                    imageHeight[form.axisIndex] = textHeight[form.axisIndex] = Math.max(0, views[form.axisIndex].getHeight() - imageTop[form.axisIndex] - form.convertValue(maxHeight.value, 2));
                } else {
                    imageHeight[form.axisIndex] = textHeight[form.axisIndex] = Math.max(0, views[form.axisIndex].getHeight() - imageTop[form.axisIndex]);
                }

                optimized = true;
            }

            // Default layout: the same inset on all four sides, so the size shrinks by twice the
            // offset. For example, offset 3 in a 100-wide control gives width 94.
            if (!optimized) {
                textLeft[form.axisIndex] = imageLeft[form.axisIndex] = form.convertValue(maxWidth.value, 1);
                imageTop[form.axisIndex] = textTop[form.axisIndex] = form.convertValue(maxHeight.value, 2);
                imageWidth[form.axisIndex] = textWidth[form.axisIndex] = Math.max(0, views[form.axisIndex].getWidth() - textLeft[form.axisIndex] * 2);
                imageHeight[form.axisIndex] = textHeight[form.axisIndex] = Math.max(0, views[form.axisIndex].getHeight() - textTop[form.axisIndex] * 2);
            }
        }

        // Applies the rectangle to the image in pixels. For a bordered (STANDARD) control, a zero
        // origin moves to 1, and a right or bottom edge that reaches the container edge is cut
        // back to one pixel inside it. Example: container 100 px wide, x becomes 1 and width 100,
        // so 1+100 >= 100 and width becomes 100-1-1 = 98.
        if (imageView != null) {
            AbsoluteLayout.LayoutParams lay = (AbsoluteLayout.LayoutParams) imageView.getLayoutParams();
            lay.x = form.convertUnits(imageLeft[form.axisIndex], 1);
            lay.y = form.convertUnits(imageTop[form.axisIndex], 2);
            lay.width = form.convertUnits(imageWidth[form.axisIndex], 1);
            lay.height = form.convertUnits(imageHeight[form.axisIndex], 2);

            if (source == ValueSource.STANDARD) {
                if (lay.x == 0) lay.x += 1;
                if (lay.y == 0) lay.y += 1;
                if (lay.x + lay.width >= form.convertUnits(views[form.axisIndex].getWidth(), 1))
                    lay.width = form.convertUnits(views[form.axisIndex].getWidth(), 1) - lay.x - 1;
                if (lay.y + lay.height >= form.convertUnits(views[form.axisIndex].getHeight(), 2))
                    lay.height = form.convertUnits(views[form.axisIndex].getHeight(), 2) - lay.y - 1;
            }

            imageView.setLayoutParams(lay);
        }

        // The label gets the same conversion and border clipping as the image, using its own
        // rectangle.
        if (textView != null) {
            AbsoluteLayout.LayoutParams lay = (AbsoluteLayout.LayoutParams) textView.getLayoutParams();
            lay.x = form.convertUnits(textLeft[form.axisIndex], 1);
            lay.y = form.convertUnits(textTop[form.axisIndex], 2);
            lay.width = form.convertUnits(textWidth[form.axisIndex], 1);
            lay.height = form.convertUnits(textHeight[form.axisIndex], 2);

            if (source == ValueSource.STANDARD) {
                if (lay.x == 0) lay.x += 1;
                if (lay.y == 0) lay.y += 1;
                if (lay.x + lay.width >= form.convertUnits(views[form.axisIndex].getWidth(), 1))
                    lay.width = form.convertUnits(views[form.axisIndex].getWidth(), 1) - lay.x - 1;
                if (lay.y + lay.height >= form.convertUnits(views[form.axisIndex].getHeight(), 2))
                    lay.height = form.convertUnits(views[form.axisIndex].getHeight(), 2) - lay.y - 1;
            }

            textView.setLayoutParams(lay);
        }
    }

    @Override
    public void setStyle(String style) {
        format = style;
        if (textView != null) {
            CUtil.runOnUiThread(true, form.uiHandler, new UiAction() {
                @Override
                public void run() {
                    textView.setText(style);
                }
            });
        }
    }

    @Override
    public void setSelectedIndex(int op) {
        // Only axis slot 1 at zoom level 2 scales the incoming value; every other combination
        // stores it unchanged.
        op = form.axisIndex == 1 && CDadosCarregados.zoomLevel == 2 ? form.scaleWidth(op) : op;
        views[form.axisIndex].setWidth(op);
        if (container2 != null) {
            AbsoluteLayout.LayoutParams lay = (AbsoluteLayout.LayoutParams) container2.getLayoutParams();
            lay.width = form.convertUnits(op, 1);
            container2.setLayoutParams(lay);
        }
        imageWidth[form.axisIndex] = op;
        textWidth[form.axisIndex] = op;
        setSource(source);
        refreshImage();
    }

    @Override
    public void setColumnCount(int op) {
        op = form.axisIndex == 1 && CDadosCarregados.zoomLevel == 2 ? form.scaleWidth(op) : op;
        views[form.axisIndex].setX(op);
        if (container2 != null) {
            AbsoluteLayout.LayoutParams lay = (AbsoluteLayout.LayoutParams) container2.getLayoutParams();
            lay.x = form.convertUnits(op, 1);
            container2.setLayoutParams(lay);
        }
    }

    @Override
    public void setRowCount(int op) {
        op = form.axisIndex == 1 && CDadosCarregados.zoomLevel == 2 ? form.scaleHeight(op) : op;
        views[form.axisIndex].setY(op);
        if (container2 != null) {
            AbsoluteLayout.LayoutParams lay = (AbsoluteLayout.LayoutParams) container2.getLayoutParams();
            lay.y = form.convertUnits(op, 2);
            container2.setLayoutParams(lay);
        }
    }

    @Override
    public void setPosition(int op) {
        op = form.axisIndex == 1 && CDadosCarregados.zoomLevel == 2 ? form.scaleHeight(op) : op;
        views[form.axisIndex].setHeight(op);
        if (container2 != null) {
            AbsoluteLayout.LayoutParams lay = (AbsoluteLayout.LayoutParams) container2.getLayoutParams();
            lay.height = form.convertUnits(op, 2);
            container2.setLayoutParams(lay);
        }
        imageHeight[form.axisIndex] = op;
        textHeight[form.axisIndex] = op;
        setSource(source);
        refreshImage();
    }

    @Override
    public void setSize(int op) {
        flags = op;
        if (textView == null) return;

        if (op == 1) textView.setGravity(Gravity.LEFT + Gravity.CENTER_VERTICAL);
        else if (op == 2) textView.setGravity(Gravity.CENTER_HORIZONTAL + Gravity.CENTER_VERTICAL);
        else if (op == 3) textView.setGravity(Gravity.RIGHT + Gravity.CENTER_VERTICAL);
        else if (op == 4) textView.setGravity(Gravity.LEFT + Gravity.TOP);
        else if (op == 5) textView.setGravity(Gravity.CENTER_HORIZONTAL + Gravity.TOP);
        else if (op == 6) textView.setGravity(Gravity.RIGHT + Gravity.TOP);
        else if (op == 7) textView.setGravity(Gravity.LEFT + Gravity.BOTTOM);
        else if (op == 8)
            textView.setGravity(Gravity.CENTER_HORIZONTAL + Gravity.BOTTOM);
        else if (op == 9) textView.setGravity(Gravity.RIGHT + Gravity.BOTTOM);
    }

    @Override
    public void applyEnabled(boolean op) {
        if (container2 != null) container2.setVisibility(op ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void setValue(String op) {
        foreColor = op;
        if (container2 != null) container2.setBackgroundColor(CUtil.parseColorText(op));
        refreshImage();
    }

    @Override
    public void setVisible(boolean op) {
        active = op;
    }

    @Override
    public void setName(String op) {
        backColor = op;
        if (textView != null) textView.setTextColor(CUtil.parseColorOrBlack(op));
    }

    @Override
    public void refresh() {
        if (textView != null) CUtil.applyTextStyle(form, textView, label, size[form.axisIndex], fontSize);
    }

    @Override
    public int getMaxValue() {
        return views[form.axisIndex].getHeight();
    }

    @Override
    public int getPosition() {
        return views[form.axisIndex].getWidth();
    }

    @Override
    public int getCount() {
        return 0;
    }

    @Override
    public String getValue() {
        final StringHolder dest = new StringHolder("");

        if (textView != null) {
            CUtil.runOnUiThread(true, form.uiHandler, new UiAction() {
                @Override
                public void run() {
                    dest.value = textView.getText().toString();
                }
            });
        } else {
            dest.value = format;
        }

        return dest.value;
    }

    @Override
    public String getText2() {
        return imagePath;
    }

    @Override
    public View getView() {
        return container2;
    }

    @Override
    public boolean isValid() {
        if (container2 != null) {
            if (clickable) container2.setOnClickListener(null);
            if (longClickable) container2.setOnLongClickListener(null);
            if (layoutMode == 2) container2.setOnTouchListener(null);
        }
        if (imageView != null) {
            com.squareup.picasso.Picasso.get().cancelRequest((ImageView) imageView);
            if (clickable) imageView.setOnClickListener(null);
            if (longClickable) imageView.setOnLongClickListener(null);
            if (layoutMode == 2) imageView.setOnTouchListener(null);
        }

        container2 = null;
        imageView = null;
        textView = null;
        return true;
    }

    @Override
    public void reset() {
        if (container2 != null) {
            refresh();
            int i = form.axisIndex;
            container2.setLayoutParams(new AbsoluteLayout.LayoutParams(form.convertUnits(views[i].getWidth(), 1), form.convertUnits(views[i].getHeight(), 2), form.convertUnits(views[i].getX(), 1), form.convertUnits(views[i].getY(), 2)));
        }

        this.setSource(source);
        this.refreshImage();
    }

    @Override
    public int getWidth() {
        return views[form.axisIndex].getX();
    }

    @Override
    public int getHeight() {
        return views[form.axisIndex].getY();
    }

    @Override
    public void setCaption(String op) {
        defaultText = op;
        String imgFile = CUtil.normalizePath(op);
        if (imgFile.equals("")) {
            imagePath = "";
        } else if (basePath.equals("")) {
            if (imgFile.indexOf('/') >= 0) imagePath = imgFile;
            else imagePath = CUtil.normalizePath(CDadosCarregados.appPath + "\\" + imgFile);
        } else if (CUtil.normalizePath(basePath).endsWith("/")) {
            if (CUtil.normalizePath(imgFile).startsWith("/"))
                imagePath = basePath + CUtil.rightFrom(imgFile, 1);
            else imagePath = basePath + imgFile;
        } else {
            if (CUtil.normalizePath(imgFile).startsWith("/"))
                imagePath = basePath + imgFile;
            else
                imagePath = CUtil.normalizePath(basePath + "\\" + imgFile);
        }

        if (container2 != null) {
            CUtil.runOnUiThread(true, form.uiHandler, new UiAction() {
                @Override
                public void run() {
                    refreshImage();
                }
            });
        }
    }

    // Image types: 2 stretch, 3 fit/center, 4 centered, 5 zoomable
    void refreshImage() {
        // Nothing to draw into before createView or after isValid.
        if (container2 == null) {
            return;
        }

        // The path handed to every loader is resolved against the form's current text, so the same
        // imagePath can yield different files.
        String rawPath = CUtil.resolveResourcePath(imagePath, form.currentText);

        try {
            // Zoomable pictures go straight into the ZoomImageView by URI. In debug mode, a
            // rotated EXIF orientation instead decodes the file, passes it through
            // CUtil.rotateBitmapByExif and sets the bitmap.
            if (imageType == 5) {
                File pic = new File(rawPath);

                boolean useNormalIntent = true;
                ZoomImageView imageView2 = (ZoomImageView) imageView;

                if (CDadosCarregados.debugMode) {
                    try {
                        ExifInterface ei = new ExifInterface(rawPath);
                        int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);

                        Matrix matrix = null;

                        switch (orientation) {
                            case ExifInterface.ORIENTATION_ROTATE_90:
                                matrix = new Matrix();
                                matrix.postRotate(90);
                                break;
                            case ExifInterface.ORIENTATION_ROTATE_180:
                                matrix = new Matrix();
                                matrix.postRotate(180);
                                break;
                            case ExifInterface.ORIENTATION_ROTATE_270:
                                matrix = new Matrix();
                                matrix.postRotate(270);
                                break;
                        }

                        // Only the three rotation cases set matrix, so an unrotated or undefined
                        // orientation keeps the URI path.
                        if (matrix != null) {
                            Bitmap bm = CUtil.rotateBitmapByExif(BitmapFactory.decodeFile(rawPath), rawPath);
                            imageView2.setImageBitmap(bm);
                            useNormalIntent = false;
                        }
                    } catch (Exception ignored) {
                    } catch (OutOfMemoryError ignored) {
                    }
                }

                // Also reached when EXIF reading fails, because those errors are swallowed above
                // and useNormalIntent stays true.
                if (useNormalIntent) imageView2.setImageURI(Uri.fromFile(pic));

                // Resetting and then reapplying the current zoom makes the view fit the newly set
                // image.
                imageView2.resetZoom();
                imageView2.setZoom(imageView2.getCurrentZoom());
            } else if ((layoutMode == 3) || !(imageType == 2 ||
                    imageType == 3 || imageType == 4)
                    || container.parentContainer == null) {
                // Manual decoding runs when layoutMode is 3, when imageType is outside 2 to 4, or
                // when the control has no parent container. Pictures are composed into bitmaps and
                // set as a state-list background, with the alternate image for the pressed state.
                ImageView img = (ImageView) imageView;
                String rawAlt = altImagePath;
                // The alternate path is resolved against the current text only when it will be
                // used, that is with layoutMode 3.
                if (!rawAlt.equals("") && layoutMode == 3 && imageType != 5)
                    rawAlt = CUtil.resolveResourcePath(altImagePath, form.currentText);

                // The pressed entry is always added before the wildcard entry: a state list picks
                // the first matching entry, and the wildcard matches every state, so adding it
                // first would hide the pressed image.
                StateListDrawable draw = new StateListDrawable();

                // Stretch: decodes with forceScale so the bitmap stays at least as large as the
                // box, and the background drawable is stretched to the view bounds.
                if (imageType == 2) {
                    float hMax = form.convertUnits(imageWidth[form.axisIndex], 1);
                    float vMax = form.convertUnits(imageHeight[form.axisIndex], 2);

                    Bitmap bitmap1 = null;

                    try {
                        // A decode or memory failure leaves bitmap1 null, so no default entry is
                        // added and the background becomes an empty state list.
                        bitmap1 = decodeSampled(rawPath, (int) hMax, (int) vMax, true);
                        if (bitmap1 != null) {
                            if (CDadosCarregados.debugMode)
                                bitmap1 = CUtil.rotateBitmapByExif(bitmap1, rawPath);
                        }
                    } catch (Exception ignored) {
                        bitmap1 = null;
                    } catch (OutOfMemoryError ignored) {
                        bitmap1 = null;
                    }

                    if (!altImagePath.equals("") && layoutMode == 3 && imageType != 5) {
                        // This decode sits outside the inner try, so a failure here is caught by
                        // the outer handler and the background is not replaced.
                        Bitmap bitmap2 = decodeSampled(rawAlt, (int) hMax, (int) vMax, true);
                        if (bitmap2 != null) {
                            if (CDadosCarregados.debugMode)
                                bitmap2 = CUtil.rotateBitmapByExif(bitmap2, rawAlt);
                        }

                        draw.addState(new int[]{android.R.attr.state_pressed}, new BitmapDrawable(bitmap2));
                    }

                    if (bitmap1 != null) draw.addState(StateSet.WILD_CARD, new BitmapDrawable(bitmap1));
                    imageView.setBackgroundDrawable(draw);
                } else if (imageType == 3) {
                    // Fit: the box size in pixels, used both as the decode target and to scale and
                    // centre the bitmap.
                    float hMax = form.convertUnits(imageWidth[form.axisIndex], 1);
                    float vMax = form.convertUnits(imageHeight[form.axisIndex], 2);

                    Bitmap object = null;

                    try {
                        object = decodeSampled(rawPath, (int) hMax, (int) vMax, false);
                        if (object != null) {
                            if (CDadosCarregados.debugMode)
                                object = CUtil.rotateBitmapByExif(object, rawPath);
                        }
                    } catch (Exception ignored) {
                        object = null;
                    } catch (OutOfMemoryError ignored) {
                        object = null;
                    }

                    if (object != null) {
                        // Uses the smaller of the two scale factors so the whole picture fits.
                        // Example: box 200x100, bitmap 400x400, ratio min(0.5, 0.25) = 0.25, drawn
                        // 100x100 at left 50 and top 0.
                        float ratio = Math.min(hMax / object.getWidth(), vMax / object.getHeight());
                        float width = ratio * object.getWidth();
                        float height = ratio * object.getHeight();
                        float left = (form.convertUnits(imageWidth[form.axisIndex], 1) - width) / 2f;
                        float top = (form.convertUnits(imageHeight[form.axisIndex], 2) - height) / 2f;

                        // The composed bitmap has the full box size, so the picture keeps its
                        // aspect ratio and the margins take the fill colour.
                        Bitmap bmpfinal = Bitmap.createBitmap(form.convertUnits(imageWidth[form.axisIndex], 1), form.convertUnits(imageHeight[form.axisIndex], 2), Bitmap.Config.ARGB_8888);
                        if (CUtil.StringToInt(foreColor) < 0) {
                            bmpfinal.eraseColor(0);
                        } else {
                            bmpfinal.eraseColor(CUtil.parseColorOrBlack(foreColor));
                        }

                        Canvas canvas = new Canvas(bmpfinal);
                        canvas.drawBitmap(object, null, new RectF(left, top, left + width, top + height), CDadosCarregados.bitmapPaint);
                        object = bmpfinal;
                    }

                    if (!altImagePath.equals("") && layoutMode == 3 && imageType != 5) {
                        // Alternate image is fitted and centred the same way and becomes the
                        // pressed-state entry.
                        Bitmap imgalt = decodeSampled(rawAlt, (int) hMax, (int) vMax, false);
                        if (imgalt != null) {
                            if (CDadosCarregados.debugMode)
                                imgalt = CUtil.rotateBitmapByExif(imgalt, rawAlt);

                            float ratio = Math.min(hMax / imgalt.getWidth(), vMax / imgalt.getHeight());
                            float width = ratio * imgalt.getWidth();
                            float height = ratio * imgalt.getHeight();
                            float left = (form.convertUnits(imageWidth[form.axisIndex], 1) - width) / 2f;
                            float top = (form.convertUnits(imageHeight[form.axisIndex], 2) - height) / 2f;

                            Bitmap bmpfinal = Bitmap.createBitmap(form.convertUnits(imageWidth[form.axisIndex], 1), form.convertUnits(imageHeight[form.axisIndex], 2), Bitmap.Config.ARGB_8888);
                            if (CUtil.StringToInt(foreColor) < 0) {
                                bmpfinal.eraseColor(0);
                            } else {
                                bmpfinal.eraseColor(CUtil.parseColorOrBlack(foreColor));
                            }

                            Canvas canvas = new Canvas(bmpfinal);
                            canvas.drawBitmap(imgalt, null, new RectF(left, top, left + width, top + height), CDadosCarregados.bitmapPaint);
                            draw.addState(new int[]{android.R.attr.state_pressed}, new BitmapDrawable(bmpfinal));
                        }
                    }

                    if (object != null) draw.addState(StateSet.WILD_CARD, new BitmapDrawable(object));
                    imageView.setBackgroundDrawable(draw);
                } else if (imageType == 4) {
                    // Centred: the file is decoded at full size without sampling.
                    Bitmap bitmap;

                    try {
                        bitmap = BitmapFactory.decodeFile(rawPath);
                        if (bitmap != null) {
                            if (CDadosCarregados.debugMode)
                                bitmap = CUtil.rotateBitmapByExif(bitmap, rawPath);
                        }
                    } catch (Exception ignored) {
                        bitmap = null;
                    } catch (OutOfMemoryError ignored) {
                        bitmap = null;
                    }

                    if (bitmap != null) {
                        float hMax = form.convertUnits(imageWidth[form.axisIndex], 1);
                        float vMax = form.convertUnits(imageHeight[form.axisIndex], 2);

                        // Offsets centre the bitmap and go negative when it is larger than the
                        // box, which crops it evenly. Example: box 200x100, bitmap 300x50, offsets
                        // -50 and 25.
                        int width = (int) ((hMax - bitmap.getWidth()) / 2.0);
                        int height = (int) ((vMax - bitmap.getHeight()) / 2.0);

                        Bitmap bmpfinal = Bitmap.createBitmap(form.convertUnits(imageWidth[form.axisIndex], 1), form.convertUnits(imageHeight[form.axisIndex], 2), Bitmap.Config.ARGB_8888);
                        if (CUtil.StringToInt(foreColor) < 0) {
                            bmpfinal.eraseColor(0);
                        } else {
                            bmpfinal.eraseColor(CUtil.parseColorOrBlack(foreColor));
                        }

                        Canvas canvas = new Canvas(bmpfinal);
                        canvas.drawBitmap(bitmap, width, height, CDadosCarregados.bitmapPaint);
                        bitmap = bmpfinal;
                    }

                    if (!altImagePath.equals("") && layoutMode == 3 && imageType != 5) {
                        // Unsampled alternate decode, centred like the main picture; a failure
                        // here reaches the outer handler.
                        Bitmap imgalt = BitmapFactory.decodeFile(rawAlt);
                        if (imgalt != null) {
                            if (CDadosCarregados.debugMode)
                                imgalt = CUtil.rotateBitmapByExif(imgalt, rawAlt);

                            float hMax = form.convertUnits(imageWidth[form.axisIndex], 1);
                            float vMax = form.convertUnits(imageHeight[form.axisIndex], 2);

                            int width = (int) ((hMax - imgalt.getWidth()) / 2.0);
                            int height = (int) ((vMax - imgalt.getHeight()) / 2.0);

                            Bitmap bmpfinal = Bitmap.createBitmap(form.convertUnits(imageWidth[form.axisIndex], 1), form.convertUnits(imageHeight[form.axisIndex], 2), Bitmap.Config.ARGB_8888);
                            if (CUtil.StringToInt(foreColor) < 0) {
                                bmpfinal.eraseColor(0);
                            } else {
                                bmpfinal.eraseColor(CUtil.parseColorOrBlack(foreColor));
                            }

                            Canvas canvas = new Canvas(bmpfinal);
                            canvas.drawBitmap(imgalt, width, height, CDadosCarregados.bitmapPaint);
                            draw.addState(new int[]{android.R.attr.state_pressed}, new BitmapDrawable(bmpfinal));
                        }
                    }

                    if (bitmap != null) {
                        draw.addState(StateSet.WILD_CARD, new BitmapDrawable(bitmap));
                    }

                    imageView.setBackgroundDrawable(draw);
                } else {
                    // Any other image type: the picture is drawn unscaled at the top-left of a
                    // box-sized bitmap, so anything beyond the box is cut off.
                    Bitmap bitmap;

                    try {
                        bitmap = BitmapFactory.decodeFile(rawPath);
                        if (bitmap != null) {
                            if (CDadosCarregados.debugMode)
                                bitmap = CUtil.rotateBitmapByExif(bitmap, rawPath);
                        }
                    } catch (Exception ignored) {
                        bitmap = null;
                    } catch (OutOfMemoryError ignored) {
                        bitmap = null;
                    }

                    if (bitmap != null) {
                        Bitmap bmpfinal = Bitmap.createBitmap(form.convertUnits(imageWidth[form.axisIndex], 1), form.convertUnits(imageHeight[form.axisIndex], 2), Bitmap.Config.ARGB_8888);
                        if (CUtil.StringToInt(foreColor) < 0) {
                            bmpfinal.eraseColor(0);
                        } else {
                            bmpfinal.eraseColor(CUtil.parseColorOrBlack(foreColor));
                        }

                        Canvas canvas = new Canvas(bmpfinal);
                        canvas.drawBitmap(bitmap, 0, 0, CDadosCarregados.bitmapPaint);
                        bitmap = bmpfinal;
                    }

                    if (!altImagePath.equals("") && layoutMode == 3 && imageType != 5) {
                        Bitmap imgalt = BitmapFactory.decodeFile(rawAlt);
                        if (imgalt != null) {
                            if (CDadosCarregados.debugMode)
                                imgalt = CUtil.rotateBitmapByExif(imgalt, rawAlt);

                            Bitmap bmpfinal = Bitmap.createBitmap(form.convertUnits(imageWidth[form.axisIndex], 1), form.convertUnits(imageHeight[form.axisIndex], 2), Bitmap.Config.ARGB_8888);
                            if (CUtil.StringToInt(foreColor) < 0) {
                                bmpfinal.eraseColor(0);
                            } else {
                                bmpfinal.eraseColor(CUtil.parseColorOrBlack(foreColor));
                            }

                            Canvas canvas = new Canvas(bmpfinal);
                            canvas.drawBitmap(imgalt, 0, 0, CDadosCarregados.bitmapPaint);

                            draw.addState(new int[]{android.R.attr.state_pressed}, new BitmapDrawable(bmpfinal));
                        }
                    }

                    if (bitmap != null) {
                        draw.addState(StateSet.WILD_CARD, new BitmapDrawable(bitmap));
                    }

                    imageView.setBackgroundDrawable(draw);
                }
            } else {
                // A control inside a parent container with type 2, 3 or 4 and layoutMode other
                // than 3 lets Picasso load into the ImageView. The scale type does the stretching,
                // fitting or centring, and fit() sizes the request to the view for types 2 and 3.
                ImageView img = (ImageView) imageView;

                if (imageType == 2) {
                    img.setScaleType(ImageView.ScaleType.FIT_XY);
                } else if (imageType == 3) {
                    img.setScaleType(ImageView.ScaleType.FIT_CENTER);
                } else if (imageType == 4) {
                    img.setScaleType(ImageView.ScaleType.CENTER);
                }

                // Resource images may be cached; plain files are always reloaded
                if (imageType == 2) {
                    // Memory and network no-cache policies make each refresh read the file again
                    // instead of showing an earlier copy.
                    if (imagePath.indexOf("RESOURCEID<") < 0)
                        com.squareup.picasso.Picasso.get().load("file://" + rawPath).noFade().fit().memoryPolicy(com.squareup.picasso.MemoryPolicy.NO_CACHE, com.squareup.picasso.MemoryPolicy.NO_STORE).networkPolicy(com.squareup.picasso.NetworkPolicy.NO_CACHE, com.squareup.picasso.NetworkPolicy.NO_STORE).into(img);
                    else
                        com.squareup.picasso.Picasso.get().load("file://" + rawPath).noFade().fit().into(img);
                } else if (imageType == 3) {
                    if (imagePath.indexOf("RESOURCEID<") < 0)
                        com.squareup.picasso.Picasso.get().load("file://" + rawPath).noFade().fit().centerInside().memoryPolicy(com.squareup.picasso.MemoryPolicy.NO_CACHE, com.squareup.picasso.MemoryPolicy.NO_STORE).networkPolicy(com.squareup.picasso.NetworkPolicy.NO_CACHE, com.squareup.picasso.NetworkPolicy.NO_STORE).into(img);
                    else com.squareup.picasso.Picasso.get().load("file://" + rawPath).noFade().fit().centerInside().into(img);
                } else {
                    if (imagePath.indexOf("RESOURCEID<") < 0)
                        com.squareup.picasso.Picasso.get().load("file://" + rawPath).noFade().memoryPolicy(com.squareup.picasso.MemoryPolicy.NO_CACHE, com.squareup.picasso.MemoryPolicy.NO_STORE).networkPolicy(com.squareup.picasso.NetworkPolicy.NO_CACHE, com.squareup.picasso.NetworkPolicy.NO_STORE).into(img);
                    else com.squareup.picasso.Picasso.get().load("file://" + rawPath).noFade().into(img);
                }
            }
        } catch (Exception ignored) {
        } catch (OutOfMemoryError ignored) {
        }
    }

    /**
     * Builds the image and label views and adds them to the container. Child order matters:
     * createView reads a reused container back as image at index 0 and label at index 1.
     */
    void createViews() {
        if (container2 == null) {
            container2 = new BorderedLayout(form, form.controls, form);
        }

        // The zoomable view allows zoom from 0.1 to 100 times.
        if (imageType == 5) {
            imageView = new ZoomImageView(form);
            ((ZoomImageView) imageView).setMinZoom(0.1f);
            ((ZoomImageView) imageView).setMaxZoom(100f);
        } else {
            imageView = new ImageView(form);
        }

        textView = new TextView(form);

        // Transparent backgrounds on both children let the container's background and border show
        // around the picture and label.
        textView.setBackgroundColor(0);
        textView.setIncludeFontPadding(false);

        imageView.setBackgroundColor(0);

        // Child sizes and positions come from the rectangles for the current axis, converted to
        // pixels.
        container2.addView(imageView, new AbsoluteLayout.LayoutParams(form.convertUnits(imageWidth[form.axisIndex], 1), form.convertUnits(imageHeight[form.axisIndex], 2), form.convertUnits(imageLeft[form.axisIndex], 1), form.convertUnits(imageTop[form.axisIndex], 2)));
        container2.addView(textView, new AbsoluteLayout.LayoutParams(form.convertUnits(textWidth[form.axisIndex], 1), form.convertUnits(textHeight[form.axisIndex], 2), form.convertUnits(textLeft[form.axisIndex], 1), form.convertUnits(textTop[form.axisIndex], 2)));
    }

    @Override
    public boolean createView(AbsoluteLayout view, int index, Context _context, View view2) {
        if (view2 == null) {
            container2 = new BorderedLayout(form, form.controls, _context);
            createViews();
        } else {
            // A reused container must have been built by createViews, since the children are cast
            // by index.
            container2 = (BorderedLayout) view2;
            if (imageType == 5)
                imageView = (ZoomImageView) container2.getChildAt(0);
            else imageView = (ImageView) container2.getChildAt(0);
            textView = (TextView) container2.getChildAt(1);
        }
        container2.setFocusable(true);

        // Replays stored properties onto the new views; refresh applies text style before the
        // caption and label text are set.
        setEnabled(enabled);
        setSize(flags);
        setVisible(active);
        setName(backColor);
        refresh();
        // Detach the container so setting the caption does not trigger a refresh
        BorderedLayout saveDestination = container2;
        container2 = null;
        setCaption(defaultText);
        container2 = saveDestination;
        // Runs with container2 restored, so this call posts the first redraw.
        setAltImageFile(altPathInput);
        setStyle(format);
        // Must come before setValue, because setValue redraws at once and the bitmap sizes come
        // from the rectangles that setSource applies.
        setSource(source);
        setValue(foreColor);

        // A new container gets an id and is inserted into the parent at the given index; a reused
        // one only has its layout params updated from the stored bounds.
        if (view2 == null) {
            setViewId(index);
            view.addView(this.getView(), index, new AbsoluteLayout.LayoutParams(form.convertUnits(views[form.axisIndex].getWidth(), 1), form.convertUnits(views[form.axisIndex].getHeight(), 2), form.convertUnits(views[form.axisIndex].getX(), 1), form.convertUnits(views[form.axisIndex].getY(), 2)));
        } else {
            AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams) container2.getLayoutParams();
            params.x = form.convertUnits(views[form.axisIndex].getX(), 1);
            params.y = form.convertUnits(views[form.axisIndex].getY(), 2);
            params.width = form.convertUnits(views[form.axisIndex].getWidth(), 1);
            params.height = form.convertUnits(views[form.axisIndex].getHeight(), 2);
            container2.setLayoutParams(params);
        }

        // Listeners go on both the container and the image, so a tap on either one runs the X1
        // job, and only while active.
        if (clickable) {
            container2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (active) {
                        ScriptCommands interpreter = new ScriptCommands(new Handler(), form);
                        interpreter.runLocalJob(form.formId, type, "X1");
                    }
                }
            });

            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (active) {
                        ScriptCommands interpreter = new ScriptCommands(new Handler(), form);
                        interpreter.runLocalJob(form.formId, type, "X1");
                    }
                }
            });
        }

        if (longClickable) {
            container2.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // A long press first selects this control's row in the parent container, when
                    // there is one, and then runs the X18 job. Returning true consumes the event.
                    if (container.parentContainer != null)
                        container.parentContainer.selectRowOf(container, false);

                    if (active) {
                        ScriptCommands interpreter = new ScriptCommands(new Handler(), form);
                        interpreter.runLocalJob(form.formId, type, "X18");
                    }
                    return true;
                }
            });

            imageView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (container.parentContainer != null)
                        container.parentContainer.selectRowOf(container, false);

                    if (active) {
                        ScriptCommands interpreter = new ScriptCommands(new Handler(), form);
                        interpreter.runLocalJob(form.formId, type, "X18");
                    }
                    return true;
                }
            });
        }

        // Touch listeners only give pressed feedback by dimming the container and the binding's
        // view. They return false, so click and long-click handling still gets the events.
        if (layoutMode == 2) {
            container2.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (active) {
                        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                            // The control's size is read again on each press, so feedback follows
                            // any resize that happened in between.
                            touchMaxX = form.convertUnits(views[form.axisIndex].getWidth(), 1);
                            touchMaxY = form.convertUnits(views[form.axisIndex].getHeight(), 2);

                            touchActive = true;
                            container2.setAlpha(0.8f);
                            if (binding != null) {
                                View bindView = binding.getView();
                                if (bindView != null) bindView.setAlpha(0.8f);
                            }
                        } else if (touchActive) {
                            if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                                touchActive = false;
                                container2.setAlpha(1);
                                if (binding != null) {
                                    View bindView = binding.getView();
                                    if (bindView != null) bindView.setAlpha(1f);
                                }
                            } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                                // Container-relative coordinates: leaving the rectangle from 0,0
                                // to the stored size ends the feedback, and later events are
                                // ignored until the next touch-down.
                                boolean cancel = event.getX() < 0 || event.getY() < 0 || event.getX() > touchMaxX || event.getY() > touchMaxY;

                                if (cancel) {
                                    touchActive = false;
                                    container2.setAlpha(1);
                                    if (binding != null) {
                                        View bindView = binding.getView();
                                        if (bindView != null) bindView.setAlpha(1f);
                                    }
                                }
                            } else if (event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                                touchActive = false;
                                container2.setAlpha(1);
                                if (binding != null) {
                                    View bindView = binding.getView();
                                    if (bindView != null) bindView.setAlpha(1f);
                                }
                            }
                        }
                    }

                    // Not consuming the event lets the click listeners above still fire.
                    return false;
                }
            });

            // Same feedback on the image view. It null-checks container2 because isValid may clear
            // it while this view still receives events.
            imageView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (active) {
                        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                            touchMaxX = form.convertUnits(views[form.axisIndex].getWidth(), 1);
                            touchMaxY = form.convertUnits(views[form.axisIndex].getHeight(), 2);

                            touchActive = true;
                            if (container2 != null) container2.setAlpha(0.8f);
                            if (binding != null) {
                                View bindView = binding.getView();
                                if (bindView != null) bindView.setAlpha(0.8f);
                            }
                        } else if (touchActive) {
                            if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                                touchActive = false;
                                if (container2 != null) container2.setAlpha(1);
                                if (binding != null) {
                                    View bindView = binding.getView();
                                    if (bindView != null) bindView.setAlpha(1f);
                                }
                            } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                                // Coordinates are relative to the image, which is offset inside the container
                                boolean cancel = event.getX() < -form.convertUnits(imageLeft[form.axisIndex], 1) || event.getY() < -form.convertUnits(imageTop[form.axisIndex], 2) ||
                                        event.getX() > touchMaxX - form.convertUnits(imageLeft[form.axisIndex], 1) || event.getY() > touchMaxY - form.convertUnits(imageTop[form.axisIndex], 2);

                                // Example: image offset 10 px and control 200 px wide, so
                                // image-relative x may range from -10 to 190 before the press is
                                // cancelled.
                                if (cancel) {
                                    touchActive = false;
                                    if (container2 != null) container2.setAlpha(1);
                                    if (binding != null) {
                                        View bindView = binding.getView();
                                        if (bindView != null) bindView.setAlpha(1f);
                                    }
                                }
                            } else if (event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                                touchActive = false;
                                if (container2 != null) container2.setAlpha(1);
                                if (binding != null) {
                                    View bindView = binding.getView();
                                    if (bindView != null) bindView.setAlpha(1f);
                                }
                            }
                        }
                    }

                    // As on the container, the event is passed on so clicks still register.
                    return false;
                }
            });
        }

        return true;
    }


}
