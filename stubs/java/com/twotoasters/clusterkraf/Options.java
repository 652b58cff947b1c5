/*
 * Stand-in for the Clusterkraf library's Options, written for this app. The transition
 * interpolator is accepted and ignored (markers do not animate), and clicks on info windows are
 * never reported by the stand-in map, so the cluster info-window behaviour is ignored too.
 */
package com.twotoasters.clusterkraf;

import android.view.animation.Interpolator;

public class Options {
	public enum ClusterClickBehavior {
		ZOOM_TO_BOUNDS, SHOW_INFO_WINDOW, NO_OP
	}

	public enum ClusterInfoWindowClickBehavior {
		NO_OP
	}

	public enum SinglePointClickBehavior {
		SHOW_INFO_WINDOW, NO_OP
	}

	ClusterClickBehavior clusterClickBehavior = ClusterClickBehavior.ZOOM_TO_BOUNDS;
	SinglePointClickBehavior singlePointClickBehavior = SinglePointClickBehavior.SHOW_INFO_WINDOW;
	OnMarkerClickDownstreamListener onMarkerClickDownstreamListener;
	OnMapChangeDownstreamListener onMapChangeDownstreamListener;
	int pixelDistanceToJoinCluster = 100;
	double expandBoundsFactor = 0.5;
	int zoomToBoundsPadding = 0;
	MarkerOptionsChooser markerOptionsChooser;

	public void setClusterClickBehavior(ClusterClickBehavior behavior) {
		clusterClickBehavior = behavior;
	}

	/**
	 * The argument is dropped without being stored, unlike Clusterkraf's Options, which keeps it
	 * for its info-window click handling.
	 */
	public void setClusterInfoWindowClickBehavior(ClusterInfoWindowClickBehavior behavior) {
	}

	public void setSinglePointClickBehavior(SinglePointClickBehavior behavior) {
		singlePointClickBehavior = behavior;
	}

	public void setOnMarkerClickDownstreamListener(OnMarkerClickDownstreamListener listener) {
		onMarkerClickDownstreamListener = listener;
	}

	public void setOnMapChangeDownstreamListener(OnMapChangeDownstreamListener listener) {
		onMapChangeDownstreamListener = listener;
	}

	/** Points closer than this many pixels on screen share one marker. */
	public void setPixelDistanceToJoinCluster(int pixels) {
		pixelDistanceToJoinCluster = pixels;
	}

	/** Markers are made for points inside the visible bounds grown by this part of their size on each side. */
	public void setExpandBoundsFactor(double factor) {
		expandBoundsFactor = factor;
	}

	public void setZoomToBoundsPadding(int pixels) {
		zoomToBoundsPadding = pixels;
	}

	/**
	 * The interpolator is dropped here, whereas Clusterkraf's Options stores it for its marker
	 * transitions.
	 */
	public void setTransitionInterpolator(Interpolator interpolator) {
	}

	public void setMarkerOptionsChooser(MarkerOptionsChooser chooser) {
		markerOptionsChooser = chooser;
	}
}
