package com.lorletro.tools;

import android.graphics.drawable.Drawable;

/**
 * State shared by the screens: whether the camera is in front, the background style and its
 * picked picture.
 */
public class DeviceUUID {
	/**
	 * Static, so these values last only as long as the process. Nothing here saves them.
	 */
	public static boolean isCamera = false;
	public static boolean isLock = false;
	/**
	 * Background style: 0 is the layout's own, 1 to 5 the built-in pictures, 6 a picked MediaStore
	 * image (imgId) and 7 a picture stored in the 112358 row.
	 */
	public static int style = 0;
	public static String imgId = "";
	public static Drawable drawable = null;
}
