package hu.valrerex.lusteriahu.endlesspull;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;

import hu.valrerex.lusteriahu.DataStructures.TestimData;
import hu.valrerex.lusteriahu.DataStructures.sorrendData;
import hu.valrerex.lusteriahu.Globals;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is a singleton (one instance only) used to retrieve, parse and store main list data from the server.
 *  
 *  The network connection is made through the AQuery library, which keeps a cache of its own.
 *   
 *  */

public class mListManager {

	/** 
	 * Necessary variables for singleton
	 * */
	private static mListManager mInstance= null;
	   
	/** URIdata - this object is used to hold our latest endpoint URI in case we need to make additional search calls **/
	public URIdata endpointURI; 
	/** Used for fragment(s) tabs to differentiate between content the user wants to see **/
	public int fokat = 2;
	/** Basic pseudo-development list object that holds our data temporarily **/
	public List<TestimData> dataList;
	/** Necessary context **/
	public Context mContext; 
	/** Listeners are necessary to cut the dependency with fragment(s) and pass information to another thread **/
	private List<mDataLoadListener> mListeners; 
    /** So we poke's ;) column is correctly colored we'll need these **/
	public HashMap<Integer, sorrendData> sorrendDataList = new HashMap<Integer, sorrendData>(); 
	
	/** Singleton constructor: a private constructor to avoid instantiation by the user **/
	private mListManager(Context context) {
		
		// The context is kept for this manager's whole lifetime. Its application context must be
		// Globals, because the request reads sessId from it.
		this.mContext = context;
		//initiate sorrend:poke data
		createSorrendData();
		
		//initiate our endpoint URI data structure
		endpointURI = new URIdata(); 
		
		//allocate memory and initialize our listeners list
		mListeners = new ArrayList<mDataLoadListener>();
		
		//allocate memory and initialize our pseudo-development data list
		dataList = new ArrayList<TestimData>();
		
	}
		
	/** Singleton method to get the instance of mListManager **/
	public static mListManager getInstance(Context con){
	      // Only the first caller's context is stored. Later calls return the same instance and
	      // ignore their argument.
	      if(mInstance == null)
	      {
	         mInstance = new mListManager(con);
	      }
	      return mInstance;
	}
   
	/** Function to build our endpoint according to global and fragment specific search parameters **/
	public String buildEndpoint(){
		
		Uri.Builder builder = Uri.parse(mContext.getResources().getString(hu.valrerex.lusteriahu2.R.string.serverUrl) + "beszik2.php").buildUpon();
		
		//name of the application
		builder.appendQueryParameter("appname", "lusteria3");
		//which tab (ala content) is the data for (we'll append this paramter always)
		builder.appendQueryParameter("fokat", ""+fokat);
		
		//we need to append this value only if user has pulled some refresh (lists are endless after all) 
		if (endpointURI.before != 0)
			builder.appendQueryParameter("before", ""+endpointURI.before);
		
		//search filters for tab(s)
		if (!endpointURI.title.isEmpty())
			builder.appendQueryParameter("title", ""+endpointURI.title);
		// An empty string means "no filter", so only non-empty fields reach the query. The telefon
		// field goes out under the name htelefon.
		if (!endpointURI.telefon.isEmpty())
			builder.appendQueryParameter("htelefon", ""+endpointURI.telefon);
		if (!endpointURI.reviewer.isEmpty())
			builder.appendQueryParameter("reviewer", ""+endpointURI.reviewer);
		if (!endpointURI.sorrend.isEmpty())
			builder.appendQueryParameter("sorrend", ""+endpointURI.sorrend);
		// The level ids are sent as level_1_id and level_2_id, not under their field names.
		if (!endpointURI.level1.isEmpty())
			builder.appendQueryParameter("level_1_id", ""+endpointURI.level1);
		if (!endpointURI.level2.isEmpty())
			builder.appendQueryParameter("level_2_id", ""+endpointURI.level2);	
		//construct the URL :)
		String uri = builder.build().toString();
		
		//return to us
		return uri;
	}
	
