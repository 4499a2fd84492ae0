/*
 * Shows one settings popup centred in the root view at a time and removes it again. It tells the
 * menu when a popup goes away.
 */
package com.android.camera;

import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.android.camera.ui.AbstractSettingPopup;

/**
 * Shows the menu's settings popups over the camera screen, one at a time.
 */
public class PhotoUI {
    private final ViewGroup mRoot;
    private PhotoMenu mMenu;
    private AbstractSettingPopup mPopup;

    public PhotoUI(ViewGroup root) {
        mRoot = root;
    }

    public void setMenu(PhotoMenu menu) {
        mMenu = menu;
    }

    public void showPopup(AbstractSettingPopup popup) {
        mPopup = popup;
        mRoot.addView(popup, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    /**
     * It does nothing when no popup is shown. Otherwise mMenu must already have been set with
     * setMenu, because it is told of the dismissal.
     */
    public void dismissPopup() {
        if (mPopup != null) {
            mRoot.removeView(mPopup);
            mPopup = null;
            mMenu.popupDismissed();
        }
    }
}
