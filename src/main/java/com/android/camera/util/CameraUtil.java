package com.android.camera.util;

import android.content.Context;

/**
 * Display facts the camera UI sizes itself by.
 */
public class CameraUtil {
    /**
     * Stays 1 until initialize runs, so before that dp and pixels are equal.
     */
    private static float sPixelDensity = 1;

    /**
     * Keeps the display density; called once from the application.
     */
    public static void initialize(Context context) {
        sPixelDensity = context.getResources().getDisplayMetrics().density;
    }

    public static int dpToPixel(int dp) {
        // Rounded to the nearest pixel. For example, 28 dp at density 1.5 gives 42.
        return Math.round(sPixelDensity * dp);
    }
}
