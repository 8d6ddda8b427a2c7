/*
 * Collects and confirms a new password after a phone (or mail) verification step, then sends it to
 * the server either as a new registration or as a password reset. initData reads account, code,
 * bind and action from the fragment arguments, and the button click runs a chain of input checks
 * before calling reg or resetPassword. reg replies through this fragment's onResponse, which binds
 * through the parent fragment or logs in and saves the account; resetPassword uses its own handler
 * that confirms success and returns to the login screen. The static fields are shared by every
 * instance and are cleared in onFragmentCreate.
 */
package com.mirenix.zyousdk.passport.ui.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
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
import com.mirenix.zyousdk.common.ResUtil;
import com.mirenix.zyousdk.common.SignMaker;
import com.mirenix.zyousdk.common.config.HttpContants;
import com.mirenix.zyousdk.common.log.MTPLog;
import com.mirenix.zyousdk.common.ui.BaseFragment;
import com.mirenix.zyousdk.core.MtCore;
import com.mirenix.zyousdk.core.interfaces.functions.Func1;
import com.mirenix.zyousdk.passport.ui.MTPPassportRootAty;

import org.json.JSONException;
import org.json.JSONObject;

public class MTPPhoneRegSetPasswordFragment extends BaseFragment implements HttpResponseHandler{

    private MTPLog log = MTPLog.getInstance();
    /**
     * Static, so any instance of this class reads and writes the same account, password, code and
     * bind values; onFragmentCreate resets them before initData fills them from the arguments.
     */
    private static String account;
    private static String password;
    private static String code;
    private View topBanner;

    private static boolean bind;
    /**
     * resetPassword makes the click handler call resetPassword() instead of reg(); resetByMail
     * then picks the mail reset endpoint over the phone one.
     */
    private boolean resetPassword;
    private boolean resetByMail;

    /**
     * Parent fragment; onResponse asks it getBindStatus() to choose between binding and logging
     * in, independent of the bind field, which here only changes the button text.
     */
    private MTPRegisterFragment tabRoot;
    private LinearLayout errorHolder;
    private EditText etPwd;
    private EditText etPwdReType;
    private Button butReg;
    private TextView tvError;
    private Dialog loadingDialog;
    @Override
    protected void onFragmentCreate(Bundle savedInstanceState) {
        log.d("onCreate");
        tabRoot = (MTPRegisterFragment)getParentFragment();
        loadingDialog = ((MTPPassportRootAty)root).getLoadingDialog();
        account = "";
        password = "";
        code = "";
        bind = false;
        resetPassword = false;
    }

    @Override
    protected void onFragmentResume() {

    }

    @Override
    protected View onFragmentCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        log.d("onCreateView");
        View view = inflater.inflate(ResUtil.getLayout("mtp_passport_fragment_reg_phone_set_pwd"),container,false);
        initView(view);
        initData();
        initEvent();

