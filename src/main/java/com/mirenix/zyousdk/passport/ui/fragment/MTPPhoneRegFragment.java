/*
 * Drives phone-number registration. The user first requests an SMS code, then submits that code
 * with a password, and the fragment chains three HTTP GET requests. The reply to sendCode arrives
 * in this fragment's own onResponse, which starts a once-per-second countdown that keeps the send
 * button disabled. checkCode and reg use inline handlers, and a correct code leads straight to
 * reg. After a successful registration the parent register fragment either binds the new account,
 * or the core logs in with the MD5 of the password; the loading dialog is taken from the hosting
 * activity and shown and hidden at each step.
 */
package com.mirenix.zyousdk.passport.ui.fragment;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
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

/**
 * Acts as the HTTP response handler only for the send-SMS request; the check and register requests
 * pass their own anonymous handlers.
 */
public class MTPPhoneRegFragment extends BaseFragment implements HttpResponseHandler {
	private MTPLog log = MTPLog.getInstance();
	private RelativeLayout rlShow;
	private ImageView ivShow;
	private Button butSendCode;
	private Button butNext;
	private EditText etPwd;
	private EditText etPwdReType;
	private EditText etPhoneNum;
	private EditText etRealName;
	private EditText etIdCard;
	private EditText etValidCode;
	private TextView tvError,tvProtocol;
	private LinearLayout errorHolder;
	/**
	 * The parent fragment, cast in onFragmentCreate; its bind status decides the next button's
	 * label and whether a successful registration binds or logs in.
	 */
	private MTPRegisterFragment tabRoot;
	private CheckBox cbProtocol;
	private Dialog loadingDialog;
	/**
	 * Set to false in onFragmentCreate and not changed in the shown code; the retype field is
	 * compared with the password only when this is true.
	 */
	private boolean needRetype;
	private Pattern pattern;
	private Handler handler;
	/**
	 * Seconds left on the resend countdown; it starts at 60 and is reset to 60 when the countdown
	 * ends.
	 */
	private int recLen;
	/**
	 * When false, the real-name and ID-card fields are not checked and are sent to the server as
	 * empty strings.
	 */
	private boolean isOpenRealNameAuthentication = false;

	private boolean showPassword = false;
	/**
	 * The phone and plain password captured on a valid submit; the register callback reads these
	 * fields, not its own parameters, to bind or log in.
	 */
	private String account;
	private String password;
	
	/**
	 * Each run decrements recLen and reposts itself after 1000 ms until recLen drops below zero.
	 * Starting from 60, the button shows 59s down to 0s; the run after 0 sets recLen to -1, resets
	 * it to 60, restores the send text and re-enables the button, so the button stays disabled
	 * about 61 seconds.
	 */
	private Runnable countDownRunnable = new Runnable() {
		@Override
		public void run() {
			recLen--;
			if (recLen < 0) {
				recLen = 60;
				butSendCode.setText(getString(ResUtil.getString("mtp_register_phone_reg_but_send_code_text")));
				butSendCode.setEnabled(true);
			} else {
				log.d("RecLen:" + recLen);
				butSendCode.setText(getString(ResUtil.getString("mtp_user_center_form_send_code_count_down"))+recLen+"s");
				butSendCode.setEnabled(false);
				loadingDialog.hide();//倒数时释放dialog
				handler.postDelayed(this,1000);
			}
		}
	};

	@Override
	protected void onFragmentCreate(Bundle savedInstanceState) {
		log.d("onCreate");
		// The casts here and throughout need the fragment to sit in an MTPRegisterFragment inside
		// an MTPPassportRootAty; otherwise they throw ClassCastException.
		tabRoot=(MTPRegisterFragment) this.getParentFragment();
		loadingDialog=((MTPPassportRootAty)root).getLoadingDialog();
		needRetype=false;
		// The Handler is bound to the looper of the thread running onFragmentCreate; the countdown
		// is posted on it.
		handler=new Handler();
		recLen=60;
	}
	
