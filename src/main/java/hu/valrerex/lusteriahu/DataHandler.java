/*
 * Keeps a local SQLite cache of advertisers, the county and city tree, coworker pairs, favourites,
 * the contact page and profile pages in step with a remote JSON service, and answers filtered
 * searches from that cache. Each network method builds a JSON body with user_lang and appname,
 * adds session_id when sessId is non-empty, posts it with a blocking AQuery call to a path under
 * the serverUrl resource, and treats a null result as a network failure. getAdvlistFromNet runs a
 * full refresh: it wipes the cache, calls the JSON-to-DB writers in turn and stamps LASTSYNC,
 * which checkSyncTime later compares against one day. Each database method opens and closes its
 * own DatabaseHelper connection.
 */
package hu.valrerex.lusteriahu;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.google.android.gms.maps.model.LatLng;

import hu.valrerex.lusteriahu.DataStructures.AddrCity;
import hu.valrerex.lusteriahu.DataStructures.AddrCountry;
import hu.valrerex.lusteriahu.DataStructures.AddrCounty;
import hu.valrerex.lusteriahu.DataStructures.CoworkersGroup;
import hu.valrerex.lusteriahu.DataStructures.advertiserData;
import hu.valrerex.lusteriahu.DataStructures.advertisersData;
import hu.valrerex.lusteriahu.DataStructures.favData;
import hu.valrerex.lusteriahu.DataStructures.loginData;
import hu.valrerex.lusteriahu.DataStructures.profileData;
import hu.valrerex.lusteriahu.DataStructures.responseData;
import hu.valrerex.lusteriahu.DataStructures.searchData;
import hu.valrerex.lusteriahu2.R;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Iterator;

import org.apache.http.entity.StringEntity;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONObject;

public class DataHandler {
	/**
	 * Compared with the "version" the server sends; a server number above this one, such as 18,
	 * triggers the "_newVersion" broadcast.
	 */
	final int cversion = 17;
	final String appName = "lusteria3";
	/**
	 * An empty string means no session: requests then leave out session_id, and the favourite
	 * methods skip the server.
	 */
	String sessId = "";
	String lang = "hu";
	Context mContext;
	
	boolean logined = false;
	public String uid = "";
	public String plainuser = "";
	public String plainpass = "";
	
	/**
	 * The context supplies string resources, the AQuery instance, every DatabaseHelper and the
	 * local broadcast manager.
	 */
	public DataHandler(Context ocontext){
		mContext = ocontext;
	}
	
