package com.mirenix.zyousdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Base64;

import com.mirenix.utils.HandleException;
import com.mirenix.utils.Utils;
import com.mirenix.zyousdk.common.ResUtil;
import com.mirenix.zyousdk.core.MtCore;
import com.mirenix.zyousdk.model.MtConfig;

import java.security.SecureRandom;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthorizationLogin {
	private Activity activity;
	
	/**
	 * Static so the id outlives the finished activity and can be checked by whichever instance
	 * receives the reply.
	 */
	static String requestId;

	public AuthorizationLogin(Activity activity) {
		this.activity = activity;
	}
	
	private boolean isAppInstalled() {		
		Context ctx = activity.getBaseContext();
	    String pkgName = "cn.morningtec.gacha"; 
	    
	    PackageInfo info = null; 

		try {
			info = ctx.getPackageManager().getPackageInfo(pkgName, 0);
		} catch (PackageManager.NameNotFoundException e) {	
			MtCore.log.i("ZYouSdk gulu app not exist");
			
		}
		// getPackageInfo throws when the package is missing, leaving info null, so null means not
		// installed.
		return (info != null);
	}
	
	public boolean isGuluguluInstalled() {		
	    return isAppInstalled();
	}
	
	private String getRandomString(int length) { 
	    String str = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789"; 
	    SecureRandom random = new SecureRandom(); 
	    StringBuffer sb = new StringBuffer(); 
	    for (int i = 0; i < length; i++) { 
	      // 62 is the length of the character set, so each draw picks an index from 0 to 61.
	      int number = random.nextInt(62); 
	      sb.append(str.charAt(number)); 
	    } 
	    return sb.toString(); 
	}  
	
	public void SendDataToGulugulu(final Activity activity) {
		JSONObject content  = new JSONObject();

		requestId = getRandomString(20);
		try {
			content.put("requestID", requestId);
			content.put("action", "auth");
			content.put("appID",  MtConfig.mtAppId);
			content.put("appRID", MtConfig.mtUserInfo.getRid());
			content.put("deviceID", Utils.getDeviceId(this.activity));
			content.put("appChannel", MtConfig.mtAppChannel);
		} catch (JSONException e) {
			MtCore.log.e(e);
		}

		MtCore.isAuthLogin = true;
		
		MtCore.log.i("ZYouSdk SendDataToGulugulu device id: " + Utils.getDeviceId(this.activity));
		
		String temp = "gulugulu://" + Base64.encodeToString(content.toString().getBytes(), Base64.DEFAULT);
	    Uri url = Uri.parse(temp);  
	    Intent intent = new Intent(Intent.ACTION_VIEW, url);
	  
	    this.activity.startActivity(intent);
	
	    // Finishes the activity passed as a parameter, which may differ from the constructor's
	    // activity that launched the intent.
	    activity.finish();
	}
	
	public void tryLogin(Intent intent, Context activity) {
		MtCore.log.i("ZYouSdk tryLogin");
		try {
			String scheme = intent.getScheme();  
			if (scheme == null) {
				return;
			}
	
			String dataString = intent.getData().toString();
			String base64String = dataString.substring(scheme.length() + 3);
			byte[] data = Base64.decode(base64String.getBytes(), Base64.DEFAULT);
			String resultString = new String(data);
	
			JSONObject result = new JSONObject(resultString);
	
			// A reply is ignored unless its id matches the pending one; when no request was sent
			// in this process, requestId is null and equals returns false.
			if (!result.getString("requestID").equals(requestId)) {
				return;
			}
	
			// The id is cleared once matched, so the same reply cannot log in twice.
			requestId = "";
			String webToken = result.getString("data");
			
			// Both an empty string and the literal text "null" count as no token.
			if (webToken != null && !webToken.equals("null") && !webToken.equals("")) {
				MtCore.log.i("ZYouSdk authorization: " + result.toString());
				
				MtConfig.mtUserInfo.setLoginToken(webToken);
	
				MtConfig.mtUserInfo.setLt("0");
				
				MtCore.instance().login(webToken, activity, 0, null, null);
			}else {
				// Clears the login flags so a new login can start, then reports -2 to the SDK
				// callback.
				MtCore.isRetrieve = false;
				MtConfig.isLogin = false;
				MtConfig.isLogining = false;

				ZYouSDK._callback.onLogin(-2,"");
			}
		} catch (Exception e) {
			// Reached on missing intent data, bad Base64 or JSON, or absent keys; the context is
			// cast to Activity to show the error.
			MtCore.log.e(e);
			HandleException.showSelfWrong(
					(Activity) activity,
					activity.getResources().getString(ResUtil.getString("gulu_authorization_wrong")),
					e.toString());
		}
	}
}
