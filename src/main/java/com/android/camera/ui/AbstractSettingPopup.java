/*
 * Base for the settings popups: a LinearLayout whose title view is looked up after inflation.
 */
package com.android.camera.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorletro.fdzpq.R;

/**
 * A settings popup shown over the preview, with its title.
 */
public abstract class AbstractSettingPopup extends LinearLayout {
    protected TextView mTitle;

    public AbstractSettingPopup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // mTitle is null until inflation finishes, so the subclasses' initialize methods must run
        // only on an inflated popup.
        mTitle = (TextView) findViewById(R.id.title);
    }
}
