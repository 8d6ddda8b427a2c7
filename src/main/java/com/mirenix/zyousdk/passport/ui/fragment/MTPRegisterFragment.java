/*
 * Runs the registration screen: a title bar with two toggle tabs that swap a phone-registration or
 * a username-registration child fragment into one container, plus an optional banner linking to
 * binding an existing account. The base class drives the lifecycle: onFragmentCreate resets the
 * bind flag and resolves the container id, then onFragmentCreateView runs initView, initData and
 * initEvent in that order, because the last two use views that initView looks up. mCurrentTab
 * records the tab last shown; changeTab rebuilds from it, and bind reads it to report which kind
 * of account was bound. Every call into the host casts root to MTPPassportRootAty.
 */
package com.mirenix.zyousdk.passport.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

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
import com.mirenix.zyousdk.core.interfaces.functions.Func1;
import com.mirenix.zyousdk.passport.ui.MTPPassportRootAty;

import org.json.JSONException;
import org.json.JSONObject;

public class MTPRegisterFragment extends BaseFragment {

    private MTPLog log = MTPLog.getInstance();
    private ToggleButton butPhoneReg, butUserReg;
    private TextView lbBindExistAcc;
    private final static int TAB_PHONE = 0;
    private final static int TAB_ACCOUNT = 1;
    /**
     * Static, so it is shared by every instance: onFragmentCreate resets it to false and initData
     * sets it from the "bind" argument, so the instance created last decides its value.
     */
    private static boolean isBind;
    private RelativeLayout rlBindTipsLayout;

    /**
     * Written only by changeTabPhoneReg and changeTabUserReg; starts on the phone tab, so the
     * first changeTab shows phone registration.
     */
    private int mCurrentTab = TAB_PHONE;
    /**
     * Every child transaction replaces into this one container, so at most one registration child
     * is shown at a time.
     */
    private int switchViewId;
    private MTPUserNameRegFragment mUserRegFragment;
    private MTPPhoneRegFragment mPhoneRegFragment;
    private MTPPhoneRegSetPasswordFragment mPhoneRegStep2Fragment;

    /**
     * Does nothing while root is null, so a tap after the fragment lost its activity is ignored.
     */
    private MTClickListener onBackEvt = new MTClickListener() {
        @Override
        public void onMTClick(View v) {
            if (root == null) {
                return;
            }
            ((MTPPassportRootAty) root).goBack();
        }
    };

    /**
     * Marks the close as user-chosen on the host before finishing the activity.
     */
    private MTClickListener onCloseEvt = new MTClickListener() {
        @Override
        public void onMTClick(View v) {
            if (root == null) {
                return;
            }
            ((MTPPassportRootAty) root).setUserClose(true);
            root.finish();
        }
    };

    /**
     * Any value other than the two tab constants falls back to the phone tab. Only the child
     * fragment changes here; the toggle states are set elsewhere.
     */
    private void changeTab() {
        switch (mCurrentTab) {
            case TAB_ACCOUNT:
                changeTabUserReg();
                break;
            case TAB_PHONE:
                changeTabPhoneReg();
                break;
            default:
                changeTabPhoneReg();
                break;
        }
    }

