package com.mirenix.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;

import com.facebook.FacebookSdk;
import com.mirenix.standin.StandInServer;
import com.mirenix.zyousdk.ZYouSDK;
import com.mirenix.zyousdk.core.interfaces.ZYouSDKCallback;
import com.mirenix.zyousdk.model.MtSetting;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The example: a game's part, run under Robolectric (the Android host here) against the stand-in
 * server. Started by itself with: mvn test -Dtest=GameExample
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {

    static StandInServer server;

    /** The game's activity: it sets the SDK up, as a game would in onCreate. */
    public static class GameActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            MtSetting setting = MtSetting.Builder().setAppId("1001").setAppKey("example-key").setAppChannel("example")
                    .setGameVersion("1.0.0").setPassportApiURL(server.url()).setBillingApiURL(server.url());
            ZYouSDK.getInstance().init(this, setting, new ZYouSDKCallback() {
                @Override public void onInit(int code) { say("onInit(" + code + ")"); }
                @Override public void onLogin(int code, String lk) { say("onLogin(" + code + ", " + lk + ")"); }
                @Override public void onLogout() { say("onLogout()"); }
                @Override public void onBuy(int code) { say("onBuy(" + code + ")"); }
                @Override public void onBind(int type, String value) { say("onBind(" + type + ", " + value + ")"); }
                @Override public void onReport(String event) { say("onReport(" + event + ")"); }
            });
        }
    }

    static void say(String line) {
        System.out.println("game <- " + line);
    }

    static void run(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void play() throws Exception {
        server = new StandInServer().app("1001", "example-key").start();
        server.announcement = "Welcome to the example!|The stand-in server is on " + server.url();
        FacebookSdk.setExecutor(task -> { });
        FacebookSdk.sdkInitialize(RuntimeEnvironment.getApplication());
        say("stand-in server on " + server.url());

        GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
        run(1500);
        say("announcement shown: " + (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));

        ZYouSDK.getInstance().login(game, false);
        run(500);
        say("screen opened: " + shadowOf(game).getNextStartedActivity());
        server.stop();
    }
}
