/*
 * Lets the user pick the alert sound for one BLE device, whose address comes in the "DeviceAdrr"
 * intent extra, from the list returned by tools.getRingFiles(). onCreate reads that device's
 * stored RingType and Ringinfo to work out ShowName, the entry to mark as chosen. MyAdapter marks
 * any row whose name or path equals ShowName. A tap saves the choice to the database and hands it
 * to the device's MyBluetoothGatt in the bound BluetoothLeService when one exists. It also
 * previews the sound on the shared MediaPlayer for up to 10 seconds. The service bound in
 * initialize() is unbound in onDestroy.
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
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorletro.fdzpq.R;
import com.lorletro.tools.DBAdapter;
import com.lorletro.tools.RingFile;
import com.lorletro.tools.tools;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class RingListActivity extends Activity {

	public DBAdapter dbAdapter;
	public MyAdapter myAdapter;
	public ListView list_rings;
	public ImageView img_ring_back;
	public ArrayList<RingFile> mRingFiles;
	public MyAdapterViewHolder mViewHolder;
	private Context mContext;
	private ServiceConnection sc;
	private BluetoothLeService mBluetoothLeService;
	private BluetoothAdapter mBluetoothAdapter;
	/**
	 * Only the length of this prefix is used, to cut the folder off a stored type 0 path.
	 */
	private String strRingtoneFolder = "/system/media/audio/ringtones";
	private String strAlarmFolder = "/sdcard/music/alarms";
	private String strNotificationFolder = "/sdcard/music/notifications";
	/**
	 * Name or raw Ringinfo of the chosen ring. getView compares every row's ringName and ringPath
	 * against it.
	 */
	public String ShowName = "";
	public boolean isPrepared = false;
	/**
	 * One player serves every preview, but a type 1 tap replaces it with a new instance.
	 */
	public MediaPlayer mp = new MediaPlayer();
	public Handler mHandler = new Handler();
	public String mDeviceAdrr = "";
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.ring_list);
		
		mDeviceAdrr = getIntent().getStringExtra("DeviceAdrr");
		
		dbAdapter = DBAdapter.init(this);
		dbAdapter.open();
		
		mContext = getApplicationContext();
		list_rings=(ListView) findViewById(R.id.list_rings);
		img_ring_back=(ImageView) findViewById(R.id.img_ring_back);
		
		ShowName = "";
		// With no row for this address, ShowName keeps its initial value.
		Cursor cursor=dbAdapter.queryDataByMAC(mDeviceAdrr);
		if(cursor.moveToNext()){
			int num = cursor.getInt(cursor.getColumnIndex("RingType"));
			if(num==0){
				String path=cursor.getString(cursor.getColumnIndex("Ringinfo"));
				// The length test keeps substring in range. For
				// "/system/media/audio/ringtones/Beep.ogg" the prefix is 29 characters, so the cut
				// starts at 30 (skipping the slash) and gives "Beep.ogg".
				if(!"".equals(path) && path.length()>strRingtoneFolder.length()){
					ShowName = path.substring(strRingtoneFolder.length()+1, path.length());
				}
			}else{
				// Other types keep Ringinfo as is, so getView matches it against ringPath instead
				// of ringName.
				ShowName=cursor.getString(cursor.getColumnIndex("Ringinfo"));
			}
		}
		cursor.close();
		
		mRingFiles = tools.getRingFiles();
		setAdapterData();
		
		list_rings.setOnItemClickListener(myOnItemClickListener);
		
		img_ring_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		
		// The binding connects asynchronously, so mBluetoothLeService stays null for taps made
		// before onServiceConnected, and those taps skip the device update.
		initialize();
	}
	/**
	 * Any key, including Back, stops a playing preview before the default handling runs.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(mp!=null && mp.isPlaying()){
			mp.stop();
			mp.reset();
		}
		return super.onKeyDown(keyCode, event);
	}
	public AdapterView.OnItemClickListener myOnItemClickListener=new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
			
			// Each tap drops the stop an earlier tap queued and queues its own, so the preview
			// stops 10 seconds after the last tap.
			mHandler.removeCallbacksAndMessages(null);
			mHandler.postDelayed(new Runnable() {
				public void run() {
						if(mp!= null && mp.isPlaying()){
							mp.pause(); 
							mp.stop();
							mp.reset();
						}
				}
			}, 10000);
			
			RingFile mRingFile = myAdapter.getRingFile(position);
			
			if(mRingFile!=null){
				// The holder is null for a ring whose row getView has never drawn; then nothing is
				// marked, saved or played.
				MyAdapterViewHolder mMyAdapterViewHolder = myAdapter.getMyAdapterViewHolders(mRingFile.ringName);

				if(mBluetoothLeService!=null){
					MyBluetoothGatt mMyBluetoothGatt = mBluetoothLeService.MyBluetoothGatts.get(mDeviceAdrr);
					if(mMyBluetoothGatt!=null){
						try {
							// Both the field and setWaitiingMP receive the choice; the IOException
							// catch shows that setWaitiingMP can do I/O.
							mMyBluetoothGatt.mRingFile=mRingFile;
							mMyBluetoothGatt.setWaitiingMP(mRingFile);
							Log.e("","mMyBluetoothGatt.setWaitiingMP(mRingFile);");
						} catch (IllegalArgumentException e) {
							Log.e("","11"+e.getMessage());
						} catch (SecurityException e) {
							Log.e("","22"+e.getMessage());
							e.printStackTrace();
						} catch (IllegalStateException e) {
							Log.e("","33"+e.getMessage());
							e.printStackTrace();
						} catch (IOException e) {
							Log.e("","44"+e.getMessage());
							e.printStackTrace();
						}
					}
				}
				
				if(mMyAdapterViewHolder!=null){
					// mViewHolder is the row marked last, so hiding its check leaves a single
					// visible check mark.
					if(mViewHolder!=null){
						mViewHolder.ring_check.setVisibility(View.GONE);
					}
					mMyAdapterViewHolder.ring_check.setVisibility(View.VISIBLE);
					mViewHolder=mMyAdapterViewHolder;
					ShowName = mRingFile.ringName;
					ContentValues newValues = new ContentValues();
					newValues.put("RingType",mRingFile.type);
					newValues.put("Ringinfo",mRingFile.ringPath);
					// Saving the type and path lets the next onCreate rebuild ShowName for this
					// device.
					dbAdapter.updateOneData(mDeviceAdrr, newValues);
					// A type 0 ring is a file path. The player is reset, given the path, prepared
					// synchronously and started, and any failure is only printed.
					if(mRingFile.type==0){
						try {
							mp.stop();
							mp.reset();
							isPrepared=false;
							mp.setDataSource(mRingFile.ringPath); 
							mp.setVolume(0.5f, 0.5f);
							mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
								@Override
								public void onPrepared(MediaPlayer player) {
									isPrepared = true;
								}
							});
							mp.prepare(); 
							mp.start();
						} catch (IllegalArgumentException e) {
							e.printStackTrace();
						} catch (SecurityException e) {
							e.printStackTrace();
						} catch (IllegalStateException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						} 
					}else if(mRingFile.type==1){
						mp.stop();
						mp.reset();
						mp.release();
					    mp = MediaPlayer.create(mContext, Integer.parseInt(mRingFile.ringPath));  
						mp.setVolume(0.5f, 0.5f);
						mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
							@Override
							public void onPrepared(MediaPlayer player) {
					        	isPrepared = true;
							}
						});
					    mp.start(); 
					}  
				}
		}
	}
	};
	/**
	 * addRingFiles(ArrayList) makes the adapter use mRingFiles itself as its backing list rather
	 * than a copy.
	 */
	private void setAdapterData() {
		if(myAdapter==null){
			myAdapter=new MyAdapter();
		}
		myAdapter.addRingFiles(mRingFiles);
		list_rings.setAdapter(myAdapter);
		myAdapter.notifyDataSetChanged();
	}
	/**
	 * Drops the pending stop before releasing the player, and unbinds through the application
	 * context that initialize used to bind.
	 */
	protected void onDestroy() {
		super.onDestroy();
		mHandler.removeCallbacksAndMessages(null);
		mp.release();
		getApplicationContext().unbindService(sc);
	}
	@SuppressLint("NewApi")
	public void initialize(){
	        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
	        mBluetoothAdapter = bluetoothManager.getAdapter();
		sc = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
				if (mBluetoothLeService == null) {
					
				}
			}
			@Override
			public void onServiceDisconnected(ComponentName name) {
			}
		};
		Intent gattServiceIntent = new Intent(getApplicationContext(),BluetoothLeService.class);
		getApplicationContext().bindService(gattServiceIntent, sc, BIND_AUTO_CREATE);
	}
	/**
	 * Besides the ring list, the adapter maps each ringName to the view holder getView last used
	 * for it; the click handler uses that map to move the check mark.
	 */
	private class MyAdapter extends BaseAdapter {
		private ArrayList<RingFile> myRingFiles;
		private LayoutInflater mInflator;
		private HashMap<String,MyAdapterViewHolder> MyAdapterViewHolders;
		public MyAdapter() {
			super();
			myRingFiles = new ArrayList<RingFile>();
			MyAdapterViewHolders=new HashMap<String, MyAdapterViewHolder>();
			mInflator = RingListActivity.this.getLayoutInflater();
		}
		public RingFile getRingFile(int position) {
			return myRingFiles.get(position);
		}
		public MyAdapterViewHolder getMyAdapterViewHolders(String ringName) {
			if(MyAdapterViewHolders.containsKey(ringName)){
				return MyAdapterViewHolders.get(ringName);
			}
			return null;
		}
		/**
		 * Appends only when the list does not already contain an equal RingFile; null is ignored.
		 */
		public void addRingFiles(RingFile ringFile) {
			if(ringFile!=null){
				if(!myRingFiles.contains(ringFile)){
					myRingFiles.add(ringFile);
				}
			}
		}
		/**
		 * Replaces the backing list by reference; a null argument leaves the current list in
		 * place.
		 */
		public void addRingFiles(ArrayList<RingFile> mRingFiles) {
			if(mRingFiles!=null){
				myRingFiles=mRingFiles;
			}
		}
		public void clear() {
			myRingFiles.clear();
		}
		@Override
		public int getCount() {
			return myRingFiles.size();
		}
		@Override
		public Object getItem(int i) {
			return myRingFiles.get(i);
		}
		@Override
		public long getItemId(int i) {
			return i;
		}
		@Override
		public View getView(int i, View view, ViewGroup viewGroup) {
			// This new holder is used only when a fresh view is inflated; for a recycled view the
			// holder stored in its tag replaces it.
			MyAdapterViewHolder mMyAdapterViewHolder=new MyAdapterViewHolder();
			RingFile mRingFile = myRingFiles.get(i);
			if (view == null) {
				view = mInflator.inflate(R.layout.ring_listitem, null);
				
				mMyAdapterViewHolder.item_ring_name = (TextView) view.findViewById(R.id.ring_name);
				mMyAdapterViewHolder.ring_check = (ImageView) view.findViewById(R.id.ring_check);
				
				view.setTag(mMyAdapterViewHolder);
			} else {
				mMyAdapterViewHolder = (MyAdapterViewHolder) view.getTag();
			}
			
			mMyAdapterViewHolder.item_ring_name.setText(""+mRingFile.ringName);
			
			MyAdapterViewHolders.put(mRingFile.ringName, mMyAdapterViewHolder);
			
			// The name test covers type 0 choices and taps; the path test covers rings whose raw
			// Ringinfo was loaded in onCreate. A match also becomes mViewHolder, so the next tap
			// can clear it.
			if(ShowName.equals(mRingFile.ringName)){
				mMyAdapterViewHolder.ring_check.setVisibility(View.VISIBLE);
				mViewHolder=mMyAdapterViewHolder;
			}else if(ShowName.equals(mRingFile.ringPath)){
				mMyAdapterViewHolder.ring_check.setVisibility(View.VISIBLE);
				mViewHolder=mMyAdapterViewHolder;
			}else{
				mMyAdapterViewHolder.ring_check.setVisibility(View.GONE);
			}
			return view;
		}
	}
	public static class MyAdapterViewHolder {
		public  TextView item_ring_name;
		public  ImageView ring_check;
	}
}
