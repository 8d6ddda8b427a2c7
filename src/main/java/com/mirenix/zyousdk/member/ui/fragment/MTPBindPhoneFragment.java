/*
 * Drives a user-center screen where the signed-in user enters a phone number, requests an SMS code
 * and submits both to bind the number. During view creation, initView looks up the views, initData
 * fills them and initEvent wires them, in that order. Clicks reach onFragmentClick, which routes
 * to sendCode or submit. Both network paths validate input locally, lock buttons, show the
 * borrowed loading dialog and send a signed GET whose JSON code field picks the message shown. A
 * successful send starts a one-second countdown on a Handler, and recLen, the countdown's state,
 * also tells submit whether the send button may be re-enabled.
 */
package com.mirenix.zyousdk.member.ui.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mirenix.utils.HandleException;
import com.mirenix.utils.HttpResponseHandler;
import com.mirenix.utils.HttpUtil;
import com.mirenix.utils.MTClickListener;
import com.mirenix.zyousdk.ZYouSDK;
import com.mirenix.zyousdk.common.ResUtil;
import com.mirenix.zyousdk.common.SignMaker;
import com.mirenix.zyousdk.common.config.HttpContants;
import com.mirenix.zyousdk.common.log.MTPLog;
import com.mirenix.zyousdk.common.ui.BaseFragment;
import com.mirenix.zyousdk.member.ui.MTPUsercenterRootAty;

import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * 功能概述：绑定手机页面
 *
 */
public class MTPBindPhoneFragment extends BaseFragment {

    private MTPLog log = MTPLog.getInstance();

    /**
     * Taken from the host activity rather than created here; shown before each request and hidden
     * by responses and by every countdown tick.
     */
    private Dialog loadingDialog;

    /**
     * Created in onFragmentCreate and used only to schedule countDownRunnable and to cancel it.
     */
    private Handler handler;
    /**
     * Seconds left on the resend countdown; 60 means idle, because the runnable restores 60 when
     * it runs out and submit checks for that value.
     */
    private int recLen;
    private LinearLayout errorHolder;
    private TextView tvError;
    private TextView tvAccount;
    private EditText etPhone;
    private EditText etValidCode;
    private Button btnSendCode;
    private Button btnSubmit;

    /**
     * A failed cast of the activity leaves root unassigned and jumps to the catch block, which
     * throws a RuntimeException when root is null and otherwise shows the error and goes back.
     */
    @Override
    protected void onFragmentCreate(Bundle savedInstanceState) {
        try {
            log.d("onCreate");
            root = (MTPUsercenterRootAty) getActivity();
            loadingDialog = ((MTPUsercenterRootAty) root).getLoadingDialog();
            handler = new Handler();
            // Starting value of the countdown; countDownRunnable restores the same 60 when the
            // countdown ends.
            recLen = 60;
        } catch (Exception e) {
            e.printStackTrace();
            if (null == root){
                throw new RuntimeException();
            }
            HandleException.showWrong(root, e.toString());
            ((MTPUsercenterRootAty) root).goBack();
        }
    }

