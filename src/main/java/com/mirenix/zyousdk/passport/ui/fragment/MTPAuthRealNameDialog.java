/*
 * A real-name verification form. It shows the signed-in username and collects a real name and an
 * ID-card number, then submits them for the current user. The layout depends on an isDialog
 * argument. Submitting trims both fields, signs them with the user's lk into a GET URL, and
 * disables the button while a loading dialog shows. On a success code, the local user info is
 * updated and a dialog is shown whose action finishes the activity. Otherwise the server message
 * is shown inline, or a network-failure dialog appears, and the button is enabled again.
 */
package com.mirenix.zyousdk.passport.ui.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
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

import org.json.JSONException;
import org.json.JSONObject;

public class MTPAuthRealNameDialog extends BaseFragment {
    private MTPLog log = MTPLog.getInstance();
    //错误提示
    private LinearLayout errorHolder;
    private TextView tvError;

    private TextView tvAccount;
    private EditText etRealName;
    private EditText etIdCard;
    private Button btnSubmit;
    private Dialog loadingDialog;
    /**
     * Chooses between the dialog layout and the user-center layout. It defaults to false and is
     * overridden from the fragment arguments.
     */
    private boolean isDialog;

    //返回事件响应
    private MTClickListener onBackEvt = new MTClickListener() {
        @Override
        public void onMTClick(View v) {
            // Clicks are ignored unless the fragment is resumed, so back and close only work in that
            // fragment state.
            if (root != null && mFragmentStatus == STATUS_ONRESUME) {
                //返回上一界面
                ((MTPPassportRootAty) root).goBack();
            }
        }
    };

    //关闭事件响应
    private MTClickListener onCloseEvt = new MTClickListener() {
        @Override
        public void onMTClick(View v) {
            if (root != null && mFragmentStatus == STATUS_ONRESUME) {
                ((MTPPassportRootAty) root).finish();
            }
        }
    };

    private void initView(View mainView) {
        mainView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        //标题栏
        RelativeLayout titleContainer = (RelativeLayout) mainView.findViewById(ResUtil.getId(MTPPassportRootAty.boxTitleCenterAreaContainerResName));
        // The title view comes from the root activity and is added to the title area of the chosen
        // layout.
        titleContainer.addView(((MTPPassportRootAty) root).setBoxTitle("mtp_content_title_user_center_auth_realname", mainView.getContext()));

        MTPPassportRootAty ra = (MTPPassportRootAty) root;

        //隐藏返回按钮
        mainView.findViewById(ResUtil.getId(componentBackName)).setVisibility(View.INVISIBLE);


        //错误提示
        errorHolder = (LinearLayout) mainView.findViewById(ResUtil.getId("ll_error_holder"));
        tvError = (TextView) mainView.findViewById(ResUtil.getId("tv_error_tips"));
        tvAccount = (TextView) mainView.findViewById(ResUtil.getId("tv_user_account"));
        etRealName = (EditText) mainView.findViewById(ResUtil.getId("et_real_name"));
        etIdCard = (EditText) mainView.findViewById(ResUtil.getId("et_idcard"));
        btnSubmit = (Button) mainView.findViewById(ResUtil.getId("but_submit"));

        mainView.findViewById(ResUtil.getId(componentBackName)).setOnClickListener(onBackEvt);
        mainView.findViewById(ResUtil.getId(componentCloseName)).setOnClickListener(onCloseEvt);

    }

    @Override
    protected void onFragmentCreate(Bundle savedInstanceState) {
        // Bundle.getBoolean returns false when the key is absent, so without an isDialog argument
        // the user-center layout is used.
        this.isDialog = false;
        try {
            log.d("onCreate");
            loadingDialog = ((MTPPassportRootAty) root).getLoadingDialog();
        } catch (Exception e) {
            e.printStackTrace();
            if (root == null) {
                // With no activity there is nothing to show the error on or go back from, so
                // creation fails outright.
                throw new RuntimeException();
            }
            // With an activity present, the error is shown and the previous screen is restored
            // instead.
            HandleException.showWrong(root, e.toString());
            ((MTPPassportRootAty) root).goBack();
        }
    }

    @Override
    protected View onFragmentCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            Bundle bundle = this.getArguments();
            if (bundle != null) {
                this.isDialog = bundle.getBoolean("isDialog");
            }
            log.d("onCreateView");
            // For example, arguments with isDialog true inflate the dialog layout. No arguments,
            // or false, inflate the user-center layout.
            View mView = inflater.inflate(ResUtil.getLayout(isDialog ? "mtp_dialog_fragment_auth_realname" : "mtp_usercenter_fragment_auth_realname"), container, false);

