/*
 * Screen in the user center that removes the phone number bound to the account: it shows the
 * account name and the formatted phone, sends an SMS code to that phone, and submits the code to
 * unbind it. The phone is read from the host activity's user info when the fragment is created,
 * and both the send and submit paths use it. Each request is signed by SignMaker and sent as a GET
 * through HttpUtil, and the server's "code" field is mapped to a message shown in the error row. A
 * successful send starts a once-per-second countdown on the send button through a Handler, and
 * onDestroy cancels any pending tick. A successful submit clears the phone in the shared user info
 * and opens a notify fragment.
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
import com.mirenix.zyousdk.common.ResUtil;
import com.mirenix.zyousdk.common.SignMaker;
import com.mirenix.zyousdk.common.config.HttpContants;
import com.mirenix.zyousdk.common.log.MTPLog;
import com.mirenix.zyousdk.common.ui.BaseFragment;
import com.mirenix.zyousdk.member.ui.MTPUsercenterRootAty;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every cast of root assumes the host is an MTPUsercenterRootAty; the lifecycle hooks, clicks and
 * network callbacks below all call that activity for dialogs, errors and navigation.
 */
public class MTPUnBindPhoneFragment extends BaseFragment {

    private MTPLog log = MTPLog.getInstance();

    private LinearLayout errorHolder;
    private TextView tvError, tvAccount, tvBindPhone;
    private EditText etValidCode;
    private Button btnSendCode;
    private Button btnSubmit;
    private Dialog loadingDialog;
    private Handler handler;
    /**
     * Seconds left in the send-code countdown; it starts at 60 and is reset to 60 once the
     * countdown runs below zero.
     */
    private int recLen;
    /**
     * Static, so every instance of this fragment shares it, and each onFragmentCreate overwrites
     * it with the current user's phone.
     */
    private static String phoneNum;

    /**
     * Views are found by resource name through ResUtil, so a layout rename must be matched here.
     * This must run before initData and initEvent, which use these fields.
     */
    private void initView(View mainView) {
        mainView.setLayoutParams(new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT));

        TextView wrapperBox = ((MTPUsercenterRootAty) root).setBoxTitle(
                "mtp_content_title_user_center_unbind_security_phone",
                mainView.getContext());
        RelativeLayout customizeHolder = mainView
                .findViewById(ResUtil
                        .getId(MTPUsercenterRootAty.boxTitleCenterAreaContainerResName));

        customizeHolder.addView(wrapperBox);

