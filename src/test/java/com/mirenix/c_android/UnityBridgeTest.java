/*
 * Robolectric tests that call the static UnityCallJava entry points as a Unity game would and
 * check two outputs: the messages sent to Unity, collected in UnityPlayer.messages, and the
 * requests recorded by the server inherited from SdkTestBase. Work finishes asynchronously, so
 * each check waits for a message or request before asserting. Messages pile up within a test and
 * are cleared only before each test or by the test itself.
 */
package com.mirenix.c_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.mirenix.zyousdk.SdkTestBase;
import com.mirenix.zyousdk.member.ui.MTPUsercenterRootAty;
import com.mirenix.zyousdk.model.MtConfig;
import com.unity3d.player.UnityPlayer;

import java.util.function.Predicate;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;

/** A Unity game's calls through UnityCallJava, served by the SDK's Unity main activity. */
@RunWith(RobolectricTestRunner.class)
public class UnityBridgeTest extends SdkTestBase {

    private ZyouSdkBaseMainActivity main;

    /**
     * Empties messages left by the previous test, then gives the server one bulletin that
     * theBulletinListReachesUnity reads back.
     */
    @Before
    public void startMainActivity() {
        UnityPlayer.messages.clear();
        main = startUnityMain();
        server.bulletins.add("Server maintenance on Friday");
    }

    /** The first message Unity received that matches, once it has come. */
    private String unity(Predicate<String> match) throws InterruptedException {
        // Returns the earliest match, not the newest, so a test expecting a second message of the
        // same kind must clear the list first.
        waitFor(() -> UnityPlayer.messages.stream().anyMatch(match));
        return UnityPlayer.messages.stream().filter(match).findFirst().get();
    }

    private static String arg(String message) {
        // Takes the text between the first '(' and the last character, so
        // "ZYouSDK.onPaymentFailed(gem_100)" gives "gem_100" and "ZYouSDK.onLoginFailed()" gives
        // an empty string.
        return message.substring(message.indexOf('(') + 1, message.length() - 1);
    }

    private void startAndLogIn() throws Exception {
        UnityCallJava.onUnityStart();
        // Login is sent only after init has finished and the user info holds an ik.
        waitFor(() -> MtConfig.isInit && MtConfig.mtUserInfo != null && MtConfig.mtUserInfo.getIk() != null);
        UnityCallJava.login();
        unity(m -> m.startsWith("ZYouSDK.onLoginSuccess("));
    }

    @Test
    public void loginReachesUnityWithTheGameServersReply() throws Exception {
        startAndLogIn();
        // Reads the same success message startAndLogIn already waited for; its argument is the
        // game server's JSON reply.
        JSONObject reply = new JSONObject(arg(unity(m -> m.startsWith("ZYouSDK.onLoginSuccess("))));
        assertEquals(0, reply.getInt("status"));
        assertEquals(GssHelper.gss_uid, reply.getString("gss_uid"));
        assertEquals("true", UnityCallJava.callIsGuest());
        assertEquals("1", UnityCallJava.getChannelId());
        assertEquals("en", UnityCallJava.getLanguage());
        assertTrue(server.requests.stream().anyMatch(r -> r.startsWith("/service/account/preparelogin")));
    }

    @Test
    public void theGameServerGetsTheSdksAdvertisingIdInTheDeviceId() throws Exception {
        UnityCallJava.onUnityStart();
        waitFor(() -> MtConfig.isInit && MtConfig.mtUserInfo != null && MtConfig.mtUserInfo.getIk() != null);
        MtConfig.mtUserInfo.setGaid("ad-id-1");
        UnityCallJava.login();
        unity(m -> m.startsWith("ZYouSDK.onLoginSuccess("));
        String deviceId = UnityCallJava.getDeviceId();
        assertTrue(deviceId.endsWith(";ad-id-1"));
        // The trailing & shows the device id is a whole form field with another after it, equal to
        // what getDeviceId returns.
        assertTrue(server.requests.stream().anyMatch(r -> r.startsWith("/service/account/preparelogin") && r.contains("deviceid=" + deviceId + "&")));
    }

    @Test
    public void theBulletinListReachesUnity() throws Exception {
        UnityCallJava.getBulletinList();
        String list = arg(unity(m -> m.startsWith("ZYouSDK.onGetBulletinSuccessWithResult(")));
        assertEquals("Server maintenance on Friday", new JSONObject(list).getJSONArray("data").getJSONObject(0).getString("content"));
    }

