/*
 * Glue between a game and a remote account and billing server: each public request method builds a
 * signed form body, sends it with DefaultHttpClient on a new background thread, and reports the
 * outcome through static JavaCallUnity callbacks or numbered messages to mainActivity. The
 * constructor must run first, because it fills the static configuration (server URL, app key, app
 * id, channel, locale, platform) that every request reads. A successful login through
 * didLoginSucceeded or VerifyActiveCode stores gss_uid and gss_passport, which the later
 * account-transfer, order, server-login and log requests send. Signatures are lowercase hex MD5
 * digests from get32MD5Str or from SignTools. Orders go through getOrderId, which fetches an order
 * number and then posts the order with postOrderToGssServer on the same worker thread.
 */
package com.mirenix.c_android;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class GssHelper {

    /**
     * Log tag shared by every message this class writes.
     */
    private static final String TAG = "com.mirenix.gsshelper";

    /**
     * Receives numbered messages through sendHandleMessage; as a static field it must be set by
     * the constructor before any worker thread reads it.
     */
    public static IZyouSdkBaseMainActivity mainActivity;// 主类
    public static Context mContext;// 上下文
    /**
     * Starts as "1", but the constructor replaces it with the GSS_APPID meta-data integer, which
     * becomes "0" when the key is missing because Bundle.getInt defaults to 0.
     */
    public  static String gss_appid = "1";// 传给SDK的APPID
    /**
     * Appended last to every signature string built here and passed to SignTools.getSign; it is
     * never sent as a form field itself.
     */
    public static String gss_appkey;// 签名用的KEY
    /**
     * Decimal text of the GSS_CHANNEL meta-data integer; sent as channel in the bulletin query and
     * as the channel_id field in uploadLog.
     */
    public static String channel;// 渠道号
    /**
     * String meta-data CHANNEL_ID, sent as the aid query parameter of the bulletin list.
     */
    public  static String channel_id;
    public  static String country;
    public  static String language;
    public static String platform_id;
    /**
     * Null until a login response sets it in didLoginSucceeded or VerifyActiveCode; account
     * transfer, order and log requests then sign and send it.
     */
    public static String gss_uid;
    /**
     * Holds the entire JSON body of the last successful login response, which later requests paste
     * unencoded into their passport field.
     */
    public static String gss_passport;
    /**
     * Set by the four-argument getOrderId; when non-empty, postOrderToGssServer appends it as the
     * data field outside the signature. It keeps its value across orders until that overload sets
     * it again.
     */
    String orderExtra = "";

    public static String gss_url;//服务器地址。
    /**
     * Written by the getOrderId worker: the server order number on success, an empty string on
     * failure.
     */
    public static String order_id;//订单ID。
    /**
     * The id reported to onPaymentFailed on every order failure path, rather than the item id
     * passed to the request.
     */
    public static String productId;//商品ID。
    /**
     * When null, postOrderToGssServer sends the raw item id as product_name; otherwise it sends
     * this name URL-encoded.
     */
    public static String productName;//商品名称。
    public static String price;//价格。
    /**
     * When true, a successful login also requires data1.is_activation to be true; it starts false.
     */
    boolean activeCodeVerify = false;//是否开启了激活码验证。
    public static String isGuest;
    public static String secreteData;
    public static String inviteCode;
    public static String ip = "";
    /**
     * Appended to getDeviceId's result after a semicolon when non-empty.
     */
    public static String gaid;


    /**
     * Copies the context and activity into static fields, so each new instance overwrites what an
     * earlier one set for all callers.
     */
    public GssHelper(Context context, IZyouSdkBaseMainActivity mainActivity, Bundle param) {
        mContext = context;
        GssHelper.mainActivity = mainActivity;
        //1、获取传入的参数
        gss_url = param.getString("gss_url");
        gss_appkey = param.getString("gss_appkey");
        country = param.getString("country");
        language = param.getString("language");
        platform_id = param.getString("platform_id");
        ip = param.getString("ip");

        //2、获取manifestMeta标签的参数
        ApplicationInfo info = null;
        try {
            // Meta-data comes from the application's manifest entry; a NameNotFoundException is
            // only logged, leaving gss_appid at "1" and channel and channel_id null.
            info = mContext.getPackageManager().getApplicationInfo(mContext.getPackageName(),        PackageManager.GET_META_DATA);
            // The empty-string prefix turns the int into its decimal text, e.g. meta-data 1001
            // gives "1001".
            gss_appid = "" + info.metaData.getInt("GSS_APPID");
            channel = Integer.toString(info.metaData.getInt("GSS_CHANNEL"));
            // CHANNEL_ID is read as string meta-data, unlike the two integer keys above.
            channel_id = info.metaData.getString("CHANNEL_ID");
        } catch (PackageManager.NameNotFoundException e) {
            Log.d(TAG, e.getMessage());
        }

        Log.i(TAG, "[GSS.Helper].gss_url>>" + gss_url);
        Log.i(TAG, "[GSS.Helper].country>>" + country);
        Log.i(TAG, "[GSS.Helper].language>>" + language);
        Log.i(TAG, "[GSS.Helper].platform_id>>" + platform_id);
        Log.i(TAG, "[GSS.Helper].gss_app_id>>" + gss_appid);
        Log.i(TAG, "[GSS.Helper].channel>>" + channel);
        Log.i(TAG, "[GSS.Helper].channel_id>>" + channel_id);
    }


    /*********************************************************************************  账号相关  ********************************************************************************/
    public void didAccountTransferBackup(String data) {
        // Shows the loading indicator before any work; every exit then reports through
        // onAccountTransferBackup, where an empty string means failure and the server's data.code
        // means success.
        JavaCallUnity.showLoading();
        Log.i(TAG, "[GSS.Helper].didAccountTransferBackup");

        String encodedData;
        try {
            // Only the signature uses the URL-encoded data; the form field below carries the raw
            // value and UrlEncodedFormEntity encodes it on the wire.
            encodedData = URLEncoder.encode(data, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            JavaCallUnity.onAccountTransferBackup("");
            return;
        }
        final String timestamp = getTimeStamp();
        // Values are concatenated in the alphabetical order of their form field names (gss_app_id,
        // gss_uid, password, ts) with the key last; e.g. appid 7, uid 42, data "a b", ts 1000 and
        // key K give "742a+b1000K".
        String signOriginal = gss_appid + gss_uid + encodedData + timestamp + gss_appkey;
        Log.i(TAG, "[GSS.Helper].didAccountTransferBackup.signOriginal");
        // Computed on the calling thread, so the timestamp and sign are fixed before the request
        // thread starts.
        final String sign = get32MD5Str(signOriginal);

        final String finalData = data;
        // The request runs on a fresh thread because blocking network I/O is not allowed on
        // Android's main thread.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                String url = gss_url + "/service/account/accountTransferBackup";
                HttpPost post = new HttpPost(url);
                Log.i(TAG, "[GSS.Helper].didAccountTransferBackup.post = " + url);
                List<NameValuePair> params = new ArrayList<>();
                params.add(new BasicNameValuePair("gss_uid", gss_uid));
                params.add(new BasicNameValuePair("password", finalData));
                params.add(new BasicNameValuePair("gss_app_id", gss_appid));
                params.add(new BasicNameValuePair("ts", timestamp));
                params.add(new BasicNameValuePair("sign", sign));

                try {
                    post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
                    Log.i(TAG, "[GSS.Helper].didAccountTransferBackup.post.1");
                } catch (UnsupportedEncodingException e1) {
                    JavaCallUnity.onAccountTransferBackup("");
                    e1.printStackTrace();
                }
                try {
                    Log.i(TAG, "[GSS.Helper].didAccountTransferBackup.post.2");
                    // A new DefaultHttpClient is created per request, so no connection state is
                    // shared between calls.
                    HttpResponse httpResponse = new DefaultHttpClient().execute(post);

                    if (null == httpResponse) {
                        Log.i(TAG, "[GSS.Helper].didAccountTransferBackup.httpResponse is null");
                        JavaCallUnity.onAccountTransferBackup("");
                        return;
                    }

                    int statusCode = httpResponse.getStatusLine().getStatusCode();
                    Log.i(TAG, "[GSS.Helper].didAccountTransferBackup.post.3[" + statusCode + "]");
                    String result;
                    // Only an HTTP 200 body is parsed; a body status of 0 means success, and a
                    // missing status reads as -1.
                    if (statusCode == 200) {
                        result = EntityUtils.toString(httpResponse.getEntity());
                        Log.i(TAG, "[GSS.Helper].didAccountTransferBackup.HttpResponse = " + result);
                        JSONObject jsonObject = new JSONObject(result);

                        int status = jsonObject.optInt("status", -1);

                        if (0 == status){
                            // data is itself a JSON string, so it is parsed a second time to reach
                            // code; a missing code yields an empty string, the same value that
                            // signals failure.
                            JSONObject codeJsonObject = new JSONObject(jsonObject.optString("data"));
                            String code = codeJsonObject.optString("code");
                            JavaCallUnity.onAccountTransferBackup(code);
                        }else {
                            Log.i(TAG, "[GSS.Helper].didAccountTransferBackup.status:" + status);
                            JavaCallUnity.onAccountTransferBackup("");
                        }
                    } else { //failed
                        Log.i(TAG, "[GSS.Helper].didAccountTransferBackup.statusCode is " + statusCode);
                        JavaCallUnity.onAccountTransferBackup("");
                    }
                } catch (ClientProtocolException e) {
                    JavaCallUnity.onAccountTransferBackup("");
                    e.printStackTrace();
                } catch (IOException e) {
                    JavaCallUnity.onAccountTransferBackup("");
                    e.printStackTrace();
                } catch (JSONException e) {
                    JavaCallUnity.onAccountTransferBackup("");
                    e.printStackTrace();
                }
            }
        });
        thread.start();
    }

    public void didAccountTransfer(String code, String data) {
        // Reports through onAccountTransferComplete: "-1" for encoding, transport, HTTP or JSON
        // failures, otherwise the server's status number as text, e.g. a body {"status":0} gives
        // "0".
        JavaCallUnity.showLoading();
        Log.i(TAG, "[GSS.Helper].didAccountTransfer");
        String tCode = code;
        String encodedData;

        try {
            // Both code and data are encoded only for the signature; the form sends the raw
            // values.
            tCode = URLEncoder.encode(code, "utf-8");
            encodedData = URLEncoder.encode(data, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            JavaCallUnity.onAccountTransferComplete("-1");
            return;
        }
        final String timestamp = getTimeStamp();
        // Alphabetical field order again: code, gss_app_id, gss_uid, password, ts, then the key.
        String signOriginal = tCode + gss_appid + gss_uid + encodedData + timestamp + gss_appkey;
        Log.i(TAG, "[GSS.Helper].didAccountTransfer.signOriginal");
        final String sign = get32MD5Str(signOriginal);

        final String finalData = data;
        final String finalCode = code;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                String url = gss_url + "/service/account/accountTransfer";
                HttpPost post = new HttpPost(url);
                Log.i(TAG, "[GSS.Helper].didAccountTransfer.post = " + url);
                List<NameValuePair> params = new ArrayList<>();
                params.add(new BasicNameValuePair("gss_uid", gss_uid));
                params.add(new BasicNameValuePair("code", finalCode));
                params.add(new BasicNameValuePair("password", finalData));
                params.add(new BasicNameValuePair("gss_app_id", gss_appid));
                params.add(new BasicNameValuePair("ts", timestamp));
                params.add(new BasicNameValuePair("sign", sign));

                try {
                    post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
                    Log.i(TAG, "[GSS.Helper].didAccountTransfer.post.1");
                } catch (UnsupportedEncodingException e1) {
                    JavaCallUnity.onAccountTransferComplete("-1");
                    e1.printStackTrace();
                }
                try {
                    Log.i(TAG, "[GSS.Helper].didAccountTransfer.post.2");
                    HttpResponse httpResponse = new DefaultHttpClient().execute(post);

                    if (null == httpResponse) {
                        Log.i(TAG, "[GSS.Helper].didAccountTransfer.httpResponse is null");
                        JavaCallUnity.onAccountTransferComplete("-1");
                        return;
                    }

                    int statusCode = httpResponse.getStatusLine().getStatusCode();
                    Log.i(TAG, "[GSS.Helper].didAccountTransfer.post.3[" + statusCode + "]");
                    String result;
                    if (statusCode == 200) {
                        result = EntityUtils.toString(httpResponse.getEntity());
                        Log.i(TAG, "[GSS.Helper].didAccountTransfer.HttpResponse = " + result);
                        JSONObject jsonObject = new JSONObject(result);

                        // A body without status reports "-1", the same value as a local failure.
                        int status = jsonObject.optInt("status", -1);
                        JavaCallUnity.onAccountTransferComplete(status + "");
                    } else { //failed
                        Log.i(TAG, "[GSS.Helper].didAccountTransfer.statusCode is " + statusCode);
                        JavaCallUnity.onAccountTransferComplete("-1");
                    }
                } catch (ClientProtocolException e) {
                    JavaCallUnity.onAccountTransferComplete("-1");
                    e.printStackTrace();
                } catch (IOException e) {
                    JavaCallUnity.onAccountTransferComplete("-1");
                    e.printStackTrace();
                } catch (JSONException e) {
                    JavaCallUnity.onAccountTransferComplete("-1");
                    e.printStackTrace();
                }
            }
        });
        thread.start();
    }

    /**
     * Tries ANDROID_ID, then Build.SERIAL, then the Wi-Fi MAC address, moving on when the previous
     * value is null or empty, and appends ";" plus gaid when gaid is set; e.g. ANDROID_ID "abc"
     * and gaid "g1" give "abc;g1". It reads mContext, so it works only after the constructor has
     * run.
     */
    public  static String getDeviceId() {

        String gaidSuffix = "";
        // An empty gaid counts as absent, so no trailing semicolon is added.
        if(gaid != null && !gaid.equals("")){
            Log.i(TAG, "[GSS.Helper].getDeviceId = googleAdId = " + gaid);
            gaidSuffix = ";" + gaid;
        }

        String deviceId = Settings.Secure.getString(mContext.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        Log.i(TAG, "[GSS.Helper].getDeviceId = tm.getDeviceId() = " + deviceId);
        if (deviceId == null || deviceId.equals("")) {
            deviceId = Build.SERIAL;
            if (deviceId == null || deviceId.equals("")) {
                WifiManager wifi = (WifiManager)mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                WifiInfo info = wifi.getConnectionInfo();
                deviceId = info.getMacAddress();
            }
        }

        return  deviceId + gaidSuffix;
    }

    /**
     * Unix time in whole seconds as text, e.g. 1234567 ms gives "1234"; every signed request here
     * uses this unit, unlike uploadLog's ctime in milliseconds.
     */
    public String getTimeStamp() {
        return String.valueOf(System.currentTimeMillis() / 1000);
    }

    /**
     * Returns the MD5 digest of the string's UTF-8 bytes as 32 lowercase hex digits, or null if
     * MD5 or UTF-8 is unavailable.
     */
    public static String get32MD5Str(String sourceStr) {
        MessageDigest messageDigest;
        try {
            messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.reset();
            messageDigest.update(sourceStr.getBytes("UTF-8"));
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            return null;
        }
        byte[] byteArray = messageDigest.digest();
        StringBuffer md5StrBuff = new StringBuffer();
        for (int i = 0; i < byteArray.length; i++) {
            // The 0xFF mask maps negative bytes into 0..255, and toHexString drops leading zeros,
            // so single-digit values get a 0 prefix to keep two digits per byte; byte 0x0A gives
            // "0a" and byte -1 gives "ff".
            if (Integer.toHexString(0xFF & byteArray[i]).length() == 1) {
                md5StrBuff.append("0").append(
                        Integer.toHexString(0xFF & byteArray[i]));
            } else {
                md5StrBuff.append(Integer.toHexString(0xFF & byteArray[i]));
            }
        }
        return md5StrBuff.toString();
    }

    /**
     * Exchanges login data for a server session: on HTTP 200 with status 0 it stores gss_passport
     * and gss_uid, sends data2 to mainActivity as message 99, and reports onLoginSuccess with the
     * full body, unless activation checking is on and data1.is_activation is false, in which case
     * message 15 is sent instead. Every other outcome calls onLoginFailed with an empty string.
     */
    public void didLoginSucceeded(final String data) {
        JavaCallUnity.showLoading();
        Log.i(TAG, "[GSS.Helper].didLoginSucceeded = " + data);
        // The device id is read once, so the signed value and the sent value are the same.
        final String deviceid = getDeviceId();
        String encodedData;
        String encodedDeviceId;
        String signOriginal;
        try {
            encodedData = URLEncoder.encode(data, "utf-8");
            encodedDeviceId = URLEncoder.encode(deviceid, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            JavaCallUnity.onLoginFailed("");
            return;
        }
        final String timestamp = getTimeStamp();
        // Fields in alphabetical order of their names (country, data, deviceid, gss_appid,
        // language, platform_id, ts) with the key last; data and deviceid enter URL-encoded, the
        // rest raw.
        signOriginal = country + encodedData + encodedDeviceId + gss_appid + language + platform_id + timestamp + gss_appkey;
        Log.i(TAG, "[GSS.Helper].didLoginSucceeded.signOriginal = " + data);
        final String sign = get32MD5Str(signOriginal);
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                HttpPost post = new HttpPost(gss_url + "/service/account/login/do");
                List<NameValuePair> params = new ArrayList<>();
                params.add(new BasicNameValuePair("country", country));
                params.add(new BasicNameValuePair("data", data));
                params.add(new BasicNameValuePair("deviceid", deviceid));
                params.add(new BasicNameValuePair("gss_appid", gss_appid));
                params.add(new BasicNameValuePair("language", language));
                params.add(new BasicNameValuePair("platform_id", platform_id));
                params.add(new BasicNameValuePair("ts", timestamp));
                params.add(new BasicNameValuePair("sign", sign));

                try {
                    post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
                } catch (UnsupportedEncodingException e1) {
                    JavaCallUnity.onLoginFailed("");
                    e1.printStackTrace();
                }
                try {
                    HttpResponse httpResponse = new DefaultHttpClient().execute(post);
                    if (null == httpResponse) {
                        JavaCallUnity.onLoginFailed("");
                        return;
                    }

                    if (httpResponse.getStatusLine().getStatusCode() == 200) {
                        String result = EntityUtils.toString(httpResponse.getEntity());
                        Log.i(TAG, "[GSS.Helper].didLoginSucceeded.HttpResponse = " + result);
                        JSONObject jsonObject = new JSONObject(result);
                        // getInt throws JSONException when status is missing or not numeric, which
                        // lands in the failure path below.
                        int status = jsonObject.getInt("status");
                        if (status == 0) {
                            // The stored passport is the entire response text, not one field of
                            // it.
                            gss_passport = result;
                            gss_uid = jsonObject.optString("gss_uid");
                            String data2 = jsonObject.optString("data2");
                            // Message 99 goes out before data1 is parsed, so it is sent even when
                            // that parse then fails and login is reported as failed.
                            mainActivity.sendHandleMessage(99, data2);
                            String data1 = jsonObject.optString("data1");
                            // data1 is a JSON string nested in the body; an absent data1 becomes
                            // an empty string, whose parse throws JSONException and reports
                            // failure.
                            JSONObject data1Json = new JSONObject(data1);


                            if (activeCodeVerify) {
                                boolean is_activation = data1Json.getBoolean("is_activation");
                                if (is_activation) {
                                    JavaCallUnity.onLoginSuccess(result);
                                } else {
                                    mainActivity.sendHandleMessage(15, "");
                                }
                            } else {
                                JavaCallUnity.onLoginSuccess(result);
                            }
                        } else {
                            JavaCallUnity.onLoginFailed("");
                        }
                    } else { //failed
                        JavaCallUnity.onLoginFailed("");
                    }
                } catch (ClientProtocolException e) {
                    JavaCallUnity.onLoginFailed("");
                    e.printStackTrace();
                } catch (IOException e) {
                    JavaCallUnity.onLoginFailed("");
                    e.printStackTrace();
                } catch (JSONException e) {
                    JavaCallUnity.onLoginFailed("");
                    e.printStackTrace();
                }
            }
        });
        thread.start();
    }

    /**
     * Submits an activation code for the stored passport. A 200 body with status 0 repeats the
     * login bookkeeping and reports onLoginSuccess when data1.is_activation is true, otherwise
     * message 15; an error status sends a prompt as message 6 followed by message 15.
     */
    public void VerifyActiveCode(final String active_code) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                HttpPost post = new HttpPost(gss_url + "/service/coupon/activation/account");
                // The body is built by hand: only the code goes through Uri.encode, gss_passport
                // is inserted unencoded, and area, character and level are fixed at 0.
                String postStr = "gss_appid=" + gss_appid + "&coupon=" + Uri.encode(active_code) + "&passport=" + gss_passport + "&areaid=0&characterid=0&level=0";
                Log.d(TAG, "[GSS.Helper].VerifyActiveCode.postStr = " + postStr);
                StringEntity entity = null;
                try {
                    // This StringEntity constructor uses HttpClient's default charset and a
                    // text/plain content type, not a form content type.
                    entity = new StringEntity(postStr);
                    post.setEntity(entity);
                } catch (UnsupportedEncodingException e1) {
                    JavaCallUnity.onLoginFailed("");
                    e1.printStackTrace();
                }
                try {
                    HttpResponse httpResponse = new DefaultHttpClient().execute(post);
                    if (null == httpResponse) {
                        JavaCallUnity.onLoginFailed("");
                        return;
                    }

                    if (httpResponse.getStatusLine().getStatusCode() == 200) {
                        String result = EntityUtils.toString(httpResponse.getEntity());
                        Log.d(TAG, "[GSS.Helper].VerifyActiveCode.httpResponse = " + result);
                        JSONObject jsonObject = new JSONObject(result);
                        int status = jsonObject.getInt("status");
                        String failInfo = null;
                        // Statuses 33001, 33002, 33004 and 33008 pick specific prompts (code not
                        // found, code expired, code already used), and any other non-zero status
                        // gets a generic prompt that includes the number.
                        switch (status) {
                            case 0://成功
                                gss_passport = result;
                                gss_uid = jsonObject.optString("gss_uid");
                                String data1 = jsonObject.optString("data1");
                                JSONObject data1Json = new JSONObject(data1);
                                // Unlike didLoginSucceeded, optBoolean is used here, so a missing
                                // flag counts as false and leads to message 15.
                                boolean is_activation = data1Json.optBoolean("is_activation");
                                if (is_activation) {
                                    JavaCallUnity.onLoginSuccess(result);
                                } else {
                                    mainActivity.sendHandleMessage(15, "");
                                }
                                break;
                            case 33001:
                                failInfo = "激活码不存在，请重新输入";
                                break;
                            case 33002:
                                failInfo = "激活码过期，请重新输入";
                                break;
                            case 33004:
                            case 33008:
                                failInfo = "这个激活码已经使用过了，请重新输入";
                                break;
                            default:
                                failInfo = "激活失败，错误码：" + status + "，请重新输入";
                                break;
                        }

                        // failInfo stays null only for status 0, so the prompt and message 15 are
                        // sent only for error statuses.
                        if (failInfo != null) {
                            mainActivity.sendHandleMessage(6, failInfo);
                            /*激活码相关*/
                            mainActivity.sendHandleMessage(15, "");
                        }
                    } else { //failed
                        JavaCallUnity.onLoginFailed("");
                    }
                } catch (ClientProtocolException e) {
                    JavaCallUnity.onLoginFailed("");
                    e.printStackTrace();
                } catch (IOException e) {
                    JavaCallUnity.onLoginFailed("");
                    e.printStackTrace();
                } catch (JSONException e) {
                    // A JSON failure here is only printed, with no callback.
                    e.printStackTrace();
                }
            }
        });
        thread.start();
    }

    /**
     * Fetches the bulletin list with a GET keyed by channel and channel_id, passing the raw
     * response text to onGetBulletinSuccessWithResult on HTTP 200 and calling onGetBulletinFailed
     * otherwise; the body is not parsed here.
     */
    public void getBulletinList() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {

                // Query values are inserted without encoding, and a null field appears as the text
                // null.
                HttpGet get = new HttpGet(gss_url + "/service/bulletin/list?channel=" + channel + "&aid=" + channel_id);
                try {
                    HttpResponse response = new DefaultHttpClient().execute(get);
                    if (null == response) {
                        JavaCallUnity.onGetBulletinFailed();
                        return;
                    }

                    if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                        String jsonResult = EntityUtils.toString(response.getEntity());
                        Log.d(TAG, "[GSS.Helper].getBulletinList.httpResponse" + jsonResult);
                        JavaCallUnity.onGetBulletinSuccessWithResult(jsonResult);
                    } else {
                        JavaCallUnity.onGetBulletinFailed();
                    }
                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                    JavaCallUnity.onGetBulletinFailed();
                } catch (IOException e) {
                    e.printStackTrace();
                    JavaCallUnity.onGetBulletinFailed();
                }
            }
        });
        thread.start();
    }

    /**
     * Tells the server which server and role were chosen; success, failure and exceptions are only
     * logged, with no callback.
     */
    public void onLoginWithServer(final String server_id, final String role_info) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                HttpPost post = new HttpPost(gss_url + "/service/game/login2game/do");
                StringEntity entity = null;
                try {
                    // Only role_info is encoded; server_id and the passport go in as given.
                    entity = new StringEntity("server_id=" + server_id + "&gss_appid=" + gss_appid + "&passport=" + gss_passport + "&role_info=" + Uri.encode(role_info), "UTF-8");
                } catch (java.nio.charset.UnsupportedCharsetException e1) {
                    e1.printStackTrace();
                }
                post.setEntity(entity);
                try {
                    HttpResponse httpResponse = new DefaultHttpClient().execute(post);
                    if (null == httpResponse) {
                        Log.d(TAG, "[GSS.Helper].onLoginWithServer response null.");
                        return;
                    }

                    if (httpResponse.getStatusLine().getStatusCode() == 200) {
                        Log.d(TAG, "[GSS.Helper].onLoginWithServer success.");
                    } else { //failed
                        Log.d(TAG, "[GSS.Helper].onLoginWithServer failed.");
                    }
                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
        thread.start();
    }
    /*********************************************************************************  订单相关  ********************************************************************************/
    public String getOrderId(String pId, String money, String receipts, String extra) {
        // Stores extra for postOrderToGssServer, then delegates with is_report set to true.
        this.orderExtra = extra;
        return getOrderId(pId, money, receipts,true);
    }
    /**
     * Returns at once with whatever order_id held before this call; the worker thread fills
     * order_id later, so the new number is visible only through that field once the order has been
     * posted.
     */
    public String getOrderId(final String p_id, final String price, final String receipts, boolean is_report) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                HttpPost post = new HttpPost(gss_url + "/service/order/ordernumber/do");

                StringEntity entity = null;
                try {
                    // The order-number request carries only gss_appid, with no signature.
                    entity = new StringEntity("gss_appid=" + gss_appid);
                } catch (UnsupportedEncodingException e1) {
                    e1.printStackTrace();
                    JavaCallUnity.onPaymentFailed(productId);
                }
                post.setEntity(entity);
                try {
                    HttpResponse httpResponse = new DefaultHttpClient().execute(post);
                    // A null response does nothing: no callback and no change to the loading
                    // indicator.
                    if (httpResponse != null) {
                        // The body is parsed whatever the HTTP status, and its data field is taken
                        // as the order number.
                        String jsonResult = EntityUtils.toString(httpResponse.getEntity());
                        try {
                            JSONObject jsonObject = new JSONObject(jsonResult);
                            // postOrderToGssServer runs synchronously on this worker thread, with
                            // is_report true sent as "1" and false as "0"; order_id is set only
                            // after it succeeds and is cleared to empty on failure.
                            if (!postOrderToGssServer(jsonObject.optString("data"), receipts, p_id, price, is_report ? "1" : "0")) {
                                order_id = "";
                                hideGameLoading();
                                JavaCallUnity.onPaymentFailed(productId);
                            } else {
                                order_id = jsonObject.optString("data");
                                Log.d(TAG, "[GSS.Helper].getOrderId = " + jsonObject.optString("data"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            hideGameLoading();
                            JavaCallUnity.onPaymentFailed(productId);
                        }
                    }
                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                    hideGameLoading();
                    JavaCallUnity.onPaymentFailed(productId);
                } catch (IOException e) {
                    e.printStackTrace();
                    hideGameLoading();
                    JavaCallUnity.onPaymentFailed(productId);
                }
            }
        });
        thread.start();
        return order_id;
    }

    /**
     * Sends the full signed order and returns true only when the server answers 200 with status
     * "0", after forwarding the order details to mainActivity as message 13. Every false path
     * hides the loading indicator, while the true path leaves it shown. The network call blocks,
     * so it must run off the main thread, as getOrderId does.
     */
    public boolean postOrderToGssServer(String oId, String receipts, String pId, String price, String is_report) {
        String product_name = null;
        try {
            // Without a productName the raw item id is used as product_name; with one, the
            // URL-encoded name goes into both the signature and the body.
            if (productName == null) {
                product_name = pId;
            } else {
                product_name = URLEncoder.encode(productName, "utf-8");
            }

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // Receipts are encoded before signing, so the signature covers the same encoded text that
        // is sent.
        receipts = Uri.encode(receipts);
        String ts = getTimeStamp();
        // Alphabetical field order: game_receipts, gss_appid, gss_uid, is_report, item_id,
        // order_id, order_money, product_name, ts, then the key; orderExtra is not signed.
        String signOriginal = receipts + gss_appid + gss_uid + is_report + pId + oId + price + product_name + ts + gss_appkey;
        String sign = get32MD5Str(signOriginal);
        HttpPost post = new HttpPost(gss_url + "/service/order/generate/do");
        try {
            String postString = "gss_appid=" + gss_appid + "&gss_uid=" + gss_uid + "&is_report=" + is_report + "&item_id=" + pId + "&order_id=" + oId + "&order_money=" + price + "&game_receipts=" + receipts + "&product_name=" + product_name + "&ts=" + ts + "&sign=" + sign;
            if(orderExtra != null && !orderExtra.equals("")) {
                // orderExtra is appended unencoded.
                postString = postString + "&data=" + orderExtra;
            }
            Log.d(TAG, "[GSS.Helper].postOrderToGssServer.postString = " + postString);
            StringEntity entity = new StringEntity(postString);
            post.setEntity(entity);
            HttpResponse httpResponse = new DefaultHttpClient().execute(post);
            if(null == httpResponse){
                Log.d(TAG, "[GSS.Helper].postOrderToGssServer null.");
                hideGameLoading();
                return false;
            }

            // A non-200 response and a status other than "0" both hide loading and fall through to
            // return false.
            if (httpResponse.getStatusLine().getStatusCode() == 200){
                Log.d(TAG, "[GSS.Helper].postOrderToGssServer success. gss_uid:"+ gss_uid);
                String jsonString = EntityUtils.toString(httpResponse.getEntity());
                Log.d(TAG, "[GSS.Helper].postOrderToGssServer.result = " + jsonString);
                JSONObject jsonObject = new JSONObject(jsonString);
                String status = jsonObject.optString("status");
                // status is compared as text, so both a numeric 0 and the string "0" match.
                if(status.equals("0")){
                    String myPId = jsonObject.optJSONObject("data").optString("itemId"); // 返回的itemId不为空时，使用接口返回的itemId
                    // The bundle carries uId, oId, price, accountId, the chosen pId, paySign and
                    // createTime, plus the whole data object as orderInfo, or "{}" when data is
                    // not an object.
                    Bundle bundle = new Bundle();
                    bundle.putString("uId", gss_uid);
                    bundle.putString("oId", oId);
                    bundle.putString("price", price);
                    bundle.putString("accountId", jsonObject.optJSONObject("data").optString("accountId"));
                    bundle.putString("pId", myPId.isEmpty() ? pId : myPId);
                    bundle.putString("paySign",jsonObject.optJSONObject("data").optString("paySign"));
                    bundle.putString("createTime",jsonObject.optJSONObject("data").optString("createTime"));
                    JSONObject dataJson = jsonObject.optJSONObject("data");
                    bundle.putString("orderInfo", null == dataJson ? "{}" : dataJson.toString());
                    mainActivity.sendHandleMessage(13, bundle);
                    Log.d(TAG, "[GSS.Helper].生成订单成功");
                    return true;
                } else {
                    Log.d(TAG, "[GSS.Helper].生成订单失败");
                    hideGameLoading();
                }
            } else {
                Log.d(TAG, "[GSS.Helper].postOrderToGssServer not 200.");
                hideGameLoading();
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            hideGameLoading();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
            hideGameLoading();
        } catch (IOException e) {
            e.printStackTrace();
            hideGameLoading();
        } catch (JSONException e) {
            e.printStackTrace();
            hideGameLoading();
        }
        return false;
    }

    /*********************************************************************************  其他  ********************************************************************************/
    public  void uploadLog(final String jsonData) {
        // Sends one log record with device and network details; the outcome is only logged, with
        // no callback.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                HttpPost post = new HttpPost(gss_url + "/service/game/upload/log");
                StringEntity entity = null;
                try {
                    // jsonData is the only Uri-encoded value; device model, system version, DNS,
                    // network type, SIM operator code and timezone go in raw. The channel_id field
                    // carries channel, the GSS_CHANNEL value, and ctime is in milliseconds while
                    // signed requests use seconds.
                    entity = new StringEntity("gss_appid=" + gss_appid + "&gss_uid=" + gss_uid + "&deviceid=" + getDeviceId() + "&log_json=" + Uri.encode(jsonData)
                            + "&platform_id=" + platform_id + "&channel_id=" + channel + "&language=" + language + "&country=" + country
                            + "&dns=" + getDnsFromConnectionManager(mContext) + "&device_model=" + Build.MANUFACTURER + "_" + Build.BRAND + "_" + Build.MODEL
                            + "&device_system=Android_" + Build.VERSION.RELEASE  + "_"  + Build.VERSION.SDK_INT + "&device_network=" +
                            getNetworkState(mContext ) + "_" + getNetworkOperatorName()  +
                            "&device_timezone=" + getCurrentTimeZone() + "&ctime=" + System.currentTimeMillis());

                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                Log.d(TAG, "[GSS.Helper].uploadLog entity:" + entity.toString());
                post.setEntity(entity);
                try {
                    HttpResponse httpResponse = new DefaultHttpClient().execute(post);
                    if(null == httpResponse){
                        Log.d(TAG, "[GSS.Helper].uploadLog response null.");
                        return;
                    }

                    if (httpResponse.getStatusLine().getStatusCode() == 200){
                        Log.d(TAG, "[GSS.Helper].uploadLog success.");
                    } else { //failed
                        Log.d(TAG, "[GSS.Helper].uploadLog failed.");
                    }
                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
        thread.start();
    }
    /*
        POST
        提交参数：
            * appId 应用Id
            * dt Android
            * deviceId 设备id
            * log 去掉 convertPath 后的日志内容
    */
    public  void uploadCustomLog(final String convertPath, final String jsonData) {
        // Reports to uploadCustomLogCallback with the original jsonData and a result code: "1"
        // when a 200 body has status 0, "0" for any other 200 body or a non-200 response, "-1" for
        // a null response, and "-10", "-20" or "-30" for protocol, I/O and JSON exceptions.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {

                HttpPost post = new HttpPost(gss_url + "/service/game/upload/customLog");
                StringEntity entity = null;
                try {
                    // replace removes every occurrence of convertPath, not just a prefix; e.g.
                    // "/data/x/a.log" with convertPath "/data/x" becomes "/a.log" before encoding.
                    String pushString = "appId="+gss_appid + "&dt=Android"+"&deviceId="+getDeviceId()+"&log="+Uri.encode(jsonData.replace(convertPath,""));
                    entity = new StringEntity(pushString);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                post.setEntity(entity);
                try {
                    HttpResponse httpResponse = new DefaultHttpClient().execute(post);
                    if(null == httpResponse){
                        Log.d(TAG, "[GSS.Helper].uploadCustomLog response null.");
                        JavaCallUnity.uploadCustomLogCallback(jsonData, "-1");
                        return;
                    }

                    if (httpResponse.getStatusLine().getStatusCode() == 200){
                        Log.d(TAG, "[GSS.Helper].uploadCustomLog success.");

                        String jsonString = EntityUtils.toString(httpResponse.getEntity());
                        JSONObject jsonObject = new JSONObject(jsonString);
                        // optInt returns 0 for a missing status, so a 200 body without status
                        // counts as success.
                        if(jsonObject.optInt("status") == 0) {
                            // 成功调用成功回调
                            JavaCallUnity.uploadCustomLogCallback(jsonData, "1");
                            return;
                        }
                    } else { //failed
                        Log.d(TAG, "[GSS.Helper].uploadCustomLog failed.");
                    }
                    // 失败调用失败回调
                    JavaCallUnity.uploadCustomLogCallback(jsonData, "0");
                } catch (ClientProtocolException e) {
                    JavaCallUnity.uploadCustomLogCallback(jsonData, "-10");
                    e.printStackTrace();
                } catch (IOException e) {
                    JavaCallUnity.uploadCustomLogCallback(jsonData, "-20");
                    e.printStackTrace();
                } catch (JSONException e) {
                    JavaCallUnity.uploadCustomLogCallback(jsonData, "-30");
                    e.printStackTrace();
                }
            }
        });
        thread.start();
    }

    /* ------------------------------------------------------------------------------------- */
    public  void checkMidasOrder(final String openId, final String openKey,
                                                 final String payToken, final String pf, final String pfKey, final String data,
                                                 final String payItem, final String sessionId, final String sessionType, final String zoneId) {
        // Asks the server to check an order's status; the reply is only logged, with no callback.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                HttpPost post = new HttpPost(gss_url + "/service/billing/checkorderstatus");
                String timestamp = getTimeStamp();

                HashMap<String,String> paramsMap = new HashMap<>();
                paramsMap.put("gss_appid",gss_appid);
                paramsMap.put("openid",openId);
                paramsMap.put("openkey",openKey);
                paramsMap.put("pay_token",payToken);
                paramsMap.put("pf",pf);
                paramsMap.put("pfkey",pfKey);
                paramsMap.put("app_metadata",data);
                paramsMap.put("payitem",payItem);
                paramsMap.put("session_id",sessionId);
                paramsMap.put("session_type",sessionType);
                paramsMap.put("zone_id",zoneId);
                paramsMap.put("ts",timestamp);

                // The map holds exactly the fields sent in the body apart from sign, and
                // SignTools.getSign derives the signature from it and the key.
                String sign = SignTools.getSign(paramsMap, gss_appkey);
                // Values go into the body unencoded.
                String postString = "gss_appid=" + gss_appid + "&openid=" + openId + "&openkey=" + openKey + "&pay_token=" + payToken + "&pf=" + pf + "&pfkey=" + pfKey +"&app_metadata=" + data + "&payitem=" + payItem + "&session_id=" + sessionId + "&session_type=" + sessionType + "&zone_id=" + zoneId + "&ts=" + timestamp + "&sign=" + sign;
                Log.i(TAG, "[GSS.Helper].checkorderstatus.postString = " + postString);
                StringEntity entity = null;
                try {
                    entity = new StringEntity(postString);
                } catch (UnsupportedEncodingException e1) {
                    e1.printStackTrace();
                }

                post.setEntity(entity);
                try {
                    HttpResponse httpResponse = new DefaultHttpClient().execute(post);
                    if (null == httpResponse) {
                        Log.d(TAG, "[GSS.Helper].checkorderstatus response null.");
                        return;
                    }

                    if (httpResponse.getStatusLine().getStatusCode() == 200){
                        Log.d(TAG, "[GSS.Helper].checkorderstatus success.");
                    } else { //failed
                        Log.d(TAG, "[GSS.Helper].checkorderstatus failed.");
                    }
                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
        thread.start();
    }

    /* ------------------------------------------------------------------------------------- */
    public void prepareLogin(){
        // Sends locale and device details, with the package name as data, before login; a 200 body
        // is handed unparsed to mainActivity as message 98, and other outcomes are only logged.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                HttpPost post = new HttpPost(gss_url + "/service/account/preparelogin");
                String timestamp = getTimeStamp();
                // getDeviceId runs on the worker thread, and its result is both signed and sent.
                String deviceid = getDeviceId();
                String packname = mContext.getPackageName();
                HashMap<String,String> paramsMap = new HashMap<String,String>();
                paramsMap.put("gss_appid",gss_appid);
                paramsMap.put("country",country);
                paramsMap.put("deviceid",deviceid);
                paramsMap.put("language",language);
                paramsMap.put("platform_id",platform_id);
                paramsMap.put("data",packname);
                paramsMap.put("ts",timestamp);

                String sign = SignTools.getSign(paramsMap, gss_appkey);

                // Body values are unencoded; the package name travels as the data field.
                String postString = "gss_appid=" + gss_appid + "&country=" + country + "&deviceid=" +deviceid + "&language=" + language + "&platform_id=" + platform_id +"&data=" + packname + "&ts=" + timestamp + "&sign=" + sign;
                Log.i(TAG, "[GSS.Helper].prepareLogin.postString = " + postString);
                StringEntity entity = null;
                try {
                    entity = new StringEntity(postString);
                } catch (UnsupportedEncodingException e1) {
                    e1.printStackTrace();
                }

                post.setEntity(entity);
                try {
                    HttpResponse httpResponse = new DefaultHttpClient().execute(post);
                    if(null == httpResponse){
                        Log.d(TAG, "[GSS.Helper].prepareLogin response null.");
                        return;
                    }
                    if (httpResponse.getStatusLine().getStatusCode() == 200){
                        Log.d(TAG, "[GSS.Helper].prepareLogin success.");
                        String jsonString = EntityUtils.toString(httpResponse.getEntity());
                        mainActivity.sendHandleMessage(98, jsonString);
                    } else { //failed
                        Log.d(TAG, "[GSS.Helper].prepareLogin failed.");
                    }
                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
        thread.start();
    }

    /* ------------------------------------------------------------------------------------- */
    public static void showGameLoading(){
        JavaCallUnity.showLoading();
    }

    public static void hideGameLoading(){
        JavaCallUnity.hideLoading();
    }

    /* ------------------------------------------------------------------------------------- */
    /**
     * 获取当前设置的时区信息
     */
    private static String getCurrentTimeZone() {
        // Uses the device default zone and its short standard-time name even during daylight
        // saving; a custom zone of GMT+08:00 yields "GMT+08:00".
        TimeZone tz = TimeZone.getDefault();
        return tz.getDisplayName(false, TimeZone.SHORT);
    }

    /**
     * 获取当前网络类型
     */
    private static String getNetworkState(Context context) {
        ConnectivityManager connManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Returns "WIFI" or "Mobile Network" for an available active network of those types, and
        // "" when there is no network or it is of another type.
        NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isAvailable()) {
            if(networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                return "WIFI";
            } else if(networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                return "Mobile Network";
            }
        }
        return "";
    }

    /**
     * 获取SIM卡运营商代码
     */
    private static String getNetworkOperatorName() {

        TelephonyManager tm = (TelephonyManager) mContext
                .getSystemService(Context.TELEPHONY_SERVICE);

        // Returns getSimOperator, the numeric MCC and MNC code of the SIM (five or six digits),
        // not an operator name; it is empty when no SIM is ready.
        return tm.getSimOperator();
    }

    /** 获取DNS服务器IP */
    private static String getDnsFromConnectionManager(Context context) {
        LinkedList<String> dnsList = new LinkedList<String>();
        // getDnsServers needs API 21, so older devices and a null context yield "".
        if (21 <= Build.VERSION.SDK_INT  && null != context) {
            ConnectivityManager connectivityManager =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (null != connectivityManager) {
                NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                if (networkInfo != null) {
                    Network[] networks = connectivityManager.getAllNetworks();
                    // Every network whose type matches the active one adds its DNS servers in list
                    // order, so the result comes from the first matching network that reports any
                    // server.
                    for (Network network : networks) {
                        NetworkInfo info = connectivityManager.getNetworkInfo(network);
                        if (info != null && info.getType() == networkInfo.getType()) {
                            LinkProperties linkProperties
                                    = connectivityManager.getLinkProperties(network);
                            List<InetAddress> dnsServerlist = linkProperties == null ? new LinkedList<InetAddress>() : linkProperties.getDnsServers();
                            for (InetAddress dnsserver : dnsServerlist) {
                                String dns = dnsserver.getHostAddress();
                                dnsList.add(dns);
                            }
                        }
                    }
                }
            }
        }

        // Only the first collected address is returned, or "" when none was found.
        return dnsList.isEmpty() ? "" : dnsList.get(0);
    }

}
