/*
 * Registers a new account by username and password from a tab nested in a register fragment inside
 * the passport activity. A click on the register button runs checks in a fixed order: the protocol
 * checkbox, a non-empty account and password, the account's shape, the password rules, and, in
 * real-name mode, a non-empty name and ID card. It stops at the first failure and shows that
 * failure's message in the shared error holder. Input that passes is kept in static fields and
 * sent as a signed GET request. The response handler reads those fields back to either bind the
 * account through the parent tab or log in and save the login.
 */
package com.mirenix.zyousdk.passport.ui.fragment;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mirenix.utils.HandleException;
import com.mirenix.utils.HttpResponseHandler;
import com.mirenix.utils.HttpUtil;
import com.mirenix.utils.Utils;
import com.mirenix.zyousdk.common.ResUtil;
import com.mirenix.zyousdk.common.SignMaker;
import com.mirenix.zyousdk.common.config.Defines;
import com.mirenix.zyousdk.common.config.HttpContants;
import com.mirenix.zyousdk.common.log.MTPLog;
import com.mirenix.zyousdk.common.ui.BaseFragment;
import com.mirenix.zyousdk.core.MtCore;
import com.mirenix.zyousdk.core.interfaces.functions.Func1;
import com.mirenix.zyousdk.member.ui.MTPUsercenterRootAty;
import com.mirenix.zyousdk.passport.ui.MTPPassportRootAty;

