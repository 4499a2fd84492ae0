package com.lorletro.mysoundrecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.os.Environment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lorletro.fdzpq.R;
import com.lorletro.sw001.Tag;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.TimeZone;

/**
 * The recordings list in the phone's storage folder, and the tool rules it rests on.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordingsTest {
	/**
	 * All test files go under this folder, which setUp makes the external storage directory.
	 */
	private static final File STORAGE = new File("/storage/emulated/0");
	/** What the test made, removed again afterwards in reverse order. */
	private final ArrayList<File> made = new ArrayList<File>();
	/**
	 * Kept so the Asia/Kolkata zone set by one test is undone in clean and does not leak into
	 * later tests.
	 */
	private final TimeZone zone = TimeZone.getDefault();

	@Before
	public void storage() {
		Tag.reset();
		ShadowEnvironment.setExternalStorageDirectory(Paths.get(STORAGE.getPath()));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The folder is recorded in made only if this creates it.
		mkdirs(STORAGE);
		// Select all + delete would remove recordings the test did not make.
		assertEquals(0, tool.getAllFiles(STORAGE).size());
	}

	@After
	public void clean() {
		TimeZone.setDefault(zone);
		// Reverse order deletes files before the folders that hold them, since File.delete fails
		// on a non-empty folder.
		for (int i = made.size() - 1; i >= 0; i--) {
			made.get(i).delete();
		}
	}

	@Test
	public void listsPlaysRenamesSelectsAndDeletes() throws Exception {
		make("memo.3gpp");
		make("talk.3gpp");
		make("walk.3gpp");
		// Recorded before it exists so clean removes it even if the test fails after the rename.
		made.add(new File(STORAGE, "renamed.3gpp"));
		SoundRecorder recorder = Robolectric.buildActivity(SoundRecorder.class).setup().get();
		recorder.findViewById(R.id.recorder_list).performClick();
		RecorderList list = Robolectric.buildActivity(RecorderList.class, shadowOf(recorder).getNextStartedActivity())
				.setup().get();
		ListView rows = (ListView) list.findViewById(R.id.list_recorder);
		// names sorts its result, so the list's own row order is not checked.
		assertEquals("[memo, talk, walk]", names(rows));

		// A zone half an hour off UTC does not shift the 500 ms recording's times.
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
		View talk = row(rows, "talk");
		rows.performItemClick(talk, rows.indexOfChild(talk), 0);
		Tag.idle();
		MyDialog player = (MyDialog) ShadowDialog.getLatestDialog();
		MediaPlayer played = player.mPlayer;
		assertTrue(played.isPlaying());
		assertEquals("talk", player.player_name.getText().toString());
		assertEquals("00:00", player.player_time_all.getText().toString());
		// The first click pauses; the second resumes.
		player.playerBtn.performClick();
		assertFalse(player.mPlayer.isPlaying());
		player.playerBtn.performClick();
		// 600 ms runs past the 500 ms recording's end. The dialog closes and the player is
		// released.
		Tag.idleFor(600);
		assertFalse(player.isShowing());
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(played).getState());

		row(rows, "talk").findViewById(R.id.recorder_set_img).performClick();
		AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(rename).getView()).setText("renamed");
		rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Tag.idle();
		assertTrue(new File(STORAGE, "renamed.3gpp").exists());
		assertEquals("[memo, renamed, walk]", names(rows));

		View bar = list.findViewById(R.id.lay_delete);
		// Ticking one box shows the delete bar. recorder_x unticks all and hides it.
		box(rows, "memo").performClick();
		assertTrue(box(rows, "memo").isChecked());
		assertEquals(View.VISIBLE, bar.getVisibility());
		list.findViewById(R.id.recorder_x).performClick();
		assertFalse(box(rows, "memo").isChecked());
		assertEquals(View.GONE, bar.getVisibility());

		box(rows, "memo").performClick();
		list.findViewById(R.id.recorder_delete).performClick();
		assertFalse(new File(STORAGE, "memo.3gpp").exists());
		assertEquals("[renamed, walk]", names(rows));

		box(rows, "walk").performClick();
		// Select all ticks every row, including rows not ticked by hand.
		list.findViewById(R.id.recorder_select_all).performClick();
		assertTrue(box(rows, "renamed").isChecked());
		list.findViewById(R.id.recorder_delete).performClick();
		assertEquals("[]", names(rows));
		assertEquals(0, tool.getAllFiles(STORAGE).size());
	}

	@Test
	public void toolRules() throws Exception {
		// Only files ending in .3gpp with a stem are listed, named by the file name without .3gpp.
		make("a.3gpp");
		// A name that is only the extension has no stem and is not listed. Neither is another
		// extension or a folder with a .3gpp name.
		make(".3gpp");
		make("c.mp3");
		mkdirs(new File(STORAGE, "dir.3gpp"));
		ArrayList<MyRecorderFile> files = tool.getAllFiles(STORAGE);
		assertEquals(1, files.size());
		assertEquals("a", files.get(0).getmName());
		assertEquals(STORAGE + "/a.3gpp", files.get(0).getmPath());
		// A missing folder gives an empty list.
		assertTrue(tool.getAllFiles(new File(STORAGE, "none")).isEmpty());

		// A rename is refused for a path under 25 characters, a missing file and a taken name.
		File shortPath = make("../a.3gpp");
		// Recorded ahead so the later successful rename to b is cleaned up.
		made.add(new File(STORAGE, "b.3gpp"));
		// make canonicalises ../a.3gpp to /storage/emulated/a.3gpp, 24 characters, one under the
		// limit. Paths in STORAGE such as /storage/emulated/0/a.3gpp have 26.
		assertFalse(tool.renameFile(shortPath.getPath(), "b"));
		assertTrue(shortPath.exists());
		assertFalse(tool.renameFile(STORAGE + "/zz.3gpp", "b"));
		make("e.3gpp");
		// The rename is refused because e.3gpp exists, and a.3gpp stays in place.
		assertFalse(tool.renameFile(STORAGE + "/a.3gpp", "e"));
		assertTrue(new File(STORAGE, "a.3gpp").exists());
		assertTrue(tool.renameFile(STORAGE + "/a.3gpp", "b"));
		assertFalse(new File(STORAGE, "a.3gpp").exists());
		assertTrue(new File(STORAGE, "b.3gpp").exists());

		// A folder is emptied, its subfolders too, then removed.
		File dir = new File(STORAGE, "t3dir");
		mkdirs(new File(dir, "sub"));
		make("t3dir/x.3gpp");
		make("t3dir/sub/y.3gpp");
		// A recording in another folder is named by its file name and renamed in its folder.
		made.add(new File(STORAGE, "w.3gpp"));
		assertEquals("x", tool.getAllFiles(dir).get(0).getmName());
		assertTrue(tool.renameFile(dir + "/x.3gpp", "w"));
		assertTrue(new File(dir, "w.3gpp").exists());
		// Clean's later deletes of these paths just return false.
		tool.deleteFile(dir.getPath());
		assertFalse(dir.exists());
	}

	@Test
	public void deletesTickedRecordingsOffScreen() throws Exception {
		// Thirty files, r10 to r39, more than the list shows at once.
		for (int i = 10; i < 40; i++) {
			make("r" + i + ".3gpp");
		}
		RecorderList list = Robolectric.buildActivity(RecorderList.class).setup().get();
		ListView rows = (ListView) list.findViewById(R.id.list_recorder);
		Tag.idle();
		// Some rows are off screen, so select all and delete must reach recordings without a shown
		// row.
		assertTrue(rows.getChildCount() < 30);
		rows.getChildAt(0).findViewById(R.id.checkBox_recorder).performClick();
		list.findViewById(R.id.recorder_select_all).performClick();
		list.findViewById(R.id.recorder_delete).performClick();
		assertEquals(0, tool.getAllFiles(STORAGE).size());
	}

	/**
	 * Parents are made and recorded first, so clean's reverse order removes children before
	 * parents.
	 */
	private void mkdirs(File dir) {
		if (!dir.exists()) {
			mkdirs(dir.getParentFile());
			assertTrue(dir.mkdir());
			made.add(dir);
		}
	}

	private File make(String name) throws Exception {
		// Canonical, so names with ../ or a subfolder record the path that actually exists.
		File f = new File(STORAGE, name).getCanonicalFile();
		made.add(f);
		// createNewFile fails on an existing file, so a leftover from an earlier run fails the
		// test.
		assertTrue(f.createNewFile());
		return f;
	}

	/*
	 * Rows come from the list's own layout on the looper, as on the phone: ShadowAdapterView's
	 * populateItems (an unspecified measure) and find...Text (its own getView calls) make extra
	 * rows, whose holders RecorderList would then keep in place of the shown ones.
	 */

	/** The shown names, sorted. */
	private static String names(ListView rows) {
		Tag.idle();
		ArrayList<String> names = new ArrayList<String>();
		for (int i = 0; i < rows.getChildCount(); i++) {
			names.add(((TextView) rows.getChildAt(i).findViewById(R.id.recorder_device_name)).getText().toString());
		}
		Collections.sort(names);
		return names.toString();
	}

	private static View row(ListView rows, String name) {
		Tag.idle();
		for (int i = 0; i < rows.getChildCount(); i++) {
			View row = rows.getChildAt(i);
			if (name.equals(((TextView) row.findViewById(R.id.recorder_device_name)).getText().toString())) {
				return row;
			}
		}
		// A name with no shown row fails with that name as the message.
		throw new AssertionError(name);
	}

	private static CheckBox box(ListView rows, String name) {
		return (CheckBox) row(rows, name).findViewById(R.id.checkBox_recorder);
	}
}