	/**
	 * The bundle must contain title, telefon, reviewer and sorrend. Bundle.getString returns null
	 * for a missing key, and isEmpty on null throws. level1 and level2 may be absent or null.
	 */
	public void search(Bundle data){
		
		//reset search, otherwise user could potentionally press search and keep previous url data.. set before to 0
		endpointURI.before = 0;
		
		//get the content type (actual tab position)
		if (data.getInt("fokat") != 0){
			// getInt returns 0 for a missing key, so both a missing and a zero fokat fall back to
			// 1.
			endpointURI.fokat = data.getInt("fokat");
		} else {
			//just in case
			endpointURI.fokat = 1;
		}
		
		if (!data.getString("title").isEmpty())
			endpointURI.title = data.getString("title");
		else 
			endpointURI.title = "";	
		
		if (!data.getString("telefon").isEmpty())
			endpointURI.telefon = data.getString("telefon");
		else
			endpointURI.telefon = "";	
		
		if (!data.getString("reviewer").isEmpty())
			endpointURI.reviewer = data.getString("reviewer");
		else
			endpointURI.reviewer = "";	
		
		if (!data.getString("sorrend").isEmpty())
			endpointURI.sorrend = data.getString("sorrend");
		else
			endpointURI.sorrend = "";	
		
		//if provided and not null add the leve1
		if (data.containsKey("level1")){
			// A key can be present with a null value, so the null check has to come before
			// getString.
			if (data.get("level1") != null){
				if (!data.getString("level1").isEmpty()){
					endpointURI.level1 = data.getString("level1");
				} else 
					endpointURI.level1 = "";		
			} else 
				endpointURI.level1 = "";
		} else 
			endpointURI.level1 = "";
		
		//if provided and not null add the level2
		if (data.containsKey("level2")){
			if (data.get("level2") != null){
				if (!data.getString("level2").isEmpty()){
					endpointURI.level2 = data.getString("level2");
				} else 
					endpointURI.level2 = "";					
			} else 
				endpointURI.level2 = "";	
		} else 
			endpointURI.level2 = "";
	
	}
	
	/** 
	  * Function to reset the endpoint URI structure back to default settings
	  * Used to reset search in our fragment
	  *  */
	public void resetSearch(){
		// fokat is left as it is, so a reset keeps the current tab.
		endpointURI.before=0;
		endpointURI.title = "";
		endpointURI.telefon = "";
		endpointURI.reviewer = "";
		endpointURI.sorrend = "";
		endpointURI.level1 = "";
		endpointURI.level2 = "";
	}
	
	/** 
	  * This method is bound to execute special network request when the adapter runs out of data,
	  * it will update the endpoint url's "before" variable 
	  *  */
	public void getData(long before){
		//update data
		endpointURI.before = before;
		//start network requesting thread
		new NetworkRequest().execute();
	}
	
	/** This method is bound to start the network request if it was unsuccessful the first loop **/
	public void reInitRequest(){
		//start network requesting thread
		new NetworkRequest().execute();
	}
	
	/**
	 * This clear function is used to empty our pseudo-development data container 
	 */
	public void clear(){
		dataList.clear();
	}
	
	/** Basic data model for our endpoint URI **/
	public static class URIdata {
		
		/**
		 * These defaults (before 0, empty strings) are the "first page, no filter" state that
		 * buildEndpoint relies on.
		 */
		public String url = "https://www.api-host.example/mobilapp/beszik2.php";
		public long before = 0;
		public int fokat = 0;
		public String title = "";
		public String telefon = "";
		public String reviewer = "";
		public String sorrend = "";
		public String level1 = "";
		public String level2 = "";
	}
	
	/**
	 * doInBackground runs on a worker thread and onPostExecute runs on the UI thread. Each request
	 * reads shared endpointURI state only once, in its constructor.
	 */
	private class NetworkRequest extends AsyncTask<String, Void, String> {
		
		private String url;		
		private int fokat;
		public ArrayList arrivingData;
		Map<Integer, TestimData> sortMap;

		/**
		 * The URL is fixed here on the calling thread. Later changes to endpointURI do not affect
		 * a request that has already been created.
		 */
		public NetworkRequest() {
			this.arrivingData = new ArrayList();
			this.sortMap = new HashMap<Integer, TestimData>();
			//We build the endpoint
			this.url = buildEndpoint();
			// The category the URL asks for, which listeners are told with the result.
			this.fokat = mListManager.this.fokat;
		}
		