    // Binds the current guest account to the given account, then logs in again with it.
    public void bind(final String acc, final String pwd, final LinearLayout errorHolder, final TextView tvError) {
        String _url = HttpContants.getUrl(HttpContants.BIND_GUEST);
        log.d("onClick::bind_username_reg->url: " + _url);
        ((MTPPassportRootAty) root).getLoadingDialog().show();
        JSONObject _params = new JSONObject();
        try {
            // The request carries the current guest's rid and lk from the host's user info, the
            // new account name and the MD5 of the password; a JSONException is only logged and the
            // request is still sent.
            _params.put("rid", ((MTPPassportRootAty) root).getUserInfo().getRid());
            _params.put("lk", ((MTPPassportRootAty) root).getUserInfo().getLk());
            _params.put("acc", acc);
            _params.put("pwd", Utils.MD5(pwd));
            _params.put("pid", ((MTPPassportRootAty) root).getPid());
        } catch (JSONException e) {
            log.d(e);
        }
        // The parameters are signed into the URL itself and sent as a GET.
        _url = SignMaker.getSignUrl(_params, _url, 1);
        log.i("network::send");
        HttpUtil.get(_url, new HttpResponseHandler() {
            @Override
            public void onResponse(String url, int httpCode, String response) throws JSONException {
                log.i("network::response,httpCode:" + httpCode + ",response:" + response);
                if (httpCode == 200) {
                    JSONObject _json = new JSONObject(response);
                    // getInt throws JSONException when "code" is absent, which onResponse passes
                    // on to the caller.
                    switch (_json.getInt("code")) {
                        case 0:
                            // Reports the bind type from the active tab: 1 for the phone tab, 2
                            // for the username tab, so a step-two phone screen still reports 1.
                            if (mCurrentTab == TAB_PHONE) {
                                ZYouSDK._callback.onBind(1, acc);
                            }
                            if (mCurrentTab == TAB_ACCOUNT) {
                                ZYouSDK._callback.onBind(2, acc);
                            }
                            errorHolder.setVisibility(View.INVISIBLE);
                            ((MTPPassportRootAty) root).showMTDialog(getString(ResUtil.getString("tips_common_title")), getString(ResUtil.getString("tips_content_bind_account_success")), getString(ResUtil.getString("tips_common_confirm_sure_but_text")), new Runnable() {
                                @Override
                                public void run() {
                                    // Runs only after the user confirms the success dialog: clears
                                    // the GUID, logs the guest out, then logs in with the new
                                    // account using the same MD5 hash; only on login success are
                                    // the account and hash saved, while a failure just hides the
                                    // loading dialog.
                                    MtCore.instance().clearGUID();
                                    MtCore.instance().logout(0);
                                    final String _pwdEncode = Utils.MD5(pwd);
                                    MtCore.instance().innerLogin(acc, _pwdEncode, ((MTPPassportRootAty) root).getContext(),
                                            new Func1<String, Void>() {
                                                @Override
                                                public Void call(String msg) {
                                                    ((MTPPassportRootAty) root).getLoadingDialog().hide();
                                                    MtCore.instance().saveLoginAccount(((MTPPassportRootAty) root).getContext(), _pwdEncode, acc);
                                                    return null;
                                                }
                                            },
                                            new Func1<String, Void>() {
                                                @Override
                                                public Void call(String msg) {
                                                    ((MTPPassportRootAty) root).getLoadingDialog().hide();
                                                    return null;
                                                }
                                            }
                                    );
                                }
                            });
                            break;
                        // The codes 91002, 91003 and 91004 and the default case all do the same:
                        // hide loading and show the server's "msg" in the error row.
                        case 91002:
                            ((MTPPassportRootAty) root).getLoadingDialog().hide();
                            ((MTPPassportRootAty) root).showError(errorHolder, tvError, _json.getString("msg"));
                            break;
                        case 91003:
                            ((MTPPassportRootAty) root).getLoadingDialog().hide();
                            ((MTPPassportRootAty) root).showError(errorHolder, tvError, _json.getString("msg"));
                            break;
                        case 91004:
                            ((MTPPassportRootAty) root).getLoadingDialog().hide();
                            ((MTPPassportRootAty) root).showError(errorHolder, tvError, _json.getString("msg"));
                            break;
                        default:
                            ((MTPPassportRootAty) root).getLoadingDialog().hide();
                            ((MTPPassportRootAty) root).showError(errorHolder, tvError, _json.getString("msg"));
                            break;
                    }
                } else {
                    ((MTPPassportRootAty) root).getLoadingDialog().hide();
                    log.d("network::connect failure.");
                    ((MTPPassportRootAty) root).showMTDialog("", getString(ResUtil.getString("tips_network_connection_failure")),
                            "", null);
                }
            }
        });
    }

