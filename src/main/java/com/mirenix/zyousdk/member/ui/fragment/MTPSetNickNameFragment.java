/*
 * Screen inside the user-center activity where the user sets a nickname. A tap on the save button
 * trims and checks the input, shows the loading dialog, and makes sure MtCore is authenticated,
 * running gAuth first if needed, before calling setNickName. setSuccess and setFailure turn a
 * result into either an updated user record and a closed activity, or an error message. The
 * nickname and the jump2G flag are static, so every instance of this fragment shares them.
 */
package com.mirenix.zyousdk.member.ui.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mirenix.utils.HandleException;
import com.mirenix.utils.MTClickListener;
import com.mirenix.utils.Utils;
import com.mirenix.zyousdk.common.ResUtil;
import com.mirenix.zyousdk.common.log.MTPLog;
import com.mirenix.zyousdk.common.ui.BaseFragment;
import com.mirenix.zyousdk.core.MtCore;
import com.mirenix.zyousdk.core.interfaces.functions.Func0;
import com.mirenix.zyousdk.member.ui.MTPUsercenterRootAty;
import com.mirenix.zyousdk.model.MtConfig;

public class MTPSetNickNameFragment extends BaseFragment {
	
	
	//-----------------------------------------------------------------------------------------------
	private MTPLog log = MTPLog.getInstance();
	//-----------------------------------------------------------------------------------------------
	private LinearLayout errorHolder;//错误提示框容器
	private TextView tvError;//错误提示框
	private EditText etNickName;//昵称输入框
	private Button btnSave;//保存按钮
	//-----------------------------------------------------------------------------------------------
	//Loading Dialog obj
	private Dialog loadingDialog;
	
	//传值
	private static String nickName;//昵称
	/**
	 * Read from the fragment arguments in initData. When true, a successful save also calls
	 * MtCore.getGRing before the activity finishes. Because the field is static, it keeps its last
	 * value when a later instance has no arguments.
	 */
	private static boolean jump2G;//是否跳转到 灵龙
	
