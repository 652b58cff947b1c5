/*
 * Tests DataHandler directly, without an activity. Synthetic records are stored with
 * AdvlistJSONToDB and searchData queries are read back through DBToAdvlist. The first test stacks
 * the filters one at a time to show how they combine. The second shows distance sorting and paging
 * for location searches.
 */
package hu.valrerex.lusteriahu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The rules of DataHandler's local search that the filter, the menu and the list rest on. */
public class SearchQueryTest extends AppTest {

	/**
	 * Builds one record: the age is 20 plus id mod 30, so ids 1, 2 and 3 are 21, 22 and 23; the
	 * phone is 06 followed by the id; the longitude is always 19.0; and every address is 1, 2, 3.
	 */
	static JSONObject adv(int id, String name, int sex, double lat, String pid) throws Exception {
		return new JSONObject().put("id", id).put("name", name).put("sex", sex).put("age", 20 + id % 30)
				.put("phone", "06" + id).put("url", "u").put("nowavailable", false).put("online_appointment", 0)
				.put("available", new JSONArray("[8,20]")).put("weight", 0).put("height", 0)
				.put("breastsize", 0).put("physique", 0).put("has_portrait", false).put("service", 1)
				.put("adv_location", new JSONArray().put(lat).put(19.0)).put("address", new JSONArray("[1,2,3]"))
				.put("pid", new JSONArray().put(pid)).put("pic", "");
	}

	static List<Integer> ids(List<DataStructures.advertiserData> l) {
		List<Integer> r = new ArrayList<Integer>();
		for (DataStructures.advertiserData d : l) r.add(d.id);
		return r;
	}

	@Test
	public void filtersCombineAndCouplesMeanCoworkers() throws Exception {
		DataHandler h = new DataHandler(RuntimeEnvironment.getApplication());
		// Only record 2 has a non-empty pid, and sex 3 returns just that one.
		h.AdvlistJSONToDB(new JSONArray().put(adv(1, "Éva", 0, 47, "")).put(adv(2, "Béla", 1, 47.1, "9"))
				.put(adv(3, "Ádám", 1, 47.2, "")));
		DataStructures.searchData s = new DataStructures.searchData();
		s.sex = 3;
		assertEquals(Arrays.asList(2), ids(h.DBToAdvlist(s)));
		s.sex = 1;
		s.search = "adam"; // accent-free name
		assertEquals(Arrays.asList(3), ids(h.DBToAdvlist(s)));
		s.search = "062"; // or part of the phone
		assertEquals(Arrays.asList(2), ids(h.DBToAdvlist(s)));
		s.search = "";
		// All three records have address 1, 2, 3, so county 2 with the city 99 matches nobody,
		// while county 2 with city 3 matches both men, and age from 23 then keeps only id 3, since
		// id 2 is 22.
		s.city = 99; // a city alone does not filter: only under its county
		assertEquals(Arrays.asList(2, 3), ids(h.DBToAdvlist(s)));
		s.county = 2;
		assertEquals(Arrays.asList(), ids(h.DBToAdvlist(s)));
		s.city = 3;
		s.ageFrom = 23;
		assertEquals(Arrays.asList(3), ids(h.DBToAdvlist(s)));
		s.searchFavorite = true;
		assertEquals(Arrays.asList(), ids(h.DBToAdvlist(s)));
		// The favourite filter returns nothing until id 3 is put into the local favourites table.
		h.setFavsToDB(new DataStructures.favData() {{ ids.add(3); }});
		assertEquals(Arrays.asList(3), ids(h.DBToAdvlist(s)));
	}

	@Test
	public void locationSearchesSortByDistanceInPagesOfAHundred() throws Exception {
		DataHandler h = new DataHandler(RuntimeEnvironment.getApplication());
		JSONArray many = new JSONArray();
		// Record i sits (151 - i) * 0.001 degrees north of latitude 47, so id 150 is nearest at
		// 47.001 and id 1 farthest at 47.150.
		for (int i = 1; i <= 150; i++) many.put(adv(i, "N" + i, 0, 47 + (151 - i) * 0.001, ""));
		h.AdvlistJSONToDB(many);
		DataStructures.searchData s = new DataStructures.searchData();
		s.withLocation = true;
		s.location = new LatLng(47, 19);
		s.page = 1;
		List<DataStructures.advertiserData> first = h.DBToAdvlist(s);
		assertEquals(100, first.size());
		assertEquals(150, first.get(0).id); // the nearest first
		assertTrue(first.get(0).distance < first.get(99).distance);
		// One degree of latitude is about 111 km, so 0.001 degrees gives 111 metres.
		assertEquals(111, first.get(0).distance); // 0.001 degrees of latitude, in metres
		s.page = 2;
		// Page 2 holds the ids after the first hundred, 50 down to 1, so it has 50 entries and
		// starts at id 50.
		List<DataStructures.advertiserData> second = h.DBToAdvlist(s);
		assertEquals(50, second.size());
		assertEquals(50, second.get(0).id);
		s.withLocation = false; // without it every match comes
		assertEquals(150, h.DBToAdvlist(s).size());
	}
}
