/*
 * Static helpers: a classifier that names which colour channel is largest and which is second,
 * plus the file operations RecorderList uses. getAllFiles lists the .3gpp files directly inside
 * one folder along with their modified time, renameFile renames one within its own folder, and
 * deleteFile removes a path. Failures show up only as a false return or, for deleteFile, not at
 * all.
 */
package com.lorletro.mysoundrecorder;

import android.util.Log;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * 工具类
 */
public class tool {

	/**
	 * Codes 0, 1 and 2 are the values getColorInterval returns; 3, 4 and 5 are never returned by
	 * it.
	 */
	public static final int RED_GREEN = 0;
	public static final int GREEN_RED = 3;
	public static final int GREEN_BLUE = 1;
	public static final int BLUE_GREEN = 4;
	public static final int BLUE_RED = 2;
	public static final int RED_BLUE = 5;

	/**
	 * 0:红色最大，绿色第二(RED_GREEN)
	 * 
	 * 1:绿色最大，蓝色第二(GREEN_BLUE)
	 * 
	 * 2:蓝色最大，红色第二(BLUE_RED)
	 * 
	 * 其他情况或数值超过255时返回-1
	 *
	 */
	public static int getColorInterval(int r, int g, int b) {
		// -1 is returned on any tie or any order not listed below.
		int num = -1;
		if (r > 255 || g > 255 || b > 255) {
			// 不能超过255 注意
			return num;
		} else if (r > g && g > b) {// 红绿蓝 红色最大，绿色第二
			// Example: r=200, g=100, b=50 gives 0.
			num = 0;
		} else if (r > g && r < b) {// 蓝红绿，蓝色最大，红色第二
			// Example: r=100, g=50, b=150 gives 2.
			num = 2;
		} else if (g > b && b > r) {// 绿蓝红，绿色最大，蓝色第二
			// Example: g=200, b=100, r=50 gives 1.
			num = 1;
		}
		return num;
	}

	/**
	 * 获取指定文件夹下所有的.3gpp录音文件
	 */
	public static ArrayList<MyRecorderFile> getAllFiles(File root) {
		ArrayList<MyRecorderFile> mMyRecorderFiles = new ArrayList<MyRecorderFile>();// 列表
		// listFiles returns null for a path that is not a readable folder; the result is then an
		// empty list.
		File files[] = root.listFiles();
		if (files != null) {
			for (File f : files) {
				// Subfolders are skipped, not searched.
				if (!f.isDirectory()) {
					String name = f.getName();
					String strings = "";
					int len = name.length();
					// The name must be longer than five characters, so a file named just ".3gpp"
					// leaves strings empty and is skipped.
					if (len - 5 > 0) {
						strings = name.substring(name.length() - 5,
								name.length());
						Log.e("--->", strings + " name = " + name);
					}

					// The suffix check is case-sensitive, so ".3GPP" files are not listed.
					if (".3gpp".equals(strings)) {
						String path = f.getPath();
						// 创建日期格式化对象
						DateFormat format = new SimpleDateFormat(
								"yyyy-MM-dd HH:mm:ss");
						Date date = new Date(f.lastModified());
						// Example: a file last modified at 09:05:03 on a given day shows as
						// "yyyy-MM-dd 09:05:03".
						String reTime = format.format(date);

						// The shown name is the file name without its five-character ".3gpp"
						// suffix, in any folder: ".../talk.3gpp" becomes "talk".
						name = name.substring(0, name.length() - 5);

						MyRecorderFile mMyRecorderFile = new MyRecorderFile(
								reTime, path, name);
						mMyRecorderFiles.add(mMyRecorderFile);
					}

				}

			}
		}
		return mMyRecorderFiles;
	}

	/**
	 * 修改文件名
	 */
	public static boolean renameFile(String path, String newname) {
		boolean flag = false;
		// Paths shorter than 25 characters return false without touching the disk.
		if (path.length() < 25) {
			Log.e("", "1");
		} else {

			// The renamed file stays in the old file's folder.
			String fpath = new File(path).getParent() + "/";
			File oldfile = new File(path);
			File newfile = new File(fpath + newname + ".3gpp");
			if (!oldfile.exists()) {
				Log.e("", "\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u013c\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd " + oldfile.getPath());
				Log.e("", "2");
				return flag;// 重命名文件不存在
			}

			// An existing file is never overwritten; a name clash returns false.
			if (newfile.exists()) {

				Log.e("", "newname\ufffd\u047e\ufffd\ufffd\ufffd\ufffd\u06a3\ufffd");
				Log.e("", "3");
				return flag;// 若在该目录下已经有一个文件和新文件名相同，则不允许重命名
			} else {
				Log.e("", "" + path);
				Log.e("", "newfile " + newfile.getPath());
				// The result of renameTo becomes the return value.
				flag = oldfile.renameTo(newfile);
			}
		}

		return flag;
	}

	/**
	 * 删除文件
	 */
	public static void deleteFile(String path) {
		File file = new File(path);
		// A missing path is a no-op.
		if (file.exists()) {
			if (file.isFile()) {
				file.delete();
			} else if (file.isDirectory()) {
				// A folder is emptied recursively before it is removed itself.
				File files[] = file.listFiles();
				for (int i = 0; i < files.length; i++) {
					deleteFile(files[i].getAbsolutePath());
				}
			}
			// For a plain file this is a second delete call; its result, like the first, is
			// ignored.
			file.delete();
		}
	}
}
