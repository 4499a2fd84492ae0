/*
 * Runs a still-camera screen. On resume it opens the camera chosen in the "camera" preferences,
 * builds the settings that camera supports into a PreferenceGroup for the pie menu, applies them
 * as camera parameters and shows a preview on the SurfaceView. The shutter button and a broadcast
 * whose photograph extra matches both go through onShutter, which runs a countdown on mHandler
 * before capture. capture refuses further presses by clearing mPreviewing until the JPEG callback
 * has written the file under DCIM and restarted the preview. The preview starts only when the
 * camera is open and the surface exists, whichever of the two happens last.
 */
package com.android.camera;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.android.camera.ui.PieRenderer;
import com.baidu.baidulocationdemo.LocationApplication;
import com.lorletro.fdzpq.R;
import com.lorletro.sw001.MyBluetoothGatt;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The camera: a preview, a shutter button, the tag's photo broadcast as a second shutter and the
 * pie settings menu. Pictures are saved as JPEG files under DCIM.
 */
public class CameraActivity extends Activity implements SurfaceHolder.Callback,
        PieController.OnPreferenceChangedListener {
    private static final String TAG = "CameraActivity";
    /** MyBluetoothGatt.STR_BROADCAST, which is an instance field there. */
    public static final String ACTION_TAG_BROADCAST = "sw001Broadcast";

    /**
     * Keys under which each setting is stored in the "camera" preferences and looked up in mGroup
     * with findPreference.
     */
    private static final String KEY_FLASH = "pref_camera_flashmode_key";
    private static final String KEY_WHITE_BALANCE = "pref_camera_whitebalance_key";
    private static final String KEY_SCENE_MODE = "pref_camera_scenemode_key";
    private static final String KEY_HDR = "pref_camera_hdr_key";
    private static final String KEY_EXPOSURE = "pref_camera_exposure_key";
    private static final String KEY_PICTURE_SIZE = "pref_camera_picturesize_key";
    private static final String KEY_RECORD_LOCATION = "pref_camera_recordlocation_key";
    private static final String KEY_CAMERA_ID = "pref_camera_id_key";
    private static final String KEY_TIMER = "pref_camera_timer_key";
    private static final String KEY_TIMER_SOUND = "pref_camera_timer_sound_key";

    private SharedPreferences mPrefs;
    private Camera mCamera;
    private SurfaceHolder mHolder;
    private boolean mPreviewing;
    private PreferenceGroup mGroup;
    private PhotoUI mUI;
    private PhotoMenu mMenu;
    private Button mShutter;
    private SoundPool mSoundPool;
    private int mBeepId;
    private final Handler mHandler = new Handler();
    // Seconds left on the countdown, -1 when none runs.
    private int mRemaining = -1;

    /**
     * Called once per second with mRemaining as the seconds still to show. For a timer of 3 it
     * shows 3, 2 and 1 one second apart, then takes the picture at the fourth run, three seconds
     * after the press. For a timer of 0 the first run captures at once, with no beep.
     */
    private final Runnable mCountdown = new Runnable() {
        @Override
        public void run() {
            if (mRemaining == 0) {
                mRemaining = -1;
                mShutter.setText(R.string.accessibility_shutter_button);
                capture();
                return;
            }
            // Each tick beeps before its number is shown, and only while the timer sound setting
            // holds the on value.
            if (getString(R.string.setting_on_value).equals(mGroup.findPreference(KEY_TIMER_SOUND).getValue())) {
                mSoundPool.play(mBeepId, 1, 1, 0, 0, 1);
            }
            mShutter.setText(String.valueOf(mRemaining));
            mRemaining--;
            mHandler.postDelayed(this, 1000);
        }
    };

    /**
     * A second shutter, registered only between onResume and onPause. Broadcasts that have no
     * photograph extra read as 0 and are ignored.
     */
    private final BroadcastReceiver mTagReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getIntExtra(MyBluetoothGatt.STR_PHOTOGRAPH, 0) == MyBluetoothGatt.INT_PHOTOGRAPH) {
                onShutter();
            }
        }
    };

    private final Camera.PictureCallback mJpegCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            // The file name uses the current time in milliseconds, so two shots within the same
            // millisecond would share a name.
            File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
            dir.mkdirs();
            try {
                FileOutputStream out = new FileOutputStream(new File(dir, "IMG_" + System.currentTimeMillis() + ".jpg"));
                out.write(data);
                out.close();
            } catch (IOException e) {
                Log.e(TAG, "saving the picture failed", e);
            }
            // Restarting the preview sets mPreviewing again, which lets onShutter accept the next
            // press. This runs even when saving failed.
            startPreview();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.camera);
        mPrefs = getSharedPreferences("camera", MODE_PRIVATE);
        ((SurfaceView) findViewById(R.id.preview)).getHolder().addCallback(this);
        mShutter = (Button) findViewById(R.id.shutter_button);
        mShutter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onShutter();
            }
        });
        mUI = new PhotoUI((ViewGroup) findViewById(R.id.camera_app_root));
        // The menu must exist before openCamera, which calls initialize on it. setMenu must come
        // before any dismissPopup call, because dismissPopup reports to the menu.
        mMenu = new PhotoMenu(this, mUI, (PieRenderer) findViewById(R.id.render_overlay));
        mUI.setMenu(mMenu);
        mSoundPool = new SoundPool(1, AudioManager.STREAM_NOTIFICATION, 0);
        mBeepId = mSoundPool.load(this, R.raw.beep_once, 1);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The stored camera id defaults to "0"; onCameraPickerClicked switches cameras without
        // writing this key.
        openCamera(Integer.parseInt(mPrefs.getString(KEY_CAMERA_ID, "0")));
        registerReceiver(mTagReceiver, new IntentFilter(ACTION_TAG_BROADCAST));
    }

    @Override
    protected void onPause() {
        // Stopping the countdown here keeps a pending tick from calling capture after closeCamera
        // has released the camera. The label is reset so the next resume does not show a stale
        // number.
        unregisterReceiver(mTagReceiver);
        mHandler.removeCallbacks(mCountdown);
        mRemaining = -1;
        mShutter.setText(R.string.accessibility_shutter_button);
        closeCamera();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        mSoundPool.release();
        super.onDestroy();
    }

    /**
     * True when started as the camera over the lock screen.
     */
    public boolean isSecureCamera() {
        // When this returns true, setCameraParameters never records location.
        return MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA_SECURE.equals(getIntent().getAction());
    }

    /**
     * Order matters here. mGroup has to exist before the menu and setCameraParameters read it. An
     * open popup is dismissed first because it may still hold a preference of the previous group.
     */
    private void openCamera(int cameraId) {
        mCamera = Camera.open(cameraId);
        // The screen stays portrait.
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        // A front camera is mirrored, so its mounting angle is taken from 360. For example, an
        // angle of 270 gives (360 - 270) % 360 = 90, and a back camera at 90 also gives 90.
        mCamera.setDisplayOrientation(info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT
                ? (360 - info.orientation) % 360 : info.orientation);
        Camera.Parameters parameters = mCamera.getParameters();
        parameters.setRotation(info.orientation);
        mGroup = buildPreferenceGroup(parameters);
        mCamera.setParameters(parameters);
        mUI.dismissPopup();
        mMenu.initialize(mGroup);
        setCameraParameters();
        // If the surface does not exist yet, this does nothing and surfaceCreated starts the
        // preview later.
        startPreview();
    }

    private void closeCamera() {
        mCamera.release();
        mCamera = null;
        // Clearing mPreviewing makes onShutter and capture ignore input until a camera is open and
        // previewing again.
        mPreviewing = false;
    }

    private void startPreview() {
        if (mCamera != null && mHolder != null) {
            try {
                mCamera.setPreviewDisplay(mHolder);
            } catch (IOException e) {
                Log.e(TAG, "preview display failed", e);
            }
            mCamera.startPreview();
            mPreviewing = true;
        }
    }

    /**
     * The shutter button and the tag: a shot now, or after the countdown.
     */
    private void onShutter() {
        // Presses are ignored while a picture is being taken (mPreviewing is false) or while a
        // countdown is running (mRemaining is 0 or more), so a second press never restarts the
        // countdown.
        if (!mPreviewing || mRemaining >= 0) {
            return;
        }
        // Timer values come from the fixed list "0", "1", "3", "10" and "15", so they are whole
        // seconds that parse as ints.
        mRemaining = Integer.parseInt(mGroup.findPreference(KEY_TIMER).getValue());
        mCountdown.run();
    }

    private void capture() {
        if (mPreviewing) {
            // Cleared before takePicture so that any press arriving before the JPEG callback is
            // ignored.
            mPreviewing = false;
            // Again for the latest location fix.
            setCameraParameters();
            mCamera.takePicture(null, null, mJpegCallback);
        }
    }

    /**
     * The settings this camera offers: one with fewer than two choices is left out.
     */
    private PreferenceGroup buildPreferenceGroup(Camera.Parameters parameters) {
        PreferenceGroup group = new PreferenceGroup();
        List<String> scenes = parameters.getSupportedSceneModes();
        addFiltered(group, new ListPreference(mPrefs, KEY_FLASH, getString(R.string.pref_camera_flashmode_title),
                text(R.array.pref_camera_flashmode_entries), text(R.array.pref_camera_flashmode_entryvalues),
                getString(R.string.pref_camera_flashmode_default)), parameters.getSupportedFlashModes());
        addFiltered(group, new ListPreference(mPrefs, KEY_WHITE_BALANCE, getString(R.string.pref_camera_whitebalance_title),
                text(R.array.pref_camera_whitebalance_entries), text(R.array.pref_camera_whitebalance_entryvalues),
                getString(R.string.pref_camera_whitebalance_default)), parameters.getSupportedWhiteBalance());
        addFiltered(group, new IconListPreference(mPrefs, KEY_SCENE_MODE, getString(R.string.pref_camera_scenemode_title),
                text(R.array.pref_camera_scenemode_entries), text(R.array.pref_camera_scenemode_entryvalues),
                getString(R.string.pref_camera_scenemode_default), R.drawable.ic_sce), scenes);
        // HDR is offered whenever the camera's scene modes include "hdr", even if the scene menu
        // itself was left out by addFiltered.
        if (scenes != null && scenes.contains("hdr")) {
            group.addChild(new ListPreference(mPrefs, KEY_HDR, getString(R.string.pref_camera_hdr_label),
                    text(R.array.pref_camera_hdr_entries), text(R.array.pref_camera_hdr_entryvalues),
                    getString(R.string.pref_camera_hdr_default)));
        }
        // Exposure in whole EV steps, stored as the compensation index.
        int min = parameters.getMinExposureCompensation();
        int max = parameters.getMaxExposureCompensation();
        if (min < max) {
            float step = parameters.getExposureCompensationStep();
            List<CharSequence> entries = new ArrayList<CharSequence>();
            List<CharSequence> values = new ArrayList<CharSequence>();
            // The range is whole EV units inside the camera's limits, and each value is the index
            // closest to that EV. For example, min -6, max 6 and step 0.5 give EV -3 through +3,
            // stored as -6, -4, and so on up to 6.
            for (int ev = (int) Math.ceil(min * step); ev <= (int) Math.floor(max * step); ev++) {
                entries.add(ev > 0 ? "+" + ev : String.valueOf(ev));
                values.add(String.valueOf(Math.round(ev / step)));
            }
            group.addChild(new ListPreference(mPrefs, KEY_EXPOSURE, getString(R.string.pref_exposure_title),
                    array(entries), array(values), "0"));
        }
        // Picture sizes as "WxH", the largest by default.
        List<Camera.Size> sizes = parameters.getSupportedPictureSizes();
        CharSequence[] sizeValues = new CharSequence[sizes.size()];
        String largest = null;
        int area = 0;
        for (int i = 0; i < sizes.size(); i++) {
            Camera.Size size = sizes.get(i);
            sizeValues[i] = size.width + "x" + size.height;
            // Only a strictly larger area replaces the choice, so when two sizes tie the first one
            // listed stays the default.
            if (size.width * size.height > area) {
                area = size.width * size.height;
                largest = sizeValues[i].toString();
            }
        }
        group.addChild(new ListPreference(mPrefs, KEY_PICTURE_SIZE, getString(R.string.pref_camera_picturesize_title),
                sizeValues, sizeValues, largest));
        group.addChild(new ListPreference(mPrefs, KEY_RECORD_LOCATION, getString(R.string.pref_camera_recordlocation_title),
                text(R.array.pref_camera_recordlocation_entries), text(R.array.pref_camera_recordlocation_entryvalues),
                getString(R.string.pref_camera_recordlocation_default)));
        int count = Camera.getNumberOfCameras();
        // The camera picker is offered only when there are two or more cameras. Its values are
        // camera indices, and each entry is labelled front or back by facing.
        if (count > 1) {
            CharSequence[] entries = new CharSequence[count];
            CharSequence[] values = new CharSequence[count];
            Camera.CameraInfo info = new Camera.CameraInfo();
            for (int i = 0; i < count; i++) {
                Camera.getCameraInfo(i, info);
                entries[i] = getString(info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT
                        ? R.string.pref_camera_id_entry_front : R.string.pref_camera_id_entry_back);
                values[i] = String.valueOf(i);
            }
            group.addChild(new ListPreference(mPrefs, KEY_CAMERA_ID, getString(R.string.pref_camera_id_title),
                    entries, values, "0"));
        }
        group.addChild(new ListPreference(mPrefs, KEY_TIMER, getString(R.string.pref_camera_timer_title),
                text(R.array.pref_camera_countdown_labels), new CharSequence[] {"0", "1", "3", "10", "15"},
                getString(R.string.pref_camera_timer_default)));
        group.addChild(new ListPreference(mPrefs, KEY_TIMER_SOUND, getString(R.string.pref_camera_timer_sound_title),
                text(R.array.pref_camera_timer_sound_entries), text(R.array.pref_camera_timer_sound_entryvalues),
                getString(R.string.pref_camera_timer_sound_default)));
        return group;
    }

    /**
     * Adds pref with only the values the camera supports, when it supports two or more.
     */
    private void addFiltered(PreferenceGroup group, ListPreference pref, List<String> supported) {
        // A null list drops the setting. A list that leaves one choice or none also drops it, and
        // setCameraParameters then leaves that camera parameter as it is, because findPreference
        // returns null.
        if (supported != null) {
            pref.filterUnsupported(supported);
            if (pref.getEntryValues().length > 1) {
                group.addChild(pref);
            }
        }
    }

    private CharSequence[] text(int arrayId) {
        return getResources().getTextArray(arrayId);
    }

    private static CharSequence[] array(List<CharSequence> list) {
        return list.toArray(new CharSequence[list.size()]);
    }

    @Override
    public void onSharedPreferenceChanged() {
        // Called after any change in the menu. It reapplies every setting, not just the one that
        // changed.
        setCameraParameters();
    }

    /**
     * Applies the settings to the camera.
     */
    private void setCameraParameters() {
        Camera.Parameters parameters = mCamera.getParameters();
        ListPreference pref = mGroup.findPreference(KEY_FLASH);
        if (pref != null) {
            parameters.setFlashMode(pref.getValue());
        }
        pref = mGroup.findPreference(KEY_WHITE_BALANCE);
        if (pref != null) {
            parameters.setWhiteBalance(pref.getValue());
        }
        // HDR is a scene mode of the camera.
        ListPreference hdr = mGroup.findPreference(KEY_HDR);
        ListPreference scene = mGroup.findPreference(KEY_SCENE_MODE);
        // Scene mode is resolved as follows. HDR set to on means "hdr". Otherwise the scene
        // setting is used when it exists. If there is an HDR switch but no scene setting, "auto"
        // is set, so turning HDR off leaves the "hdr" scene.
        if (hdr != null && hdr.getValue().equals(getString(R.string.setting_on_value))) {
            parameters.setSceneMode("hdr");
        } else if (scene != null) {
            parameters.setSceneMode(scene.getValue());
        } else if (hdr != null) {
            parameters.setSceneMode("auto");
        }
        pref = mGroup.findPreference(KEY_EXPOSURE);
        if (pref != null) {
            parameters.setExposureCompensation(Integer.parseInt(pref.getValue()));
        }
        // getValue falls back to the first listed size when the stored one belongs to another
        // camera, so the string always contains an "x". For example, "1920x1080" splits at index 4
        // into 1920 and 1080.
        String size = mGroup.findPreference(KEY_PICTURE_SIZE).getValue();
        int x = size.indexOf('x');
        parameters.setPictureSize(Integer.parseInt(size.substring(0, x)), Integer.parseInt(size.substring(x + 1)));
        // Tags pictures with the application's last fix, while there is one; never over the lock
        // screen, where the menu disables the switch.
        boolean record = !isSecureCamera() && getString(R.string.setting_on_value).equals(mGroup.findPreference(KEY_RECORD_LOCATION).getValue());
        // A latitude and longitude that are both 0 count as no fix, and the GPS timestamp is given
        // in seconds.
        if (record && (LocationApplication.Latitude != 0 || LocationApplication.Longitude != 0)) {
            parameters.setGpsLatitude(LocationApplication.Latitude);
            parameters.setGpsLongitude(LocationApplication.Longitude);
            parameters.setGpsTimestamp(System.currentTimeMillis() / 1000);
        } else {
            parameters.removeGpsData();
        }
        mCamera.setParameters(parameters);
    }

    @Override
    public void onCameraPickerClicked(int cameraId) {
        closeCamera();
        openCamera(cameraId);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Together with openCamera, this covers whichever of the camera and the surface becomes
        // ready last.
        mHolder = holder;
        startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Dropping the holder keeps startPreview from attaching a destroyed surface. It only takes
        // effect on a later startPreview call.
        mHolder = null;
    }
}
