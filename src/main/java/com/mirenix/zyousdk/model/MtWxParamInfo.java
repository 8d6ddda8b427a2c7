/*
 * Holds the three wx string parameters that MtSetting carries, using the same Builder factory and
 * chained setters. It implements Serializable so an MtSetting that holds it can still be
 * serialized whole. Unset values stay null, and toString prints all three fields as stored.
 */
package com.mirenix.zyousdk.model;

public class MtWxParamInfo implements java.io.Serializable {

    private String wxAppId;
    private String wxPayAppKey;
    private String wxPayPartnerId;

    public static MtWxParamInfo Builder(){
        return new MtWxParamInfo();
    }

    public String getWxAppId() {
        return wxAppId;
    }

    public MtWxParamInfo setWxAppId(String wxAppId) {
        this.wxAppId = wxAppId;
        return this;
    }

    public String getWxPayAppKey() {
        return wxPayAppKey;
    }

    public MtWxParamInfo setWxPayAppKey(String wxPayAppKey) {
        this.wxPayAppKey = wxPayAppKey;
        return this;
    }

    public String getWxPayPartnerId() {
        return wxPayPartnerId;
    }

    public MtWxParamInfo setWxPayPartnerId(String wxPayPartnerId) {
        this.wxPayPartnerId = wxPayPartnerId;
        return this;
    }

    @Override
    public String toString() {
        return "MtWxParamInfo{" +
                "wxAppId='" + wxAppId + '\'' +
                ", wxPayAppKey='" + wxPayAppKey + '\'' +
                ", wxPayPartnerId='" + wxPayPartnerId + '\'' +
                '}';
    }
}
