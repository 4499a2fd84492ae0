/*
 * Edits the alarm settings of one device, whose address arrives as the DeviceAdrr extra: alarm
 * duration, alarm volume and ring tone. Both sliders are filled from the device's database row in
 * onCreate. When a slider is released, the new value is written to the database and, if the bound
 * BluetoothLeService holds a live MyBluetoothGatt for this address, pushed to it as well. Tapping
 * the ring row opens RingListActivity, and onResume rereads the ring choice so a pick made there
 * shows on return.
 */
package com.lorletro.sw001;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lorletro.fdzpq.R;
import com.lorletro.tools.DBAdapter;
import com.lorletro.tools.tools;

public class MusicActivity extends Activity {
	private BluetoothAdapter mBluetoothAdapter;
	private ServiceConnection sc;
	private BluetoothLeService mBluetoothLeService;
	public RelativeLayout relativeLayoutRing;
	public SeekBar seekBar_Volume;
	public SeekBar seekBar_time;
	public ImageView music_arrow;
	public TextView settings_ring_name;
	public TextView music_time;
	public TextView music_vol;
	/**
	 * Ring paths of type 0 start with this folder; onResume strips it to get the file name.
	 */
	private String strRingtoneFolder = "/system/media/audio/ringtones";
	public String mDeviceAdrr="";
	public String ringName="";
	private Handler mHandler = new Handler();
	private DBAdapter dbAdapter;
	private String ShowName="";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.music_avtivity);
		music_arrow = (ImageView) this.findViewById(R.id.music_arrow);
		dbAdapter = DBAdapter.init(this);
		dbAdapter.open();
		Intent inten = getIntent();
		String addr = inten.getStringExtra("DeviceAdrr");
		mDeviceAdrr=addr;
		// Shown at once; onResume may replace it with the name read from the database.
		ringName =inten.getStringExtra("ringName");
		seekBar_Volume = (SeekBar) findViewById(R.id.seekBar_Volume);
		seekBar_time = (SeekBar) findViewById(R.id.seekBar_time);
		settings_ring_name = (TextView) findViewById(R.id.settings_ring_name);
		music_time = (TextView) findViewById(R.id.music_time);
		music_vol = (TextView) findViewById(R.id.music_vol);
		relativeLayoutRing = (RelativeLayout) this.findViewById(R.id.relativeLayoutRing);
		settings_ring_name.setText(""+ringName);
		Cursor cursor = dbAdapter.queryDataByMAC(mDeviceAdrr);
		if (cursor.moveToNext()) {
				int num_time = cursor.getInt(cursor.getColumnIndex("alarmTime"));
				// The time slider is offset by 10 seconds: a stored alarmTime of 600 becomes
				// progress 590, the slider's maximum.
				seekBar_time.setProgress(num_time - 10);
				int num_volume = cursor.getInt(cursor.getColumnIndex("alarmVolume"));
				seekBar_Volume.setProgress(num_volume);
		}
		cursor.close();
		relativeLayoutRing.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				
				Intent intent=new Intent();
				intent.putExtra("DeviceAdrr", ""+mDeviceAdrr);
				intent.setClass(MusicActivity.this, RingListActivity.class);
				startActivity(intent);
			}
		});
		music_arrow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		// With a max of 590 and the +10 offset, the duration runs from 10 to 600 seconds.
		seekBar_time.setMax(590);
		seekBar_time.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar arg0) {
				music_time.setVisibility(View.VISIBLE);
				music_time.setText(String.valueOf(arg0.getProgress() + 10) + "s");
				// The value label is shown for three seconds after each release; every release
				// posts its own hide.
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						music_time.setVisibility(View.GONE);
					}
				}, 3000);
				ContentValues values = new ContentValues();
				values.put("alarmTime", arg0.getProgress() + 10);
				// The database is written first, so the setting persists even when no service or
				// connection is available.
				dbAdapter.updateOneData(mDeviceAdrr, values);

				if (mBluetoothLeService != null) {
					// The change applies live only when the service is bound and holds a non-null
					// entry for this address.
					if (mBluetoothLeService.MyBluetoothGatts.containsKey(mDeviceAdrr)) {
						MyBluetoothGatt mMyBluetoothGatt = mBluetoothLeService.MyBluetoothGatts.get(mDeviceAdrr);
						if (mMyBluetoothGatt != null) {
							mMyBluetoothGatt.playTime = arg0.getProgress() + 10;
						}
					}
				}

			}

			@Override
			public void onStartTrackingTouch(SeekBar arg0) {

			}

			@Override
			public void onProgressChanged(SeekBar arg0, int arg1, boolean arg2) {

			}
		});

		seekBar_Volume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar arg0) {
				music_vol.setVisibility(View.VISIBLE);
				// Volume is stored as the raw slider value and sent to the connection as a
				// fraction: progress 50 is saved as 50 and passed as 0.5.
				music_vol.setText(arg0.getProgress() + "%");
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						music_vol.setVisibility(View.GONE);
					}
				}, 3000);
				ContentValues values = new ContentValues();
				values.put("alarmVolume", arg0.getProgress());
				dbAdapter.updateOneData(mDeviceAdrr, values);

				if (mBluetoothLeService != null) {
					if (mBluetoothLeService.MyBluetoothGatts.containsKey(mDeviceAdrr)) {
						MyBluetoothGatt mMyBluetoothGatt = mBluetoothLeService.MyBluetoothGatts.get(mDeviceAdrr);
						if (mMyBluetoothGatt != null) {
							mMyBluetoothGatt.setAlarmVolume(arg0.getProgress() / 100.0F);
						}
					}
				}

			}

			@Override
			public void onStartTrackingTouch(SeekBar arg0) {

			}

			@Override
			public void onProgressChanged(SeekBar arg0, int arg1, boolean arg2) {

			}
		});
		// Binding starts last; until onServiceConnected runs, slider changes reach only the
		// database.
		initialize();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every return, so a ring picked in RingListActivity shows here.
		Cursor cursor = dbAdapter.queryDataByMAC(mDeviceAdrr);
		if (cursor.moveToNext()) {
				int ringType = cursor.getInt(cursor.getColumnIndex("RingType"));
				// RingType 0 means Ringinfo holds a file path; the folder and the slash after it
				// are cut off, so /system/media/audio/ringtones/a.ogg shows as a.ogg. A path no
				// longer than the folder leaves ringName unchanged.
				if (ringType == 0) {
					String path = cursor.getString(cursor.getColumnIndex("Ringinfo"));
					if (path != null && path.length() > strRingtoneFolder.length()) {
						ringName = path.substring(strRingtoneFolder.length() + 1, path.length());
					}

				} else {
					// Any other RingType means Ringinfo holds a numeric id, which getRingName
					// turns into a name.
					ShowName = cursor.getString(cursor.getColumnIndex("Ringinfo"));
					ringName = getRingName(ShowName);
				}

				settings_ring_name.setText(""+ringName);
		}
		cursor.close();
	}
	@Override
	protected void onDestroy() {

		super.onDestroy();
		getApplicationContext().unbindService(sc);
	}
	@SuppressLint("NewApi")
	public void initialize() {
		final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		mBluetoothAdapter = bluetoothManager.getAdapter();
		sc = new ServiceConnection() {

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				// The service is only stored here; the slider listeners read it when a value
				// changes.
				mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();

				if (mBluetoothLeService != null) {

				}
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {

			}
		};
		Intent gattServiceIntent = new Intent(getApplicationContext(), BluetoothLeService.class);
		getApplicationContext().bindService(gattServiceIntent, sc, BIND_AUTO_CREATE);
	}
	/**
	 * Maps a numeric ring id to its name through the parallel arrays tools.Rings and
	 * tools.RingsName. Text that does not parse becomes 0; with several matches the last one wins,
	 * and no match returns an empty string.
	 */
	public String getRingName(String id) {
		String name = "";
		int num=0;
		try{
			num=Integer.parseInt(id);
		}catch(Exception e){}
		for (int i = 0; i < tools.Rings.length; i++) {
			if (tools.Rings[i] == num) {
				name = tools.RingsName[i];
			}
		}
		return name;
	}

}
