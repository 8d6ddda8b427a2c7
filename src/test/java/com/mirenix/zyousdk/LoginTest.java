/*
 * Runs each login path the way a game would. A test seeds the server with accounts and calls
 * ZYouSDK.login, newAccount or logout. It then drives the passport activity's views by resource
 * name and checks three things: the callbacks recorded in events, the static MtConfig state and
 * the requests the server saw. openLoginScreen must run before type, since type acts on the screen
 * built from the intent that login recorded. newProcess wipes the static login state, so an auto
 * login after it can only use what the SDK kept outside those fields.
 */
package com.mirenix.zyousdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mirenix.zyousdk.model.MtConfig;
import com.mirenix.zyousdk.passport.ui.MTPPassportRootAty;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Login screen, auto login, guest login and logout, through ZYouSDK as a game calls it. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest extends SdkTestBase {

    /**
     * Inits the SDK if needed, asks for the manual login screen and builds it from the intent the
     * SDK started. Robolectric only records that intent, so nothing shows until startNext builds
     * it.
     */
    private MTPPassportRootAty openLoginScreen() throws Exception {
        initSdk();
        ZYouSDK.getInstance().login(activity, false);
        return startNext(MTPPassportRootAty.class);
    }

    /**
     * Fills both fields and presses login without waiting. Checks made on the screen itself can be
     * asserted right after, while server answers must be polled.
     */
    private void type(MTPPassportRootAty screen, String account, String password) {
        ((EditText) screen.findViewById(id("et_account"))).setText(account);
        ((EditText) screen.findViewById(id("et_pwd"))).setText(password);
        screen.findViewById(id("but_login")).performClick();
    }

    @Test
    public void accountLoginReportsTheLoginKeyAndRemembersTheAccount() throws Exception {
        server.addAccount("player01", "secret12");
        MTPPassportRootAty screen = openLoginScreen();
        type(screen, "player01", "secret12");

        // awaitLogin strips the event wrapper, so "onLogin(0,abc)" gives "abc". It returns the
        // first success in events, which is why later tests clear events before a second login.
        String lk = awaitLogin();
        assertTrue(lk.length() > 0);
        assertTrue(screen.isFinishing());
        assertFalse(ZYouSDK.getInstance().isGuest(activity));
        assertEquals(server.account("player01").uid, ZYouSDK.getInstance().getUid());

        // A second manual login shows the screen again, and its history list now starts with the
        // account just used.
        ZYouSDK.getInstance().login(activity, false);
        LinearLayout history = startNext(MTPPassportRootAty.class).findViewById(id("lin_history"));
        assertEquals("player01", ((TextView) history.getChildAt(0)).getText().toString());
    }

    @Test
    public void theLoginScreenChecksItsFieldsAndShowsTheServersAnswer() throws Exception {
        server.addAccount("player01", "secret12");
        MTPPassportRootAty screen = openLoginScreen();

        // These are refused with no wait: an account starting with a digit, an all-digit password
        // and a three-letter one. The last two share one message.
        type(screen, "1bad", "secret12");
        assertEquals(screen.getString(R.string.mtp_acc_input_wrong), error(screen));
        type(screen, "player01", "12345678");
        assertEquals(screen.getString(R.string.ptp_pwd_input_wrong), error(screen));
        type(screen, "player01", "abc");
        assertEquals(screen.getString(R.string.ptp_pwd_input_wrong), error(screen));

        // A well-formed but wrong password reaches the server, so its message is polled. error
        // gives null while the row is hidden, hence the null test before equals.
        type(screen, "player01", "wrong123");
        waitFor(() -> error(screen) != null && error(screen).equals(screen.getString(R.string.mtp_passport_login_errTxt_m11)));
        type(screen, "nobody01", "secret12");
        // Putting the expected string first keeps equals working while error still returns null.
        waitFor(() -> screen.getString(R.string.mtp_passport_login_errTxt_90001).equals(error(screen)));
        // Refused attempts report no onLogin of any code.
        assertFalse(events.stream().anyMatch(e -> e.startsWith("onLogin")));
    }

    @Test
    public void closingTheLoginScreenReportsCancel() throws Exception {
        MTPPassportRootAty screen = openLoginScreen();
        screen.findViewById(id("but_close")).performClick();
        // Closing gives code -2 with an empty login key.
        waitFor(() -> events.contains("onLogin(-2,)"));
    }

    @Test
    public void autoLoginUsesTheSavedToken() throws Exception {
        server.addAccount("player01", "secret12");
        type(openLoginScreen(), "player01", "secret12");
        String first = awaitLogin();
        // Cleared so awaitLogin returns the key of the auto login, not of the first login.
        events.clear();

        // With the statics wiped, initSdk sees isInit false and inits again.
        newProcess();
        initSdk();
        // true asks for auto login, which here must succeed from the saved login alone.
        ZYouSDK.getInstance().login(activity, true);
        String second = awaitLogin();
        // The saved login was exchanged through the /mobile/Changelk request for a new key, and no
        // login screen was started.
        assertTrue(server.requests.stream().anyMatch(r -> r.startsWith("/mobile/Changelk?")));
        assertFalse(first.equals(second));
        assertNull(org.robolectric.Shadows.shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void autoLoginWithATokenTheServerNoLongerKnowsFails() throws Exception {
        server.addAccount("player01", "secret12");
        type(openLoginScreen(), "player01", "secret12");
        awaitLogin();
        events.clear();

        server.stop();
        // A new server instance for the same app id and key replaces the one that issued the saved
        // login.
        server = new com.mirenix.standin.StandInServer().app(APP_ID, APP_KEY).start();
        newProcess();
        initSdk();
        ZYouSDK.getInstance().login(activity, true);
        // The auto login then reports code -1 with an empty key.
        waitFor(() -> events.contains("onLogin(-1,)"));
    }

    @Test
    public void autoLoginWithNothingSavedLogsInAGuestAndNewAccountMakesAnother() throws Exception {
        initSdk();
        // With nothing saved, auto login creates and logs in a guest.
        ZYouSDK.getInstance().login(activity, true);
        awaitLogin();
        assertTrue(ZYouSDK.getInstance().isGuest(activity));
        String firstGuest = MtConfig.mtUserInfo.getAcc();
        assertTrue(firstGuest.startsWith("yk_"));

        events.clear();
        // newAccount logs in another guest under a different name. Events were cleared, so
        // awaitLogin waits for this login.
        ZYouSDK.getInstance().newAccount(activity);
        awaitLogin();
        assertTrue(MtConfig.mtUserInfo.getAcc().startsWith("yk_"));
        assertFalse(firstGuest.equals(MtConfig.mtUserInfo.getAcc()));
    }

    @Test
    public void theGuestButtonLogsInAGuestAfterConfirming() throws Exception {
        MTPPassportRootAty screen = openLoginScreen();
        screen.findViewById(id("but_guest")).performClick();
        // The guest button asks for confirmation first. confirmDialog waits for the dialog and
        // presses confirm.
        confirmDialog();
        awaitLogin();
        assertTrue(ZYouSDK.getInstance().isGuest(activity));
    }

    @Test
    public void logoutClearsTheLoginAndReportsIt() throws Exception {
        server.addAccount("player01", "secret12");
        type(openLoginScreen(), "player01", "secret12");
        awaitLogin();
        ZYouSDK.getInstance().logout(activity);
        waitFor(() -> events.contains("onLogout()"));
        // Logout empties the login key and the token to "" rather than null.
        assertEquals("", MtConfig.mtUserInfo.getLk());
        assertEquals("", MtConfig.mtUserInfo.getLoginToken());
    }
}
