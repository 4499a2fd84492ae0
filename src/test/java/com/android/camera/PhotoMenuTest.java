/*
 * Drives the camera's pie menu the way a user would, with single taps on the PieRenderer, and
 * checks the result in two places: the Camera.Parameters the app edits, and what the pie draws.
 * Each test first calls start, which sets up the shadow cameras, launches the camera from the main
 * screen and creates the preview surface. choose opens the pie at one fixed point, walks down the
 * labels and closes the pie again, so every call begins from a closed menu. Drawn stands in for a
 * Canvas and records the circles and labels, so the tests can find items and colours without real
 * pixels.
 */
package com.android.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.hardware.Camera;
import android.media.SoundPool;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.android.camera.ui.CountdownTimerPopup;
import com.android.camera.ui.ListPrefSettingPopup;
import com.android.camera.ui.PieRenderer;
import com.baidu.baidulocationdemo.LocationApplication;
import com.lorletro.fdzpq.R;
import com.lorletro.sw001.Tag;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The camera's pie menu (PhotoMenu): each item the camera offers, each setting reaching
 * the camera's parameters, HDR against scene mode, the camera switch, location on a secure camera,
 * the timer and picture size popups.
 */
@RunWith(RobolectricTestRunner.class)
public class PhotoMenuTest {
    /**
     * Camera 0's parameters as returned by CameraTest.cameras; the app edits this object, so the
     * asserts read each setting straight from it.
     */
    private Camera.Parameters params;
    private CameraActivity activity;
    private PieRenderer pie;
    private ViewGroup root;

    /**
     * cameras must run before launch, because the activity opens whichever cameras are registered
     * when it starts.
     */
    private void start(boolean twoCameras, String action) {
        params = CameraTest.cameras(twoCameras);
        activity = CameraTest.launch(action).get();
        CameraTest.surface(activity);
        pie = (PieRenderer) activity.findViewById(R.id.render_overlay);
        root = (ViewGroup) activity.findViewById(R.id.camera_app_root);
    }

    @Test
    public void menuShowsEachItemTheCameraOffers() {
        start(true, null);
        // A closed pie draws nothing, so an empty label list is how these tests tell that the menu
        // is shut.
        assertTrue(drawn().labels.isEmpty());
        tap(240, 400);
        // These are the top-level items, in drawing order, with two cameras that offer flash,
        // scenes and white balance; the HDR and camera items show their current state as the
        // label.
        assertEquals(Arrays.asList("HDR off", "EXPOSURE", "MORE", "FLASH", "Back camera"), drawn().labels);
        tap(0, 0);
        assertTrue(drawn().labels.isEmpty());
        assertEquals(Arrays.asList("Location off", "COUNTDOWN TIMER", "PICTURE SIZE", "WHITE BALANCE", "Scene mode"),
                choose("MORE").labels);
        assertEquals(Arrays.asList("-3", "-2", "-1", "0", "+1", "+2", "+3"), choose("EXPOSURE").labels);
        assertEquals(Arrays.asList("Auto", "On", "Off"), choose("FLASH").labels);
        assertEquals(Arrays.asList("Auto", "Daylight"), choose("MORE", "WHITE BALANCE").labels);
        // hdr is offered by camera 0 but is left out of this list, since the HDR item covers it.
        assertEquals(Arrays.asList("Auto", "Night"), choose("MORE", "Scene mode").labels);
    }

    @Test
    public void eachItemSetsTheCamera() {
        start(false, null);
        choose("EXPOSURE", "+1");
        assertEquals(2, params.getExposureCompensation());
        assertEquals(SELECTED, choose("EXPOSURE").colour("+1"));
        choose("FLASH", "Off");
        assertEquals("off", params.getFlashMode());
        choose("MORE", "WHITE BALANCE", "Daylight");
        assertEquals("daylight", params.getWhiteBalance());
        choose("MORE", "Scene mode", "Night");
        assertEquals("night", params.getSceneMode());

        LocationApplication.Latitude = 22.5;
        LocationApplication.Longitude = 114.25;
        // The label shows the current state, so a tap on "Location off" turns location on and
        // writes the coordinates from LocationApplication.
        choose("MORE", "Location off");
        assertEquals("22.5", params.get("gps-latitude"));
        assertEquals("114.25", params.get("gps-longitude"));
        choose("MORE", "Location on");
        assertNull(params.get("gps-latitude"));
    }

