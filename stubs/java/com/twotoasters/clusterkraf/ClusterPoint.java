/*
 * Stand-in for the Clusterkraf library's ClusterPoint, written for this app: the input points
 * shown by one marker, which sits at their average position. Callers get only its size, its
 * points and its position; it keeps no distances or screen positions.
 */
package com.twotoasters.clusterkraf;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;

public class ClusterPoint {
	final ArrayList<InputPoint> points = new ArrayList<InputPoint>();

	ClusterPoint(InputPoint first) {
		points.add(first);
	}

	public int size() {
		return points.size();
	}

	public InputPoint getPointAtOffset(int index) {
		return points.get(index);
	}

	public LatLng getMapPosition() {
		double lat = 0;
		double lng = 0;
		for (InputPoint point : points) {
			lat += point.getMapPosition().latitude;
			lng += point.getMapPosition().longitude;
		}
		return new LatLng(lat / points.size(), lng / points.size());
	}

	LatLngBounds getBounds() {
		LatLngBounds.Builder builder = new LatLngBounds.Builder();
		for (InputPoint point : points) {
			builder.include(point.getMapPosition());
		}
		return builder.build();
	}

	boolean allAtOnePlace() {
		for (InputPoint point : points) {
			if (!point.getMapPosition().equals(points.get(0).getMapPosition())) return false;
		}
		return true;
	}
}
