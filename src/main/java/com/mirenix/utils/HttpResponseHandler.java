package com.mirenix.utils;

import org.json.JSONException;

/**
 * Receives the answer of HttpUtil.get, once, on the main thread.
 */
public interface HttpResponseHandler {
    void onResponse(String url, int httpCode, String response) throws JSONException;
}
