/*
 * Stand-in for the Clusterkraf library's InputPoint, written for this app: one point to put on
 * the map with the caller's tag. It has no equals of its own: points are told apart by identity.
 */
package com.twotoasters.clusterkraf;

import com.google.android.gms.maps.model.LatLng;

public class InputPoint {
	private final LatLng mapPosition;
	private final Object tag;

	public InputPoint(LatLng mapPosition, Object tag) {
		this.mapPosition = mapPosition;
		this.tag = tag;
	}

	public LatLng getMapPosition() {
		return mapPosition;
	}

	public Object getTag() {
		return tag;
	}
}
