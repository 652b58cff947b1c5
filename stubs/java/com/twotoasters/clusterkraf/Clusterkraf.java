/*
 * Stand-in for the Clusterkraf library's Clusterkraf, written for this app. It clusters at once
 * on the calling thread, with no background work and no marker animation. Points closer on screen
 * than the join distance share one marker; only points inside the visible bounds grown by the
 * expand factor get markers. It takes over the map's marker-click and camera-change listeners.
 * A marker that shows the same points after a recluster is kept (its icon is chosen again), so
 * hasMarker stays true for it.
 */
package com.twotoasters.clusterkraf;

import android.graphics.Point;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Clusterkraf {
	/** Told when a clicked cluster cannot be split by zooming in. */
	public interface OnClusterCantOpen {
		void onEvent();
	}

	private final GoogleMap map;
	private final Options options;
	private final ArrayList<InputPoint> points = new ArrayList<InputPoint>();
	private final LinkedHashMap<Marker, ClusterPoint> markers = new LinkedHashMap<Marker, ClusterPoint>();
	private OnClusterCantOpen onClusterCantOpen;

	public Clusterkraf(GoogleMap map, Options options, ArrayList<InputPoint> points) {
		this.map = map;
		this.options = options;
		if (points != null) this.points.addAll(points);
		map.setOnMarkerClickListener(this::onMarkerClick);
		map.setOnCameraChangeListener(this::onCameraChange);
		showClusters();
	}

	public void addAll(ArrayList<InputPoint> morePoints) {
		points.addAll(morePoints);
		showClusters();
	}

	/** Removes every marker and forgets every point. */
	public void clear() {
		for (Marker marker : markers.keySet()) {
			marker.remove();
		}
		markers.clear();
		points.clear();
	}

	public boolean hasMarker(Marker marker) {
		return marker != null && !marker.isRemoved() && markers.containsKey(marker);
	}

	public void setOnClusterCantOpenListener(OnClusterCantOpen listener) {
		onClusterCantOpen = listener;
	}

	private void onCameraChange(CameraPosition position) {
		showClusters();
		if (options.onMapChangeDownstreamListener != null) {
			options.onMapChangeDownstreamListener.onCameraChange(position);
		}
	}

	private boolean onMarkerClick(Marker marker) {
		ClusterPoint cluster = markers.get(marker);
		if (cluster == null) return false;
		if (options.onMarkerClickDownstreamListener != null
				&& options.onMarkerClickDownstreamListener.onMarkerClick(marker, cluster)) {
			return true;
		}
		if (cluster.size() > 1) {
			if (options.clusterClickBehavior == Options.ClusterClickBehavior.ZOOM_TO_BOUNDS) {
				zoomToBounds(cluster);
			} else if (options.clusterClickBehavior == Options.ClusterClickBehavior.SHOW_INFO_WINDOW) {
				marker.showInfoWindow();
			}
		} else if (options.singlePointClickBehavior == Options.SinglePointClickBehavior.SHOW_INFO_WINDOW) {
			marker.showInfoWindow();
		}
		return true;
	}

	private void zoomToBounds(ClusterPoint cluster) {
		if (cluster.allAtOnePlace() || map.getCameraPosition().zoom >= map.getMaxZoomLevel()) {
			if (onClusterCantOpen != null) onClusterCantOpen.onEvent();
			return;
		}
		map.animateCamera(CameraUpdateFactory.newLatLngBounds(cluster.getBounds(), options.zoomToBoundsPadding));
	}

	/** Works the clusters out for the current camera and brings the markers in line with them. */
	private void showClusters() {
		Projection projection = map.getProjection();
		LatLngBounds area = expandedBounds(projection.getVisibleRegion().latLngBounds);
		ArrayList<ClusterPoint> clusters = new ArrayList<ClusterPoint>();
		ArrayList<Point> anchors = new ArrayList<Point>();
		double join = options.pixelDistanceToJoinCluster;
		for (InputPoint point : points) {
			if (!area.contains(point.getMapPosition())) continue;
			Point screen = projection.toScreenLocation(point.getMapPosition());
			boolean joined = false;
			for (int i = 0; i < clusters.size() && !joined; i++) {
				Point anchor = anchors.get(i);
				if (Math.hypot(screen.x - anchor.x, screen.y - anchor.y) < join) {
					clusters.get(i).points.add(point);
					joined = true;
				}
			}
			if (!joined) {
				clusters.add(new ClusterPoint(point));
				anchors.add(screen);
			}
		}

		HashMap<List<InputPoint>, Marker> old = new HashMap<List<InputPoint>, Marker>();
		for (Map.Entry<Marker, ClusterPoint> entry : markers.entrySet()) {
			if (!entry.getKey().isRemoved()) old.put(entry.getValue().points, entry.getKey());
		}
		markers.clear();
		for (ClusterPoint cluster : clusters) {
			MarkerOptions markerOptions = new MarkerOptions().position(cluster.getMapPosition());
			if (options.markerOptionsChooser != null) options.markerOptionsChooser.choose(markerOptions, cluster);
			Marker marker = old.remove(cluster.points);
			if (marker == null) {
				marker = map.addMarker(markerOptions);
			} else if (markerOptions.getIcon() != null) {
				marker.setIcon(markerOptions.getIcon());
			}
			markers.put(marker, cluster);
		}
		for (Marker marker : old.values()) {
			marker.remove();
		}
	}

	private LatLngBounds expandedBounds(LatLngBounds visible) {
		double f = options.expandBoundsFactor;
		double latSpan = visible.northeast.latitude - visible.southwest.latitude;
		double lngSpan = visible.northeast.longitude - visible.southwest.longitude;
		if (lngSpan < 0) lngSpan += 360;
		double south = visible.southwest.latitude - latSpan * f;
		double north = visible.northeast.latitude + latSpan * f;
		if (lngSpan * (1 + 2 * f) >= 360) {
			return new LatLngBounds(new LatLng(south, -180), new LatLng(north, 180));
		}
		return new LatLngBounds(new LatLng(south, visible.southwest.longitude - lngSpan * f),
				new LatLng(north, visible.northeast.longitude + lngSpan * f));
	}
}
