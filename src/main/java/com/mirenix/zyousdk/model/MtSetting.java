/*
 * SDK configuration bean built fluently. Builder gives an instance that already holds the defaults
 * below, and each setter returns this for chaining. String fields without a default stay null
 * until set. The whole object can be serialized because its only object-typed field,
 * MtWxParamInfo, is Serializable too.
 */
package com.mirenix.zyousdk.model;

import java.io.Serializable;

public class MtSetting implements Serializable {

    public static MtSetting Builder(){
        return new MtSetting();
    }

    private String appId;
    private String appKey;
    private String appChannel;
    private String fromSite;
    private String gameVersion;
    /**
     * The default of 2 applies until setOrientation is called; nothing in the class checks the
     * value.
     */
    private int orientation = 2;
    /**
     * Defaults: the twitter login flag and debug start false, and showPay starts true.
     */
    private boolean showTwitterLogin = false;
    private boolean debug = false;
    private boolean showPay = true;
    /**
     * Default passport and billing base addresses, which a caller can override per instance
     * through setPassportApiURL and setBillingApiURL.
     */
    private String passportApiURL = "https://passport.gamesdk.example";
    private String billingApiURL = "https://billing.gamesdk.example";
    /**
     * Optional; it stays null unless setWxParamInfo is called.
     */
    private MtWxParamInfo wxParamInfo;


    public String getPassportApiURL() {
        return passportApiURL;
    }

    public MtSetting setPassportApiURL(String passportApiURL) {
        this.passportApiURL = passportApiURL;
        return this;
    }

    public String getBillingApiURL() {
        return billingApiURL;
    }

    public MtSetting setBillingApiURL(String billingApiURL) {
        this.billingApiURL = billingApiURL;
        return this;
    }

    public String getAppId() {
        return appId;
    }

    public MtSetting setAppId(String appId) {
        this.appId = appId;
        return this;
    }

    public String getAppKey() {
        return appKey;
    }

    public MtSetting setAppKey(String appKey) {
        this.appKey = appKey;
        return this;
    }

    public String getAppChannel() {
        return appChannel;
    }

    public MtSetting setAppChannel(String appChannel) {
        this.appChannel = appChannel;
        return this;
    }

    public String getFromSite() {
        return fromSite;
    }

    public MtSetting setFromSite(String fromSite) {
        this.fromSite = fromSite;
        return this;
    }

    public String getGameVersion() {
        return gameVersion;
    }

    public MtSetting setGameVersion(String gameVersion) {
        this.gameVersion = gameVersion;
        return this;
    }

    public int getOrientation() {
        return orientation;
    }

    public MtSetting setOrientation(int orientation) {
        this.orientation = orientation;
        return this;
    }

    public boolean isDebug() {
        return debug;
    }

    public MtSetting setDebug(boolean debug) {
        this.debug = debug;
        return this;
    }

    public MtWxParamInfo getWxParamInfo() {
        return wxParamInfo;
    }

    public MtSetting setWxParamInfo(MtWxParamInfo wxParamInfo) {
        this.wxParamInfo = wxParamInfo;
        return this;
    }

    public boolean isShowPay() {
        return showPay;
    }

    public MtSetting setShowPay(boolean showPay) {
        this.showPay = showPay;
        return this;
    }

    public boolean isShowTwitterLogin() {
        return showTwitterLogin;
    }

    public MtSetting setShowTwitterLogin(boolean showTwitterLogin) {
        this.showTwitterLogin = showTwitterLogin;
        return this;
    }

    /**
     * Prints the identity fields, orientation and the two flags shown, but omits showPay, both API
     * URLs and wxParamInfo.
     */
    @Override
    public String toString() {
        return "MtSetting{" +
                "appId='" + appId + '\'' +
                ", appKey='" + appKey + '\'' +
                ", appChannel='" + appChannel + '\'' +
                ", fromSite='" + fromSite + '\'' +
                ", gameVersion='" + gameVersion + '\'' +
                ", orientation=" + orientation + '\'' +
                ", showTwitterLogin=" + showTwitterLogin + '\'' +
                ", debug=" + debug +
                '}';
    }
}
