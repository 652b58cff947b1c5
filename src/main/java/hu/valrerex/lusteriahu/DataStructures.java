/*
 * Groups plain mutable holders that other classes fill and read, each constructor setting defaults
 * so that most strings start empty rather than null. Integer codes for sex and service are shared
 * as constants. The advertiser and search holders use -1 for country, county and city, where other
 * numbers mostly start at 0. favData converts its id list to and from a JSONArray, and
 * AddrCountry, AddrCounty and AddrCity nest as lists to form a location tree.
 */
package hu.valrerex.lusteriahu;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

public class DataStructures {
	
	/**
	 * Sex codes; a new searchData has sex 0, which equals SFEMALE.
	 */
	public static final int SFEMALE = 0;
	public static final int SMALE = 1;
	public static final int STRANS = 2;
	public static final int SCOUPLE = 3;
	
	/**
	 * Service codes; searchData.reset sets service to 1, which equals SPARTNER.
	 */
	public static final int SPARTNER = 1;
	public static final int SMASSAGE = 2;
	

	static public class loginData {
		
		public loginData() {
			username = "";
			email = "";
			password = "";
			
		}
		
		String username;
		String email;
		String password;
		
	}
	
	
	static public class responseData {
		
		public responseData() {
			status = "";
			alertMessage = "";
			netError = false;
			sessionId = "";
		}
		boolean netError;
		String status;
		String alertMessage;
		String sessionId;
		/**
		 * becenev and uid are not set by the constructor and stay null until assigned.
		 */
		public String becenev;
		public String uid;
	}
	
	static public class advertisersData {
		
		/**
		 * The constructor has no access modifier, so only classes in this package can create this
		 * holder.
		 */
		advertisersData() {
			list = new ArrayList<advertiserData>();
			countrys = new ArrayList<AddrCountry>();
			netError = false;
		}
		boolean netError;
		ArrayList<advertiserData> list;
		ArrayList<AddrCountry> countrys;
	}
	
	static public class advertiserData {
		public int id;
		String name;
		int sex;
		int age;
		String phone;
		String url;
		boolean nowavailable;
		boolean onlineAppoint;
		int distance;
		boolean selected;
		int weight;
		int height;
		int breastSize;
		int physique;
		boolean hasPortrait;
		int availableFrom;
		int availableTo;
		int service;
		int country;
		int county;
		int city;
		/**
		 * location has no default and stays null until assigned.
		 */
		LatLng location;
		boolean hasCoworkers;
		boolean favorite;
		boolean visible;
		public String imgUrl;
		public advertiserData() {
			id = 0;
			name = "";
			sex = 0;
			age = 0;
			phone = "";
			url = "";
			nowavailable = false;
			onlineAppoint = false;
			distance = 0;
			selected = false;
			weight = 0;
			height = 0;
			breastSize = 0;
			physique = 0;
			hasPortrait = false;
			availableFrom = 0;
			availableTo = 0;
			service = 0;
			// Country, county and city start at -1, matching the searchData defaults, while the
			// other numbers start at 0.
			country = -1;
			county = -1;
			city = -1;
			hasCoworkers = false;
			favorite = false;
			// visible is the only flag here that starts true.
			visible = true;
			imgUrl = "";
		}
	}
	
	static public class favData {
		ArrayList<Integer> ids;
		
		public favData() {
			ids = new ArrayList<Integer>();
		}
		
		/**
		 * Ids are written in list order as JSON numbers; an empty list gives an empty array.
		 */
		public JSONArray toJSONArray() {
			JSONArray jfavs = new JSONArray();
			for (int i=0;i<ids.size();i++) {
				jfavs.put(ids.get(i));
			}
			return jfavs;
		}
		
