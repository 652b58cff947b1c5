/*
 * Checks the filter dialog on the main screen through the resulting list of advertiser names. The
 * filters covered are gender tiles, category and age, county and flags, near-me distance, name
 * search, and reset. The tests also check the menu categories that reset the filter and the
 * right-hand list drawer. Each search ends through ok, which clicks OK and waits until listLoading
 * is false. names reads items, the whole result set, while the drawer works on itemsfilt, the part
 * in the visible map region. The search button's drawable shows whether a non-default filter is
 * active.
 */
package hu.valrerex.lusteriahu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;

import hu.valrerex.lusteriahu2.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The filter dialog, the menu categories and the list drawer. */
public class SearchFilterTest extends AppTest {

	/**
	 * Reads items, all results, not itemsfilt, so names without coordinates are counted too.
	 */
	static List<String> names(MainActivity a) {
		List<String> n = new ArrayList<String>();
		for (DataStructures.advertiserData d : a.ladapter.items) n.add(d.name);
		return n;
	}

	static Dialog openFilter(MainActivity a) {
		click(a.findViewById(R.id.topSearchBtn));
		assertTrue(a.filterDialog.isShowing());
		return a.filterDialog;
	}

	/**
	 * Waiting for listLoading to drop and then settling lets the map and list redraw before
	 * assertions.
	 */
	static void ok(MainActivity a, Dialog f) throws Exception {
		click(f.findViewById(R.id.dialogOk));
		waitFor("search", () -> !a.listLoading);
		settle();
	}

	/**
	 * Returns the drawable resource the view's background was inflated from, so the test can tell
	 * the active search button from the plain one.
	 */
	static int background(View v) {
		return shadowOf(v.getBackground()).getCreatedFromResId();
	}

	@Test
	public void genderTileReplacesTheDefaultAndMarksTheButtonActive() throws Exception {
		MainActivity a = startMain();
		assertEquals(Arrays.asList("Anikó", "Bori", "Dóra", "Orsolya"), names(a));
		Dialog f = openFilter(a);
		// the code renumbers the tiles to their gender codes: 1 is the man tile
		click(f.findViewById(1));
		ok(a, f);
		assertEquals(Arrays.asList("Erik"), names(a));
		assertEquals(R.drawable.btn_search_active, background(a.findViewById(R.id.topSearchBtn)));
		// one result opens its panel
		assertTrue(panel(a).isExpanded());
	}

	@Test
	public void categoryRangesAndNoGenderCombine() throws Exception {
		MainActivity a = startMain();
		Dialog f = openFilter(a);
		// Category position 2 with a minimum age of 35 returns three names, and the header shows
		// the category's name from the categoryest array.
		click(f.findViewById(0)); // clicking the chosen woman tile clears the gender filter
		((Spinner) f.findViewById(R.id.category)).setSelection(2);
		((EditText) f.findViewById(R.id.ageFrom)).setText("35");
		ok(a, f);
		assertEquals(Arrays.asList("Hunor", "Ildikó", "Panna"), names(a));
		assertEquals(2, a.inputPoints.size()); // Panna has no coordinates
		assertEquals(a.getResources().getStringArray(R.array.categoryest)[2], text(a.getWindow().getDecorView(), R.id.menuText));
	}

	@Test
	public void locationAndFlagsFilter() throws Exception {
		MainActivity a = startMain();
		Dialog f = openFilter(a);
		Spinner county = (Spinner) f.findViewById(R.id.county);
		// Looks up the Budapest county by name in the second country's list, assuming the spinner
		// lists the counties in that order.
		int budapest = -1;
		List<DataStructures.AddrCounty> cs = a.countrys.get(1).countys;
		for (int i = 0; i < cs.size(); i++) if (cs.get(i).name.startsWith("Budapest")) budapest = i;
		assertTrue(county.isEnabled());
		// Settling after the county change lets the dialog update its dependent fields before the
		// checkboxes are set.
		county.setSelection(budapest);
		settle();
		((CheckBox) f.findViewById(R.id.filterHasImgCB)).setChecked(true);
		((CheckBox) f.findViewById(R.id.filterNowOnlineCB)).setChecked(true);
		ok(a, f);
		assertEquals(Arrays.asList("Anikó"), names(a));
	}

