package com.android.camera;

import java.util.ArrayList;

/**
 * The settings the opened camera offers.
 */
public class PreferenceGroup {
    private final ArrayList<ListPreference> mList = new ArrayList<ListPreference>();

    public void addChild(ListPreference pref) {
        // Keys are not checked for duplicates; findPreference returns the first one added.
        mList.add(pref);
    }

    /**
     * The preference with this key, or null when the camera does not offer it.
     */
    public ListPreference findPreference(String key) {
        for (ListPreference pref : mList) {
            if (pref.getKey().equals(key)) {
                return pref;
            }
        }
        return null;
    }
}
