/*
 * Backs an endless scrolling list of reviews: getView binds each TestimData item into a recycled
 * row layout. When a row near the end is drawn, it asks the sListManager singleton for the next
 * page, keyed by the last item's activation timestamp. Pages come back through add, which clears
 * isLoading, appends only unseen ids and refreshes the list; an empty page while a network exists
 * ends paging. reFresh, search and resetSearch empty the shared list and restart from timestamp 0.
 * Taps open a detail screen, a profile or a web page after a connectivity check that also
 * broadcasts the network state.
 */
package hu.valrerex.lusteriahu.endlesspull;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import hu.valrerex.lusteriahu.DataHandler;
import hu.valrerex.lusteriahu.DataStructures;
import hu.valrerex.lusteriahu.DatabaseHelper;
import hu.valrerex.lusteriahu.Globals;
import hu.valrerex.lusteriahu.ProfileActivity;
import hu.valrerex.lusteriahu.uicards.CardList_Testim;
import hu.valrerex.lusteriahu2.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

/**
 * Holds the caller's list by reference, so clearing or appending here also changes the caller's
 * list. The ArrayAdapter's own storage is left empty, and getCount is overridden to report the
 * size of data instead.
 */
public class sListAdapter extends ArrayAdapter<String> {
    Bitmap placeholder;
    public Context mContext;
    private ArrayList<DataStructures.TestimData> data;
    public int fokat = 1;
    /**
     * Becomes false only when add receives an empty page while a network is available; reFresh,
     * search and resetSearch set it back to true.
     */
    private boolean moreDataToLoad;
    /**
     * True from the moment loadMoreData starts a request until add delivers a page, so getView
     * calls in between do not fire a second request for the same page.
     */
    private boolean isLoading;
    /**
     * Highest position already animated in; rows at or below it are drawn without the slide-in.
     * search and resetSearch put it back to -1 so the first rows animate again.
     */
    private int lastPosition = -1;
    public ImageLoader imageLoader;
    public sListAdapter(Context context, int textViewResourceId,
                        ArrayList<DataStructures.TestimData> testimData, int fok) {
        super(context, textViewResourceId);
        mContext = context;
        fokat = fok;
        data = testimData;
        moreDataToLoad = true;
        imageLoader=new ImageLoader(context);
    }

