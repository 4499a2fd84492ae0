package com.android.camera;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

/**
 * One camera setting: its choices (entries shown, entry values stored) and its value, kept in the
 * app's preferences under its key.
 */
public class ListPreference {
    private final SharedPreferences mPrefs;
    private final String mKey;
    private final String mTitle;
    private final String mDefaultValue;
    private CharSequence[] mEntries;
    /**
     * Parallel arrays: index i of the entries labels index i of the values, also after
     * filterUnsupported.
     */
    private CharSequence[] mEntryValues;

    public ListPreference(SharedPreferences prefs, String key, String title, CharSequence[] entries,
            CharSequence[] entryValues, String defaultValue) {
        mPrefs = prefs;
        mKey = key;
        mTitle = title;
        mEntries = entries;
        mEntryValues = entryValues;
        mDefaultValue = defaultValue;
    }

    public String getKey() {
        return mKey;
    }

    public String getTitle() {
        return mTitle;
    }

    public CharSequence[] getEntries() {
        return mEntries;
    }

    public CharSequence[] getEntryValues() {
        return mEntryValues;
    }

    /**
     * The stored value; the default when none is stored, the first value when that one is not
     * among the choices (e.g. a picture size of the other camera).
     */
    public String getValue() {
        // The key is shared by all cameras, hence the fallback to the first value. mEntryValues
        // must not be empty.
        String value = mPrefs.getString(mKey, mDefaultValue);
        return findIndexOfValue(value) < 0 ? mEntryValues[0].toString() : value;
    }

    public void setValue(String value) {
        // commit writes to disk before returning.
        mPrefs.edit().putString(mKey, value).commit();
    }

    public void setValueIndex(int index) {
        setValue(mEntryValues[index].toString());
    }

    public CharSequence getEntry() {
        // The index is never -1, because getValue returns only a value among the choices.
        return mEntries[findIndexOfValue(getValue())];
    }

    public int findIndexOfValue(String value) {
        for (int i = 0; i < mEntryValues.length; i++) {
            if (mEntryValues[i].toString().equals(value)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Keeps only the choices whose values are in supported.
     */
    public void filterUnsupported(List<String> supported) {
        ArrayList<CharSequence> entries = new ArrayList<CharSequence>();
        ArrayList<CharSequence> values = new ArrayList<CharSequence>();
        // Keeps the original order; values in supported that the list lacks are not added.
        for (int i = 0; i < mEntryValues.length; i++) {
            if (supported.contains(mEntryValues[i].toString())) {
                entries.add(mEntries[i]);
                values.add(mEntryValues[i]);
            }
        }
        mEntries = entries.toArray(new CharSequence[entries.size()]);
        mEntryValues = values.toArray(new CharSequence[values.size()]);
    }
}
