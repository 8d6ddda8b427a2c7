/*
 * Lets a user-center user submit a real name and ID card number for real-name authentication,
 * shown inside MTPUsercenterRootAty, which `root` is always cast to. On creation the view is built
 * from one of two layouts, wired to the host's title bar and back/close buttons, and the account
 * name is filled in, again on every resume. Typing in the ID field is filtered character by
 * character, and the Done key on either field only shows an error when it is empty. Submitting
 * sends a signed GET with the login key and both values, then either stores them on the host's
 * user info and moves to a notify screen, or shows the server message or a network-failure dialog.
 */
package com.mirenix.zyousdk.member.ui.fragment;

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
import com.mirenix.zyousdk.member.ui.MTPUsercenterRootAty;
import com.mirenix.zyousdk.passport.ui.MTPPassportRootAty;

import org.json.JSONException;
import org.json.JSONObject;

public class MTPAuthRealNameFragment extends BaseFragment {
    /**
     * Chooses between the dialog and user-center layouts; reset to false on create and overwritten
     * from the "isDialog" argument in onFragmentCreateView.
     */
    private boolean isDialog;
    private MTPLog log;

    private LinearLayout errorHolder;
    private TextView tvError;
    private TextView tvAccount;
    private EditText etRealName;
    private EditText etIdCard;
    private Button btnSubmit;

    private Dialog loadingDialog;//弹出的提示框,提交的请求中

    public MTPAuthRealNameFragment() {
        log = MTPLog.getInstance();
    }

    /**
     * Must run before initData and initEvent, because those use the views it looks up here.
     */
    private void initView(View view) {
        view.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        RelativeLayout boxTitleView = (RelativeLayout) view.findViewById(
                ResUtil.getId(MTPUsercenterRootAty.boxTitleCenterAreaContainerResName));
        // The title view is built by the host activity from the given string resource name and
        // added to the title container inside this fragment's own layout.
        boxTitleView.addView(((MTPUsercenterRootAty) root).setBoxTitle("mtp_content_title_user_center_auth_realname", view.getContext()));
        errorHolder = (LinearLayout) view.findViewById(ResUtil.getId("ll_error_holder"));
        tvError = (TextView) view.findViewById(ResUtil.getId("tv_error_tips"));
        tvAccount = (TextView) view.findViewById(ResUtil.getId("tv_user_account"));
        etRealName = (EditText) view.findViewById(ResUtil.getId("et_real_name"));
        etIdCard = (EditText) view.findViewById(ResUtil.getId("et_idcard"));
        btnSubmit = (Button) view.findViewById(ResUtil.getId("but_submit"));

        ((MTPUsercenterRootAty) root).focusAndShowInput(etRealName);

        view.findViewById(ResUtil.getId(componentBackName)).setOnClickListener(onBackEvt);
        view.findViewById(ResUtil.getId(componentCloseName)).setOnClickListener(onCloseEvt);
    }

    private MTClickListener onBackEvt = new MTClickListener() {
        @Override public void onMTClick(View v) {
            // Clicks are ignored unless the fragment is in resumed status or once the host is
            // gone.
            if (null != root && mFragmentStatus == STATUS_ONRESUME) {
                ((MTPUsercenterRootAty) root).goBack();
            }
        }
    };

    private MTClickListener onCloseEvt = new MTClickListener() {
        @Override public void onMTClick(View v) {
            if (null != root && mFragmentStatus == STATUS_ONRESUME) {
                ((MTPUsercenterRootAty) root).finish();
            }
        }
    };

    /**
     * Takes the host's shared loading dialog, which submit shows and the response handler hides.
     * If this fails with no host, a RuntimeException is thrown, since there is nothing to report
     * to or go back from.
     */
    @Override protected void onFragmentCreate(Bundle savedInstanceState) {
        isDialog = false;
        try {
            log.d("onCreate");
            loadingDialog = ((MTPUsercenterRootAty) root).getLoadingDialog();//加载动画
        } catch (Exception e) {
            e.printStackTrace();
            if (null == root)
                throw new RuntimeException();
            HandleException.showWrong(root, e.toString());
            ((MTPUsercenterRootAty) root).goBack();
        }
    }


