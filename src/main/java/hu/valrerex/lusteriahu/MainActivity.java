/*
 * Runs the app's main screen: a Google map whose advertiser records are grouped into markers by
 * Clusterkraf, a left menu drawer, a right drawer with a grid list of the same records, a sliding
 * bottom panel for one selected record, and reusable filter, login and register dialogs. A search
 * starts in searchAdvs, which may clear the map and then runs advListTask; its background half
 * reads records through DataHandler and merges them into ladapter.items, and its UI half turns the
 * visible ones into inputPoints, feeds Clusterkraf and moves the camera. The shared sdata object
 * holds every search parameter and is changed in place by the filter dialog, the menu buttons and
 * list paging. selmarkerId, an index into ladapter.items, ties the bottom panel, the favourite
 * buttons and the marker icons together. Local broadcasts registered in onCreate update the unread
 * badge, play a sound and show popups, and results from child activities come back through
 * onActivityResult.
 */
package hu.valrerex.lusteriahu;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.OvershootInterpolator;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.twotoasters.clusterkraf.ClusterPoint;
import com.twotoasters.clusterkraf.Clusterkraf;
import com.twotoasters.clusterkraf.InputPoint;
import com.twotoasters.clusterkraf.OnMapChangeDownstreamListener;
import com.twotoasters.clusterkraf.OnMarkerClickDownstreamListener;
import com.twotoasters.clusterkraf.Options;

