/*
 * Starts the app the way the launcher would. The package's launch intent names the activity class,
 * which is built and cast to MainActivity. The test then checks the order and labels of the four
 * tabs, and that each bottom icon selects its tab and swaps its picture. It also checks that the
 * camera button sets DeviceUUID.isCamera, which the recorder's resume clears, and that back sends
 * the phone to the home screen.
 */
package com.lorletro.sw001;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.TabHost;

import com.android.camera.CameraActivity;
import com.lorletro.fdzpq.R;
import com.lorletro.mysoundrecorder.SoundRecorder;
import com.lorletro.tools.DeviceUUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The start: Robolectric creates the app from the manifest and launches what the launcher would.
 * Four tabs in their order, the list tab current, the bottom icons, the camera, back.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void launcherStartsTheTabs() throws Exception {
		// The launcher entry comes from the manifest, so if it named any screen other than
		// MainActivity the cast below would fail.
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.lorletro.fdzpq");
		Class<?> cls = Class.forName(launch.getComponent().getClassName());
		MainActivity main = (MainActivity) Robolectric.buildActivity(cls.asSubclass(Activity.class), launch).setup().get();

		TabHost tabs = main.getTabHost();
		// The list tab, at index 1 of 4, is the one shown at start.
		assertEquals(1, tabs.getCurrentTab());
		assertIcon(main, R.id.list_activity, R.drawable.ic_list_n);
		Class<?>[] order = { SoundRecorder.class, ListActivity.class, MapActivity.class, DistanceActivity.class };
		for (int i = 0; i < order.length; i++) {
			tabs.setCurrentTab(i);
			TabHost.TabSpec spec = shadowOf(tabs).getCurrentTabSpec();
			// Labels follow position: index i has label i + 1, so MapActivity at index 2 is "3".
			assertEquals("" + (i + 1), shadowOf(spec).getIndicatorLabel());
			assertEquals(order[i].getName(), shadowOf(spec).getContentAsIntent().getComponent().getClassName());
		}

		// Each row holds an icon's view id, the tab index its click selects, and the picture the
		// clicked icon should show. The list comes last so the screen ends on the start tab.
		int[][] icons = { { R.id.recorder_activity, 0, R.drawable.ic_recorder_n },
				{ R.id.map_activity, 2, R.drawable.ic_map_n }, { R.id.picture_activity, 3, R.drawable.ic_picture_n },
				{ R.id.list_activity, 1, R.drawable.ic_list_n } };
		for (int[] icon : icons) {
			main.findViewById(icon[0]).performClick();
			assertEquals(icon[1], tabs.getCurrentTab());
			assertIcon(main, icon[0], icon[2]);
		}
		// Once another tab is chosen, the map icon shows ic_map_u instead of ic_map_n.
		assertIcon(main, R.id.map_activity, R.drawable.ic_map_u);

		// The camera from the recorder tab; back from it, the tag's button and alarms work again.
		// Robolectric's TabHost starts no tab screens, so the recorder's is built by hand.
		main.findViewById(R.id.recorder_activity).performClick();
		ActivityController<SoundRecorder> recorder = Robolectric.buildActivity(SoundRecorder.class).setup();
		main.findViewById(R.id.camera_activity).performClick();
		// The flag is checked after the pause, so pausing must leave it set; only the later resume
		// clears it.
		recorder.pause();
		Intent camera = shadowOf(main).getNextStartedActivity();
		assertEquals(CameraActivity.class.getName(), camera.getComponent().getClassName());
		assertTrue(DeviceUUID.isCamera);
		recorder.resume();
		assertFalse(DeviceUUID.isCamera);

		// Back returns true, meaning MainActivity handled it, and it starts an intent with
		// CATEGORY_HOME instead of closing.
		assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		Intent home = shadowOf(main).getNextStartedActivity();
		assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
	}

	private static void assertIcon(Activity activity, int view, int drawable) {
		ImageView icon = (ImageView) activity.findViewById(view);
		// The picture is identified by the resource id the shadow recorded when the drawable was
		// created.
		assertEquals(drawable, shadowOf(icon.getDrawable()).getCreatedFromResId());
	}
}
