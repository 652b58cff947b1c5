package hu.valrerex.lusteriahu.endlesspull;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import hu.valrerex.lusteriahu.DataStructures;
import hu.valrerex.lusteriahu2.R;

import java.util.ArrayList;

public class sListActivity extends FragmentActivity implements sListManager.sDataLoadListener{

	Context context;
	Dialog netDialog;
	PullToRefreshListView listView;
	sListAdapter adapter = null;
	sListManager manager = null; 
	BroadcastReceiver searchBroadcast;
	BroadcastReceiver resetSearchBroadcast;
	ListViewFooter mFooter;
	int fokat = 1; //good to remember
	
	@Override
	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		setContentView(R.layout.endless_fragment_list);
		// Kept so the network dialog can be built from this activity.
		context = this;
		//define the view and add list view footer
		listView = (PullToRefreshListView) findViewById(R.id.listTestims);			
		mFooter = new ListViewFooter(this);
		listView.addFooterView(mFooter);
		
		manager = sListManager.getInstance(this);
		//probing connection either via wifi or mobile network operators
		showNetworkError();
		
		//initializing the testim list view adapter with empty ArrayList to prevent loading before it would make any sense
		adapter = new sListAdapter(this, R.layout.endless_list_row, new ArrayList<DataStructures.TestimData>(), fokat);
		listView.setAdapter(adapter);
		
		//Initial data load
		manager.getData(0);
		adapter.reFresh();
		
		listView.onRefreshComplete();
		
		//List pull-to-refresh action listener
		listView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {

			public void onRefresh() {
				
				adapter.reFresh();
				listView.onRefreshComplete();

				//delayed for 2 secs to fake loading
				listView.postDelayed(new Runnable() {

					public void run() {

					}
				}, 2000);

			}

		});			
		
		// Initiate broadcast listener(s)
		
		//Notify our adapters of search and redraw needs
		searchBroadcast = new BroadcastReceiver() {
			// getInt returns 0 for a missing "tab", so a broadcast without it is also handled
			// here.
			@Override
			public void onReceive(Context context, Intent intent) {
				//Get the arguments
				Bundle bundle = intent.getExtras();
				
				//if user is in dedicated tab position let's give it a run
				if (bundle.getInt("tab") == 0){
					
					//set the data
					adapter.search(bundle);
					loadStarted();
					// Scrolls to the first row below the pull-to-refresh header.
					listView.setSelectionAfterHeaderView();
				}
				
			}
		};
		
		//Notify our adapters of search reset and redraw needs
		resetSearchBroadcast = new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				//Get the arguments
				intent.getExtras();
				
				mFooter.showLoadingView();
				loadStarted();
				
				adapter.resetSearch();
				listView.setSelectionAfterHeaderView();
			}
		};
		
		// Bind the local broadcast receiver to the action "_searchTestim"
		LocalBroadcastManager.getInstance(this).registerReceiver(searchBroadcast, new IntentFilter("_searchTestim"));
		// Bind the local broadcast receiver to the action "_resetSearchTestim" 
		LocalBroadcastManager.getInstance(this).registerReceiver(resetSearchBroadcast, new IntentFilter("_resetSearchTestim"));
	}
	
	@Override
	public void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(searchBroadcast);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(resetSearchBroadcast);
		super.onDestroy();
	}
	
	private boolean isNetworkConnected() {
		  ConnectivityManager cm =
		    (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		  NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		  boolean isConnected = activeNetwork != null && activeNetwork.isConnected();
		  return isConnected;
	}
	@SuppressWarnings("deprecation")
	public void showNetworkError(){
		if(!isNetworkConnected()){
			showStartNetworkError();
		} 
	}
	
	@SuppressWarnings("deprecation")
	public void showStartNetworkError(){
		netDialog = new Dialog(context);
		netDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		netDialog.setContentView(R.layout.alert_dialog2);
		// Not cancelable, so only the two buttons can close it.
		netDialog.setCancelable(false);
		
		TextView infov = (TextView) netDialog.findViewById(R.id.infoText);
		TextView titlev = (TextView) netDialog.findViewById(R.id.titleText);
		Button cancelbtn = (Button) netDialog.findViewById(R.id.dialogCancel);
		cancelbtn.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				netDialog.dismiss();
			}
		});
		
		Button okbtn = (Button) netDialog.findViewById(R.id.dialogOk);
		okbtn.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				// OK closes the dialog and retries only when a network is present; otherwise the
				// dialog stays open.
				if (isNetworkConnected()){
					netDialog.dismiss();
					manager.reInitRequest();
				}
			}
		});

		// The network is checked again, so the text reflects the state at the moment the dialog is
		// shown.
		if (!isNetworkConnected())
			infov.setText(getResources().getString(R.string.lang64));
		else
			infov.setText(getResources().getString(R.string.lang65));
			
		titlev.setText(getResources().getString(R.string.lang54));
		//Show dialog
		netDialog.show();  
		 
	}
	
	/**
	 * Results reach this activity only between onResume and onPause. A request that finishes while
	 * paused is not delivered here.
	 */
	@Override
	public void onResume(){
		super.onResume();
		
		//register list listener
		sListManager.getInstance(this).registerListener(sListActivity.this);
		//Load data again if the list is still empty
		if (adapter.getCount() == 0){
    			sListManager.getInstance(this).getData(0);
		}
	}
	
	@Override
	public void onPause(){
		super.onPause();
		//unregister list listener
		sListManager.getInstance(this).unregisterListener(sListActivity.this);
	}

	@Override
	public void DataLoadSuccessful(final ArrayList<DataStructures.TestimData> data, int fokat) {
		// The Handler binds to the calling thread's looper, which is the UI thread when called
		// from onPostExecute.
		Handler handler = new Handler();
		
		handler.post(new Runnable() {
			@Override
			public void run() {
				//This sets the notify on change variable to false so adapter won't take a hit on every parsed item
				adapter.setNotifyOnChange(false); //we go all in at the end
				adapter.add(data);
			}
		});
		
		// The posted add runs after this method returns. For an empty list that changes nothing,
		// so the count below still reflects earlier pages.
		if (data.isEmpty()){
			// No rows at all means the search found nothing; existing rows mean paging has reached
			// the end.
			if (adapter.getCount() == 0)
				loadComplete(getString(R.string.noDataFound));
			else
				loadComplete(getString(R.string.noMoreDataFound));
		}
	}

	@Override
	public void DataLoadFailure() {
		Log.v("ERROR", "Well something went wrong.. that is not good...");
	}
	
	/**
	 * Hides the spinner and leaves only the message in the footer.
	 */
	public void loadComplete(String message){
		mFooter.hideLoadingView();
		mFooter.setLoadCompleteMessage(message);
	}
	
	public void loadStarted(){
		mFooter.setLoadCompleteMessage(getString(R.string.loading));
		mFooter.showLoadingView();	//setting it to loadingView
	}
}
