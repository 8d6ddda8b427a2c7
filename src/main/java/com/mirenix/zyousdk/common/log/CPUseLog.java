/*
 * Writes info-level Android log lines under one tag, tracing the calls made into the SDK: init,
 * login, payment, logout, the forwarded activity lifecycle callbacks and the integer results of
 * init, login and pay. Every method is static, keeps no state and only formats its arguments into
 * a message, so the methods can be called in any order.
 */
package com.mirenix.zyousdk.common.log;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.mirenix.zyousdk.core.interfaces.ZYouSDKCallback;
import com.mirenix.zyousdk.model.MtPayInfo;
import com.mirenix.zyousdk.model.MtSetting;

public class CPUseLog {
    private static final String TAG = "CP_USE_LOG";

    public static void logInitUse(Activity context, MtSetting setting, ZYouSDKCallback callback) {
        Log.i(TAG,"ZYouSDK-INIT--------CALL");
        // The setting argument is dereferenced, so passing null throws here; the other arguments
        // are only concatenated and print as "null".
        Log.i(TAG,"ZYouSDK-INIT--------setting. " + setting.toString());
        Log.i(TAG,"ZYouSDK-INIT--------callback. " + callback);
        // Like setting, context is dereferenced here, so a null activity throws a
        // NullPointerException before this line is written; only its class is printed, not the
        // instance.
        Log.i(TAG,"ZYouSDK-INIT--------context. " + context.getClass());
    }

    public static void login(Activity activity) {
        Log.i(TAG,"ZYouSDK-login--------activity"+activity);
    }
    /**
     * Both arguments are joined by string concatenation, so null values print as "null" and
     * nothing here throws.
     */
    public static void startPay(Activity activity,MtPayInfo payInfo) {
        Log.i(TAG,"ZYouSDK-startPay--------MtPayInfo"+payInfo);
        Log.i(TAG,"ZYouSDK-startPay--------activity"+activity);
    }

    public static void logout(Activity activity) {
        Log.i(TAG,"ZYouSDK-logout--------activity"+activity);
    }

    public static void onResume(Activity activity) {
        Log.i(TAG,"ZYouSDK-onResume--------activity"+activity);
    }

    public static void onPause(Activity activity) {
        Log.i(TAG,"ZYouSDK-onPause--------activity"+activity);
    }
    public static void onCreate(Activity activity) {
        Log.i(TAG,"ZYouSDK-onCreate--------activity"+activity);
    }
    public static void onStart(Activity activity) {
        Log.i(TAG,"ZYouSDK-onStart--------activity"+activity);
    }
    public static void onStop(Activity activity) {
        Log.i(TAG,"ZYouSDK-onStop--------activity"+activity);
    }

    public static void onRestart(Activity activity) {
        Log.i(TAG,"ZYouSDK-onRestart--------activity"+activity);
    }


    /**
     * Only the activity and the two codes are written; the result Intent is accepted but left out
     * of the message.
     */
    public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        Log.i(TAG,"ZYouSDK-onActivityResult--------activity"+activity+",---requestCode:"+requestCode+",---resultCode:"+resultCode);
    }
    public static void onDestroy(Activity activity) {
        Log.i(TAG,"ZYouSDK-onDestroy--------activity"+activity);
    }

    /**
     * Status codes are printed as raw integers, with no mapping to names.
     */
    public static void initResult(int status) {
        Log.i(TAG,"ZYouSDK-initResult--------result:" + status);
    }
    public static void loginResult(int status) {
        Log.i(TAG,"ZYouSDK-loginResult--------result:" + status);
    }
    public static void payResult(int status) {
        Log.i(TAG,"ZYouSDK-payResult--------result:" + status);
    }
}
