/*
 * Keeps the signed-in account's data for the session and mirrors part of it through Utils. The
 * constructor reloads pwd, acc, lt, loginToken, ykloginpwd, lastBindInfo and gaid (key "sdk_gaid")
 * with Utils.getValue. setGaid, setLastBindInfo, setLoginToken, setPwd, setAcc and setLt write
 * back with Utils.saveValue under the same keys; setYkloginpwd does not. Every other field starts
 * empty on each new object and exists only in memory. manualSetThirdBindInfo flattens the bound
 * third-party list into lastBindInfo, and toJSON serializes a subset of the fields.
 */
package com.mirenix.zyousdk.model;

import android.content.Context;

import com.mirenix.utils.Utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class MTUserInfo {

    /**
     * A random UUID is made for each instance and has no setter, so every object carries its own
     * id into toJSON.
     */
    private String rid = UUID.randomUUID().toString();
    private String nickname;
    private String imei;
    private String phone;
    private String pwd;
    private String mail;
    private String acc;
    private String lt;
    private String loginToken;
    private  String realName;
    private  String idCard;
    private String uid;
    private String balance;
    private String fromSite;

    private String ik;
    private String lk;
    private String bk;

    private  boolean yknew;

    /**
     * Used for every Utils read and write, so it must be set before any of the saving setters run.
     */
    private Context context;

    private  String ykloginpwd;

    //绑定第三方
    private List<ThirdPlatformInfo> thirdBindInfo;
    //上一次游戏绑定第三方平台
    private String lastBindInfo;

    private String gaid;

    public MTUserInfo(Context context) {
        this.context = context;
        this.pwd = Utils.getValue(context, "pwd");
        this.acc = Utils.getValue(context, "acc");
        this.lt = Utils.getValue(context, "lt");
        this.loginToken=Utils.getValue(context, "loginToken");
        // Not reloaded from storage; it stays empty until setUid is called.
        this.uid="";
        this.ykloginpwd=Utils.getValue(context,"ykloginpwd");
        // 3 is only the initial capacity; the list grows past it as entries are added.
        this.thirdBindInfo=new ArrayList<>(3);
        this.lastBindInfo=Utils.getValue(context,"lastBindInfo");
        this.gaid=Utils.getValue(context,"sdk_gaid");
    }

    public String getGaid() {
        return gaid;
    }

    public void setGaid(String gaid) {
        this.gaid = gaid;
        Utils.saveValue(context,"sdk_gaid",gaid);
    }

    public List<ThirdPlatformInfo> getThirdBindInfo() {
        return thirdBindInfo;
    }

    public void setThirdBindInfo(List<ThirdPlatformInfo> thirdBindInfo) {
        this.thirdBindInfo = thirdBindInfo;
    }

    public String getLastBindInfo() {
        return lastBindInfo;
    }

    public void setLastBindInfo(String lastBindInfo) {
        this.lastBindInfo = lastBindInfo;
        Utils.saveValue(context,"lastBindInfo",lastBindInfo);
    }

    /**
     * Joins each bound platform as "type,nickname|" and saves the result through setLastBindInfo.
     * For example, entries (a, "x") and (b, no nickname) give "a,x|b,BLANK|", because
     * ThirdPlatformInfo.getNickname turns a blank name into "BLANK". An empty list saves "".
     */
    public void manualSetThirdBindInfo(){
        Iterator<ThirdPlatformInfo> it=this.thirdBindInfo.iterator();
        StringBuilder last=new StringBuilder();
        while(it.hasNext()){
            ThirdPlatformInfo item =it.next();
            last.append(item.getType());
            last.append(",");
            last.append(item.getNickname());
            last.append("|");
        }
        setLastBindInfo(last.toString());
    }

    public String getRealName() {
        return realName;
    }

    public void setRealName(String realName) {
        this.realName = realName;
    }

    public String getIdCard() {
        return idCard;
    }

    public void setIdCard(String idCard) {
        this.idCard = idCard;
    }

    public String getLoginToken() {
        return loginToken;
    }

    public void setLoginToken(String loginToken) {
        this.loginToken = loginToken;
        Utils.saveValue(context, "loginToken", loginToken);
    }
    public String getBalance() {
        return balance;
    }

    public void setBalance(String balance) {
        this.balance = balance;
    }

    public String getRid() {
        return rid;
    }

    public String getImei() {
        return imei;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getPwd() {
        return pwd;
    }

    public void setPwd(String pwd) {
        this.pwd = pwd;
        Utils.saveValue(context, "pwd", pwd);
    }

    public String getAcc() {
        return acc;
    }

    public void setAcc(String acc) {
        this.acc = acc;
        Utils.saveValue(context, "acc", acc);
    }

    public String getLt() {
        return lt;
    }

    public void setLt(String lt) {
        Utils.saveValue(context, "lt", lt);
        this.lt = lt;
    }

    public boolean isYknew() {
        return yknew;
    }

    public void setYknew(boolean yknew) {
        this.yknew = yknew;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getIk() {
        return ik;
    }

    public void setIk(String ik) {
        this.ik = ik;
    }

    public String getLk() {
        return lk;
    }

    public void setLk(String lk) {
        this.lk = lk;
    }

    public String getBk() {
        return bk;
    }

    public void setBk(String bk) {
        this.bk = bk;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) { this.nickname = nickname; }

    /**
     * Returns true when either test passes. The first: acc is longer than 2 characters and its
     * second-to-last character is '&', e.g. "abc&1" with '&' at index 3. The second: lt equals
     * "6".
     */
    public boolean isThirdPartyUser(){
        boolean result = false;
        if (this.acc.length()>2){
            if (acc.charAt(acc.length() - 2) == '&') {
                result = true;
            }
        }
        if (this.lt.equals("6"))
            result = true;

        return result;
    }

    public String getYkloginpwd() {
        return ykloginpwd;
    }

    public void setYkloginpwd(String ykloginpwd) {
        this.ykloginpwd = ykloginpwd;
    }

    public String getMail() {
        return mail;
    }

    public void setMail(String mail) {
        this.mail = mail;
    }

    public String getFromSite() {
        return fromSite;
    }

    public void setFromSite(String fromSite) {
        this.fromSite = fromSite;
    }

    /**
     * Only the fields put here are written. loginToken, realName, idCard, ykloginpwd, gaid, yknew
     * and the bind info are left out. Android's JSONObject.put removes a key whose value is null,
     * so unset fields are absent rather than null. Returns "" if a put throws JSONException.
     */
    public String toJSON() {
        JSONObject object = new JSONObject();
        try {
            object.put("rid", rid);
            object.put("imei", imei);
            object.put("phone", phone);
            object.put("pwd", pwd);
            object.put("acc", acc);
            object.put("lt", lt);
            object.put("uid", uid);

            object.put("ik", ik);
            object.put("lk", lk);
            object.put("bk", bk);

            object.put("nickname", nickname);
            object.put("mail", mail);
            object.put("balance", balance);
            object.put("fromSite", fromSite);
            return object.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return "";
        }
    }

}
