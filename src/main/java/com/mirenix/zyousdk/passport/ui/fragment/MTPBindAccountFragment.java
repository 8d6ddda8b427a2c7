/*
 * Binds the current user, identified by the rid and lk in the host activity's user info, to an
 * account name and password the user types in. A click on the bind button checks the input and
 * calls bind(), which sends a signed GET request and gives this fragment as the response handler.
 * onResponse then shows either the server's message or a success dialog. Confirming that dialog
 * logs out and logs in again with the new credentials. The fields acc and pwd are set on the click
 * and read again in the response and in the dialog's runnable. The loading dialog is shown in
 * bind() and hidden on each failure path and in both login callbacks.
 */
package com.mirenix.zyousdk.passport.ui.fragment;

import android.app.Dialog;
import android.os.Bundle;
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

import com.mirenix.utils.HttpResponseHandler;
import com.mirenix.utils.HttpUtil;
import com.mirenix.utils.MTClickListener;
import com.mirenix.utils.Utils;
import com.mirenix.zyousdk.ZYouSDK;
import com.mirenix.zyousdk.common.ResUtil;
import com.mirenix.zyousdk.common.SignMaker;
import com.mirenix.zyousdk.common.config.HttpContants;
import com.mirenix.zyousdk.common.log.MTPLog;
import com.mirenix.zyousdk.common.ui.BaseFragment;
import com.mirenix.zyousdk.core.MtCore;
import com.mirenix.zyousdk.core.interfaces.ZYouSDKCallback;
import com.mirenix.zyousdk.core.interfaces.functions.Func1;
import com.mirenix.zyousdk.passport.ui.MTPPassportRootAty;

import java.net.HttpURLConnection;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen shown inside MTPPassportRootAty; root is cast to that activity for navigation, error
 * display, dialogs and user info.
 */
public class MTPBindAccountFragment extends BaseFragment implements HttpResponseHandler {
    private MTPLog log;
    private LinearLayout errorHolder;
    private TextView tvError;
    private Dialog loadingDialog;
    private EditText etAccount, etPassword;
    private Button butBind;
    private Pattern pattern;
    /**
     * Trimmed input from the last bind click, kept so the asynchronous response can report and
     * re-login with the same values.
     */
    String acc, pwd;

    public MTPBindAccountFragment() {
        log = MTPLog.getInstance();
    }

    /**
     * 返回事件监听
     */
    private MTClickListener onBackEvt = new MTClickListener() {//返回键点击事件监听
        @Override
        public void onMTClick(View v) {
            // A fragment no longer attached has no root, so the click is ignored.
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
        // The activity owns one shared loading dialog; this fragment only shows and hides it.
        loadingDialog = ((MTPPassportRootAty)root).getLoadingDialog();
    }

    @Override
    protected View onFragmentCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        log.d("onCreateView");
        // Views are set up in the order view lookup, data, events, because initEvent attaches
        // listeners to buttons and fields found in initView.
        View rootView = inflater.inflate(ResUtil.getLayout("mtp_passport_bind_account"), container, false);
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
        //绑定普通账号
        if (v.getId() == ResUtil.getId("but_bind")) {
            // Both values are trimmed, so input made only of spaces counts as empty and gets the
            // "not entered" error.
            acc = etAccount.getText().toString().trim();
            pwd = etPassword.getText().toString().trim();
            if (TextUtils.isEmpty(acc))
                ((MTPPassportRootAty) root).showError(errorHolder, tvError, getString(ResUtil.getString("mpt_name_reg_acc_uninput_err_sign")));
            else if (TextUtils.isEmpty(pwd))
                ((MTPPassportRootAty) root).showError(errorHolder, tvError, getString(ResUtil.getString("mtp_pwd_uninput_err_sign")));
            else if ((pattern = Pattern.compile("^(?![0-9]+$)[A-Za-z][0-9A-Za-z]{5,17}$")).matcher(acc).matches()) {
                // Account-name rule: a letter followed by 5 to 17 letters or digits, 6 to 18
                // characters in all; for example "abc123" passes and "1abcde" fails.
                bind(acc, pwd);
            } else if ((pattern = Pattern.compile("^0?(1)[0-9]{10}$")).matcher(acc).matches()) {
                // Phone-number rule: an optional leading 0, then 1 and ten more digits, for
                // example "13800000000"; any input matching neither rule gets the generic error.
                bind(acc,pwd);
            } else {
                ((MTPPassportRootAty)root).showError(errorHolder, tvError, getString(ResUtil.getString("mtp_passport_login_errTxt_90001")));
            }
        }else if (v.getId() == ResUtil.getId("tv_reg_now")) {
            ((MTPPassportRootAty)root).goBack();
        }
    }

    private void initView(View rootView) {
        // Makes the inflated view fill a RelativeLayout parent in both directions.
        rootView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        ((RelativeLayout) rootView.findViewById(ResUtil.getId(MTPPassportRootAty.boxTitleCenterAreaContainerResName))).addView(
                ((MTPPassportRootAty) root).setBoxTitle("mtp_content_title_bind_account", rootView.getContext())
        );
    	// Back and close buttons use the resource names inherited from BaseFragment.
    	rootView.findViewById(ResUtil.getId(componentBackName)).setOnClickListener(onBackEvt);
        rootView.findViewById(ResUtil.getId(componentCloseName)).setOnClickListener(onCloseEvt);
        // Tapping this link returns to the previous page rather than opening a new one.
        rootView.findViewById(ResUtil.getId("tv_reg_now")).setOnClickListener(this);

        etAccount = (EditText) rootView.findViewById(ResUtil.getId("et_account"));
        etPassword = (EditText) rootView.findViewById(ResUtil.getId("et_pwd"));

        tvError = (TextView) rootView.findViewById(ResUtil.getId("tv_error_tips"));
        errorHolder = (LinearLayout) rootView.findViewById(ResUtil.getId("ll_error_holder"));
        butBind = (Button) rootView.findViewById(ResUtil.getId("but_bind"));
    }

