/*
 * Screen inside the user-center activity where a signed-in user changes the password. It shows the
 * username, filters the three password fields as the user types, checks them when a field loses
 * focus and again on submit, then sends a signed GET request and acts on the result. Setup follows
 * the BaseFragment hooks: onFragmentCreate takes the shared loading dialog from the host activity,
 * onFragmentCreateView inflates the layout and runs initView, initData and initEvent in that
 * order, and onFragmentResume refreshes the username. Titles, errors, dialogs and navigation all
 * go through the host, cast to MTPUsercenterRootAty.
 */
package com.mirenix.zyousdk.member.ui.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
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
import com.mirenix.utils.HttpResponseHandler;
import com.mirenix.utils.HttpUtil;
import com.mirenix.utils.MTClickListener;
import com.mirenix.utils.Utils;
import com.mirenix.zyousdk.common.ResUtil;
import com.mirenix.zyousdk.common.SignMaker;
import com.mirenix.zyousdk.common.config.HttpContants;
import com.mirenix.zyousdk.common.log.MTPLog;
import com.mirenix.zyousdk.common.ui.BaseFragment;
import com.mirenix.zyousdk.member.ui.MTPUsercenterRootAty;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * @Description：修改、重置密码UI层
 *
 */
public class MTPResetPwdFragment extends BaseFragment {
	
	
	//-----------------------------------------------------------------------------------------------
	private MTPLog log = MTPLog.getInstance();
	//-----------------------------------------------------------------------------------------------
	private LinearLayout errorHolder;//错误提示框容器
	private TextView tvError;//错误提示框
	private TextView tvAccount;//用户名显示
	private EditText etOldPwd;//旧密码输入框
	private EditText etNewPwd;//新密码输入框
	private EditText etRetype;//密码确认输入框
	private Button btnSubmit;//确认提交按钮
	//-----------------------------------------------------------------------------------------------
	//PWD Loading Dialog obj
	private Dialog loadingDialog;
	
	

