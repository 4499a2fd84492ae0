package com.lorletro.mysoundrecorder;

/**
 * 录音文件: one .3gpp recording with its date, path and shown name, and whether its row is checked.
 */
public class MyRecorderFile {

	private String mDate; // 修改日期
	private String mPath; // 文件路径
	private String mName; // 显示名称
	/**
	 * Starts unchecked. It is public, so list code flips it directly.
	 */
	public boolean ischeck = false; // 是否选中

	/**
	 * The date is kept as the text given; nothing here parses it.
	 */
	public MyRecorderFile(String date, String path, String name) {
		this.mDate = date;
		this.mPath = path;
		this.mName = name;
	}

	public String getmDate() {
		return mDate;
	}

	public String getmPath() {
		return mPath;
	}

	public void setmPath(String path) {
		this.mPath = path;
	}

	public String getmName() {
		return mName;
	}

	public void setmName(String name) {
		this.mName = name;
	}
}
