package com.lorletro.sw001;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorletro.fdzpq.R;
import com.lorletro.tools.DBAdapter;
import com.lorletro.tools.DBTable;
import com.lorletro.tools.tools;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;

/**
 * A row's picture opens MyDialog; a camera or gallery picture is stored in the row and
 * shown; the name is saved on Enter. Then the rule that a stored picture of 100 bytes or less is
 * none. (Robolectric's default graphics mode keeps sizes and colours through compress and decode,
 * but draws no round clip, so the circle's edge itself is not seen here.)
 */
@RunWith(RobolectricTestRunner.class)
public class DevicePictureTest {
	private static final String OTHER = "00:11:22:33:44:66";

	@Test
	public void pictureByCameraAndGalleryAndNameOnEnter() {
		Tag.bind();
		Tag.save(Tag.ADDR, null);
		ActivityController<ListActivity> controller = Robolectric.buildActivity(ListActivity.class).setup();
		ListActivity list = controller.get();

		// A plain click opens the dialog here; later a long press opens it too, and both must
		// work.
		MyDialog dialog = openDialog(list, false);
		assertEquals("Tag 55", dialog.et_name.getText().toString());
		dialog.findViewById(R.id.dig_camera).performClick();
		Tag.idle();
		ShadowActivity.IntentForResult camera = shadowOf(list).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		// The camera uses request code 100 and the gallery 200, so the result must be told apart
		// by code.
		assertEquals(100, camera.requestCode);
		shadowOf(list).receiveResult(camera.intent, Activity.RESULT_OK,
				new Intent().putExtra("data", picture(120, 80, Color.RED)));
		assertPicture(shown(row(list, Tag.ADDR)), 120, Color.RED);
		assertPicture(tools.ByteToBitmap(stored()), 120, Color.RED);
		// After pause and resume the row is drawn again from the stored picture, which must still
		// match.
		controller.pause().resume();
		assertPicture(shown(row(list, Tag.ADDR)), 120, Color.RED);

		dialog = openDialog(list, true);
		dialog.findViewById(R.id.dig_pictrue).performClick();
		Tag.idle();
		ShadowActivity.IntentForResult gallery = shadowOf(list).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, gallery.intent.getAction());
		assertEquals("image/*", gallery.intent.getType());
		assertEquals(200, gallery.requestCode);
		Uri uri = Uri.parse("content://media/external/images/media/7");
		shadowOf(list.getContentResolver()).registerInputStream(uri,
				new ByteArrayInputStream(tools.BitmapToByte(picture(1000, 600, Color.BLUE))));
		shadowOf(list).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(uri));
		// halved until no side is over 480, then cut to a square of its width
		assertPicture(shown(row(list, Tag.ADDR)), 250, Color.BLUE);
		assertPicture(tools.ByteToBitmap(stored()), 250, Color.BLUE);

		dialog = openDialog(list, true);
		dialog.et_name.setText("Keys");
		// Both the down and up events of Enter are sent; the name is checked in the database, not
		// in the row.
		dialog.et_name.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		dialog.et_name.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		assertEquals("Keys", row(Tag.ADDR).getString(row(Tag.ADDR).getColumnIndex(DBTable.DEVICE_NAME)));
	}

	@Test
	public void pictureOf100BytesOrLessIsNone() {
		Tag.bind();
		// The test depends on a 1x1 picture compressing to 100 bytes or less, so that premise is
		// checked first.
		byte[] small = tools.BitmapToByte(picture(1, 1, Color.RED));
		assertTrue(small.length <= 100);
		ContentValues v = new ContentValues();
		v.put(DBTable.TYPE, 0);
		v.put(DBTable.BITMAP, small);
		Tag.save(Tag.ADDR, v);
		// v still holds TYPE 0, so OTHER is saved with its own picture, a 60x60 one over 100
		// bytes.
		v.put(DBTable.BITMAP, tools.BitmapToByte(picture(60, 60, Color.GREEN)));
		Tag.save(OTHER, v);

		ListActivity list = Robolectric.buildActivity(ListActivity.class).setup().get();
		// The too-small stored picture falls back to the ic_other drawable in the list.
		assertEquals(R.drawable.ic_other, shadowOf(shown(row(list, Tag.ADDR))).getCreatedFromResId());
		assertPicture(shown(row(list, OTHER)), 60, Color.GREEN);

		ImageView small1 = settingsPicture(Tag.ADDR);
		// In the settings screen the fallback is the view's background, with no drawable set.
		assertNull(small1.getDrawable());
		assertEquals(R.drawable.ic_other, shadowOf(small1.getBackground()).getCreatedFromResId());
		assertPicture(((BitmapDrawable) settingsPicture(OTHER).getDrawable()).getBitmap(), 60, Color.GREEN);
	}

	private static ImageView settingsPicture(String addr) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SetActivity.class).putExtra("DeviceAdrr", addr);
		SetActivity set = Robolectric.buildActivity(SetActivity.class, intent).setup().get();
		Tag.idle();
		return (ImageView) set.findViewById(R.id.setting_deviceimg);
	}

	private static MyDialog openDialog(ListActivity list, boolean longPress) {
		View img = row(list, Tag.ADDR).findViewById(R.id.device_img);
		if (longPress) {
			img.performLongClick();
		} else {
			img.performClick();
		}
		MyDialog dialog = (MyDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		return dialog;
	}

	/** The list's row for the device, found by the name the row shows. */
	private static View row(ListActivity list, String addr) {
		Tag.idle();
		// The row is matched by the name it shows, so names must differ among the drawn rows.
		String name = row(addr).getString(row(addr).getColumnIndex(DBTable.DEVICE_NAME));
		ListView rows = (ListView) list.findViewById(R.id.list_device);
		for (int i = 0; i < rows.getChildCount(); i++) {
			View row = rows.getChildAt(i);
			if (name.equals(((TextView) row.findViewById(R.id.device_name_tx)).getText().toString())) {
				return row;
			}
		}
		throw new AssertionError("no row " + name);
	}

	private static Cursor row(String addr) {
		Cursor c = DBAdapter.init(RuntimeEnvironment.getApplication()).queryDataByMAC(addr);
		// Fails the test if no row is stored for addr.
		assertTrue(c.moveToNext());
		return c;
	}

	private static Bitmap shown(View row) {
		return ((BitmapDrawable) ((ImageView) row.findViewById(R.id.device_img)).getDrawable()).getBitmap();
	}

	/** The row's stored picture, which also marks the row as type 0 (own picture). */
	private static byte[] stored() {
		Cursor c = row(Tag.ADDR);
		assertEquals(0, c.getInt(c.getColumnIndex(DBTable.TYPE)));
		return c.getBlob(c.getColumnIndex(DBTable.BITMAP));
	}

	private static Bitmap picture(int w, int h, int colour) {
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		b.eraseColor(colour);
		return b;
	}

	/**
	 * A size x size picture with the photo's colour in the middle and at the top edge, which a
	 * non-square photo reaches only once scaled to cover the square (JPEG may shift it a little).
	 */
	private static void assertPicture(Bitmap b, int size, int colour) {
		assertEquals(size, b.getWidth());
		assertEquals(size, b.getHeight());
		// The middle and y = 2 are checked, so a photo that was not scaled to cover the square
		// fails at the top edge.
		for (int y : new int[] { size / 2, 2 }) {
			int p = b.getPixel(size / 2, y);
			// The summed difference over red, green and blue must stay under 60, which allows for
			// JPEG shifting the colour.
			assertTrue(Math.abs(Color.red(p) - Color.red(colour)) + Math.abs(Color.green(p) - Color.green(colour))
					+ Math.abs(Color.blue(p) - Color.blue(colour)) < 60);
		}
	}
}
