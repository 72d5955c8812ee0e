package com.milerel.kclientlibv40;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * Image view of a zoomable PictureControl (image type 5). At zoom 1 the image fits the view,
 * centred. A pinch scales it between the minimum and maximum zoom, and one finger pans a zoomed
 * image. Touches are discarded while the owning form is finished.
 */
public class ZoomImageView extends ImageView
{
	private final CMyFormDlg form;
	private float minZoom = 1f;
	private float maxZoom = 3f;
	/**
	 * Product of all zoom steps, kept between minZoom and maxZoom. It equals the scale held in
	 * zoomMatrix.
	 */
	private float currentZoom = 1f;
	/** User zoom and pan, applied after the image has been fitted to the view. */
	private final Matrix zoomMatrix = new Matrix();
	/** Fit plus zoomMatrix; this is what the ImageView draws with. */
	private final Matrix drawMatrix = new Matrix();
	private final RectF imageRect = new RectF();
	private final RectF viewRect = new RectF();
	private final ScaleGestureDetector scaleDetector;
	/**
	 * How far, in pixels, one finger must move before a touch turns into a pan.
	 */
	private final int touchSlop;
	private float lastX, lastY;
	private boolean dragging = false;
	// True once the current gesture zooms or pans: it is then no click for the base class.
	private boolean gestureTaken = false;
	/**
	 * Makes sure the base class gets exactly one cancel per gesture. ACTION_DOWN resets it.
	 */
	private boolean cancelSent = false;

	public ZoomImageView(CMyFormDlg form)
	{
		super(form);
		this.form = form;
		setScaleType(ScaleType.MATRIX);
		touchSlop = ViewConfiguration.get(form).getScaledTouchSlop();
		scaleDetector = new ScaleGestureDetector(form, new ScaleGestureDetector.SimpleOnScaleGestureListener()
		{
			@Override
			public boolean onScaleBegin(ScaleGestureDetector detector)
			{
				gestureTaken = true;
				return true;
			}

			@Override
			public boolean onScale(ScaleGestureDetector detector)
			{
				// The focus is given in view coordinates. Padding is taken off so it matches the
				// content space the matrix works in.
				zoomBy(detector.getScaleFactor(),
					detector.getFocusX() - getPaddingLeft(), detector.getFocusY() - getPaddingTop());
				return true;
			}
		});
	}

	public void setMinZoom(float zoom)
	{
		// Lowering the minimum leaves the zoom as it is. Raising it above the current zoom goes
		// through setZoom, which drops any pan.
		minZoom = zoom;
		if (currentZoom < minZoom)
			setZoom(minZoom);
	}

	public void setMaxZoom(float zoom)
	{
		maxZoom = zoom;
		if (currentZoom > maxZoom)
			setZoom(maxZoom);
	}

	public float getCurrentZoom()
	{
		return currentZoom;
	}

	/**
	 * Zooms to the given factor (kept between the minimum and maximum zoom) around the centre of
	 * the view. Any pan is dropped.
	 */
	public void setZoom(float zoom)
	{
		// Math.min runs first, so when minZoom exceeds maxZoom, minZoom wins.
		zoom = Math.max(minZoom, Math.min(maxZoom, zoom));
		// setScale replaces the whole matrix; this is what drops the pan.
		zoomMatrix.setScale(zoom, zoom, contentWidth() / 2f, contentHeight() / 2f);
		currentZoom = zoom;
		updateImageMatrix();
	}

	/** Back to zoom 1: the whole image fits the view, centred. */
	public void resetZoom()
	{
		zoomMatrix.reset();
		currentZoom = 1f;
		updateImageMatrix();
	}

	private void zoomBy(float factor, float focusX, float focusY)
	{
		// Only the part of the step that stays in range is applied. For example, at 2.5 with a
		// maximum of 3, a pinch of 1.5 gives zoom 3 and an applied factor of 1.2.
		float zoom = Math.max(minZoom, Math.min(maxZoom, currentZoom * factor));
		factor = zoom / currentZoom;
		// Scaling about the focus keeps the point under the fingers still.
		zoomMatrix.postScale(factor, factor, focusX, focusY);
		currentZoom = zoom;
		updateImageMatrix();
	}

	private int contentWidth()
	{
		return getWidth() - getPaddingLeft() - getPaddingRight();
	}

	private int contentHeight()
	{
		return getHeight() - getPaddingTop() - getPaddingBottom();
	}

