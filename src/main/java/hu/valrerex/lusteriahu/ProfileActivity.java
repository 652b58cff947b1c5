/*
 * Shows one profile screen, either for an advertiser whose data is held by the Globals application
 * object or for a couple item whose id and link come from the intent. onCreate reads the extras,
 * wires the buttons and starts up to three background loads. loadTask fills an HTML template with
 * advertiser fields. loadTask2 loads the profile HTML and the image grid, and on failure registers
 * a connectivity receiver that restarts the loads. loadTask3 opens the full profile page in a
 * third WebView. The tasks and listeners share the advdata, isCouple and itemid fields, and finish
 * reports the list position back to the caller when the favorite flag changed.
 */
package hu.valrerex.lusteriahu;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import hu.valrerex.lusteriahu2.R;

import java.util.ArrayList;
import java.util.regex.Matcher;

public class ProfileActivity extends FragmentActivity {

	/**
	 * Holds this activity so the anonymous listeners and tasks below can pass it as a Context,
	 * because inside them "this" is the listener.
	 */
	private Activity mContext;
	/**
	 * Non-null only while registered; the null check in loadTask2 keeps it from being registered
	 * twice, and removeReceiver clears it.
	 */
	BroadcastReceiver receiverConnChange = null;
	BroadcastReceiver receiverConnChange2 = null;
	/**
	 * Nested country, county and city lists taken from Globals when the address is resolved in
	 * loadTask.
	 */
	ArrayList<DataStructures.AddrCountry> countrys;
	DataHandler dhandler;
	/**
	 * Assigned only when the profile is not a couple; the call, navigate, info and favorite
	 * handlers read it.
	 */
	DataStructures.advertiserData advdata;
	/**
	 * Favorite flag as it was when the screen opened; finish compares it with the current flag.
	 */
	boolean prevFavState;
	/**
	 * Caller's list position, or -1 when the extra is missing; returned unchanged in the result
	 * intent.
	 */
	int dataPos;
	
