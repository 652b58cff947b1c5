/*
 * Fetches one testimonial record from the server by id and turns it into a list of UI cards that
 * registered listeners receive. One shared instance holds the last request Bundle, the parsed
 * model, the card list and a fixed table of rating colours and names. getData or reInitRequest
 * starts a NetworkRequest: its background step checks connectivity, downloads and parses the JSON
 * into the model and sets dataLoaded, and its main-thread step builds the cards through
 * prepareCards and calls the listeners. A listener must be registered before a request finishes to
 * be told about it.
 */
package hu.valrerex.lusteriahu.uicards;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.google.gson.Gson;

import hu.valrerex.lusteriahu.DataStructures;
import hu.valrerex.lusteriahu.Globals;
import hu.valrerex.lusteriahu2.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class testimCardManager {


    private static testimCardManager mInstance = null;
    private ArrayList<cardModel> modelList;
    /**
     * Set once from the first getInstance call and kept for the life of the instance; a Context
     * passed to later getInstance calls is ignored.
     */
    public Context mContext;
    /**
     * Reused by every request rather than recreated, so a field that a load does not write keeps
     * its earlier value until clear() replaces the object.
     */
    private DataStructures.TestimFullData model = new DataStructures.TestimFullData();
    private List<cardDataLoadListener> sListeners;
    /**
     * Written on the request's background thread and read in onPostExecute on the main thread;
     * AsyncTask runs the two steps in that order.
     */
    private Boolean dataLoaded = false;

    /**
     * Remembers the last non-empty request arguments, so a request with an empty Bundle and
     * reInitRequest repeat the previous bid and title.
     */
    public Bundle latestBundle = new Bundle();


    /**
     * Maps a numeric sorrend rating to its display colour and name; createSorrendData fills it in
     * the constructor.
     */
    private HashMap<Integer, DataStructures.sorrendData> sorrendDataList = new HashMap<Integer, DataStructures.sorrendData>();



    public interface cardDataLoadListener {
        public void DataLoadSuccessful(ArrayList<cardModel> list);

        public void DataLoadFailure();
    }


    /**
     * The instance is created lazily on first use; every later call returns that same object
     * whatever Context it passes.
     */
    public static testimCardManager getInstance(Context context) {

        if (mInstance == null) {
            mInstance = new testimCardManager(context);
        }
        return mInstance;
    }

    private testimCardManager(Context context) {
        this.mContext = context;
        sListeners = new ArrayList<cardDataLoadListener>();
        modelList = new ArrayList<cardModel>();
        createSorrendData();
    }


    /**
     * An empty Bundle repeats the previous request via latestBundle; a non-empty one replaces
     * latestBundle first, so reInitRequest later reuses it. If no request has been made yet,
     * latestBundle is empty and the request runs with bid 0 and no title.
     */
    public void getData(Bundle b) {
        if (b.isEmpty()) {

            new NetworkRequest(this.latestBundle).execute();
        } else {
            this.latestBundle = b;

            new NetworkRequest(b).execute();
        }
    }

    /**
     * Each call starts a new AsyncTask; overlapping requests share one model and modelList.
     */
    public void reInitRequest() {
        new NetworkRequest(this.latestBundle).execute();
    }

    /**
     * Resets the data only; listeners, latestBundle and dataLoaded are left as they are.
     */
    public void clear() {
        model = new DataStructures.TestimFullData();
        modelList.clear();

    }

    /**
     * On success the list is rebuilt as four cards, ids 0 to 3. All four share one Bundle holding
     * the model as JSON under "fulldata". Otherwise the list becomes a single "loaderror" card.
     */
    public void prepareCards(DataStructures.TestimFullData m) {

        if (dataLoaded) {
            Bundle bundle = new Bundle();
            bundle.putString("fulldata", new Gson().toJson(m));


            modelList.clear();
            modelList.add(new cardModel(0, "profile", "PROFILE", bundle));
            modelList.add(new cardModel(1, "contact", "CONTACT", bundle));
            modelList.add(new cardModel(2, "testim", "TESTIMONIAL", bundle));
            modelList.add(new cardModel(3, "tags", "TAGS", bundle));


        } else {
            Bundle bundle = new Bundle();
            bundle.putString("fulldata", new Gson().toJson(m));
            modelList.clear();
            modelList.add(new cardModel(0, "loaderror", "LoadError", bundle));
        }


    }


    /**
     * Builds eight fixed entries, keyed by the same number stored in each entry's id, for example
     * key 45 gives colour "#808080" and name "lehetne jobb".
     */
    public void createSorrendData() {

        DataStructures.sorrendData s10 = new DataStructures.sorrendData();
        DataStructures.sorrendData s20 = new DataStructures.sorrendData();
        DataStructures.sorrendData s30 = new DataStructures.sorrendData();
        DataStructures.sorrendData s40 = new DataStructures.sorrendData();
        DataStructures.sorrendData s45 = new DataStructures.sorrendData();
        DataStructures.sorrendData s50 = new DataStructures.sorrendData();
        DataStructures.sorrendData s60 = new DataStructures.sorrendData();
        DataStructures.sorrendData s99 = new DataStructures.sorrendData();


        s10.id = 10;
        s10.color = "#aa66cc";
        s10.name = "istennő";

        s20.id = 20;
        s20.color = "#33b5e5";
        s20.name = "felejthetetlen";

        s30.id = 30;
        s30.color = "#669900";
        s30.name = "nagyon jó";

        s40.id = 40;
        s40.color = "#ff8800";
        s40.name = "jó";

        s45.id = 45;
        s45.color = "#808080";
        s45.name = "lehetne jobb";

        s50.id = 50;
        s50.color = "#000000";
        s50.name = "rossz";


        s60.id = 60;
        s60.color = "#cc0000";
        s60.name = "kamu";


        s99.id = 99;
        s99.color = "#000000";
        s99.name = "egyeztetési gond";


        sorrendDataList.put(10, s10);
        sorrendDataList.put(20, s20);
        sorrendDataList.put(30, s30);
        sorrendDataList.put(40, s40);
        sorrendDataList.put(45, s45);
        sorrendDataList.put(50, s50);
        sorrendDataList.put(60, s60);
        sorrendDataList.put(99, s99);
    }


    /**
     * The list allows duplicates, so a listener added twice is called twice per event.
     */
    public void registerListener(cardDataLoadListener listener) {

        sListeners.add(listener);

    }


    /**
     * Removes only the first matching entry. Registering or unregistering from inside a callback
     * changes sListeners while it is being iterated, which makes the ArrayList iterator throw.
     */
    public void unregisterListener(cardDataLoadListener listener) {

        sListeners.remove(listener);
    }


    /**
     * Calls listeners in registration order, on whatever thread invokes this, here the main thread
     * from onPostExecute.
     */
    private void notifyListenersSuccess(ArrayList<cardModel> list) {
        for (cardDataLoadListener listener : sListeners) {
            listener.DataLoadSuccessful(list);
        }

    }

    private void notifyListenersError() {
        for (cardDataLoadListener listener : sListeners) {
            listener.DataLoadFailure();
        }
    }


    /**
     * One-shot task: each request creates a new instance, since an AsyncTask can execute only
     * once.
     */
    private class NetworkRequest extends AsyncTask<String, Void, String> {


        private String title;
        private int bid;
        public ArrayList arrivingData = new ArrayList();
        Map<Integer, cardModel> sortMap = new HashMap();

        /**
         * With an empty Bundle, bid stays 0 and title stays null.
         */
        public NetworkRequest(Bundle args) {

            if (!args.isEmpty()) {
                this.bid = args.getInt("bid");
                this.title = args.getString("title");
            }
        }

        /**
         * Also tells other components the connectivity state by sending a local "_network"
         * broadcast with NET set to "netUP" or "netDOWN"; only the down case adds origin
         * "cardManager".
         */
        public boolean checkNetwork() {
            ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo ni = cm.getActiveNetworkInfo();
            if (ni != null && ni.isConnected()) {
                Bundle bNetc = new Bundle();
                bNetc.putString("NET", "netUP");

                Intent iNetc = new Intent("_network");
                iNetc.putExtras(bNetc);
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(iNetc);
                return true;
            } else {
                Bundle bNetc = new Bundle();
                bNetc.putString("NET", "netDOWN");

                Intent iNetc = new Intent("_network");
                bNetc.putString("origin", "cardManager");
                iNetc.putExtras(bNetc);
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(iNetc);

            }
            return false;
        }
        @Override
        protected String doInBackground(String... params) {
            JSONObject json = new JSONObject();

            // Without a connection the request ends at once with dataLoaded false, so
            // onPostExecute reports failure and builds the load-error card.
            if (!checkNetwork()) {
                dataLoaded = false;
                return "noNetwork";
            } else {

                StringEntity entity = null;
                AQuery aq = new AQuery(mContext);
                // For bid 1234 this gives the serverUrl resource followed by
                // "beszik.php?appname=lusteria3&bid=1234".
                String urlString = mContext.getResources().getString(R.string.serverUrl) + "beszik.php?" + "appname=lusteria3&bid=" + bid;


                AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>();
                cb.param("%entity", entity);
                cb.url(urlString);

                // The session cookie is sent only when the application object holds a session id;
                // the cast requires the application class to be Globals.
                if (((Globals) mContext.getApplicationContext()).sessId != null)
                    cb.cookie("PHPSESSID", ((Globals) mContext.getApplicationContext()).sessId);
                cb.type(JSONObject.class);
                long startnow;
                long endnow;

                startnow = SystemClock.uptimeMillis();
                // A blocking call, acceptable here because doInBackground runs off the main
                // thread; afterwards getResult is null when no JSON object was obtained.
                aq.sync(cb);


                json = cb.getResult();

                Log.e("REQDATA", urlString);

                if (json == null) {
                    Log.d("BESZIKJSON", "JSON IS NULL");
                }
                endnow = SystemClock.uptimeMillis();
                Log.d("DTIME", endnow - startnow + " ms");


                if (json != null) {

                    try {


                        // The response must hold an object under the bid as a string key, for
                        // example {"1234": {...}}. A missing key, or any field below read with
                        // getString that is absent, throws JSONException. Fields assigned before
                        // the throw stay changed in the shared model.
                        JSONObject testimJson = json.getJSONObject(Integer.toString(bid));

                        model.id = testimJson.getString("id");
                        model.reagalas = testimJson.getString("reagalas");
                        model.megjegyzes = testimJson.getString("megjegyzes");
                        model.o_lang = testimJson.getString("o_lang");
                        model.datumf = testimJson.getString("datumf");
                        model.alapido = testimJson.getString("alapido");
                        model.date = testimJson.getString("date");
                        model.t_datum_aktivalas = testimJson.getString("t_datum_aktivalas");
                        model.besz_id = testimJson.getString("besz_id");
                        // The title from the request Bundle is set here, and the server's "title"
                        // read further down replaces it whenever that key is present.
                        model.title = title;
                        model.lead = testimJson.getString("lead");
                        model.action = testimJson.getString("action");
                        model.masszazs = testimJson.getString("masszazs");
                        model.levezetes = testimJson.getString("levezetes");
                        model.egyeztetes = testimJson.getString("egyeztetes");
                        model.megkozelites = testimJson.getString("megkozelites");
                        model.helyszin = testimJson.getString("helyszin");
                        model.lany = testimJson.getString("lany");
                        model.elszamolas = testimJson.getString("elszamolas");
                        model.osszkep = testimJson.getString("osszkep");
                        model.problemak = testimJson.getString("problemak");
                        model.hird_id = testimJson.getString("hird_id");
                        model.htelefon = testimJson.getString("htelefon");
                        model.level_1_name = testimJson.getString("level_1_name");
                        model.level_2_name = testimJson.getString("level_2_name");
                        model.egy_evnel_regebbi_is = testimJson.getString("egy_evnel_regebbi_is");
                        model.ellenorzott = testimJson.getString("ellenorzott");
                        model.rang = testimJson.getString("rang");
                        model.pic = testimJson.getString("pic");
                        model.title = testimJson.getString("title");
                        model.sorrend = testimJson.getString("sorrend");
                        model.reviewer = testimJson.getString("reviewer");
                        model.sorrend = testimJson.getString("sorrend");
                        model.sorrendtext = testimJson.getString("sorrendtext");
                        model.lowrang = testimJson.getString("lowrang");
                        // A String value is copied and a Boolean is stored as "". Any other type
                        // leaves the earlier value in place, and a missing key throws
                        // JSONException from get.
                        if (testimJson.get("cimke_pozitiv") instanceof String) {
                            model.cimke_pozitiv = testimJson.getString("cimke_pozitiv");
                        }

                        if (testimJson.get("cimke_pozitiv") instanceof Boolean) {
                            model.cimke_pozitiv = "";
                        }


                        if (testimJson.get("cimke_negativ") instanceof String) {
                            model.cimke_negativ = testimJson.getString("cimke_negativ");
                        }

                        if (testimJson.get("cimke_negativ") instanceof Boolean) {
                            model.cimke_negativ = "";
                        }


                        // Cleared on every successful parse, whatever the previous request left in
                        // them.
                        model.cimke_pozitiv_id = null;
                        model.cimke_pozitiv_map = null;


                        // An empty masszazs string gives type 0; any other content gives type 1.
                        if (model.masszazs.isEmpty()) {
                            model.type = 0;
                        } else {
                            model.type = 1;
                        }

                        // Optional key: when it is absent, rangwarning keeps the value from an
                        // earlier load.
                        if(testimJson.has("rangwarning"))
                            model.rangwarning = testimJson.getString("rangwarning");


                        // sorrend must be numeric text. A known key such as 30 sets colour
                        // "#669900" and name "nagyon jó"; a number missing from the table leaves
                        // sorrendcolor and sorrendname as they were.
                        int sorrendKey = Integer.parseInt(model.sorrend);
                        DataStructures.sorrendData sorrend = sorrendDataList.get(sorrendKey);
                        if (sorrend != null) {
                            model.sorrendcolor = sorrend.color;
                            model.sorrendname = sorrend.name;
                        }


                        // dataLoaded is set only here; no network, a null result or a
                        // JSONException clears it. Its value then decides which cards
                        // prepareCards builds.
                        dataLoaded = true;


                    } catch (JSONException e) {
                        dataLoaded = false;
                        e.printStackTrace();
                    }

                } else {
                    dataLoaded = false;
                }

            }
            // The same string is returned whether or not the parse succeeded; onPostExecute
            // decides by dataLoaded and does not look at this result.
            return "Executed";
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }

        /**
         * Runs on the main thread after doInBackground, so the cards are rebuilt and listeners are
         * called there rather than on the worker thread.
         */
        @Override
        protected void onPostExecute(final String result) {

            // A failed load is reported as such, and its listeners then receive the load-error
            // card. Listeners receive the live modelList, not a copy. The next prepareCards or
            // clear() changes its contents, so a listener that keeps the list must copy it.
            if (!dataLoaded) notifyListenersError();
            prepareCards(model);
            // prepareCards always leaves at least one card in modelList, so the success callback
            // normally gets the live list.
            if (!modelList.isEmpty()) {
                notifyListenersSuccess(modelList);
            } else {
                notifyListenersSuccess(new ArrayList<cardModel>());
            }


        }

    }

}
