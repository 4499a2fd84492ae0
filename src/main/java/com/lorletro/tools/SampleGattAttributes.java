package com.lorletro.tools;

/**
 * GATT attribute UUIDs used by the tags.
 */
public class SampleGattAttributes {
	/**
	 * The standard Client Characteristic Configuration descriptor; writing it turns on
	 * notifications for a characteristic.
	 */
	public static final String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";
}
