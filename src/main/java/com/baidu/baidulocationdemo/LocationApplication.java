/*
 * Starts app-wide helpers when the process starts: usage statistics, camera utilities and the
 * vibrator service. It also owns one AMap location listener that stores each fix in static fields
 * and forwards it to a static callback. openLocationListener lazily creates the location manager
 * and subscribes the listener; closeLocationListener unsubscribes it unless isOpenGBS is set.
 */
package com.baidu.baidulocationdemo;

import android.app.Application;
import android.app.Service;
import android.location.Location;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.android.camera.util.CameraUtil;
import com.android.camera.util.UsageStatistics;

public class LocationApplication extends Application {
	/**
	 * Static so any class can read the last fix without a reference to the application; both stay
	 * 0 until the first non-null AMap fix arrives.
	 */
	public static double Latitude = 0;
	public static double Longitude = 0;
	public static boolean isOK = false;
	public TextView mLocationResult, trigger, exit, logMsg;
	/**
	 * While true, closeLocationListener leaves location updates running.
	 */
	public static boolean isOpenGBS = false;

	public LocationManagerProxy mAMapLocationManager;

	/**
	 * Only one static receiver is held; a new assignment replaces the previous one, and null stops
	 * forwarding.
	 */
	public static MyCallBack mMyCallBack;

	// 震动
	public Vibrator mVibrator;

	/**
	 * 通过定位获取经纬度
	 */
	public AMapLocationListener myAMapLocationListener = new AMapLocationListener() {
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {

		}

		@Override
		public void onProviderEnabled(String provider) {

		}

		@Override
		public void onProviderDisabled(String provider) {

		}

		@Override
		public void onLocationChanged(Location location) {

		}

		// Only this AMap overload stores coordinates; the platform Location overload above ignores
		// its fixes.
		@Override
		public void onLocationChanged(AMapLocation aLocation) {
			if (aLocation != null) {
				Latitude = aLocation.getLatitude();// 获取纬度坐标
				Longitude = aLocation.getLongitude();// 获取经度坐标
				Log.e("", "Latitude = "+Latitude +" Longitude = "+Longitude);
				if (mMyCallBack != null) {
					mMyCallBack.onLocationChanged(aLocation);
				}

			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		UsageStatistics.initialize(this);
		CameraUtil.initialize(this);
		// 震动初始化
		mVibrator =(Vibrator) getApplicationContext().getSystemService(Service.VIBRATOR_SERVICE);
	}

	/**
	 * The manager is created on the first call and reused; each call registers the same listener
	 * again.
	 */
	public void openLocationListener() {
		if (mAMapLocationManager ==null){
			mAMapLocationManager = LocationManagerProxy.getInstance(this);
		}
		// 4000 and 10 are the minimum time in milliseconds and the minimum distance in metres
		// between updates.
		mAMapLocationManager.requestLocationUpdates(
				"lbs", 4000, 10, myAMapLocationListener);
	}

	public void closeLocationListener() {
		 if (mAMapLocationManager != null && !isOpenGBS) {
			 mAMapLocationManager.removeUpdates(myAMapLocationListener);
		 }
	}
}
