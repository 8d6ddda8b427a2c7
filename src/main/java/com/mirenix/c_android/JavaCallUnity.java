/*
 * Relays SDK results to Unity. Each public method sends one fixed method name, with a string
 * argument, to the ZYouSDK object through UnityPlayer.UnitySendMessage. Methods that carry no data
 * send an empty string.
 */
package com.mirenix.c_android;

import com.unity3d.player.UnityPlayer;

/**
 * Sends GssHelper's results to the game's Unity object GAME_OBJECT, one method a result.
 */
public class JavaCallUnity {

    /** The name of the Unity object whose scripts receive the SDK's messages. */
    public static final String GAME_OBJECT = "ZYouSDK";

    /**
     * Every outgoing message goes through here, so the target object is always GAME_OBJECT.
     */
    private static void send(String method, String arg) {
        UnityPlayer.UnitySendMessage(GAME_OBJECT, method, arg);
    }

    public static void showLoading() {
        send("showLoading", "");
    }

    public static void hideLoading() {
        send("hideLoading", "");
    }

    public static void onAccountTransferBackup(String code) {
        send("onAccountTransferBackup", code);
    }

    public static void onAccountTransferComplete(String status) {
        send("onAccountTransferComplete", status);
    }

    public static void onGetBulletinFailed() {
        send("onGetBulletinFailed", "");
    }

    public static void onGetBulletinSuccessWithResult(String json) {
        send("onGetBulletinSuccessWithResult", json);
    }

    public static void onLoginFailed(String message) {
        send("onLoginFailed", message);
    }

    public static void onLoginSuccess(String json) {
        send("onLoginSuccess", json);
    }

    public static void onPaymentFailed(String productId) {
        send("onPaymentFailed", productId);
    }

    public static void uploadCustomLogCallback(String json, String code) {
        // Code first, then "|", then the JSON. For example, code "0" and json "{}" give "0|{}".
        send("uploadCustomLogCallback", code + "|" + json);
    }
}