	/**
	 * 处理view
	 * @param view
	 */
	private void initView(View view){
		// Makes the view fill its RelativeLayout parent so the fragment covers the host's content
		// area. The title view built by the host is then added into the layout's title container.
		view.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT));
		//set content title
		RelativeLayout title_container = (RelativeLayout)view.findViewById(ResUtil.getId(MTPUsercenterRootAty.boxTitleCenterAreaContainerResName));
		View content_title = ((MTPUsercenterRootAty)root).setBoxTitle("mtp_content_title_user_center_modify_pwd",view.getContext());
		title_container.addView(content_title);
		errorHolder = (LinearLayout)view.findViewById(ResUtil.getId("ll_error_holder"));
		tvError = (TextView)view.findViewById(ResUtil.getId("tv_error_tips"));
		tvAccount = (TextView)view.findViewById(ResUtil.getId("tv_user_account"));
		etOldPwd = (EditText)view.findViewById(ResUtil.getId("et_old_pwd"));
		etNewPwd = (EditText)view.findViewById(ResUtil.getId("et_new_pwd"));
		etRetype = (EditText)view.findViewById(ResUtil.getId("et_retype_pwd"));
		btnSubmit = (Button)view.findViewById(ResUtil.getId("but_submit"));
		
		((MTPUsercenterRootAty)root).focusAndShowInput(etOldPwd);
		// The back and close views are found by the names componentBackName and
		// componentCloseName, held by the base class, and wired to the guarded listeners below.
		view.findViewById(ResUtil.getId(componentBackName)).setOnClickListener(onBackEvt);
		view.findViewById(ResUtil.getId(componentCloseName)).setOnClickListener(onCloseEvt);
	}
	//点击【返回】按钮触发
	private MTClickListener onBackEvt = new MTClickListener() {
		@Override
		public void onMTClick(View v) {
			// Navigation runs only while root is set and the fragment is in STATUS_ONRESUME, so a
			// click that arrives during a transition or after pause is ignored.
			if(MTPResetPwdFragment.this.root!=null && MTPResetPwdFragment.this.mFragmentStatus == STATUS_ONRESUME){
				((MTPUsercenterRootAty)MTPResetPwdFragment.this.root).goBack();
			}
		}
	};
	//点击【关闭】按钮触发
	private MTClickListener onCloseEvt = new MTClickListener() {
		@Override
		public void onMTClick(View v) {
			// Same guard as back, but on pass the whole host activity is finished instead of going
			// back one screen.
			if(MTPResetPwdFragment.this.root!=null && MTPResetPwdFragment.this.mFragmentStatus == STATUS_ONRESUME){
				((MTPUsercenterRootAty)MTPResetPwdFragment.this.root).finish();
			}
		}
	};
	//实时监听所有输入框
	private TextWatcher textWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before,int count) {}
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,int after) {}
		@Override
		public void afterTextChanged(Editable s) {
			try{
				// Only the last character is checked. If it falls outside 33..126, the printable
				// ASCII range without space, it is removed, so a typed space (32) or a CJK
				// character erases itself. The delete edits the Editable in place, which fires
				// afterTextChanged again; the new last character is already valid, so the second
				// pass changes nothing.
				String content = s.toString();
				if(content.length()>0){
					char c = content.charAt(content.length()-1);
					if((c<33 || c>126)){//^[\x21-\x7e]+$
						s.delete(content.length()-1, content.length());//去掉上一次输入
					}
				}
			}catch(Exception e){
				// Any failure is only logged, and the text is left as it is.
				log.e(e);
			}
		}
	};



	@Override
	protected void onFragmentCreate(Bundle savedInstanceState) {
		try{
			log.d("onCreate");
			// The dialog belongs to the host activity and is reused by submit. If this cast or
			// call throws, the error is shown and the host goes back; with no root the error is
			// rethrown as a RuntimeException, since there is nothing to show the message on.
			loadingDialog = ((MTPUsercenterRootAty)root).getLoadingDialog();
			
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
			View contentview=inflater.inflate(ResUtil.getLayout("mtp_usercenter_fragment_reset_pwd"), container, false);
			// Touches on the content are forwarded to the host's onTouchEvent. Returning false
			// leaves the event unconsumed, so the fields and the button still receive it.
			contentview.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					((MTPUsercenterRootAty)root).onTouchEvent(event);
					return false;
				}
			});
			// Order matters: initData writes to tvAccount and initEvent attaches listeners to the
			// fields, and initView must find both first. On any exception the error is shown, the
			// host goes back and null is returned as the view.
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
		// Re-reads the username each time the fragment resumes, so a change made while it was
		// hidden is shown.
		this.initData();
	}

	@Override
	protected void onFragmentClick(View v) {
		int id = v.getId();
		// Resource ids are resolved by name at runtime through ResUtil, so the click is matched
		// against the id looked up for but_submit.
		if(id == ResUtil.getId("but_submit")){//提交
			submit();
		}
	}

	@Override
	protected void initData() {//同步用户名
		tvAccount.setText(((MTPUsercenterRootAty)root).getGuluUserInfo().getUsername());
	}

	@Override
	protected void initEvent() {
		etOldPwd.addTextChangedListener(textWatcher);
		etNewPwd.addTextChangedListener(textWatcher);
		etRetype.addTextChangedListener(textWatcher);
		//失去焦点时触发
		etOldPwd.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(!hasFocus){
					String value = ((TextView)v).getText().toString();
					// The old password gets only the length check; the true flag skips the
					// all-digits rule.
					validInput(value,true);
				}
			}
		});
		// Shared by the new-password and retype fields. Both are checked as new passwords, so an
		// all-digit entry is rejected as soon as either field loses focus.
		View.OnFocusChangeListener onFocusChange = new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(!hasFocus){
					String value = ((TextView)v).getText().toString();
					validInput(value,false);
				}
			}
		};
		etNewPwd.setOnFocusChangeListener(onFocusChange);
		etRetype.setOnFocusChangeListener(onFocusChange);
		btnSubmit.setOnClickListener(this);
	}
	
	
	/**
	 * 密码规则验证
	 * @param value
	 * @param isOldPwd
	 * @return
	 */
	private boolean validInput(String value,boolean isOldPwd){
		// Empty input passes here, which lets a field be left blank on focus loss; submit checks
		// for blanks itself before calling this. Valid lengths are 6..20, so a 5-character or a
		// 21-character value shows the length error and returns false.
		if((value.length()>0 && value.length()<6) || value.length()>20){
			((MTPUsercenterRootAty)root).showError(errorHolder, tvError, getString(ResUtil.getString("mpt_pwd_role_err_sign")));
			return false;
		}
		if(!isOldPwd && Utils.isNumeric(value)){//如果是新密码，则必须将数字 密码验证；若为旧密码，则不验证 密码是否全为数字验证
			((MTPUsercenterRootAty)root).showError(errorHolder, tvError, getString(ResUtil.getString("mtp_pwd_role_cant_all_num")));
			return false;
		}
		// On success the error box is hidden but keeps its space, because INVISIBLE is used rather
		// than GONE.
		errorHolder.setVisibility(View.INVISIBLE);
		return true;
	}
	
	
	/**
	 * 提交修改密码 
	 */
	private void submit(){
		String oldPwd = etOldPwd.getText().toString().trim();
		String newPwd = etNewPwd.getText().toString().trim();
		String retype = etRetype.getText().toString().trim();
		// Checks run in a fixed order and stop at the first failure, each with its own message.
		// The old password must be present and valid, the new password and retype present, both
		// valid, equal to each other, and different from the old one.
		if(TextUtils.isEmpty(oldPwd) ){
			((MTPUsercenterRootAty)root).showError(errorHolder, tvError, getString(ResUtil.getString("mtp_pwd_uninput_err_sign")));
			return;
		}
		if(!validInput(oldPwd,true) ){
			return;
		}
		if(TextUtils.isEmpty(newPwd) ){
			((MTPUsercenterRootAty)root).showError(errorHolder, tvError, getString(ResUtil.getString("mpt_pwd_new_uninput_err_sign")));
			return;
		}
		if(TextUtils.isEmpty(retype) ){
			((MTPUsercenterRootAty)root).showError(errorHolder, tvError, getString(ResUtil.getString("mpt_pwd_new_double_uninput_err_sign")));
			return;
		}
		if(!validInput(newPwd,false) ){
			return;
		}
		if(!validInput(retype,false) ){
			return;
		}
		if(!newPwd.equals(retype)){
			((MTPUsercenterRootAty)root).showError(errorHolder, tvError, getString(ResUtil.getString("mtp_pwd_double_not_same_err_sign")));
			return;
		}
		if(oldPwd.equals(newPwd)){
			((MTPUsercenterRootAty)root).showError(errorHolder, tvError, getString(ResUtil.getString("mtp_pwd_new_old_same_err_sign")));
			return;
		}
		final String url = HttpContants.getUrl(HttpContants.MODIFY_OLD_PWD);
		log.d("onClick::modify_pwd->url: "+url);
		//访问网络
		btnSubmit.setEnabled(false);
		loadingDialog.show();
		JSONObject params = new JSONObject();
		try {
			// The request carries the host's lk value and both passwords passed through Utils.MD5,
			// not the plain text. A JSONException is only logged, so the request is still sent
			// with whatever fields were already put.
			params.put("lk",((MTPUsercenterRootAty)root).getUserInfo().getLk());
			//设置新、旧密码
			params.put("oldpwd",Utils.MD5(oldPwd));
			params.put("newpwd",Utils.MD5(newPwd));
		} catch (JSONException e) {
			log.d(e);
		}
		// SignMaker.getSignUrl builds the final URL from these params and the endpoint, and the
		// request is a GET on that signed URL.
		String signUrl = SignMaker.getSignUrl(params, url,1);//生成签名
		log.i("network::send "+url);
		HttpUtil.get(signUrl, new HttpResponseHandler(){
			@Override
			public void onResponse(String currentUrl, int statusCode,String response) throws JSONException {
				log.i("network::response,url: "+currentUrl+",httpCode:"+statusCode+",response:"+response);
				// Only HTTP 200 is parsed; any other status shows a network-failure dialog with an
				// empty title.
				if(statusCode==200){
					log.d("modify_pwd->response: "+response);
					JSONObject data = new JSONObject(response);
					//清空错误信息框
					errorHolder.setVisibility(View.INVISIBLE);
					// A code of 0 means success: the stored password is replaced by the MD5 of the
					// new one and the host moves to the notify fragment. The early return skips
					// re-enabling the button because the screen is left.
					if(data.getInt("code")==0){
						loadingDialog.hide();
						((MTPUsercenterRootAty)root).getUserInfo().setPwd(Utils.MD5(newPwd));
						((MTPUsercenterRootAty)root).jumpNotifyFragment("n3",0,getString(ResUtil.getString("mtp_user_center_notify_modify_pwd_success")));
						return;
					}else{
						// Any other code puts focus back on the old password and shows the
						// server's msg text.
						etOldPwd.requestFocus();
						((MTPUsercenterRootAty)root).showError(errorHolder, tvError, data.optString("msg"));
					}
				}else{
					log.d("network::connect failure.");//网络连接失败
					String title = "";
					String body = getString(ResUtil.getString("tips_network_connection_failure"));
					((MTPUsercenterRootAty)root).showMTDialog(title,body,"",null);
				}
				// Reached on every outcome except success, so the user can try again.
				btnSubmit.setEnabled(true);
				loadingDialog.hide();
			}
		});
		
	}


}
