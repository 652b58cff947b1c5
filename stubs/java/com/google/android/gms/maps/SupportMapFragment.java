/*
 * Stand-in for the maps library's SupportMapFragment, written for this app. Its view is the
 * stand-in map's plain view (no tiles, no map controls). getMap() returns the same GoogleMap from
 * the moment the fragment is attached to an activity, so it is never null once the view exists.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {
	private GoogleMap map;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		getMap();
		return map.createView(inflater.getContext());
	}

	public final GoogleMap getMap() {
		// Once the fragment is attached, this hands out a map even before onCreateView has run,
		// whereas the library's getMap gives null until the fragment's view is ready.
		if (map == null && getActivity() != null) map = new GoogleMap(getActivity());
		return map;
	}
}