    @Test
    public void hdrAndSceneModeExcludeEachOther() {
        start(false, null);
        choose("MORE", "Scene mode", "Night");
        choose("HDR off");
        assertEquals("hdr", params.getSceneMode());
        assertEquals(SELECTED, choose("MORE", "Scene mode").colour("Auto"));
        // Scene mode auto leaves HDR on; another scene turns it off.
        choose("MORE", "Scene mode", "Auto");
        assertEquals("hdr", params.getSceneMode());
        choose("MORE", "Scene mode", "Night");
        assertEquals("night", params.getSceneMode());
        // choose with no labels only opens and reads the top level; index 0 is the HDR item.
        assertEquals("HDR off", choose().labels.get(0));
        // HDR off again leaves the scene mode where HDR put it.
        choose("HDR off");
        // Turning HDR off from on puts the scene mode back to auto.
        choose("HDR on");
        assertEquals("auto", params.getSceneMode());
    }

    @Test
    public void cameraSwitchWrapsToTheFirstCamera() {
        start(true, null);
        Camera back = ReflectionHelpers.getField(activity, "mCamera");
        choose("Back camera");
        assertTrue(shadowOf(back).isReleased());
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        Camera front = ReflectionHelpers.getField(activity, "mCamera");
        assertTrue(shadowOf(front).isPreviewing());
        // Both cameras report orientation 90; the front one's display orientation comes out 270,
        // the mirror of the back camera's 90.
        assertEquals(270, shadowOf(front).getDisplayOrientation());
        // Camera 1 has one flash mode and no scene modes: no flash, HDR, scene or white balance.
        assertEquals(Arrays.asList("EXPOSURE", "MORE", "Front camera"), choose().labels);
        assertEquals(3, choose("MORE").labels.size());

        choose("Front camera");
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertEquals(90, shadowOf((Camera) ReflectionHelpers.getField(activity, "mCamera")).getDisplayOrientation());
        // Index 4 is the camera item again, as in the five-item top level, now naming the back
        // camera once more.
        assertEquals("Back camera", choose().labels.get(4));
    }

    /** Location stays off on the lock screen's camera, even where the user had turned it on. */
    @Test
    public void locationIsOffForASecureCamera() {
        // The preference is written before start so the activity reads "on" at launch.
        RuntimeEnvironment.getApplication().getSharedPreferences("camera", 0).edit()
                .putString("pref_camera_recordlocation_key", "on").commit();
        start(false, MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA_SECURE);
        LocationApplication.Latitude = 22.5;
        assertEquals(DISABLED, choose("MORE").colour("Location on"));
        // A tap on it only closes the menu.
        assertTrue(choose("MORE", "Location on").labels.isEmpty());
        assertEquals(DISABLED, choose("MORE").colour("Location on"));
        activity.findViewById(R.id.shutter_button).performClick();
        assertEquals(1, CameraTest.pictures());
        assertNull(params.get("gps-latitude"));
    }

