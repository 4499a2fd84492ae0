/*
 * Checks the distance tab against a connected tag. The list screen is built first, then
 * DistanceActivity; the tag is found and connected, and a row tap switches from the device list to
 * the distance view. The shadow gatt's RSSI is then set, time is advanced, and the
 * TranslateAnimation on the picture is read. Each slide has to start at the previous slide's end
 * value.
 */
package com.lorletro.sw001;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.database.Cursor;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.ListView;
import android.widget.TextView;

import com.lorletro.fdzpq.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/**
 * The distance tab lists the saved tags; a tap shows the tag, and each RSSI reading slides
 * its picture from where the last one ended (850 px at most on a 720p screen).
 */
@RunWith(RobolectricTestRunner.class)
public class DistanceTest {

	@Test
	public void readingsMoveThePicture() {
		// Set before any screen is built, so the 850 px scale applies.
		MainActivity.is720p = true;
		BluetoothLeService service = Tag.bind();
		Tag.save(Tag.ADDR, null);
		DeviceListTest.list();
		DistanceActivity distance = Robolectric.buildActivity(DistanceActivity.class).setup().get();
		DeviceListTest.found(Tag.ADDR);
		BluetoothGatt gatt = Tag.connect(service, Tag.ADDR);

		ListView rows = (ListView) distance.findViewById(R.id.device_list);
		assertEquals(1, rows.getChildCount());
		List<Cursor> cursors = Tag.cursors();
		// Binding a row with no view to reuse must close every cursor it opened.
		rows.getAdapter().getView(0, null, rows);
		Tag.assertClosed(cursors);
		shadowOf(rows).performItemClick(0);
		assertEquals(View.VISIBLE, distance.findViewById(R.id.re_distance).getVisibility());
		assertEquals(View.GONE, distance.findViewById(R.id.re_device_list).getVisibility());
		assertEquals("Tag 55", ((TextView) distance.findViewById(R.id.tx_distance)).getText().toString());

		// 850 / 60 = 14 px for each dBm above -100.
		shadowOf(gatt).setRssi(-40);
		// At -40 the reading is 60 dBm above -100, giving 60 × 14 = 840 px. At -20 it would be 80
		// × 14 = 1120, which is capped at 850. At -100 it is 0.
		Tag.idleFor(3000);
		slid(distance, 0, 840);
		shadowOf(gatt).setRssi(-20);
		Tag.idleFor(2500);
		slid(distance, 840, 850);
		shadowOf(gatt).setRssi(-100);
		Tag.idleFor(2500);
		slid(distance, 850, 0);
	}

	@Test
	public void recreatedTabUnbindsTheService() {
		Tag.assertRecreateUnbinds(DistanceActivity.class);
	}

	private static void slid(DistanceActivity distance, float from, float to) {
		TranslateAnimation slide = (TranslateAnimation) distance.findViewById(R.id.img_device).getAnimation();
		// The from and to values are private fields, read by reflection and compared exactly with
		// delta 0.
		assertEquals(from, (Float) ReflectionHelpers.getField(slide, "mFromYValue"), 0);
		assertEquals(to, (Float) ReflectionHelpers.getField(slide, "mToYValue"), 0);
	}
}
