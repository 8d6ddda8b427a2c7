package com.mirenix.zyousdk.model;

/**
 * The SDK's state, shared by every screen: the settings given to init, the switches from the
 * server's init reply and the logged-in user.
 */
public class MtConfig {
    public static MTUserInfo mtUserInfo;
    public static GuluUserInfo guluUserInfo;

    public static String mtAppId;
    public static String mtAppKey;
    public static String mtAppChannel = "";
    public static String gameVersion;
    public static int forumId = -1;

    public static boolean isInit = false;
    public static boolean isLogin = false;
    public static boolean isLogining = false;
    public static boolean isLogout = false;
    public static boolean isPaying = false;

    public static boolean isShowFloat = false;
    public static boolean isShowG = false;
    public static boolean isShowCamera = false;
    public static boolean isShowUserCenterPay = true;
    public static boolean isShowTwitterLogin = false;
    public static boolean isForceAuthRealName = false;
    public static boolean installedGuluApp = false;
    public static boolean isCreateGuestUser = false;
    public static boolean autoGuestLogin = false;

    public static String wxAppId;
    public static String wxPayAppKey;
    public static String wxPayPartnerId;
}
