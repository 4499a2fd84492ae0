/*
 * Plain data holder for one tracked device: address and name, last position, alarm and
 * do-not-disturb settings, picture bytes, ring choice and flags, all as public fields read and
 * written directly.
 */
package com.lorletro.sw001;

public class MyBluetoothDevice {
	public String addr = "";
	public String deviceName = "";
	public int type = 0;
	public boolean isopen=false;
	
	public double longitude = 0;
	public double latitude = 0;
	public double altitude=0;
	
	public boolean flightMode = false;
	public int alarmDistance = -125;
	public int alarmTime = 10 * 60;
	public int alarmVolume=8;
	public boolean DoNotDisturb=false;
	public int StartTime=0;
	public int EndTime=8*100;
	
	public byte[] Bitmap= new byte[0];
	public String Ringinfo="";
	public boolean isVibrator=false;
	public boolean isLocate=false;
}
