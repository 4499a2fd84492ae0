/*
 * Hosts four activities as tabs of a TabActivity, selected by image buttons in place of the tab
 * strip. Each button switches to its fixed tab index, resets all icons with setTabBackground, then
 * shows its own selected icon. The camera button does not switch tabs; it launches CameraActivity
 * for a result. onResume sets the static is720p from the display width, and the back key sends the
 * user to the home screen.
 */
package com.lorletro.sw001;

import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TabHost;

import com.android.camera.CameraActivity;
import com.lorletro.fdzpq.R;
import com.lorletro.mysoundrecorder.SoundRecorder;
import com.lorletro.tools.DeviceUUID;

public class MainActivity extends TabActivity {
	/**
	 * Static so other classes can switch tabs through getmTabHost; null until onCreate runs.
	 */
	public static TabHost mTabHost;

	public Resources mResources;

	private RadioGroup main_radio;

	private ImageView rb_list;
	private ImageView rb_recorder;
	private ImageView rb_map;
	private ImageView rb_camera;
	private ImageView rb_picture;

	public static TabHost getmTabHost() {
		return mTabHost;
	}

	/**
	 * True until the first onResume measures the screen; only a width of exactly 720 pixels keeps
	 * it true.
	 */
	public static boolean is720p = true; // 是否是720P的分辨率

	private Context context;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		context = this;
		mResources = getResources();
		mTabHost = getTabHost();
		mTabHost.getTabWidget().setStripEnabled(false);
		// Tabs are added in index order 0 recorder, 1 list, 2 map, 3 distance, and the click
		// handlers below rely on these indices.
		mTabHost.addTab(mTabHost
				.newTabSpec("TAG2")
				.setIndicator("1")
				.setContent(new Intent(this, SoundRecorder.class)));
		mTabHost.addTab(mTabHost
				.newTabSpec("TAG3").setIndicator("2")
				.setContent(new Intent(this, ListActivity.class)));
		mTabHost.addTab(mTabHost
				.newTabSpec("TAG4").setIndicator("3")
				.setContent(new Intent(this, MapActivity.class)));
		mTabHost.addTab(mTabHost
				.newTabSpec("TAG5").setIndicator("4")
				.setContent(new Intent(this, DistanceActivity.class)));
		main_radio = (RadioGroup) findViewById(R.id.main_radio);
		rb_camera = (ImageView) findViewById(R.id.camera_activity);
		rb_recorder = (ImageView) findViewById(R.id.recorder_activity);
		rb_list = (ImageView) findViewById(R.id.list_activity);
		rb_map = (ImageView) findViewById(R.id.map_activity);
		rb_picture = (ImageView) findViewById(R.id.picture_activity);
		// Starts on the list tab and shows its selected icon to match.
		mTabHost.setCurrentTab(1);
		rb_list.setImageResource(R.drawable.ic_list_n);
		
		rb_camera.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Sets the static DeviceUUID.isCamera flag before the camera opens, with request
				// code 1.
				DeviceUUID.isCamera = true;
				Intent intentCamera = new Intent();
				intentCamera.setClass(MainActivity.this, CameraActivity.class);
				MainActivity.this.startActivityForResult(intentCamera, 1);
			}
		});
		rb_recorder.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mTabHost.setCurrentTab(0);
				// Resets all icons first so the selected icon set on the next line is not
				// overwritten.
				setTabBackground();
				rb_recorder.setImageResource(R.drawable.ic_recorder_n);
			}
		});
		rb_list.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mTabHost.setCurrentTab(1);
				setTabBackground();
				rb_list.setImageResource(R.drawable.ic_list_n);
			}
		});
		rb_map.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mTabHost.setCurrentTab(2);
				setTabBackground();
				rb_map.setImageResource(R.drawable.ic_map_n);
			}
		});
		rb_picture.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mTabHost.setCurrentTab(3);
				setTabBackground();
				rb_picture.setImageResource(R.drawable.ic_picture_n);
			}
		});

	}

	@Override
	protected void onResume() {
		super.onResume();

		Display mDisplay = getWindowManager().getDefaultDisplay();
		// Raw display width in pixels, e.g. 1080 makes is720p false.
		int W = mDisplay.getWidth();
		int H = mDisplay.getHeight();

		if (W == 720) {
			is720p = true;
		} else {
			is720p = false;
		}

		Log.e("Main", "Width = " + W);
		Log.e("Main", "Height = " + H);

	}

	/**
	 * Puts all five buttons, including the camera button, in their unselected image.
	 */
	public void setTabBackground() {
		rb_camera.setImageResource(R.drawable.ic_camera_u);
		rb_recorder.setImageResource(R.drawable.ic_recorder_u);
		rb_list.setImageResource(R.drawable.ic_list_u);
		rb_map.setImageResource(R.drawable.ic_map_u);
		rb_picture.setImageResource(R.drawable.ic_picture_u);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// back key sends the app to the home screen instead of closing it
			Intent i = new Intent(Intent.ACTION_MAIN);
			// Starting an activity outside this task needs the new-task flag.
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.addCategory(Intent.CATEGORY_HOME);
			startActivity(i);
			// Returning true consumes the key, so the activity is not finished.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
