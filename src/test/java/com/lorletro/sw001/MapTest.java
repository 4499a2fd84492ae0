package com.lorletro.sw001;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.MarkerOptions;
import com.baidu.baidulocationdemo.LocationApplication;
import com.lorletro.fdzpq.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;
import java.util.List;

/**
 * The map tab's list, the web map and the AMap screen, each reached by a tap on the list.
 */
@RunWith(RobolectricTestRunner.class)
public class MapTest {
	private static final String ADDR2 = "00:11:22:33:44:66";

	/** The tab lists the saved devices; a tap opens WebMap for that device. */
	@Test
	public void mapTabListsDevicesAndOpensWebMap() {
		Tag.bind();
		Tag.save(Tag.ADDR, null);
		Tag.save(ADDR2, null);
		// The tab is read only after mapTab has idled, so the bound service has already handed
		// over both saved rows.
		MapActivity tab = mapTab();
		ListView list = (ListView) tab.findViewById(R.id.list_maps);
		assertEquals(2, list.getAdapter().getCount());
		// Cursors are kept only from here on, so the check below covers the rows the adapter
		// builds.
		List<Cursor> cursors = Tag.cursors();
		for (int i = 0; i < 2; i++) {
			MyBluetoothDevice device = (MyBluetoothDevice) list.getAdapter().getItem(i);
			TextView name = (TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.map_name);
			// Addresses are 17 characters, so substring(15) keeps the last two:
			// "00:11:22:33:44:66" gives "Tag 66", the name Tag.save stored.
			assertEquals("Tag " + device.addr.substring(15), name.getText().toString());
		}
		// This fails if no cursor was opened at all, so the rows must come from the database and
		// each cursor must be closed.
		Tag.assertClosed(cursors);
		// If ADDR2 is not in the list, nothing starts, and the intent is null.
		Intent intent = tap(tab, ADDR2);
		assertEquals(WebMap.class.getName(), intent.getComponent().getClassName());
		assertEquals(ADDR2, intent.getStringExtra("DeviceAdrr"));
	}

	@Test
	public void recreatedMapTabUnbindsTheService() {
		Tag.assertRecreateUnbinds(MapActivity.class);
	}

	/** WebMap loads its page and hands it the row's latitude and longitude. */
	@Test
	public void webMapGivesThePageTheStoredPlace() throws Exception {
		Tag.bind();
		Tag.save(Tag.ADDR, place(51.5, -0.12));
		WebMap web = Robolectric.buildActivity(WebMap.class, tap(Tag.ADDR)).setup().get();
		WebView view = (WebView) web.findViewById(R.id.map_view);
		assertEquals("https://gmaps-samples.googlecode.com/svn/trunk/articles-android-webmap/simple-android-map.html",
				shadowOf(view).getLastLoadedUrl());
		// The page reaches the object under the name "android".
		Object android = shadowOf(view).getJavascriptInterface("android");
		assertEquals(51.5, page(android, "getLatitude"), 0);
		assertEquals(-0.12, page(android, "getLongitude"), 0);
	}

	/** What the page gets: since API 17 it sees only the methods marked @JavascriptInterface. */
	private static double page(Object android, String name) throws Exception {
		Method method = android.getClass().getMethod(name);
		assertTrue(name, method.isAnnotationPresent(JavascriptInterface.class));
		// If the object's class is not public, invoke throws IllegalAccessException even for a
		// public method.
		method.setAccessible(true);
		// The cast only works when the method returns a double, which invoke boxes.
		return (Double) method.invoke(android);
	}

	/**
	 * Where language is cn the tap opens the AMap screen; a phone fix puts the device's marker
	 * at its stored place and the fix in the location layer; the button turns updates off and on.
	 */
	@Test
	@Config(qualifiers = "zh")
	public void amapShowsTheDeviceAndThePhone() {
		Tag.bind();
		Tag.save(Tag.ADDR, place(31.2, 121.5));
		// The zh qualifier on this test is what makes the tap open LocationSourceActivity instead
		// of WebMap.
		Intent intent = tap(Tag.ADDR);
		assertEquals(LocationSourceActivity.class.getName(), intent.getComponent().getClassName());
		LocationSourceActivity map = Robolectric.buildActivity(LocationSourceActivity.class, intent).setup().get();
		LocationTest.fix(30, 120);
		// The marker stays at the stored place, 31.2/121.5, not at the phone's 30/120.
		assertMarker(map, 31.2, 121.5);
		// This reads the private field by name, so renaming aMap or markerOption breaks these
		// tests.
		AMap aMap = ReflectionHelpers.getField(map, "aMap");
		assertEquals(30, aMap.getMyLocation().getLatitude(), 0);

		map.findViewById(R.id.button1).performClick();
		Tag.idleFor(4000);
		LocationTest.fix(29, 119);
		// With updates off, the location at 29 must leave the earlier 30 in place.
		assertEquals(30, LocationApplication.Latitude, 0);
		map.findViewById(R.id.button1).performClick();
		LocationTest.fix(29, 119);
		assertEquals(29, aMap.getMyLocation().getLatitude(), 0);
	}

	/** With no stored place the marker is put at the phone's last fix. */
	@Test
	@Config(qualifiers = "zh")
	public void unplacedDeviceIsShownAtThePhone() {
		Tag.bind();
		Tag.save(Tag.ADDR, null);
		LocationSourceActivity map = Robolectric.buildActivity(LocationSourceActivity.class, tap(Tag.ADDR)).setup().get();
		LocationTest.fix(30, 120);
		assertMarker(map, 30, 120);
	}

	/**
	 * The keys match the row's column names, so Tag.save's putAll overrides them.
	 */
	static ContentValues place(double latitude, double longitude) {
		ContentValues v = new ContentValues();
		v.put("latitude", latitude);
		v.put("longitude", longitude);
		return v;
	}

	/** The map tab, once the service it binds has handed over the saved devices. */
	private static MapActivity mapTab() {
		MapActivity tab = Robolectric.buildActivity(MapActivity.class).setup().get();
		Tag.idle();
		return tab;
	}

	/** Taps the row of addr in the map tab and returns the intent it started. */
	private static Intent tap(MapActivity tab, String addr) {
		ListView list = (ListView) tab.findViewById(R.id.list_maps);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (((MyBluetoothDevice) list.getAdapter().getItem(i)).addr.equals(addr)) {
				// There is no break, so every row with addr is clicked.
				shadowOf(list).performItemClick(i);
			}
		}
		// This gives null when no tap started anything.
		return shadowOf(tab).getNextStartedActivity();
	}

	private static Intent tap(String addr) {
		return tap(mapTab(), addr);
	}

	private static void assertMarker(LocationSourceActivity map, double latitude, double longitude) {
		MarkerOptions marker = ReflectionHelpers.getField(map, "markerOption");
		assertEquals(new LatLng(latitude, longitude), marker.getPosition());
	}
}