	/**
	 * Fits the image to the view, applies the zoom and pan, and then moves the image so that it
	 * is centred on an axis where it is smaller than the view and leaves no gap at the edges on an
	 * axis where it is larger.
	 */
	private void updateImageMatrix()
	{
		Drawable d = getDrawable();
		int vw = contentWidth();
		int vh = contentHeight();
		if (d == null || vw <= 0 || vh <= 0 || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) {
			// Nothing to fit yet; onSizeChanged or the next image sets the matrix.
			setImageMatrix(zoomMatrix);
			return;
		}
		imageRect.set(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		viewRect.set(0, 0, vw, vh);
		// Fit example: a 400x200 image in a 200x200 view is scaled by 0.5 to 200x100 and moved
		// down by 50.
		drawMatrix.setRectToRect(imageRect, viewRect, Matrix.ScaleToFit.CENTER);
		drawMatrix.postConcat(zoomMatrix);

		// imageRect now holds the drawn bounds. The set() at the top of the next call resets it.
		drawMatrix.mapRect(imageRect);
		float dx, dy;
		// Example: a 400-wide drawn image in a 200-wide view with left at 30 gives dx -30, closing
		// the gap at the left.
		if (imageRect.width() <= vw)
			dx = (vw - imageRect.width()) / 2f - imageRect.left;
		else if (imageRect.left > 0)
			dx = -imageRect.left;
		else if (imageRect.right < vw)
			dx = vw - imageRect.right;
		else
			dx = 0;
		if (imageRect.height() <= vh)
			dy = (vh - imageRect.height()) / 2f - imageRect.top;
		else if (imageRect.top > 0)
			dy = -imageRect.top;
		else if (imageRect.bottom < vh)
			dy = vh - imageRect.bottom;
		else
			dy = 0;
		if (dx != 0 || dy != 0) {
			// The correction is also kept in zoomMatrix. Otherwise a pan past the edge would build
			// up, and later drags would first have to undo it.
			zoomMatrix.postTranslate(dx, dy);
			drawMatrix.postTranslate(dx, dy);
		}
		setImageMatrix(drawMatrix);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		// The zoom was centred on the old size, so it is applied again around the new centre.
		setZoom(currentZoom);
	}

	@Override
	public void setImageDrawable(Drawable drawable)
	{
		super.setImageDrawable(drawable);
		// Called by the base constructor path before the fields exist, so check first.
		if (zoomMatrix != null)
			updateImageMatrix();
	}

	@Override
	public void setImageURI(Uri uri)
	{
		super.setImageURI(uri);
		if (zoomMatrix != null)
			updateImageMatrix();
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		if (form.finished) {
			// discard event
			return true;
		}
		// The detector must see every event, including those of a one-finger pan, to follow a
		// pinch.
		scaleDetector.onTouchEvent(ev);

		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				lastX = ev.getX();
				lastY = ev.getY();
				dragging = false;
				gestureTaken = false;
				cancelSent = false;
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				// A second finger means a pinch, so parents must not take the gesture.
				gestureTaken = true;
				if (getParent() != null)
					getParent().requestDisallowInterceptTouchEvent(true);
				break;
			case MotionEvent.ACTION_POINTER_UP:
				{
					// Panning goes on with a finger that stays down.
					int keep = (ev.getActionIndex() == 0) ? 1 : 0;
					lastX = ev.getX(keep);
					lastY = ev.getY(keep);
				}
				break;
			case MotionEvent.ACTION_MOVE:
				// Only one finger with no pinch pans, so a pinch does not also move the image.
				if (!scaleDetector.isInProgress() && ev.getPointerCount() == 1) {
					float dx = ev.getX() - lastX;
					float dy = ev.getY() - lastY;
					// Below the slop the touch can still become a click for the base class.
					if (!dragging && Math.hypot(dx, dy) > touchSlop) {
						dragging = true;
						gestureTaken = true;
						ViewParent p = getParent();
						// A zoomed image keeps the drag for panning; otherwise a parent may scroll.
						if (p != null && currentZoom > 1f)
							p.requestDisallowInterceptTouchEvent(true);
					}
					if (dragging) {
						// At zoom 1 the fit centres the image again, so a pan has no visible
						// effect.
						zoomMatrix.postTranslate(dx, dy);
						updateImageMatrix();
						// lastX and lastY move only while dragging, so the slop is measured from
						// the point where the finger went down.
						lastX = ev.getX();
						lastY = ev.getY();
					}
				}
				break;
			default:
				break;
		}

		if (gestureTaken) {
			if (!cancelSent) {
				// Cancels the pending press, click and long-press of the base class once.
				cancelSent = true;
				// A copy is used because the event being handled belongs to the caller and must
				// not be changed.
				MotionEvent cancel = MotionEvent.obtain(ev);
				cancel.setAction(MotionEvent.ACTION_CANCEL);
				super.onTouchEvent(cancel);
				cancel.recycle();
			}
			return true;
		}
		// What the base class returns is not used here.
		super.onTouchEvent(ev);
		// The whole gesture is needed for zooming, even when the view is not clickable.
		return true;
	}
}