            //触摸事件交给Activity处理
            mView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    ((MTPPassportRootAty) root).onTouchEvent(event);
                    // Returning false leaves the touch unconsumed, so the view and its children
                    // still get it after the activity sees it.
                    return false;
                }
            });
            initView(mView);
            initData();
            initEvent();
            return mView;
        } catch (Exception e) {
            e.printStackTrace();
            if (root == null) {
                throw new RuntimeException();
            }
            HandleException.showWrong(root, e.toString());
            ((MTPPassportRootAty) root).goBack();
        }
        // Reached only after the error path above has shown a message and gone back.
        return null;
    }

    @Override
    protected void onFragmentPause() {
        log.d("onPause");
    }

    @Override
    protected void onFragmentResume() {
        // The username is reloaded on every resume, so it follows any change to the root
        // activity's user.
        initData();
    }

    @Override
    protected void onFragmentClick(View v) {
        if (v.getId() == ResUtil.getId("but_submit")) {
            //提交
            submit();
        }
    }

    @Override
    protected void initData() {
        // The label uses the gulu user's username, while the request uses the lk of the other user
        // object the root returns.
        tvAccount.setText(((MTPPassportRootAty) root).getGuluUserInfo().getUsername());
    }

    @Override
    protected void initEvent() {
        // Only the ID-card field is filtered. The real-name field accepts any characters.
        etIdCard.addTextChangedListener(textWatcher);

        //监听完成按钮
        etRealName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Pressing done only checks for emptiness. Returning false lets the keyboard's
                // default done handling run as well.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    String realName = etRealName.getText().toString().trim();
                    if (TextUtils.isEmpty(realName)) {
                        ((MTPPassportRootAty) root).showError(errorHolder, tvError, getString(ResUtil.getString("mtp_register_real_name_errTxt_rule0")));
                    }
                }
                return false;
            }
        });
        //监听完成按钮
        etIdCard.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    String idCard = etIdCard.getText().toString().trim();
                    if (TextUtils.isEmpty(idCard)) {
                        ((MTPPassportRootAty) root).showError(errorHolder, tvError, getString(ResUtil.getString("mtp_register_id_card_errTxt_rule0")));
                    }
                }
                return false;
            }
        });

        btnSubmit.setOnClickListener(this);
    }

    //身份证输入框文本变化监听
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // 等于空的话函数也起作用，所以要判断一下
            try {
                String text = s.toString();
                // Empty text is skipped because there is no last character to check.
                if (text.length() > 0) {
                    int c = text.charAt(text.length() - 1);
                    // The range covers printable ASCII without the space: for example '7' or 'X'
                    // is kept, while a space or a Chinese character is removed.
                    if (c >= 0x21 && c <= 0x7e)
                    {
                        //输入的是可见ASCII字符
                        return;
                    }
                    // Deleting changes the Editable again, so this watcher runs once more and
                    // checks the new last character. Pasting "12 中" therefore strips '中', then the
                    // space, and stops at "12".
                    s.delete(text.length() - 1, text.length());
                }
            } catch (Exception ex) {
                log.e(ex);
            }

        }
    };

    /**
     * Apart from trimming, there is no client check before sending. Empty fields are only flagged
     * by the done-key listeners or by the server reply.
     */
    private void submit() {
        final String realName = etRealName.getText().toString().trim();
        final String idCard = etIdCard.getText().toString().trim();

        String url = HttpContants.getUrl(HttpContants.USER_AUTH_REALNAME);
        log.d("onClick::auth_realname->url: " + url);
        // The button is disabled and the loading dialog shown before the request, so repeated taps
        // cannot send it twice. Every non-success branch re-enables the button below.
        btnSubmit.setEnabled(false);
        loadingDialog.show();
        JSONObject json = new JSONObject();
        try {
            json.put("lk", ((MTPPassportRootAty) root).getUserInfo().getLk());
            json.put("realname", realName);
            json.put("cardId", idCard);
        } catch (JSONException e) {
            log.d(e);
        }
        // The parameters are signed into the URL and sent as GET; only the base URL is logged.
        log.i("network::send " + url);
        url = SignMaker.getSignUrl(json, url, 1);

        HttpUtil.get(url, new HttpResponseHandler() {
            @Override
            public void onResponse(String url, int httpCode, String response) throws JSONException {
                log.i("network::response,url: " + url + ",httpCode:" + httpCode + ",response:" + response);
                if (httpCode == 200) {
                    log.d("auth_realname->response: " + response);
                    JSONObject json = new JSONObject(response);
                    // The inline error is cleared on every HTTP 200 reply before the code is
                    // checked.
                    errorHolder.setVisibility(View.INVISIBLE);
                    // A code of 0 means success. Any other code is treated as a rejection and its
                    // msg is shown.
                    if (json.getInt("code") == 0) {
                        //成功
                        loadingDialog.hide();
                        //更新用户信息
                        ((MTPPassportRootAty) root).getUserInfo().setRealName(realName);
                        ((MTPPassportRootAty) root).getUserInfo().setIdCard(idCard);
                        ((MTPPassportRootAty) root).showMTDialog("", getString(ResUtil.getString("mtp_user_center_notify_auth_realname_success")), "", new Runnable() {
                            @Override
                            public void run() {
                                root.finish();
                            }
                        });
                        // Returning here skips re-enabling the button, since the success dialog's
                        // action finishes the activity.
                        return;
                    } else {
                        //失败
                        etRealName.requestFocus();
                        ((MTPPassportRootAty) root).showError(errorHolder, tvError, json.optString("msg"));
                    }
                } else {
                    log.d("network::connect failure.");
                    ((MTPPassportRootAty) root).showMTDialog("", getString(ResUtil.getString("tips_network_connection_failure")), "", null);
                }
                // Reached after a rejection or a network failure: the form is usable again and the
                // loading dialog is dismissed.
                btnSubmit.setEnabled(true);
                loadingDialog.hide();
            }
        });
    }
}
