/*
 * Stand-in for the maps library's BitmapDescriptor, written for this app. It only remembers a
 * bitmap or a drawable resource id; the map view loads the resource when it needs it.
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
	private final Bitmap bitmap;
	private final int resourceId;

	BitmapDescriptor(Bitmap bitmap, int resourceId) {
		this.bitmap = bitmap;
		this.resourceId = resourceId;
	}

	/** The bitmap given to fromBitmap, or null for a resource descriptor. */
	public Bitmap getBitmap() {
		return bitmap;
	}

	/** The resource id given to fromResource, or 0 for a bitmap descriptor. */
	public int getResourceId() {
		return resourceId;
	}
}
