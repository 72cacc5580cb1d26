/*
 * Keeps one process-wide wrapper around the LocationManager and caches the latest fix.
 * showLocation() returns the cached fix, or else the first last-known fix from an enabled
 * provider. When no provider has one, it registers mListener on each, and the listener's callbacks
 * fill the cache for a later call.
 */
package com.obvelia.app.radleybot;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.util.Log;

/**
 * Gives the phone's last known location, and listens for a fix until one comes.
 */
public class LocationUtils {
	private static final String TAG = "LocationUtils";
	private static LocationUtils instance;

	private final LocationManager mLocationManager;
	private Location mLocation;
	private final LocationListener mListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			mLocation = location;
		}
	};

	private LocationUtils(Context context) {
		mLocationManager = (LocationManager) context.getApplicationContext()
				.getSystemService(Context.LOCATION_SERVICE);
	}

	/**
	 * Later calls return the first instance, whatever context they pass.
	 */
	public static synchronized LocationUtils getInstance(Context context) {
		if (instance == null) {
			instance = new LocationUtils(context);
		}
		return instance;
	}

	/** The newest fix, or null while there is none yet; then it listens for updates. */
	public Location showLocation() {
		if (mLocation != null) {
			return mLocation;
		}
		try {
			for (String provider : mLocationManager.getProviders(true)) {
				Location location = mLocationManager.getLastKnownLocation(provider);
				if (location != null) {
					mLocation = location;
					return location;
				}
			}
			for (String provider : mLocationManager.getProviders(true)) {
				// Asks for updates at most every 1000 ms with no minimum distance; they keep
				// coming until removeLocationUpdatesListener() is called.
				mLocationManager.requestLocationUpdates(provider, 1000, 0, mListener);
			}
		} catch (SecurityException e) {
			// Without location permission the calls throw, and the method returns null.
			Log.e(TAG, "no location permission: " + e.getMessage());
		}
		return null;
	}

	public void removeLocationUpdatesListener() {
		mLocationManager.removeUpdates(mListener);
	}
}
