/*
 * Exercises the user centre screens while logged in as player01, whose server-side balance is 120.
 * userCenter opens MTPUsercenterRootAty through showUserCenter and treats a balance text ending in
 * 120 as the sign that the page has loaded. Tests fill fields and click views by resource name.
 * They then check the error row, the operate-result view, SDK events or the server Account's
 * fields. Verification codes are read back from server.lastCode under keys such as
 * "bindphone:<uid>:<phone>", so submitWithCode can send, read and submit a code it does not know
 * in advance.
 */
package com.mirenix.zyousdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.mirenix.standin.StandInServer;
import com.mirenix.utils.Utils;
import com.mirenix.zyousdk.member.ui.MTPUsercenterRootAty;
import com.mirenix.zyousdk.member.ui.fragment.MTPConsumeRecordFragment;
import com.mirenix.zyousdk.model.MtConfig;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** The user centre's jobs, logged in with an account. */
@RunWith(RobolectricTestRunner.class)
public class UserCenterTest extends SdkTestBase {

    /**
     * The server-side record for player01; tests set its fields directly and read back what the
     * SDK wrote there.
     */
    private StandInServer.Account account;

    private void logIn() throws Exception {
        account = server.addAccount("player01", "secret12");
        // The balance gives userCenter's wait a value to look for.
        account.balance = 120;
        logInAs("player01", "secret12");
    }

    private MTPUsercenterRootAty userCenter() throws Exception {
        logIn();
        ZYouSDK.getInstance().showUserCenter(activity);
        MTPUsercenterRootAty uc = startNext(MTPUsercenterRootAty.class);
        waitFor(() -> text(uc, "tv_user_charge_balance").endsWith("120"));
        return uc;
    }

    private String text(MTPUsercenterRootAty uc, String name) {
        TextView view = view(uc, name);
        // A missing view reads as "", so polling waits do not throw while the page is still being
        // built.
        return view == null ? "" : view.getText().toString();
    }

    /**
     * Expects a bind or unbind form to be open; it sends, waits for the code stored under codeKey,
     * types it, submits and dismisses the result with but_ok.
     */
    private void submitWithCode(MTPUsercenterRootAty uc, String codeKey) throws Exception {
        click(uc, "but_send_code");
        waitFor(() -> server.lastCode.containsKey(codeKey));
        fill(uc, "et_valid_code", server.lastCode.get(codeKey));
        click(uc, "but_submit");
        waitFor(() -> view(uc, "but_ok") != null);
        click(uc, "but_ok");
    }

    @Test
    public void theMainPageShowsTheAccountBalancePhoneAndMail() throws Exception {
        logIn();
        account.phone = "13800138000";
        account.email = "mail@example.com";
        ZYouSDK.getInstance().showUserCenter(activity);
        MTPUsercenterRootAty uc = startNext(MTPUsercenterRootAty.class);
        waitFor(() -> text(uc, "tv_user_charge_balance").endsWith("120"));
        assertEquals("player01", text(uc, "tv_account"));
        waitFor(() -> text(uc, "tv_bind_phone").equals("138*****000"));
        waitFor(() -> text(uc, "tv_bind_mail").equals("m****l@example.com"));
    }

    @Test
    public void thePasswordIsChangedAndTheNewOneLogsIn() throws Exception {
        MTPUsercenterRootAty uc = userCenter();
        click(uc, "ll_user_change_pwd");
        fill(uc, "et_old_pwd", "secret12");
        click(uc, "but_submit");
        // Each bad input is caught before any request: a missing new password first, then a retype
        // that does not match.
        assertEquals(uc.getString(R.string.mpt_pwd_new_uninput_err_sign), error(uc));
        fill(uc, "et_new_pwd", "newpass1");
        fill(uc, "et_retype_pwd", "newpass2");
        click(uc, "but_submit");
        assertEquals(uc.getString(R.string.mtp_pwd_double_not_same_err_sign), error(uc));
        fill(uc, "et_retype_pwd", "newpass1");
        click(uc, "but_submit");
        waitFor(() -> view(uc, "tv_operate_result") != null);
        assertEquals(uc.getString(R.string.mtp_user_center_notify_modify_pwd_success), text(uc, "tv_operate_result"));
        // After success, the title bar centre holds a single child.
        assertEquals(1, ((ViewGroup) view(uc, "rl_title_center")).getChildCount());
        // The server stores the MD5 of the new password.
        assertEquals(Utils.MD5("newpass1"), account.pwd);
    }

