/*
 * Runs the mail step of password recovery. The screen gets the account and mail from its
 * arguments, asks the server to send a code, and checks the code the user types in. sendCode()
 * posts a request with its own inline handler. On success it starts a 60-second countdown that
 * keeps the send button disabled. The confirm click checks the code format and calls
 * checkAccountExist(), whose reply reaches this fragment's onResponse. A correct code there leads
 * the activity to the reset-password page, with the account and code passed along. The static
 * account, email and code fields carry values between these steps.
 */
package com.mirenix.zyousdk.passport.ui.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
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
import com.mirenix.zyousdk.passport.ui.MTPPassportRootAty;

import java.net.HttpURLConnection;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hosted by MTPPassportRootAty, which supplies the loading dialog, error display, dialogs and
 * navigation.
 */
public class MTPFindPasswordByMailFragment extends BaseFragment implements HttpResponseHandler {
    private MTPLog log;
    private LinearLayout errorHolder;
    private TextView tvError;
    private Dialog loadingDialog;
    private EditText etBindMail;
    private EditText etValidCode;
    /**
     * Static, so these values are shared by all instances and outlive the fragment; they are
     * refreshed only when the arguments provide them or when the code is entered.
     */
    private static String email;
    private static String account;
    private static String codeVal;
    private Button butSendCode;
    private Button butSendMail;
    /**
     * Seconds left before a code can be sent again; it counts 60 down to 0 and then resets to 60.
     */
    private int recLen;
    private Handler handler;
    private Pattern pattern;

    public MTPFindPasswordByMailFragment() {
        log = MTPLog.getInstance();
    }

    /**
     * 返回事件监听
     */
    private MTClickListener onBackEvt = new MTClickListener() {//返回键点击事件监听
        @Override
        public void onMTClick(View v) {
            if (root == null) return;
            ((MTPPassportRootAty)root).goBack();
        }
    };

    /**
     * 关闭事件监听
     */
    private MTClickListener onCloseEvt = new MTClickListener() {//关闭键点击事件监听
        @Override
        public void onMTClick(View v) {
            if (root == null) return;
            ((MTPPassportRootAty)root).setUserClose(true);
            root.finish();
        }
    };

    @Override
    protected void onFragmentCreate(Bundle savedInstanceState) {
        log.d("onCreate");
        loadingDialog = ((MTPPassportRootAty)root).getLoadingDialog();
        // The handler runs the countdown ticks; the countdown starts at 60 seconds.
        handler = new Handler();
        recLen = 60;
    }