	@Test
	public void nearMeSearchSortsByTheDevicesDistance() throws Exception {
		// The simulated location is set before the activity starts, so the app already has a
		// device position when the search runs.
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(46.25); // Szeged
		here.setLongitude(20.15);
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
				.simulateLocation(here);
		MainActivity a = startMain();
		Dialog f = openFilter(a);
		((Spinner) f.findViewById(R.id.country)).setSelection(0);
		settle();
		ok(a, f);
		assertEquals("Dóra", names(a).get(0));
		assertTrue(a.ladapter.items.get(0).distance < a.ladapter.items.get(1).distance);
		click(a.findViewById(R.id.changeViewBtn));
		android.widget.GridView list = (android.widget.GridView) a.findViewById(R.id.advList);
		assertTrue(text(list.getAdapter().getView(0, null, list), R.id.advDistance).endsWith(" " + a.getString(R.string.lang63)));
		// at Dóra's address her row shows no distance, also in a row the list reuses after a pan
		here.setLatitude(46.253);
		here.setLongitude(20.1414);
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
				.simulateLocation(here);
		// A fresh partner listing runs with the device now at Dóra's coordinates.
		click(a.findViewById(R.id.mPartner));
		waitFor("partner", () -> !a.listLoading);
		map(a).animateCamera(CameraUpdateFactory.newLatLngZoom(PanelProfileTest.find(a, "Bori").location, 12)); // Budapest, with distances
		// Closing and reopening the list after the first pan lets it build rows with distances;
		// the second pan then puts Dóra into a recycled row, whose old distance text must be
		// cleared.
		click(a.findViewById(R.id.changeViewBtn));
		click(a.findViewById(R.id.changeViewBtn));
		map(a).animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(46.9, 19.6), 7)); // Dóra gets Bori's row
		click(a.findViewById(R.id.changeViewBtn));
		assertEquals("Dóra", text(list.getChildAt(0), R.id.advName));
		assertEquals("", text(list.getChildAt(0), R.id.advDistance));
	}

	@Test
	public void accentFreeNameSearchAndEmptyResultAndReset() throws Exception {
		MainActivity a = startMain();
		Dialog f = openFilter(a);
		((EditText) f.findViewById(R.id.searchText)).setText("dora");
		ok(a, f);
		assertEquals(Arrays.asList("Dóra"), names(a));

		// A search with no match empties the results and shows lang71 in an info dialog.
		f = openFilter(a);
		((EditText) f.findViewById(R.id.searchText)).setText("zzz");
		ok(a, f);
		assertTrue(names(a).isEmpty());
		assertEquals(a.getString(R.string.lang71), text(latestDialog().getWindow().getDecorView(), R.id.infoText));

		f = openFilter(a);
		// Reset empties the text and chooses the default tile again, which is disabled while
		// chosen; the next search returns the four default results with the plain button.
		click(f.findViewById(R.id.dialogReset));
		assertEquals("", ((EditText) f.findViewById(R.id.searchText)).getText().toString());
		assertFalse(f.findViewById(R.id.filterWomanBtn).isEnabled()); // the default tile is chosen again
		ok(a, f);
		assertEquals(4, names(a).size());
		assertEquals(R.drawable.btn_search, background(a.findViewById(R.id.topSearchBtn)));
	}

	@Test
	public void menuCategoriesResetTheFilterAndSetTheHeader() throws Exception {
		MainActivity a = startMain();
		// A name search plus the man tile sets an active filter that the menu category must drop.
		Dialog f = openFilter(a);
		((EditText) f.findViewById(R.id.searchText)).setText("erik");
		click(f.findViewById(1));
		ok(a, f);
		click(a.findViewById(R.id.menuopener));
		assertTrue(((DrawerLayout) a.findViewById(R.id.drawer_layout)).isDrawerOpen(Gravity.START));
		// The massage category runs its own listing with the header Masszázs and the plain search
		// button; partner then returns the four default results.
		click(a.findViewById(R.id.mMassage));
		waitFor("massage", () -> !a.listLoading);
		assertEquals(Arrays.asList("Gréta", "Ildikó", "Panna"), names(a));
		assertEquals("Masszázs", text(a.getWindow().getDecorView(), R.id.menuText));
		assertEquals(R.drawable.btn_search, background(a.findViewById(R.id.topSearchBtn)));
		click(a.findViewById(R.id.mPartner));
		waitFor("partner", () -> !a.listLoading);
		assertEquals(4, names(a).size());
	}

	@Test
	public void listDrawerShowsTheAdvertisersInTheVisibleRegion() throws Exception {
		MainActivity a = startMain();
		// The list button opens the drawer on the END side.
		click(a.findViewById(R.id.changeViewBtn));
		DrawerLayout drawer = (DrawerLayout) a.findViewById(R.id.drawer_layout);
		assertTrue(drawer.isDrawerOpen(Gravity.END));
		// Orsolya has no coordinates, so the map and the list show the other three
		assertEquals(3, a.ladapter.itemsfilt.size());
		assertEquals(View.GONE, a.findViewById(R.id.emptyListText).getVisibility());
		// a row tap closes the list and opens that advertiser's panel
		View row = ((android.widget.GridView) a.findViewById(R.id.advList)).getAdapter().getView(1, null, null);
		String name = a.ladapter.itemsfilt.get(1).name;
		click(row);
		assertFalse(drawer.isDrawerOpen(Gravity.END));
		assertTrue(panel(a).isExpanded());
		assertEquals(name, text(a.getWindow().getDecorView(), R.id.advName));
	}
}