    private void initView(View groupView) {
        // Makes the frame fill its RelativeLayout parent.
        groupView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT));
        RelativeLayout layout = groupView.findViewById(ResUtil.getId("rl_title_center"));
        // Inflates the tab header into the title bar's centre slot without attaching it to a
        // parent during inflation.
        layout.addView(((LayoutInflater) groupView.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(ResUtil.getLayout("mtp_module_top_reg_tab"), null));
        groupView.findViewById(ResUtil.getId(componentBackName)).setOnClickListener(onBackEvt);
        groupView.findViewById(ResUtil.getId(componentCloseName)).setOnClickListener(onCloseEvt);
        rlBindTipsLayout = groupView.findViewById(ResUtil.getId("rl_exist_acc_bind"));
        butPhoneReg = groupView.findViewById(ResUtil.getId("tb_phone_reg"));
        butUserReg = groupView.findViewById(ResUtil.getId("tb_user_name_reg"));
        lbBindExistAcc = groupView.findViewById(ResUtil.getId("tv_bind_exist_account"));
        // Builds the child for mCurrentTab; on a fresh instance that is the phone tab.
        changeTab();
    }

    /**
     * Reads the static flag, so it reflects the instance created last.
     */
    public boolean getBindStatus() {
        return isBind;
    }

    @Override
    protected void initData() {
        // Sets the toggles only; the child shown was already chosen by initView's changeTab.
        defaultSelectedTab();
        Bundle b = getArguments();
        // Without arguments isBind keeps its value, which is false after onFragmentCreate.
        if (b != null) {
            isBind = b.getBoolean("bind");
            log.i("register::bind->" + isBind);
        }

        if (isBind) {
            rlBindTipsLayout.setVisibility(View.VISIBLE);
        } else {
            rlBindTipsLayout.setVisibility(View.GONE);
        }
    }

    @Override
    protected void initEvent() {
        // The fragment itself is the listener; onFragmentClick checks the view id.
        lbBindExistAcc.setOnClickListener(this);

        // The toggles are not grouped, so each tap checks its own button and unchecks the other.
        // Tapping the tab already shown still builds a new child and drops its input.
        butPhoneReg.setOnClickListener(new MTClickListener() {
            @Override
            public void onMTClick(View v) {
                butPhoneReg.setChecked(true);
                butUserReg.setChecked(false);
                changeTabPhoneReg();
            }
        });

        butUserReg.setOnClickListener(new MTClickListener() {
            @Override
            public void onMTClick(View v) {
                butUserReg.setChecked(true);
                butPhoneReg.setChecked(false);
                changeTabUserReg();
            }
        });
    }

    @Override
    protected void onFragmentClick(View v) {
        // Matches the banner link by resource id and asks the host to open the
        // bind-existing-account screen.
        if (v.getId() == ResUtil.getId("tv_bind_exist_account")) {
            ((MTPPassportRootAty) root).jumpBindAccountFragment();
        }
    }

    /**
     * Phone step two replaces step one in the same container, getting the account, the phone token
     * under "code" and the bind flag. mCurrentTab stays TAB_PHONE, so a later changeTab returns to
     * step one.
     */
    public void jumpPhoneRegFinish(String acc, String phoneToken, boolean isBindTracePhone) {
        mPhoneRegStep2Fragment = new MTPPhoneRegSetPasswordFragment();
        Bundle b = new Bundle();
        b.putString("account", acc);
        b.putString("code", phoneToken);
        b.putBoolean("bind", isBindTracePhone);
        mPhoneRegStep2Fragment.setArguments(b);
        // commitAllowingStateLoss lets the transaction run after state was saved, but it can then
        // be lost on restore; onFragmentResume rebuilds the child if the container is empty.
        getChildFragmentManager().beginTransaction().
                replace(switchViewId, mPhoneRegStep2Fragment).commitAllowingStateLoss();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        log.i("onActivityCreated");
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        log.i("onAttach");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        log.i("onDestroyView");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        log.i("onDetach");
    }

    @Override
    protected void onFragmentCreate(Bundle savedInstanceState) {
        log.i("onCreate");
        // Resolved before any view exists so that initView's changeTab can already use it.
        switchViewId = ResUtil.getId("rl_switch_reg_content");
        // Reset here so a value left by an earlier instance does not carry over when no arguments
        // are given.
        isBind = false;
    }

    @Override
    protected View onFragmentCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        log.i("onCreateView");
        // Inflated against the container for layout params but not attached, since the fragment
        // manager attaches the returned view.
        View view = inflater.inflate(ResUtil.getLayout("mtp_passport_fragment_reg_frame"), container, false);
        initView(view);
        initData();
        initEvent();
        return view;
    }

    @Override
    protected void onFragmentPause() {
        log.i("onPause");
    }

    @Override
    protected void onFragmentResume() {
        // A tab already showing keeps its input and step; only a missing one is built.
        if (getChildFragmentManager().findFragmentById(switchViewId) == null) {
            changeTab();
        }
        log.i("onResume");
    }

    @Override
    public void onStart() {
        super.onStart();
        log.i("onStart");
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Only the checked states change; no child transaction happens here.
     */
    private void defaultSelectedTab() {
        butPhoneReg.setChecked(true);
        butUserReg.setChecked(false);
    }

    private void changeTabUserReg() {
        mCurrentTab = TAB_ACCOUNT;
        // Each switch creates a new child, so anything typed on the replaced tab is discarded.
        mUserRegFragment = new MTPUserNameRegFragment();
        getChildFragmentManager().beginTransaction().
                replace(switchViewId, mUserRegFragment).commitAllowingStateLoss();
    }

    private void changeTabPhoneReg() {
        mCurrentTab = TAB_PHONE;
        // Also replaces a step-two screen if one is showing, returning the phone flow to its first
        // step.
        mPhoneRegFragment = new MTPPhoneRegFragment();
        getChildFragmentManager().beginTransaction().
                replace(switchViewId, mPhoneRegFragment).commitAllowingStateLoss();
    }
}
