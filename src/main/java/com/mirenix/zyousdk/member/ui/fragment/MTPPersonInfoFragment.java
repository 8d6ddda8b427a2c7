/*
 * Shows the signed-in user's profile: avatar, account, sex, nickname and signature, all read from
 * the host Activity's user info. The title is added once when the view is built. initData fills
 * the fields then and again on every resume, so changes to the shared user info appear when the
 * page returns to the front. Back and close act only while the fragment is resumed, and back also
 * requires this page to be the Activity's current fragment. A failure while filling the page pops
 * it instead of leaving a broken view.
 */
package com.mirenix.zyousdk.member.ui.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mirenix.utils.ImageLoader;
import com.mirenix.utils.MTClickListener;
import com.mirenix.zyousdk.common.ResUtil;
import com.mirenix.zyousdk.common.log.MTPLog;
import com.mirenix.zyousdk.common.ui.BaseFragment;
import com.mirenix.zyousdk.member.ui.MTPUsercenterRootAty;

/**
 * 个人信息操作页面(查看个人信息)
 */

public class MTPPersonInfoFragment extends BaseFragment {


    /** 用户头像 */
    private ImageView ivAvatar ;
    /** 用户账号 */
    private TextView tvAccount ;
    /** 用户性别 */
    private TextView tvSex ;
    /** 用户昵称 */
    private TextView tvNick ;
    /** 用户签名 */
    private TextView tvSign ;



    private MTPLog log = MTPLog.getInstance();

    /**
     * 点击返回按钮事件监听
     */
    private MTClickListener onBackEvt = new MTClickListener() {
        @Override
        public void onMTClick(View v) {
            if (null == root)
                return ;
            // The status check comes first, so clicks that arrive while the fragment is not
            // resumed are dropped.
            if(mFragmentStatus == STATUS_ONRESUME){
                // A click that reaches this listener while another fragment is current is ignored,
                // so it cannot pop a different page.
                if(!(((MTPUsercenterRootAty) root).getCurrentFragment() instanceof MTPPersonInfoFragment)){ // 保证在当前页
                    return ;
                }
                ((MTPUsercenterRootAty) root).goBack();
            }
        }
    } ;

    /**
     * 点击关闭按钮事件监听
     */
    private MTClickListener onCloseEvt = new MTClickListener() {
        @Override
        public void onMTClick(View v) {
            if (null == root)
                return ;
            // Close finishes the whole user-center Activity, and only while the fragment is resumed.
            if(mFragmentStatus == STATUS_ONRESUME){
                ((MTPUsercenterRootAty) root).finish();
            }
        }
    } ;

    /**
     * The title is added here without clearing the container, because initView runs only when the
     * view is created, not on resume.
     */
    private void initView(View rootView) {

        rootView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

        RelativeLayout rlTitle = rootView.findViewById(ResUtil.getId(MTPUsercenterRootAty.boxTitleCenterAreaContainerResName));
        View boxTitle = ((MTPUsercenterRootAty) root).setBoxTitle("mtp_content_title_user_center_person_info", rootView.getContext());

        rlTitle.addView(boxTitle);

        ivAvatar = rootView.findViewById(ResUtil.getId("iv_user_avatar"));

        tvAccount = rootView.findViewById(ResUtil.getId("tv_user_account"));

        tvSex = rootView.findViewById(ResUtil.getId("tv_user_sex"));

        tvNick = rootView.findViewById(ResUtil.getId("tv_user_nick_name"));

        tvSign = rootView.findViewById(ResUtil.getId("tv_user_signature"));

        rootView.findViewById(ResUtil.getId(componentBackName)).setOnClickListener(onBackEvt);


        rootView.findViewById(ResUtil.getId(componentCloseName)).setOnClickListener(onCloseEvt);

    }

    @Override
    protected void onFragmentCreate(Bundle savedInstanceState) {
        log.d("onCreate");
    }

    @Override
    protected View onFragmentCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Any exception from building the views or reading user info is caught. With a host
        // Activity the page is popped and null is returned; without one it is rethrown as an
        // unchecked exception. No error message is shown here.
        try {
            log.d("onCreateView");
            View rootView = inflater.inflate(ResUtil.getLayout("mtp_usercenter_fragment_person_info"), container, false);

            initView(rootView);
            initData();
            initEvent();
            return rootView;
        } catch (Exception e) {
            e.printStackTrace();
            if (null == root) {
                throw new RuntimeException();
            }
            ((MTPUsercenterRootAty) root).goBack();
            return null;
        }
    }

    @Override
    protected void onFragmentPause() {
        log.d("onPause");

    }

    @Override
    protected void onFragmentResume() {

        // Same recovery as on view creation: a failure while refreshing pops the page.
        try {
            initData();
        } catch (Exception e) {
            e.printStackTrace();
            if (null == root) {
                throw new RuntimeException();
            }
            ((MTPUsercenterRootAty) root).goBack();
        }
    }

    @Override
    protected void initData() {

        // moren is passed as the loader's default image. The avatar is loaded only when the head
        // image URL is non-empty, so an empty URL leaves whatever image the view already holds.
        ImageLoader imageLoader = new ImageLoader(((MTPUsercenterRootAty) root).getContext(), ResUtil.getDrawable("moren"));
        if(!TextUtils.isEmpty(((MTPUsercenterRootAty) root).getGuluUserInfo().getHeadImageUrl())){
            imageLoader.disPlayImage(((MTPUsercenterRootAty) root).getGuluUserInfo().getHeadImageUrl(), ivAvatar);
        }
        tvAccount.setText(((MTPUsercenterRootAty) root).getGuluUserInfo().getUsername());
        // Sex, nickname and signature are read through a Context, while the account name is shown
        // as stored.
        tvSex.setText(((MTPUsercenterRootAty) root).getGuluUserInfo().getSex(((MTPUsercenterRootAty) root).getContext()));
        tvNick.setText(((MTPUsercenterRootAty) root).getGuluUserInfo().getNickName(((MTPUsercenterRootAty) root).getContext()));
        tvSign.setText(((MTPUsercenterRootAty) root).getGuluUserInfo().getSign(((MTPUsercenterRootAty) root).getContext()));


    }

    /**
     * No extra events; every click handler on this page is set in initView.
     */
    @Override
    protected void initEvent() {
    }

    @Override
    protected void onFragmentClick(View v) {

    }

}
