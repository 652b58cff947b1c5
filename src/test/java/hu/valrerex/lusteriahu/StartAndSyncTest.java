/*
 * Drives MainActivity through Robolectric, with control calls setting the server's state (down,
 * version) before the activity starts, and then checks what the activity and DataHandler hold. The
 * first three tests follow one start each. One is a sync that fills the advertiser list and map
 * points, one is a failed sync whose error dialog retries, and one is a second start that must be
 * served from the SQLite cache while the server is down. The last two check the update dialog for
 * a newer server version, and DataHandler's import of advertiser and location JSON with broken
 * entries mixed in.
 */
package hu.valrerex.lusteriahu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ProgressBar;

import hu.valrerex.lusteriahu2.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;

/** The first start syncs the advertisers into SQLite; errors and new versions. */
public class StartAndSyncTest extends AppTest {

	@Test
	public void firstStartFetchesAdvertisersAndShowsThem() throws Exception {
		MainActivity a = startMain();
		assertEquals(View.GONE, a.findViewById(R.id.splash).getVisibility());
		// partner service (1) and the default woman tile: three on the map, one without coordinates
		assertEquals(4, a.ladapter.items.size());
		for (DataStructures.advertiserData d : a.ladapter.items) assertEquals(1, d.service);
		assertEquals(3, a.inputPoints.size());
		assertTrue(a.clusterkraf != null);
		GridView list = (GridView) a.findViewById(R.id.advList);
		// The drawer's grid is filled too, not only the adapter's backing list.
		assertTrue(list.getAdapter().getCount() > 0);
		// the short-info template was cached with the sync
		assertTrue(new DataHandler(a).getAdvProfile(0, false).html.contains("%NAME2"));
	}

	@Test
	public void serverDownShowsTheStartErrorWhoseRetrySyncsAgain() throws Exception {
		// Set before startMain so the very first sync already fails.
		control("{\"down\": true}");
		MainActivity a = startMain();
		Dialog d = latestDialog();
		assertTrue(d.isShowing());
		assertEquals(a.getString(R.string.lang54), text(d.getWindow().getDecorView(), R.id.titleText));
		// The splash stays up behind the error dialog, since nothing was loaded.
		assertEquals(View.VISIBLE, a.findViewById(R.id.splash).getVisibility());
		// the list drawer behind it shows only its loading row
		GridView list = (GridView) a.findViewById(R.id.advList);
		assertTrue(((ViewGroup) list.getAdapter().getView(0, null, list)).getChildAt(0) instanceof ProgressBar);
		// The server comes back before the OK click, so the retry's sync is the one that succeeds
		// and fills the same four items.
		control("{\"down\": false}");
		click(d.findViewById(R.id.dialogOk));
		waitFor("retry", () -> !a.listLoading);
		assertFalse(d.isShowing());
		assertEquals(View.GONE, a.findViewById(R.id.splash).getVisibility());
		assertEquals(4, a.ladapter.items.size());
	}

	@Test
	public void laterStartShowsTheCacheWithoutAskingTheServer() throws Exception {
		// Robolectric's media player shadow only accepts data sources it has MediaInfo for; this
		// gives every source a 60-second clip with no preparation delay so MainActivity's player
		// can be set up.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		// Built directly rather than through startMain so the controller is kept for the lifecycle
		// calls below.
		ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
		waitFor("first screen", () -> !first.get().listLoading);
		// closed, the first screen leaves no receiver registered and frees its player
		first.pause().stop().destroy();
		assertFalse(listening(first.get()));
		// END is the state a MediaPlayer enters after release(), so this shows the player was
		// released on destroy.
		assertEquals(State.END, shadowOf(first.get().mp).getState());
		// With the server down, the second start can only show what the first start's sync stored.
		control("{\"down\": true}");
		MainActivity again = startMain();
		assertEquals(View.GONE, again.findViewById(R.id.splash).getVisibility());
		assertEquals(4, again.ladapter.items.size());
	}

	@Test
	public void newerServerVersionOffersTheUpdatePage() throws Exception {
		// Version 18 counts as newer than the app's own, so startup shows a dialog offering the
		// update.
		control("{\"version\": 18}");
		MainActivity a = startMain();
		Dialog d = latestDialog();
		assertTrue(d.isShowing());
		click(d.findViewById(R.id.dialogOk));
		// OK hands the update URL to an ACTION_VIEW intent, which the shadow records instead of
		// launching.
		Intent open = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals(a.getString(R.string.updateUrl), open.getDataString());
	}

	@Test
	public void importSkipsBrokenEntriesAndKeepsTheRest() throws Exception {
		// DataHandler works on the application context alone; no activity is started for the
		// import checks.
		DataHandler h = new DataHandler(RuntimeEnvironment.getApplication());
		JSONObject good = new JSONObject("{\"id\":7,\"name\":\"O'Neil Éva\",\"sex\":0,\"age\":30,"
				+ "\"phone\":\"1\",\"url\":\"u\",\"nowavailable\":true,\"online_appointment\":1,"
				+ "\"available\":[8,20],\"weight\":0,\"height\":0,\"breastsize\":0,\"physique\":1,"
				+ "\"has_portrait\":false,\"service\":2,\"adv_location\":[0,0],\"address\":[1,5],"
				+ "\"pid\":[\"\"],\"pic\":\"\"}");
		// The broken copy differs from the good entry only by id 8 and the missing "available"
		// array.
		JSONObject broken = new JSONObject(good.toString()).put("id", 8);
		broken.remove("available");
		// The broken entry comes first, so finding the good one stored shows that a failed entry
		// does not stop the rest.
		h.AdvlistJSONToDB(new JSONArray().put(broken).put(good));
		// An id that was never stored reads back as null.
		assertEquals(null, h.DBToAdvertiser(8));
		DataStructures.advertiserData d = h.DBToAdvertiser(7);
		assertEquals("O'Neil Éva", d.name);
		assertFalse(d.visible); // no coordinates: not on the map
		assertFalse(d.hasCoworkers); // a first pid of "" means none
		assertEquals(5, d.county);
		assertEquals(-1, d.city);

		// a city without "(count)" stops its country; the other service's tree still loads
		h.CountrylistJSONToDB(new JSONArray()
				.put(new JSONObject())
				.put(new JSONObject("{\"1\":{\"county\":{\"3\":{\"name\":\"Csongrád\",\"city\":{\"301\":\"Szeged\"}}}}}"))
				.put(new JSONObject("{\"1\":{\"county\":{\"5\":{\"name\":\"Győr-M-S\",\"city\":{\"501\":\"Győr (2)\"}}}}}")));
		// The array element at index 2 is read back under service 2, and the one at index 1 under
		// service 1. Index 1 at each level passes over the leading "-" entry, and the stored city
		// name loses its " (2)" suffix.
		assertEquals("Győr", h.getCountrysFromDB(2).get(1).countys.get(1).citys.get(1).name);
		assertEquals(1, h.getCountrysFromDB(1).get(1).countys.get(1).citys.size()); // only the "-" entry
	}
}
