/*
 * Runs the search from end to end. It binds the service with one tag already saved, opens the
 * search from the device list's icon, and feeds two scan results through the adapter's LE scan
 * callback. The saved tag must not be listed, so only the new address gets a row. Tapping that row
 * should write its database row, give the service a link for the address that Tag.connect can
 * answer, and finish the search.
 */
package com.lorletro.sw001;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lorletro.fdzpq.R;
import com.lorletro.tools.DBTable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The list's search icon opens the search; the scan lists tags not yet saved, and a tap saves
 * the default row, links the tag and closes the search.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

	@Test
	public void tapSavesAndLinksTheScannedTag() {
		BluetoothLeService service = Tag.bind();
		Tag.save(Tag.ADDR, null);
		ListActivity list = DeviceListTest.list();
		list.findViewById(R.id.img_search).performClick();
		// Robolectric records the started intent but starts nothing, so the search screen is built
		// from that intent by hand.
		Intent intent = shadowOf(list).getNextStartedActivity();
		SearchActivity search = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
		Tag.idle();

		String addr = "00:11:22:33:44:77";
		BluetoothDevice tag = Tag.adapter().getRemoteDevice(addr);
		shadowOf(tag).setName("CEOVEO");
		// The first result is the saved address at -50 and must not give a row; the second, at
		// -60, is new. This relies on the search having started exactly one LE scan.
		shadowOf(Tag.adapter()).getSingleLeScanCallback().onLeScan(Tag.adapter().getRemoteDevice(Tag.ADDR), -50, new byte[0]);
		shadowOf(Tag.adapter()).getSingleLeScanCallback().onLeScan(tag, -60, new byte[0]);
		Tag.idleFor(100);

		ListView rows = (ListView) search.findViewById(R.id.search_list_device);
		// One laid-out row means the saved address was left out.
		assertEquals(1, rows.getChildCount());
		View row = rows.getChildAt(0);
		assertEquals("Anti-lost tag", ((TextView) row.findViewById(R.id.item_device_name)).getText().toString());
		assertEquals(R.drawable.ic_ceoveo, shadowOf(row.findViewById(R.id.item_img_device).getBackground()).getCreatedFromResId());

		shadowOf(rows).performItemClick(0);
		Tag.idle();
		// Tag.save writes TYPE 1, so a 2 here shows the row came from the search's tap and not
		// from the test.
		assertEquals(2, SettingsTest.column(addr, DBTable.TYPE));
		assertEquals(1, SettingsTest.column(addr, DBTable.ISOPEN));
		assertEquals(50, SettingsTest.column(addr, DBTable.ALARM_DISTANCE));
		assertTrue(service.MyBluetoothGatts.containsKey(addr));
		// The link only counts as ready once the tag answers, so isOK is checked after this.
		Tag.connect(service, addr);
		assertTrue(service.MyBluetoothGatts.get(addr).isOK);
		assertTrue(search.isFinishing());
	}
}
