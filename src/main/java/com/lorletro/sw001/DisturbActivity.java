/*
 * Edits the do-not-disturb switch and time window of one device, whose address arrives in the
 * DeviceAdrr intent extra. onCreate loads StartTime, EndTime and DoNotDisturb from that device's
 * database row into the pickers and switch, and only afterwards attaches the picker listeners.
 * Every later picker change or switch tap updates the row at once, and the switch also sets
 * isDistrub on the service's live GATT object for the address when the bound service has one.
 * Times are kept as hour*100+minute integers through getIntTime and setTime.
 */
package com.lorletro.sw001;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.lorletro.fdzpq.R;
import com.lorletro.tools.DBAdapter;

public class DisturbActivity extends Activity {

	public Context context;
	
	private TimePicker tp_start,tp_end;
	private ImageView set_disturb,disturb_arrow;
	private RelativeLayout disturb_settime;
	
	public DBAdapter dbAdapter;
	
	private TextView tx_time_start,tx_time_end;
	
	public Resources mResources;

	private ServiceConnection sc;
	private BluetoothLeService mBluetoothLeService;
	
	private String mDeviceAdrr = "";
	
	/**
	 * Mirrors the DoNotDisturb column; stays false when the device has no row.
	 */
	private boolean isOpen = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.disturb_avtivity);
		mResources = getResources();
		context = getApplicationContext();
		disturb_settime = (RelativeLayout)findViewById(R.id.disturb_settime);
		set_disturb = (ImageView)findViewById(R.id.set_disturb);
		tp_start = (TimePicker)findViewById(R.id.tp_start);
		tp_end = (TimePicker)findViewById(R.id.tp_end);
		tx_time_start = (TextView)findViewById(R.id.tx_time_start);
		tx_time_end = (TextView)findViewById(R.id.tx_time_end);
		disturb_arrow = (ImageView)findViewById(R.id.disturb_arrow);
		
		// In 24-hour mode getCurrentHour and setCurrentHour use hours 0 to 23.
		tp_start.setIs24HourView(true);
		tp_end.setIs24HourView(true);
		
		set_disturb.setOnClickListener(myOnClickListener);
		disturb_settime.setOnClickListener(myOnClickListener);
		
		
		
		String addr = this.getIntent().getStringExtra("DeviceAdrr");
		
		mDeviceAdrr = addr;
		
		dbAdapter = DBAdapter.init(DisturbActivity.this);
		dbAdapter.open();
		
		Cursor cursor = dbAdapter.queryDataByMAC(mDeviceAdrr);
		// Without a row the pickers keep their own defaults and the labels keep their layout text.
		if (cursor.moveToNext()) {
			int start = cursor.getInt(cursor.getColumnIndex("StartTime"));
			int end = cursor.getInt(cursor.getColumnIndex("EndTime"));
			int isDisturb = cursor.getInt(cursor.getColumnIndex("DoNotDisturb"));
			
			if (isDisturb==0) {
				isOpen = false;
				set_disturb.setBackgroundResource(R.drawable.ic_close_l);
			} else {
				isOpen = true;
				set_disturb.setBackgroundResource(R.drawable.ic_open_l);
			}
			
			// Done before the listeners below are attached, so restoring the saved times does not
			// write them back to the row.
			setTime(tp_start, start);
			setTime(tp_end, end);
			
			
			tx_time_start.setText(""+String.format("%02d:%02d",tp_start.getCurrentHour(),tp_start.getCurrentMinute()));
			tx_time_end.setText(""+String.format("%02d:%02d",tp_end.getCurrentHour(),tp_end.getCurrentMinute()));
		}
		cursor.close();
		
		
		
		
		initialize();
		
		// Each listener writes its one column straight to the database on every change; the start
		// label uses String.format and the end label uses getTime, and both give zero-padded
		// HH:MM.
		tp_start.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener(){

			@Override
			public void onTimeChanged(TimePicker view, int hourOfDay,
					int minute) {
				tx_time_start.setText(""+String.format("%02d:%02d",tp_start.getCurrentHour(),tp_start.getCurrentMinute()));
				
				ContentValues cv = new ContentValues();
				cv.put("StartTime", getIntTime(view));
				dbAdapter.updateOneData(mDeviceAdrr,cv);
			}
			
		});
		tp_end.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener(){

			@Override
			public void onTimeChanged(TimePicker view, int hourOfDay,
					int minute) {
				tx_time_end.setText(""+getTime(view));
				
				ContentValues cv = new ContentValues();
				cv.put("EndTime", getIntTime(view));
				dbAdapter.updateOneData(mDeviceAdrr,cv);
			}
			
		});
		disturb_arrow.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				finish();
			}
			
		});
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unbinds the connection made in initialize; mBluetoothLeService keeps its last reference.
		unbindService(sc);
	}


	/**
	 * Builds zero-padded HH:MM by hand, for example hour 9 and minute 5 give "09:05"; a null
	 * picker yields an empty string.
	 */
	public String getTime(TimePicker tp) {
		String time = "";
		if (tp != null) {
			int h = tp.getCurrentHour();
			int m = tp.getCurrentMinute();
			if (h < 10) {
				time = "0" + h;
			} else {
				time = "" + h;
			}
			if (m < 10) {
				time = time + ":0" + m;
			} else {
				time = time + ":" + m;
			}
		}
		return time;

	}
	// Stored as hour * 100 + minute, e.g. 22:30 -> 2230
	private int getIntTime(TimePicker tp) {
		int time = 0;
		if (tp != null) {
			int h = tp.getCurrentHour();
			int m = tp.getCurrentMinute();
			time = h*100+m;
		}
		return time;

	}
	/**
	 * Reverses getIntTime: 2230 splits into 22 and 30, and 5 gives hour 0, minute 5.
	 */
	private void setTime(TimePicker tp,int time) {
		int h = time/100;
		int m = time%100;
		if (tp != null) {
			tp.setCurrentHour(h);
			tp.setCurrentMinute(m);
		}
	}
	
	/**
	 * Binds through this activity's own context, and the service reference stays null until
	 * onServiceConnected, which is why the click handler checks it.
	 */
	public void initialize() {
		sc = new ServiceConnection() {

			@Override
			public void onServiceDisconnected(ComponentName name) {

			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				mBluetoothLeService = ((BluetoothLeService.LocalBinder) service)
						.getService();
				if (mBluetoothLeService == null) {

				}
			}
		};

		Intent gattServiceIntent = new Intent(DisturbActivity.this,
				BluetoothLeService.class);
		bindService(gattServiceIntent, sc, BIND_AUTO_CREATE);
	}

	private View.OnClickListener myOnClickListener = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.set_disturb:
				
				// Each branch acts on the state before the tap: an open switch is closed and the
				// column set to 0, a closed one is opened and set to 1.
				if (isOpen) {
					set_disturb.setBackgroundResource(R.drawable.ic_close_l);
					
					ContentValues cv = new ContentValues();
					cv.put("DoNotDisturb", 0);
					dbAdapter.updateOneData(mDeviceAdrr,cv);
					
					// Before the service is bound, or for a device with no live GATT object, only
					// the database is updated.
					MyBluetoothGatt mMyBluetoothGatt = mBluetoothLeService == null ? null : mBluetoothLeService.MyBluetoothGatts.get(mDeviceAdrr);
					
					if (mMyBluetoothGatt!=null) {
						mMyBluetoothGatt.isDistrub = false;
					}
				} else {
					set_disturb.setBackgroundResource(R.drawable.ic_open_l);
					
					ContentValues cv = new ContentValues();
					cv.put("DoNotDisturb", 1);
					dbAdapter.updateOneData(mDeviceAdrr,cv);
					MyBluetoothGatt mMyBluetoothGatt = mBluetoothLeService == null ? null : mBluetoothLeService.MyBluetoothGatts.get(mDeviceAdrr);
					
					if (mMyBluetoothGatt!=null) {
						mMyBluetoothGatt.isDistrub = true;
					}
				}
				// Flipped only after both branches, so each branch reads the old value.
				isOpen = !isOpen?true:false;
				break;
			}
		}
		
	};
}
