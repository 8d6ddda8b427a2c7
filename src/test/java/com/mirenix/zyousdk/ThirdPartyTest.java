/*
 * Drives the SDK's Google, Facebook and Twitter sign-in paths under Robolectric. Each test first
 * initialises the SDK or logs in, then asks it to switch or bind through a provider. Where the
 * provider answers with an activity result, the test builds that result and passes it to
 * ZYouSDK.onActivityResult, then waits for the callback events and server state that should
 * follow. Google results are built from a GoogleSignInAccount, and Facebook results from the
 * LoginClient.Request the SDK actually started. Twitter has no result to pass in:
 * FirebaseAuth.setStandInAccount decides whether a Twitter sign-in yields an account.
 */
package com.mirenix.zyousdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.login.LoginClient;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;
import com.google.firebase.auth.FirebaseAuth;
import com.mirenix.zyousdk.model.MtConfig;
import com.mirenix.zyousdk.passport.ui.MTPPassportRootAty;

import java.util.Collections;
import java.util.Date;
import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

/** Google, Facebook and Twitter accounts: switch, bind and unbind, with the real Google and Facebook packages. */
@RunWith(RobolectricTestRunner.class)
public class ThirdPartyTest extends SdkTestBase {

    /**
     * Request codes handed to onActivityResult; each test pairs one with the flow it started:
     * GOOGLE_SIGN_IN after switchAccount "google", GOOGLE_BIND after bindGoogle, FACEBOOK_LOGIN
     * after a Facebook switch or bind.
     */
    private static final int GOOGLE_SIGN_IN = 9001;
    private static final int GOOGLE_BIND = 9002;
    private static final int FACEBOOK_LOGIN = 64206;

    /** What Google's sign-in screen hands back for an account. */
    private Intent googleResult(String id) {
        GoogleSignInAccount account = GoogleSignInAccount.zaa(id, "id-token-" + id, id + "@gmail.example", "Player " + id,
                null, null, null, Long.MAX_VALUE / 1000, "obfuscated-" + id, new HashSet<>());
        // The success Status sits beside the account so that the result reads as a completed
        // sign-in.
        return new Intent().putExtra("googleSignInAccount", account).putExtra("googleSignInStatus", Status.RESULT_SUCCESS);
    }

    /** What Facebook's login activity hands back for the request the SDK started. */
    private Intent facebookResult(String userId) {
        // Reads the next activity the SDK started for a result, so it must run after switchAccount
        // or bindFacebook has started the Facebook login; called earlier, started is null and this
        // line throws.
        ShadowActivity.IntentForResult started = Shadows.shadowOf(activity).getNextStartedActivityForResult();
        LoginClient.Request request = started.intent.getBundleExtra("com.facebook.LoginFragment:Request")
                .getParcelable("request");
        // The token copies the request's application id so that it matches the login the SDK asked
        // for, and expires far in the future so that it stays valid.
        AccessToken token = new AccessToken("fb-token-" + userId, request.getApplicationId(), userId,
                Collections.singleton("public_profile"), null, null, null, new Date(Long.MAX_VALUE / 2), null, null);
        // createTokenResult pairs the request with the token, stored under the same LoginFragment
        // key prefix that the request was read from.
        return new Intent().putExtra("com.facebook.LoginFragment:Result", LoginClient.Result.Companion.createTokenResult(request, token));
    }

    /** Logs in with an account; the game shows Twitter login, as the Twitter jobs need. */
    private void logInWithAccount() throws Exception {
        server.addAccount("player01", "secret12");
        ZYouSDK.getInstance().init(activity, setting().setShowTwitterLogin(true), callback);
        // Init must report onInit(0) before logInAs runs.
        waitFor(() -> events.contains("onInit(0)"));
        logInAs("player01", "secret12");
    }

    @Test
    public void aGoogleSignInResultLogsIn() throws Exception {
        initSdk();
        ZYouSDK.getInstance().switchAccount(activity, "google");
        // Waiting for the begin report makes sure the sign-in has started before its result
        // arrives.
        waitFor(() -> events.contains("onReport(55_google_login_begin)"));
        ZYouSDK.getInstance().onActivityResult(activity, GOOGLE_SIGN_IN, Activity.RESULT_OK, googleResult("g-1001"));
        String lk = awaitLogin();
        assertTrue(lk.length() > 0);
        // The stored account is the Google id followed by "&".
        assertTrue(MtConfig.mtUserInfo.getAcc().startsWith("g-1001&"));
    }

