/*
 * Shows one testimonial as a list of cards. onCreate reads the "title" and "pic" extras from the
 * launching intent, fills the header and binds a cardAdapter to the ListView. While the activity
 * is resumed it is the load listener of the shared testimCardManager, and it asks that manager for
 * data with the incoming extras only when the list is empty. Results arrive in DataLoadSuccessful,
 * which replaces the adapter's rows. Leaving by the header button or by back clears the local
 * list, the manager and the adapter data before the activity finishes.
 */
package hu.valrerex.lusteriahu.uicards;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import hu.valrerex.lusteriahu2.R;

import java.util.ArrayList;

public class CardList_Testim extends Activity implements testimCardManager.cardDataLoadListener{

	/**
	 * This list is handed to the adapter's superclass, but the adapter keeps its own copy in its
	 * data field, so both lists are cleared on exit.
	 */
	ArrayList<cardModel> model = new ArrayList<cardModel>();
	private cardAdapter adapter;
	private ListView listView;
	private testimCardManager manager;
    Context context;
    ColorDrawable cd;
    String imgUrl;
    private Bundle incomingBundle;
    public LinearLayout header;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.cardlist_testimonial);
            context = this;
            // getExtras is null when the intent carries no extras, and the next line would then
            // throw, so callers must start this screen with at least "title" and "pic".
            incomingBundle = this.getIntent().getExtras();

            String title = incomingBundle.getString("title");
            imgUrl = incomingBundle.getString("pic");

            Typeface font = Typeface.createFromAsset(getAssets(), "grov_alphabet_bold.otf");
        	TextView logoText = (TextView)findViewById(R.id.logoText);
        	logoText.setTypeface(font);
        	TextView menutext = (TextView) findViewById(R.id.menuText);
        	menutext.setText(title);

            //Adapter starts with the empty model list
            adapter = new cardAdapter(this, R.layout.endless_list_row, model);
            listView = (ListView) findViewById(R.id.testimonial_cards);
            listView.setAdapter(adapter);
            manager = testimCardManager.getInstance(this);
            
            Button backarrow = (Button)findViewById(R.id.menuopener);
            // The button and onBackPressed do the same cleanup, so either way out leaves the
            // shared manager empty for the next testimonial opened.
            backarrow.setOnClickListener(new View.OnClickListener(){
            	@Override
            	public void onClick(View v) {
            		model.clear();
            		testimCardManager.getInstance(context).clear();
            		adapter.data.clear();
            		finish();
            	}});    
    }
    
	@Override
	public void onBackPressed() {
        model.clear();
		testimCardManager.getInstance(this).clear();
		adapter.data.clear();
		super.onBackPressed();
	}
    
    @Override
	public void onResume(){
    	super.onResume();
    	testimCardManager.getInstance(this).registerListener(this);
    	// The list is empty only on the first resume or after a cleared load, so returning from
    	// another screen keeps the shown cards and does not fetch them again.
    	if(listView.getCount() == 0) {
    		testimCardManager.getInstance(this).getData(incomingBundle);
    	}
	}
	
	@Override
	public void onPause(){
		super.onPause();
    	// Unregistering while paused keeps manager callbacks from changing the adapter when this
    	// activity is not in front.
    	testimCardManager.getInstance(this).unregisterListener(this);
	}

	@Override
	public void DataLoadSuccessful(ArrayList<cardModel> list) {
		// Each result is the testimonial's whole card set, or its load-error card, so it
		// replaces what a failed load showed before.
		adapter.data.clear();
		adapter.add(list);
		
	}

	@Override
	public void DataLoadFailure() {
		// On failure the error is only logged; the load-error card follows as a result.
		Log.e("ERROR", "DataLoadFailure at TestimFullData");
	}
}
