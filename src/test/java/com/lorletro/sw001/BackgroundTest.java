/*
 * Runs PictureActivity as a whole and checks four things after each choice: the "sw001"
 * preferences, the activity's own background, the row of selection marks, and ListActivity's
 * list_bg. The five built-in tiles store styles 1 to 5. Tile six opens a GET_CONTENT picker. A
 * result holding a media id stores style 6 and the id in IMGpath. A bitmap handed back in the
 * "data" extra stores style 7. Every test picture is 160 high, so its width alone tells which one
 * is shown.
 */
package com.lorletro.sw001;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;

import com.lorletro.fdzpq.R;
import com.lorletro.tools.tools;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayInputStream;

/**
 * PictureActivity's five built-in backgrounds and a picked picture (by media id, in either
 * URI shape, or handed back inline), saved and seen on the list's background. Nothing in the app
 * starts PictureActivity, so the test starts it directly.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {
	/**
	 * The three arrays line up by index: clicking TILES[i] should store style i+1, show
	 * BACKGROUNDS[i] and light MARKS[i].
	 */
	static final int[] TILES = { R.id.imageView11, R.id.imageView12, R.id.imageView33, R.id.imageView44, R.id.imageView55 };
	/**
	 * MARKS has one more entry than TILES; index 5 is the mark for a picked picture, shared by
	 * style 6 and style 7.
	 */
	static final int[] MARKS = { R.id.imageViewn3, R.id.img_style2, R.id.img_style3, R.id.img_style4, R.id.img_style5,
			R.id.img_style6 };
	static final int[] BACKGROUNDS = { R.drawable.ic_bg_1, R.drawable.ic_bg_2, R.drawable.ic_bg_3, R.drawable.ic_bg_4,
			R.drawable.ic_bg_5 };

	@Test
	public void fiveStylesAndPickedPicture() {
		Tag.bind();
		ActivityController<ListActivity> list = Robolectric.buildActivity(ListActivity.class).setup();
		PictureActivity picture = Robolectric.buildActivity(PictureActivity.class).setup().get();
		// Mode 0 is MODE_PRIVATE; this is the preference file the activity writes, read back
		// through its own context.
		SharedPreferences settings = picture.getSharedPreferences("sw001", 0);
		for (int i = 0; i < TILES.length; i++) {
			picture.findViewById(TILES[i]).performClick();
			assertEquals(i + 1, settings.getInt("style", 0));
			assertEquals(BACKGROUNDS[i], shadowOf(picture.findViewById(R.id.picture).getBackground()).getCreatedFromResId());
			assertMarked(picture, i);
			// The same list instance is paused and resumed, so its background must be read again
			// on resume rather than only at creation.
			list.pause().resume();
			assertEquals(BACKGROUNDS[i], shadowOf(list.get().list_bg.getBackground()).getCreatedFromResId());
		}

		// Both shapes name a media id, 420042 and 420043, and only the plain media URI for that id
		// gets a stream registered. A document URI that was not mapped to that media URI would
		// find no picture.
		String[] uris = { "content://com.android.providers.media.documents/document/image:420042",
				"content://media/external/images/media/420043" };
		for (int i = 0; i < uris.length; i++) {
			String id = "" + (420042 + i);
			// Width 90+i tells the two picks apart: 90 for the document URI and 91 for the media
			// URI.
			final byte[] png = tools.BitmapToByte(Bitmap.createBitmap(90 + i, 160, Bitmap.Config.ARGB_8888));
			// A supplier hands out a fresh stream on each open, so the picture can be read again
			// by the restarted list.
			shadowOf(picture.getContentResolver()).registerInputStreamSupplier(
					Uri.parse("content://media/external/images/media/" + id), () -> new ByteArrayInputStream(png));
			pick(picture, new Intent().setData(Uri.parse(uris[i])));
			assertEquals(6, settings.getInt("style", 0));
			// IMGpath holds only the bare id, for example "420042", not the whole URI.
			assertEquals(id, settings.getString("IMGpath", ""));
			assertPicture(picture.findViewById(R.id.picture).getBackground(), 90 + i);
			assertMarked(picture, 5);
			// A rebuilt list after Tag.reset must load the picture from what was saved, not from
			// anything a previous instance held.
			assertPicture(restartedList().list_bg.getBackground(), 90 + i);
		}

		// The result has no data URI, only a bitmap extra, which is the inline case stored as
		// style 7.
		pick(picture, new Intent().putExtra("data", Bitmap.createBitmap(80, 160, Bitmap.Config.ARGB_8888)));
		assertEquals(7, settings.getInt("style", 0));
		assertPicture(picture.findViewById(R.id.picture).getBackground(), 80);
		assertMarked(picture, 5);
		assertPicture(restartedList().list_bg.getBackground(), 80);
	}

	/** Tile six opens the picker; the picker answers. */
	static void pick(PictureActivity picture, Intent data) {
		picture.findViewById(R.id.imageView66).performClick();
		// Takes the request the click just started; the activity's result handler sees the same
		// intent and code 200.
		ShadowActivity.IntentForResult picker = shadowOf(picture).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
		assertEquals("image/*", picker.intent.getType());
		assertEquals(200, picker.requestCode);
		shadowOf(picture).receiveResult(picker.intent, Activity.RESULT_OK, data);
	}

	/** The list as a new process shows it: nothing cached in statics. */
	static ListActivity restartedList() {
		Tag.reset();
		return Robolectric.buildActivity(ListActivity.class).setup().get();
	}

	static void assertMarked(PictureActivity picture, int marked) {
		for (int i = 0; i < MARKS.length; i++) {
			View mark = picture.findViewById(MARKS[i]);
			// Exactly one mark shows ic_style_n and every other mark shows ic_style_null.
			assertEquals(i == marked ? R.drawable.ic_style_n : R.drawable.ic_style_null,
					shadowOf(mark.getBackground()).getCreatedFromResId());
		}
	}

	static void assertPicture(Drawable background, int width) {
		// The cast fails the test if the background is still a resource drawable instead of the
		// decoded picture.
		Bitmap b = ((BitmapDrawable) background).getBitmap();
		assertEquals(width, b.getWidth());
		assertEquals(160, b.getHeight());
	}
}