    @Test
    public void aSwitchTheServerRefusesLeavesTheNextStartAbleToLogIn() throws Exception {
        logInWithAccount();
        ZYouSDK.getInstance().switchAccount(activity, "google");
        waitFor(() -> events.contains("onReport(55_google_login_begin)"));
        // This account carries an empty id token, the case the test expects the server to refuse.
        GoogleSignInAccount noToken = GoogleSignInAccount.zaa("g-1002", "", "g-1002@gmail.example", "Player g-1002",
                null, null, null, Long.MAX_VALUE / 1000, "obfuscated-g-1002", new HashSet<>());
        ZYouSDK.getInstance().onActivityResult(activity, GOOGLE_SIGN_IN, Activity.RESULT_OK,
                new Intent().putExtra("googleSignInAccount", noToken).putExtra("googleSignInStatus", Status.RESULT_SUCCESS));
        // The refused switch is seen as a login request with lt=10 reaching the server.
        waitFor(() -> server.requests.stream().anyMatch(r -> r.startsWith("/mobile/login?") && r.contains("lt=10")));
        // Gives the refused reply time to be handled before events are cleared for the next start.
        Thread.sleep(300);
        waitFor(() -> true);
        events.clear();

        // After a fresh process and init, a guest login must still succeed despite the refused
        // switch.
        newProcess();
        initSdk();
        ZYouSDK.getInstance().login(activity, true);
        awaitLogin();
    }

    @Test
    public void aFacebookLoginResultLogsIn() throws Exception {
        initSdk();
        ZYouSDK.getInstance().switchAccount(activity, "facebook");
        // facebookResult is evaluated after switchAccount, so the started request already exists.
        ZYouSDK.getInstance().onActivityResult(activity, FACEBOOK_LOGIN, Activity.RESULT_OK, facebookResult("fb-2002"));
        awaitLogin();
        assertTrue(events.contains("onReport(54_facebook_login_end)"));
        assertTrue(MtConfig.mtUserInfo.getAcc().startsWith("fb-2002&"));
    }

    @Test
    public void twitterSignsInOnlyWithTheAccountATestSets() throws Exception {
        ZYouSDK.getInstance().init(activity, setting().setShowTwitterLogin(true), callback);
        waitFor(() -> events.contains("onInit(0)"));
        // With no account set, a Twitter switch must produce no onLogin event.
        FirebaseAuth.setStandInAccount(null, null);
        ZYouSDK.getInstance().switchAccount(activity, "twitter");
        // Lets pending work run, so that the check below sees everything the switch did.
        waitFor(() -> true);
        assertTrue(events.stream().noneMatch(e -> e.startsWith("onLogin")));

        // With an account set, the same switch logs in as tw-3003.
        FirebaseAuth.setStandInAccount("tw-3003", "Twitter Player");
        ZYouSDK.getInstance().switchAccount(activity, "twitter");
        awaitLogin();
        assertTrue(MtConfig.mtUserInfo.getAcc().startsWith("tw-3003&"));
    }

    @Test
    public void theLoginScreensButtonsStartTheSignIns() throws Exception {
        ZYouSDK.getInstance().init(activity, setting().setShowTwitterLogin(true), callback);
        waitFor(() -> events.contains("onInit(0)"));
        ZYouSDK.getInstance().login(activity, false);
        // startNext picks up the login screen that login(activity, false) started.
        MTPPassportRootAty login = startNext(MTPPassportRootAty.class);
        // The Twitter button shows because init set setShowTwitterLogin(true).
        assertEquals(android.view.View.VISIBLE, view(login, "but_twitter_login").getVisibility());
        click(login, "but_gp_login");
        waitFor(() -> events.contains("onReport(55_google_login_begin)"));
        // The account is set before the Twitter button is clicked, so the click can sign in.
        FirebaseAuth.setStandInAccount("tw-3003", "Twitter Player");
        click(login, "but_twitter_login");
        awaitLogin();
        assertTrue(MtConfig.mtUserInfo.getAcc().startsWith("tw-3003&"));
    }

    @Test
    public void googleIsBoundThenUnbound() throws Exception {
        logInWithAccount();
        ZYouSDK.getInstance().unBindGoogle(activity);
        // With nothing bound, unbinding reports onBind(8,0) straight away; the assert runs without
        // waiting.
        assertTrue(events.contains("onBind(8,0)"));

        ZYouSDK.getInstance().bindGoogle(activity);
        // Lets bindGoogle start its sign-in before its result is passed in.
        waitFor(() -> true);
        ZYouSDK.getInstance().onActivityResult(activity, GOOGLE_BIND, Activity.RESULT_OK, googleResult("g-1001"));
        waitFor(() -> events.contains("onBind(6,1)"));
        assertEquals("g-1001", ZYouSDK.getInstance().getBindInfo("google").getUId());
        // The server's account now lists exactly one third-party binding, and after the unbind
        // below it lists none.
        assertEquals(1, server.account("player01").third.size());

        ZYouSDK.getInstance().unBindGoogle(activity);
        waitFor(() -> events.contains("onBind(8,1)"));
        assertNull(ZYouSDK.getInstance().getBindInfo("google"));
        assertEquals(0, server.account("player01").third.size());
    }

