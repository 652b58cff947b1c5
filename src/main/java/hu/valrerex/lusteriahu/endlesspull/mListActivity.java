/*
 * Shows a pull-to-refresh list of TestimData rows supplied by the mListManager singleton, with a
 * ListViewFooter that displays the loading state or an end-of-data message. onCreate attaches the
 * footer and adapter, asks for the first page with getData(0), and registers local broadcast
 * receivers that forward search and search-reset requests to the adapter; onDestroy unregisters
 * them. The activity receives manager callbacks only between onResume and onPause, because it
 * registers itself as the data-load listener there. When a load succeeds, the new rows are
 * appended to the adapter through a posted Runnable. An empty batch finishes the footer with one
 * of two messages, chosen by whether the list already has rows.
 */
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

public class mListActivity extends FragmentActivity implements mListManager.mDataLoadListener
{
	mListAdapter adapter = null;
	mListManager manager = null;
	Dialog netDialog;
	int fokat = 2;
	PullToRefreshListView listView;
	Context context;
	BroadcastReceiver searchBroadcast;
	BroadcastReceiver resetSearchBroadcast;
	ListViewFooter mFooter;
	
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.endless_fragment_list);
		
		context = this;
		
		listView = (PullToRefreshListView) findViewById(R.id.listTestims);
		// The footer is added before setAdapter because older Android ListView versions accept
		// footers only before an adapter is set.
		mFooter = new ListViewFooter(this);
		listView.addFooterView(mFooter);
		
		manager = mListManager.getInstance(this);
		// The blocking dialog appears only when there is no active network; otherwise nothing is
		// shown.
		showNetworkError();
		
		// The adapter starts from an empty list that it keeps and mutates itself, and is given
		// fokat 2.
		adapter = new mListAdapter(this, R.layout.endless_list_row, new ArrayList<DataStructures.TestimData>(), fokat);
		
		listView.setAdapter(adapter);
		manager.getData(0);
		adapter.reFresh();
		listView.onRefreshComplete();
		
		listView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener()
		{
			@Override
			public void onRefresh()
			{
				// Do work to refresh the list here.
				adapter.reFresh();
				listView.onRefreshComplete();
				listView.postDelayed(new Runnable()
				{
					public void run()
					{
					}
				}, 2000);
			}
		});
		
		
		
		/*
		 * Search from Activity
		 *
		 */
		searchBroadcast = new BroadcastReceiver()
		{

			@Override
			public void onReceive(Context context, Intent intent)
			{
					Bundle extras = intent.getExtras();
					// getInt returns 0 when "tab" is absent, so only broadcasts explicitly tagged
					// for tab 1 trigger a search here.
					if(extras.getInt("tab") == 1) {
						adapter.search(extras);
						// The footer switches to its loading state at once, because the adapter
						// has just cleared the list and requested page one.
						loadStarted();
						listView.setSelectionAfterHeaderView();
					}
			}
		};
		
		/*
		 * Reset search
		 *
		 */
		resetSearchBroadcast = new BroadcastReceiver()
		{

			@Override
			public void onReceive(Context context, Intent intent)
			{
					intent.getExtras();
					adapter.resetSearch();
					loadStarted();
					listView.setSelectionAfterHeaderView();
			}
		};
		
		// Both receivers are registered on the in-process LocalBroadcastManager and must be
		// unregistered in onDestroy to avoid leaking this activity.
		LocalBroadcastManager.getInstance(this).registerReceiver(searchBroadcast, new IntentFilter("_searchTestim"));
		LocalBroadcastManager.getInstance(this).registerReceiver(resetSearchBroadcast, new IntentFilter("_resetSearchTestim"));
		
	}
	
	@Override
	public void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(searchBroadcast);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(resetSearchBroadcast);
		super.onDestroy();
	}
	
	private boolean isNetworkConnected() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        // Having any active NetworkInfo counts as connected; its connection state is not checked.
        if (ni == null) {
           // There are no active networks.
           return false;
        } else
           return true;
    }
	
	/*
	 * 
	 * SHOW NETWORK ERROR DIALOG BLOCK
	 */
    public void showNetworkError() {
		if(!isNetworkConnected()) {
			showStartNetworkError();
		}
    }
	
	/**
	 * The dialog cannot be dismissed with back; Cancel always closes it, while OK closes it only
	 * once a network is present and then asks the manager to reinitialise its request.
	 */
	public void showStartNetworkError()
	{
		
		netDialog = new Dialog(context);
		netDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		netDialog.setContentView(R.layout.alert_dialog2);
		netDialog.setCancelable(false);
		
		TextView infov = (TextView) netDialog.findViewById(R.id.infoText);
		TextView titlev = (TextView) netDialog.findViewById(R.id.titleText);
		
		// The message text reflects the network state at the moment the dialog is built.
		if(!isNetworkConnected()) {
			infov.setText(getResources().getString(R.string.lang64));
		} else {
			infov.setText(getResources().getString(R.string.lang65));
		}
		
		titlev.setText(getResources().getString(R.string.lang54));
		
		Button cancelbtn = (Button) netDialog.findViewById(R.id.dialogCancel);
		cancelbtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				netDialog.dismiss();
			}
			
		});
		
		Button okbtn = (Button) netDialog.findViewById(R.id.dialogOk);
		okbtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(isNetworkConnected()) {
					netDialog.dismiss();
					manager.reInitRequest();
				}
			}
			
		});
		
		netDialog.show();
		
	}
	
    @Override
	public void onResume() {
		super.onResume();
		mListManager.getInstance(this).registerListener(this);
		// If the list is still empty when the activity returns, for example after the first load
		// failed, page one is requested again.
		if(adapter.getCount() == 0)
			mListManager.getInstance(this).getData(0);		
	}
	
	@Override
	public void onPause() {
		super.onPause();
		mListManager.getInstance(this).unregisterListener(this);
	}

	@Override
	public void DataLoadSuccessful(final ArrayList<DataStructures.TestimData> data, int fokat)
	{
		// The append runs later on the current thread's looper. The empty check below reads the
		// incoming batch directly, so it does not depend on when the append runs.
		Handler handler = new Handler();
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				// Append the returned data to our Adapter				
				adapter.setNotifyOnChange(false); // Don't notifyOnChange until all data has been added
				adapter.add(data);
			}
		});	
		
		    // Example: a first load that returns nothing while the adapter has 0 rows shows
		    // noDataFound; an empty batch after 30 rows shows noMoreDataFound.
		    if(data.isEmpty()) {
				if(adapter.getCount() == 0) {
					loadComplete(getString(R.string.noDataFound));
				} else {
					loadComplete(getString(R.string.noMoreDataFound));
				}
			}	
	}

	@Override
	public void DataLoadFailure() {
		Log.v("ERROR", "Well something went wrong.. that is not good...");
	}
	
		
	public void loadComplete(String message) {	
		mFooter.hideLoadingView();
		mFooter.setLoadCompleteMessage(message);
	}
	
	public void loadStarted() {	
		mFooter.setLoadCompleteMessage(getString(R.string.loading));
		mFooter.showLoadingView();
	}

}
