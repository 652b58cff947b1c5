/*
 * Keeps one Matrix that maps the picture into the view: fitImage resets it to a centred fit, the
 * pinch handler scales it around the fingers and the touch handler moves it. After every change
 * fixTranslation snaps the edges back, and setScale applies the matrix and tells the listener.
 * scale tracks zoom relative to the fit, so 1 means fitted and drags are ignored.
 */
package hu.valrerex.lusteriahu;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView that fits its picture in the centre and lets the user pinch-zoom it (between 1
 * and the max zoom) and drag the zoomed picture. The picture never leaves the view's edges, and
 * it is fitted again whenever a new picture is set or the view changes size.
 */
public class TouchImageView extends ImageView {

	/** Hears every change of zoom; a scale of 1 means the picture is just fitted. */
	public interface OnScaleListener {
		void onEvent(float scale);
	}

	private Matrix matrix;
	private ScaleGestureDetector scaleDetector;
	private OnScaleListener scaleListener;
	/**
	 * Zoom relative to the fitted size, kept between 1 and maxScale by onScale.
	 */
	private float scale = 1f;
	private float maxScale = 3f;
	private float lastX, lastY;
	private boolean dragging;

	public TouchImageView(Context context) {
		super(context);
		init(context);
	}

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		matrix = new Matrix();
		// Without MATRIX the view would ignore setImageMatrix.
		setScaleType(ScaleType.MATRIX);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScaleBegin(ScaleGestureDetector detector) {
				// keeps the pager from taking over a pinch
				if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
				return true;
			}

			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				// Example: at scale 2.5 a factor of 1.5 would give 3.75, clamped to 3 with the
				// default max, so the matrix grows by 3 / 2.5 = 1.2.
				float newScale = Math.max(1f, Math.min(maxScale, scale * detector.getScaleFactor()));
				float factor = newScale / scale;
				// Scaling around the focus keeps the point between the fingers still.
				matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
				fixTranslation();
				setScale(newScale);
				return true;
			}
		});
		// Runs after matrix exists; while the view has no size yet this only resets the matrix,
		// and onSizeChanged fits again later.
		fitImage();
	}

	public void setMaxZoom(float max) {
		maxScale = max;
	}

	public void setOnScaleListener(OnScaleListener listener) {
		scaleListener = listener;
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		fitImage();
	}

	@Override
	public void setImageResource(int resId) {
		super.setImageResource(resId);
		fitImage();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fitImage();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The detector sees every event first; the switch below then handles one-finger drags.
		scaleDetector.onTouchEvent(event);
		float x = event.getX(), y = event.getY();
		// Masked to drop the pointer index that multi-touch actions carry.
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			lastX = x;
			lastY = y;
			dragging = true;
			break;
		case MotionEvent.ACTION_MOVE:
			// after a finger is lifted the first move only picks up the remaining finger's place
			if (dragging && !scaleDetector.isInProgress() && scale > 1f) {
				// Only a zoomed picture moves; at scale 1 it is fitted and a move only updates
				// lastX and lastY.
				matrix.postTranslate(x - lastX, y - lastY);
				fixTranslation();
				setImageMatrix(matrix);
			}
			lastX = x;
			lastY = y;
			dragging = true;
			break;
		case MotionEvent.ACTION_POINTER_UP:
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			dragging = false;
			break;
		}
		// Every touch is consumed, even at scale 1.
		return true;
	}

	/** Scales the picture to fit the view, centred, and resets the zoom to 1. */
	private void fitImage() {
		if (matrix == null) return; // called by the super constructor before init
		Drawable d = getDrawable();
		int vw = getWidth(), vh = getHeight();
		matrix.reset();
		// No picture, a picture without intrinsic size or a view not yet measured leaves the
		// identity matrix.
		if (d != null && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0 && vw > 0 && vh > 0) {
			float dw = d.getIntrinsicWidth(), dh = d.getIntrinsicHeight();
			// Example: a 2000x500 picture in a 1000x500 view gives s = min(0.5, 1) = 0.5, so it is
			// drawn 1000x250 and shifted down by 125.
			float s = Math.min(vw / dw, vh / dh);
			matrix.setScale(s, s);
			matrix.postTranslate((vw - dw * s) / 2f, (vh - dh * s) / 2f);
		}
		setImageMatrix(matrix);
		setScale(1f);
	}

	/** Centres the picture on an axis where it is smaller than the view, else closes any gap. */
	private void fixTranslation() {
		Drawable d = getDrawable();
		if (d == null) return;
		// The picture's current bounds in view coordinates; the correcting shift is then added on
		// top of the matrix.
		RectF r = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		matrix.mapRect(r);
		matrix.postTranslate(fixAxis(r.left, r.right, getWidth()), fixAxis(r.top, r.bottom, getHeight()));
	}

	private static float fixAxis(float start, float end, float size) {
		// Example: a 600 wide picture starting at 0 in a 1000 wide view is moved by 200 to centre
		// it.
		if (end - start <= size) return (size - (end - start)) / 2f - start;
		// Larger than the view with a gap at the start, e.g. spanning 100 to 1600 in 1000: moved
		// by -100.
		if (start > 0) return -start;
		// Gap at the end: moved right until the picture's edge meets the view's edge.
		if (end < size) return size - end;
		return 0;
	}

	private void setScale(float newScale) {
		setImageMatrix(matrix);
		// The matrix is always applied, but the listener hears only a real change of zoom.
		if (newScale == scale) return;
		scale = newScale;
		if (scaleListener != null) scaleListener.onEvent(scale);
	}
}
