package com.mirenix.zyousdk;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for Facebook's Graph API, a sign-in service that can't be had here: https requests to
 * graph.* are answered on this machine. /me answers the user that the test's access token
 * ("fb-token-" + user id) names; anything else gets an empty object. No other https host is
 * reached.
 */
final class FacebookGraphStandIn extends URLStreamHandler {

    private static boolean installed;

    static synchronized void install() {
        if (!installed) {
            URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? new FacebookGraphStandIn() : null);
            installed = true;
        }
    }

    @Override
    protected URLConnection openConnection(URL url) throws IOException {
        if (!url.getHost().startsWith("graph.")) {
            throw new IOException("no network here: " + url.getHost());
        }
        return new HttpURLConnection(url) {
            private final ByteArrayOutputStream body = new ByteArrayOutputStream();

            @Override public void connect() { }
            @Override public void disconnect() { }
            @Override public boolean usingProxy() { return false; }
            @Override public OutputStream getOutputStream() { return body; }
            @Override public int getResponseCode() { return 200; }

            @Override
            public InputStream getInputStream() {
                String request = url.getPath() + "?" + url.getQuery() + "&" + body.toString(StandardCharsets.UTF_8);
                String answer = "{}";
                if (request.contains("/me?") || request.contains("/me&")) {
                    String token = request.replaceAll("(?s).*access_token=([^&]*).*", "$1");
                    String user = URLDecoder.decode(token, StandardCharsets.UTF_8).replace("fb-token-", "");
                    answer = "{\"id\":\"" + user + "\",\"name\":\"Facebook " + user + "\"}";
                }
                return new ByteArrayInputStream(answer.getBytes(StandardCharsets.UTF_8));
            }
        };
    }
}
