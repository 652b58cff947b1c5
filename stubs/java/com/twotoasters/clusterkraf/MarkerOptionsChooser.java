/*
 * Stand-in for the Clusterkraf library's MarkerOptionsChooser, written for this app: the app's
 * subclass sets the icon, title and anchor of the marker for each cluster. There is no default
 * chooser; without one, markers get the stand-in map's plain default look.
 */
package com.twotoasters.clusterkraf;

import com.google.android.gms.maps.model.MarkerOptions;

public abstract class MarkerOptionsChooser {
	public abstract void choose(MarkerOptions markerOptions, ClusterPoint clusterPoint);
}
