/*
 * Shows the user agreement text under a box title, with back and close buttons. The view is built
 * once in onFragmentCreateView from named resources through ResUtil's context-free lookups, so
 * ResUtil.init must have run first. The other lifecycle hooks are empty because the page loads
 * nothing. The fragment must live inside MTPUsercenterRootAty, since the back handler and the
 * title both cast root to it.
 */
package com.mirenix.zyousdk.member.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mirenix.utils.MTClickListener;
import com.mirenix.zyousdk.common.ResUtil;
import com.mirenix.zyousdk.common.log.MTPLog;
import com.mirenix.zyousdk.common.ui.BaseFragment;
import com.mirenix.zyousdk.member.ui.MTPUsercenterRootAty;

/**
 * 用户协议: the user agreement (string mtp_user_protocol_content), opened from the register screens.
 */
public class MTPProtocolFragment extends BaseFragment {

    private MTPLog log = MTPLog.getInstance();

    private MTClickListener onBackEvt = new MTClickListener() {
        @Override
        public void onMTClick(View v) {
            // Taps act only while the fragment is attached and resumed, so a tap during a
            // transition does nothing.
            if (null != root && mFragmentStatus == STATUS_ONRESUME) {
                ((MTPUsercenterRootAty) root).goBack();
            }
        }
    };

    private MTClickListener onCloseEvt = new MTClickListener() {
        @Override
        public void onMTClick(View v) {
            if (null != root && mFragmentStatus == STATUS_ONRESUME) {
                // Close finishes the whole hosting activity, while back only asks it to step back.
                root.finish();
            }
        }
    };

    @Override
    protected void onFragmentCreate(Bundle savedInstanceState) {
        log.d("onCreate");
    }

    @Override
    protected View onFragmentCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(ResUtil.getLayout("mtp_usercenter_fragment_protocol"), container, false);
        rootView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        RelativeLayout rlTitle = rootView.findViewById(ResUtil.getId(MTPUsercenterRootAty.boxTitleCenterAreaContainerResName));
        rlTitle.addView(((MTPUsercenterRootAty) root).setBoxTitle("mtp_content_title_user_protocol", root));
        ((TextView) rootView.findViewById(ResUtil.getId("tv_protocol_content"))).setText(ResUtil.getString("mtp_user_protocol_content"));
        // componentBackName and componentCloseName are inherited names of the shared back and
        // close buttons in the layout.
        rootView.findViewById(ResUtil.getId(componentBackName)).setOnClickListener(onBackEvt);
        rootView.findViewById(ResUtil.getId(componentCloseName)).setOnClickListener(onCloseEvt);
        return rootView;
    }

    @Override
    protected void initData() {
    }

    @Override
    protected void initEvent() {
    }

    @Override
    protected void onFragmentResume() {
    }

    @Override
    protected void onFragmentPause() {
    }

    @Override
    protected void onFragmentClick(View v) {
    }
}
