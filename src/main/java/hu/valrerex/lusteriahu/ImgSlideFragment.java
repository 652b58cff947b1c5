/*
 * Shows one zoomable gallery image, taking its URL from the fragment arguments, and turns pager
 * swiping off while the image is zoomed in.
 */
package hu.valrerex.lusteriahu;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.androidquery.AQuery;

import hu.valrerex.lusteriahu2.R;

public class ImgSlideFragment extends Fragment {
	
	ViewGroup rootView;
	String imgUrl;
	boolean canChangePage;
	
	AQuery aq;
	
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = (ViewGroup) inflater.inflate(R.layout.imgslide_page, container, false);
        imgUrl = getArguments().getString("URL");
        aq = new AQuery(rootView);
        canChangePage = true;
        
        TouchImageView img = (TouchImageView) rootView.findViewById(R.id.thumbImg);
        
        // A cached bitmap is shown at once; otherwise the image loads with the proglay progress
        // view shown meanwhile.
        Bitmap b = aq.getCachedImage(imgUrl);
        if (b == null)
        {
        	aq.id(img).progress(R.id.proglay).image(imgUrl, true, true);
        }
        else
        {
        	img.setImageBitmap(b);
        }
        
        img.setMaxZoom(3f);
        
        // Paging is disabled while the image is zoomed in
        img.setOnScaleListener(new TouchImageView.OnScaleListener() {
			
			@Override
			public void onEvent(float scale) {
				// The pager is only updated when the state flips. For example, a scale change from
				// 1.0 to 1.5 disables paging and a change from 1.5 back to 1.0 enables it, while
				// staying above 1 changes nothing.
				boolean lastcanchangepage = canChangePage;
				if (scale <= 1.0f ) { 
					canChangePage = true;
				} else {
					canChangePage = false;
				}
				if (lastcanchangepage != canChangePage) {
					CustomViewPager mPager = (CustomViewPager) getActivity().findViewById(R.id.pager);
					mPager.setPagingEnabled(canChangePage);
				}				
			}
		});
                
        return rootView;
    }
	
	/**
	 * Reloads the image into the same view after a configuration change, using the URL saved in
	 * onCreateView.
	 */
	@Override
	public void onConfigurationChanged (Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		TouchImageView img = (TouchImageView) rootView.findViewById(R.id.thumbImg);
		aq.id(img).image(imgUrl, true, true);
	}

}
