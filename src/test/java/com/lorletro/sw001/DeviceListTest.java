/*
 * Builds ListActivity over devices saved through Tag.save, then stands in for the radio. The found
 * helper feeds the scan callback and Tag.connect completes a link. Each test then checks row
 * views, database columns through SettingsTest.column, and the service's MyBluetoothGatts map.
 * DistanceTest reuses the list, row and found helpers. The row helper pairs adapter item i with
 * child view i, so it is only right while the list is scrolled to the top.
 */
package com.lorletro.sw001;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothGatt;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorletro.fdzpq.R;
import com.lorletro.tools.DBAdapter;
import com.lorletro.tools.DBTable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/**
 * The list tab with a saved tag: the saved devices listed, the spinner until the tag is ready.
 * A row's switch turns the tag off and on. A row's find button rings the tag.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceListTest {

	@Test
	public void listShowsSavedDevicesUntilReady() {
		// Three rows are written: ADDR with default values, the second address switched off with
		// type 2, and one inserted directly with only MAC_ADDR "112358".
		BluetoothLeService service = Tag.bind();
		Tag.save(Tag.ADDR, null);
		ContentValues off = new ContentValues();
		off.put(DBTable.ISOPEN, 0);
		off.put(DBTable.TYPE, 2);
		Tag.save("00:11:22:33:44:66", off);
		ContentValues bg = new ContentValues();
		bg.put(DBTable.MAC_ADDR, "112358");
		DBAdapter.init(RuntimeEnvironment.getApplication()).insert(bg);
		ListActivity list = list();
		// Every screen opens the shared adapter again, and it keeps its one database handle.
		DBAdapter db = DBAdapter.init(list);
		// Reads the adapter's private handle by reflection, so calling open() again can be checked
		// to keep the very same object.
		Object handle = ReflectionHelpers.getField(db, "db");
		db.open();
		assertSame(handle, ReflectionHelpers.getField(db, "db"));

		ListView rows = (ListView) list.findViewById(R.id.list_device);
		// Two rows, although three were inserted; the bare "112358" row is not listed.
		assertEquals(2, rows.getAdapter().getCount());
		View row = row(list, Tag.ADDR);
		assertEquals("Tag 55", ((TextView) row.findViewById(R.id.device_name_tx)).getText().toString());
		View other = row(list, "00:11:22:33:44:66");
		// The default row shows as open with the ic_other picture. The row saved with ISOPEN 0 and
		// TYPE 2 shows ic_close and ic_ceoveo.
		assertEquals(R.drawable.ic_open, shadowOf(row.findViewById(R.id.open_img).getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.ic_close, shadowOf(other.findViewById(R.id.open_img).getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.ic_other, picture(row));
		assertEquals(R.drawable.ic_ceoveo, picture(other));
		// The spinner stays while the tag is only saved and not yet connected.
		assertEquals(View.VISIBLE, row.findViewById(R.id.img_progressBar2).getVisibility());

		found(Tag.ADDR);
		found("00:11:22:33:44:66");
		// A device saved as off is seen by the scan but gets no gatt entry.
		assertFalse(service.MyBluetoothGatts.containsKey("00:11:22:33:44:66"));
		Tag.connect(service, Tag.ADDR);
		assertEquals(View.GONE, row.findViewById(R.id.img_progressBar2).getVisibility());
	}

	@Test
	public void switchTurnsTheTagOffAndOn() {
		BluetoothLeService service = Tag.bind();
		Tag.save(Tag.ADDR, null);
		ListActivity list = list();
		found(Tag.ADDR);
		BluetoothGatt gatt = Tag.connect(service, Tag.ADDR);
		// Two seconds after connecting, the first byte written to FFD1 under service ffd0 is 1,
		// the on state.
		Tag.idleFor(2000);
		assertEquals(1, Tag.written(gatt, "ffd0", Tag.FFD1)[0]);

		View open = row(list, Tag.ADDR).findViewById(R.id.open_img);
		open.performClick();
		// Turning off writes 0 to the tag first, then stores ISOPEN 0 in the row.
		assertEquals(0, Tag.written(gatt, "ffd0", Tag.FFD1)[0]);
		assertEquals(0, SettingsTest.column(Tag.ADDR, DBTable.ISOPEN));
		assertEquals(R.drawable.ic_close, shadowOf(open.getBackground()).getCreatedFromResId());
		// The link is closed between 900 and 1000 ms after the click: still open at 900 ms, closed
		// after 100 ms more.
		Tag.idleFor(900);
		assertFalse(shadowOf(gatt).isClosed());
		Tag.idleFor(100);
		assertTrue(shadowOf(gatt).isClosed());
		assertFalse(service.MyBluetoothGatts.containsKey(Tag.ADDR));
		// While switched off, meeting the tag in the scan again does not reconnect it.
		found(Tag.ADDR);
		assertFalse(service.MyBluetoothGatts.containsKey(Tag.ADDR));

		open.performClick();
		assertEquals(1, SettingsTest.column(Tag.ADDR, DBTable.ISOPEN));
		assertEquals(R.drawable.ic_open, shadowOf(open.getBackground()).getCreatedFromResId());
		// Turning back on opens a new gatt rather than reusing the closed one.
		assertTrue(Tag.connect(service, Tag.ADDR) != gatt);
		assertTrue(service.MyBluetoothGatts.get(Tag.ADDR).isOK);
	}

	@Test
	public void findRingsTheTagAndStopsIt() {
		BluetoothLeService service = Tag.bind();
		Tag.save(Tag.ADDR, null);
		ListActivity list = list();
		found(Tag.ADDR);
		BluetoothGatt gatt = Tag.connect(service, Tag.ADDR);
		Tag.idleFor(200);

		View find = row(list, Tag.ADDR).findViewById(R.id.find_img);
		find.performClick();
		// The first press writes alert level 2 to the Alert characteristic under service 1802; the
		// second press writes 0 to stop it.
		assertEquals(2, Tag.written(gatt, "1802", Tag.ALERT)[0]);
		find.performClick();
		assertEquals(0, Tag.written(gatt, "1802", Tag.ALERT)[0]);
	}

	@Test
	public void scrolledRowsActOnTheDeviceTheyShowAndCloseTheirCursors() {
		BluetoothLeService service = Tag.bind();
		for (int i = 0; i < 20; i++) {
			// Twenty addresses, 00:11:22:33:44:00 through 00:11:22:33:44:19, which is more than
			// the screen shows at once.
			Tag.save(String.format("00:11:22:33:44:%02d", i), null);
		}
		ListActivity list = list();
		ListView rows = (ListView) list.findViewById(R.id.list_device);
		List<Cursor> cursors = Tag.cursors();
		// Scrolling to the end and back to 10 forces rows 10 and 11 to be bound into views first
		// used for other devices; each idle lets layout run.
		rows.setSelection(19);
		Tag.idleFor(100);
		rows.setSelection(10);
		Tag.idleFor(100);
		// Every row bound while scrolling closes the cursor it read its device from.
		Tag.assertClosed(cursors);
		// Rows 10 and 11 reuse views of devices scrolled away; they act on the devices they now show.
		String addr = ((MyBluetoothDevice) rows.getItemAtPosition(10)).addr;
		// getChildAt counts from the first visible row; if row 8 is at the top, row 10 is child 2.
		rows.getChildAt(10 - rows.getFirstVisiblePosition()).findViewById(R.id.open_img).performClick();
		assertEquals(0, SettingsTest.column(addr, DBTable.ISOPEN));
		String other = ((MyBluetoothDevice) rows.getItemAtPosition(11)).addr;
		found(other);
		Tag.connect(service, other);
		assertEquals(View.GONE, rows.getChildAt(11 - rows.getFirstVisiblePosition()).findViewById(R.id.img_progressBar2).getVisibility());
	}

	/** The list screen as its tab starts it, with its rows drawn. */
	static ListActivity list() {
		ListActivity list = Robolectric.buildActivity(ListActivity.class).setup().get();
		// Idles so the work the screen posts after setup has run and the rows are drawn.
		Tag.idle();
		return list;
	}

	/** The row that shows addr. */
	static View row(Activity activity, String addr) {
		ListView rows = (ListView) activity.findViewById(R.id.list_device);
		for (int i = 0; i < rows.getChildCount(); i++) {
			// Adapter position i equals child i only when the first visible position is 0.
			if (addr.equals(((MyBluetoothDevice) rows.getAdapter().getItem(i)).addr)) {
				return rows.getChildAt(i);
			}
		}
		// A null here makes the caller's findViewById throw, which fails the test.
		return null;
	}

	private static int picture(View row) {
		ImageView img = (ImageView) row.findViewById(R.id.device_img);
		return shadowOf(((BitmapDrawable) img.getDrawable()).getBitmap()).getCreatedFromResId();
	}

	/** The continuous scan meets the tag at addr. */
	static void found(String addr) {
		// Assumes exactly one scan callback is registered; it reports the device at RSSI -50 with
		// an empty scan record.
		shadowOf(Tag.adapter()).getSingleLeScanCallback().onLeScan(Tag.adapter().getRemoteDevice(addr), -50, new byte[0]);
		Tag.idle();
	}
}
