/*
 * Supplies square image cells from a list of URL strings. Each call builds a new cell, ignoring
 * convertView. The cell holds an ImageView half the screen width square and a hidden large
 * spinner, which AQuery shows while a download runs. An empty URL shows a bundled placeholder
 * fitted inside the cell instead of cropped.
 */
package hu.valrerex.lusteriahu;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.androidquery.AQuery;

import hu.valrerex.lusteriahu2.R;

import java.util.ArrayList;

public class imgAdapter extends BaseAdapter {
    public ArrayList<String> items = new ArrayList<String>();
    private Activity mActivity;
    AQuery aq;
    int w;
    int h;
    int psize;
    int psize2;
    int psize3;
    int psize4;
    
    public imgAdapter(Activity activity) {
        mActivity=activity;

        aq=new AQuery(mActivity);
        
        float dens =  activity.getResources().getDisplayMetrics().density;
        
        // Margins of 6dp, 3dp and 12dp, and a 40dp spinner, all rounded to pixels.
        psize = Math.round(6*dens);
        psize2 = Math.round(3*dens);
        psize3 = Math.round(12*dens);
        psize4 = Math.round(40*dens);
        
        recalcSize();
    }

    /**
     * Sizes cells at half the current display width, for example 540 px for a 1080 px wide screen.
     * It must be called again, followed by a refresh, when the width changes.
     */
    public void recalcSize() {
        w = mActivity.getResources().getDisplayMetrics().widthPixels/2;
        h = w;
    }
    
    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public String getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
		RelativeLayout view = new RelativeLayout(mActivity);

		view.setBackgroundColor(Color.parseColor("#FFFBE5"));
		
		ImageView img = new ImageView(mActivity);
		RelativeLayout.LayoutParams laypar=new RelativeLayout.LayoutParams(w, h);
		
		// A lone item is centred in its cell.
		if(items.size()==1) {
			laypar.addRule(RelativeLayout.CENTER_IN_PARENT);
		} 
		
		// Even positions put the 12dp margin on the left and 3dp on the right, while odd positions
		// mirror this. Every cell gets a 6dp top margin.
		if(position%2==0) {
			laypar.setMargins(psize3,psize,psize2,0);
		} else {
			laypar.setMargins(psize2,psize,psize3,0);
		}

		img.setScaleType(ImageView.ScaleType.CENTER_CROP);
		img.setLayoutParams(laypar);
		view.addView(img);
		
		ProgressBar prog = new ProgressBar(new ContextThemeWrapper(mActivity, android.R.style.Widget_ProgressBar_Large));
		RelativeLayout.LayoutParams laypar2=new RelativeLayout.LayoutParams(psize4, psize4);
		laypar2.addRule(RelativeLayout.CENTER_IN_PARENT);
		prog.setLayoutParams(laypar2);
		prog.setVisibility(View.GONE);
		view.addView(prog);
		
		String imgUrl=items.get(position);
		if(imgUrl.length()>0) {
			Bitmap b = aq.getCachedImage(imgUrl);

			if(b==null) {
				// progress(prog) lets AQuery show and hide the spinner during the load. A failed
				// load leaves the image empty, because there is no fallback or preset.
				aq.id(img).progress(prog).image(imgUrl, true, true, 0, 0, null, AQuery.FADE_IN);
			} else {
				img.setImageBitmap(b);
			}
		} else {
			Bitmap placeholder= BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.girl_logo_placeholder);
			img.setImageBitmap(placeholder);
			img.setScaleType(ImageView.ScaleType.FIT_CENTER);
		}

        return view;
    }
}
