/*
 * Base class for Robolectric tests that drive the app against a local HTTP backend and chat
 * server. Before each test, the backend is reset through its control endpoint and the static
 * mInstance fields of the app's singletons are set to null. The fields are nulled again after each
 * test, and the app's chat connection is closed. Helpers start the main activity, log in, click,
 * read text and wait. They all advance the main looper through settle(), which also draws the
 * activity held in shown.
 */
package hu.valrerex.lusteriahu;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import hu.valrerex.lusteriahu.endlesspull.mListManager;
import hu.valrerex.lusteriahu.endlesspull.sListManager;
import hu.valrerex.lusteriahu.uicards.testimCardManager;
import hu.valrerex.lusteriahu2.R;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.Callable;

import org.jivesoftware.smack.XMPPConnection;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Shared ground for the tests: each starts from a freshly seeded backend stand-in, and the
 * app's process-wide singletons are dropped so one test's activities never hear another's.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	/**
	 * The base URL of the local backend; control() posts to its _control path.
	 */
	static final String BACKEND = "http://127.0.0.1:18089/";

	@Before
	public void freshWorld() throws Exception {
		// Cleared so that settle() draws none of the previous test's activities until a helper
		// sets a new one.
		shown = null;
		control("{\"reset\": true}");
		dropSingletons();
	}

	@After
	public void dropSingletons() throws Exception {
		for (Class<?> c : new Class<?>[] {LocalBroadcastManager.class, sListManager.class,
				mListManager.class, testimCardManager.class}) {
			for (String name : new String[] {"mInstance"}) {
				// The field is static, so it is set with a null target; getDeclaredField throws,
				// failing the test, if a listed class has no such field.
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				f.set(null, null);
			}
		}
	}

	/** A login joins the chat: it ends with the test, so no connection outlives it. */
	@After
	public void leaveChat() throws Exception {
		Globals g = (Globals) RuntimeEnvironment.getApplication();
		// Read before disconnect(), so the loop watches the very connection that was open.
		XMPPConnection con = g.connection;
		g.disconnect();
		// Waits at most 100 x 50 ms = 5 s for the connection to close, and does not fail if it
		// stays open.
		for (int i = 0; i < 100 && con != null && con.isConnected(); i++) Thread.sleep(50);
	}

	/** Changes the backend stand-in's behaviour through its control path. */
	static void control(String json) throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL(BACKEND + "_control").openConnection();
		con.setRequestMethod("POST");
		con.setDoOutput(true);
		try (OutputStream out = con.getOutputStream()) {
			out.write(json.getBytes(StandardCharsets.UTF_8));
		}
		// Any status other than 200 fails the calling test at once.
		if (con.getResponseCode() != 200) fail("control " + json + ": " + con.getResponseCode());
		con.disconnect();
	}

	/** Runs the main looper until the condition holds, as the app's background work reports back. */
	static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		// Sets a 20 s deadline; each round runs due main-looper work through settle(), checks the
		// condition, then sleeps 20 ms so background threads can make progress.
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			settle();
			if (condition.call()) return;
			Thread.sleep(20);
		}
		fail("timed out waiting for " + what);
	}

	/** Starts the launcher activity and waits until its first search has shown a result. */
	static MainActivity startMain() throws Exception {
		// setup() takes the activity through create, start and resume.
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		final MainActivity a = c.get();
		shown = a;
		// Waits until MainActivity clears listLoading after its first search; the settle() that
		// follows lets the result be drawn.
		waitFor("first screen", () -> !a.listLoading);
		settle();
		return a;
	}

	static SlidingUpPanelLayout panel(MainActivity a) {
		return (SlidingUpPanelLayout) a.findViewById(R.id.sliding_layout);
	}

	/** Logs in through the map's login dialog and waits for the search that follows. */
	static void login(MainActivity a, String user, String password) throws Exception {
		click(a.findViewById(R.id.loginBtn));
		((EditText) a.loginDialog.findViewById(R.id.editUser)).setText(user);
		((EditText) a.loginDialog.findViewById(R.id.editPass)).setText(password);
		click(a.loginDialog.findViewById(R.id.dialogLogin));
		View busy = a.loginDialog.findViewById(R.id.loginProglay);
		// Login is done when the dialog's progress layout is gone and the search started by the
		// login has finished.
		waitFor("login", () -> busy.getVisibility() == View.GONE && !a.listLoading);
	}

	static GoogleMap map(MainActivity a) {
		return ((SupportMapFragment) a.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
	}

	/** Whether one of a's broadcast receivers is still registered with the LocalBroadcastManager. */
	static boolean listening(Activity a) throws Exception {
		Field registered = LocalBroadcastManager.class.getDeclaredField("mReceivers");
		registered.setAccessible(true);
		// The receivers map is treated as keyed by receiver, so a receiver field whose value is a
		// key is still registered. Only fields declared on a's own class are checked, not
		// inherited ones.
		Map<?, ?> receivers = (Map<?, ?>) registered.get(LocalBroadcastManager.getInstance(a));
		for (Field f : a.getClass().getDeclaredFields()) {
			f.setAccessible(true);
			if (BroadcastReceiver.class.isAssignableFrom(f.getType()) && receivers.containsKey(f.get(a))) return true;
		}
		return false;
	}

	static Dialog latestDialog() {
		return ShadowDialog.getLatestDialog();
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	static void click(View root, int id) {
		click(root.findViewById(id));
	}

	static void click(View v) {
		// The settle() after performClick runs whatever the click posted to the main looper.
		v.performClick();
		settle();
	}

	/** The activity in front; settle() draws it, as a screen would, so drawers finish sliding. */
	static Activity shown;

	/** Runs what is due on the main looper, letting 300 ms of animation time pass. */
	static void settle() {
		for (int i = 0; i < 10; i++) {
			// Each round advances the looper clock by 80 ms and runs whatever falls due. It then
			// draws the decor view so that draw-driven work, such as a drawer slide, moves on; the
			// 1x1 bitmap serves only as a drawing target.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(80));
			if (shown != null) shown.getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)));
		}
	}
}
