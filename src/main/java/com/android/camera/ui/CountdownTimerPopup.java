/*
 * A popup that edits two preferences at once: the countdown length through a NumberPicker over the
 * timer's entries, and the beep through a checkbox. Nothing is stored until Set is tapped. Set
 * writes both values by index and then reports the timer preference to the listener.
 */
package com.android.camera.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.NumberPicker;

import com.android.camera.ListPreference;
import com.lorletro.fdzpq.R;

/**
 * Picks the countdown length and whether it beeps; the Set button stores both.
 */
public class CountdownTimerPopup extends AbstractSettingPopup {

    public interface Listener {
        void onListPrefChanged(ListPreference pref);
    }

    private ListPreference mTimer;
    private ListPreference mBeep;
    private NumberPicker mDurationPicker;
    private CheckBox mSoundCheckBox;
    private Listener mListener;

    public CountdownTimerPopup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void initialize(ListPreference timer, ListPreference beep) {
        mTimer = timer;
        mBeep = beep;
        mTitle.setText(timer.getTitle());
        CharSequence[] entries = timer.getEntries();
        String[] labels = new String[entries.length];
        for (int i = 0; i < entries.length; i++) {
            labels[i] = entries[i].toString();
        }
        mDurationPicker = (NumberPicker) findViewById(R.id.time_duration_picker);
        mDurationPicker.setMinValue(0);
        // Picker positions are the timer's entry indices. With five labels the range is 0 to 4,
        // and the picked position is stored as that index.
        mDurationPicker.setMaxValue(labels.length - 1);
        mDurationPicker.setDisplayedValues(labels);
        // getValue falls back to a listed value, so the index found here is never -1.
        mDurationPicker.setValue(timer.findIndexOfValue(timer.getValue()));
        // The beep's entry values are off, on.
        mSoundCheckBox = (CheckBox) findViewById(R.id.sound_check_box);
        // The beep is checked only when its current value is the second entry value.
        mSoundCheckBox.setChecked(beep.findIndexOfValue(beep.getValue()) == 1);
        findViewById(R.id.timer_set_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mTimer.setValueIndex(mDurationPicker.getValue());
                mBeep.setValueIndex(mSoundCheckBox.isChecked() ? 1 : 0);
                // Only the timer preference is passed on, although the beep was written too.
                // setSettingChangedListener must be called before Set can be tapped.
                mListener.onListPrefChanged(mTimer);
            }
        });
    }

    public void setSettingChangedListener(Listener listener) {
        mListener = listener;
    }
}