	@Override
	protected View onFragmentCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		log.d("onCreateView");
		View view = inflater.inflate(ResUtil.getLayout("mtp_passport_fragment_reg_phone"),container,false);
		// Views must be found first, because initData and initEvent both dereference the fields
		// that initView sets.
		initView(view);
		initData();
		initEvent();
		return view;
	}
	
	@Override
	protected void onFragmentResume() {
		
	}
	
	@Override
	protected void onFragmentPause() {
		log.d("onPause");
	}
	

	@Override
	protected void onFragmentClick(View view) {
		// 用户使用协议点击事件
		if (view.getId() == ResUtil.getId("tv_user_protocol")) {
			Intent mIntent = new Intent(((MTPPassportRootAty)root).getContext(),MTPUsercenterRootAty.class);
			mIntent.setAction(Defines.INTENT_ACTION_PROTOCOL);
			((MTPPassportRootAty)root).getContext().startActivity(mIntent);
			return;
		}
		
		if(view.getId()==ResUtil.getId("rl_eye_container")){
			// Toggles between plain and masked display; only etPwd changes, and the retype field
			// keeps its own transformation.
			showPassword = !showPassword;
			log.i("eye_click::showPassword->" + showPassword);
			if (showPassword){
				ivShow.setImageResource(ResUtil.getDrawable("greeneye"));
				etPwd.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
			}else{
				ivShow.setImageResource(ResUtil.getDrawable("eye"));
				etPwd.setTransformationMethod(PasswordTransformationMethod.getInstance());
			}
			return;
		}
		
		// Both the send-code and next buttons need a valid phone first. For example, 13800000000
		// and 013800000000 match the pattern, while 23800000000 or a 10-digit number fail.
		final String phone = etPhoneNum.getText().toString().trim();
		if(TextUtils.isEmpty(phone)){
			((MTPPassportRootAty)root).showError (errorHolder,tvError,getString(ResUtil.getString("mpt_phone_uninput_err_sign")));
			return;
		}else {
			pattern = Pattern.compile("^0?(1)[0-9]{10}$");
			if (!pattern.matcher(phone).matches()) {
				((MTPPassportRootAty)root).showError (errorHolder,tvError,getString(ResUtil.getString("mpt_register_phone_wrong")));
				return;
			}
		}

		// A send-code click also reaches the next-button test below, which does not match its id,
		// so only sendCode runs.
		if (view.getId()==ResUtil.getId("but_send_code")) {
			sendCode(phone);
		}
		
		if (view.getId() == ResUtil.getId("but_next")) {
			// Checks run in this order and stop at the first failure: protocol box, six-digit
			// code, non-empty password, real-name fields when enabled, retype match when required,
			// then the password rules.
			if(!cbProtocol.isChecked()){
				((MTPPassportRootAty)root).showError (errorHolder,tvError,getString(ResUtil.getString("tips_check_protocol")));
				return;
			}
			
			final String validCode = etValidCode.getText().toString().trim();
			final String pwd = etPwd.getText().toString().trim();
			final String pwdRetype = etPwdReType.getText().toString().trim();

			if (TextUtils.isEmpty(validCode)) {
				((MTPPassportRootAty)root).showError (errorHolder,tvError,getString(ResUtil.getString("mtp_register_phone_reg_et_valid_code_empty")));
				return;
			}else{
				// The SMS code must be exactly six digits, so 12345 or 12a456 are rejected.
				pattern = Pattern.compile("^\\d{6}$");
				if (!pattern.matcher(validCode).matches()) {
					((MTPPassportRootAty)root).showError (errorHolder,tvError,getString(ResUtil.getString("mtp_register_phone_errTxt_rule1")));
					return;
				}
			}
			
			if (TextUtils.isEmpty(pwd)) {
				((MTPPassportRootAty)root).showError (errorHolder,tvError,getString(ResUtil.getString("mtp_pwd_uninput_err_sign")));
				return;
			}
			
			final String real_name;
			final String id_card;
			if(isOpenRealNameAuthentication){
				real_name = etRealName.getText().toString().trim();
				if (TextUtils.isEmpty(real_name)) {
					((MTPPassportRootAty)root).showError (errorHolder,tvError,getString(ResUtil.getString("mtp_register_real_name_errTxt_rule0")));
					return;
				}
				id_card = etIdCard.getText().toString().trim();
				if (TextUtils.isEmpty(id_card)) {
					((MTPPassportRootAty)root).showError (errorHolder,tvError,getString(ResUtil.getString("mtp_register_id_card_errTxt_rule0")));
					return;
				}
			}else{
				real_name = "";
				id_card = "";
			}
			
			if(needRetype){
				if(!pwd.equals(pwdRetype)){
					((MTPPassportRootAty)root).showError (errorHolder,tvError,getString(ResUtil.getString("mtp_register_fragment_user_reg_errTxt_rule3")));
					return;
				}
			}
			
			if(!validPasswordInput(errorHolder,tvError,pwd))//数字密码检验
				return;
			
			// Stored here because the register response handler binds or logs in with these fields
			// once both requests complete.
			account=phone;
			password=pwd;
			// Only the code check starts here; it calls reg itself when the server answers 0.
			checkCode(phone,pwd,validCode,real_name,id_card);
		}
	}

	@Override
	protected void initData() {
		// In bind mode only the next button is relabelled; the request chain is the same.
		if(tabRoot.getBindStatus()){
			butNext.setText(getString(ResUtil.getString("mtp_register_user_reg_bind_but_reg_text")));
		}
	}

	private void initView(View view) {
		// Forces the inflated root to fill its parent, replacing the layout params set by inflate.
		view.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		rlShow=(RelativeLayout) view.findViewById(ResUtil.getId("rl_eye_container"));
		ivShow=(ImageView) view.findViewById(ResUtil.getId("iv_show_password"));
		butSendCode=(Button)view.findViewById(ResUtil.getId("but_send_code"));
		butNext=(Button)view.findViewById(ResUtil.getId("but_next"));
		etPwd=(EditText)view.findViewById(ResUtil.getId("et_pwd"));
		etPwdReType=(EditText)view.findViewById(ResUtil.getId("et_pwd_retype"));
		etPhoneNum=(EditText)view.findViewById(ResUtil.getId("et_phone_num"));
		etRealName=(EditText)view.findViewById(ResUtil.getId("et_real_name"));
		etIdCard=(EditText)view.findViewById(ResUtil.getId("et_idcard"));
		etValidCode=(EditText)view.findViewById(ResUtil.getId("et_valid_code"));
		tvError=(TextView) view.findViewById(ResUtil.getId("tv_error_tips"));
		errorHolder=(LinearLayout)view.findViewById(ResUtil.getId("ll_error_holder"));
		tvProtocol=(TextView)view.findViewById(ResUtil.getId("tv_user_protocol"));

		cbProtocol=(CheckBox) view.findViewById(ResUtil.getId("cb_protocol"));
	}

	@Override
	protected void initEvent() {
		// The fragment is the listener for these four views, and onFragmentClick tells them apart
		// by id.
		butSendCode.setOnClickListener(this);
		butNext.setOnClickListener(this);
		rlShow.setOnClickListener(this);
		tvProtocol.setOnClickListener(this);
		// Password edits also go through the activity's shared textWatcherRule.
		etPwd.addTextChangedListener(((MTPPassportRootAty)root).textWatcherRule);
		watchTextInput();
	}

	private void watchTextInput() {
		// These listeners validate only on the IME done action and always return false, so the
		// keyboard's default done handling still runs. They show errors but block nothing, since
		// submit repeats the checks.
		etPhoneNum.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if(actionId== EditorInfo.IME_ACTION_DONE){
					String phone=etPhoneNum.getText().toString().trim();
					if(TextUtils.isEmpty(phone)){
						((MTPPassportRootAty)root).showError (errorHolder,tvError,getString(ResUtil.getString("mtp_register_phone_errTxt_rule0")));
						return false;
					}else{
						// A malformed number shows the same message as an empty one here, unlike
						// the click path, which uses separate messages.
						pattern = Pattern.compile("^0?(1)[0-9]{10}$");
						if (!pattern.matcher(phone).matches()) {
							((MTPPassportRootAty)root).showError (errorHolder,tvError,getString(ResUtil.getString("mtp_register_phone_errTxt_rule0")));
						}
					}
				}

				return false;
			}
		});
		etPwd.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if(actionId== EditorInfo.IME_ACTION_DONE){
					String pwd=etPwd.getText().toString().trim();
					// Only the 6 to 20 length is checked on done; the numeric rule is applied at
					// submit by validPasswordInput.
					if(pwd.length()<6||pwd.length()>20){
						((MTPPassportRootAty)root).showError(errorHolder,tvError,getString(ResUtil.getString("mtp_register_user_reg_et_pwd_wrong")));
					}
				}
				return false;
			}
		});
		etRealName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if(actionId== EditorInfo.IME_ACTION_DONE){
					String real_name=etRealName.getText().toString().trim();
					if(TextUtils.isEmpty(real_name)){
						((MTPPassportRootAty)root).showError (errorHolder,tvError,getString(ResUtil.getString("mtp_register_real_name_errTxt_rule0")));
					}
				}
				return false;
			}
		});
		etIdCard.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if(actionId== EditorInfo.IME_ACTION_DONE){
					String id_card=etIdCard.getText().toString().trim();
					if(TextUtils.isEmpty(id_card)){
						((MTPPassportRootAty)root).showError (errorHolder,tvError,getString(ResUtil.getString("mtp_register_id_card_errTxt_rule0")));
					}
				}
				return false;
			}
		});
	}

	@Override
	public void onResponse(final String url, int httpCode, final String response) throws JSONException {
		try {
			// Codes -6, -2, -1 and any other nonzero code display the server's msg. Code 0 starts
			// the countdown and returns early, so the button is not re-enabled below.
			if (httpCode == 200) {
				JSONObject respJson = new JSONObject(response);
				int code = respJson.getInt("code");
				switch (code) {
					case -6:
					case -2:
					case -1:
						((MTPPassportRootAty)root).showError (errorHolder,tvError,respJson.getString("msg"));
						break;

					case 0:
						errorHolder.setVisibility(View.INVISIBLE);
						loadingDialog.hide();//短信发送成功就释放dialog
						//开始倒数
						root.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (isAdded()) { // a page already left gets no countdown
									handler.postDelayed(countDownRunnable,1000);
								}
							}
						});
						// the countdown keeps the send button disabled
						return;

					default:
						((MTPPassportRootAty)root).showError (errorHolder,tvError,respJson.getString("msg"));
						break;
				}

			} else {
				((MTPPassportRootAty)root).showMTDialog("",getString(ResUtil.getString("tips_network_connection_failure")),"",null);
			}
		} catch (Exception e) {
			// Parse errors and a missing code or msg field end up here, and execution then
			// continues to the lines below.
			HandleException.showWrong(root,e.toString());
		}
		
		// Reached on every path except code 0, so after a failed send or a network error the user
		// can retry at once.
		butSendCode.setEnabled(true);
		loadingDialog.hide();
	}

	private void sendCode(String phone) {
		String url = HttpContants.getUrl(HttpContants.PHONE_REG_SEND_SMS);
		log.d("onClick::phone_reg_send_sms->url: " + url);
		// The button stays disabled while the request is in flight; onResponse re-enables it
		// unless the send succeeded.
		loadingDialog.show();
		butSendCode.setEnabled(false);

		JSONObject jsonObject = new JSONObject();
		try {
			// A JSONException from put is only logged, and the request still goes out with
			// whatever fields were added.
			jsonObject.put("rid", ((MTPPassportRootAty)root).getUserInfo().getRid());
			jsonObject.put("phone", phone);
		} catch (JSONException e) {
			log.d(e);
		}

		// SignMaker.getSignUrl turns the parameters into the URL that is fetched, and the reply
		// goes to this fragment's onResponse.
		String fetchUrl = SignMaker.getSignUrl(jsonObject, url,1);
		log.i("network::send " + fetchUrl);

		HttpUtil.get(fetchUrl, this);
		
	}

	//手机注册第一步：验证短信验证码
	private void checkCode(final String phone, final String pwd,final String code,final String real_name,final String idcard) {
		String url = HttpContants.getUrl(HttpContants.PHONE_REG_CHECK_SMS);
		log.d("onClick::phone_reg_check_sms->url: " + url);
		loadingDialog.show();

		JSONObject jsonObject = new JSONObject();
		try {
			// Only rid, the phone as acc and the code are sent; the password stays local until
			// reg.
			jsonObject.put("rid", ((MTPPassportRootAty)root).getUserInfo().getRid());
			jsonObject.put("acc", phone);
			jsonObject.put("code", code);
		} catch (JSONException e) {
			log.d(e);
		}

		String fetchUrl = SignMaker.getSignUrl(jsonObject, url,1);
		log.i("network::send " + fetchUrl);
		HttpUtil.get(fetchUrl, new HttpResponseHandler() {
			@Override
			public void onResponse(String url, int httpCode, String response) throws JSONException {
				log.i("network::response,url: " + url + ",httpCode:" + httpCode + ",response:" + response);
				try {
					if (httpCode == 200) {
						JSONObject respJson = new JSONObject(response);
						int respCode = respJson.getInt("code");
						// Code -3 and any other nonzero code show the server msg; only 0 continues
						// to registration.
						switch (respCode) {
							case -3:
								((MTPPassportRootAty)root).showError (errorHolder,tvError,respJson.getString("msg"));
								break;

							case 0://验证码正确
								errorHolder.setVisibility(View.INVISIBLE);
								loadingDialog.hide();
								reg(phone,pwd,code,real_name,idcard);
								// reg's request keeps its own loading dialog
								return;

							default:
								((MTPPassportRootAty)root).showError (errorHolder,tvError,respJson.getString("msg"));
								break;
						}
					} else {
						log.d("network::connect failure.");
						((MTPPassportRootAty)root).showMTDialog("",getString(ResUtil.getString("tips_network_connection_failure")),"",null);
					}
					// Hides the dialog after an error message or a network failure; the success
					// branch has already returned.
					loadingDialog.hide();
				} catch (Exception e) {
					HandleException.showWrong(root,e.toString());
				}

			}

		});
	}

	//手机注册第2步：发送手机注册请求
	private void reg(final String phone,final String pwd,String code,String real_name,String idcard) {
		String url = HttpContants.getUrl(HttpContants.PHONE_REG);
		log.d("onClick::phone_reg->url: " + url);

		loadingDialog.show();

		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("rid", ((MTPPassportRootAty)root).getUserInfo().getRid());
			jsonObject.put("acc", phone);
			// Only an MD5 hash of the password is sent, and the login below uses the same hash.
			jsonObject.put("pwd", Utils.MD5(pwd));
			jsonObject.put("pid", ((MTPPassportRootAty)root).getPid());
			jsonObject.put("info", Utils.getDeviceId(root));
			jsonObject.put("channel", ((MTPPassportRootAty)root).getChannel());
			jsonObject.put("from_site",((MTPPassportRootAty)root).getUserInfo().getFromSite());
			jsonObject.put("code", code);
			// Both are empty strings when real-name checking is off.
			jsonObject.put("realname", real_name);
			jsonObject.put("idcard", idcard);
		} catch (JSONException e) {
			log.d(e);
		}

		String fetchUrl = SignMaker.getSignUrl(jsonObject, url,1);
		// the signed url carries the password hash, so only the base url is logged
		log.i("network::send " + url);

		HttpUtil.get(fetchUrl, new HttpResponseHandler() {
			@Override
			public void onResponse(String url, int httpCode, String response) throws JSONException {
				log.i("network::response,url: " + url + ",httpCode:" + httpCode + ",response:" + response);
				if (httpCode == 200) {
					log.d("username_reg->response: " + response);
					JSONObject json = new JSONObject(response);
					// Any nonzero code ends the flow with the server's message, and the user stays
					// on this page.
					if (json.getInt("code") != 0) {
						loadingDialog.hide();
						((MTPPassportRootAty)root).showError(errorHolder, tvError, json.getString("msg"));
						return;
					}
					errorHolder.setVisibility(View.INVISIBLE);
					// Bind mode passes the plain stored password to the parent fragment; otherwise
					// the core logs in with its hash.
					if(tabRoot.getBindStatus()){
						tabRoot.bind(account,password,errorHolder,tvError);
					}else{
						final String encodePwd=Utils.MD5(password);

						MtCore.instance().innerLogin(account, encodePwd, ((MTPPassportRootAty)root).getContext(), new Func1<String, Void>() {
							@Override
							public Void call(String s) {
								loadingDialog.hide();
								// Only a successful login saves the account, and it is saved with
								// the hashed password.
								MtCore.instance().saveLoginAccount(((MTPPassportRootAty)root).getContext(), encodePwd, account);
								return null;
							}
						}, new Func1<String, Void>() {
							@Override
							public Void call(String s) {
								// A failed login only hides the dialog; the register request had
								// already returned code 0.
								loadingDialog.hide();
								return null;
							}
						});
					}
				} else {
					loadingDialog.hide();
					log.d("network::connect failure.");
					((MTPPassportRootAty)root).showMTDialog("",getString(ResUtil.getString("tips_network_connection_failure")),"",null);
				}
			}
		});

	}

	@Override
	public void onDestroy() {
		log.i("...destroy");
		// Removes any pending tick, so the runnable does not touch the button or the dialog after
		// the fragment is destroyed.
		handler.removeCallbacks(countDownRunnable);
		super.onDestroy();
	}

	/**
	 * Returns false and shows an error for a length outside 6 to 20, or for a password that
	 * Utils.isNumeric accepts; otherwise it hides the error area and returns true. For example,
	 * abc12 fails the length rule and abc123 passes.
	 */
	public boolean validPasswordInput(LinearLayout errLayout,TextView tvTips,String password){
		boolean flag = true;
		if(password.length()<6||password.length()>20){
			flag = false;
			((MTPPassportRootAty)root).showError (errLayout,tvTips,getString(ResUtil.getString("mpt_pwd_role_err_sign")));
			return flag;
		}else{
			if(Utils.isNumeric(password)){
				flag = false;
				((MTPPassportRootAty)root).showError (errLayout,tvTips,getString(ResUtil.getString("mtp_pwd_role_cant_all_num")));
				return flag ;
			}
		}
		errLayout.setVisibility(View.INVISIBLE);
		return flag ;
	}
}
