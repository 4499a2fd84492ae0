/*
 * Reaches DisturbActivity through SettingsTest's settings screen and its bound service. It checks
 * that the switch updates both the DO_NOT_DISTURB column and the isDistrub field of the tag's live
 * MyBluetoothGatt. Every picker change is written to the row at once and shown as zero-padded
 * text. A last build with the service made unbindable shows that the switch still writes the row.
 */
package com.lorletro.sw001;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.widget.TextView;
import android.widget.TimePicker;

import com.lorletro.fdzpq.R;
import com.lorletro.tools.DBTable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The settings' do-not-disturb row opens DisturbActivity; its switch goes to the row and
 * the live MyBluetoothGatt, its start and end pickers to the row as h*100+m, read back as hh:mm.
 */
@RunWith(RobolectricTestRunner.class)
public class DisturbTest {

	@Test
	public void switchAndWindow() {
		// The settings screen, the service and the settings controller all come from this
		// SettingsTest instance, so they share its saved tag.
		SettingsTest host = new SettingsTest();
		SetActivity set = host.openSettings(null);
		MyBluetoothGatt tag = host.service.MyBluetoothGatts.get(Tag.ADDR);
		set.findViewById(R.id.relativeLayout2).performClick();
		Intent intent = shadowOf(set).getNextStartedActivity();
		assertEquals(DisturbActivity.class.getName(), intent.getComponent().getClassName());
		DisturbActivity disturb = Robolectric.buildActivity(DisturbActivity.class, intent).setup().get();
		Tag.idle();
		// Before any change the window reads 08:00 to 23:00 in both the text and the pickers.
		assertWindow(disturb, "08:00", "23:00");

		disturb.findViewById(R.id.set_disturb).performClick();
		assertEquals(1, SettingsTest.column(Tag.ADDR, DBTable.DO_NOT_DISTURB));
		assertTrue(tag.isDistrub);
		assertEquals(R.drawable.ic_open_l, shadowOf(disturb.findViewById(R.id.set_disturb).getBackground()).getCreatedFromResId());
		TimePicker start = (TimePicker) disturb.findViewById(R.id.tp_start);
		start.setHour(22);
		start.setMinute(30);
		TimePicker end = (TimePicker) disturb.findViewById(R.id.tp_end);
		end.setHour(7);
		end.setMinute(5);
		// Each picker change is stored as hour × 100 + minute: 22:30 becomes 2230 and 7:05 becomes
		// 705.
		assertEquals(2230, SettingsTest.column(Tag.ADDR, DBTable.START_TIME));
		assertEquals(705, SettingsTest.column(Tag.ADDR, DBTable.END_TIME));
		// 705 reads back with padding as "07:05".
		assertWindow(disturb, "22:30", "07:05");

		// The settings screen picks up the switch on resume and shows its moon icon as on.
		host.settings.pause().resume();
		assertEquals(R.drawable.ic_open_l, shadowOf(set.findViewById(R.id.set_moon).getBackground()).getCreatedFromResId());
		disturb.findViewById(R.id.set_disturb).performClick();
		assertEquals(0, SettingsTest.column(Tag.ADDR, DBTable.DO_NOT_DISTURB));
		assertFalse(tag.isDistrub);

		// Before the service connects, the switch still writes the row.
		shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(new ComponentName(set, BluetoothLeService.class));
		// A new DisturbActivity built while the service cannot bind, from the same intent.
		disturb = Robolectric.buildActivity(DisturbActivity.class, intent).setup().get();
		disturb.findViewById(R.id.set_disturb).performClick();
		assertEquals(1, SettingsTest.column(Tag.ADDR, DBTable.DO_NOT_DISTURB));
	}

	private static void assertWindow(DisturbActivity disturb, String start, String end) {
		assertEquals(start, ((TextView) disturb.findViewById(R.id.tx_time_start)).getText().toString());
		assertEquals(end, ((TextView) disturb.findViewById(R.id.tx_time_end)).getText().toString());
		TimePicker[] pickers = { (TimePicker) disturb.findViewById(R.id.tp_start), (TimePicker) disturb.findViewById(R.id.tp_end) };
		String[] times = { start, end };
		for (int i = 0; i < 2; i++) {
			// The pickers' hour and minute must agree with the shown text, so the text can't drift
			// from the picker state.
			assertEquals(times[i], String.format("%02d:%02d", pickers[i].getHour(), pickers[i].getMinute()));
		}
	}
}
