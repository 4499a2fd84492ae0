/*
 * Stand-in for AMap's location SDK class, written for this project: the location packages that
 * Maven Central serves lack this API. It hands the work on to Android's LocationManager.
 */
package com.amap.api.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import java.util.HashMap;

/**
 * Registers AMapLocationListeners with Android's LocationManager; the "lbs" provider is the
 * network provider. Each fix reaches the listener as an AMapLocation, on the main looper.
 */
public class LocationManagerProxy {

	private LocationManager mLocationManager;
	/** The Android listener registered for each AMapLocationListener, so it can be removed. */
	private HashMap<AMapLocationListener, LocationListener> mListeners = new HashMap<AMapLocationListener, LocationListener>();

	private LocationManagerProxy(Context context) {
		mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public static LocationManagerProxy getInstance(Context context) {
		return new LocationManagerProxy(context);
	}

	/**
	 * A second request for the same listener replaces the first, as in LocationManager.
	 */
	public void requestLocationUpdates(String provider, long minTime, float minDistance,
			final AMapLocationListener listener) {
		if ("lbs".equals(provider)) {
			provider = LocationManager.NETWORK_PROVIDER;
		}
		LocationListener mLocationListener = mListeners.get(listener);
		if (mLocationListener == null) {
			mLocationListener = new LocationListener() {
				@Override
				public void onLocationChanged(Location location) {
					listener.onLocationChanged(new AMapLocation(location));
				}

				@Override
				public void onStatusChanged(String s, int i, Bundle bundle) {
					listener.onStatusChanged(s, i, bundle);
				}

				@Override
				public void onProviderEnabled(String s) {
					listener.onProviderEnabled(s);
				}

				@Override
				public void onProviderDisabled(String s) {
					listener.onProviderDisabled(s);
				}
			};
			mListeners.put(listener, mLocationListener);
		}
		mLocationManager.requestLocationUpdates(provider, minTime, minDistance, mLocationListener,
				Looper.getMainLooper());
	}

	public void removeUpdates(AMapLocationListener listener) {
		LocationListener mLocationListener = mListeners.remove(listener);
		if (mLocationListener != null) {
			mLocationManager.removeUpdates(mLocationListener);
		}
	}
}
