/*
 * A popup that lists one preference's entries as a single-choice ListView with the current value
 * checked. A tap writes the tapped position as the value index and reports the preference to the
 * listener. initialize must run after inflation, because it uses the title and the list found in
 * the layout.
 */
package com.android.camera.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.android.camera.ListPreference;
import com.lorletro.fdzpq.R;

/**
 * Lists a preference's choices with the current one checked; a tap sets the value.
 */
public class ListPrefSettingPopup extends AbstractSettingPopup implements AdapterView.OnItemClickListener {

    public interface Listener {
        void onListPrefChanged(ListPreference pref);
    }

    private ListPreference mPreference;
    private Listener mListener;

    public ListPrefSettingPopup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void initialize(ListPreference preference) {
        mPreference = preference;
        mTitle.setText(preference.getTitle());
        ListView list = (ListView) findViewById(R.id.settingList);
        list.setAdapter(new ArrayAdapter<CharSequence>(getContext(),
                android.R.layout.simple_list_item_single_choice, preference.getEntries()));
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // List positions match entry indices because the adapter is built from getEntries in
        // order. getValue always returns a listed value, so one row is always checked.
        list.setItemChecked(preference.findIndexOfValue(preference.getValue()), true);
        list.setOnItemClickListener(this);
    }

    public void setSettingChangedListener(Listener listener) {
        mListener = listener;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
        // The position is stored directly as an entry index. The listener must already be set, or
        // the tap fails after the value is written.
        mPreference.setValueIndex(index);
        mListener.onListPrefChanged(mPreference);
    }
}
