/*
 * Fetches entries from a server for one process-wide manager and hands them to registered
 * listeners. Callers set filters with search or resetSearch, then start a fetch with getData,
 * passing a paging cursor, or repeat it with reInitRequest. Each fetch creates a NetworkRequest,
 * which builds its URL from endpointURI and the fokat field at that moment. In the background the
 * request checks connectivity, which also broadcasts the network state, then loads JSON
 * synchronously. It parses each keyed entry, adds a colour and name from sorrendDataList, and
 * orders the entries by descending numeric key. Results and failures reach listeners on the UI
 * thread through onPostExecute and onProgressUpdate.
 */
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

import hu.valrerex.lusteriahu.DataStructures;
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
 * Singleton, so endpointURI, fokat and the listener list are shared by every caller that holds the
 * instance.
 */
public class sListManager {
    private static sListManager mInstance = null;
    public URIdata endpointURI;
    /**
     * Sent as the fokat query parameter, and copied into each NetworkRequest so listeners learn
     * which value a result belongs to.
     */
    public int fokat = 1;
    /**
     * Maps a sorrend id to its display colour and name; the map keys equal the ids set in
     * createSorrendData.
     */
    public HashMap<Integer, DataStructures.sorrendData> sorrendDataList = new HashMap<>();
    public List<DataStructures.TestimData> dataList;
    public Context mContext;
    private List<sDataLoadListener> sListeners;

    private sListManager(Context context){
        mContext = context;
        // The table must exist before any request runs, because parsing looks up each entry's
        // sorrend in it.
        createSorrendData();
        endpointURI = new URIdata();
        sListeners = new ArrayList<sDataLoadListener>();
        dataList = new ArrayList<>();
    }
  
    /**
     * The context passed on the first call is kept for the life of the instance; the argument to
     * every later call is ignored.
     */
    public static sListManager getInstance(Context context){
        if(mInstance == null) {
            mInstance = new sListManager(context);
        }
        return mInstance;
    }
  
    /**
     * Example: fokat 2, before 1500 and title "abc", with the other filters empty, give serverUrl
     * + "beszik2.php?appname=lusteria3&fokat=2&before=1500&title=abc". Uri.Builder encodes each
     * query value.
     */
    public String buildEndpoint(){
        // The string resource is joined to the script name with no separator added, so the
        // resource value needs its own trailing slash.
        Uri.Builder builder = Uri.parse(mContext.getResources().getString(hu.valrerex.lusteriahu2.R.string.serverUrl) + "beszik2.php").buildUpon();
        builder.appendQueryParameter("appname", "lusteria3")
        .appendQueryParameter("fokat", ""+fokat);

        // A before of 0 means no paging cursor, so the parameter is left out and the server gets
        // an unpaged request.
        if(this.endpointURI.before != 0){
            builder.appendQueryParameter("before", ""+this.endpointURI.before);
        }
        // An empty filter is left out entirely. Some keys differ from the field names: telefon
        // goes out as htelefon, level1 as level_1_id and level2 as level_2_id.
        if(!this.endpointURI.title.isEmpty()){
            builder.appendQueryParameter("title", ""+this.endpointURI.title);
        }
        if(!this.endpointURI.telefon.isEmpty()){
            builder.appendQueryParameter("htelefon", ""+this.endpointURI.telefon);
        }
        if(!this.endpointURI.reviewer.isEmpty()){
            builder.appendQueryParameter("reviewer", ""+this.endpointURI.reviewer);
        }
        if(!this.endpointURI.sorrend.isEmpty()){
            builder.appendQueryParameter("sorrend", ""+this.endpointURI.sorrend);
        }
        if(!this.endpointURI.level1.isEmpty()){
            builder.appendQueryParameter("level_1_id", ""+this.endpointURI.level1);
        }
        if(!this.endpointURI.level2.isEmpty()){
            builder.appendQueryParameter("level_2_id", ""+this.endpointURI.level2);
        }

        String url = builder.build().toString();

        return url;
    }
  
