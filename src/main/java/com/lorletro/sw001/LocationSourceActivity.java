/*
 * Shows one stored device on a 2D AMap map with its own marker icon, and moves that marker as
 * location fixes arrive. onCreate looks up the row for the intent's "DeviceAdrr" extra to get an
 * icon type, an image blob and saved coordinates, and setIMG turns these into the marker icon mbp.
 * When the map calls activate, mMyCallBack is placed in the static
 * LocationApplication.mMyCallBack. Each fix it receives is stored in maLocation and posted to
 * mHandler, which redraws the marker and passes the fix to the map's listener. onDestroy clears
 * the static callback, but only if it is still this activity's.
 */
package com.lorletro.sw001;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdate;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.LocationSource;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.BitmapDescriptor;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.amap.api.maps2d.model.MyLocationStyle;
import com.baidu.baidulocationdemo.LocationApplication;
import com.baidu.baidulocationdemo.MyCallBack;
import com.lorletro.fdzpq.R;
import com.lorletro.tools.DBAdapter;
import com.lorletro.tools.tools;

public class LocationSourceActivity extends Activity implements LocationSource,
		AMapLocationListener {
	private AMap aMap;
	private MapView mapView;
	private LocationManagerProxy mAMapLocationManager;
	private OnLocationChangedListener mListener;
	private Button button1;

	private String addr = "";
	/**
	 * 0 means the marker uses the stored image blob; any other value picks a bundled drawable in
	 * setIMG.
	 */
	private int imgType = 0;
	private byte[] mBitmap;
	/**
	 * Icon given to every marker the handler adds; setIMG sets it only when a database row is
	 * found.
	 */
	private BitmapDescriptor mbp;
	private MarkerOptions markerOption;
	private Marker marker;

	private LocationApplication mLocationApplication;
	public DBAdapter dbAdapter;
	/**
	 * Latest fix; written by mMyCallBack and read by mHandler.
	 */
	private AMapLocation maLocation;
	/**
	 * Both stay 0 when no row is found or the row holds 0/0, and the handler then falls back to
	 * LocationApplication's coordinates.
	 */
	public double latitude = 0;
	public double longitude = 0;

	/**
	 * Runs on the main thread because location callbacks may arrive on another thread and the map
	 * may only be touched here. Each fix replaces the previous marker, so the map keeps one.
	 */
	private Handler mHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			if (marker != null)
				marker.remove();
			// Exact 0/0 means no saved position, e.g. a row with latitude 31.2 and longitude 0
			// still uses the saved values.
			if (latitude == 0 && longitude == 0) {
				markerOption
						.position(new LatLng(LocationApplication.Latitude,
								LocationApplication.Longitude));
				markerOption.draggable(true);
				markerOption.icon(mbp);
				marker = aMap.addMarker(markerOption);
			} else {
				markerOption.position(new LatLng(latitude, longitude));
				markerOption.draggable(true);
				markerOption.icon(mbp);
				marker = aMap.addMarker(markerOption);
			}
			// Non-null here because the callback posts only after checking mListener.
			mListener.onLocationChanged(maLocation);
			// Returning false lets the Handler's own handleMessage run as well, which does nothing
			// for a plain Handler.
			return false;
		}
	});

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.locationsource_activity);

		mapView = (MapView) findViewById(R.id.map);
		// The MapView must get each lifecycle call this activity receives, and onCreate must come
		// before init() reads its map.
		mapView.onCreate(savedInstanceState);

		// Sets aMap, which changeCamera at the end of onCreate needs.
		init();

		addr = this.getIntent().getStringExtra("DeviceAdrr");
		mLocationApplication = (LocationApplication) getApplication();
		dbAdapter = DBAdapter.init(this);
		dbAdapter.open();
		// Listening starts here, matching the initial isListening value of true.
		mLocationApplication.openLocationListener();
		Cursor mCursor = dbAdapter.queryDataByMAC(addr);
		// Only the first matching row is read; with no row, imgType, latitude and longitude keep
		// their defaults.
		if (mCursor.moveToNext()) {
			imgType = mCursor.getInt(mCursor.getColumnIndex("type"));
			mBitmap = mCursor.getBlob(mCursor.getColumnIndex("Bitmap"));
			latitude = mCursor.getDouble(mCursor.getColumnIndex("latitude"));
			longitude = mCursor.getDouble(mCursor.getColumnIndex("longitude"));
			setIMG(imgType, mBitmap);
		}
		mCursor.close();
		// The handler uses markerOption for every fix, so it must exist before activate can route
		// any fix here.
		markerOption = new MarkerOptions();

		button1 = (Button) findViewById(R.id.button1);
		button1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// toggles the location listener on and off
				if (isListening) {
					mLocationApplication.closeLocationListener();
					Log.e("", "关");
					// Flips the flag so the next tap takes the other branch.
					isListening = isListening ? false : true;
				} else {
					mLocationApplication.openLocationListener();
					Log.e("", "开");
					isListening = isListening ? false : true;
				}
			}
		});
		// Zoom level 20, animated over changeCamera's 1000 ms.
		changeCamera(CameraUpdateFactory.zoomTo(20), null);
	}

	private void changeCamera(CameraUpdate update, AMap.CancelableCallback callback) {
		aMap.animateCamera(update, 1000, callback);
	}

	private void init() {
		// Guard so a second call does not reapply the map style and location source.
		if (aMap == null) {
			aMap = mapView.getMap();
			setUpMap();
		}
	}

	private void setUpMap() {
		MyLocationStyle myLocationStyle = new MyLocationStyle();
		myLocationStyle.myLocationIcon(BitmapDescriptorFactory
				.fromResource(R.drawable.location_marker));// 设置小蓝点的图标
		myLocationStyle.strokeColor(Color.BLACK);// 设置圆形的边框颜色
		myLocationStyle.radiusFillColor(Color.argb(100, 0, 0, 180));// 设置圆形的填充颜色
		myLocationStyle.strokeWidth(1.0f);// 设置圆形的边框粗细
		aMap.setMyLocationStyle(myLocationStyle);
		// Makes the map call activate and deactivate on this activity.
		aMap.setLocationSource(this);// 设置定位监听
		aMap.getUiSettings().setMyLocationButtonEnabled(true);// 设置默认定位按钮是否显示
		aMap.setMyLocationEnabled(true);// 设置为true表示显示定位层并可触发定位，false表示隐藏定位层并不可触发定位，默认是false
	}

	@Override
	protected void onResume() {
		super.onResume();
		mapView.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mapView.onPause();
		// deactivate is empty, so the static callback stays registered while paused.
		deactivate();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mapView.onSaveInstanceState(outState);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mLocationApplication.closeLocationListener();
		// Compares by reference, so a newer activity that has since registered its own callback
		// keeps it.
		if (LocationApplication.mMyCallBack == mMyCallBack)
			LocationApplication.mMyCallBack = null;
		mapView.onDestroy();
	}

	/**
	 * These Location callbacks are empty; fixes reach the map through mMyCallBack and the
	 * AMapLocation overload below.
	 */
	@Override
	public void onLocationChanged(Location location) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	private boolean isListening = true;

	/**
	 * Forwards straight to the map's listener, without moving the marker.
	 */
	@Override
	public void onLocationChanged(AMapLocation aLocation) {
		if (mListener != null && aLocation != null) {
			mListener.onLocationChanged(aLocation);
		}
	}

	@Override
	public void activate(OnLocationChangedListener listener) {
		this.mListener = listener;
		// Only one callback fits in the static field, so the latest activated activity gets the
		// fixes.
		LocationApplication.mMyCallBack = mMyCallBack;
	}

	@Override
	public void deactivate() {
	}

	private MyCallBack mMyCallBack = new MyCallBack() {
		@Override
		public void onLocationChanged(AMapLocation aLocation) {
			if (mListener != null && aLocation != null) {
				maLocation = aLocation;
				// The message's what value is never read; any message makes the handler redraw.
				mHandler.sendEmptyMessage(1);
			}
		}
	};

	/**
	 * For type 0, blobs of 100 bytes or fewer count as no image and get ic_other. Taller images go
	 * through tools.comp with 8 above 800 px and 4 above 400 px (e.g. height 900 gets 8, 500 gets
	 * 4, 300 none), then tools.createCircleImage with the resulting height.
	 */
	private void setIMG(int type, byte[] mByte) {
		if (type == 0) {
			if (mByte != null && mByte.length > 100) {
				Bitmap myBitmap = tools.ByteToBitmap(mByte);
				if (myBitmap.getHeight() > 800)
					myBitmap = tools.comp(myBitmap, 8);
				else if (myBitmap.getHeight() > 400)
					myBitmap = tools.comp(myBitmap, 4);
				Bitmap myRoundBitmap = tools.createCircleImage(myBitmap,
						myBitmap.getHeight());
				mbp = BitmapDescriptorFactory.fromBitmap(myRoundBitmap);
			} else {
				mbp = BitmapDescriptorFactory.fromResource(R.drawable.ic_other);
			}
		} else {
			// Reads the field imgType, which the one call in onCreate passes as type; values
			// without a case leave mbp as it was.
			switch (imgType) {
			case 1:
				mbp = BitmapDescriptorFactory.fromResource(R.drawable.ic_other);
				break;

			case 2:
				mbp = BitmapDescriptorFactory
						.fromResource(R.drawable.ic_ceoveo);
				break;

			case 3:
				mbp = BitmapDescriptorFactory
						.fromResource(R.drawable.ic_vcf12);
				break;
			case 4:
				mbp = BitmapDescriptorFactory
						.fromResource(R.drawable.ic_roviny);
				break;

			case 11:
				mbp = BitmapDescriptorFactory
						.fromResource(R.drawable.ic_dig_box);
				break;

			case 12:
				mbp = BitmapDescriptorFactory
						.fromResource(R.drawable.ic_dig_wallet);
				break;

			case 13:
				mbp = BitmapDescriptorFactory
						.fromResource(R.drawable.ic_dig_baby);
				break;

			case 14:
				mbp = BitmapDescriptorFactory.fromResource(R.drawable.ic_dog);
				break;

			case 15:
				mbp = BitmapDescriptorFactory.fromResource(R.drawable.ic_key);
				break;

			case 16:
				mbp = BitmapDescriptorFactory
						.fromResource(R.drawable.ic_dig_bag);
				break;
			}
		}
	}
}
