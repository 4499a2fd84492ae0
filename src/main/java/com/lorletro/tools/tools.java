package com.lorletro.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Vibrator;

import com.lorletro.fdzpq.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Shared helpers: tag types, tap vibration, picture conversion and the alarm ring list.
 */
public class tools {
	/**
	 * The built-in alarm sounds; RingsName holds their names in the same order.
	 */
	public static int[] Rings = { R.raw.bark, R.raw.alarm, R.raw.alarm1, R.raw.sirens, R.raw.sonar, R.raw.crickets };
	/**
	 * Must stay as long as Rings, because getRingFiles indexes both arrays by the same i.
	 */
	public static String[] RingsName = { "Bark", "Alarm", "Alarm 1", "Sirens", "Sonar", "Crickets" };

	/**
	 * The phone's own ringtones, listed after the built-in sounds.
	 */
	private static final String RINGTONE_FOLDER = "/system/media/audio/ringtones";

	/**
	 * 2 for a CEOVEO tag, 3 for a VCF12 and 4 for a ROVINY, found in the advertised name; 0 for
	 * any other name or none.
	 */
	public static int getDeviceType(String name) {
		if (name == null) {
			return 0;
		}
		// A fixed locale keeps "roviny" matching: under a Turkish locale its i would upper-case to
		// a dotted İ.
		String n = name.toUpperCase(Locale.ENGLISH);
		// If a name contains more than one marker, the first one checked here decides.
		if (n.contains("CEOVEO")) {
			return 2;
		}
		if (n.contains("VCF12")) {
			return 3;
		}
		if (n.contains("ROVINY")) {
			return 4;
		}
		return 0;
	}

	/**
	 * A short vibration as tap feedback; false does nothing.
	 */
	public static void doVibrator(boolean isOpen, Context context) {
		if (isOpen) {
			((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(50);
		}
	}

	public static Bitmap ByteToBitmap(byte[] b) {
		// BitmapFactory returns null when the bytes are not a picture it can decode.
		return BitmapFactory.decodeByteArray(b, 0, b.length);
	}

	/**
	 * PNG bytes, which keep the round picture's transparent corners.
	 */
	public static byte[] BitmapToByte(Bitmap bm) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// PNG is lossless, so the quality value is ignored.
		bm.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	/**
	 * JPEG bytes at the given quality (0 to 100).
	 */
	public static byte[] BitmapToByte(Bitmap bm, int quality) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bm.compress(Bitmap.CompressFormat.JPEG, quality, out);
		return out.toByteArray();
	}

	/**
	 * A size x size picture holding the middle of source, scaled to cover the square, inside a
	 * circle; the corners are clear.
	 */
	public static Bitmap createCircleImage(Bitmap source, int size) {
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		Bitmap target = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(target);
		// The circle acts as a mask. SRC_IN keeps the source's pixels only where the circle is
		// opaque.
		canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		// The larger ratio makes the picture cover the square. For example, 400x200 into 100
		// scales by 0.5 to 200x100 and is drawn 50 px to the left, so the middle 100 columns show.
		float scale = Math.max((float) size / source.getWidth(), (float) size / source.getHeight());
		Bitmap cover = Bitmap.createScaledBitmap(source, Math.round(source.getWidth() * scale),
				Math.round(source.getHeight() * scale), true);
		canvas.drawBitmap(cover, (size - cover.getWidth()) / 2f, (size - cover.getHeight()) / 2f, paint);
		return target;
	}

	/**
	 * Halves a picture until neither side is over 480 pixels.
	 */
	public static Bitmap comp(Bitmap image) {
		int w = image.getWidth();
		int h = image.getHeight();
		// For example, 2000x1500 becomes 1000x750, then 500x375, then 250x187, with each halving
		// rounded down.
		while (w > 480 || h > 480) {
			w /= 2;
			h /= 2;
		}
		return Bitmap.createScaledBitmap(image, w, h, true);
	}

	/**
	 * Divides both sides of a picture by factor.
	 */
	public static Bitmap comp(Bitmap image, int factor) {
		// factor must be positive. The sides are rounded down.
		return Bitmap.createScaledBitmap(image, image.getWidth() / factor, image.getHeight() / factor, true);
	}

	/**
	 * The built-in sounds (type 1, ringPath the raw id as text), then the files of the ringtone
	 * folder where it exists (type 0, ringPath the full path).
	 */
	public static ArrayList<RingFile> getRingFiles() {
		ArrayList<RingFile> mRingFiles = new ArrayList<RingFile>();
		for (int i = 0; i < Rings.length; i++) {
			RingFile mRingFile = new RingFile();
			mRingFile.type = 1;
			// The raw id is stored as decimal text; type tells the two kinds apart.
			mRingFile.ringPath = "" + Rings[i];
			mRingFile.ringName = RingsName[i];
			mRingFiles.add(mRingFile);
		}
		// listFiles returns null when the folder is missing or unreadable. The order of the files
		// is not fixed.
		File[] files = new File(RINGTONE_FOLDER).listFiles();
		if (files != null) {
			for (File file : files) {
				RingFile mRingFile = new RingFile();
				mRingFile.type = 0;
				mRingFile.ringPath = file.getPath();
				mRingFile.ringName = file.getName();
				mRingFile.ringFile = file;
				mRingFiles.add(mRingFile);
			}
		}
		return mRingFiles;
	}
}
