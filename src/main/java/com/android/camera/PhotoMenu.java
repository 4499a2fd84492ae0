package com.android.camera;

import android.content.res.Resources;

import com.android.camera.ui.AbstractSettingPopup;
import com.android.camera.ui.CountdownTimerPopup;
import com.android.camera.ui.ListPrefSettingPopup;
import com.android.camera.ui.PieItem;
import com.android.camera.ui.PieRenderer;
import com.lorletro.fdzpq.R;

import java.util.Locale;

/**
 * The photo mode pie menu, which contains icons and texts of some items that
 * stands around the shutter button, such as HDR, Flash, Exposure compensation,
 * Switch camera and Camera setting.
 */
public class PhotoMenu extends PieController implements CountdownTimerPopup.Listener, ListPrefSettingPopup.Listener {
    private static String TAG = "PhotoMenu";

    private PhotoUI mUI;
    private final String mSettingOff;
    private AbstractSettingPopup mPopup;
    private CameraActivity mActivity;

    public PhotoMenu(CameraActivity activity, PhotoUI photoUI, PieRenderer pie) {
        super(activity, pie);
        mUI = photoUI;
        mSettingOff = activity.getString(R.string.setting_off_value);
        mActivity = activity;
    }

    @Override
    public void initialize(PreferenceGroup group) {
        super.initialize(group);
        // Cleared because the menu is rebuilt here and any earlier popup no longer belongs to it.
        mPopup = null;

        Resources res = mActivity.getResources();
        Locale locale = res.getConfiguration().locale;


        // If hdr+ is enabled for this scene mode, create a switch item. For
        // example, there might be a switch item in auto mode or photo mode for
        // hdr (on/off). However, in portrait mode, hdr may not be an option.
        // Thus the item won't be shown in the PieMenu.
        if (group.findPreference("pref_camera_hdr_plus_key") != null) {
            PieItem item = makeSwitchItem("pref_camera_hdr_plus_key", true);
            mRenderer.addItem(item);
        }

        // If hdr is enabled for this scene mode, create a switch item. For
        // example, there might be a switch item in auto mode or photo mode for
        // hdr (on/off). However, in portrait mode, hdr may not be an option.
        // Thus the item won't be shown in the PieMenu.
        if (group.findPreference("pref_camera_hdr_key") != null) {
            PieItem item = makeSwitchItem("pref_camera_hdr_key", true);
            mRenderer.addItem(item);
        }

        //Exposure
        if (group.findPreference("pref_camera_exposure_key") != null) {
            PieItem item = makeItem("pref_camera_exposure_key");
            item.setLabel(res.getString(R.string.pref_exposure_label));
            mRenderer.addItem(item);
        }

        //Camera setting
        PieItem more = makeItem(R.drawable.ic_settings_holo_light);
        more.setLabel(res.getString(R.string.camera_menu_more_label));
        mRenderer.addItem(more);


        // Flash
        if (group.findPreference("pref_camera_flashmode_key") != null) {
            PieItem item = makeItem("pref_camera_flashmode_key");
            item.setLabel(res.getString(R.string.pref_camera_flashmode_label));
            mRenderer.addItem(item);
        }

        // Camera
        if (group.findPreference("pref_camera_id_key") != null) {
            PieItem item = makeSwitchItem("pref_camera_id_key", false);
            final PieItem fitem = item;
            item.setOnClickListener(new PieItem.OnClickListener() {
                @Override
                public void onClick(PieItem item) {
                    ListPreference pref = mPreferenceGroup
                            .findPreference("pref_camera_id_key");
                    if (pref != null) {
                        int index = pref.findIndexOfValue(pref.getValue());
                        CharSequence[] values = pref.getEntryValues();
                        // Advances to the next camera and wraps after the last one; with two
                        // entries, index 1 becomes 0.
                        index = (index + 1) % values.length;
                        pref.setValueIndex(index);
                        mListener.onCameraPickerClicked(index);
                    }
                    // The item is refreshed even when the camera preference is missing.
                    updateItem(fitem, "pref_camera_id_key");
                }
            });
            mRenderer.addItem(item);
        }

        // Gps
        if (group.findPreference("pref_camera_recordlocation_key") != null) {
            PieItem item = makeSwitchItem("pref_camera_recordlocation_key", true);
            more.addItem(item);
            // Disable GPS if this is an secure camera
            if (mActivity.isSecureCamera())
                item.setEnabled(false);
        }

        // timer
        final ListPreference ctpref = group.findPreference("pref_camera_timer_key");
        final ListPreference beeppref = group.findPreference("pref_camera_timer_sound_key");
        PieItem item = makeItem(R.drawable.ic_timer);
        // Upper-cased with the device locale, as is the picture-size label.
        item.setLabel(res.getString(R.string.pref_camera_timer_title).toUpperCase(locale));
        item.setOnClickListener(new PieItem.OnClickListener() {
            @Override
            public void onClick(PieItem item) {
                CountdownTimerPopup timerPopup = (CountdownTimerPopup) mActivity
                        .getLayoutInflater().inflate(R.layout.countdown_setting_popup, null, false);
                timerPopup.initialize(ctpref, beeppref);
                timerPopup.setSettingChangedListener(PhotoMenu.this);
                // Closes whatever popup is open before the new one replaces mPopup, so only one is
                // shown at a time.
                mUI.dismissPopup();
                mPopup = timerPopup;
                mUI.showPopup(mPopup);
            }
        });
        more.addItem(item);
        // picturesize
        item = makeItem(R.drawable.ic_imagesize);
        final ListPreference sizePref = group
                .findPreference("pref_camera_picturesize_key");
        item.setLabel(res.getString(R.string.pref_camera_picturesize_title).toUpperCase(locale));
        item.setOnClickListener(new PieItem.OnClickListener() {
            @Override
            public void onClick(PieItem item) {
                ListPrefSettingPopup popup = (ListPrefSettingPopup) mActivity.getLayoutInflater().inflate(R.layout.list_pref_setting_popup, null, false);
                popup.initialize(sizePref);
                popup.setSettingChangedListener(PhotoMenu.this);
                mUI.dismissPopup();
                mPopup = popup;
                mUI.showPopup(mPopup);
            }
        });
        more.addItem(item);

        // whitebalance
        if (group.findPreference("pref_camera_whitebalance_key") != null) {
            item = makeItem("pref_camera_whitebalance_key");
            item.setLabel(res.getString(R.string.pref_camera_whitebalance_label));
            more.addItem(item);
        }
        // scene Mode
        if (group.findPreference("pref_camera_scenemode_key") != null) {
            IconListPreference pref = (IconListPreference) group.findPreference("pref_camera_scenemode_key");
            // Scene mode shows one fixed icon instead of one per value.
            pref.setUseSingleIcon(true);
            item = makeItem("pref_camera_scenemode_key");
            more.addItem(item);
        }
    }

