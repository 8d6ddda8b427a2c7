/*
 * Drives the phone step of password recovery: it shows the bound phone number passed in its
 * arguments, asks the server to text a code, runs a 60-second resend countdown, and checks a
 * six-digit code before handing over to the reset-password page. Clicks on the send button go to
 * sendCode, whose reply comes back through this fragment's own onResponse. Clicks on the next
 * button are checked locally and go to checkCode, which uses its own callback so the two replies
 * never mix. The countdown runnable, the handler and recLen are shared state: onFragmentCreate
 * must set the handler and counter before any reply can start the countdown, and onDestroy removes
 * the pending tick.
 */
package com.mirenix.zyousdk.passport.ui.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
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

import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @ClassName: MTPFindPasswordByPhoneFragment
 * @Description: <找回密码-手机>业务代码
 */
public class MTPFindPasswordByPhoneFragment extends BaseFragment implements HttpResponseHandler {

    // log
    private MTPLog log = MTPLog.getInstance();

    // good stuff
    private Button butSendCode;
    private Button butNext;
    private EditText etPhoneNum;
    private EditText etValidCode;
    private TextView tvError;
    private LinearLayout errorHolder;
    private Dialog loadingDialog;
    private Handler handler;
    /**
     * Set each time the next button is clicked; it holds the six-digit rule for the SMS code.
     */
    private Pattern pattern;

    // 接收时间倒计时变量
    private int recLen;

    /**
     * Static, so these values are shared by every instance of this class and stay between them
     * until onFragmentCreate or initData overwrites them; account is what both requests send as
     * "acc".
     */
    private static String account;
    private static String phoneNum;
    /**
     * Unlike account and phoneNum, showPhone is not cleared in onFragmentCreate; it only changes
     * when arguments are present.
     */
    private static String showPhone;

    /**
     * 返回事件
     */
    private MTClickListener onBackEvt = new MTClickListener() {
        @Override
        public void onMTClick(View v) {
            ((MTPPassportRootAty) root).goBack();
        }
    };
    /**
     * 关闭事件
     */
    private MTClickListener onCloseEvt = new MTClickListener() {
        @Override
        public void onMTClick(View v) {
            ((MTPPassportRootAty) root).setUserClose(true);
            // Marks the close as user-initiated on the root activity, then ends the whole activity
            // rather than just leaving this page.
            root.finish();
        }
    };


    /**
     * 初始化相关UI控件
     */
    private void initView(View v) {
        // rootLayout最外层自动匹配整字段高宽
        v.setLayoutParams(new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT));


        RelativeLayout titleCenterAreaContainer = (RelativeLayout) v.findViewById(ResUtil.getId(MTPPassportRootAty.boxTitleCenterAreaContainerResName));
        // The activity builds the title as a ready view, and it is placed in the center container
        // of this layout's title bar.
        View jobRoot = ((MTPPassportRootAty) root).setBoxTitle("mtp_content_title_find_pwd_by_phone", v.getContext());
        titleCenterAreaContainer.addView(jobRoot);

        // init back & close
        v.findViewById(ResUtil.getId(componentBackName)).setOnClickListener(onBackEvt);

        v.findViewById(ResUtil.getId(componentCloseName)).setOnClickListener(onCloseEvt);