    @Test
    public void timerPopupDelaysTheShot() {
        start(false, null);
        // Child count before any popup; a popup is added at this index and removed when it closes.
        int views = root.getChildCount();
        TextView shutter = (TextView) activity.findViewById(R.id.shutter_button);
        SoundPool pool = ReflectionHelpers.getField(activity, "mSoundPool");
        // The second pass checks that the popup remembers the last duration (2) and that the beep
        // count follows the check box.
        for (boolean beep : new boolean[] { true, false }) {
            choose("MORE", "COUNTDOWN TIMER");
            CountdownTimerPopup popup = (CountdownTimerPopup) root.getChildAt(views);
            NumberPicker picker = (NumberPicker) popup.findViewById(R.id.time_duration_picker);
            CheckBox sound = (CheckBox) popup.findViewById(R.id.sound_check_box);
            assertEquals(beep ? 0 : 2, picker.getValue());
            assertTrue(sound.isChecked());
            // Value 2 gives the three-step count the loop below walks through, 3, 2, 1.
            picker.setValue(2);
            sound.setChecked(beep);
            popup.findViewById(R.id.timer_set_button).performClick();
            assertEquals(views, root.getChildCount());

            int pictures = CameraTest.pictures();
            shutter.performClick();
            for (int s = 3; s > 0; s--) {
                assertEquals("" + s, shutter.getText().toString());
                assertEquals(pictures, CameraTest.pictures());
                // A click during the count neither restarts it nor adds a shot: the text still
                // reads s and the picture count stays the same until the loop ends.
                shutter.performClick();
                Tag.idleFor(1000);
            }
            assertEquals(pictures + 1, CameraTest.pictures());
            assertEquals("Shutter", shutter.getText().toString());
            // One beep for each second of the count when sound is on, none when it is off.
            assertEquals(beep ? 3 : 0, shadowOf(pool).getResourcePlaybacks(R.raw.beep_once).size());
            shadowOf(pool).clearPlayed();
        }
    }

    @Test
    public void pictureSizePopupSetsTheSize() {
        start(false, null);
        int views = root.getChildCount();
        assertEquals(800, params.getPictureSize().width);
        choose("MORE", "COUNTDOWN TIMER");
        // Opening the picture size popup replaces the timer popup, so only one child is added.
        choose("MORE", "PICTURE SIZE");
        assertEquals(views + 1, root.getChildCount());
        ListView list = (ListView) ((ListPrefSettingPopup) root.getChildAt(views)).findViewById(R.id.settingList);
        assertEquals("320x240", list.getAdapter().getItem(0).toString());
        // Position 2 is the current 800-wide size.
        assertEquals(2, list.getCheckedItemPosition());
        list.performItemClick(null, 0, 0);
        assertEquals(320, params.getPictureSize().width);
        assertEquals(views, root.getChildCount());
    }

    private void tap(float x, float y) {
        // PieRenderer only acts on ACTION_DOWN, so no ACTION_UP is sent.
        pie.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
    }

    /**
     * Opens the pie and taps the items with these labels, one level after another; returns what
     * the pie then shows, and closes it with a tap beside it if it is still open.
     */
    private Drawn choose(String... labels) {
        // The pie opens centred here; each level's items are placed round this point.
        tap(240, 400);
        for (String label : labels) {
            // Centres are read fresh at each level, because opening a submenu places its items
            // anew.
            float[] centre = drawn().centre(label);
            tap(centre[0], centre[1]);
        }
        Drawn drawn = drawn();
        if (!drawn.labels.isEmpty()) {
            // (0, 0) is away from the ring round (240, 400), so this tap hits nothing and closes
            // the menu.
            tap(0, 0);
        }
        return drawn;
    }

    /** The pie as the user sees it now. */
    private Drawn drawn() {
        Drawn drawn = new Drawn();
        // View.draw calls PieRenderer.onDraw, which returns at once when the pie is closed.
        pie.draw(drawn);
        return drawn;
    }

    /**
     * The same colours PieRenderer.onDraw uses for a selected and a disabled item.
     */
    private static final int SELECTED = 0xcc3399ff;
    private static final int DISABLED = 0x99666666;

    /** What the pie draws: each shown item's circle (centre and colour), then its label. */
    private static class Drawn extends Canvas {
        final List<String> labels = new ArrayList<String>();
        final List<float[]> centres = new ArrayList<float[]>();
        final List<Integer> colours = new ArrayList<Integer>();

        @Override
        public void drawCircle(float cx, float cy, float radius, Paint paint) {
            centres.add(new float[] { cx, cy });
            colours.add(paint.getColor());
        }

        @Override
        public void drawText(String text, float x, float y, Paint paint) {
            labels.add(text);
        }

        int index(String label) {
            if (!labels.contains(label)) {
                throw new AssertionError(label + " not in " + labels);
            }
            // With a repeated label, indexOf gives the first item that carries it.
            return labels.indexOf(label);
        }

        float[] centre(String label) {
            return centres.get(index(label));
        }

        int colour(String label) {
            return colours.get(index(label));
        }
    }
}
