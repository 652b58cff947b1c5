/*
 * Takes a one-off snapshot of the last known position at construction, trying providers in a fixed
 * order; the getters only read that snapshot and never ask again.
 */
package hu.valrerex.lusteriahu;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

/**
 * Reads the device's last known position once, when created: the GPS provider first, then the
 * network provider. canGetLocation stays false when neither has a position or the location
 * permission is missing; the getters then return 0.
 */
public class GPSTracker {

	public boolean canGetLocation = false;
	private Location location;

	public GPSTracker(Context context) {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		// No location service: canGetLocation keeps its false default.
		if (lm == null) return;
		String[] providers = { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER };
		for (String provider : providers) {
			try {
				location = lm.getLastKnownLocation(provider);
			} catch (SecurityException e) {
				// A missing location permission counts as no fix; the next provider is still
				// tried.
				location = null;
			} catch (IllegalArgumentException e) {
				// the device has no such provider
				location = null;
			}
			// The first provider with a fix wins, so GPS beats network when both have one.
			if (location != null) break;
		}
		canGetLocation = (location != null);
	}

	public double getLatitude() {
		return (location != null) ? location.getLatitude() : 0;
	}

	public double getLongitude() {
		return (location != null) ? location.getLongitude() : 0;
	}
}
