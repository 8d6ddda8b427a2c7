/*
 * Intent action strings that share one prefix and differ in their last part, so a receiver can
 * tell them apart with equals. As static final String literals they are compile-time constants:
 * Java copies their values into each class that uses them, so changing one needs those classes
 * rebuilt.
 */
package com.mirenix.zyousdk.common.config;

/**
 * The actions that pick the first screen of MTPPassportRootAty and MTPUsercenterRootAty.
 */
public class Defines {
    public static final String INTENT_ACTION_LOGIN = "com.mirenix.zyousdk.action.LOGIN";
    public static final String INTENT_ACTION_REGISTER_BIND = "com.mirenix.zyousdk.action.REGISTER_BIND";
    public static final String INTENT_ACTION_UPDATE_ACCOUNT = "com.mirenix.zyousdk.action.UPDATE_ACCOUNT";
    public static final String INTENT_ACTION_AUTH_REALNAME = "com.mirenix.zyousdk.action.AUTH_REALNAME";
    public static final String INTENT_ACTION_LOADING = "com.mirenix.zyousdk.action.LOADING";
    public static final String INTENT_ACTION_NO_AUTH = "com.mirenix.zyousdk.action.NO_AUTH";
    public static final String INTENT_ACTION_PAY = "com.mirenix.zyousdk.action.PAY";
    public static final String INTENT_ACTION_PROTOCOL = "com.mirenix.zyousdk.action.PROTOCOL";
    public static final String INTENT_ACTION_NICKNAME = "com.mirenix.zyousdk.action.NICKNAME";
    public static final String INTENT_ACTION_NICKNAME_RET = "com.mirenix.zyousdk.action.NICKNAME_RET";
    public static final String INTENT_ACTION_BIND_PHONE = "com.mirenix.zyousdk.action.BIND_PHONE";
}
