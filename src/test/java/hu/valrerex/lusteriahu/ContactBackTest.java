/*
 * Drives the main screen through Robolectric to check two things: that the contact page loads its
 * text and can be hidden, and that each back press closes only the top layer. The layers close in
 * this order: drawer, list drawer, panel, camera jump, and finally an exit prompt. The third test
 * starts the testimonial and chat activities from the intents the main screen fires for a result.
 * It builds each one, presses back until it finishes, and hands its result back to the main
 * screen. The helpers inherited from AppTest settle the looper between steps.
 */
package hu.valrerex.lusteriahu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;

import com.google.android.gms.maps.model.CameraPosition;

import hu.valrerex.lusteriahu2.R;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The contact page, and the back key closing one layer at a time. */
public class ContactBackTest extends AppTest {

	/**
	 * Calls onKeyUp directly with a back key-up event instead of going through the window, then
	 * settles so any drawer or panel animation has finished before the next assertion reads state.
	 */
	static void back(MainActivity a) {
		a.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		settle();
	}

	@Test
	public void contactPageShowsTheStoredPageAndBackHidesIt() throws Exception {
		MainActivity a = startMain();
		click(a.findViewById(R.id.mContact));
		WebView page = (WebView) a.findViewById(R.id.siteContacts);
		// The web view shows content from loadDataWithBaseURL, so the check reads the data the
		// shadow recorded; the header changes to lang53 while the page is open and back restores
		// lang48.
		assertEquals(View.VISIBLE, page.getVisibility());
		assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("Ügyfélszolgálat"));
		assertEquals(a.getString(R.string.lang53), text(a.getWindow().getDecorView(), R.id.menuText));
		back(a);
		assertEquals(View.GONE, page.getVisibility());
		assertEquals(a.getString(R.string.lang48), text(a.getWindow().getDecorView(), R.id.menuText));
	}

	@Test
	public void backClosesMenuListPanelAndCameraJumpThenAsksToExit() throws Exception {
		MainActivity a = startMain();
		DrawerLayout drawer = (DrawerLayout) a.findViewById(R.id.drawer_layout);
		// The first back closes the left menu drawer only; the list drawer on the right and the
		// map state are untouched.
		click(a.findViewById(R.id.menuopener));
		back(a);
		assertFalse(drawer.isDrawerOpen(Gravity.START));

		// The camera is read before the list drawer is ever opened, so the later comparison shows
		// that back undoes the jump a row tap made.
		CameraPosition before = map(a).getCameraPosition();
		click(a.findViewById(R.id.changeViewBtn));
		back(a);
		assertFalse(drawer.isDrawerOpen(Gravity.END));

		click(a.findViewById(R.id.changeViewBtn));
		GridView list = (GridView) a.findViewById(R.id.advList);
		// Tapping a row both moves the camera and expands the panel, so two separate back presses
		// are needed to unwind them.
		click(list.getAdapter().getView(0, null, list));
		assertTrue(panel(a).isExpanded());
		back(a);
		assertFalse(panel(a).isExpanded());
		back(a); // back to the camera from before the jump to the row
		assertEquals(before.zoom, map(a).getCameraPosition().zoom, 0.001);

		// With nothing left to close, back shows an exit dialog instead of finishing; cancelling
		// it must leave the activity running.
		back(a);
		Dialog exit = latestDialog();
		assertTrue(exit.isShowing());
		click(exit.findViewById(R.id.dialogCancel));
		assertFalse(exit.isShowing());
		assertFalse(a.isFinishing());
	}

	@Test
	public void backOnTheTestimonialAndChatScreensClosesTheDrawerThenReturnsToTheMap() throws Exception {
		MainActivity a = startMain();
		click(a.findViewById(R.id.mTestim));
		Intent open = shadowOf(a).getNextStartedActivityForResult().intent;
		// The openDrawer extra makes the testimonial screen start with its drawer open, so the
		// first back has a layer to close.
		Bundle drawer = new Bundle();
		drawer.putBoolean("openDrawer", true);
		TestimActivity t = Robolectric.buildActivity(TestimActivity.class, new Intent(open).putExtras(drawer)).setup().get();
		// shown follows whichever activity is in front and is set back to the main screen once the
		// child has finished.
		shown = t;
		settle();
		t.onBackPressed();
		settle();
		assertFalse(((DrawerLayout) t.findViewById(R.id.drawer_layout)).isDrawerOpen(Gravity.END));
		assertFalse(t.isFinishing());
		t.onBackPressed();
		assertTrue(t.isFinishing());
		shown = a;
		// Feeding the child's result code and intent back lets the main screen react to the
		// return, after which the map is visible again.
		shadowOf(a).receiveResult(open, shadowOf(t).getResultCode(), shadowOf(t).getResultIntent());
		settle();
		assertEquals(View.VISIBLE, a.findViewById(R.id.map).getVisibility());

		// The chat menu entry is used only after a login, so the test logs in before clicking it.
		login(a, "anna", "anna123");
		click(a.findViewById(R.id.mChat));
		open = shadowOf(a).getNextStartedActivityForResult().intent;
		ChatMainActivity c = Robolectric.buildActivity(ChatMainActivity.class, open).setup().get();
		shown = c;
		click(c.findViewById(R.id.changeViewBtn));
		c.onBackPressed();
		settle();
		assertFalse(c.isFinishing());
		c.onBackPressed();
		assertTrue(c.isFinishing());
		shadowOf(a).receiveResult(open, shadowOf(c).getResultCode(), shadowOf(c).getResultIntent());
	}
}
