/*
 * Keeps one SQLite device table, keyed by MAC address, behind a process-wide singleton. Callers
 * must call init with a Context and then open before any other method, because every query uses
 * the db field, which stays null until open runs. On first use, open builds the helper, which
 * creates the table and one seed row, and it falls back to a read-only handle if a writable one
 * cannot be had. Insert, update and delete pass on SQLite's results, and insert and update also
 * return -1 when ContentValues is null.
 */
package com.lorletro.tools;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DBAdapter {
	private static final String	DB_NAME		= "sw001.db";
	private static final int	DB_VERSION	= 1;

	/**
	 * Set only by the first init call, because later calls return early and ignore their Context.
	 */
	private static Context		xContext	= null;

	public static final String	DB_ACTION	= "db_action";

	private DBOpenHelper		dbOpenHelper;
	private SQLiteDatabase		db;

	private static DBAdapter	mDBAdapter	= null;
	/**
	 * Guards open so the helper and handle are built once; no method here sets it back to false.
	 */
	private boolean				isOpen		= false;

	/**
	 * 通过单例模式创建DBAdapter
	 * 
	 * @param context
	 * @return mDBAdapter
	 */
	public static DBAdapter init(Context context) {
		if (mDBAdapter != null) {
			return mDBAdapter;
		}
		xContext = context;
		mDBAdapter = new DBAdapter();

		return mDBAdapter;
	}

	/**
	 * DBAdapter构造函数 私有，实现单例模式
	 */
	private DBAdapter() {
	}

	/**
	 * 打开Sqlite数据库，无法写入时以只读方式打开
	 * 
	 * @throw SQLiteException
	 */
	public void open() throws SQLiteException {
		if (isOpen) return;
		// When the stored file has a lower version than DB_VERSION, SQLiteOpenHelper calls
		// onUpgrade on the first get.
		dbOpenHelper = new DBOpenHelper(xContext, DB_NAME, null, DB_VERSION);
		try {
			db = dbOpenHelper.getWritableDatabase();
		} catch (SQLiteException ex) {
			// With this fallback handle, later inserts, updates and deletes fail at SQLite.
			db = dbOpenHelper.getReadableDatabase();
		}
		isOpen = true;
	}

	/**
	 * 关闭数据库（不做任何操作）
	 */
	public void close() {
	}

	/**
	 * 向设备表中插入数据
	 * 
	 * @param newValues
	 * @return 新行的ID，newValues为null时返回-1
	 */
	public long insert(ContentValues newValues) {
		if (newValues == null) {
			return -1;
		}
		// SQLiteDatabase.insert also returns -1 on failure, such as a duplicate MAC primary key,
		// so -1 does not by itself mean newValues was null.
		return db.insert(DBTable.DB_TABLE, null, newValues);
	}

	/**
	 * 通过MAC删除设备表中对应的设备信息
	 * 
	 * @param addr
	 * @return 删除的行数
	 */
	public long deleteOneData(String addr) {
		// The MAC is a bound argument; the result is 0 when no row matches.
		return db.delete(DBTable.DB_TABLE, DBTable.MAC_ADDR + "=?", new String[] { addr });
	}

	/**
	 * 删除设备表对应的设备信息
	 * 
	 * @return 删除的行数
	 */
	public long deleteAllData() {
		// A null where clause removes every row, the seed row from onCreate included.
		return db.delete(DBTable.DB_TABLE, null, null);
	}

	/**
	 * 查询设备表所有设备信息
	 * 
	 * @return 结果游标
	 */
	public Cursor queryAllData() {
		Cursor mCursor = db.query(DBTable.DB_TABLE, null, null, null, null, null, null);
		return mCursor;
	}

	/**
	 * params is the column projection; null returns all columns, like the overload above.
	 */
	public Cursor queryAllData(String[] params) {
		Cursor mCursor = db.query(DBTable.DB_TABLE, params, null, null, null, null, null);
		return mCursor;
	}

	/**
	 * 通过MAC查找设备
	 * 
	 * @param mac
	 * @return 结果游标
	 */
	public Cursor queryDataByMAC(String mac) {
		// Because MAC_ADDR is the primary key, the cursor holds at most one row; the caller must
		// close it.
		String sql = "SELECT " + " * FROM " + DBTable.DB_TABLE + " where " + DBTable.MAC_ADDR + " = ?";
		Cursor mCursor = db.rawQuery(sql, new String[] { mac });

		return mCursor;
	}

	/**
	 * 通过mac地址更新设备信息
	 * 
	 * @param where mac地址
	 * @param newValues
	 * @return 更新的行数，newValues为null时返回-1
	 */
	public long updateOneData(String where, ContentValues newValues) {
		if (newValues == null) {
			return -1;
		}

		// The where argument is the MAC value, bound to ?, not a SQL clause.
		return db.update(DBTable.DB_TABLE, newValues, DBTable.MAC_ADDR + "=?", new String[] { where });
	}

	/**
	 * 判断是否有设备开启了定位
	 * 
	 * @return true 打开 false 关闭
	 */
	public boolean isOpenGPS() {
		boolean flay = false;
		// Stops at the first row whose LOCATE is nonzero: rows with 0, 0, 1 give true on the third
		// row, and an empty table gives false.
		Cursor mCursor = queryAllData();
		while (mCursor.moveToNext()) {
			int locate = mCursor.getInt(mCursor.getColumnIndex(DBTable.LOCATE));
			if (locate != 0) {
				flay = true;
				break;
			}
		}
		mCursor.close();
		return flay;
	}

	/**
	 * 创建数据库
	 */
	private static class DBOpenHelper extends SQLiteOpenHelper {
		public DBOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, factory, version);
		}

		/**
		 * MAC_ADDR is the primary key, so two rows with the same MAC are rejected.
		 */
		private static final String	DB_CREATE	= "CREATE TABLE " + DBTable.DB_TABLE + " (" + DBTable.MAC_ADDR
														+ " varchar primary key, " + DBTable.DEVICE_NAME
														+ " varchar , " + DBTable.ISOPEN + " integer , " + DBTable.TYPE
														+ " integer , " + DBTable.LONGGITUDE + " DOUBLE , "
														+ DBTable.LATITUDE + " DOUBLE , " + DBTable.ALTITUDE
														+ " DOUBLE , " + DBTable.FLIGHT_MODE + " integer,"
														+ DBTable.ALARM_DISTANCE + " integer,"
														+ DBTable.ALARM_TIME + " integer,"
														+ DBTable.ALARM_VOLUME + " integer,"
														+ DBTable.DO_NOT_DISTURB + " integer,"
														+ DBTable.START_TIME + " integer," + DBTable.END_TIME
														+ " integer," + DBTable.BITMAP + " BLOB,"
														+ DBTable.RING_INFO + " varchar," + DBTable.RING_TYPE
														+ " integer," + DBTable.VIBRATOR + " integer,"
														+ DBTable.LOCATE + " integer);";

		@Override
		public void onCreate(SQLiteDatabase db) {
			// This runs only when the database file is first created; it seeds one row with a
			// fixed MAC and name, and its other columns stay NULL.
			db.execSQL(DB_CREATE);
			ContentValues newValues = new ContentValues();
			newValues.put(DBTable.MAC_ADDR, "112358");
			newValues.put(DBTable.DEVICE_NAME, "\u00fb\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd");
			db.insert(DBTable.DB_TABLE, null, newValues);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Every stored device is lost here; the table comes back holding only the seed row.
			db.execSQL("DROP TABLE IF EXISTS " + DBTable.DB_TABLE);
			onCreate(db);
			Log.e(DB_ACTION, "Upgrade");
		}
	}
}