import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class MTPUserNameRegFragment extends BaseFragment implements HttpResponseHandler{

	private Button butReg;
	/**
	 * Parent register fragment, which decides whether this form binds or registers and which
	 * performs the bind.
	 */
	private MTPRegisterFragment tabRoot;
	private EditText etAcc,etPwd,etPwdReType,etRealName,etIdCard;
	private Dialog loadingDialog;
	private RelativeLayout rlShow;
	private ImageView ivShow;
	/**
	 * Static, so every instance shares them; reg's caller writes them just before the request and
	 * onResponse reads them, carrying the credentials across the asynchronous call.
	 */
	private static String account,password;
	private boolean needRetype;
	private LinearLayout errorHolder;
	private TextView tvError, tvProtocol;
	private CheckBox cbProtocol;
	private MTPLog log = MTPLog.getInstance();
	private Pattern pattern;
	/**
	 * When true, registration also requires a real name and an ID card; when false, both are sent
	 * as empty strings.
	 */
	private boolean isOpenRealNameAuthentication = false;

	@Override
	protected void onFragmentCreate(Bundle savedInstanceState) {
		log.d("onCreate");
		// The cast requires this fragment to be nested directly in an MTPRegisterFragment, or a
		// ClassCastException is thrown.
		tabRoot = (MTPRegisterFragment) getParentFragment();
		// The dialog belongs to the hosting activity; this fragment only shows it before a request
		// and hides it when a response arrives.
		loadingDialog = ((MTPPassportRootAty) root).getLoadingDialog();
		account = "";
		password = "";
		needRetype = false;
	}

	@Override
	protected View onFragmentCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		log.d("onCreateView");
		// This local view named root hides the inherited activity field only inside this method.
		View root = inflater.inflate(ResUtil.getLayout("mtp_passport_reg_username"), container, false);
		// initView must run first because initData and initEvent dereference the view fields it
		// assigns.
		initView(root);
		initData();
		initEvent();
		return root;
	}

	@Override
	protected void onFragmentResume() {}

	@Override
	protected void onFragmentPause() {
		log.d("onPause");
	}

	@Override
	protected void onFragmentClick(View v) {
		// No return follows, so a protocol click also runs the id checks below, which do not match
		// it.
		if(v == tvProtocol){
			Intent intent = new Intent(((MTPPassportRootAty)root).getContext(), MTPUsercenterRootAty.class);
			intent.setAction(Defines.INTENT_ACTION_PROTOCOL);
			((MTPPassportRootAty)root).getContext().startActivity(intent);
		}
		if(v.getId()==ResUtil.getId("rl_eye_container")){
			showPassword = !showPassword;
			log.i("eye_click::showPassword->"+showPassword);
			if(showPassword){
				ivShow.setImageResource(ResUtil.getDrawable("greeneye"));
				// Switching the transformation shows the password as plain text;
				// PasswordTransformationMethod masks it again.
				etPwd.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
			}else{
				ivShow.setImageResource(ResUtil.getDrawable("eye"));
				etPwd.setTransformationMethod(PasswordTransformationMethod.getInstance());				
			}
			return ;
		}
		if(v.getId()==ResUtil.getId("but_reg")){
			if(!cbProtocol.isChecked()){
				((MTPPassportRootAty)root).showError(errorHolder, tvError, getString(ResUtil.getString("tips_check_protocol")));
				return ;
			}
			String acc = etAcc.getText().toString().trim();
			String pwd = etPwd.getText().toString().trim();
			etPwdReType.getText().toString().trim();
			
			if(TextUtils.isEmpty(acc)){
				((MTPPassportRootAty)root).showError(errorHolder, tvError, getString(ResUtil.getString("mpt_name_reg_acc_uninput_err_sign")));
				return ;
			}
			if(TextUtils.isEmpty(pwd)){
				((MTPPassportRootAty)root).showError(errorHolder, tvError, getString(ResUtil.getString("mtp_pwd_uninput_err_sign")));
				return ;
			}
	        // The length check runs before the patterns so a short account gets its own rule
	        // message.
	        if(acc.length() < 6){
	        	((MTPPassportRootAty)root).showError(errorHolder, tvError, getString(ResUtil.getString("mpt_name_reg_acc_role_err_sign")));
				return ;
	        }
	        //首字符只能为字母
           pattern = Pattern.compile("^[a-zA-Z][\\S\\s]*$");
	        if (!pattern.matcher(acc).matches()) {
	        	((MTPPassportRootAty)root).showError(errorHolder, tvError, getString(ResUtil.getString("mtp_name_reg_acc_err_start_eng")));
				return ;
	        }
		   //不能全为数字  6-18位字母和数字组成
	        pattern = Pattern.compile("^(?![0-9]+$)[A-Za-z][0-9A-Za-z]{5,17}$");
	        if (!pattern.matcher(acc).matches()) {
	        	((MTPPassportRootAty)root).showError(errorHolder, tvError, getString(ResUtil.getString("mpt_name_reg_acc_role_err_sign")));
				return ;
	        }
			// On success this also hides the error holder, clearing any earlier message.
			if(!validPasswordInput(errorHolder, tvError, pwd)){
				return ;
			}
			
			String realName = "";
			String idCard = "";
			if(isOpenRealNameAuthentication){
				//判断实名姓名是否为空
				realName = etRealName.getText().toString().trim();
				if (TextUtils.isEmpty(realName)) {
					((MTPPassportRootAty)root).showError(errorHolder, tvError, getString(ResUtil.getString("mtp_register_real_name_errTxt_rule0")));
					return ;
				}
				//判断身份证号码是否为空
				idCard = etIdCard.getText().toString().trim();
				if (TextUtils.isEmpty(idCard)) {
					((MTPPassportRootAty)root).showError(errorHolder, tvError, getString(ResUtil.getString("mtp_register_id_card_errTxt_rule0")));
					return ;
				}
			}
			
			// Stored for onResponse, which runs later on the network callback.
			account = acc;
			password = pwd;
			reg(acc,pwd,realName,idCard);
		
		}
	}

	private void initView(View root){
		root.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT));
		rlShow = (RelativeLayout) root.findViewById(ResUtil.getId("rl_eye_container"));
		ivShow = (ImageView) root.findViewById(ResUtil.getId("iv_show_password"));
		etAcc = (EditText) root.findViewById(ResUtil.getId("et_account"));
		etPwd = (EditText) root.findViewById(ResUtil.getId("et_pwd"));
		etPwdReType = (EditText) root.findViewById(ResUtil.getId("et_pwd_retype"));
		etRealName = (EditText) root.findViewById(ResUtil.getId("et_real_name"));
		etIdCard = (EditText) root.findViewById(ResUtil.getId("et_idcard"));
		butReg = (Button) root.findViewById(ResUtil.getId("but_reg"));
		tvError = (TextView) root.findViewById(ResUtil.getId("tv_error_tips"));
		errorHolder = (LinearLayout) root.findViewById(ResUtil.getId("ll_error_holder"));
		tvProtocol = (TextView) root.findViewById(ResUtil.getId("tv_user_protocol"));
		cbProtocol = (CheckBox) root.findViewById(ResUtil.getId("cb_protocol"));
	}

	@Override
	protected void initData() {
		// In bind mode only the button label changes; the same validation and request follow.
		if(tabRoot.getBindStatus()){
			butReg.setText(getString(ResUtil.getString("mtp_register_user_reg_bind_but_reg_text")));
		}
	}

	@Override
	protected void initEvent() {
		butReg.setOnClickListener(this);
		tvProtocol.setOnClickListener(this);
		// Both password fields share the activity's watcher, while the account field uses this
		// fragment's space-stripping watcher.
		etPwd.addTextChangedListener(((MTPPassportRootAty)root).textWatcherRule);
		etPwdReType.addTextChangedListener(((MTPPassportRootAty)root).textWatcherRule);
		etAcc.addTextChangedListener(textWatcherNoBlankRule);
		rlShow.setOnClickListener(this);
		// Each listener only shows a message and returns false, so the keyboard's default Done
		// handling still happens.
		etRealName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE){
					if(TextUtils.isEmpty(etRealName.getText().toString().trim()))
						((MTPPassportRootAty)root).showError(errorHolder, tvError, getString(ResUtil.getString("mtp_register_real_name_errTxt_rule0")));
				}
				return false;
			}
		});

		etIdCard.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE){

					if(TextUtils.isEmpty(etIdCard.getText().toString().trim()))
						((MTPPassportRootAty)root).showError(errorHolder, tvError, getString(ResUtil.getString("mtp_register_id_card_errTxt_rule0")));
				}
				return false;
			}

		});
	}

	private void reg(final String acc, final String pwd,String realName,String idCard){
		final String url = HttpContants.getUrl(HttpContants.USERNAME_REG);
		log.d("onClick::username_reg->url: "+url);
		loadingDialog.show();
		JSONObject params = new JSONObject();
		try {
			params.put("rid", ((MTPPassportRootAty)root).getUserInfo().getRid());
			params.put("acc", acc);
			// The plain password is hashed here; onResponse hashes the same stored password again
			// for the login call.
			params.put("pwd", Utils.MD5(pwd));
			params.put("pid", ((MTPPassportRootAty)root).getPid());
			
			params.put("info", Utils.getDeviceId(root));
			params.put("channel", ((MTPPassportRootAty)root).getChannel());
			params.put("from_site", ((MTPPassportRootAty)root).getUserInfo().getFromSite());
			
			params.put("realname", realName);
			params.put("idcard", idCard);

		} catch (JSONException e) {
			// A JSON failure is only logged, and the request is still sent with whatever fields
			// were put before it.
			log.d(e);
		}
		String signUrl = SignMaker.getSignUrl(params, url, 1);
		log.i("network::send "+url);
		// The response comes back to this fragment's onResponse.
		HttpUtil.get(signUrl, this);
	}

	/**
	 * Drops everything from the first '?' so the logged URL omits the signed query. For example,
	 * "a/b?x=1" becomes "a/b", and a URL without '?' is returned unchanged.
	 */
	private static String withoutQuery(String url) {
		if (url == null) {
			return null;
		}
		int index = url.indexOf('?');
		return index < 0 ? url : url.substring(0, index);
	}

	/**
	 * Removes every space from the account as it is typed. For example, typing a space after "abc"
	 * gives "abc " with start 3, which is rewritten to "abc" with the cursor at 3. The setText
	 * call fires this watcher again, but the new text has no space, so nothing more happens.
	 */
	public TextWatcher textWatcherNoBlankRule = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			if(s.toString().contains(" ")){
		        String[] words = s.toString().split(" ");
		        String joined = "";
		        for (String word : words) {
		            joined += word;
		        }
		        etAcc.setText(joined);
		        etAcc.setSelection(start);
		    }
			
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			
		}
		
		@Override
		public void afterTextChanged(Editable s) {
			
		}
	};

	/**
	 * Toggled by the eye container; false means the password field is masked.
	 */
	private boolean showPassword = false;

	@Override
	public void onResponse(String url, int code, String response) throws JSONException {
		log.i("network::response,url: "+withoutQuery(url)+",httpCode:"+code+",response:"+response);
		try {
			if (code == 200){
				JSONObject json = new JSONObject(response);
				if(json.getInt("code")==0){
					log.d("username_reg->response: "+response);
					// In bind mode the parent tab takes the stored credentials; otherwise the new
					// account is logged in directly.
					if(tabRoot.getBindStatus())
						tabRoot.bind(account,password,errorHolder,tvError);
					else{
						final String encodePwd = Utils.MD5(password);
						MtCore.instance().innerLogin(account, encodePwd, ((MTPPassportRootAty)root).getContext(), new Func1<String, Void>() {
							@Override
							public Void call(String oldPwd) {
								/*成功*/
								loadingDialog.hide();
								// The saved password is the MD5 hash, not the typed text.
								MtCore.instance().saveLoginAccount(((MTPPassportRootAty)root).getContext(), encodePwd,account);
								return null;
							}
						}, new Func1<String, Void>() {
							@Override
							public Void call(String _null) {
								/*失败*/
								loadingDialog.hide();
								return null;
							}
						});
					}
				}
				else{
					loadingDialog.hide();
					((MTPPassportRootAty)root).showError(errorHolder, tvError, json.getString("msg"));
				}
			}else{
				loadingDialog.hide();
				log.d("network::connect failure.");
				((MTPPassportRootAty)root).showMTDialog("", getString(ResUtil.getString("tips_network_connection_failure")), "", null);
			}
		} catch (Exception e) {
			e.printStackTrace();
			loadingDialog.hide();
			HandleException.showWrong(root,e.toString());
		}
	}
	   
    /**
     * Accepts lengths 6 to 20 inclusive that Utils.isNumeric does not flag. For example, "abc12"
     * fails on length, "123456" fails as all digits, and "abc123" passes and hides the given
     * layout. Messages go to the layout and text view passed in.
     */
    public boolean validPasswordInput(final LinearLayout layout, final TextView tv, String pwd) {
    	if(pwd.length() < 6 || pwd.length() > 20){
    		((MTPPassportRootAty)root).showError(layout, tv, getString(ResUtil.getString("mpt_pwd_role_err_sign")));
       		return false;
    	}else{
    		if(Utils.isNumeric(pwd)){
        		((MTPPassportRootAty)root).showError(layout, tv, getString(ResUtil.getString("mtp_pwd_role_cant_all_num")));
        		return false;
        	}
    		layout.setVisibility(View.INVISIBLE);
    	}
    	return true;
    }

}
