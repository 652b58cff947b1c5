/*
 * Exercises the testimonial screens under Robolectric. MainActivity's menu starts TestimActivity
 * for a result; its two tabs hold an sListActivity (partner testimonials) and an mListActivity
 * (massage testimonials), and a tapped row opens CardList_Testim. Each test first sets main with
 * startMain and then calls openTestimonials, which fills the shared fields and waits for both tab
 * lists to end their first load; the other helpers read those fields. The list helpers reach the
 * rows by reflection on the wrapped adapter and treat the last adapter position as the loading
 * footer. Whenever another screen comes to the front, the test assigns it to shown before acting
 * on it.
 */
package hu.valrerex.lusteriahu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import hu.valrerex.lusteriahu.endlesspull.mListActivity;
import hu.valrerex.lusteriahu.endlesspull.sListActivity;
import hu.valrerex.lusteriahu.uicards.CardList_Testim;
import hu.valrerex.lusteriahu2.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** The testimonial lists, their search and the testimonial card. */
public class TestimonialsTest extends AppTest {
	MainActivity main;
	/**
	 * The request that started TestimActivity; its intent is needed to hand TestimActivity's
	 * result back to main.
	 */
	IntentForResult opened;
	TestimActivity testim;
	/**
	 * The controllers are kept so tests can drive the tabs' lifecycle (pause, resume, destroy)
	 * themselves.
	 */
	ActivityController<sListActivity> partnersTab;
	sListActivity partners;
	ActivityController<mListActivity> massageTab;
	mListActivity massage;

	/** Menu testimonials on the map; the tab screen and both tab lists, as the tab host would start them. */
	void openTestimonials() throws Exception {
		click(main.findViewById(R.id.menuopener));
		click(main.findViewById(R.id.mTestim));
		// TestimActivity is started for a result, so it is taken from that queue rather than from
		// getNextStartedActivity.
		opened = shadowOf(main).getNextStartedActivityForResult();
		// Built from the started intent, so the screen gets whatever main put into it; it is not
		// created yet.
		ActivityController<TestimActivity> screen = Robolectric.buildActivity(TestimActivity.class, opened.intent);
		// Swapping in a UiThreadList lets the location search test see whether level-2 entries
		// were ever added off the main looper.
		screen.get().slev2Data = new UiThreadList<TestimActivity.spinnerData>(); // before onCreate starts the level requests
		testim = screen.setup().get();
		// The tab activities are built without an intent, each on its own controller.
		partnersTab = Robolectric.buildActivity(sListActivity.class).setup();
		partners = partnersTab.get();
		massageTab = Robolectric.buildActivity(mListActivity.class).setup();
		massage = massageTab.get();
		shown = partners;
		// Either condition ends the wait. Either rows arrived, or the footer spinner is gone
		// because the load found nothing, which lets tests with the server down get past here.
		waitFor("both lists", () -> footerDone(list(partners)) || ids(list(partners)).size() > 0);
		waitFor("both lists", () -> footerDone(list(massage)) || ids(list(massage)).size() > 0);
	}

	static ListView list(Activity a) {
		return (ListView) a.findViewById(R.id.listTestims);
	}

	/** The rows the list adapter holds (the list shows them as the user scrolls). */
	@SuppressWarnings("unchecked")
	static List<DataStructures.TestimData> rows(ListView lv) throws Exception {
		// The list has header and footer views, so its adapter is a HeaderViewListAdapter with the
		// app's own adapter inside.
		Object adapter = ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter();
		// getDeclaredField only looks at the adapter's own class, so a renamed or inherited data
		// field makes these helpers throw NoSuchFieldException.
		Field f = adapter.getClass().getDeclaredField("data");
		f.setAccessible(true);
		return (List<DataStructures.TestimData>) f.get(adapter);
	}

	static List<String> ids(ListView lv) throws Exception {
		List<String> out = new ArrayList<String>();
		for (DataStructures.TestimData d : rows(lv)) out.add(d.id);
		return out;
	}

	static ViewGroup footer(ListView lv) {
		// The wrapped adapter's count includes the footer, so its last position is the footer row;
		// child 0 is its spinner and child 1 its message text.
		return (ViewGroup) lv.getAdapter().getView(lv.getAdapter().getCount() - 1, null, lv);
	}