    @Override
    protected void initData() {}
    @Override
    protected void initEvent() {
        // The bind click goes to onFragmentClick through the BaseFragment listener.
        butBind.setOnClickListener(this);
        //不允许输入空格
        etAccount.addTextChangedListener(textWatcherNoBlankRule);
    }

    public TextWatcher textWatcherNoBlankRule = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Removes every space as soon as one appears. Typing a space at index 2 in "ab c" sets
            // the text to "abc" and puts the cursor at 2. The nested call caused by setText finds
            // no space and stops.
            if (s.toString().contains(" ")) {
                String[] words = s.toString().split(" ");
                String joined = "";
                for (String word : words) {
                    joined += word;
                }
                etAccount.setText(joined);
                etAccount.setSelection(start);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    @Override
    public void onResponse(String tag, int respCode, String respDataInfo) throws JSONException {
        log.i("network::response,url: "+tag+",httpCode:"+respCode+",response:"+respDataInfo);
        // Only HTTP 200 is parsed; any other status hides the loader and shows the network failure
        // dialog.
        if (respCode == HttpURLConnection.HTTP_OK){//http响应码为200表示请求服务器处理成功
            JSONObject json = new JSONObject(respDataInfo);
            // A body without an integer "code" throws JSONException, which onResponse passes on to
            // its caller.
            int code = json.getInt("code");
            switch (code) {
                case 0: {
                    ZYouSDKCallback callback = ZYouSDK._callback;
                    // The bound account name is reported to the SDK-wide callback, together with
                    // the constant 3, before the success dialog is shown.
                    callback.onBind(3, acc);
                    errorHolder.setVisibility(View.INVISIBLE);
                    ((MTPPassportRootAty) root).showMTDialog(
                            getString(ResUtil.getString("tips_common_title")),
                            getString(ResUtil.getString("tips_content_bind_account_success")),
                            getString(ResUtil.getString("tips_common_confirm_sure_but_text")),new Runnable() {
                                @Override
                                public void run() {
                                    // Clears the stored GUID and ends the current session before
                                    // logging in again with the newly bound account.
                                    MtCore.instance().clearGUID();
                                    MtCore.instance().logout(0);
                                    // Hashes the password with Utils.MD5, the same form bind()
                                    // sent, so the re-login uses the credentials the server just
                                    // stored.
                                    String password= Utils.MD5(pwd);
                                    // The first callback hides the loader and saves the account
                                    // with the hashed password; the lambda after it only hides the
                                    // loader.
                                    MtCore.instance().innerLogin(acc, password, ((MTPPassportRootAty) root).getContext(), new Func1<String, Void>() {
                                        @Override
                                        public Void call(String msg) {
                                            loadingDialog.hide();
                                            MtCore.instance().saveLoginAccount(((MTPPassportRootAty) root).getContext(), password, acc);
                                            return null;
                                        }
                                    }, (msg) -> {
                                        loadingDialog.hide();
                                        return null;
                                    });
                                }
                            }
                    );
                    break;
                }
                // Codes 91002, 91003, 91004 and any other nonzero code are all handled the same
                // way: hide the loader and show the server's "msg" text in the inline error area.
                case 91002: {
                    loadingDialog.hide();
                    ((MTPPassportRootAty)root).showError(errorHolder, tvError,  json.getString("msg"));
                    break;
                }
                case 91003: {
                    loadingDialog.hide();
                    ((MTPPassportRootAty)root).showError(errorHolder, tvError,  json.getString("msg"));
                    break;
                }
                case 91004: {
                    loadingDialog.hide();
                    ((MTPPassportRootAty)root).showError(errorHolder, tvError,  json.getString("msg"));
                    break;
                }
                default: {
                    loadingDialog.hide();
                    ((MTPPassportRootAty)root).showError(errorHolder, tvError,  json.getString("msg"));
                    break;
                }
            }
        }else {
            loadingDialog.hide();
            log.d("network::connect failure.");
            ((MTPPassportRootAty)root).showMTDialog("", getString(ResUtil.getString("tips_network_connection_failure")), "", null);
        }
    }

    private void bind(String regAccount, String pwd) {
        // Builds the request for the bind endpoint and shows the loader until onResponse hides it.
        String url = HttpContants.getUrl(HttpContants.BIND_GUEST);
        log.d("onClick::bind_username_reg->url: "+url);
        loadingDialog.show();
        JSONObject params = new JSONObject();
        try {
            // rid and lk come from the activity's current user info and tell the server which user
            // gets the new account.
            params.put("rid", ((MTPPassportRootAty)root).getUserInfo().getRid());
            params.put("lk", ((MTPPassportRootAty)root).getUserInfo().getLk());
            params.put("acc", regAccount);
            // Only the MD5 hash of the password goes into the request.
            params.put("pwd", Utils.MD5(pwd));
            params.put("pid", ((MTPPassportRootAty)root).getPid());
        }catch(JSONException je) {
            // A JSONException while filling the parameters is only logged, and the request is
            // still sent.
            log.d(je);
        }
        // SignMaker turns the parameters and base URL into the signed URL that is actually
        // requested.
        String signUrl = SignMaker.getSignUrl(params, url, 1);
        log.i("network::send " + url);
        // The reply comes back to this fragment's onResponse.
        HttpUtil.get(signUrl, this);

    }

}
