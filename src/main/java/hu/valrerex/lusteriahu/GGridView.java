/*
 * A GridView that swaps the parent's height limit for an effectively unlimited one on every
 * measure, so it reports its full content height.
 */
package hu.valrerex.lusteriahu;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * A GridView that is as tall as all of its rows, so it can sit inside the profile's scrolling
 * page without a scroll of its own.
 */
public class GGridView extends GridView {

	public GGridView(Context context) {
		super(context);
	}

	public GGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public GGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// A huge AT_MOST height makes the grid measure every row instead of one screenful.
		int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
		// The size is shifted right by two because a MeasureSpec keeps its mode in the top two
		// bits; a larger size would spill into them.
		super.onMeasure(widthMeasureSpec, expandSpec);
	}
}
