/*
 * Reads the platform's navigation_bar_height dimension by name and checks for Android 4.0 (API 14)
 * or later.
 */
package com.mirenix.utils;

import android.app.Activity;
import android.os.Build;

/**
 * The navigation bar's height, for placing the floating toolbar.
 */
public class NavigationBarTool {

    public static boolean isHighThanOrEqual4point0() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }

    public static int getNavigationBarHeight(Activity activity) {
        int id = activity.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        // An id of 0 means the platform has no such resource, and the height is then 0.
        return id > 0 ? activity.getResources().getDimensionPixelSize(id) : 0;
    }
}
