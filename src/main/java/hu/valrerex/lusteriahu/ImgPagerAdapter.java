/*
 * Serves a pager from a list of fragments created up front, one ImgSlideFragment per image URL,
 * with pages counting the list's entries.
 */
package hu.valrerex.lusteriahu;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.androidquery.AQuery;

import java.util.ArrayList;

public class ImgPagerAdapter extends FragmentPagerAdapter {
	
	ArrayList<Fragment> frames;
	int pages;
	
	
	public ImgPagerAdapter(FragmentManager fm) {
        super(fm);
        frames = new ArrayList<Fragment>();
        pages = 0;
    }
	
	@Override
	public Fragment getItem(int position) {
		return frames.get(position);
	}
	
	/**
	 * The URL goes into the fragment's arguments under the key "URL", which ImgSlideFragment reads
	 * in onCreateView.
	 */
	public void addImage(String url, AQuery aqin) {
		ImgSlideFragment f = new ImgSlideFragment();
		Bundle bundle = new Bundle(1);
		bundle.putString("URL", url);
		f.setArguments(bundle);
		frames.add(f);
		pages++;
	}

	@Override
	public int getCount() {
		return pages;
	}

}