    /**
     * Replaces every filter at once, so a filter missing from extras is cleared rather than kept.
     * It also resets the cursor, which makes the next getData(0) start from the first page.
     */
    public void search(Bundle extras){
        this.endpointURI.before = 0;
        // getInt returns 0 for a missing key, so a missing or 0 fokat becomes 1. The value lands
        // in endpointURI.fokat; buildEndpoint reads the class's own fokat field instead.
        if(extras.getInt("fokat") != 0){ this.endpointURI.fokat = extras.getInt("fokat"); }else{ this.endpointURI.fokat = 1; }
        // Requires title, telefon and reviewer in extras: getString returns null for a missing
        // key, and calling isEmpty on that null throws NullPointerException.
        if(!extras.getString("title").isEmpty()){ this.endpointURI.title = extras.getString("title"); }else{this.endpointURI.title = "";}
        if(!extras.getString("telefon").isEmpty()){ this.endpointURI.telefon = extras.getString("telefon");}else{ this.endpointURI.telefon = "";}
        if(!extras.getString("reviewer").isEmpty()){ this.endpointURI.reviewer = extras.getString("reviewer");}else{this.endpointURI.reviewer = "";}

        // Unlike the three keys above, sorrend, level1 and level2 are optional: containsKey and
        // the null check let a missing one fall through to "".
        if(extras.containsKey("sorrend") && extras.get("sorrend") != null && !extras.getString("sorrend").isEmpty()){
            this.endpointURI.sorrend = extras.getString("sorrend");
        }else{this.endpointURI.sorrend = "";}

        if(extras.containsKey("level1") && extras.get("level1") != null && !extras.getString("level1").isEmpty()){
            this.endpointURI.level1 = extras.getString("level1");
        }else{this.endpointURI.level1 = "";}

        if(extras.containsKey("level2") && extras.get("level2") != null && !extras.getString("level2").isEmpty()){
            this.endpointURI.level2 = extras.getString("level2");
        }else{this.endpointURI.level2 = "";}

    }
  
    /**
     * Clears the cursor and every text filter but leaves both fokat values as they were.
     */
    public void resetSearch(){
        this.endpointURI.before = 0;
        this.endpointURI.title = "";
        this.endpointURI.telefon = "";
        this.endpointURI.reviewer = "";
        this.endpointURI.sorrend = "";
        this.endpointURI.level1 = "";
        this.endpointURI.level2 = "";
    }

    /**
     * The cursor is written into shared endpointURI before the request is created, because the
     * request's URL is built from it at construction.
     */
    public void getData(long before){
        this.endpointURI.before = before;

        // An AsyncTask can run only once, so each call creates a new request.
        new NetworkRequest().execute();
    }

    /**
     * Repeats the last fetch with whatever cursor and filters endpointURI currently holds.
     */
    public void reInitRequest(){
        new NetworkRequest().execute();
    }

    public void clear(){
        dataList.clear();
    }


    public void registerListener(sDataLoadListener listener){
        // Adding the same listener twice makes it receive each callback twice; unregisterListener
        // removes only one occurrence.
        sListeners.add(listener);
    }

    public void unregisterListener(sDataLoadListener listener){
        sListeners.remove(listener);
    }

    private void notifyListenersSuccess(ArrayList<DataStructures.TestimData> data, int fokat){
        // Iterating an ArrayList means a listener that registers or unregisters from inside its
        // callback triggers ConcurrentModificationException.
        for(sDataLoadListener s : sListeners){
            s.DataLoadSuccessful(data, fokat);
        }
    }

    private void notifyListenersError(){
        for(sDataLoadListener s : sListeners){
            s.DataLoadFailure();
        }
    }

