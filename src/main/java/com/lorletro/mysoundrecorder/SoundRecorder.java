package com.lorletro.mysoundrecorder;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorletro.fdzpq.R;
import com.lorletro.tools.DeviceUUID;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 录音机界面: records the microphone into a new .3gpp file in external storage, the folder that
 * RecorderList reads, and shows the elapsed time while recording.
 */
public class SoundRecorder extends Activity {

	private ImageView recorder_start; // 开始/停止
	private ImageView recorder_list; // 录音列表
	private TextView recorder_time; // 录音时间

	private MediaRecorder mMediaRecorder;
	private File mRecAudioFile; // 当前录音文件
	private boolean isRecording = false;
	private int mSeconds = 0;
	/**
	 * Created with the activity on the main thread, so timeRunnable runs there and may update the
	 * views.
	 */
	private Handler mHandler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sound_recorder);
		recorder_start = (ImageView) findViewById(R.id.recorder_start);
		recorder_list = (ImageView) findViewById(R.id.recorder_list);
		recorder_time = (TextView) findViewById(R.id.recorder_time);

		recorder_start.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isRecording) {
					stopRecording();
				} else {
					startRecording();
				}
			}
		});
		recorder_list.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(SoundRecorder.this, RecorderList.class));
			}
		});
	}

	/**
	 * 开始录音: the file is named by date and time, e.g. 20240101120000.3gpp.
	 */
	private void startRecording() {
		// The name is 14 digits to the second, followed by the extension.
		String name = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + ".3gpp";
		mRecAudioFile = new File(Environment.getExternalStorageDirectory(), name);
		mMediaRecorder = new MediaRecorder();
		// MediaRecorder needs this order: source, then output format, then encoder and file, all
		// before prepare.
		mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
		mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		mMediaRecorder.setOutputFile(mRecAudioFile.getAbsolutePath());
		try {
			mMediaRecorder.prepare();
		} catch (IOException e) {
			e.printStackTrace();
			// On a failed prepare the recorder is released and isRecording stays false, so the
			// button still offers start.
			mMediaRecorder.release();
			mMediaRecorder = null;
			return;
		}
		mMediaRecorder.start();
		isRecording = true;
		recorder_start.setImageResource(R.drawable.ic_stop);
		mSeconds = 0;
		recorder_time.setText(getTime(mSeconds));
		// The first tick comes after one second and shows 00:01.
		mHandler.postDelayed(timeRunnable, 1000);
	}

	/**
	 * 停止录音
	 */
	private void stopRecording() {
		// Removed first, so no tick can update the time after the recorder is gone.
		mHandler.removeCallbacks(timeRunnable);
		mMediaRecorder.stop();
		mMediaRecorder.release();
		mMediaRecorder = null;
		isRecording = false;
		recorder_start.setImageResource(R.drawable.ic_start);
	}

	/**
	 * 每秒更新录音时间
	 */
	private Runnable timeRunnable = new Runnable() {
		@Override
		public void run() {
			mSeconds++;
			recorder_time.setText(getTime(mSeconds));
			// Reposts itself until stopRecording removes it.
			mHandler.postDelayed(timeRunnable, 1000);
		}
	};

	/**
	 * Seconds as mm:ss.
	 */
	private String getTime(int seconds) {
		// For example, 125 seconds gives "02:05". Past 99 minutes the minutes show three digits.
		return String.format("%02d:%02d", seconds / 60, seconds % 60);
	}

	@Override
	protected void onResume() {
		// Back from the camera, the tag's button and alarms work again, as on the other tabs.
		DeviceUUID.isCamera = false;
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The microphone is released if the screen goes away while recording.
		if (isRecording) {
			stopRecording();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Back sends the app to the home screen, like the other tabs, instead of closing it
			Intent i = new Intent(Intent.ACTION_MAIN);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.addCategory(Intent.CATEGORY_HOME);
			startActivity(i);
			// Returning true keeps the default Back handling, which would close the activity, from
			// running.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