        return view;
    }

    @Override
    protected void onFragmentPause() {
        log.d("onPause");
    }

    @Override
    protected void onFragmentClick(View v) {
        // Checks run in this order and the first failure shows its message and stops, so only one
        // error is displayed at a time.
        if(v.getId() == ResUtil.getId("but_reg")){
            String pwd = etPwd.getText().toString().trim();
            String pwdRetype = etPwdReType.getText().toString().trim();
            if(TextUtils.isEmpty(pwd)) {
                ((MTPPassportRootAty) root).showError(errorHolder, tvError, getString(ResUtil.getString("mpt_pwd_new_uninput_err_sign")));
                return;
            }
            if(TextUtils.isEmpty(pwdRetype)){
                ((MTPPassportRootAty) root).showError(errorHolder, tvError, getString(ResUtil.getString("mpt_pwd_new_double_uninput_err_sign")));
                return;
            }
            // Trimmed length must be 6 to 20 inclusive; for example "abcde" (5) or a 21 character
            // entry is rejected. The length > 0 test always holds here since empty input already
            // returned.
            if((pwd.length() > 0 && pwd.length() < 6) || pwd.length() > 20){
                ((MTPPassportRootAty) root).showError(errorHolder, tvError, getString(ResUtil.getString("mpt_pwd_role_err_sign")));
                return;
            }
            if(!pwd.equals(pwdRetype)){
                ((MTPPassportRootAty) root).showError(errorHolder,tvError,getString(ResUtil.getString("mtp_pwd_double_not_same_err_sign")));
                return;
            }

            // A password made only of digits, such as "12345678", passes the length and match
            // checks but is refused by Utils.isNumeric.
            if(Utils.isNumeric(pwd)){
                ((MTPPassportRootAty) root).showError(errorHolder,tvError,getString(ResUtil.getString("mtp_pwd_role_cant_all_num")));
                return;
            }

            if(!((MTPPassportRootAty) root).validPasswordInput(errorHolder,tvError,pwd))
                return;

            if(!((MTPPassportRootAty) root).validPasswordInput(errorHolder,tvError,pwdRetype))
                return;

            // Kept in the static field because onResponse needs the plain password later, after
            // the server answers, for binding or for hashing before login.
            password = pwd;
            if(resetPassword){
                resetPassword(password);
            }else{
                reg(account, password);
            }

        }
    }

    //---------------------------------------------------------------------------------------- INIT

    private void initView(View view){
        view.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
        MTPPassportRootAty v = ((MTPPassportRootAty)root);
        // The shared title container from MTPPassportRootAty receives a title view built for the
        // set-password text.
        RelativeLayout mtPubCoreSystemDialogTitleHolder = (RelativeLayout) view.findViewById(ResUtil.getId(MTPPassportRootAty.boxTitleCenterAreaContainerResName));
        mtPubCoreSystemDialogTitleHolder.addView(((MTPPassportRootAty)root).setBoxTitle("mtp_content_title_set_password",view.getContext()));

        etPwd = (EditText)view.findViewById(ResUtil.getId("et_pwd"));
        etPwdReType = (EditText)view.findViewById(ResUtil.getId("et_pwd_retype"));
        butReg = (Button)view.findViewById(ResUtil.getId("but_reg"));
        tvError = (TextView)view.findViewById(ResUtil.getId("tv_error_tips"));
        errorHolder = (LinearLayout)view.findViewById(ResUtil.getId("ll_error_holder"));
        topBanner = view.findViewById(ResUtil.getId("inc_top_banner"));

        view.findViewById(ResUtil.getId(componentBackName)).setOnClickListener(onBackEvt);
        view.findViewById(ResUtil.getId(componentCloseName)).setOnClickListener(onCloseEvt);
    }

    @Override
    protected void initData() {
        // With no arguments, account and code stay "" from onFragmentCreate, bind stays false and
        // the banner visibility is left untouched.
        Bundle bd = getArguments();
        if(bd!=null){
            account = bd.getString("account");
            code = bd.getString("code");
            // Defaults to "" when the key is absent, so the equals calls below compare against an
            // empty string.
            String action = "";
            if(bd.containsKey("action")){
                action = bd.getString("action");
            }
            log.i("PhoneRegStep2::account->"+account+", code->"+code+", action->"+action);

            // getBoolean returns false when "bind" is missing.
            bind = bd.getBoolean("bind");
            // Both reset actions switch to reset mode and show the top banner; any other action
            // hides it.
            if("reset_password".equals(action) || action.equals("reset_password_by_mail")){
                resetPassword = true;
                resetByMail = action.equals("reset_password_by_mail");
                butReg.setText(getString(ResUtil.getString("mtp_passport_find_pwd_but_confirm_text")));
                topBanner.setVisibility(View.VISIBLE);
            }else {
                topBanner.setVisibility(View.GONE);
            }
        }
        // Runs after the reset branch, so in bind mode this text replaces the reset confirm text.
        if(bind){
            butReg.setText(getString(ResUtil.getString("mtp_register_phone_reg_bind_but_reg_text")));
        }
    }

    @Override
    protected void initEvent() {
        butReg.setOnClickListener(this);
        etPwd.addTextChangedListener(((MTPPassportRootAty)root).textWatcherRule);
        etPwdReType.addTextChangedListener(((MTPPassportRootAty)root).textWatcherRule);
    }


    @Override
    public void onResponse(String url, int httpCode, String response) throws JSONException {
        log.i("network::response,url: "+url+",httpCode:"+httpCode+",response:"+response);
        if(httpCode == 200){
            log.d("phone_reg->response: "+response);
            errorHolder.setVisibility(View.INVISIBLE);
            if(tabRoot.getBindStatus()){
                tabRoot.bind(account,password,errorHolder,tvError);
            }else {
                // The MD5 hash, not the typed password, is sent to innerLogin and also stored by
                // saveLoginAccount.
                final String encodePwd = Utils.MD5(password);
                MtCore.instance()
                        .innerLogin(account, encodePwd, ((MTPPassportRootAty) root).getContext(), new Func1<String, Void>() {
                            @Override
                            public Void call(String param) {
                                loadingDialog.hide();
                                MtCore.instance()
                                        .saveLoginAccount(((MTPPassportRootAty) root).getContext(), encodePwd, account);
                                return null;
                            }
                        }, new Func1<String, Void>() {
                            @Override
                            public Void call(String param) {
                                loadingDialog.hide();
                                return null;
                            }
                        });
            }
        }else {
            // Any status other than 200 is reported as a network failure dialog.
            loadingDialog.hide();
            log.d("network::connect failure.");
            ((MTPPassportRootAty)root).showMTDialog("",getString(ResUtil.getString("tips_network_connection_failure")),"",null);
        }
    }

    /**
     * The parameters shadow the static fields of the same names; the click handler passes those
     * static values in.
     */
    private void reg(String account,String password){
        String url = HttpContants.getUrl(HttpContants.PHONE_REG);
        log.d("onClick::phone_reg->url: "+url);
        loadingDialog.show();
        // A JSONException is only logged, and the request is still sent with whatever fields were
        // already put.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("rid",((MTPPassportRootAty)root).getUserInfo().getRid());
            jsonObject.put("acc",account);
            jsonObject.put("pwd",Utils.MD5(password));
            jsonObject.put("pid",((MTPPassportRootAty)root).getPid());
            jsonObject.put("info",Utils.getDeviceId(root));
            jsonObject.put("channel",((MTPPassportRootAty)root).getChannel());
            jsonObject.put("from_site",((MTPPassportRootAty)root).getUserInfo().getFromSite());
            jsonObject.put("code",code);
        } catch (JSONException e) {
            log.d(e);
        }

        //http send
        String signUrl = SignMaker.getSignUrl(jsonObject,url,1);
        log.i("network::send "+url);
        HttpUtil.get(signUrl,this);
    }

    private void resetPassword(String rsPassword){
        // resetByMail, set in initData, selects between the mail and phone reset endpoints.
        String url = HttpContants.getUrl(resetByMail ? HttpContants.RESET_BY_MAIL : HttpContants.RESET_PWD);

        log.d("onClick::phone_reg->url: " + url);
        loadingDialog.show();
        // Sends fewer fields than reg(): no pid, device info, channel or from_site.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("rid",((MTPPassportRootAty)root).getUserInfo().getRid());
            jsonObject.put("acc",account);
            jsonObject.put("pwd",Utils.MD5(rsPassword));
            jsonObject.put("code",code);
        } catch (JSONException e) {
            log.d(e);
        }

        //http send
        String signUrl = SignMaker.getSignUrl(jsonObject,url,1);
        log.i("network::send "+url);
        // A separate handler, so a reset reply never reaches onResponse and never triggers binding
        // or login.
        HttpUtil.get(signUrl, new HttpResponseHandler() {
            @Override
            public void onResponse(String url, int httpCode, String response) throws JSONException {
                log.i("network::response,url: "+url+",httpCode:"+httpCode+",response:"+response);
                if(httpCode == 200){
                    log.d("login->response: "+response);
                    errorHolder.setVisibility(View.INVISIBLE);
                    ((MTPPassportRootAty)root).showMTDialog(getString(ResUtil.getString("tips_common_title")),getString(ResUtil.getString("tips_content_reset_password_success")),getString(ResUtil.getString("tips_common_confirm_sure_but_text")), new Runnable() {
                        @Override
                        public void run() {
                            ((MTPPassportRootAty)root).jumpLoginFragment();
                        }
                    });
                }else {
                    log.d("network::connect failure.");
                    ((MTPPassportRootAty)root).showMTDialog("",getString(ResUtil.getString("tips_network_connection_failure")),"",null);
                }
                // The loading dialog is hidden after either branch.
                loadingDialog.hide();
            }
        });
    }

    //---------------------------------------------------------------------------------------- BTN EVT
    private MTClickListener onBackEvt = new MTClickListener() {
        @Override
        public void onMTClick(View v) {
            ((MTPPassportRootAty)root).goBack();
        }
    };

    /**
     * Marks the close as user initiated on the activity before finishing it.
     */
    private MTClickListener onCloseEvt = new MTClickListener() {
        @Override
        public void onMTClick(View v) {
            ((MTPPassportRootAty)root).setUserClose(true);
            root.finish();
        }
    };

}
