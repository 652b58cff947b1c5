/*
 * Covers the advertiser panel that a marker tap opens, the coworker dialog, the profile and couple
 * profile screens, and the image gallery. The static helpers are shared with the other test
 * classes. find returns the list's own advertiser object by name. tapMap turns a map position into
 * a screen touch. loaded reads back the HTML a web view was given. next builds the activity the
 * previous screen started and makes it the shown one. pinch sends a two-finger spread gesture to
 * trigger zoom.
 */
package hu.valrerex.lusteriahu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Point;
import android.os.SystemClock;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import hu.valrerex.lusteriahu2.R;

import java.lang.reflect.Field;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The advertiser panel, coworkers, profile, couple profile and gallery. */
public class PanelProfileTest extends AppTest {

	/**
	 * Searches items, the full result list, and fails the test with the name as its message when
	 * nobody matches.
	 */
	static DataStructures.advertiserData find(MainActivity a, String name) {
		for (DataStructures.advertiserData d : a.ladapter.items) if (d.name.equals(name)) return d;
		throw new AssertionError(name);
	}

	static void tapMap(MainActivity a, LatLng where) {
		tapMap(a, where, 0);
	}

	/**
	 * The map's projection converts the position to a screen point, dx moves it sideways, and a
	 * down and an up event 40 ms apart at the same point make a tap.
	 */
	static void tapMap(MainActivity a, LatLng where, int dx) {
		SupportMapFragment f = (SupportMapFragment) a.getSupportFragmentManager().findFragmentById(R.id.map);
		Point p = f.getMap().getProjection().toScreenLocation(where);
		p.x += dx;
		long t = SystemClock.uptimeMillis();
		f.getView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
		f.getView().dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, p.x, p.y, 0));
		settle();
	}

	/**
	 * The app loads profile HTML Base64-encoded through loadData, so the recorded data is decoded
	 * before the test searches it.
	 */
	static String loaded(WebView w) {
		return new String(Base64.decode(shadowOf(w).getLastLoadData().data, Base64.DEFAULT));
	}

	/**
	 * Checks that the next started intent targets the expected class before building that activity
	 * from it, so a wrong screen fails here rather than later.
	 */
	static <T extends android.app.Activity> T next(android.app.Activity from, Class<T> type) {
		Intent i = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), i.getComponent().getClassName());
		T t = Robolectric.buildActivity(type, i).setup().get();
		shown = t;
		return t;
	}

	@Test
	public void markerTapOpensThePanelWithCallAndNavigation() throws Exception {
		MainActivity a = startMain();
		DataStructures.advertiserData dora = find(a, "Dóra");
		// A tap on a single marker expands the panel with that advertiser's age, hours, phone and
		// city; she has no coworkers, so that row stays hidden.
		tapMap(a, dora.location);
		assertTrue(panel(a).isExpanded());
		View p = a.getWindow().getDecorView();
		assertEquals("Dóra", text(p, R.id.advName));
		assertEquals("31 év, 165 cm, 62 kg", text(p, R.id.advAge));
		assertTrue(text(p, R.id.advAvailable).endsWith(": 9:00 - 18:00"));
		assertEquals("+36 20 333 4403", text(p, R.id.advPhoneText));
		assertTrue(text(p, R.id.advNavText).endsWith(", Szeged"));
		assertEquals(View.GONE, a.findViewById(R.id.coworkersLay).getVisibility());

		// Calling asks for confirmation first; only the dialog's OK starts the dial intent with
		// the phone number as a tel: URI.
		click(a.findViewById(R.id.advCallBtn));
		click(latestDialog().findViewById(R.id.dialogOk));
		Intent call = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, call.getAction());
		assertEquals("tel:+36 20 333 4403", call.getDataString());
		click(a.findViewById(R.id.advNavBtn));
		// The navigation button starts a google.navigation query built from the advertiser's
		// latitude and longitude.
		assertEquals("google.navigation:q=46.253,20.1414", shadowOf(a).getNextStartedActivity().getDataString());

		// a tap on the empty map closes the panel
		tapMap(a, dora.location, -60);
		// Shifting the tap 60 px left of the marker lands on empty map, which collapses the panel.
		assertFalse(panel(a).isExpanded());
	}

	@Test
	public void clusterTapZoomsAndCoworkersOpenTheirProfiles() throws Exception {
		MainActivity a = startMain();
		DataStructures.advertiserData aniko = find(a, "Anikó"), bori = find(a, "Bori");
		float zoom = map(a).getCameraPosition().zoom;
		// Tapping halfway between two nearby advertisers hits their cluster, which zooms in
		// instead of opening a panel, so the later single tap can reach one marker.
		tapMap(a, new LatLng((aniko.location.latitude + bori.location.latitude) / 2,
				(aniko.location.longitude + bori.location.longitude) / 2));
		assertTrue(map(a).getCameraPosition().zoom > zoom);
		tapMap(a, aniko.location);
		assertEquals("Anikó", text(a.getWindow().getDecorView(), R.id.advName));
		assertEquals(View.VISIBLE, a.findViewById(R.id.coworkersLay).getVisibility());

		click(a.findViewById(R.id.advShowCoworkers));
		Dialog d = latestDialog();
		LinearLayout rows = (LinearLayout) d.findViewById(R.id.scrollLay);
		assertEquals(1, rows.getChildCount());
		assertEquals("Bori", text(rows.getChildAt(0), R.id.advName));
		click(rows.getChildAt(0).findViewById(R.id.advInfoBtn));
		Intent partner = shadowOf(a).getNextStartedActivity();
		// The intent carries the partner's index in items as dataPos, and the application holds
		// the very same object.
		assertEquals(a.ladapter.items.indexOf(bori), partner.getIntExtra("dataPos", -1));
		assertSame(bori, ((Globals) a.getApplication()).getAdvData()); // the list's object, whose flag the map reads back

		// the couple profile, from its own cache tables
		click(rows.getChildAt(0).findViewById(R.id.coworkersInfoBtn));
		ProfileActivity couple = next(a, ProfileActivity.class);
		WebView w2 = (WebView) couple.findViewById(R.id.webW2);
		// The profile fills its web views asynchronously, so the test waits until the second one
		// has received data.
		waitFor("couple profile", () -> shadowOf(w2).getLastLoadData() != null);
		assertTrue(loaded(w2).contains("Anikó és Bori"));
		// Robolectric's web view does not finish loading pages itself, so onPageFinished is
		// invoked by hand to let the profile reveal its buttons and gallery.
		shadowOf(w2).getWebViewClient().onPageFinished(w2, null);
		assertEquals(View.VISIBLE, couple.findViewById(R.id.btnLay).getVisibility());
		assertEquals(View.GONE, couple.findViewById(R.id.advCallBtn).getVisibility());
		assertEquals(2, ((GridView) couple.findViewById(R.id.imgGrid)).getAdapter().getCount());
	}

	@Test
	public void profileFillsTheTemplateAndItsGalleryPagesAndZooms() throws Exception {
		MainActivity a = startMain();
		click(a.findViewById(R.id.changeViewBtn));
		GridView list = (GridView) a.findViewById(R.id.advList);
		int row = a.ladapter.itemsfilt.indexOf(find(a, "Anikó"));
		click(list.getAdapter().getView(row, null, list).findViewById(R.id.advInfoBtn));
		ProfileActivity p = next(a, ProfileActivity.class);
		WebView w1 = (WebView) p.findViewById(R.id.webW1);
		WebView w2 = (WebView) p.findViewById(R.id.webW2);
		// The short info HTML is a template; the absence of any % shows every placeholder was
		// replaced, for example with the age 26 and the height 168.
		waitFor("profile", () -> shadowOf(w1).getLastLoadData() != null && shadowOf(w2).getLastLoadData() != null);
		String shortInfo = loaded(w1);
		assertTrue(shortInfo, shortInfo.contains("Anikó") && shortInfo.contains("26 év") && shortInfo.contains("168 cm"));
		assertFalse(shortInfo.contains("%"));
		shadowOf(w2).getWebViewClient().onPageFinished(w2, null);
		GridView grid = (GridView) p.findViewById(R.id.imgGrid);
		assertEquals(View.VISIBLE, grid.getVisibility());
		assertEquals(3, grid.getAdapter().getCount());

		// the web page button opens the full profile, with no session before a login
		click(p.findViewById(R.id.advInfoBtn));
		// Before a login the full profile link carries profileid and no SESSIONID parameter.
		String full = shadowOf(p).getNextStartedActivity().getDataString();
		assertTrue(full, full.contains("profileid=1") && !full.contains("SESSIONID"));

		// the gallery opens at the tapped picture; a zoom stops the paging
		grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 1);
		// performItemClick on position 1 starts the gallery, which should open on that same
		// picture.
		GalleryActivity g = next(p, GalleryActivity.class);
		CustomViewPager pager = (CustomViewPager) g.findViewById(R.id.pager);
		waitFor("gallery", () -> pager.getAdapter().getCount() == 3);
		settle();
		assertEquals(1, pager.getCurrentItem());
		View page = ((ImgPagerAdapter) pager.getAdapter()).getItem(1).getView();
		assertEquals(View.GONE, page.findViewById(R.id.proglay).getVisibility()); // the grid had cached it: no spinner
		pinch(page.findViewById(R.id.thumbImg));
		// pagingEnabled is private, so reflection reads it to confirm the pinch zoom switched
		// paging off.
		Field paging = CustomViewPager.class.getDeclaredField("pagingEnabled");
		paging.setAccessible(true);
		assertFalse(paging.getBoolean(pager));

		// back closes the gallery, then the profile
		g.onBackPressed();
		// Back finishes the gallery first and the profile only on its own back press.
		assertTrue(g.isFinishing());
		p.onBackPressed();
		assertTrue(p.isFinishing());
	}

	/**
	 * Holds pointer 0 down left of the centre, then adds pointer 1 and moves both apart; over
	 * steps 0 to 6 the gap grows from 40 to 340 px in 20 ms steps.
	 */
	static void pinch(View v) {
		long t = SystemClock.uptimeMillis();
		MotionEvent.PointerProperties[] pp = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
		pp[0].id = 0;
		pp[1].id = 1;
		float cx = v.getWidth() / 2f, cy = v.getHeight() / 2f;
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, cx - 20, cy, 0));
		for (int step = 0; step <= 6; step++) {
			float d = 20 + step * 25;
			MotionEvent.PointerCoords[] pc = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
			pc[0].x = cx - d;
			pc[0].y = cy;
			pc[1].x = cx + d;
			pc[1].y = cy;
			// Only the first step is a pointer-down, with index 1 shifted into the action so the
			// view sees a second finger; the later steps are moves.
			int action = step == 0 ? MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT) : MotionEvent.ACTION_MOVE;
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * step + 10, action, 2, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0));
		}
		settle();
	}
}
