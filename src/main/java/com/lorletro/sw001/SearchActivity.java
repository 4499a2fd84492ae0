/*
 * Lists nearby BLE devices that BluetoothLeService has found and that are not yet saved in the
 * database, and saves one as a new bound device when the user taps it. onCreate loads every saved
 * MAC into saveDevice, then initialize() binds the service. On connect the service receives
 * mScanHandler and starts scanning. Each message with what 1 makes getDevices() rebuild the list
 * from the service's device map, skipping saved addresses. A tap registers the address with the
 * service, inserts a row of default settings, starts the location listener and closes the screen
 * 100 ms later.
 */
package com.lorletro.sw001;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.baidulocationdemo.LocationApplication;
import com.lorletro.fdzpq.R;
import com.lorletro.tools.DBAdapter;
import com.lorletro.tools.DBTable;
import com.lorletro.tools.DeviceUUID;
import com.lorletro.tools.tools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class SearchActivity extends Activity{
	public ListView scanlist;
	public DBAdapter dbAdapter;
	private ImageView img_progressBar1;
	private BluetoothLeService mBluetoothLeService;
	public ScanDeviceListAdapter mScanDeviceListAdapter;
	private HashMap<String, BluetoothDevice> mDevices = new HashMap<String, BluetoothDevice>();
	public Cursor cursor;
	/**
	 * Saved MAC addresses, used as keys only (each value repeats its key), so lookups can filter
	 * scan results.
	 */
	public HashMap<String,String> saveDevice=new HashMap<String, String>();
	private ServiceConnection sc;
	public LocationApplication mLocationApplication;
	private ImageView img_back;
	public Resources mResources;
	public Context context;
	private LinearLayout search_bg;
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_avtivity);
		
		search_bg = (LinearLayout) findViewById(R.id.search_bg);

		
		context=this;
		mResources=getResources();

		mLocationApplication = (LocationApplication) getApplication();
		
		dbAdapter = DBAdapter.init(this);
		dbAdapter.open();
		
		scanlist = (ListView) findViewById(R.id.search_list_device);

		
		img_progressBar1=(ImageView) findViewById(R.id.img_progressBar1);

		img_back=(ImageView) findViewById(R.id.img_back);
		
		// The progress image turns at a steady rate because of the linear interpolator, and
		// setFillAfter keeps the last frame when the animation ends.
		Animation operatingAnim = AnimationUtils.loadAnimation(context,R.anim.tip);
		LinearInterpolator lin = new LinearInterpolator();
		operatingAnim.setInterpolator(lin);
		operatingAnim.setFillAfter(true);
		img_progressBar1.startAnimation(operatingAnim);
		
		String[] s={"macAddr"};
		// Only the macAddr column is read; each address becomes a key of saveDevice.
		cursor=dbAdapter.queryAllData(s);
		while(cursor.moveToNext()){
			String addr=cursor.getString(cursor.getColumnIndex(s[0]));
			saveDevice.put(addr, addr);
		}
		cursor.close();
		
		img_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		setBG(DeviceUUID.style,DeviceUUID.imgId);
		initialize();
	}
	/**
	 * Unbinds the connection made with this activity's own context in initialize.
	 */
	protected void onDestroy() {
		super.onDestroy();
		unbindService(sc);
	}
	/**
	 * Runs only once both the adapter and the service exist. The call at the end of initialize can
	 * come before the asynchronous binding connects; in that case the list is filled on a later
	 * scan message.
	 */
	public void getDevices(){
		if(mScanDeviceListAdapter!=null && mBluetoothLeService!=null){
			if(scanlist!=null && scanlist.getAdapter()==null){
				scanlist.setAdapter(mScanDeviceListAdapter);
			}

			mDevices.clear();
			HashMap<String, BluetoothDevice> mScanDevices = mBluetoothLeService.getBluetoothDevice();
			// Clearing and refilling on every call means each message rebuilds the whole list from
			// the service's current map.
			mScanDeviceListAdapter.clear();

			if(mScanDevices!=null){
				Iterator<String> iter = mScanDevices.keySet().iterator();
				while(iter.hasNext()){
					BluetoothDevice mBluetoothDevice=mScanDevices.get(iter.next());
					// Devices already in the database are left off the list, so a saved device is
					// never offered twice.
					if(!saveDevice.containsKey(mBluetoothDevice.getAddress())){
						mScanDeviceListAdapter.addDevice(mBluetoothDevice);
					}
				}
				mScanDeviceListAdapter.notifyDataSetChanged();
			}
			
		}
	}
	/**
	 * Created as a field, so it is bound to the main thread's looper, and getDevices touches the
	 * views on that thread. Messages with any what value other than 1 are ignored.
	 */
	public Handler mScanHandler=new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				getDevices();
				break;
			default:
				break;
			}
			return false;
		}
	});
	public  void initialize(){
		sc = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
				if (mBluetoothLeService != null) {
					// Handing over the handler lets the service report scan progress back to this
					// screen.
					mBluetoothLeService.mScanHandler=mScanHandler;
					mBluetoothLeService.scanLeDevice();
				}
			}
			@Override
			public void onServiceDisconnected(ComponentName name) {
			}
		};
		Intent gattServiceIntent = new Intent(SearchActivity.this,BluetoothLeService.class);
		bindService(gattServiceIntent, sc, BIND_AUTO_CREATE);
		
        mScanDeviceListAdapter = new ScanDeviceListAdapter();
        scanlist.setAdapter(mScanDeviceListAdapter);
        scanlist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				final BluetoothDevice device = mScanDeviceListAdapter.getDevice(position);
				// A tap made before the service connects saves nothing, but the screen still
				// closes.
				if (device != null && mBluetoothLeService!=null) {
					mBluetoothLeService.addBindingDevices(device.getAddress());
					ContentValues newValues = new ContentValues();
					// Types 0 to 4 all get the same booth name; the image number is 1 for types 0
					// and 1, and 2, 3 or 4 for those types. Any other type keeps an empty name and
					// image 0.
					int type=tools.getDeviceType(device.getName());
					int img=0;
					String deviceName="";
					switch (type) {
					case 0:
						deviceName=mResources.getString(R.string.booth);
						img=1;
						break;
					case 1:
						deviceName=mResources.getString(R.string.booth);
						img=1;
						break;
					case 2:
						deviceName=mResources.getString(R.string.booth);
						img=2;
						break;
					case 3:
						deviceName=mResources.getString(R.string.booth);
						img=3;
						break;
					case 4:
						deviceName=mResources.getString(R.string.booth);
						img=4;
						break;
					}
					
					// default settings for the newly bound device
					newValues.put("macAddr",device.getAddress());
					newValues.put("deviceName",deviceName);
					// Columns are addressed by position in DBTable.ALL_TABLE, so these indexes
					// must follow that array's order. Index 14 gets an empty byte array, and index
					// 15 a fixed string.
					newValues.put(DBTable.ALL_TABLE[2],img);
					newValues.put(DBTable.ALL_TABLE[3],1);
					newValues.put(DBTable.ALL_TABLE[4],0);
					newValues.put(DBTable.ALL_TABLE[5],0);
					newValues.put(DBTable.ALL_TABLE[6],0);
					newValues.put(DBTable.ALL_TABLE[7],0);
					newValues.put(DBTable.ALL_TABLE[8],50);
					newValues.put(DBTable.ALL_TABLE[9],600);
					newValues.put(DBTable.ALL_TABLE[10],100);
					newValues.put(DBTable.ALL_TABLE[11],0);
					newValues.put(DBTable.ALL_TABLE[12],800);
					newValues.put(DBTable.ALL_TABLE[13],2300);
					newValues.put(DBTable.ALL_TABLE[14],new byte[0]);
					newValues.put(DBTable.ALL_TABLE[15],"2131165207");
					newValues.put(DBTable.ALL_TABLE[16],1);
					newValues.put(DBTable.ALL_TABLE[17],0);
					newValues.put(DBTable.ALL_TABLE[18],1);
					dbAdapter.insert(newValues);
					mLocationApplication.openLocationListener();
				}
				// Posted even when nothing was saved, so every tap closes the screen after 100 ms.
				mScanHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						finish();
					}
				}, 100);
			}
		} );
        getDevices();
	}
	private class ScanDeviceListAdapter extends BaseAdapter {
		private ArrayList<BluetoothDevice> mLeDevices;
		private LayoutInflater mInflator;
		private String[] mdeviceAddrs;
		private HashMap<String, BluetoothDevice> mLinkDevices;
		public ScanDeviceListAdapter() {
			super();
			mLeDevices = new ArrayList<BluetoothDevice>();
			mInflator = SearchActivity.this.getLayoutInflater();
		}
		public void twinkling(String[] pdeviceAddr){
			if(pdeviceAddr!=null){
				mdeviceAddrs=pdeviceAddr;
			}
		}
		public void addDevice(BluetoothDevice device) {
			// Duplicates are judged by BluetoothDevice.equals, which compares addresses.
			if(!mLeDevices.contains(device)) {
				mLeDevices.add(device);
			}
		}
		public void setLinkDevices(HashMap<String, BluetoothDevice> pLinkDevices){
			if(pLinkDevices!=null){
				mLinkDevices=pLinkDevices;
			}
		}
		public BluetoothDevice getDevice(int position) {
			return mLeDevices.get(position);
		}
		public void clear() {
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
			return i;
		}
		@Override
		public View getView(int i, View view, ViewGroup viewGroup) {
			ViewHolder viewHolder = null;
			BluetoothDevice device = mLeDevices.get(i);
			
			if (view == null) {
				view = mInflator.inflate(R.layout.search_listitem, null);
				viewHolder = new ViewHolder();
				viewHolder.item_device_name = (TextView) view.findViewById(R.id.item_device_name);
				viewHolder.item_img_device = (ImageView) view.findViewById(R.id.item_img_device);
				view.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) view.getTag();
			}
			// This raw name stays only for types outside 0 to 4, and a null name shows as "null"
			// because of the string concatenation. The cases below overwrite it.
			viewHolder.item_device_name.setText(""+device.getName());
			
			int type=tools.getDeviceType(device.getName());
			switch (type) {
			case 0:
				viewHolder.item_device_name.setText(""+mResources.getString(R.string.booth));
				viewHolder.item_img_device.setBackgroundResource(R.drawable.ic_other);
				break;
			case 1:
				viewHolder.item_device_name.setText(""+mResources.getString(R.string.booth));
				viewHolder.item_img_device.setBackgroundResource(R.drawable.ic_other);
				break;
			case 2:
				viewHolder.item_device_name.setText(""+mResources.getString(R.string.booth));
				viewHolder.item_img_device.setBackgroundResource(R.drawable.ic_ceoveo);
				break;
			case 3:
				viewHolder.item_device_name.setText(""+mResources.getString(R.string.booth));
				viewHolder.item_img_device.setBackgroundResource(R.drawable.ic_vcf12);
				break;
			case 4:
				viewHolder.item_device_name.setText(""+mResources.getString(R.string.booth));
				viewHolder.item_img_device.setBackgroundResource(R.drawable.ic_roviny);
				break;
			}
			
			return view;
		}
	}
	static class ViewHolder {
		TextView item_device_name;
		ImageView item_img_device;
	}
	/**
	 * Styles 1 to 5 pick a bundled background, and 6 uses DeviceUUID.drawable if it is set. Any
	 * other style leaves the layout's own background.
	 */
	private void setBG(int style,String imgId) {
		switch (style) {
		case 1:
			search_bg.setBackgroundResource(R.drawable.ic_bg_1);
			break;
		case 2:
			search_bg.setBackgroundResource(R.drawable.ic_bg_2);
			break;
		case 3:
			search_bg.setBackgroundResource(R.drawable.ic_bg_3);
			break;
		case 4:
			search_bg.setBackgroundResource(R.drawable.ic_bg_4);
			break;
		case 5:
			search_bg.setBackgroundResource(R.drawable.ic_bg_5);
			break;
		case 6:
			if(DeviceUUID.drawable!=null){
				search_bg.setBackground(DeviceUUID.drawable);
			}
			break;
		}
	}

}
