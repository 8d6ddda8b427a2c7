package com.mirenix.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * Small helpers shared by the SDK: hashing, device and guest ids, saved values, sizes and bitmaps.
 */
public class Utils {

    /** The preferences file that holds the saved login values and guest ids. */
    private static final String PREFS = "ZYou.SDK";

    /** Lower-case, zero-padded 32 character hex MD5 of the UTF-8 bytes. */
    public static String MD5(String s) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(32);
            for (byte b : digest) {
                hex.append(String.format("%02x", b & 0xFF));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The device's id: ANDROID_ID, else an id made once and kept. The same on every launch. */
    public static String getDeviceId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (!TextUtils.isEmpty(id)) {
            return id;
        }
        id = getValue(context, "device_id");
        if (TextUtils.isEmpty(id)) {
            id = UUID.randomUUID().toString().replace("-", "");
            saveValue(context, "device_id", id);
        }
        return id;
    }

    /** The id older versions used, from the build's fields. */
    public static String getDeviceId() {
        return "35" + Build.BOARD.length() % 10 + Build.BRAND.length() % 10 + Build.DEVICE.length() % 10
                + Build.MANUFACTURER.length() % 10 + Build.MODEL.length() % 10 + Build.PRODUCT.length() % 10;
    }

    public static String getValue(Context context, String key) {
        return prefs(context).getString(key, "");
    }

    public static void saveValue(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** The channel built into the app (meta-data "ZYOU_CHANNEL"), or "". */
    public static String getChannel(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData != null && info.metaData.get("ZYOU_CHANNEL") != null) {
                return String.valueOf(info.metaData.get("ZYOU_CHANNEL"));
            }
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return "";
    }

    /** The SDK's config (the asset "zyousdk_config.json"), or "{}" when the app has none. */
    public static String readSDKConfig(Context context) {
        try (InputStream in = context.getAssets().open("zyousdk_config.json")) {
            byte[] buf = new byte[in.available()];
            int n = in.read(buf);
            return new String(buf, 0, Math.max(n, 0), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "{}";
        }
    }

    /** The first IPv4 address that is not a loopback one, or null. */
    public static String getLocalIpAddress() {
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    if (!address.isLoopbackAddress() && address.getAddress().length == 4) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    /** The guest account id of a channel; a new one when asked or when none is kept yet. */
    public static String getGuid(Context context, String channel, boolean createNew) {
        String key = "guid_" + channel;
        String guid = getValue(context, key);
        if (createNew || TextUtils.isEmpty(guid)) {
            guid = UUID.randomUUID().toString().replace("-", "");
            saveValue(context, key, guid);
        }
        return guid;
    }

    public static void clearGuid(Context context, String channel) {
        prefs(context).edit().remove("guid_" + channel).apply();
    }

    public static int dip2px(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int px2dip(Context context, float px) {
        return (int) (px / context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static boolean isEmailFormart(String email) {
        return email != null && Pattern.matches("^[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}$", email);
    }

    /** True when the text is one or more digits only. */
    public static boolean isNumeric(String s) {
        return s != null && s.matches("[0-9]+");
    }

    /** The display length: a character outside ASCII counts as two. */
    public static int getWordCount(String s) {
        int count = 0;
        for (int i = 0; i < s.length(); i++) {
            count += s.charAt(i) < 128 ? 1 : 2;
        }
        return count;
    }

    /** Both sides scaled by the factor; a new, mutable bitmap. */
    public static Bitmap BitmapChange(Bitmap bitmap, float scale) {
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        Bitmap scaled = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        return scaled.isMutable() ? scaled : scaled.copy(Bitmap.Config.ARGB_8888, true);
    }

    /** The activity's window drawn into a bitmap, or null when it has no size yet. */
    public static Bitmap takeScreenShot(Activity activity) {
        View view = activity.getWindow().getDecorView();
        if (view.getWidth() <= 0 || view.getHeight() <= 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }
}