        // init good stuff
        butSendCode = v.findViewById(ResUtil.getId("but_send_code"));
        butNext = v.findViewById(ResUtil.getId("but_next"));
        etPhoneNum = v.findViewById(ResUtil.getId("et_phone_num"));
        etValidCode = v.findViewById(ResUtil.getId("et_valid_code"));
        tvError = v.findViewById(ResUtil.getId("tv_error_tips"));
        errorHolder = v.findViewById(ResUtil.getId("ll_error_holder"));

    }

    /**
     * 界面创建
     *
     * @param savedInstanceState
     */
    @Override
    protected void onFragmentCreate(Bundle savedInstanceState) {
        log.d("onCreate");
        // init hold loading
        loadingDialog = ((MTPPassportRootAty) root).getLoadingDialog();

        // Created on the thread running onFragmentCreate, so countdown ticks posted to it can
        // update the send button.
        handler = new Handler();
        // Start value of the countdown; the runnable decrements before showing it, so the first
        // visible value is 59.
        recLen = 60; // 60秒
        account = "";
        phoneNum = "";
    }

    /**
     * 生成View的控件。
     *
     * @param inflater
     * @param container
     * @param savedInstanceState
     * @return
     */
    @Override
    protected View onFragmentCreateView(LayoutInflater inflater, ViewGroup container,
                                        Bundle savedInstanceState) {
        log.d("onCreateView");
        View v = inflater.inflate(ResUtil.getLayout("mtp_passport_fragment_find_pwd_by_phone"), container, false);
        // 初始化UI
        initView(v);
        // 初始化各数据
        initData();
        // 初始化事件
        initEvent();
        return v;
    }

    @Override
    protected void onFragmentResume() {

    }

    // 界面暂停
    @Override
    protected void onFragmentPause() {
        log.d("onPause");
    }

    /**
     * 点击事件
     */
    @Override
    protected void onFragmentClick(View v) {
        // The send button sends with the phoneNum taken from the arguments; the next button
        // validates the typed code first.
        if (v.getId() == ResUtil.getId("but_send_code")) {
            // 发送验证码
            sendCode(phoneNum);
        } else if (v.getId() == ResUtil.getId("but_next")) {
            // 验证验证码并跳转到自定义密码
            String validCode = etValidCode.getText().toString().trim();
            // Exactly six digits: "123456" passes, while "12345" or "12a456" shows the format
            // error; an empty field gets its own message first.
            pattern = Pattern.compile("^\\d{6}$");
            // 格式校验
            if (TextUtils.isEmpty(validCode)) {
                ((MTPPassportRootAty) root).showError(errorHolder, tvError, getString(ResUtil.getString("mtp_phone_code_uninput_err_sign")));
                return;
            } else if (!pattern.matcher(validCode).matches()) {
                ((MTPPassportRootAty) root).showError(errorHolder, tvError, getString(ResUtil.getString("mtp_phone_code_input_err_sign")));
                return;
            }
            checkCode(phoneNum, validCode);
        }
    }

    /**
     * 初始化数据
     */
    @Override
    protected void initData() {
        Bundle args = getArguments();
        // Without arguments, account and phoneNum keep the empty values set in onFragmentCreate.
        if (args != null) {
            account = args.getString("account");
            phoneNum = args.getString("realphone");
            showPhone = args.getString("phone");
            log.i("find_password_choose_way::account->" + account);
        }

        // The phone field is only shown and locked; sendCode and checkCode send the account, not
        // this field's text.
        if (!TextUtils.isEmpty(showPhone)) {
            etPhoneNum.setEnabled(false); // 设置手机号码不可编辑
            etPhoneNum.setText(showPhone);
        }
    }

    /**
     * 初始化事件
     */
    @Override
    protected void initEvent() {
        // Both buttons use the fragment as their listener, and onFragmentClick tells them apart by
        // view id.
        butSendCode.setOnClickListener(this);
        butNext.setOnClickListener(this);
    }

    /**
     * HTTP回调函数
     *
     * @param url
     * @param httpCode
     * @param response
     * @throws JSONException
     */
    @Override
    public void onResponse(String url, int httpCode, String response) throws JSONException {
        // Only replies to sendCode arrive here, because checkCode passes its own callback.
        try {
            if (httpCode == 200) {
                JSONObject object = new JSONObject(response);
                int code = object.getInt("code");
                // Codes -1, -2, -6 and every other non-zero code show the server's "msg" text,
                // then leave the switch so the send button is enabled again.
                switch (code) {
                    case -1:
                    case -2:
                        ((MTPPassportRootAty) root).showError(errorHolder, tvError, object.getString("msg"));
                        break;
                    case -6:
                        ((MTPPassportRootAty) root).showError(errorHolder, tvError, object.getString("msg"));
                        break;
                    // On success the method returns early and skips the re-enable below, so the
                    // button stays disabled until the countdown ends.
                    case 0:    // 成功
                        errorHolder.setVisibility(View.INVISIBLE);
                        loadingDialog.hide();
                        // 开始倒计时
                        root.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (isAdded()) { // a page already left gets no countdown
                                    // The first tick runs one second later; the isAdded check
                                    // keeps a detached page from starting it.
                                    handler.postDelayed(countDownRunnable, 1000);
                                }
                            }
                        });
                        // the countdown keeps the send button disabled
                        return;
                    default:
                        ((MTPPassportRootAty) root).showError(errorHolder, tvError, object.getString("msg"));
                        break;
                }
            } else {
                log.d("network::connect failure.");
                ((MTPPassportRootAty) root).showMTDialog("", getString(ResUtil.getString("tips_network_connection_failure")), "", null);
            }

            // 按钮点击恢复
            butSendCode.setEnabled(true);
        } catch (Exception e) {
            e.printStackTrace();
            // JSON parsing or missing-key errors from the reply end up here.
            HandleException.showWrong(root, e.toString());
        }
        // 菊花停止
        loadingDialog.hide();
    }

    /**
     * 发送验证码
     *
     * @param phone
     */
    private void sendCode(String phone) {
        String url = HttpContants.getUrl(HttpContants.FIND_PWD_SEND_SMS);
        log.d("onClick::find_pwd_phone_send_sms->url: " + url);

        // 菊花转
        loadingDialog.show();
        // 禁止点击
        butSendCode.setEnabled(false);

        // 请求参数
        JSONObject args = new JSONObject();
        try {
            args.put("acc", account);
        } catch (JSONException e) {
            log.d(e);
        }
        // SignMaker turns the argument object into the signed request URL; checkCode makes the
        // same call with 1.
        url = SignMaker.getSignUrl(args, url, 1);

        // 发送请求
        log.i("network::send " + url);
        HttpUtil.get(url, MTPFindPasswordByPhoneFragment.this);
    }

    /**
     * 验证验证码是否与后台匹配
     *
     * @param phone
     * @param validCode
     */
    private void checkCode(String phone, String validCode) {
        String url = HttpContants.getUrl(HttpContants.FIND_PWD_CHECK_SMS);
        log.d("onClick::find_pwd_phone_check_sms->url: " + url);

        // 菊花转
        loadingDialog.show();

        // 请求参数
        JSONObject args = new JSONObject();
        try {
            // Sends the rid from the activity's user info, the account and the typed code.
            args.put("rid", ((MTPPassportRootAty) root).getUserInfo().getRid());
            args.put("acc", account);
            args.put("code", validCode);
        } catch (JSONException e) {
            log.d(e);
        }
        url = SignMaker.getSignUrl(args, url, 1);

        // 发送请求
        log.i("network::send " + url);

        // 单独HTTPCallBack
        HttpUtil.get(url, new HttpResponseHandler() {
            @Override
            public void onResponse(String url, int httpCode, String response) throws JSONException {
                log.i("network::response,url: " + url + ",httpCode:" + httpCode + ",response:" + response);
                if (httpCode == 200) {
                    JSONObject object = new JSONObject(response);
                    int code = object.getInt("code");
                    switch (code) {
                        case 0:    // 成功
                            errorHolder.setVisibility(View.INVISIBLE);
                            loadingDialog.hide();
                            // 跳转到重置密码页面，带一个标记参数 accountName, validCode
                            ((MTPPassportRootAty) root).jumpPhoneResetPasswordFragment("reset_password", account, validCode);
                            break;
                        case -3:
                            ((MTPPassportRootAty) root).showError(errorHolder, tvError, getString(ResUtil.getString("mtp_register_phone_errTxt_rule2")));
                            break;
                        default:
                            ((MTPPassportRootAty) root).showError(errorHolder, tvError, object.getString("msg"));
                            break;
                    }
                } else {
                    log.d("network::connect failure.");
                    ((MTPPassportRootAty) root).showMTDialog("", getString(ResUtil.getString("tips_network_connection_failure")), "", null);
                }
                // 菊花隐藏
                loadingDialog.hide();
            }
        });
    }

    /**
     * 验证码发送按钮倒计时
     */
    private Runnable countDownRunnable = new Runnable() {
        @Override
        public void run() {
            // Decrement first, then test. With recLen at 60, the ticks show 59s down to 0s. The
            // 61st tick, at -1, resets recLen to 60, restores the label and enables the button
            // again without posting another tick.
            recLen--;
            if (recLen < 0) { // 文字显示发送验证码并且允许点击
                recLen = 60;
                butSendCode.setText(getString(ResUtil.getString("mtp_register_phone_reg_but_send_code_text")));
                butSendCode.setEnabled(true);
                return;
            }
            log.d("RecLen:" + recLen);
            butSendCode.setText(getString(ResUtil.getString("mtp_user_center_form_send_code_count_down")) + recLen + "s");
            butSendCode.setEnabled(false);

            loadingDialog.hide(); // 菊花隐藏
            // The runnable reposts itself every second until the reset branch above ends the
            // chain.
            handler.postDelayed(this, 1000);
        }
    };

    @Override
    public void onDestroy() {
        log.i("...destroy");
        // Drops a pending tick so the runnable does not touch the button after the fragment is
        // gone.
        handler.removeCallbacks(countDownRunnable);
        super.onDestroy();
    }
}
