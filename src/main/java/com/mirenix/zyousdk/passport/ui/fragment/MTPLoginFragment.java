/*
 * Drives the account login screen of the passport flow: it builds the view, pre-fills the current
 * account, offers a dropdown of saved accounts, checks input and sends sign-in requests.
 * onFragmentCreateView runs initView, initData and initEvent in that order, so views must be bound
 * before initData fills the history list and before initEvent attaches listeners. Clicks on the
 * registered controls land in onFragmentClick, which either toggles the history dropdown or hides
 * it and dispatches to account login, guest login, registration, password recovery or a
 * third-party provider. Account login goes through MTPLogin, which signs a JSON body with
 * SignMaker and hands it to MtCore.login with success and failure callbacks. Saved accounts live
 * in the static spHistory set as "name,password" strings read and written through SPUtil.
 */
package com.mirenix.zyousdk.passport.ui.fragment;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.mirenix.utils.MTClickListener;
import com.mirenix.utils.Utils;
import com.mirenix.zyousdk.common.ResUtil;
import com.mirenix.zyousdk.common.SPUtil;
import com.mirenix.zyousdk.common.SignMaker;
import com.mirenix.zyousdk.common.config.HttpContants;
import com.mirenix.zyousdk.common.log.MTPLog;
import com.mirenix.zyousdk.common.ui.BaseFragment;
import com.mirenix.zyousdk.core.MtCore;
import com.mirenix.zyousdk.core.interfaces.functions.Func1;
import com.mirenix.zyousdk.model.MTUserInfo;
import com.mirenix.zyousdk.model.MtConfig;
import com.mirenix.zyousdk.passport.ui.MTPPassportRootAty;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登录
 */
public class MTPLoginFragment extends BaseFragment  {
    private MTPLog log = MTPLog.getInstance();
    private EditText etAccount;
    private EditText etPassword;
    private TextView tvError;
    private LinearLayout errorHolder;
    private Button butLogin;
    private ImageView butGPLogin;
    public GoogleSignInClient mGoogleSignInClient;
    private ImageView butFBLogin;
    private ImageView butTwitterLogin;
    private Button butGuestLogin;
    private Button butReg;

    private ImageView ivDropdown;
    private LinearLayout linHistory;

    private TextView tvLastLoginFacebook;
    private TextView tvLastLoginGoogle;
    private TextView tvLastLoginTwitter;

    private TextView tvTwitterName;

    /**
     * Close-button handler: marks the close as user-initiated on the root activity before
     * finishing it, and does nothing when root is null.
     */
    private MTClickListener onCloseEvt = new MTClickListener() {
        @Override
        public void onMTClick(View v) {
            if(root == null){
                return;
            }
            ((MTPPassportRootAty)root).setUserClose(true);
            root.finish();
        }
    };
    /**
     * Shared with the root activity; obtained in onFragmentCreate, with a second attempt in
     * initData, and shown and hidden around each network login.
     */
    private Dialog loadingDialog;
    /**
     * Reassigned on each login click, first to the username rule and then to the phone-number
     * rule.
     */
    private Pattern pattern;

    @Override
    protected void onFragmentCreate(Bundle savedInstanceState) {
        log.d("onCreate");
        loadingDialog = ((MTPPassportRootAty)root).getLoadingDialog();
    }

    @Override
    protected View onFragmentCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        log.d("onCreateView");
        View view = inflater.inflate(ResUtil.getLayout("mtp_passport_login"), container, false);
        // Order matters: initData reads views bound by initView, and initEvent attaches listeners
        // to those same views.
        initView(view);
        initData();
        initEvent();