		/**
		 * The list is cleared first, and any exception is printed rather than thrown, so a bad
		 * array leaves only the ids read before the failure. For [4, 7, "x"] the list ends as [4,
		 * 7], and a null array leaves it empty.
		 */
		public void fromJSONArray(JSONArray jarray) {
			ids.clear();
			try {
				for (int i=0;i<jarray.length();i++) {
					ids.add(Integer.valueOf(jarray.getInt(i)));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		
	}
	
	static public class CoworkersGroup {
		int pid;
		String name;
		String url;
		advertiserData partner;
		public CoworkersGroup() {
			pid = 0;
			name = "";
			url = "";
		}
	}
	
	static public class AddrCountry {
		/**
		 * id, name and servive get no defaults, so name starts null; only the county list is
		 * created.
		 */
		int id;
		String name;
		int servive;
		ArrayList<AddrCounty> countys;
		public AddrCountry() {
			countys = new ArrayList<AddrCounty>();
		}
	}
	
	static public class AddrCounty {
		int id;
		String name;
		ArrayList<AddrCity> citys;
		public AddrCounty() {
			citys = new ArrayList<AddrCity>();
		}
	}
	
	/**
	 * name has no default and starts null.
	 */
	static public class AddrCity {
		int id;
		String name;
	}

	static public class profileData {
		boolean loadError;
		String html;
		ArrayList<String> imgUrls;
		
		public profileData() {
			imgUrls = new ArrayList<String>();
			html = "";
			// loadError starts true, so a holder that is never filled in still reads as failed.
			loadError = true;
		}
	}
	
	/**
	 * Range bounds, physique and location ids start at -1, page at 0 and service at -1, so a bound
	 * of 0 can be told apart from one never set.
	 */
	static public class searchData {
		LatLng cornerA;
		LatLng cornerB;
		
		int service;
		int sex;
		boolean nowavailable;
		boolean onlineAppoint;
		boolean withCorners;
		boolean withLocation;
		LatLng location;
		String search;
		int page;
		int physique;
		int weightFrom;
		int weightTo;
		int heightFrom;
		int heightTo;
		int breastsizeFrom;
		int breastsizeTo;
		int ageFrom;
		int ageTo;
		boolean hasPortrait;
		int country;
		int county;
		int city;
		
		boolean searchFavorite;
		
		public searchData() {
			service = -1;
			sex = 0;
			nowavailable = false;
			onlineAppoint = false;
			withCorners = false;
			withLocation = false;
			search = "";
			page = 0;
			physique = -1;
			weightFrom = -1;
			weightTo = -1;
			heightFrom = -1;
			heightTo = -1;
			breastsizeFrom = -1;
			breastsizeTo = -1;
			ageFrom = -1;
			ageTo = -1;
			hasPortrait = false;
			country = -1;
			county = -1;
			city = -1;
			
			searchFavorite = false;
		}
		/**
		 * Restores the constructor defaults except that service becomes 1 instead of -1. cornerA,
		 * cornerB and location keep their values, and withLocation is set false twice.
		 */
		public void reset() {
			service = 1;
			sex = 0;
			nowavailable = false;
			onlineAppoint = false;
			withCorners = false;
			withLocation = false;
			search = "";
			page = 0;
			physique = -1;
			weightFrom = -1;
			weightTo = -1;
			heightFrom = -1;
			heightTo = -1;
			breastsizeFrom = -1;
			breastsizeTo = -1;
			ageFrom = -1;
			ageTo = -1;
			hasPortrait = false;
			country = -1;
			county = -1;
			city = -1;		
			withLocation = false;
			searchFavorite = false;
		}
		
	}
	public static class TestimData {
		public String sorrend = "";
		public String egy_evnel_regebbi_is = "";
		public String htelefon = "";
		public String hird_id = "";
		public String besz_tipus = "";
		public String sorrendtext = "";
		public String sorrendcolor = "";
		public String sorrendname = "";
		public String lead = "";
		public String ellenorzott = "";
		public String alapido = "";
		public String pic = "";
		public String date = "";
		public String datumf = "";
		public String id = "";
		public String t_datum_aktivalas = "";
		public String title = "";
		/**
		 * lowrang is an int here but a String in TestimFullData.
		 */
		public int lowrang = 0;
		
		public String reviewer = "";
		public String level_1_name = "";
		public String level_2_name = "";	
	}
	public static class TestimFullData {
		public String id = "";
		public int type = 0;
		public String reagalas = "";
		public String o_lang = "";
		public String datumf = "";
		public String alapido = "";
		public String date = "";
		public String t_datum_aktivalas = "";
		public String besz_id = "";
		public String lead = "";
		public String action = "";
		public String masszazs = "";
		public String levezetes = "";
		public String egyeztetes = "";
		public String megkozelites = "";
		public String helyszin = "";
		public String lany = "";
		public String elszamolas = "";
		public String osszkep = "";
		public String problemak = "";
		public String hird_id = "";
		public String htelefon = "";
		public String level_1_name = "";
		public String level_2_name = "";	
		public String egy_evnel_regebbi_is = "";
		public String ellenorzott = "";
		public String rang = "";
		public String pic = "";
		public String title = "";
		public String reviewer = "";
		public String sorrend = "";
		public String sorrendname = "";
		public String sorrendcolor = "";
		public String sorrendtext = "";
		public String lowrang = "";
		public String cimke_pozitiv = "";
		/**
		 * megjegyzes and cimke_pozitiv_id start null, unlike the other strings here, while
		 * cimke_pozitiv_map starts as an empty map.
		 */
		public String megjegyzes;
		public ArrayList<String> cimke_pozitiv_id = null;
		public HashMap<Integer, String> cimke_pozitiv_map = new HashMap<Integer, String>();
		public String cimke_negativ = "";
		public String rangwarning = "";
	}
	public static class sorrendData {
		public int id = 0;
		public String color = "";
		public String name = "";
	}
}
