/*
 * Manages one Bluetooth LE link to a tag and its phone-side alarm. connectGatt loads the
 * per-address settings from the database and opens the link. The callback built in the constructor
 * then runs service discovery, sets up notifications, starts a periodic RSSI loop on mTimeHandler,
 * and prepares the alarm player waitiingMP, which is also stored in the service's mPlayers map
 * under the address. Events go out two ways: as Handler messages to mHandler with a "deviceAddr"
 * string, and as broadcasts on STR_BROADCAST whose STR_PHOTOGRAPH extra carries an int code. On an
 * unplanned disconnect the link is closed and reopened, but close() first clears readRssiOpen so a
 * requested disconnect is not reopened.
 */
package com.lorletro.sw001;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.baidu.baidulocationdemo.LocationApplication;
import com.lorletro.fdzpq.R;
import com.lorletro.tools.DBAdapter;
import com.lorletro.tools.DeviceUUID;
import com.lorletro.tools.RingFile;
import com.lorletro.tools.SampleGattAttributes;

import java.io.IOException;
import java.util.Date;
import java.util.UUID;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class MyBluetoothGatt {
	/**
	 * readRssiRunnable adds one for each RSSI request it sends and onReadRemoteRssi subtracts one
	 * for each answer, so this counts unanswered requests; no new requests go out while it is 2 or
	 * more.
	 */
	public int num=0;//读RSSI 的计数器，超过2等于没获取到响应
    /**
     * Also read on disconnect as "the link was expected to stay up": while true, a drop can sound
     * the alarm and trigger a reconnect. closeReadRssi and close clear it.
     */
    public boolean readRssiOpen = true; //是否要打开读RSSI
	/**
	 * Threshold in dBm. connectGatt derives it from the stored alarmDistance as -(len/3+70); for
	 * example, 60 gives -(20+70) = -90.
	 */
	public int warningRssi = -130;//距离报警强度
	public int monitorRssi = -70;
	public Context context;
	public BluetoothAdapter bluetoothAdapter;
	public BluetoothLeService mBluetoothLeService;
	/**
	 * MediaPlayer volume from 0 to 1. connectGatt sets it from the stored percentage divided by
	 * 100, so 75 becomes 0.75.
	 */
	public float alarmVolume =1f;
	/**
	 * The service's mMyRssi is called on mHandler's thread with each reading, but only when the
	 * service's addrMyRssi equals this link's address.
	 */
	public interface MyRssi{
		public abstract void getRssi(int rssi);
	}
	
	/**
	 * Set after level 0x02 is written to the alert characteristic. While it is set, the next
	 * button press from the tag only clears this flag and isopenRound, then returns without
	 * ringing or taking a photo.
	 */
	public boolean isOpenRound = false;
	/**
	 * Key of the broadcast's int extra. The values sent here are 2 for a button press, 6 for
	 * services ready, 7 for disconnect or discovery failure, 10 for a failed descriptor write and
	 * 12 for a blink request.
	 */
	public final static String STR_PHOTOGRAPH = "sw001Photograph";
	public final String STR_BROADCAST ="sw001Broadcast";
	public final static int INT_PHOTOGRAPH = 2;
	public final static int SREVICE_UPDATA = 5;
	public static final String COMPANY_NAME = "Lorletro";
	//RSSI 读取间隔（毫秒）
	public int READ_RSSI_TIME = 2500; 
	public BluetoothGattCharacteristic photoCharacteristic,power_level;//photo 接收拍照的通知 power_levl手环电量
	/**
	 * Becomes CONNECTING when the link comes up, CONNECTED after a successful discovery and
	 * DISCONNECTED when the link drops.
	 */
	public int mConnectionState = STATE_DISCONNECTED;
	public static final int STATE_DISCONNECTED = 0;
	public static final int STATE_CONNECTING = 1;
	public static final int STATE_CONNECTED = 2;
	public boolean isshoudong = false;//判断是否拍照手动遥控
	public boolean iscanRuond = true;//是否正常情况搜索手机
	public boolean isReadBattry = true;//是否广播电量
	/**
	 * Set only when the weak-signal alarm starts, so signal recovery stops only an alarm that the
	 * signal itself started.
	 */
	private boolean isRssiWarning = false;
	/**
	 * Shared with the service through mPlayers, so a new instance for the same address reuses a
	 * player that may still be ringing.
	 */
	public MediaPlayer waitiingMP;
	public boolean isVibrator = false;//是否震动
	public boolean isFind = false;
	private BluetoothGatt mBluetoothGatt;
	private BluetoothDevice mLEdevice;
	public byte dataflay = 0x01;//用于控制手环是否回传数据	(0x01:回,0x00:不回)
	/**
	 * In seconds. playWaitiingRound pauses the ring after playTime*1000 ms, so the default of 600
	 * gives ten minutes.
	 */
	public int playTime =10*60;//播放铃声时间
	public boolean isDistrub = false;
	/**
	 * Quiet window, used only while isDistrub is set. The stored values override these defaults of
	 * 8:00 to 23:00.
	 */
	public int startTime = 800;
	public int endTime = 2300;
	public int myRssi;
	public String ringPath="";
	public int ringType = 0; //0:本地，1：系统;2:内部
	private DBAdapter dbAdapter;
	public RingFile mRingFile;
	public boolean isOK = false;
	public SharedPreferences settings;
	/**
	 * Only stores the collaborators and builds the callback; nothing connects until connectGatt is
	 * called.
	 */
	public MyBluetoothGatt(Context context,
			BluetoothAdapter bluetoothAdapter,
			BluetoothLeService mBluetoothLeService, Handler mHandler,
			MyBluetoothDevice mMyBluetoothDevice,DBAdapter dbAdapter) {
		this.context = context;
		settings = context.getSharedPreferences("setting", Context.MODE_PRIVATE);
		this.dbAdapter = dbAdapter;
		this.bluetoothAdapter = bluetoothAdapter;
		this.mBluetoothLeService = mBluetoothLeService;
		this.mHandler = mHandler;
		mGattCallback = new BluetoothGattCallback() {
			// fasttime is when the last button press arrived (0 means none or already handled),
			// and linktime is when the link last came up.
			private long fasttime = 0,fastdata=0,linktime = 0;
			boolean flay = true;
			// Counts consecutive readings below warningRssi. The alarm fires on the reading that
			// finds it already above 2, which is the fourth weak reading in a row: the counter
			// goes 0, 1, 2, then 3 > 2.
			private int counter = 0;//切换计数器
			private int cache = monitorRssi;

			@Override
			public void onConnectionStateChange(BluetoothGatt gatt, int status,
					int newState) {
				// Runs on every state change, so the last known coordinates are written to this
				// address's row both on connect and on loss.
				saveLocation();
				DeviceUUID.isLock = false;
				mConnectionState = status;
				if (newState == BluetoothProfile.STATE_CONNECTED) {
					readRssiOpen = true;
					Date date = new Date();
					linktime = date.getTime();
					if(mBluetoothGatt!=null){
						mConnectionState = STATE_CONNECTING;
						// Discovery is posted to mHandler with a 50 ms delay, so it runs after
						// this callback has returned.
						mHandler.postDelayed(new Runnable(){
							@Override
							public void run() {
								gatt.discoverServices();
							}
						},50);
						// Code 2 tells the handler the link is up; code 3 follows once discovery
						// succeeds, and code 4 is sent on disconnect.
						Message msg = new Message();
						msg.what = 2;
						Bundle data = new Bundle();
						data.putString("deviceAddr", ""
								+ mBluetoothGatt.getDevice().getAddress());
						msg.setData(data);
						mHandler.sendMessage(msg);
					}
				} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
					mConnectionState = STATE_DISCONNECTED;
					fasttime = 0;
					if(mBluetoothLeService!=null){
						// Marks the address as lost in the service's alarm map;
						// onServicesDiscovered sets it back to false.
						mBluetoothLeService.mAlarms.put(gatt
								.getDevice().getAddress(), true);
					}
					Bundle bundle = new Bundle();
					bundle.putString("999", gatt.getDevice().getAddress());
					bundle.putInt(STR_PHOTOGRAPH, 7);
					Intent intent = new Intent(STR_BROADCAST);
					intent.putExtras(bundle);
					context.sendBroadcast(intent);
					Message msg = new Message();
					msg.what = 4;
					Bundle data = new Bundle();
					data.putString("deviceAddr", ""
							+ gatt.getDevice().getAddress());
					msg.setData(data);
					mHandler.sendMessage(msg);
					// Removes this instance from the service's map keyed by address before any
					// reconnect below.
					mBluetoothLeService.MyBluetoothGatts.remove(gatt.getDevice().getAddress());
					// The alarm plays only if scanning is enabled, the drop was not requested, the
					// link had been up more than 6 s, nothing is ringing yet, and, when quiet
					// hours are on, the time is outside the window. For example, a link that drops
					// 4 s after connecting stays silent.
					if(iscanRuond){
						Date now = new Date();
						//连接超过6秒后断开才报警
						if(readRssiOpen){
							if(linktime!=0 &&(now.getTime() - linktime) > 6000 ){
								if(isDistrub){
									if(isOutsideDistrub()){
										if(!waitiingMP.isPlaying()&&!isshoudong){
											//手环快速找手机
											playWaitiingRound(112);
										}
									}
								}else{
									if (!waitiingMP.isPlaying()&&!isshoudong) {
										//手环快速找手机
										playWaitiingRound(112);
									}
								}
							}
						}
					}
					// Any exception from closing is swallowed, so a null mBluetoothGatt here does
					// not escape the callback. A link that dropped on its own is opened again; one
					// closed on purpose (readRssiOpen already false) or unlinked by the band is not.
					try {
						isOK = false;
						// Read before closeReadRssi clears the flag, because that value decides
						// whether to reconnect.
						boolean isLost = readRssiOpen;
						closeReadRssi();
						isReadBattry = false;
						mBluetoothGatt.close();
						mBluetoothGatt = null;
						if(isLost&&mBluetoothLeService!=null&&mAddr!=null&&!"null".equals(mAddr)&&!mBluetoothLeService.unlinkBleDevices.containsKey(mAddr)){
							mBluetoothLeService.connBLE(mAddr);
						}
					}catch(Exception e){
						
					}
				}
			}

			@Override
			public void onServicesDiscovered(BluetoothGatt gatt, int status) {
				if(gatt!=null){
					// Later reads and writes go through the instance that finished discovery.
					mBluetoothGatt = gatt;
				}
				if (status == BluetoothGatt.GATT_SUCCESS) {
					mConnectionState = STATE_CONNECTED;
					Intent intent = new Intent(STR_BROADCAST);
					intent.putExtra(STR_PHOTOGRAPH, 6);
					context.sendBroadcast(intent);
					setNotify(); // 设置Notify
					Message msg = new Message();
					msg.what = 3;
					Bundle data = new Bundle();
					data.putString("deviceAddr", ""
							+ mBluetoothGatt.getDevice().getAddress());
					msg.setData(data);
					mHandler.sendMessage(msg);
					mBluetoothLeService.mAlarms.put(gatt
							.getDevice().getAddress(),false);
					if(!readRssiOpen){
						dataflay = 0x00;
					}
					// The staggered posts write the vibration-off level at 200 ms and find-phone
					// mode at 2 s, then start the RSSI loop at 3 s. BluetoothGatt takes one
					// pending operation at a time and rejects a write while another is in flight.
					num = 0;
					//获取手环的信号强度
					mTimeHandler.postDelayed(readRssiRunnable, 3000);
					/**
					 * 设置手环进入找手机模式
					 */
					mTimeHandler.postDelayed(new Runnable(){

						@Override
						public void run() {
							switchCamearAndFind((byte) 1);
						}},2000);
					mTimeHandler.postDelayed(new Runnable(){

						@Override
						public void run() {
							openRound((byte) 0x00);//关闭振动
						}
						
					}, 200);
					
					// If a player for this address already exists, it is reused and paused;
					// otherwise a new one is built from the ring settings that connectGatt loaded.
					if(mBluetoothLeService.mPlayers.containsKey(gatt.getDevice().getAddress())){
						MediaPlayer mPlayer = mBluetoothLeService.mPlayers.get(gatt.getDevice().getAddress());
						if(mPlayer!=null){
							waitiingMP = mPlayer;
							if(waitiingMP.isPlaying()){
								waitiingMP.pause();
							}
						}
					}else{
						try {
							setWaitiingMP(mRingFile);
						} catch (IllegalArgumentException e) {
							e.printStackTrace();
						} catch (SecurityException e) {
							e.printStackTrace();
						} catch (IllegalStateException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					// Set only after the full setup has run; it is cleared again on disconnect.
					isOK = true;
				} else {
					Intent intent = new Intent(STR_BROADCAST);
					intent.putExtra(STR_PHOTOGRAPH, 7);
					context.sendBroadcast(intent);
				}
			}

			@Override
			public void onDescriptorWrite(BluetoothGatt gatt,
					BluetoothGattDescriptor descriptor, int status) {
				if (status != BluetoothGatt.GATT_SUCCESS) {
					Intent intent = new Intent(STR_BROADCAST);
					intent.putExtra(STR_PHOTOGRAPH, 10);
					context.sendBroadcast(intent);
				}
				super.onDescriptorWrite(gatt, descriptor, status);
			}

			@Override
			public void onCharacteristicChanged(BluetoothGatt gatt,
					BluetoothGattCharacteristic characteristic) {
				if (characteristic != null) {
					// The first byte is read as unsigned. A 1 or 2 is a button press; a 0 ends a
					// press.
					int data = characteristic.getIntValue(
							BluetoothGattCharacteristic.FORMAT_UINT8, 0);
					if (data == 1 || data == 2) {// 拍照
						Date now = new Date();
						fasttime = now.getTime();
						if(isOpenRound){
							Log.e("\ufffd\ufffd\ufffd\ufffd", "------>false");
							isOpenRound = false;
							isopenRound = false;
							return;
						}
						//手环找手机
						playWaitiingRound(110);
						fastdata = now.getTime();
						Intent intent = new Intent(STR_BROADCAST);
						intent.putExtra(STR_PHOTOGRAPH, INT_PHOTOGRAPH);
						context.sendBroadcast(intent);
						// Sends Android key code 27, KEYCODE_CAMERA, through the shell so an open
						// camera app takes a picture.
						String keyCommand = "input keyevent 27"; 
						Runtime runtime = Runtime.getRuntime(); 
						try {
							runtime.exec(keyCommand);
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					if (data == 0) {// 手环找手机
						Date now = new Date();
						// A 0 that arrives more than 3 s after the last press disconnects the
						// link. For example, a press at t=0 followed by a 0 at t=3.5 s does this.
						// The address is put in unlinkBleDevices, and the disconnect handler
						// checks that map and skips the reconnect.
						if ((now.getTime() - fasttime > 3000) && fasttime > 0) {
							Intent intent = new Intent(STR_BROADCAST);
							intent.putExtra(STR_PHOTOGRAPH, 7);
							context.sendBroadcast(intent);
							stopLEService();
							mBluetoothLeService.unlinkBleDevices.put(gatt.getDevice().getAddress(), gatt.getDevice().getAddress());
							fasttime = 0;
						}
					}
				}
			};
			
			@Override
			public void onCharacteristicWrite(BluetoothGatt gatt,
					BluetoothGattCharacteristic characteristic, int status) {
				Log.e("\u0434\ufffd\ufffd", "" + characteristic.getUuid().toString());
				// When a write to ffd3 (see openFlightMode) completes, the mode on ffd1 follows
				// it: 0x02 sets ffd1 to 0 and any other value sets it to 1.
				if(characteristic.getUuid().toString().equals("0000ffd3-0000-1000-8000-00805f9b34fb")){
					byte[] data = characteristic.getValue();
					Log.e("","---"+data[0]);
					if(data!=null&&data.length>0){
						if(data[0] == 0x02){
							switchCamearAndFind((byte)0);
						}else{
							switchCamearAndFind((byte)1);
						}
					}
				}
				super.onCharacteristicWrite(gatt, characteristic, status);
			}

			@Override
			public void onCharacteristicRead(BluetoothGatt gatt,
					BluetoothGattCharacteristic characteristic, int status) {
				if ("00002a19-0000-1000-8000-00805f9b34fb".equals(characteristic
						.getUuid().toString())) { // 电量
					byte[] data = characteristic.getValue();
					if (data != null) {
						int length = data.length;
					}
				}
			}

			@Override
			public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
				// Marks one outstanding request as answered for readRssiRunnable.
				myRssi = rssi;
				num--;
				// rssi 低于 warningRssi 连续多次就报警，恢复后解除报警
				if (rssi <= 100) {
					mHandler.post(new Runnable(){
						public void run() {
							if (mBluetoothLeService.mMyRssi != null && mAddr.equals(mBluetoothLeService.addrMyRssi)) {
								mBluetoothLeService.mMyRssi.getRssi(myRssi);
							}
						}
					});
					if (rssi < warningRssi) {
						if (counter > 2) {
							if (!waitiingMP.isPlaying()) {
								//手环找手机
								playWaitiingRound(113);
								opentwinkling(0, gatt.getDevice().getAddress());
								openRound((byte) 0x02);
								isRssiWarning = true;
							}
						}
						monitorRssi = rssi;
						counter++;
					} else if (rssi > warningRssi - 5|| rssi > -21) {
						counter = 0;
						// A ringing alarm stops only once the signal is 5 above the threshold, so
						// readings hovering at the threshold do not make it flap.
						if (isRssiWarning && rssi > warningRssi + 5) {
							closeWaitiingRound();
							isRssiWarning = false;
							openRound((byte) 0x00);
						}
					}
				}
			}
		};
	}

	/**
	 * Applies to the current player at once; players built later take the value in setWaitiingMP.
	 */
	public void setAlarmVolume(float alarmVolume){
		this.alarmVolume = alarmVolume;
		if(waitiingMP!=null){
			waitiingMP.setVolume(alarmVolume, alarmVolume);
		}
	}
	/**
	 * 读手环RSSI线程
	 */
	public Runnable readRssiRunnable = new Runnable() {
		// Reschedules itself every READ_RSSI_TIME whatever happens, until closeReadRssi removes
		// it. If num sits at 2 for five ticks in a row (about 12.5 s at 2500 ms), num is reset so
		// requests resume. During quiet hours no request is sent, but num still rises.
		public void run() {
			if(mBluetoothGatt!=null){
				Log.e("", "\ufffd\ufffd\ufffd\ufffd\ufffd\u0221RSSI "+mBluetoothGatt.getDevice().getAddress()+""+readRssiOpen+num);
			}
			if (readRssiOpen && num < 2) {
				if (isDistrub) {
					if (isOutsideDistrub()) {
						getDeviceRssi();
					}
				} else {
					getDeviceRssi();
				}
				num++;
				if(num>10){
					num = 0;
				}
			}
			if(num==2){
				shownum++;
			}else{
				shownum = 0;
			}
			//连续多次没有 RSSI 响应时重置计数器
			if(shownum>4){
				num = 0;
			}
			mTimeHandler.postDelayed(this, READ_RSSI_TIME);
		}
	};
	private int shownum = 0;
	private boolean isreadBattryRun = false;
	private BluetoothGattCallback mGattCallback;
	public BluetoothGattCallback getmGattCallback() {
		return mGattCallback;
	}
	private String mAddr  = "";
	public void setmGattCallback(BluetoothGattCallback mGattCallback) {
		this.mGattCallback = mGattCallback;
	}
	/**
	 * Handler(Callback) binds to the Looper of the thread that builds this object. Its callback
	 * handles no messages, so it is used only to post the delayed runnables.
	 */
	private Handler mHandler, mTimeHandler = new Handler(new Handler.Callback(){
		@Override
		public boolean handleMessage(Message msg) {
			return false;
		}});
	public BluetoothGatt getmBluetoothGatt() {
		return mBluetoothGatt;
	}
	
	public BluetoothDevice getmLEdevice() {
		return mLEdevice;
	}
	@SuppressLint("NewApi")
	public void connectGatt(String address) {
		if (bluetoothAdapter != null) {
			mAddr = address;
			mLEdevice = bluetoothAdapter.getRemoteDevice(address);
			mBluetoothGatt = mLEdevice.connectGatt(context, false,
					mGattCallback);
			Cursor cursor = dbAdapter.queryDataByMAC(address);
			mRingFile = new RingFile();
			if (cursor.moveToNext()) {
				String path = cursor.getString(cursor.getColumnIndex("Ringinfo"));
				int num = cursor.getInt(cursor.getColumnIndex("RingType"));
				playTime = cursor.getInt(cursor.getColumnIndex("alarmTime"));
				startTime = cursor.getInt(cursor.getColumnIndex("StartTime"));
				endTime = cursor.getInt(cursor.getColumnIndex("EndTime"));
				int len = cursor.getInt(cursor.getColumnIndex("alarmDistance"));
				warningRssi = -(len/3+70);
				int iVolume = cursor.getInt(cursor.getColumnIndex("alarmVolume"));
				alarmVolume = iVolume/100F;
				Log.e("\ufffd\ufffd\ufffd\ufffd", ""+alarmVolume);
				mRingFile.ringPath = path;
				ringType = num;
				ringPath = path;
				mRingFile.type = num;
				// Any non-zero stored value turns the flag on.
				if(cursor.getInt(cursor.getColumnIndex("Vibrator"))==0){
					isVibrator = false;
				}else{
					isVibrator = true;
				}
				if(cursor.getInt(cursor.getColumnIndex("DoNotDisturb"))==0){
					isDistrub = false;
				}else{
					isDistrub = true;
				}
			}
			cursor.close();
		}
	}
	/**
	 * Only asks to disconnect; the cleanup runs later in onConnectionStateChange.
	 */
	public void stopLEService() {
		if (mBluetoothGatt != null) {
			mBluetoothGatt.disconnect();
		}
	}
	/**
	 * The last byte written to ffd1. switchCamearAndFind skips a value equal to it, and the
	 * starting -1 makes sure the first write is always sent.
	 */
	private int flayNum = -1;
	public void switchCamearAndFind(byte flay) {
		if(flayNum!=flay){
			if (mBluetoothGatt == null) {
				return;
			}
			UUID ser_uuid = UUID.fromString("0000ffd0-0000-1000-8000-00805f9b34fb");
			UUID cil_uuid = UUID.fromString("0000ffd1-0000-1000-8000-00805f9b34fb");
	
			BluetoothGattService myService = mBluetoothGatt.getService(ser_uuid);
			if (myService != null) {
				BluetoothGattCharacteristic cli = myService
						.getCharacteristic(cil_uuid);
				if (cli != null) {
					cli.setValue(new byte[]{flay});
					mBluetoothGatt.writeCharacteristic(cli);
					flayNum = flay;
				}
			}
		}
	}
	private boolean isopenRound = false;
	/**
	 * Writes to the standard Immediate Alert service (0x1802) and its Alert Level characteristic
	 * (0x2A06), where 0x00 means no alert and 0x02 means high alert. Each call alternates between
	 * the two levels. The toggle advances before the null check, so it moves even when there is no
	 * link.
	 */
	public boolean openRound() {
		if(!DeviceUUID.isCamera){
			byte flay;
			flay = isopenRound?(byte) 0x0:(byte) 0x02;
			isopenRound = !isopenRound;
			if (mBluetoothGatt == null) {
				return false;
			}
			UUID ser_uuid = UUID.fromString("00001802-0000-1000-8000-00805f9b34fb");
			UUID cil_uuid = UUID.fromString("00002a06-0000-1000-8000-00805f9b34fb");
	
			BluetoothGattService myService = mBluetoothGatt.getService(ser_uuid);
			if (myService != null) {
				BluetoothGattCharacteristic cli = myService
						.getCharacteristic(cil_uuid);
				if (cli != null) {
					cli.setValue(new byte[]{flay});
					boolean b = mBluetoothGatt.writeCharacteristic(cli);
					if(flay == 0x02){
						isOpenRound = true;
					}else if(flay == 0x00){
						isOpenRound = false;
					}
					return b;
				}
			}
			return false;
		}else{
			return false;
		}
	}
	
	/**
	 * Same write, but with the level given by the caller. Only levels 0x00 and 0x02 change
	 * isOpenRound.
	 */
	public boolean openRound(byte flay) {
		if(!DeviceUUID.isCamera){
			if (mBluetoothGatt == null) {
				return false;
			}
			UUID ser_uuid = UUID.fromString("00001802-0000-1000-8000-00805f9b34fb");
			UUID cil_uuid = UUID.fromString("00002a06-0000-1000-8000-00805f9b34fb");
	
			BluetoothGattService myService = mBluetoothGatt.getService(ser_uuid);
			if (myService != null) {
				BluetoothGattCharacteristic cli = myService
						.getCharacteristic(cil_uuid);
				if (cli != null) {
					cli.setValue(new byte[]{flay});
					boolean b = mBluetoothGatt.writeCharacteristic(cli);
					if(flay == 0x02){
						isOpenRound = true;
					}else if(flay == 0x00){
						isOpenRound = false;
					}
					return b;
				}
			}
			return false;
		}else{
			return false;
		}
	}
	/**
	 * Enables button notifications on ffe1: first locally, then on the tag by writing the client
	 * configuration descriptor. A failed descriptor write is reported as broadcast code 10.
	 */
	public void setNotify() {
		UUID suuid = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
		UUID cuuid = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
		if (mBluetoothGatt != null) {
			BluetoothGattService mService = mBluetoothGatt.getService(suuid);
			if (mService != null) {
				photoCharacteristic = mService.getCharacteristic(cuuid);
				mBluetoothGatt
						.setCharacteristicNotification(photoCharacteristic,
								true);
				BluetoothGattDescriptor descriptor = photoCharacteristic
						.getDescriptor(UUID
								.fromString(SampleGattAttributes.CLIENT_CHARACTERISTIC_CONFIG));
				descriptor
						.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
				mBluetoothGatt.writeDescriptor(descriptor);
			}
		}
	}

	public boolean readRSSI() {
		if (mBluetoothGatt == null) {
			return false;
		}
		return mBluetoothGatt.readRemoteRssi();
	}

	/**
	 * Drops the references without disconnecting or closing the GATT link.
	 */
	public void release() {
		mBluetoothGatt = null;
		mLEdevice = null;
		mGattCallback = null;
	}

	/**
	 * 获得该蓝牙模块对象是否无效
	 * @return
	 */
	public boolean isUnfruitfully() {
		return mBluetoothGatt == null;
	}
	
	public void openReadRssi(){
		readRssiOpen = true;
	}
	/**
	 * Removing the pending run stops the loop; onServicesDiscovered posts it again.
	 */
	public void closeReadRssi(){
		readRssiOpen = false;
		mTimeHandler.removeCallbacks(readRssiRunnable);
	}
	//获取信号强度
	public boolean getDeviceRssi(){
		boolean flay = false;
		try{
			if(mBluetoothGatt == null){
				return false;
			}else{
				flay = mBluetoothGatt.readRemoteRssi();
			}
		}catch(Exception e){
			Log.e("@@##","mBluetoothGatt.readRemoteRssi  \ufffd\ufffd\ufffd\ufffd");
		}
		return flay;
	}
	/**
	 * 来电铃声或者手环找手机
	 */
	private int playNum = 0;
	/**
	 * If the alarm is ringing, it is paused and message 111 is sent; otherwise a start message
	 * with the given code is sent. For 112 only the message goes out and the local player is not
	 * started.
	 */
	public void playWaitiingRound(int what){//110:来点，111：停止，112：找手机，113：报警器
		if(!DeviceUUID.isCamera){
			if (waitiingMP.isPlaying()) {
				waitiingMP.pause();
				if (isVibrator) {
					mBluetoothLeService.doVibrator(false);// 关闭手机震动
				}
				Message msg = new Message();
				msg.what = 111;
				Bundle data = new Bundle();
				data.putString("deviceAddr",
						"" + mBluetoothGatt.getDevice().getAddress());
				msg.setData(data);
				mHandler.sendMessage(msg);
			} else {
				playNum++;
				// Each start gets a number, and the auto-stop timer acts only if no later start
				// has happened. For example, start 1 is stopped and start 2 begins; when start 1's
				// timer fires it sees 1 != 2 and leaves start 2 playing.
				final int pnum = playNum;
				
				Message msg = new Message();
				msg.what = what;
				Bundle data = new Bundle();
				data.putString("deviceAddr",
						"" + mBluetoothGatt.getDevice().getAddress());
				data.putInt("playtime", playTime);
				data.putBoolean("isVibrator", isVibrator);
				msg.setData(data);
				mHandler.sendMessage(msg);
				if (what != 112) {
					waitiingMP.seekTo(0);
					waitiingMP.start();
					mTimeHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							if (waitiingMP.isPlaying()&&pnum == playNum) {
								waitiingMP.pause();
								mBluetoothLeService.doVibrator(false);
							}
						}
					}, playTime * 1000);
					if (isVibrator) {
						mBluetoothLeService.doVibrator(true);
					}
				}
			}
		}
	}

	/**
	 * 关闭去电铃声 同时关闭震动
	 */
	public void closeWaitiingRound() {
		try {
			if (waitiingMP != null && waitiingMP.isPlaying()) {
				waitiingMP.pause();
				mBluetoothLeService.doVibrator(false);
				if(mLEdevice!=null){
					opentwinkling(3, mLEdevice.getAddress());
				}
			}
		} catch (Exception e) {
		}

	}
	public void close() {
		// A link closed on purpose (tag switched off or deleted) is not opened again on disconnect.
		readRssiOpen = false;
		try {
			if (waitiingMP.isPlaying()) {
				waitiingMP.pause();
			}
			mBluetoothGatt.disconnect();
			mBluetoothGatt.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Asks the receiver to blink the tag's indicator. The type sent here is 0 when the weak-signal
	 * alarm starts and 3 when the alarm is stopped.
	 */
	public void opentwinkling(int type,String addr){
		Bundle bundle = new Bundle();
		bundle.putString("999", addr);
		bundle.putInt("type", type);
		Intent intent = new Intent(STR_BROADCAST);
		intent.putExtra(STR_PHOTOGRAPH, 12);
		intent.putExtras(bundle);
		context.sendBroadcast(intent);
	}
	/**
	 * Writes 0x02 to turn the mode on or 0x00 to turn it off; onCharacteristicWrite then updates
	 * ffd1 to match.
	 */
	public void openFlightMode(boolean b){
		byte flay = 0x00;
		if(b){
			flay = 0x02;
		}
		writeCharacteristic("0000ffd0-0000-1000-8000-00805f9b34fb", "0000ffd3-0000-1000-8000-00805f9b34fb", new byte[]{flay});
	}
	/**
	 * Sends the address to mHandler with any message code, the same way the callback does.
	 */
	public void setMsg(String addr,int what){
		Message msg = new Message();
		msg.what = what;
		Bundle data = new Bundle();
		data.putString("deviceAddr", "" + addr);
		msg.setData(data);
		mHandler.sendMessage(msg);
	}
	/**
	 * True when alarms are allowed, which is outside the quiet window.
	 * Times are packed as h*100+m, so 8:00 is 800 and 23:00 is 2300.
	 */
	public boolean isOutsideDistrub() {
		// Bounds are exclusive, so 8:00 exactly counts as outside the window. When start and end
		// are equal, the method returns false, so with quiet hours on no alarm or RSSI read
		// happens. For a window that wraps past midnight, such as 2300 to 700, 1:30 gives 130 <
		// 700, which is inside the window, so the result is false.
		boolean inDistrub = false;
		if(startTime==endTime){
			return false;
		}
		Date date = new Date();
		int h = date.getHours();
		int m = date.getMinutes();
		int time = h * 100 + m;
		Log.e("", ""+time);
		if (startTime < endTime) {
			if (time > startTime && time < endTime) {
				inDistrub = true;
			}
		} else {
			if (time > startTime || time < endTime) {
				inDistrub = true;
			}
		}
		return !inDistrub;
	}
	
	/**
	 * Returns false if there is no link, no such service or no such characteristic; otherwise it
	 * returns what BluetoothGatt.writeCharacteristic reports.
	 */
	public synchronized boolean writeCharacteristic(String serviceUUID,String characteristicUUID,byte[] flay){
		boolean result = false;
		UUID suuid = UUID.fromString(serviceUUID);
		UUID cuuid = UUID.fromString(characteristicUUID);
		if (mBluetoothGatt != null) {
			BluetoothGattService mService = mBluetoothGatt.getService(suuid);
			if (mService != null) {
				BluetoothGattCharacteristic cli = mService.getCharacteristic(cuuid);
				if(cli!=null){
					cli.setValue(flay);
					result = mBluetoothGatt.writeCharacteristic(cli);
				}
			}
		}
		return result;
	}

	/**
	 * Writes only once a location fix exists. The row is keyed by mAddr, which is an empty string
	 * until connectGatt sets it.
	 */
	public void saveLocation() {
		if(LocationApplication.isOK){
			ContentValues values = new ContentValues();
			values.put("longitude", LocationApplication.Longitude);
			values.put("latitude", LocationApplication.Latitude);
			dbAdapter.updateOneData(mAddr, values);
			Log.e("","saveLocation");
		}
	}
	/**
	 * Type 0 plays a file path and prepares asynchronously, so the player is not ready when this
	 * returns. Type 1 parses ringPath as a raw resource id, and a parse failure keeps the old
	 * player. A null ring file or any other type uses the bundled bark sound. The player that
	 * results is always registered in mPlayers under this address.
	 */
	public void setWaitiingMP(RingFile ringFile) throws IllegalArgumentException, SecurityException,
	IllegalStateException, IOException{
		Log.e("", "setWaitiingMP1111!!!");
		if(waitiingMP==null){
			waitiingMP = new MediaPlayer();
		}
		if (waitiingMP.isPlaying()) {
			waitiingMP.pause();
		}

		if(ringFile==null){
			waitiingMP.stop();
			waitiingMP.reset();
			waitiingMP = MediaPlayer.create(context, R.raw.bark);
			waitiingMP.setVolume(alarmVolume, alarmVolume);
			waitiingMP.setLooping(true);
		}else{
			switch (ringFile.type) {
			case 0: // 本地选取
				Log.e("", "mRingFile.ringPath ----"+mRingFile.ringPath);
				waitiingMP.stop();
				waitiingMP.reset();
				waitiingMP.setDataSource(ringFile.ringPath);
				waitiingMP.setVolume(alarmVolume, alarmVolume);
				waitiingMP.setLooping(true);
				waitiingMP.prepareAsync();
				break;
			case 1:// 默认
				try{
					waitiingMP = MediaPlayer.create(context,
							Integer.parseInt(ringFile.ringPath));
					waitiingMP.setVolume(alarmVolume, alarmVolume);
					waitiingMP.setLooping(true);
				}catch(Exception e){
				}
				break;
			default:
				waitiingMP = MediaPlayer.create(context, R.raw.bark);
				waitiingMP.setVolume(alarmVolume, alarmVolume);
				waitiingMP.setLooping(true);
				break;
			}
		}
		mBluetoothLeService.mPlayers.put(mAddr, waitiingMP);
	}
}