        errorHolder = mainView.findViewById(ResUtil.getId("ll_error_holder"));
        tvError =  mainView.findViewById(ResUtil.getId("tv_error_tips"));
        tvAccount =  mainView.findViewById(ResUtil.getId("tv_user_account"));
        tvBindPhone =  mainView.findViewById(ResUtil.getId("tv_old_bind_phone"));
        etValidCode =  mainView.findViewById(ResUtil.getId("et_valid_code"));
        btnSendCode =  mainView.findViewById(ResUtil.getId("but_send_code"));
        btnSubmit =  mainView.findViewById(ResUtil.getId("but_submit"));
        mainView.findViewById(ResUtil.getId(componentBackName))
                .setOnClickListener(onBackEvt);
        mainView.findViewById(ResUtil.getId(componentCloseName))
                .setOnClickListener(onCloseEvt);
    }

    /**
     * On any failure it reports the error and steps back; if there is no host activity at all, it
     * throws instead, since there is nothing to report through.
     */
    @Override
    protected void onFragmentCreate(Bundle savedInstanceState) {

        try {
            log.d("onCreate");
            loadingDialog = ((MTPUsercenterRootAty)root).getLoadingDialog();
            handler = new Handler();
            recLen = 60;
            // Read once at creation; later changes to the user info are not picked up by phoneNum
            // here.
            phoneNum = ((MTPUsercenterRootAty)root).getUserInfo().getPhone();
            log.i("phoneNum->"+phoneNum);
        } catch (Exception e) {
            e.printStackTrace();
            if (root == null){
                throw new RuntimeException();
            }
            HandleException.showWrong(root, e.toString());
            ((MTPUsercenterRootAty) root).goBack();
        }

    }

    /**
     * Returns null only after a failure has already been reported and navigation back has been
     * requested.
     */
    @Override
    protected View onFragmentCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        try {
            log.d("onCreateView");

            View mainView = inflater.inflate(ResUtil.getLayout("mtp_usercenter_fragment_unbind_phone"), container, false);
            mainView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    ((MTPUsercenterRootAty) root).onTouchEvent(event);
                    // Returning false leaves the touch unconsumed, so the activity only observes
                    // it and the view keeps its normal handling.
                    return false;
                }
            });


            // The order matters: initData and initEvent dereference the fields that initView
            // assigns.
            initView(mainView);
            initData();
            initEvent();
            return mainView;
        } catch (Exception e) {
            e.printStackTrace();
        if (root == null) {
            throw new RuntimeException();
        }
        HandleException.showWrong(root, e.toString());
        ((MTPUsercenterRootAty) root).goBack();
    }

        return null;

    }

    @Override
    protected void onFragmentPause() {
        log.d("onPause");
    }

    @Override
    protected void onFragmentResume(){
        // Refreshing on resume redraws the account and phone labels, for example when this screen
        // is shown again after another fragment.
        initData();
    }

    @Override
    protected void onFragmentClick(View v){
        // Only the two buttons reach this method, because initEvent registers this fragment as
        // their click listener.
        if(v.getId() == ResUtil.getId("but_send_code")){
            sendCode(phoneNum);
            // The code field is cleared on every send tap, even when phone validation stops the
            // request.
            etValidCode.setText("");
        }else if(v.getId() == ResUtil.getId("but_submit")){
            submit(phoneNum,etValidCode.getText().toString().trim());
        }

    }

    @Override
    protected void initData() {
        // The account name comes from getGuluUserInfo, while the phone comes from the value cached
        // in phoneNum.
        tvAccount.setText(((MTPUsercenterRootAty) root).getGuluUserInfo().getUsername());
        tvBindPhone.setText(((MTPUsercenterRootAty)root).formatPhoneNum(phoneNum));
    }

    @Override
    protected void initEvent() {
        // Leaving the code field runs the same check as submit, so a wrong-length code is flagged
        // before the user taps submit.
        etValidCode.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(!hasFocus){
                    validCode(((TextView)v).getText().toString());
                }
            }
        });
        btnSendCode.setOnClickListener(this);
        btnSubmit.setOnClickListener(this);
    }

    //发送验证码按钮点击后触发的倒计时
    private Runnable countDownRunnable = new Runnable() {
        @Override
        public void run() {
            recLen--;
            if(recLen<0){
                recLen = 60;
                btnSendCode.setText(getString(ResUtil.getString("mtp_register_phone_reg_but_send_code_text")));
                btnSendCode.setEnabled(true);
                return;
            }
            log.d("RecLen:"+recLen);
            btnSendCode.setText(getString(ResUtil.getString("mtp_user_center_form_send_code_count_down"))+recLen+"s");
            btnSendCode.setEnabled(false);
            // The loading dialog may still be showing when the countdown starts, so each tick
            // hides it.
            loadingDialog.hide();

            // The runnable re-posts itself. The chain ends only through the reset branch above or
            // removeCallbacks in onDestroy.
            handler.postDelayed(this,1000);
        }
    };

    /**
     * Only the length of 11 and the leading "1" are tested. For example, "12345678901" passes and
     * clears the error row, while a 10-character value shows the rule1 message.
     */
    private boolean validPhone(String phone) {
        if (phone.length() == 11 && phone.startsWith("1")) {
            errorHolder.setVisibility(View.INVISIBLE);
            return true;
        } else {
            ((MTPUsercenterRootAty) root).showError(errorHolder,
                    tvError, getString(ResUtil
                            .getString("mtp_user_center_form_errTxt_rule1")));
            return false;
        }
    }


    /**
     * Empty input and wrong length give different messages. For example, "" shows the "uninput"
     * text, "12345" shows the input-error text, and "123456" hides the error row. The characters
     * themselves are not checked.
     */
    private boolean validCode(String code) {
        if(TextUtils.isEmpty(code)){
            ((MTPUsercenterRootAty) root).showError(errorHolder,
                    tvError, getString(ResUtil
                            .getString("mtp_phone_code_uninput_err_sign")));
            return  false;
        }
        if(code.length()!=6){
            ((MTPUsercenterRootAty) root).showError(errorHolder,
                    tvError, getString(ResUtil
                            .getString("mtp_phone_code_input_err_sign")));
            return  false;
        }
        errorHolder.setVisibility(View.INVISIBLE);
        return true;
    }


    /**
     * 发送验证码
     **/
    private void sendCode(String phone) {
        // An invalid stored phone stops here, before any button state changes or request.
        if (!validPhone(phone)) {
            return;
        }
        String url = HttpContants.getUrl(HttpContants.UNBIND_PHONE_SMS);

        log.d("onClick::unbind_phone_send_code->url: " + url);

        // The button stays disabled and the dialog stays visible until the response arrives.
        btnSendCode.setEnabled(false);
        loadingDialog.show();

        JSONObject params = new JSONObject();
        try {
            // A JSONException is only logged, so the request still goes out with whatever
            // parameters were added.
            params.put("lk", ((MTPUsercenterRootAty) root).getUserInfo().getLk());
            params.put("phone",phone);
        } catch (JSONException e) {
            log.d(e);
        }

        final String send_likn = SignMaker.getSignUrl(params, url, 1);

        log.i("network::send " + send_likn);

        HttpUtil.get(send_likn, new HttpResponseHandler() {
            @Override
            public void onResponse(String url, int httpCode,
                                   String responseStr) throws JSONException {
                log.i("network::response" + "," + "url: " + url + ",httpCode:"
                        + httpCode + ",response:" + responseStr);

                // Any status other than 200 skips the body and shows the connection-failure dialog
                // instead.
                if (httpCode == 200) {
                    log.d("unbind_phone_send_code->response: " + responseStr);

                    JSONObject responseObj = new JSONObject(responseStr);
                    errorHolder.setVisibility(View.INVISIBLE);
                    // getInt throws JSONException when "code" is missing or not a number;
                    // onResponse declares that exception rather than catching it here.
                    switch (responseObj.getInt("code")) {
                        // This returns before the shared cleanup at the end, so the send button
                        // stays disabled until the countdown re-enables it.
                        case 0:
                            loadingDialog.hide();
                            ((MTPUsercenterRootAty) root).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Posted through the activity's UI thread, since the response
                                    // callback may arrive elsewhere, and the first tick comes one
                                    // second after the send succeeds. A page already left gets none.
                                    if (isAdded()) {
                                        handler.postDelayed(countDownRunnable,1000);
                                    }
                                }
                            });
                            return;
                        case -1:
                            ((MTPUsercenterRootAty) root).showError(errorHolder, tvError, getString(ResUtil.getString("mtp_user_center_form_errTxt_rule8")));
                            break;
                        case -2:
                            ((MTPUsercenterRootAty) root).showError(errorHolder, tvError, getString(ResUtil.getString("mtp_user_center_form_errTxt_rule4")));
                            break;

                        case -6:
                            ((MTPUsercenterRootAty) root).showError(errorHolder, tvError, getString(ResUtil.getString("mtp_user_center_form_errTxt_rule5")));

                            break;
                        // Codes not listed above show the server's "msg"; optString yields an
                        // empty string when it is absent.
                        default:
                            ((MTPUsercenterRootAty) root).showError(errorHolder, tvError, responseObj.optString("msg"));
                            break;
                    }
                } else {
                    log.d("network::connect failure.");
                    ((MTPUsercenterRootAty) root).showMTDialog("", getString(ResUtil.getString("tips_network_connection_failure")), "", null);
                }
                // Reached by every outcome except code 0, so the user can tap send again.
                btnSendCode.setEnabled(true);
                loadingDialog.hide();
            }
        });
    }

    /**
     * 提交处理
     **/
    private void submit(String phone,String code) {
        // Phone is checked before code, so only one error shows at a time and the phone error
        // takes priority.
        if(!validPhone(phone)){
            return;
        }
        if(!validCode(code)){
            return ;
        }
        String url = HttpContants.getUrl(HttpContants.UNBIND_PHONE);

        log.d("onClick::unbind_phone->url: " + url);

        // Both buttons are disabled so neither a resend nor a second submit can start while this
        // request is pending.
        btnSendCode.setEnabled(false);
        btnSubmit.setEnabled(false);
        loadingDialog.show();

        JSONObject params = new JSONObject();
        try {
            params.put("lk", ((MTPUsercenterRootAty) root).getUserInfo().getLk());
            params.put("phone",phone);
            params.put("code",code);
        } catch (JSONException e) {
            log.d(e);
        }

        final String send_likn = SignMaker.getSignUrl(params, url, 1);

        log.i("network::send " + send_likn);

        HttpUtil.get(send_likn, new HttpResponseHandler() {
            @Override
            public void onResponse(String url, int httpCode,
                                   String responseStr) throws JSONException {
                log.i("network::response" + "," + "url: " + url + ",httpCode:"
                        + httpCode + ",response:" + responseStr);

                if (httpCode == 200) {
                    log.d("unbind_phone->response: " + responseStr);

                    JSONObject responseObj = new JSONObject(responseStr);
                    errorHolder.setVisibility(View.INVISIBLE);
                    switch (responseObj.getInt("code")) {
                        // On success, the phone in the shared user info is blanked and the notify
                        // fragment takes over. The return skips re-enabling the buttons, since
                        // this screen is being left.
                        case 0:
                            loadingDialog.hide();
                            ((MTPUsercenterRootAty) root).getUserInfo().setPhone("");
                            ((MTPUsercenterRootAty) root).jumpNotifyFragment("n2", 0, getString(ResUtil.getString("mtp_user_center_notify_unbind_phone_success")));
                            return;
                        case -1:
                            ((MTPUsercenterRootAty) root).showError(errorHolder, tvError, getString(ResUtil.getString("mtp_user_center_form_errTxt_rule1")));
                            break;
                        case -3:
                            ((MTPUsercenterRootAty) root).showError(errorHolder, tvError, getString(ResUtil.getString("mtp_user_center_form_errTxt_rule6")));
                            break;
                        // This server code has its own message, alongside -1 and -3.
                        case 91004:
                            ((MTPUsercenterRootAty) root).showError(errorHolder, tvError, getString(ResUtil.getString("mtp_user_center_form_errTxt_rule7")));
                            break;
                        default:
                            ((MTPUsercenterRootAty) root).showError(errorHolder, tvError, responseObj.optString("msg"));
                            break;
                    }
                } else {
                    log.d("network::connect failure.");
                    ((MTPUsercenterRootAty) root).showMTDialog("", getString(ResUtil.getString("tips_network_connection_failure")), "", null);
                }
                // Re-enabled after any failure so the user can correct the code or request a new
                // one.
                btnSendCode.setEnabled(true);
                btnSubmit.setEnabled(true);
                loadingDialog.hide();
            }
        });
    }

    /**
     * Steps back within the user center rather than closing it.
     */
    private MTClickListener onBackEvt = new MTClickListener() {
        @Override
        public void onMTClick(View v) {
            if (root != null) {
                // Back and close only act when the fragment is resumed, so taps in other lifecycle
                // states are ignored.
                if (mFragmentStatus == STATUS_ONRESUME) {
                    ((MTPUsercenterRootAty) root).goBack();
                }
            }
        }
    };

    /**
     * Finishes the whole host activity, under the same resumed-only rule as the back button.
     */
    private MTClickListener onCloseEvt = new MTClickListener() {
        @Override
        public void onMTClick(View v) {
            if (root != null) {
                if (mFragmentStatus == STATUS_ONRESUME) {
                    ((MTPUsercenterRootAty) root).finish();
                }
            }
        }
    };

    /**
     * Removing pending ticks stops countDownRunnable from touching the button after the fragment
     * is destroyed.
     */
    @Override
    public void onDestroy() {
        log.i("...destroy");
        handler.removeCallbacks(countDownRunnable);
        super.onDestroy();
    }
}
