/*
 * Works through the passport forms, which all live in one MTPPassportRootAty. A test clicks
 * buttons by resource name to switch forms and fills fields. It then reads the shared error row,
 * the SDK's message dialog, the recorded callbacks or what the server stored. Checks made on the
 * screen are asserted right after the click, while server answers are polled with waitFor. The
 * same id can mean different things per form: but_reg opens registration from the login form but
 * submits the user-name and new-password forms. Sent codes are read back from server.lastCode
 * under a purpose prefix plus target, such as "reg:" plus the phone number.
 */
package com.mirenix.zyousdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.TextView;

import com.mirenix.zyousdk.common.config.Defines;
import com.mirenix.zyousdk.member.ui.MTPUsercenterRootAty;
import com.mirenix.zyousdk.model.MtConfig;
import com.mirenix.zyousdk.model.MtPayInfo;
import com.mirenix.zyousdk.passport.ui.MTPPassportRootAty;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Registration, the user agreement, password recovery, guest upgrade and the real-name check. */
@RunWith(RobolectricTestRunner.class)
public class PassportTest extends SdkTestBase {

    /**
     * Same start as a game's manual login: init if needed, ask for the screen, then build it from
     * the recorded intent.
     */
    private MTPPassportRootAty loginScreen() throws Exception {
        initSdk();
        ZYouSDK.getInstance().login(activity, false);
        return startNext(MTPPassportRootAty.class);
    }

    /**
     * Fills the user-name form with the password typed twice, sets the agreement box and submits.
     * It does not wait, so callers poll for server answers.
     */
    private void nameForm(MTPPassportRootAty s, String acc, String pwd, boolean agree) {
        fill(s, "et_account", acc);
        fill(s, "et_pwd", pwd);
        fill(s, "et_pwd_retype", pwd);
        ((CheckBox) view(s, "cb_protocol")).setChecked(agree);
        click(s, "but_reg");
    }

    @Test
    public void registerByUserNameThenTheAccountLogsIn() throws Exception {
        MTPPassportRootAty s = loginScreen();
        // Registration opens on the phone form, and tb_user_name_reg switches to the user-name
        // form.
        click(s, "but_reg");
        click(s, "tb_user_name_reg");
        nameForm(s, "newplayer1", "secret12", true);
        // A successful registration also logs the new account in.
        String lk = awaitLogin();
        assertTrue(server.account("newplayer1") != null);
        assertEquals("newplayer1", MtConfig.mtUserInfo.getAcc());
        assertTrue(lk.length() > 0);
    }

    @Test
    public void theUserNameFormChecksEachField() throws Exception {
        MTPPassportRootAty s = loginScreen();
        click(s, "but_reg");
        click(s, "tb_user_name_reg");
        // Each call breaks exactly one thing, so each message pins one check. The unchecked
        // agreement is reported even though every field is valid.
        nameForm(s, "newplayer1", "secret12", false);
        assertEquals(s.getString(R.string.tips_check_protocol), error(s));
        nameForm(s, "", "secret12", true);
        assertEquals(s.getString(R.string.mpt_name_reg_acc_uninput_err_sign), error(s));
        nameForm(s, "newplayer1", "", true);
        assertEquals(s.getString(R.string.mtp_pwd_uninput_err_sign), error(s));
        nameForm(s, "9player11", "secret12", true);
        assertEquals(s.getString(R.string.mtp_name_reg_acc_err_start_eng), error(s));
        nameForm(s, "newplayer1", "abc", true);
        assertEquals(s.getString(R.string.mpt_pwd_role_err_sign), error(s));
        // An all-digit password is refused even at eight characters.
        nameForm(s, "newplayer1", "12345678", true);
        assertEquals(s.getString(R.string.mtp_pwd_role_cant_all_num), error(s));
        // A taken name passes every local check, and the server's own text is shown as is in the
        // error row.
        server.addAccount("taken0001", "secret12");
        nameForm(s, "taken0001", "secret12", true);
        waitFor(() -> "the account already exists".equals(error(s)));
    }

    @Test
    public void registerByPhoneWithTheTextedCodeThenTheAccountLogsIn() throws Exception {
        MTPPassportRootAty s = loginScreen();
        click(s, "but_reg");
        fill(s, "et_phone_num", "13800138000");
        click(s, "but_send_code");
        // The code the server sent is kept under "reg:" plus the number.
        waitFor(() -> server.lastCode.containsKey("reg:13800138000"));
        // A five-digit code fails on the screen with no wait, while six-digit ones reach the
        // server, as thePhoneFormChecksEachField shows.
        fill(s, "et_valid_code", "12345");
        fill(s, "et_pwd", "secret12");
        click(s, "but_next");
        assertEquals(s.getString(R.string.mtp_register_phone_errTxt_rule1), error(s));
        fill(s, "et_valid_code", server.lastCode.get("reg:13800138000"));
        click(s, "but_next");
        awaitLogin();
        // The phone number becomes both the account name and its phone.
        assertEquals("13800138000", server.account("13800138000").phone);
    }

