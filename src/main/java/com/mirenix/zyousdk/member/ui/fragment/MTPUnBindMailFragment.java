/*
 * Runs the user-center screen for unbinding the security mail: it shows the username and a masked
 * mail, requests an emailed verification code, then submits that code to unbind. onFragmentCreate
 * gets the activity's loading dialog and a Handler and sets the countdown to 60, and
 * onFragmentCreateView inflates the layout and calls initView, initData and initEvent in that
 * order. Clicks reach onFragmentClick, which calls sendCode or submit; each sends a signed GET
 * request and maps the response code to UI. A successful sendCode starts countDownRunnable on the
 * shared handler, and onDestroy removes it.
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
import com.mirenix.utils.Utils;
import com.mirenix.zyousdk.common.ResUtil;
import com.mirenix.zyousdk.common.SignMaker;
import com.mirenix.zyousdk.common.config.HttpContants;
import com.mirenix.zyousdk.common.log.MTPLog;
import com.mirenix.zyousdk.common.ui.BaseFragment;
import com.mirenix.zyousdk.member.ui.MTPUsercenterRootAty;

import org.json.JSONException;
import org.json.JSONObject;

public class MTPUnBindMailFragment extends BaseFragment {
    private MTPLog             log              = MTPLog.getInstance();
    private TextView           tvError;
    private LinearLayout       errorHolder;
    private Button             btnSubmit;
    private Button             btnSendCode;
    private Dialog             loadingDialog;
    private Handler            handler;
    private TextView           tvAccount, tvMail;
    private EditText           etValidCode;

    private MTClickListener onBackEvt = new MTClickListener() {

        @Override
        public void onMTClick(View v) {
            // Back and close respond only while the fragment is resumed, so taps in any other state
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
                ((MTPUsercenterRootAty) root).finish();
            }

        }
    };

    /**
     * 初始化
     */
    private void initView(View v) {
        // Makes the inflated root fill its parent, since the inflate call does not attach it to
        // the container.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        v.setLayoutParams(lp);
        RelativeLayout boxTitleContainer = (RelativeLayout) v
                .findViewById(ResUtil.getId(MTPUsercenterRootAty.boxTitleCenterAreaContainerResName));
        // The activity builds the title view from the string resource name, and it is added to
        // this layout's title area.
        boxTitleContainer.addView(((MTPUsercenterRootAty) root)
                .setBoxTitle("mtp_content_title_user_center_unbind_security_mail", v.getContext()));

        errorHolder = (LinearLayout) v.findViewById(ResUtil.getId("ll_error_holder"));
        tvError = (TextView) v.findViewById(ResUtil.getId("tv_error_tips"));
        tvAccount = (TextView) v.findViewById(ResUtil.getId("tv_user_account"));
        tvMail = (TextView) v.findViewById(ResUtil.getId("tv_user_mail"));
        btnSubmit = (Button) v.findViewById(ResUtil.getId("but_submit"));
        etValidCode = (EditText) v.findViewById(ResUtil.getId("et_valid_code"));
        btnSendCode = (Button) v.findViewById(ResUtil.getId("but_send_code"));

        // 后退按钮
        View componentBack = v.findViewById(ResUtil.getId(componentBackName));
        componentBack.setOnClickListener(onBackEvt);
        // 关闭按钮
        View componentClose = v.findViewById(ResUtil.getId(componentCloseName));
        componentClose.setOnClickListener(onCloseEvt);
    }

    @Override
    protected void onFragmentCreate(Bundle savedInstanceState) {
        try {
            log.d("onCreate");
            // The loading dialog belongs to the activity, so this fragment only shows and hides a
            // shared instance.
            loadingDialog = ((MTPUsercenterRootAty) root).getLoadingDialog();
            handler = new Handler();
            // Seconds the send-code button stays locked after a successful request;
            // countDownRunnable counts it down and then resets it.
            recLen = 60;
        } catch (Exception e) {
            e.printStackTrace();
            // Without an activity no error can be shown, so the failure is rethrown; otherwise the
            // error is shown and the user is sent back a page.
            if (root == null) {
                throw new RuntimeException();
            } else {
                HandleException.showWrong(root, e.toString());
                ((MTPUsercenterRootAty) root).goBack();
            }
        }
    }

    @Override
    protected View onFragmentCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            log.d("onCreateView");
            String resLayoutName = "mtp_usercenter_fragment_unbind_mail";
            View v = inflater.inflate(ResUtil.getLayout(resLayoutName), container, false);
            // Touches on the page are forwarded to the activity, and returning false leaves the
            // event unconsumed so the view's normal handling still runs.
            v.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    ((MTPUsercenterRootAty) root).onTouchEvent(event);
                    return false;
                }
            });
            // initView must run first because initData and initEvent use the views it looks up.
            initView(v);
            initData();
            initEvent();
            return v;
        } catch (Exception e) {
            e.printStackTrace();
            if (root == null) {
                throw new RuntimeException();
            } else {
                HandleException.showWrong(root, e.toString());
                ((MTPUsercenterRootAty) root).goBack();
            }
            // Reached only after the error has been shown and goBack was called.
            return null;
        }
    }

    @Override
    protected void onFragmentPause() {
        log.d("onPause");
    }

    @Override
    protected void onFragmentResume() {
        // Refreshes the account and mail text each time the page resumes, so it matches the
        // activity's current user info.
        initData();
    }

    @Override
    protected void onFragmentClick(View v) {
        // The send button is matched by reference and submit by resource id. Sending a new code
        // also clears any code already typed.
        if (v == btnSendCode) {
            sendCode();
            etValidCode.setText("");
        } else if (v.getId() == ResUtil.getId("but_submit")) {
            submit();
        }
    }

    @Override
    protected void initData() {
        // The username and the mail come from two different user-info objects on the activity.
        tvAccount.setText(((MTPUsercenterRootAty) root).getGuluUserInfo().getUsername());

        String mail = ((MTPUsercenterRootAty) root).getUserInfo().getMail();
        int j_pos = mail.indexOf("@");
        if (j_pos > 0) {
            String formart_mail = String.format("%s****%s", mail.substring(0, 1), mail.substring(j_pos - 1, mail.length()));
            tvMail.setText(formart_mail);
        }
    }

    @Override
    protected void initEvent() {
        btnSubmit.setOnClickListener(this);
        btnSendCode.setOnClickListener(this);
    }

    /**
     * 校验邮箱
     */
    private boolean validInput(String mail) {
        int index = mail.indexOf("@");
        if (index > 0) {
            String localAccount = mail.substring(0, index);
            if (localAccount.length() >= 3) {
                if (Utils.isEmailFormart(mail)) {
                    errorHolder.setVisibility(View.INVISIBLE);
                    return true;
                } else {
                    ((MTPUsercenterRootAty) root).showError(errorHolder, tvError,
                            getString(ResUtil.getString("mtp_user_center_form_errTxt_rule11")));
                    return false;
                }
            } else {
                ((MTPUsercenterRootAty) root).showError(errorHolder, tvError,
                        getString(ResUtil.getString("mtp_user_center_form_errTxt_rule11")));
                return false;
            }
        } else {
            ((MTPUsercenterRootAty) root).showError(errorHolder, tvError,
                    getString(ResUtil.getString("mtp_user_center_form_errTxt_rule11")));
            return false;
        }
    }

    /**
     * 校验验证码
     */
    private boolean validCode(String code) {
        // An empty code and a code of the wrong length get different messages. Only exactly five
        // characters pass, so "1234" and "123456" are rejected.
        if (TextUtils.isEmpty(code)) {
            ((MTPUsercenterRootAty) root).showError(errorHolder, tvError,
                    getString(ResUtil.getString("mtp_phone_code_uninput_err_sign")));
            return false;
        } else if (code.length() != 5) {
            ((MTPUsercenterRootAty) root).showError(errorHolder, tvError,
                    getString(ResUtil.getString("mtp_phone_code_input_err_sign")));
            return false;
        } else {
            errorHolder.setVisibility(View.INVISIBLE);
            return true;
        }
    }

    /**
     * 发送验证吗
     */
    private void sendCode() {
        // The address sent is the text shown in tvMail, which is the masked form built in
        // initData.
        final String account = tvMail.getText().toString().trim();
        String api = HttpContants.getUrl(HttpContants.UNBIND_MAIL_SEND_CODE);

        log.d("onClick::unbind_mail_send_code->url: " + api);
        // The button stays disabled while the request runs. Error paths re-enable it at the end of
        // the callback; success leaves it to the countdown.
        btnSendCode.setEnabled(false);
        loadingDialog.show();
        JSONObject postData = new JSONObject();
        try {
            // The signed URL carries the activity user's lk together with the address.
            postData.put("lk", ((MTPUsercenterRootAty) root).getUserInfo().getLk());
            postData.put("email", account);
        } catch (JSONException e) {
            log.d(e);
        }
        String _api = SignMaker.getSignUrl(postData, api, 1);
        log.i("network::send " + _api);
        HttpUtil.get(_api, new HttpResponseHandler() {

            @Override
            public void onResponse(String url, int resCode, String response) throws JSONException {
                log.i("network::response,url: " + url + ",httpCode:" + resCode + ",response:" + response);
                if (resCode == 200) {
                    log.d("unbind_phone_send_code->response: " + response);
                    JSONObject jo = new JSONObject(response);
                    // Any old error is cleared before the response code decides what to show.
                    errorHolder.setVisibility(View.INVISIBLE);
                    // Code 0 is success. Codes -2, -1 and -6 map to local rule messages, and any
                    // other code shows the server's own "msg" text.
                    switch (jo.getInt("code")) {
                    case 0:
                        loadingDialog.hide();
                        ((MTPUsercenterRootAty) root).runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                if (isAdded()) { // a page already left gets no countdown
                                    handler.postDelayed(countDownRunnable, 1000);
                                }
                            }
                        });
                        // Returning here skips the re-enable below, so the button stays locked
                        // until the countdown ends.
                        return;
                    case -2:
                        ((MTPUsercenterRootAty) root).showError(errorHolder, tvError, getString(ResUtil.getString("mtp_user_center_form_errTxt_rule4")));
                        break;
                    case -1:
                        ((MTPUsercenterRootAty) root).showError(errorHolder, tvError, getString(ResUtil.getString("mtp_user_center_form_errTxt_rule8")));
                        break;
                    case -6:
                        ((MTPUsercenterRootAty) root).showError(errorHolder, tvError, getString(ResUtil.getString("mtp_user_center_form_errTxt_rule5")));
                        break;
                    default:
                        ((MTPUsercenterRootAty) root).showError(errorHolder, tvError, jo.optString("msg"));
                        break;
                    }

                } else {
                    log.d("network::connect failure.");
                    ((MTPUsercenterRootAty) root).showMTDialog("", getString(ResUtil.getString("tips_network_connection_failure")), "", null);
                }
                btnSendCode.setEnabled(true);
                loadingDialog.hide();
            }
        });
    }

    /**
     * 提交解绑邮箱申请
     */
    private void submit() {
        String account = tvMail.getText().toString().trim();
        String code = etValidCode.getText().toString().trim();

        // A bad code stops the request before the button is disabled, so the user can correct it
        // right away.
        if (!validCode(code)) {
            return;
        }

        String api = HttpContants.getUrl(HttpContants.UNBIND_MAIL);
        log.d("onClick::unbind_mail->url: " + api);
        btnSubmit.setEnabled(false);
        loadingDialog.show();
        JSONObject postData = new JSONObject();
        try {
            postData.put("lk", ((MTPUsercenterRootAty) root).getUserInfo().getLk());
            // Unlike sendCode, which sends the address under "email", this request sends it under
            // "mail" together with the code.
            postData.put("mail", account);
            postData.put("code", code);
        } catch (JSONException e) {
            log.d(e);
        }
        String _api = SignMaker.getSignUrl(postData, api, 1);
        log.i("network::send " + _api);
        HttpUtil.get(_api, new HttpResponseHandler() {

            @Override
            public void onResponse(String url, int resCode, String response) throws JSONException {
                log.i("network::response,url: " + url + ",httpCode:" + resCode + ",response:" + response);
                if (resCode == 200) {
                    log.d("unbind_mail->response: " + response);
                    JSONObject jo = new JSONObject(response);
                    // On success the dialog is hidden and the activity moves to its notify page
                    // with the success message. Returning skips the re-enable, so the submit
                    // button stays disabled.
                    if (jo.getInt("code") == 0) {
                        loadingDialog.hide();
                        ((MTPUsercenterRootAty) root).jumpNotifyFragment("n5", 0,
                                getString(ResUtil.getString("mtp_user_center_notify_unbind_mail_success")));
                        return;
                    } else {
                        ((MTPUsercenterRootAty) root).showMTDialog("", jo.optString("msg"), "", null);
                    }
                } else {
                    log.d("network::connect failure.");
                    ((MTPUsercenterRootAty) root).showMTDialog("", getString(ResUtil.getString("tips_network_connection_failure")), "", null);
                }
                btnSubmit.setEnabled(true);
                loadingDialog.hide();
            }
        });
    }

    /**
     * Shared by onFragmentCreate, which sets it to 60, and countDownRunnable, which lowers it once
     * per tick.
     */
    private int recLen;
    private Runnable countDownRunnable = new Runnable() {

        @Override
        public void run() {
            // Starting from 60, the ticks show 59s down to 0s. The 61st tick takes recLen to -1,
            // resets it to 60, restores the button text and enables the button.
            recLen--;
            if (recLen < 0) {
                recLen = 60;
                btnSendCode.setText(getString(ResUtil.getString("mtp_register_phone_reg_but_send_code_text")));
                btnSendCode.setEnabled(true);
            } else {
                log.d("RecLen:" + recLen);
                btnSendCode.setText(getString(ResUtil.getString("mtp_user_center_form_send_code_count_down")) + recLen + "s");
                btnSendCode.setEnabled(false);
                loadingDialog.hide();
                // The runnable reposts itself every second until the reset branch stops the chain.
                handler.postDelayed(this, 1000);
            }
        }
    };

    @Override
    public void onDestroy() {
        log.i("...destroy");
        // Removing pending ticks keeps the runnable from touching this fragment's views after it
        // is destroyed.
        handler.removeCallbacks(countDownRunnable);
        super.onDestroy();
    }
}
