package com.mirenix.c_android;

import java.util.Map;
import java.util.TreeMap;

/**
 * The GSS server's signature: the MD5 of the values in ascending key order, then the app key.
 */
public class SignTools {

    public static String getSign(Map<String, String> params, String appKey) {
        StringBuilder source = new StringBuilder();
        for (String value : new TreeMap<>(params).values()) {
            source.append(value);
        }
        return GssHelper.get32MD5Str(source.append(appKey).toString());
    }
}