    @Test
    public void aResumedPhoneFormKeepsItsInputAndAPhoneTakenMeanwhileIsRefused() throws Exception {
        initSdk();
        ZYouSDK.getInstance().login(activity, false);
        // Built through a controller, not startNext, so the test can later drive the activity's
        // lifecycle.
        ActivityController<MTPPassportRootAty> screen = Robolectric.buildActivity(MTPPassportRootAty.class,
                org.robolectric.Shadows.shadowOf(activity).getNextStartedActivity()).setup();
        MTPPassportRootAty s = screen.get();
        click(s, "but_reg");
        fill(s, "et_phone_num", "13800138000");
        click(s, "but_send_code");
        waitFor(() -> server.lastCode.containsKey("reg:13800138000"));
        // A trip to the background and back must keep the typed number.
        screen.pause().stop().start().resume();
        assertEquals("13800138000", ((TextView) view(s, "et_phone_num")).getText().toString());
        // An account for that number is added after the code was sent, so the refusal on submit
        // comes from the server.
        server.addAccount("13800138000", "other123");
        fill(s, "et_valid_code", server.lastCode.get("reg:13800138000"));
        fill(s, "et_pwd", "secret12");
        click(s, "but_next");
        waitFor(() -> "the phone is already registered".equals(error(s)));
        assertTrue(events.stream().noneMatch(e -> e.startsWith("onLogin(")));
    }

    @Test
    public void aBackToTheLoginScreenThenALoginReportsNoCancel() throws Exception {
        server.addAccount("player01", "secret12");
        MTPPassportRootAty s = loginScreen();
        click(s, "but_reg");
        // Back returns to the login form inside the same activity, where the test then types.
        s.onBackPressed();
        fill(s, "et_account", "player01");
        fill(s, "et_pwd", "secret12");
        click(s, "but_login");
        awaitLogin();
        waitFor(s::isFinishing);
        // Going back from registration and then logging in reports no -2, and the SDK ends logged
        // in.
        assertTrue(events.stream().noneMatch(e -> e.startsWith("onLogin(-2")));
        assertTrue(MtConfig.isLogin);
    }

    @Test
    public void thePhoneFormChecksEachField() throws Exception {
        MTPPassportRootAty s = loginScreen();
        click(s, "but_reg");
        // Columns are phone, code, password, agreement box and expected message. Each row leaves
        // the other inputs valid, so each message pins one check.
        String[][] cases = {
                {"", "123456", "secret12", "true", s.getString(R.string.mpt_phone_uninput_err_sign)},
                {"2380013800", "123456", "secret12", "true", s.getString(R.string.mpt_register_phone_wrong)},
                {"13800138000", "123456", "secret12", "false", s.getString(R.string.tips_check_protocol)},
                {"13800138000", "", "secret12", "true", s.getString(R.string.mtp_register_phone_reg_et_valid_code_empty)},
                {"13800138000", "123456", "", "true", s.getString(R.string.mtp_pwd_uninput_err_sign)},
                {"13800138000", "123456", "abc", "true", s.getString(R.string.mpt_pwd_role_err_sign)},
                {"13800138000", "123456", "12345678", "true", s.getString(R.string.mtp_pwd_role_cant_all_num)},
        };
        // Every row sets all four inputs, so no row depends on the one before.
        for (String[] c : cases) {
            fill(s, "et_phone_num", c[0]);
            fill(s, "et_valid_code", c[1]);
            fill(s, "et_pwd", c[2]);
            ((CheckBox) view(s, "cb_protocol")).setChecked(Boolean.parseBoolean(c[3]));
            click(s, "but_next");
            // Read with no wait, since all these checks are made on the screen.
            assertEquals(c[4], error(s));
        }
        ((CheckBox) view(s, "cb_protocol")).setChecked(true);
        // The last row left the code at "123456" and the box checked, so with a valid password all
        // local checks pass. No code was asked for in this test, and the server answers "wrong
        // code".
        fill(s, "et_pwd", "secret12");
        click(s, "but_next");
        waitFor(() -> "wrong code".equals(error(s)));
    }

