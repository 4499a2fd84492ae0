/*
 * Shows the devices saved by BluetoothLeService as a list and opens a map screen for the one
 * tapped. onCreate binds to the service through initialize. The list is filled by getDevices,
 * which runs when the binding completes and again on every resume, so whichever happens last finds
 * the service ready. Each row's name and picture come from the local database row for the device's
 * address, falling back to the service's own name. The background style is read from DeviceUUID on
 * create and again on each resume.
 */
package com.lorletro.sw001;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.IBinder;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.baidulocationdemo.LocationApplication;
import com.lorletro.fdzpq.R;
import com.lorletro.tools.DBAdapter;
import com.lorletro.tools.DeviceUUID;
import com.lorletro.tools.tools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class MapActivity extends Activity {
	public DBAdapter dbAdapter;
	private ListView map_list;
	private BluetoothAdapter mBluetoothAdapter;
	private ServiceConnection sc;
	private RelativeLayout map_bg;
	private ImageView img_map_back;
	private Resources mResources;
	private BluetoothLeService mBluetoothLeService;
	private MapListAdapter mMapListAdapter;
	/**
	 * Filled from R.string.language in onCreate; "cn" makes a tap open LocationSourceActivity, and
	 * any other value opens WebMap.
	 */
	private String language="";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.map_avtivity);
		mResources = getResources();
		dbAdapter = DBAdapter.init(this);
		dbAdapter.open();
		// The list must be looked up before initialize, which attaches the adapter and the click
		// listener to it.
		map_list = (ListView) findViewById(R.id.list_maps);
		initialize();
		// setBG writes to map_bg, so this lookup has to come before the setBG call below.
		map_bg = (RelativeLayout) this.findViewById(R.id.map_bg);
		setBG(DeviceUUID.style, DeviceUUID.imgId);
		language=this.getResources().getString(R.string.language);
	}
	@Override
	protected void onStop() {

		super.onStop();
	}
	@Override
	protected void onDestroy() {
		getApplicationContext().unbindService(sc);
		super.onDestroy();
	}
	@Override
	protected void onResume() {
		getDevices();
		setBG(DeviceUUID.style, DeviceUUID.imgId);
		DeviceUUID.isCamera=false;
		super.onResume();
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back does not finish this activity: it launches the home screen in a new task and
		// returns true so the default back handling is skipped, leaving this screen in place.
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			Intent i = new Intent(Intent.ACTION_MAIN);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.addCategory(Intent.CATEGORY_HOME);
			startActivity(i);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	public void getDevices() {
		// Both the list and the bound service are needed; the service stays null until
		// onServiceConnected, so an early onResume call does nothing and the connection callback
		// fills the list later.
		if(map_list==null||mBluetoothLeService==null) return;
		if (map_list != null && map_list.getAdapter() == null) {
			map_list.setAdapter(mMapListAdapter);
		}
		// Rebuilds the rows from scratch: the adapter is emptied, then every device in the
		// service's saved map is added in the map's iteration order, so row order is not fixed.
		HashMap<String, MyBluetoothDevice> mBindDevices=mBluetoothLeService.getSaveDevice();
		mMapListAdapter.clear();
		if (mBindDevices != null) {
			Iterator iter = mBindDevices.keySet().iterator();
			while (iter.hasNext()) {
				String key = (String) iter.next();
				MyBluetoothDevice mBluetoothDevice=mBindDevices.get(key);
				mMapListAdapter.addDevice(mBluetoothDevice);
			}
			mMapListAdapter.notifyDataSetChanged();
		}
	}
	@SuppressLint("NewApi")
	public void initialize() {
		final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		mBluetoothAdapter = bluetoothManager.getAdapter();
		sc = new ServiceConnection() {

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				// Stores the service for getDevices and loads the list as soon as the binding is
				// up.
				mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();

				if (mBluetoothLeService != null) {
					getDevices();
				}
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {

			}
		};
		// The adapter is created here, before bindService, so getDevices finds mMapListAdapter set
		// once the service arrives.
		mMapListAdapter = new MapListAdapter(getLayoutInflater());
		map_list.setAdapter(mMapListAdapter);
		Intent gattServiceIntent = new Intent(getApplicationContext(), BluetoothLeService.class);
		// The binding is made on the application context, so onDestroy unbinds it there.
		getApplicationContext().bindService(gattServiceIntent, sc, BIND_AUTO_CREATE);
		map_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position indexes the adapter's list, which is the same list the rows are
				// drawn from.
				MyBluetoothDevice mMyBluetoothDevice = mMapListAdapter.getDevice(position);
				Cursor cursor = dbAdapter.queryDataByMAC(mMyBluetoothDevice.addr);
				// Only devices that have a database row open a map screen; the address is passed
				// as the DeviceAdrr extra.
				if (cursor.moveToNext()) {
					if (!"cn".equals(language)) {
						Intent intent = new Intent(MapActivity.this, WebMap.class);
						intent.putExtra("DeviceAdrr", ""+mMyBluetoothDevice.addr);
						startActivity(intent);
					} else {

						Intent intent = new Intent(MapActivity.this, LocationSourceActivity.class);
						intent.putExtra("DeviceAdrr", ""+mMyBluetoothDevice.addr);
						startActivity(intent);
					}
				}
				// Closed on both paths, whether or not a row was found.
				cursor.close();
			}
		});
	}
	private void setBG(int style, String imgId) {
		// Styles 1 to 5 use built-in backgrounds; 6 and 7 use the drawable held in DeviceUUID when
		// it is set, and any other style keeps the current background. The imgId argument is not
		// read here.
		switch (style) {
		case 1:
			map_bg.setBackgroundResource(R.drawable.ic_bg_1);
			break;
		case 2:
			map_bg.setBackgroundResource(R.drawable.ic_bg_2);
			break;
		case 3:
			map_bg.setBackgroundResource(R.drawable.ic_bg_3);
			break;
		case 4:
			map_bg.setBackgroundResource(R.drawable.ic_bg_4);
			break;
		case 5:
			map_bg.setBackgroundResource(R.drawable.ic_bg_5);
			break;
		case 6:
			// Style 6 has no break, so it runs on into style 7 and repeats the same check and
			// call.
			if(DeviceUUID.drawable!=null)
				map_bg.setBackground(DeviceUUID.drawable);
		case 7:	
			if(DeviceUUID.drawable!=null)
				map_bg.setBackground(DeviceUUID.drawable);
			break;
		default:
			break;
		}
	}	
	/**
	 * Holds the MyBluetoothDevice objects behind the list rows and builds each row view, reading
	 * the name and image from the database for every row.
	 */
	private class MapListAdapter extends BaseAdapter {
		public HashMap<String, ListActivity.DeviceViewHolder> mDeviceViewHolders = new HashMap<String, ListActivity.DeviceViewHolder>();
		private ArrayList<MyBluetoothDevice> mLeDevices;
		private LayoutInflater mInflator;
		private String[] mdeviceAddrs;

		public MapListAdapter(LayoutInflater flator) {
			super();
			mLeDevices = new ArrayList<MyBluetoothDevice>();
			mInflator = flator;
		}

		/**
		 * Keeps the last non-null array; a null argument leaves the stored one in place.
		 */
		public void twinkling(String[] deviceAddrs) {
			if (deviceAddrs == null)
				return;
			mdeviceAddrs = deviceAddrs;
		}
		public void addDevice(MyBluetoothDevice device) {
			// contains uses equals, which MyBluetoothDevice does not override, so only the same
			// object instance counts as a duplicate.
			if (!mLeDevices.contains(device)) {
				mLeDevices.add(device);
			}
		}
		public MyBluetoothDevice getDevice(int position) {
			return mLeDevices.get(position);
		}
		public void clear() {
			mDeviceViewHolders.clear();
			mLeDevices.clear();
		}
		@Override
		public int getCount() {
			return mLeDevices.size();
		}

		@Override
		public Object getItem(int i) {
			return mLeDevices.get(i);
		}

		@Override
		public long getItemId(int i) {
			// The row position doubles as its id.
			return i;
		}

		@Override
		public View getView(int i, View view, ViewGroup viewGroup) {
			MapViewHolder mDeviceViewHolder;
			MyBluetoothDevice mMyBluetoothDevice = mLeDevices.get(i);
			// A recycled view reuses the MapViewHolder from its tag, skipping the inflate and the
			// view lookups.
			if (view == null) {
				view = mInflator.inflate(R.layout.map_listitem, null);
				mDeviceViewHolder = new MapViewHolder();
				mDeviceViewHolder.device_name_tx = (TextView) view.findViewById(R.id.map_name);
				mDeviceViewHolder.device_img = (ImageView) view.findViewById(R.id.map_img);
				view.setTag(mDeviceViewHolder);
			} else {
				mDeviceViewHolder = (MapViewHolder) view.getTag();
			}
			String deviceName =  mMyBluetoothDevice.deviceName;
			int imgType = 0;
			byte[] imgData= new byte[0];
			// A database row for the address overrides the service's name and supplies the image
			// type and stored picture; without one, type 0 and an empty byte array are used.
			Cursor cursor = dbAdapter.queryDataByMAC(mMyBluetoothDevice.addr);
			if (cursor.moveToNext()) {
				deviceName = cursor.getString(cursor.getColumnIndex("deviceName"));
				imgType = cursor.getInt(cursor.getColumnIndex("type"));
				imgData= cursor.getBlob(cursor.getColumnIndex("Bitmap"));
			}
			cursor.close();
			mDeviceViewHolder.device_name_tx.setText(""+deviceName);
			// Type 0 means a picture from the database: a blob longer than 100 bytes is decoded
			// and cut to a circle sized by the bitmap height, while shorter or empty data shows
			// the ic_other icon.
			if(imgType==0)
			{
				if(imgData.length>100)
				{
					Bitmap bmp=tools.ByteToBitmap(imgData);
					Bitmap bmp1=tools.createCircleImage(bmp, bmp.getHeight());
					mDeviceViewHolder.device_img.setImageBitmap(bmp1);
				}else
					mDeviceViewHolder.device_img.setImageBitmap(BitmapFactory.decodeResource(mResources, R.drawable.ic_other));
			}else
			{
				// Nonzero types pick a built-in icon; a type not listed here makes no
				// setImageBitmap call for this row.
				switch(imgType)
				{
					case 1:
						mDeviceViewHolder.device_img.setImageBitmap(BitmapFactory.decodeResource(mResources, R.drawable.ic_other));
						break;
					case 2:
						mDeviceViewHolder.device_img.setImageBitmap(BitmapFactory.decodeResource(mResources, R.drawable.ic_ceoveo));
						break;
					case 3:
						mDeviceViewHolder.device_img.setImageBitmap(BitmapFactory.decodeResource(mResources, R.drawable.ic_vcf12));
						break;
					case 4:
						mDeviceViewHolder.device_img.setImageBitmap(BitmapFactory.decodeResource(mResources, R.drawable.ic_roviny));
						break;
					case 11:
						mDeviceViewHolder.device_img.setImageBitmap(BitmapFactory.decodeResource(mResources, R.drawable.ic_dig_box));
						break;
					case 12:
						mDeviceViewHolder.device_img.setImageBitmap(BitmapFactory.decodeResource(mResources, R.drawable.ic_dig_wallet));
						break;
					case 13:
						mDeviceViewHolder.device_img.setImageBitmap(BitmapFactory.decodeResource(mResources, R.drawable.ic_dig_baby));
						break;
					case 14:
						mDeviceViewHolder.device_img.setImageBitmap(BitmapFactory.decodeResource(mResources, R.drawable.ic_dog));
						break;
					case 15:
						mDeviceViewHolder.device_img.setImageBitmap(BitmapFactory.decodeResource(mResources, R.drawable.ic_key));
						break;
					case 16:
						mDeviceViewHolder.device_img.setImageBitmap(BitmapFactory.decodeResource(mResources, R.drawable.ic_dig_bag));
						break;	
				}
			}
			return view;
		}
	}
	/**
	 * Row holder kept in each row view's tag, so a recycled row skips findViewById.
	 */
	public static class MapViewHolder
	{
		public TextView device_name_tx;
		public ImageView device_img;
	}
}