    /**
     * Only the presence of active network info is tested. Either way an intent with action
     * "_network" is sent through LocalBroadcastManager, carrying NET as "netUP" or "netDOWN"; the
     * down case also carries origin.
     */
    public boolean checkNetwork(){
        ConnectivityManager cm = (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        if (ni != null) {
            //send network UP
            Bundle b = new Bundle();
            b.putString("NET", "netUP");
            Intent networkUp = new Intent("_network");
            networkUp.putExtras(b);
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(networkUp);
            return true;
        }else{
            //send network DOWN
            Bundle b = new Bundle();
            b.putString("NET", "netDOWN");
            b.putString("origin", "sListManager");
            Intent networkDown = new Intent("_network");
            networkDown.putExtras(b);
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(networkDown);
            return false;
        }
    }
    
    /**
     * Each entry's map key equals its id, so ids 10 to 60 and 99 resolve directly from a parsed
     * sorrend. Calling this again overwrites the same eight keys.
     */
    public void createSorrendData(){
        DataStructures.sorrendData istenno = new DataStructures.sorrendData();
        DataStructures.sorrendData felejthetetlen = new DataStructures.sorrendData();
        DataStructures.sorrendData nagyonjo = new DataStructures.sorrendData();
        DataStructures.sorrendData jo = new DataStructures.sorrendData();
        DataStructures.sorrendData lehetnejobb = new DataStructures.sorrendData();
        DataStructures.sorrendData rossz = new DataStructures.sorrendData();
        DataStructures.sorrendData kamu = new DataStructures.sorrendData();
        DataStructures.sorrendData egyeztetesigond = new DataStructures.sorrendData();
        
        istenno.id = 10; istenno.color = "#aa66cc"; istenno.name = "istennő";
        felejthetetlen.id = 20; felejthetetlen.color = "#33b5e5"; felejthetetlen.name = "felejthetetlen";
        nagyonjo.id = 30; nagyonjo.color = "#669900"; nagyonjo.name = "nagyon jó";
        jo.id = 40; jo.color = "#ff8800"; jo.name = "jó";
        lehetnejobb.id = 45; lehetnejobb.color = "#808080"; lehetnejobb.name = "lehetne jobb";
        rossz.id = 50; rossz.color = "#000000"; rossz.name = "rossz";
        kamu.id = 60; kamu.color = "#cc0000"; kamu.name = "kamu";
        egyeztetesigond.id = 99; egyeztetesigond.color = "#000000"; egyeztetesigond.name = "egyeztetési gond";
        
        sorrendDataList.put(10, istenno);
        sorrendDataList.put(20, felejthetetlen);
        sorrendDataList.put(30, nagyonjo);
        sorrendDataList.put(40, jo);
        sorrendDataList.put(45, lehetnejobb);
        sorrendDataList.put(50, rossz);
        sorrendDataList.put(60, kamu);
        sorrendDataList.put(99, egyeztetesigond);
    }

    /**
     * Success may carry an empty list. Failure arrives on the UI thread, and maybe more than
     * once per request.
     */
    public interface sDataLoadListener {
        public void DataLoadSuccessful(ArrayList<DataStructures.TestimData> data, int fokat);
        public void DataLoadFailure();
    }


      /**
       * Runs one fetch: network work in doInBackground, listener callbacks on the UI thread.
       */
      private class NetworkRequest extends AsyncTask<String, Void, String> {
          public ArrayList arrivingData = new ArrayList<DataStructures.TestimData>();
          Map<Integer, DataStructures.TestimData> sortMap = new HashMap<Integer, DataStructures.TestimData>();
          /**
           * Field initializers run when the request is constructed on the caller's thread, so the
           * URL and fokat are frozen then; later changes to the filters don't affect a request
           * already created.
           */
          private String url = buildEndpoint();
          private int fokat = sListManager.this.fokat;
          private long startingAt;

          public NetworkRequest(){
          }

          @Override
          protected void onPreExecute() {
          }

          @Override
          public String doInBackground(String... params) {
              JSONObject response = new JSONObject();
              StringEntity entity = null;

              // checkNetwork runs here on the background thread. With no network, arrivingData
              // stays empty, so onPostExecute reports an empty success.
              if (!checkNetwork()) {
                  return "noNetwork";

              } else {
                  // Network is Up
                  AQuery aq = new AQuery(mContext);
                  AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>();
                  cb.param("%entity", entity);
                  cb.url(url);
                  // Casts the application context to Globals, so the app must use that Application
                  // class. The session cookie is attached only when a session id exists.
                  if(((Globals)mContext.getApplicationContext()).sessId != null){
                      cb.cookie("PHPSESSID", ((Globals)mContext.getApplicationContext()).sessId);
                  }
                  cb.type(JSONObject.class);
                  startingAt = SystemClock.uptimeMillis();
                  // Blocks this background thread until the HTTP call completes, which lets the
                  // result be read immediately below.
                  aq.sync(cb);

                  response = cb.getResult();
                  // startingAt now holds the elapsed uptime of the call in milliseconds.
                  startingAt = SystemClock.uptimeMillis() - startingAt;

                  // Parse each keyed entry of the response
                  if (response != null) {
                      try {

                        // Each top-level key must parse as an integer; it becomes the sort key for
                        // its entry.
                        Iterator<String> iter = response.keys();
                        while (iter.hasNext()) {
                          String key = iter.next();
                          JSONObject innerJSON;
                          try {
                              /* Start The Parsing of Each Dataset */
                              innerJSON = response.getJSONObject(key);
                              DataStructures.TestimData dataset = new DataStructures.TestimData();
                              dataset.sorrend = innerJSON.getString("sorrend");
                              dataset.egy_evnel_regebbi_is = innerJSON.getString("egy_evnel_regebbi_is");
                              dataset.htelefon = innerJSON.getString("htelefon");
                              dataset.hird_id = innerJSON.getString("hird_id");
                              dataset.level_2_name = innerJSON.getString("level_2_name");
                              dataset.besz_tipus = innerJSON.getString("besz_tipus");
                              dataset.sorrendtext = innerJSON.getString("sorrendtext");
                              dataset.lead = innerJSON.getString("lead");
                              dataset.ellenorzott = innerJSON.getString("ellenorzott");
                              dataset.alapido = innerJSON.getString("alapido");
                              dataset.pic = innerJSON.getString("pic");
                              dataset.date = innerJSON.getString("date");
                              dataset.datumf = innerJSON.getString("datumf");
                              dataset.id = innerJSON.getString("id");
                              dataset.t_datum_aktivalas = innerJSON.getString("t_datum_aktivalas");
                              dataset.title = innerJSON.getString("title");

                              //lowrang may arrive as a string; treat that as zero
                              if(innerJSON.get("lowrang") instanceof String){
                                  dataset.lowrang = 0;
                              }else{
                                  dataset.lowrang = innerJSON.getInt("lowrang");
                              }

                              dataset.reviewer = innerJSON.getString("reviewer");
                              dataset.level_1_name = innerJSON.getString("level_1_name");
                              // A non-numeric sorrend throws NumberFormatException. The per-entry
                              // catch takes only JSONException, so this aborts the whole loop in
                              // the outer catch and no entries are delivered.
                              int sorrend = Integer.parseInt(dataset.sorrend);
                              DataStructures.sorrendData sd = sorrendDataList.get(sorrend);

                              // Example: sorrend "45" gives colour #808080 and name "lehetne
                              // jobb"; an id missing from the table, such as 70, leaves
                              // sorrendcolor and sorrendname unset.
                              if(sd != null){
                                  dataset.sorrendcolor = sd.color;
                                  dataset.sorrendname = sd.name;
                              }

                            // Distinct keys that parse to the same number, such as "07" and "7",
                            // collapse, and the later entry replaces the earlier one.
                            sortMap.put(Integer.parseInt(key), dataset);
                            /* End Parsing of Datasets */

                          } catch (JSONException e) {
                              // This reports a failure through onProgressUpdate, on the UI thread,
                              // once for each entry whose fields fail to parse. That entry is skipped
                              // and the rest can still be delivered as a success, so one request may
                              // report both.
                              publishProgress();
                              e.printStackTrace();
                          }
                        }

                            //finally we have to sort this into a treemap (descending keys) and store it into arrivingData to update UI
                          Map map = new TreeMap(new Comparator<Integer>() {
                              @Override
                              public int compare(Integer n1, Integer n2) {
                                  // Reversed comparison gives descending order: keys 3, 12 and 7
                                  // come out as 12, 7, 3.
                                  return n2.compareTo(n1);
                              }
                          });

                          map.putAll(sortMap);

                          Iterator iterm = map.entrySet().iterator();

                          while (iterm.hasNext()) {
                              Map.Entry<Integer, DataStructures.TestimData> pair = (Map.Entry<Integer, DataStructures.TestimData>) iterm.next();
                              // arrivingData is filled only after every key has been parsed, so an
                              // abort in the outer catch leaves it empty.
                              arrivingData.add(pair.getValue());
                          }

                          return "Executed";
                      } catch (Exception e) {
                          // Reports one failure for the aborted parse, then falls through to the
                          // final return with whatever arrivingData holds.
                          publishProgress();
                          e.printStackTrace();
                      }
                  }
            }
              return "Executed";
          }

          @Override
          protected void onPostExecute(String result) {
              // The result string from doInBackground is not read; only whether arrivingData has
              // entries decides what listeners get.
              if(!arrivingData.isEmpty()){
                sListManager.this.notifyListenersSuccess(arrivingData, fokat);
              }else{
                  SimpleDateFormat dtf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                  SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd");
                  String sinceDateWeb = dtf.format(new Date());
                  DataStructures.TestimData empty = new DataStructures.TestimData();
                  empty.lead = "Nincs találat";
                  empty.date = dtf.format(new Date());
                  empty.alapido = dateformat.format(new Date());
                  empty.sorrend = "99";
                  empty.sorrendname = "";
                  empty.sorrendcolor = "#000000";
                  ArrayList<DataStructures.TestimData> elist = new ArrayList<DataStructures.TestimData>();

                  // No network, a null response and a parse that yielded nothing all end here, and
                  // listeners receive an empty list as a success.
                  sListManager.this.notifyListenersSuccess(elist, fokat);
              }
          }

          @Override
          protected void onProgressUpdate(Void... values) {
              // Failures reach the listeners here, on the UI thread, like the results.
              notifyListenersError();
          }
      }
    
    /**
     * Holds the query state read by buildEndpoint. The defaults, a before of 0 and empty strings,
     * mean no cursor and no filters.
     */
    public static class URIdata {
        public String url = "https://www.service.example/mobilapp/beszik2.php";
        public long before = 0;
        public int fokat = 0;
        public String title = "";
        public String telefon = "";
        public String reviewer = "";
        public String sorrend = "";
        public String level1 = "";
        public String level2 = "";
    }
    
}