        return view;
    }

    @Override
    protected void onFragmentResume() {

    }

    @Override
    protected void onFragmentPause() {
        log.d("onPause");
    }

    /**
     * Strips every space from the account field whenever its text changes. Rewriting the text
     * re-enters onTextChanged, but the second pass finds no space and stops. Example: "ab c"
     * becomes "abc" and the cursor is put back at the change offset.
     */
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
                etAccount.setText(joined);
                etAccount.setSelection(start);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * Maps each saved account name, in its stored form such as yk_..., to its saved password;
     * filled in initData and read by the dropdown row clicks.
     */
    private HashMap<String, String> mapHistory;
    /**
     * Static, so the last loaded set is shared by every instance of this fragment until initData
     * or initView reloads it from SPUtil; entries are "name,password" strings.
     */
    private static Set<String> spHistory;
    /**
     * Tracks whether the dropdown should be open; each path that hides linHistory also resets it
     * so the next dropdown tap opens the list again.
     */
    private boolean dropdownClicked = false;
    @Override
    protected void onFragmentClick(View v) {
        // The dropdown icon only toggles: the list is shown only when the flag turns true and at
        // least one saved entry exists, otherwise it stays hidden while the flag still flips.
        if (v.getId() == ResUtil.getId("iv_dropdown")){
            log.d("accountHistory-> click history, dropdown clicked, spHistory.count: " + (spHistory == null ? 0 : spHistory.size()));
            dropdownClicked = !dropdownClicked;
            if (dropdownClicked && spHistory != null && spHistory.size() > 0) {
                linHistory.setVisibility(View.VISIBLE);
                log.d("accountHistory-> click, dropdown show.");
            } else {
                linHistory.setVisibility(View.GONE);
                log.d("accountHistory-> click, dropdown hide.");
            }
            return;
        }
        // Any other click closes the dropdown before being dispatched.
        linHistory.setVisibility(View.GONE);
        dropdownClicked = false;
        if (v.getId() == ResUtil.getId("but_login")) {
            String text_account = etAccount.getText().toString().trim();
            String text_pwd = etPassword.getText().toString().trim();

            // An empty account, or one starting with "User" (the display form initView gives
            // accounts with third-party bindings), does not log in; the root activity is simply
            // finished.
            if(TextUtils.isEmpty(text_account) || text_account.startsWith("User")){
                if(root == null){
                    return;
                }
                root.finish();
                return;
            }

            // Guest display names are mapped back to the stored yk_ form before checking and
            // sending, e.g. "Guest_8812" becomes "yk_8812".
            text_account = text_account.replace("Guest_", "yk_");
            // With an empty password field, a history entry whose name equals the account supplies
            // the password; the loop does not break, so the last matching entry wins.
            if(TextUtils.isEmpty(text_pwd)){
                log.d("accountHistory-> login click, init account password empty.");
                text_pwd = "";
                if (spHistory != null && spHistory.size() > 0) {
                    log.d("accountHistory-> login click, init account password.");
                    for (Object history : spHistory) {
                        String[] split = String.valueOf(history).split(",");
                        if (split.length > 0 && split[0].equals(text_account) && split.length > 1) {
                            log.d("accountHistory-> login click, init account password, loaded.");
                            text_pwd = split[1];
                        }
                    }
                }
            }
            // Username rule: a letter followed by 5 to 17 letters or digits, 6 to 18 characters in
            // total; "abc123" passes and "1abcde" fails.
            pattern = Pattern.compile("^(?![0-9]+$)[A-Za-z][0-9A-Za-z]{5,17}$");

            // Accounts failing the username rule and lacking a yk_ or Guest_ prefix must match the
            // phone rule instead: an optional leading 0, then 1 and ten more digits, e.g.
            // "12345678901" or "012345678901". Both branches then apply the same password check
            // and log in with lt "0".
            if (!pattern.matcher(text_account).matches()&& !(text_account.indexOf("yk_") == 0) && !(text_account.indexOf("Guest_") == 0)) {
                pattern = Pattern.compile("^0?(1)[0-9]{10}$");
                if (!pattern.matcher(text_account).matches()){
                    ((MTPPassportRootAty) root).showError(
                            errorHolder,tvError,
                            getString(ResUtil.getString("mtp_acc_input_wrong")));
                    return;
                }
                if (!checkPassword(text_pwd)){
                    return;
                }
                MTPLogin(text_account, text_pwd, "0");
            } else{
                if (!checkPassword(text_pwd)){
                    return;
                }
                MTPLogin(text_account, text_pwd, "0");
            }
        } else if (v.getId() == ResUtil.getId("but_guest")) {
            // 游客登录
            MtCore.instance().showDialog(getContext(), getContext().getString(ResUtil.getString("tips_dialog_account_guest_text")),
                    getContext().getString(ResUtil.getString("tips_dialog_account_guest_tip")), true, new Runnable() {
                @Override
                public void run() {
                    MtConfig.isCreateGuestUser = true;
                    ((MTPPassportRootAty) root).guestLogin();
                }
            });

        } else if (v.getId() == ResUtil.getId("but_reg")) {
            // 注册
            ((MTPPassportRootAty) root).jumpRegFragment();
        } else if (v.getId() == ResUtil.getId("tv_forget_pwd")) {
            // 忘记密码
            ((MTPPassportRootAty) root).jumpFindPasswordFragment();
        } else if (v.getId() == ResUtil.getId("but_fb_login")) {
            // 脸书签入
            MtCore.instance().isFacebookBind = false;
            MtCore.instance().activityFacebook = ((MTPPassportRootAty) root);
            btnLogin.callOnClick();
        }else if(v.getId() == ResUtil.getId("but_gp_login")){
            //谷歌登录
            MtCore.instance().googleSignIn((MTPPassportRootAty) root);
        }else if(v.getId() == ResUtil.getId("but_twitter_login")){
            //推特登录
            MtCore.instance().isTwitterBind = false;
            MtCore.instance().activityTwitter = ((MTPPassportRootAty) root);
            MtCore.instance().twitterSignIn();
        }

    }

    /**
     * Accepts 6 to 20 characters that Utils.isNumeric does not report as numeric; "abc12" fails on
     * length. Both failures show the same message and return false, while success hides the error
     * row so an earlier error disappears once input passes.
     */
    private boolean checkPassword(String password){
        if(password.length() < 6 || password.length() > 20){
            ((MTPPassportRootAty) root).showError(
                    errorHolder,tvError,
                    getString(ResUtil.getString("ptp_pwd_input_wrong")));
            return false;
        }
        if (Utils.isNumeric(password)){
            ((MTPPassportRootAty) root).showError(
                    errorHolder,tvError,
                    getString(ResUtil.getString("ptp_pwd_input_wrong")));
            return false;
        }
        errorHolder.setVisibility(View.INVISIBLE);
        return true;
    }

    /**
     * Provider LoginButton, clicked programmatically from the Facebook image button.
     */
    private LoginButton btnLogin;
    /**
     * Created on each LoginButton click or by onCreateFacebook; onActivityResult forwards to it,
     * so it must exist before a result arrives.
     */
    public CallbackManager callbackManager;
    private void initView(View v) {
        v.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)); // 设置根元素宽高
        // The title view is produced by the root activity and added to its shared title container;
        // the back control is hidden on this screen and close uses onCloseEvt.
        RelativeLayout title_center_area = (RelativeLayout) v.findViewById(ResUtil.getId(MTPPassportRootAty.boxTitleCenterAreaContainerResName)); //标题居中布局
        title_center_area.addView(((MTPPassportRootAty) root).setBoxTitle("title_account_login",v.getContext())); //设置文字标题
        v.findViewById(ResUtil.getId(componentBackName)).setVisibility(View.INVISIBLE); //设置返回按钮不可见
        v.findViewById(ResUtil.getId(componentCloseName)).setOnClickListener(onCloseEvt); //关闭事件
        v.findViewById(ResUtil.getId("tv_forget_pwd")).setOnClickListener(this);

        // Any press or release on the background collapses the history dropdown; returning false
        // lets the event continue to other handlers.
        v.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if(motionEvent.getAction()==MotionEvent.ACTION_DOWN || motionEvent.getAction()==MotionEvent.ACTION_UP){
                    linHistory.setVisibility(View.GONE);
                    dropdownClicked = false;
                }
                return false;
            }
        });
        // 以下处理账号下拉框历史登录以及底部账号登录项
        etAccount = (EditText) v.findViewById(ResUtil.getId("et_account"));
        etPassword = (EditText) v.findViewById(ResUtil.getId("et_pwd"));
        tvError = (TextView) v.findViewById(ResUtil.getId("tv_error_tips"));
        errorHolder = (LinearLayout) v.findViewById(ResUtil.getId("ll_error_holder"));
        butLogin = (Button) v.findViewById(ResUtil.getId("but_login"));
        butGPLogin = (ImageView) v.findViewById(ResUtil.getId("but_gp_login"));
        butFBLogin = (ImageView) v.findViewById(ResUtil.getId("but_fb_login"));
        btnLogin = (LoginButton) v.findViewById(ResUtil.getId("but_fb_login_button"));
        butGuestLogin = (Button) v.findViewById(ResUtil.getId("but_guest"));
        butReg = (Button) v.findViewById(ResUtil.getId("but_reg"));
        linHistory = (LinearLayout) v.findViewById(ResUtil.getId("lin_history"));
        ivDropdown = (ImageView) v.findViewById(ResUtil.getId("iv_dropdown"));
        tvLastLoginFacebook = (TextView) v.findViewById(ResUtil.getId("tv_facebook_last_login_name"));
        tvLastLoginGoogle = (TextView) v.findViewById(ResUtil.getId("tv_google_last_login_name"));
        //推特
        butTwitterLogin = (ImageView) v.findViewById(ResUtil.getId("but_twitter_login"));
        tvTwitterName = (TextView) v.findViewById(ResUtil.getId("tv_twitter_name"));
        tvLastLoginTwitter = (TextView) v.findViewById(ResUtil.getId("tv_twitter_last_login_name"));

        // Twitter controls are made visible only when MtConfig enables them; otherwise they keep
        // the layout's visibility.
        if (MtConfig.isShowTwitterLogin){
            butTwitterLogin.setVisibility(View.VISIBLE);
            tvTwitterName.setVisibility(View.VISIBLE);
            tvLastLoginTwitter.setVisibility(View.VISIBLE);
        }



        // Each click creates a fresh CallbackManager, binds the button to this fragment so the
        // provider result comes back through onActivityResult, requests only public_profile and
        // registers the callback; success is passed to MtCore, while cancel and error are only
        // logged.
        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callbackManager = CallbackManager.Factory.create();
                btnLogin.setFragment(MTPLoginFragment.this);
                btnLogin.setPermissions("public_profile");
                btnLogin.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        log.d("SDK.Facebook.MTPLoginFragment::登录成功");
                        MtCore.instance().processFacebookLoginResult(loginResult);
                    }

                    @Override
                    public void onCancel() {
                        log.d("SDK.Facebook.MTPLoginFragment::登录取消");
                    }

                    @Override
                    public void onError(FacebookException exception) {
                        log.d("SDK.Facebook.MTPLoginFragment::登录错误:" + exception.getMessage());
                    }
                });
            }
        });


        // Pre-fills the fields from the current user only when lt is "0", "7" or "10"; for "7" the
        // nickname is used instead of the account.
        MTUserInfo userInfo = MtConfig.mtUserInfo;
        String lt = userInfo.getLt();

        if (lt.equals("0") || lt.equals("7") || lt.equals("10")){
            String uname = userInfo.getAcc();
            if (lt.equals("7")) {
                uname = userInfo.getNickname();
            }
            // 历史记录中保存的是未替换前缀的账号名
            String rawName = uname;
            // Display form: yk_ becomes Guest_, and TU becomes User_ when the user has third-party
            // bindings, else Guest_. Example: "TU42" shows as "User_42" with bindings and
            // "Guest_42" without.
            uname = uname.replace("yk_","Guest_");
            if (userInfo != null && userInfo.getThirdBindInfo().size() > 0){
                uname = uname.replace("TU","User_");
            } else {
                uname = uname.replace("TU","Guest_");
            }
            etAccount.setText(uname);
            String savedGuestPwd;
            // Only names starting with Guest get a password pre-filled: first the user's stored
            // guest password, then the first history entry matching the unreplaced name; with
            // neither, the field is set empty.
            if (uname.startsWith("Guest")) {
                savedGuestPwd = userInfo.getYkloginpwd();
                log.d("accountHistory-> init view, init account savedGuestPwd empty: " + "".equals(savedGuestPwd));
                if (!"".equals(savedGuestPwd)) {
                    etPassword.setText(savedGuestPwd);
                } else {
                    savedGuestPwd = "";
                    spHistory = SPUtil.getInstance().getMessage(((MTPPassportRootAty) root).getContext());
                    if (spHistory != null && spHistory.size() > 0) {
                        log.d("accountHistory-> init view, init account password");
                        for (Object local : spHistory) {
                            String[] split = String.valueOf(local).split(",");
                            if (split.length > 0 && split[0].equals(rawName) && split.length > 1) {
                                log.d("accountHistory-> init view, init account password, loaded.");
                                savedGuestPwd = split[1];
                                break;
                            }
                        }
                    }
                    etPassword.setText(savedGuestPwd);
                }
            }
        }
                
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        log.d("SDK.Facebook.MTPLoginFragment::onActivityResult->requestCode: " + requestCode + ", resultCode: " + resultCode + ", data: " + data);
        super.onActivityResult(requestCode, resultCode, data);
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void initData() {
        // Padding for each history row, applied on left, top and bottom but not right.
        int padding = (int) getResources().getDimension(ResUtil.getDimen("mtp_edit_view_padding_left"));
        // All three last-login labels start hidden and are shown only for providers named in the
        // last-bind string.
        tvLastLoginFacebook.setVisibility(View.INVISIBLE);
        tvLastLoginGoogle.setVisibility(View.INVISIBLE);
        tvLastLoginTwitter.setVisibility(View.INVISIBLE);
        // The last-bind string holds "|"-separated "provider,name" pairs; "google,g1|facebook,f1"
        // shows g1 under Google and f1 under Facebook, empty segments such as one after a trailing
        // "|" are skipped, and unknown providers are ignored.
        String[] bindInfo = MtConfig.mtUserInfo.getLastBindInfo().split("\\|");
        if(bindInfo.length > 0){
            for (String str : bindInfo){
                if(str.equals("")){
                    continue;
                }
                String[] eachBindInfo = str.split(",");
                if(eachBindInfo.length > 0){
                    if(eachBindInfo[0].equals("google")){
                        tvLastLoginGoogle.setText(eachBindInfo[1]);
                        tvLastLoginGoogle.setVisibility(View.VISIBLE);
                    }else if(eachBindInfo[0].equals("facebook")){
                        tvLastLoginFacebook.setText(eachBindInfo[1]);
                        tvLastLoginFacebook.setVisibility(View.VISIBLE);
                    }else if(eachBindInfo[0].equals("twitter")){
                        tvLastLoginTwitter.setText(eachBindInfo[1]);
                        tvLastLoginTwitter.setVisibility(View.VISIBLE);
                    }
                }
            }
        }

        // Reloads the shared history set; each kept entry becomes one row in linHistory.
        spHistory = SPUtil.getInstance().getMessage(((MTPPassportRootAty) root).getContext());
        log.d("accountHistory-> init data, spHistory.count: " + (spHistory == null ? 0 : spHistory.size()));
        // 构建历史账号下拉列表，已绑定第三方的当前账号从历史记录中移除
        if (spHistory != null && spHistory.size() > 0) {
            mapHistory = new HashMap<>();
            // Removals go to this copy so the loop over spHistory is not disturbed; the copy is
            // written back after the loop.
            Set<String> setHistory = new HashSet<>();
            setHistory.addAll(spHistory);
            for (Object local : spHistory) {
                String history = String.valueOf(local);
                log.d("accountHistory-> init data, spHistory item");
                String[] split = history.split(",");
                if (split.length > 0) {
                    String loadName = split[0];
                    String loadPwd = "";
                    if (split.length > 1) {
                        loadPwd = split[1];
                    }
                    mapHistory.put(loadName, loadPwd);
                    String uname = MtConfig.mtUserInfo.getAcc();
                    // When the current user has third-party bindings, an entry whose name contains
                    // the account with TU removed, at a position after the start, is dropped from
                    // the saved set and gets no row. Example: account "TU42" and entry "yk_42,pw"
                    // match at index 3 and are removed; an entry named "42" matches at index 0 and
                    // is kept.
                    if (MtConfig.mtUserInfo.getThirdBindInfo().size() > 0) {
                        if (loadName.indexOf(uname.replace("TU", "")) > 0) {
                            log.d("accountHistory-> init data, bind info: " + MtConfig.mtUserInfo.getThirdBindInfo().get(0));
                            log.d("accountHistory-> init data, contains User: "
                                    + uname + ", set match Item: " + loadName + ", set count: " + setHistory.size());
                            setHistory.remove(history);
                            log.d("accountHistory-> init data, set count: " + setHistory.size());
                            continue;
                        }
                    }
                    // Rows show only the name part, never the password; an entry that splits into
                    // no parts is shown as the raw string.
                    history = loadName;
                }
                log.d("accountHistory-> init data, loadItem: " + history);
                TextView tvHistory = new TextView(((MTPPassportRootAty) root).getContext());
                tvHistory.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                tvHistory.setPadding(padding, padding, 0, padding);
                // Rows show yk_ names as Guest_, and the click handler reverses this to look up
                // mapHistory, so the two replacements must stay in step; a row "Guest_8812" looks
                // up "yk_8812".
                tvHistory.setText(history.replace("yk_", "Guest_"));
                tvHistory.setClickable(true);
                tvHistory.setOnClickListener(new MTClickListener() {
                    @Override
                    public void onMTClick(View view) {
                        String txtAccount = ((TextView) view).getText().toString().replace("Guest_", "yk_");
                        String txtPassword = mapHistory.get(txtAccount);
                        etAccount.setText(txtAccount.replace("yk_", "Guest_"));
                        etPassword.setText(txtPassword);
                        etPassword.requestFocus();
                        linHistory.setVisibility(View.GONE);
                        dropdownClicked = false;
                    }
                });
                linHistory.addView(tvHistory);
            }
            // Persists the filtered set, so entries removed above are also gone on the next load.
            SPUtil.getInstance().setMessage(((MTPPassportRootAty) root).getContext(), setHistory);
        }

        // Fallback in case onFragmentCreate did not obtain the dialog; a failure here is logged
        // and not rethrown.
        try {
            if(loadingDialog == null){
                loadingDialog = ((MTPPassportRootAty)root).getLoadingDialog();
            }
        } catch (Exception err) {
            log.e(err);
        }
    }

    @Override
    protected void initEvent() {
        butLogin.setOnClickListener(this);
        butGPLogin.setOnClickListener(this);
        butFBLogin.setOnClickListener(this);
        butTwitterLogin.setOnClickListener(this);
        butGuestLogin.setOnClickListener(this);
        butReg.setOnClickListener(this);
        ivDropdown.setOnClickListener(this);
        // TYPE_NULL keeps the soft keyboard from opening for the account field, whose text is set
        // by the pre-fill and the history rows.
        etAccount.setInputType(InputType.TYPE_NULL);
        etAccount.addTextChangedListener(textWatcherNoBlankRule);
    }

    /**
     * Accounts with a yk_ or Guest_ prefix send and save the password as entered, all others send
     * and save its MD5 hash. The body holds the rid from the root activity's user info, the
     * account, password, app id, device id, channel and lt; SignMaker turns it into a signed URL,
     * and lt is also parsed to an int for MtCore.login, so it must be numeric.
     */
    private void MTPLogin(String account, String password, String lt) {
        String urlPath = HttpContants.getUrl(HttpContants.USER_LOGIN);
        String encPass = Utils.MD5(password);
        boolean accountType;
        accountType = account.indexOf("yk_") == 0 || account.indexOf("Guest_") == 0;
        log.d("onClick::login->url: " + urlPath);
        // Shown before the request and hidden in both callbacks.
        loadingDialog.show();
        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("rid", ((MTPPassportRootAty) root).getUserInfo().getRid());
            jsonBody.put("acc", account);
            jsonBody.put("pwd", accountType ? password : encPass);
            jsonBody.put("pid", MtConfig.mtAppId);
            jsonBody.put("info", Utils.getDeviceId(root));
            jsonBody.put("channel", MtConfig.mtAppChannel);
            jsonBody.put("lt", lt);
        } catch (JSONException jsonErr) {
            // A JSON error is only logged, and the request still goes out with the fields already
            // put.
            log.d(jsonErr);
        }
        String url = SignMaker.getSignUrl(jsonBody, urlPath, 1);
        MtCore.instance().login(getActivity(), url, Integer.parseInt(lt), new Func1<String, Void>() {
            @Override
            public Void call(String resp) {
                // On success the error row is hidden and the account is stored through
                // MtCore.saveLoginAccount with the same password value that was sent.
                loadingDialog.hide();
                errorHolder.setVisibility(View.INVISIBLE);
                MtCore.instance().saveLoginAccount(getActivity(), accountType ? password : encPass, account);
                return null;
            }
        }, new Func1<String, Void>() {
            @Override
            public Void call(String resp) {
                loadingDialog.hide();
                // An empty failure message only hides the dialog, leaving the error row as it was.
                if (!TextUtils.isEmpty(resp)) {
                    ((MTPPassportRootAty) root).showError(
                                errorHolder,tvError,
                                resp
                    );
                }
                return null;
            }
        });
    }

    /**
     * Creates the CallbackManager outside the LoginButton path, so onActivityResult has a target.
     */
    void onCreateFacebook() {
        callbackManager = CallbackManager.Factory.create();
    }

    /**
     * Same flow as MTPLogin but posts a provider uid and token to the Facebook grant endpoint;
     * success only hides the dialog, and failures appear as a toast rather than in the error row.
     */
    private void fLogin(final String uid,String token,String lt) {
        String urlPath = HttpContants.getUrl(HttpContants.USER_LOGIN_FACEBOOK_GRANT);
        log.d("onClick::login->url: " + urlPath);
        loadingDialog.show();
        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("rid", ((MTPPassportRootAty)root).getUserInfo().getRid());
            jsonBody.put("uid",uid);
            jsonBody.put("token",token);
            jsonBody.put("pid", MtConfig.mtAppId);
            jsonBody.put("info", Utils.getDeviceId(root));
            jsonBody.put("channel", MtConfig.mtAppChannel);
            jsonBody.put("lt", lt);
        } catch (JSONException jsonErr) {
            log.d(jsonErr);
        }
        String url = SignMaker.getSignUrl(jsonBody, urlPath,1);
        MtCore.instance().login((MTPPassportRootAty)root,url, Integer.parseInt(lt), new Func1<String, Void>() {
            @Override
            public Void call(String resp) {
                loadingDialog.hide();
                return null;
            }

        }, new Func1<String, Void>() {
            @Override
            public Void call(String error) {
                loadingDialog.hide();
                if (!TextUtils.isEmpty(error)) {
                    Toast.makeText((MTPPassportRootAty)root, error, Toast.LENGTH_SHORT).show();
                }
                return null;
            }
        });
    }


    /**
     * Builds the Google sign-in client, requesting an ID token for the server_client_id string
     * resource plus the email; it must run before signIn() or signOut(), which use
     * mGoogleSignInClient.
     */
    void onCreateGoogleSign(){
        Log.e("SDK.GooglePlay","id: "+getString(ResUtil.getString("server_client_id")));
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(ResUtil.getString("server_client_id")))
                .requestEmail()
                .build();

        mGoogleSignInClient = GoogleSignIn.getClient(((MTPPassportRootAty)root), gso);

       GoogleSignIn.getLastSignedInAccount(((MTPPassportRootAty)root));

    }

    private static final int RC_SIGN_IN = 9001;
    /**
     * Starts the Google sign-in intent from the root activity, so the result is delivered to that
     * activity under RC_SIGN_IN and has to be passed on to onGoogleActivityResult.
     */
    void signIn() {
        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
        root.startActivityForResult(signInIntent, RC_SIGN_IN);
    }

    /**
     * Other request codes are ignored; for RC_SIGN_IN the account is read from the intent and its
     * id and ID token are sent to the server with lt "9". A failed sign-in raises ApiException,
     * which is only logged, so no request is made.
     */
    public void onGoogleActivityResult(int requestCode, Intent data){
        if (requestCode == RC_SIGN_IN) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            try {
                GoogleSignInAccount account = task.getResult(ApiException.class);
                String idToken = account.getIdToken();
                signIn(account.getId(),idToken,"9");
            } catch (ApiException e) {
                log.d(e);
            }
        }
    }


    /**
     * Google counterpart of fLogin: same body fields and callbacks, posted to the Google grant
     * endpoint.
     */
    private void signIn(String uid,String token,String lt) {
        String urlPath = HttpContants.getUrl(HttpContants.USER_LOGIN_GOOGLE_GRANT);
        log.d("onClick::login->url: " + urlPath);
        loadingDialog.show();
        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("rid", ((MTPPassportRootAty)root).getUserInfo().getRid());
            jsonBody.put("uid",uid);
            jsonBody.put("token",token);
            jsonBody.put("pid", MtConfig.mtAppId);
            jsonBody.put("info", Utils.getDeviceId(root));
            jsonBody.put("channel", MtConfig.mtAppChannel);
            jsonBody.put("lt", lt);
        } catch (JSONException jsonErr) {
            log.d(jsonErr);
        }
        String url = SignMaker.getSignUrl(jsonBody, urlPath,1);
        MtCore.instance().login((MTPPassportRootAty)root,url, Integer.parseInt(lt), new Func1<String, Void>() {
            @Override
            public Void call(String resp) {
                loadingDialog.hide();
                return null;
            }

        }, new Func1<String, Void>() {
            @Override
            public Void call(String error) {
                loadingDialog.hide();
                if (!TextUtils.isEmpty(error)) {
                    Toast.makeText((MTPPassportRootAty)root, error, Toast.LENGTH_SHORT).show();
                }
                return null;
            }
        });
    }

    /**
     * Signs the Google client out with a completion listener, bound to the root activity, that
     * takes no action.
     */
    private void signOut() {
        mGoogleSignInClient.signOut()
                .addOnCompleteListener(((MTPPassportRootAty)root), new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                    }
                });
    }


}
