/*
 * Stand-in for the maps library's Projection, written for this app. Converts between LatLng and
 * pixels of the map view with Web Mercator maths (256 px tiles scaled by the screen density) for
 * the camera and view size it was made with. No tilt or bearing.
 */
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
	private final CameraPosition camera;
	private final int width;
	private final int height;
	private final double scale;

	Projection(CameraPosition camera, int width, int height, float density) {
		this.camera = camera;
		this.width = width;
		this.height = height;
		this.scale = worldSize(camera.zoom, density);
	}

	/** Pixel position in the map view; points more than half a world away are wrapped nearer. */
	public Point toScreenLocation(LatLng location) {
		double dx = worldX(location.longitude, scale) - worldX(camera.target.longitude, scale);
		if (dx > scale / 2) dx -= scale;
		else if (dx < -scale / 2) dx += scale;
		double dy = worldY(location.latitude, scale) - worldY(camera.target.latitude, scale);
		return new Point((int) Math.round(width / 2.0 + dx), (int) Math.round(height / 2.0 + dy));
	}

	public LatLng fromScreenLocation(Point point) {
		return fromScreen(point.x, point.y);
	}

	public VisibleRegion getVisibleRegion() {
		LatLng sw = fromScreen(0, height);
		LatLng ne = fromScreen(width, 0);
		if (width >= scale) {
			sw = new LatLng(sw.latitude, -180);
			ne = new LatLng(ne.latitude, 180);
		}
		return new VisibleRegion(new LatLngBounds(sw, ne));
	}

	private LatLng fromScreen(double x, double y) {
		double wx = worldX(camera.target.longitude, scale) + x - width / 2.0;
		double wy = worldY(camera.target.latitude, scale) + y - height / 2.0;
		return new LatLng(latitudeAt(wy, scale), wx / scale * 360 - 180);
	}

	/** Width of the whole world in pixels at a zoom. */
	static double worldSize(float zoom, float density) {
		return 256 * density * Math.pow(2, zoom);
	}

	static double worldX(double longitude, double worldSize) {
		return (longitude + 180) / 360 * worldSize;
	}

	static double worldY(double latitude, double worldSize) {
		double sin = Math.max(-0.9999, Math.min(0.9999, Math.sin(Math.toRadians(latitude))));
		return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldSize;
	}

	static double latitudeAt(double y, double worldSize) {
		return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / worldSize))));
	}
}
