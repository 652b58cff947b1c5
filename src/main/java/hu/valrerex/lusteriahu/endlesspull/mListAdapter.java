/*
 * Binds TestimData rows for an endless, paged list. It keeps its own data list and bypasses
 * ArrayAdapter's storage: getCount and getView both read data. While rows are bound, getView calls
 * loadMoreData near the end of the list. That asks mListManager for the page after the last row's
 * t_datum_aktivalas timestamp, or for page 0 when the list is empty. Results return through the
 * activity calling add, which clears isLoading, skips duplicate ids and stops paging on an empty
 * online batch. reFresh, search and resetSearch clear the list, re-enable paging and request page
 * one. Row taps either open a detail screen or broadcast a login request, depending on lowrang;
 * the advertiser button opens a local profile or a web page.
 */
package hu.valrerex.lusteriahu.endlesspull;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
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
import android.view.animation.TranslateAnimation;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import hu.valrerex.lusteriahu.DataHandler;
import hu.valrerex.lusteriahu.DataStructures;
import hu.valrerex.lusteriahu.Globals;
import hu.valrerex.lusteriahu.ProfileActivity;
import hu.valrerex.lusteriahu.uicards.CardList_Testim;
import hu.valrerex.lusteriahu2.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class mListAdapter extends ArrayAdapter<String>
{
	public Context mContext;
	// Declare Variables
	public int fokat = 1;
	/**
	 * The highest position already animated; it starts at -1 so row 0 also slides in.
	 */
	private int lastPosition = -1;
	/**
	 * Set in loadMoreData and cleared in add, so only one page request is outstanding at a time.
	 */
	private boolean isLoading;
	/**
	 * Cleared only when an empty batch arrives while online; reFresh, search and resetSearch set
	 * it again.
	 */
	private boolean moreDataToLoad;
	private ArrayList<DataStructures.TestimData> data;
	Bitmap placeholder;
	public ImageLoader imageLoader;

	public mListAdapter(Context context, int textViewResourceId, ArrayList<DataStructures.TestimData> data, int fokat)
	{
		// No list is handed to the superclass, so ArrayAdapter's own items stay empty and the
		// overridden getCount and getView drive the list.
		super(context, textViewResourceId);
		this.mContext = context;
		this.fokat = fokat;
		this.data = data;
		moreDataToLoad = true;

		imageLoader = new ImageLoader(context);
	}
	
	static class ViewHolder
	{
		TextView title;
		TextView author;
		TextView lead;
		TextView reqRang1;
		TextView reqRang;
		TextView country, county;
		TextView rate;
		TextView tel;
		TextView date;
		TextView cat;
		ImageView image;
		ImageView telicon;
		LinearLayout advShortRow;
		Button hbutton;
	}
	
	/**
	 * A linear scan over all loaded rows, used by add to drop rows whose id is already present.
	 */
	public boolean hasDataId(String id) {
		boolean found = false;
		for (DataStructures.TestimData d : data) {
			if(d.id.equals(id)) {
				found = true;
				return found;
			}
		}
		
		return found;
	}
	
	/**
	 * Broadcasts "_network" with NET set to "netDOWN" or "netUP" on every call, adding the origin
	 * extra only in the down case, and returns whether any network is active.
	 */
	public boolean checkNetwork() {
		boolean isConnected = false;
		ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        if (ni == null) { 
        // There are no active networks.
        	Bundle extras = new Bundle();
			extras.putString("NET", "netDOWN");
			extras.putString("origin", "mListAdapter");
			Intent intent = new Intent("_network");
			intent.putExtras(extras);
			LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
        } else {
        	isConnected = true;
        	Bundle extras = new Bundle();
			extras.putString("NET", "netUP");
			Intent intent = new Intent("_network");
			intent.putExtras(extras);
			LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
        }
        
        return isConnected;
	}

	@SuppressLint("DefaultLocale")
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View v = convertView;
		ViewHolder viewHolder;
		// The paging check runs before the row is bound, so the next request goes out as soon as a
		// row near the end is displayed.
		if (shouldLoadMoreData(data, position)) {
			loadMoreData(); 
		}
		final DataStructures.TestimData viewItem = data.get(position);
		// A fresh row is inflated only when no recycled view is offered; its child views are
		// cached in a ViewHolder stored as the tag.
		if (v == null) {				
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = inflater.inflate(R.layout.endless_list_row, null);
			
			viewHolder = new ViewHolder();
			
			viewHolder.title  = (TextView) v.findViewById(R.id.testimTitle);
			viewHolder.author = (TextView) v.findViewById(R.id.testimAuthor);
			viewHolder.lead   = (TextView) v.findViewById(R.id.testimLead);	
			
			viewHolder.reqRang1 = (TextView) v.findViewById(R.id.reqRang1);	
			viewHolder.reqRang   = (TextView) v.findViewById(R.id.reqRang2);	
			viewHolder.rate   = (TextView) v.findViewById(R.id.testimRate);	
			viewHolder.date   = (TextView) v.findViewById(R.id.testimDate);
			viewHolder.cat    = (TextView) v.findViewById(R.id.testimCat);
			viewHolder.hbutton   = (Button) v.findViewById(R.id.testimHirdButton);
			viewHolder.image    = (ImageView) v.findViewById(R.id.testimImage);
			viewHolder.advShortRow = (LinearLayout) v.findViewById(R.id.advShortRow);
			
			v.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder)v.getTag();
		}
					
		if(viewItem != null) {
			viewHolder.title.setText(viewItem.title);
		
			// A non-empty pic is a path appended to the site's base address for ImageLoader; an
			// empty one shows the placeholder drawable.
			if(!viewItem.pic.equals("")) {
				imageLoader.DisplayImage("http://www.reviewsite.example" + viewItem.pic, viewHolder.image);
			} else {
				viewHolder.image.setImageResource(R.drawable.girl_logo_placeholder);
			}

			viewHolder.author.setText("Írta: " + viewItem.reviewer);
			viewHolder.date.setText(viewItem.datumf);
			viewHolder.cat.setText("masszázs");
			// When lowrang is 0 the rating text is sorrendname, sized by sorrend: "99" gives 11,
			// "20" gives 12, anything else 13.
			if(viewItem.lowrang == 0) {
				viewHolder.rate.setText(viewItem.sorrendname);
				if(viewItem.sorrend.equals("99")) {
					viewHolder.rate.setTextSize(11);
				} else if(viewItem.sorrend.equals("20")) {
					viewHolder.rate.setTextSize(12);
				} else {
					viewHolder.rate.setTextSize(13);
				}
				viewHolder.rate.setTextColor(Color.parseColor(viewItem.sorrendcolor));
			} else {
				viewHolder.rate.setText("");
			}
			
			// The verification icon is looked up on each bind because the ViewHolder does not
			// cache it.
			if(!viewItem.ellenorzott.equals("1")) {
				ImageView img = (ImageView) v.findViewById(R.id.testimVerified);
				img.setImageResource(R.drawable.nonverified);
			} else {
				ImageView img = (ImageView) v.findViewById(R.id.testimVerified);
				img.setImageResource(R.drawable.verified);
			}
			
			if(viewItem.lowrang != 0) {
				viewHolder.reqRang1.setVisibility(View.VISIBLE);
				viewHolder.reqRang.setVisibility(View.VISIBLE);
				String rangid[] = mContext.getResources().getStringArray(R.array.rangid);
				String rangname[] = mContext.getResources().getStringArray(R.array.rangname);
				String rangcolor[] = mContext.getResources().getStringArray(R.array.rangcolor);
				
				String leadText;
				
				// Example: hird_id "42" selects deniedlowrang, while "0", "", "null" or null
				// select deniedlowrangnincs.
				if(viewItem.hird_id != null) {	
					if(viewItem.hird_id != null && !viewItem.hird_id.equals("null") && !viewItem.hird_id.equals("") && !viewItem.hird_id.isEmpty()) {
						if(Integer.parseInt(viewItem.hird_id) > 0) {
							leadText = mContext.getResources().getString(R.string.deniedlowrang);
						} else {
							leadText = mContext.getResources().getString(R.string.deniedlowrangnincs);
						}
					} else {
						leadText = mContext.getResources().getString(R.string.deniedlowrangnincs);
					}					
				} else {
					leadText = mContext.getResources().getString(R.string.deniedlowrangnincs);
				}				
				viewHolder.lead.setText(leadText);

				String color="#000000";
				String name="";
				// rangid, rangname and rangcolor are parallel arrays indexed together; the last
				// matching id wins, and with no match the name is empty and the color black.
				for(int i=0;i<rangid.length;i++) {
					int id = Integer.parseInt(rangid[i]);
					if(id == viewItem.lowrang) {
						color = rangcolor[i];
						name = rangname[i];
					}
				}
				viewHolder.reqRang.setText(name);
				viewHolder.reqRang.setTextColor(Color.parseColor(color));
			} else {
				viewHolder.reqRang1.setVisibility(View.GONE);
				viewHolder.reqRang.setVisibility(View.GONE);
				viewHolder.lead.setText(viewItem.lead);
			}
			
			viewHolder.hbutton.setText(viewItem.title + " hirdetése");

				
			
		}
		
		// Slide in rows that have not been shown yet
		if(position > lastPosition) {
			TranslateAnimation animation = new TranslateAnimation(
					TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF,0.0f,
					TranslateAnimation.RELATIVE_TO_SELF, 1.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f	
					);
			animation.setDuration(600);
			v.startAnimation(animation);
			lastPosition = position;
		}

		// Listeners are cleared first because a recycled view may still carry listeners bound to
		// another item.
		viewHolder.image.setOnClickListener(null);
		viewHolder.lead.setOnClickListener(null);
		
		try {
			// If id is not numeric, the exception skips both listeners, leaving the image and lead
			// unclickable for this row.
			final int bid = Integer.parseInt(viewItem.id);
			
			viewHolder.image.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					// When hird_id is positive, that advertiser's record is loaded from the local
					// database into Globals before navigating.
					if(viewItem.hird_id != null && !viewItem.hird_id.equals("null") && !viewItem.hird_id.equals("") && !viewItem.hird_id.isEmpty()) {
						int hirdid = Integer.parseInt(viewItem.hird_id);
						if(hirdid > 0) {
							DataHandler dhandler = new DataHandler(mContext);
							((Globals) mContext.getApplicationContext()).setAdvData(dhandler.DBToAdvertiser(hirdid));
						}
					}
					// Rows with lowrang 0 open CardList_Testim with bid, pic and title, but only
					// if checkNetwork finds a network; other rows broadcast "_login" instead.
					if(viewItem.lowrang == 0) {
						Intent intent = new Intent(mContext, CardList_Testim.class);
						Bundle bundle = new Bundle();
						bundle.putInt("bid", bid);
						bundle.putString("pic", viewItem.pic);
						bundle.putString("title", viewItem.title);
						// NEW_TASK is required because mContext is not guaranteed to be an
						// Activity when starting one.
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.putExtras(bundle);
						if(checkNetwork()) 
							mContext.startActivity(intent);
					} else {
						LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent("_login"));
						Log.e("lrang", "intent sended");
					}
				}
			});	
		
			// Tapping the lead behaves exactly like tapping the image.
			viewHolder.lead.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					if(viewItem.hird_id != null && !viewItem.hird_id.equals("null") && !viewItem.hird_id.equals("") && !viewItem.hird_id.isEmpty()) {
						int hirdid = Integer.parseInt(viewItem.hird_id);
						if(hirdid > 0) {
							DataHandler dhandler = new DataHandler(mContext);
							((Globals) mContext.getApplicationContext()).setAdvData(dhandler.DBToAdvertiser(hirdid));
						}
					}
					if(viewItem.lowrang == 0) {
						Intent intent = new Intent(mContext, CardList_Testim.class);
						Bundle bundle = new Bundle();
						bundle.putInt("bid", bid);
						bundle.putString("pic", viewItem.pic);
						bundle.putString("title", viewItem.title);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.putExtras(bundle);
						if(checkNetwork()) 
							mContext.startActivity(intent);
					} else {
						LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent("_login"));
						Log.e("lrang", "intent sended");
					}
				}
			});	
		} catch(NumberFormatException e) {		
			e.printStackTrace();
		}
		// The advertiser button is shown only when hird_id parses to a positive number and id is
		// also numeric; every other case hides it, which also resets recycled rows.
		if(viewItem.hird_id != null && !viewItem.hird_id.equals("null") && !viewItem.hird_id.equals("") && !viewItem.hird_id.isEmpty()) {
			try {
				final int hirdid = Integer.parseInt(viewItem.hird_id);
				// This parse only validates id; a failure falls into the catch and hides the
				// button.
				Integer.parseInt(viewItem.id);
				if(hirdid > 0) {
					Button advbtn = (Button) v.findViewById(R.id.testimHirdButton);
					advbtn.setVisibility(View.VISIBLE);
					advbtn.setOnClickListener(new View.OnClickListener()
					{
						@SuppressLint("DefaultLocale")
						@Override
						public void onClick(View v)
						{
							DataHandler dhandler = new DataHandler(mContext);
							DataStructures.advertiserData advdata = dhandler.DBToAdvertiser(hirdid);
							Intent intent;
							// If the advertiser is in the local database, ProfileActivity opens
							// with logined true; otherwise a browser opens a web page for hirdid,
							// with sessId appended when Globals has one.
							if(advdata != null) {
								((Globals) mContext.getApplicationContext()).setAdvData(dhandler.DBToAdvertiser(hirdid));
								intent = new Intent(mContext, ProfileActivity.class);
								intent.putExtra("logined", true);
							} else {
								String url = "https://www.reviewsite.example/lap/mobilapplogin/?r=%2Flap%2Fszexpartner%2Findex.php%3Flid%3D" + hirdid + "%26fromapp=1&fromapp=1";
								if(((Globals) mContext.getApplicationContext()).sessId != null) {
									url += "&SESSIONID=" + ((Globals) mContext.getApplicationContext()).sessId;
								}
								intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
							}

							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							if(checkNetwork()) 
								mContext.startActivity(intent);
						}

					});
				} else {
					Log.e("hirdid", ":" + hirdid);
					v.findViewById(R.id.testimHirdButton).setVisibility(View.GONE);
				}
			} catch(NumberFormatException e) {
				e.printStackTrace();
				v.findViewById(R.id.testimHirdButton).setVisibility(View.GONE);
			}
		} else {
			v.findViewById(R.id.testimHirdButton).setVisibility(View.GONE);
		}
		return v;
	}

	public int getCount()
	{
		return data.size();
	}
	
    /**
     * With the list emptied, loadMoreData requests page 0; lastPosition is not reset, so rows
     * already animated do not animate again.
     */
    public void reFresh() {
    	data.clear();
    	notifyDataSetChanged();
    	moreDataToLoad = true;
		loadMoreData();	
	}
	
	private boolean isNetworkConnected() {
		ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        if (ni == null) {
           // There are no active networks.
           return false;
        } else
           return true;
    }
		

	/**
	 * Duplicate ids are skipped. An empty batch received while offline leaves moreDataToLoad true,
	 * so paging is retried on a later bind.
	 */
	public void add(ArrayList<DataStructures.TestimData> newData)
	{
		// Called from mListActivity when a data load has finished.
		isLoading = false;
		if (!newData.isEmpty()) {
			for (DataStructures.TestimData d : newData) {
				if(!hasDataId(d.id)) {
					data.add(d);
				}	
			}
			notifyDataSetChanged();
		} else {
			if(isNetworkConnected())
				moreDataToLoad = false;
		}
	}

	private boolean shouldLoadMoreData(ArrayList<DataStructures.TestimData> data, int position)
	{
		// Determine if we're within 5 entries of the end of the current dataset
		// If so, load more data
		boolean scrollRangeReached = position > (this.data.size() - 5) ? true : false;
		// If we're near the end of the data
		// AND we're not already loading data
		// AND there is more data to load
		//   ==> return true and call loadMoreData().
		return (scrollRangeReached && !isLoading && moreDataToLoad) ? true : false;
	}

	@SuppressLint("SimpleDateFormat") 
	private void loadMoreData()
	{
		isLoading = true;
		// The last row's date is parsed only to validate it. On a ParseException no request is
		// sent, while a valid date sends t_datum_aktivalas as the paging cursor.
		if (data != null && !data.isEmpty()) {
			DataStructures.TestimData lastEl = data.get(data.size()-1);
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            try
            {
                formatter.parse(lastEl.date);
    			long ts = Long.parseLong(lastEl.t_datum_aktivalas);
    
    			mListManager.getInstance(mContext).getData(ts);
            } catch (ParseException e)
            {
                e.printStackTrace();
            }
		} else {
			mListManager.getInstance(mContext).getData(0);
		}
	}
	
	/**
	 * The manager's previous search is reset before the new criteria are applied, then page one is
	 * requested; lastPosition is reset so the new rows animate.
	 */
	public void search(Bundle extras) {
		data.clear();
		notifyDataSetChanged();
		moreDataToLoad=true;
		lastPosition = -1;
		mListManager.getInstance(mContext).resetSearch();
		mListManager.getInstance(mContext).search(extras);
		mListManager.getInstance(mContext).getData(0);
	}

	/**
	 * Same reset as search, but the manager is left with no criteria before page one is requested.
	 */
	public void resetSearch() {
		data.clear();
		notifyDataSetChanged();
		moreDataToLoad=true;
		lastPosition = -1;
		mListManager.getInstance(mContext).resetSearch();
		mListManager.getInstance(mContext).getData(0);
	}
}
