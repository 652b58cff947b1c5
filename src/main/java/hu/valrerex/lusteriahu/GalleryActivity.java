/*
 * Shows an advertiser's images in a swipeable pager. onCreate reads ID, POS and isCouple from the
 * intent, attaches an empty ImgPagerAdapter and indicator, then starts loadTask. loadTask fetches
 * the profile off the main thread, then on the main thread adds one page per image URL and moves
 * to the requested position.
 */
package hu.valrerex.lusteriahu;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageButton;

import com.androidquery.AQuery;
import com.viewpagerindicator.UnderlinePageIndicator;

import hu.valrerex.lusteriahu2.R;

public class GalleryActivity extends FragmentActivity {

	int itemid;
	int itempos;
	boolean isCouple;
	private Context mContext;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gallery);
		
		Intent intent = getIntent();
		// Missing extras default to id 0, position 0 and false.
		itemid = intent.getIntExtra("ID", 0);
		itempos = intent.getIntExtra("POS", 0);
		isCouple = intent.getBooleanExtra("isCouple", false);
		mContext = this;
		
		CustomViewPager mPager = (CustomViewPager) findViewById(R.id.pager);
    	
    	ImgPagerAdapter iPagerAdapter = new ImgPagerAdapter(getSupportFragmentManager());
    	mPager.setAdapter(iPagerAdapter);
    	
    	UnderlinePageIndicator pageIndicator = (UnderlinePageIndicator)findViewById(R.id.pagerIndicator);
    	pageIndicator.setViewPager(mPager);
    	
    	ImageButton backbtn = (ImageButton) findViewById(R.id.backBtn);
    	backbtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		new loadTask().execute(itemid);
	}

	
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	private class loadTask extends AsyncTask<Integer, Void, DataStructures.profileData> {

		protected DataStructures.profileData doInBackground(Integer... ids) {
			DataHandler dhandler = new DataHandler(mContext);
			return dhandler.getAdvProfile(ids[0], isCouple);
		}
		
		protected void onPostExecute(DataStructures.profileData resp) {
			
			ViewPager mPager = (ViewPager) findViewById(R.id.pager);
	    	
			ImgPagerAdapter iPagerAdapter = (ImgPagerAdapter)mPager.getAdapter();
			// Keeping as many offscreen pages as there are images keeps every visited page alive,
			// so swiping back does not rebuild it.
			mPager.setOffscreenPageLimit(resp.imgUrls.size());
			// This first jump happens while the adapter still has no pages; the jump after
			// notifyDataSetChanged is what lands on itempos, without animation.
			mPager.setCurrentItem(itempos);
			AQuery aq = new AQuery(mContext);
			for (int i=0;i<resp.imgUrls.size();i++) {
				iPagerAdapter.addImage(resp.imgUrls.get(i), aq);
			}
			
			iPagerAdapter.notifyDataSetChanged();
			
			mPager.setCurrentItem(itempos, false);
		}

	}
}
