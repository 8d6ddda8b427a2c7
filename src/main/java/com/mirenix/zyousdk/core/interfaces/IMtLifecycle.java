package com.mirenix.zyousdk.core.interfaces;

import android.app.Activity;
import android.content.Intent;

/**
 * The host activity's lifecycle events, which the game forwards to the SDK.
 */
public interface IMtLifecycle {
    void onCreate(Activity activity);

    void onStart(Activity activity);

    void onResume(Activity activity);

    void onPause(Activity activity);

    void onStop(Activity activity);

    void onRestart(Activity activity);

    void onDestroy(Activity activity);

    void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);
}
