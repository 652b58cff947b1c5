/*
 * A ViewPager with one switch that turns its swiping off; both touch hooks read the flag on every
 * event, so a change takes effect even in the middle of a gesture.
 */
package hu.valrerex.lusteriahu;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A ViewPager whose swiping between pages can be switched off, e.g. while a picture is zoomed.
 * While disabled the pager neither intercepts nor handles touches, so they reach the page.
 */
public class CustomViewPager extends ViewPager {

	private boolean pagingEnabled = true;

	public CustomViewPager(Context context) {
		super(context);
	}

	public CustomViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setPagingEnabled(boolean enabled) {
		pagingEnabled = enabled;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Short-circuit: while disabled, the pager's own handling is skipped entirely and the
		// event is reported unhandled.
		return pagingEnabled && super.onTouchEvent(ev);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return pagingEnabled && super.onInterceptTouchEvent(ev);
	}
}
