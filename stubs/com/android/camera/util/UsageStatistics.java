// A stand-in for the camera's usage-analytics hook; does nothing.
package com.android.camera.util;

import android.content.Context;

public class UsageStatistics {
    public static void initialize(Context context) {
    }
}
