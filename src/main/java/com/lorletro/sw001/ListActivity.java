/*
 * Shows the user's saved Bluetooth LE devices as a list and turns events from BluetoothLeService
 * into progress indicators, alert dialogs, alarm sound, vibration and stored positions. onCreate
 * opens the database, restores the background and calls initialize, which binds the service. Once
 * the service connects, it receives mOperateHandler and getDevices rebuilds the adapter from the
 * service's saved devices. Each drawn row registers its DeviceViewHolder under its address, and
 * the handlers use that map to find the row named by a message's "deviceAddr". Image taps record
 * the row in changeDeviceViewHolder, so camera and picture results in onActivityResult can update
 * that row and its database entry.
 */
package com.lorletro.sw001;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.baidulocationdemo.LocationApplication;
import com.lorletro.fdzpq.R;
import com.lorletro.tools.DBAdapter;
import com.lorletro.tools.DeviceUUID;
import com.lorletro.tools.tools;
import com.genius.scroll.SwitchViewDemoActivity;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * The annotation lets lint accept calls from API level 18, such as BluetoothManager, without a
 * runtime version check.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class ListActivity extends Activity {
	private ListView deviceList;
	private DeviceListAdapter mDeviceListAdapter;
	private BluetoothAdapter mBluetoothAdapter;
	/**
	 * Null until onServiceConnected runs; getDevices returns early while it is null.
	 */
	private BluetoothLeService mBluetoothLeService;
	private ImageView search;
	private ImageView all_switch;
	/**
	 * The same connection object that initialize passes to bindService.
	 */
	private ServiceConnection sc;

	/**
	 * Application context, used for toasts; mcontext holds the activity itself.
	 */
	public Context context;
	public Context mcontext;

	public SharedPreferences settings;
	private boolean isAllSwitch = true;

	/**
	 * One open alert per device address. showAlertDialog skips any address already present, and
	 * message 111 or the dialog's OK button removes the entry so a later alert can appear.
	 */
	public HashMap<String, AlertDialog> mAlertDialogs = new HashMap<String, AlertDialog>();

	public DBAdapter dbAdapter;
	public Resources mResources;

	public  LinearLayout list_bg;

	private LocationApplication mApplication;
	
	/**
	 * Generation counter for alarm playback. Each start bumps it and records it under its address,
	 * so a stop timer can tell whether a later playback of the same device has begun since it was
	 * scheduled.
	 */
	public int playNum=0;
	/**
	 * Latest playback number recorded for each address, read by the stop timer in message 112.
	 */
	public HashMap<String, Integer> playNums = new HashMap<String, Integer>();

	/**
	 * Receives device events from BluetoothLeService, which gets this handler in
	 * onServiceConnected; every case reads the device address from the "deviceAddr" extra.
	 */
	public Handler mOperateHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			DeviceViewHolder deviceViewHolder = null;
			Bundle bundle;
			String addr;
			switch (msg.what) {

			// Saves the current static latitude and longitude from LocationApplication into this
			// device's database row.
			case 2:
				Log.e("\ufffd\ufffd\u03e2", "mOperateHandler 2");
				bundle = msg.getData();
				addr = bundle.getString("deviceAddr");
				ContentValues positionValues = new ContentValues();
				positionValues.put("latitude",LocationApplication.Latitude);
				positionValues.put("longitude",LocationApplication.Longitude);
				dbAdapter.updateOneData(addr, positionValues);
				break;

			// Hides the row's progress bar. Devices whose rows are not in the holder map are
			// skipped.
			case 3:

				bundle = msg.getData();
				addr = bundle.getString("deviceAddr");
				deviceViewHolder = mDeviceListAdapter.mDeviceViewHolders.get(addr);
				if (deviceViewHolder != null)
					deviceViewHolder.mProgressBar.setVisibility(View.GONE);

				break;
			// Shows the row's progress bar, the same state getView gives a device without a ready
			// gatt, then stores the current position for the device.
			case 4:
				
				bundle = msg.getData();
				addr = bundle.getString("deviceAddr");
				deviceViewHolder = mDeviceListAdapter.mDeviceViewHolders.get(addr);
				if (deviceViewHolder != null){
					deviceViewHolder.mProgressBar.setVisibility(View.VISIBLE);
				}
				
				
				ContentValues values = new ContentValues();
				values.put("latitude",LocationApplication.Latitude);
				values.put("longitude",LocationApplication.Longitude);
				dbAdapter.updateOneData(addr, values);
				Log.e("\ufffd\ufffd\u03e2", "mOperateHandler 4 "+addr );

				break;
				
			// Only rows in the holder map get an alert, because the text needs the holder's device
			// name; showAlertDialog does nothing if this address already has one open.
			case 110:
				bundle = msg.getData();
				addr = bundle.getString("deviceAddr");
				deviceViewHolder = null;
				if (mDeviceListAdapter.mDeviceViewHolders.containsKey(addr)) {
					deviceViewHolder = mDeviceListAdapter.mDeviceViewHolders.get(addr);
					showAlertDialog(mResources.getString(R.string.baojing), deviceViewHolder.deviceName + mResources.getString(R.string.xuzhaoshouji), addr);
				}

				break;
			case 113:
				bundle = msg.getData();
				addr = bundle.getString("deviceAddr");
				deviceViewHolder = null;
				if (mDeviceListAdapter.mDeviceViewHolders.containsKey(addr)) {
					deviceViewHolder = mDeviceListAdapter.mDeviceViewHolders.get(addr);
					showAlertDialog(mResources.getString(R.string.baojing), deviceViewHolder.deviceName + mResources.getString(R.string.ccjl), addr);
				}

				break;
			// Dismisses this device's alert if it is still showing and forgets it, so the next
			// alert for the address is not skipped.
			case 111:

				bundle = msg.getData();
				addr = bundle.getString("deviceAddr");

				AlertDialog alertDialog = mAlertDialogs.get(addr);
				if (alertDialog != null && alertDialog.isShowing()) {
					alertDialog.dismiss();
				}

				mAlertDialogs.remove(addr);

				break;
			// Playback length comes from "playtime" in seconds, 10 when absent; vibration comes
			// from "isVibrator", false when absent.
			case 112:
				bundle = msg.getData();
				final String alarmAddr = bundle.getString("deviceAddr");
				final int time = bundle.getInt("playtime",10);
				final boolean isVibrator =bundle.getBoolean("isVibrator",false);
				Log.e("", "\ufffd\u03ff\ufffd\ufffd\ufffd\ufffd\u04e3\ufffd\ufffd\ufffd\ufffd\ufffdaddr " + alarmAddr);
				// After 5 s, play the alarm if it is still enabled for this device
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						
						// Stays true if the service is not bound, and in that case nothing plays.
						boolean flay = true;
						if (mBluetoothLeService != null) {
							flay = mBluetoothLeService.mAlarms.get(alarmAddr);
							if (flay) {
								Log.e("", " \ufffd\ufffd\u02bc\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd"+time);
								// Playback only starts when the player is idle. A player that is
								// already playing gets no new dialog and no new stop timer.
								if (mBluetoothLeService.mPlayers.containsKey(alarmAddr)) {
									final MediaPlayer mMediaPlayer = mBluetoothLeService.mPlayers.get(alarmAddr);
									if (mMediaPlayer != null && !mMediaPlayer.isPlaying()) {
										// Restarting from position 0 is needed because a pause
										// keeps its position and a later start would otherwise
										// resume mid-sound.
										mMediaPlayer.seekTo(0);
										mMediaPlayer.start();

										if (mDeviceListAdapter.mDeviceViewHolders.containsKey(alarmAddr)) {
											DeviceViewHolder deviceViewHolder = mDeviceListAdapter.mDeviceViewHolders.get(alarmAddr);
											showAlertDialog(mResources.getString(R.string.baojing), deviceViewHolder.deviceName + mResources.getString(R.string.dklj), alarmAddr);
										}
										// Example: a start with time 10 captures pnum 1. A second
										// start of the same device 4 s later records 2 for it. When
										// the first timer fires at 10 s, pnum and the recorded number
										// differ, so the newer playback keeps running. Another
										// device's start does not touch this device's number.
										playNum ++;
										final int pnum = playNum;
										playNums.put(alarmAddr, pnum);
										mHandler.postDelayed(new Runnable() {
											@Override
											public void run() {
												// The pause runs only if this timer still belongs to
												// the latest playback of the address; pausing also
												// turns off vibration.
												if (mMediaPlayer.isPlaying()&&pnum==playNums.get(alarmAddr)) {
													mMediaPlayer.pause();
													mBluetoothLeService.doVibrator(false);
												}
											}
										}, time*1000);
									}
									// Vibration starts whenever the alarm is enabled and a player
									// exists for the address, even if that player was already
									// playing.
									if(isVibrator){
										mBluetoothLeService.doVibrator(true);
									}
								}
							}
						}
						Log.e("", "----88----"+flay);
					}
				}, 5000);
				break;

			// Unknown codes read the address and otherwise do nothing.
			default:
				bundle = msg.getData();
				addr = bundle.getString("deviceAddr");
				break;
			}

			return false;
		}
	});

	/**
	 * Handles requests from MyDialog, which receives this handler, and also runs the delayed tasks
	 * posted in this class.
	 */
	public Handler mHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			// The address only gates the call. The photo is applied later to
			// changeDeviceViewHolder, which the image click set before opening the dialog.
			case 1:
				Bundle data = msg.getData();
				if (data != null) {
					String addr = data.getString("addr");
					if (addr != null) {
						openCamera();
						break;
					}
				}
				break;
			case 2:
				openPictrue();
				break;
			// A missing "imgtype" reads as 0, which changeDeviceImg ignores because it only acts
			// on 11 to 16.
			case 3:
				Bundle otherdata = msg.getData();
				if (otherdata != null) {
					String addr = otherdata.getString("addr");
					int imgtype = otherdata.getInt("imgtype");

					if (addr != null) {
						changeDeviceImg(addr, imgtype);
					}
				}
				break;
			case 5:
				Bundle otherdata5 = msg.getData();
				if (otherdata5 != null) {
					String addr = otherdata5.getString("addr");
					String name = otherdata5.getString("name");

				}
				break;

			default:
				break;
			}
			return false;
		}
	});

	/**
	 * The database is opened before setBG and initialize, because style 7 and every getView call
	 * query it.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_avtivity);
		context = this.getApplicationContext();
		mcontext = this;
		mResources = getResources();
		mApplication = (LocationApplication) getApplication();

		dbAdapter = DBAdapter.init(this);
		dbAdapter.open();
		
		// The location listener starts only when the stored setting enables GPS; messages 2 and 4
		// still save the static position fields either way.
		if(dbAdapter.isOpenGPS()){
			mApplication.openLocationListener();
		}
		
		list_bg =(LinearLayout)findViewById(R.id.list_bg);
		deviceList = (ListView) findViewById(R.id.list_device);
		search = (ImageView) findViewById(R.id.img_search);
		all_switch = (ImageView) findViewById(R.id.all_switch);
		

		search.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();
				intent.putExtra("DeviceAdrr", "1919283743");
				intent.setClass(ListActivity.this, SearchActivity.class);
				startActivity(intent);
			}

		});

		// Opens SwitchViewDemoActivity and turns off vibration if the service is bound.
		all_switch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				
				Intent i = new Intent(ListActivity.this,SwitchViewDemoActivity.class);
				startActivity(i);
				if (mBluetoothLeService != null) {
					mBluetoothLeService.doVibrator(false);
				}
			}
		});

		// Style defaults to 0 and the image id to an empty string. setBG has no case for 0, so a
		// fresh install keeps the layout's own background.
		settings = getSharedPreferences("sw001", MODE_PRIVATE);
		int style =settings.getInt("style", 0);
		String imgId=settings.getString("IMGpath", "");
		DeviceUUID.style = style;
		DeviceUUID.imgId =imgId;
		setBG(DeviceUUID.style,DeviceUUID.imgId );
		// Must run after the views are found, since initialize sets the adapter on deviceList and
		// adds its click listener.
		initialize();
	}

	/**
	 * Rebuilding the list makes every row re-read its name, image and switch state from the
	 * database; the background is reapplied from the DeviceUUID fields.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		getDevices();
		DeviceUUID.isCamera =false;
		setBG(DeviceUUID.style,DeviceUUID.imgId );
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * Needs both the adapter and the bound service. The first call, from initialize, returns early
	 * because binding is asynchronous; the call in onServiceConnected fills the list.
	 */
	public void getDevices(){
		if (mDeviceListAdapter == null || mBluetoothLeService == null)
			return;
		// A fresh adapter also starts with an empty holder map, so handler messages find no row
		// until the rows are drawn again.
		if (deviceList != null) {
			mDeviceListAdapter = new DeviceListAdapter();
			deviceList.setAdapter(mDeviceListAdapter);
		}
		mDeviceListAdapter.clear();
		HashMap<String, MyBluetoothDevice> mBindDevices = mBluetoothLeService.getSaveDevice();
		if (mBindDevices == null)
			return;
		// Rows follow the HashMap's iteration order, which is not the order in which devices were
		// saved.
		Iterator<String> iter = mBindDevices.keySet().iterator();
		while (iter.hasNext()) {
			MyBluetoothDevice mBluetoothDevice = mBindDevices.get(iter.next());
			mDeviceListAdapter.addDevice(mBluetoothDevice);
			mDeviceListAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * The adapter must exist before binding, because getDevices does nothing while
	 * mDeviceListAdapter is null.
	 */
	public void initialize() {
		final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		mBluetoothAdapter = bluetoothManager.getAdapter();

		sc = new ServiceConnection() {

			@Override
			public void onServiceDisconnected(ComponentName name) {
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
				if (mBluetoothLeService != null) {
					// The service starts scanning and gets mOperateHandler before the list is
					// built, so events can arrive while the rows are still being drawn.
					mBluetoothLeService.scanLeDevice(true);
					mBluetoothLeService.setOperateHandler(mOperateHandler);

					getDevices();

				}
			}
		};

		{
			mDeviceListAdapter = new DeviceListAdapter();
			deviceList.setAdapter(mDeviceListAdapter);

		}

		Intent gattServiceIntent = new Intent(getApplicationContext(), BluetoothLeService.class);

		// Binding on the application context with BIND_AUTO_CREATE creates the service if needed,
		// and the binding is not tied to this activity's lifetime.
		getApplicationContext().bindService(gattServiceIntent, sc, Context.BIND_AUTO_CREATE);
		
		// Tapping a row silences that device's alarm if it is playing and stops vibration; rows
		// with no player are ignored.
		deviceList.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				MyBluetoothDevice device = mDeviceListAdapter.getDevice(position);
				if(device!=null&&mBluetoothLeService!=null){
					if(mBluetoothLeService.mPlayers.containsKey(device.addr)){
						final MediaPlayer mMediaPlayer = mBluetoothLeService.mPlayers.get(device.addr);
						if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
							mMediaPlayer.pause();
							mBluetoothLeService.doVibrator(false);
						}
					}
				}
            }
		});
		
		getDevices();
	}

	/**
	 * Request code 100; the camera returns a thumbnail bitmap in the "data" extra, which
	 * onActivityResult reads.
	 */
	public void openCamera() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		startActivityForResult(intent, 100);
	}

	/**
	 * Request code 200. Pickers that honour "crop" and "return-data" may return the bitmap in the
	 * extras instead of a Uri, and onActivityResult handles both forms.
	 */
	public void openPictrue() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		intent.putExtra("crop", true);
		intent.putExtra("return-data", true);
		startActivityForResult(intent, 200);
	}

	/**
	 * Both request codes end the same way: a circular bitmap is shown on changeDeviceViewHolder's
	 * image, and its bytes are stored under "Bitmap" with type 0. getView draws that picture again
	 * when the blob is over 100 bytes.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == 100) {
				if (data != null) {
					Bundle bundle = data.getExtras();
					if (bundle != null) {
						Bitmap bitmap = (Bitmap) bundle.get("data");
						if (bitmap != null && changeDeviceViewHolder != null) {
							
							
							 // The width is passed as the circle's size.
							 Bitmap bm =tools.createCircleImage(bitmap, bitmap.getWidth());
							changeDeviceViewHolder.device_img.setImageBitmap(bm);
							
							ContentValues newValues = new ContentValues();
							byte[] bmdata=tools.BitmapToByte(bm);
							newValues.put("Bitmap",bmdata );
							newValues.put("type",0);
							dbAdapter.updateOneData(changeDeviceViewHolder.addr, newValues);
						}
					}
				}
			} else if (requestCode == 200) {
				if (data != null) {
					Uri uri = data.getData();
					if (uri != null) {

						ContentResolver cr = this.getContentResolver();
						try {
							InputStream in = cr.openInputStream(uri);
							Bitmap bmp = BitmapFactory.decodeStream(in);
							in.close();
							// Picked images go through tools.comp before they are cropped to a
							// circle; camera thumbnails do not.
							bmp =tools.comp(bmp);
							
							 Bitmap bm =tools.createCircleImage(bmp, bmp.getWidth());
							changeDeviceViewHolder.device_img.setImageBitmap(bm);
							
							ContentValues newValues = new ContentValues();
							byte[] bmdata=tools.BitmapToByte(bm,5);
							newValues.put("Bitmap",bmdata );
							newValues.put("type",0);
							dbAdapter.updateOneData(changeDeviceViewHolder.addr, newValues);

						} catch (IOException e) {
							e.printStackTrace();
							Toast.makeText(context, "\ufffd\ufffd\u0221\u02a7\ufffd\u0723\ufffd", Toast.LENGTH_SHORT).show();
						}
					} else {
						// Used when the picker returns no Uri and puts the bitmap in the extras
						// instead.
						Bundle bundle = data.getExtras();
						if (bundle != null) {
							Bitmap photo = (Bitmap) bundle.get("data");
							photo =tools.comp(photo);
							
							Bitmap bm =tools.createCircleImage(photo, photo.getWidth());
							changeDeviceViewHolder.device_img.setImageBitmap(bm);

							ContentValues newValues = new ContentValues();
							byte[] bmdata=tools.BitmapToByte(bm,5);
							newValues.put("Bitmap",bmdata );
							newValues.put("type",0);
							dbAdapter.updateOneData(changeDeviceViewHolder.addr, newValues);
						}
					}
				}
			}
		}
	}


	/**
	 * Ids 11 to 16 each set a built-in icon and name on the row, update the holder's name and
	 * store it. Any other id, an empty or null address, or a device whose row is not in the holder
	 * map changes nothing.
	 */
	public void changeDeviceImg(String addr, int id) {
		if (addr == null || "".equals(addr))
			return;

		if (mDeviceListAdapter == null)
			return;

		DeviceViewHolder mDeviceViewHolder = null;
		if (mDeviceListAdapter.mDeviceViewHolders.containsKey(addr))
			mDeviceViewHolder = mDeviceListAdapter.mDeviceViewHolders.get(addr);

		if (mDeviceViewHolder == null)
			return;

		ContentValues newValues = new ContentValues();

		// Only the "deviceName" column is written; the icon is set on the view alone.
		switch (id) {

		case 11:

			mDeviceViewHolder.device_img.setImageBitmap(BitmapFactory.decodeResource(mResources, R.drawable.ic_dig_box));
			mDeviceViewHolder.device_name_tx.setText(mResources.getString(R.string.dig_box));
			mDeviceViewHolder.deviceName = mResources.getString(R.string.dig_box);
			newValues.put("deviceName", mResources.getString(R.string.dig_box));
			dbAdapter.updateOneData(addr, newValues);

			break;
		case 12:

			mDeviceViewHolder.device_img.setImageBitmap(BitmapFactory.decodeResource(mResources, R.drawable.ic_dig_wallet));
			mDeviceViewHolder.device_name_tx.setText(mResources.getString(R.string.dig_wallet));
			mDeviceViewHolder.deviceName = mResources.getString(R.string.dig_wallet);
			newValues.put("deviceName", mResources.getString(R.string.dig_wallet));
			dbAdapter.updateOneData(addr, newValues);

			break;
		case 13:
			mDeviceViewHolder.device_img.setImageBitmap(BitmapFactory.decodeResource(mResources, R.drawable.ic_dig_baby));
			mDeviceViewHolder.device_name_tx.setText(mResources.getString(R.string.dig_baby));
			mDeviceViewHolder.deviceName = mResources.getString(R.string.dig_baby);
			newValues.put("deviceName", mResources.getString(R.string.dig_baby));
			dbAdapter.updateOneData(addr, newValues);

			break;
		case 14:
			mDeviceViewHolder.device_img.setImageBitmap(BitmapFactory.decodeResource(mResources, R.drawable.ic_dog));
			mDeviceViewHolder.device_name_tx.setText(mResources.getString(R.string.dig_pet));
			mDeviceViewHolder.deviceName = mResources.getString(R.string.dig_pet);
			newValues.put("deviceName", mResources.getString(R.string.dig_pet));
			dbAdapter.updateOneData(addr, newValues);

			break;

		case 15:
			mDeviceViewHolder.device_img.setImageBitmap(BitmapFactory.decodeResource(mResources, R.drawable.ic_key));
			mDeviceViewHolder.device_name_tx.setText(mResources.getString(R.string.dig_key));
			mDeviceViewHolder.deviceName = mResources.getString(R.string.dig_key);
			newValues.put("deviceName", mResources.getString(R.string.dig_key));
			dbAdapter.updateOneData(addr, newValues);

			break;

		case 16:
			mDeviceViewHolder.device_img.setImageBitmap(BitmapFactory.decodeResource(mResources, R.drawable.ic_dig_bag));
			mDeviceViewHolder.device_name_tx.setText(mResources.getString(R.string.dig_bag));
			mDeviceViewHolder.deviceName = mResources.getString(R.string.dig_bag);
			newValues.put("deviceName", mResources.getString(R.string.dig_bag));
			dbAdapter.updateOneData(addr, newValues);
			break;

		default:
			break;
		}

	}

	/**
	 * mLeDevices gives the row order. mDeviceViewHolders maps each address to the holder currently
	 * drawing it, for use by the handlers and changeDeviceImg.
	 */
	private class DeviceListAdapter extends BaseAdapter {
		private ArrayList<MyBluetoothDevice> mLeDevices;
		private LayoutInflater mInflator;
		public HashMap<String, DeviceViewHolder> mDeviceViewHolders;
		private String[] mdeviceAddrs;

		public DeviceListAdapter() {
			super();
			mDeviceViewHolders = new HashMap<String, DeviceViewHolder>();
			mLeDevices = new ArrayList<MyBluetoothDevice>();
			mInflator = ListActivity.this.getLayoutInflater();
		}

		public void twinkling(String[] deviceAddrs) {
			if (deviceAddrs != null)
				mdeviceAddrs = deviceAddrs;
		}

		/**
		 * A device equal to one already listed, as judged by MyBluetoothDevice.equals, is not
		 * added again.
		 */
		public void addDevice(MyBluetoothDevice device) {
			if (!mLeDevices.contains(device)) {
				mLeDevices.add(device);
			}
		}

		/**
		 * Positions come from the list view, so they fall within 0 to getCount() - 1.
		 */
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

		/**
		 * The position doubles as the id, so ids are not stable when the list is rebuilt.
		 */
		@Override
		public long getItemId(int i) {
			return i;
		}

		/**
		 * Builds or reuses a row, loads the device's stored name, image type, switch state and
		 * picture from the database, sets the progress bar from the service's gatt state, and then
		 * registers the holder under the device's address.
		 */
		@Override
		public View getView(final int position, View view, ViewGroup viewGroup) {
			final MyBluetoothDevice mMyBluetoothDevice = mLeDevices.get(position);
			DeviceViewHolder mDeviceViewHolder;
			// Listeners for the image, find and settings buttons are attached only when a view is
			// inflated; they stay bound to this holder, which moves with the view when it is
			// recycled.
			if (view == null) {
				view = mInflator.inflate(R.layout.list_listitem, null);
				mDeviceViewHolder = new DeviceViewHolder();
				mDeviceViewHolder.device_name_tx = (TextView) view.findViewById(R.id.device_name_tx);
				mDeviceViewHolder.device_img = (ImageView) view.findViewById(R.id.device_img);
				mDeviceViewHolder.find_img = (ImageView) view.findViewById(R.id.find_img);
				mDeviceViewHolder.open_img = (ImageView) view.findViewById(R.id.open_img);
				mDeviceViewHolder.set_img = (ImageView) view.findViewById(R.id.set_img);
				mDeviceViewHolder.mProgressBar = (ProgressBar) view.findViewById(R.id.img_progressBar2);
				mDeviceViewHolder.device_img.setOnClickListener(new myOnClickListener().setDeviceViewHolder(mDeviceViewHolder));
				mDeviceViewHolder.find_img.setOnClickListener(new myOnClickListener().setDeviceViewHolder(mDeviceViewHolder));
				mDeviceViewHolder.set_img.setOnClickListener(new myOnClickListener().setDeviceViewHolder(mDeviceViewHolder));
				mDeviceViewHolder.device_img
						.setOnLongClickListener(new myOnLongClickListener().setDeviceViewHolder(mDeviceViewHolder));

				view.setTag(mDeviceViewHolder);
			} else {
				mDeviceViewHolder = (DeviceViewHolder) view.getTag();
				// A recycled row drops the map entry of the device it showed before.
				if (mDeviceViewHolders.get(mDeviceViewHolder.addr) == mDeviceViewHolder)
				mDeviceViewHolders.remove(mDeviceViewHolder.addr);
			}
			// The holder may be recycled from another device's row, so it takes this row's address.
			if (mMyBluetoothDevice != null)
			mDeviceViewHolder.addr = mMyBluetoothDevice.addr;
			String deviceName = mMyBluetoothDevice.deviceName;
			int imgType = 0;
			int isopen=1;
			// Defaults for a device with no database row: its own name, type 0, switch on, and an
			// empty picture. The empty blob makes case 0 fall back to the ic_other icon.
			byte[] imgData=new byte[0];
			Cursor cursor = dbAdapter.queryDataByMAC(mMyBluetoothDevice.addr);
			// Only the first matching row is read.
			if (cursor.moveToNext()) {
				deviceName = cursor.getString(cursor.getColumnIndex("deviceName"));
				imgType = cursor.getInt(cursor.getColumnIndex("type"));
				isopen = cursor.getInt(cursor.getColumnIndex("isopen"));
				imgData =cursor.getBlob(cursor.getColumnIndex("Bitmap"));
				mDeviceViewHolder.deviceName = deviceName;
			}
			cursor.close();
			mDeviceViewHolder.device_name_tx.setText("" + deviceName);
			if(isopen==0){
				mDeviceViewHolder.open_img.setBackgroundResource(R.drawable.ic_close);
				mDeviceViewHolder.isopen =false;
			}else{
				mDeviceViewHolder.open_img.setBackgroundResource(R.drawable.ic_open);
				mDeviceViewHolder.isopen =true;
			}

			switch (imgType) {
			case 0:
				// The 100-byte threshold separates a stored picture from an empty or tiny blob.
				// For example, a 0-byte blob draws ic_other, while a saved photo of several
				// kilobytes is decoded and cropped to a circle.
				if (imgData.length > 100) {
					Bitmap bmp = tools.ByteToBitmap(imgData);
					Bitmap bmp1 = tools.createCircleImage(bmp, bmp.getHeight());
					mDeviceViewHolder.device_img.setImageBitmap(bmp1);
				} else {
					mDeviceViewHolder.device_img.setBackgroundResource(R.drawable.ic_other);
					mDeviceViewHolder.device_img.setImageBitmap(BitmapFactory.decodeResource(mResources, R.drawable.ic_other));
				}
				break;
			case 1: 
				mDeviceViewHolder.device_img.setImageBitmap(BitmapFactory.decodeResource(mResources, R.drawable.ic_other));
				break;
			case 2: 
				mDeviceViewHolder.device_img.setImageBitmap(BitmapFactory.decodeResource(mResources, R.drawable.ic_ceoveo ));
				break;
			case 3: 
				mDeviceViewHolder.device_img.setImageBitmap(BitmapFactory.decodeResource(mResources, R.drawable.ic_vcf12));
				break;
			case 4: 
				mDeviceViewHolder.device_img.setImageBitmap(BitmapFactory.decodeResource(mResources, R.drawable.ic_roviny ));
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

			default:
				break;
			}
			
			// Reattached on every draw with a listener bound to this holder.
			mDeviceViewHolder.open_img
			.setOnClickListener(new myOnClickListener().setDeviceViewHolder(mDeviceViewHolder));
			
			// Rows exist only after getDevices has filled the list, which requires the bound
			// service. The bar is hidden only when the service holds a gatt for the address and
			// that gatt reports isOK.
			if (mBluetoothLeService.MyBluetoothGatts.containsKey(mDeviceViewHolder.addr)) {
				MyBluetoothGatt mMyBluetoothGatt = mBluetoothLeService.MyBluetoothGatts.get(mDeviceViewHolder.addr);
				if (mMyBluetoothGatt != null && mMyBluetoothGatt.isOK) {
					mDeviceViewHolder.mProgressBar.setVisibility(View.GONE);
				}else{
					mDeviceViewHolder.mProgressBar.setVisibility(View.VISIBLE);
				}
			}else{
				mDeviceViewHolder.mProgressBar.setVisibility(View.VISIBLE);
			}
			// The map is filled only as rows are drawn, so it covers the rows whose views have not
			// since been reused for another device.
			mDeviceViewHolders.put(mDeviceViewHolder.addr, mDeviceViewHolder);
			return view;
		}
	}

	/**
	 * addr and deviceName start empty and are filled by getView; isopen mirrors the stored
	 * "isopen" flag, where 0 means off.
	 */
	static class DeviceViewHolder {
		public TextView device_name_tx;
		public ImageView device_img;
		public ImageView find_img;
		public ImageView open_img;
		public ImageView set_img;
		public boolean isopen= false;
		public  ProgressBar mProgressBar;
		public String addr = "";
		public String deviceName = "";

	}

	/**
	 * The row targeted by the latest image tap or long-press; onActivityResult writes the new
	 * photo to it.
	 */
	public DeviceViewHolder changeDeviceViewHolder;

	/**
	 * One instance per button, bound to a row holder; onClick chooses the action by the clicked
	 * view's id.
	 */
	public class myOnClickListener implements View.OnClickListener {
		private DeviceViewHolder mDeviceViewHolder;

		public myOnClickListener setDeviceViewHolder(DeviceViewHolder mDeviceViewHolder) {
			this.mDeviceViewHolder = mDeviceViewHolder;
			return this;
		}

		@Override
		public void onClick(View view) {
			switch (view.getId()) {
			// Records the row before opening MyDialog, because the camera and picture results
			// arrive later and read changeDeviceViewHolder.
			case R.id.device_img:
				if (mDeviceViewHolder.device_img != null) {
					changeDeviceViewHolder = mDeviceViewHolder;
					MyDialog dialog = new MyDialog(ListActivity.this, R.style.MyDialog);
					dialog.setAddr(mDeviceViewHolder.addr).setmHandler(mHandler).setName(mDeviceViewHolder.deviceName).show();
				}
				break;
			// Opens SetActivity with the device address under the "DeviceAdrr" key.
			case R.id.set_img:
				Intent intent1 = new Intent();
				intent1.putExtra("DeviceAdrr",""+mDeviceViewHolder.addr);
				intent1.setClass(ListActivity.this, SetActivity.class);
				startActivity(intent1);
				break;
			// Switches the device off or on. The database flag and the icon change at once, and
			// the holder's isopen is flipped at the end in either case.
			case R.id.open_img:
				if (mBluetoothLeService == null) {
					Toast.makeText(context, "\u03f5\u0373\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u05ae\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd", Toast.LENGTH_LONG).show();
				}

				if (mDeviceViewHolder != null) {
					ContentValues newValues = new ContentValues();
					// Switching off: the gatt fields are set at once, while closing the gatt,
					// removing it from the service and pausing the alarm happen one second later
					// on mHandler.
					if(mDeviceViewHolder.isopen){
						mDeviceViewHolder.open_img.setBackgroundResource(R.drawable.ic_close);
						if (mBluetoothLeService != null && mDeviceViewHolder != null) {
							final MyBluetoothGatt mMyBluetoothGatt = mBluetoothLeService.MyBluetoothGatts
									.get(mDeviceViewHolder.addr);
							if (mMyBluetoothGatt != null) {
								// The row may be recycled for another device within the delay, so
								// the address is kept here.
								final String addr = mDeviceViewHolder.addr;
								mMyBluetoothGatt.isshoudong = false;
								mMyBluetoothGatt.readRssiOpen =false;
								mMyBluetoothGatt.switchCamearAndFind((byte)0x00);
								mHandler.postDelayed(new Runnable() {
									@Override
									public void run() {
										mMyBluetoothGatt.close();
										try {
											Thread.sleep(200);
										} catch (InterruptedException e) {
											e.printStackTrace();
										}
										if (mBluetoothLeService.MyBluetoothGatts.containsKey(addr)) {
											mBluetoothLeService.MyBluetoothGatts.remove(addr);
											mDeviceViewHolder.mProgressBar.setVisibility(View.VISIBLE);
										}
										
										if (mBluetoothLeService.mPlayers.containsKey(addr)) {
											final MediaPlayer mMediaPlayer = mBluetoothLeService.mPlayers.get(addr);
											if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
												mMediaPlayer.pause();
												
												mBluetoothLeService.doVibrator(false);
											}
										}
										
									}
								}, 1000);
							}
						}
						// The off state is stored even when the service is not bound or has no
						// gatt for the device.
						newValues.put("isopen",0);
						dbAdapter.updateOneData(mDeviceViewHolder.addr, newValues);
					}else{
						mDeviceViewHolder.open_img.setBackgroundResource(R.drawable.ic_open);
						newValues.put("isopen",1);
						dbAdapter.updateOneData(mDeviceViewHolder.addr, newValues);
						if (mBluetoothLeService != null) {
							mBluetoothLeService.connBLE(mDeviceViewHolder.addr);
						}
					}
					mDeviceViewHolder.isopen=!mDeviceViewHolder.isopen;
				}
				break;
			// Calls openRound on the device's gatt; nothing happens if the service is not bound or
			// the device is not connected.
			case R.id.find_img:
				if (mBluetoothLeService != null && mDeviceViewHolder != null) {
					MyBluetoothGatt mMyBluetoothGatt = mBluetoothLeService.MyBluetoothGatts
							.get(mDeviceViewHolder.addr);
					if (mMyBluetoothGatt != null) {
						mMyBluetoothGatt.openRound();
						
					}
				}
			default:
				break;
			}
		}
	}

	/**
	 * Opens the same dialog as a tap on the image, and also records the row in
	 * changeDeviceViewHolder.
	 */
	public class myOnLongClickListener implements View.OnLongClickListener {
		private DeviceViewHolder mDeviceViewHolder;

		public myOnLongClickListener setDeviceViewHolder(DeviceViewHolder mDeviceViewHolder) {
			this.mDeviceViewHolder = mDeviceViewHolder;
			return this;
		}

		@Override
		public boolean onLongClick(View arg0) {
			if (mDeviceViewHolder.device_img != null) {
				changeDeviceViewHolder = mDeviceViewHolder;
				MyDialog dialog = new MyDialog(ListActivity.this, R.style.MyDialog);
				dialog.setAddr(mDeviceViewHolder.addr).setmHandler(mHandler).setName(mDeviceViewHolder.deviceName).show();
			}
			return false;
		}
	}
	
	/**
	 * Shows a non-cancelable alert for a device, so only OK or message 111 closes it, and posts a
	 * status bar notification with the same text. A second call for an address that already has an
	 * open dialog returns before either step.
	 */
	private void showAlertDialog(String title,String msg,final String addr) {
		if (mAlertDialogs.containsKey(addr)) {
			return;
	}

		AlertDialog.Builder builder = new AlertDialog.Builder(ListActivity.this);
		builder.setTitle("" + title);
		builder.setMessage("" + msg);
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.setCancelable(false);
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				// Removing the entry first lets the next alert for this device show, even if no
				// player exists.
				mAlertDialogs.remove(addr);
				if (mBluetoothLeService.mPlayers.containsKey(addr)) {
					final MediaPlayer mMediaPlayer = mBluetoothLeService.mPlayers.get(addr);
					if (mMediaPlayer.isPlaying()) {
						mMediaPlayer.pause();
						mBluetoothLeService.doVibrator(false);
					}
				}
			}
		});
		AlertDialog alertDialog = builder.show();
		mAlertDialogs.put(addr, alertDialog);
		// The notification is posted only when a new dialog is shown, not for calls that were
		// skipped.
		shownotification(msg);

	}

	/**
	 * Back launches the home screen in a new task instead of finishing the activity, so the
	 * activity, its service binding and its handlers stay alive; the key is reported as consumed.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = true;
		switch (keyCode) {

		case KeyEvent.KEYCODE_BACK:
			Intent i = new Intent(Intent.ACTION_MAIN);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.addCategory(Intent.CATEGORY_HOME);
			startActivity(i);
			flag = true;
			break;
		default:
			flag = super.onKeyDown(keyCode, event);
			break;
	}

		return flag;

	} 
	
	/**
	 * Styles 1 to 5 use built-in backgrounds, 6 uses a media-store image, and 7 uses a picture
	 * stored in the database; any other value leaves the background as it is. Styles 6 and 7 cache
	 * the result in DeviceUUID.drawable.
	 */
	private void setBG(int style, String imgId){
		ContentResolver cr ;
		switch (style) {
		case 1:
			list_bg.setBackgroundResource(R.drawable.ic_bg_1);
			break;
		case 2:
			list_bg.setBackgroundResource(R.drawable.ic_bg_2);
			break;
		case 3:
			list_bg.setBackgroundResource(R.drawable.ic_bg_3);
			break;
		case 4:
			list_bg.setBackgroundResource(R.drawable.ic_bg_4);
			break;
		case 5:
			list_bg.setBackgroundResource(R.drawable.ic_bg_5);
			break;
		case 6:
			// Once a drawable is cached, this case reuses it without reading imgId again.
			if (DeviceUUID.drawable != null) {
				list_bg.setBackground(DeviceUUID.drawable);
				break;
			}
			// An empty id skips loading and leaves the current background.
			if(!"".equals(imgId)){
				String myImageUrl = "content://media/external/images/media/"+imgId;
				Uri uri =Uri.parse(myImageUrl);
				if (uri != null) {
					cr = this.getContentResolver();
					try {
						BitmapFactory.Options options = new BitmapFactory.Options();
						// RGB_565 uses 2 bytes per pixel instead of 4; a 1080×1920 image takes
						// 4,147,200 bytes instead of 8,294,400.
						options.inPreferredConfig = Bitmap.Config.RGB_565;

						InputStream in = cr.openInputStream(uri);
						Bitmap bmp = BitmapFactory.decodeStream(in, null, options);
						in.close();
						Drawable drawable = new BitmapDrawable(bmp);
						list_bg.setBackground(drawable);
						DeviceUUID.drawable = drawable;
					} catch (Exception e) {

						e.printStackTrace();
						Toast.makeText(context, "false\ufffd\ufffd", Toast.LENGTH_SHORT).show();
					}
				}
			}
			break;
		case 7:
			// Reads the database row stored under the fixed key passed to queryDataByMAC; if there
			// is no row, nothing changes.
			if (dbAdapter != null) {
				Cursor mCursor = dbAdapter.queryDataByMAC("112358");
				if (mCursor.moveToNext()) {
					byte[] bmdata = mCursor.getBlob(mCursor.getColumnIndex("Bitmap"));
					Bitmap bmp = tools.ByteToBitmap(bmdata);

					Bitmap bm =tools.createCircleImage(bmp, bmp.getHeight());
					Drawable drawable = new BitmapDrawable(bmp);
					list_bg.setBackground(drawable); 
					DeviceUUID.drawable = drawable;
				}
				mCursor.close();
			}
		default:
			break;
		}
	}
    /**
     * Posts a status bar notification carrying the alert text. Tapping it opens MainActivity and
     * clears the notification.
     */
    public void shownotification(String msg)
    {
        NotificationManager barmanager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        
        Notification notice = new Notification(
             R.drawable.ic_iocn_msg,
             mResources.getString(R.string.msg),
             System.currentTimeMillis());
        // FLAG_AUTO_CANCEL removes the notification when the user taps it.
        notice.flags = Notification.FLAG_AUTO_CANCEL;
        Intent appIntent = new Intent(Intent.ACTION_MAIN);
        appIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        // The component names MainActivity explicitly in the application package, so the tap opens
        // that screen as the launcher would.
        ComponentName componentName = new ComponentName("com.lorletro.fdzpq", "com.lorletro.sw001.MainActivity");
        appIntent.setComponent(componentName);
        appIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        // Request code 0 and flags 0 make every call reuse the same matching PendingIntent.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, appIntent, 0);
        
        notice.setLatestEventInfo(this,mResources.getString(R.string.Notice),msg , contentIntent);
        // The fixed id 99 makes each new alert replace the previous notification rather than add
        // another.
        barmanager.notify(99, notice);
    }
}
