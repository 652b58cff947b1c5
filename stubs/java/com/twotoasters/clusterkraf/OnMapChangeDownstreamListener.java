/*
 * Stand-in for the Clusterkraf library's OnMapChangeDownstreamListener, written for this app.
 * Called after the markers have been reclustered for a new camera position; nothing else.
 */
package com.twotoasters.clusterkraf;

import com.google.android.gms.maps.model.CameraPosition;

public interface OnMapChangeDownstreamListener {
	void onCameraChange(CameraPosition position);
}
