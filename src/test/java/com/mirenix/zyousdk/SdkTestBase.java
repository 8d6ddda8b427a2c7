package com.mirenix.zyousdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.android.billingclient.api.StandInPlayStore;
import com.facebook.FacebookSdk;
import com.mirenix.standin.StandInServer;
import com.mirenix.zyousdk.core.interfaces.ZYouSDKCallback;
import com.mirenix.zyousdk.model.MtConfig;
import com.mirenix.zyousdk.model.MtSetting;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * What every SDK test does as a game would: a stand-in server, the Facebook SDK started as its
 * content provider would, an activity, and a callback that records what the SDK reports.
 */
public abstract class SdkTestBase {

    protected static final String APP_ID = "1001";
    protected static final String APP_KEY = "app-key-1001";

    protected StandInServer server;
    protected Activity activity;
    protected final List<String> events = new CopyOnWriteArrayList<>();

    protected final ZYouSDKCallback callback = new ZYouSDKCallback() {
        @Override public void onInit(int code) { events.add("onInit(" + code + ")"); }
        @Override public void onLogin(int code, String lk) { events.add("onLogin(" + code + "," + lk + ")"); }
        @Override public void onLogout() { events.add("onLogout()"); }
        @Override public void onBuy(int code) { events.add("onBuy(" + code + ")"); }
        @Override public void onBind(int type, String value) { events.add("onBind(" + type + "," + value + ")"); }
        @Override public void onReport(String event) { events.add("onReport(" + event + ")"); }
    };

    @Before
    public void startServerAndHost() throws Exception {
        server = new StandInServer().app(APP_ID, APP_KEY).start();
        StandInPlayStore.reset();
        FacebookSdk.setExecutor(task -> { });
        FacebookSdk.sdkInitialize(RuntimeEnvironment.getApplication());
        MtConfig.isInit = false;
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected MtSetting setting() {
        return MtSetting.Builder().setAppId(APP_ID).setAppKey(APP_KEY).setAppChannel("test")
                .setGameVersion("1.0.0").setPassportApiURL(server.url()).setBillingApiURL(server.url());
    }

    /** Runs the main looper until the condition holds (HTTP answers arrive from other threads). */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(10);
        }
    }

    protected void initSdk() throws InterruptedException {
        ZYouSDK.getInstance().init(activity, setting(), callback);
        waitFor(() -> events.contains("onInit(0)"));
    }
}