    @Test
    public void aPaymentMakesAnOrderAndOpensThePayScreen() throws Exception {
        startAndLogIn();
        // The receipt holds a space and an &; the test checks only that an order request was made
        // and the pay screen opened.
        UnityCallJava.paymentWithParameters("gem_100", 6, "receipt 1&2", "99", "100 Gems", true);
        waitFor(() -> Shadows.shadowOf(main).peekNextStartedActivity() != null);
        Intent pay = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(MTPUsercenterRootAty.class.getName(), pay.getComponent().getClassName());
        assertTrue(server.requests.stream().anyMatch(r -> r.startsWith("/service/order/generate/do")));

        MTPUsercenterRootAty screen = Robolectric.buildActivity(MTPUsercenterRootAty.class, pay).setup().get();
        // Closing the pay screen without paying must report a failure naming the product id.
        click(screen, "but_close");
        assertEquals("ZYouSDK.onPaymentFailed(gem_100)", unity(m -> m.startsWith("ZYouSDK.onPaymentFailed(")));
    }

    @Test
    public void anAccountIsBackedUpAndTransferredWithItsCode() throws Exception {
        startAndLogIn();
        UnityCallJava.callAccountTransferBackup("pass word 1");
        String code = arg(unity(m -> m.startsWith("ZYouSDK.onAccountTransferBackup(")));
        assertEquals(8, code.length());

        // A wrong password answers "3"; the list is then cleared because unity would otherwise
        // keep returning that earliest reply.
        UnityCallJava.callAccountTransfer(code, "wrong");
        assertEquals("3", arg(unity(m -> m.startsWith("ZYouSDK.onAccountTransferComplete("))));
        UnityPlayer.messages.clear();
        UnityCallJava.callAccountTransfer(code, "pass word 1");
        assertEquals("0", arg(unity(m -> m.startsWith("ZYouSDK.onAccountTransferComplete("))));
        UnityCallJava.callClipboard("pass word 1");
        waitFor(() -> true);
        // The clipboard call must not write the password into the log.
        assertTrue(ShadowLog.getLogs().stream().noneMatch(l -> l.msg.contains("pass word 1")));
    }

    @Test
    public void aLogWithSeparatorsReachesTheGameServerWhole() throws Exception {
        // Holds &, = and a space, each of which would break a form body if sent unencoded.
        String log = "{\"note\":\"a&b=c d\"}";
        UnityCallJava.uploadLog(log);
        waitFor(() -> server.requests.stream().anyMatch(r -> r.startsWith("/service/game/upload/log")));
        String body = server.requests.stream().filter(r -> r.startsWith("/service/game/upload/log")).findFirst().get();
        // Treats the recorded request as the path, a space, then the form body; the log_json field
        // must decode back to the exact text.
        String field = java.util.Arrays.stream(body.split(" ", 2)[1].split("&")).filter(f -> f.startsWith("log_json=")).findFirst().get();
        assertEquals(log, java.net.URLDecoder.decode(field.substring("log_json=".length()), "UTF-8"));
    }

    @Test
    public void theFreeDiskSpaceIsInBytes() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registers 100 blocks, 20 free and 10 available; the expected value uses the 10 available
        // blocks times the block size, as a double string.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 20, 10);
        assertEquals(Double.toString(10.0 * ShadowStatFs.BLOCK_SIZE), UnityCallJava.getfreeDiskSpaceInBytes());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.availMem = 1_500_000_000L;
        Shadows.shadowOf((ActivityManager) main.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        // With storage removed the method reports free memory instead, and
        // Double.toString(1_500_000_000L) is "1.5E9".
        assertEquals(Double.toString(1_500_000_000L), UnityCallJava.getfreeDiskSpaceInBytes());
    }

    @Test
    public void aLoginTheGameServerRefusesFailsInUnity() throws Exception {
        main.gssHelper.didLoginSucceeded("not-a-login-key");
        // The prefix matches both onLoginSuccess and onLoginFailed, so this also fails if a
        // success came first.
        assertEquals("ZYouSDK.onLoginFailed()", unity(m -> m.startsWith("ZYouSDK.onLogin")));
    }

    @Test
    public void withTheServerUnreachableTheBulletinFails() throws Exception {
        server.stop();
        UnityCallJava.getBulletinList();
        // The wait for the exact failure message is the whole check.
        unity(m -> m.equals("ZYouSDK.onGetBulletinFailed()"));
    }

    @Test
    public void codesNothingServesAreLeft() throws Exception {
        UnityCallJava.statisticWithEvent("{\"event\":\"level_up\"}");
        UnityCallJava.androidBack();
        waitFor(() -> true);
        // Neither call may reach Unity or the server.
        assertTrue(UnityPlayer.messages.isEmpty());
        assertTrue(server.requests.isEmpty());
    }
}
