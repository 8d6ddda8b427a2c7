/*
 * The first login screen offers three ways in: app authorization, password login and guest login,
 * plus a close control. initView looks up the buttons and wires close. initEvent wires the three
 * login buttons. Every click is handled in onFragmentClick, which only hands the choice to the
 * root passport activity.
 */
package com.mirenix.zyousdk.passport.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.mirenix.zyousdk.common.ResUtil;
import com.mirenix.zyousdk.common.log.MTPLog;
import com.mirenix.zyousdk.common.ui.BaseFragment;
import com.mirenix.zyousdk.passport.ui.MTPPassportRootAty;

// 游戏授权
public class MTPAuthFragment extends BaseFragment {
    private MTPLog log = MTPLog.getInstance();
    private Button butAppAuth;
    private Button butPassLogin;
    private Button butGuestLogin;

    @Override
    protected void onFragmentCreate(Bundle savedInstanceState) {
        log.d("onCreate");
    }

    @Override
    protected View onFragmentCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        log.d("onCreateView");
        View mView = inflater.inflate(ResUtil.getLayout("mtp_passport_auth"), container, false);
        initView(mView);
        initData();
        initEvent();
        return mView;
    }

    @Override
    protected void onFragmentPause() {
        log.d("onPause");
    }

    /**
     * Each branch matches the clicked view's resource id and delegates to the root activity. Any
     * other id is ignored.
     */
    @Override
    protected void onFragmentClick(View v) {
        if (v.getId() == ResUtil.getId("but_app_login")) {
            //App授权登录
            ((MTPPassportRootAty) root).sendData2Gulugulu();
        } else if (v.getId() == ResUtil.getId("but_pass_login")) {
            //传统登录
            ((MTPPassportRootAty) root).jumpLoginFragmentNoRefer();
        } else if (v.getId() == ResUtil.getId("but_guest_login")) {
            //游客登录
            ((MTPPassportRootAty) root).guestLogin();
        } else if (v.getId() == ResUtil.getId("rl_close")) {
            // 设置被用户关闭界面
            ((MTPPassportRootAty) root).setUserClose(true);
            // The user-closed flag is set before finish, so it is already in place when the
            // activity shuts down.
            root.finish();
        }
    }

    private void initView(View mainView) {
        mainView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

        butAppAuth = (Button) mainView.findViewById(ResUtil.getId("but_app_login"));
        butPassLogin = (Button) mainView.findViewById(ResUtil.getId("but_pass_login"));
        butGuestLogin = (Button) mainView.findViewById(ResUtil.getId("but_guest_login"));

        //关闭按钮
        mainView.findViewById(ResUtil.getId("rl_close")).setOnClickListener(this);
    }

    @Override
    protected void initEvent() {
        butAppAuth.setOnClickListener(this);
        butPassLogin.setOnClickListener(this);
        butGuestLogin.setOnClickListener(this);
    }

    @Override
    protected void initData() {

    }

    @Override
    protected void onFragmentResume() {

    }
}
