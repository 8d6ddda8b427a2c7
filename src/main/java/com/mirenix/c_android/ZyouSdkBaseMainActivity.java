/*
 * Serves integer message codes posted from any thread by calling ZYouSDK, MtCore or GssHelper on
 * the main thread. Its SDK callback reports login and payment failures back to Unity. Some state
 * is shared through static fields on GssHelper: code 12 stores the product values that code 13 and
 * onBuy read later, and onLogin sets the guest flag. Settings come from intent extras first, then
 * from string resources. Each lifecycle callback and activity result is forwarded to ZYouSDK after
 * the superclass call.
 */
package com.mirenix.c_android;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.mirenix.zyousdk.ZYouSDK;
import com.mirenix.zyousdk.core.MtCore;
import com.mirenix.zyousdk.core.interfaces.ZYouSDKCallback;
import com.mirenix.zyousdk.core.listener.GoodsInfoListener;
import com.mirenix.zyousdk.model.MtConfig;
import com.mirenix.zyousdk.model.MtPayInfo;
import com.mirenix.zyousdk.model.MtSetting;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity a Unity game starts with. It turns the messages that UnityCallJava sends into calls
 * of ZYouSDK and GssHelper, on the UI thread, and sends the SDK's results on to Unity.
 *
 * Its settings are string resources (res/values/config.xml), each of which the launching intent may
 * replace with an extra of the same name: zyou_app_id, zyou_app_key, zyou_app_channel,
 * zyou_game_version, zyou_passport_url, zyou_billing_url, gss_url, gss_appkey, gss_country, gss_language,
 * gss_platform_id.
 */
public class ZyouSdkBaseMainActivity extends UnityPlayerActivity implements IZyouSdkBaseMainActivity {

    private static final String TAG = "ZyouSdkBaseMainActivity";

    /**
     * Built in onCreate. The cases in handle that use it depend on onCreate having run first.
     */
    protected GssHelper gssHelper;

    /**
     * Bound to the main looper, so handle always runs on the UI thread, whichever thread posted
     * the message.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Any exception from handle is logged with its code and then dropped. This includes a
            // JSONException from platform or a NumberFormatException from a price. One bad message
            // therefore does not end the main loop.
            try {
                handle(msg.what, msg.obj);
            } catch (Exception e) {
                Log.e(TAG, "message " + msg.what, e);
            }
        }
    };

    @Override
    public void sendHandleMessage(int what, Object payload) {
        // Messages from one thread are served in the order they were sent.
        handler.obtainMessage(what, payload).sendToTarget();
    }

    /** A setting: the launching intent's extra, else the string resource of that name. */
    protected String setting(String name) {
        String value = getIntent().getStringExtra(name);
        // Only a missing extra falls through to the resource. An extra holding an empty string
        // still overrides the resource.
        if (value == null) {
            // The resource is looked up by name at run time. An id of 0 means there is no such
            // resource, and the setting becomes "".
            int id = getResources().getIdentifier(name, "string", getPackageName());
            value = id == 0 ? "" : getString(id);
        }
        return value;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle params = new Bundle();
        params.putString("gss_url", setting("gss_url"));
        params.putString("gss_appkey", setting("gss_appkey"));
        params.putString("country", setting("gss_country"));
        params.putString("language", setting("gss_language"));
        params.putString("platform_id", setting("gss_platform_id"));
        params.putString("ip", "");
        gssHelper = new GssHelper(this, this, params);
        ZYouSDK.getInstance().onCreate(this);
    }

    private MtSetting sdkSetting() {
        MtSetting setting = MtSetting.Builder().setAppId(setting("zyou_app_id")).setAppKey(setting("zyou_app_key"))
                .setAppChannel(setting("zyou_app_channel")).setGameVersion(setting("zyou_game_version"));
        // An empty URL setting leaves the builder's URL unchanged instead of setting it to "".
        if (!TextUtils.isEmpty(setting("zyou_passport_url"))) {
            setting.setPassportApiURL(setting("zyou_passport_url"));
        }
        if (!TextUtils.isEmpty(setting("zyou_billing_url"))) {
            setting.setBillingApiURL(setting("zyou_billing_url"));
        }
        return setting;
    }

    private final ZYouSDKCallback callback = new ZYouSDKCallback() {
        @Override
        public void onInit(int code) {
            Log.i(TAG, "onInit " + code);
        }

        @Override
        public void onLogin(int code, String lk) {
            // Only code 0 counts as success. The guest flag is stored as "true" or "false" before
            // didLoginSucceeded runs, so the flag is already set when that method executes.
            if (code == 0) {
                GssHelper.isGuest = String.valueOf(ZYouSDK.getInstance().isGuest(ZyouSdkBaseMainActivity.this));
                gssHelper.didLoginSucceeded(lk);
            } else {
                JavaCallUnity.onLoginFailed("");
            }
        }

        @Override
        public void onLogout() {
            Log.i(TAG, "onLogout");
        }

        @Override
        public void onBuy(int code) {
            // Only failures are reported here. They are reported under the productId that case 12
            // stored.
            if (code != 0) {
                JavaCallUnity.onPaymentFailed(GssHelper.productId);
            }
        }

        @Override
        public void onBind(int type, String value) {
            Log.i(TAG, "onBind " + type + " " + value);
        }

        @Override
        public void onReport(String event) {
            Log.i(TAG, "onReport " + event);
        }
    };

