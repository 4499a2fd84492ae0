package com.lorletro.sw001;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.baidu.baidulocationdemo.LocationApplication;
import com.lorletro.tools.DBAdapter;
import com.lorletro.tools.DBTable;
import com.lorletro.tools.DeviceUUID;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The test's host: the phone's Bluetooth with the bound service, and a tag built from Robolectric's
 * shadows with the services the app talks to (ffe0/ffe1 button, ffd0/ffd1/ffd3 mode, 1802/2a06
 * alert).
 */
public class Tag {
	public static final String ADDR = "00:11:22:33:44:55";
	public static final UUID FFE1 = uuid("ffe1"), FFD1 = uuid("ffd1"), FFD3 = uuid("ffd3"), ALERT = uuid("2a06");

	public static UUID uuid(String s) {
		// A 16-bit id is expanded against the Bluetooth base UUID: "ffe1" gives
		// 0000ffe1-0000-1000-8000-00805f9b34fb.
		return UUID.fromString("0000" + s + "-0000-1000-8000-00805f9b34fb");
	}

	/** Clears what the app keeps in statics, so each test starts as a fresh process does. */
	public static void reset() {
		// Without this, DBAdapter.init would hand back the instance and database of the previous
		// test's application.
		ReflectionHelpers.setStaticField(DBAdapter.class, "mDBAdapter", null);
		DeviceUUID.isCamera = false;
		DeviceUUID.style = 0;
		DeviceUUID.imgId = "";
		DeviceUUID.drawable = null;
		LocationApplication.mMyCallBack = null;
		LocationApplication.Latitude = 0;
		LocationApplication.Longitude = 0;
		LocationApplication.isOK = false;
		LocationApplication.isOpenGBS = false;
		// Every media source reports a 500 ms duration and no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(src -> new ShadowMediaPlayer.MediaInfo(500, 0));
	}

	public static BluetoothAdapter adapter() {
		Application app = RuntimeEnvironment.getApplication();
		return ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
	}

	/** Switches Bluetooth on and lets bindService hand over the service as Android would. */
	public static BluetoothLeService bind() {
		// Reset runs first, so every test that binds starts from cleared statics.
		reset();
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(adapter()).setEnabled(true);
		BluetoothLeService service = Robolectric.setupService(BluetoothLeService.class);
		// Each bindService for this component gets this binder, so the screens and the test share
		// one service.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothLeService.class),
				service.onBind(null));
		return service;
	}

	/** The default row SearchActivity saves for a new tag, with the given changes. */
	public static void save(String addr, ContentValues changes) {
		DBAdapter db = DBAdapter.init(RuntimeEnvironment.getApplication());
		db.open();
		ContentValues v = new ContentValues();
		v.put(DBTable.MAC_ADDR, addr);
		// For ADDR this gives "Tag 55".
		v.put(DBTable.DEVICE_NAME, "Tag " + addr.substring(15));
		v.put(DBTable.TYPE, 1);
		v.put(DBTable.ISOPEN, 1);
		v.put(DBTable.ALARM_DISTANCE, 50);
		v.put(DBTable.ALARM_TIME, 600);
		v.put(DBTable.ALARM_VOLUME, 100);
		v.put(DBTable.DO_NOT_DISTURB, 0);
		v.put(DBTable.START_TIME, 800);
		v.put(DBTable.END_TIME, 2300);
		v.put(DBTable.BITMAP, new byte[0]);
		v.put(DBTable.RING_INFO, "2131165207");
		v.put(DBTable.RING_TYPE, 1);
		v.put(DBTable.VIBRATOR, 0);
		v.put(DBTable.LOCATE, 0);
		if (changes != null) {
			v.putAll(changes);
		}
		// open must come before insert.
		db.insert(v);
	}

	/** The tag answers the link that the app opened to addr: connected, services found. */
	public static BluetoothGatt connect(BluetoothLeService service, String addr) {
		// Idling first lets the app's queued work run before its MyBluetoothGatt is read.
		idle();
		BluetoothGatt gatt = service.MyBluetoothGatts.get(addr).getmBluetoothGatt();
		shadowOf(gatt).addDiscoverableService(service("ffe0", FFE1, true));
		shadowOf(gatt).addDiscoverableService(service("ffd0", FFD1, false, FFD3));
		shadowOf(gatt).addDiscoverableService(service("1802", ALERT, false));
		// The services are added before the connection is reported, so the discovery that follows
		// finds them.
		shadowOf(gatt).notifyConnection(addr);
		idleFor(100);
		return gatt;
	}

	private static BluetoothGattService service(String uuid, UUID first, boolean notify, UUID... more) {
		BluetoothGattService s = new BluetoothGattService(uuid(uuid), BluetoothGattService.SERVICE_TYPE_PRIMARY);
		s.addCharacteristic(characteristic(first, notify));
		for (UUID u : more) {
			s.addCharacteristic(characteristic(u, false));
		}
		return s;
	}

	private static BluetoothGattCharacteristic characteristic(UUID uuid, boolean notify) {
		// Every characteristic can be read, written and notified.
		BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid,
				BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
						| BluetoothGattCharacteristic.PROPERTY_NOTIFY,
				BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
		if (notify) {
			// 2902 is the client characteristic configuration descriptor. Only notifying
			// characteristics get it, which here is ffe1 alone.
			c.addDescriptor(new BluetoothGattDescriptor(uuid("2902"),
					BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
		}
		return c;
	}

	/** The tag's button: ffe1 notifies the given byte. */
	public static void press(BluetoothGatt gatt, int value) {
		BluetoothGattCharacteristic c = gatt.getService(uuid("ffe0")).getCharacteristic(FFE1);
		c.setValue(new byte[] { (byte) value });
		// The callback is called directly, as the tag's notification would be. The idle then runs
		// what the app posts.
		shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, c);
		idle();
	}

	/** The last bytes the app wrote to a characteristic of the tag. */
	public static byte[] written(BluetoothGatt gatt, String service, UUID characteristic) {
		// This gives null if nothing was ever set on that characteristic.
		return gatt.getService(uuid(service)).getCharacteristic(characteristic).getValue();
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** From now on keeps every cursor the shared database hands out. */
	static List<Cursor> cursors() {
		List<Cursor> cursors = new ArrayList<>();
		SQLiteDatabase db = ReflectionHelpers.getField(DBAdapter.init(RuntimeEnvironment.getApplication()), "db");
		// The factory is set on this DBAdapter's database alone, and reset drops that instance for
		// the next test.
		ReflectionHelpers.setField(db, "mCursorFactory", (SQLiteDatabase.CursorFactory) (d, driver, table, query) -> {
			Cursor c = new SQLiteCursor(driver, table, query);
			cursors.add(c);
			return c;
		});
		return cursors;
	}

	static void assertClosed(List<Cursor> cursors) {
		// An empty list fails, so a test cannot pass without querying.
		assertFalse(cursors.isEmpty());
		for (Cursor c : cursors) {
			assertTrue(c.isClosed());
		}
	}

	/** A rotation makes a new screen; the old one lets go of the service it bound. */
	static void assertRecreateUnbinds(Class<? extends Activity> screen) {
		bind();
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen).setup();
		// The screen's connection must be held in a field named sc.
		ServiceConnection sc = ReflectionHelpers.getField(controller.get(), "sc");
		controller.recreate();
		assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().contains(sc));
	}

	public static void idleFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}
}
