package com.mirenix.zyousdk.core.interfaces;

/**
 * What the game implements to hear the SDK's results.
 */
public interface ZYouSDKCallback {

    /** 0 on success, -1 on failure. */
    void onInit(int code);

    /** 0 with the login key on success, -1 on failure, -2 when the user closed the login window. */
    void onLogin(int code, String lk);

    void onLogout();

    /** 0 paid, -1 failed, -2 cancelled. */
    void onBuy(int code);

    /** The bind type (1 to 11) and its value: an account, a phone, or "1"/"0" for third-party binds. */
    void onBind(int type, String value);

    /** Funnel events such as "55_google_login_begin". */
    void onReport(String event);
}
