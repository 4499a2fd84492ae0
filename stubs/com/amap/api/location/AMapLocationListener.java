/*
 * Stand-in for AMap's location SDK interface, written for this project: the location packages
 * that Maven Central serves lack this API. LocationManagerProxy calls it.
 */
package com.amap.api.location;

import android.location.LocationListener;

/**
 * Android's LocationListener plus a callback for each fix as an AMapLocation.
 */
public interface AMapLocationListener extends LocationListener {

	public void onLocationChanged(AMapLocation location);
}