import hu.valrerex.lusteriahu2.R;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends FragmentActivity {
	
	/**
	 * searchAdvs reads the map again from the fragment on every call; the field stays null when
	 * postCreate gets no map, and then no search is started from there.
	 */
	private GoogleMap mMap;
	Activity mContext;
	/**
	 * Display density, used to turn dp sizes into pixels; for example, the 50 dp cluster distance
	 * becomes 150 px at density 3.
	 */
	float dens;
	/**
	 * Set only while a delayed progress cover is pending for a fresh search; onPostExecute takes a
	 * non-null value as the sign to cancel the delay, hide the cover and clear the field.
	 */
	Handler phandler;
	/**
	 * Marker last clicked as a single point. addFav, delFav and removeMarkerSelection change its
	 * icon only after clusterkraf.hasMarker confirms it is still held by the cluster manager.
	 */
	Marker selMarker;
	Handler mapLoader;
	public SmileyParser smiley;
	/**
	 * Left drawer width: 70% of the screen width, capped at 300 dp. It is set in onCreate and
	 * applied in postCreate.
	 */
	int swidth;
	/**
	 * Right list drawer width: 90% of the screen width, capped at 400 dp.
	 */
	int swidth2;
	BroadcastReceiver newMessageNotify;
	BroadcastReceiver newVersionNotify;
	BroadcastReceiver playNotifySound;
	MediaPlayer mp;
	BroadcastReceiver unReadedGlobalReceiver;
	Dialog filterDialog;
	Dialog langDialog;
	Dialog loginDialog;
	/**
	 * Adapter behind the list grid. Its items list holds the full result set and is what
	 * selmarkerId and dataPos index. itemsfilt is the subset shown in the list, so list positions
	 * must be mapped back to items before use.
	 */
	advListAdapter ladapter;
	/**
	 * Created on the first result that has visible points, in initClusterkraf. Later results are
	 * appended with addAll, and a fresh search clears it but keeps the same object.
	 */
	Clusterkraf clusterkraf;
	/**
	 * Map points for the visible records of the current result, each tagged with its record
	 * object. A fresh search clears them, and every later page adds to them.
	 */
	ArrayList<InputPoint> inputPoints;
	/**
	 * Index of the selected record in ladapter.items, or -1 when none. A fresh search resets it,
	 * and each result with points sets it to 0.
	 */
	int selmarkerId = -1;
	/**
	 * View id of the chosen gender tile in the filter dialog. postCreate gives the tiles
	 * DataStructures sex constants as ids, so the value is one of those; -1 means no tile is
	 * chosen.
	 */
	int selGenderFilt = -1;
	/**
	 * Search parameters shared by every search. The object itself never changes; the filter
	 * dialog, the menu buttons and scroll paging rewrite its fields before calling searchAdvs.
	 */
	final DataStructures.searchData sdata = new DataStructures.searchData();
	DataHandler dhandler;
	/**
	 * Title shown in the top bar for the current result. hideContacts puts it back after the
	 * contact page has replaced the title.
	 */
	String lastMenuText;
	/**
	 * Address tree from the last result, also handed to Globals and the adapter. In the filter's
	 * country spinner, position 0 means search by device location, position 1 sets no country id
	 * but supplies the county list, and positions from 2 carry a country id. It is replaced from
	 * background threads in advListTask and in the category listener.
	 */
	ArrayList<DataStructures.AddrCountry> countrys;
	boolean searchIsFocused = false;
	/**
	 * True from searchAdvs until onPostExecute, so onScroll does not ask for the same next page
	 * twice.
	 */
	boolean listLoading = false;
	/**
	 * Set to true before the app moves the camera itself. onCameraChange then consumes it and does
	 * not treat that move as the user panning away from the selection.
	 */
	boolean mapCamUpdated = true;
	/**
	 * Set when the camera or a favourite changes. openList and updatechangeViewBtn then refresh
	 * the list once and clear the flag.
	 */
	boolean listNeedRefilter = false;
	/**
	 * Start-up stage. 0 means the network sync has not run yet; advListTask sets 1 after it, and
	 * onPostExecute sets 2 after showing the first result. Retrying from the start error dialog
	 * puts it back to 0.
	 */
	int appStart = 0;
	/**
	 * True when the filter differs from the defaults. It chooses the search button background and
	 * which empty-result message appears for favourites.
	 */
	boolean searchActive = false;
	/**
	 * Camera position saved when a list item jumps to its marker. Back animates to it once and
	 * then clears it.
	 */
	CameraPosition lastVisibleRegion = null;
	
	/**
	 * Measures the screen, loads the notification sound, shows the splash progress and sets the
	 * logo font. It then builds four broadcast receivers and registers them with
	 * LocalBroadcastManager before postCreate does the rest of the setup. onDestroy unregisters
	 * the same receiver objects, so these fields must not be replaced while registered.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		dens = mContext.getResources().getDisplayMetrics().density;
		mp = MediaPlayer.create(this, R.raw.pop);
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// Example: a 1080 px wide screen at density 3 gives 756 and 972 px, both under the caps of
		// 900 and 1200 px. A 1600 px screen at density 1 is capped to 300 and 400 px.
		this.swidth = (int) Math.round(metrics.widthPixels*0.7);
		this.swidth2 = (int) Math.round(metrics.widthPixels*0.9);
		int maxSwidth = Math.round(300*dens);
		int maxSwidth2 = Math.round(400*dens);
		if (this.swidth > maxSwidth) this.swidth = maxSwidth;
		if (this.swidth2 > maxSwidth2) this.swidth2 = maxSwidth2;
		
		setContentView(R.layout.activity_main);
		
		LinearLayout splashProgLay = (LinearLayout) this.findViewById(R.id.splashProgLay);
		splashProgLay.setVisibility(View.VISIBLE);
		
		Typeface font = Typeface.createFromAsset(getAssets(), "grov_alphabet_bold.otf");
		TextView logoText = (TextView) this.findViewById(R.id.logoText);
		logoText.setTypeface(font);
		
		// Shows the "unreaded" count from the broadcast on the badge button. Zero or a negative
		// value leaves the button with empty text, so no number is shown.
		unReadedGlobalReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
            	int unreaded = intent.getExtras().getInt("unreaded");
            	if (unreaded > 0) {
            		Button unReadedGlobal = (Button) MainActivity.this.findViewById(R.id.unReadedGlobal);
        			unReadedGlobal.setText(unreaded+"");
        		} else {
        			Button unReadedGlobal = (Button) MainActivity.this.findViewById(R.id.unReadedGlobal);
        			unReadedGlobal.setText("");
        		}
            }
        };
        
        // Plays the pop sound for a message from the given jid unless the Globals flag says a
        // sound is playing, or the jid is the chat open now. With no open chat, every notification
        // plays. The flag is set just before start() and cleared just after it, on this same
        // thread.
        playNotifySound = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
            	String jid = intent.getExtras().getString("jid");
            	if (((Globals)getApplication()).isPlayingNotify == false) {
            		if (((Globals)getApplication()).activeChat != null) {
            			if (!((Globals)getApplication()).activeChat.equals(jid)) {
            				((Globals)getApplication()).isPlayingNotify = true;
            				MainActivity.this.mp.start();
                			((Globals)getApplication()).isPlayingNotify = false;
            			}
            		} else {
            			((Globals)getApplication()).isPlayingNotify = true;
        				MainActivity.this.mp.start();
            			((Globals)getApplication()).isPlayingNotify = false;
            		}
            	}
            }
        };
		
        // Shows a popup with the sender's "name" centred over the window, using the menu button
        // only as the anchor view the window comes from. A Timer closes it after 5000 ms. The
        // dismiss goes through runOnUiThread because the timer task runs on the Timer's own
        // thread, and the timer is cancelled after its single run.
        newMessageNotify = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
            	LayoutInflater inflater = (LayoutInflater) getBaseContext().
                        getSystemService(LAYOUT_INFLATER_SERVICE);
                View popupView = inflater.inflate(R.layout.new_message_popup, null);
                final PopupWindow popupWindow = new PopupWindow(
                          popupView,
                          LayoutParams.WRAP_CONTENT, 
                          LayoutParams.WRAP_CONTENT);
                
                Button anchor = (Button) findViewById(R.id.menuopener);
                // A PopupWindow only reacts to outside touches when it has a background, so this
                // empty drawable lets a touch outside close the popup.
                popupWindow.setBackgroundDrawable(new BitmapDrawable());
                popupWindow.setOutsideTouchable(true);
                
                TextView user = (TextView) popupView.findViewById(R.id.user);
                String username = intent.getExtras().getString("name");
                user.setText(username);
                
                popupWindow.showAtLocation(anchor, Gravity.CENTER, 0, 0);
                
                final Timer t = new Timer();
                t.schedule(new TimerTask() {
                	public void run() {
                		runOnUiThread(new Runnable() {
                			public void run() {
                				popupWindow.dismiss();
                            }
                        });
                		t.cancel();
                	}
                }, 5000);
                
                Button btnView = (Button) popupView.findViewById(R.id.viewBtn);
                btnView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    	
                    }
                });
            }
		};
		
		// Asks the user to update. Cancel closes the dialog; OK opens the updateUrl string
		// resource with an ACTION_VIEW intent and leaves the dialog open.
		newVersionNotify = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
            	final Dialog dialog = new Dialog(mContext);
        		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        		dialog.setContentView(R.layout.new_version_dialog);
        		Button btnCancel = (Button) dialog.findViewById(R.id.dialogCancel);
        		btnCancel.setOnClickListener(new View.OnClickListener() {
        			@Override
        			public void onClick(View v) {
        				dialog.dismiss();
        			}
        		});
        		
        		Button btnOk = (Button) dialog.findViewById(R.id.dialogOk);
        		btnOk.setOnClickListener(new View.OnClickListener() {
        			@Override
        			public void onClick(View v) {
        				String url = getResources().getString(R.string.updateUrl);
        				Intent i = new Intent(Intent.ACTION_VIEW);
        				i.setData(Uri.parse(url));
        				startActivity(i);
        			}
        		});
        		dialog.show();
            }
		};
		
		//Receivers
		LocalBroadcastManager.getInstance(this).registerReceiver(unReadedGlobalReceiver,
				new IntentFilter("onchanged-unreadedglobal"));
		
		// Each receiver listens to exactly one action name. Senders must broadcast these same
		// strings through LocalBroadcastManager for the receivers to run.
		LocalBroadcastManager.getInstance(this).registerReceiver(playNotifySound,
				new IntentFilter("_notifySound"));
		
		LocalBroadcastManager.getInstance(this).registerReceiver(newMessageNotify,
				new IntentFilter("_newPrivateMessage"));
		
		LocalBroadcastManager.getInstance(this).registerReceiver(newVersionNotify,
				new IntentFilter("_newVersion"));
		
		// postCreate runs after setContentView because it looks up the drawers, buttons and map
		// fragment from that layout.
		postCreate();
	}
	
	@Override
	protected void onDestroy() {
		// Unregisters the four receivers registered in onCreate, so no broadcast reaches this
		// activity after it is destroyed.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(unReadedGlobalReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(playNotifySound);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(newMessageNotify);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(newVersionNotify);
		if (mp != null) mp.release(); // create() gives null when the sound cannot be played
		super.onDestroy();
	}
	
	/**
	 * Sets the default search (partner service, female tile), sizes the drawers and wires every
	 * button, then starts the first search. If the map fragment gives no map, it shows an error
	 * dialog that finishes the activity and skips the rest. filterDialog, loginDialog, ladapter
	 * and the first search therefore only exist when a map was found.
	 */
	public void postCreate()
	{
		// Female is the default gender choice; filterTogleSet marks that tile when the filter
		// dialog opens.
		selGenderFilt = DataStructures.SFEMALE;
		dhandler = new DataHandler(mContext);
		
		sdata.service = DataStructures.SPARTNER;
		lastMenuText = getResources().getString(R.string.lang48);
		inputPoints = new ArrayList<InputPoint>();
		
		mapLoader = new Handler(); 
		
		LinearLayout lSide = (LinearLayout) findViewById(R.id.left_drawer);
		lSide.getLayoutParams().width=swidth;
		
		LinearLayout lSide2 = (LinearLayout) findViewById(R.id.right_drawer);
		lSide2.getLayoutParams().width=swidth2;
		
		Button menuopener = (Button) findViewById(R.id.menuopener);
		// Toggles the left menu drawer; openMenu also closes the list drawer and the bottom panel
		// first.
		menuopener.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final android.support.v4.widget.DrawerLayout drawer = (android.support.v4.widget.DrawerLayout) findViewById(R.id.drawer_layout);
				if (drawer.isDrawerOpen(Gravity.START)) {
					closeMenu();
				} else {
					openMenu();
				}
			}
		});
		
		Button unreadedMessages = (Button) findViewById(R.id.unReadedGlobal);
		// Same branching as showChat. A logged-in user with chat enabled gets ChatMainActivity
		// under request code 11, with openDrawer set when there are unread messages. Chat disabled
		// shows the level error, and a logged-out user gets the login dialog through a simulated
		// click on the login button.
		unreadedMessages.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeMenu();
				hideContacts();
				if (dhandler.logined) {
					if (((Globals)getApplication()).chatEnabled) {
						Intent intent = new Intent(mContext, ChatMainActivity.class );
						
						if (((Globals)getApplication()).unreadMessagesGlobal > 0)
						{
							Bundle extras = new Bundle();
							extras.putBoolean("openDrawer", true);
							intent.putExtras(extras);
						}
						startActivityForResult(intent, 11);
					} else {
						showChatMinLevelError();
					}
				} else {
					Button loginbtn = (Button) findViewById(R.id.loginBtn);
					loginbtn.performClick();
				}
			}
		});
		
		// getMap returns null when no map can be shown on the device. Everything below uses mMap,
		// so that case stops here with an error dialog.
		mMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
		if (mMap == null) {
			showStartMapError();
		} else {
			mMap.setMyLocationEnabled(true);

			// A tap on the map closes the bottom panel and restores the selected marker's normal
			// icon.
			mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
				@Override
				public void onMapClick(LatLng point) {
					hideAdvShortInfo(true);
				}
			});
			
			// Opens the profile of the selected record. The record goes to Globals, and dataPos
			// lets onActivityResult, under request code 0, find the same item to sync its
			// favourite flag.
			View.OnClickListener openprofileEV = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (selmarkerId != -1) {
						((Globals)getApplication()).setAdvData(ladapter.items.get(selmarkerId));
						
						Intent intent = new Intent(mContext, ProfileActivity.class );
						intent.putExtra("logined", dhandler.logined);
						intent.putExtra("dataPos", selmarkerId);
						
						startActivityForResult(intent, 0);
					}
				}
			};
			Button advinfobtn = (Button) findViewById(R.id.advInfoBtn);
			advinfobtn.setOnClickListener(openprofileEV);
			
			ImageView advpic = (ImageView) findViewById(R.id.advPic);
			advpic.setOnClickListener(openprofileEV);
			
			ImageButton advcallbtn = (ImageButton) findViewById(R.id.advCallBtn);
			// Hands the selected record's phone number to Globals.createCallDialog.
			advcallbtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (selmarkerId != -1) {
						String phone = ladapter.items.get(selmarkerId).phone;
						((Globals)getApplication()).createCallDialog(mContext, phone);
					}
				}
			});
			
			ImageButton advnavibtn = (ImageButton) findViewById(R.id.advNavBtn);
			advnavibtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (selmarkerId != -1) {
						// Builds a navigation URI from the record's coordinates; latitude 47.5 and
						// longitude 19.05 give "google.navigation:q=47.5,19.05", which the system
						// routes to a navigation app.
						String url = "google.navigation:q="+ladapter.items.get(selmarkerId).location.latitude+","+ladapter.items.get(selmarkerId).location.longitude;
						Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						startActivity(i);
					}
				}
			});
			
			ImageButton advaddfavbtn = (ImageButton) findViewById(R.id.advAddFavBtn);
			advaddfavbtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (selmarkerId != -1) {
						// The list must be refreshed later because the favourite flag changes
						// here. The icon shows the new state, and addFav or delFav flips the flag
						// and informs the server.
						listNeedRefilter = true;
						ImageButton favbtn = (ImageButton) v;
						if (ladapter.items.get(selmarkerId).favorite) {
							favbtn.setImageResource(R.drawable.favourite_icon);
							delFav(selmarkerId);
						} else {
							favbtn.setImageResource(R.drawable.favourite_icon_active);
							addFav(selmarkerId);
						}
					}
				}
			});
			
			Button advshowcoworkers = (Button) findViewById(R.id.advShowCoworkers);
			// Opens the coworker list of the selected record.
			advshowcoworkers.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (selmarkerId != -1) {
						showCoworkersDialog(selmarkerId);
					}
				}
			});
			
			//Filter dialog
			filterDialog = new Dialog(mContext);
			// The filter dialog is built once and reused, so its widgets keep their values between
			// openings; the filter button refills the spinners each time.
			filterDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			filterDialog.setContentView(R.layout.filter_dialog);
			
			//Add font
			Typeface font2 = Typeface.createFromAsset(getAssets(), "RobotoCondensed_Regular.ttf");
			TextView dialogT1 = (TextView) filterDialog.findViewById(R.id.dialogT1);
			dialogT1.setTypeface(font2);
			TextView dialogT2 = (TextView) filterDialog.findViewById(R.id.dialogT2);
			dialogT2.setTypeface(font2);
			TextView dialogT3 = (TextView) filterDialog.findViewById(R.id.dialogT3);
			dialogT3.setTypeface(font2);
			TextView dialogT4 = (TextView) filterDialog.findViewById(R.id.dialogT4);
			dialogT4.setTypeface(font2);
			
			// Makes the gender tiles a single choice that can be cleared. With female chosen, a
			// click on the male tile first turns female off, then filterTogle turns male on and
			// returns true, so selGenderFilt becomes the male id. A second click on the same tile
			// skips the first step; filterTogle turns it off and returns false, and selGenderFilt
			// becomes -1.
			View.OnClickListener selclick = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int id = v.getId();
					if (selGenderFilt != -1)
					{
						if (id != selGenderFilt) filterTogle(filterDialog, selGenderFilt);
					}
					if (filterTogle(filterDialog, id)) {
						selGenderFilt = id;
					} else {
						selGenderFilt = -1;
					}
				}
			};
			
			LinearLayout flay = (LinearLayout) filterDialog.findViewById(R.id.filterWoman);
			flay.setOnClickListener(selclick);
			// Each tile layout gets a DataStructures sex constant as its view id. selclick then
			// reads the gender straight from v.getId(), and filterTogle can find the matching
			// tile.
			flay.setId(DataStructures.SFEMALE);
			
			LinearLayout flay2 = (LinearLayout) filterDialog.findViewById(R.id.filterCouple);
			flay2.setId(DataStructures.SCOUPLE);
			flay2.setOnClickListener(selclick);
			
			LinearLayout flay3 = (LinearLayout) filterDialog.findViewById(R.id.filterMan);
			flay3.setId(DataStructures.SMALE);
			flay3.setOnClickListener(selclick);
			
			LinearLayout flay4 = (LinearLayout) filterDialog.findViewById(R.id.filterTrans);
			flay4.setId(DataStructures.STRANS);
			flay4.setOnClickListener(selclick);
			
			
			Button filterbtn = (Button) findViewById(R.id.topSearchBtn);
			// Opens the filter dialog after closing the panel, menu and list. It re-marks the
			// chosen gender tile, rebuilds every spinner from countrys and sdata, and installs new
			// spinner listeners on each opening.
			filterbtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					
					hideAdvShortInfo(false);
					closeMenu();
					closeList();
					filterTogleSet(filterDialog, selGenderFilt, true);
					final Spinner country = (Spinner) filterDialog.findViewById(R.id.country);
					final Spinner county = (Spinner) filterDialog.findViewById(R.id.county);
					final Spinner city = (Spinner) filterDialog.findViewById(R.id.city);
					
					final Spinner physique = (Spinner) filterDialog.findViewById(R.id.physique);
					final Spinner category = (Spinner) filterDialog.findViewById(R.id.category);
					
					// County and city start with the placeholder array, so each has an item at
					// position 0 until the country listener fills them.
					String[] cityp = getResources().getStringArray(R.array.addrPlaceholder);
					ArrayAdapter<String> countyAdapterP = new ArrayAdapter<String>(mContext, R.layout.spinnertext, cityp);
					county.setAdapter(countyAdapterP);
					
					ArrayAdapter<String> cityAdapterP = new ArrayAdapter<String>(mContext, R.layout.spinnertext, cityp);
					city.setAdapter(cityAdapterP);
					
					LinearLayout favcblay = (LinearLayout) filterDialog.findViewById(R.id.filterFavCBLay);
					// The favourites checkbox is only offered to a logged-in user.
					if (dhandler.logined) favcblay.setVisibility(View.VISIBLE); else favcblay.setVisibility(View.GONE);
					
					ArrayAdapter<String> countryAdapter = new ArrayAdapter<String>(mContext, R.layout.spinnertext);
					country.setAdapter(countryAdapter);
					
					int i;
					for (i = 0; i < countrys.size(); i++) {
						countryAdapter.add(countrys.get(i).name);
					}
					
					// Restores the country choice. A location search selects 0; a stored country
					// id is searched for from position 2, and the selection is left unchanged if
					// it is not found; no country selects 1.
					if (sdata.withLocation) {
						country.setSelection(0);
					} else if (sdata.country >= 0) {
						for (i = 2; i < countrys.size(); i++) {
							if (countrys.get(i).id == sdata.country) {
								country.setSelection(i);
								break;
							}
						}
					} else {
						country.setSelection(1);
					}
					
					// A Spinner reports a selection once after it is set up, so the first call
					// only arms secondSelect. Later choices reload countrys for the chosen
					// category on a background thread, then rebuild the country spinner on the UI
					// thread with position 1 selected. The listener is new on every dialog
					// opening, so the flag starts false each time.
					category.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
						boolean secondSelect = false;
						
						@Override
				        public void onItemSelected(AdapterView<?> parent, View view, 
				                final int position, long id) {
				        	if (secondSelect) {
				        		new Thread(new Runnable(){
									@Override
									public void run() {
										countrys = dhandler.getCountrysFromDB(position);
										mContext.runOnUiThread(new Runnable(){
											@Override
											public void run(){
												//Fill new data
												Spinner county = (Spinner) filterDialog.findViewById(R.id.county);
												Spinner city = (Spinner) filterDialog.findViewById(R.id.city);
												
												county.setSelection(0);
												city.setSelection(0);
												
												final Spinner country = (Spinner) filterDialog.findViewById(R.id.country);
												ArrayAdapter<String> countryAdapter = new ArrayAdapter<String>(mContext, R.layout.spinnertext);
												country.setAdapter(countryAdapter);
												
												int i;
												for (i = 0; i < countrys.size(); i++) {
													countryAdapter.add(countrys.get(i).name);
												}
												
												country.setSelection(1);
											}
										});
									}
								}).start();
				        	} else {
				        		secondSelect = true;
				        	}
				        }

				        public void onNothingSelected(AdapterView<?> parent) {
				        }
				    });
					
					// Only position 1 has a county list here. It fills the county spinner from
					// countrys.get(1) and restores sdata.county, searching from position 1 because
					// position 0 is the empty choice. Any other country disables county and city
					// and resets both to position 0.
					country.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				        public void onItemSelected(AdapterView<?> parent, View view, 
				                int position, long id) {
				        	final Spinner county = (Spinner) filterDialog.findViewById(R.id.county);
							final Spinner city = (Spinner) filterDialog.findViewById(R.id.city);
				        	if (position == 1)
				        	{
				        		ArrayList<DataStructures.AddrCounty> countys = countrys.get(1).countys;
				        		ArrayAdapter<String> countysAdapter = new ArrayAdapter<String>(mContext, R.layout.spinnertext);
				        		county.setAdapter(countysAdapter);
								
				        		for (int i = 0; i < countys.size(); i++) {
				    				countysAdapter.add(countys.get(i).name);
				    			}
				        		
				        		if (sdata.county > 0)
				        		{
				        			int j;
				        			for (j = 1; j < countys.size(); j++) {
				        				if (countys.get(j).id == sdata.county) {
				        					county.setSelection(j);
				        					break;
				        				}
				        			}
				        		}
				        		county.setEnabled(true);
				        		city.setEnabled(true);
				        	} else {
				        		county.setEnabled(false);
				        		city.setEnabled(false);
				        		county.setSelection(0);
				        		city.setSelection(0);
				        	}
				        }

				        public void onNothingSelected(AdapterView<?> parent) {
				        }
				    });
					
					county.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				        public void onItemSelected(AdapterView<?> parent, View view, 
				                int position, long id) {
				        	
				        	final Spinner city = (Spinner) filterDialog.findViewById(R.id.city);
				        	// Position 0 means no county and resets the city. Other positions fill
				        	// the city spinner from the chosen county and restore sdata.city,
				        	// searching from position 1.
				        	if (position > 0)
				        	{
				        		final Spinner country = (Spinner) filterDialog.findViewById(R.id.country);
								// For an ArrayAdapter the item id equals the position, so this is
								// the selected country's index in countrys.
								int countryPos = (int) country.getSelectedItemId();
								ArrayList<DataStructures.AddrCity> citys = countrys.get(countryPos).countys.get(position).citys;
				        		ArrayAdapter<String> citysAdapter = new ArrayAdapter<String>(mContext, R.layout.spinnertext);

				        		city.setAdapter(citysAdapter);
								
				        		for (int i = 0; i < citys.size(); i++) {
				    				citysAdapter.add(citys.get(i).name);
				    			}
				        		
				        		if (sdata.city > 0)
				        		{
				        			int j;
				        			for (j = 1; j < citys.size(); j++) {
				        				if (citys.get(j).id == sdata.city) {
				        					city.setSelection(j);
				        					break;
				        				}
				        			}
				        		}
				        	} else {
				        		city.setSelection(0);
				        	}
				        }

				        public void onNothingSelected(AdapterView<?> parent) {
				        }
				    });
					
					String[] physiques = getResources().getStringArray(R.array.physiques);
					ArrayAdapter<String> physiqueAdapter = new ArrayAdapter<String>(mContext, R.layout.spinnertext, physiques);
					physique.setAdapter(physiqueAdapter);
					
					String[] categoryes = getResources().getStringArray(R.array.categoryes);
					ArrayAdapter<String> categoryAdapter = new ArrayAdapter<String>(mContext, R.layout.spinnertext, categoryes);
					category.setAdapter(categoryAdapter);
					
					// Position 0 of the physique spinner is the empty choice, and the OK handler
					// stores position minus one. A stored -1 therefore selects 0, and a stored 2
					// selects 3.
					physique.setSelection(sdata.physique+1);
					// Category positions: 1 is partner, 2 is massage and 0 is any service (-1).
					// The OK handler maps them back the same way.
					if (sdata.service == DataStructures.SPARTNER) {
						category.setSelection(1);
					} else if (sdata.service == DataStructures.SMASSAGE) {
						category.setSelection(2);
					} else {
						category.setSelection(0);
					}
					
					TextView searchText = (TextView) filterDialog.findViewById(R.id.searchText);
					searchText.setText(sdata.search);
					
					RelativeLayout maphider = (RelativeLayout) findViewById(R.id.mapHider);
					maphider.setVisibility(View.GONE);
					
					Button resetbtn = (Button) filterDialog.findViewById(R.id.dialogReset);
					resetbtn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							resetFillterDialog();
						}
					});
					
					Button cancelbtn = (Button) filterDialog.findViewById(R.id.dialogCancel);
					cancelbtn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							filterDialog.dismiss();
						}
					});
					
					Button okbtn = (Button) filterDialog.findViewById(R.id.dialogOk);
					// Copies every dialog field into sdata and works out searchActive. It then
					// updates the title and search button, closes the dialog and runs a fresh
					// search.
					okbtn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Spinner country = (Spinner) filterDialog.findViewById(R.id.country);
							Spinner county = (Spinner) filterDialog.findViewById(R.id.county);
							Spinner city = (Spinner) filterDialog.findViewById(R.id.city);
							CheckBox savailable = (CheckBox) filterDialog.findViewById(R.id.filterNowOnlineCB);
							CheckBox sappointment = (CheckBox) filterDialog.findViewById(R.id.filterOnlineTimeCB);
							CheckBox filterhasimg = (CheckBox) filterDialog.findViewById(R.id.filterHasImgCB);
							CheckBox filterfav = (CheckBox) filterDialog.findViewById(R.id.filterFavCB);
							
							EditText agefrom = (EditText) filterDialog.findViewById(R.id.ageFrom);
							EditText ageto = (EditText) filterDialog.findViewById(R.id.ageTo);
							EditText weightfrom = (EditText) filterDialog.findViewById(R.id.weightFrom);
							EditText weightto = (EditText) filterDialog.findViewById(R.id.weightTo);
							EditText heightfrom = (EditText) filterDialog.findViewById(R.id.heightFrom);
							EditText heightto = (EditText) filterDialog.findViewById(R.id.heightTo);
							EditText breastfrom = (EditText) filterDialog.findViewById(R.id.breastFrom);
							EditText breastto = (EditText) filterDialog.findViewById(R.id.breastTo);
							
							Spinner physique = (Spinner) filterDialog.findViewById(R.id.physique);
							Spinner category = (Spinner) filterDialog.findViewById(R.id.category);
							TextView searchText = (TextView) filterDialog.findViewById(R.id.searchText);
							
							// Clearing withCorners makes searchAdvs treat this as a fresh search
							// that clears the map and list.
							sdata.withCorners = false;
							
							if (category.getSelectedItemPosition() == 1) {
								sdata.service = DataStructures.SPARTNER;
							} else if (category.getSelectedItemPosition() == 2) {
								sdata.service = DataStructures.SMASSAGE;
							} else {
								sdata.service = -1;
							}
							
							// categoryest is read at the same position as the categoryes spinner,
							// so both arrays must keep the same order.
							String[] categoryes = getResources().getStringArray(R.array.categoryest);
							TextView menutext = (TextView) findViewById(R.id.menuText);
							lastMenuText = categoryes[category.getSelectedItemPosition()];
							menutext.setText(lastMenuText);
							
							//Country ID
							searchActive = false;
							// Country position 0 turns on location search with no country, and
							// position 1 means no country. From position 2, the country id is
							// taken from countrys at that index. A chosen country or a location
							// search counts as an active filter.
							int countrysel = (int) country.getSelectedItemId();
							if (countrysel == 0) {
								//Source location
								sdata.withLocation = true;
								sdata.country = -1;
								searchActive = true;
							} else {
								sdata.withLocation = false;
								if (countrysel == 1) {
									sdata.country = -1;
								} else {
									sdata.country = countrys.get(countrysel).id;
								}
							}
							if (sdata.country != -1) searchActive = true;
							// County and city ids come from the countrys tree at the spinner
							// positions. Position 0 means none and stores -1, and the city is only
							// read when a county is chosen.
							int countysel = (int) county.getSelectedItemId();
							if (countysel > 0) {
								sdata.county = countrys.get(countrysel).countys.get(countysel).id;
								searchActive = true;
								
								int citysel = (int) city.getSelectedItemId();
								if (citysel > 0) {
									sdata.city = countrys.get(countrysel).countys.get(countysel).citys.get(citysel).id;
									searchActive = true;
								} else {
									sdata.city = -1;
								}
							} else {
								sdata.county = -1;
								sdata.city = -1;
							}
							
							// Example: physique position 0 stores -1, while position 3 stores 2
							// and counts as an active filter.
							sdata.physique = (int) physique.getSelectedItemId();
							if (sdata.physique == 0) {
								sdata.physique = -1;
							} else {
								sdata.physique -= 1;
								searchActive = true;
							}
							sdata.sex = selGenderFilt;
							// Any gender other than the default female counts as an active filter,
							// including no tile (-1).
							if (sdata.sex != DataStructures.SFEMALE) searchActive = true;
							
							//Age
							if (agefrom.length() > 0) {
								// Empty fields store -1, and filled ones are read with
								// Integer.parseInt, so each must hold a whole number. Every filled
								// field counts as an active filter.
								sdata.ageFrom = Integer.parseInt(agefrom.getText().toString());
								searchActive = true;
							} else sdata.ageFrom = -1;
							if (ageto.length() > 0) {
								sdata.ageTo = Integer.parseInt(ageto.getText().toString());
								searchActive = true;
							} else sdata.ageTo = -1;
							//weight
							if (weightfrom.length() > 0) {
								sdata.weightFrom = Integer.parseInt(weightfrom.getText().toString());
								searchActive = true;
							} else sdata.weightFrom = -1;
							if (weightto.length() > 0) {
								sdata.weightTo = Integer.parseInt(weightto.getText().toString());
								searchActive = true;
							} else sdata.weightTo = -1;
							//Height
							if (heightfrom.length() > 0) {
								sdata.heightFrom = Integer.parseInt(heightfrom.getText().toString());
								searchActive = true;
							} else sdata.heightFrom = -1;
							if (heightto.length() > 0) {
								sdata.heightTo = Integer.parseInt(heightto.getText().toString());
								searchActive = true;
							} else sdata.heightTo = -1;
							//Breastsize
							if (breastfrom.length() > 0) {
								sdata.breastsizeFrom = Integer.parseInt(breastfrom.getText().toString());
								searchActive = true;
							} else sdata.breastsizeFrom = -1;
							if (breastto.length() > 0) {
								sdata.breastsizeTo = Integer.parseInt(breastto.getText().toString());
								searchActive = true;
							} else sdata.breastsizeTo = -1;
							
							sdata.search = searchText.getText().toString();
							sdata.nowavailable = savailable.isChecked();
							sdata.onlineAppoint = sappointment.isChecked();
							sdata.hasPortrait = filterhasimg.isChecked();
							sdata.searchFavorite = filterfav.isChecked();
							
							if (sdata.nowavailable) searchActive = true;
							if (sdata.onlineAppoint) searchActive = true;
							if (sdata.hasPortrait) searchActive = true;
							if (sdata.searchFavorite) searchActive = true;
							
							if (sdata.search.length() > 0) searchActive = true;
							
							// Location searches are paged and start at page 1, which advListTask
							// reads as "replace the list". Other searches use page 0 and append to
							// the list that searchAdvs emptied.
							if (sdata.withLocation) {
								sdata.page = 1;
								sdata.country = -1;
							} else sdata.page = 0;
							
							Button tsbutton = (Button) findViewById(R.id.topSearchBtn);
							if (searchActive) {
								tsbutton.setBackgroundResource(R.drawable.btn_search_active);
							} else {
								tsbutton.setBackgroundResource(R.drawable.btn_search);
							}
							hideContacts();
							hideChat();
							
							filterDialog.dismiss();
							searchAdvs(true);
						}
					});
					
					filterDialog.show();
				}
			});
			
			//Filter dialog end
			
			RelativeLayout maphider = (RelativeLayout) findViewById(R.id.mapHider);
			// Returns false, so the listener consumes no touch on the map cover.
			maphider.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return false;
				}
			});
			
			//Menu buttons
			Button mpartner = (Button) findViewById(R.id.mPartner);
			// Shows partner results with a reset filter. resetFilter calls sdata.reset, so the
			// service must be set after it, as here; the button's own text becomes the new title.
			mpartner.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					closeMenu();
					hideContacts();
					hideChat();
					TextView menutext = (TextView) findViewById(R.id.menuText);
					lastMenuText = ((Button) v).getText().toString();
					menutext.setText(lastMenuText);
					resetFilter();
					sdata.service = DataStructures.SPARTNER;
					
					searchAdvs(true);
				}
			});
			
			Button mmassage = (Button) findViewById(R.id.mMassage);
			// Same as the partner button, but for the massage service.
			mmassage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					closeMenu();
					hideContacts();
					hideChat();
					TextView menutext = (TextView) findViewById(R.id.menuText);
					lastMenuText = ((Button) v).getText().toString();
					menutext.setText(lastMenuText);
					resetFilter();
					
					sdata.service = DataStructures.SMASSAGE;
					searchAdvs(true);
				}
			});
			
			Button mFavorites = (Button) findViewById(R.id.mFavorites);
			// Lists the user's favourites of any service and gender. searchFavorite makes
			// advListTask fetch the favourites from the server before reading the database.
			mFavorites.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					closeMenu();
					hideContacts();
					hideChat();
					TextView menutext = (TextView) findViewById(R.id.menuText);
					lastMenuText = ((Button) v).getText().toString();
					menutext.setText(lastMenuText);
					resetFilter();
					sdata.service = -1;
					sdata.sex = -1;
					sdata.searchFavorite = true;
					
					searchAdvs(true);
				}
			});

			Button mContact = (Button) findViewById(R.id.mContact);
			// Shows the contact page under its own title. lastMenuText is left unchanged so that
			// hideContacts can restore the search title.
			mContact.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					TextView menutext = (TextView) findViewById(R.id.menuText);
					menutext.setText(getResources().getString(R.string.lang53));
					closeMenu();
					hideChat();
					showContacts();
				}
			});
			
			Button mTestim = (Button) findViewById(R.id.mTestim);
			// Closes the menu and opens the testimonial screen under request code 11.
			mTestim.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					closeMenu();
					hideChat();
					showTestim();
				}
			});
			
			Button mChat = (Button) findViewById(R.id.mChat);
			// Closes the menu and contact page and opens the chat, or the login or level error
			// when chat is not possible.
			mChat.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					closeMenu();
					hideContacts();
					showChat();
				}
			});
			
			//Menu end
			ladapter = new advListAdapter(this);
			
			GridView gridView = (GridView) findViewById(R.id.advList);
			AQuery aq = new AQuery(this);
			// AQuery binds the adapter to the grid and attaches the scroll listener below.
			aq.id(gridView).adapter(ladapter);
			aq.id(gridView).scrolled(new AbsListView.OnScrollListener(){
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
					// While a finger scrolls the list, the right drawer is locked open so the drag
					// cannot close it; it is unlocked again when scrolling stops.
					if (scrollState == SCROLL_STATE_IDLE) {
						android.support.v4.widget.DrawerLayout drawer = (android.support.v4.widget.DrawerLayout) findViewById(R.id.drawer_layout);
						drawer.setDrawerLockMode(android.support.v4.widget.DrawerLayout.LOCK_MODE_UNLOCKED, Gravity.END);
					} else if (scrollState == SCROLL_STATE_TOUCH_SCROLL) {
						android.support.v4.widget.DrawerLayout drawer = (android.support.v4.widget.DrawerLayout) findViewById(R.id.drawer_layout);
						drawer.setDrawerLockMode(android.support.v4.widget.DrawerLayout.LOCK_MODE_LOCKED_OPEN, Gravity.END);
					}
				}
				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
					// Requests the next page when the last row is visible, the list has more than
					// 99 rows and the adapter shows its progress row. onPostExecute only enables
					// that row for location results of more than 98 records. Example: 100 rows,
					// first visible 90 and 10 visible give 100, so the page goes up by one and
					// searchAdvs(false) keeps the current markers.
					if (listLoading) return;
					int currentpos = firstVisibleItem + visibleItemCount;
					if (totalItemCount > 99 && currentpos == totalItemCount && ladapter.showProgress) {
						sdata.page += 1;
						searchAdvs(false);
					}
				}
			});
			
			// A list click passes the record id. The handler closes the list, saves the camera for
			// Back, and sets mapCamUpdated so the coming zoom does not close the panel. It then
			// opens the first item in ladapter.items with that id.
			ladapter.setCustomClickListener(new advListAdapter.OnCustomClickListener() {
	            @Override
	            public void onEvent(View v, int selid) {
	            	closeList();
	            	
	            	lastVisibleRegion = mMap.getCameraPosition();
	            	mapCamUpdated = true;
	            	
	            	for (int i = 0; i < ladapter.items.size(); i++) {
		            	if (ladapter.items.get(i).id == selid) {
		            		zoomToMarkerShowPanel(i);
		            		break;
		            	}
	            	}
	            }
			});
			
			// Here selid is a position in itemsfilt, turned into an index in ladapter.items with
			// indexOf. When that record is the selected one, the bottom panel's favourite icon is
			// switched too. Any exception is only logged.
			ladapter.setCustomEventListener(new advListAdapter.OnCustomEventListener() {
	            @Override
	            public void onEvent(View v, int selid) {
	            	ImageButton favbtn = (ImageButton) v;
	            	DataStructures.advertiserData adata = ladapter.itemsfilt.get(selid);
	            	int markerId = ladapter.items.indexOf(adata);
	            	if (markerId == selmarkerId) {
		            	LinearLayout advinfo = (LinearLayout) findViewById(R.id.advShortInfo);
		        		ImageButton infofavbtn = (ImageButton) advinfo.findViewById(R.id.advAddFavBtn);
		        		
			            try {
		            		if (adata.favorite) {
				            	favbtn.setImageResource(R.drawable.favourite_icon);
								infofavbtn.setImageResource(R.drawable.favourite_icon);
								delFav(markerId);
			            	} else {
			            		favbtn.setImageResource(R.drawable.favourite_icon_active);
								infofavbtn.setImageResource(R.drawable.favourite_icon_active);
								addFav(markerId);
			            	}
						} catch (Exception e) {
							e.printStackTrace();
						}
	            	} else {
	            		try {
		            		if (adata.favorite) {
				            	favbtn.setImageResource(R.drawable.favourite_icon);
								delFav(markerId);
			            	} else {
			            		favbtn.setImageResource(R.drawable.favourite_icon_active);
								addFav(markerId);
			            	}
						} catch (Exception e) {
							e.printStackTrace();
						}
	            	}
	            }
			});
			
			// Toggles the right list drawer.
			Button changeviewbtn = (Button) findViewById(R.id.changeViewBtn);
			changeviewbtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					android.support.v4.widget.DrawerLayout drawer = (android.support.v4.widget.DrawerLayout) findViewById(R.id.drawer_layout);
					if (drawer.isDrawerOpen(Gravity.END)) {
						closeList();
					} else {
						openList();
					}
				}
			});
			
			//Login dialog
			loginDialog = new Dialog(mContext);
			// The login dialog is built once. Its content view is set again on every opening
			// below, which gives empty fields and requires the listeners to be attached again.
			loginDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			
			Button loginbtn = (Button) findViewById(R.id.loginBtn);
			// With a session id, this button logs out: it shows the progress cover, stops the
			// Globals connection timer, disconnects and runs logoutTask. Without one, it closes
			// the panel, menu and list and opens the login dialog.
			loginbtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (dhandler.sessId.length() != 0) {
						RelativeLayout proglay = (RelativeLayout) findViewById(R.id.proglay);
						proglay.setVisibility(View.VISIBLE);
						((Globals)getApplication()).conTimer.interrupt();
						((Globals)getApplication()).disconnect();
						new logoutTask().execute("");
					} else {
						hideAdvShortInfo(false);
						closeMenu();
						closeList();
						loginDialog.setContentView(R.layout.login_dialog);
						loginDialog.show();
						
						Button loginpbtn = (Button) loginDialog.findViewById(R.id.loginPBtn);
						loginpbtn.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								setLoginPage();
							}
						});
						
						Button regpbtn = (Button) loginDialog.findViewById(R.id.regPBtn);
						regpbtn.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								setRegPage();
							}
						});
						
						View.OnClickListener exitbtnli = new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// Keeps the soft keyboard hidden after the dialog closes.
								getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
								loginDialog.dismiss();
							}
						};
						
						Button cancelbtn = (Button) loginDialog.findViewById(R.id.dialogCancel);
						cancelbtn.setOnClickListener(exitbtnli);
						
						Button cancelbtn2 = (Button) loginDialog.findViewById(R.id.dialogCancel2);
						cancelbtn2.setOnClickListener(exitbtnli);
						
						Button loginbtn = (Button) loginDialog.findViewById(R.id.dialogLogin);
						loginbtn.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// Sends the typed name and password to loginTask in the
								// background. The dialog's progress cover stays visible until
								// onPostExecute hides it.
								TextView user = (TextView) loginDialog.findViewById(R.id.editUser);
								TextView pass = (TextView) loginDialog.findViewById(R.id.editPass);
								
								DataStructures.loginData logindata = new DataStructures.loginData();
								logindata.username = user.getText().toString();
								logindata.password = pass.getText().toString();
								
								RelativeLayout lproglay = (RelativeLayout) loginDialog.findViewById(R.id.loginProglay);
								lproglay.setVisibility(View.VISIBLE);
								
								new loginTask().execute(logindata);
							}
						});
						
						Button regbtn = (Button) loginDialog.findViewById(R.id.dialogRegister);
						regbtn.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								
								// Registration sends only a user name and an email address.
								TextView user = (TextView) loginDialog.findViewById(R.id.editUser2);
								TextView email = (TextView) loginDialog.findViewById(R.id.editEmail);
								
								DataStructures.loginData regdata = new DataStructures.loginData();
								regdata.username = user.getText().toString();
								regdata.email = email.getText().toString();
								
								RelativeLayout lproglay = (RelativeLayout) loginDialog.findViewById(R.id.loginProglay);
								lproglay.setVisibility(View.VISIBLE);
								
								new registerTask().execute(regdata);
							}
						});
					} 
				}
			});
			//Login dialog end
			
			android.support.v4.widget.DrawerLayout drawer = (android.support.v4.widget.DrawerLayout) findViewById(R.id.drawer_layout);
			// Every drawer state change refreshes the list and the view-switch icon.
			android.support.v4.widget.DrawerLayout.SimpleDrawerListener drawerListener = new android.support.v4.widget.DrawerLayout.SimpleDrawerListener() {
				
				@Override
				public void onDrawerStateChanged (int newState) {
					updatechangeViewBtn();
				}
			};
			drawer.setDrawerListener(drawerListener);
			
			SlidingUpPanelLayout slay = (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);
			slay.setCoveredFadeColor(0xffffff);
			slay.setPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
	            @Override
	            public void onPanelSlide(View panel, float slideOffset) {
	            }

	            @Override
	            public void onPanelCollapsed(View panel) {
	            	SlidingUpPanelLayout slay = (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);
	            	// isExpanded is checked again. When it is false, the marker selection is
	            	// removed; otherwise the selected record is flagged as selected again.
	            	if (!slay.isExpanded()) {
		            	removeMarkerSelection();
	            	} else {
	            		DataStructures.advertiserData advdata = ladapter.items.get(selmarkerId);
						if (advdata != null) {
							advdata.selected = true;
						}
	            	}
	            }

	            @Override
	            public void onPanelExpanded(View panel) {
	            }

	            @Override
	            public void onPanelAnchored(View panel) {
	            }
	        });

			// First search with the default partner filter; the progress cover appears only if it
			// takes more than 400 ms.
			searchAdvs(true);
		}
	}
	
	/**
	 * Shows the login page of the dialog and styles its tab as the current one; setRegPage does
	 * the reverse. registerTask calls this after a successful sign-up.
	 */
	public void setLoginPage()
	{
		Button loginpbtn = (Button) loginDialog.findViewById(R.id.loginPBtn);
		Button regpbtn = (Button) loginDialog.findViewById(R.id.regPBtn);
		LinearLayout loginlay = (LinearLayout) loginDialog.findViewById(R.id.loginLay);
		LinearLayout reglay = (LinearLayout) loginDialog.findViewById(R.id.regLay);
		
		loginpbtn.setBackgroundColor(Color.parseColor("#FFFBEA"));
		loginpbtn.setTextColor(Color.parseColor("#CC2952"));
		loginpbtn.setTypeface(Typeface.DEFAULT);
		
		regpbtn.setBackgroundResource(R.drawable.border9b);
		regpbtn.setTypeface(Typeface.DEFAULT_BOLD);
		regpbtn.setTextColor(Color.parseColor("#BA9606"));
		
		reglay.setVisibility(View.GONE);
		loginlay.setVisibility(View.VISIBLE);
	}
	
	public void setRegPage()
	{
		Button loginpbtn = (Button) loginDialog.findViewById(R.id.loginPBtn);
		Button regpbtn = (Button) loginDialog.findViewById(R.id.regPBtn);
		LinearLayout loginlay = (LinearLayout) loginDialog.findViewById(R.id.loginLay);
		LinearLayout reglay = (LinearLayout) loginDialog.findViewById(R.id.regLay);
		
		loginpbtn.setTypeface(Typeface.DEFAULT_BOLD);
		loginpbtn.setBackgroundColor(Color.parseColor("#ffeb99"));
		loginpbtn.setTextColor(Color.parseColor("#BA9606"));
		
		regpbtn.setBackgroundResource(R.drawable.border9);
		regpbtn.setTypeface(Typeface.DEFAULT);
		regpbtn.setTextColor(Color.parseColor("#CC2952"));
		
		loginlay.setVisibility(View.GONE);
		reglay.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Counts any active network as connected. It is used only to choose the text of error
	 * messages.
	 */
	private boolean isNetworkConnected() {
		  ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		  NetworkInfo ni = cm.getActiveNetworkInfo();
		  if (ni == null) {
		   // There are no active networks.
		   return false;
		  } else
		   return true;
	}
	
	/**
	 * Flips one gender tile, using the button's enabled state as the "not chosen" marker. An
	 * enabled tile gets the active image and text colour and is disabled; a disabled one goes
	 * back. The return is the state before the flip, so true means the tile is chosen now. Only
	 * ids below 4 reach the flip.
	 */
	public boolean filterTogle(Dialog dialog, int id)
	{
		Button btn = null;
		TextView tv = null;
		boolean isselected = false;
		if (id == DataStructures.SFEMALE)
		{
			btn = (Button) dialog.findViewById(R.id.filterWomanBtn);
			tv = (TextView) dialog.findViewById(R.id.dialogT1);
			if (btn.isEnabled()) {
				btn.setBackgroundResource(R.drawable.female_big_active);
			} else {
				btn.setBackgroundResource(R.drawable.female_big);
			}
		} else if (id == DataStructures.SCOUPLE) {
			btn = (Button) dialog.findViewById(R.id.filterCoupleBtn);
			tv = (TextView) dialog.findViewById(R.id.dialogT2);
			if (btn.isEnabled()) {
				btn.setBackgroundResource(R.drawable.twofemale_big_active);
			} else {
				btn.setBackgroundResource(R.drawable.twofemale_big);
			}
		} else if (id == DataStructures.SMALE) {
			btn = (Button) dialog.findViewById(R.id.filterManBtn);
			tv = (TextView) dialog.findViewById(R.id.dialogT3);
			if (btn.isEnabled()) {
				btn.setBackgroundResource(R.drawable.male_big_active);
			} else {
				btn.setBackgroundResource(R.drawable.male_big);
			}
		} else if (id == DataStructures.STRANS) {
			btn = (Button) dialog.findViewById(R.id.filterTransBtn);
			tv = (TextView) dialog.findViewById(R.id.dialogT4);
			if (btn.isEnabled()) {
				btn.setBackgroundResource(R.drawable.transgender_big_active);
			} else {
				btn.setBackgroundResource(R.drawable.transgender_big);
			}
		}
		
		if (id < 4) {
			if (btn.isEnabled()) {
				tv.setTextColor(Color.parseColor("#CC2952"));
			} else {
				tv.setTextColor(Color.parseColor("#DDB71D"));
			}
			isselected = btn.isEnabled();
			btn.setEnabled(btn.isEnabled() ? false : true);
		}
		
		return isselected;
	}
	
	/**
	 * Sets a tile to chosen (Active) or not chosen instead of flipping it, with the same images,
	 * colours and enabled marker as filterTogle. A negative id, meaning no tile, does nothing, and
	 * the result is always false.
	 */
	public boolean filterTogleSet(Dialog dialog, int id, boolean Active)
	{
		Button btn = null;
		TextView tv = null;
		
		if (id >= 0)
		{
			if (id == DataStructures.SFEMALE)
			{
				btn = (Button) dialog.findViewById(R.id.filterWomanBtn);
				tv = (TextView) dialog.findViewById(R.id.dialogT1);
				if (Active) {
					btn.setBackgroundResource(R.drawable.female_big_active);
				} else {
					btn.setBackgroundResource(R.drawable.female_big);
				}
			} else if (id == DataStructures.SCOUPLE) {
				btn = (Button) dialog.findViewById(R.id.filterCoupleBtn);
				tv = (TextView) dialog.findViewById(R.id.dialogT2);
				if (Active) {
					btn.setBackgroundResource(R.drawable.twofemale_big_active);
				} else {
					btn.setBackgroundResource(R.drawable.twofemale_big);
				}
			} else if (id == DataStructures.SMALE) {
				btn = (Button) dialog.findViewById(R.id.filterManBtn);
				tv = (TextView) dialog.findViewById(R.id.dialogT3);
				if (Active) {
					btn.setBackgroundResource(R.drawable.male_big_active);
				} else {
					btn.setBackgroundResource(R.drawable.male_big);
				}
			} else if (id == DataStructures.STRANS) {
				btn = (Button) dialog.findViewById(R.id.filterTransBtn);
				tv = (TextView) dialog.findViewById(R.id.dialogT4);
				if (Active) {
					btn.setBackgroundResource(R.drawable.transgender_big_active);
				} else {
					btn.setBackgroundResource(R.drawable.transgender_big);
				}
			}
			
			if (id < 4) {
				if (Active) {
					tv.setTextColor(Color.parseColor("#CC2952"));
				} else {
					tv.setTextColor(Color.parseColor("#DDB71D"));
				}
				btn.setEnabled(Active ? false : true);
			}
		}
		return false;
	}
	
	/**
	 * Closes the list and the panel first, so only the menu is open.
	 */
	private void openMenu() {
		this.closeList();
		this.hideAdvShortInfo(false);
		final android.support.v4.widget.DrawerLayout drawer = (android.support.v4.widget.DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.openDrawer(Gravity.START);
	}
	
	private void closeMenu() {
		final android.support.v4.widget.DrawerLayout drawer = (android.support.v4.widget.DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(Gravity.START);
	}
	
	//LISTING PART
	private void openList() {
		// Opens the list drawer after closing the menu, panel and contact page.
		this.closeMenu();
		this.hideAdvShortInfo(false);
		this.hideContacts();
		this.hideChat();
		final android.support.v4.widget.DrawerLayout drawer = (android.support.v4.widget.DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.openDrawer(Gravity.END);
         
        // When the camera or favourites changed, the list is refreshed once, except for location
        // searches. The empty-list text shows when the filtered list has no rows.
        if (listNeedRefilter)
        {
        	if (!sdata.withLocation) ladapter.notifyDataSetChanged();
        	listNeedRefilter = false;
        }
        TextView emptyListText = (TextView) findViewById(R.id.emptyListText);
        if (ladapter.itemsfilt.size() > 0) {
        	emptyListText.setVisibility(View.GONE);
        } else {
        	emptyListText.setVisibility(View.VISIBLE);
        }
	}
	
	private void closeList() {
		final android.support.v4.widget.DrawerLayout drawer = (android.support.v4.widget.DrawerLayout) findViewById(R.id.drawer_layout);
		drawer.closeDrawer(Gravity.END);
	}
	
	/**
	 * Returns the filter to its defaults in both sdata and the dialog and clears the active-search
	 * look. Callers set the service or favourites flag after it, because sdata.reset would undo
	 * them.
	 */
	public void resetFilter()
	{
		sdata.reset();
		resetFillterDialog();
		
		Spinner category = (Spinner) filterDialog.findViewById(R.id.category);
		category.setSelection(0);
		searchActive = false;
		Button tsbutton = (Button) findViewById(R.id.topSearchBtn);
		tsbutton.setBackgroundResource(R.drawable.btn_search);
	}
	
	/**
	 * Clears the dialog widgets to their defaults, which the OK handler then reads back. For the
	 * gender, the current tile is flipped off and female is set on. With male chosen, the male
	 * tile flips back and female becomes chosen; with female chosen, it flips off and is then set
	 * on again.
	 */
	public void resetFillterDialog() {
		Spinner country = (Spinner) filterDialog.findViewById(R.id.country);
		Spinner county = (Spinner) filterDialog.findViewById(R.id.county);
		Spinner city = (Spinner) filterDialog.findViewById(R.id.city);
		CheckBox savailable = (CheckBox) filterDialog.findViewById(R.id.filterNowOnlineCB);
		CheckBox sappointment = (CheckBox) filterDialog.findViewById(R.id.filterOnlineTimeCB);
		CheckBox filterhasimg = (CheckBox) filterDialog.findViewById(R.id.filterHasImgCB);
		CheckBox filterfav = (CheckBox) filterDialog.findViewById(R.id.filterFavCB);
		
		EditText stext = (EditText) filterDialog.findViewById(R.id.searchText);
		EditText agefrom = (EditText) filterDialog.findViewById(R.id.ageFrom);
		EditText ageto = (EditText) filterDialog.findViewById(R.id.ageTo);
		EditText weightfrom = (EditText) filterDialog.findViewById(R.id.weightFrom);
		EditText weightto = (EditText) filterDialog.findViewById(R.id.weightTo);
		EditText heightfrom = (EditText) filterDialog.findViewById(R.id.heightFrom);
		EditText heightto = (EditText) filterDialog.findViewById(R.id.heightTo);
		EditText breastfrom = (EditText) filterDialog.findViewById(R.id.breastFrom);
		EditText breastto = (EditText) filterDialog.findViewById(R.id.breastTo);
		
		Spinner physique = (Spinner) filterDialog.findViewById(R.id.physique);
		
		country.setSelection(1);
		county.setSelection(0);
		city.setSelection(0);
		stext.setText("");
		agefrom.setText("");
		ageto.setText("");
		weightfrom.setText("");
		weightto.setText("");
		heightfrom.setText("");
		heightto.setText("");
		breastfrom.setText("");
		breastto.setText("");
		physique.setSelection(0);
		
		savailable.setChecked(false);
		sappointment.setChecked(false);
		filterhasimg.setChecked(false);
		filterfav.setChecked(false);
		
		if (selGenderFilt != -1) filterTogle(filterDialog, selGenderFilt);
		selGenderFilt = DataStructures.SFEMALE;
		filterTogleSet(filterDialog, selGenderFilt, true);
	}
	
	
	/**
	 * Starts a search with the current sdata. A fresh search (showprogr true and no corner bounds)
	 * first empties the map, panel, selection, list, points and clusters; paging passes false and
	 * keeps them. It then stores the device position in sdata if GPS gives one and runs
	 * advListTask.
	 */
	public void searchAdvs(boolean showprogr)
	{
		listLoading = true;
		
		mMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
		if (!sdata.withCorners && showprogr) {
			//clear Markers here
			mMap.clear();
			hideAdvShortInfo(true);
			selmarkerId = -1;
			ladapter.items.clear();
			inputPoints.clear();
			ladapter.notifyDataSetChanged();
			if (clusterkraf != null) clusterkraf.clear();
			
			phandler = new Handler(); 
			// The progress cover only shows if the result takes more than 400 ms; onPostExecute
			// removes this callback.
			phandler.postDelayed(progressDelay, 400);
		}
		
		GPSTracker mGPS = new GPSTracker(mContext);
		if(mGPS.canGetLocation){
			Double glat = mGPS.getLatitude();
			Double glong = mGPS.getLongitude();
			sdata.location = new LatLng(glat, glong);
		} else {
			// Without a position, a location search becomes a normal one and the user is told.
			if (sdata.withLocation) {
				((Globals)getApplication()).ShowMessage(mContext, getResources().getString(R.string.lang75), getResources().getString(R.string.lang1), false);
				sdata.withLocation = false;
			}
		}
		
		new advListTask().execute(sdata);
	}
	
	private final Runnable progressDelay = new Runnable() {
        public void run() {
        	RelativeLayout proglay = (RelativeLayout) findViewById(R.id.proglay);
			proglay.setVisibility(View.VISIBLE);
        }
    };
	
	
	
	/**
	 * Centres the camera on the device with 50000 m across the screen and returns true. With no
	 * position it returns false, so the caller can fit the markers instead.
	 */
	public boolean zoomToPosition()
	{
		boolean zoomed;
		GPSTracker mGPS = new GPSTracker(mContext);
		if(mGPS.canGetLocation){
			Double glat = mGPS.getLatitude();
			Double glong = mGPS.getLongitude();
			
			int zooml = calculateZoomLevel(50000);
			CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(new LatLng(glat, glong), zooml);
			mMap.animateCamera(cu);
			zoomed = true;
		} else {
			zoomed = false;
		}
		return zoomed;
	}
	
	/**
	 * Finds the first zoom level at which the start value times the screen width in pixels is at
	 * most meterRange, halving the value per level. Example: 1080 px and 50000 m; 24914.6 × 1080
	 * is about 26.9 million, ten halvings bring it to about 26277, so the result is 11.
	 */
	private int calculateZoomLevel(int meterRange) {
	    DisplayMetrics metrics = new DisplayMetrics();
	    getWindowManager().getDefaultDisplay().getMetrics(metrics);

	    double widthInPixels = metrics.widthPixels;
	    double metersPerPixel = 24914.6;
	    int zoomLevel = 1;
	    while ((metersPerPixel * widthInPixels) > meterRange) {
	        metersPerPixel /= 2;
	        ++zoomLevel;
	    }
	    return zoomLevel;
	}
	
	//ClusterKRAF
	private void initClusterkraf() {
		// Creates the cluster manager only when the map exists and there are points; otherwise
		// clusterkraf stays null and the next result tries again. A click on a cluster zooms to
		// its bounds, and a click on a single point shows its info window.
		Log.d("MYTAG", "KRAFTCREATE");
		if(mMap != null && inputPoints != null && inputPoints.size() > 0) {
            Options op = new Options();
            op.setClusterClickBehavior(Options.ClusterClickBehavior.ZOOM_TO_BOUNDS);
            op.setClusterInfoWindowClickBehavior(Options.ClusterInfoWindowClickBehavior.NO_OP);
            op.setSinglePointClickBehavior(Options.SinglePointClickBehavior.SHOW_INFO_WINDOW);
            
            op.setOnMarkerClickDownstreamListener(new OnMarkerClickDownstreamListener() {
                /**
                 * @return true if you handled it and Clusterkraf shouldn't.
                 */
                @Override
                public boolean onMarkerClick(Marker marker, ClusterPoint cluster) {
                	mapCamUpdated = true;
                	Log.d("MYTAG", "SELS");
                	// A click on a cluster of one selects its record. The old selection's icon is
                	// restored, the marker and its index are stored, and the record is flagged and
                	// given the selected icon. The panel is then filled and opened. The tag is the
                	// record object that onPostExecute placed in the InputPoint and that also sits
                	// in ladapter.items, so indexOf finds it.
                	if (cluster != null && cluster.size() == 1) {
                		DataStructures.advertiserData advdata = (DataStructures.advertiserData) cluster.getPointAtOffset(0).getTag();
                		Log.d("MYTAG", "SEL:"+advdata.selected);
                		removeMarkerSelection();
                		
                		selMarker = marker;
                		
                		selmarkerId = ladapter.items.indexOf(advdata);
						
                		advdata = ladapter.items.get(selmarkerId);
                		advdata.selected = true;
                		try {
                			if (advdata.favorite) {
				            	marker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.pin_fav_selected));
				            } else {
				            	marker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.pin_selected));
				            }
		            	} catch (Exception e) {
							e.printStackTrace();
						}
                	
                		fillInfoPanel(advdata, false);
						showAdvShortInfo();
                	}
                	// Returning false lets Clusterkraf go on with its own click handling.
                	return false;
                }
            });
            
            
            
            op.setOnMapChangeDownstreamListener(new OnMapChangeDownstreamListener() {
				@Override
				public void onCameraChange(CameraPosition cameraPosition) {
					// Stores the visible area in the adapter for list filtering and marks the list
					// for a refresh. The first change after an app-made move only clears
					// mapCamUpdated. Any other change unflags the selected record and collapses
					// the panel.
					ladapter.visibleRegion = mMap.getProjection().getVisibleRegion().latLngBounds;
					listNeedRefilter = true;
					if (mapCamUpdated)
					{
						mapCamUpdated = false;
					} else {
						if (selmarkerId != -1) {
							//Cancel selection
							ladapter.items.get(selmarkerId).selected = false;
						}
						hideAdvShortInfo(false);
					}
				}
            });
            // markers closer than 50 dp are joined in the same cluster
            op.setPixelDistanceToJoinCluster(Math.round(50*dens));
            op.setExpandBoundsFactor(0.5);
            // in ZOOM_TO_BOUNDS mode, pad the bounds by 15 dp
            op.setZoomToBoundsPadding(Math.round(15*dens));
            op.setTransitionInterpolator(new OvershootInterpolator());
            op.setMarkerOptionsChooser(new ToastedMarkerOptionsChooser(this));
            clusterkraf = new Clusterkraf(mMap, op, inputPoints);
            
            // When a cluster cannot be opened further, the list drawer opens instead.
            clusterkraf.setOnClusterCantOpenListener(new Clusterkraf.OnClusterCantOpen(){
				@Override
				public void onEvent() {
					openList();
				}
            });
        }
	}
	//ClusterKRAF end
	
	public void fillInfoPanel(DataStructures.advertiserData advdata, boolean defaultMode)
	{
		// Fills the bottom panel with one record and resizes it, but does not expand it.
		// defaultMode shows the extra view used when the first result is filled in automatically.
		// Colours follow the service, and the favourite button only shows for a logged-in user.
		// Padding is in dp: 10, 5 and 8 dp become 30, 15 and 24 px at density 3.
		LinearLayout advinfo = (LinearLayout) findViewById(R.id.advShortInfo);
		ImageButton favbtn = (ImageButton) advinfo.findViewById(R.id.advAddFavBtn);
		TextView advname = (TextView) advinfo.findViewById(R.id.advName);
		TextView advage = (TextView) advinfo.findViewById(R.id.advAge);
		TextView adavailable = (TextView) advinfo.findViewById(R.id.advAvailable);
		TextView advphone = (TextView) advinfo.findViewById(R.id.advPhoneText);
		TextView advnavtext = (TextView) advinfo.findViewById(R.id.advNavText);
		
		LinearLayout advshortinfop = (LinearLayout) findViewById(R.id.advShortInfoPanel);
		LinearLayout advshort1 = (LinearLayout) findViewById(R.id.advShort1);
		LinearLayout advshort2 = (LinearLayout) findViewById(R.id.advShort2);
		LinearLayout advshort3 = (LinearLayout) findViewById(R.id.advShort3);
		LinearLayout coworkerslay = (LinearLayout) findViewById(R.id.coworkersLay);
		
		
		if (advdata.service == DataStructures.SPARTNER) {
			advshortinfop.setBackgroundColor(Color.parseColor("#FFE8D7"));
	    	advshort1.setBackgroundResource(R.drawable.border_red_partner);
	    	advshort2.setBackgroundResource(R.drawable.border_red_partner);
	    	advshort3.setBackgroundResource(R.drawable.border_red_partner);
	    	coworkerslay.setBackgroundResource(R.drawable.border_red_partner);
		} else {
			advshortinfop.setBackgroundColor(Color.parseColor("#FFFBEA"));
	    	advshort1.setBackgroundResource(R.drawable.border_red);
	    	advshort2.setBackgroundResource(R.drawable.border_red);
	    	advshort3.setBackgroundResource(R.drawable.border_red);
	    	coworkerslay.setBackgroundResource(R.drawable.border_red);
		}
		int psize1 = Math.round(10*dens);
		int psize2 = Math.round(5*dens);
		int psize3 = Math.round(8*dens);
		advshort1.setPadding(psize1, psize2, psize1, psize1);
		advshort2.setPadding(psize1, psize3, psize1, psize3);
		advshort3.setPadding(psize1, psize2, psize1, psize2);
		coworkerslay.setPadding(psize1, psize1, psize1, psize1);
		
		if (dhandler.logined) {
			favbtn.setVisibility(View.VISIBLE);
			if (advdata.favorite) {
				favbtn.setImageResource(R.drawable.favourite_icon_active);
			} else {
				favbtn.setImageResource(R.drawable.favourite_icon);
			}
		} else {
			favbtn.setVisibility(View.GONE);
		}
		advname.setText(advdata.name);
		
		// Builds the short info line. Age 25, height 170 and weight 60 give "25 lang58, 170
		// lang59, 60 lang60". With only the age, "25 lang58, " is cut at the first comma, and with
		// none of the three, lang82 is shown.
		String infotext = "";
		if (advdata.age != 0) {
			infotext += advdata.age+" "+getResources().getString(R.string.lang58)+", ";
		}
		if (advdata.weight != 0) {
			if (advdata.height != 0) {
				infotext += advdata.height+" "+getResources().getString(R.string.lang59)+", "+advdata.weight+" "+getResources().getString(R.string.lang60);
			} else {
				infotext += advdata.weight+" "+getResources().getString(R.string.lang60);
			}
		} else if (advdata.height != 0) {
			infotext += advdata.height+" "+getResources().getString(R.string.lang59);
		} else {
			if (infotext.length() > 2) infotext = infotext.substring(0, infotext.indexOf(","));
		}
		
		if (infotext.length() == 0) infotext = getResources().getString(R.string.lang82);
		
		advage.setText(infotext);
		
		if (defaultMode) {
			findViewById(R.id.advNearest).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.advNearest).setVisibility(View.GONE);
		}
		// Equal start and end hours show the lang44 text; otherwise, for example, 8 and 20 give
		// "lang61: 8:00 - 20:00".
		if (advdata.availableFrom == advdata.availableTo) {
			adavailable.setText(getResources().getString(R.string.lang44));
		} else {
			adavailable.setText(getResources().getString(R.string.lang61)+": "+advdata.availableFrom+":00 - "+advdata.availableTo+":00");
		}
		advphone.setText(advdata.phone);
		
		// Looks up the county and city names by id in the countrys tree. Each level is searched
		// only once the level above is found and its id is above -1, and a missing id leaves that
		// name empty.
		String countyName = "";
		String cityName = "";
		if (advdata.country > -1) {
			for (int i =0; i < countrys.size(); i++) {
				if (countrys.get(i).id == advdata.country) {
					if (advdata.county > -1) {
						for (int j =0; j < (countrys.get(i).countys.size()); j++) {
							if (countrys.get(i).countys.get(j).id == advdata.county) {
								countyName = countrys.get(i).countys.get(j).name;
								if (advdata.city > -1) {
									for (int k =0; k < (countrys.get(i).countys.get(j).citys.size()); k++) {
										if (countrys.get(i).countys.get(j).citys.get(k).id == advdata.city) {
											cityName = countrys.get(i).countys.get(j).citys.get(k).name;
											break;
										}
									}
								}
								break;
							}
						}
					}
					break;
				}
			}
		}
		String addrtext = generateAddrText(countyName, cityName, advdata.distance);
		advnavtext.setText(addrtext);
		if (advdata.sex == DataStructures.SFEMALE) {
			advname.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.female, 0);
		} else if (advdata.sex == DataStructures.SMALE) {
			advname.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.male, 0);
		} else if (advdata.sex == DataStructures.SCOUPLE) {
			advname.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.twofemale, 0);
		} else if (advdata.sex == DataStructures.STRANS) {
			advname.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.transgender, 0);
		}
		
		if (advdata.hasCoworkers) {
			coworkerslay.setVisibility(View.VISIBLE);
		} else {
			coworkerslay.setVisibility(View.GONE);
		}
		
		Bitmap placeholder = BitmapFactory.decodeResource(getResources(), R.drawable.placeholder);
		AQuery aq = new AQuery(mContext);
		// AQuery loads the picture, showing the placeholder meanwhile, and fades it in.
		aq.id(R.id.advPic).image(advdata.imgUrl, true, true, 0, R.drawable.placeholder, placeholder, AQuery.FADE_IN);
		
		// resizeBottomPanel(true) re-expands the panel only if it is already expanded, so the new
		// height takes effect.
		resizeBottomPanel(true);
	}
	
	/**
	 * Sizes the sliding panel to its content. In landscape, the lower rows and coworkers are
	 * hidden; in portrait, the two rows return, while coworkers keeps the visibility fillInfoPanel
	 * gave it. The panel is measured at the exact screen width, and the shadow height is added.
	 */
	public void resizeBottomPanel(boolean expand)
	{
		SlidingUpPanelLayout slay = (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);
		LinearLayout infopanel = (LinearLayout) findViewById(R.id.advShortInfo);
		ImageView panelshadow = (ImageView) findViewById(R.id.panelShadow);
		LinearLayout advshort2 = (LinearLayout) findViewById(R.id.advShort2);
		LinearLayout advshort3 = (LinearLayout) findViewById(R.id.advShort3);
		LinearLayout coworkerslay = (LinearLayout) findViewById(R.id.coworkersLay);
		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			//Hide lines
			Log.d("MYTAG", "LAND");
			advshort2.setVisibility(View.GONE);
			advshort3.setVisibility(View.GONE);
			coworkerslay.setVisibility(View.GONE);
		} else {
			Log.d("MYTAG", "PORT");
			advshort2.setVisibility(View.VISIBLE);
			advshort3.setVisibility(View.VISIBLE);
		}
		
		DisplayMetrics metrics = new DisplayMetrics();
	    getWindowManager().getDefaultDisplay().getMetrics(metrics);
	    
	    int widthMeasureSpec = android.view.View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, android.view.View.MeasureSpec.EXACTLY);
		// A measure spec of 0 has the UNSPECIFIED mode, so the panel takes its full natural
		// height.
		infopanel.measure(widthMeasureSpec, 0);
		slay.setFixedFullSize(infopanel.getMeasuredHeight() + panelshadow.getHeight());
		
		if (slay.isExpanded() && expand) slay.expandPane();
	}
	
	/**
	 * Builds the address line, with the distance in metres. 850 gives "850 lang63", 12345 gives
	 * "12.3 lang62", 150000 gives "150 lang62", and exactly 1000 stays "1000 lang63". With a
	 * county name, the distance goes on a new line in parentheses. Without one, only the distance
	 * remains, or an empty string for a distance of 0.
	 */
	public String generateAddrText(String countyName, String cityName, int distance)
	{
		String addrtext;
		String disttext = "";
		
		if (distance > 0) {
			if (distance > 1000) {
				if (distance > 100000) disttext = String.format("%.0f", ((float) distance / 1000))+" "+getResources().getString(R.string.lang62);
				else disttext = String.format("%.1f", ((float) distance / 1000))+" "+getResources().getString(R.string.lang62);
			} else disttext = distance+" "+getResources().getString(R.string.lang63);
		}
		
		if (countyName.length() > 0) {
			if (disttext.length() > 0) disttext = "\n("+disttext+")";
			if (cityName.length() > 0) {
				addrtext = countyName+", "+cityName+disttext;
			} else {
				addrtext = countyName+disttext;
			}
		} else {
			addrtext = disttext;
		}
		return addrtext;
	}
	
	/**
	 * Fits the camera to the visible records, or to the search corners when there are no points,
	 * with 20 dp padding. Both the end and the cancel of the animation set mapCamUpdated.
	 */
	public void zoomToMarkers()
	{
		LatLngBounds.Builder builder = null;
		if (inputPoints.size() > 0) {
			builder = new LatLngBounds.Builder();
			for (int i = 0; i < ladapter.items.size(); i++) {
				if (ladapter.items.get(i).visible) {
					builder.include(ladapter.items.get(i).location);
				}
			}
		} else if (sdata.withCorners) {
			builder = new LatLngBounds.Builder();
			builder.include(sdata.cornerA);
			builder.include(sdata.cornerB);
		} 
		if (builder != null) {
			LatLngBounds bounds = builder.build();
			
			CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, Math.round(20*dens));
			mMap.animateCamera(cu, new GoogleMap.CancelableCallback() {
				@Override
				public void onFinish() {
					mapCamUpdated = true;
				}
				@Override
				public void onCancel() {
					mapCamUpdated = true;
				}
			});
		}
	}
	
	/**
	 * Loads one search result. doInBackground reads the database through DataHandler and merges
	 * the records into ladapter.items; onPostExecute updates the UI, the map points and the
	 * camera. A null result means the first start found nothing at all and leads to the start
	 * error dialog.
	 */
	public class advListTask extends AsyncTask<DataStructures.searchData, Void, ArrayList<DataStructures.advertiserData>>  {
		@Override
		protected ArrayList<DataStructures.advertiserData> doInBackground(
				DataStructures.searchData... searchdata) {
			
			int getcnt = 0;
			// On the first run only, the network sync happens when checkSyncTime allows it,
			// followed by the two profile loads. getcnt counts the records fetched and otherwise
			// stays 0.
			if (appStart == 0) {
				if (dhandler.checkSyncTime()) {
					getcnt = dhandler.getAdvlistFromNet();
					dhandler.getAdvProfile(0, false);
					dhandler.getAdvProfile(0, true);
					Log.d("SYNCING", "FirstGet: "+getcnt);
				}
				appStart = 1;
			}
			
			ladapter.showFavs = dhandler.logined;
			// For a favourites search, the user's favourites are fetched before the database is
			// read.
			if (sdata.searchFavorite) dhandler.userGetFavs();
			
			DataStructures.advertisersData data = dhandler.getAdvlistFromDB(searchdata[0]);
			
			ArrayList<DataStructures.advertiserData> resp;
			// The result is null only on the first display, when the database result is empty and
			// nothing was fetched. Later empty results are returned as an empty list.
			if (appStart == 1 && data.list.size() == 0 && getcnt == 0) {
				resp = null;
			} else {
				// ArrayList.clone makes a shallow copy, so the lists are new but the country and
				// record objects are shared with the database result.
				countrys = (ArrayList<DataStructures.AddrCountry>) data.countrys.clone();
				((Globals)getApplication()).setCountrys(countrys);
				ladapter.setCountrys(countrys);
				resp = data.list;
				ArrayList<DataStructures.advertiserData> resp2 = new ArrayList<DataStructures.advertiserData>();
				// Page 1 without corners, the first page of a location search, replaces the list.
				// Corner searches and later location pages skip ids already listed, append only
				// the new records and return only those, so the map gets no duplicate markers.
				// Other searches append everything to the list that searchAdvs emptied.
				if (sdata.page == 1 && !sdata.withCorners) {
					ladapter.items = (ArrayList<DataStructures.advertiserData>) resp.clone();
				} else {
					if (sdata.withCorners || sdata.withLocation) {
						for (int i = 0; i < resp.size(); i++) {
							boolean found = false;
							int id = resp.get(i).id;
							
							for (int j = 0; j < ladapter.items.size(); j++) {
								if (ladapter.items.get(j).id == id) {
									found = true;
									break;
								}
							}
							if (!found) resp2.add(resp.get(i));
						}
						
						ladapter.items.addAll(resp2);
						resp = resp2;
					} else {
						ladapter.items.addAll(resp);
					}
				}
			}
			return resp;
		}
		@Override
		protected void onPostExecute(ArrayList<DataStructures.advertiserData> resp) {
			long startnow;
			long endnow;
			startnow = SystemClock.uptimeMillis();
			listLoading = false;
			
			// Cancels the pending progress cover and hides it if it was already shown.
			if (phandler != null) {
				phandler.removeCallbacks(progressDelay);
				phandler = null;
				
				RelativeLayout proglay = (RelativeLayout) findViewById(R.id.proglay);
				proglay.setVisibility(View.GONE);
			}
			if (resp != null) {
				FrameLayout splash = (FrameLayout) findViewById(R.id.splash);
				splash.setVisibility(View.GONE);
				
				Log.d("MYTAG", "Size:"+resp.size());
				
				// Only location results of more than 98 records enable the progress row, which
				// lets onScroll load the next page.
				if (sdata.withLocation && resp.size() > 98) {
					ladapter.showProgress = true;
				} else {
					ladapter.showProgress = false;
				}
				
				ladapter.notifyDataSetChanged();
	            
				// Only visible records become map points. They are added to inputPoints and either
				// create the clusters or are appended to them.
				ArrayList<InputPoint> points = new ArrayList<InputPoint>();
				for (int i = 0; i < resp.size(); i++) {
					if (resp.get(i).visible) {
						InputPoint inputPoint = new InputPoint(resp.get(i).location, resp.get(i));
						points.add(inputPoint);
					}
	            }
				inputPoints.addAll(points);
				
				if (clusterkraf == null) {
					initClusterkraf();
				} else {
					clusterkraf.addAll(points);
				}
				
				if (sdata.service == DataStructures.SMASSAGE) {
					GridView view = (GridView) findViewById(R.id.advList);
					view.setBackgroundColor(Color.parseColor("#FFFBEA"));
					TextView emptyList = (TextView) findViewById(R.id.emptyListText);
					emptyList.setBackgroundColor(Color.parseColor("#FFFBEA"));
				} else {
					GridView view = (GridView) findViewById(R.id.advList);
					view.setBackgroundColor(Color.parseColor("#FFE8D7"));
					TextView emptyList = (TextView) findViewById(R.id.emptyListText);
					emptyList.setBackgroundColor(Color.parseColor("#FFE8D7"));
				}

				// Cleared here; zoomToMarkers sets it again when its animation ends or is
				// cancelled.
				mapCamUpdated = false;
				
				SlidingUpPanelLayout slay = (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);
				if (inputPoints.size() > 0) {
					// The panel is pre-filled with the first record and selmarkerId is set to 0
					// without expanding the panel. Sliding is turned off when there are no points.
					fillInfoPanel(ladapter.items.get(0), true);
					selmarkerId = 0;
					slay.setSlidingEnabled(true);
				} else {
					slay.setSlidingEnabled(false);
				}
				
				Log.d("MYTAG", "RSIZE: "+resp.size());
				// With no points, a favourites search with no other filter shows lang70, and any
				// other search shows lang71.
				if (inputPoints.size() == 0) {
					if (sdata.searchFavorite && !searchActive) ((Globals)getApplication()).ShowMessage(mContext, getResources().getString(R.string.lang70), getResources().getString(R.string.lang50), false);
					else ((Globals)getApplication()).ShowMessage(mContext, getResources().getString(R.string.lang71), getResources().getString(R.string.lang1), false);
				}
				
				// On the first shown result, the map zooms to the device position if there is one,
				// else it fits all markers. A single result, or a single new row of a later page,
				// zooms straight to it and opens its panel. Every other result fits the markers.
				if (appStart == 1) {
					if (!zoomToPosition()) zoomToMarkers();
					appStart = 2;
				} else if (resp.size() == 1) {
					zoomToMarkerShowPanel(ladapter.items.indexOf(resp.get(0)));
				} else {
					zoomToMarkers();
				}
				
				endnow = SystemClock.uptimeMillis();
				Log.d("MYTAG", "Display: "+(endnow-startnow)+" ms");
			} else {
				// Null means no data at start, so the start error dialog offers a retry or closes
				// the app.
				showStartNetworkError();
			}
		}
	}
	
	/**
	 * Logs in on a background thread. On status "ok", it stores the session, user id, names and
	 * password in DataHandler, marks the user logged in and loads favourites. The Globals connect
	 * call runs whatever the status, with the values DataHandler then holds.
	 */
	private class loginTask extends AsyncTask<DataStructures.loginData, Void, DataStructures.responseData> {
		@Override
		protected DataStructures.responseData doInBackground(DataStructures.loginData... logindata) {
			DataStructures.responseData resp = dhandler.userLogin(logindata[0]);
			if (resp.status.equals("ok")) {
				dhandler.sessId = resp.sessionId;
				dhandler.uid = resp.uid;
				dhandler.logined = true;
				((Globals)getApplication()).logined = true; 
				dhandler.plainuser = resp.becenev;
				dhandler.plainpass = logindata[0].password;
				dhandler.userGetFavs();
			}
			((Globals)getApplication()).connect(mContext, dhandler.uid, dhandler.plainuser , dhandler.plainpass, dhandler.sessId);
			return resp;
		}
		@Override
		protected void onPostExecute(DataStructures.responseData resp) {
			RelativeLayout lproglay = (RelativeLayout) loginDialog.findViewById(R.id.loginProglay);
			lproglay.setVisibility(View.GONE);
			
			
			// A network error, an "ok" status, a server alert text and any other failure each get
			// their own outcome. On "ok", the button becomes logout, favourites appear, the fields
			// are cleared and a fresh default search runs.
			if (resp.netError) {
				showNetworkError(getResources().getString(R.string.lang54), false);
	        } else {
				if (resp.status.equals("ok")) {
	        		Button loginbtn = (Button) findViewById(R.id.loginBtn);
	        		loginbtn.setText(getResources().getString(R.string.lang55));
	        		
	        		
	        		
	        		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	        		loginDialog.dismiss();
	        		
	        		Button mFavorites = (Button) findViewById(R.id.mFavorites);
	        		mFavorites.setVisibility(View.VISIBLE);
	        		
	        		TextView user = (TextView) loginDialog.findViewById(R.id.editUser);
	        		TextView pass = (TextView) loginDialog.findViewById(R.id.editPass);
	        		user.setText("");
	        		pass.setText("");
	        		
	        		TextView menutext = (TextView) findViewById(R.id.menuText);
	        		lastMenuText = getResources().getString(R.string.lang48);
	        		menutext.setText(lastMenuText);
	        		
	        		hideContacts();
	        		hideChat();
	        		
					resetFilter();
					searchAdvs(true);
	        	} else if (resp.alertMessage.length() > 0) {
					((Globals)getApplication()).ShowMessage(mContext, resp.alertMessage, getResources().getString(R.string.lang25), false);
				} else {
					showNetworkError(getResources().getString(R.string.lang56), false);
				}
	        }
		}
	}
	
	/**
	 * Clears the logged-in flags before asking the server, whatever its answer. Only a successful
	 * answer clears the session id, so after a failure the login button still acts as logout.
	 */
	private class logoutTask extends AsyncTask<String, Void, Boolean> {
		@Override
		protected Boolean doInBackground(String... params) {
			dhandler.logined = false;
			((Globals)getApplication()).logined = false;
			return dhandler.userLogout();
		}
		@Override
		protected void onPostExecute(Boolean noerror) {
			if (noerror !=  true) {
				showNetworkError(getResources().getString(R.string.lang54), false);
			} else {
				dhandler.sessId = "";
				Button loginbtn = (Button) findViewById(R.id.loginBtn);
				loginbtn.setText(getResources().getString(R.string.lang42));
				
				
      		
	      		Button mFavorites = (Button) findViewById(R.id.mFavorites);
	      		mFavorites.setVisibility(View.GONE);
	      		
	      		TextView menutext = (TextView) findViewById(R.id.menuText);
	      		lastMenuText = getResources().getString(R.string.lang48);
	        	menutext.setText(lastMenuText);
	        	
	      		// Favourites stored locally are removed, and a fresh search with the default
	      		// filter runs.
	      		dhandler.clearFavsFromDB();
	      		
	      		resetFilter();
				searchAdvs(true);
			}
		}
	}
	
	/**
	 * Sends the sign-up request off the UI thread; onPostExecute shows the outcome.
	 */
	private class registerTask extends AsyncTask<DataStructures.loginData, Void, DataStructures.responseData> {
		@Override
		protected DataStructures.responseData doInBackground(DataStructures.loginData... logindata) {
			return dhandler.userRegister(logindata[0]);
		}
		@Override
		protected void onPostExecute(DataStructures.responseData resp) {
			RelativeLayout lproglay = (RelativeLayout) loginDialog.findViewById(R.id.loginProglay);
			lproglay.setVisibility(View.GONE);
			if (resp.netError) {
				showNetworkError(getResources().getString(R.string.lang54), false);
	        } else {
				// A message is shown on every answer that is not a network error: the server's
				// alert text if there is one, else, unless it is "ok", the server-error text. Only
				// "ok" also closes the dialog and switches it to the login page.
				if (resp.alertMessage.length() > 0) {
					((Globals)getApplication()).ShowMessage(mContext, resp.alertMessage, getResources().getString(R.string.lang57), false);
				} else if (!resp.status.equals("ok")) {
					showNetworkError(getResources().getString(R.string.lang57), false);
				}
				if (resp.status.equals("ok")) {
					getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
					loginDialog.dismiss();
					
	      			TextView user = (TextView) loginDialog.findViewById(R.id.editUser);
	      			TextView email = (TextView) loginDialog.findViewById(R.id.editEmail);
	      			
	      			user.setText("");
	      			email.setText("");
	      			
	      			setLoginPage();
	      		}
	        }
		}
	}
	
	public void addFav(final int dataPos)
	{
		// The local flag changes at once and the server is updated on a separate thread, with the
		// id read here, before a new search can replace the list. dataPos indexes ladapter.items.
		ladapter.items.get(dataPos).favorite = true;
		final int advid = ladapter.items.get(dataPos).id;
    	
    	new Thread(new Runnable(){
			public void run() {
				dhandler.userSetFav(advid);
			}
		}).start();
    	
    	try {
    		// The icon is only changed for the selected advertiser, while its marker is still on
    		// the map. Exceptions here are only logged.
    		if (dataPos == selmarkerId && selMarker != null && clusterkraf.hasMarker(selMarker)) {
				selMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.pin_fav_selected));
				selMarker.showInfoWindow();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * Works like addFav in reverse: it clears the flag at once, tells the server on a separate
	 * thread, and gives the selected marker the plain selected icon.
	 */
	public void delFav(final int dataPos)
	{
		ladapter.items.get(dataPos).favorite = false;
		final int advid = ladapter.items.get(dataPos).id;
    	new Thread(new Runnable(){
			public void run() {
				dhandler.userDelFav(advid);
			}
		}).start();
		try {
			if (dataPos == selmarkerId && selMarker != null && clusterkraf.hasMarker(selMarker)) {
				selMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.pin_selected));
				selMarker.showInfoWindow();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Collapses the panel only if it is expanded. With removeSelection, the marker icon is
	 * restored at once. onPanelCollapsed also removes the selection once the panel no longer
	 * reports expanded.
	 */
	public void hideAdvShortInfo(boolean removeSelection)
	{
		SlidingUpPanelLayout slay = (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);
		if (slay.isExpanded()) {
			if (removeSelection) removeMarkerSelection();
			slay.collapsePane();
		}
	}
	
	/**
	 * Unflags the selected record and gives its marker the normal icon: favourite partner uses
	 * pin_fav_sex, other favourites pin_fav, partner pin_sex, and the rest pin. selmarkerId itself
	 * is kept, and any exception is only logged.
	 */
	public void removeMarkerSelection()
	{
		try {
			if (selmarkerId != -1) {
				ladapter.items.get(selmarkerId).selected = false;
				if (selMarker != null && clusterkraf.hasMarker(selMarker)) {
					boolean ispartner = ladapter.items.get(selmarkerId).service == DataStructures.SPARTNER;
					if (ladapter.items.get(selmarkerId).favorite) {
						if (ispartner) {
							selMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.pin_fav_sex));
						} else {
							selMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.pin_fav));
						}
					} else {
						if (ispartner) {
							selMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.pin_sex));
						} else {
							selMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.pin));
						}
					}
				}
			} 
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Expands the panel unless it is already expanded.
	 */
	public void showAdvShortInfo()
	{
		SlidingUpPanelLayout slay = (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);
		if (!slay.isExpanded()) {
			slay.expandPane();
		}
	}
	
	/**
	 * Shows lang64 when no network is active and lang65 otherwise, under the given title.
	 */
	public void showNetworkError(String title, boolean closeApp)
	{
		if (!this.isNetworkConnected()) {
			((Globals)getApplication()).ShowMessage(mContext, getResources().getString(R.string.lang64), title, closeApp);
		} else {
			((Globals)getApplication()).ShowMessage(mContext, getResources().getString(R.string.lang65), title, closeApp);
		}
	}
	
	/**
	 * Start-up failure dialog that cannot be cancelled. It hides the splash progress; Cancel
	 * finishes the activity. OK shows the progress again and repeats the start with appStart 0, so
	 * the network sync is tried again.
	 */
	public void showStartNetworkError()
	{
		final Dialog dialog = new Dialog(mContext);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.alert_dialog2);
		dialog.setCancelable(false);
		
		ProgressBar progress = (ProgressBar) findViewById(R.id.splashProgress);
		progress.setVisibility(View.GONE);
		TextView loadingText = (TextView) findViewById(R.id.splashText);
		loadingText.setVisibility(View.GONE);
		
		String message;
		if (!this.isNetworkConnected()) {
			message = getResources().getString(R.string.lang64);
		} else {
			message = getResources().getString(R.string.lang65);
		}
		String title = getResources().getString(R.string.lang54);
		TextView titlev = (TextView) dialog.findViewById(R.id.titleText);
		titlev.setText(title);
		TextView infov = (TextView) dialog.findViewById(R.id.infoText);
		infov.setText(android.text.Html.fromHtml(message));
		
		Button cancelbtn = (Button) dialog.findViewById(R.id.dialogCancel);
		cancelbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				finish();
			}
		});
		
		Button okbtn = (Button) dialog.findViewById(R.id.dialogOk);
		okbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				
				ProgressBar progress = (ProgressBar) findViewById(R.id.splashProgress);
				progress.setVisibility(View.VISIBLE);
				TextView loadingText = (TextView) findViewById(R.id.splashText);
				loadingText.setVisibility(View.VISIBLE);
				appStart = 0;
				searchAdvs(true);
			}
		});
		dialog.show();
	}
	
	/**
	 * Tells the user that chat is not available at their level; only OK closes it.
	 */
	public void showChatMinLevelError()
	{
		final Dialog dialog = new Dialog(mContext);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.alert_dialog);
		dialog.setCancelable(false);
		
		String message = getResources().getString(R.string.chatminlevelerrormsg);
		String title = getResources().getString(R.string.chatminlevelerrortitle);
		TextView titlev = (TextView) dialog.findViewById(R.id.titleText);
		titlev.setText(title);
		TextView infov = (TextView) dialog.findViewById(R.id.infoText);
		infov.setText(android.text.Html.fromHtml(message));
		
		Button okbtn = (Button) dialog.findViewById(R.id.dialogOk);
		okbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}
	
	
	/**
	 * Shown when no map is available; its only button finishes the activity.
	 */
	public void showStartMapError()
	{
		final Dialog dialog = new Dialog(mContext);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.alert_dialog2);
		dialog.setCancelable(false);
		
		ProgressBar progress = (ProgressBar) findViewById(R.id.splashProgress);
		progress.setVisibility(View.GONE);
		TextView loadingText = (TextView) findViewById(R.id.splashText);
		loadingText.setVisibility(View.GONE);
		
		String message;
		message = getResources().getString(R.string.lang80);
		String title = getResources().getString(R.string.lang79);
		TextView titlev = (TextView) dialog.findViewById(R.id.titleText);
		titlev.setText(title);
		TextView infov = (TextView) dialog.findViewById(R.id.infoText);
		infov.setText(android.text.Html.fromHtml(message));
		
		Button okbtn = (Button) dialog.findViewById(R.id.dialogOk);
		okbtn.setText(getResources().getString(R.string.lang55));
		okbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				finish();
			}
		});
		
		Button cancelbtn = (Button) dialog.findViewById(R.id.dialogCancel);
		cancelbtn.setVisibility(View.GONE);
		
		dialog.show();
	}
	
	
	
	/**
	 * Exit confirmation: OK finishes the activity, and System.exit(0) then ends the whole process.
	 */
	public void createExitDialog()
	{
		final Dialog exitDialog = new Dialog(mContext);
		exitDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		exitDialog.setContentView(R.layout.exit_confirm_dialog);
		exitDialog.show();
		Button exitbtn = (Button) exitDialog.findViewById(R.id.dialogOk);
		exitbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				exitDialog.dismiss();
				finish();
				System.exit(0);
			}
		});
		Button cancelbtn = (Button) exitDialog.findViewById(R.id.dialogCancel);
		cancelbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				exitDialog.dismiss();
			}
		});
	}
	
	/**
	 * Back closes one layer at a time: left menu, list drawer (resetting its icon), bottom panel,
	 * contact page, then the camera saved from a list jump. With none of these open, it asks to
	 * exit. Back is always consumed; other keys go to the default handling.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
	    if (keyCode == KeyEvent.KEYCODE_BACK)
	    {
	    	android.support.v4.widget.DrawerLayout drawer = (android.support.v4.widget.DrawerLayout) findViewById(R.id.drawer_layout);
	    	SlidingUpPanelLayout slay = (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);
	    	WebView contact = (WebView) findViewById(R.id.siteContacts);
			if (drawer.isDrawerOpen(Gravity.START)) {
				closeMenu();
			} else if (drawer.isDrawerOpen(Gravity.END)) {
				Button changeviewbtn = (Button) findViewById(R.id.changeViewBtn);
				changeviewbtn.setBackgroundResource(R.drawable.list_icon);
				closeList();
			} else if (slay.isExpanded()) {
				hideAdvShortInfo(true);
			} else if (contact.getVisibility() == View.VISIBLE) {
				hideContacts();
			} else if (this.lastVisibleRegion != null) {
				CameraUpdate cu = CameraUpdateFactory.newCameraPosition(lastVisibleRegion);
				mMap.animateCamera(cu);
				lastVisibleRegion = null;
			} else {
				createExitDialog();
			}
	    } else {
	    	return super.onKeyUp(keyCode, event);
	    }
		return true;
	}
	
	/**
	 * Called on each drawer state change. It refreshes the list like openList, then shows the map
	 * icon while the list is open and the list icon otherwise.
	 */
	public void updatechangeViewBtn()
	{
		if (listNeedRefilter)
        {
        	if (!sdata.withLocation) ladapter.notifyDataSetChanged();
        	listNeedRefilter = false;
        }
        TextView emptyListText = (TextView) findViewById(R.id.emptyListText);
        if (ladapter.itemsfilt.size() > 0) {
        	emptyListText.setVisibility(View.GONE);
        } else {
        	emptyListText.setVisibility(View.VISIBLE);
        }
        
		Button btn = (Button) findViewById(R.id.changeViewBtn);
		final android.support.v4.widget.DrawerLayout drawer = (android.support.v4.widget.DrawerLayout) findViewById(R.id.drawer_layout);
		if (drawer.isDrawerOpen(Gravity.END)) {
			btn.setBackgroundResource(R.drawable.map_icon);
		} else {
			btn.setBackgroundResource(R.drawable.list_icon);
		}
	}
	
	/**
	 * Builds a dialog with one row per coworker group whose partner is set. Name, gender icon,
	 * info line, phone and address are filled the same way as in fillInfoPanel. The groups are
	 * read through DataHandler on the calling thread. The picture and info button open the
	 * coworker's profile; the group button opens ProfileActivity with the group's pid and url.
	 */
	public void showCoworkersDialog(int selid)
	{
		final DataStructures.advertiserData ownadvdata = ladapter.items.get(selid);
		final Dialog coworkersDialog = new Dialog(mContext);
		coworkersDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		coworkersDialog.setContentView(R.layout.coworkers_dialog);
		
		TextView dialogtitle = (TextView) coworkersDialog.findViewById(R.id.dialogTitle);
		dialogtitle.setText(ownadvdata.name+" "+getResources().getString(R.string.lang66));
		
		
		LinearLayout scrolllay = (LinearLayout) coworkersDialog.findViewById(R.id.scrollLay);
		
		LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		Bitmap placeholder = BitmapFactory.decodeResource(getResources(), R.drawable.placeholder);
		
		ArrayList<DataStructures.CoworkersGroup> cogroups = dhandler.getCoworkers(ownadvdata.id);
		
		for (int n=0;n < cogroups.size(); n++) {
			DataStructures.CoworkersGroup group = cogroups.get(n);
			final DataStructures.advertiserData advdata = group.partner;
			if (advdata != null) {
				RelativeLayout view = (RelativeLayout) mInflater.inflate(R.layout.coworkers_lay, scrolllay, false);
				ImageView advpic = (ImageView) view.findViewById(R.id.advPic);
				advpic.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						((Globals)getApplication()).setAdvData(advdata);
						
						Intent intent = new Intent(mContext, ProfileActivity.class );
						intent.putExtra("logined", dhandler.logined);
						// dataPos is only added when the coworker is also in the current result
						// list, and the profile then gets that list object, whose flag is read back.
						for (int i = 0; i < ladapter.items.size(); i++) {
							if (ladapter.items.get(i).id == advdata.id) {
								((Globals)getApplication()).setAdvData(ladapter.items.get(i));
								intent.putExtra("dataPos", i);
								break;
							}
						}
						startActivityForResult(intent, 0);
					}
				});
				AQuery aq = new AQuery(mContext);
				aq.id(advpic).image(advdata.imgUrl, true, true, 0, R.drawable.placeholder, placeholder, AQuery.FADE_IN);
				
				TextView advphone = (TextView) view.findViewById(R.id.advPhone);
				TextView advname = (TextView) view.findViewById(R.id.advName);
				TextView advaddr = (TextView) view.findViewById(R.id.advAddr);
				
				advname.setText(advdata.name);
				TextView advage = (TextView) view.findViewById(R.id.advAge);
				if (advdata.sex == DataStructures.SFEMALE) {
					advname.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.female, 0);
				} else if (advdata.sex == DataStructures.SMALE) {
					advname.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.male, 0);
				} else if (advdata.sex == DataStructures.SCOUPLE) {
					advname.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.twofemale, 0);
				} else if (advdata.sex == DataStructures.STRANS) {
					advname.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.transgender, 0);
				}
				
				String infotext = "";
				if (advdata.age != 0) {
					infotext += advdata.age+" "+getResources().getString(R.string.lang58)+", ";
				}
				if (advdata.weight != 0) {
					if (advdata.height != 0) {
						infotext += advdata.height+" "+getResources().getString(R.string.lang59)+", "+advdata.weight+" "+getResources().getString(R.string.lang60);
					} else {
						infotext += advdata.weight+" "+getResources().getString(R.string.lang60);
					}
				} else if (advdata.height != 0) {
					infotext += advdata.height+" "+getResources().getString(R.string.lang59);
				} else {
					if (infotext.length() > 2) infotext = infotext.substring(0, infotext.indexOf(","));
				}
				
				if (infotext.length() == 0) infotext = getResources().getString(R.string.lang82);
				
				advage.setText(infotext);
				
				advphone.setText(advdata.phone);
				
				String countyName = "";
				String cityName = "";
				if (advdata.country > -1) {
					for (int i =0; i < countrys.size(); i++) {
						if (countrys.get(i).id == advdata.country) {
							if (advdata.county > -1) {
								for (int j =0; j < (countrys.get(i).countys.size()); j++) {
									if (countrys.get(i).countys.get(j).id == advdata.county) {
										countyName = countrys.get(i).countys.get(j).name;
										if (advdata.city > -1) {
											for (int k =0; k < (countrys.get(i).countys.get(j).citys.size()); k++) {
												if (countrys.get(i).countys.get(j).citys.get(k).id == advdata.city) {
													cityName = countrys.get(i).countys.get(j).citys.get(k).name;
													break;
												}
											}
										}
										break;
									}
								}
							}
							break;
						}
					}
				}
				// No distance is shown here, and generateAddrText2 falls back to "-".
				String addrtext = generateAddrText2(countyName, cityName);
				advaddr.setText(addrtext);
				
				Button advinfobtn = (Button) view.findViewById(R.id.advInfoBtn);
				advinfobtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						((Globals)getApplication()).setAdvData(advdata);
						
						Intent intent = new Intent(mContext, ProfileActivity.class );
						intent.putExtra("logined", dhandler.logined);
						for (int i = 0; i < ladapter.items.size(); i++) {
							if (ladapter.items.get(i).id == advdata.id) {
								((Globals)getApplication()).setAdvData(ladapter.items.get(i));
								intent.putExtra("dataPos", i);
								break;
							}
						}
						startActivityForResult(intent, 0);
					}
				});
				
				final int gid = group.pid;
				final String gurl = group.url;
				Button coworkersinfobtn = (Button) view.findViewById(R.id.coworkersInfoBtn);
				coworkersinfobtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						
						Intent intent = new Intent(mContext, ProfileActivity.class );
						intent.putExtra("logined", dhandler.logined);
						intent.putExtra("couple", gid);
						intent.putExtra("curl", gurl);
						startActivityForResult(intent, 0);
					}
				});
				
				scrolllay.addView(view);
			}
		}
		coworkersDialog.show();
	}
	
	/**
	 * A county and a city give "county, city", only a county gives the county alone, and no county
	 * gives "-" even when a city is known.
	 */
	public String generateAddrText2(String countyName, String cityName)
	{
		String addrtext;
		
		if (countyName.length() > 0) {
			if (cityName.length() > 0) {
				addrtext = countyName+", "+cityName;
			} else {
				addrtext = countyName;
			}
		} else {
			addrtext = "-";
		}
		return addrtext;
	}
	
	
	/**
	 * Drops the marker selection and re-measures the panel for the new orientation without
	 * re-expanding it.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		removeMarkerSelection();
		resizeBottomPanel(false);
	}
	
	/**
	 * From Honeycomb on, the platform method is used; older versions finish and restart with the
	 * same intent.
	 */
	@SuppressLint("NewApi")
	 @Override
	 public void recreate()
	 {
		 if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
	        super.recreate();
	     } else {
	        Intent intent = getIntent();
	        finish();
	        startActivity(intent);
	     }
	 }
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
 		// Request 0 comes from ProfileActivity with the dataPos it was given. After the list
 		// refresh, the flag read back from ladapter.items decides whether addFav or delFav repeats
 		// the change to the server. The panel icon is switched only for the selected record.
 		if (requestCode == 0 && resultCode ==  RESULT_OK) {
 			int dataPos = data.getIntExtra("dataPos", -1);
 			if (dataPos != -1) {
 				ImageButton favbtn = (ImageButton) findViewById(R.id.advAddFavBtn);
	            ladapter.notifyDataSetChanged();
	            if (ladapter.items.get(dataPos).favorite) {
	            	if (dataPos == selmarkerId) favbtn.setImageResource(R.drawable.favourite_icon_active);
	            	addFav(dataPos);
	            } else {
	            	if (dataPos == selmarkerId) favbtn.setImageResource(R.drawable.favourite_icon);
	            	delFav(dataPos);
	            }
 			}
 		}
 		
		// Request 11 comes from the chat or testimonial screen. The "click" extra names a menu
		// action, replayed here as a click on that button; mUnreaded opens the chat like mChat,
		// and chatDisabled shows the level error.
		if (requestCode == 11) {
			String result = data.getStringExtra("click");
            if (result.contentEquals("mpartner")) {
            	Button mPartner = (Button) findViewById(R.id.mPartner);
            	mPartner.performClick();
            }
            if (result.contentEquals("mmassage")) {
            	Button mMassage = (Button) findViewById(R.id.mMassage);
            	mMassage.performClick();
            }
            if (result.contentEquals("mFavorites")) {
            	Button mFavorites = (Button) findViewById(R.id.mFavorites);
            	mFavorites.performClick();
            }
            if (result.contentEquals("mContact")) {
            	Button mContact = (Button) findViewById(R.id.mContact);
            	mContact.performClick();
            }
            if (result.contentEquals("mTestim")) {
            	Button btn = (Button) findViewById(R.id.mTestim);
            	btn.performClick();
            }
            if (result.contentEquals("mChat")) {
            	Button btn = (Button) findViewById(R.id.mChat);
            	btn.performClick();
            }
            if (result.contentEquals("chatDisabled")) {
            	showChatMinLevelError();
            }
            if (result.contentEquals("mUnreaded")) {
            	Button btn = (Button) findViewById(R.id.mChat);
            	btn.performClick();
            }
            if (result.contentEquals("mSearch")) {
            	Button btn = (Button) findViewById(R.id.topSearchBtn);
            	btn.performClick();
            }
            if (result.contentEquals("mLogin")) {
            	Button btn = (Button) findViewById(R.id.loginBtn);
            	btn.performClick();
            }
            if (result.contentEquals("mchangeViewBtn")) {
            	Button btn = (Button) findViewById(R.id.changeViewBtn);
            	btn.performClick();
            }
        }
	}
	
	public void zoomToMarkerShowPanel(int position)
	{
		try {
			// position indexes ladapter.items; inputPoints holds only the visible items, so the
			// camera takes the location of the item itself. An out-of-range index is only logged,
			// and the second showAdvShortInfo below still expands the panel.
			int zooml = 17;
			CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(ladapter.items.get(position).location, zooml);
			mMap.animateCamera(cu);
			// Flags the record and stores it as selected before filling the panel; the marker icon
			// and selMarker are left unchanged.
			ladapter.items.get(position).selected = true;
			selmarkerId = position;
			fillInfoPanel(ladapter.items.get(position), false);
	    	this.showAdvShortInfo();
		} catch (Exception e) {
			e.printStackTrace();
		}
    	this.showAdvShortInfo();
	}
	
	/**
	 * Shows the contact page HTML from the database in the WebView, with the asset folder as base
	 * URL so relative references load from app assets. It also stops the panel from sliding.
	 */
	public void showContacts()
	{
		WebView webview = (WebView) findViewById(R.id.siteContacts);
		webview.loadDataWithBaseURL("file:///android_asset/", dhandler.getContactPageFromDB(), "text/html", "utf-8", null);
		webview.setVisibility(View.VISIBLE);
		SlidingUpPanelLayout slay = (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);
		slay.setSlidingEnabled(false);
	}
	
	public void showChat()
	{
		if (dhandler.logined) {
			if (((Globals)getApplication()).chatEnabled) {
				Intent intent = new Intent(this, ChatMainActivity.class );
				
				if (((Globals)getApplication()).unreadMessagesGlobal > 0)
				{
					Bundle extras = new Bundle();
					extras.putBoolean("openDrawer", true);
					intent.putExtras(extras);
				}
				
				startActivityForResult(intent, 11);
			} else {
				showChatMinLevelError();
			}
		} else {
			Button loginbtn = (Button) findViewById(R.id.loginBtn);
			loginbtn.performClick();
		}
	}
	
	public void showTestim()
	{
		Intent intent = new Intent(this, TestimActivity.class );
		if (((Globals)getApplication()).unreadMessagesGlobal > 0)
		{
			Bundle extras = new Bundle();
			extras.putBoolean("openDrawer", true);
			intent.putExtras(extras);
		}
		startActivityForResult(intent, 11);
	}
	
	public void hideChat()
	{
	}
	
	/**
	 * Hides the contact page and restores the search title, only when the page is showing.
	 */
	public void hideContacts()
	{
		WebView contact = (WebView) findViewById(R.id.siteContacts);
		if (contact.getVisibility() == View.VISIBLE) {
			contact.setVisibility(View.GONE);
			TextView menutext = (TextView) findViewById(R.id.menuText);
			menutext.setText(lastMenuText);
		}
	}
}
