package com.lorletro.sw001;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;

import com.lorletro.fdzpq.R;
import com.lorletro.tools.DBAdapter;
import com.lorletro.tools.DBTable;

/**
 * Asks whether to delete this device, every device, or nothing. A delete removes the database
 * rows and closes the live GATT objects, then returns "return" = "1" so SetActivity closes too.
 */
public class DelectActivity extends Activity {

	public DBAdapter dbAdapter;
	private String mDeviceAdrr = "";
	private ServiceConnection sc;
	private BluetoothLeService mBluetoothLeService;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.delect_avtivity);
		mDeviceAdrr = getIntent().getStringExtra("DeviceAdrr");
		dbAdapter = DBAdapter.init(this);
		dbAdapter.open();
		findViewById(R.id.delect_one).setOnClickListener(myOnClickListener);
		findViewById(R.id.delect_all).setOnClickListener(myOnClickListener);
		findViewById(R.id.delect_cancel).setOnClickListener(myOnClickListener);
		// The binding arrives asynchronously. Until it does, closeGatt leaves links alone and a
		// delete only removes rows.
		initialize();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the bindService call in initialize.
		unbindService(sc);
	}

	public void initialize() {
		sc = new ServiceConnection() {

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
			}
		};
		Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
		bindService(gattServiceIntent, sc, BIND_AUTO_CREATE);
	}

	/**
	 * Closes the device's live GATT, if any, and takes it out of the service.
	 */
	private void closeGatt(String addr) {
		if (mBluetoothLeService != null) {
			// Removed before closing, so no screen can find a closed link in the shared map.
			MyBluetoothGatt mMyBluetoothGatt = mBluetoothLeService.MyBluetoothGatts.remove(addr);
			if (mMyBluetoothGatt != null) {
				mMyBluetoothGatt.close();
			}
		}
	}

	/**
	 * Tells SetActivity that the device is gone, so it closes as well.
	 */
	private void finishDeleted() {
		Intent data = new Intent();
		data.putExtra("return", "1");
		setResult(RESULT_OK, data);
		finish();
	}

	private View.OnClickListener myOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.delect_one:
				// The row goes first and then the link, before the result is sent.
				dbAdapter.deleteOneData(mDeviceAdrr);
				closeGatt(mDeviceAdrr);
				finishDeleted();
				break;
			case R.id.delect_all:
				// every device row; the background picture's row (112358) stays
				Cursor c = dbAdapter.queryAllData();
				while (c.moveToNext()) {
					String addr = c.getString(c.getColumnIndex(DBTable.MAC_ADDR));
					// Only valid addresses are deleted, which keeps the 112358 row.
					if (BluetoothAdapter.checkBluetoothAddress(addr)) {
						dbAdapter.deleteOneData(addr);
						closeGatt(addr);
					}
				}
				c.close();
				finishDeleted();
				break;
			case R.id.delect_cancel:
				// No result is set, so SetActivity stays open.
				finish();
				break;
			}
		}
	};
}
