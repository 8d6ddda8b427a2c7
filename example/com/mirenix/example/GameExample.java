/*
 * Plays a Unity game session under Robolectric against a local StandInServer, from launch to
 * logout, and prints both directions of traffic. It starts ZyouSdkBaseMainActivity with intent
 * extras that point every URL at the server. It then calls UnityCallJava in the order a Unity
 * script would. Between calls, run() advances the main looper and collects UnityPlayer.messages.
 * One step depends on an earlier one: the account-transfer code is read from the backup reply in
 * those messages and then used for the transfer call.
 */
package com.mirenix.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.facebook.FacebookSdk;
import com.mirenix.c_android.UnityCallJava;
import com.mirenix.c_android.ZyouSdkBaseMainActivity;
import com.mirenix.standin.StandInServer;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The example: a Unity game's part, run under Robolectric (the Android host here) against the
 * stand-in server. It starts the SDK's Unity main activity, calls UnityCallJava as a Unity script
 * would, and prints what reaches Unity. Started by itself with: mvn test -Dtest=GameExample
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {

    /**
     * Index of the next message to print. It is static and kept across run() calls, so each
     * message is printed exactly once in the whole session.
     */
    private static int printed;

    /** Lets the app run for a while, printing each message that reaches Unity. */
    static void run(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            // idleFor moves Robolectric's main-looper clock forward and runs the work that falls
            // due, such as replies that HttpUtil posts to the main thread.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            // The real sleep gives background threads, such as HTTP requests, time to finish
            // before the next idle.
            Thread.sleep(20);
            // Works on a copy so the printing loop reads a fixed list while other threads may
            // still add messages.
            List<String> messages = new ArrayList<>(UnityPlayer.messages);
            for (; printed < messages.size(); printed++) {
                System.out.println("unity <- " + messages.get(printed));
            }
        }
    }

    static void unity(String call) {
        System.out.println("unity -> UnityCallJava." + call);
    }

    @Test
    public void play() throws Exception {
        StandInServer server = new StandInServer().app("1001", "example-key").start();
        server.announcement = "Welcome to the example!|The stand-in server is on " + server.url();
        server.bulletins.add("New event this weekend");
        // Gives the Facebook SDK an executor that drops every task, so none of its background work
        // runs during the session.
        FacebookSdk.setExecutor(task -> { });
        FacebookSdk.sdkInitialize(RuntimeEnvironment.getApplication());
        System.out.println("stand-in server on " + server.url());

        // the game's launcher starts the SDK's Unity main activity; its settings point at the stand-in server
        Intent launch = new Intent(RuntimeEnvironment.getApplication(), ZyouSdkBaseMainActivity.class)
                .putExtra("zyou_app_id", "1001").putExtra("zyou_app_key", "example-key")
                .putExtra("zyou_passport_url", server.url()).putExtra("zyou_billing_url", server.url())
                .putExtra("gss_url", server.url());
        // setup() drives the activity through create, start and resume, so onCreate has built the
        // GssHelper before any Unity call arrives.
        ZyouSdkBaseMainActivity main = Robolectric.buildActivity(ZyouSdkBaseMainActivity.class, launch).setup().get();

        unity("onUnityStart()");
        UnityCallJava.onUnityStart();
        run(1500);
        unity("login()");
        UnityCallJava.login();
        run(3000);
        unity("onLoginWithServer(\"s1\", \"Server 1\", \"u1\", \"Hero\", 10)");
        UnityCallJava.onLoginWithServer("s1", "Server 1", "u1", "Hero", 10);
        unity("getBulletinList()");
        UnityCallJava.getBulletinList();
        run(1000);
        unity("paymentWithParameters(\"gem_100\", 6, \"receipt-1\", \"99\", \"100 Gems\", true)");
        UnityCallJava.paymentWithParameters("gem_100", 6, "receipt-1", "99", "100 Gems", true);
        run(1500);
        // Prints the next intent the activity started, or null if it started none.
        System.out.println("screen opened: " + shadowOf(main).getNextStartedActivity());
        unity("callAccountTransferBackup(\"secret-1\")");
        UnityCallJava.callAccountTransferBackup("secret-1");
        run(1000);
        // Takes the first message that contains the backup reply. If there is none, it falls back
        // to "()", which yields an empty code.
        String backup = UnityPlayer.messages.stream().filter(m -> m.contains("onAccountTransferBackup(")).findFirst().orElse("()");
        // Keeps the text between the first "(" and the final character. For example,
        // "x.onAccountTransferBackup(ab12)" gives "ab12".
        String code = backup.substring(backup.indexOf('(') + 1, backup.length() - 1);
        unity("callAccountTransfer(\"" + code + "\", \"secret-1\")");
        UnityCallJava.callAccountTransfer(code, "secret-1");
        unity("uploadLog(\"{\\\"level\\\":3}\")");
        UnityCallJava.uploadLog("{\"level\":3}");
        run(1000);
        unity("showUserCenter()");
        UnityCallJava.showUserCenter();
        run(500);
        System.out.println("screen opened: " + shadowOf(main).getNextStartedActivity());
        unity("logout()");
        UnityCallJava.logout();
        run(500);
        server.stop();
    }
}
