/*
 * Reports an error twice: once to the log under one tag, and once as a short toast built from the
 * application context when an activity is given. getActivityDestroyed lets callers skip UI work on
 * an activity that is gone.
 */
package com.mirenix.utils;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

/**
 * Tells the user of an error with a short message; safe with a null or finishing activity.
 */
public class HandleException {

    private static final String TAG = "HandleException";

    public static void showWrong(Activity activity, String message) {
        Log.e(TAG, message);
        if (activity != null) {
            Toast.makeText(activity.getApplicationContext(), message, Toast.LENGTH_SHORT).show();
        }
    }

    public static void showWrong(Activity activity) {
        showWrong(activity, "error");
    }

    public static void showSelfWrong(Activity activity, String message, String detail) {
        // The detail goes only to the log. The toast shows just the message.
        Log.e(TAG, message + ": " + detail);
        if (activity != null) {
            Toast.makeText(activity.getApplicationContext(), message, Toast.LENGTH_SHORT).show();
        }
    }

    public static boolean getActivityDestroyed(Activity activity) {
        // True for null as well as for an activity that is finishing or destroyed.
        return activity == null || activity.isFinishing() || activity.isDestroyed();
    }
}