		@Override
	    protected String doInBackground(String... urls) {
			
			JSONObject response = new JSONObject();
			StringEntity entity = null;
			
			//This block is necessary to avoid crash when user tries to search data without stable connection
			if (!checkNetwork()){
			    // arrivingData is still empty here, so onPostExecute hands listeners an empty
			    // list.
			    return "noNetwork";
			} 

			/* Network Call using AQuery */		
			AQuery aq = new AQuery(mContext);	
			// AjaxCallback with JSONObject.class object to track the finish of this particular transaction
			AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>();
			// Some logical parameters it can be null we just don't want to see any errors
			cb.param("%entity", entity);
			// We set our endpoint location
			cb.url(url);
			// We bind the session cookie if there is one (stored in Globals)
			if (((Globals) mContext.getApplicationContext()).sessId != null)
				cb.cookie("PHPSESSID", ((Globals) mContext.getApplicationContext()).sessId);
			// We presume what type of data we'll get
			cb.type(JSONObject.class);
			// Start timer
			long start = SystemClock.uptimeMillis();
			// Synch the callback to network thread
			aq.sync(cb);			
			// Get the data
			response = cb.getResult();
			// Finish the timer
			long finish = SystemClock.uptimeMillis();

				// A null result leaves arrivingData empty. Listeners then get an empty list and no
				// failure callback.
				if(response!= null){			
					try {
						
						//here we are iterating through the returned keys, rather then doing it through values(), this way we'll have the needed ID for ordering
						Iterator<String> iter = response.keys();
						// Every key is expected to be a numeric string whose value is one item
						// object.
						while (iter.hasNext()) {
						    String key = iter.next();
						    
						    // A missing field throws JSONException. That skips only this item; the
						    // others are still collected. The failure callback then runs on the UI
						    // thread, through onProgressUpdate.
						    try {
						    	
						    	JSONObject value = response.getJSONObject(key);
						    	// Creating new TestimData object and allocating memory for it
						    	TestimData data = new TestimData();
						    	// Passing data field values to our structure every iteration sets the new values
								data.sorrend = value.getString("sorrend");
								data.egy_evnel_regebbi_is = value.getString("egy_evnel_regebbi_is");
								data.htelefon = value.getString("htelefon");
								data.hird_id = value.getString("hird_id");
								data.level_2_name = value.getString("level_2_name");
								data.besz_tipus = value.getString("besz_tipus");
								data.sorrendtext = value.getString("sorrendtext");
								data.lead = value.getString("lead");
								data.ellenorzott = value.getString("ellenorzott");
								data.alapido = value.getString("alapido");
								data.pic = value.getString("pic");
								data.date = value.getString("date");
								data.datumf = value.getString("datumf");

								//Id values are stored as String
					    		data.id = value.getString("id");
								data.t_datum_aktivalas = value.getString("t_datum_aktivalas");

								data.title = value.getString("title");
								//just in case if response would return a string 'cos server messed up :)
								if (value.get("lowrang") instanceof String){
									data.lowrang = 0;
								} else {
									data.lowrang = value.getInt("lowrang");
								}								
								data.reviewer = value.getString("reviewer");
								data.level_1_name = value.getString("level_1_name");
								//this is needed so our poke shows correctly
								int sorrend = Integer.parseInt(data.sorrend);
								// We choose the color of our sorrend from the local table
								sorrendData fld = sorrendDataList.get(sorrend);
								// Only set color and name if the sorrend id is known
								if (fld != null){
									data.sorrendcolor = fld.color;
									data.sorrendname = fld.name;
								}
					    		// Finally we push our data to the hash map, keyed by the original key of the response
					    		// We also parse the key to int, to satisfy hash map
								sortMap.put(Integer.parseInt(key), data);
						    	
						    	} catch (JSONException e) {
						        	publishProgress();
						    	
						    	// Something went wrong!
						    	e.printStackTrace();
						    }
						}
						
						//We sort our JSON Object response by key in descending order
						   Map<Integer, TestimData> treeMap = new TreeMap<Integer, TestimData>(
							        new Comparator<Integer>() {
							            // JSONObject key order is not guaranteed, so items are
							            // ordered by numeric key, highest first. For example, keys
							            // 7, 40 and 12 come out as 40, 12, 7.
							            @Override
							            public int compare(Integer o1, Integer o2) {
							                return o2.compareTo(o1);
							            }

						   });
						   treeMap.putAll(sortMap);
						   	// Manually setting our data entries to ArrayList structure
						    for (Map.Entry<Integer,TestimData> entry : treeMap.entrySet()) {
						    	arrivingData.add(entry.getValue());
						    }			
						
					} catch (Exception e) {
						
						publishProgress();
						
						//Just in case JSON or array casting would go wrong.. good to have it here ;)
						e.printStackTrace();
					}
					
				} 
				return "Executed";
	    }

		@Override
	    protected void onPostExecute(String result) {
			
	    	// This runs on the UI thread, so success listeners are called on it.
	    	if(!arrivingData.isEmpty()){	    			    		
	    		notifyListenersSuccess(arrivingData, fokat);

	    	} else {
	    		//Lets fill in some "no results found" placeholder
	    		
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				SimpleDateFormat dateFormat2 = new SimpleDateFormat("yyyy-MM-dd");
				
				dateFormat.format(new Date());
				
	    		TestimData enull = new TestimData();
	    		enull.lead = "Nincs találat";
	    		enull.date = dateFormat.format(new Date());
	    		enull.alapido = dateFormat2.format(new Date());
	    		enull.sorrend = "99";
	    		enull.sorrendname = "";
	    		enull.sorrendcolor = "#000000";
	    		ArrayList<TestimData> elist = new ArrayList<TestimData>();
	    		
	    		// Listeners receive an empty list here, which mListActivity reads as "no data" or
	    		// "no more data".
	    		notifyListenersSuccess(elist, fokat);
	    	}
	    	 

	    }
		