    @Test
    public void aPhoneIsBoundThenUnbound() throws Exception {
        MTPUsercenterRootAty uc = userCenter();
        click(uc, "ll_user_security_phone");
        fill(uc, "et_phone_num", "2380013800");
        click(uc, "but_send_code");
        // A malformed number is refused before any code is sent, and a three-digit code is refused
        // on submit.
        assertEquals(uc.getString(R.string.mpt_register_phone_wrong), error(uc));
        fill(uc, "et_phone_num", "13800138000");
        fill(uc, "et_valid_code", "123");
        click(uc, "but_submit");
        assertEquals(uc.getString(R.string.mtp_register_phone_errTxt_rule1), error(uc));
        submitWithCode(uc, "bindphone:" + account.uid + ":13800138000");
        // A successful phone bind is reported as onBind(4, <phone>).
        assertTrue(events.contains("onBind(4,13800138000)"));
        assertEquals("13800138000", account.phone);
        waitFor(() -> text(uc, "tv_bind_phone").startsWith("138") && text(uc, "tv_bind_phone").contains("*"));

        click(uc, "ll_user_security_phone");
        click(uc, "but_send_code");
        // Leaving the form after sending still lets the code reach the server; the form is
        // reopened once loading has ended.
        uc.onBackPressed();
        waitFor(() -> server.lastCode.containsKey("unbindphone:" + account.uid) && !uc.getLoadingDialog().isShowing());
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        click(uc, "ll_user_security_phone");
        submitWithCode(uc, "unbindphone:" + account.uid);
        assertEquals("", account.phone);
        waitFor(() -> text(uc, "tv_bind_phone").isEmpty());
    }

    @Test
    public void theBindPhoneScreenShowsEachServerRefusal() throws Exception {
        // An existing account named by the phone number makes binding that number fail with rule3.
        server.addAccount("13900139000", "secret12");
        MTPUsercenterRootAty uc = userCenter();
        click(uc, "ll_user_security_phone");
        fill(uc, "et_phone_num", "13900139000");
        click(uc, "but_send_code");
        waitFor(() -> uc.getString(R.string.mtp_user_center_form_errTxt_rule3).equals(error(uc)));

        fill(uc, "et_phone_num", "13800138000");
        click(uc, "but_send_code");
        String key = "bindphone:" + account.uid + ":13800138000";
        // the send reply, once handled, hides the error row: wait for it before the next reply
        waitFor(() -> server.lastCode.containsKey(key) && !uc.getLoadingDialog().isShowing());
        // Picks a code that differs from the real one: if the real code is 111111 it types 222222,
        // otherwise 111111.
        String wrong = server.lastCode.get(key).equals("111111") ? "222222" : "111111";
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        fill(uc, "et_valid_code", wrong);
        click(uc, "but_submit");
        waitFor(() -> uc.getString(R.string.mtp_user_center_form_errTxt_rule6).equals(error(uc)));
        // The send button stays disabled after a send, which is why later steps re-enable it by
        // hand.
        assertFalse(view(uc, "but_send_code").isEnabled());

        // A negative lifetime makes the correct code already expired, so the test expects rule7.
        server.codeLifetime = -1;
        fill(uc, "et_valid_code", server.lastCode.get(key));
        click(uc, "but_submit");
        waitFor(() -> uc.getString(R.string.mtp_user_center_form_errTxt_rule7).equals(error(uc)));

        server.codeInterval = 0;
        // With no interval but one code per day, a second send the same day gives rule4.
        server.codesPerDay = 1;
        view(uc, "but_send_code").setEnabled(true);
        click(uc, "but_send_code");
        waitFor(() -> uc.getString(R.string.mtp_user_center_form_errTxt_rule4).equals(error(uc)));
        // Limits are restored, and a new number sends once; resending at once, inside the
        // 60-second interval, gives rule5.
        server.codeInterval = 60000;
        server.codesPerDay = 5;
        fill(uc, "et_phone_num", "13700137000");
        click(uc, "but_send_code");
        waitFor(() -> server.lastCode.containsKey("bindphone:" + account.uid + ":13700137000") && !uc.getLoadingDialog().isShowing());
        view(uc, "but_send_code").setEnabled(true);
        click(uc, "but_send_code");
        waitFor(() -> uc.getString(R.string.mtp_user_center_form_errTxt_rule5).equals(error(uc)));
    }

