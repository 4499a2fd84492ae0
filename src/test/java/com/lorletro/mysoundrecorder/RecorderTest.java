/*
 * Drives SoundRecorder only through clicks on its start and list views. It reads the private
 * mMediaRecorder by reflection and checks it through Robolectric's ShadowMediaRecorder. One start
 * click records and a second click stops; the time label must count while recording and freeze
 * once stopped.
 */
package com.lorletro.mysoundrecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaRecorder;
import android.os.Environment;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorletro.fdzpq.R;
import com.lorletro.sw001.Tag;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

/**
 * The recorder tab records the microphone into a new .3gpp file in external storage, shows
 * the elapsed time and opens the recordings list.
 */
@RunWith(RobolectricTestRunner.class)
public class RecorderTest {

	@Test
	public void recordsStopsAndOpensTheList() {
		Tag.reset();
		SoundRecorder recorder = Robolectric.buildActivity(SoundRecorder.class).setup().get();
		ImageView start = (ImageView) recorder.findViewById(R.id.recorder_start);
		TextView time = (TextView) recorder.findViewById(R.id.recorder_time);

		start.performClick();
		// Read after the first click, which is when the test expects this field to hold the
		// recording MediaRecorder.
		MediaRecorder mic = ReflectionHelpers.getField(recorder, "mMediaRecorder");
		ShadowMediaRecorder shadow = shadowOf(mic);
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadow.getState());
		assertEquals(MediaRecorder.AudioSource.MIC, shadow.getAudioSource());
		assertEquals(MediaRecorder.OutputFormat.THREE_GPP, shadow.getOutputFormat());
		File out = new File(shadow.getOutputPath());
		assertEquals(Environment.getExternalStorageDirectory(), out.getParentFile());
		// The parent check ties the file to the external storage root. The name must be exactly 14
		// digits plus .3gpp, and the name itself is the failure message.
		assertTrue(out.getName(), out.getName().matches("\\d{14}\\.3gpp"));
		assertEquals(R.drawable.ic_stop, shadowOf(start.getDrawable()).getCreatedFromResId());
		assertEquals("00:00", time.getText().toString());

		// Two one-second steps and then "00:02": the label shows minutes:seconds of elapsed
		// recording.
		Tag.idleFor(1000);
		Tag.idleFor(1000);
		assertEquals("00:02", time.getText().toString());
		start.performClick();
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadow.getState());
		assertEquals(R.drawable.ic_start, shadowOf(start.getDrawable()).getCreatedFromResId());
		// Two more seconds after the stop still read "00:02", so the count must halt on the second
		// click.
		Tag.idleFor(2000);
		assertEquals("00:02", time.getText().toString());

		recorder.findViewById(R.id.recorder_list).performClick();
		Intent list = shadowOf(recorder).getNextStartedActivity();
		assertEquals(RecorderList.class.getName(), list.getComponent().getClassName());
	}
}