    @Override
    protected View onFragmentCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            log.d("onCreateView");
            // The layout is resolved by resource name through ResUtil, so a layout with that name
            // must exist.
            View view = inflater.inflate(ResUtil.getLayout("mtp_usercenter_fragment_bind_phone"), container, false);
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    // Passes every touch on the page to the host activity and returns false, so
                    // the view's own touch handling still runs.
                    root.onTouchEvent(motionEvent);
                    return false;
                }
            });
            // Order matters: initData and initEvent use the views that initView assigns.
            initView(view);
            initData();
            initEvent();
            return view;
        } catch (Exception e) {
            e.printStackTrace();
            if (null == root){
                throw new RuntimeException();
            }
            HandleException.showWrong(root, e.toString());
            ((MTPUsercenterRootAty) root).goBack();
            // Returning null leaves the fragment without a view while the activity goes back.
            return null;
        }
    }

    @Override
    public void onDestroy() {
        log.i("...destroy");
        // Drops any pending countdown tick so the runnable cannot touch the send button after the
        // fragment is destroyed.
        handler.removeCallbacks(countDownRunnable);
        super.onDestroy();
    }
    @Override
    protected void onFragmentPause() {
        log.d("onPause");
    }

    @Override
    protected void onFragmentResume() {
        // Re-reads the username on each resume, so the account line is refreshed whenever the page
        // comes back.
        initData();
    }

    @Override
    protected void onFragmentClick(View v) {
        try {
            // IDs are looked up by the same resource names that initView uses to find the buttons.
            if (v.getId() == ResUtil.getId("but_send_code")){
                sendCode(etPhone.getText().toString().trim());
                // Clears any typed code on every send attempt, even when phone validation fails
                // and no request goes out.
                etValidCode.setText("");
            } else if (v.getId() == ResUtil.getId("but_submit")){
                submit(etPhone.getText().toString().trim(), etValidCode.getText().toString().trim());
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (null == root){
                throw new RuntimeException();
            }
            HandleException.showWrong(root, e.toString());
            ((MTPUsercenterRootAty) root).goBack();
        }
    }

    @Override
    protected void initData(){
        // The username comes from getGuluUserInfo, while the requests read the login key from
        // getUserInfo; these are two separate accessors on the activity.
        tvAccount.setText(((MTPUsercenterRootAty) root).getGuluUserInfo().getUsername());
    }

    @Override
    protected void initEvent(){
        etPhone.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // Runs on focus loss so errors appear as the user moves on; the result is ignored
                // here because sendCode and submit validate again.
                if (!hasFocus) {
                    TextView t = (TextView) view;
                    String phone = t.getText().toString();
                    validPhone(phone);
                }
            }
        });

        etValidCode.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus) {
                    TextView t = (TextView) view;
                    String code = t.getText().toString();
                    validCode(code);
                }
            }
        });

        btnSendCode.setOnClickListener(this);
        btnSubmit.setOnClickListener(this);
    }

    private void initView(View rootView){
        //inject M-Title
        RelativeLayout.LayoutParams lpCtt = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT
        );
        // Makes the inflated view fill its RelativeLayout parent whatever sizes the layout file
        // declares.
        rootView.setLayoutParams(lpCtt);
        RelativeLayout rlCnt = (RelativeLayout) rootView.findViewById(ResUtil.getId(MTPUsercenterRootAty.boxTitleCenterAreaContainerResName));
        // Builds the title view from a string resource name and adds it to the centre title
        // container found through the activity's shared resource name.
        View title = ((MTPUsercenterRootAty) root).setBoxTitle("mtp_content_title_user_center_modify_security_phone", rootView.getContext());
        rlCnt.addView(title);
        errorHolder = (LinearLayout) rootView.findViewById(ResUtil.getId("ll_error_holder"));
        tvError = (TextView) rootView.findViewById(ResUtil.getId("tv_error_tips"));
        tvAccount = (TextView) rootView.findViewById(ResUtil.getId("tv_user_account"));
        etPhone = (EditText) rootView.findViewById(ResUtil.getId("et_phone_num"));
        etValidCode = (EditText) rootView.findViewById(ResUtil.getId("et_valid_code"));
        btnSendCode = (Button) rootView.findViewById(ResUtil.getId("but_send_code"));
        btnSubmit = (Button) rootView.findViewById(ResUtil.getId("but_submit"));

        ((MTPUsercenterRootAty) root).focusAndShowInput(etPhone);

        // componentBackName and componentCloseName come from the base class; the layout must
        // contain both views or setOnClickListener fails on null.
        View componentBack = rootView.findViewById(ResUtil.getId(componentBackName));
        componentBack.setOnClickListener(onBackEvt);

        View componentClose = rootView.findViewById(ResUtil.getId(componentCloseName));
        componentClose.setOnClickListener(onCloseEvt);
    }

    private MTClickListener onBackEvt = new MTClickListener() {
        @Override
        public void onMTClick(View v) {
            // Back works only when the fragment is resumed and root is set. Taps in any other state
            // are ignored.
            if (root != null && mFragmentStatus == STATUS_ONRESUME) {
                ((MTPUsercenterRootAty) root).goBack();
            }
        }
    };

    private MTClickListener onCloseEvt = new MTClickListener() {
        @Override
        public void onMTClick(View v) {
            if (root != null && mFragmentStatus == STATUS_ONRESUME) {
                // Unlike back, close finishes the whole host activity rather than stepping back
                // one page, under the same resumed-and-attached guard.
                root.finish();
            }
        }
    };

    /**
     * Shared by both validators and recompiled on every call, so it holds whichever pattern ran
     * last.
     */
    private Pattern pattern;
    /**
     * 验证手机号格式
     */
    private boolean validPhone(String phoneNumber) {
        if (TextUtils.isEmpty(phoneNumber)) {
            ((MTPUsercenterRootAty) root).showError(errorHolder, tvError, getString(ResUtil.getString("mpt_phone_uninput_err_sign")));
            return false;
        }
        // Accepts a 1 followed by ten digits, optionally after one leading 0: an 11-digit entry
        // starting with 1 passes, as does the same with a leading 0, while 10 digits, spaces or a
        // plus sign fail.
        pattern = Pattern.compile("^0?(1)[0-9]{10}$");
        if (!pattern.matcher(phoneNumber).matches()) {
            ((MTPUsercenterRootAty) root).showError(errorHolder, tvError, getString(ResUtil.getString("mpt_register_phone_wrong")));
            return false;
        }
        // INVISIBLE keeps the error row's space in the layout, so the form does not shift as
        // errors come and go.
        errorHolder.setVisibility(View.INVISIBLE);
        return true;
    }

    /**
     * 验证验证码格式
     */
    private boolean validCode(String code) {
        if (TextUtils.isEmpty(code)) {
            ((MTPUsercenterRootAty) root).showError(errorHolder, tvError, getString(ResUtil.getString("mtp_register_phone_reg_et_valid_code_empty")));
            return false;
        }
        // Exactly six digits 0 to 9: 123456 passes, while 12345, 1234567 or 12a456 fail.
        pattern = Pattern.compile("^\\d{6}$");
        if (!pattern.matcher(code).matches()) {
            ((MTPUsercenterRootAty) root).showError(errorHolder, tvError, getString(ResUtil.getString("mtp_register_phone_errTxt_rule1")));
            return false;
        }
        errorHolder.setVisibility(View.INVISIBLE);
        return true;
    }

    /**
     * Each run subtracts one and reschedules itself a second later. From 60 the first tick shows
     * 59s and counting reaches 0s; the next tick takes recLen to -1, restores 60, the original
     * label and the enabled state, and stops rescheduling, so the button stays locked about 61
     * seconds.
     */
    private Runnable countDownRunnable = new Runnable() {
        @Override
        public void run() {
            recLen--;
            if (recLen < 0) {
                recLen = 60;
                btnSendCode.setText(getString(ResUtil.getString("mtp_register_phone_reg_but_send_code_text")));
                btnSendCode.setEnabled(true);
            } else {
                log.d("RecLen:" + recLen);
                btnSendCode.setText(getString(ResUtil.getString("mtp_user_center_form_send_code_count_down")) + recLen + "s");
                btnSendCode.setEnabled(false);
                // Hidden on every tick, so the dialog stays closed for the whole countdown.
                loadingDialog.hide();
                handler.postDelayed(this, 1000);
            }
        }
    };

    /**
     * 绑定手机，向手机发送验证码
     */
    private void sendCode(String phone) {
        // Invalid input returns before the button is disabled, so there is nothing to restore.
        if (!validPhone(phone)) {
            return;
        }
        String sendCodeUrl = HttpContants.getUrl(HttpContants.BIND_PHONE_SMS);
        log.d("onClick::bind_phone_send_code->url: " + sendCodeUrl);
        // Locked before the request to block repeat sends; the end of the callback unlocks it on
        // every path except success.
        btnSendCode.setEnabled(false);
        loadingDialog.show();
        JSONObject mtJson = new JSONObject();
        try {
            // A JSONException while filling the body is only logged, and the request still goes
            // out with the fields added so far.
            mtJson.put("lk", ((MTPUsercenterRootAty) root).getUserInfo().getLk());
            mtJson.put("phone", phone);
        } catch (JSONException e) {
            log.d(e);
        }
        // SignMaker turns the JSON fields and URL into the final signed GET URL, which is also
        // what gets logged.
        String reqParams = SignMaker.getSignUrl(mtJson, sendCodeUrl, 1);
        log.i("network::send " + reqParams);
        HttpUtil.get(reqParams,
                new HttpResponseHandler() {
                    @Override
                    public void onResponse(String url, int httpCode, String httpRes) throws JSONException {
                        try {
                            log.i("network::response,url: " + url + ",httpCode:" + httpCode + ",response:" + httpRes);
                            // Any status other than 200 is shown as a connection failure, whatever
                            // the body holds.
                            if (httpCode == 200) {
                                log.d("bind_phone_send_code->response: " + httpRes);
                                JSONObject json = new JSONObject(httpRes);
                                errorHolder.setVisibility(View.INVISIBLE);
                                // getInt throws when code is missing or not numeric, which sends
                                // control to the catch block below.
                                int errorCode = json.getInt("code");
                                switch (errorCode) {
                                    case 0: {
                                        errorHolder.setVisibility(View.INVISIBLE);
                                        loadingDialog.hide();
                                        //关键代码: Only the original thread that created a view hierarchy can touch its views.
                                        root.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // The first tick is delayed by one second, so the
                                                // button keeps the send-in-progress state until the
                                                // countdown text appears. One chain runs at a time.
                                                handler.removeCallbacks(countDownRunnable);
                                                if (isAdded()) { // a page already left gets no countdown
                                                    handler.postDelayed(countDownRunnable, 1000);
                                                }
                                            }
                                        });
                                        // the countdown keeps the send button disabled
                                        return;
                                    }
                                    // Known negative codes map to fixed messages, and focus
                                    // returns to the phone field so it can be corrected.
                                    case -1: {
                                        etPhone.requestFocus();//获得焦点
                                        ((MTPUsercenterRootAty) root).showError(errorHolder, tvError, getString(ResUtil.getString("mtp_user_center_form_errTxt_rule3")));
                                        break;
                                    }
                                    case -2: {
                                        etPhone.requestFocus();//获得焦点
                                        ((MTPUsercenterRootAty) root).showError(errorHolder, tvError, getString(ResUtil.getString("mtp_user_center_form_errTxt_rule4")));
                                        break;
                                    }
                                    case -6: {
                                        etPhone.requestFocus();//获得焦点
                                        ((MTPUsercenterRootAty) root).showError(errorHolder, tvError, getString(ResUtil.getString("mtp_user_center_form_errTxt_rule5")));
                                        break;
                                    }
                                    // Unlisted codes show the server's msg text as it arrives.
                                    default: {
                                        etPhone.requestFocus();//获得焦点
                                        ((MTPUsercenterRootAty) root).showError(errorHolder, tvError, json.optString("msg"));
                                    }
                                }
                            }
                            else {
                                log.d("network::connect failure.");
                                ((MTPUsercenterRootAty) root).showMTDialog(
                                        "",
                                        getString(ResUtil.getString("tips_network_connection_failure")),
                                        "",
                                        null
                                );
                            }
                        } catch (Exception e) {
                            // After the error is shown and the page goes back, the button and
                            // dialog below are still reset.
                            e.printStackTrace();
                            if (null == root){
                                throw new RuntimeException();
                            }
                            HandleException.showWrong(root, e.toString());
                            ((MTPUsercenterRootAty) root).goBack();
                        }
                        // Reached on every non-success path, so resend is unlocked because no
                        // countdown was started.
                        btnSendCode.setEnabled(true);
                        loadingDialog.hide();
                    }
                });
    }

    /**
     * 提交手机和验证码
     */
    private void submit(String phone, String validCode) {
        // Phone is checked before code, so a bad phone is reported first and the code check is
        // skipped.
        if (!validPhone(phone)) {
            return;
        }
        if (!validCode(validCode)) {
            return;
        }
        String bindPhoneUrl = HttpContants.getUrl(HttpContants.BIND_PHONE);
        log.d("onClick::bind_phone->url: " + bindPhoneUrl);
        // Both buttons stay locked while the bind request is pending.
        btnSendCode.setEnabled(false);
        btnSubmit.setEnabled(false);
        loadingDialog.show();
        JSONObject mtJson = new JSONObject();
        try {
            mtJson.put("lk", ((MTPUsercenterRootAty) root).getUserInfo().getLk());
            mtJson.put("phone", phone);
            // Sends the same login key and phone fields as sendCode, plus the entered code.
            mtJson.put("code", validCode);
        } catch (JSONException e) {
            log.d(e);
        }
        String reqParams = SignMaker.getSignUrl(mtJson, bindPhoneUrl, 1);
        log.i("network::send " + reqParams);
        HttpUtil.get(reqParams,
                new HttpResponseHandler() {
                    @Override
                    public void onResponse(String url, int httpCode, String httpRes) throws JSONException {
                        log.i("network::response,url: " + url + ",httpCode:" + httpCode + ",response:" + httpRes);
                        if (httpCode == 200) {
                            log.d("bind_phone->response: " + httpRes);
                            JSONObject json = new JSONObject(httpRes);
                            errorHolder.setVisibility(View.INVISIBLE);
                            // The code field picks the branch; success returns early and skips the
                            // button reset at the end.
                            int errorCode = json.getInt("code");
                            switch (errorCode) {
                                case 0: {
                                    // Notifies the SDK's global callback with the raw phone before
                                    // the local user record is updated with the formatted number.
                                    ZYouSDK._callback.onBind(4, phone);
                                    loadingDialog.hide();
                                    ((MTPUsercenterRootAty) root).getUserInfo().setPhone(((MTPUsercenterRootAty) root).formatPhoneNum(phone));
                                    ((MTPUsercenterRootAty) root).jumpNotifyFragment("n1", 0, getString(ResUtil.getString("mtp_user_center_notify_bind_phone_success")));
                                    // Returns with both buttons still locked after handing off to
                                    // jumpNotifyFragment with the success message.
                                    return;
                                }
                                case -1: {
                                    etPhone.requestFocus();//获得焦点
                                    ((MTPUsercenterRootAty) root).showError(errorHolder, tvError, getString(ResUtil.getString("mtp_user_center_form_errTxt_rule1")));
                                    break;
                                }
                                case -3: {
                                    etPhone.requestFocus();//获得焦点
                                    ((MTPUsercenterRootAty) root).showError(errorHolder, tvError, getString(ResUtil.getString("mtp_user_center_form_errTxt_rule6")));
                                    break;
                                }
                                // 91004 is handled like the negative codes, with its own fixed
                                // message and focus on the phone field.
                                case 91004: {
                                    etPhone.requestFocus();//获得焦点
                                    ((MTPUsercenterRootAty) root).showError(errorHolder, tvError, getString(ResUtil.getString("mtp_user_center_form_errTxt_rule7")));
                                    break;
                                }
                                default: {
                                    etPhone.requestFocus();//获得焦点
                                    ((MTPUsercenterRootAty) root).showError(errorHolder, tvError, json.optString("msg"));
                                }
                            }
                        }
                        else {
                            // A non-200 reply shows the network dialog and then falls through to
                            // the button reset below.
                            log.d("network::connect failure.");
                            ((MTPUsercenterRootAty) root).showMTDialog(
                                    "",
                                    getString(ResUtil.getString("tips_network_connection_failure")),
                                    "",
                                    null
                            );
                        }
                        // Re-enables both buttons on every path except success, so a failed bind
                        // can be submitted again; the send button waits for a running countdown.
                        btnSendCode.setEnabled(recLen == 60);
                        btnSubmit.setEnabled(true);
                        loadingDialog.hide();
                    }
                });
    }
}
