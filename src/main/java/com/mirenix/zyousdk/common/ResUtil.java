/*
 * Maps a resource name and type to its id with getIdentifier in the context's own package.
 * getIdentifier returns 0 when no such resource exists, so a wrong name yields 0 rather than an
 * error.
 */
package com.mirenix.zyousdk.common;

import android.content.Context;

/**
 * Looks resources up by name in the app's package. init keeps the application's resources, so the
 * overloads without a Context work after any earlier init.
 */
public class ResUtil {

    /**
     * Null until init, so before that the overloads without a Context throw NullPointerException.
     */
    private static Context appContext;

    public static void init(Context context) {
        if (appContext == null) {
            // Only the first call counts, and it keeps the application context rather than the one
            // passed, so no activity is held here.
            appContext = context.getApplicationContext();
        }
    }

    private static int get(Context context, String name, String type) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static int getId(String name) {
        return get(appContext, name, "id");
    }

    public static int getId(Context context, String name) {
        return get(context, name, "id");
    }

    public static int getLayout(String name) {
        return get(appContext, name, "layout");
    }

    public static int getLayout(Context context, String name) {
        return get(context, name, "layout");
    }

    public static int getString(String name) {
        return get(appContext, name, "string");
    }

    public static int getString(Context context, String name) {
        return get(context, name, "string");
    }

    public static int getDrawable(String name) {
        return get(appContext, name, "drawable");
    }

    public static int getColor(String name) {
        return get(appContext, name, "color");
    }

    public static int getDimen(String name) {
        return get(appContext, name, "dimen");
    }

    public static int getAnim(String name) {
        return get(appContext, name, "anim");
    }

    public static int getStyle(Context context, String name) {
        return get(context, name, "style");
    }
}