    private static String platform(Object json) throws JSONException {
        // A null payload becomes the text "null", which is not a JSON object, so the parse throws.
        // A payload without a platform key gives "".
        return new JSONObject(String.valueOf(json)).optString("platform");
    }

    /** Serves one message from Unity (or from GssHelper). */
    protected void handle(int what, Object payload) throws JSONException {
        // A payload that is not a Bundle is replaced by an empty one, so the lookups below return
        // null or their default instead of failing.
        Bundle bundle = payload instanceof Bundle ? (Bundle) payload : new Bundle();
        ZYouSDK sdk = ZYouSDK.getInstance();
        // The advertising id is refreshed on every message while user info exists. Otherwise the
        // previous value is kept.
        if (MtConfig.mtUserInfo != null) {
            // The GSS calls send the SDK's advertising id as part of the device id.
            GssHelper.gaid = MtConfig.mtUserInfo.getGaid();
        }
        switch (what) {
            case 2: sdk.login(this, true); break;
            case 3: sdk.logout(this); break;
            case 4: gssHelper.onLoginWithServer(bundle.getString("server_id"), bundle.getString("roleInfo", "")); break;
            case 5: gssHelper.getBulletinList(); break;
            // Shows the payload text. A null payload is shown as "null".
            case 6: Toast.makeText(this, String.valueOf(payload), Toast.LENGTH_LONG).show(); break;
            case 8: MtCore.instance().showFloatButton(); break;
            case 9: MtCore.instance().hideFloatButton(); break;
            case 10: sdk.showUserCenter(this); break;
            case 12:
                // Code 12 must come before 13: case 13 reads productName from here, and onBuy
                // reports productId.
                GssHelper.productId = bundle.getString("productId");
                GssHelper.productName = bundle.getString("productName");
                GssHelper.price = bundle.getString("price");
                GssHelper.secreteData = bundle.getString("secreteData");
                gssHelper.getOrderId(GssHelper.productId, GssHelper.price, GssHelper.secreteData, bundle.getBoolean("report"));
                break;
            case 13:
                // The price text is parsed and then truncated. For example, "99" gives 99 and
                // "4.99" gives 4. A missing price gives 0.
                sdk.pay(this, MtPayInfo.Builder().setProductId(bundle.getString("pId")).setProductName(GssHelper.productName)
                        .setTradeNo(bundle.getString("oId")).setPrice((int) Double.parseDouble(bundle.getString("price", "0")))
                        .setExtra(bundle.getString("orderInfo")));
                break;
            case 14: gssHelper.prepareLogin(); break;
            case 16: sdk.init(this, sdkSetting(), callback); break;
            case 21: sdk.bindUserAccount(this); break;
            case 22: sdk.bindUserPhone(this); break;
            case 23: gssHelper.uploadLog(bundle.getString("logJson")); break;
            case 31: gssHelper.uploadCustomLog(getFilesDir().getAbsolutePath(), bundle.getString("logJson")); break;
            case 33: sdk.showAuthRealName(this); break;
            case 50: sdk.newAccount(this); break;
            case 52:
                // Any value other than "google" or "facebook", including "", selects Twitter.
                switch (platform(payload)) {
                    case "google": sdk.bindGoogle(this); break;
                    case "facebook": sdk.bindFacebook(this); break;
                    default: sdk.bindTwitter(this); break;
                }
                break;
            case 53:
                switch (platform(payload)) {
                    case "google": sdk.unBindGoogle(this); break;
                    case "facebook": sdk.unBindFacebook(this); break;
                    default: sdk.unBindTwitter(this); break;
                }
                break;
            // The platform name is passed through unchanged, and is "" when the key is missing.
            case 54: sdk.switchAccount(this, platform(payload)); break;
            case 55: sdk.login(this, false); break;
            case 56:
                // The listener is replaced on each code 56 and is set before the price request is
                // made.
                sdk.setGoodsInfoListener(new GoodsInfoListener() {
                    @Override
                    public void success(ArrayList<String> goodsInfo) {
                        UnityPlayer.UnitySendMessage(JavaCallUnity.GAME_OBJECT, "onGetGoodsInfoSuccess", goodsInfo.toString());
                    }

                    @Override
                    public void fail(String message) {
                        UnityPlayer.UnitySendMessage(JavaCallUnity.GAME_OBJECT, "onGetGoodsInfoFailed", message);
                    }
                });
                // The payload is split at commas, so "a,b" asks for [a, b]. A null payload asks
                // for ["null"].
                sdk.getGoodsPrice(this, new ArrayList<>(Arrays.asList(String.valueOf(payload).split(","))));
                break;
            case 60: gssHelper.didAccountTransferBackup(String.valueOf(payload)); break;
            case 61: gssHelper.didAccountTransfer(bundle.getString("code"), bundle.getString("password")); break;
            default:
                // nothing in the SDK serves this code (README)
                Log.i(TAG, "message " + what + " not served");
                break;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Each lifecycle method calls super first and then forwards the activity to ZYouSDK.
        ZYouSDK.getInstance().onStart(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ZYouSDK.getInstance().onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        ZYouSDK.getInstance().onPause(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        ZYouSDK.getInstance().onStop(this);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        ZYouSDK.getInstance().onRestart(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ZYouSDK.getInstance().onDestroy(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards the results of activities started for a result, so ZYouSDK receives them.
        ZYouSDK.getInstance().onActivityResult(this, requestCode, resultCode, data);
    }
}
