/*
 * Hosts two listing tabs, each an embedded activity, together with a slide-out menu, a filter
 * dialog for each tab and a network-error dialog. onCreate starts two LocationsRequest tasks that
 * download a two-level location tree for categories 1 and 2. On the UI thread they append it to
 * the sLevelMap/slev* and mLevelMap/mlev* lists, which the filter dialogs read. Each dialog keeps
 * its spinner positions in the *Pos fields and its filtered level-2 list in stemp2Data or
 * mtemp2Data between openings, and sends the chosen filter as a local broadcast. Receivers
 * registered in onCreate update the unread badge, show message popups and react to network, login
 * and restart events. Every exit through a drawer button, back, a finished child or a returned
 * result first unregisters them, then finishes with result code 11 and a "click" extra naming the
 * target.
 */
package hu.valrerex.lusteriahu;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;

import hu.valrerex.lusteriahu.endlesspull.mListActivity;
import hu.valrerex.lusteriahu.endlesspull.mListManager;
import hu.valrerex.lusteriahu.endlesspull.sListActivity;
import hu.valrerex.lusteriahu.endlesspull.sListManager;
import hu.valrerex.lusteriahu.uicards.testimCardManager;
import hu.valrerex.lusteriahu2.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

/**
 * Extends TabActivity so that getTabHost() can find the TabHost in activity_testim and each tab
 * can run a whole activity as its content.
 */
public class TestimActivity extends TabActivity {

	DataHandler dhandler;
	/**
	 * Result intent shared by every exit path. Each path sets its own "click" value, which
	 * overwrites any earlier one, before calling setResult(11, back).
	 */
	Intent back = new Intent();
	int selmarkerId = -1;
	int selGenderFilt = -1;
	boolean searchIsFocused = false;
	boolean listLoading = false;
	boolean listNeedRefilter = false;
	int appStart = 0;
	boolean searchActive = false;
	boolean searchinit = false;
	Dialog exitDialog = null;
	Dialog langDialog;
	Dialog loginDialog;
	String lastMenuText;
	private ListView listview;
	EditText textMessage;
	TabHost mTabHost;
	View tabview;
	Handler phandler;
	/**
	 * Set to this in onCreate. The inner listeners, the adapters and the background task all use
	 * it as their Context, so nothing that reads it may run before onCreate.
	 */
	Activity mContext;
	
	
	// Broadcast receivers
	BroadcastReceiver unReadedGlobalReceiver;
		
	advListAdapter ladapter;
	ChatAdapter madapter;
	ChatUserAdapter uadapter;
	
	// Notify user
	MediaPlayer mp;	
	
	@SuppressWarnings("deprecation")
	private void setupTab(final View view, final String tag, Class<?> activityClass) {
		// The tag is both the tab id and the label on the inflated tabs_bg indicator. Each tab
		// hosts the activity named by activityClass.
		View tabview = createTabView(mTabHost.getContext(), tag);
		TabHost.TabSpec tabSpec = mTabHost.newTabSpec(tag).setIndicator(tabview)
				.setContent(new Intent(this, activityClass));
		mTabHost.addTab(tabSpec);
	}

	/**
	 * The view is inflated without a parent, so the tab widget that receives it decides its layout
	 * params. The layout must contain a TextView with the id tabsText.
	 */
	private static View createTabView(final Context context, final String text) {
		View view = LayoutInflater.from(context).inflate(
				R.layout.tabs_bg, null);
		TextView tv = (TextView) view.findViewById(R.id.tabsText);
		tv.setText(text);
		return view;
	}
	
