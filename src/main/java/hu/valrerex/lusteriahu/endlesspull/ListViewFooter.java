/*
 * Builds a centred horizontal row in code: an indeterminate small spinner followed by a line of
 * text, with 10 dp of padding around it. Callers hide or show the spinner and replace the text to
 * report loading or completion.
 */
package hu.valrerex.lusteriahu.endlesspull;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import hu.valrerex.lusteriahu2.R;

/**
 * List footer built in code: a small spinner beside a message. It starts out loading, with the
 * spinner shown and the loading text.
 */
public class ListViewFooter extends LinearLayout {

	private ProgressBar progress;
	private TextView message;

	public ListViewFooter(Context context) {
		super(context);
		// Converts 10 dp to pixels, for example 20 px at density 2; the same value is also the gap
		// left of the text.
		int pad = Math.round(10 * context.getResources().getDisplayMetrics().density);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER);
		setPadding(pad, pad, pad, pad);

		progress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
		progress.setIndeterminate(true);
		addView(progress, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		message = new TextView(context);
		message.setPadding(pad, 0, 0, 0);
		message.setText(context.getString(R.string.loading));
		addView(message, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	}

	public void showLoadingView() {
		progress.setVisibility(View.VISIBLE);
	}

	/**
	 * GONE rather than INVISIBLE, so the spinner takes no space and the centred row holds only the
	 * text.
	 */
	public void hideLoadingView() {
		progress.setVisibility(View.GONE);
	}

	public void setLoadCompleteMessage(String text) {
		message.setText(text);
	}
}
