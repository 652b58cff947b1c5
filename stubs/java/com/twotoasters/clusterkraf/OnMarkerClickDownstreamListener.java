/*
 * Stand-in for the Clusterkraf library's OnMarkerClickDownstreamListener, written for this app.
 * Only this one callback; info-window clicks are never reported.
 */
package com.twotoasters.clusterkraf;

import com.google.android.gms.maps.model.Marker;

public interface OnMarkerClickDownstreamListener {
	/** Returns true when the click was handled and Clusterkraf should do nothing more. */
	boolean onMarkerClick(Marker marker, ClusterPoint clusterPoint);
}