    @Override
    public void onListPrefChanged(ListPreference pref) {
        // The popup is closed only when one was opened from this menu; the setting is applied
        // either way.
        if (mPopup != null) {
            mUI.dismissPopup();
        }
        onSettingChanged(pref);
    }

    /**
     * Clears the reference so a later list change does not try to close it again.
     */
    public void popupDismissed() {
        // if the popup gets dismissed
        if (mPopup != null) {
            mPopup = null;
        }
    }

    /**
     * True only when pref has this key and its value differs from value.
     */
    private static boolean notSame(ListPreference pref, String key, String value) {
        return key.equals(pref.getKey()) && !value.equals(pref.getValue());
    }

    private void setPreference(String key, String value) {
        ListPreference pref = mPreferenceGroup.findPreference(key);
        // Skips the write and the reload when the value already matches, so applying a counterpart
        // change does not reload twice.
        if (pref != null && !value.equals(pref.getValue())) {
            pref.setValue(value);
            reloadPreferences();
        }
    }

    @Override
    public void onSettingChanged(ListPreference pref) {
        // HDR and scene mode exclude each other: any HDR value other than off resets scene mode to
        // auto, and any scene mode other than auto turns HDR off.
        if (notSame(pref, "pref_camera_hdr_key", mSettingOff)) {
            setPreference("pref_camera_scenemode_key", "auto");
        } else if (notSame(pref, "pref_camera_scenemode_key", "auto")) {
            setPreference("pref_camera_hdr_key", mSettingOff);
        }
        // The counterpart preference is adjusted before the change is passed on, so the base
        // handler sees both values already consistent.
        super.onSettingChanged(pref);
    }
}
