/*
 * Shows and edits the per-device settings of one Bluetooth device, keyed by the MAC address passed
 * in the "DeviceAdrr" extra. onCreate opens the database, wires every switch to one click
 * listener, fills the switches and ring name from the device's database row, and binds
 * BluetoothLeService. When the binding connects, the device and its live GATT object are looked up
 * by the same address, and ShowView repaints the switches from the in-memory device state. Each
 * toggle writes the new value to the database row and, where the live object exists, also pushes
 * it there. onResume re-reads the ring name and do-not-disturb flag after returning from the
 * screens this one opens.
 */
package com.lorletro.sw001;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.baidu.baidulocationdemo.LocationApplication;
import com.lorletro.fdzpq.R;
import com.lorletro.tools.DBAdapter;
import com.lorletro.tools.tools;

import java.util.HashMap;

public class SetActivity extends Activity{
	
	private ImageView set_flight,set_moon,set_location,set_music,sett_arrow,set_ring,setting_deviceimg,img1;
	private RelativeLayout relativeLayout12,set_delete,flightMode,relativeLayout2;
	public Resources mResources;
	/**
	 * Prefix of built-in ringtone paths; its length is used to cut the folder off a stored path to
	 * get the file name shown.
	 */
	private String strRingtoneFolder="/system/media/audio/ringtones";
	public String mDeviceAdrr = "";
	private TextView setting_name,settings_ring_name;
	public Context context;
	public String ringName="";
	/**
	 * Null until onServiceConnected runs, so every use checks for null or happens inside the
	 * connection callback.
	 */
	private BluetoothLeService mBluetoothLeService;
	private MyBluetoothGatt mMyBluetoothGatt;
	private MyBluetoothDevice mMyBluetoothDevice;
	private Handler mHandler = new Handler();
	public DBAdapter dbAdapter;
	private String ShowName = "";
	public TextView tx_m;
	/**
	 * These three flags mirror the database row and decide which way the next tap on the matching
	 * switch goes.
	 */
	private boolean isDistrub = false;
	private boolean isFlightMode = false;
	private boolean isLocation = false;
	/**
	 * Set once the database is open in onCreate; onResume only queries when this is true.
	 */
	private boolean isOpneDB = false;
	private LocationApplication mLocationApplication;
	private SeekBar set_seekBar1;
	/**
	 * Created in initialize and passed to unbindService in onDestroy, so initialize must run
	 * before the activity can be destroyed.
	 */
	private ServiceConnection sc;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settingr_avtivity);
		mResources = getResources();
		context = this;
		mLocationApplication = (LocationApplication) getApplication();
		Intent intent = getIntent();
		String addr = intent.getStringExtra("DeviceAdrr");
		mDeviceAdrr = addr;
		dbAdapter = DBAdapter.init(this);
		dbAdapter.open();
		isOpneDB = true;
		set_flight = (ImageView) findViewById(R.id.set_flight);
		set_moon = (ImageView) findViewById(R.id.set_moon);
		set_location = (ImageView) findViewById(R.id.set_location);
		set_music = (ImageView) findViewById(R.id.set_music);
		sett_arrow = (ImageView) findViewById(R.id.sett_arrow);
		set_ring = (ImageView) findViewById(R.id.set_ring);
		relativeLayout12 = (RelativeLayout) findViewById(R.id.relativeLayout12);
		set_delete = (RelativeLayout) findViewById(R.id.set_delete);
		setting_deviceimg = (ImageView) findViewById(R.id.setting_deviceimg);
		setting_name = (TextView) findViewById(R.id.setting_name);
		settings_ring_name = (TextView) findViewById(R.id.settings_ring_name);
		relativeLayout2 = (RelativeLayout) findViewById(R.id.relativeLayout2);
		flightMode = (RelativeLayout) findViewById(R.id.relativeLayout1);
		
		set_seekBar1 = (SeekBar) findViewById(R.id.set_seekBar1);
		tx_m = (TextView) findViewById(R.id.tx_m);
		img1 = (ImageView) findViewById(R.id.img_1);
		set_flight.setOnClickListener(myOnClickListener);
		set_moon.setOnClickListener(myOnClickListener);
		set_location.setOnClickListener(myOnClickListener);
		set_music.setOnClickListener(myOnClickListener);
		sett_arrow.setOnClickListener(myOnClickListener);
		set_ring.setOnClickListener(myOnClickListener);
		relativeLayout12.setOnClickListener(myOnClickListener);
		set_delete.setOnClickListener(myOnClickListener);
		relativeLayout2.setOnClickListener(myOnClickListener);
		flightMode.setOnClickListener(myOnClickListener);
		// Binding is asynchronous: the database values below are shown first, and ShowView may
		// repaint the switches later when the service connects.
		initialize();
		Cursor mCursor = dbAdapter.queryDataByMAC(mDeviceAdrr);

		// Only the first matching row is read; with no row the switches keep their layout defaults
		// and the ring name stays empty.
		if (mCursor.moveToNext()) {
			//铃声类型：0：自带，其他：自定义
			int mRingType = mCursor.getInt(mCursor
					.getColumnIndex("RingType"));
			//防丢预警距离值
			int mAlarmDistance = mCursor
					.getInt(mCursor
							.getColumnIndex("alarmDistance"));
			
			set_seekBar1.setProgress(mAlarmDistance);
			
			int flight = mCursor.getInt(mCursor.getColumnIndex("flightMode"));
			//飞行模式开关
			if (flight == 0) {
				isFlightMode = false;
				set_flight.setBackgroundResource(R.drawable.ic_close_l);
			} else {
				isFlightMode = true;
				set_flight.setBackgroundResource(R.drawable.ic_open_l);
			}
			//定位手机开关
			int location = mCursor.getInt(mCursor.getColumnIndex("Locate"));
			if (location == 0) {
				isLocation = false;
				set_location.setBackgroundResource(R.drawable.ic_close_l);
			} else {
				isLocation = true;
				set_location.setBackgroundResource(R.drawable.ic_open_l);
			}
			//震动
			int Vibrator = mCursor.getInt(mCursor
					.getColumnIndex("Vibrator"));
			if (Vibrator == 0) {
				set_ring.setBackgroundResource(R.drawable.ic_close_l);
			} else {
				set_ring.setBackgroundResource(R.drawable.ic_open_l);
			}
			//免打扰
			int DoNotDisturb = mCursor
					.getInt(mCursor
							.getColumnIndex("DoNotDisturb"));
			if (DoNotDisturb == 0) {
				isDistrub = false;
				set_moon.setBackgroundResource(R.drawable.ic_close_l);
			} else {
				isDistrub = true;
				set_moon.setBackgroundResource(R.drawable.ic_open_l);
			}
			// Ring type 0 stores a full path, for example
			// "/system/media/audio/ringtones/Beep.ogg", and the substring skips the folder plus
			// its slash to leave "Beep.ogg"; other types store a number that getRingName maps to a
			// name.
			if (mRingType == 0) {//自带铃声
				String mRingName = mCursor.getString(mCursor
						.getColumnIndex("Ringinfo"));
				if (!"".equals(mRingName)
						&& mRingName.length() > strRingtoneFolder.length()) {//自带铃声路径
					ShowName = mRingName.substring(strRingtoneFolder.length() + 1,
							mRingName.length());
					ringName = ShowName;
				}
			} else {
				ShowName = mCursor.getString(mCursor
						.getColumnIndex("Ringinfo"));
				//防丢音乐名称
				ringName = getRingName(ShowName);
			}
			
			int alarmDistance = mCursor.getInt(mCursor
					.getColumnIndex("alarmDistance"));
			
			set_seekBar1.setProgress(alarmDistance); 
		}
		mCursor.close();
		settings_ring_name.setText(ringName + "");
		
		img1.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle(mResources.getString(R.string.zhuyi))
						.setMessage(mResources.getString(R.string.shuoming))
						.setIcon(android.R.drawable.ic_dialog_info)
						.setPositiveButton("OK", null).show();
			}
		});
		// Only the final position is handled, so dragging writes the database once, when the
		// finger lifts.
		set_seekBar1.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				int progress = seekBar.getProgress();
				ContentValues values = new ContentValues();
				values.put("alarmDistance",progress);
				dbAdapter.updateOneData(mDeviceAdrr, values);
				// The service is only set once the binding connects; before that only the row is
				// updated.
				MyBluetoothGatt mMyBluetoothGatt = mBluetoothLeService == null ? null : mBluetoothLeService.MyBluetoothGatts.get(mDeviceAdrr);
				if(mMyBluetoothGatt != null){
					// Maps the bar position to a signal-strength threshold in dBm: progress 0
					// gives -70, progress 30 gives -(10+70) = -80, progress 31 also gives -80
					// because of integer division.
					mMyBluetoothGatt.warningRssi = -(progress/3 + 70);
				}
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
				
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				
			}
		});
	}
	@Override
	protected void onResume() {
		super.onResume();
		
		// Refreshes what MusicActivity and DisturbActivity can change while this screen is hidden.
		if (isOpneDB && mDeviceAdrr != null && !"".equals(mDeviceAdrr)) {
			Cursor mCursor = dbAdapter.queryDataByMAC(mDeviceAdrr);
			if (mCursor.moveToNext()) {
				int mRingType = mCursor.getInt(mCursor
						.getColumnIndex("RingType"));
				if (mRingType == 0) {//自带铃声
					String mRingName = mCursor.getString(mCursor
							.getColumnIndex("Ringinfo"));
					if (!"".equals(mRingName)
							&& mRingName.length() > strRingtoneFolder.length()) {//自带铃声路径
						ShowName = mRingName.substring(
								strRingtoneFolder.length() + 1, mRingName.length());
						ringName = ShowName;
					}
				} else {
					ShowName = mCursor.getString(mCursor
							.getColumnIndex("Ringinfo"));
					//防丢音乐名称
					ringName = getRingName(ShowName);
				}
				settings_ring_name.setText(ringName + "");
				//免打扰
				int DoNotDisturb = mCursor
						.getInt(mCursor
								.getColumnIndex("DoNotDisturb"));
				if (DoNotDisturb == 0) {
					isDistrub = false;
					set_moon.setBackgroundResource(R.drawable.ic_close_l);
				} else {
					isDistrub = true;
					set_moon.setBackgroundResource(R.drawable.ic_open_l);
				}
			}
			mCursor.close();
		}
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unbindService(sc);
	}
	/**
	 * Creates the service connection and binds with BIND_AUTO_CREATE, so the service is started if
	 * it is not already running.
	 */
	public void initialize(){
		sc = new ServiceConnection() {

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
				if (mBluetoothLeService != null) {
					// The device and GATT lookups are independent: either can be missing for this
					// address, leaving the matching field null so the toggles that need it skip
					// the live update.
					HashMap<String, MyBluetoothDevice> mBindDevices = mBluetoothLeService.getSaveDevice();
					if(mBindDevices.containsKey(mDeviceAdrr)){
						mMyBluetoothDevice = mBindDevices.get(mDeviceAdrr);
					}
					ShowView();
					if(mBluetoothLeService.MyBluetoothGatts.containsKey(mDeviceAdrr)){
						mMyBluetoothGatt = mBluetoothLeService.MyBluetoothGatts.get(mDeviceAdrr);
					}
				}

			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
			}
		};

		Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
		bindService(gattServiceIntent, sc, BIND_AUTO_CREATE);
	}
	/**
	 * One listener serves every clickable view and dispatches on view id; each switch branch first
	 * writes the database, then updates any live object, then flips its flag.
	 */
	View.OnClickListener myOnClickListener =  new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.set_flight:
				set_flight.setBackgroundResource(R.drawable.ic_close_l);
				if(isFlightMode){
					set_flight.setBackgroundResource(R.drawable.ic_close_l);
					//1.更新数据库
					ContentValues values = new ContentValues();
					values.put("flightMode", 0);
					dbAdapter.updateOneData(mDeviceAdrr, values);
					//2.更新mMyBluetoothGatt
					if(mMyBluetoothGatt != null){
						mMyBluetoothGatt.openFlightMode(false);
					}
					
				}else{
					ContentValues values = new ContentValues();
					values.put("flightMode", 1);
					dbAdapter.updateOneData(mDeviceAdrr, values);
					set_flight.setBackgroundResource(R.drawable.ic_open_l);
					if(mMyBluetoothGatt != null){
						mMyBluetoothGatt.openFlightMode(true);
					}
				}
				// The flag flips after the branch, so the branch tests the state before the tap.
				isFlightMode = isFlightMode ? false:true;
				break;
			case R.id.set_moon:
				if(isDistrub){
					set_moon.setBackgroundResource(R.drawable.ic_close_l);
					//1.更新数据库
					ContentValues values = new ContentValues();
					values.put("DoNotDisturb", 0);
					dbAdapter.updateOneData(mDeviceAdrr, values);
					//2.更新mMyBluetoothGatt
					MyBluetoothGatt mGatt = mBluetoothLeService == null ? null : mBluetoothLeService.MyBluetoothGatts.get(mDeviceAdrr);
					if(mGatt != null){
						mGatt.isDistrub = false;
					}
				}else{
					set_moon.setBackgroundResource(R.drawable.ic_open_l);
					//1.更新数据库
					ContentValues values = new ContentValues();
					values.put("DoNotDisturb", 1);
					dbAdapter.updateOneData(mDeviceAdrr, values);
					//2.更新mMyBluetoothGatt
					MyBluetoothGatt mGatt = mBluetoothLeService == null ? null : mBluetoothLeService.MyBluetoothGatts.get(mDeviceAdrr);
					if(mGatt != null){
						mGatt.isDistrub = true;
					}
				}
				isDistrub = isDistrub ? false:true;
				break;
			case R.id.set_location:
				if(isLocation){
					set_location.setBackgroundResource(R.drawable.ic_close_l);
					//1.更新数据库
					ContentValues values = new ContentValues();
					values.put("Locate", 0);
					dbAdapter.updateOneData(mDeviceAdrr, values);
					boolean isOpenGPS = dbAdapter.isOpenGPS();
					// Turning locating off for this device stops the shared location listener only
					// when dbAdapter.isOpenGPS() returns false; otherwise the listener keeps
					// running.
					if(!isOpenGPS){
						mLocationApplication.closeLocationListener();
					}
				}else{//open locate
					set_location.setBackgroundResource(R.drawable.ic_open_l);
					//1.更新数据库
					ContentValues values = new ContentValues();
					values.put("Locate", 1);
					dbAdapter.updateOneData(mDeviceAdrr, values);
					mLocationApplication.openLocationListener();
				}
				isLocation = isLocation ? false:true;
				break;
			case R.id.sett_arrow:
				finish();
				break;
			case R.id.set_ring:
				// Vibration state is read from the service's device object, not from a local flag,
				// so before the service connects this tap does nothing.
				if(mMyBluetoothDevice != null){
					if(mMyBluetoothDevice.isVibrator){//close
						set_ring.setBackgroundResource(R.drawable.ic_close_l);
						//1.更新数据库
						ContentValues values2 = new ContentValues();
						values2.put("Vibrator", 0);
						dbAdapter.updateOneData(mDeviceAdrr, values2);
						//2.更新mMyBluetoothGatt
						if(mMyBluetoothGatt != null){
							mMyBluetoothGatt.isVibrator = false;
						}
					}else{
						set_ring.setBackgroundResource(R.drawable.ic_open_l);
						//1.更新数据库
						ContentValues values2 = new ContentValues();
						values2.put("Vibrator", 1);
						dbAdapter.updateOneData(mDeviceAdrr, values2);
						//2.更新mMyBluetoothGatt
						if(mMyBluetoothGatt != null){
							mMyBluetoothGatt.isVibrator = true;
						}
					}
					// Flips the in-memory device flag so the next tap goes the other way and
					// ShowView shows the new state.
					mMyBluetoothDevice.isVibrator = mMyBluetoothDevice.isVibrator ? false:true;
					
				}
				break;
			case R.id.relativeLayout12:
				Intent intent1 = new Intent();
				intent1.putExtra("DeviceAdrr", "" + mDeviceAdrr);
				intent1.putExtra("ringName", "" + ringName);
				intent1.setClass(SetActivity.this, MusicActivity.class);
				startActivity(intent1);
				break;
			case R.id.set_delete:
				/*****************************跳转页面***********************************/
				Intent intent11 = new Intent();
				intent11.putExtra("DeviceAdrr", "" + mDeviceAdrr);
				intent11.setClass(SetActivity.this, DelectActivity.class);
				// Request code 0 is matched in onActivityResult to close this screen after
				// DelectActivity reports a deletion.
				startActivityForResult(intent11, 0);
				
				break;
			case R.id.relativeLayout2://勿打扰时间段
				Intent intent = new Intent();
				intent.putExtra("DeviceAdrr", "" + mDeviceAdrr);
				intent.setClass(SetActivity.this, DisturbActivity.class);
				startActivity(intent);
				break;
			case R.id.relativeLayout1:
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle(mResources.getString(R.string.zhuyi))
						.setMessage(mResources.getString(R.string.jianyi))
						.setIcon(android.R.drawable.ic_dialog_info)
						.setPositiveButton("OK", null).show();
				
				break;
			default:
				break;
			}
		}
	};
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
        // DelectActivity sets "return" to "1" to ask this screen to finish as well; any other
        // value, or no data, leaves it open.
        if(requestCode == 0 && data != null){//return
        	String strResult = data.getStringExtra("return");
        	if("1".equals(strResult)){
        		finish();
        	}
        }
	}
	/**
	 * 显示界面视图
	 */
	
	private void ShowView(){
		// Repaints from the service's device object, so these images can differ from the database
		// values set in onCreate until the two agree.
		if (mMyBluetoothDevice != null) {
			if (mMyBluetoothDevice.type == 0) {//表示拍照设备
				// Treats a byte array of 100 bytes or fewer as no stored picture and falls back to
				// the generic icon; larger arrays are decoded and cropped to a circle using the
				// bitmap's height.
				if (mMyBluetoothDevice.Bitmap.length > 100) {
					Bitmap mBitmap = tools.ByteToBitmap(mMyBluetoothDevice.Bitmap);
			    	Bitmap CircleBitmap = tools.createCircleImage(mBitmap, mBitmap.getHeight());
					setting_deviceimg.setImageBitmap(CircleBitmap);
				}else{
					setting_deviceimg.setBackgroundResource(R.drawable.ic_other);
				}
				
			}else{
				changeDeviceImg(mMyBluetoothDevice.type);
			}
			
			setting_name.setText(mMyBluetoothDevice.deviceName + "");
			if(mMyBluetoothDevice.flightMode){
				set_flight.setBackgroundResource(R.drawable.ic_open_l);
			}else{
				set_flight.setBackgroundResource(R.drawable.ic_close_l);
			}
			
			if(mMyBluetoothDevice.isVibrator){
				set_ring.setBackgroundResource(R.drawable.ic_open_l);
			}else{
				set_ring.setBackgroundResource(R.drawable.ic_close_l);
			}
			if(mMyBluetoothDevice.DoNotDisturb){
				set_moon.setBackgroundResource(R.drawable.ic_open_l);
			}else{
				set_moon.setBackgroundResource(R.drawable.ic_close_l);
			}
			if(mMyBluetoothDevice.isLocate){
				set_location.setBackgroundResource(R.drawable.ic_open_l);
			}else{
				set_location.setBackgroundResource(R.drawable.ic_close_l);
			}
		}
		
	}
	/**
	 * Returns the name whose entry in tools.Rings equals the parsed number, or "" when none
	 * matches; if ringNum is not a number, ringId stays 0 and matches only an entry equal to 0,
	 * and if several entries match, the last wins.
	 */
	public String getRingName(String ringNum){
		String strRingName = "";
		int ringId = 0;
		try{
			ringId = Integer.parseInt(ringNum);
		}catch(Exception e){
			
		}
		for(int i=0;i<tools.Rings.length;i++){
			if(tools.Rings[i] == ringId){
				strRingName = tools.RingsName[i];
			}
		}
		return strRingName;
	}
	/**
	 * image resource
	 * @param type
	 */
	public void changeDeviceImg(int type){
		switch (type) {
			case 11:
				setting_deviceimg.setImageBitmap(BitmapFactory.decodeResource(mResources, R.drawable.ic_dig_box));
				break;
			case 12:
				setting_deviceimg.setImageBitmap(BitmapFactory.decodeResource(mResources, R.drawable.ic_dig_wallet));
				break;
			case 13:
				setting_deviceimg.setImageBitmap(BitmapFactory.decodeResource(mResources, R.drawable.ic_dig_baby));
				break;
			case 14:
				setting_deviceimg.setImageBitmap(BitmapFactory.decodeResource(mResources, R.drawable.ic_dog));
				break;
			case 15:
				setting_deviceimg.setImageBitmap(BitmapFactory.decodeResource(mResources, R.drawable.ic_key));
				break;
			case 16:
				setting_deviceimg.setImageBitmap(BitmapFactory.decodeResource(mResources, R.drawable.ic_dig_bag));
				break;
	
			default:
				break;
		}
	}
	
}