    /**
     * Linear scan comparing ids with equals, used by add to skip duplicates, so each incoming item
     * costs a pass over the whole list; a stored item with a null id makes equals throw.
     */
    public boolean hasDataId(String id){

        boolean out = false;
        for(DataStructures.TestimData d : data){
            if(d.id.equals(id)){
                out = true;
                break;
            }
        }

        return out;
    }
    /**
     * Runs one query on the advertisers table and returns the IMGURL column of the last matching
     * row, or null when no row matches; the cursor and database are closed before returning.
     */
    public String getImgUrl(int id){
        DatabaseHelper helper = new DatabaseHelper(mContext);
        SQLiteDatabase db = helper.getReadableDatabase();
        String imgurl = null;
        Cursor DBresult = db.rawQuery(
                "SELECT IMGURL FROM ADVERTISERS WHERE ID="+id, null);
        while (DBresult.moveToNext()) {
            imgurl = DBresult.getString(0);
        }
        DBresult.close();
        db.close();
        return imgurl;
    }
    /**
     * Reports whether any active network exists and, either way, sends a local "_network"
     * broadcast whose NET extra is netUP or netDOWN; only the down case adds an origin extra.
     */
    public boolean checkNetwork(){
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected;
        if (activeNetwork != null) {
            Bundle bndl = new Bundle();
            bndl.putString("NET", "netUP");
            Intent intent = new Intent("_network");
            intent.putExtras(bndl);
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
            isConnected = true;
        } else {
            Bundle bndl = new Bundle();
            bndl.putString("NET", "netDOWN");
            bndl.putString("origin", "mListAdapter");
            Intent intent = new Intent("_network");
            intent.putExtras(bndl);
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
            isConnected = false;
        }
        return isConnected;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;

        // Paging is driven from rendering, and the request is issued before this row is bound.
        if (shouldLoadMoreData(position)) {
            loadMoreData();
        }

        // Position is within data because getCount reports data.size().
        final DataStructures.TestimData viewItem =  data.get(position);

        ViewHolder viewHolder;

        // Only fresh rows are inflated and their child views cached in the tag; recycled rows
        // reuse that ViewHolder, so every branch below must set each view's visibility and text or
        // values from the previous item remain.
        if (v == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = inflater.inflate(R.layout.endless_list_row, null);
            viewHolder = new ViewHolder();
            viewHolder.title = (TextView)v.findViewById(R.id.testimTitle);
            viewHolder.author= (TextView)v.findViewById(R.id.testimAuthor);
            viewHolder.lead= (TextView)v.findViewById(R.id.testimLead);
            viewHolder.reqRang1 = (TextView)v.findViewById(R.id.reqRang1);
            viewHolder.reqRang = (TextView)v.findViewById(R.id.reqRang2);
            viewHolder.rate = (TextView)v.findViewById(R.id.testimRate);
            viewHolder.date = (TextView)v.findViewById(R.id.testimDate);
            viewHolder.cat = (TextView)v.findViewById(R.id.testimCat);
            viewHolder.hbutton = (Button)v.findViewById(R.id.testimHirdButton);
            viewHolder.advShortRow=(LinearLayout)v.findViewById(R.id.advShortRow);
            viewHolder.image = (ImageView) v.findViewById(R.id.testimImage);
            v.setTag(viewHolder);

        }
        else{
            viewHolder=(ViewHolder)v.getTag();
        }

        if (viewItem != null) {
            viewHolder.title.setText(viewItem.title);
            Log.d("pic",viewItem.pic);
            // An empty pic shows the placeholder drawable instead of loading; pic must be non-null
            // since equals is called on it, and its path is appended to a fixed host.
            if(!viewItem.pic.equals(""))
                imageLoader.DisplayImage("http://m.reviews.example"+viewItem.pic, viewHolder.image);
            else
            {
                viewHolder.image.setImageResource(R.drawable.girl_logo_placeholder);
            }

            viewHolder.author.setText("Írta: "+viewItem.reviewer);
            viewHolder.date.setText(viewItem.datumf);

            // Locked rows hide the verified icon, category and rating, and show the required rank
            // with a denial text instead of the lead.
            if(viewItem.lowrang!=0) {
                // alacsony rangra kell jelentkezni
                viewHolder.reqRang1.setVisibility(View.VISIBLE);
                ImageView img1 = (ImageView) v.findViewById(R.id.testimVerified);
                img1.setVisibility(View.GONE);
                viewHolder.reqRang.setVisibility(View.VISIBLE);
                viewHolder.cat.setVisibility(View.GONE);
                viewHolder.rate.setVisibility(View.GONE);
                String[] rangid = mContext.getResources().getStringArray(R.array.rangid);
                String[] rangname = mContext.getResources().getStringArray(R.array.rangname);
                String[] rangcolor = mContext.getResources().getStringArray(R.array.rangcolor);
                String leadtext;

                // The denial text depends on whether hird_id is a positive number. The null,
                // literal "null" and empty checks short-circuit before parseInt, but other
                // non-numeric text reaches parseInt, which throws NumberFormatException outside
                // any catch.
                if(viewItem.hird_id!=null && !viewItem.hird_id.equals("null")  && !viewItem.hird_id.equals("") && !viewItem.hird_id.isEmpty() && Integer.parseInt(viewItem.hird_id)>0) {
                    leadtext = mContext.getResources().getString(R.string.deniedlowrang);
                }else{
                    leadtext = mContext.getResources().getString(R.string.deniedlowrangnincs);
                }
                viewHolder.lead.setText(leadtext);
                // Looks up the required rank in three parallel resource arrays by matching the
                // integer in rangid. If several entries match, the last wins; if none matches, the
                // label stays empty and the default colour is used.
                String rcol="#000000";
                String rname = "";
                for(int i = 0; i < rangid.length; i++){
                    int lowrangid = Integer.parseInt(rangid[i]);
                    if(lowrangid==viewItem.lowrang){
                        rcol = rangcolor[i];
                        rname = rangname[i];
                    }
                }

                viewHolder.reqRang.setText(rname);
                viewHolder.reqRang.setTextColor(Color.parseColor(rcol));


            }
            else
            {
                // Unlocked rows restore every view the locked branch hid, because this row may
                // have been recycled from a locked item.
                viewHolder.reqRang1.setVisibility(View.GONE);
                viewHolder.reqRang.setVisibility(View.GONE);
                viewHolder.lead.setText(viewItem.lead);
                viewHolder.hbutton.setText(viewItem.title+" hirdetése");
                ImageView img1 = (ImageView) v.findViewById(R.id.testimVerified);
                img1.setVisibility(View.VISIBLE);
                // Any ellenorzott value other than "1", including empty, shows the nonverified
                // icon.
                if (!viewItem.ellenorzott.equals("1")) {
                    img1.setImageResource(R.drawable.nonverified);
                } else {
                    img1.setImageResource(R.drawable.verified);
                }
                viewHolder.cat.setVisibility(View.VISIBLE);
                viewHolder.rate.setVisibility(View.VISIBLE);


                viewHolder.cat.setText("szerető");


                viewHolder.rate.setText(viewItem.sorrendname);


                // Text size comes from the sorrend code: "99" gives 11sp, "20" gives 12sp and
                // anything else 13sp. sorrendcolor must be a string Color.parseColor accepts, or
                // it throws.
                if (viewItem.sorrend.equals("99")) {
                    viewHolder.rate.setTextSize(11);
                } else if (viewItem.sorrend.equals("20")) {
                    viewHolder.rate.setTextSize(12);
                } else {
                    viewHolder.rate.setTextSize(13);
                }

                viewHolder.rate.setTextColor(Color.parseColor(viewItem.sorrendcolor));
            }
            viewHolder.hbutton.setText(viewItem.title+" hirdetése");

        }
        // Only rows below the furthest one already shown slide up from one own height lower over
        // 600 ms; scrolling back up draws them without animation.
        if (position > lastPosition)
        {
            TranslateAnimation animation = new TranslateAnimation(
                    Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
                    0.0f, Animation.RELATIVE_TO_SELF, 1.0f,
                    Animation.RELATIVE_TO_SELF, 0.0f);
            animation.setDuration(600);
            v.startAnimation(animation);
            lastPosition = position;
        }

        // Listeners are cleared first so a recycled row does not keep the previous item's handlers
        // if the id fails to parse below.
        viewHolder.image.setOnClickListener(null);
        viewHolder.lead.setOnClickListener(null);

        // Image and lead share one handler body. A positive hird_id first stores that advertiser
        // in the Globals application object. An unlocked item then opens CardList_Testim with bid,
        // pic and title, but only if checkNetwork finds a network; a locked item broadcasts
        // "_login" instead.
        try {
            // A non-numeric id leaves both views without listeners, since the catch only logs.
            final int bid = Integer.parseInt(viewItem.id);
            viewHolder.image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (viewItem.hird_id != null && !viewItem.hird_id.equals("null") && !viewItem.hird_id.equals("") && !viewItem.hird_id.isEmpty()) {
                        int hirdid = Integer.parseInt(viewItem.hird_id);
                        if (hirdid > 0) {
                            DataHandler dhandler = new DataHandler(mContext);
                            ((Globals) mContext.getApplicationContext()).setAdvData(dhandler.DBToAdvertiser(hirdid));
                        }
                    }
                    if(viewItem.lowrang==0) {
                        Intent myIntent = new Intent(mContext, CardList_Testim.class);
                        Bundle args = new Bundle();
                        args.putInt("bid", bid);
                        args.putString("pic",viewItem.pic);
                        args.putString("title",viewItem.title);
                        // The new-task flag is set because the activity is started through
                        // mContext, which may not be an Activity.
                        myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        myIntent.putExtras(args);
                        if (checkNetwork())
                            mContext.startActivity(myIntent);
                    }else{
                        LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent("_login"));
                        Log.e("lrang", "intent sended");
                    }
                }
            });

            viewHolder.lead.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (viewItem.hird_id != null && !viewItem.hird_id.equals("null") && !viewItem.hird_id.equals("") && !viewItem.hird_id.isEmpty()) {
                        int hirdid = Integer.parseInt(viewItem.hird_id);
                        if (hirdid > 0) {
                            DataHandler dhandler = new DataHandler(mContext);
                            ((Globals) mContext.getApplicationContext()).setAdvData(dhandler.DBToAdvertiser(hirdid));
                        }
                    }
                    if(viewItem.lowrang==0) {
                        Intent myIntent = new Intent(mContext, CardList_Testim.class);
                        Bundle args = new Bundle();
                        args.putInt("bid", bid);
                        args.putString("pic",viewItem.pic);
                        args.putString("title",viewItem.title);
                        myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        myIntent.putExtras(args);
                        if (checkNetwork())
                            mContext.startActivity(myIntent);
                    }else{
                        LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent("_login"));
                        Log.e("lrang", "intent sended");
                    }
                }
            });
        }catch(NumberFormatException e){
            e.printStackTrace();
        }

        // The advertiser button shows only when hird_id parses to a positive int. Zero, negative,
        // non-numeric, empty, null or the text "null" all hide it, which also resets a recycled
        // row that had it visible.
        if(viewItem.hird_id!=null && !viewItem.hird_id.equals("null") && !viewItem.hird_id.equals("") && !viewItem.hird_id.isEmpty()) {
            try {
                final int hirdid = Integer.parseInt(viewItem.hird_id);
                if (hirdid > 0) {
                    final Button advbtn=(Button) v.findViewById(R.id.testimHirdButton);
                    advbtn.setVisibility(View.VISIBLE);

                    advbtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The advertiser is looked up again at click time. With local data, it
                            // is stored in Globals and ProfileActivity opens with logined set.
                            // Otherwise a browser view is opened on a URL carrying the advertiser
                            // id, plus the session id when Globals holds one.
                            DataHandler dhandler = new DataHandler(mContext);
                            DataStructures.advertiserData advdata = dhandler.DBToAdvertiser(hirdid);
                            Intent intent = null;
                            if (advdata != null) {
                                ((Globals) mContext.getApplicationContext()).setAdvData(dhandler.DBToAdvertiser(hirdid));
                                intent = new Intent(mContext, ProfileActivity.class);
                                intent.putExtra("logined", true);
                            } else {
                                String url = "https://m.reviews.example/lap/mobilapplogin/?r=%2Flap%2Fszexpartner%2Findex.php%3Flid%3D" + hirdid + "%26fromapp=1&fromapp=1";
                                if (((Globals) mContext.getApplicationContext()).sessId != null) {
                                    url += ("&SESSIONID=" + ((Globals) mContext.getApplicationContext()).sessId);
                                }
                                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            }
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            if (checkNetwork())
                                mContext.startActivity(intent);
                        }
                    });
                } else {
                    v.findViewById(R.id.testimHirdButton).setVisibility(View.GONE);
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
                v.findViewById(R.id.testimHirdButton).setVisibility(View.GONE);
            }
        }else{
            v.findViewById(R.id.testimHirdButton).setVisibility(View.GONE);
        }
        return v;
    }

    @Override
    public int getCount() {
        return data.size();
    }
    /**
     * Empties the list, notifies so the view clears, re-enables paging and requests again; with
     * data now empty, loadMoreData asks for timestamp 0. lastPosition is kept, so rows up to the
     * old furthest position do not animate again.
     */
    public void reFresh(){
        data.clear();
        notifyDataSetChanged();
        moreDataToLoad=true;
        loadMoreData();
    }
    /**
     * Same connectivity test as checkNetwork but without broadcasting; add uses it.
     */
    private boolean isNetworkConnected(){
        ConnectivityManager cm =
                (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo ni = cm.getActiveNetworkInfo();

        return ni != null;
    }

    /**
     * Clears isLoading even for an empty page so a later scroll can request again. New ids are
     * appended in arrival order, and the list is notified only for a non-empty page. An empty page
     * ends paging only while a network exists, so an empty result during an outage leaves paging
     * open for a retry.
     */
    public void add(ArrayList<DataStructures.TestimData> newData) {
        isLoading=false;
        if(!newData.isEmpty()) {
            for(DataStructures.TestimData d : newData){
                if(!hasDataId(d.id)){
                    data.add(d);
                }
            }

            notifyDataSetChanged();
        }else{
            if(isNetworkConnected())
                moreDataToLoad=false;
        }
    }
    private boolean shouldLoadMoreData(int position) {
        // For example, with 20 items positions 16 to 19 qualify because 16 > 15; with fewer than
        // six items every position qualifies.
        boolean scrollRangeReached = position > data.size() - 5;

        return (scrollRangeReached && !isLoading && moreDataToLoad);
    }

    @SuppressLint("SimpleDateFormat")
    private void loadMoreData() {
        isLoading = true;

        if(data!=null && !data.isEmpty()) {
            DataStructures.TestimData lastEl = data.get(data.size() - 1);

            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            try {
                formatter.parse(lastEl.date);
                long ts = Long.parseLong(lastEl.t_datum_aktivalas);
                sListManager.getInstance(mContext).getData(ts);

            } catch (ParseException e) {
                e.printStackTrace();
            }
        }else{
            sListManager.getInstance(mContext).getData(0);
        }
    }
    /**
     * Clears rows and animation state, then tells the manager in order to reset its search, apply
     * the extras and fetch from timestamp 0.
     */
    public void search(Bundle extras){
        data.clear();
        notifyDataSetChanged();
        moreDataToLoad=true;
        lastPosition=-1;
        sListManager.getInstance(mContext).resetSearch();
        sListManager.getInstance(mContext).search(extras);
        sListManager.getInstance(mContext).getData(0);
    }
    /**
     * Same as search but without applying new criteria, so the fetch from 0 follows only the
     * manager's reset.
     */
    public void resetSearch(){
        data.clear();
        notifyDataSetChanged();
        moreDataToLoad=true;
        lastPosition=-1;
        sListManager.getInstance(mContext).resetSearch();
        sListManager.getInstance(mContext).getData(0);
    }

    /**
     * Holds the child views found once per inflated row so recycled rows skip those lookups; the
     * verified icon and advertiser button are still found on the row at each bind.
     */
    static class ViewHolder {
        TextView title;
        TextView author;
        TextView lead;
        TextView rate;
        TextView date;
        TextView cat;
        TextView country;
        TextView county;
        TextView tel;
        ImageView image;
        ImageView telicon;
        LinearLayout mainInfo;
        LinearLayout extraInfo;
        LinearLayout advShortRow;
        Button hbutton;
        TextView reqRang1;
        TextView reqRang;
    }
}