	/**
	 * 处理view
	 * @param view
	 */
	private void initView(View view){
		view.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT));
		//set content title
		RelativeLayout title_container = (RelativeLayout)view.findViewById(ResUtil.getId(MTPUsercenterRootAty.boxTitleCenterAreaContainerResName));
		View content_title = ((MTPUsercenterRootAty)root).setBoxTitle("mtp_content_title_user_center_set_nickname",view.getContext());
		title_container.addView(content_title);
		errorHolder = (LinearLayout)view.findViewById(ResUtil.getId("ll_error_holder"));
		tvError = (TextView)view.findViewById(ResUtil.getId("tv_error_tips"));
		etNickName = (EditText)view.findViewById(ResUtil.getId("et_nickname"));
		btnSave = (Button)view.findViewById(ResUtil.getId("but_save"));
		
		((MTPUsercenterRootAty)root).focusAndShowInput(etNickName);
		view.findViewById(ResUtil.getId(componentBackName)).setOnClickListener(onBackEvt);
		view.findViewById(ResUtil.getId(componentCloseName)).setOnClickListener(onCloseEvt);
	}
	//点击【返回】按钮触发
	private MTClickListener onBackEvt = new MTClickListener() {
		@Override
		public void onMTClick(View v) {
			// Back and close act only while root is set and the fragment is resumed; close
			// finishes the whole host activity.
			if(MTPSetNickNameFragment.this.root!=null && MTPSetNickNameFragment.this.mFragmentStatus == STATUS_ONRESUME){
				((MTPUsercenterRootAty)MTPSetNickNameFragment.this.root).goBack();
			}
		}
	};
	//点击【关闭】按钮触发
	private MTClickListener onCloseEvt = new MTClickListener() {
		@Override
		public void onMTClick(View v) {
			if(MTPSetNickNameFragment.this.root!=null && MTPSetNickNameFragment.this.mFragmentStatus == STATUS_ONRESUME){
				((MTPUsercenterRootAty)MTPSetNickNameFragment.this.root).finish();
			}
		}
	};


	@Override
	protected void onFragmentCreate(Bundle savedInstanceState) {
		try{
			log.d("onCreate");
			loadingDialog = ((MTPUsercenterRootAty)root).getLoadingDialog();
			// Cleared on each creation, since the static field would otherwise still hold the
			// previous instance's nickname.
			nickName = "";
			
		}catch(Exception e){
			e.printStackTrace();
			if(root==null) throw new RuntimeException();
			HandleException.showWrong(root, e.toString());
			((MTPUsercenterRootAty)root).goBack();
		}
		
	}

	@Override
	protected View onFragmentCreateView(LayoutInflater inflater,ViewGroup container, Bundle savedInstanceState) {
		try{
			log.d("onCreateView");
			View contentview=inflater.inflate(ResUtil.getLayout("mtp_usercenter_fragment_set_nickname"), container, false);
			contentview.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					((MTPUsercenterRootAty)root).onTouchEvent(event);
					return false;
				}
			});
			// initView must run first, because initEvent attaches the click listener to btnSave,
			// which initView finds.
			initView(contentview);
			initData();
			initEvent();
			return contentview;
			
		}catch(Exception e){
			e.printStackTrace();
			if(root==null) throw new RuntimeException();
			HandleException.showWrong(root, e.toString());
			((MTPUsercenterRootAty)root).goBack();
			return null;
		}
		
	}

	@Override
	protected void onFragmentPause() {
		log.d("onPause");
	}
	
	@Override
	protected void onFragmentResume() {
		this.initData();
	}

	@Override
	protected void onFragmentClick(View v) {
		//保存昵称
		if(v == btnSave){
			// The button is matched by reference to btnSave rather than by id. The trimmed text is
			// stored in the static nickName field.
			nickName = etNickName.getText().toString().trim();
			if(TextUtils.isEmpty(nickName) ){
				((MTPUsercenterRootAty)root).showError(errorHolder, tvError, getString(ResUtil.getString("mtp_user_center_form_errTxt_rule15")));
				return;
			}
			if(!validNickNameRule(nickName)) return;
			//昵称验证--格式验证无误
			loadingDialog.show();
			// When MtCore is not yet authenticated, gAuth runs first with two callbacks. The first
			// continues with setNickName; the second only hides the loading dialog, so the screen
			// is usable again without a message.
			if(!MtCore.instance().gAuthenticated()){
				MtCore.instance().gAuth( ((MTPUsercenterRootAty)root).getContext(),new Func0() {
					@Override
					public Object call() {
						setNickName();
						return null;
					}
				},new Func0() {
					@Override
					public Object call() {
						loadingDialog.hide();
						return null;
					}
				});
			}else{
				setNickName();
			}
		}
	}

	@Override
	protected void initData() {//读取是否跳转参数
		// Runs on create and on every resume, so the flag follows the current arguments whenever
		// there are any.
		Bundle bundle = getArguments();
		if(bundle!=null){
			jump2G = bundle.getBoolean("jump2G");
			log.i("jump2G->"+jump2G);
		}
	}

	@Override
	protected void initEvent() {
		btnSave.setOnClickListener(this);
	}
	
	
	
	/**
	 * 昵称验证
	 * @param nickName
	 * @return
	 */
	private boolean validNickNameRule(String nickName){
		log.i("nick name length: "+nickName.length());
		// Net rule: at least 2 characters and a count from Utils.getWordCount between 4 and 12.
		// For example, if getWordCount returns 3 the last check fails with rule19 even though the
		// length passes, and a count of 13 is rejected with the same message.
		if(nickName.length()<2){
			((MTPUsercenterRootAty)root).showError(errorHolder, tvError, getString(ResUtil.getString("mtp_user_center_form_errTxt_rule18")));
			return false;
		}
		
		int wordCount = Utils.getWordCount(nickName);
		log.i("wordCount: "+wordCount);
		if(wordCount == nickName.length() && (wordCount<2 || wordCount>12)){
			((MTPUsercenterRootAty)root).showError(errorHolder, tvError, getString(ResUtil.getString("mtp_user_center_form_errTxt_rule19")));
			return false;
		}
		if(wordCount < 4 || wordCount >12){
			((MTPUsercenterRootAty)root).showError(errorHolder, tvError, getString(ResUtil.getString("mtp_user_center_form_errTxt_rule19")));
			return false;
		}
		
		return true;
	}
	
	
	//设置成功 回调
	private void setSuccess(final String nickName,final String newRole){
		// The dialog is hidden first, so it goes away whichever branch runs. The result is a
		// failure only when both the nickname and the new role are empty. Otherwise both are saved
		// on the user info, an empty one included, and the activity is finished.
		loadingDialog.hide();
		try{
			if(TextUtils.isEmpty(nickName) && TextUtils.isEmpty(newRole)){
				log.d("set nickname failure.");
				((MTPUsercenterRootAty)root).showError(errorHolder, tvError, getString(ResUtil.getString("mtp_user_center_form_errTxt_rule16")));
			}else{//昵称设置成功
				((MTPUsercenterRootAty)root).getGuluUserInfo().setNickName(nickName);
				((MTPUsercenterRootAty)root).getGuluUserInfo().setRole(newRole);
				//是否跳转到 灵龙
				if(jump2G){
					// Uses the host's context and the forum id from MtConfig, and runs before the
					// activity is finished.
					MtCore.instance().getGRing(((MTPUsercenterRootAty)root).getContext(), MtConfig.forumId);
				}
				((MTPUsercenterRootAty)root).finish();
			}
		}catch(Exception e){
			e.printStackTrace();
			// Errors here are shown through HandleException, but unlike the lifecycle hooks the
			// fragment does not go back.
			HandleException.showWrong(root, e.toString());
		}
	}
	
	//设置失败 回调
	private void setFailure(String body){
		loadingDialog.hide();
		// A non-empty body has its first and last characters cut off before display, so "[Name
		// taken]" becomes "Name taken". An empty or null body falls back to the rule16 text.
		if(!TextUtils.isEmpty(body) ){
			((MTPUsercenterRootAty)root).showError(errorHolder, tvError, body.substring(1, body.length() - 1));
		}else{
			((MTPUsercenterRootAty)root).showError(errorHolder, tvError, getString(ResUtil.getString("mtp_user_center_form_errTxt_rule16")));
		}
	}

	private void setNickName(){
	}

	


}
