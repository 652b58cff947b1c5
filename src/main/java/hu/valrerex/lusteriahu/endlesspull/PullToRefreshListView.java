/*
 * Adds pull-down-to-refresh to a ListView through a three-state machine (PULL, RELEASE,
 * REFRESHING) driven from onTouchEvent. A downward drag while the list sits at its top grows the
 * header through its top padding. The header switches to RELEASE once half the finger's travel
 * reaches the header's height. Lifting the finger in RELEASE enters REFRESHING and calls the
 * listener, and the header stays fully open until onRefreshComplete() sets it back to PULL. While
 * refreshing, every touch goes straight to the list.
 */
package hu.valrerex.lusteriahu.endlesspull;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A ListView with a hidden header row. Pulling down while the list is at its top reveals the
 * header; letting go once it is fully shown starts a refresh, which stays on screen until
 * onRefreshComplete() is called. The header is a real list header, so it counts in getCount().
 */
public class PullToRefreshListView extends ListView {

	public interface OnRefreshListener {
		void onRefresh();
	}

	private static final int PULL = 0, RELEASE = 1, REFRESHING = 2;

	private OnRefreshListener refreshListener;
	private LinearLayout header;
	private TextView headerText;
	private ProgressBar headerProgress;
	private int headerHeight;
	private int state = PULL;
	/**
	 * The Y position where the current pull began, or -1 while no pull is being measured.
	 */
	private float startY = -1;

	public PullToRefreshListView(Context context) {
		super(context);
		init(context);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		// Converts 50 dp to pixels, for example 100 px at density 2; this is the full height of
		// the header's text row.
		headerHeight = Math.round(50 * context.getResources().getDisplayMetrics().density);
		header = new LinearLayout(context);
		header.setOrientation(LinearLayout.HORIZONTAL);
		header.setGravity(Gravity.CENTER);

		headerProgress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
		headerProgress.setIndeterminate(true);
		headerProgress.setVisibility(View.GONE);
		header.addView(headerProgress, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		headerText = new TextView(context);
		headerText.setGravity(Gravity.CENTER_VERTICAL);
		headerText.setPadding(headerHeight / 5, 0, 0, 0);
		header.addView(headerText, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, headerHeight));

		// The header is added with no data and as not selectable, so it is list position 0 and
		// taps on it are ignored.
		addHeaderView(header, null, false);
		// Starts hidden, with a top padding of -headerHeight.
		setState(PULL, 0);
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		refreshListener = listener;
	}

	/** Hides the header again after a refresh. */
	public void onRefreshComplete() {
		setState(PULL, 0);
	}

	/**
	 * Shows how far the header is pulled (0 = hidden, headerHeight = fully shown) and its text.
	 * The header's content is headerHeight tall, so a top padding of pulled - headerHeight leaves
	 * exactly the pulled part visible.
	 */
	private void setState(int newState, int pulled) {
		state = newState;
		header.setPadding(0, pulled - headerHeight, 0, 0);
		headerProgress.setVisibility(state == REFRESHING ? View.VISIBLE : View.GONE);
		if (state == PULL) headerText.setText("Húzd le a frissítéshez");
		else if (state == RELEASE) headerText.setText("Engedd el a frissítéshez");
		else headerText.setText("Frissítés...");
	}

	private boolean isAtTop() {
		// The list counts as at its top when position 0 (the header) is the first visible item and
		// its top has not scrolled above the list's padding; an empty list also counts as at its
		// top.
		return getFirstVisiblePosition() == 0 && (getChildCount() == 0 || getChildAt(0).getTop() >= getPaddingTop());
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (state == REFRESHING) return super.onTouchEvent(ev);
		switch (ev.getAction()) {
		case MotionEvent.ACTION_MOVE:
			if (!isAtTop()) {
				// Once the list scrolls away from the top, the pull measurement starts over when
				// the top is reached again.
				startY = -1;
				break;
			}
			// the pull is measured from where the finger was when the top was reached
			if (startY < 0) startY = ev.getY();
			// Finger travel is halved. With headerHeight 100, a 240 px move gives pulled 120,
			// which is RELEASE; the cap of twice the height is reached at a 400 px move.
			int pulled = (int) ((ev.getY() - startY) / 2);
			if (pulled > 0) {
				pulled = Math.min(pulled, headerHeight * 2);
				setState(pulled >= headerHeight ? RELEASE : PULL, pulled);
				// The event is consumed, so the list does not scroll while the header grows.
				return true;
			}
			// Dragging back above the starting point hides the header once; the padding check
			// keeps this reset from running on every move.
			if (header.getPaddingTop() != -headerHeight) setState(PULL, 0);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Read before setState resets the padding, to tell whether this gesture moved the
			// header at all.
			boolean wasPulled = header.getPaddingTop() > -headerHeight;
			startY = -1;
			// Only a lift in RELEASE starts a refresh; a cancel always drops the header back to
			// hidden.
			if (state == RELEASE && ev.getAction() == MotionEvent.ACTION_UP) {
				setState(REFRESHING, headerHeight);
				if (refreshListener != null) refreshListener.onRefresh();
			} else {
				setState(PULL, 0);
			}
			if (wasPulled) {
				// the list must not take the pull for a tap on a row
				MotionEvent cancel = MotionEvent.obtain(ev);
				cancel.setAction(MotionEvent.ACTION_CANCEL);
				super.onTouchEvent(cancel);
				cancel.recycle();
				return true;
			}
			break;
		}
		return super.onTouchEvent(ev);
	}
}
