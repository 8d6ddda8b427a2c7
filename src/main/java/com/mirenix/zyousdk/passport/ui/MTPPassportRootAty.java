/*
 * Hosts the account screens (authorization, login, registration, password recovery, real-name
 * check, account loading and update) as fragments swapped into one container, and keeps its own
 * list of the fragments it has shown as a back history. showFragment picks the first screen from
 * the intent action, the jump methods push screens onto that list, and goBack pops them. When the
 * user leaves by back, by a close request or by a tap outside the window, closeWindow clears the
 * MtConfig login flags and reports code -2 through ZYouSDK._callback.onLogin. Guest, Google,
 * Facebook and WeChat logins each build a parameter JSONObject, sign it into a URL with SignMaker
 * and hand it to MtCore.login, showing the loading dialog until a callback hides it.
 */
package com.mirenix.zyousdk.passport.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.facebook.CallbackManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.mirenix.utils.HandleException;
import com.mirenix.utils.Utils;
import com.mirenix.zyousdk.ZYouSDK;
import com.mirenix.zyousdk.common.ResUtil;
import com.mirenix.zyousdk.common.SignMaker;
import com.mirenix.zyousdk.common.config.Defines;
import com.mirenix.zyousdk.common.config.HttpContants;
import com.mirenix.zyousdk.common.ui.BaseAty;
import com.mirenix.zyousdk.core.MtCore;
import com.mirenix.zyousdk.core.interfaces.functions.Func1;
import com.mirenix.zyousdk.model.GuluUserInfo;
import com.mirenix.zyousdk.model.MTUserInfo;
import com.mirenix.zyousdk.model.MtConfig;
import com.mirenix.zyousdk.passport.ui.fragment.MTPAccountLoadingFragment;
import com.mirenix.zyousdk.passport.ui.fragment.MTPAccountUpdateFragment;
import com.mirenix.zyousdk.passport.ui.fragment.MTPAuthFragment;
import com.mirenix.zyousdk.passport.ui.fragment.MTPAuthRealNameDialog;
import com.mirenix.zyousdk.passport.ui.fragment.MTPBindAccountFragment;
import com.mirenix.zyousdk.passport.ui.fragment.MTPFindPasswordByMailFragment;
import com.mirenix.zyousdk.passport.ui.fragment.MTPFindPasswordByPhoneFragment;
import com.mirenix.zyousdk.passport.ui.fragment.MTPFindPasswordChooseWayFragment;
import com.mirenix.zyousdk.passport.ui.fragment.MTPFindPasswordFragment;
import com.mirenix.zyousdk.passport.ui.fragment.MTPLoginFragment;
import com.mirenix.zyousdk.passport.ui.fragment.MTPNoAuthFragment;
import com.mirenix.zyousdk.passport.ui.fragment.MTPPhoneRegSetPasswordFragment;
import com.mirenix.zyousdk.passport.ui.fragment.MTPRegisterFragment;
import com.mirenix.zyousdk.passport.ui.fragment.MTPUserNameRegFragment;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class MTPPassportRootAty extends BaseAty {
	
	/**
	 * Request code for the Google sign-in activity; onGoogleActivityResult acts only on results
	 * that carry it.
	 */
	private static final int RC_SIGN_IN = 9001;
	private MTPAuthFragment mAuthGuluFragment;
	private MTPLoginFragment mLoginFragment; 
	private MTPRegisterFragment mRegFragment;
	private MTPFindPasswordFragment mFindPasswordFragment;
	private MTPAuthRealNameDialog mtpAuthRealNameDialog;
	private MTPBindAccountFragment mBindAccountFragment;
	private MTPNoAuthFragment mNoAuthFragment;
	private MTPPhoneRegSetPasswordFragment mPhoneSetPasswordFragment;
	private MTPFindPasswordByPhoneFragment mFindPasswordByPhoneFragment;
	private MTPFindPasswordByMailFragment mFindPasswordByMailFragment;
	private MTPFindPasswordChooseWayFragment mFindPasswordChooseWayFragment;
	private MTPUserNameRegFragment mUserRegFragment;
	private MTPAccountUpdateFragment mMTPAccountUpdateFragment;
	
	private int rootViewId;
	/**
	 * Navigation history kept beside the FragmentManager: the last element is the screen on
	 * display and the one before it is what goBack shows next. closeWindow and goBack read the
	 * last element to tell whether the loading, real-name or login screen is on top.
	 */
	private ArrayList fragments = new ArrayList();
	
	/** 是否点了返回 */
	private boolean userBack;
	/** 是否点了关闭 */
	private boolean userClose;
	/**
	 * Set when a tap outside the window has already closed it; onActFinish checks it so that close
	 * is not reported a second time.
	 */
	private boolean userTouchOut;
	
	private MTUserInfo userInfo;
	private String appId;
	private String channel;
	private GuluUserInfo guluUserInfo;
	private Context mContext;
	/**
	 * Gates the outside-tap close in onActTouchEvent; while false, taps outside the window are
	 * ignored.
	 */
	private boolean allowClickOutBlankAreaEvent = false;

	/** 标题栏布局 */
	public static String boxTitleCenterAreaContainerResName = "rl_title_center";
	/**
	 * Guard for jumpAccountLoadingFragment: while true, further requests for the loading screen
	 * return early, so two loading screens are not stacked.
	 */
	public  boolean loading=false;
	
	/**  google 登陆对象*/
	public GoogleSignInClient mGoogleSignInClient;

	/**  facebook 登陆对象*/
	public CallbackManager callbackManager;

    /**
     * Static so an Intent can be left here while no instance is in front; the next resume of this
     * activity replays it once through onActivityResult.
     */
    public static  Intent onWxBundle;

	@Override
	protected void onActCreate(Bundle savedInstanceState) {
		log.i("passportRoot::onCreate");
		
		// The layout must be set first, because every fragment transaction below replaces the view
		// with rootViewId inside it.
		setContentView(ResUtil.getLayout("mtp_passport_root"));
		
		mContext = this;
		
		// 获取屏幕密度
		initView();
		// 初始化数据
		initData();
		// 事件
		initEvent();
		
		// Runs after initData because every jump method replaces the container named by
		// rootViewId, which initData fills in.
		showFragment();
	}

	@Override
	protected void initData() {
		// The other values are copied from the static MtConfig once, at creation, so a later
		// reassignment of those MtConfig fields does not reach this activity.
		rootViewId = ResUtil.getId("mtp_passport_root_layout"); 
		userInfo = MtConfig.mtUserInfo;
		guluUserInfo = MtConfig.guluUserInfo;
		channel = MtConfig.mtAppChannel;
		appId = MtConfig.mtAppId;
	}

	@Override
	protected void initView() {
		log.i("get: " + this.getResources().getDisplayMetrics().density);
	}
	
	@Override
	protected void initEvent() {
		
	}

	@Override
	protected void onActPause() {
		
	}

	@Override
	protected void onActResume() {
		log.i("resume");
	}
	@Override
	protected void onActResumeBefore() {
		super.onActResumeBefore();
		log.i("resume");
		// Replayed with request and result codes 0, then cleared, so a stored Intent is handled on
		// one resume only and not again on the next.
		if (onWxBundle != null) {
			onActivityResult(0,0,onWxBundle);
			onWxBundle = null;
		}
	}

	@Override
	public void onActBackPressed() {
		log.i("onBackPressed");
		userBack = true;
		goBack();
		// A back that only went to the previous screen, or was swallowed, closes nothing.
		userBack = isFinishing();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		log.i("onKeyDown::keyCode->" + keyCode);
		
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Returns false in every case; the only side effect is the outside-tap close.
	 */
	@Override
	public boolean onActTouchEvent(MotionEvent event) {
		// Only the press starts an outside-tap close, not the moves or the release that follow it.
		if (allowClickOutBlankAreaEvent && event.getAction() == MotionEvent.ACTION_DOWN && isOutOfBounds(mContext, event)
				&& getWindow().peekDecorView() != null) {
			// Set before closeWindow so that, if finishing leads to onActFinish, the close that
			// closeWindow reports here is not reported again there.
			userTouchOut = true;
			closeWindow(false);
			log.i("touch outside");
		}
		
		return false;
	}

	@Override
	protected void onActFinish() {
		super.onActFinish();
		log.i("finish");
		// The history is emptied because the activity is going away; the loading dialog is
		// dismissed so it does not outlive the window.
		fragments.clear();
		loadingDialog.dismiss();
		// Back and close both report a cancelled login here, but only when no outside tap has
		// already done it; closeWindow(true) skips finish() because the activity is already
		// finishing.
		if ((userBack && !userTouchOut) || (userClose && !userTouchOut)) {
			closeWindow(true);
		}
	}

	/**
	 * 是否在给定区域以外
	 * @param context
	 * @param event
	 * @return
	 */
	private boolean isOutOfBounds(Context context, MotionEvent event) {
		int x = (int) event.getX();
		int y = (int) event.getY();
		int slop = ViewConfiguration.get(context).getScaledWindowTouchSlop();
		View decorView = getWindow().getDecorView();
		// Touch coordinates are relative to the window, so anything left of or above zero, or
		// beyond the decor view's size, lies outside; the scaled slop widens the edge. With slop
		// 16 and width 720, x = -10 counts as inside, while x = -20 and x = 740 count as outside.
		return (x < -slop) || (y < -slop) || (x > (decorView.getWidth() + slop)) || (y > (decorView.getHeight() + slop));
	}

	/**
	 * A guest session, or the account-loading screen on top, makes this return before anything is
	 * finished or reported. The finishing flag says whether the caller is already inside the
	 * finish path; when false, this method calls finish() itself.
	 */
	private void closeWindow(boolean finishing) {
		
		// 游客模式不用关闭登录界面
		if (MtCore.instance().isGuest()) {
			return;
		}
		
		// 在加载帐号信息的时候，不允许退出
		if (fragments.size() > 0 && fragments.get(fragments.size() -  1) instanceof MTPAccountLoadingFragment) {
			return;
		}
		
		log.i("closeWindow");

		if (!finishing) {
			finish();
		}

		// The login-in-progress flags are cleared before the SDK callback gets code -2 with an
		// empty message, so a listener that reads MtConfig sees a settled state.
		MtConfig.isLogin = false;
		MtConfig.isLogining = false;
		ZYouSDK._callback.onLogin(-2, "");
	}

	/**
	 * The intent action chooses the first screen; a missing or empty action, or one that matches
	 * none of the Defines constants, falls through to the authorization screen, which also clears
	 * the history. The register-bind action opens registration with the boolean argument "bind"
	 * set true.
	 */
	public void showFragment() {
		if (!TextUtils.isEmpty(this.getIntent().getAction())) {
			String action = this.getIntent().getAction();
			if (action.equals(Defines.INTENT_ACTION_LOADING)) {
				jumpAccountLoadingFragment();
				return;
			} else if (action.equals(Defines.INTENT_ACTION_REGISTER_BIND)) {
				Bundle bundle = new Bundle();
				bundle.putBoolean("bind", true);
				jumpRegFragment(bundle);
				return;
			} else if (action.equals(Defines.INTENT_ACTION_LOGIN)) {
				jumpLoginFragmentNoRefer();
				return;
			} else if (action.equals(Defines.INTENT_ACTION_NO_AUTH)) {
				jumpNoAuthFragment();
				return;
			} else if (action.equals(Defines.INTENT_ACTION_UPDATE_ACCOUNT)) {
				jumpAccountUpdateFragment();
				return;
			} else if (action.equals(Defines.INTENT_ACTION_AUTH_REALNAME)) {
				jumpAuthRealNameDialogFragment();
				return;
			}
		} 
		
		jumpAuthGuluFragment();
	}

	public void showError(LinearLayout errorBox, TextView errorText, String message) {
		errorBox.setVisibility(View.VISIBLE);
		errorText.setText(message);
	}

	public void jumpRegFragment() {
		jumpRegFragment(null);
	}

	/**
	 * 设置头部标题
	 */
	public TextView setBoxTitle(String titleName, Context context) {
		TextView titleView = new TextView(context);
		titleView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		titleView.setTextColor(getResources().getColor(ResUtil.getColor("container_title")));
		// getDimension returns pixels; the value goes through Utils.px2dip and is then applied as
		// an sp size.
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, Utils.px2dip(getContext(),getResources().getDimension(ResUtil.getDimen("mtp_text_container_title_normal"))));
		// titleName is a string resource name looked up through ResUtil, not the text to show.
		titleView.setText(getString(ResUtil.getString(titleName)));
		return titleView;
	}

	/**
	 * 游客登录
	 */
	public void guestLogin() {
		// The guest account name is the GUID that Utils.getGuid gives for this device and channel,
		// and the device id goes in the "info" field.
		String guid = Utils.getGuid(getContext(),MtConfig.mtAppChannel, false);
		String url = HttpContants.getUrl(HttpContants.USER_LOGIN);
		log.d("onClick::guest login->url: " + url);
		this.loadingDialog.show();

		JSONObject parmObject = new JSONObject();

		try {
			parmObject.put("rid", userInfo.getRid());
			parmObject.put("acc", guid);
			parmObject.put("pwd", Utils.MD5(""));
			parmObject.put("pid", MtConfig.mtAppId);
			parmObject.put("info", Utils.getDeviceId(mContext));
			parmObject.put("channel", MtConfig.mtAppChannel);
			parmObject.put("lt", "5");
		} catch (JSONException e) {
			log.d(e);
		}
		
		// The login type 5 is sent twice: as the string "lt" inside the signed parameters and as
		// the integer passed to MtCore.login, so the two must be changed together.
		String signUrl = SignMaker.getSignUrl(parmObject, url, 1);

		// Both callbacks hide the loading dialog shown above; the second also shows the message it
		// receives in a dialog, using the default confirm label.
		MtCore.instance().login(this, signUrl, 5,
				new Func1<String, Void>() {
					@Override
					public Void call(String msg) {
						loadingDialog.hide();
						return null;
					}
				},
				new Func1<String, Void>() {
					@Override
					public Void call(String msg) {
						loadingDialog.hide();
						showMTDialog("", msg, "", null);
						return null;
					}
				}
		);

	}

	/**
	 * 跳转到注册页面，带有绑定信息
	 */
	public void jumpRegFragment(Bundle args) {
		log.i("jumpRegFragment");
		
		// A new fragment is built on each call, and each call adds one more entry to the history
		// even when registration is already in it.
		mRegFragment = new MTPRegisterFragment();

		if (args != null) {
			mRegFragment.setArguments(args);
		}

		// commitAllowingStateLoss lets the switch happen even after the activity state has been
		// saved; the price is that the switch can be lost if the activity is later restored.
		getSupportFragmentManager().beginTransaction().replace(rootViewId, mRegFragment, "RegisterFragment").commitAllowingStateLoss();
		fragments.add(mRegFragment);
	}

	/**
	 * 重置密码页面
	 */
	public void jumpPhoneResetPasswordFragment(String action, String account, String code) {
		mPhoneSetPasswordFragment = new MTPPhoneRegSetPasswordFragment();
		Bundle bundle = new Bundle();
		bundle.putString("account", account);
		bundle.putString("code", code);
		bundle.putString("action", action);
		mPhoneSetPasswordFragment.setArguments(bundle);
		getSupportFragmentManager().beginTransaction().replace(rootViewId, mPhoneSetPasswordFragment, "ResetPasswordByPhoneFragment").commitAllowingStateLoss();
		fragments.add(mPhoneSetPasswordFragment);
	}

	/**
	 * 用户名注册页面 
	 */
	public void jumpUserRegFragment() {
		mUserRegFragment = new MTPUserNameRegFragment();
		getSupportFragmentManager().beginTransaction().replace(rootViewId, mUserRegFragment, "UserRegFragment").commitAllowingStateLoss();
		fragments.add(mUserRegFragment);
	}

	/**
	 * 调用gulugulu授权登录
	 */
	public void sendData2Gulugulu() {
		log.i("调用gulugulu授权登录");
		MtCore.authorizationLogin.SendDataToGulugulu(this);
	}

	/**
	 * 跳转到没有授权提示页面
	 */
	public void jumpNoAuthFragment() {
		// The history is cleared first, so this screen becomes the only entry and a back press
		// from it goes to the base back handling.
		fragments.clear();
		mNoAuthFragment = new MTPNoAuthFragment();
		getSupportFragmentManager().beginTransaction().replace(rootViewId, mNoAuthFragment, "NoAuthFragment").commitAllowingStateLoss();
		fragments.add(mNoAuthFragment);
	}

	/**
	 * 跳转到邮箱找密码页面
	 * @param account 帐号
	 * @param mail 邮箱
	 */
	public void jumpFindPasswordByMailFragment(String account, String mail) {
		mFindPasswordByMailFragment = new MTPFindPasswordByMailFragment();
		Bundle bundle = new Bundle();
		bundle.putString("account", account);
		bundle.putString("mail", mail);
		mFindPasswordByMailFragment.setArguments(bundle);
		getSupportFragmentManager().beginTransaction().replace(rootViewId, mFindPasswordByMailFragment, "FindPasswordByMailFragment")
				.commitAllowingStateLoss();
		fragments.add(mFindPasswordByMailFragment);
	}


	/**
	 * 绑定账号
	 */
	public void jumpBindAccountFragment() {
		mBindAccountFragment = new MTPBindAccountFragment();
		getSupportFragmentManager().beginTransaction().replace(rootViewId, mBindAccountFragment, "BindAccountFragment").commitAllowingStateLoss();
		fragments.add(mBindAccountFragment);
	}

	/**
	 * 跳转到使用手机找回密码页面。
	 */
	public void jumpFindPasswordByPhoneFragment(String account, String phone, String realPhone) {
		mFindPasswordByPhoneFragment = new MTPFindPasswordByPhoneFragment();
		Bundle bundle = new Bundle();
		bundle.putString("account", account);
		bundle.putString("phone", phone);
		bundle.putString("realphone", realPhone);
		mFindPasswordByPhoneFragment.setArguments(bundle);
		getSupportFragmentManager().beginTransaction().replace(rootViewId, mFindPasswordByPhoneFragment, "FindPasswordByPhoneFragment")
				.commitAllowingStateLoss();
		fragments.add(mFindPasswordByPhoneFragment);
	}

	/**
	 * 跳转到选择找回密码的提示界面
	 */
	public void jumpFindPasswordChooseWayFragment(String account, String uid) {
		mFindPasswordChooseWayFragment = new MTPFindPasswordChooseWayFragment();
		Bundle bundle = new Bundle();
		bundle.putString("account", account);
		bundle.putString("uid", uid);
		mFindPasswordChooseWayFragment.setArguments(bundle);
		getSupportFragmentManager().beginTransaction().replace(rootViewId, mFindPasswordChooseWayFragment, "FindPasswordChooseWayFragment")
				.commitAllowingStateLoss();
		fragments.add(mFindPasswordChooseWayFragment);
	}

	/**
	 * 跳转到找回页面
	 */
	public void jumpFindPasswordFragment() {
		mFindPasswordFragment = new MTPFindPasswordFragment();
		getSupportFragmentManager().beginTransaction().replace(rootViewId, mFindPasswordFragment, "FindPasswordFragment").commitAllowingStateLoss();
		fragments.add(mFindPasswordFragment);
	}

	public void jumpLoginFragment() {
		mLoginFragment = new MTPLoginFragment();
		getSupportFragmentManager().beginTransaction().replace(rootViewId, mLoginFragment, "LoginFragment").commitAllowingStateLoss();
		// The history is cleared after the commit is queued; the order does not matter because the
		// list is separate from the FragmentManager. Login becomes the only entry, and goBack
		// swallows back presses while it is on top.
		fragments.clear();
		fragments.add(mLoginFragment);
	}

	/**
	 * Unlike jumpLoginFragment, this keeps the earlier entries; goBack still ignores back while
	 * login is on top, so those entries are only reached if another screen is pushed over login.
	 */
	public void jumpLoginFragmentNoRefer() {
		mLoginFragment = new MTPLoginFragment();
		getSupportFragmentManager().beginTransaction().replace(rootViewId, mLoginFragment, "LoginFragment").commitAllowingStateLoss();
		fragments.add(mLoginFragment);
	}

	public void jumpAuthGuluFragment() {
		// The authorization screen starts a fresh history, with itself as the single root entry.
		fragments.clear();
		mAuthGuluFragment = new MTPAuthFragment();
		
		getSupportFragmentManager().beginTransaction().replace(rootViewId, mAuthGuluFragment, "AuthGuluFragment").commitAllowingStateLoss();
		fragments.add(mAuthGuluFragment);
	}

	/**
	 * 实名认证页面
	 */
	public void jumpAuthRealNameDialogFragment() {
		try {
			// Opened as a screen in the container, with "isDialog" set true in its arguments.
			// goBack ignores back while it is on top, and any exception from the transaction is
			// shown through HandleException instead of being thrown.
			mtpAuthRealNameDialog = new MTPAuthRealNameDialog();
			Bundle bundle = new Bundle();
			bundle.putBoolean("isDialog", true);
			mtpAuthRealNameDialog.setArguments(bundle);
			getSupportFragmentManager().beginTransaction().replace(rootViewId, mtpAuthRealNameDialog, "authRealNameDialogFragment")
					.commitAllowingStateLoss();
			fragments.add(mtpAuthRealNameDialog);
		} catch (Exception e) {
			e.printStackTrace();
			HandleException.showWrong(this, e.toString());
		}

	}

	/**
	 * 验证密码输入是否合法
	 */
	public boolean validPasswordInput(LinearLayout errorBox, TextView errorText, String passwordText) {
		// An empty password passes this length test; any other length below 6 or above 20 fails.
		// For example, "abc12" (5) and a 21-character string both show rule 9.
		if ((passwordText.length() > 0 && passwordText.length() < 6) || (passwordText.length() > 20)) {
			showError(errorBox, errorText, this.getString(ResUtil.getString("mtp_user_center_form_errTxt_rule9")));
			return false;
		}

		if (Utils.isNumeric(passwordText)) {
			showError(errorBox, errorText, this.getString(ResUtil.getString("mtp_user_center_form_errTxt_rule17")));
			return false;
		}

		// INVISIBLE rather than GONE keeps the error box's space in the layout, so the form does
		// not shift when the error clears.
		errorBox.setVisibility(View.INVISIBLE);
		return true;
	}
	
	public void showMTDialog(final String title,
			final String message, final String sure, final Runnable s) {


		if (TextUtils.isEmpty(title)) {
			getString(ResUtil.getString("tips_common_title"));
		}
		
		String sureTxt = sure;
		// An empty confirm label falls back to the shared confirm text, and the dialog goes to
		// MtCore.showDialog with the Runnable s.
		if (TextUtils.isEmpty(sureTxt)) {
			sureTxt = getString(ResUtil.getString("tips_common_confirm_sure_but_text"));
		}
		
		MtCore.instance().showDialog(this,message,sureTxt,false,s);
	}
	
	public void removeFragments() {
		
	}
	
	/**
	 * Pops one screen from the history. An empty history, or the loading, real-name or login
	 * screen on top, makes the press do nothing. A single entry is handed to the base back
	 * handling.
	 */
	public void goBack() {
		
		if (fragments.size() == 0) {
			return;
		}
		if (fragments.size() > 0 && fragments.get(fragments.size() -  1) instanceof MTPAccountLoadingFragment) {
			return;
		}
		if (fragments.size() > 0 && fragments.get(fragments.size() -  1) instanceof MTPAuthRealNameDialog) {
			return;
		}
		if (fragments.size() > 0 && fragments.get(fragments.size() -  1) instanceof MTPLoginFragment) {
			return;
		}
		
		if(1==fragments.size()){
			super.onActBackPressed();
			return;
		}
		
	     
		// The previous fragment instance is shown again rather than rebuilt, so whatever state
		// that object holds comes back with it. With [Auth, Register, SetPassword], one back shows
		// Register and leaves [Auth, Register]; the next shows Auth and leaves [Auth].
		Fragment fragment = (Fragment) fragments.get(fragments.size() - 2);
		
		// The keyboard is hidden while the focused view still exists, because the replace below
		// takes the current screen and its focused field away.
		if (getCurrentFocus()!= null) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
		
		getSupportFragmentManager().beginTransaction().replace(rootViewId, fragment).commitAllowingStateLoss();
		
		// The top entry is removed only after the previous one has been queued for display, so the
		// list and the container end on the same screen.
		fragments.remove(fragments.size() - 1);
		
	}

	public void jumpAccountLoadingFragment() {
		if (loading) {
			return;
		}
		loading=true;
		
		mAccountLoadingFragment= new MTPAccountLoadingFragment();
		// This is the one transaction in the class that also records itself on the FragmentManager
		// back stack; goBack ignores that stack and reads only the history list.
		getSupportFragmentManager().beginTransaction().replace(rootViewId, mAccountLoadingFragment 
				,"AccountLoadingFragment").addToBackStack(null).commitAllowingStateLoss();
		fragments.add(mAccountLoadingFragment);
	}
	
	public void jumpAccountUpdateFragment() {
		mMTPAccountUpdateFragment = new MTPAccountUpdateFragment();
		getSupportFragmentManager().beginTransaction().replace(rootViewId, mMTPAccountUpdateFragment, "MTPAccountUpdateFragment").commitAllowingStateLoss();
		fragments.add(mMTPAccountUpdateFragment);
	}

	private MTPAccountLoadingFragment  mAccountLoadingFragment;


	public String getPid() {
		return appId;
	}

	public GuluUserInfo getGuluUserInfo() {
		return guluUserInfo;
	}
	
	public Dialog getLoadingDialog() {
		return this.loadingDialog;
	}
	
	public Context getContext() {
		return mContext;
	}
	
	public String getChannel() {
		return channel;
	}
	
	public MTUserInfo getUserInfo() {
		return this.userInfo;
	}
		
	/**
	 * When this flag is true at finish time and no outside tap has already closed the window,
	 * onActFinish reports the close through closeWindow(true).
	 */
	public void setUserClose(boolean userClose) {
		this.userClose = userClose;
	}

    //Google Play 开始----
    void onCreateGoogleSign(){
            // Configure sign-in to request the user's ID, email address, and basic
            // profile. ID and basic profile are included in DEFAULT_SIGN_IN.
            String googleId = getString(ResUtil.getString("server_client_id"));
            Log.e("SDK.GooglePlay", "id: "+ googleId);
            // The ID token is requested for the server client id read from resources, so the
            // Google account id and the token can both be sent to the server. mGoogleSignInClient
            // is assigned here, so this must run before signIn() or signOut().
            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestIdToken(googleId).requestEmail().build();
            // Build a GoogleSignInClient with the options specified by gso.
            mGoogleSignInClient = GoogleSignIn.getClient(this , gso);
            // Check for existing Google Sign In account, if the user is already signed in
            // the GoogleSignInAccount will be non-null.
          GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(this);
            // A previously signed-in Google account is only logged here; it does not start a
            // server login.
            if(account!=null){
                    Log.i("SDK.GooglePlay", "google login id: " + account.getId());
            }
    }
    //退出google play
    public void signOut(){
            // The completion listener is empty, so the sign-out result is not acted on.
            mGoogleSignInClient.signOut().addOnCompleteListener(this, new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                    }
            });
    }

    /**
     * Google Play登陆
     */
    public void signIn() {
            // The chooser's result comes back through the activity result path under RC_SIGN_IN.
            Intent signInIntent = mGoogleSignInClient.getSignInIntent();
            startActivityForResult(signInIntent, RC_SIGN_IN);
    }

    /**
     * Google Play登陆回调
     * @param requestCode
     * @param data
     */
    public void onGoogleActivityResult(int requestCode, Intent data) {
            // Result returned from launching the Intent from GoogleSignInClient.getSignInIntent(...);
            if (requestCode == RC_SIGN_IN) {
                    // The Task returned from this call is always completed, no need to attach
                    // a listener.
                    Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
                    try {
                            // getResult with ApiException.class rethrows a failed sign-in as that
                            // exception, which is only logged, so a failure leaves no dialog and
                            // sends no request.
                            GoogleSignInAccount account = task.getResult(ApiException.class);
                            String id = account.getId();
                            String token = account.getIdToken();
                            account.getEmail();
                            Log.i("SDK.GooglePlay", "google login id: " + id);
                            // The Google account id and ID token go to the server login with type
                            // "9".
                            signIn(id, token, "9");
                    } catch (ApiException e) {
                            // The ApiException status code indicates the detailed failure reason.
                            // Please refer to the GoogleSignInStatusCodes class reference for more information.
                            Log.e("SDK.GooglePlay", "google login failure: " + e);
                    }
            }
    }

    private void signIn(String uid, String token, String loginType) {

            // Builds the same signed request as the Facebook path, only against the Google grant
            // URL, with the Google id as "uid" and the ID token as "token".
            String url = HttpContants.getUrl(HttpContants.USER_LOGIN_GOOGLE_GRANT);
            log.d("onClick::login->url: " + url);
            this.loadingDialog.show();

            JSONObject jsonObject = new JSONObject();

            try {
                    jsonObject.put("rid", getUserInfo().getRid());
                    jsonObject.put("uid", uid);
                    jsonObject.put("token",token);
                    jsonObject.put("pid", MtConfig.mtAppId);
                    jsonObject.put("info", Utils.getDeviceId(this));
                    jsonObject.put("channel", MtConfig.mtAppChannel);
                    jsonObject.put("lt", loginType);
            } catch (JSONException e) {
                    log.d(e);
            }

            String signUrl = SignMaker.getSignUrl(jsonObject, url, 1);

            // loginType must be a numeric string because it is parsed here. The Google, Facebook
            // and WeChat paths pass "9", the caller's value and "6".
            MtCore.instance().login(this, signUrl, Integer.parseInt(loginType),
                    new Func1<String, Void>() {
                            @Override
                            public Void call(String msg) {
                                    loadingDialog.hide();
                                    return null;
                            }
                    },
                    new Func1<String, Void>() {
                            @Override
                            public Void call(String msg) {
                                    loadingDialog.hide();
                                    if (!TextUtils.isEmpty(msg)) {
                                            Toast.makeText(MTPPassportRootAty.this, msg, Toast.LENGTH_SHORT).show();
                                    }
                                    return null;
                            }
                    }
            );
    }
    //Google Play 结束----

    //Facebook 登陆开始----
    /**
     * 注册facebook回调
     */
    void onCreateFacebook(){
        log.d("SDK.Facebook.MTPPassportRootAty::onCreateFacebook");

        // Created and kept in the public callbackManager field, where other code can register
        // Facebook callbacks on it.
        callbackManager = CallbackManager.Factory.create();
    }
    /**
     * facebook登陆校验
     * @param uid
     * @param token
     * @param loginType
     */
    private void fLogin(String uid, String token, String loginType) {

        String url = HttpContants.getUrl(HttpContants.USER_LOGIN_FACEBOOK_GRANT);
        log.d("onClick::login->url: " + url);
        this.loadingDialog.show();

        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("rid", getUserInfo().getRid());
            jsonObject.put("uid", uid);
            jsonObject.put("token",token);
            jsonObject.put("pid", MtConfig.mtAppId);
            jsonObject.put("info", Utils.getDeviceId(this));
            jsonObject.put("channel", MtConfig.mtAppChannel);
            jsonObject.put("lt", loginType);
        } catch (JSONException e) {
            log.d(e);
        }

        String signUrl = SignMaker.getSignUrl(jsonObject, url, 1);

        MtCore.instance().login(this, signUrl, Integer.parseInt(loginType),
                loading -> {
                    loadingDialog.hide();
                    return null;
                },
                loading -> {
                    loadingDialog.hide();
                    if (!TextUtils.isEmpty(loading)) {
                        Toast.makeText(MTPPassportRootAty.this, loading, Toast.LENGTH_SHORT).show();
                    }
                    return null;
                }
        );
    }
    //Facebook 登陆结束----

    /**
     * 微信登录开始---
     * @param intent
     */
    private void WxLogin(Intent intent) {
        // The Intent must carry extras with a "sendauth_result" string; "code" is read only for
        // the success case. The result is matched without regard to case.
        String result = intent.getExtras().getString("sendauth_result");
        String authCode = intent.getExtras().getString("code");

        // Only "success" starts a server login, with the authorization code and type "6";
        // "refuse", "cancel" and any other value each show their own toast and send no request.
        if (result.equalsIgnoreCase("success")) {
            MTPLogin(authCode, "6");
        } else if (result.equalsIgnoreCase("refuse")) {
            Toast.makeText(MTPPassportRootAty.this, getString(ResUtil.getString("tips_wx_login_refuse")), Toast.LENGTH_SHORT).show();
        } else if (result.equalsIgnoreCase("cancel")) {
            Toast.makeText(MTPPassportRootAty.this, getString(ResUtil.getString("tips_wx_login_cancel")), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(MTPPassportRootAty.this, getString(ResUtil.getString("tips_wx_login_fail")), Toast.LENGTH_SHORT).show();
        }
    }


    @Override
    protected void onActResult(int requestCode, int resultCode, Intent data) {
        log.d("MTPPassportRootAty::onActResult->requestCode: "+ requestCode + ", resultCode: "+ resultCode + ", data: "+ data);

        // Every activity result is forwarded to MtCore, whatever its request code; the
        // request-code check happens in the code that receives it.
        MtCore.instance().onGoogleActivityResult(requestCode, data);
    }


    /**
     * 微信登陆校验开始----
     *
     * @param authCode
     * @param loginType
     */
    private void MTPLogin(String authCode, String loginType) {
        String url = HttpContants.getUrl(HttpContants.USER_LOGIN_WEIXINGRANT);
        log.d("onClick::login->url: " + url);
        this.loadingDialog.show();

        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("rid", getUserInfo().getRid());
            // The WeChat path sends the authorization code as "pcode" and carries no "uid" or
            // "token", unlike the Google and Facebook requests.
            jsonObject.put("pcode", authCode);
            jsonObject.put("pid", MtConfig.mtAppId);
            jsonObject.put("info", Utils.getDeviceId(this));
            jsonObject.put("channel", MtConfig.mtAppChannel);
            jsonObject.put("lt", loginType);
        } catch (JSONException e) {
            log.d(e);
        }

        String signUrl = SignMaker.getSignUrl(jsonObject, url, 1);

        MtCore.instance().login(this, signUrl, Integer.parseInt(loginType),
                new Func1<String, Void>() {
                    @Override
                    public Void call(String msg) {
                        loadingDialog.hide();
                        return null;
                    }

                },
                new Func1<String, Void>() {
                    @Override
                    public Void call(String msg) {
                        loadingDialog.hide();
                        if (!TextUtils.isEmpty(msg)) {
                            Toast.makeText(MTPPassportRootAty.this, msg, Toast.LENGTH_SHORT).show();
                        }
                        return null;
                    }
                }
        );
    }
    // 微信登陆校验结束----


    // 只允许输入可见的 ASCII 字符，其余的末尾字符会被删除
    public TextWatcher textWatcherRule = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            try {
                String text = s.toString();
                // Only the last character is checked, so one inserted in the middle is kept.
                if (text.length() > 0) {
                    char last = text.charAt(text.length() - 1);
                    // Characters 33 to 126 are the printable ASCII range without space, so a typed
                    // space or any non-ASCII character is removed.
                    if (last >= 33 && last <= 126) {} else {
                        // Deleting from the Editable runs this watcher again on the shorter text,
                        // so every disallowed character at the end is stripped. Pasting "a"
                        // followed by two spaces deletes one space, then the other, then stops at
                        // "a".
                        s.delete(text.length() - 1, text.length());
                    }
                }
            } catch (Exception e) {
                log.e(e);
            }
        }
    };


}