	/**
	 * The method blocks until login.php answers. Fields are read in order, so if a key is missing,
	 * the fields before it stay set and the rest keep their defaults. netError is set only when no
	 * JSON came back at all. The returned session id is not copied into sessId here.
	 */
	public responseData userLogin(loginData logindata){
		JSONObject jdata = new JSONObject();
        StringEntity entity = null;
        try {
        	jdata.put("username", logindata.username);
        	jdata.put("password", logindata.password);
        	jdata.put("user_lang", lang);
        	jdata.put("appname", appName);
        	// If building the body throws, entity stays null and is still handed to the request
        	// below.
        	entity = new StringEntity(jdata.toString(), HTTP.UTF_8);
        	
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        AQuery aq = new AQuery(mContext);
        String url = mContext.getResources().getString(R.string.serverUrl) + "login.php";
        AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>();
        // "%entity" is AQuery's key for sending the StringEntity as the raw POST body instead of
        // as form fields.
        cb.param("%entity", entity);
        cb.header("User-Agent", "Lusteria");
        cb.url(url);
        cb.type(JSONObject.class);
       
        
        // sync runs the request on the calling thread and returns only when it has finished or
        // failed.
        aq.sync(cb);
        
        JSONObject json = cb.getResult();
        responseData resp = new responseData();
        
        if(json != null){
	        try {
	        	resp.alertMessage = json.getString("alert_message");
	        	resp.status = json.getString("status");
	        	resp.sessionId = json.getString("session_id");
	        	resp.uid = json.getString("uid");
	        	resp.becenev = json.getString("becenev");
	        	
	        	Log.d("loginResponse", resp.status);
	        } 
	        catch (Exception e) {
	            e.printStackTrace();
	        }
        }else{
        	resp.netError = true;
        };
				
		return resp;
	}
	
	/**
	 * Only username and email are sent, with no password. Only alert_message, status and
	 * session_id are read back, so uid and becenev stay unset. Failure handling is the same as in
	 * userLogin.
	 */
	public responseData userRegister(loginData logindata){
		JSONObject jdata = new JSONObject();
        StringEntity entity = null;
        try {
        	jdata.put("username", logindata.username);
        	jdata.put("email", logindata.email);
        	jdata.put("user_lang", lang);
        	jdata.put("appname", appName);
        	entity = new StringEntity(jdata.toString(), HTTP.UTF_8);
        	Log.d("MYTAG",jdata.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        AQuery aq = new AQuery(mContext);
        String url = mContext.getResources().getString(R.string.serverUrl) + "register.php";
        AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>();
        cb.param("%entity", entity);
        cb.header("User-Agent", "Lusteria");
        cb.url(url);
        cb.type(JSONObject.class);
        
        aq.sync(cb);
        
        JSONObject json = cb.getResult();
        responseData resp = new responseData();
        
        if(json != null){
	        try {
	        	resp.alertMessage = json.getString("alert_message");
	        	resp.status = json.getString("status");
	        	resp.sessionId = json.getString("session_id");
	        
	        } 
	        catch (Exception e) {
	            e.printStackTrace();
	        }
        }else{
        	resp.netError = true;
        };
        
        	
				
		return resp;
	}
	
	/**
	 * The result is a two-element [latitude, longitude] array. JSONArray.put(double) throws on NaN
	 * or infinite values; the exception is swallowed, and the array keeps only what was added
	 * before it.
	 */
	public JSONArray LatLngToJSONArray( LatLng location){
		JSONArray jarray = new JSONArray();
		try{
			jarray.put(location.latitude);
			jarray.put(location.longitude);
		}catch (Exception e){
		
	}
		return jarray;
}
	
	
	/**
	 * Returns the number of advertisers received, or 0 when the response is null or any step
	 * throws. The response must carry advertisers, coworkers, country, contacts and version, each
	 * handled in turn below.
	 */
	public int getAdvlistFromNet(){

		JSONObject jdata = new JSONObject();
        StringEntity entity = null;
        try {
        	if (sessId.length() !=0){
        		jdata.put("session_id",sessId);
        	}
        	jdata.put("user_lang", lang);
        	jdata.put("appname", appName);
        	entity = new StringEntity(jdata.toString(), HTTP.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        AQuery aq = new AQuery(mContext);
        String url = mContext.getResources().getString(R.string.serverUrl) + "advlist_uj_6.php";
        AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>();
        
        
        cb.param("%entity", entity);
        cb.header("User-Agent", "Lusteria");
        cb.url(url);
        cb.type(JSONObject.class);
        // Uptime before and after the request gives the download time that is logged.
        long startnow = android.os.SystemClock.uptimeMillis();

        aq.sync(cb);

        JSONObject json = cb.getResult();
        
        Log.e("URI", mContext.getResources().getString(R.string.serverUrl) + "advlist_uj_6.php");
        long endnow = android.os.SystemClock.uptimeMillis();
        Log.d("MYTAG", "Download: " + (endnow - startnow) + " ms");
        if(json != null){
	        try {
	        	

	        	JSONArray jsona = json.getJSONArray("advertisers");
	        	// The wipe happens only after the advertisers array has been found, so a response
	        	// without it leaves the old cache untouched. A later failure, such as a missing
	        	// "coworkers" key, leaves the new advertisers stored with empty coworker tables
	        	// and no new sync stamp.
	        	deleteAdvCache();
	        	AdvlistJSONToDB(jsona);
	        	
	        	JSONArray jsona2 = json.getJSONArray("coworkers");
	        	coworkersJSONToDB(jsona2);
	        	
	        	JSONArray jcountrys = json.getJSONArray("country");
	        	CountrylistJSONToDB(jcountrys);
	        	
	        	String html = json.getString("contacts");
	        	ContactPageToDB(html);
	        	
	        	int ltversion = json.getInt("version");
	        	// The broadcast carries an empty bundle; receivers react only to the "_newVersion"
	        	// action.
	        	if(ltversion > cversion){
	        		Intent intent = new Intent("_newVersion");
	        		Bundle bun = new Bundle();
	        		intent.putExtras(bun);
	        		LocalBroadcastManager bManager = LocalBroadcastManager.getInstance(mContext);
					bManager.sendBroadcast(intent);
	        	}
	        	
	        	// The stamp is written only after every earlier step succeeded, so a failed
	        	// refresh keeps the previous timestamp and checkSyncTime keeps judging by it.
	        	syncTimeToDB();
	        	return jsona.length();
	           
	        } 
	        
	      
	        catch (Exception e) {
	            e.printStackTrace();
	        }
        }
        return 0;
	}
	
	/**
	 * Combines the filtered advertiser list with the location tree for the same service.
	 */
	public advertisersData getAdvlistFromDB(searchData searchdata){
		advertisersData resp = new advertisersData();
		resp.list =  DBToAdvlist(searchdata); 
		int service = searchdata.service;
		// The location tree is stored per service index, so a negative "any service" value such as
		// -1 falls back to index 0.
		if(service < 0) service = 0;
		resp.countrys = getCountrysFromDB(service);
		
		return resp;
	}

	/**
	 * Stores the page as the single row with PID 0. sqlEscapeString wraps the HTML in single
	 * quotes and doubles the quotes inside it, so any markup can be inlined.
	 */
	public void ContactPageToDB(String html){
		DatabaseHelper mDbHelper = new DatabaseHelper(mContext);
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		
		db.beginTransaction();
        String dquery = "DELETE FROM CONTACTPAGE WHERE PID="+ 0;
        db.execSQL(dquery);
        String insertQuery = "INSERT OR REPLACE INTO CONTACTPAGE (PID, HTML) VALUES (0, "+
        					DatabaseUtils.sqlEscapeString(html)+")";
        			         			
        db.execSQL(insertQuery);
        db.setTransactionSuccessful();
        db.endTransaction();
        db.close();
	}
	
	/**
	 * Returns null when no contact page has been stored yet.
	 */
	public String getContactPageFromDB(){
		DatabaseHelper mDbHelper = new DatabaseHelper(mContext);
		SQLiteDatabase db = mDbHelper.getReadableDatabase();
		String Html = null;
		
		String query="SELECT HTML FROM CONTACTPAGE WHERE PID=0";
		Cursor dbResult = db.rawQuery(query,null);
		while (dbResult.moveToNext()) {
			Html =  dbResult.getString(0);
		}
		dbResult.close();
		db.close();
		return Html;
	}
	
	
	/**
	 * The input is an array indexed by service. Each element maps country ids to objects whose
	 * "county" map holds county ids, each with a name and a "city" map from city id to a "Name
	 * (count)" string. Both tables are emptied first. A malformed country is caught and skipped
	 * while the others continue, and INSERT OR IGNORE keeps the first row on a duplicate id.
	 */
	public void CountrylistJSONToDB(JSONArray jsona){
		DatabaseHelper mDbHelper = new DatabaseHelper(mContext);
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		db.beginTransaction();
        String dquery = "DELETE FROM COUNTYS";
        db.execSQL(dquery);
        
        dquery = "DELETE FROM CITYS";
        db.execSQL(dquery);
        try{
        	for (int i = 0; i < jsona.length(); i++) {
				
        		try {
        			JSONObject jsono = jsona.getJSONObject(i);
        			
        			@SuppressWarnings("rawtypes")
					Iterator keys = jsono.keys();
        			// the array index is the service type
        			int service = i;
        			
        			while(keys.hasNext()) {
        				String key = (String)keys.next(); 
        				
        				try {
        					
        					JSONObject jcountry = jsono.getJSONObject(key);
        					JSONObject jcountys = jcountry.getJSONObject("county");
        					
        					
        					
        					@SuppressWarnings("rawtypes")
							Iterator keys2 = jcountys.keys();
        					while(keys2.hasNext()) {
        						String key2 = (String)keys2.next();
        						JSONObject jcounty = jcountys.getJSONObject(key2);
        						String name2 = jcounty.getString("name");
        						String iquery = "INSERT OR IGNORE INTO COUNTYS" +
        								"(ID, COUNTRY, NAME, SERVICE) VALUES(?, ?, ?, ?)";
        						db.execSQL(iquery, new Object[]{key2, key, name2, service});
        						
        						JSONObject jcity = jcounty.getJSONObject("city");
        						
        						@SuppressWarnings("rawtypes")
								Iterator keys3 = jcity.keys();
        						while(keys3.hasNext()) {
        							String key3 = (String)keys3.next();
        							
        							
        							// city entries look like "Name (count)"
        							String cname = jcity.getString(key3);
        							// For "Budapest (12)", '(' is at 9, so the count is
        							// substring(10, 12) = "12" and the name is substring(0, 8) =
        							// "Budapest", which drops the space. A value without '('
        							// throws, and the rest of that country is skipped.
        							String ccount = cname.substring(cname.indexOf('(')+1, cname.length()-1);
        							cname = cname.substring(0, cname.indexOf('(')-1);
        									
        							
        							String iquery2 = "INSERT OR IGNORE INTO CITYS" +
    										"(ID, COUNTY, NAME, COUNT, SERVICE) VALUES(?, ?, ?, ?, ?)";
    								db.execSQL(iquery2, new Object[]{key3, key2, cname, ccount, service});
        						}
        						
        					}
        						
        					
        				} 
        			    catch (Exception e) {
    				            e.printStackTrace();
        			    }
        			}
        		} catch (Exception e) {
    	            e.printStackTrace();
        		}
        	}
        	
        	
        } finally {
        	// Because success is marked in finally, every row inserted so far is committed, even
        	// when an exception escapes the loop.
        	db.setTransactionSuccessful();
        }
        db.endTransaction();
        db.close();
	}
	
	/**
	 * Builds the list for the location pickers. The first entry is a placeholder with id -2
	 * (string lang67), followed by country 1 (string lang68), the only country loaded. Each county
	 * list and city list starts with a "-" entry of id -1, which DBToAdvlist reads as "no filter"
	 * because it tests county > -1 and city > -1. Counties and cities are sorted by name within
	 * the given service.
	 */
	public  ArrayList<AddrCountry> getCountrysFromDB(int service){
		DatabaseHelper mDbHelper = new DatabaseHelper(mContext);
		SQLiteDatabase db = mDbHelper.getReadableDatabase();
		
		ArrayList<AddrCountry>  countrys = new ArrayList<AddrCountry>(); 
		
			AddrCountry countryPrep = new AddrCountry();
			countryPrep.name = mContext.getResources().getString(R.string.lang67);
			countryPrep.id = -2;
			countrys.add(countryPrep);
			try{
				AddrCountry country = new AddrCountry();
				country.name = mContext.getResources().getString(R.string.lang68);
				country.id = 1;
				
				AddrCounty countyPrep = new AddrCounty();
				countyPrep.name = "-";
				countyPrep.id = -1;
				country.countys.add(countyPrep);
				
				// service and country.id are ints, so concatenating them into the SQL only ever
				// inserts digits.
				String query2="SELECT ID, NAME FROM COUNTYS WHERE (SERVICE="+service+") AND (COUNTRY="+country.id+") ORDER BY NAME";
				Cursor dbResult2 = db.rawQuery(query2,null);
				while (dbResult2.moveToNext()) {
					AddrCounty county = new AddrCounty();
					county.id  = dbResult2.getInt(0);
					county.name =  dbResult2.getString(1);
					
					AddrCity cityPrep = new AddrCity();
					cityPrep.name = "-";
					cityPrep.id = -1;
					county.citys.add(cityPrep);
					
					String query3="SELECT ID, NAME FROM CITYS WHERE (SERVICE="+service+") AND (COUNTY="+county.id+") ORDER BY NAME";
					// One city query runs per county row, on the same connection, while the county
					// cursor stays open.
					Cursor dbResult3 = db.rawQuery(query3,null);
					while (dbResult3.moveToNext()) {
						AddrCity city = new AddrCity();
						city.id = dbResult3.getInt(0);
						city.name = dbResult3.getString(1);
						county.citys.add(city);
					}
					dbResult3.close();
					
					country.countys.add(county);
				}
				dbResult2.close();
				countrys.add(country);
                            }catch(Exception e){
                            e.printStackTrace();
                        }
		db.close();
		return countrys;
	}
	
	/**
	 * Each advertiser object is handled in its own try, so a bad record is skipped and the loop
	 * continues. Its COWORKERPIDS rows are rewritten before the ADVERTISERS insert, so a record
	 * that fails later still leaves its pid rows in place.
	 */
	public void AdvlistJSONToDB(JSONArray jsona){
		long startnow = android.os.SystemClock.uptimeMillis();
		DatabaseHelper mDbHelper = new DatabaseHelper(mContext);
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		db.beginTransaction();
        try{
        	
        	Log.d("MYTAG", "AdvlistJSONToDB size:" + jsona.length());
        	for (int i = 0; i < jsona.length(); i++) {
    
        		try {
        			JSONObject jsond = jsona.getJSONObject(i);
        			JSONArray jloc = jsond.getJSONArray("adv_location");
	    			JSONArray availablej = jsond.getJSONArray("available");
	    			JSONArray pidj = jsond.getJSONArray("pid");
	    			
	    			int country = -1;
	    			int county = -1;
	    			int city = -1;
	    			
	    			
	    			// address is an optional prefix of [country, county, city]; any missing level
	    			// stays -1. For example [1, 5] gives country 1, county 5, city -1.
	    			if(jsond.has("address")){
	    				JSONArray addrarray = jsond.getJSONArray("address");
	    				if(addrarray.length() > 0){
	    					country = addrarray.getInt(0);
	    					if(addrarray.length() > 1){
	    						 county = addrarray.getInt(1);
	    						 if(addrarray.length() > 2){
	    							city =  addrarray.getInt(2);
	    						 }
	    					}
	    				}
	    			}
	    			
	    			
        			
        			int advId = jsond.getInt("id");
        			boolean hasCoworkers = false;
        			// Old pair ids for this advertiser are removed first, so a refresh cannot
        			// leave stale pairs behind.
        			String query = "DELETE FROM COWORKERPIDS WHERE ID="+advId;
        			db.execSQL(query);
        			// An empty pid array, or one whose first element is an empty string such as
        			// [""], means the advertiser has no coworkers.
        			if (pidj.length() > 0 && pidj.getString(0).length() > 0){
        				hasCoworkers = true;
        				for(int j = 0; j < pidj.length(); ++j){
        					// Doubling single quotes keeps the literal valid inside the quoted SQL
        					// string.
        					query = "INSERT INTO COWORKERPIDS (ID, PID) VALUES('"+advId+"', '"+pidj.getString(j).replace("'", "''")+"');";
        					db.execSQL(query);
        				}
        			}else{
        				hasCoworkers = false;
        			}
        			
        			
        			Double glat = jloc.getDouble(0);
        			Double glong = jloc.getDouble(1);
        			LatLng loc = new LatLng(glat, glong);
        			
        			int visible = 1;
        			
        			// no coordinates means the advertiser is not shown on the map
        			if (glat == 0 &&  glong == 0)visible = 0;
        			
        			String name =  jsond.getString("name");
        			// NFD splits accented letters into a base letter and a combining mark, and the
        			// next line strips every non-ASCII character, so "Éva" becomes "Eva". Searches
        			// are normalised the same way in DBToAdvlist.
        			String  normname = Normalizer.normalize(name, Normalizer.Form.NFD);
        			normname = normname.replaceAll("[^\\p{ASCII}]", ""); 
        			normname = normname.replaceAll("'", "''"); 
        			
        			// INSERT OR REPLACE on ID means a record sent twice leaves only its last
        			// version. Boolean fields are stored as 1 or 0, and every value is written as
        			// a quoted literal.
        			query = "INSERT OR REPLACE INTO ADVERTISERS (" +
        					"ID, " +
        					"NAME, " +
        					"GLAT, " +
        					"GLONG, " +
        					"SEX, " +
        					"AGE, " +
        					"PHONE, " +
        					"URL, " +
        					"AVAILABLE, " +
        					"ONLINEAPPOINTMENT, " +
        					"AVAILABLEFROM, " +
        					"AVAILABLETO, " +
        					"WEIGHT, " +
        					"HEIGHT, " +
        					"BREASTSIZE, " +
        					"PHYSIQUE, " +
        					"PORTRAIT, " +
        					"SERVICE, " +
        					"ADDRCOUNTRY, " +
        					"ADDRCOUNTY, " +
        					"ADDRCITY, " +
        					"HASCOWORKERS, " +
        					"VISIBLE, " +
        					"IMGURL, " +
        					"NORMNAME) " +
        					"VALUES('"+
        					advId + "', '"+
        					name.replace("'", "''") + "', '"+
        					loc.latitude+ "', '"+
        					loc.longitude+ "', '"+
        					jsond.getInt("sex")+ "', '"+
        					jsond.getInt("age")+ "', '"+
        					jsond.getString("phone").replace("'", "''")+ "', '"+
        					jsond.getString("url").replace("'", "''")+ "', '"+
        					(jsond.getBoolean("nowavailable")?1:0) + "', '"+
        					jsond.getInt("online_appointment")+ "', '"+
        					availablej.getInt(0)+ "', '"+
        					availablej.getInt(1)+ "', '"+
        					jsond.getInt("weight")+ "', '"+
        					jsond.getInt("height")+ "', '"+
        					jsond.getInt("breastsize")+ "', '"+
        					jsond.getInt("physique")+ "', '"+
        					(jsond.getBoolean("has_portrait")?1:0)+ "', '"+
        					jsond.getInt("service")+ "', '"+
        					country+ "', '"+
        					county+ "', '"+
        					city+ "', '"+
        					(hasCoworkers?1:0)+ "', '"+
        					visible+ "', '"+
        					jsond.getString("pic").replace("'", "''")+ "', '"+
        					normname+"')";
        			
        			// The elapsed time logged after the loop covers this insert together with the
        			// coworker pid writes for every record.
        			db.execSQL(query);
	    		} catch(Exception e) {
	                e.printStackTrace();
	    		}
			}
        	
        }
        finally{
        	db.setTransactionSuccessful();
        }
        db.endTransaction();
        db.close();
        long endnow = android.os.SystemClock.uptimeMillis();
        Log.d("MYTAG", "AdvlistJSONToDB: " + (endnow - startnow) + " ms");
	}
	
	/**
	 * Only strictly negative values are flipped, so -3.5 gives 3.5 while -0.0 stays -0.0, because
	 * -0.0 < 0 is false.
	 */
	public double absDouble(double mnumber){
		double number =  mnumber;
		if(number < 0){
			number *= -1;
		}
		return number;
	}

	/**
	 * Each entry supplies pid, pname and purl. Rows are keyed by PID, so a repeated pid keeps the
	 * last name and URL. A malformed entry is skipped, and success is marked in finally as in the
	 * other writers.
	 */
	public void coworkersJSONToDB(JSONArray jsona){
		DatabaseHelper mDbHelper = new DatabaseHelper(mContext);
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		
		db.beginTransaction();
        try{
        	for(int i =0; i < jsona.length(); ++i){
        		try{
        			JSONObject jsono = jsona.getJSONObject(i);
        			
        			String insertQuery = "INSERT OR REPLACE INTO COWORKERS (PID, PNAME, PURL) VALUES('"
        			+jsono.getInt("pid")+"', "+
        			DatabaseUtils.sqlEscapeString(jsono.getString("pname"))+", "+
        			DatabaseUtils.sqlEscapeString(jsono.getString("purl"))+")";
        			db.execSQL(insertQuery);
        		}catch(Exception e){
        			e.printStackTrace();
        		}
        	}
        	
        }finally{
        	db.setTransactionSuccessful();	
        }
        db.endTransaction();
        db.close();
	}

	
	
	/**
	 * Builds one SQL query from the searchData filters. A value of -1 (or false for the flags)
	 * means "unset" and adds no condition. The WHERE clause starts as "( 1" so every filter can
	 * simply append " AND (...)". For example, service 2 with ageFrom 20 gives "( 1 AND
	 * (SERVICE=2) AND (AGE>=20) )".
	 */
	public ArrayList<advertiserData> DBToAdvlist(searchData sdata){
		long startnow = android.os.SystemClock.uptimeMillis();
		ArrayList<advertiserData>  datas = new ArrayList<advertiserData>(); 
		DatabaseHelper mDbHelper = new DatabaseHelper(mContext);
		SQLiteDatabase db = mDbHelper.getReadableDatabase();
		
		String squery = "( 1";
		
		if(sdata.service > -1 ){
			squery += " AND (SERVICE="+sdata.service+")";
		}
		if(sdata.sex > -1 ){
			// sex 3 selects couples
			if(sdata.sex == DataStructures.SCOUPLE){
				squery += " AND (HASCOWORKERS=1)";
			}else{
				squery += " AND (SEX="+sdata.sex+")";
			}	
		}
		
		
		if(sdata.physique > -1 ){
			squery += " AND (PHYSIQUE="+sdata.physique+")";
		}
		
		
		
		if(sdata.county > -1 ){
			squery += " AND (ADDRCOUNTY="+sdata.county+")";
		// The city filter applies only when a county is chosen as well; a city with county -1 is
		// ignored.
		if(sdata.city>-1){
			squery += " AND (ADDRCITY="+sdata.city+")";
			
		}
		}
		
		if(sdata.onlineAppoint == true){
			squery += " AND (ONLINEAPPOINTMENT=1)";
		}
		
		if(sdata.hasPortrait == true){
			squery += " AND (PORTRAIT=1)";
		}
		
		if(sdata.nowavailable == true){
			squery += " AND (AVAILABLE=1)";
		}
		
		
		if(sdata.searchFavorite == true){
			// FAVORITES.ID comes from the LEFT JOIN and is NULL for advertisers who are not
			// favourites. NULL != 0 is not true in SQL, so those rows drop out, and hidden
			// favourites are excluded too.
			squery += " AND (FAVORITES.ID!=0) AND (VISIBLE=1)";
		}
		
		
		if(sdata.ageFrom > -1 ){
			squery += " AND (AGE>="+sdata.ageFrom+")";
		}
		if(sdata.ageTo > -1 ){
			squery += " AND (AGE<="+sdata.ageTo+")";
		}
		
		if(sdata.weightFrom > -1 ){
			squery += " AND (WEIGHT>="+sdata.weightFrom+")";
		}
		if(sdata.weightTo > -1 ){
			squery += " AND (WEIGHT<="+sdata.weightTo+")";
		}
		
		
		if(sdata.heightFrom > -1 ){
			squery += " AND (HEIGHT>="+sdata.heightFrom+")";
		}
		if(sdata.heightTo > -1 ){
			squery += " AND (HEIGHT<="+sdata.heightTo+")";
		}
		
		if(sdata.breastsizeFrom > -1 ){
			squery += " AND (BREASTSIZE>="+sdata.breastsizeFrom+")";
		}
		if(sdata.breastsizeTo > -1 ){
			squery += " AND (BREASTSIZE<="+sdata.breastsizeTo+")";
		}
		
		
		
		
		
		// The search text is matched as a substring against the accent-stripped name and against
		// the raw phone string.
		if(sdata.search.length() > 0 ){
			String  normname = Normalizer.normalize(sdata.search, Normalizer.Form.NFD);
			normname = normname.replaceAll("[^\\p{ASCII}]", ""); 
			squery += " AND ( (NORMNAME like '%"+normname.replace("'", "''")+"%') OR (PHONE like '%"+sdata.search.replace("'", "''")+"%') )";
		}
		squery+= " )";
		
		String sdistance = "";
		String sorder = " ORDER BY ADVERTISERS.ID";
		if (sdata.location != null){
			
			// squared equirectangular distance, only used for ordering
			double fudge = Math.pow(Math.cos(Math.toRadians(sdata.location.latitude)),2);
			
			sdistance = ", (((GLONG-("+sdata.location.longitude+"))*(GLONG-("+sdata.location.longitude+"))*" + fudge + ")+" +
					"(GLAT-("+sdata.location.latitude+"))*(GLAT-("+sdata.location.latitude+")))" +
					" AS DISTANCE";
					
			sorder = " ORDER BY DISTANCE";
		}
		if(sdata.withLocation){
			// Pages hold 100 rows: page 1 gives offset 0 and page 3 gives offset 200. page must be
			// at least 1 for the offset to be non-negative.
			int loffset = (sdata.page - 1) * 100;
			sorder += " LIMIT "+loffset+", 100"; 
		}
		// The cursor reads below depend on this exact column order, indexes 0 to 24. A new column
		// must keep those indexes aligned. DISTANCE, when present, is column 25 and is not read
		// back.
		String query="SELECT ADVERTISERS.ID," +
		"NAME," +
		" GLAT," +
		" GLONG," +
		" SEX," +
		" AGE," +
		" PHONE," +
		" URL," +
		" AVAILABLE," +
		" ONLINEAPPOINTMENT," +
		" AVAILABLEFROM," +
		" AVAILABLETO," +
		" WEIGHT," +
		" HEIGHT," +
		" BREASTSIZE," +
		" PHYSIQUE," +
		" PORTRAIT," +
		" SERVICE, ADDRCOUNTRY, ADDRCOUNTY, ADDRCITY, HASCOWORKERS, FAVORITES.ID, VISIBLE, IMGURL"+sdistance+
		" FROM ADVERTISERS LEFT JOIN FAVORITES ON ADVERTISERS.ID=FAVORITES.ID  WHERE "+squery+""+sorder;
		
		Cursor dbResult = db.rawQuery(query,null);
		while (dbResult.moveToNext()) {
			advertiserData data = new advertiserData();
			data.id = dbResult.getInt(0);
			data.name = dbResult.getString(1);
			data.location = new LatLng(dbResult.getDouble(2), dbResult.getDouble(3));
			data.sex = dbResult.getInt(4);
			data.age = dbResult.getInt(5);
			data.phone = dbResult.getString(6);
			data.url = dbResult.getString(7);
			data.nowavailable = (dbResult.getInt(8)==1);
			data.onlineAppoint = (dbResult.getInt(9)==1);
			data.availableFrom = dbResult.getInt(10);
			data.availableTo = dbResult.getInt(11);
			data.weight = dbResult.getInt(12);
			data.height = dbResult.getInt(13);
			data.breastSize = dbResult.getInt(14);
			data.physique = dbResult.getInt(15);
			data.hasPortrait = (dbResult.getInt(16)==1);
			data.service = dbResult.getInt(17);
			data.country = dbResult.getInt(18);
			data.county = dbResult.getInt(19);
			data.city = dbResult.getInt(20);
			data.hasCoworkers = (dbResult.getInt(21)==1);
			
			// getInt returns 0 for the NULL that the join gives non-favourites, so only joined
			// rows count as favourites.
			data.favorite = (dbResult.getInt(22)!=0);
			data.visible = (dbResult.getInt(23)==1);
			data.imgUrl = dbResult.getString(24);
			
			if (sdata.location != null){
				// The shown distance is the true distance in metres from Location.distanceTo,
				// computed separately from the ordering proxy.
				data.distance = calcdDistance(sdata.location, data.location);
			}
			
			datas.add(data);
		}
		dbResult.close();
		db.close();
		long endnow = android.os.SystemClock.uptimeMillis();
        Log.d("MYTAG", "DBToAdvlist: " + (endnow - startnow) + " ms");
		return datas;
	}
	
	/**
	 * Uses the same column list and index layout as DBToAdvlist. Returns null when no advertiser
	 * has this id.
	 */
	public advertiserData DBToAdvertiser(int advId){
		DatabaseHelper mDbHelper = new DatabaseHelper(mContext);
		SQLiteDatabase db = mDbHelper.getReadableDatabase();
		
		String query = "SELECT ADVERTISERS.ID," +
		"NAME," +
		" GLAT," +
		" GLONG," +
		" SEX," +
		" AGE," +
		" PHONE," +
		" URL," +
		" AVAILABLE," +
		" ONLINEAPPOINTMENT," +
		" AVAILABLEFROM," +
		" AVAILABLETO," +
		" WEIGHT," +
		" HEIGHT," +
		" BREASTSIZE," +
		" PHYSIQUE," +
		" PORTRAIT," +
		" SERVICE, ADDRCOUNTRY, ADDRCOUNTY, ADDRCITY, HASCOWORKERS, FAVORITES.ID, VISIBLE, IMGURL"+
		" FROM ADVERTISERS LEFT JOIN FAVORITES ON ADVERTISERS.ID=FAVORITES.ID  WHERE " +
		"ADVERTISERS.ID="+advId;
		
		advertiserData data = null;
		
		Cursor dbResult = db.rawQuery(query,null);
		if (dbResult.moveToNext()) {
			data = new advertiserData();
			data.id = dbResult.getInt(0);
			data.name = dbResult.getString(1);
			data.location = new LatLng(dbResult.getDouble(2), dbResult.getDouble(3));
			data.sex = dbResult.getInt(4);
			data.age = dbResult.getInt(5);
			data.phone = dbResult.getString(6);
			data.url = dbResult.getString(7);
			data.nowavailable = (dbResult.getInt(8)==1);
			data.onlineAppoint = (dbResult.getInt(9)==1);
			data.availableFrom = dbResult.getInt(10);
			data.availableTo = dbResult.getInt(11);
			data.weight = dbResult.getInt(12);
			data.height = dbResult.getInt(13);
			data.breastSize = dbResult.getInt(14);
			data.physique = dbResult.getInt(15);
			data.hasPortrait = (dbResult.getInt(16)==1);
			data.service = dbResult.getInt(17);
			data.country = dbResult.getInt(18);
			data.county = dbResult.getInt(19);
			data.city = dbResult.getInt(20);
			data.hasCoworkers = (dbResult.getInt(21)==1);
			data.favorite = (dbResult.getInt(22)!=0);
			data.visible = (dbResult.getInt(23)==1);
			data.imgUrl = dbResult.getString(24);
		}
		dbResult.close();
		db.close();
		return data;
	}
	
	/**
	 * A favid of 0 skips the local insert but still pushes the list. With a session, the whole
	 * local favourite list is sent to addfav.php, not just the new id, so the server receives the
	 * full current set. The response is parsed into a local responseData only.
	 */
	public boolean userSetFav(int favid){
		
		
		if(favid != 0){
		DatabaseHelper mDbHelper = new DatabaseHelper(mContext);
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
        db.beginTransaction();
        try{
        	String query = "INSERT OR IGNORE INTO FAVORITES (ID) VALUES("+favid+")";;
        	
        	db.execSQL(query);
        	
        } finally {
                db.setTransactionSuccessful();
        }
        db.endTransaction();
        db.close();
		}
        
        
        
		JSONObject jdata = new JSONObject();
        StringEntity entity = null;
        
        if(sessId.length() > 0){
        	
	        try {
	        	
	        	// getFavsFromDB opens its own connection, so it runs after the insert above has
	        	// been committed and closed.
	        	jdata.put("ids", getFavsFromDB().toJSONArray());
	        	jdata.put("session_id", sessId);
	        	jdata.put("user_lang", lang);
	        	jdata.put("appname", appName);
	        	entity = new StringEntity(jdata.toString(), HTTP.UTF_8);
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
	        
	        AQuery aq = new AQuery(mContext);
	        
	        String url = mContext.getResources().getString(R.string.serverUrl) + "addfav.php";
	        AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>();
	   
	 
	        cb.param("%entity", entity);
	        cb.header("User-Agent", "Lusteria");
	        cb.url(url);
	        cb.type(JSONObject.class);
	        
	       
	        
	        aq.sync(cb);
	        
	        JSONObject json = cb.getResult();
	        
	        responseData resp = new responseData();
	        
	        if(json != null){
		        try {
		        	resp.alertMessage = json.getString("alert_message");
		        	resp.status = json.getString("status");
		        	
		        
		        } 
		        catch (Exception e) {
		            e.printStackTrace();
		        }
		      
	        }else{
	        	resp.netError = true;
	        }
        }
		return false;
	}
	
	/**
	 * The local row is removed first, with no guard on the id. With a session, only the removed id
	 * is sent to delfav.php, wrapped in a one-element favData.
	 */
	public boolean userDelFav(int favid){
		DatabaseHelper mDbHelper = new DatabaseHelper(mContext);
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		
        db.beginTransaction();
        try{
        	
        	String query = "DELETE FROM FAVORITES WHERE ID="+favid;
        	
        	db.execSQL(query);
        	
        } finally {
                db.setTransactionSuccessful();
        }
        db.endTransaction();
        db.close();
        
        
        
		JSONObject jdata = new JSONObject();
        StringEntity entity = null;
        if(sessId.length() > 0){
	        try {
	        	
	        	favData favids = new favData();
	        	favids.ids.add(favid);
	        	jdata.put("ids", favids.toJSONArray());
	        	jdata.put("session_id", sessId);
	        	jdata.put("user_lang", lang);
	        	jdata.put("appname", appName);
	        	
	        	entity = new StringEntity(jdata.toString(), HTTP.UTF_8);
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
	        
	        AQuery aq = new AQuery(mContext);
	        
	        String url = mContext.getResources().getString(R.string.serverUrl) + "delfav.php";
	        AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>();
	   
	 
	        cb.param("%entity", entity);
	        cb.header("User-Agent", "Lusteria");
	        cb.url(url);
	        cb.type(JSONObject.class);
	        
	       
	        
	        aq.sync(cb);
	        
	        JSONObject json = cb.getResult();
	        
	        responseData resp = new responseData();
	        
	        if(json != null){
		        try {
		        	resp.alertMessage = json.getString("alert_message");
		        	resp.status = json.getString("status");
		        	
		        
		        } 
		        catch (Exception e) {
		            e.printStackTrace();
		        }
		      
	        }else{
	        	resp.netError = true;
	        }
        }
		return false;
	}
	
	/**
	 * Returns an empty favData when the table is empty or the query throws; the connection is
	 * closed either way.
	 */
	public favData getFavsFromDB(){
		DatabaseHelper mDbHelper = new DatabaseHelper(mContext);
		SQLiteDatabase mdb = mDbHelper.getReadableDatabase();
		favData favids = new favData();
		try{
			String query = "SELECT ID FROM FAVORITES";
			Cursor dbResult = mdb.rawQuery(query,null);
			
			
			while (dbResult.moveToNext()) {
				favids.ids.add(dbResult.getInt(0));
			}
			dbResult.close();
		}catch(Exception e){
			e.printStackTrace();
		}
		
		
		mdb.close();
		return favids;
	}
	
	/**
	 * Replaces the local favourites with the server's list. If the reply is null or has no "ids"
	 * array, the method stops before clearing, so the local favourites stay as they were.
	 */
	public void userGetFavs(){
		Log.d("MYTAG","GETFAVS");
		// Without a session the local favourites stand, as the class comment says.
		if (sessId.length() == 0) return;
		
		JSONObject jdata = new JSONObject();
        StringEntity entity = null;
        try {
        	
        	jdata.put("session_id",sessId);
        	
        	jdata.put("user_lang", lang);
        	jdata.put("appname", appName);
        	entity = new StringEntity(jdata.toString(), HTTP.UTF_8);
        	
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        AQuery aq = new AQuery(mContext);
        String url = mContext.getResources().getString(R.string.serverUrl) + "listfav.php";
        AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>();
       
        cb.param("%entity", entity);
        cb.header("User-Agent", "Lusteria");
        cb.url(url);
        cb.type(JSONObject.class);
        
        
        aq.sync(cb);
        
        JSONObject json = cb.getResult();
        Log.d("MYTAG","FAVS:"+json);
        if(json != null){
	        try {
	        	favData resp = new favData();
	        	JSONArray jarray = json.getJSONArray("ids");
	        	resp.fromJSONArray(jarray);
	        	
	        	// The clear and the refill run as two separate transactions, so a failure between
	        	// them leaves the table empty.
	        	clearFavsFromDB();
	        	setFavsToDB(resp);
	        	

	        } 
	        catch (Exception e) {
	            e.printStackTrace();
	        }
	     
        }
        
	}
	
	/**
	 * INSERT OR IGNORE skips ids that are already stored, so duplicates in the input add no rows.
	 */
	public void setFavsToDB(favData favids){
		DatabaseHelper mDbHelper = new DatabaseHelper(mContext);
		SQLiteDatabase mdb = mDbHelper.getWritableDatabase();
        mdb.beginTransaction();
        try{
        	for(int i = 0; i < favids.ids.size(); i++){
        		String query = "INSERT OR IGNORE INTO FAVORITES (ID) VALUES("+favids.ids.get(i)+")";
                mdb.execSQL(query);
        	}
        	
        } finally {
                mdb.setTransactionSuccessful();
        }
        mdb.endTransaction();
        mdb.close();
	}
	
	public void clearFavsFromDB(){
		DatabaseHelper mDbHelper = new DatabaseHelper(mContext);
		SQLiteDatabase mdb = mDbHelper.getWritableDatabase();
        mdb.beginTransaction();
        try{
        	String query = "DELETE FROM FAVORITES";
        	
        	mdb.execSQL(query);
        	
        } finally {
                mdb.setTransactionSuccessful();
        }
        mdb.endTransaction();
        mdb.close();
	}
	
	/**
	 * Success means only that the HTTP status was 200; the response body is not read, and sessId
	 * is left unchanged.
	 */
	public boolean userLogout(){
		
		JSONObject jdata = new JSONObject();
        StringEntity entity = null;
        try {
        	if (sessId.length() !=0){
        		jdata.put("session_id",sessId);
        	}
        	jdata.put("user_lang", lang);
        	jdata.put("appname", appName);
        	entity = new StringEntity(jdata.toString(), HTTP.UTF_8);
        	
        } catch (Exception e) {
            e.printStackTrace();
            // A body-building failure returns false before any request is sent.
            return false;
        }
        
        AQuery aq = new AQuery(mContext);
        String url = mContext.getResources().getString(R.string.serverUrl) + "logout.php";
        AjaxCallback<String> cb = new AjaxCallback<String>();
        cb.param("%entity", entity);
        cb.header("User-Agent", "Lusteria");
        cb.url(url);
        cb.type(String.class);
       
        
        aq.sync(cb);
        
        boolean success = false;
        if(cb.getStatus().getCode() == 200){
        	success = true;
        }
				
		return success;
	}
		
	/**
	 * UPDATE changes only existing rows, so a time is recorded only if LASTSYNC already holds a
	 * row.
	 */
	public void syncTimeToDB(){
		DatabaseHelper mDbHelper = new DatabaseHelper(mContext);
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		
		db.beginTransaction();
        try{
        	
        	String query = "UPDATE LASTSYNC SET TIME=datetime('now')";
        	
        	db.execSQL(query);
        	
        } finally {
        	db.setTransactionSuccessful();	
                
        }
        db.endTransaction();
        db.close();
	}
	
	/**
	 * Returns true when the stored time is more than one day old. After resetSyncTime stores the
	 * integer 0, the comparison is also true, because SQLite orders integers before text, so a
	 * reset forces the next sync.
	 */
	public boolean checkSyncTime(){
		DatabaseHelper mDbHelper = new DatabaseHelper(mContext);
		SQLiteDatabase mdb = mDbHelper.getReadableDatabase();
		boolean syncNeaded = false;
		String query = "SELECT TIME FROM LASTSYNC WHERE TIME<datetime('now', '-1 DAY')";
		Cursor dbResult = mdb.rawQuery(query,null);
		if(dbResult.moveToNext()){
			syncNeaded = true;
		}
		dbResult.close();
		mdb.close();
		return syncNeaded;
	}
	
	/**
	 * Storing 0 makes checkSyncTime report that a sync is needed, as traced there.
	 */
	public void resetSyncTime(){
		DatabaseHelper mDbHelper = new DatabaseHelper(mContext);
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		
		db.beginTransaction();
        try{
        	
        	String query = "UPDATE LASTSYNC SET TIME=0";
        	
        	db.execSQL(query);
        	
        } finally {
        	db.setTransactionSuccessful();	
                
        }
        db.endTransaction();
        db.close();
	}
	
	/**
	 * Both points are wrapped in Location objects so distanceTo gives metres on the WGS84
	 * ellipsoid. The float is rounded to the nearest metre, so 1234.6 gives 1235.
	 */
	public int calcdDistance(LatLng home, LatLng point){
		Location locationA = new Location("point A");
		locationA.setLatitude(home.latitude);
		locationA.setLongitude(home.longitude);
		
		Location locationB = new Location("point B");
		locationB.setLatitude(point.latitude);
		locationB.setLongitude(point.longitude);
		
		float distance = locationA.distanceTo(locationB);
		return Math.round(distance);
	}

	/**
	 * For each pair id of the advertiser, one group is built from the COWORKERS name and URL, with
	 * partner set to the other advertiser in COWORKERPIDS that shares the pid. partner stays unset
	 * when no other advertiser is found. A pid with no COWORKERS row adds no group.
	 */
	public ArrayList<CoworkersGroup> getCoworkers(int userid){
		DatabaseHelper mDbHelper = new DatabaseHelper(mContext);
		SQLiteDatabase db = mDbHelper.getReadableDatabase();
		
		
		String query="SELECT PID FROM COWORKERPIDS WHERE ID="+userid;
		Cursor dbResult = db.rawQuery(query,null);
		
		ArrayList<CoworkersGroup>  cogroup = new ArrayList<CoworkersGroup>(); 
		
		
		
		while (dbResult.moveToNext()) {
			int pid = dbResult.getInt(0);
			
			String query2="SELECT PNAME, PURL FROM COWORKERS WHERE PID="+pid;
			Cursor dbResult2 = db.rawQuery(query2,null);
			while (dbResult2.moveToNext()) {
				
				CoworkersGroup group = new CoworkersGroup();
				group.pid = pid;
				group.name = dbResult2.getString(0);
				group.url = dbResult2.getString(1);
				
				// the partner is the other advertiser sharing this pair id
				String query3="SELECT ID FROM COWORKERPIDS WHERE ((PID="+pid+") AND (NOT ID="+userid+"))";
			    Cursor dbResult3 = db.rawQuery(query3,null);
			    if(dbResult3.moveToNext()){
			    	
			    	int partnerId = dbResult3.getInt(0);
			    	// DBToAdvertiser opens a second connection while this method's cursors are
			    	// still open on the first.
			    	group.partner = DBToAdvertiser(partnerId);
			    	
			    }else{
			    	Log.d("NOTFOUND", "PID:"+pid);
			    }
			    dbResult3.close();
			    
				cogroup.add(group);
			}
			dbResult2.close();
						
		}
		
			
		dbResult.close();
		db.close();
		
		return cogroup;
	}

	/**
	 * Clears every table that a full refresh rebuilds, all in one transaction. Favourites and the
	 * contact page are left untouched.
	 */
	public void deleteAdvCache(){
		DatabaseHelper mDbHelper = new DatabaseHelper(mContext);
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		
		db.beginTransaction();
        String dquery = "DELETE FROM ADVERTISERS";
        db.execSQL(dquery);
        
        dquery = "DELETE FROM COUNTYS";
        db.execSQL(dquery);
        
        dquery = "DELETE FROM CITYS";
        db.execSQL(dquery);
        
        dquery = "DELETE FROM COWORKERPIDS";
        db.execSQL(dquery);
        
        dquery = "DELETE FROM COWORKERS";
        db.execSQL(dquery);
        
        // cached profiles are kept but marked for reload
        dquery = "UPDATE PROFILEHTML SET REFRESH=1";
        // Flagging the rows instead of deleting them lets getAdvProfile show the old page if a
        // reload fails.
        db.execSQL(dquery);
        
        dquery = "UPDATE CPROFILEHTML SET REFRESH=1";
        db.execSQL(dquery);
        
        db.setTransactionSuccessful();
        db.endTransaction();
        db.close();
	}
	
	/**
	 * Works cache-first. A cached row without the refresh flag is returned with no network call.
	 * When the row is missing or flagged, the profile is fetched from advprofile.php and rewritten
	 * in one transaction. If the fetch fails, any cached HTML and images are returned as they are
	 * and loadError keeps the value it had on creation.
	 */
	public profileData getAdvProfile(int pid, boolean isCouple){
		profileData resp = new profileData();
		String tablePrefix = "";
						
		// couple profiles are cached in the C-prefixed tables
		if(isCouple){
			// The prefix selects CPROFILEHTML and CPROFILEIMG instead of PROFILEHTML and
			// PROFILEIMG, and the request below sends coprofileid instead of profileid.
			tablePrefix = "C";
		}
		
		DatabaseHelper mDbHelper = new DatabaseHelper(mContext);
		
		SQLiteDatabase db = mDbHelper.getReadableDatabase();
		String query = "SELECT REFRESH, HTML FROM "+tablePrefix+"PROFILEHTML WHERE PID="+pid;
		Cursor dbResult = db.rawQuery(query,null);
		
				
		
		boolean needRefresh = false;
		if (dbResult.moveToNext()) {
			needRefresh = (dbResult.getInt(0)==1);
			resp.html = dbResult.getString(1);
			dbResult.close();
			
			query = "SELECT IMGURL FROM "+tablePrefix+"PROFILEIMG WHERE PID="+pid;
			dbResult = db.rawQuery(query,null);
			while (dbResult.moveToNext()) {
				resp.imgUrls.add(dbResult.getString(0));
			}
			dbResult.close();
			// Images are loaded even for a flagged row, so the caller still has something to show
			// if the refresh fails.
			if(needRefresh == false){
				db.close();
				resp.loadError = false;
				return resp;
			}
		}
		
		JSONObject jdata = new JSONObject();
        StringEntity entity = null;
        try {
        	if (sessId.length() !=0){
        		jdata.put("session_id",sessId);
        	}
        	jdata.put("user_lang", lang);
        	jdata.put("appname", appName);
        	if(isCouple){
        		jdata.put("coprofileid", pid);
        	}else{
        		jdata.put("profileid", pid);
        	}
        	entity = new StringEntity(jdata.toString(), HTTP.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        AQuery aq = new AQuery(mContext);
        String url = mContext.getResources().getString(R.string.serverUrl) + "advprofile.php";
        AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>();
        
        cb.param("%entity", entity);
        cb.header("User-Agent", "Lusteria");
        cb.url(url);
        cb.type(JSONObject.class);
       
        
        aq.sync(cb);
        
        JSONObject json = cb.getResult();

        db = mDbHelper.getWritableDatabase();
        // The transaction is marked successful only after the HTML and every image are written. A
        // missing "images" key or any other failure therefore rolls back this whole update, and
        // the old cache stays in place.
        db.beginTransaction();
        if(json != null){
	        try {
	        	resp.html = json.getString("html");
	        	String iquery = "INSERT OR REPLACE INTO "+tablePrefix+"PROFILEHTML" +
	        			"(PID, HTML, REFRESH)"+
	        			" VALUES("+pid+", "+DatabaseUtils.sqlEscapeString(resp.html)+", 0)";
	        	db.execSQL(iquery);
	        		        	
	        	JSONArray jsona = json.getJSONArray("images");
	        	
	        	iquery = "DELETE FROM "+tablePrefix+"PROFILEIMG"+
	        			" WHERE PID="+pid;
	        	
	        	db.execSQL(iquery);
	        	
	        	// Clearing the list drops any stale cached URLs so only the server's images are
	        	// returned.
	        	resp.imgUrls.clear();
	        	for(int i=0; i < jsona.length(); i++){
	        		String imgurl = jsona.getString(i);
	        		resp.imgUrls.add(imgurl);
	        		iquery = "INSERT INTO "+tablePrefix+"PROFILEIMG" +
		        			"(PID, IMGURL)"+
		        			" VALUES("+pid+", "+DatabaseUtils.sqlEscapeString(imgurl)+")";
	        		db.execSQL(iquery);
	        	}
	        	
	        	resp.loadError = false;
	        	db.setTransactionSuccessful();
	        } 
	        catch (Exception e) {
	            e.printStackTrace();
	        }
        }
        db.endTransaction();
        db.close();
		return resp;
	}
}
