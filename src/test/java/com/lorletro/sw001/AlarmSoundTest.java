/*
 * Reaches MusicActivity through openMusic, which clicks SetActivity's relativeLayout12 and builds
 * the activity that click started; a SettingsTest instance supplies the settings screen and the
 * service. Each setting is checked three ways: on its widget, in the stored column read through
 * SettingsTest.column, and on the live MyBluetoothGatt kept in the service's MyBluetoothGatts
 * under Tag.ADDR. The last test writes rows directly with Tag.save and expects SetActivity and
 * MusicActivity to show the same ring name.
 */
package com.lorletro.sw001;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lorletro.fdzpq.R;
import com.lorletro.tools.DBAdapter;
import com.lorletro.tools.DBTable;
import com.lorletro.tools.RingFile;
import com.lorletro.tools.tools;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;

/**
 * MusicActivity's alarm time and volume bars, saved to the row and to the live
 * MyBluetoothGatt. RingListActivity lists the rings, ticks the saved one; a tap saves it,
 * previews it and sets the live alarm player. Then the ring name shown from a path or an id.
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmSoundTest {

	@Test
	public void alarmTimeAndVolume() {
		SettingsTest host = new SettingsTest();
		SetActivity set = host.openSettings(null);
		MyBluetoothGatt tag = host.service.MyBluetoothGatts.get(Tag.ADDR);
		MusicActivity music = openMusic(set).get();
		assertEquals("Bark", music.settings_ring_name.getText().toString());
		assertEquals(590, music.seekBar_time.getProgress());
		assertEquals(100, music.seekBar_Volume.getProgress());

		// Progress 50 gives the label "60s" and a stored and live play time of 60, ten more than
		// the progress.
		drag(music.seekBar_time, 50);
		assertEquals("60s", music.music_time.getText().toString());
		assertEquals(View.VISIBLE, music.music_time.getVisibility());
		assertEquals(60, SettingsTest.column(Tag.ADDR, DBTable.ALARM_TIME));
		assertEquals(60, tag.playTime);
		// Volume progress maps to a percent label and a player volume of progress / 100: 75 gives
		// "75%" and 0.75.
		drag(music.seekBar_Volume, 75);
		assertEquals("75%", music.music_vol.getText().toString());
		assertEquals(75, SettingsTest.column(Tag.ADDR, DBTable.ALARM_VOLUME));
		assertEquals(0.75f, shadowOf(tag.waitiingMP).getLeftVolume(), 0.001f);
		// The time label must hide itself within three seconds of the drag.
		Tag.idleFor(3000);
		assertEquals(View.GONE, music.music_time.getVisibility());

		// A fresh MusicActivity opened from the same SetActivity must read the saved 50 and 75
		// back.
		music = openMusic(set).get();
		assertEquals(50, music.seekBar_time.getProgress());
		assertEquals(75, music.seekBar_Volume.getProgress());
	}

	@Test
	public void ringListTickSavePreviewAndLivePlayer() {
		SettingsTest host = new SettingsTest();
		ActivityController<MusicActivity> music = openMusic(host.openSettings(null));
		MyBluetoothGatt tag = host.service.MyBluetoothGatts.get(Tag.ADDR);
		music.get().findViewById(R.id.relativeLayoutRing).performClick();
		Intent intent = shadowOf(music.get()).getNextStartedActivity();
		assertEquals(RingListActivity.class.getName(), intent.getComponent().getClassName());
		RingListActivity rings = Robolectric.buildActivity(RingListActivity.class, intent).setup().get();
		Tag.idle();
		ArrayList<RingFile> files = tools.getRingFiles();
		ListView list = rings.list_rings;
		assertEquals(files.size(), list.getCount());
		assertTicked(list, files, 0);

		// Index into getRingFiles order; the next line guards that index 3 is still Sirens.
		int sirens = 3;
		assertEquals("Sirens", files.get(sirens).ringName);
		list.performItemClick(list.getChildAt(sirens), sirens, sirens);
		assertTicked(list, files, sirens);
		// The tap stores ring type 1 with the raw resource id as a decimal string, the same form
		// the "1" cases in ringNameFromPathOrId use.
		Cursor c = DBAdapter.init(rings).queryDataByMAC(Tag.ADDR);
		c.moveToNext();
		assertEquals(1, c.getInt(c.getColumnIndex(DBTable.RING_TYPE)));
		assertEquals("" + R.raw.sirens, c.getString(c.getColumnIndex(DBTable.RING_INFO)));
		assertEquals(R.raw.sirens, shadowOf(rings.mp).getSourceResId());
		assertTrue(rings.mp.isPlaying());
		// assertSame: the live link holds the list's own RingFile object, and the service's
		// mPlayers entry is the link's own player object.
		assertSame(rings.mRingFiles.get(sirens), tag.mRingFile);
		assertEquals(R.raw.sirens, shadowOf(tag.waitiingMP).getSourceResId());
		assertSame(tag.waitiingMP, host.service.mPlayers.get(Tag.ADDR));
		Tag.idleFor(10000);
		assertFalse(rings.mp.isPlaying());

		// Pausing and resuming must refresh the label from the newly saved ring.
		music.pause().resume();
		assertEquals("Sirens", music.get().settings_ring_name.getText().toString());
	}

	@Test
	public void ringNameFromPathOrId() {
		Tag.bind();
		// Each case is ring type, ring info and expected name. The system ringtone path shows its
		// file name and the /sdcard path shows nothing. The sonar raw id shows "Sonar", while an
		// unknown id or a non-number shows nothing.
		String[][] cases = { { "0", "/system/media/audio/ringtones/Beep.ogg", "Beep.ogg" },
				{ "0", "/sdcard/a.ogg", "" }, { "1", "" + R.raw.sonar, "Sonar" }, { "1", "12345", "" }, { "1", "junk", "" } };
		for (int i = 0; i < cases.length; i++) {
			// One address per case, from 00:11:22:33:44:00 to :04, so each case has its own row.
			String addr = "00:11:22:33:44:0" + i;
			ContentValues v = new ContentValues();
			v.put(DBTable.RING_TYPE, Integer.parseInt(cases[i][0]));
			v.put(DBTable.RING_INFO, cases[i][1]);
			Tag.save(addr, v);
			Intent intent = new Intent().putExtra("DeviceAdrr", addr);
			SetActivity set = Robolectric.buildActivity(SetActivity.class, intent).setup().get();
			Activity music = openMusic(set).get();
			for (Activity a : new Activity[] { set, music }) {
				// The stored info is the failure message, so a failure names its case.
				assertEquals(cases[i][1], cases[i][2], ((TextView) a.findViewById(R.id.settings_ring_name)).getText().toString());
			}
		}
	}

	static ActivityController<MusicActivity> openMusic(SetActivity set) {
		set.findViewById(R.id.relativeLayout12).performClick();
		Intent intent = shadowOf(set).getNextStartedActivity();
		assertEquals(MusicActivity.class.getName(), intent.getComponent().getClassName());
		ActivityController<MusicActivity> music = Robolectric.buildActivity(MusicActivity.class, intent).setup();
		Tag.idle();
		return music;
	}

	/** What the user's drag ends with: the new progress, then the listener's stop. */
	static void drag(SeekBar bar, int progress) {
		bar.setProgress(progress);
		// setProgress alone does not call onStopTrackingTouch, so the stop is sent by hand.
		shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
	}

	/**
	 * Uses getChildAt(i), so every ring must be laid out as a row; only the row at the ticked
	 * index may show ring_check.
	 */
	static void assertTicked(ListView list, ArrayList<RingFile> files, int ticked) {
		for (int i = 0; i < files.size(); i++) {
			View row = list.getChildAt(i);
			assertEquals(files.get(i).ringName, ((TextView) row.findViewById(R.id.ring_name)).getText().toString());
			assertEquals(i == ticked ? View.VISIBLE : View.GONE, row.findViewById(R.id.ring_check).getVisibility());
		}
	}
}