    @Test
    public void bindUserPhoneTellsAGuestOrAnAccountWithAPhoneSo() throws Exception {
        initSdk();
        ZYouSDK.getInstance().login(activity, true);
        awaitLogin();
        ZYouSDK.getInstance().bindUserPhone(activity);
        waitFor(() -> messageDialog() != null);
        // A guest gets rule23 and an account that already has a phone gets rule21; neither starts
        // a new screen.
        assertEquals(activity.getString(R.string.mtp_user_center_form_errTxt_rule23), messageText());
        confirmDialog();

        MtConfig.mtUserInfo.setAcc("player01");
        // The user info is edited directly into a non-guest account that already has a phone.
        MtConfig.mtUserInfo.setLt("0");
        MtConfig.mtUserInfo.setPhone("13800138000");
        ZYouSDK.getInstance().bindUserPhone(activity);
        waitFor(() -> messageDialog() != null);
        assertEquals(activity.getString(R.string.mtp_user_center_form_errTxt_rule21), messageText());
        assertNull(Shadows.shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void aMailAddressIsBoundThenUnbound() throws Exception {
        MTPUsercenterRootAty uc = userCenter();
        click(uc, "ll_user_security_mail");
        fill(uc, "et_bind_mail", "mail.example.com");
        click(uc, "but_send_code");
        // A malformed address leaves the send button enabled, as no send took place.
        assertTrue(view(uc, "but_send_code").isEnabled());
        fill(uc, "et_bind_mail", "mail@example.com");
        click(uc, "but_submit");
        assertEquals(uc.getString(R.string.mtp_register_phone_reg_et_valid_code_empty), error(uc));
        submitWithCode(uc, "bindmail:" + account.uid + ":mail@example.com");
        assertEquals("mail@example.com", account.email);
        waitFor(() -> text(uc, "tv_bind_mail").equals("m****l@example.com"));

        click(uc, "ll_user_security_mail");
        // Unbinding the mail needs only the uid in the code key, and it empties the address on the
        // server.
        submitWithCode(uc, "unbindmail:" + account.uid);
        assertEquals("", account.email);
        waitFor(() -> text(uc, "tv_bind_mail").isEmpty());
    }

    @Test
    public void theRealNameIsSubmittedFromTheUserCentre() throws Exception {
        MTPUsercenterRootAty uc = userCenter();
        click(uc, "ll_user_auth_realname");
        fill(uc, "et_real_name", "Han Meimei");
        fill(uc, "et_idcard", "110101199003077777");
        click(uc, "but_submit");
        waitFor(() -> view(uc, "tv_operate_result") != null);
        // The server records the submitted name, and the page shows the success text.
        assertEquals("Han Meimei", account.realName);
        assertEquals(uc.getString(R.string.mtp_user_center_notify_auth_realname_success), text(uc, "tv_operate_result"));
    }

    @Test
    public void theRecordListsTheServersEntriesPageByPage() throws Exception {
        MTPUsercenterRootAty uc = userCenter();
        for (int i = 1; i <= 20; i++) {
            // Twenty entries whose types alternate by parity.
            account.records.add(new JSONObject().put("type", i % 2 == 0 ? "存入" : "pay").put("charge", i).put("Pay", i)
                    .put("Remark", "order " + i).put("Createtime", "/Date(1700000000000)/"));
        }
        click(uc, "ll_user_charge_record");
        MTPConsumeRecordFragment records = (MTPConsumeRecordFragment) uc.getSupportFragmentManager().findFragmentByTag("consumeRecordFragment");
        ListView list = records == null ? null : records.getListView();
        // The first page shows 15 entries.
        waitFor(() -> records.getListAdapter() != null && records.getListAdapter().getCount() == 15);
        // firstVisible 10 plus 5 visible reaches the total of 15; the idle state after that loads
        // the last 5, making 20.
        records.onScroll(list, 10, 5, 15);
        records.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        waitFor(() -> records.getListAdapter().getCount() == 20);
        assertEquals(View.GONE, view(uc, "iv_empty").getVisibility());
    }

    @Test
    public void anEmptyRecordShowsTheEmptyPicture() throws Exception {
        MTPUsercenterRootAty uc = userCenter();
        click(uc, "ll_user_charge_record");
        waitFor(() -> view(uc, "iv_empty").getVisibility() == View.VISIBLE);
        // With no entries, the empty picture shows and the list box is hidden.
        assertEquals(View.GONE, view(uc, "ll_consume_box").getVisibility());
    }

    @Test
    public void logoutFromTheUserCentreReportsIt() throws Exception {
        MTPUsercenterRootAty uc = userCenter();
        click(uc, "but_logout");
        // Logout reports onLogout() at once and finishes the user centre.
        assertTrue(events.contains("onLogout()"));
        assertTrue(uc.isFinishing());
    }
}
