package com.android.camera.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.android.camera.util.CameraUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws the pie menu over the preview: a tap opens the items in a ring round it, a tap on an item
 * opens its sub-items or runs it, a tap elsewhere closes the menu.
 */
public class PieRenderer extends View {
    /**
     * The top-level items. mShown is either this list or one item's sub-items.
     */
    private final List<PieItem> mItems = new ArrayList<PieItem>();
    // The items on screen, or null while the menu is closed.
    private List<PieItem> mShown;
    private float mCenterX;
    private float mCenterY;
    /**
     * Each item's circle radius, and also the distance within which a tap hits it.
     */
    private final int mItemRadius = CameraUtil.dpToPixel(28);
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public PieRenderer(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setTextSize(CameraUtil.dpToPixel(12));
    }

    public void addItem(PieItem item) {
        mItems.add(item);
    }

    public void clearItems() {
        mItems.clear();
        show(null);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only a down event acts. Every event is still consumed, so this view keeps receiving the
        // rest of each gesture.
        if (event.getActionMasked() != MotionEvent.ACTION_DOWN) {
            return true;
        }
        // With the menu closed, any tap opens it, centred on the tap point.
        if (mShown == null) {
            mCenterX = event.getX();
            mCenterY = event.getY();
            show(mItems);
            return true;
        }
        PieItem hit = null;
        // Disabled items never count as a hit, so a tap on one just closes the menu. Where circles
        // overlap, the last item in the list wins.
        for (PieItem item : mShown) {
            if (item.isEnabled() && Math.hypot(event.getX() - item.getX(), event.getY() - item.getY()) < mItemRadius) {
                hit = item;
            }
        }
        if (hit != null && hit.hasItems()) {
            show(hit.getItems());
        } else {
            // Closed first: the click may rebuild the items.
            show(null);
            if (hit != null) {
                hit.performClick();
            }
        }
        return true;
    }

    /**
     * Places items evenly on a ring round the tap point, the ring wide enough to keep them apart.
     */
    private void show(List<PieItem> items) {
        mShown = items;
        if (items != null) {
            // The ring's circumference leaves 2.4 radii per item. At density 1 with a 28 px
            // radius, 5 items need only 53 px, so the 100 dp floor applies until there are 10 or
            // more items.
            float ring = Math.max(CameraUtil.dpToPixel(100), items.size() * mItemRadius * 2.4f / (float) (2 * Math.PI));
            for (int i = 0; i < items.size(); i++) {
                // Screen y grows downward, so the first item sits straight above the centre and
                // the rest follow clockwise.
                double angle = 2 * Math.PI * i / items.size() - Math.PI / 2;
                // Sub-menus reuse the centre of the tap that opened the menu.
                items.get(i).setPosition(mCenterX + ring * (float) Math.cos(angle), mCenterY + ring * (float) Math.sin(angle));
            }
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mShown == null) {
            return;
        }
        for (PieItem item : mShown) {
            int x = (int) item.getX();
            int y = (int) item.getY();
            // Grey marks a disabled item, blue a selected one, dark grey any other. PhotoMenuTest
            // checks these exact values.
            mPaint.setColor(!item.isEnabled() ? 0x99666666 : item.isSelected() ? 0xcc3399ff : 0xcc222222);
            canvas.drawCircle(x, y, mItemRadius, mPaint);
            if (item.getIcon() != null) {
                // For example, a 28 px radius gives an icon half-side of 18 px, since the division
                // is on integers.
                int r = mItemRadius * 2 / 3;
                item.getIcon().setBounds(x - r, y - r, x + r, y + r);
                item.getIcon().draw(canvas);
            }
            mPaint.setColor(0xffffffff);
            // The label's baseline sits one text size below the circle's bottom edge.
            canvas.drawText(item.getLabel(), x, y + mItemRadius + mPaint.getTextSize(), mPaint);
        }
    }
}