	/** The footer's spinner is gone once a load found nothing (more). */
	static boolean footerDone(ListView lv) {
		return footer(lv).getChildAt(0).getVisibility() == View.GONE;
	}

	/** Scrolls row i (0 = first testimonial) to the top of the screen and returns its view. */
	static View row(ListView lv, int i) {
		// Position 0 is the list's header, so testimonial i sits at i + 1, and row(lv, -1) selects
		// the header itself.
		lv.setSelection(i + 1);
		settle();
		// After settle the selected position is laid out as the first child, so child 0 is that
		// row's view.
		return lv.getChildAt(0);
	}

	/** Scrolls to the end again and again, as the rows come, until the list holds n rows and stopped loading. */
	static void scrollToEnd(ListView lv, int n) throws Exception {
		waitFor(n + " rows", () -> {
			// Selecting the last position on every check brings the footer on screen again as new
			// rows push it down. The condition holds only once n rows are in and the footer shows
			// no spinner.
			lv.setSelection(lv.getCount() - 1);
			return ids(lv).size() == n && footerDone(lv);
		});
	}

	static void pullToRefresh(ListView lv) {
		long t = SystemClock.uptimeMillis();
		lv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		// Every event carries the same time t; the twenty moves drag the finger down from y = 10
		// to y = 400 in 20 px steps at x = 100.
		for (int y = 20; y <= 400; y += 20) lv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
		lv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 400, 0));
		settle();
	}

	static List<String> items(Spinner s) {
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < s.getCount(); i++) out.add(s.getItemAtPosition(i).toString());
		return out;
	}

	Dialog openSearch() {
		click(testim.findViewById(R.id.topSearchBtn));
		// Each tab has its own filter dialog: tab 0 (partners) uses sfilterDialog, tab 1 (massage)
		// mfilterDialog.
		Dialog d = testim.getTabHost().getCurrentTab() == 0 ? testim.sfilterDialog : testim.mfilterDialog;
		assertTrue(d.isShowing());
		return d;
	}

	static int color(View row, int id) {
		// The colour is a full ARGB int, so tests compare it with constants such as 0xff669900
		// that include the alpha byte.
		return ((TextView) row.findViewById(id)).getCurrentTextColor();
	}

	/** A list that notes being changed off the main thread. */
	static class UiThreadList<T> extends ArrayList<T> {
		/**
		 * Volatile because it may be set on a worker thread and read on the test thread.
		 */
		volatile boolean changedOffUi;

		/**
		 * A worker thread without a looper gets null from myLooper, which also differs from the
		 * main looper and so counts as off the UI thread.
		 */
		void note() { if (Looper.myLooper() != Looper.getMainLooper()) changedOffUi = true; }

		/**
		 * Only add and addAll report; other changes such as set or clear go unnoted.
		 */
		@Override
		public boolean add(T t) { note(); return super.add(t); }

		@Override
		public boolean addAll(Collection<? extends T> c) { note(); return super.addAll(c); }
	}

	/** Taps row i of the partner list and opens its card screen; offline, the network drops first. */
	CardList_Testim openCard(int i, boolean offline) {
		click(row(list(partners), i).findViewById(R.id.testimLead));
		Intent card = shadowOf(partners).getNextStartedActivity();
		// The network is dropped after the tap but before the card screen is built, so only the
		// card screen's own work meets it.
		if (offline) shadowOf(connectivity()).setActiveNetworkInfo(null);
		CardList_Testim c = Robolectric.buildActivity(CardList_Testim.class, card).setup().get();
		shown = c;
		return c;
	}

	ConnectivityManager connectivity() {
		return (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	@Test
	public void testimonialsListBothTabsNewestFirstPageOnAndRefresh() throws Exception {
		main = startMain();
		openTestimonials();
		ListView lv = list(partners);
		// The partner tab's first page holds 20 rows; the massage tab has 12 in all, fewer than a
		// page.
		assertEquals(20, ids(lv).size());
		assertEquals(Arrays.asList("5025", "5023", "5022"), ids(list(massage)).subList(0, 3));
		assertEquals(12, ids(list(massage)).size());
		View dora = row(lv, 0), bori = row(lv, 1);
		assertEquals("Dóra", text(dora, R.id.testimTitle));
		assertEquals("jó", text(dora, R.id.testimRate));
		assertEquals(0xffff8800, color(dora, R.id.testimRate));
		assertEquals("nagyon jó", text(bori, R.id.testimRate));
		assertEquals(0xff669900, color(bori, R.id.testimRate));

		// scrolling on asks for the page before the last row's activation time, until one is empty
		scrollToEnd(lv, 31);
		List<DataStructures.TestimData> all = rows(lv);
		// Strictly falling activation times show newest-first order and no row repeated at a page
		// boundary.
		for (int i = 1; i < all.size(); i++) {
			assertTrue(Long.parseLong(all.get(i - 1).t_datum_aktivalas) > Long.parseLong(all.get(i).t_datum_aktivalas));
		}
		// The 31 rows are the first page of 20 plus 11 more; the last is the oldest, 5001.
		assertEquals("5001", all.get(30).id);
		// After rows were shown, the empty page gives noMoreDataFound; an empty first load gives
		// noDataFound instead (see the massage search test).
		assertEquals(partners.getString(R.string.noMoreDataFound), ((TextView) footer(lv).getChildAt(1)).getText().toString());

		row(lv, -1); // back to the top, where a pull refreshes
		pullToRefresh(lv);
		// The refresh replaces the rows: the count drops from 31 back to one page of 20.
		waitFor("refresh", () -> ids(lv).size() == 20);
		assertEquals("5043", ids(lv).get(0));

		// closed, the tabs leave no receiver registered
		partnersTab.pause().stop().destroy();
		massageTab.pause().stop().destroy();
		assertFalse(listening(partners) || listening(massage));
	}

	@Test
	public void searchByLocationLevelsAndRatingThenReset() throws Exception {
		main = startMain();
		openTestimonials();
		Dialog d = openSearch();
		Spinner level1 = (Spinner) d.findViewById(R.id.level1), level2 = (Spinner) d.findViewById(R.id.level2);
		// Entry 0, " - ", is the no-choice entry on both levels.
		assertEquals(Arrays.asList(" - ", "Budapest", "Csongrád-Csanád", "Hajdú-Bihar", "Pest"), items(level1));
		// Choosing a level-1 entry fills level 2 with that entry's places, here Budapest's
		// districts.
		level1.setSelection(1);
		settle();
		assertEquals(Arrays.asList(" - ", "Budapest VI. kerület", "Budapest V. kerület", "Budapest XIII. kerület"), items(level2));
		assertFalse(((UiThreadList<?>) testim.slev2Data).changedOffUi); // filled on the UI thread, not the worker's
		// Position 1 is the first real district after " - ".
		level2.setSelection(1);
		((Spinner) d.findViewById(R.id.category)).setSelection(6); // rossz
		settle();
		click(d.findViewById(R.id.dialogOk));
		ListView lv = list(partners);
		waitFor("search", () -> ids(lv).equals(Arrays.asList("5035", "5028", "5014")));
		// OK searched only the current tab's list.
		assertEquals(12, ids(list(massage)).size()); // the other tab's list did not search
		// The top button's background marks an active filter: btn_search_active now, and
		// btn_search again after the reset.
		assertEquals(R.drawable.btn_search_active, shadowOf(testim.findViewById(R.id.topSearchBtn).getBackground()).getCreatedFromResId());

		d = openSearch();
		assertEquals(1, ((Spinner) d.findViewById(R.id.level2)).getSelectedItemPosition()); // the choice is kept
		click(d.findViewById(R.id.dialogCancel));

		// the massage tab's reset also empties the hidden partner tab, which loads again on return
		partnersTab.pause();
		testim.getTabHost().setCurrentTab(1);
		shown = massage;
		d = openSearch();
		click(d.findViewById(R.id.dialogReset));
		assertFalse(d.isShowing());
		// The reset also empties the partner list, though that tab is paused and not shown.
		waitFor("massage reset", () -> ids(list(massage)).size() == 12 && ids(lv).isEmpty());
		assertEquals(R.drawable.btn_search, shadowOf(testim.findViewById(R.id.topSearchBtn).getBackground()).getCreatedFromResId());
		testim.getTabHost().setCurrentTab(0);
		partnersTab.resume();
		shown = partners;
		waitFor("partner tab refilled", () -> ids(lv).size() == 20);
	}

	@Test
	public void massageTabSearchesByReviewerAndPhoneAndAnEmptySearchFindsNothing() throws Exception {
		main = startMain();
		openTestimonials();
		testim.getTabHost().setCurrentTab(1);
		shown = massage;
		ListView lv = list(massage);
		Dialog d = openSearch();
		// The massage tab's level-1 list differs from the partner tab's, so each dialog has its
		// own levels.
		assertEquals(Arrays.asList(" - ", "Baranya", "Budapest", "Győr-Moson-Sopron", "Hajdú-Bihar", "Pest"),
				items((Spinner) d.findViewById(R.id.level1)));
		((EditText) d.findViewById(R.id.reviewerText)).setText("tomi");
		click(d.findViewById(R.id.dialogOk));
		waitFor("reviewer", () -> ids(lv).equals(Arrays.asList("5013", "5005")));
		// A search on one tab leaves the other tab's 20 rows in place.
		assertEquals(20, ids(list(partners)).size());

		// The dialog keeps its earlier fields, so the reviewer text is cleared before searching by
		// phone alone.
		d = openSearch();
		((EditText) d.findViewById(R.id.reviewerText)).setText("");
		((EditText) d.findViewById(R.id.telefonText)).setText("20 121 3407");
		click(d.findViewById(R.id.dialogOk));
		waitFor("phone", () -> ids(lv).equals(Arrays.asList("5025", "5017", "5005")));

		d = openSearch();
		((EditText) d.findViewById(R.id.titleText)).setText("zzz");
		click(d.findViewById(R.id.dialogOk));
		waitFor("empty search", () -> footerDone(lv));
		assertTrue(ids(lv).isEmpty());
		// An empty first load shows noDataFound, not the noMoreDataFound of a list that ran out of
		// pages.
		assertEquals(massage.getString(R.string.noDataFound), ((TextView) footer(lv).getChildAt(1)).getText().toString());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // as the app starts (README), so pictures are really decoded
	public void rowTapOpensTheTestimonialCardsAndTheAdvertiser() throws Exception {
		main = startMain();
		openTestimonials();
		click(row(list(partners), 1).findViewById(R.id.testimLead));
		Intent card = shadowOf(partners).getNextStartedActivity();
		assertEquals(CardList_Testim.class.getName(), card.getComponent().getClassName());
		CardList_Testim c = Robolectric.buildActivity(CardList_Testim.class, card).setup().get();
		shown = c;
		ListView cards = (ListView) c.findViewById(R.id.testimonial_cards);
		// The card screen ends with four cards: profile, contact and two testimonial cards.
		waitFor("cards", () -> cards.getCount() == 4);
		// Cards 2 and 3 may lie below the screen, so their views are taken from the adapter
		// instead of the list's children.
		View profile = cards.getChildAt(0), contact = cards.getChildAt(1), testimCard = cards.getAdapter().getView(2, null, cards);
		assertEquals("Bori", text(profile, R.id.testimTitle));
		ImageView pic = (ImageView) profile.findViewById(R.id.testimImage);
		// The image starts as the placeholder and counts as loaded once its drawable comes from
		// another resource.
		waitFor("Bori's picture", () -> shadowOf(pic.getDrawable()).getCreatedFromResId() != R.drawable.placeholder);
		assertEquals("szerető", text(profile, R.id.testimCat));
		assertEquals(0xff669900, color(profile, R.id.testimRate));
		assertEquals("Budapest, Budapest VI. kerület", text(contact, R.id.testimAddr));
		assertEquals("+36 30 111 2202", text(contact, R.id.testimTel));
		assertEquals("Bori reagálása", text(testimCard, R.id.h1reagalas));
		// The massage section is hidden on a partner testimonial; the massage tab's card shows it.
		assertEquals(View.GONE, testimCard.findViewById(R.id.masszazs).getVisibility());
		assertEquals("tiszta, humoros, pontos", text(cards.getAdapter().getView(3, null, cards), R.id.positive));

		// The advertiser button opens ProfileActivity after putting the advertiser into the
		// Globals application object.
		click(contact.findViewById(R.id.testimHirdButton));
		assertEquals(ProfileActivity.class.getName(), shadowOf(c).getNextStartedActivity().getComponent().getClassName());
		assertEquals("Bori", ((Globals) c.getApplication()).getAdvData().name);

		// back, and a massage testimonial from the other tab
		click(c.findViewById(R.id.menuopener));
		// On the card screen menuopener works as back and finishes it.
		assertTrue(c.isFinishing());
		testim.getTabHost().setCurrentTab(1);
		shown = massage;
		click(row(list(massage), 1).findViewById(R.id.testimImage));
		CardList_Testim c2 = Robolectric.buildActivity(CardList_Testim.class, shadowOf(massage).getNextStartedActivity()).setup().get();
		shown = c2;
		ListView cards2 = (ListView) c2.findViewById(R.id.testimonial_cards);
		waitFor("cards", () -> cards2.getCount() == 4);
		assertEquals("Gréta", text(cards2.getChildAt(0), R.id.testimTitle));
		assertEquals("masszázs", text(cards2.getChildAt(0), R.id.testimCat));
		assertEquals(View.VISIBLE, cards2.getAdapter().getView(2, null, cards2).findViewById(R.id.masszazs).getVisibility());
	}

	@Test
	public void lowRankRowsAskToLogInAndLoggingInOpensThoseOfTheUsersRank() throws Exception {
		main = startMain();
		openTestimonials();
		ListView lv = list(partners);
		// Kitti (needs rank 2, no advertiser) and Anikó (rank 5, an advertiser)
		View kitti = row(lv, 4), aniko = row(lv, 9);
		// A row above the user's rank shows the required rank name in reqRang2 and a denied text
		// in place of its lead, with the rating hidden.
		assertEquals("tag", text(kitti, R.id.reqRang2));
		assertEquals(0xff2e7d32, color(kitti, R.id.reqRang2));
		assertEquals(partners.getString(R.string.deniedlowrangnincs), text(kitti, R.id.testimLead));
		assertEquals(View.GONE, kitti.findViewById(R.id.testimRate).getVisibility());
		assertEquals(View.GONE, kitti.findViewById(R.id.testimHirdButton).getVisibility());
		assertEquals("veterán", text(aniko, R.id.reqRang2));
		// deniedlowrang is used when the row has an advertiser, whose button stays visible;
		// deniedlowrangnincs is used when it has none.
		assertEquals(partners.getString(R.string.deniedlowrang), text(aniko, R.id.testimLead));
		assertEquals(View.VISIBLE, aniko.findViewById(R.id.testimHirdButton).getVisibility());

		// the tap opens no card: the testimonial screen closes and the map opens its login dialog
		shadowOf(main).clearNextStartedActivities();
		click(row(lv, 14).findViewById(R.id.testimLead)); // Dóra, rank 1
		settle();
		// The locked row starts no card screen.
		assertEquals(null, shadowOf(partners).getNextStartedActivity());
		assertTrue(testim.isFinishing());
		shown = main;
		// Robolectric does not pass results back on its own. This delivers TestimActivity's result
		// to main, matched to the request by its original intent, and that result makes main open
		// its login dialog.
		shadowOf(main).receiveResult(opened.intent, shadowOf(testim).getResultCode(), shadowOf(testim).getResultIntent());
		settle();
		Dialog login = latestDialog();
		assertTrue(login.isShowing());
		((EditText) login.findViewById(R.id.editUser)).setText("csaba");
		((EditText) login.findViewById(R.id.editPass)).setText("csaba123");
		click(login.findViewById(R.id.dialogLogin));
		// Login is done when its dialog has closed and main has reloaded its list.
		waitFor("login", () -> !login.isShowing() && !main.listLoading);

		// The screens are opened again so the lists are loaded with the logged-in user's rank.
		openTestimonials();
		ListView again = list(partners);
		View dora = row(again, 14);
		// For the rank-1 user, the row needing rank 1 is unlocked: it has no rank label and shows
		// its own rating text.
		assertEquals(View.GONE, dora.findViewById(R.id.reqRang2).getVisibility());
		assertEquals("egyeztetési gond", text(dora, R.id.testimRate));
		assertEquals("tag", text(row(again, 4), R.id.reqRang2)); // rank 1 is not enough for Kitti
	}

	@Test
	public void serverDownEmptiesListLevelsAndCardAndRefreshRecovers() throws Exception {
		main = startMain();
		// The server goes down only after main has started, so main has its data but every
		// testimonial request fails.
		control("{\"down\": true}");
		openTestimonials();
		ListView lv = list(partners);
		assertTrue(ids(lv).isEmpty());
		// A failed load ends like an empty one: no rows and the footer spinner gone.
		assertTrue(footerDone(lv));
		Dialog d = openSearch();
		// With no level data, the search dialog offers only the no-choice entry.
		assertEquals(Arrays.asList(" - "), items((Spinner) d.findViewById(R.id.level1)));
		click(d.findViewById(R.id.dialogCancel));

		// back up: a pull fills the list, and paging goes on from there
		control("{\"down\": false}");
		pullToRefresh(lv);
		// The pull loads page one, and paging then goes on to the full 31.
		waitFor("refresh", () -> ids(lv).size() == 20);
		scrollToEnd(lv, 31);

		control("{\"down\": true}");
		click(row(lv, 0).findViewById(R.id.testimLead));
		CardList_Testim c = Robolectric.buildActivity(CardList_Testim.class, shadowOf(partners).getNextStartedActivity()).setup().get();
		shown = c;
		ListView cards = (ListView) c.findViewById(R.id.testimonial_cards);
		// With the server down again, the card screen shows a single error card with the
		// load-failure text.
		waitFor("load error card", () -> cards.getCount() == 1);
		assertEquals("Nem sikerült betölteni a beszámolót.", ((TextView) cards.getChildAt(0)).getText().toString());
	}

	@Test
	public void aCardLoadThatFailsShowsOneErrorCardWhichALoadOnRetryReplaces() throws Exception {
		main = startMain();
		openTestimonials();
		NetworkInfo net = connectivity().getActiveNetworkInfo();
		CardList_Testim c = openCard(0, false);
		ListView loaded = (ListView) c.findViewById(R.id.testimonial_cards);
		waitFor("cards", () -> loaded.getCount() == 4);
		click(c.findViewById(R.id.menuopener));

		// the network drops as the next card opens: its error card, not the closed one's cards
		CardList_Testim failed = openCard(1, true);
		ListView cards = (ListView) failed.findViewById(R.id.testimonial_cards);
		// The retry dialog belongs to TestimActivity, not to the card screen.
		waitFor("error card", () -> cards.getCount() == 1 && testim.netDialog != null && testim.netDialog.isShowing());
		assertEquals("Nem sikerült betölteni a beszámolót.", ((TextView) cards.getChildAt(0)).getText().toString());
		// back online with the server down, the retry fails again: still one error card
		control("{\"down\": true}");
		shadowOf(connectivity()).setActiveNetworkInfo(net);
		// The error card's current view; the retry counts as done once another view takes its
		// place.
		View before = cards.getChildAt(0);
		click(testim.netDialog.findViewById(R.id.dialogOk));
		waitFor("retry", () -> cards.getChildAt(0) != before);
		// A retry that fails again replaces the error card instead of adding a second one.
		assertEquals(1, cards.getCount());
		click(failed.findViewById(R.id.menuopener));

		// a retry that loads replaces the error card with the testimonial's four
		control("{\"down\": false}");
		CardList_Testim again = openCard(2, true);
		ListView cards2 = (ListView) again.findViewById(R.id.testimonial_cards);
		waitFor("error card", () -> cards2.getCount() == 1 && testim.netDialog.isShowing());
		shadowOf(connectivity()).setActiveNetworkInfo(net);
		click(testim.netDialog.findViewById(R.id.dialogOk));
		// First at least four, then settle and exactly four: the error card must be gone and no
		// card added twice.
		waitFor("cards", () -> cards2.getCount() >= 4);
		settle();
		assertEquals(4, cards2.getCount());
		// The cards belong to the tapped row, row 2, not to an earlier card screen.
		assertEquals(rows(list(partners)).get(2).title, text(cards2.getChildAt(0), R.id.testimTitle));
	}
}