	boolean isCouple;
	int itemid;
	String curl;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_profile);
		mContext = this;
		dhandler = new DataHandler(mContext);
		
		Intent intent = getIntent();
		// A missing extra counts as logged out, which hides the favorite button.
		boolean logined = intent.getBooleanExtra("logined", false);
		// The "couple" extra carries the id, and a missing extra (-1) selects advertiser mode; for
		// example couple=17 gives isCouple true, itemid 17 and the link from "curl".
		itemid = intent.getIntExtra("couple", -1);
		dataPos = intent.getIntExtra("dataPos", -1);
		if (itemid == -1) {
			isCouple = false;
			// In advertiser mode the data comes from the application object, not the intent, and
			// itemid is replaced by its id.
			advdata = ((Globals)getApplication()).getAdvData();
			prevFavState = advdata.favorite;
			itemid = advdata.id;
		}
		else {
			isCouple = true;
			curl = intent.getStringExtra("curl");
		}
		
		GGridView imgGrid = (GGridView) findViewById(R.id.imgGrid);
		imgAdapter adapter = new imgAdapter(this);
        imgGrid.setAdapter(adapter);
        // Tapping a grid cell opens the gallery at that position for the same id and mode.
        imgGrid.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
        	@SuppressWarnings("rawtypes")
			@Override
            public void onItemClick(AdapterView parent, View v, int position, long id)
            {
        		Intent intent = new Intent(mContext,GalleryActivity.class);
            	intent.putExtra("ID", itemid);
            	intent.putExtra("POS", position);
            	intent.putExtra("isCouple", isCouple);
                startActivity(intent);
            }
        }); 
        
		ImageButton advcallbtn = (ImageButton)findViewById(R.id.advCallBtn);
		advcallbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((Globals)getApplication()).createCallDialog(mContext, advdata.phone);
			}
		});
		
		ImageButton advnavibtn = (ImageButton)findViewById(R.id.advNavBtn);
		advnavibtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Builds a turn-by-turn navigation URI from the coordinates; for example latitude
				// 47.5 and longitude 19.04 give "google.navigation:q=47.5,19.04".
				String url = "google.navigation:q="+advdata.location.latitude+","+advdata.location.longitude;
				Intent i = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url));
				startActivity(i);
			}
		});
		
		Button advinfobtn = (Button)findViewById(R.id.advInfoBtn);
		advinfobtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				String gurl;
				// The session is appended with "&", so the URL is expected to already have a query
				// string; "x?id=5" with session "abc" becomes "x?id=5&SESSIONID=abc".
				if (isCouple) gurl = curl;
				else gurl = advdata.url;
				if (((Globals)getApplication()).sessId != null)
					gurl += "&SESSIONID=" + ((Globals)getApplication()).sessId;
				intent.setData(Uri.parse(gurl));
				startActivity(intent);
			}
		});
		
		ImageButton advaddfavbtn = (ImageButton)findViewById(R.id.advAddFavBtn);
		// Couples and logged-out users get no favorite button; otherwise the icon starts in the
		// state of the current flag.
		if (isCouple || !logined) {
			advaddfavbtn.setVisibility(View.GONE);
		}
		else {
			if (advdata.favorite) advaddfavbtn.setImageResource(R.drawable.favourite_icon_active);
			advaddfavbtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ImageButton favbtn = (ImageButton)v;
					// The toggle only flips advdata.favorite and the icon; finish compares the
					// flag with prevFavState to report the change.
					if (advdata.favorite) { //remove fav
						favbtn.setImageResource(R.drawable.favourite_icon);
						advdata.favorite = false;
					}
					else { //add fav
						favbtn.setImageResource(R.drawable.favourite_icon_active);
						advdata.favorite = true;
					}
				}
			});
		}
		
		ImageButton backbtn = (ImageButton)findViewById(R.id.backBtn);
		backbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();	
			}
		});
		
		// Advertiser mode runs all three tasks. Couple mode runs only loadTask2 and shows the info
		// button here, since loadTask3 would otherwise be the one to show it.
		if (!isCouple)
			new loadTask().execute(itemid);
		new loadTask2().execute(itemid);
		if (!isCouple)  
			new loadTask3().execute(itemid);
		else {
			Button bt = (Button)findViewById(R.id.advInfoBtn);
			bt.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public void onDestroy() {
		// Unregisters before destruction so the connectivity receiver does not outlive the
		// activity.
		removeReceiver();
		super.onDestroy();
	}
	
	/**
	 * Can be called repeatedly. Any exception from unregistering is swallowed, and the field is
	 * cleared only when unregistering succeeds.
	 */
	public void removeReceiver() {
		if (receiverConnChange != null) {
			try {
				unregisterReceiver(receiverConnChange);
				receiverConnChange = null;
			}
			catch (Exception e) {}
		}
	}
	
	/**
	 * Fetches the summary template (requested with id 0) and substitutes placeholders such as
	 * %NAME, %AGE and %ADDR with advertiser fields.
	 */
	private class loadTask extends AsyncTask<Integer,Void,DataStructures.profileData> { 
        @Override
        protected DataStructures.profileData doInBackground(Integer... ids) {
        	return dhandler.getAdvProfile(0,isCouple);
        }
        @Override
        protected void onPostExecute(DataStructures.profileData data) {
        	WebView mWebView = (WebView)findViewById(R.id.webW1);
    	    // When the page finishes, the button row and the first WebView appear and the progress
    	    // overlay is hidden.
    	    mWebView.setWebViewClient(new WebViewClient() {
    			@Override
    			public void onPageFinished(WebView view, String url) {
    				if (!isCouple) {
    					LinearLayout btnlay = (LinearLayout)findViewById(R.id.btnLay);
    				    btnlay.setVisibility(View.VISIBLE);
    				    WebView adval = (WebView)findViewById(R.id.webW1);
    				    adval.setVisibility(View.VISIBLE);	
    				}
				    RelativeLayout prog = (RelativeLayout)findViewById(R.id.proglay);
					prog.setVisibility(View.GONE);	
    		    }
    			@Override
    			public boolean shouldOverrideUrlLoading(WebView view, String url) {
    				Intent i = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url));
    				startActivity(i);
    			    return true;
    			}
    	    });
    	    
    	    
    	    if (!isCouple) {
    	    	String shortinfo = data.html;
    	    	// %NAME must come before %NAME2 in the template, or this replaceFirst would hit
    	    	// the "%NAME" prefix of "%NAME2". Replacements go through regex substitution, so
    	    	// the advertiser's own name and phone are quoted to keep their '$' and '\'.
    	    	shortinfo = shortinfo.replaceFirst("%NAME", Matcher.quoteReplacement(advdata.name));
    	    	String nameext;
    	    	// The label is the service text, followed by a sex text only for female or male
    	    	// values; any other value leaves just the service text.
    	    	if (advdata.service == DataStructures.SPARTNER) nameext = getResources().getString(R.string.lang43);
    	    	else nameext = getResources().getString(R.string.lang84);
    	    	if (advdata.sex == DataStructures.SFEMALE) nameext += ", " + getResources().getString(R.string.lang85);
    	    	else if (advdata.sex == DataStructures.SMALE) nameext += ", " + getResources().getString(R.string.lang86);
    	    	// Not quoted because the text comes from string resources, not from the
    	    	// advertiser.
    	    	shortinfo = shortinfo.replaceFirst("%NAME2", nameext);
    	    	shortinfo = shortinfo.replaceFirst("%PHONE", Matcher.quoteReplacement(advdata.phone));
    	    	// A positive age is shown with its unit, for example 25 becomes "25 " plus the
    	    	// unit string; zero or less removes the placeholder.
    	    	if (advdata.age > 0) 
    	    		shortinfo = shortinfo.replaceFirst("%AGE",String.valueOf(advdata.age)+" "+getResources().getString(R.string.lang58));
    	    	else 
    	    		shortinfo = shortinfo.replaceFirst("%AGE","");
    	    	
    	    	// Each level is searched only when its id is above -1 and its parent matched, and
    	    	// each break keeps the first match. Unmatched parts stay empty, so a found country
    	    	// with no county gives "Country, , ".
    	    	String country = "", county = "", city = "";
        		countrys = ((Globals)getApplication()).getCountrys();
        		
        		if (advdata.country > -1)
        		for (int i=0;i<countrys.size();i++) {
        			if (countrys.get(i).id == advdata.country) {
        				country = countrys.get(i).name;
        				
        				if (advdata.county > -1)
        	    		for (int j=0;j<countrys.get(i).countys.size();j++) {
        	    			if (countrys.get(i).countys.get(j).id == advdata.county) {
        	    				county = countrys.get(i).countys.get(j).name;
        	    				
        	    				if (advdata.city > -1)
        	    	    		for (int k=0;k<countrys.get(i).countys.get(j).citys.size();k++) {
        	    	    			if (countrys.get(i).countys.get(j).citys.get(k).id == advdata.city) {
        	    	    				city = countrys.get(i).countys.get(j).citys.get(k).name;
        	    	    				break;
        	    	    			}
        	    	    		}    	    				
        	    				break;
        	    			}
        	    		}
        				
        				break;
        			}
        		}
        		String addr = country+", "+county+", "+city;
        		
        		shortinfo = shortinfo.replaceFirst("%ADDR",addr);
        		
    	    	// Positive height and weight get their unit; otherwise the fallback text lang81 is
    	    	// used.
    	    	if (advdata.height > 0) 
    	    		shortinfo = shortinfo.replaceFirst("%HEIGHT",String.valueOf(advdata.height)+" "+
    	    				getResources().getString(R.string.lang59));
    	    	else 
    	    		shortinfo = shortinfo.replaceFirst("%HEIGHT",mContext.getResources().getString(R.string.lang81));
    	    	if (advdata.weight > 0) 
    	    		shortinfo = shortinfo.replaceFirst("%WEIGHT",String.valueOf(advdata.weight)+" "+
    	    				getResources().getString(R.string.lang60));
    	    	else 
    	    		shortinfo = shortinfo.replaceFirst("%WEIGHT",mContext.getResources().getString(R.string.lang81));
    	    	
    	    	
    	    	webviewLoad(mWebView,shortinfo);
        	}
        }
	}
	
	/**
	 * Fetches the profile for itemid; its HTML goes to the second WebView and its image URLs to
	 * the grid.
	 */
	private class loadTask2 extends AsyncTask<Integer,Void,DataStructures.profileData> { 
        @Override
        protected DataStructures.profileData doInBackground(Integer... ids) {
        	return dhandler.getAdvProfile(itemid,isCouple);
        }
        @Override
        protected void onPostExecute(DataStructures.profileData data) {
        	WebView mWebView2 = (WebView)findViewById(R.id.webW2);
    	    mWebView2.setWebViewClient(new WebViewClient() {
    			@Override
    			public void onPageFinished(WebView view, String url) {
    				// onPageFinished runs whatever HTML was loaded, so loadError decides the
    				// outcome. On success the receiver is dropped and the content is shown.
    				if (data.loadError == false) {
    					removeReceiver();
    					TextView err = (TextView)findViewById(R.id.netErrorText);
    					err.setVisibility(View.GONE);
    					GGridView imggrid = (GGridView)findViewById(R.id.imgGrid);
    					imggrid.setVisibility(View.VISIBLE);
    					WebView adval = (WebView)findViewById(R.id.webW2);
    				    adval.setVisibility(View.VISIBLE);	
    					RelativeLayout prog = (RelativeLayout)findViewById(R.id.proglay);
        				prog.setVisibility(View.GONE);	
        				
        				// A couple profile keeps only the info button; the row shrinks to wrap it.
        				if (isCouple) {
        					LinearLayout btnlay = (LinearLayout)findViewById(R.id.btnLay);
    						btnlay.getLayoutParams().width = LinearLayout.LayoutParams.WRAP_CONTENT;
        					btnlay.setVisibility(View.VISIBLE);
        					ImageButton btn = (ImageButton)findViewById(R.id.advCallBtn);
        					btn.setVisibility(View.GONE);
        					btn = (ImageButton)findViewById(R.id.advNavBtn);
        					btn.setVisibility(View.GONE);
        					btn = (ImageButton)findViewById(R.id.advAddFavBtn);
        					btn.setVisibility(View.GONE);
        				}
    				}
    				else {
    					// On failure a couple gets a dialog, while an advertiser sees the error
    					// text and gets a receiver that waits for the network.
    					if (isCouple) {
    						((Globals)getApplication()).ShowMessage(mContext, getResources().getString(R.string.lang64), 
				        			getResources().getString(R.string.lang40), true);
    					}
    					else  {
	    					TextView err = (TextView)findViewById(R.id.netErrorText);
	    					err.setVisibility(View.VISIBLE);
	    					if (receiverConnChange == null) {
	    						// reload the profile once the network comes back
	        					receiverConnChange = new BroadcastReceiver() {
	        						@Override
	        						public void onReceive(Context context, Intent intent) {
	        							if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
	        								NetworkInfo networkInfo =
	        									intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
	        								// Each connect event reruns loadTask2 and loadTask3
	        								// but not loadTask. The receiver stays registered
	        								// until a successful page load calls removeReceiver.
	        								if (networkInfo.isConnected()) {
	        									Log.d("MYTAG", "CONNECTED");
	        									new loadTask2().execute(itemid);
	        									new loadTask3().execute(itemid);
	        								}
	        							}
	        						}
	        					};
	        			        registerReceiver(receiverConnChange, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	        				}
    					}
    				}
    		    }
    			@Override
    			public boolean shouldOverrideUrlLoading(WebView view, String url) {
    				Intent i = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url));
    				startActivity(i);
    			    return true;
    			}
    	    });
    	    
    	    // The page loads asynchronously, so the grid below is filled before onPageFinished
    	    // runs.
    	    webviewLoad(mWebView2,data.html);

    	    GGridView imgGrid = (GGridView) findViewById(R.id.imgGrid);
    	    imgAdapter adapter = (imgAdapter)imgGrid.getAdapter();
    	    // The adapter takes the task's list itself. An empty list gets one "" entry so the
    	    // grid shows a single cell; one item uses one column, more use two.
    	    adapter.items = data.imgUrls;
    	    if (adapter.items.size() == 0) {
    	    	adapter.items.add("");
    	    }
    	    if (adapter.items.size() == 1) imgGrid.setNumColumns(1);
    	    else imgGrid.setNumColumns(2);
        	adapter.notifyDataSetChanged();
        }
	}
	
	/**
	 * Builds the full-profile URL in the background, for example serverUrl +
	 * "advprofile_full.php?appname=" + app id + "&profileid=17".
	 */
	private class loadTask3 extends AsyncTask<Integer,Void,DataStructures.profileData> { 
        public int pid;
        public String url;
        @Override
        protected DataStructures.profileData doInBackground(Integer... ids) {
        	pid = itemid;
        	url = mContext.getResources().getString(R.string.serverUrl) + 
    			"advprofile_full.php?appname="+mContext.getResources().getString(R.string.app_idname) + 
    			"&profileid="+pid;
        	return dhandler.getAdvProfile(itemid,isCouple);
        }
        @Override
        protected void onPostExecute(DataStructures.profileData data) {
        	WebView mWebView3 = (WebView)findViewById(R.id.webW3);
        	Button bt = (Button)findViewById(R.id.advInfoBtn);
        	// The info button is shown as soon as this task finishes, whether or not a network is
        	// present.
        	bt.setVisibility(View.VISIBLE);
	        mWebView3.setWebViewClient(new WebViewClient() {
				@Override
				public void onPageFinished(WebView view, String url) {
					WebView adval = (WebView)findViewById(R.id.webW3);
				    adval.setVisibility(View.VISIBLE);	
		    	}
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					Intent i = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url));
					startActivity(i);
				    return true;
				}
	    	});
	        mWebView3.getSettings().setDefaultTextEncodingName("utf-8");
	        
	        ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
    		NetworkInfo ni = cm.getActiveNetworkInfo();
    		// A null active network means no connection; the page is then not loaded, and the view
    		// keeps its layout visibility, since only onPageFinished makes it visible.
    		if (ni != null) {
    			mWebView3.loadUrl(url);
    		}
        }
	}

	
	/**
	 * From API 8, where android.util.Base64 exists, the HTML is Base64-encoded so loadData does
	 * not interpret characters such as '#' or '%'. Older versions get an XML encoding header
	 * prepended instead.
	 */
	public void webviewLoad(WebView myWebView, String htmlString) {
		myWebView.getSettings().setDefaultTextEncodingName("utf-8");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
        	String base64 = Base64.encodeToString(htmlString.getBytes(),Base64.DEFAULT);
        	myWebView.loadData(base64, "text/html; charset=utf-8", "base64");
        }
        else {
        	String header = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>";
        	myWebView.loadData(header + htmlString,"text/html; chartset=UTF-8", null);
        }
	}
	
	@Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // When this callback runs instead of a recreation, the grid adapter recomputes its cell
        // sizes for the new configuration.
        GGridView imgGrid = (GGridView) findViewById(R.id.imgGrid);
        imgAdapter adapter = (imgAdapter) imgGrid.getAdapter();
        adapter.recalcSize();
    }
	
	@Override
	public void finish() {
		// A result is set only for advertisers whose flag changed; otherwise the caller receives
		// the default canceled result.
		if (!isCouple && prevFavState != advdata.favorite) {
			Intent intent = new Intent();
			intent.putExtra("dataPos", dataPos);
			setResult(RESULT_OK, intent);
		}
	    super.finish();
	}
	
	@Override
	public void onBackPressed() {
		// When no fragment back stack entry is popped, this ends in finish(), so the favorite
		// result is also set on back.
		super.onBackPressed();
	}

}
