/*
 * Adds a timestamp and a signature to a JSON request body and renders it as a key=value&... query
 * string. getSignUrl and getSign both run sign, which changes params in place, and then
 * toGetParam. The rid and secret keys come from the static MtConfig.mtUserInfo, which must be set
 * before either call.
 */
package com.mirenix.zyousdk.common;

import com.mirenix.utils.Utils;
import com.mirenix.zyousdk.model.MTUserInfo;
import com.mirenix.zyousdk.model.MtConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class SignMaker {
    /**
     * sign获取
     *
     * @param params
     * @return
     */

    public static String getSignUrl(JSONObject params, String apiPath, int type) {
        // Any JSONException from signing makes the result an empty string instead of a URL.
        try {
            params = sign(params, type);
            return apiPath + "?" + toGetParam(params);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

    public static String getSign(JSONObject params, int type) {
        try {
            params = sign(params, type);
            return toGetParam(params);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * 为请求参数添加签名
     *
     * @param params Json格式的数据
     * @return
     */
    private static JSONObject sign(JSONObject params, int type) throws JSONException {
        // Seconds since the epoch; the same text goes into the params and into the signed string.
        long timestamp = System.currentTimeMillis() / 1000;

        String timestampText = timestamp + "";
        if (type == 0) {
            MTUserInfo userInfo = MtConfig.mtUserInfo;


            params.put("rid", userInfo.getRid());
            params.put("timestamp", timestampText);
            // Type 0 needs the caller to put "key" into params. The value is signed as MD5(rid +
            // timestamp + key) and then removed, so it is never sent.
            String key = params.get("key").toString();
            params.put("sign", Utils.MD5(userInfo.getRid() + timestampText + key));
            params.remove("key");

        } else {
            MTUserInfo userInfo = MtConfig.mtUserInfo;
            params.put("rid", userInfo.getRid());
            params.put("merchant_name", "mt_sdk");
            params.put("timestamp", timestampText);
            params.put("signature_method", "MD5");  // 签名算法
            // Computed before "signature" is put, so the signature covers every other field,
            // including the four just added.
            params.put("signature", sdkSignature(params, type));
        }
        return params;
    }


    private static String sdkSignature(JSONObject params, int type) throws JSONException {
        MTUserInfo userInfo = MtConfig.mtUserInfo;

        //  取出所有请求的Key
        ArrayList<String> keys = new ArrayList<String>();
        Iterator<String> iterator = params.keys();

        // Takes the first key before checking hasNext, so params must hold at least one key here;
        // sign has already added four.
        for (;; ) {
            String key = iterator.next();
            keys.add(key);
            if (!iterator.hasNext()) {
                break;
            }
        }

        // 将请求参数按key名称排序
        Collections.sort(keys);

        // 按key升序排列
        StringBuffer joinBuffer = new StringBuffer();
        // Pairs are joined with no separator, e.g. {b:"2", a:"1"} gives "a=1b=2" before the key
        // material is appended.
        for (String key : keys) {
            joinBuffer.append(key);
            joinBuffer.append("=");
            joinBuffer.append(params.getString(key));
        }

        // 按类型追加用户密钥
        switch (type) {
            // Type 1 appends ik, type 2 appends ik then bk, and type 3 appends lk; any other type
            // appends nothing.
            case 1:
                joinBuffer.append(userInfo.getIk());
                break;
            case 2:
                joinBuffer.append(userInfo.getIk()).append(userInfo.getBk());
                break;
            case 3:
                joinBuffer.append(userInfo.getLk());
                break;
        }

        return Utils.MD5(joinBuffer.toString());
    }

    /**
     * Values are appended unencoded in the JSONObject's key order, and the trailing "&" is cut
     * off, e.g. {a:"1", b:"2"} gives "a=1&b=2".
     */
    private static String toGetParam(JSONObject params) {
        StringBuffer buffer = new StringBuffer();
        for (Iterator<String> keys = params.keys(); keys.hasNext(); ) {
            String key = keys.next();
            try {
                buffer.append(key).append("=").append(params.getString(key)).append("&");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        String string = buffer.toString();
        return string.substring(0, string.length() - 1);
    }
}