		@Override
	    protected void onPreExecute() {
	    	
	    }

		@Override
		protected void onProgressUpdate(Void... values) {
			// Failures reach the listeners here, on the UI thread, like the results.
			notifyListenersError();
		}	    
		
	}
	
	/** This is our custom listener interface that will help us pass our requested data from NetworkRequest thread to ListFragment **/
	public static interface mDataLoadListener {
		  /**
		   * DataLoadSuccessful and DataLoadFailure both arrive on the UI thread. A single request
		   * may report failures and then still report success.
		   */
		  public void DataLoadSuccessful(ArrayList<TestimData> list, int fokat);
		  public void DataLoadFailure();
    }
	
	/** A little code used to allow Fragment/Manager connection via listeners **/
	public void registerListener(mDataLoadListener listener){
		// Duplicates are not filtered out; a listener registered twice is notified twice.
		mListeners.add(listener);
	}
	
	/** A little code used to allow Fragment/Manager to disconnect via listeners **/
	public void unregisterListener(mDataLoadListener listener){
		mListeners.remove(listener);
	}
	
	/** Function used to notify ListFragment of the successful data retrieving procedure **/
	private void notifyListenersSuccess(ArrayList<TestimData> data, int fokat) {
		// A listener that registers or unregisters during this loop throws
		// ConcurrentModificationException.
		for (mDataLoadListener listener : mListeners) {
			listener.DataLoadSuccessful(data, fokat);
		}
	}
	
	/** Function used to notify ListFragment of the failure while trying to retrieve data **/
	private void notifyListenersError() {
		for (mDataLoadListener listener : mListeners) {
			listener.DataLoadFailure();
		}
	}
	
	/** Function used to check network connection (if there is any) and notify ListFragment **/
	public boolean checkNetwork(){
		// Here "connected" means only that an active network exists. Callers may be on the worker
		// thread.
		ConnectivityManager cm =
		  (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		boolean isConnected = activeNetwork != null;
		
		//We broadcast the network state so the fragment knows whether to initiate loading
		Bundle data = new Bundle();
		LocalBroadcastManager mgr;
		
		if (isConnected){
			data.putString("NET", "netUP");
		} else{
			data.putString("NET", "netDOWN");
			// The origin extra is sent only with netDOWN.
			data.putString("origin", "mListManager");
		}
		//broadcasting message
		mgr = LocalBroadcastManager.getInstance(this.mContext);
		mgr.sendBroadcast(new Intent("_network").putExtras(data));
		return isConnected;
	}
	
	//just to html-color sorrend :) aka our pokes
	public void createSorrendData(){
		// The map keys must equal each entry's id, because items look up their server sorrend
		// value here. Unknown values leave the color and name unset.
		sorrendData fld10 = new sorrendData();
		sorrendData fld20 = new sorrendData();
		sorrendData fld30 = new sorrendData();
		sorrendData fld40 = new sorrendData();
		sorrendData fld45 = new sorrendData();
		sorrendData fld50 = new sorrendData();
		sorrendData fld60 = new sorrendData();
		sorrendData fld99 = new sorrendData();
		
		fld10.id = 10;
		fld10.color = "#aa66cc";
		fld10.name = "istennő";
		
		fld20.id = 20;
		fld20.color = "#33b5e5";
		fld20.name = "felejthetetlen";

		fld30.id = 30;
		fld30.color = "#669900";
		fld30.name = "nagyon jó";

		fld40.id = 40;
		fld40.color = "#ff8800";
		fld40.name = "jó";

		fld45.id = 45;
		fld45.color = "#808080";
		fld45.name = "lehetne jobb";

		fld50.id = 50;
		fld50.color = "#000000";
		fld50.name = "rossz";

		fld60.id = 60;
		fld60.color = "#cc0000";
		fld60.name = "kamu";

		fld99.id = 99;
		fld99.color = "#000000";
		fld99.name = "egyeztetési gond";
		
		sorrendDataList.put(10, fld10);
		sorrendDataList.put(20, fld20);
		sorrendDataList.put(30, fld30);
		sorrendDataList.put(40, fld40);
		sorrendDataList.put(45, fld45);
		sorrendDataList.put(50, fld50);
		sorrendDataList.put(60, fld60);
		sorrendDataList.put(99, fld99);

	}
	
}