	/**
	 * Only checks that an active network is reported; a null answer from the ConnectivityManager
	 * counts as offline.
	 */
	private boolean isNetworkConnected() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		if (ni != null){
			return true;
		} else {
			return false;
		}		
	}
	
	Dialog netDialog;
	
	/**
	 * Rechecks connectivity itself, so a netDOWN broadcast that arrives after the network is back
	 * shows nothing.
	 */
	public void showNetworkError(Bundle extras){
		if(!isNetworkConnected()){
			showStartNetworkError(extras);
		}		
	}
	
	/**
	 * Builds a new dialog that the back key cannot cancel. The extras must carry "origin", because
	 * the OK button uses it to pick the request it repeats.
	 */
	public void showStartNetworkError(Bundle extras){
		// A dialog that netUP only hid is dismissed before its successor is built.
		if(netDialog!=null) netDialog.dismiss();
		netDialog = new Dialog(mContext);
		netDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		netDialog.setContentView(R.layout.alert_dialog2);
		netDialog.setCancelable(false);
		final String origin = extras.getString("origin");
		
		TextView infov = (TextView)netDialog.findViewById(R.id.infoText);
		TextView titlev = (TextView)netDialog.findViewById(R.id.titleText);
		
		// The message is fixed when the dialog is built: lang64 while offline, lang65 if a network
		// is present at that moment.
		if(!isNetworkConnected()){
			infov.setText(getResources().getString(R.string.lang64));
		} else {
			infov.setText(getResources().getString(R.string.lang65));
		}
		
		titlev.setText(getResources().getString(R.string.lang54));
		
		Button cancelbtn = (Button) netDialog.findViewById(R.id.dialogCancel);
		cancelbtn.setOnClickListener(new View.OnClickListener() {					
			@Override
			public void onClick(View v) {							
				netDialog.dismiss();							
			}
		});
		
		Button okbtn = (Button) netDialog.findViewById(R.id.dialogOk);
		okbtn.setOnClickListener(new View.OnClickListener() {					
			@Override
			public void onClick(View v) {							
			// OK does nothing while still offline, so the dialog stays until a network appears.
			// Then it dismisses and repeats only the request named by origin, and an unknown
			// origin just closes the dialog.
			if(isNetworkConnected()){
					netDialog.dismiss();
					if(origin.equals("sListManager")){
						sListManager.getInstance(mContext).reInitRequest();
					}
					if(origin.equals("mListManager")){
						mListManager.getInstance(mContext).reInitRequest();
					}
					if(origin.equals("cardManager")){
						testimCardManager.getInstance(mContext).reInitRequest();
					}
					if(origin.equals("TestimActivity")){
						new LocationsRequest(1).execute("");
						new LocationsRequest(2).execute("");
					}
				}
			}
		});
		netDialog.show();
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState); // always call super first
		setContentView(R.layout.activity_testim);
		
		mContext = this;
		
		// Both location requests share sLevelMap and mLevelMap. Each constructor adds its " - "
		// entry right away, unless the list already has it, before any background work starts.
		new LocationsRequest(1).execute("");
		new LocationsRequest(2).execute("");
		
			
		// One player for the whole activity. Each message sound restarts this same player, and
		// onDestroy releases it.
		mp = MediaPlayer.create(this, R.raw.pop);
			
		// Screen density, used below to turn dp limits into pixels.
		dens=mContext.getResources().getDisplayMetrics().density;
		
		sListManager.getInstance(mContext).resetSearch();
		mListManager.getInstance(mContext).resetSearch();		
		
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// The side widths are 70% and 90% of the screen width. Example: 1080 px wide at density 3
		// gives swidth 756 and swidth2 972.
		swidth = (int) Math.round((metrics.widthPixels*0.7)); 	
		swidth2 = (int) Math.round((metrics.widthPixels*0.9)); 	
		
		// Caps of 300 dp and 400 dp in pixels. Example: a 2560 px wide screen at density 2 gets
		// 1792, which is capped to 600, and 2304, which is capped to 800.
		int maxSwidth = Math.round(300*dens);
		int maxSwidth2 = Math.round(400*dens);
		
		if (swidth > maxSwidth) swidth = maxSwidth;
		if (swidth2 > maxSwidth2) swidth2 = maxSwidth2;
		
		
		mTabHost = getTabHost();
			
		// The openDrawer extra opens the END drawer at start; onBackPressed closes that drawer
		// before it lets the activity leave.
		Bundle extras = getIntent().getExtras();
		if(extras!=null)
		{
			boolean openDrawer = extras.getBoolean("openDrawer");
			if(openDrawer){
				DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
				drawer.openDrawer(Gravity.END);
			}
		}

		// The single search button is shared by both tabs, so on each tab change its icon is reset
		// to match that tab's own search flag.
		mTabHost.setCurrentTab(0);
		mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				Button filterbtn = (Button) findViewById(R.id.topSearchBtn);
				if(mTabHost.getCurrentTab()==0){
					if(sTabSearch){
						filterbtn.setBackgroundResource(R.drawable.btn_search_active);
					}else{
						filterbtn.setBackgroundResource(R.drawable.btn_search);
					}
				}
				if(mTabHost.getCurrentTab()==1){
					if(mTabSearch){
						filterbtn.setBackgroundResource(R.drawable.btn_search_active);
					}else{
						filterbtn.setBackgroundResource(R.drawable.btn_search);
					}
				}
			}
		});

		// Tab order matters: index 0 uses the category 1 data and fokat 1, and index 1 uses
		// category 2 and fokat 2, in the filter dialogs below.
		setupTab(new TextView(this),"SZEXPARTNER", sListActivity.class);
		
		setupTab(new TextView(this),"MASSZÁZS",mListActivity.class);
		
		//if Unreaded Messages count changed
				unReadedGlobalReceiver = new BroadcastReceiver(){
					public void onReceive(Context context, Intent intent){
						Bundle extras = intent.getExtras();
						// A count of zero or less clears the badge text instead of showing 0.
						int unreaded = extras.getInt("unreaded");
						if(unreaded>0){
							((Button) findViewById(R.id.unReadedGlobal)).setText(unreaded+"");
												
						}else{
							((Button) findViewById(R.id.unReadedGlobal)).setText("");
						}					
					}				
				};
				
				
				//if Restart signal received -->
				restartReceiver = new BroadcastReceiver(){
					public void onReceive(Context context, Intent intent){
						Bundle extras = intent.getExtras();
						// The restart is done by clicking mChat, which unregisters the receivers
						// and finishes with "click" set to "mChat".
						boolean restart = extras.getBoolean("restart"); 
						if(restart){
							((Button) findViewById(R.id.mChat)).performClick();
						}												
					}				
				};
				
				// if notification sound needed
				playNotifySound = new BroadcastReceiver(){
					public void onReceive(Context context, Intent intent){
						Bundle extras = intent.getExtras();
						String jid = extras.getString("jid"); 									
							// Plays the sound unless the isPlayingNotify flag is set. While a chat
							// is open, only messages whose jid differs from that chat play; with
							// no open chat, every message plays.
							if(!((Globals) getApplication()).isPlayingNotify){
								if(((Globals) getApplication()).activeChat!=null){
									if(!((Globals) getApplication()).activeChat.equals(jid)){										
										((Globals) getApplication()).isPlayingNotify = true;
										mp.start();
										((Globals) getApplication()).isPlayingNotify = false;										
									}									
								}else{
									((Globals) getApplication()).isPlayingNotify = true;
									mp.start();
									((Globals) getApplication()).isPlayingNotify = false;																
								}								
							}						
					}				
				};
							
				
				// if chat with private user need to be closed //
				
				createCloseDialog = new BroadcastReceiver(){
					// Registered on "_closePrivateCreateDialog", but it does nothing when a
					// broadcast arrives.
					public void onReceive(Context context, Intent intent){
					}				
				};
				
				// if new private notify				
				newMessageNotify = new BroadcastReceiver(){
					public void onReceive(Context context, Intent intent){									
						
						LayoutInflater layoutInflater = (LayoutInflater) getBaseContext()
					      .getSystemService(LAYOUT_INFLATER_SERVICE); 
						// Each broadcast builds a new popup that shows the "name" extra.
						final View popupView = layoutInflater.inflate(R.layout.new_message_popup, null);  
						final PopupWindow popupWindow = new PopupWindow(
						  popupView, 
						  ViewGroup.LayoutParams.WRAP_CONTENT,  
						        ViewGroup.LayoutParams.WRAP_CONTENT);  			
						
						Button menuopener = (Button)findViewById(R.id.menuopener);

						// A background drawable is set so that a touch outside the popup can close
						// it.
						popupWindow.setBackgroundDrawable(new BitmapDrawable());
						popupWindow.setOutsideTouchable(true);				
						
						
						TextView user = (TextView)popupView.findViewById(R.id.user);
						String username = intent.getExtras().getString("name");
						user.setText(username);
						
						// menuopener only supplies the window. The popup is centred in that window
						// with no offset.
						popupWindow.showAtLocation(menuopener, Gravity.CENTER, 0, 0);						
						
						// The Timer runs on its own thread, so the dismissal after 5000 ms is
						// posted to the UI thread.
						final Timer t = new Timer();
						t.schedule(new TimerTask() {
						    public void run() {
						    	runOnUiThread(new Runnable(){  
									public void run() {
										popupWindow.dismiss();
									}
								});
						    	// Cancelling the timer ends its thread after this single run.
						    	t.cancel();
						    }
						}, 5000);
						
						Button btnView= (Button)popupView.findViewById(R.id.viewBtn);
						btnView.setOnClickListener(new View.OnClickListener() {					
							@Override
							public void onClick(View v) {												
								Log.i("CLICK", "Megnézem is clicked");
							}
						});
			        							
					}				
				};
				
				mConnReceiver = new BroadcastReceiver(){
					public void onReceive(Context context, Intent intent){
						Bundle extras = intent.getExtras();
						String state = extras.getString("NET");
						// A new error dialog is only built when none is on screen, which keeps
						// repeated netDOWN broadcasts from stacking dialogs.
						if(state.equals("netDOWN")){
							
							if(netDialog==null){
								showNetworkError(extras);
							}else{
								if(!netDialog.isShowing()){
									showNetworkError(extras);
								}
							}
							
						}
						// netUP only hides the dialog. The object is kept, and the next
						// showStartNetworkError dismisses it before it builds a new one.
						if(state.equals("netUP")){
							if(netDialog!=null){
								if(netDialog.isShowing()){
									netDialog.hide();
								}							
							}
						}					
					}				
				};
				
				mLoginReceiver = new BroadcastReceiver(){
					public void onReceive(Context context, Intent intent){
						// Clicks the login button only when the user is not logged in, which
						// leaves this screen with "click" set to "mLogin".
						if(!((Globals) getApplication()).logined){
							findViewById(R.id.loginBtn).performClick();
						}									
					}				
				};	
				
				// Six receivers are registered here through LocalBroadcastManager, so only
				// broadcasts sent inside the app reach them. unRegisterReceivers removes exactly
				// these six.
				LocalBroadcastManager.getInstance(this).registerReceiver(
						unReadedGlobalReceiver, new IntentFilter("onchanged-unreadedglobal"));							
				
				LocalBroadcastManager.getInstance(this).registerReceiver(
						createCloseDialog, new IntentFilter("_closePrivateCreateDialog"));
				
				LocalBroadcastManager.getInstance(this).registerReceiver(
						newMessageNotify, new IntentFilter("_newPrivateMessage"));
				
				
				LocalBroadcastManager.getInstance(this).registerReceiver(
						restartReceiver, new IntentFilter("_restart"));				
				
				LocalBroadcastManager.getInstance(this).registerReceiver(
						mConnReceiver, new IntentFilter("_network"));
				
				LocalBroadcastManager.getInstance(this).registerReceiver(
						mLoginReceiver, new IntentFilter("_login"));
				
				// Runs after the receivers are set up and needs both the layout and mContext,
				// which were set above.
				init();
		
	}
	
	/**
	 * When a tab's child activity finishes, this host releases its receivers and finishes too,
	 * returning result code 11 with "click" set to "mpartner".
	 */
	@Override
	public void finishFromChild(Activity child){
		back.putExtra("click", "mpartner");
		unRegisterReceivers();
		setResult(11, back);
		finish();
		super.finishFromChild(child);
	}
	
	
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        ((Globals) getApplication()).activeChat = null;
        unRegisterReceivers();
        back.putExtra("click","mpartners");
		setResult(11, back);
		finish();
                
    }
	
	@Override
	public void onBackPressed()
	{	
					
			
			DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
			// An open END drawer takes the first back press; only a second one leaves.
			if(drawer.isDrawerOpen(Gravity.END)){
				drawer.closeDrawer(Gravity.END);				
			}else{
				unRegisterReceivers();
				back.putExtra("click","mpartners");
				setResult(11, back);
				finish();
			}
			
		
	}
	
	@Override
	protected void onDestroy() {
		if (mp != null) mp.release(); // create() gives null when the sound cannot be played
		super.onDestroy();
	}
	
	/**
	 * Called on each path that leaves through the menu, the back button or a finished tab,
	 * before finish().
	 */
	public void unRegisterReceivers(){
		// Each receiver registered in onCreate is removed here, so after this call no local
		// broadcast reaches the finishing activity.
		LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mConnReceiver);	
		LocalBroadcastManager.getInstance(mContext).unregisterReceiver(unReadedGlobalReceiver);
		LocalBroadcastManager.getInstance(mContext).unregisterReceiver(restartReceiver);
		LocalBroadcastManager.getInstance(mContext).unregisterReceiver(newMessageNotify);
		LocalBroadcastManager.getInstance(mContext).unregisterReceiver(createCloseDialog);
		LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mLoginReceiver);
	}
	
	Dialog sfilterDialog;
	Dialog mfilterDialog;
	
	
	float dens;
	ArrayAdapter<spinnerData> mlev2ad;
	ArrayAdapter<spinnerData> slev2ad;
	int swidth;
	int swidth2;
	
	public void init() {

		// The font file must exist in the assets, because createFromAsset throws when it cannot
		// build the typeface.
		Typeface font = Typeface.createFromAsset(getAssets(),
				"grov_alphabet_bold.otf");
				
		((TextView) findViewById(R.id.logoText)).setTypeface(font);		
		
		// Logged-out users get the lang42 label and lose the favourites entry from the drawer.
		if(((Globals)getApplication()).logined){			
			((Button) findViewById(R.id.loginBtn)).setText(getResources().getString(R.string.lang55));
		}else{
			((Button) findViewById(R.id.loginBtn)).setText(getResources().getString(R.string.lang42));
			((Button) findViewById(R.id.mFavorites)).setVisibility(View.GONE);
		}
		
		// Each tab gets one dialog, built once here and reused on every opening, so text typed
		// into its fields survives between openings. The listeners on its views are set again each
		// time it opens.
		sfilterDialog = new Dialog(mContext);
		mfilterDialog = new Dialog(mContext);
		sfilterDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mfilterDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		sfilterDialog.setContentView(R.layout.testimsearch_dialog);
		mfilterDialog.setContentView(R.layout.testimsearch_dialog);
		
		
		final Button filterbtn = (Button) findViewById(R.id.topSearchBtn);
		filterbtn.setOnClickListener(null);
		filterbtn.setOnClickListener(new View.OnClickListener() {				
			@SuppressLint("NewApi")
			@Override
			public void onClick(View v) {
				// Which dialog opens depends on the tab shown when the button is pressed.
				int tab = mTabHost.getCurrentTab();
				if(tab==0){
					
					
					final Spinner level1 = (Spinner) sfilterDialog.findViewById(R.id.level1);
					final Spinner level2 = (Spinner) sfilterDialog.findViewById(R.id.level2);
					final Spinner category = (Spinner) sfilterDialog.findViewById(R.id.category);					 					
			        
			        //BESOROLASOK					        
			        String[] besorolasok = getResources().getStringArray(R.array.besorolasok);						        						       						        
					// Display names come from besorolasok, and the OK handler looks up the same
					// index in besorolasokid. Both arrays must therefore keep the same length and
					// order.
					ArrayAdapter<String> besAdapter = new ArrayAdapter<String>(mContext,R.layout.spinnertext,besorolasok);						        
					category.setAdapter(besAdapter);
					category.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
						@Override
						public void onItemSelected(AdapterView<?> parent,
					            View view, int position, long id) {
							scatPos = position;																		
						}
						@Override
						public void onNothingSelected(AdapterView<?> parent) {}
					});
					
					// scatPos stays -1 until the user first picks an item, so a new dialog starts
					// at the first category.
					if(scatPos>-1){
						category.setSelection(scatPos);
					}

			        // Wraps slev1Data itself, so it shows whatever the location task has appended.
			        // Before that task finishes the list holds only " - ".
			        final ArrayAdapter<spinnerData> lev1ad = new ArrayAdapter<spinnerData>(mContext, R.layout.spinnertext, slev1Data);
			        
			        
					level1.setAdapter(lev1ad);
					
					// A new level-2 adapter is built on each opening and seeded from stemp2Data,
					// so the saved slev2Pos below points at the same entries as last time.
					slev2ad = new ArrayAdapter<spinnerData>(mContext, R.layout.spinnertext, new ArrayList<spinnerData>());

					if(slev2ad.getCount()==0 && stemp2Data.size()>0){
						slev2ad.addAll(stemp2Data);
					}
					
					
					level2.setAdapter(slev2ad);
														
					level1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {   

						@Override
				        public void onItemSelected(AdapterView<?> parent,
				            View view, int position, long id) {
				          
							slev1Pos = position;
						
							// Rebuilds level 2 for the chosen level-1 entry. stemp2Data is kept
							// identical to slev2ad so the filtered list survives the adapter being
							// recreated on the next dialog open.
							slev2ad.clear();
							stemp2Data.clear();
						
								
						// added holds the level-2 ids already listed, because the same pair can
						// occur more than once in sLevelMap. Example: pairs (7,12), (7,15), (7,12)
						// for a level-1 value of 7 give " - ", 12 and 15, with 12 listed once. The
						// order follows the pairs.
						ArrayList<Integer> added = new ArrayList<Integer>();
						// With " - " chosen at position 0, level 2 stays empty.
						if(position>0){
							
							slev2ad.add(new spinnerData(" - ", 0));
							stemp2Data.add(new spinnerData(" - ", 0));
							
						for(EntryMap pairs : sLevelMap){
							// Level-2 labels are looked up in slev2Data. A pair whose level-2 id
							// has no entry there adds nothing.
							if(pairs.getKey().equals(slev1Data.get(position).getValue())){
								int l2id = (Integer) pairs.getValue();
								Iterator<spinnerData> it = slev2Data.iterator();
								while(it.hasNext()){
									spinnerData d = it.next();
										if(l2id==d.getValue()){
											if(!added.contains(l2id)){
												stemp2Data.add(new spinnerData(d.getSpinnerText(),d.getValue()));
												slev2ad.add(new spinnerData(d.getSpinnerText(),d.getValue()));
												added.add(l2id);
											}
											
										}							
								}
								
							}
						}

						slev2ad.notifyDataSetChanged();						
						
						
				            } else {								
								slev2ad.notifyDataSetChanged();
							}
				            	
				        }
						@Override
						public void onNothingSelected(AdapterView<?> parent) {}
						
					});
					
					level2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
						@Override
						public void onItemSelected(AdapterView<?> parent, View view,
								int position, long id) {
							
							slev2Pos = position;
							
						}
						@Override
						public void onNothingSelected(AdapterView<?> parent) {
						}
					});
					
					// The saved positions are restored only after the adapters and listeners are
					// in place, so the selections go through the same handlers as a user's choice.
					if(slev1Pos>-1){
						level1.setSelection(slev1Pos);
					}
					
					if(slev2Pos>-1){
						Log.e("SSSSS", level2.getCount()+"");
						Log.e("SSSSS", slev2Pos+"");
						level2.setSelection(slev2Pos);
					}					
					
					Button resetbtn = (Button) sfilterDialog.findViewById(R.id.dialogReset);
					resetbtn.setOnClickListener(new View.OnClickListener() {					
						@Override
						public void onClick(View v) {							
							// Sends "_resetSearchTestim" and puts the dialog back to its defaults.
							// Setting level 1 to 0 also empties level 2 through the level-1
							// listener.
							LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent("_resetSearchTestim"));							
							((Spinner)sfilterDialog.findViewById(R.id.category)).setSelection(0);
							((Spinner)sfilterDialog.findViewById(R.id.level1)).setSelection(0);
							((EditText)sfilterDialog.findViewById(R.id.titleText)).setText("");
							((EditText)sfilterDialog.findViewById(R.id.telefonText)).setText("");
							((EditText)sfilterDialog.findViewById(R.id.reviewerText)).setText("");
							sfilterDialog.dismiss();
							filterbtn.setBackgroundResource(R.drawable.btn_search);
							sTabSearch = false;
						}
					});
					
					// Cancel only hides the dialog: the selections and text stay for the next
					// opening, and no search is sent.
					Button cancelbtn = (Button) sfilterDialog.findViewById(R.id.dialogCancel);
					cancelbtn.setOnClickListener(new View.OnClickListener() {					
						@Override
						public void onClick(View v) {							
							sfilterDialog.hide();							
						}
					});
					
					Button okbtn = (Button) sfilterDialog.findViewById(R.id.dialogOk);
					okbtn.setOnClickListener(new View.OnClickListener() {					
						@Override
						public void onClick(View v) {
							// The flag drives the search icon whenever the user returns to this
							// tab.
							sTabSearch = true;
							// Execute search action
							int bes = ((Spinner)sfilterDialog.findViewById(R.id.category)).getSelectedItemPosition();
							
							int l1 = ((Spinner)sfilterDialog.findViewById(R.id.level1)).getSelectedItemPosition();
							String title = ((EditText)sfilterDialog.findViewById(R.id.titleText)).getText().toString();
							String telefon = ((EditText)sfilterDialog.findViewById(R.id.telefonText)).getText().toString();
							String reviewer = ((EditText)sfilterDialog.findViewById(R.id.reviewerText)).getText().toString();
							
							Bundle bundle = new Bundle();
							
							String[] besorolasokarray = getResources().getStringArray(R.array.besorolasokid);
							
							bundle.putInt("fokat", 1);
							// sorrend is the id string at the category's position in
							// besorolasokid.
							bundle.putString("sorrend", besorolasokarray[bes]);
							bundle.putString("title", title);
							bundle.putString("telefon", telefon);
							bundle.putString("reviewer", reviewer);							
							
							// Level 1 is sent as the numeric value of the chosen entry, or "" for
							// " - ". Level 2 is only looked at when level 1 is set. Example:
							// level-1 value 42 with level-2 position 0 sends level1 "42" and
							// level2 "".
							if(l1>0){
								
								bundle.putString("level1", slev1Data.get(l1).getValue()+"");
							
								int l2 = ((Spinner)sfilterDialog.findViewById(R.id.level2)).getSelectedItemPosition();
							
								if(l2>0){
									bundle.putString("level2", slev2ad.getItem(l2).getValue()+"");
								}else{
									bundle.putString("level2", "");
								}
							}else{
								bundle.putString("level1", "");
							}
								
							// The tab index travels with the search so a receiver can tell which
							// list the filter is for.
							bundle.putInt("tab", 0);
							
							Intent intent = new Intent("_searchTestim");
							intent.putExtras(bundle);
							
							LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
							sfilterDialog.hide();
							filterbtn.setBackgroundResource(R.drawable.btn_search_active);
						}
					});
					
					sfilterDialog.show();
					
				}
				
				
				// The same flow as tab 0, but on mfilterDialog with the m* lists, positions,
				// mLevelMap and mtemp2Data, and with fokat 2 and tab 1.
				if(tab==1){
					
					final Spinner level1 = (Spinner) mfilterDialog.findViewById(R.id.level1);
					final Spinner level2 = (Spinner) mfilterDialog.findViewById(R.id.level2);					
					final Spinner category = (Spinner) mfilterDialog.findViewById(R.id.category);					 					
			        
			        //BESOROLASOK					        
			        String[] besorolasok = getResources().getStringArray(R.array.besorolasok);						        						       						        
					ArrayAdapter<String> besAdapter = new ArrayAdapter<String>(mContext,R.layout.spinnertext,besorolasok);						        
					category.setAdapter(besAdapter);
					category.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
						@Override
						public void onItemSelected(AdapterView<?> parent,
					            View view, int position, long id) {
							mcatPos = position;																		
						}
						@Override
						public void onNothingSelected(AdapterView<?> parent) {}
					});
					
					if(mcatPos>-1){
						category.setSelection(mcatPos);
					}

					final ArrayAdapter<spinnerData> lev1ad = new ArrayAdapter<spinnerData>(mContext, R.layout.spinnertext, mlev1Data);
			        
			        
					level1.setAdapter(lev1ad);
					
					// Rebuilt on each opening and seeded from mtemp2Data, as on tab 0.
					mlev2ad = new ArrayAdapter<spinnerData>(mContext, R.layout.spinnertext, new ArrayList<spinnerData>());

					if(mlev2ad.getCount()==0 && mtemp2Data.size()>0){
						mlev2ad.addAll(mtemp2Data);
					}

					level2.setAdapter(mlev2ad);
									
					level1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {   

						@Override
				        public void onItemSelected(AdapterView<?> parent,
				            View view, int position, long id) {
				          
							mlev1Pos = position;
						
							mlev2ad.clear();
							mtemp2Data.clear();
						
						
						ArrayList<Integer> added = new ArrayList<Integer>();
						if(position>0){
							
							mlev2ad.add(new spinnerData(" - ", 0));
							mtemp2Data.add(new spinnerData(" - ", 0));
							
						// Pairs from mLevelMap are matched against mlev2Data, and added keeps each
						// level-2 id from appearing twice.
						for(EntryMap pairs : mLevelMap){
							if(pairs.getKey().equals(mlev1Data.get(position).getValue())){
								int l2id = (Integer) pairs.getValue();
								Iterator<spinnerData> it = mlev2Data.iterator();
								while(it.hasNext()){
									spinnerData d = it.next();
										if(l2id==d.getValue()){
											if(!added.contains(l2id)){
												mtemp2Data.add(new spinnerData(d.getSpinnerText(),d.getValue()));
												mlev2ad.add(new spinnerData(d.getSpinnerText(),d.getValue()));
												added.add(l2id);
											}
											
										}							
								}
								
							}
						}

						mlev2ad.notifyDataSetChanged();						
							
				            } else {								
								mlev2ad.notifyDataSetChanged();
							}
				            
				        }

						@Override
						public void onNothingSelected(AdapterView<?> parent) {}
						
					});
					
					level2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
						@Override
						public void onItemSelected(AdapterView<?> parent, View view,
								int position, long id) {
							
							mlev2Pos = position;
							
						}
						@Override
						public void onNothingSelected(AdapterView<?> parent) {
						}
					});
					
					if(mlev1Pos>-1){
						level1.setSelection(mlev1Pos);
					}
					
					if(mlev2Pos>-1){
						level2.setSelection(mlev2Pos);
					}		
					
					Button resetbtn = (Button) mfilterDialog.findViewById(R.id.dialogReset);
					resetbtn.setOnClickListener(new View.OnClickListener() {					
						@Override
						public void onClick(View v) {							
							LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent("_resetSearchTestim"));							
							((Spinner)mfilterDialog.findViewById(R.id.category)).setSelection(0);
							((Spinner)mfilterDialog.findViewById(R.id.level1)).setSelection(0);
							((EditText)mfilterDialog.findViewById(R.id.titleText)).setText("");
							((EditText)mfilterDialog.findViewById(R.id.telefonText)).setText("");
							((EditText)mfilterDialog.findViewById(R.id.reviewerText)).setText("");
							mfilterDialog.dismiss();
							filterbtn.setBackgroundResource(R.drawable.btn_search);
							mTabSearch = false;
						}
					});
					
					Button cancelbtn = (Button) mfilterDialog.findViewById(R.id.dialogCancel);
					cancelbtn.setOnClickListener(new View.OnClickListener() {					
						@Override
						public void onClick(View v) {							
							mfilterDialog.hide();							
						}
					});
					
					Button okbtn = (Button) mfilterDialog.findViewById(R.id.dialogOk);
					okbtn.setOnClickListener(new View.OnClickListener() {					
						@Override
						public void onClick(View v) {	
							mTabSearch = true;
							// Execute search action
							int bes = ((Spinner)mfilterDialog.findViewById(R.id.category)).getSelectedItemPosition();
							
							int l1 = ((Spinner)mfilterDialog.findViewById(R.id.level1)).getSelectedItemPosition();
							String title = ((EditText)mfilterDialog.findViewById(R.id.titleText)).getText().toString();
							String telefon = ((EditText)mfilterDialog.findViewById(R.id.telefonText)).getText().toString();
							String reviewer = ((EditText)mfilterDialog.findViewById(R.id.reviewerText)).getText().toString();
							
							Bundle bundle = new Bundle();
							
							String[] besorolasokarray = getResources().getStringArray(R.array.besorolasokid);
							
							// fokat 2 marks the category of this tab, the same value that
							// LocationsRequest(2) sent when it loaded these locations.
							bundle.putInt("fokat", 2);
							bundle.putString("sorrend", besorolasokarray[bes]);
							bundle.putString("title", title);
							bundle.putString("telefon", telefon);
							bundle.putString("reviewer", reviewer);							
							
							if(l1>0){
								
								bundle.putString("level1", mlev1Data.get(l1).getValue()+"");
							
								int l2 = ((Spinner)mfilterDialog.findViewById(R.id.level2)).getSelectedItemPosition();
							
								if(l2>0){
									bundle.putString("level2", mlev2ad.getItem(l2).getValue()+"");
								}else{
									bundle.putString("level2", "");
								}
							}else{
								bundle.putString("level1", "");
							}
														
							bundle.putInt("tab", 1);
							
							Intent intent = new Intent("_searchTestim");
							intent.putExtras(bundle);
							
							LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
							mfilterDialog.hide();
							filterbtn.setBackgroundResource(R.drawable.btn_search_active);
						}
					});
					
					mfilterDialog.show();
					
				}
				
			}					
		});
		
		// menuopener toggles the START drawer; the END drawer is only used by the openDrawer extra
		// and the back key.
		Button menuopener = (Button) findViewById(R.id.menuopener);
		menuopener.setOnClickListener(new View.OnClickListener() {					
			@Override
			public void onClick(View v) {
				DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
				if(drawer.isDrawerOpen(Gravity.START)){
					closeMenu();
				}else{
					openMenu();
				}
			}
		});
		
		// Does the same START-drawer toggle as menuopener.
		Button Testim = (Button) findViewById(R.id.mTestim);		
		Testim.setOnClickListener(new View.OnClickListener() {					
			@Override
			public void onClick(View v) {
				DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
				if(drawer.isDrawerOpen(Gravity.START)){
					closeMenu();
				}else{
					openMenu();
				}
			}
		});
		
		// Each drawer entry below follows the same exit sequence: the receivers are removed, then
		// the entry's "click" value is set, then the activity finishes with result code 11.
		Button unreadedMessages = (Button) findViewById(R.id.unReadedGlobal);
		unreadedMessages.setOnClickListener(new View.OnClickListener() {					
			@Override
			public void onClick(View v) {
				unRegisterReceivers();				
				back.putExtra("click", "mUnreaded");
				setResult(11, back);
				finish();					
			}
		});
		
		Button mpartner = (Button) findViewById(R.id.mPartner);		
		mpartner.setOnClickListener(new View.OnClickListener() {					
			@Override
			public void onClick(View v) {
				unRegisterReceivers();				
				back.putExtra("click", "mpartner");
				setResult(11, back);
				finish();
			}
		});
		
		Button mmassage = (Button) findViewById(R.id.mMassage);
		mmassage.setOnClickListener(new View.OnClickListener() {					
			@Override
			public void onClick(View v) {
				unRegisterReceivers();				
				back.putExtra("click", "mmassage");
				setResult(11, back);
				finish();
									
			}
		});
		
		Button mFavorites = (Button) findViewById(R.id.mFavorites);
		mFavorites.setOnClickListener(new View.OnClickListener() {					
			@Override
			public void onClick(View v) {
				unRegisterReceivers();				
				back.putExtra("click", "mFavorites");
				setResult(11, back);
				finish();					
			}
		});
		
		Button mContact = (Button) findViewById(R.id.mContact);
		mContact.setOnClickListener(new View.OnClickListener() {					
			@Override
			public void onClick(View v) {
				unRegisterReceivers();				
				back.putExtra("click", "mContact");
				setResult(11, back);
				finish();					
			}
		});
		
		Button mChat = (Button) findViewById(R.id.mChat);
		mChat.setOnClickListener(new View.OnClickListener() {					
			@Override
			public void onClick(View v) {
				unRegisterReceivers();				
				back.putExtra("click", "mChat");
				setResult(11, back);
				finish();
			}
		});
		
		Button loginbtn = (Button) findViewById(R.id.loginBtn);
		loginbtn.setOnClickListener(new View.OnClickListener() {					
			@Override
			public void onClick(View v) {
				unRegisterReceivers();				
				back.putExtra("click", "mLogin");
				setResult(11, back);
				finish();
			}
		});
		
			
		
	}
	
	/**
	 * A label paired with a numeric id. toString returns the label because ArrayAdapter shows each
	 * item's toString() in its row.
	 */
	public class spinnerData{
		String spinnerText;
		int value;
		
		public spinnerData(String spinnerText, int value){
			this.spinnerText = spinnerText;
			this.value = value;
		}
		
		public String getSpinnerText(){
			return spinnerText;
		}
		
		public int getValue(){
			return value;
		}
		
		@Override
		public String toString(){
			return spinnerText;
		}
	}
	
	/**
	 * Rows come from its own private list and not from the items ArrayAdapter holds.
	 */
	public class spinnerAdapter extends ArrayAdapter<String>{
		private ArrayList<spinnerData> data = new ArrayList<spinnerData>();
		
		public spinnerAdapter(Context ctx, int textViewId){
			super(ctx, textViewId);			
		}
		
		/**
		 * Replaces the whole list with the given one and then refreshes the views.
		 */
		public void add(final ArrayList<spinnerData> data){
			this.data.clear();
			this.data.addAll(data);
			notifyDataSetChanged();
		}
		
		@Override
		public View getView(int position, View v, ViewGroup parent)
		{
		    // A new row is inflated on each call, and the recycled view v is not reused.
		    View view = ((LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.spinnertext, null);		    
		    final spinnerData d = data.get(position);		    
		    ((TextView) view.findViewById(R.id.spinnerText)).setText(d.getSpinnerText());
		    return view;
		}
		
		@Override
		public View getDropDownView(int position, View v, ViewGroup parent)
		{
		    View view = ((LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.spinnertext, null);		    
		    final spinnerData d = data.get(position);		    
		    ((TextView) view.findViewById(R.id.spinnerText)).setText(d.getSpinnerText());
		    return view;
		}
		
	}
	
	/**
	 * A mutable key/value pair. Lists of these link level-1 ids to level-2 ids many-to-many, which
	 * a Map keyed by the level-1 id could not hold.
	 */
	public class EntryMap<K,V> implements Map.Entry<K, V>{

		private K key;
		private V value;
		
		public EntryMap(K key, V value){
			add(key, value);			
		}
		
		public void add(K key, V value){
			this.key = key;
			this.value = value;
		}
		
		@Override
		public K getKey() {
			return key;
		}

		@Override
		public V getValue() {
			return value;
		}

		@Override
		public V setValue(V object) {
			V oldVal = value;
			value = object;
			return oldVal;
		}
		
	}
	
	/**
	 * Copies on the activity side, filled by onPostExecute. sLevelMap holds pairs of (level-1 id,
	 * level-2 id), slev1Data holds " - " followed by the sorted level-1 entries, and slev2Data
	 * holds the level-2 entries. stemp2Data mirrors the current level-2 choices of the tab 0
	 * dialog.
	 */
	ArrayList<EntryMap> sLevelMap = new ArrayList<EntryMap>();
	ArrayList<spinnerData> slev1Data = new ArrayList<spinnerData>();
	ArrayList<spinnerData> slev2Data = new ArrayList<spinnerData>();
	ArrayList<spinnerData> stemp2Data = new ArrayList<spinnerData>();
	
	/**
	 * The same four lists for tab 1 and category 2.
	 */
	ArrayList<EntryMap> mLevelMap = new ArrayList<EntryMap>();
	ArrayList<spinnerData> mlev1Data = new ArrayList<spinnerData>();
	ArrayList<spinnerData> mlev2Data = new ArrayList<spinnerData>();
	ArrayList<spinnerData> mtemp2Data = new ArrayList<spinnerData>();

	
	private class LocationsRequest extends AsyncTask<String, Void, String>{
			/**
			 * 1 or 2. It is sent as fokat and decides which of the name lists receive data.
			 */
			private int kat;
			// The worker parses into these lists of the task's own, which hide the activity's lists of
			// the same names. onPostExecute appends them to the activity's lists on the UI thread, where
			// the filter dialogs and their adapters read them.
			ArrayList<EntryMap> sLevelMap = new ArrayList<EntryMap>(), mLevelMap = new ArrayList<EntryMap>();
			ArrayList<spinnerData> slev1Data = new ArrayList<spinnerData>(), slev2Data = new ArrayList<spinnerData>();
			ArrayList<spinnerData> mlev1Data = new ArrayList<spinnerData>(), mlev2Data = new ArrayList<spinnerData>();
			
			Map<Integer, DataStructures.TestimData> sortMap = new HashMap<Integer, DataStructures.TestimData>();
		
		/**
		 * Runs on the calling thread before the fetch, so the " - " entry (value 0) is always at
		 * index 0 of the activity's level-1 list, which gets it once, also when a retry builds the
		 * requests again. Every "l1>0" check relies on position 0 meaning no level-1 filter.
		 */
		public LocationsRequest(int kat){
			if(kat==1 && TestimActivity.this.slev1Data.isEmpty()){
				TestimActivity.this.slev1Data.add(new spinnerData(" - ", 0));
			}
			if(kat==2 && TestimActivity.this.mlev1Data.isEmpty()){
				TestimActivity.this.mlev1Data.add(new spinnerData(" - ", 0));
			}
			this.kat = kat;
		}
		
		/**
		 * Called on the worker thread. LocalBroadcastManager hands the "_network" broadcast to the
		 * main thread, where mConnReceiver handles it. netDOWN carries origin "TestimActivity", so
		 * the error dialog's OK button restarts both location tasks.
		 */
		public boolean checkNetwork(){
			ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo ni = cm.getActiveNetworkInfo();
			boolean res;
			if (ni != null){
				Bundle extras = new Bundle();
				extras.putString("NET", "netUP");
				Intent intent = new Intent("_network");
				intent.putExtras(extras);
				LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
				res=true;
			} else {
				Bundle extras = new Bundle();
				extras.putString("NET", "netDOWN");
				extras.putString("origin", "TestimActivity");
				Intent intent = new Intent("_network");
				intent.putExtras(extras);
				LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
				res=false;
			}		
			return res;
		}
			
		@Override
		protected void onPreExecute() {}	
		
		@Override
		protected void onProgressUpdate(Void... values) {}
			
		@Override
		protected String doInBackground(String... params) {
			JSONObject json = new JSONObject();
			final StringEntity entity = null;
					
					// Without a network the fetch is skipped, but onPostExecute still runs and
					// appends the lists, which are still empty.
					if(!checkNetwork()) return "noNetwork";								
					
					AQuery aq = new AQuery(mContext);
					AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>();
					cb.param("%entity", entity);										
					// kat goes to the server as fokat, so each task asks for one category's tree.
					String url = mContext.getResources().getString(R.string.serverUrl)+"beszik2.php?a=locations&appname="+"lusteria3"+"&fokat="+kat;
					cb.url(url);
					// The session cookie is attached only when a session id is already known.
					if(((Globals) getApplication()).sessId!=null){
						cb.cookie("PHPSESSID", ((Globals) getApplication()).sessId);
					}
					
					cb.type(JSONObject.class);
							
					long t = SystemClock.uptimeMillis();							
					
					// sync blocks this worker thread until the call ends, which is why it runs in
					// doInBackground.
					aq.sync(cb);
					json = cb.getResult();
					
					t = SystemClock.uptimeMillis() - t;					
						
							
					//PARSE JSON							
					
					Map<String, spinnerData> sortMap = new HashMap<String, spinnerData>();
					ArrayList<String> sortHelper = new ArrayList<String>(); 
					
					// A call that gave no result leaves every list empty.
					if(json != null){
						try{						    
							 // Expected shape: country, then "1", then level_1, which maps numeric
							 // keys to objects with a name and a level_2 map. That level_2 map in
							 // turn holds numeric keys with a name.
							 JSONObject country = json.getJSONObject("country");							   
						     JSONObject hun = country.getJSONObject("1");							     
						     JSONObject level1 = hun.getJSONObject("level_1");
						     String key;
						     String key2;
						     int l1key;
						     int l2key;
						     Iterator<String> keys = level1.keys();
						     while(keys.hasNext()){
						    	key=keys.next();							     
							    String l1name;
							    try{
									// An entry whose key is not a number, or which lacks a name,
									// is skipped by the inner catch. If level_2 fails after the
									// name was stored, the level-1 entry stays, together with any
									// level-2 pairs read before the failure.
									l1key=Integer.parseInt(key);
									
									JSONObject value = level1.getJSONObject(key);							    
									
									l1name = value.getString("name");
									
									// Names are the keys here, so the sorted name list below can
									// be turned back into entries.
									sortMap.put(l1name, new spinnerData(l1name, l1key));
									sortHelper.add(l1name);							    
								    
								    JSONObject level2 = value.getJSONObject("level_2");							    
									
								    String l2name;
								    Iterator<String> keys2 = level2.keys();
								    while(keys2.hasNext()){
								    	key2=keys2.next();
								    	JSONObject value2 = level2.getJSONObject(key2);							    	
								    	l2key = Integer.parseInt(key2);								    	
								    	l2name = value2.getString("name");								    									    	
									    									    	
									    // Level-2 names go only to the list of this task's kat,
									    // while every pair goes into both sLevelMap and mLevelMap.
									    if(kat==1){
									    	slev2Data.add(new spinnerData(l2name, l2key));
									    }
									    	
									    sLevelMap.add(new EntryMap(l1key,l2key));
									    
									    if(kat==2){
									    	mlev2Data.add(new spinnerData(l2name, l2key));
									    }
									    
									    mLevelMap.add(new EntryMap(l1key,l2key));									    									
								    }							    
								    
								}catch(Exception ee){
									
									ee.printStackTrace();
								}
							    							     
						     }
						     
						     // Level-1 entries are ordered by name, ignoring case. Example: "b",
						     // "A", "c" become "A", "b", "c".
						     Collections.sort(sortHelper, String.CASE_INSENSITIVE_ORDER);
						     
						     Iterator it = sortHelper.iterator();
						     while(it.hasNext()){
						    	 String line = (String)it.next();
						    	 spinnerData d = sortMap.get(line);
						    	 if(kat==1){
						    		 slev1Data.add(d);
						    	 }
						    	 if(kat==2){
						    		 mlev1Data.add(d);
						    	 }
						     }
							 
						} catch(Exception e){
							e.printStackTrace();
						}
						
					}
								
			return "Executed";
		}

		@Override
		protected void onPostExecute(String result) {
			// Runs on the UI thread, so the lists the dialogs read are only changed there. The new
			// entries follow the " - " entry the constructor added.
			TestimActivity.this.sLevelMap.addAll(sLevelMap);
			TestimActivity.this.mLevelMap.addAll(mLevelMap);
			TestimActivity.this.slev1Data.addAll(slev1Data);
			TestimActivity.this.slev2Data.addAll(slev2Data);
			TestimActivity.this.mlev1Data.addAll(mlev1Data);
			TestimActivity.this.mlev2Data.addAll(mlev2Data);
		}
	}
	
	private void openMenu () {
		DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
		drawer.openDrawer(Gravity.START);
	}	
	
	private void closeMenu() {
		DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
		drawer.closeDrawer(Gravity.START);
	}

	
	/**
	 * A value of -1 means the user has never picked anything; a dialog restores only values above
	 * -1.
	 */
	int scatPos = -1;
	int mcatPos = -1;
	
	int slev1Pos = -1;
	int mlev1Pos = -1;
	
	int slev2Pos = -1;
	int mlev2Pos = -1;
	
	/**
	 * Set by OK and cleared by Reset in each tab's dialog. They decide the search icon on tab
	 * change.
	 */
	boolean sTabSearch = false;
	boolean mTabSearch = false;
		
	public void createExitDialog(){
		
		// A new confirmation dialog is built each call. It is a local variable, not the exitDialog
		// field.
		final Dialog exitDialog = new Dialog(mContext);
		exitDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		exitDialog.setContentView(R.layout.exit_confirm_dialog);
		
		exitDialog.show();
		
		
		Button exitbtn = (Button) exitDialog.findViewById(R.id.dialogOk);
		exitbtn.setOnClickListener(new View.OnClickListener() {					
			@Override
			public void onClick(View v) {							
				exitDialog.dismiss();
				TestimActivity.this.finish();
				// After finish(), System.exit ends the whole process rather than returning to a
				// previous screen.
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
	
	BroadcastReceiver restartReceiver;
	BroadcastReceiver playNotifySound;
	BroadcastReceiver createCloseDialog;
	BroadcastReceiver newMessageNotify;
	BroadcastReceiver mConnReceiver;
	BroadcastReceiver mLoginReceiver;	
	
	
	
	/**
	 * Repeats init's login-dependent button setup and, when logged out, also hides the mChat
	 * entry.
	 */
	public void onResume(Bundle savedInstanceState){
		super.onResume();		
		if(((Globals) getApplication()).logined){			
			((Button) findViewById(R.id.loginBtn)).setText(getResources().getString(R.string.lang55));
		}else{
			((Button) findViewById(R.id.loginBtn)).setText(getResources().getString(R.string.lang42));
			((Button) findViewById(R.id.mFavorites)).setVisibility(View.GONE);
			((Button) findViewById(R.id.mChat)).setVisibility(View.GONE);
		}		
	}

}
