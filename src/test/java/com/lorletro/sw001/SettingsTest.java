/*
 * Builds the device list with one saved tag, links it through the bound service, and opens
 * SetActivity from the row's settings icon. The first test checks that each switch and the seek
 * bar change the row, the live MyBluetoothGatt and the bytes written to the tag. The second checks
 * that DelectActivity's buttons remove one device, all devices or nothing. The fields are set by
 * openSettings, which each test calls first, so the helpers and assertions can share them.
 */
package com.lorletro.sw001;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.LocationManager;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lorletro.fdzpq.R;
import com.lorletro.tools.DBAdapter;
import com.lorletro.tools.DBTable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * A row's settings icon opens SetActivity; each switch and the alarm distance go to the row
 * and, where the code does so, to the live MyBluetoothGatt; the two notices. Delete this
 * device, all devices, or cancel; a delete closes the settings screen too.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	/**
	 * Differs from Tag.ADDR only in its last byte, so its default name is "Tag 66".
	 */
	static final String OTHER = "00:11:22:33:44:66";
	/**
	 * Null until openSettings runs.
	 */
	BluetoothLeService service;
	ActivityController<ListActivity> list;
	/**
	 * Kept so deleteOneAllOrCancel can pause and resume the list to make it reload.
	 */
	ActivityController<SetActivity> settings;

	/** The list with the saved, connected tag; its settings icon tapped. */
	SetActivity openSettings(ContentValues changes) {
		// bind comes first because its reset clears the app's statics, including the shared
		// DBAdapter, before the row is written and the screens are built.
		service = Tag.bind();
		Tag.save(Tag.ADDR, changes);
		list = Robolectric.buildActivity(ListActivity.class).setup();
		// Tag.connect reads MyBluetoothGatts.get(addr), so the link must be opened here first or
		// it has no entry to answer.
		service.connBLE(Tag.ADDR);
		Tag.connect(service, Tag.ADDR);
		((ListView) list.get().findViewById(R.id.list_device)).getChildAt(0).findViewById(R.id.set_img).performClick();
		// The list's only child is the saved tag's row, and tapping its settings icon leaves the
		// intent recorded here.
		Intent intent = shadowOf(list.get()).getNextStartedActivity();
		assertEquals(SetActivity.class.getName(), intent.getComponent().getClassName());
		settings = Robolectric.buildActivity(SetActivity.class, intent).setup();
		// Lets the service connection and any work the new screen posted run before the screen is
		// used.
		Tag.idle();
		return settings.get();
	}

	@Test
	public void switchesSeekBarAndNotices() {
		// 150 differs from the default 50, so the bar's start position proves it was read from the
		// row.
		ContentValues v = new ContentValues();
		v.put(DBTable.ALARM_DISTANCE, 150);
		SetActivity set = openSettings(v);
		MyBluetoothGatt tag = service.MyBluetoothGatts.get(Tag.ADDR);
		BluetoothGatt gatt = tag.getmBluetoothGatt();
		LocationManager lm = (LocationManager) set.getSystemService(Context.LOCATION_SERVICE);
		// "Tag 55" is the name Tag.save makes from the address's last two characters.
		assertEquals("Tag 55", ((TextView) set.findViewById(R.id.setting_name)).getText().toString());
		assertEquals("Bark", ((TextView) set.findViewById(R.id.settings_ring_name)).getText().toString());

		int[] ids = { R.id.set_flight, R.id.set_moon, R.id.set_location, R.id.set_ring };
		// Paired with ids by index: each switch writes the column at the same position.
		String[] columns = { DBTable.FLIGHT_MODE, DBTable.DO_NOT_DISTURB, DBTable.LOCATE, DBTable.VIBRATOR };
		// Switching location off asks isOpenGPS whether any tag still wants it; its cursor is closed.
		List<Cursor> cursors = Tag.cursors();
		// on is 1 on the first pass, which turns every switch on from the default 0 row. It is 0
		// on the second pass, which turns them off again, with ic_open_l or ic_close_l to match.
		for (int on = 1; on >= 0; on--) {
			for (int i = 0; i < ids.length; i++) {
				set.findViewById(ids[i]).performClick();
				assertEquals(columns[i], on, column(Tag.ADDR, columns[i]));
				assertEquals(on == 1 ? R.drawable.ic_open_l : R.drawable.ic_close_l,
						shadowOf(set.findViewById(ids[i]).getBackground()).getCreatedFromResId());
			}
			// The tag write and the location registration the clicks cause are only checked after
			// the queued work runs.
			Tag.idle();
			// After a pass, ffd3 holds one byte equal to 2 * on: 2 after switching on and 0 after
			// switching off.
			assertArrayEquals(new byte[] { (byte) (2 * on) }, Tag.written(gatt, "ffd0", Tag.FFD3));
			assertEquals(on == 1, tag.isDistrub);
			assertEquals(on == 1, tag.isVibrator);
			// One location listener is registered while the location switch is on, and none after
			// it goes off.
			assertEquals(on, shadowOf(lm).getLocationUpdateListeners().size());
		}
		Tag.assertClosed(cursors);

		SeekBar bar = (SeekBar) set.findViewById(R.id.set_seekBar1);
		assertEquals(180, bar.getMax());
		assertEquals(150, bar.getProgress());
		// The three expected pairs, 150 to -120, 0 to -70 and 180 to -130, all fit warningRssi =
		// -70 - distance / 3.
		assertEquals(-120, tag.warningRssi);
		for (int[] p : new int[][] { { 0, -70 }, { 180, -130 } }) {
			AlarmSoundTest.drag(bar, p[0]);
			assertEquals(p[0], column(Tag.ADDR, DBTable.ALARM_DISTANCE));
			assertEquals(p[1], tag.warningRssi);
		}

		// Before the service connects, the moon switch and the bar still write the row.
		shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(new ComponentName(set, BluetoothLeService.class));
		// With the service unbindable, this second screen never gets the service. It is built from
		// the same intent, so it shows the same row. The moon was left off by the loop, so one
		// click should make the column 1.
		SetActivity early = Robolectric.buildActivity(SetActivity.class, set.getIntent()).setup().get();
		early.findViewById(R.id.set_moon).performClick();
		assertEquals(1, column(Tag.ADDR, DBTable.DO_NOT_DISTURB));
		AlarmSoundTest.drag((SeekBar) early.findViewById(R.id.set_seekBar1), 30);
		assertEquals(30, column(Tag.ADDR, DBTable.ALARM_DISTANCE));

		// Each notice is read from the newest AlertDialog, so each check must follow its own
		// click.
		set.findViewById(R.id.img_1).performClick();
		assertEquals(set.getString(R.string.shuoming), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		set.findViewById(R.id.relativeLayout1).performClick();
		assertEquals(set.getString(R.string.jianyi), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void deleteOneAllOrCancel() {
		// The second tag is saved and linked only after the settings screen for the first one is
		// open.
		SetActivity set = openSettings(null);
		Tag.save(OTHER, null);
		service.connBLE(OTHER);
		BluetoothGatt other = Tag.connect(service, OTHER);
		BluetoothGatt gatt = service.MyBluetoothGatts.get(Tag.ADDR).getmBluetoothGatt();

		// Cancel keeps the settings screen open, keeps both devices saved and leaves the first
		// link open.
		assertFalse(delete(set, R.id.delect_cancel));
		assertEquals(new HashSet<String>(Arrays.asList(Tag.ADDR, OTHER)), service.getSaveDevice().keySet());
		assertFalse(shadowOf(gatt).isClosed());

		// Deleting one device removes only this screen's address, closing its link and dropping it
		// from MyBluetoothGatts, while the other tag's link stays open.
		assertTrue(delete(set, R.id.delect_one));
		assertEquals(new HashSet<String>(Arrays.asList(OTHER)), service.getSaveDevice().keySet());
		assertTrue(shadowOf(gatt).isClosed());
		assertFalse(service.MyBluetoothGatts.containsKey(Tag.ADDR));
		assertFalse(shadowOf(other).isClosed());

		// The first settings screen is finishing, so a new one is built for OTHER. It uses the
		// same DeviceAdrr extra the list puts on its intents.
		Intent intent = new Intent(set, SetActivity.class).putExtra("DeviceAdrr", OTHER);
		assertTrue(delete(Robolectric.buildActivity(SetActivity.class, intent).setup().get(), R.id.delect_all));
		assertTrue(service.getSaveDevice().isEmpty());
		assertTrue(shadowOf(other).isClosed());
		assertTrue(service.MyBluetoothGatts.isEmpty());
		// the background picture's row is not a device: it stays
		assertTrue(DBAdapter.init(set).queryDataByMAC("112358").moveToNext());
		// Pausing and resuming the list makes it read the saved devices again, and there should
		// now be none.
		list.pause().resume();
		Tag.idle();
		assertEquals(0, ((ListView) list.get().findViewById(R.id.list_device)).getCount());
	}

	/** Taps delete in the settings, then the button; tells whether the settings screen closed. */
	static boolean delete(SetActivity set, int button) {
		// Lets the settings screen receive the service before the delete icon is used.
		Tag.idle();
		set.findViewById(R.id.set_delete).performClick();
		ShadowActivity.IntentForResult started = shadowOf(set).getNextStartedActivityForResult();
		assertEquals(DelectActivity.class.getName(), started.intent.getComponent().getClassName());
		DelectActivity delect = Robolectric.buildActivity(DelectActivity.class, started.intent).setup().get();
		Tag.idle();
		delect.findViewById(button).performClick();
		// Every button, cancel included, closes the delete screen.
		assertTrue(delect.isFinishing());
		// The delete screen's result is handed back by hand, because Robolectric does not deliver
		// it. Whether the settings screen is finishing is read only after that.
		shadowOf(set).receiveResult(started.intent, shadowOf(delect).getResultCode(), shadowOf(delect).getResultIntent());
		return set.isFinishing();
	}

	static int column(String addr, String column) {
		Cursor c = DBAdapter.init(RuntimeEnvironment.getApplication()).queryDataByMAC(addr);
		// A missing row fails the test instead of yielding a value.
		assertTrue(c.moveToNext());
		int value = c.getInt(c.getColumnIndex(column));
		// Closed here because column is called inside the window that Tag.cursors watches, and
		// assertClosed would fail on an open cursor.
		c.close();
		return value;
	}
}