    @Override protected View onFragmentCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = null;
        try {
            Bundle bundle = getArguments();
            if (bundle != null) {
                // A missing bundle keeps the user-center layout; a bundle without the key also
                // yields false.
                isDialog = bundle.getBoolean("isDialog");
            }
            log.d("onCreateView");
            int resId = ResUtil.getLayout(isDialog ? "mtp_dialog_fragment_auth_realname" : "mtp_usercenter_fragment_auth_realname");
            view = inflater.inflate(resId, container, false);

            // Forwards every touch on the root view to the host activity; returning false leaves
            // the event unconsumed, so child views still get it.
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override public boolean onTouch(View v, MotionEvent event) {
                    ((MTPUsercenterRootAty) root).onTouchEvent(event);
                    return false;
                }
            });

            initView(view);
            initData();
            initEvent();
        } catch (Exception e) {
            e.printStackTrace();
            if (null == root) {
                throw new RuntimeException();
            }
            HandleException.showWrong(root, e.toString());
            ((MTPUsercenterRootAty) root).goBack();
            return null;
        }
        return view;
    }

    @Override protected void onFragmentPause() {
        log.d("onPause");
    }

    @Override protected void onFragmentResume() {
        // Refreshes the account text on every resume, so it follows changes made while another
        // screen was on top.
        initData();
    }

    @Override protected void onFragmentClick(View view) {
        int id = view.getId();
        // Resource ids are looked up by name at run time, so the id is compared by value rather
        // than with a switch.
        if (id == ResUtil.getId("but_submit")) {
            submit();
        }
    }

    //fill data
    @Override protected void initData() {
        // The displayed account comes from getGuluUserInfo, while submit reads the login key from
        // getUserInfo.
        String account = ((MTPUsercenterRootAty) root).getGuluUserInfo().getUsername();
        tvAccount.setText(account);
    }

    @Override protected void initEvent() {
        etIdCard.addTextChangedListener(textWatcher);
        // Both Done handlers return false, so the editor action is not consumed and default
        // handling still runs; they only report emptiness and do not block anything.
        etRealName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    String realname = etRealName.getText().toString().trim();
                    if (TextUtils.isEmpty(realname)) {
                        String err = getString(ResUtil.getString("mtp_register_real_name_errTxt_rule0"));
                        ((MTPUsercenterRootAty) root).showError(errorHolder, tvError, err);
                    }
                }
                return false;
            }
        });
        etIdCard.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    String idcard = etIdCard.getText().toString().trim();
                    if (TextUtils.isEmpty(idcard)) {
                        String err = getString(ResUtil.getString("mtp_register_id_card_errTxt_rule0"));
                        ((MTPUsercenterRootAty) root).showError(errorHolder, tvError, err);
                    }
                }
                return false;
            }
        });
        // The button click goes to this fragment, which ends up in onFragmentClick and from there
        // submit.
        btnSubmit.setOnClickListener(this);
    }

    private TextWatcher textWatcher
            = new TextWatcher() {
        @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        // Only the final character of the field is examined. If its code is outside 33–126
        // (visible ASCII, so space and full-width characters fail), it is removed: typing "12 "
        // deletes the space (32), while a trailing "X" (88) stays. The deletion changes the text
        // and calls this method again with the shorter string.
        @Override
        public void afterTextChanged(final Editable s) {
            try {
                String idcardStr = s.toString();
                if (idcardStr.length() > 0) {
                    String str = idcardStr.substring(idcardStr.length() - 1, idcardStr.length());
                    char[] cs = str.toCharArray();//将字符串转换为char型
                    if (cs[0] < 33 || cs[0] > 126) {//此处为判断字符是否为半角字符
                        s.delete(idcardStr.length() - 1, idcardStr.length());
                    }
                }
            } catch (Exception e) {
                log.e(e);
            }
        }
    };

    //auth submit
    private void submit() {
        // Both values are trimmed and sent as they are, with no emptiness check at this point.
        final String realname = etRealName.getText().toString().trim();
        final String idcard = etIdCard.getText().toString().trim();
        String url = HttpContants.getUrl(HttpContants.USER_AUTH_REALNAME);
        log.d("onClick::auth_realname->url: " + url);
        // Disabling the button and showing the loading dialog stops repeated submits until a
        // response arrives.
        btnSubmit.setEnabled(false);
        loadingDialog.show();
        JSONObject reqMap = new JSONObject();
        try {
            reqMap.put("lk", ((MTPUsercenterRootAty) root).getUserInfo().getLk());
            reqMap.put("realname", realname);
            reqMap.put("cardId", idcard);
        } catch (JSONException e) {
            log.d(e);
        }
        // The request parameters are signed into the URL, and that signed URL is what goes over
        // the wire.
        String signUrl = SignMaker.getSignUrl(reqMap, url, 1);
        // the signed url carries the login key and identity data, so only the base url is logged
        log.i("network::send " + url);
        HttpUtil.get(signUrl, new HttpResponseHandler() {
            @Override
            public void onResponse(String url, int httpcode, String response) throws JSONException {
                log.i("network::response,httpCode:" + httpcode + ",response:" + response);
                if (httpcode == 200) {
                    log.d("auth_realname->response: " + response);
                    final JSONObject jo = new JSONObject(response);
                    // Any earlier error is hidden as soon as a 200 response is parsed, before the
                    // code is checked.
                    errorHolder.setVisibility(View.INVISIBLE);
                    int ret = jo.getInt("code");
                    // Code 0 means success. The name and ID are saved on the host's user info
                    // before moving to the notify screen. The early return skips re-enabling the
                    // button, so the form cannot be submitted again.
                    if (ret == 0) {//成功
                        loadingDialog.hide();
                        ((MTPUsercenterRootAty) root).getUserInfo().setRealName(realname);
                        ((MTPUsercenterRootAty) root).getUserInfo().setIdCard(idcard);
                        ((MTPUsercenterRootAty) root).jumpNotifyFragment("n8", 0,
                                getString(ResUtil.getString("mtp_user_center_notify_auth_realname_success")));
                        return;
                    } else {//失败
                        // For any other code the server's "msg" is shown, or an empty string if it
                        // is absent, and focus returns to the name field.
                        etRealName.requestFocus();
                        ((MTPUsercenterRootAty) root).showError(errorHolder, tvError, jo.optString("msg"));
                    }
                } else {
                    log.d("network::connect failure.");
                    ((MTPUsercenterRootAty) root).showMTDialog("",
                            getString(ResUtil.getString("tips_network_connection_failure")), "", null);
                }
                // Reached on server-side failure and on non-200 responses, so the form can be
                // retried.
                btnSubmit.setEnabled(true);
                loadingDialog.hide();
            }
        });
    }
}
