package hu.valrerex.lusteriahu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.GridView;

import hu.valrerex.lusteriahu2.R;

import org.junit.Test;

/** Job 1: the first start syncs the advertisers into SQLite and shows them on the map and list. */
public class StartAndSyncTest extends AppTest {

	@Test
	public void firstStartFetchesAdvertisersAndShowsThem() throws Exception {
		MainActivity a = startMain();
		assertEquals(View.GONE, a.findViewById(R.id.splash).getVisibility());
		// partner service (1) is the default search: the stand-in serves 6 visible ones
		assertTrue(a.ladapter.items.size() > 1);
		for (DataStructures.advertiserData d : a.ladapter.items) assertEquals(1, d.service);
		assertTrue(a.inputPoints.size() > 1);
		assertTrue(a.clusterkraf != null);
		GridView list = (GridView) a.findViewById(R.id.advList);
		assertTrue(list.getAdapter().getCount() > 0);
	}
}
