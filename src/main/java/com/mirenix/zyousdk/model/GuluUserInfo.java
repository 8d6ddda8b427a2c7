/*
 * Holds a user's profile strings and turns missing values into localized fallbacks when they are
 * read. Clear runs in the constructor and sets every field to "", so the equals checks in the
 * getters work on a fresh object. The setters store raw values. The getters that take a Context
 * read their fallback text from string resources, looked up by name through ResUtil.
 */
package com.mirenix.zyousdk.model;

import android.content.Context;

import com.mirenix.zyousdk.common.ResUtil;

public class GuluUserInfo {


	private String username;
	private String sex;
	private String headImageUrl;
	private String nickName;
	private String sign;
	private String role;

	private final String defaultHead = "";

	public GuluUserInfo(){
		this.Clear();
	}

	public String getUsername() {
		return username;
	}


	/**
	 * A nickname that is empty or the literal "null" yields the default-nickname text followed by
	 * username, e.g. that text plus "u1" for username "u1"; any other nickname is returned
	 * unchanged.
	 */
	public  String getNickNameInfo(Context context){
		if( nickName.equals("null")  || nickName.equals("") ) {
			String temp=context.getString(ResUtil.getString(context,"mtp_user_center_person_info_default_nickname"));
			return temp+username;
		} else {
			return nickName;
		}
	}

	/**
	 * Same check as getNickNameInfo, but it falls back to the bare username and never uses the
	 * context.
	 */
	public  String getNickName(Context context){
		if( nickName.equals("null")  || nickName.equals("") ) {
			return username;
		} else {
			return nickName;
		}
	}

	public String getOriginalNickName(){
		return nickName;
	}

	/**
	 * "male" and "female" map to their own resources; any other value, including the "" left by
	 * Clear, gives the _sex_middle text.
	 */
	public String getSex(Context context) {
		if ( sex.equals("male") ) {
			return context.getString(ResUtil.getString(context, "mtp_user_center_person_info_default_sex_male"));
		} else if ( sex.equals("female") ){
			return context.getString(ResUtil.getString(context, "mtp_user_center_person_info_default_sex_female"));
		}else {
			return context.getString(ResUtil.getString(context, "mtp_user_center_person_info_default_sex_middle"));
		}
	}

	public String getSign(Context context) {
		if ( sign == null || sign.equals("") ) {
			return context.getString(ResUtil.getString(context,"mtp_user_center_person_info_default_signature"));
		} else {
			return  sign;
		}
	}

	public  String getRole(){
        return role;
    }

	public void setRole(String role){
	    this.role=role;
    }

	public String getHeadImageUrl() {
		// A whitespace-only URL is replaced by "" and stored, so later reads see the normalized
		// value.
		if ( headImageUrl == null || headImageUrl.trim().equals("")  ) {
			 headImageUrl = "";
		}
		return headImageUrl;
	}




	public void setSex(String sex) {
		this.sex = sex;
	}

	public void setHeadImageUrl(String headImageUrl) {
		// Removes every backslash, so "a\/b" is stored as "a/b".
		headImageUrl = headImageUrl.replace("\\","");
		this.headImageUrl = headImageUrl;
	}


	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public void setSign(String sign) {
		this.sign = sign;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public void Clear(){
        this.nickName="";
        this.sex="";
        this.sign="";
        this.headImageUrl="";
        this.username="";
        this.role="";
    }


}
