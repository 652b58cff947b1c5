/*
 * Starts the main activity once, prints every visible non-empty text on its first screen, and
 * writes a PNG screenshot of the decor view into target. NATIVE graphics mode makes drawing
 * produce real pixels for the image.
 */
package hu.valrerex.lusteriahu;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as the launcher does (README: "Start the app"): prints the texts its first
 * screen shows and saves a screenshot of it to target/first-screen.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp extends AppTest {

	@Test
	public void start() throws Exception {
		MainActivity a = startMain();
		View root = a.getWindow().getDecorView();
		System.out.println("First screen of " + a.getClass().getSimpleName() + ":");
		print(root);
		// The bitmap takes the decor view's laid-out size and the view draws itself into it
		// through a Canvas; PNG is lossless, so the 100 quality value has no effect.
		Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(shot));
		File out = new File("target/first-screen.png");
		try (FileOutputStream s = new FileOutputStream(out)) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, s);
		}
		System.out.println("Screenshot: " + out.getAbsolutePath());
	}

	/**
	 * Walks the view tree depth-first, skipping any view that is not shown together with its
	 * children, and prints each TextView with text, indented by two spaces.
	 */
	private static void print(View v) {
		if (!v.isShown()) return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			System.out.println("  " + ((TextView) v).getText());
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) print(g.getChildAt(i));
		}
	}
}
