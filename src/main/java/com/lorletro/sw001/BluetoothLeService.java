package com.lorletro.sw001;

import android.annotation.TargetApi;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Vibrator;

import com.lorletro.tools.DBAdapter;
import com.lorletro.tools.DBTable;

import java.util.HashMap;

/**
 * Keeps one MyBluetoothGatt per connected tag, scans for tags and vibrates the phone. The screens
 * bind to it and share its maps.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class BluetoothLeService extends Service {
	/**
	 * How long a search scan runs, in milliseconds.
	 */
	private static final long SCAN_PERIOD = 10000;

	/**
	 * Keyed by device address. The screens read and change it directly.
	 */
	public HashMap<String, MyBluetoothGatt> MyBluetoothGatts = new HashMap<String, MyBluetoothGatt>();
	public HashMap<String, Boolean> mAlarms = new HashMap<String, Boolean>();
	public HashMap<String, MediaPlayer> mPlayers = new HashMap<String, MediaPlayer>();
	/**
	 * An address in here is never connected by the continuous scan.
	 */
	public HashMap<String, String> unlinkBleDevices = new HashMap<String, String>();
	/**
	 * Receives message 1 once for each address newly found in a scan.
	 */
	public Handler mScanHandler = new Handler();
	public Handler mDistanceHandler = new Handler();
	public MyBluetoothGatt.MyRssi mMyRssi;
	public String addrMyRssi;

	private final IBinder mBinder = new LocalBinder();
	private BluetoothAdapter mBluetoothAdapter;
	private DBAdapter dbAdapter;
	/**
	 * Until setOperateHandler is called, links report to this handler.
	 */
	private Handler mOperateHandler = new Handler();
	private Handler mHandler = new Handler();
	/**
	 * Handed out by reference through getBluetoothDevice, so the search screen sees devices added
	 * later.
	 */
	private HashMap<String, BluetoothDevice> mScanDevices = new HashMap<String, BluetoothDevice>();
	/**
	 * True while ListActivity's scan runs; the timed stop of a search then leaves the scan on.
	 */
	private boolean isAutoScan = false;

	public class LocalBinder extends Binder {
		public BluetoothLeService getService() {
			return BluetoothLeService.this;
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mBluetoothAdapter = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		dbAdapter = DBAdapter.init(this);
		dbAdapter.open();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	/**
	 * One callback serves both scans: every new device is kept for the search screen, and a saved,
	 * switched-on device that has no link yet is connected while the continuous scan runs.
	 */
	private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
			String addr = device.getAddress();
			// Only the first sighting of an address raises a message; repeated advertisements do
			// not.
			if (!mScanDevices.containsKey(addr)) {
				mScanDevices.put(addr, device);
				mScanHandler.sendEmptyMessage(1);
			}
			// connBLE puts the address into MyBluetoothGatts at once, so later advertisements from
			// it skip the database lookup.
			if (isAutoScan && !MyBluetoothGatts.containsKey(addr) && !unlinkBleDevices.containsKey(addr)) {
				Cursor c = dbAdapter.queryDataByMAC(addr);
				// An address with no row counts as switched off.
				boolean isopen = c.moveToNext() && c.getInt(c.getColumnIndex(DBTable.ISOPEN)) != 0;
				c.close();
				if (isopen) {
					connBLE(addr);
				}
			}
		}
	};

	private Runnable mStopScan = new Runnable() {
		@Override
		public void run() {
			// Both scans share one callback, so stopping it here would also end the continuous
			// scan.
			if (!isAutoScan) {
				mBluetoothAdapter.stopLeScan(mLeScanCallback);
			}
		}
	};

	/**
	 * Scans for the search screen; the scan stops after SCAN_PERIOD unless the continuous scan is on.
	 */
	public void scanLeDevice() {
		// Cleared so the search screen lists only this scan's finds. Removing the pending stop
		// restarts the 10 s window from this call.
		mScanDevices.clear();
		mHandler.removeCallbacks(mStopScan);
		mHandler.postDelayed(mStopScan, SCAN_PERIOD);
		mBluetoothAdapter.startLeScan(mLeScanCallback);
	}

	/**
	 * Turns the continuous scan on or off; while on, saved devices that are switched on connect when found.
	 */
	public void scanLeDevice(boolean enable) {
		// Set before the scan starts, so the very first results can already auto-connect.
		isAutoScan = enable;
		if (enable) {
			mBluetoothAdapter.startLeScan(mLeScanCallback);
		} else {
			// This also ends a search scan in progress, since both use the same callback.
			mBluetoothAdapter.stopLeScan(mLeScanCallback);
		}
	}

	public HashMap<String, BluetoothDevice> getBluetoothDevice() {
		return mScanDevices;
	}

	/**
	 * Every saved row keyed by its address; the background picture's row (112358) is left out.
	 */
	public HashMap<String, MyBluetoothDevice> getSaveDevice() {
		HashMap<String, MyBluetoothDevice> mDevices = new HashMap<String, MyBluetoothDevice>();
		Cursor c = dbAdapter.queryAllData();
		while (c.moveToNext()) {
			MyBluetoothDevice d = new MyBluetoothDevice();
			d.addr = c.getString(c.getColumnIndex(DBTable.MAC_ADDR));
			// Rows whose MAC column is not a valid address, such as the background picture's row,
			// are skipped. The check also requires upper-case hex digits.
			if (!BluetoothAdapter.checkBluetoothAddress(d.addr)) {
				continue;
			}
			d.deviceName = c.getString(c.getColumnIndex(DBTable.DEVICE_NAME));
			d.type = c.getInt(c.getColumnIndex(DBTable.TYPE));
			d.isopen = c.getInt(c.getColumnIndex(DBTable.ISOPEN)) != 0;
			d.longitude = c.getDouble(c.getColumnIndex(DBTable.LONGGITUDE));
			d.latitude = c.getDouble(c.getColumnIndex(DBTable.LATITUDE));
			d.altitude = c.getDouble(c.getColumnIndex(DBTable.ALTITUDE));
			d.flightMode = c.getInt(c.getColumnIndex(DBTable.FLIGHT_MODE)) != 0;
			d.alarmDistance = c.getInt(c.getColumnIndex(DBTable.ALARM_DISTANCE));
			d.alarmTime = c.getInt(c.getColumnIndex(DBTable.ALARM_TIME));
			d.alarmVolume = c.getInt(c.getColumnIndex(DBTable.ALARM_VOLUME));
			d.DoNotDisturb = c.getInt(c.getColumnIndex(DBTable.DO_NOT_DISTURB)) != 0;
			d.StartTime = c.getInt(c.getColumnIndex(DBTable.START_TIME));
			d.EndTime = c.getInt(c.getColumnIndex(DBTable.END_TIME));
			d.Bitmap = c.getBlob(c.getColumnIndex(DBTable.BITMAP));
			d.Ringinfo = c.getString(c.getColumnIndex(DBTable.RING_INFO));
			d.isVibrator = c.getInt(c.getColumnIndex(DBTable.VIBRATOR)) != 0;
			d.isLocate = c.getInt(c.getColumnIndex(DBTable.LOCATE)) != 0;
			// If two rows share an address, the later one wins.
			mDevices.put(d.addr, d);
		}
		c.close();
		return mDevices;
	}

	/**
	 * The handler that every link made from now on reports to.
	 */
	public void setOperateHandler(Handler mOperateHandler) {
		this.mOperateHandler = mOperateHandler;
	}

	/**
	 * Opens a link to the saved device at addr and keeps it in MyBluetoothGatts.
	 */
	public void connBLE(String addr) {
		// The device's settings are read afresh from the database on each connection.
		MyBluetoothGatt mMyBluetoothGatt = new MyBluetoothGatt(this, mBluetoothAdapter, this,
				mOperateHandler, getSaveDevice().get(addr), dbAdapter);
		// Put in the map before connecting, so a scan result arriving meanwhile finds it and does
		// not connect again.
		MyBluetoothGatts.put(addr, mMyBluetoothGatt);
		mMyBluetoothGatt.connectGatt(addr);
	}

	/**
	 * Connects a device just picked on the search screen. The screen saves its row after this
	 * call, so the link is made on the next turn of the main loop, once the row is there.
	 */
	public void addBindingDevices(final String addr) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// The continuous scan may already have linked it in the meantime.
				if (!MyBluetoothGatts.containsKey(addr)) {
					connBLE(addr);
				}
			}
		});
	}

	/**
	 * Starts a repeating vibration, or stops it.
	 */
	public void doVibrator(boolean isOpen) {
		Vibrator mVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		if (isOpen) {
			// Waits 500 ms, vibrates for 1000 ms, and repeats from the start until cancel.
			mVibrator.vibrate(new long[] { 500, 1000 }, 0);
		} else {
			mVibrator.cancel();
		}
	}
}
