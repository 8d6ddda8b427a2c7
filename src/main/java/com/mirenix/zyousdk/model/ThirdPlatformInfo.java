/*
 * One third-party account binding: a type, a nickname and a uId, all kept as plain strings.
 */
package com.mirenix.zyousdk.model;

public class ThirdPlatformInfo {
    private String type;

    private String nickname;

    public String getType() {
        return type;
    }

    //平台UID
    private String uId;

    public void setType(String type) {
        this.type = type;
    }

    /**
     * A null or whitespace-only nickname reads back as "BLANK", so each "type,nickname|" entry
     * that MTUserInfo builds has a non-empty name part.
     */
    public String getNickname() {
        if(nickname==null || nickname.trim().equals(""))
            return "BLANK";
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getUId() {
        return uId;
    }

    public void setUId(String uId) {
        this.uId = uId;
    }

}
