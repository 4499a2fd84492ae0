package com.android.camera;

import android.graphics.drawable.Drawable;

import com.android.camera.ui.PieItem;
import com.android.camera.ui.PieRenderer;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builds pie items from the camera's preferences and passes setting changes on to the activity.
 */
public class PieController {

    /**
     * Told when a setting changed, or when the camera picker chose a camera.
     */
    public interface OnPreferenceChangedListener {
        void onSharedPreferenceChanged();

        void onCameraPickerClicked(int cameraId);
    }

    protected CameraActivity mActivity;
    protected PieRenderer mRenderer;
    protected PreferenceGroup mPreferenceGroup;
    protected OnPreferenceChangedListener mListener;
    // The items that show a preference, with its key.
    private final Map<PieItem, String> mItemKeys = new LinkedHashMap<PieItem, String>();

    public PieController(CameraActivity activity, PieRenderer pie) {
        mActivity = activity;
        mRenderer = pie;
        // The activity is the listener, so every setting change reaches
        // CameraActivity.onSharedPreferenceChanged.
        mListener = activity;
    }

    public void initialize(PreferenceGroup group) {
        // Called for each opened camera. The previous camera's items are dropped, so
        // reloadPreferences and onSettingChanged touch only current ones.
        mRenderer.clearItems();
        mItemKeys.clear();
        mPreferenceGroup = group;
    }

    /**
     * An item whose sub-items are the preference's choices; a tap on one sets it.
     */
    protected PieItem makeItem(String key) {
        // The group must hold key; a null pref is not checked before getTitle.
        final ListPreference pref = mPreferenceGroup.findPreference(key);
        Drawable icon = null;
        if (pref instanceof IconListPreference && ((IconListPreference) pref).getUseSingleIcon()) {
            icon = mActivity.getResources().getDrawable(((IconListPreference) pref).getSingleIcon());
        }
        PieItem item = new PieItem(icon, pref.getTitle());
        CharSequence[] entries = pref.getEntries();
        for (int i = 0; i < entries.length; i++) {
            // Sub-item i sets entry value i, since entries and values are parallel.
            final int index = i;
            PieItem choice = new PieItem(null, entries[i].toString());
            choice.setOnClickListener(new PieItem.OnClickListener() {
                @Override
                public void onClick(PieItem choice) {
                    pref.setValueIndex(index);
                    onSettingChanged(pref);
                }
            });
            item.addItem(choice);
        }
        mItemKeys.put(item, key);
        updateItem(item, key);
        return item;
    }

    protected PieItem makeItem(int iconId) {
        return new PieItem(mActivity.getResources().getDrawable(iconId), "");
    }

    /**
     * An item labelled with the preference's current choice; with addListener a tap flips it
     * between its two values.
     */
    protected PieItem makeSwitchItem(final String key, boolean addListener) {
        PieItem item = new PieItem(null, "");
        if (addListener) {
            item.setOnClickListener(new PieItem.OnClickListener() {
                @Override
                public void onClick(PieItem item) {
                    ListPreference pref = mPreferenceGroup.findPreference(key);
                    // Index 0 becomes 1 and 1 becomes 0. With more values, index 2 goes to 1, so
                    // only the first two are reachable.
                    pref.setValueIndex((pref.findIndexOfValue(pref.getValue()) + 1) % 2);
                    onSettingChanged(pref);
                }
            });
        }
        mItemKeys.put(item, key);
        updateItem(item, key);
        return item;
    }

    /**
     * Shows the preference's value: the current choice checked among the sub-items, or as the
     * label of a switch item.
     */
    protected void updateItem(PieItem item, String key) {
        ListPreference pref = mPreferenceGroup.findPreference(key);
        // Keys the current camera does not offer leave the item unchanged.
        if (pref == null) {
            return;
        }
        // getValue falls back to the first choice, so index is never -1.
        int index = pref.findIndexOfValue(pref.getValue());
        if (item.hasItems()) {
            for (int i = 0; i < item.getItems().size(); i++) {
                item.getItems().get(i).setSelected(i == index);
            }
        } else {
            item.setLabel(pref.getEntry().toString());
        }
    }

    public void reloadPreferences() {
        for (Map.Entry<PieItem, String> entry : mItemKeys.entrySet()) {
            updateItem(entry.getKey(), entry.getValue());
        }
    }

    public void onSettingChanged(ListPreference pref) {
        // Every item showing this key is refreshed, as a switch and a menu item may show the same
        // setting.
        for (Map.Entry<PieItem, String> entry : mItemKeys.entrySet()) {
            if (entry.getValue().equals(pref.getKey())) {
                updateItem(entry.getKey(), entry.getValue());
            }
        }
        mListener.onSharedPreferenceChanged();
    }
}
