/*
 * Stand-in for the maps library's CameraUpdate, written for this app. Either a camera position to
 * go to or bounds to fit; the map works the bounds out when the update is applied. No scroll,
 * zoom-by or tilt updates.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
	final CameraPosition position;
	final LatLngBounds bounds;
	final int padding;

	CameraUpdate(CameraPosition position, LatLngBounds bounds, int padding) {
		this.position = position;
		this.bounds = bounds;
		this.padding = padding;
	}
}