    @Test
    public void theAgreementOpensFromTheRegisterScreen() throws Exception {
        MTPPassportRootAty s = loginScreen();
        click(s, "but_reg");
        click(s, "tv_user_protocol");
        // The agreement is started from the passport screen, so its intent is read from that
        // screen's shadow, not the host activity's.
        Intent intent = org.robolectric.Shadows.shadowOf(s).getNextStartedActivity();
        assertEquals(Defines.INTENT_ACTION_PROTOCOL, intent.getAction());
        MTPUsercenterRootAty agreement = Robolectric.buildActivity(MTPUsercenterRootAty.class, intent).setup().get();
        assertEquals(agreement.getString(R.string.mtp_user_protocol_content),
                ((TextView) view(agreement, "tv_protocol_content")).getText().toString());
        // The resource itself must hold real blank-line breaks before its first numbered clause.
        assertTrue(agreement.getString(R.string.mtp_user_protocol_content).contains("terms.\n\n1. "));
        click(agreement, "but_close");
        assertTrue(agreement.isFinishing());
    }

    /**
     * Opens recovery from the login form, submits the account and waits until the choice rows
     * exist, which needs the server's lookup.
     */
    private MTPPassportRootAty recoveryChoices(String acc) throws Exception {
        MTPPassportRootAty s = loginScreen();
        click(s, "tv_forget_pwd");
        fill(s, "et_account", acc);
        click(s, "but_next");
        waitFor(() -> view(s, "ll_find_by_phone") != null);
        return s;
    }

    /**
     * Waits for the new-password form to replace the code form, types the password twice, submits
     * and confirms the dialog that follows.
     */
    private void setNewPassword(MTPPassportRootAty s, String pwd) throws Exception {
        waitFor(() -> view(s, "et_pwd_retype") != null);
        fill(s, "et_pwd", pwd);
        fill(s, "et_pwd_retype", pwd);
        click(s, "but_reg");
        confirmDialog();
    }

    @Test
    public void aForgottenPasswordIsResetByPhone() throws Exception {
        server.addAccount("13800138000", "oldpass1");
        MTPPassportRootAty s = recoveryChoices("13800138000");
        // The phone choice shows the number masked, keeping the first and last three digits:
        // 13800138000 appears as 138*****000.
        waitFor(() -> ((TextView) view(s, "tv_find_by_phone")).getText().toString().contains("138*****000"));
        click(s, "ll_find_by_phone");
        click(s, "but_send_code");
        waitFor(() -> server.lastCode.containsKey("resetphone:13800138000"));
        fill(s, "et_valid_code", server.lastCode.get("resetphone:13800138000"));
        click(s, "but_next");
        setNewPassword(s, "newpass1");
        // The server keeps the Utils.MD5 hash of the password, so matching the hash of newpass1
        // proves the reset stored it.
        assertEquals(com.mirenix.utils.Utils.MD5("newpass1"), server.account("13800138000").pwd);
    }

    @Test
    public void aForgottenPasswordIsResetByMail() throws Exception {
        // addAccount returns the server's account record, so the mail can be set on it.
        server.addAccount("mailuser1", "oldpass1").email = "mail@example.com";
        MTPPassportRootAty s = recoveryChoices("mailuser1");
        // The masked mail keeps the first and last letter of the name, and the whole domain.
        waitFor(() -> ((TextView) view(s, "tv_find_by_mail")).getText().toString().contains("m****l@example.com"));
        click(s, "ll_find_by_mail");
        click(s, "but_send_code");
        // Mail codes are kept under "resetmail:" plus the account name, not the address, and the
        // mail form submits with but_send_mail.
        waitFor(() -> server.lastCode.containsKey("resetmail:mailuser1"));
        fill(s, "et_valid_code", server.lastCode.get("resetmail:mailuser1"));
        click(s, "but_send_mail");
        setNewPassword(s, "newpass1");
        // Logging in with the new password proves the reset; logInAs waits for a login key.
        events.clear();
        logInAs("mailuser1", "newpass1");
    }

    @Test
    public void recoveryRefusesAnUnknownAccountAndAWrongCode() throws Exception {
        server.addAccount("13800138000", "oldpass1");
        MTPPassportRootAty s = loginScreen();
        click(s, "tv_forget_pwd");
        fill(s, "et_account", "nobody001");
        click(s, "but_next");
        // An unknown account is refused with the server's own text.
        waitFor(() -> "account not found".equals(error(s)));
        fill(s, "et_account", "13800138000");
        click(s, "but_next");
        // The "*" test waits for the server's masked number, not just for the row to exist.
        waitFor(() -> view(s, "tv_find_by_phone") != null && ((TextView) view(s, "tv_find_by_phone")).getText().toString().contains("*"));
        click(s, "ll_find_by_phone");
        click(s, "but_send_code");
        // the send reply, once handled, hides the error row: wait for it before the next reply
        waitFor(() -> server.lastCode.containsKey("resetphone:13800138000") && !s.getLoadingDialog().isShowing());
        // Picks a code sure to differ from the real one: 111111, or 222222 when 111111 was the
        // code sent.
        String wrong = server.lastCode.get("resetphone:13800138000").equals("111111") ? "222222" : "111111";
        fill(s, "et_valid_code", wrong);
        click(s, "but_next");
        // The refused code shows the rule2 message.
        waitFor(() -> s.getString(R.string.mtp_register_phone_errTxt_rule2).equals(error(s)));
    }

