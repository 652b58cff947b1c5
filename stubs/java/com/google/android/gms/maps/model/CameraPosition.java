/*
 * Stand-in for the maps library's CameraPosition, written for this app. Only a target and a
 * zoom; the camera has no tilt or bearing.
 */
package com.google.android.gms.maps.model;

public final class CameraPosition {
	public final LatLng target;
	public final float zoom;

	public CameraPosition(LatLng target, float zoom) {
		// A null target is kept as it is here, whereas the library's constructor throws
		// NullPointerException for it.
		this.target = target;
		this.zoom = zoom;
	}

	@Override
	public String toString() {
		return "CameraPosition{target=" + target + ", zoom=" + zoom + "}";
	}
}
