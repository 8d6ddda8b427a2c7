/*
 * Shows the entry screen for users who are not logged in, with register, password-login and
 * guest-login buttons. onFragmentCreateView inflates the layout, finds the three buttons and
 * registers the fragment as their click listener. onFragmentClick then maps each button id to the
 * matching navigation or login call on the root activity, which must be an MTPPassportRootAty.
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

/*
 * 显示无认证的登录控制界面
 */
public class MTPNoAuthFragment extends BaseFragment {

	private MTPLog log = MTPLog.getInstance();
	
	private Button butReg;
	private Button butPassLogin;
	private Button butGuestLogin;
	
	@Override
	protected void onFragmentCreate(Bundle savedInstanceState) {
		log.d("onCreate");
		
	}
	
	@Override
    protected View onFragmentCreateView(LayoutInflater inflater, ViewGroup container, 
			Bundle savedInstanceState) {
		log.d("onCreateView");
		
		View contentView = inflater.inflate(
				ResUtil.getLayout("mtp_passport_no_auth"), container, false);
		initView(contentView);
		initData();
		initEvent();
		return contentView;
	}
	
	@Override
	protected void onFragmentPause() {
		log.d("onPause");
	}
	
	@Override
	protected void initData() {
	}

	@Override
	protected void onFragmentClick(View v) {
		// Ids are resolved by resource name through ResUtil; a view matching none of the three ids
		// does nothing.
		if(v.getId() == ResUtil.getId("but_reg")){
			((MTPPassportRootAty)root).jumpRegFragment();
		}else 
		if(v.getId() == ResUtil.getId("but_pass_login")){
			((MTPPassportRootAty)root).jumpLoginFragmentNoRefer();
		} else if (v.getId() == ResUtil.getId("but_guest_login")) {
			((MTPPassportRootAty)root).guestLogin();
		}
	}
	
	private void initView(View contentView) {
		// Makes the inflated view fill its RelativeLayout parent.
		contentView.setLayoutParams(new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		
		butReg = (Button) contentView.findViewById(ResUtil.getId("but_reg"));
		butPassLogin = (Button) contentView.findViewById(ResUtil.getId("but_pass_login"));
		butGuestLogin = (Button) contentView.findViewById(ResUtil.getId("but_guest_login"));
	}

	@Override
	protected void initEvent() {
		// All three buttons share this fragment as listener, so onFragmentClick must tell them
		// apart by id.
		butReg.setOnClickListener(this);
		butPassLogin.setOnClickListener(this);
		butGuestLogin.setOnClickListener(this);
	}
	
	@Override
	protected void onFragmentResume() {}
}
