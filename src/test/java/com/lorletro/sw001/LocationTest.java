package com.lorletro.sw001;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import com.baidu.baidulocationdemo.LocationApplication;
import com.lorletro.tools.DBAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The phone's fixes through LocationApplication, and the device's row that keeps them.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationTest {

	/**
	 * With a device set to locate the phone, the list opens the updates; a fix before any
	 * map screen is kept (no map callback is set) and is stored when the tag connects, the next one
	 * when the link is lost.
	 */
	@Test
	public void fixesAreStoredOnConnectAndLoss() {
		BluetoothLeService service = Tag.bind();
		ContentValues locate = new ContentValues();
		// Locate set to 1 makes this device track the phone's location.
		locate.put("Locate", 1);
		Tag.save(Tag.ADDR, locate);
		// Opening the list is what starts the location updates.
		Robolectric.buildActivity(ListActivity.class).setup();
		Tag.idle();
		fix(30, 120);
		assertEquals(30, LocationApplication.Latitude, 0);
		assertEquals(120, LocationApplication.Longitude, 0);

		// The fix received before this scan is the one stored when the tag connects.
		shadowOf(Tag.adapter()).getSingleLeScanCallback().onLeScan(Tag.adapter().getRemoteDevice(Tag.ADDR), -50, new byte[0]);
		BluetoothGatt gatt = Tag.connect(service, Tag.ADDR);
		assertStored(30, 120);

		Tag.idleFor(4000);
		fix(31, 121);
		// Losing the link stores the newest fix, 31 and 121, not the one from the connect.
		shadowOf(gatt).notifyDisconnection(Tag.ADDR);
		Tag.idle();
		assertStored(31, 121);
	}

	/** Leaving the map screen closes the updates. */
	@Test
	public void leavingTheMapClosesTheUpdates() {
		// Reset first, so no earlier list has left the updates open.
		Tag.reset();
		LocationApplication app = (LocationApplication) RuntimeEnvironment.getApplication();
		app.openLocationListener();
		fix(30, 120);
		assertEquals(30, LocationApplication.Latitude, 0);

		// The map screen is opened for Tag.ADDR and destroyed straight away.
		Robolectric.buildActivity(LocationSourceActivity.class, new Intent().putExtra("DeviceAdrr", Tag.ADDR)).setup().destroy();
		Tag.idleFor(5000);
		fix(32, 122);
		// The latitude stays 30: the fix at 32 must not have reached LocationApplication.
		assertEquals(30, LocationApplication.Latitude, 0);
	}

	/** A fix from the phone's network provider, as the shadow LocationManager passes it on. */
	static void fix(double latitude, double longitude) {
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.LOCATION_SERVICE);
		// The fix is sent from the network provider, which is switched on first.
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		Location loc = new Location(LocationManager.NETWORK_PROVIDER);
		loc.setLatitude(latitude);
		loc.setLongitude(longitude);
		loc.setTime(System.currentTimeMillis());
		loc.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(lm).simulateLocation(loc);
		Tag.idle();
	}

	private static void assertStored(double latitude, double longitude) {
		Cursor c = DBAdapter.init(RuntimeEnvironment.getApplication()).queryDataByMAC(Tag.ADDR);
		c.moveToNext();
		assertEquals(latitude, c.getDouble(c.getColumnIndex("latitude")), 0);
		assertEquals(longitude, c.getDouble(c.getColumnIndex("longitude")), 0);
	}
}
