/*
 * Shows an account-upgrade prompt as a dialog card centred in a full-screen container. The
 * inflated common dialog layout is wrapped in a RelativeLayout built in code, and that wrapper is
 * what the fragment returns as its view. Pressing confirm asks the root activity to open the
 * registration fragment with a bind flag set to true.
 */
package com.mirenix.zyousdk.passport.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mirenix.zyousdk.common.ResUtil;
import com.mirenix.zyousdk.common.log.MTPLog;
import com.mirenix.zyousdk.common.ui.BaseFragment;
import com.mirenix.zyousdk.passport.ui.MTPPassportRootAty;

/**
 * The message and button labels come from string resources in initData. Only the confirm button
 * has a handler branch.
 */
public class MTPAccountUpdateFragment extends BaseFragment {
    private MTPLog log = MTPLog.getInstance();
    private TextView tv_content;
    private Button but_confirm;
    private RelativeLayout outSideLayout;

    @Override
    protected void initData() {
        tv_content.setText(getString(ResUtil.getString("tips_dialog_account_upgrade")));
        but_confirm.setText(getString(ResUtil.getString("mtp_bind_upgrade_text")));

    }

    @Override
    protected void initEvent() {
        // The content text also forwards clicks to onFragmentClick, but no branch matches its id,
        // so tapping it does nothing.
        tv_content.setOnClickListener(this);
        but_confirm.setOnClickListener(this);
    }

    @Override
    protected void onFragmentCreate(Bundle savedInstanceState) {
        log.d("onCreate");
    }

    @Override
    protected View onFragmentCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        log.d("onCreateView");
        // The inflated dialog is not returned directly. initView adds it to outSideLayout, and
        // that wrapper is returned.
        View mView = inflater.inflate(ResUtil.getLayout("mtp_common_dialog"), container, false);
        initView(mView);
        initData();
        initEvent();
        return outSideLayout;
    }


    private void initView(View view) {
        // The wrapper is created only once and keeps its full-screen size. Each call adds the new
        // dialog view to it, centred and sized to its content.
        if (outSideLayout == null) {
            outSideLayout = new RelativeLayout(root);
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            outSideLayout.setLayoutParams(lp);
        }
        RelativeLayout.LayoutParams insideLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        insideLp.addRule(RelativeLayout.CENTER_IN_PARENT);
        outSideLayout.addView(view, insideLp);

        tv_content = (TextView) view.findViewById(ResUtil.getId("tv_content"));
        but_confirm = (Button) view.findViewById(ResUtil.getId("but_confirm"));
        // Setting the listener here and again in initEvent leaves the same single listener,
        // because setOnClickListener replaces the previous one.
        but_confirm.setOnClickListener(this);
    }

    @Override
    protected void onFragmentPause() {
        log.d("onPause");
    }

    @Override
    protected void onFragmentResume() {
        log.d("onResume");
    }

    @Override
    protected void onFragmentClick(View v) {
        // Only the confirm button acts: the bundle tells the registration screen to run in bind
        // mode.
        if (v.getId() == ResUtil.getId("but_confirm")) {
            Bundle bundle = new Bundle();
            bundle.putBoolean("bind", true);
            ((MTPPassportRootAty) root).jumpRegFragment(bundle);
        }
    }
}
