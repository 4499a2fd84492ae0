package com.android.camera.ui;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

/**
 * One item of the pie menu: an icon and/or a label, and either sub-items that open on a tap or
 * a click listener.
 */
public class PieItem {

    public interface OnClickListener {
        void onClick(PieItem item);
    }

    private Drawable mIcon;
    private String mLabel;
    /**
     * getItems returns this list itself, not a copy.
     */
    private final List<PieItem> mItems = new ArrayList<PieItem>();
    private boolean mEnabled = true;
    private boolean mSelected;
    private OnClickListener mOnClickListener;
    /**
     * Both are 0 until setPosition is called.
     */
    private float mX;
    private float mY;

    public PieItem(Drawable icon, String label) {
        mIcon = icon;
        mLabel = label;
    }

    public Drawable getIcon() {
        return mIcon;
    }

    public String getLabel() {
        return mLabel;
    }

    public void setLabel(String label) {
        mLabel = label;
    }

    public void addItem(PieItem item) {
        mItems.add(item);
    }

    public List<PieItem> getItems() {
        return mItems;
    }

    public boolean hasItems() {
        return !mItems.isEmpty();
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    /**
     * Marks the sub-item of the current value.
     */
    public boolean isSelected() {
        return mSelected;
    }

    public void setSelected(boolean selected) {
        mSelected = selected;
    }

    public void setOnClickListener(OnClickListener listener) {
        mOnClickListener = listener;
    }

    public void performClick() {
        // Without a listener a click does nothing.
        if (mOnClickListener != null) {
            mOnClickListener.onClick(this);
        }
    }

    /**
     * Where the renderer drew the item's centre when it last showed it.
     */
    public void setPosition(float x, float y) {
        mX = x;
        mY = y;
    }

    public float getX() {
        return mX;
    }

    public float getY() {
        return mY;
    }
}
