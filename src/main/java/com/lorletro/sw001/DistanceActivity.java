/*
 * Shows the devices that the bound BluetoothLeService has saved and, once one is picked, slides
 * that device's picture up or down by its signal strength. initialize binds the service and wires
 * the list. getDevices refills the list from the service's saved-device map and is called from
 * both onResume and onServiceConnected, since either may happen first. Tapping a row gives the
 * service the device address, the mMyRssi callback and a handler, then swaps the list panel for
 * the distance panel. Each RSSI reading then slides img_device on from the offset held in pos, and
 * the back image swaps the panels back.
 */
package com.lorletro.sw001;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorletro.fdzpq.R;
import com.lorletro.tools.DBAdapter;
import com.lorletro.tools.DeviceUUID;
import com.lorletro.tools.tools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class DistanceActivity extends Activity{

	/**
	 * Address of the device last picked in the list; empty until a row is tapped.
	 */
	public String addr = "";
	
	public ListView device_list;
	public DistanceListAdapter mDistanceListAdapter;
	private BluetoothAdapter mBluetoothAdapter;
	private ServiceConnection sc;
	private BluetoothLeService mBluetoothLeService;
	public Resources mResources;
	public SharedPreferences settings;
	
	public ImageView img_device,img_distance_back;


	public RelativeLayout re_device_list,re_distance;
	
	public MyBluetoothGatt mMyBluetoothGatt;
	
	public DBAdapter dbAdapter;
	
	public TextView tx_distance;
	
	public Bitmap bmp1;
	private Context context;
	
	/**
	 * Target offset in pixels for the next slide. Each tap on the device image slides from 0 to
	 * slideOffset and then adds 100, and each RSSI reading overwrites it.
	 */
	public int slideOffset = 100;
	/**
	 * Upper bound in pixels for slideOffset from an RSSI reading; onCreate sets it to 850 when
	 * MainActivity.is720p and to 1000 otherwise.
	 */
	public int mMax = 850;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_distance);
		context = this.getApplicationContext();
		mResources = this.getResources();
		settings = getSharedPreferences("sw001", Context.MODE_PRIVATE);
		// Opened before initialize, which attaches the adapter whose getView queries this database
		// for each row's name and picture.
		dbAdapter = DBAdapter.init(DistanceActivity.this);
		dbAdapter.open();
		
		
		device_list = (ListView)this.findViewById(R.id.device_list);
		// initialize needs device_list, so it runs after that lookup; the views found below are
		// only touched later, from listeners and service callbacks.
		initialize();
		img_distance_back = (ImageView)this.findViewById(R.id.img_distance_back);
		img_device = (ImageView)this.findViewById(R.id.img_device);
		tx_distance = (TextView)this.findViewById(R.id.tx_distance);
		
		re_device_list = (RelativeLayout)this.findViewById(R.id.re_device_list);
		re_distance = (RelativeLayout)this.findViewById(R.id.re_distance);

		// Start in list mode: the back image and the distance panel are hidden and the device list
		// is shown.
		img_distance_back.setVisibility(View.GONE);
		

		re_device_list.setVisibility(View.VISIBLE);
		re_distance.setVisibility(View.GONE);
		
		
		
		
		// Returns to list mode and restores the title text; the RSSI registration made on the
		// service is not cleared here.
		img_distance_back.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				img_distance_back.setVisibility(View.GONE);
				
				
				tx_distance.setText(mResources.getString(R.string.distance)+"");
				re_device_list.setVisibility(View.VISIBLE);
				re_distance.setVisibility(View.GONE);
				
	
			}
			
		});
		img_device.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				slideview(0, slideOffset,img_device);
				slideOffset+=100;
				
			}
			
		});
		
		// The field already defaults to 850, so only the non-720p branch changes the value.
		if (MainActivity.is720p) {
			mMax = 850;
		}else {
			mMax = 1000;
		}
	}

	@Override
	protected void onDestroy() {
		// sc is created in initialize, so this relies on onCreate having run it.
		getApplicationContext().unbindService(sc);
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		// pos is reset so that the first RSSI reading after returning animates from offset 0.
		DeviceUUID.isCamera = false;
		pos = 0;
		getDevices();
		super.onResume();
	}


	

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Back sends the app to the home screen instead of closing this activity
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addCategory(Intent.CATEGORY_HOME);
			startActivity(intent);
			ret = true;
			break;
		default:
			ret = super.onKeyDown(keyCode, event);
		}

		return ret;
	}
	/**
	 * Does nothing until both the list and the service exist, so a call made before the service
	 * connects returns early and onServiceConnected calls it again.
	 */
	public void getDevices(){
		if (device_list != null && mBluetoothLeService != null) {
			if (device_list!=null&&device_list.getAdapter()==null) {
				device_list.setAdapter(mDistanceListAdapter);
			}
			HashMap<String, MyBluetoothDevice> mBindDevices = mBluetoothLeService.getSaveDevice();
			// The adapter is cleared first, so a null map leaves it empty; the change notice below
			// is sent only when the map is non-null.
			mDistanceListAdapter.clear();
			if (mBindDevices!=null) {
				
				Iterator<String> iter = mBindDevices.keySet().iterator(); 
				
				while (iter.hasNext()) {  
					MyBluetoothDevice mBluetoothDevice = mBindDevices.get(iter.next());  
		        	
					mDistanceListAdapter.addDevice(mBluetoothDevice);
				}
				mDistanceListAdapter.notifyDataSetChanged();
			}
		}
	}
	
	 /**
	  * Binds to the service through the application context; onDestroy unbinds it there.
	  */
	 public void initialize() {

	        final BluetoothManager bluetoothManager =
	                (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
	        mBluetoothAdapter = bluetoothManager.getAdapter();
			// Android calls onServiceConnected on the main thread some time after bindService
			// returns; it stores the service and triggers the first real list fill.
			sc = new ServiceConnection() {

				@Override
				public void onServiceDisconnected(ComponentName name) {

				}

				@Override
				public void onServiceConnected(ComponentName name, IBinder service) {
					mBluetoothLeService = ((BluetoothLeService.LocalBinder) service)
							.getService();
					if (mBluetoothLeService != null) {
						getDevices();
					}
				}
			};
			
			
			// The adapter must exist before bindService, because getDevices uses it once the
			// service connects.
			mDistanceListAdapter = new DistanceListAdapter(getLayoutInflater());
			device_list.setAdapter(mDistanceListAdapter);
	    	
	        Intent gattServiceIntent = new Intent(getApplicationContext(), BluetoothLeService.class);
	        getApplicationContext().bindService(gattServiceIntent, sc, BIND_AUTO_CREATE);
	        
	        device_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					MyBluetoothDevice mMyBluetoothDevice = mDistanceListAdapter.getDevice(position);
					if (mMyBluetoothDevice!=null) {
						addr = mMyBluetoothDevice.addr;
						img_distance_back.setVisibility(View.VISIBLE);
						
						String title = mResources.getString(R.string.booth)+"";
						
						// Registers this device for RSSI updates: the service gets the address,
						// the mMyRssi listener and mDistanceHandler, so its later readings drive
						// the slide animation.
						mBluetoothLeService.addrMyRssi = addr;
						mBluetoothLeService.mMyRssi = mMyRssi;
						mBluetoothLeService.mDistanceHandler = mDistanceHandler;

						
						// The distance panel opens only when the database has a row for this
						// address; without one, only the back image and the service registration
						// change.
						Cursor cursor = dbAdapter.queryDataByMAC(mMyBluetoothDevice.addr);
						if (cursor.moveToNext()) {
							String deviceName = cursor.getString(cursor.getColumnIndex("deviceName"));
							int imgType = cursor.getInt(cursor.getColumnIndex("type"));
							byte[] imgData = cursor.getBlob(cursor.getColumnIndex("Bitmap"));
							
							tx_distance.setText(deviceName+"");
							
							re_distance.setVisibility(View.VISIBLE);
							re_device_list.setVisibility(View.GONE);
							
							// The service's live connection object for this address, or null if
							// its map has none.
							mMyBluetoothGatt = mBluetoothLeService.MyBluetoothGatts.get(addr);
							// Unlike the list rows, any nonzero type shows the generic icon here;
							// type 0 uses the stored picture only when its blob is over 100 bytes,
							// so a 40-byte blob falls back to ic_other.
							if (imgType==0) {
								
								if (imgData.length>100) {
									Bitmap bmp = tools.ByteToBitmap(imgData);
									bmp1 = tools.createCircleImage(
											bmp, bmp.getHeight());
									img_device.setImageBitmap(bmp1);
								} else {
									img_device.setImageBitmap(BitmapFactory.decodeResource(mResources, R.drawable.ic_other));
								}
							} else {
								img_device.setImageBitmap(BitmapFactory.decodeResource(mResources, R.drawable.ic_other));
							}
						}
						cursor.close();
					}
				}
			});
	    }
	 
		/**
		 * List adapter over MyBluetoothDevice entries; each row takes its name and picture from
		 * the database row for the device's address and falls back to the device's own name.
		 */
		private class DistanceListAdapter extends BaseAdapter {
			private ArrayList<MyBluetoothDevice> mLeDevices;
			private LayoutInflater mInflator;
			private String[] mdeviceAddrs;
			
			public HashMap<String, ListActivity.DeviceViewHolder> mDeviceViewHolders = new HashMap<String, ListActivity.DeviceViewHolder>();
			
			public DistanceListAdapter(LayoutInflater mInflator) {
				super();
				mLeDevices = new ArrayList<MyBluetoothDevice>();
				this.mInflator = mInflator;
			}
			
		 	public void twinkling(final String[] deviceAddrs) {
				if (deviceAddrs!=null) {
					mdeviceAddrs = deviceAddrs;
				}
		 		
			}
			
			/**
			 * Duplicates are skipped through List.contains, which compares with
			 * MyBluetoothDevice.equals.
			 */
			public void addDevice(MyBluetoothDevice device) {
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
				// The position doubles as the id, so ids shift whenever the list is refilled.
				return i;
			}

			
			@Override
			public View getView(int i, View view, ViewGroup viewGroup) {
				// A recycled row reuses the MapActivity holder stored as its tag, so findViewById
				// runs only for newly inflated rows.
				MyBluetoothDevice mMyBluetoothDevice = mLeDevices.get(i);
				MapActivity.MapViewHolder mDeviceViewHolder;
				if (view == null) {
					view = mInflator.inflate(R.layout.map_listitem, null);
					mDeviceViewHolder = new MapActivity.MapViewHolder();
					mDeviceViewHolder.device_name_tx = (TextView) view.findViewById(R.id.map_name);
					mDeviceViewHolder.device_img = (ImageView) view.findViewById(R.id.map_img);
					view.setTag(mDeviceViewHolder);
				} else {
					mDeviceViewHolder = (MapActivity.MapViewHolder) view.getTag();
				}

				String deviceName = mMyBluetoothDevice.deviceName;
				
				
				// Defaults for a device with no database row: type 0 with an empty blob, which
				// shows ic_other next to the name supplied by the service.
				int imgType = 0;
				byte[] imgData = new byte[0];
				Cursor cursor = dbAdapter.queryDataByMAC(mMyBluetoothDevice.addr);
				if (cursor.moveToNext()) {
					deviceName = cursor.getString(cursor.getColumnIndex("deviceName"));
					imgType = cursor.getInt(cursor.getColumnIndex("type"));
					imgData = cursor.getBlob(cursor.getColumnIndex("Bitmap"));
				}
				cursor.close();
				
				mDeviceViewHolder.device_name_tx.setText(deviceName+"");
				
				// Type 0 with over 100 bytes decodes the stored picture and passes it to
				// tools.createCircleImage with its height; types 1 to 4 and 11 to 16 map to fixed
				// drawables, and any other type sets no image, so a recycled row keeps what it
				// showed before.
				if (imgType==0) {
					
					if (imgData.length>100) {
						Bitmap bmp = tools.ByteToBitmap(imgData);
						Bitmap bmp1 = tools.createCircleImage(
								bmp, bmp.getHeight());
						mDeviceViewHolder.device_img.setImageBitmap(bmp1);
					} else {
						
						mDeviceViewHolder.device_img.setImageBitmap(BitmapFactory.decodeResource(mResources, R.drawable.ic_other));
					}
				} else {
					switch (imgType) {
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
		 * Offset where the last RSSI animation ended, used as the start of the next one; onResume
		 * resets it to 0.
		 */
		public int pos = 0;
		
		/**
		 * RSSI readings of 0 or above are ignored. For a negative reading, slideOffset = (mMax/60) *
		 * (100 + rssi), using integer division. With mMax 850, the step is 14, so -40 gives 840 and -100
		 * gives 0. A stronger signal moves the image further, and readings below -100 give a
		 * negative offset.
		 */
		public MyBluetoothGatt.MyRssi mMyRssi = new MyBluetoothGatt.MyRssi(){

			@Override
			public void getRssi(int rssi) {
				Log.e("", "---"+rssi);
				// With mMax 1000 the step is 16, so -50 gives 16*50 = 800, while -30 gives 1120
				// and is capped to 1000.
				if (rssi<0) {
					// Map the signal strength to a vertical offset, capped at mMax
					slideOffset = (mMax/60)*(100-(0-rssi));
					
					if (slideOffset>mMax) {
						slideOffset=mMax;
					}
					// Starting from pos, where the previous animation ended, moves the image on
					// from its last drawn place instead of jumping back to 0.
					slideview(pos, slideOffset,img_device);
					pos = slideOffset;
				}
			}
			
		};
		
		/**
		 * Created during construction on the main thread, so it posts to the main looper; the
		 * service receives it when a row is tapped.
		 */
		public Handler mDistanceHandler = new Handler();
		
		/**
		 * Moves the view only vertically, from one offset to the other, over one second with overshoot.
		 * This changes only the drawing, not the layout position.
		 */
		public void slideview(float from, float to,View view) {
			TranslateAnimation animation = new TranslateAnimation(0.0F, 0.0F, from, to);
			animation.setInterpolator(new OvershootInterpolator());
			animation.setDuration(1000L);
			animation.setStartOffset(0L);
			// Keeps the image drawn at the end offset once the animation finishes, which is the
			// position pos assumes for the next slide.
			animation.setFillAfter(true);
			view.startAnimation(animation);
		}
}
