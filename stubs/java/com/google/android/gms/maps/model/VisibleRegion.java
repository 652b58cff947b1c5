/*
 * Stand-in for the maps library's VisibleRegion, written for this app. Holds only the bounds of
 * the visible area (the camera has no tilt, so the area is always a box); no corner points.
 */
package com.google.android.gms.maps.model;

public final class VisibleRegion {
	public final LatLngBounds latLngBounds;

	public VisibleRegion(LatLngBounds latLngBounds) {
		this.latLngBounds = latLngBounds;
	}
}
