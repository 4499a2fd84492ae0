/*
 * A ListPreference that also holds one drawable id, with a switch that tells the pie menu to show
 * that icon on the item.
 */
package com.android.camera;

import android.content.SharedPreferences;

/**
 * A ListPreference whose pie item can show one fixed icon instead of its title.
 */
public class IconListPreference extends ListPreference {
    private final int mSingleIcon;
    /**
     * It starts as false. PieController.makeItem loads mSingleIcon only when this is true.
     */
    private boolean mUseSingleIcon;

    public IconListPreference(SharedPreferences prefs, String key, String title, CharSequence[] entries,
            CharSequence[] entryValues, String defaultValue, int singleIcon) {
        super(prefs, key, title, entries, entryValues, defaultValue);
        mSingleIcon = singleIcon;
    }

    public int getSingleIcon() {
        return mSingleIcon;
    }

    public boolean getUseSingleIcon() {
        return mUseSingleIcon;
    }

    public void setUseSingleIcon(boolean useSingle) {
        mUseSingleIcon = useSingle;
    }
}
