/*
 * Performs an HTTP GET on the cached thread pool and posts the code and body to the main thread
 * through one shared handler. Before connecting, escape() percent-encodes each UTF-8 byte that
 * cannot appear in a URL. The body is read from the error stream for codes of 400 and above.
 */
package com.mirenix.utils;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * HTTP GET of a URL as given, off the main thread; the handler is called once on the main thread,
 * with -1 when no answer came. Only what may not stand in a URL (a space, a quote, a character
 * outside ASCII) is percent-encoded, so the signed values reach the server as they were signed.
 */
public class HttpUtil {

    private static final String TAG = "HttpUtil";
    /**
     * The cached pool gives each concurrent request its own thread and reuses idle threads.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool();
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static void get(final String url, final HttpResponseHandler handler) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // The code stays -1 only when the failure happens before a response code is read.
                // A failure while reading the body keeps the HTTP code and sends an empty body.
                int code = -1;
                String body = "";
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(escape(url)).openConnection();
                    connection.setConnectTimeout(15000);
                    connection.setReadTimeout(15000);
                    code = connection.getResponseCode();
                    InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
                    // getErrorStream can be null, for example when there is no body, which gives
                    // "".
                    body = in == null ? "" : read(in);
                    connection.disconnect();
                } catch (Exception e) {
                    Log.w(TAG, "get " + url + ": " + e);
                }
                final int httpCode = code;
                final String response = body;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // An exception from the handler is logged rather than thrown on the main
                        // thread.
                        try {
                            handler.onResponse(url, httpCode, response);
                        } catch (Exception e) {
                            Log.e(TAG, "response handler of " + url, e);
                        }
                    }
                });
            }
        });
    }

    static String escape(String url) {
        StringBuilder out = new StringBuilder();
        for (byte b : url.getBytes(StandardCharsets.UTF_8)) {
            int c = b & 0xFF;
            // Encodes controls, space, DEL and every byte of a character outside ASCII. For
            // example, "a b" becomes "a%20b" and "é" becomes "%C3%A9". "%", "&" and "=" pass
            // through, so sequences already encoded stay unchanged.
            if (c <= 0x20 || c >= 0x7F || "\"<>\\^`{|}".indexOf(c) >= 0) {
                out.append(String.format("%%%02X", c));
            } else {
                out.append((char) c);
            }
        }
        return out.toString();
    }

    private static String read(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        in.close();
        // The whole body is decoded at the end, so a multibyte character split across two buffers
        // is not broken.
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
