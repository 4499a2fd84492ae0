package com.lorletro.sw001;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothGatt;
import android.content.ContentValues;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Vibrator;
import android.view.View;
import android.widget.ListView;

import com.lorletro.fdzpq.R;
import com.lorletro.tools.DBTable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.InvalidStateBehavior;

import java.util.Calendar;

/**
 * The three alarms a linked tag raises on the list screen (button press, link lost, weak
 * signal), each with its dialog and notification, and what stops them; then the rules they rest on:
 * the do-not-disturb window, the alarm distance as an RSSI threshold, the fourth weak reading.
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmTest {
	private BluetoothLeService service;
	private ListActivity list;
	private BluetoothGatt gatt;

	@Test
	public void buttonPressRingsUntilOkOrRowTap() {
		// Tag.ADDR's row is saved with vibration on.
		start(vibrating());
		Tag.press(gatt, 1);
		assertTrue(ring().isPlaying());
		assertTrue(vibrator().isVibrating());
		// The dialog and notification 99 both carry the message.
		AlertDialog dialog = alerted("Tag 55 is looking for the phone");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Tag.idle();
		assertFalse(ring().isPlaying());
		assertFalse(vibrator().isVibrating());

		Tag.press(gatt, 2);
		assertTrue(ring().isPlaying());
		ListView rows = (ListView) list.findViewById(R.id.list_device);
		// Tapping the tag's row also silences the ring and the vibration.
		shadowOf(rows).performItemClick(0);
		assertFalse(ring().isPlaying());
		assertFalse(vibrator().isVibrating());
	}

	@Test
	public void lostLinkAlarmsFiveSecondsLaterButSwitchingOffDoesNot() throws Exception {
		start(vibrating(), OTHER);
		// Only a link that lasted over 6 s of wall-clock time alarms when lost.
		Thread.sleep(6100);
		// The click switches OTHER off before Tag.ADDR's link is dropped.
		DeviceListTest.row(list, OTHER).findViewById(R.id.open_img).performClick();
		shadowOf(gatt).notifyDisconnection(Tag.ADDR);
		Tag.idle();
		// The lost row shows its progress bar while it links again.
		assertEquals(View.VISIBLE, DeviceListTest.row(list, Tag.ADDR).findViewById(R.id.img_progressBar2).getVisibility());
		// The lost link is opened again at once.
		assertEquals(2, shadowOf(Tag.adapter().getRemoteDevice(Tag.ADDR)).getBluetoothGatts().size());
		// At 4.9 s no alarm; at 5 s it rings. This pins the delay to 5 s.
		Tag.idleFor(4900);
		assertFalse(ring().isPlaying());
		Tag.idleFor(100);
		assertTrue(ring().isPlaying());
		assertTrue(vibrator().isVibrating());
		alerted("Tag 55 lost the link").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The switched-off tag closed its link 1 s after the click; 5 s later it must still be quiet.
		Tag.idleFor(1100);
		assertFalse(service.mPlayers.get(OTHER).isPlaying());
		// The switched-off tag is not linked again.
		assertEquals(1, shadowOf(Tag.adapter().getRemoteDevice(OTHER)).getBluetoothGatts().size());
	}

	@Test
	public void twoLostLinksEachStopAfterTheirOwnAlarmTime() throws Exception {
		// Only Tag.ADDR rings for 3 s. OTHER is saved with no changes and keeps the default.
		ContentValues threeSeconds = new ContentValues();
		threeSeconds.put(DBTable.ALARM_TIME, 3);
		start(threeSeconds, OTHER);
		BluetoothGatt other = service.MyBluetoothGatts.get(OTHER).getmBluetoothGatt();
		// Both links must last over 6 s so that losing them alarms.
		Thread.sleep(6100);
		shadowOf(gatt).notifyDisconnection(Tag.ADDR);
		Tag.idle();
		// OTHER is lost 1 s after Tag.ADDR, so its alarm starts at 6 s and Tag.ADDR's at 5 s.
		Tag.idleFor(1000);
		shadowOf(other).notifyDisconnection(OTHER);
		Tag.idle();
		// At 6 s both ring. Tag.ADDR's 3 s ends at 8 s, checked at 8.1 s.
		Tag.idleFor(5000);
		assertTrue(ring().isPlaying());
		assertTrue(service.mPlayers.get(OTHER).isPlaying());
		// Tag.ADDR rang 3 s; the other tag's later start does not keep it ringing.
		Tag.idleFor(2100);
		assertFalse(ring().isPlaying());
		assertTrue(service.mPlayers.get(OTHER).isPlaying());
	}

	@Test
	public void weakSignalAlarmsOnTheFourthReadingAndStopsWhenNear() {
		start(null);
		// Distance 50 is -86 dBm; the readings come at 3 s, 5.5 s, 8 s and 10.5 s.
		shadowOf(gatt).setRssi(-120);
		// By 8 s three weak readings have come: 3, 5.5 and 8 s. The fourth, at 10.5 s, rings.
		Tag.idleFor(8000);
		assertFalse(ring().isPlaying());
		Tag.idleFor(2500);
		assertTrue(ring().isPlaying());
		// The first byte written to the tag's ALERT characteristic is 2 while ringing and 0 after.
		assertEquals(2, Tag.written(gatt, "1802", Tag.ALERT)[0]);
		alerted("Tag 55 is out of range");
		shadowOf(gatt).setRssi(-60);
		// One reading at -60 dBm, above the threshold, stops the alarm.
		Tag.idleFor(2500);
		assertFalse(ring().isPlaying());
		assertEquals(0, Tag.written(gatt, "1802", Tag.ALERT)[0]);
	}

	@Test
	public void quietWindowHoldsAcrossMidnightAndAllDayWhenStartIsEnd() {
		ContentValues quiet = new ContentValues();
		quiet.put(DBTable.DO_NOT_DISTURB, 1);
		// The window runs from 2 minutes ago to 2 minutes ahead, so now is inside it.
		quiet.put(DBTable.START_TIME, hm(-2));
		quiet.put(DBTable.END_TIME, hm(2));
		start(quiet);
		// Inside the window the tag's signal is not even read, so a weak one raises nothing.
		shadowOf(gatt).setRssi(-120);
		Tag.idleFor(11000);
		assertFalse(ring().isPlaying());

		MyBluetoothGatt link = service.MyBluetoothGatts.get(Tag.ADDR);
		// Windows relative to now: around now, quiet; 2 to 5 minutes ahead, allowed; from -2 to -3
		// it wraps past midnight and covers now, quiet; equal ends, quiet all day.
		assertFalse(allowed(link, -2, 2));
		assertTrue(allowed(link, 2, 5));
		assertFalse(allowed(link, -2, -3));
		assertFalse(allowed(link, 0, 0));
	}

	@Test
	public void alarmDistanceSetsTheThresholdAndOnlyAnUnbrokenRunRings() {
		service = Tag.bind();
		Tag.save(Tag.ADDR, distance(0));
		service.connBLE(Tag.ADDR);
		gatt = Tag.connect(service, Tag.ADDR);
		// Distance 0 is -70 dBm: -71 is weak, -70 is not and starts the count again.
		Tag.idleFor(2900);
		// Readings at 3, 5.5 and 8 s are weak; -70 at 10.5 s resets the count. Weak readings at
		// 13, 15.5 and 18 s make only three, and the fourth, at 20.5 s, rings.
		for (int rssi : new int[] { -71, -71, -71, -70, -71, -71, -71 }) {
			shadowOf(gatt).setRssi(rssi);
			Tag.idleFor(2500);
			assertFalse(ring().isPlaying());
		}
		Tag.idleFor(2500);
		assertTrue(ring().isPlaying());
	}

	/** prepareAsync throws in a state that does not allow it, as Android's does. */
	@Implements(MediaPlayer.class)
	public static class StrictPrepareAsync extends ShadowMediaPlayer {
		@Implementation
		@Override
		protected void prepareAsync() {
			// Set on each call because the behaviour belongs to each player's shadow.
			setInvalidStateBehavior(InvalidStateBehavior.EMULATE);
			super.prepareAsync();
		}
	}

	@Test
	@Config(shadows = StrictPrepareAsync.class)
	public void internalRingTypeRegistersTheBarkPlayer() {
		ContentValues internal = new ContentValues();
		// Ring type 2 must make the bark player Tag.ADDR's live and registered player.
		internal.put(DBTable.RING_TYPE, 2);
		start(internal);
		MyBluetoothGatt link = service.MyBluetoothGatts.get(Tag.ADDR);
		assertSame(link.waitiingMP, ring());
		assertEquals(R.raw.bark, shadowOf(ring()).getSourceResId());
		Tag.press(gatt, 1);
		assertTrue(ring().isPlaying());
		alerted("Tag 55 is looking for the phone").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Tag.idle();
		assertFalse(ring().isPlaying());
	}

	private static final String OTHER = "00:11:22:33:44:66";

	/** Links Tag.ADDR (saved with the row's changes) and the other tags through the list screen. */
	private void start(ContentValues row, String... others) {
		service = Tag.bind();
		Tag.save(Tag.ADDR, row);
		for (String other : others) {
			// A null row leaves the tag's saved settings at their defaults.
			Tag.save(other, null);
		}
		list = DeviceListTest.list();
		for (String other : others) {
			DeviceListTest.found(other);
			// The other tags are linked before Tag.ADDR, whose link ends in gatt.
			Tag.connect(service, other);
		}
		DeviceListTest.found(Tag.ADDR);
		gatt = Tag.connect(service, Tag.ADDR);
	}

	/** The clock time (h*100+m) minutes from now. */
	private static int hm(int minutes) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.MINUTE, minutes);
		// For example 14:05 plus 2 minutes gives 1407, and 23:59 plus 2 gives 1 because the day
		// wraps.
		return c.get(Calendar.HOUR_OF_DAY) * 100 + c.get(Calendar.MINUTE);
	}

	/** Whether the link may alarm now under a quiet window from start to end minutes from now. */
	private static boolean allowed(MyBluetoothGatt link, int start, int end) {
		link.startTime = hm(start);
		// Equal offsets reuse the start value, so a minute ticking between two hm calls cannot
		// make the ends differ.
		link.endTime = start == end ? link.startTime : hm(end);
		return link.isOutsideDistrub();
	}

	private static ContentValues distance(int distance) {
		ContentValues v = new ContentValues();
		v.put(DBTable.ALARM_DISTANCE, distance);
		return v;
	}

	private static ContentValues vibrating() {
		ContentValues v = new ContentValues();
		v.put(DBTable.VIBRATOR, 1);
		return v;
	}

	private MediaPlayer ring() {
		return service.mPlayers.get(Tag.ADDR);
	}

	private static org.robolectric.shadows.ShadowVibrator vibrator() {
		return shadowOf((Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE));
	}

	/** The alarm dialog on show with its message, and the notification that says the same. */
	private static AlertDialog alerted(String message) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(message, shadowOf(dialog).getMessage().toString());
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// The alarm notification is posted under id 99.
		Notification n = shadowOf(nm).getNotification(99);
		assertEquals(message, n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		return dialog;
	}
}