    @Test
    public void facebookIsBoundThenUnbound() throws Exception {
        // Running FacebookSdk tasks through Runnable::run executes them inline on the calling
        // thread, so the bind can finish within the waits.
        FacebookGraphStandIn.install();
        com.facebook.FacebookSdk.setExecutor(Runnable::run);
        logInWithAccount();
        ZYouSDK.getInstance().bindFacebook(activity);
        ZYouSDK.getInstance().onActivityResult(activity, FACEBOOK_LOGIN, Activity.RESULT_OK, facebookResult("fb-2002"));
        waitFor(() -> events.contains("onBind(7,1)"));
        assertEquals("Facebook fb-2002", ZYouSDK.getInstance().getBindInfo("facebook").getNickname());

        ZYouSDK.getInstance().unBindFacebook(activity);
        waitFor(() -> events.contains("onBind(9,1)"));
        // The second unbind finds nothing bound and reports onBind(9,0) at once.
        ZYouSDK.getInstance().unBindFacebook(activity);
        assertTrue(events.contains("onBind(9,0)"));
    }

    @Test
    public void twitterIsBoundThenUnboundAndTheNextLoginListsTheBinding() throws Exception {
        FirebaseAuth.setStandInAccount("tw-3003", "Twitter Player");
        logInWithAccount();
        ZYouSDK.getInstance().bindTwitter(activity);
        waitFor(() -> events.contains("onBind(10,1)"));
        assertNotNull(ZYouSDK.getInstance().getBindInfo("twitter"));

        // A new process drops the SDK's in-memory state, so the Twitter binding seen after the
        // next login must come from that login.
        newProcess();
        events.clear();
        ZYouSDK.getInstance().init(activity, setting().setShowTwitterLogin(true), callback);
        waitFor(() -> events.contains("onInit(0)"));
        ZYouSDK.getInstance().login(activity, true);
        awaitLogin();
        assertEquals("tw-3003", ZYouSDK.getInstance().getBindInfo("twitter").getUId());

        ZYouSDK.getInstance().unBindTwitter(activity);
        waitFor(() -> events.contains("onBind(11,1)"));
        // As with Facebook, a second unbind reports failure at once.
        ZYouSDK.getInstance().unBindTwitter(activity);
        assertTrue(events.contains("onBind(11,0)"));
    }

    @Test
    public void aTwitterSwitchAfterABindLogsIn() throws Exception {
        FirebaseAuth.setStandInAccount("tw-3003", "Twitter Player");
        logInWithAccount();
        ZYouSDK.getInstance().bindTwitter(activity);
        waitFor(() -> events.contains("onBind(10,1)"));
        events.clear();
        ZYouSDK.getInstance().switchAccount(activity, "twitter");
        awaitLogin();
        // A switch to an account that is already bound logs in without raising any bind event.
        assertTrue(events.stream().noneMatch(e -> e.startsWith("onBind")));
    }

    @Test
    public void aBindingTheServerRefusesReportsFailure() throws Exception {
        FirebaseAuth.setStandInAccount("tw-3003", "Twitter Player");
        server.addAccount("other001", "secret12");
        logInWithAccount();
        ZYouSDK.getInstance().bindTwitter(activity);
        waitFor(() -> events.contains("onBind(10,1)"));
        events.clear();

        // another account binds the same Twitter account
        MtConfig.mtUserInfo.setUid(server.account("other001").uid);
        ZYouSDK.getInstance().bindTwitter(activity);
        // The refusal arrives as onBind(10,0) together with a message dialog showing the server's
        // text.
        waitFor(() -> events.contains("onBind(10,0)"));
        waitFor(() -> messageDialog() != null);
        assertEquals("this twitter account is already bound", messageText());

        // With the server stopped, the unbind fails on the network and shows the
        // connection-failure message.
        server.stop();
        ZYouSDK.getInstance().unBindTwitter(activity);
        waitFor(() -> events.contains("onBind(11,0)"));
        assertEquals(activity.getString(R.string.tips_network_connection_failure), messageText());
    }
}
