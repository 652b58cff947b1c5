/*
 * Exercises the session flow against the backend: failed and successful login, logout,
 * registration, and favourite toggles from the list row and from the profile screen. Each network
 * step runs off the main thread. The tests therefore wait with waitFor until a flag such as
 * listLoading, the session id, or the server's own favourite list shows the result. serverFavs
 * asks the backend directly, so a toggle is only counted once the server agrees. The last test
 * uses DataHandler on its own to show what happens to favourites when there is no session.
 */
package hu.valrerex.lusteriahu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;

import com.google.android.gms.maps.CameraUpdateFactory;

import hu.valrerex.lusteriahu2.R;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Login, registration, logout and the favourites. */
public class LoginFavouritesTest extends AppTest {

	/** What the backend stand-in lists as the session's favourites. */
	static List<Integer> serverFavs(String session) throws Exception {
		// Posts a JSON body holding session_id to the listfav endpoint; setDoOutput together with
		// getOutputStream turns the request into a POST.
		HttpURLConnection con = (HttpURLConnection) new URL(BACKEND + "mobilapp/listfav.php").openConnection();
		con.setDoOutput(true);
		try (OutputStream out = con.getOutputStream()) {
			out.write(new JSONObject().put("session_id", session).toString().getBytes(StandardCharsets.UTF_8));
		}
		// The \A delimiter makes Scanner return the whole response body as one token, which is
		// then parsed and its ids array copied into Integers in server order.
		JSONArray ids = new JSONObject(new Scanner(con.getInputStream(), "UTF-8").useDelimiter("\\A").next()).getJSONArray("ids");
		List<Integer> l = new ArrayList<Integer>();
		for (int i = 0; i < ids.length(); i++) l.add(ids.getInt(i));
		return l;
	}

	@Test
	public void wrongPasswordShowsTheServersTextThenLoginAndLogout() throws Exception {
		MainActivity a = startMain();
		// The refusal dialog shows the server's own message text, with lang25 as its title, and
		// the handler stays logged out.
		login(a, "csaba", "rossz");
		Dialog refused = latestDialog();
		assertEquals("Hibás felhasználónév vagy jelszó!", text(refused.getWindow().getDecorView(), R.id.infoText));
		assertEquals(a.getString(R.string.lang25), text(refused.getWindow().getDecorView(), R.id.titleText));
		assertFalse(a.dhandler.logined);
		click(refused.findViewById(R.id.dialogOk));

		// After a good login the button switches to lang55, the favourites menu appears, and the
		// server's favourites 1 and 6 are copied into the local table and flagged on the matching
		// list items.
		login(a, "anna", "anna123");
		assertEquals(a.getString(R.string.lang55), ((Button) a.findViewById(R.id.loginBtn)).getText().toString());
		assertEquals(View.VISIBLE, a.findViewById(R.id.mFavorites).getVisibility());
		// the session's favourites were fetched into the local table
		assertEquals(Arrays.asList(1, 6), a.dhandler.getFavsFromDB().ids);
		assertTrue(a.ladapter.items.get(0).favorite); // Anikó

		// The same button logs out; the wait covers both the cleared session id and the list
		// reload it triggers.
		click(a.findViewById(R.id.loginBtn));
		waitFor("logout", () -> a.dhandler.sessId.isEmpty() && !a.listLoading);
		assertEquals(a.getString(R.string.lang42), ((Button) a.findViewById(R.id.loginBtn)).getText().toString());
		assertEquals(View.GONE, a.findViewById(R.id.mFavorites).getVisibility());
		assertTrue(a.dhandler.getFavsFromDB().ids.isEmpty());
		assertNull(((Globals) a.getApplication()).sessId); // no dead session in the app's links
	}

	@Test
	public void registrationSendsThePasswordAndRefusesATakenName() throws Exception {
		MainActivity a = startMain();
		click(a.findViewById(R.id.loginBtn));
		// regPBtn reveals the registration layout inside the login dialog before the fields are
		// filled.
		click(a.loginDialog.findViewById(R.id.regPBtn));
		assertEquals(View.VISIBLE, a.loginDialog.findViewById(R.id.regLay).getVisibility());
		((EditText) a.loginDialog.findViewById(R.id.editUser2)).setText("dani");
		((EditText) a.loginDialog.findViewById(R.id.editEmail)).setText("dani@example.org");
		click(a.loginDialog.findViewById(R.id.dialogRegister));
		View busy = a.loginDialog.findViewById(R.id.loginProglay);
		// loginProglay is shown while the request runs, so its return to GONE marks the end of the
		// registration call; success then closes the login dialog and names the address in the
		// info dialog.
		waitFor("register", () -> busy.getVisibility() == View.GONE);
		assertTrue(text(latestDialog().getWindow().getDecorView(), R.id.infoText).contains("dani@example.org"));
		assertFalse(a.loginDialog.isShowing());

		click(a.findViewById(R.id.loginBtn));
		click(a.loginDialog.findViewById(R.id.regPBtn));
		((EditText) a.loginDialog.findViewById(R.id.editUser2)).setText("dani");
		((EditText) a.loginDialog.findViewById(R.id.editEmail)).setText("dani2@example.org");
		click(a.loginDialog.findViewById(R.id.dialogRegister)); // the same name again
		View busyAgain = a.loginDialog.findViewById(R.id.loginProglay); // the dialog was built anew
		waitFor("refusal", () -> busyAgain.getVisibility() == View.GONE);
		assertEquals("Ez a felhasználónév már foglalt!", text(latestDialog().getWindow().getDecorView(), R.id.infoText));
		assertTrue(a.loginDialog.isShowing());
	}

