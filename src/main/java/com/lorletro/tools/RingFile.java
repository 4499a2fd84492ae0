/*
 * Plain mutable holder for one ringtone's name, path, type number and File.
 */
package com.lorletro.tools;

import java.io.File;

public class RingFile {
	/**
	 * 铃声名字
	 */
	public String	ringName	= "";

	/**
	 * 铃声路径
	 */
	public String	ringPath	= "";

	/**
	 * 铃声类型
	 */
	public int		type		= 0;

	/**
	 * 铃声文件
	 */
	public File		ringFile	= null;
}
