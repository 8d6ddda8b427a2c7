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
        if (System.getProperty("sdk.log") != null) org.robolectric.shadows.ShadowLog.stream = System.out;
        server = new StandInServer().app(APP_ID, APP_KEY).start();
        StandInPlayStore.reset();
        FacebookSdk.setExecutor(task -> { });
        FacebookSdk.sdkInitialize(RuntimeEnvironment.getApplication());
        newProcess();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** The SDK's static state as a new start of the game has it. */
    protected static void newProcess() throws ReflectiveOperationException {
        MtConfig.isInit = MtConfig.isLogin = MtConfig.isLogining = MtConfig.isLogout = MtConfig.isPaying = false;
        MtConfig.isCreateGuestUser = MtConfig.autoGuestLogin = MtConfig.isForceAuthRealName = false;
        MtConfig.mtUserInfo = null;
        java.lang.reflect.Field core = com.mirenix.zyousdk.core.MtCore.class.getDeclaredField("_mtCore");
        core.setAccessible(true);
        core.set(null, null);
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
            // the main thread's clock moves on with the real one, so delayed work runs too
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(10);
        }
    }

    protected int id(String name) {
        return activity.getResources().getIdentifier(name, "id", activity.getPackageName());
    }

    /** The view of that name on the screen, once pending fragment changes have run. */
    @SuppressWarnings("unchecked")
    protected <V extends android.view.View> V view(Activity screen, String name) {
        shadowOf(Looper.getMainLooper()).idle();
        return (V) screen.findViewById(id(name));
    }

    protected void fill(Activity screen, String name, String text) {
        ((android.widget.TextView) view(screen, name)).setText(text);
    }

    protected void click(Activity screen, String name) {
        view(screen, name).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The error row's text, or null while it is hidden. */
    protected String error(Activity screen) {
        android.view.View holder = view(screen, "ll_error_holder");
        return holder.getVisibility() == android.view.View.VISIBLE
                ? ((android.widget.TextView) view(screen, "tv_error_tips")).getText().toString() : null;
    }

    /** The SDK's message dialog shown last, or null. */
    protected static com.mirenix.zyousdk.passport.ui.MTPDialog messageDialog() {
        shadowOf(Looper.getMainLooper()).idle();
        List<android.app.Dialog> shown = org.robolectric.shadows.ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i) instanceof com.mirenix.zyousdk.passport.ui.MTPDialog && shown.get(i).isShowing()) {
                return (com.mirenix.zyousdk.passport.ui.MTPDialog) shown.get(i);
            }
        }
        return null;
    }

    protected String messageText() {
        return ((android.widget.TextView) messageDialog().findViewById(id("tv_content"))).getText().toString();
    }

    /** Confirms the SDK's message dialog, once it shows. */
    protected void confirmDialog() throws InterruptedException {
        waitFor(() -> messageDialog() != null);
        messageDialog().findViewById(id("but_confirm")).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the activity that the SDK asked for last, as Android would. */
    protected <T extends Activity> T startNext(Class<T> type) {
        android.content.Intent intent = shadowOf(activity).getNextStartedActivity();
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The login key of the first onLogin(0, lk), once it has come. */
    protected String awaitLogin() throws InterruptedException {
        waitFor(() -> events.stream().anyMatch(e -> e.startsWith("onLogin(0,")));
        String event = events.stream().filter(e -> e.startsWith("onLogin(0,")).findFirst().get();
        return event.substring("onLogin(0,".length(), event.length() - 1);
    }

    /** Logs in on the login screen as a player would (init first when it is not done). */
    protected void logInAs(String account, String password) throws Exception {
        initSdk();
        ZYouSDK.getInstance().login(activity, false);
        com.mirenix.zyousdk.passport.ui.MTPPassportRootAty login = startNext(com.mirenix.zyousdk.passport.ui.MTPPassportRootAty.class);
        fill(login, "et_account", account);
        fill(login, "et_pwd", password);
        click(login, "but_login");
        waitFor(() -> !android.text.TextUtils.isEmpty(MtConfig.mtUserInfo.getLk()));
        events.clear();
    }

    /** The SDK's Unity main activity, launched with its settings pointing at the stand-in server. */
    protected com.mirenix.c_android.ZyouSdkBaseMainActivity startUnityMain() {
        android.content.Intent intent = new android.content.Intent(RuntimeEnvironment.getApplication(), com.mirenix.c_android.ZyouSdkBaseMainActivity.class)
                .putExtra("zyou_app_id", APP_ID).putExtra("zyou_app_key", APP_KEY)
                .putExtra("zyou_passport_url", server.url()).putExtra("zyou_billing_url", server.url())
                .putExtra("gss_url", server.url());
        com.mirenix.c_android.ZyouSdkBaseMainActivity main = Robolectric.buildActivity(com.mirenix.c_android.ZyouSdkBaseMainActivity.class, intent).setup().get();
        activity = main;
        return main;
    }

    protected void initSdk() throws InterruptedException {
        if (MtConfig.isInit) {
            return;
        }
        ZYouSDK.getInstance().init(activity, setting(), callback);
        waitFor(() -> events.contains("onInit(0)"));
    }
}