	@Test
	public void favouriteTogglesReachTheServerAndTheFavouritesMenu() throws Exception {
		MainActivity a = startMain();
		login(a, "anna", "anna123");
		String session = a.dhandler.sessId;
		// the list row's toggle adds Bori
		click(a.findViewById(R.id.changeViewBtn));
		GridView list = (GridView) a.findViewById(R.id.advList);
		int bori = a.ladapter.itemsfilt.indexOf(PanelProfileTest.find(a, "Bori"));
		click(list.getAdapter().getView(bori, null, list).findViewById(R.id.advAddFavBtn));
		// waitFor repeats the server query until id 2 appears, because the add request finishes
		// asynchronously.
		waitFor("addfav", () -> serverFavs(session).contains(2));

		// the profile's toggle is handed back to the map, which removes Anikó
		toggleInProfile(a, list, "Anikó");
		// The profile for an existing favourite toggles it off, and the result handed back clears
		// the flag on the map's copy.
		waitFor("delfav", () -> !serverFavs(session).contains(1));
		assertFalse(PanelProfileTest.find(a, "Anikó").favorite);
		// a list the map narrowed to Dóra hands back her own flag
		click(a.findViewById(R.id.changeViewBtn));
		// Zooming to level 12 on one advertiser leaves only her in the visible region, so the
		// reopened list has exactly one row and the toggle must reach that row's object.
		map(a).animateCamera(CameraUpdateFactory.newLatLngZoom(PanelProfileTest.find(a, "Dóra").location, 12));
		click(a.findViewById(R.id.changeViewBtn));
		assertEquals(1, a.ladapter.itemsfilt.size());
		toggleInProfile(a, list, "Dóra");
		waitFor("addfav", () -> serverFavs(session).contains(3));
		assertFalse(serverFavs(session).contains(1));

		// The server set went from 1 and 6, minus 1, plus 2 and 3, to 2, 3 and 6; the favourites
		// menu lists exactly those three.
		click(a.findViewById(R.id.mFavorites));
		waitFor("favourites", () -> !a.listLoading);
		assertEquals(Arrays.asList("Bori", "Dóra", "Gréta"), SearchFilterTest.names(a));
		// the listing shows every gender: Bela's only favourite is Erik
		click(a.findViewById(R.id.loginBtn));
		waitFor("logout", () -> a.dhandler.sessId.isEmpty() && !a.listLoading);
		// A second account's favourites replace the first, and the listing ignores the default
		// gender filter.
		login(a, "bela", "bela123");
		click(a.findViewById(R.id.mFavorites));
		waitFor("favourites", () -> !a.listLoading);
		assertEquals(Arrays.asList("Erik"), SearchFilterTest.names(a));
	}

	/** Opens the profile from the list row of name, toggles its favourite and goes back. */
	static void toggleInProfile(MainActivity a, GridView list, String name) {
		// Looks the row up in itemsfilt, the filtered list the grid shows, and not in items,
		// because the row index must match the grid.
		int row = a.ladapter.itemsfilt.indexOf(PanelProfileTest.find(a, name));
		click(list.getAdapter().getView(row, null, list).findViewById(R.id.advInfoBtn));
		Intent open = shadowOf(a).getNextStartedActivity();
		ProfileActivity p = Robolectric.buildActivity(ProfileActivity.class, open).setup().get();
		click(p.findViewById(R.id.advAddFavBtn));
		p.finish();
		// Handing RESULT_OK and the profile's result intent back is what lets the main screen copy
		// the toggled flag into its own data.
		shadowOf(a).receiveResult(open, Activity.RESULT_OK, shadowOf(p).getResultIntent());
	}

	@Test
	public void withoutSessionFavouritesStayLocal() throws Exception {
		DataHandler h = new DataHandler(RuntimeEnvironment.getApplication());
		// Adding 5 twice still leaves one entry, and deleting 9 right after adding it leaves only
		// 5.
		h.userSetFav(5);
		h.userSetFav(5);
		h.userSetFav(9);
		h.userDelFav(9);
		assertEquals(Arrays.asList(5), h.getFavsFromDB().ids);
		// a listing without a session keeps the local list
		Thread t = new Thread(h::userGetFavs);
		// userGetFavs runs on a worker thread while the loop keeps settling the main looper, so
		// the assertion runs only after the worker has ended.
		t.start();
		while (t.isAlive()) settle();
		assertEquals(Arrays.asList(5), h.getFavsFromDB().ids);
	}
}
