/*
 * Stand-in for AMap's location SDK class, written for this project: the location packages that
 * Maven Central serves lack this API. It is an android.location.Location made from a fix of
 * Android's LocationManager (see LocationManagerProxy).
 */
package com.amap.api.location;

import android.location.Location;

/**
 * A location fix passed on by LocationManagerProxy.
 */
public class AMapLocation extends Location {

	public AMapLocation(Location location) {
		super(location);
	}
}
