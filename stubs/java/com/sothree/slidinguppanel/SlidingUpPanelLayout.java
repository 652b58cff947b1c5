/*
 * Stand-in for the SlidingUpPanel library's SlidingUpPanelLayout, written for this app. It holds
 * two children: the first fills the layout, the second is a panel at the bottom that is either
 * fully shown (expanded) or laid out with zero height (collapsed). It reads no XML attributes, has
 * no anchor point, no collapsed peek height, no shadow and no slide animation: expandPane and
 * collapsePane take effect at once. While sliding is enabled a vertical drag that starts on the
 * expanded panel moves it with the finger; on release a drag down collapses it and a drag up
 * expands it again.
 */
package com.sothree.slidinguppanel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

public class SlidingUpPanelLayout extends ViewGroup {
	public interface PanelSlideListener {
		void onPanelSlide(View panel, float slideOffset);

		void onPanelCollapsed(View panel);

		void onPanelExpanded(View panel);

		/**
		 * This stub never calls onPanelAnchored, since it has no anchor point.
		 */
		void onPanelAnchored(View panel);
	}

	private final int touchSlop;
	private final Paint fadePaint = new Paint();
	private PanelSlideListener listener;
	private boolean expanded;
	private boolean slidingEnabled = true;
	private int fixedFullSize;
	private boolean dragCandidate;
	private boolean dragging;
	private float downX;
	private float downY;

	public SlidingUpPanelLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		setWillNotDraw(false);
	}

	/** Colour drawn over the main content above the panel while the panel is expanded. */
	public void setCoveredFadeColor(int color) {
		fadePaint.setColor(color);
		invalidate();
	}

	public void setPanelSlideListener(PanelSlideListener listener) {
		this.listener = listener;
	}

	public boolean isExpanded() {
		return expanded;
	}

	/** Shows the panel at its fixed full size, or at its measured height when none was set. */
	public void expandPane() {
		expanded = true;
		settle();
		// The listener is told before this method returns, even when the panel was already
		// expanded, whereas the library reports expansion only when its slide animation settles.
		if (listener != null && panel() != null) {
			listener.onPanelSlide(panel(), 1f);
			listener.onPanelExpanded(panel());
		}
	}

	/** Hides the panel: it is laid out with zero height at the bottom. */
	public void collapsePane() {
		expanded = false;
		settle();
		if (listener != null && panel() != null) {
			listener.onPanelSlide(panel(), 0f);
			listener.onPanelCollapsed(panel());
		}
	}

	public void setSlidingEnabled(boolean enabled) {
		slidingEnabled = enabled;
	}

	/** The height of the expanded panel in pixels; 0 or less means its measured height. */
	public void setFixedFullSize(int px) {
		fixedFullSize = px;
		requestLayout();
	}

	private View panel() {
		return getChildCount() > 1 ? getChildAt(1) : null;
	}

	private void settle() {
		dragging = false;
		dragCandidate = false;
		if (panel() != null) panel().setTranslationY(0);
		requestLayout();
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		setMeasuredDimension(width, height);
		// Any number of children and any measure mode are accepted here, whereas the library
		// throws IllegalStateException unless there are exactly two children and an exact width
		// and height.
		if (getChildCount() > 0) {
			getChildAt(0).measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		}
		View panel = panel();
		if (panel != null) {
			int heightSpec;
			if (fixedFullSize > 0) {
				heightSpec = MeasureSpec.makeMeasureSpec(Math.min(fixedFullSize, height), MeasureSpec.EXACTLY);
			} else {
				heightSpec = getChildMeasureSpec(MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST), 0,
						panel.getLayoutParams().height);
			}
			panel.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightSpec);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		int height = b - t;
		if (getChildCount() > 0) getChildAt(0).layout(0, 0, width, height);
		View panel = panel();
		if (panel != null) {
			int top = expanded ? height - Math.min(panel.getMeasuredHeight(), height) : height;
			panel.layout(0, top, width, height);
		}
	}

	@Override
	protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
		boolean result = super.drawChild(canvas, child, drawingTime);
		View panel = panel();
		if (child == getChildAt(0) && expanded && panel != null && fadePaint.getAlpha() != 0) {
			canvas.drawRect(0, 0, getWidth(), panel.getTop() + panel.getTranslationY(), fadePaint);
		}
		return result;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			View panel = panel();
			dragging = false;
			dragCandidate = slidingEnabled && expanded && panel != null && event.getY() >= panel.getTop();
			downX = event.getX();
			downY = event.getY();
			return false;
		case MotionEvent.ACTION_MOVE:
			float dy = event.getY() - downY;
			if (dragCandidate && Math.abs(dy) > touchSlop && Math.abs(dy) > Math.abs(event.getX() - downX)) {
				dragging = true;
			}
			return dragging;
		default:
			return false;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		View panel = panel();
		if (panel == null) return false;
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// Only reached when no child took the touch.
			return dragCandidate;
		case MotionEvent.ACTION_MOVE:
			if (!dragCandidate) return false;
			float dy = event.getY() - downY;
			if (!dragging && Math.abs(dy) > touchSlop) dragging = true;
			if (dragging) {
				float offset = Math.max(0, Math.min(dy, panel.getHeight()));
				panel.setTranslationY(offset);
				invalidate();
				if (listener != null && panel.getHeight() > 0) {
					listener.onPanelSlide(panel, 1f - offset / panel.getHeight());
				}
			}
			return true;
		case MotionEvent.ACTION_UP:
			if (!dragCandidate) return false;
			boolean wasDragging = dragging;
			float moved = event.getY() - downY;
			if (wasDragging && moved > 0) collapsePane();
			else if (wasDragging) expandPane();
			settle();
			return true;
		case MotionEvent.ACTION_CANCEL:
			if (dragging) settle();
			dragCandidate = false;
			return true;
		default:
			return dragCandidate;
		}
	}
}
