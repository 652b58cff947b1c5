/*
 * Builds one picture per smiley code once, in the private constructor, together with a single
 * pattern that matches any code; addSmileySpans then lays an ImageSpan over every match.
 * getInstance returns null until init has run.
 */
package hu.valrerex.lusteriahu;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Replaces smiley codes in a text with pictures. Each smiley is drawn in code as a plain disc of
 * its own colour. init() creates the single instance once; later calls keep it.
 */
public class SmileyParser {

	private static final String[] CODES = { ":)", ":(", ";)", ":D", ":P" };
	/**
	 * Same order as CODES: COLORS[i] is the colour of CODES[i].
	 */
	private static final int[] COLORS = { 0xFFFFD600, 0xFF4A90E2, 0xFFFF9800, 0xFF43A047, 0xFFE91E63 };

	private static SmileyParser sInstance;

	private final Context mContext;
	private final Pattern mPattern;
	private final HashMap<String, Bitmap> mBitmaps = new HashMap<String, Bitmap>();

	public static void init(Context context) {
		if (sInstance == null) {
			// The application context, so the single instance holds no activity.
			Context app = context.getApplicationContext();
			sInstance = new SmileyParser(app != null ? app : context);
		}
	}

	public static SmileyParser getInstance() {
		return sInstance;
	}

	private SmileyParser(Context context) {
		mContext = context;
		// 20 dp in pixels, e.g. density 2.0 gives 40 px; the disc's radius is one pixel under half
		// that, 19, so it stays inside the bitmap.
		int size = Math.round(20 * context.getResources().getDisplayMetrics().density);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		StringBuilder regex = new StringBuilder();
		for (int i = 0; i < CODES.length; i++) {
			Bitmap b = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
			paint.setColor(COLORS[i]);
			new Canvas(b).drawCircle(size / 2f, size / 2f, size / 2f - 1, paint);
			mBitmaps.put(CODES[i], b);
			if (i > 0) regex.append('|');
			// Quoted so ")" and "(" match literally; the codes are joined with | into one
			// alternation.
			regex.append(Pattern.quote(CODES[i]));
		}
		mPattern = Pattern.compile(regex.toString());
	}

	/** Returns the text with every known smiley code covered by an ImageSpan of its picture. */
	public CharSequence addSmileySpans(CharSequence text) {
		if (text == null) return null;
		SpannableStringBuilder builder = new SpannableStringBuilder(text);
		Matcher matcher = mPattern.matcher(text);
		while (matcher.find()) {
			// matcher.group() is always one of CODES, so a bitmap always exists for it.
			ImageSpan span = new ImageSpan(mContext, mBitmaps.get(matcher.group()), ImageSpan.ALIGN_BOTTOM);
			// Exclusive at both ends, so text typed next to a smiley does not join its span; a
			// text without codes comes back with the same content.
			builder.setSpan(span, matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return builder;
	}
}
