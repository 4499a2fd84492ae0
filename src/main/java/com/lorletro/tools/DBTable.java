/*
 * Holds the column names and table name that DBAdapter uses to build, query and update the device
 * table; ContentValues keys and getColumnIndex lookups must match these strings.
 */
package com.lorletro.tools;

public class DBTable {
	/**
	 * 设备表名
	 */
	public static final String	DB_TABLE		= "deviceinfo";

	/**
	 * MAC地址
	 */
	public static final String	MAC_ADDR		= "macAddr";

	/**
	 * 设备名称
	 */
	public static final String	DEVICE_NAME		= "deviceName";

	/**
	 * 防丢器类型
	 */
	public static final String	TYPE			= "type";

	/**
	 * 是否防丢
	 */
	public static final String	ISOPEN			= "isopen";

	/**
	 * 经度
	 */
	public static final String	LONGGITUDE		= "longitude";

	/**
	 * 纬度
	 */
	public static final String	LATITUDE		= "latitude";

	/**
	 * 海拔
	 */
	public static final String	ALTITUDE		= "altitude";

	/**
	 * 是否开启飞行模式
	 */
	public static final String	FLIGHT_MODE		= "flightMode";

	/**
	 * 开启飞行模式后设置的报警距离
	 */
	public static final String	ALARM_DISTANCE	= "alarmDistance";

	/**
	 * 开启飞行模式后设置的报警时间
	 */
	public static final String	ALARM_TIME		= "alarmTime";

	/**
	 * 开启飞行模式后设置的报警音量
	 */
	public static final String	ALARM_VOLUME	= "alarmVolume";

	/**
	 * 是否开启免打扰模式
	 */
	public static final String	DO_NOT_DISTURB	= "DoNotDisturb";

	/**
	 * 开启免打扰后，开启时间
	 */
	public static final String	START_TIME		= "StartTime";

	/**
	 * 关闭免打扰后，关闭时间
	 */
	public static final String	END_TIME		= "EndTime";

	/**
	 * 设备图标图像
	 */
	public static final String	BITMAP			= "Bitmap";

	/**
	 * 设备预设铃声
	 */
	public static final String	RING_INFO		= "Ringinfo";

	/**
	 * 设备预设铃声类型
	 */
	public static final String	RING_TYPE		= "RingType";

	/**
	 * 设备预设震动模式
	 */
	public static final String	VIBRATOR		= "Vibrator";

	/**
	 * 设备定位开关
	 */
	public static final String	LOCATE			= "Locate";

	/**
	 * The 19 columns, with TYPE before ISOPEN where DB_CREATE has them the other way round. Passed
	 * as a projection, they set cursor column order, so read by name, not position. A name added
	 * here is missing from existing tables until DB_CREATE changes and DB_VERSION rises, which
	 * makes onUpgrade drop and recreate the table.
	 */
	public static final String[] ALL_TABLE = {
		MAC_ADDR, DEVICE_NAME, TYPE, ISOPEN, LONGGITUDE,
		LATITUDE, ALTITUDE, FLIGHT_MODE, ALARM_DISTANCE,
		ALARM_TIME, ALARM_VOLUME, DO_NOT_DISTURB,
		START_TIME, END_TIME, BITMAP, RING_INFO,
		RING_TYPE , VIBRATOR, LOCATE
	};
}
