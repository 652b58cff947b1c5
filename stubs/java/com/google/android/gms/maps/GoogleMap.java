/*
 * Stand-in for the maps library's GoogleMap, written for this app. It draws no map, no tiles and
 * no location dot, and it does no animation: it keeps a camera (target and zoom 2..21) and the
 * markers added to it. Its view is a plain coloured View that draws each marker's icon and the
 * title of the marker whose info window is shown. Touching the view works as on a map: a tap on
 * a marker's icon calls the marker-click listener, a tap elsewhere calls the map-click listener,
 * and a drag pans the camera, telling the camera-change listener when the finger lifts.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.HashMap;

public class GoogleMap {
	private static final float MIN_ZOOM = 2;
	private static final float MAX_ZOOM = 21;
	private static final double MAX_LATITUDE = 85.05112878;

	public interface OnMapClickListener {
		void onMapClick(LatLng point);
	}

	public interface OnMarkerClickListener {
		/** Returns true when the click was handled; false lets the map show the info window. */
		boolean onMarkerClick(Marker marker);
	}

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);
	}

	public interface CancelableCallback {
		void onFinish();

		void onCancel();
	}

	private final Context context;
	private final float density;
	private final ArrayList<Marker> markers = new ArrayList<Marker>();
	private final HashMap<Integer, Bitmap> resourceBitmaps = new HashMap<Integer, Bitmap>();
	private CameraPosition camera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM);
	private Marker infoWindowMarker;
	private MapView view;
	private OnMapClickListener mapClickListener;
	private OnMarkerClickListener markerClickListener;
	private OnCameraChangeListener cameraChangeListener;

	GoogleMap(Context context) {
		this.context = context;
		this.density = context.getResources().getDisplayMetrics().density;
	}

	/** Makes the map's view; SupportMapFragment returns it from onCreateView. */
	View createView(Context viewContext) {
		view = new MapView(viewContext);
		return view;
	}

	public void clear() {
		for (Marker marker : new ArrayList<Marker>(markers)) {
			marker.remove();
		}
	}

	public Marker addMarker(MarkerOptions options) {
		if (options.getPosition() == null) throw new IllegalArgumentException("no position");
		Marker marker = new Marker(options, this::markerChanged);
		markers.add(marker);
		invalidate();
		return marker;
	}

	/** Accepted and ignored: the stand-in has no location source. */
	public void setMyLocationEnabled(boolean enabled) {
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
		mapClickListener = listener;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		markerClickListener = listener;
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		cameraChangeListener = listener;
	}

	public CameraPosition getCameraPosition() {
		return camera;
	}

	public float getMaxZoomLevel() {
		// Always 21 in this stub; the library's maximum depends on the map type and on where the
		// camera is.
		return MAX_ZOOM;
	}

	public Projection getProjection() {
		return new Projection(camera, width(), height(), density);
	}

	public void animateCamera(CameraUpdate update) {
		animateCamera(update, null);
	}

	/** Moves the camera at once, then calls callback.onFinish and the camera-change listener. */
	public void animateCamera(CameraUpdate update, CancelableCallback callback) {
		CameraPosition to = update.bounds != null ? fit(update.bounds, update.padding) : update.position;
		setCamera(to);
		// onCancel is never called here, since the move cannot be interrupted; in the library an
		// animation stopped early calls onCancel.
		if (callback != null) callback.onFinish();
		cameraChanged();
	}

	private void setCamera(CameraPosition to) {
		double lat = Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, to.target.latitude));
		float zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, to.zoom));
		camera = new CameraPosition(new LatLng(lat, to.target.longitude), zoom);
		invalidate();
	}

	private void cameraChanged() {
		if (cameraChangeListener != null) cameraChangeListener.onCameraChange(camera);
	}

	/** The largest zoom at which the bounds fit in the view less the padding, centred on them. */
	private CameraPosition fit(LatLngBounds bounds, int padding) {
		double spanLng = bounds.northeast.longitude - bounds.southwest.longitude;
		if (spanLng < 0) spanLng += 360;
		double unit = Projection.worldSize(0, density);
		double south = Projection.worldY(bounds.southwest.latitude, unit);
		double north = Projection.worldY(bounds.northeast.latitude, unit);
		double spanX = spanLng / 360 * unit;
		double spanY = south - north;
		double zoom = MAX_ZOOM;
		if (spanX > 0) zoom = Math.min(zoom, log2(Math.max(1, width() - 2 * padding) / spanX));
		if (spanY > 0) zoom = Math.min(zoom, log2(Math.max(1, height() - 2 * padding) / spanY));
		LatLng target = new LatLng(Projection.latitudeAt((south + north) / 2, unit),
				bounds.southwest.longitude + spanLng / 2);
		return new CameraPosition(target, (float) zoom);
	}

	private static double log2(double value) {
		return Math.log(value) / Math.log(2);
	}

	/**
	 * Before layout the stub falls back to the display's size. The library instead refuses
	 * newLatLngBounds(bounds, padding) with an IllegalStateException until the map view has been
	 * laid out.
	 */
	private int width() {
		if (view != null && view.getWidth() > 0 && view.getHeight() > 0) return view.getWidth();
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	private int height() {
		if (view != null && view.getWidth() > 0 && view.getHeight() > 0) return view.getHeight();
		return context.getResources().getDisplayMetrics().heightPixels;
	}

	private void markerChanged(Marker marker) {
		if (marker.isRemoved()) {
			markers.remove(marker);
			if (infoWindowMarker == marker) infoWindowMarker = null;
		} else if (marker.isInfoWindowShown() && infoWindowMarker != marker) {
			Marker previous = infoWindowMarker;
			infoWindowMarker = marker;
			if (previous != null) previous.hideInfoWindow();
		} else if (!marker.isInfoWindowShown() && infoWindowMarker == marker) {
			infoWindowMarker = null;
		}
		invalidate();
	}

	private void invalidate() {
		if (view != null) view.invalidate();
	}

	/** The icon bitmap, loading resource icons once; null when there is none. */
	private Bitmap iconBitmap(Marker marker) {
		if (marker.getIcon() == null) return null;
		if (marker.getIcon().getBitmap() != null) return marker.getIcon().getBitmap();
		int id = marker.getIcon().getResourceId();
		if (!resourceBitmaps.containsKey(id)) {
			Bitmap bitmap = null;
			try {
				Drawable drawable = context.getResources().getDrawable(id, context.getTheme());
				int w = drawable.getIntrinsicWidth();
				int h = drawable.getIntrinsicHeight();
				if (w > 0 && h > 0) {
					bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
					drawable.setBounds(0, 0, w, h);
					drawable.draw(new Canvas(bitmap));
				}
			} catch (RuntimeException e) {
				bitmap = null;
			}
			resourceBitmaps.put(id, bitmap);
		}
		return resourceBitmaps.get(id);
	}

	/** Where the marker's icon is drawn in the view; 24 x 36 dp when it has no usable icon. */
	private RectF iconRect(Marker marker, Projection projection) {
		Bitmap bitmap = iconBitmap(marker);
		float w = bitmap != null ? bitmap.getWidth() : 24 * density;
		float h = bitmap != null ? bitmap.getHeight() : 36 * density;
		Point p = projection.toScreenLocation(marker.getPosition());
		float left = p.x - marker.getAnchorU() * w;
		float top = p.y - marker.getAnchorV() * h;
		return new RectF(left, top, left + w, top + h);
	}

	/** The topmost marker whose icon, grown by 8 dp on each side, holds the point. */
	private Marker markerAt(float x, float y) {
		Projection projection = getProjection();
		float slop = 8 * density;
		for (int i = markers.size() - 1; i >= 0; i--) {
			RectF r = iconRect(markers.get(i), projection);
			r.inset(-slop, -slop);
			if (r.contains(x, y)) return markers.get(i);
		}
		return null;
	}

	private void tap(float x, float y) {
		Marker marker = markerAt(x, y);
		if (marker != null) {
			boolean handled = markerClickListener != null && markerClickListener.onMarkerClick(marker);
			// Only the info window opens here; when the listener returns false, the library also
			// moves the camera to the marker.
			if (!handled && !marker.isRemoved()) marker.showInfoWindow();
			return;
		}
		if (infoWindowMarker != null) infoWindowMarker.hideInfoWindow();
		if (mapClickListener != null) {
			mapClickListener.onMapClick(getProjection().fromScreenLocation(new Point(Math.round(x), Math.round(y))));
		}
	}

	private class MapView extends View {
		private final int touchSlop;
		private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private boolean tracking;
		private boolean dragging;
		private float downX;
		private float downY;
		private CameraPosition dragStart;

		MapView(Context viewContext) {
			super(viewContext);
			setBackgroundColor(0xFFE8E4D8);
			touchSlop = ViewConfiguration.get(viewContext).getScaledTouchSlop();
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			// Only one-finger drags and taps are handled; the library's pinch, double-tap and
			// two-finger gestures are not.
			switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				tracking = true;
				dragging = false;
				downX = event.getX();
				downY = event.getY();
				dragStart = camera;
				return true;
			case MotionEvent.ACTION_MOVE:
				if (!tracking) return false;
				if (!dragging && Math.hypot(event.getX() - downX, event.getY() - downY) > touchSlop) {
					dragging = true;
					if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
				}
				if (dragging) pan(event);
				return true;
			case MotionEvent.ACTION_UP:
				if (!tracking) return false;
				tracking = false;
				if (dragging) {
					pan(event);
					cameraChanged();
				} else {
					tap(event.getX(), event.getY());
				}
				return true;
			case MotionEvent.ACTION_CANCEL:
				if (tracking && dragging) cameraChanged();
				tracking = false;
				return true;
			default:
				return tracking;
			}
		}

		/** Keeps the ground point under the finger at the start of the drag under the finger. */
		private void pan(MotionEvent event) {
			double size = Projection.worldSize(dragStart.zoom, density);
			double x = Projection.worldX(dragStart.target.longitude, size) - (event.getX() - downX);
			double y = Projection.worldY(dragStart.target.latitude, size) - (event.getY() - downY);
			setCamera(new CameraPosition(new LatLng(Projection.latitudeAt(y, size), x / size * 360 - 180),
					dragStart.zoom));
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			Projection projection = getProjection();
			for (Marker marker : markers) {
				RectF r = iconRect(marker, projection);
				if (!RectF.intersects(r, new RectF(0, 0, getWidth(), getHeight()))) continue;
				Bitmap bitmap = iconBitmap(marker);
				if (bitmap != null) {
					canvas.drawBitmap(bitmap, null, r, paint);
				} else {
					// A marker without a usable icon gets a red circle here, where the library
					// draws its default marker pin.
					paint.setColor(Color.RED);
					canvas.drawCircle(r.centerX(), r.top + r.width() / 2, r.width() / 2, paint);
				}
			}
			// Only the title is drawn; the library's default info window also shows the marker's
			// snippet.
			if (infoWindowMarker != null && infoWindowMarker.getTitle() != null) {
				RectF r = iconRect(infoWindowMarker, projection);
				paint.setTextSize(14 * density);
				float pad = 6 * density;
				float textWidth = paint.measureText(infoWindowMarker.getTitle());
				RectF box = new RectF(r.centerX() - textWidth / 2 - pad, r.top - 14 * density - 3 * pad,
						r.centerX() + textWidth / 2 + pad, r.top - pad);
				paint.setColor(Color.WHITE);
				canvas.drawRect(box, paint);
				paint.setColor(Color.BLACK);
				canvas.drawText(infoWindowMarker.getTitle(), box.left + pad, box.bottom - pad - paint.descent(), paint);
			}
		}
	}
}