    /**
     * Auto login with nothing saved makes a guest. Events are cleared so bind tests see only what
     * follows, and bindUserAccount opens the passport screen on its bind forms.
     */
    private MTPPassportRootAty guestBindScreen() throws Exception {
        initSdk();
        ZYouSDK.getInstance().login(activity, true);
        awaitLogin();
        events.clear();
        ZYouSDK.getInstance().bindUserAccount(activity);
        return startNext(MTPPassportRootAty.class);
    }

    @Test
    public void aGuestUpgradesToANewAccount() throws Exception {
        MTPPassportRootAty s = guestBindScreen();
        click(s, "tb_user_name_reg");
        nameForm(s, "upgraded1", "secret12", true);
        // Registering from the bind screen reports onBind with type 2 and the new name.
        waitFor(() -> events.contains("onBind(2,upgraded1)"));
        // Confirming the dialog swaps the session. The test compares the positions of onLogout()
        // and the first successful onLogin in events.
        confirmDialog();
        awaitLogin();
        assertTrue(events.indexOf("onLogout()") < events.indexOf(events.stream().filter(e -> e.startsWith("onLogin(0")).findFirst().get()));
        assertEquals("upgraded1", MtConfig.mtUserInfo.getAcc());
    }

    @Test
    public void aGuestBindsToAnExistingAccount() throws Exception {
        server.addAccount("existing1", "secret12");
        MTPPassportRootAty s = guestBindScreen();
        click(s, "tv_bind_exist_account");
        fill(s, "et_account", "existing1");
        fill(s, "et_pwd", "wrongpw1");
        click(s, "but_bind");
        waitFor(() -> "wrong password".equals(error(s)));
        fill(s, "et_pwd", "secret12");
        click(s, "but_bind");
        // Binding to an existing account reports type 3 with its name.
        waitFor(() -> events.contains("onBind(3,existing1)"));
        confirmDialog();
        awaitLogin();
        assertEquals("existing1", MtConfig.mtUserInfo.getAcc());
    }

    @Test
    public void anAccountThatIsNoGuestIsToldSo() throws Exception {
        server.addAccount("player01", "secret12");
        logInAs("player01", "secret12");
        ZYouSDK.getInstance().bindUserAccount(activity);
        // For an account that is not a guest, bindUserAccount shows a message dialog with the
        // rule22 text and starts no screen.
        waitFor(() -> messageDialog() != null);
        assertEquals(activity.getString(R.string.mtp_user_center_form_errTxt_rule22), messageText());
        assertNull(org.robolectric.Shadows.shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void theRealNameCheckSubmitsANameAndId() throws Exception {
        // Turns on the server's real-name option before logging in.
        server.authRealName = true;
        server.addAccount("player01", "secret12");
        logInAs("player01", "secret12");
        ZYouSDK.getInstance().showAuthRealName(activity);
        MTPPassportRootAty s = startNext(MTPPassportRootAty.class);
        fill(s, "et_real_name", "Li Lei");
        fill(s, "et_idcard", "110101199003077777");
        click(s, "but_submit");
        // Polled until the server has stored the submitted name.
        waitFor(() -> !server.account("player01").realName.isEmpty());
        assertEquals("Li Lei", server.account("player01").realName);
        // Confirming the result dialog leaves the form finishing.
        confirmDialog();
        assertTrue(s.isFinishing());
    }

    @Test
    public void aGuestWithNoRealNameCannotPay() throws Exception {
        server.authRealName = true;
        initSdk();
        ZYouSDK.getInstance().login(activity, true);
        awaitLogin();
        ZYouSDK.getInstance().pay(activity, MtPayInfo.Builder().setProductId("gem_1").setProductName("Gems").setPrice(1));
        // Checked with no looper run after pay, so the -2 comes before pay returns. The dialog
        // that follows leads to the real-name form.
        assertTrue(events.contains("onBuy(-2)"));
        confirmDialog();
        assertEquals(Defines.INTENT_ACTION_AUTH_REALNAME, org.robolectric.Shadows.shadowOf(activity).getNextStartedActivity().getAction());
    }
}
