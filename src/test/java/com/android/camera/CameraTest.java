package com.android.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Environment;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.lorletro.fdzpq.R;
import com.lorletro.sw001.MainActivity;
import com.lorletro.sw001.MyBluetoothGatt;
import com.lorletro.sw001.Tag;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

/**
 * The camera from the main screen's camera icon on Robolectric's camera: the preview, and
 * the shutter button and the tag's photo broadcast each saving a JPEG under DCIM.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraTest {

    @Test
    public void shutterAndTagSavePictures() {
        cameras(false);
        ActivityController<CameraActivity> controller = launch(null);
        SurfaceHolder holder = surface(controller.get());
        // Read by field name, so renaming mCamera breaks this test.
        Camera camera = ReflectionHelpers.getField(controller.get(), "mCamera");
        assertTrue(shadowOf(camera).isPreviewing());
        assertEquals(holder, shadowOf(camera).getPreviewDisplay());

        controller.get().findViewById(R.id.shutter_button).performClick();
        assertEquals(1, pictures());
        // Since it is the only picture, list()[0] is the one just taken.
        assertTrue(dcim().list()[0].matches("IMG_\\d+\\.jpg"));
        // The preview restarts after a shot, ready for the next one.
        assertTrue(shadowOf(camera).isPreviewing());
        Tag.idleFor(10);
        tag(controller, MyBluetoothGatt.INT_PHOTOGRAPH);
        assertEquals(2, pictures());
    }

    /** A shot needs the preview running, the tag's photo value, and the screen in front. */
    @Test
    public void noShotWithoutPreviewOrPhotoValue() {
        cameras(false);
        ActivityController<CameraActivity> controller = launch(null);
        // The shutter is pressed before the surface exists, and the tag sends values other than
        // INT_PHOTOGRAPH; none of these may take a picture.
        controller.get().findViewById(R.id.shutter_button).performClick();
        surface(controller.get());
        tag(controller, 6);
        tag(controller, 7);
        assertEquals(0, pictures());

        Camera camera = ReflectionHelpers.getField(controller.get(), "mCamera");
        // Pausing releases the camera, so a tag broadcast while paused takes nothing.
        controller.pause();
        assertTrue(shadowOf(camera).isReleased());
        tag(controller, MyBluetoothGatt.INT_PHOTOGRAPH);
        assertEquals(0, pictures());
        controller.resume();
        tag(controller, MyBluetoothGatt.INT_PHOTOGRAPH);
        assertEquals(1, pictures());
    }

    /**
     * Adds back camera 0 (and front camera 1 with only flash off); camera 0 offers the scene modes
     * auto, hdr, night and two white balances. Returns camera 0's parameters, which the app edits.
     */
    static Camera.Parameters cameras(boolean two) {
        Tag.reset();
        // The camera info is static in the shadow, so cameras from earlier tests are cleared
        // first.
        ShadowCamera.clearCameraInfo();
        if (two) {
            camera(1, Camera.CameraInfo.CAMERA_FACING_FRONT).set("flash-mode-values", "off");
        }
        Camera.Parameters parameters = camera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        parameters.set("scene-mode-values", "auto,hdr,night");
        parameters.set("whitebalance-values", "auto,daylight");
        return parameters;
    }

    private static Camera.Parameters camera(int id, int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        // PhotoMenuTest expects display orientation 90 for this back camera and 270 for the front
        // one.
        info.orientation = 90;
        ShadowCamera.addCameraInfo(id, info);
        // Opened only to get this id's parameters, and released at once so the app can open it.
        // The values set on them are the ones the app later reads.
        Camera camera = Camera.open(id);
        camera.release();
        return camera.getParameters();
    }

    /** The main screen's camera icon, then the camera it starts (with the given intent action). */
    static ActivityController<CameraActivity> launch(String action) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.camera_activity).performClick();
        // The camera gets the same intent the icon started. A null action clears it.
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent.setAction(action);
        return Robolectric.buildActivity(CameraActivity.class, intent).setup();
    }

    /** The preview surface is made. */
    static SurfaceHolder surface(CameraActivity activity) {
        // Robolectric does not create surfaces itself, so the callbacks are fired here and the
        // activity starts its preview from them.
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) activity.findViewById(R.id.preview))
                .getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        return holder;
    }

    private static void tag(ActivityController<CameraActivity> controller, int value) {
        // The action string must match the one the camera's receiver listens for.
        controller.get().sendBroadcast(new Intent("sw001Broadcast").putExtra(MyBluetoothGatt.STR_PHOTOGRAPH, value));
        Tag.idle();
    }

    static File dcim() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
    }

    static int pictures() {
        String[] names = dcim().list();
        // list() is null while DCIM does not exist yet, that is, before the first picture.
        return names == null ? 0 : names.length;
    }
}
