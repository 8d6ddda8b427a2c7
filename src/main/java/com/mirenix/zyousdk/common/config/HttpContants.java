/*
 * Holds two server base addresses and the relative endpoint paths of the passport and billing
 * APIs, and builds full URLs by plain string concatenation. The setters must run before any get
 * call. Until then the base is null, and Java concatenation yields a URL that begins with "null".
 * getUrl and getGUrl both use the passport base, and getBillingUrl uses the billing base.
 */
package com.mirenix.zyousdk.common.config;

public class HttpContants {
    /**
     * Base addresses are static state, shared by every caller in the process and replaced by each
     * setter call.
     */
    private static String passportApiURI ;
    private static String billingApiURI ;

    public static void setPassportApiURI(String passportApiURI) {
        HttpContants.passportApiURI = passportApiURI;
    }

    public static void setBillingApiURI(String billingApiURI) {
        HttpContants.billingApiURI = billingApiURI;
    }

    /**
     * No separator is inserted, and every path below already starts with "/". For example, a base
     * ending in "/api" plus INIT gives ".../api/mobile/Init", so the base should not end with "/".
     */
    public static String getUrl(String url) {
        return passportApiURI + url;
    }

    /**
     * Same concatenation as getUrl, applied to the billing base.
     */
    public static String getBillingUrl(String url) {
        return billingApiURI + url;
    }


    /**
     * Relative paths meant to be appended to a base by the getters. They are public static and not
     * final, so any code can reassign them at run time.
     */
    public static String INIT = "/mobile/Init";
    public static String USER_LOGIN = "/mobile/login";
    public static String USER_LOGIN_GOOGLE_GRANT = "/mobile/GooglePlayGrant";
    public static String USER_LOGIN_FACEBOOK_GRANT = "/mobile/FacebookGrant";
    public static String USER_LOGIN_WEIXINGRANT = "/mobile/WeiXinGrant";
    public static String RESET_PWD = "/mobile/resetpwd";
    public static String USERNAME_REG = "/mobile/AccountReg";
    public static String USER_BIND_THIRD_ACCOUNT = "/mobile/BindThirdAccount";

    public static String PHONE_REG_SEND_SMS = "/mobile/regsms";
    public static String PHONE_REG_CHECK_SMS = "/mobile/checkregsms";
    public static String PHONE_REG = "/mobile/reg";

    public static String SEND_MAIL = "/mobile/FindPwdSendEmail";
    public static String AUTH_MAIL = "/mobile/FindPwdEmailAuth";
    public static String RESET_BY_MAIL = "/mobile/FindPwdByEmailResetPwd";

    public static String BIND_PHONE = "/mobile/BindPhone";
    public static String BIND_PHONE_SMS = "/mobile/BindPhoneSms";
    public static String UNBIND_PHONE = "/mobile/UnBindPhone";
    public static String UNBIND_PHONE_SMS = "/mobile/UnBindPhoneSms";
    public static String BIND_MAIL = "/mobile/BindEmailBySms";
    public static String BIND_MAIL_SEND_CODE = "/mobile/BindEmailSendSms";
    public static String UNBIND_MAIL = "/mobile/UnBindEmailBySms";
    public static String UNBIND_MAIL_SEND_CODE = "/mobile/UnBindEmailSms";
    public static String FIND_PWD_CHECK_SMS = "/mobile/CheckPhoneCodeNew";
    public static String FIND_PWD_SEND_SMS = "/mobile/ResetPwdSmsNew";
    public static String MODIFY_OLD_PWD = "/mobile/ResetPwdUseOldPwd";
    public static String BIND_GUEST = "/mobile/bindguest";
    public static String USER_AUTH_REALNAME = "/mobile/UserAuthRealname";

    public static String CHECK_USER_NAME = "/mobile/checkacc";
    public static String CHECK_MAIL = "/mobile/checkemail";
    public static String CHECK_PHONE = "/mobile/checkphone";
    public static String CHECK_TOKEN = "/mobile/Changelk";

    public static String CHARGE_CHANNEL_LIST = "/mobile/getchargechannellist";
    public static String CHARGE_AMOUNT_LIST = "/mobile/getchargeamountlist";

    public static String CHARGE_RECHARGE = "/mobile/recharge";
    public static String CHARGE_INTERNAL = "/mobile/internalchargenotify";
    public static String CHARGE_RECHARGE_GOOGLE_NOTIFY = "/mobile/rechargegooglenotify";
    public static String USER_CONSUME_RECORD = "/mobile/SelectPayList";
    public static String USER_BALANCE = "/mobile/getuserbalance";

    /**
     * Unlike the other paths, this is a format pattern with one %s placeholder in the users
     * segment.
     */
    public static String G_BASE = "/1.2/users/%s/baseInfo";
    public static String G_CHECK_STATUS = "/1.2/server/status";
    public static String G_SET_NICKNAME = "/1.1/users/updateNickname";

    public static String G_AUTH = "/1.1/apps/auth";



    /**
     * Identical to getUrl: it also prefixes the passport base rather than a separate one.
     */
    public static String getGUrl(String url) {
        return passportApiURI + url;
    }




}