    @Override
    protected View onFragmentCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        log.d("onCreateView");
        View rootView = inflater.inflate(ResUtil.getLayout("mtp_passport_fragment_find_pwd_by_mail"), container, false);
        initView(rootView);
        initData();
        initEvent();
        return rootView;
    }

    @Override
    protected void onFragmentResume() {}
    @Override
    protected void onFragmentPause() {
        log.d("onPause");
    }

    @Override
    protected void onFragmentClick(View v) {
        // The mail text is read on every click but is only used as the argument to
        // checkAccountExist.
        String bindPhone = etBindMail.getText().toString().trim();
        // The send-code button is matched by object identity, while the confirm button below is
        // matched by resource id.
        if (v == butSendCode) {
            sendCode();
        }
        if (v.getId() == ResUtil.getId("but_send_mail")) {
            codeVal = etValidCode.getText().toString().trim();
            // The code must be exactly five digits; an empty code and a code in the wrong format
            // get different error texts.
            pattern = Pattern.compile("^\\d{5}$");
            if (TextUtils.isEmpty(codeVal))
                ((MTPPassportRootAty) root).showError(errorHolder, tvError, getString(ResUtil.getString("mtp_phone_code_uninput_err_sign")));
            else if (!pattern.matcher(codeVal).matches())
                ((MTPPassportRootAty) root).showError(errorHolder, tvError, getString(ResUtil.getString("mtp_phone_code_input_err_sign")));
            else
                checkAccountExist(bindPhone);
        }
    }

    private void sendCode() {
        String url = HttpContants.getUrl(HttpContants.SEND_MAIL);
        log.d("onClick::find_pwd_mail_send_sms->url: "+url);
        loadingDialog.show();
        // Disabled at once, so repeated taps cannot send several requests; it is re-enabled only
        // on failure or when the countdown ends.
        butSendCode.setEnabled(false);
        JSONObject params = new JSONObject();
        try {
            // The request carries only the account taken from the arguments, not the text in the
            // mail field.
            params.put("acc", account);
        } catch(JSONException je) {
            log.d(je);
        }
        String signUrl = SignMaker.getSignUrl(params, url, 1);
        log.i("network::send " + signUrl);
        HttpUtil.get(signUrl, new HttpResponseHandler() {
            @Override
            public void onResponse(String tag, int respCode, String respDataInfo) throws JSONException {
                log.i("network::response,url: "+tag+",httpCode:"+respCode+",response:"+respDataInfo);
                try {
                    if (respCode == HttpURLConnection.HTTP_OK) {//http响应码为200表示请求服务器处理成功
                        JSONObject json = new JSONObject(respDataInfo);
                        int code = json.getInt("code");
                        // Code 0 means the code was sent: hide the error area and the loader, then
                        // start the countdown.
                        if (code == 0) {
                            errorHolder.setVisibility(View.INVISIBLE);
                            loadingDialog.hide();
                            // The first countdown tick is posted one second later, through the
                            // activity's UI thread.
                            root.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (isAdded()) { // a page already left gets no countdown
                                        handler.postDelayed(countDownRunnable, 1000);
                                    }
                                }
                            });
                            // the countdown keeps the send button disabled
                            return;
                        }else {
                            ((MTPPassportRootAty)root).showError(errorHolder, tvError, json.getString("msg"));
                        }
                    }else {
                        log.d("network::connect failure.");
                        ((MTPPassportRootAty)root).showMTDialog("", getString(ResUtil.getString("tips_network_connection_failure")), "", null);
                    }
                    // Reached only on the failure paths, so the user can try sending again.
                    butSendCode.setEnabled(true);
                }catch(Exception e) {
                    e.printStackTrace();
                    // Any exception, including bad JSON, is printed and shown through
                    // HandleException instead of being passed on.
                    HandleException.showWrong(root, e.toString());
                }
                // Hides the loader after failures and exceptions; the success path hid it before
                // returning.
                loadingDialog.hide();
            }
        });
    }

    private void initView(View rootView) {
        rootView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        ((RelativeLayout) rootView.findViewById(ResUtil.getId(MTPPassportRootAty.boxTitleCenterAreaContainerResName))).addView(
                ((MTPPassportRootAty) root).setBoxTitle("mtp_content_title_find_pwd_by_mail", rootView.getContext())
        );
    	rootView.findViewById(ResUtil.getId(componentBackName)).setOnClickListener(onBackEvt);
        rootView.findViewById(ResUtil.getId(componentCloseName)).setOnClickListener(onCloseEvt);
        etBindMail = (EditText) rootView.findViewById(ResUtil.getId("et_bind_mail"));
        etValidCode = (EditText) rootView.findViewById(ResUtil.getId("et_valid_code"));
        butSendCode = (Button) rootView.findViewById(ResUtil.getId("but_send_code"));
        butSendMail = (Button) rootView.findViewById(ResUtil.getId("but_send_mail"));
        tvError = (TextView) rootView.findViewById(ResUtil.getId("tv_error_tips"));
        errorHolder = (LinearLayout) rootView.findViewById(ResUtil.getId("ll_error_holder"));
    }

    @Override
    protected void initData() {
        // Arguments are optional; when they are missing, the static account and email keep values
        // set earlier.
        Bundle bundle = getArguments();
        if (null != bundle) {
            account = bundle.getString("account");
            email = bundle.getString("mail");
            log.i("find_password_choose_way::account->"+account);
        }
        // A known mail is shown read-only, so the user cannot change the address linked to the
        // account.
        if (!TextUtils.isEmpty(email)) {
            etBindMail.setEnabled(false);
            etBindMail.setText(email);
        }
    }
    @Override
    protected void initEvent() {
        butSendMail.setOnClickListener(this);
        butSendCode.setOnClickListener(this);
        //不允许输入空格
        etBindMail.addTextChangedListener(textWatcherNoBlankRule);
    }

    public TextWatcher textWatcherNoBlankRule = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (s.toString().contains(" ")) {
                String[] words = s.toString().split(" ");
                String joined = "";
                for (String word : words) {
                    joined += word;
                }
                etBindMail.setText(joined);
                etBindMail.setSelection(start);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    /**
     * Each tick lowers recLen and posts itself again a second later. From 60, the label reads 59s,
     * then 58s, down to 0s. The tick after that sees -1, so it resets to 60, restores the label
     * and re-enables the button, which makes about 61 seconds in all.
     */
    private Runnable countDownRunnable = new Runnable() {
        @Override
        public void run() {
            recLen--;
            if (recLen < 0) {//控制发送按点击时间
                recLen = 60;
                butSendCode.setText(getString(ResUtil.getString("mtp_register_phone_reg_but_send_code_text")));
                butSendCode.setEnabled(true);
            } else {
                log.d("RecLen:" + recLen);
                butSendCode.setText(getString(ResUtil.getString("mtp_user_center_form_send_code_count_down")) + recLen + "s");
                butSendCode.setEnabled(false);
                // Hiding the loader on each tick covers the case where it is still showing.
                loadingDialog.hide();
                handler.postDelayed(this, 1000);//1s后执行
            }
        }

    };

    @Override
    public void onResponse(String tag, int respCode, String respDataInfo) throws JSONException {
        log.i("network::response,url: "+tag+",httpCode:"+respCode+",response:"+respDataInfo);
        try {
            if (respCode == HttpURLConnection.HTTP_OK){//http响应码为200表示请求服务器处理成功
                log.d("login->response: "+respDataInfo);
                JSONObject json = new JSONObject(respDataInfo);
                int code = json.getInt("code");
                // Code 0 means the code was accepted; the activity opens the reset page in its
                // mail mode with the account and the checked code.
                if (code == 0) {
                    errorHolder.setVisibility(View.INVISIBLE);
                    ((MTPPassportRootAty)root).jumpPhoneResetPasswordFragment("reset_password_by_mail", account, codeVal);
                }else {
                    ((MTPPassportRootAty)root).showError(errorHolder, tvError, json.getString("msg"));
                }
            }else {
                log.d("network::connect failure.");
                ((MTPPassportRootAty)root).showMTDialog("", getString(ResUtil.getString("tips_network_connection_failure")), "", null);
            }
        }catch(Exception e) {
            e.printStackTrace();
            HandleException.showWrong(root, e.toString());
        }
        // Runs after success, failure and exceptions alike, so the loader shown by
        // checkAccountExist never stays on screen.
        loadingDialog.hide();
    }

    private void checkAccountExist(String mail) {
        String url = HttpContants.getUrl(HttpContants.AUTH_MAIL);
        log.d("onClick::send_mail->url: " + url);
        loadingDialog.show();
        JSONObject params = new JSONObject();
        try {
            // The server checks the pair of stored account and typed code; the mail argument is
            // not put into the request.
            params.put("acc", account);
            params.put("code", codeVal);
        } catch(JSONException je) {
            log.d(je);
        }
        String signUrl = SignMaker.getSignUrl(params, url, 1);
        log.i("network::send " + signUrl);
        HttpUtil.get(signUrl, this);
    }

    @Override
    public void onDestroy() {
        log.i("...destroy");
        // Removes pending countdown ticks so none of them touch this fragment's views after it is
        // destroyed.
        handler.removeCallbacks(countDownRunnable);
        super.onDestroy();
    }
}
