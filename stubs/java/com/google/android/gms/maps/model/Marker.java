/*
 * Stand-in for the maps library's Marker, written for this app. A marker on the stand-in map;
 * every change is reported to the map through the callback it was made with, so the map can
 * redraw it. It cannot be dragged, rotated or faded, and its info window is only a title label.
 */
package com.google.android.gms.maps.model;

import java.util.function.Consumer;

public final class Marker {
	private final LatLng position;
	private final String title;
	private final float anchorU;
	private final float anchorV;
	private final Consumer<Marker> onChange;
	private BitmapDescriptor icon;
	private boolean infoWindowShown;
	private boolean removed;

	/** Made by the stand-in map's addMarker; onChange is called after each change. */
	public Marker(MarkerOptions options, Consumer<Marker> onChange) {
		position = options.getPosition();
		title = options.getTitle();
		icon = options.getIcon();
		anchorU = options.getAnchorU();
		anchorV = options.getAnchorV();
		this.onChange = onChange;
	}

	public LatLng getPosition() {
		return position;
	}

	public String getTitle() {
		return title;
	}

	public BitmapDescriptor getIcon() {
		return icon;
	}

	public float getAnchorU() {
		return anchorU;
	}

	public float getAnchorV() {
		return anchorV;
	}

	public void setIcon(BitmapDescriptor icon) {
		this.icon = icon;
		onChange.accept(this);
	}

	public void showInfoWindow() {
		if (removed) return;
		infoWindowShown = true;
		onChange.accept(this);
	}

	public void hideInfoWindow() {
		infoWindowShown = false;
		onChange.accept(this);
	}

	public boolean isInfoWindowShown() {
		return infoWindowShown;
	}

	public void remove() {
		if (removed) return;
		removed = true;
		infoWindowShown = false;
		onChange.accept(this);
	}

	/** True once remove() was called or the map was cleared. */
	public boolean isRemoved() {
		return removed;
	}
}
