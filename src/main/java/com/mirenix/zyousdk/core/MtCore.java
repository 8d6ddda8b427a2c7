/*
 * Runs the SDK's core as one shared instance: init wires up Google, Facebook and (optionally)
 * Firebase sign-in, loads the stored user, opens the billing connection and calls the server init
 * endpoint. Every login path builds a parameter JSONObject, signs it into a URL with SignMaker,
 * sends it with HttpUtil.get and routes the answer into login(String, ...). That method decrypts
 * the answer, parses it and writes the account into the static MtConfig.mtUserInfo, which the
 * bind, guest and payment code all read and change. A finished Play purchase goes from the billing
 * callback to recharge, then consume, then a delayed rechargeNotify. autoLogin sends nothing while
 * MtConfig.isInit is false, and after onDestroyMtsdk init must run again before anything that logs
 * or reads MtConfig.mtUserInfo.
 */
package com.mirenix.zyousdk.core;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.WindowManager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GetTokenResult;
import com.google.firebase.auth.OAuthProvider;
import com.mirenix.utils.AESCrypt;
import com.mirenix.utils.HandleException;
import com.mirenix.utils.HttpResponseHandler;
import com.mirenix.utils.HttpUtil;
import com.mirenix.utils.Utils;
import com.mirenix.utils.googlePay.NativeBillingClientManager;
import com.mirenix.utils.googlePay.OnPurchaseCallBack;
import com.mirenix.zyousdk.AuthorizationLogin;
import com.mirenix.zyousdk.FloatingWindow;
import com.mirenix.zyousdk.LoadingDialog;
import com.mirenix.zyousdk.common.ResUtil;
import com.mirenix.zyousdk.common.SPUtil;
import com.mirenix.zyousdk.common.SignMaker;
import com.mirenix.zyousdk.common.config.Defines;
import com.mirenix.zyousdk.common.config.HttpContants;
import com.mirenix.zyousdk.common.log.MTPLog;
import com.mirenix.zyousdk.core.interfaces.ZYouSDKCallback;
import com.mirenix.zyousdk.core.interfaces.functions.Func0;
import com.mirenix.zyousdk.core.interfaces.functions.Func1;
import com.mirenix.zyousdk.core.listener.GoodsInfoListener;
import com.mirenix.zyousdk.member.ui.MTPUsercenterRootAty;
import com.mirenix.zyousdk.model.GuluUserInfo;
import com.mirenix.zyousdk.model.MTUserInfo;
import com.mirenix.zyousdk.model.MtConfig;
import com.mirenix.zyousdk.model.MtPayInfo;
import com.mirenix.zyousdk.model.ThirdPlatformInfo;
import com.mirenix.zyousdk.passport.ui.MTPAnnouncementDialog;
import com.mirenix.zyousdk.passport.ui.MTPDialog;
import com.mirenix.zyousdk.passport.ui.MTPGuestShowDialog;
import com.mirenix.zyousdk.passport.ui.MTPPassportRootAty;
import com.mirenix.zyousdk.passport.ui.MTPWelcomeDialog;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Many methods cast _context to Activity for dialogs, billing, sign-in intents and the floating
 * window, so the context given to init must be an Activity.
 */
public class MtCore {

	/**
	 * Request codes for the Google sign-in intent. googleSignIn starts it with RC_SIGN_IN and
	 * googleBind with RC_BIND_ACC, and onGoogleActivityResult uses the code to choose between a
	 * server login and a third-party bind request.
	 */
	private static final int RC_SIGN_IN = 9001;
	private static final int RC_BIND_ACC = 9002;

	/**
	 * Created on the first instance() call and set back to null by onDestroyMtsdk, so the next
	 * instance() after a destroy builds a fresh object with no context or callback until init runs
	 * again.
	 */
	private static MtCore _mtCore;

	/**
	 * the context which is from the parent activity
	 */
	private Context _context;

	/**
	 * the dialog when processing the operation
	 */
	private static Dialog _loadingDialog;

	/**
	 * Read only by gAuthenticated; clearLoginInfo, a non-guest login and onDestroyMtsdk each reset
	 * it to false.
	 */
	private static boolean _isAuthenticated = false;

	/**
	 * the callback to the host game
	 */
	private ZYouSDKCallback _callback;

	/**
	 * the log
	 */
	public static MTPLog log;

	/**
	 * Built in init from the context cast to Activity. getIsGuluguluInstall dereferences it, so
	 * that check only works after init has passed this assignment.
	 */
	public static AuthorizationLogin authorizationLogin;

	/**
	 * the string resource used by this sdk
	 */
	private static String defDialogButtonText;
	/**
	 * These texts are loaded from resources in init, set to null by onDestroyMtsdk, and used as
	 * the default dialog and error messages in login and showDialog calls.
	 */
	private static String defDialogNetworkErrText;
	private static String defLoginErr0Text;
	private static String defLoginErr1Text;
	private static String defForumNotExistErrText;

	/**
	 * Reset to false by clearLoginInfo and onDestroyMtsdk.
	 */
	public static boolean isRetrieve = false;

	//是否授权登录
	public static boolean isAuthLogin = false;

	/* for google login */
	private GoogleSignInClient mGoogleSignInClient;

	/**
	 * Display names of the last third-party accounts: the Google email, the Facebook profile name
	 * and the Twitter name. Unbinding or a failed third-party login blanks the matching field.
	 */
	public String lastLoginTwitterAccountName = "";
	public String lastLoginFacebookAccountName = "";
	public String lastLoginGoogleAccountName = "";

	/* for facebook login */
	public CallbackManager callbackManager;
	/**
	 * When set, fLogin uses this activity to host its loading dialog instead of _context;
	 * facebookBind, facebookSwitchSignIn and facebookUnBind reset it to null.
	 */
	public Activity activityFacebook;
	private Activity activityGoogle;
	public Activity activityTwitter;
	/**
	 * Chooses what a Facebook or Twitter sign-in result does: true sends a bind request for the
	 * current account, false logs in with the third-party account.
	 */
	public boolean isFacebookBind;
	public boolean isTwitterBind;
	/**
	 * These strings are sent as platformName in bind requests and as pwd in third-party logins.
	 * RequestThirdBind compares against them to pick callback codes, and any value other than the
	 * Google or Facebook one takes the Twitter branch.
	 */
	public final String THIRD_PLATFORM_GOOGLE = "google";
	public final String THIRD_PLATFORM_FACEBOOK = "facebook";
	public final String THIRD_PLATFORM_TWITTER = "twitter";

	private ProfileTracker mProfileTracker;

	/**
	 * Both are created only by onCreateFirebase, which init calls only when
	 * MtConfig.isShowTwitterLogin is true; twitterSignIn dereferences both.
	 */
	private OAuthProvider.Builder provider;
	private FirebaseAuth firebaseAuth;

	/**
	 * Held for other classes to read through getGoodsInfoListener; this class stores it but never
	 * calls it.
	 */
	private GoodsInfoListener goodsInfoListener;

	public MtCore() {
	}

	/**
	 * Lazily creates the shared instance. Every internal callback also goes through instance(), so
	 * they act on the same object that init configured.
	 */
	public static MtCore instance() {
		if (null == _mtCore)
			_mtCore = new MtCore();
		return _mtCore;
	}

	/**
	 * The steps below run in order on the calling thread, except the IP and GAID lookups, which
	 * run on their own threads. The server answer arrives later through the HTTP handler, which
	 * reports through funcSuc or funcFail.
	 */
	public void init(Context context, Func1<String,Void> funcSuc, Func0 funcFail, ZYouSDKCallback callback) throws JSONException{
		
		// Stored before anything else because onCreateGoogleSign, setGoogleLastSignedAccount and
		// the resource lookups below all read _context.
		_context = context;
		_callback = callback;

		// ResUtil must be initialised before any ResUtil.getString call, including the one inside
		// onCreateGoogleSign on the next lines.
		ResUtil.init(context);

		log = MTPLog.getInstance();

		/* google login */
		onCreateGoogleSign();
		/* end */
		/* facebook login */
		onCreateFacebook();
		/* facebook login end */

		/* firebase login */
		log.d("MtConfig.isShowTwitterLogin=>"+MtConfig.isShowTwitterLogin);
		// Twitter login goes through Firebase, so the Firebase objects exist only when the config
		// flag asks for Twitter. Without them twitterSignIn cannot run.
		if (MtConfig.isShowTwitterLogin)
			onCreateFirebase();
		log.d("MtConfig.isShowTwitterLogin Fin.");
		/* firebase login end */

		setGoogleLastSignedAccount();
		// A Facebook profile cached by the SDK supplies the last Facebook account name shown to
		// the user, the same way the Google account supplies its email above.
		Profile profile = Profile.getCurrentProfile();
		if (profile != null) {
			lastLoginFacebookAccountName = profile.getName();
		}

		// Replaces the shared user record. Every login, bind and payment method below reads and
		// writes MtConfig.mtUserInfo, so they need init to have run first.
		MtConfig.mtUserInfo = new MTUserInfo(context);

		MtConfig.guluUserInfo = new GuluUserInfo();

		//初始化授权登录
		authorizationLogin = new AuthorizationLogin((Activity) context);

		/* 默认资源 */
		defDialogButtonText =
				_context.getString(ResUtil.getString("tips_common_confirm_sure_but_text"));
		defDialogNetworkErrText =
				_context.getString(ResUtil.getString("tips_network_connection_failure"));
		defLoginErr0Text =
				_context.getString(ResUtil.getString("mtp_passport_login_errTxt_90001"));
		defLoginErr1Text =
				_context.getString(ResUtil.getString("mtp_passport_login_errTxt_m11"));
		defForumNotExistErrText =
				_context.getString(ResUtil.getString("mtsdk_message_forumId_err"));

		// Records whether the external app that AuthorizationLogin checks for is installed; this
		// has to come after authorizationLogin is assigned above.
		if (getIsGuluguluInstall()) {
			MtConfig.installedGuluApp = true;
		} else {
			MtConfig.installedGuluApp = false;
		}

		// The channel comes from Utils.getChannel first. If that is empty it comes from the
		// "channel" field of the SDK config file, and if both are empty MtConfig.mtAppChannel
		// keeps whatever value it already had.
		String distributionKey = Utils.getChannel(context);
		if (TextUtils.isEmpty(distributionKey)) {
			distributionKey = getDistributionKey(context);
		}

		log.i("distributionKey: " + distributionKey);

		if (!TextUtils.isEmpty(distributionKey)) {
			MtConfig.mtAppChannel = distributionKey;
		}

		// The local IP is looked up off the calling thread and stored in the ip field. recharge
		// sends whatever ip holds when it runs, which may still be null if this thread has not
		// finished.
		new Thread(new Runnable() {

			@Override
			public void run() {
				ip = Utils.getLocalIpAddress();
				log.i("ip::" + ip);
			}
		}).start();

		// The billing manager reports purchases here. A non-empty purchase list starts recharge, a
		// user cancel is forwarded to purchaseCallBack, and the other events are only logged.
		NativeBillingClientManager.init(
				(Activity) context,
				new OnPurchaseCallBack() {
					@Override
					public void onPaySuccess(List<Purchase> purchases) {
						log.d("BillingClient>onPaySuccess: " + purchases.toString());
						// Only the first purchase in the list is processed: its order id and
						// original JSON are handed to recharge, which starts the server charge,
						// then consume, then the notification.
						if (purchases != null && purchases.size() != 0) {
							Purchase purchase = purchases.get(0);
							log.d("BillingClient>handlePurchase, orderId: " + purchase.getOrderId() + ", signature: " + purchase.getSignature());
							log.d("BillingClient>handlePurchase, json: " + purchase.getOriginalJson() + ", sku: " + purchase.getSkus());
							recharge(purchase.getOrderId(), purchase.getOriginalJson(), purchase);
						}
					}

					@Override
					public void onLoading() {
						log.d("BillingClient>onLoading");
					}

					@Override
					public void onPaySuccess() {
						log.d("BillingClient>onPaySuccess");
					}

					@Override
					public void onPayFailure() {
						log.d("BillingClient>onPayFailure");
					}

					@Override
					public void onPayCancel() {
						log.d("BillingClient>onPayCancel");
					}

					@Override
					public void onUserCancel() {
						log.d("BillingClient>onUserCancel");
						// purchaseCallBack is the host listener set through setPurchaseListener;
						// when none is set the cancel is dropped.
						if (purchaseCallBack != null) {
							purchaseCallBack.onPayCancel();
						}
					}

					@Override
					public void responseCode(int responseCode) {
						log.d("BillingClient>responseCode: code = "+responseCode);
					}
				}
		);

		// Asks for the existing in-app purchases only when the service is already connected at
		// this point; the manager decides what to do with them.
		if (NativeBillingClientManager.getServiceConnected()) {
			NativeBillingClientManager.queryPurchases(BillingClient.SkuType.INAPP);
		}
		
		// The advertising id is fetched only when none is stored yet. AdvertisingIdClient blocks,
		// so the lookup runs on a new thread and stores a value only when Play services report
		// SUCCESS.
		String gaid = MtConfig.mtUserInfo.getGaid();
		if(gaid == null || gaid.equals("")){
			final Context cx = context;
			
			Log.d("GAID", "Load GAID is: " +  gaid);
			
			new Thread(new Runnable() {
		        @Override
		        public void run() {
		        	int result = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(cx);
		            if (result == ConnectionResult.SUCCESS) {
		            	//Google服务授权正常
		            	String newGaid = MtCore.getGaid(cx);
		            	Log.d("GAID", "Save GAID is: " +  newGaid);
		            	MtConfig.mtUserInfo.setGaid(newGaid);
		            }
		        }
		    }).start();
		}
		
		// Server init request. The device id is appended after SignMaker has built the signed URL,
		// so it is not among the signed parameters.
		showProcessingDialog(true);
		String url = HttpContants.getUrl(HttpContants.INIT);

		JSONObject urlParam = new JSONObject();
		urlParam.put("pid", MtConfig.mtAppId);
		urlParam.put("key", MtConfig.mtAppKey);
		urlParam.put("version", "3.2.0");
		urlParam.put("app_version", MtConfig.gameVersion);
		urlParam.put("app_channel", MtConfig.mtAppChannel);
		log.i("((MTPUsercenterRootAty)root).: " + urlParam);
		HttpUtil.get(SignMaker.getSignUrl(urlParam, url, 0)+"&deviceid=android_"+Utils.getDeviceId(_context), new HttpResponseHandler() {

			@Override
			public void onResponse(String url, int httpCode, String res) throws JSONException {
				// Code 0 stores ik, the float button flag and the optional camera flag, then calls
				// funcSuc with app_gg or an empty string. Any other code, or a non-200 status,
				// calls funcFail. The loading dialog is dismissed on every path.
				if (httpCode == 200) {
					showProcessingDialog(false);
					log.i("init. resp: " + res);
					JSONObject result = new JSONObject(res);
					int code = result.getInt("code");

					if (code == 0) {
						JSONObject data = result.getJSONObject("data");
						MtConfig.mtUserInfo.setIk(data.getString("ik"));
						// app_an is read with getInt, so an answer without it throws out of the
						// handler before funcSuc is called.
						MtConfig.isShowFloat = (data.getInt("app_an") == 1);
						if(data.has("app_jp")) {
							MtConfig.isShowCamera = (data.getInt("app_jp") == 1);
						}
						log.i("showG:isShowFloat： " + MtConfig.isShowFloat);
						if(data.has("app_gg")) {
							// funcSuc runs before auth_real_name is parsed below, so code inside
							// funcSuc still sees the previous value of
							// MtConfig.isForceAuthRealName.
							funcSuc.call(data.getString("app_gg"));
						} else {
							funcSuc.call("");
						}

						if (data.has("app_g")){
							MtConfig.isShowG = (data.getInt("app_g") == 1);
							log.i("showG: " + MtConfig.isShowG);
						}
						MtConfig.isShowG = false;

						if (data.has("auth_real_name")){
							MtConfig.isForceAuthRealName = (data.getInt("auth_real_name") == 1);
							log.i("forceAuthRealName: " + MtConfig.isForceAuthRealName);
						}

					} else {
						funcFail.call();
					}
				} else {
					showProcessingDialog(false);
					funcFail.call();
				}

				showProcessingDialog(false);
			}
		});
	}


	/**
	 * Any live Facebook session is logged out at start-up, so every Facebook login begins with a
	 * fresh sign-in. The registered callback only acts on success; cancel and error are just
	 * logged, and the host is not told.
	 */
	void onCreateFacebook(){
		boolean isLoggedIn = (AccessToken.getCurrentAccessToken() != null && !AccessToken.getCurrentAccessToken().isExpired());
		Log.d("SDK.Facebook", "isLoggedIn: "+ isLoggedIn);
		if(isLoggedIn){
			LoginManager.getInstance().logOut();
			Log.d("SDK.Facebook", "isLoggedIn. logOut().");
		}
		callbackManager = CallbackManager.Factory.create();
		LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
			@Override
			public void onSuccess(LoginResult loginResult) {
				processFacebookLoginResult(loginResult);
			}

			@Override
			public void onCancel() {Log.d("SDK.Facebook", "登录取消");}

			@Override
			public void onError(FacebookException error) {Log.d("SDK.Facebook", "登录错误" + error.getMessage());}
		});
	}

	/**
	 * Public so callers holding a LoginResult can drive the same path: bind mode looks up the
	 * Graph name and sends a bind request, otherwise the event is reported and fLogin sends the
	 * Facebook uid and token to the server.
	 */
	public void processFacebookLoginResult(LoginResult loginResult) {
		String accessToken = loginResult.getAccessToken().getToken();
		Log.d("SDK.Facebook", "登录成功: " + accessToken);
		loginResult.getAccessToken().getApplicationId();
		String uid = loginResult.getAccessToken().getUserId();//登录用户UID
		if (isFacebookBind) {
			getFacebookUserInfo(loginResult.getAccessToken(), uid);
			return;
		}
		_callback.onReport("54_facebook_login_end");
		fLogin(uid, accessToken);
	}

	/**
	 * The provider is a builder for the twitter.com OAuth provider; twitterSignIn calls build() on
	 * it for each sign-in.
	 */
	void onCreateFirebase(){
		log.d("Twitter. onCreateFirebase.0");
		firebaseAuth = FirebaseAuth.getInstance();
		log.d("Twitter. onCreateFirebase.1");
		provider = OAuthProvider.newBuilder("twitter.com");
		log.d("Twitter. onCreateFirebase.2");
	}

	/* Google Fun */
	void onCreateGoogleSign() {
		// The server client id from resources is used to request an ID token. RequestGoogleSignIn
		// later sends that token inside the login "info" field.
		String idKey = _context.getString(ResUtil.getString("server_client_id"));
		Log.e("SDK.GooglePlay","id: "+idKey);
		GoogleSignInOptions gso = new GoogleSignInOptions
				.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
				.requestIdToken(idKey)
				.requestEmail()
				.build();
		mGoogleSignInClient = GoogleSignIn.getClient(_context, gso);
		setGoogleLastSignedAccount();
	}

	/**
	 * Copies the email of the cached Google account into lastLoginGoogleAccountName. If no account
	 * is cached, the field keeps its current value.
	 */
	void setGoogleLastSignedAccount(){
		GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(_context);
		if(account != null) {
			lastLoginGoogleAccountName = account.getEmail();
			Log.i("SDK.GooglePlay", "google login id: "+account.getId());
		}
	}

	/**
	 * 获取GAID
	 * @param context
	 */
	public static String getGaid(Context context){
    	// Blocks while Play services are queried, so it must run off the main thread, as init
    	// does. It returns an empty string when one of the three caught exceptions occurs or when
    	// no info comes back.
    	Log.d("GAID", "get gaid start");
        AdvertisingIdClient.Info adInfo = null;
		try {
			adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
		} catch (IOException | GooglePlayServicesNotAvailableException | GooglePlayServicesRepairableException e) {
            e.printStackTrace();
			Log.d("GAID", e.getMessage());
        }
        if (adInfo != null){
            Log.i("GAID", adInfo.getId());
        	return adInfo.getId();
        }
        return "";
    }

    /**
     * Resets the login flags and blanks the stored credentials, login token and names. uid, rid,
     * ik, bk, phone and mail are left unchanged.
     */
    private void clearLoginInfo(){
		log.i("清理登录数据");

		MtConfig.isLogin = false;
		MtConfig.isLogining = false;
		_isAuthenticated = false;
		isRetrieve = false;

		MtConfig.guluUserInfo.Clear();

		MtConfig.mtUserInfo.setAcc("");
		MtConfig.mtUserInfo.setPwd("");
		MtConfig.mtUserInfo.setLt("");
		MtConfig.mtUserInfo.setLk("");
		MtConfig.mtUserInfo.setLoginToken("");
		MtConfig.mtUserInfo.setNickname("");
		MtConfig.mtUserInfo.setIdCard("");
		MtConfig.mtUserInfo.setRealName("");

		if (!isGuest()) {
			log.i("logout clean G.");
		}
	}

    /**
     * The bind list is replaced with an empty list before the rest is cleared. Only
     * autoLoginFailure passes true here, which starts a new login attempt right after the reset.
     */
    private void logout(boolean tryAutoLogin){

		MtConfig.mtUserInfo.setThirdBindInfo(new ArrayList<ThirdPlatformInfo>(3));

		clearLoginInfo();
		hideFloatButton();

		if(tryAutoLogin) {
			tryAutoLogin();
		}
	}

	/**
	 * Type 0 also tells the host through onLogout; any other type logs out silently.
	 */
	public void logout(int type) {
		logout(false);
		if (_callback != null && type == 0) {
			log.i("logout callback");
			_callback.onLogout();
		}
	}

	/**
	 * 自动尝试登入一次
	 */
	private void tryAutoLogin(){
		// The flags are set before the request so other code sees a login in progress. Because
		// guestLogin is false and logout has just blanked lt, the account and the token, getLogin
		// falls through to its last branch and opens the login screen.
		MtConfig.isLogin = true;
		MtConfig.isLogining = true;
		try {
			getLogin(_context, false, new Func1<String, Void>() {
				@Override
				public Void call(String s) {
					MtConfig.isLogin = true;
					MtConfig.isLogining = false;
					return null;
				}
			}, new Func1<String, Void>() {
				@Override
				public Void call(String s) {
					MtConfig.isLogin = false;
					MtConfig.isLogining = false;
					return null;
				}
			});
		} catch (Exception e) {
			MtConfig.isLogin = false;
			MtConfig.isLogining = false;
			log.e(e);
		}
	}

	/**
	 * Logs in with an account and password as login type 0. Exceptions from autoLogin, such as a
	 * failed lookup of the stored token, are shown to the user instead of being thrown.
	 */
	public void innerLogin(final String acc, final String pwd, Context context, final Func1<String,Void> funcSuf, Func1<String,Void> funcFail) {
		String url = HttpContants.getUrl(HttpContants.USER_LOGIN);
		try {
			autoLogin(context, url, "", acc, pwd, 0, funcSuf, funcFail);
		} catch (Exception e) {
			log.e(e);
			HandleException.showWrong((Activity) _context, e.toString());
		}
	}

	/**
	 * The same download folder that getScreenShotFile uses for its screenshot path.
	 */
	public String getRootDir() {
		return Environment.getExternalStorageDirectory() + "/Download/ZYouSDK/";
	}

	/**
	 * One static loading dialog is shared by all flows. Hiding dismisses it and drops the
	 * reference, so the next show creates a new dialog for the current _context; repeated hide
	 * calls do nothing.
	 */
	public void showProcessingDialog(boolean toShow) {
		if(toShow)
		{
			if(null == _loadingDialog) _loadingDialog = LoadingDialog.createLoadingDialog((Activity) _context);
			_loadingDialog.show();
		}
		else
		{
			if (_loadingDialog != null) {
				_loadingDialog.dismiss();
				_loadingDialog = null;
			}
		}
	}

	/**
	 * 提供登入
	 * @param context
	 */
	public void getLoginView(Context context) {
		// Clearing isLogout after the login screen opens lets a later getLogin with guestLogin
		// true take the guest branch again.
		Intent intent = new Intent(context, MTPPassportRootAty.class);
		intent.setAction(Defines.INTENT_ACTION_LOGIN);
		context.startActivity(intent);
		MtConfig.isLogout = false;
	}

	/**
	 * 云游SDK登录入口
	 *
	 * @param context
	 * @throws UnsupportedEncodingException
	 * @throws GeneralSecurityException
	 * @throws JSONException
	 */
	public void getLogin(Context context, boolean guestLogin, final Func1<String,Void> funcSuc, final Func1<String,Void> funcFail)
			throws UnsupportedEncodingException, GeneralSecurityException, JSONException {

		// The branches below are tried in order. A stored token uses CHECK_TOKEN; stored lt "0" or
		// "10" with account and password uses USER_LOGIN; lt "5" or "7" logs in again with the
		// device guid as type 5; lt "6" uses CHECK_TOKEN. Otherwise the user gets a guest login or
		// the login screen.
		showProcessingDialog(false);

		MtConfig.autoGuestLogin = guestLogin;

		String loginUrl = HttpContants.getUrl(HttpContants.USER_LOGIN);
		String loginType = MtConfig.mtUserInfo.getLt();
		String loginToken = MtConfig.mtUserInfo.getLoginToken();
		log.i("检查登录token:" + loginToken);
		// The stored lt is parsed as the login type here; login stores lt and the token together
		// on success, so a stored token normally comes with a numeric lt.
		if (!TextUtils.isEmpty(loginToken)) {
			String tokenUrl = HttpContants.getUrl(HttpContants.CHECK_TOKEN);
			log.d("login->url: " + tokenUrl);
			autoLogin(context, tokenUrl, loginToken, "", "", Integer.parseInt(loginType), funcSuc, funcFail);

		} else if((loginType.equals("0") || loginType.equals("10"))
				&& !TextUtils.isEmpty(MtConfig.mtUserInfo.getAcc())
				&& !TextUtils.isEmpty(MtConfig.mtUserInfo.getPwd()) ) {

			// Example: lt "10" with a stored account and password is sent again as a password
			// login with type 0, not as a third-party login.
			autoLogin(context, loginUrl, "", MtConfig.mtUserInfo.getAcc(), MtConfig.mtUserInfo.getPwd(), 0, funcSuc, funcFail);

		} else if(loginType.equals("5") || loginType.equals("7")) {

			// Guest accounts are recovered from the device guid, not from the stored account, so a
			// guest's login works again after the stored account has been cleared.
			autoLogin(context, loginUrl, "", Utils.getGuid(context, MtConfig.mtAppChannel, false), "", 5, funcSuc, funcFail);

		} else if(loginType.equals("6")) {
			String tokenUrl = HttpContants.getUrl(HttpContants.CHECK_TOKEN);
			log.d("login->url: " + tokenUrl);
			autoLogin(context, tokenUrl, loginToken, "", "", 6, funcSuc, funcFail);
		} else {
			// The automatic guest login needs both the caller's request and a session that has not
			// been explicitly logged out.
			if(guestLogin && !MtConfig.isLogout) {
				guestLogin(context, funcSuc, funcFail);
			} else {
				getLoginView(context);
			}
		}
	}

	/***
	 * 直接游客登录
	 * @param context
	 */
	public void guestLogin(Context context, final Func1<String,Void> funcSuc, final Func1<String,Void> funcFail) {

		// The device guid becomes the account name; autoGuestLogin makes login save the
		// server-issued password when the answer marks the account as new.
		String uid = Utils.getGuid(context, MtConfig.mtAppChannel, true);
		MtConfig.autoGuestLogin = true;

		String url = HttpContants.getUrl(HttpContants.USER_LOGIN);
		log.d("default auto guest login->url: " + url);

		showProcessingDialog(true);

		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("rid", MtConfig.mtUserInfo.getRid());
			jsonObject.put("acc", uid);
			// Guests have no password, so the MD5 of an empty string is sent in its place. lt "7"
			// marks the request as a guest login.
			jsonObject.put("pwd", Utils.MD5(""));
			jsonObject.put("pid", MtConfig.mtAppId);
			jsonObject.put("info", Utils.getDeviceId(context));
			jsonObject.put("channel", MtConfig.mtAppChannel);
			jsonObject.put("lt", "7");
		} catch (JSONException e) {
			log.d(e);
		}

		// The login handler receives type 7, which login stores as lt; getLogin later maps lt "7"
		// to the guid login branch.
		String signUrl = SignMaker.getSignUrl(jsonObject, url, 1);

		login(context, signUrl, 7, funcSuc, funcFail);
	}

	/**
	 * Returns an empty string when the config cannot be parsed or has no "channel" field, because
	 * getString's JSONException is caught here.
	 */
	private String getDistributionKey(Context context) {
		String distributionKey = "";
		JSONObject jsonObject;
		try {
			jsonObject = new JSONObject(Utils.readSDKConfig(context));
			distributionKey = jsonObject.getString("channel");
		} catch (JSONException e) {
			log.d("read config error.");
		}

		return distributionKey;
	}

	/**
	 * 登录
	 * @param url
	 * @param loginType
	 * @param funcSuf
	 * @param funcFail
	 */
	public void login(final Context context, String url, final int loginType, final Func1<String,Void> funcSuf, final Func1<String,Void> funcFail) {

		// A 200 status hands the body to login(String, ...). Any other status dismisses the
		// loading dialog, calls funcFail with an empty string and shows the network error dialog.
		HttpUtil.get(url, new HttpResponseHandler() {

			@Override
			public void onResponse(String url, int httpCode, String res) throws JSONException {

				log.i("network::response,url: " + url + ",httpCode:" + httpCode + ",response:" + res);
				if (httpCode == 200) {
					// 保存登录令牌
					login(res, context, loginType, funcSuf, funcFail);
				} else {

					showProcessingDialog(false);

					log.d("network::connect failure.");

					if (null != funcFail) {
						funcFail.call("");
					}

					showDialog(context, defDialogNetworkErrText, defDialogButtonText, false, null);
				}
			}

		});
	}

	/**
	 * 处理登录事务
	 * @param response
	 * @param context
	 * @param loginType
	 * @param funcSuf
	 * @param funcFail
	 */
	public void login(String response, Context context, int loginType, final Func1<String,Void> funcSuf, final Func1<String,Void> funcFail) {
		// The body is decrypted first, then the code decides: -11 and 90001 map to the two
		// resource messages, 0 stores the account, and any other code passes the server's msg to
		// funcFail. When there is no funcFail, code 9997 starts autoLoginFailure.
		log.d("auto login->response: " + response);
		String debugBuff = "";
		showProcessingDialog(false);

		// A failed answer is no token: the success path below stores the new one.
		if(!TextUtils.isEmpty(MtConfig.mtUserInfo.getLoginToken())) {
			MtConfig.mtUserInfo.setLoginToken("");
		}

		try {
			// getDataFromLoginToken tries both device-id keys; if both fail, the
			// GeneralSecurityException branch at the end reads the body as plain JSON.
			JSONObject json = new JSONObject(getDataFromLoginToken(response));

			int code = json.getInt("code");

			// lt is blanked before the branches, so only the code 0 path stores a type again.
			// After any failure getLogin finds no lt and will not retry the same branch.
			MtConfig.mtUserInfo.setLt("");

			log.i("json: " + json);

			if(code == -11) {
				if (null != funcFail) {
					funcFail.call(defLoginErr1Text);
				}
			} else if(code == 90001) {
				if (null != funcFail) {
					funcFail.call(defLoginErr0Text);
				}
			} else if(code == 0){
				// funcSuf runs before any field below is written, so a success callback that reads
				// mtUserInfo still sees the values from before this login.
				if (funcSuf != null){
					funcSuf.call("");
				}

				JSONObject data = json.getJSONObject("data");
				if (!data.isNull("ik")){
					MtConfig.mtUserInfo.setIk(data.getString("ik"));
				}

				// The nickname is cut at the first '&' only when the '&' is not the first
				// character: "yk_12&x" becomes "yk_12", while "&x" stays as it is.
				String loginNickname = data.getString("nickname");
				if(loginNickname.indexOf("&")>0) {
					loginNickname = loginNickname.substring(0, loginNickname.indexOf("&"));
				}

				MtConfig.mtUserInfo.setLt(String.valueOf(loginType));
				MtConfig.mtUserInfo.setLk(data.getString("lk"));
				MtConfig.mtUserInfo.setBk(data.getString("bk"));
				MtConfig.mtUserInfo.setUid(data.getString("uid"));
				MtConfig.mtUserInfo.setNickname(loginNickname);

				MtConfig.mtUserInfo.setPhone(data.getString("bindmobile"));                    // 绑定手机
				MtConfig.mtUserInfo.setMail(data.getString("bindemail"));                      // 绑定邮箱
				MtConfig.mtUserInfo.setRealName(data.optString("bindrealname"));

				MtConfig.mtUserInfo.setYkloginpwd(data.optString("ykloginpwd"));

				// The bind list is rebuilt from the server's thirdbindinfo array. Entries for
				// which contains already reports a match are skipped, and the list is stored and
				// the account history updated only when the array is present.
				MtConfig.mtUserInfo.setThirdBindInfo(new ArrayList<ThirdPlatformInfo>(3));
				JSONArray itemlist = data.optJSONArray("thirdbindinfo");
				if (itemlist != null) {
					for (int i = 0; i < itemlist.length(); i++) {
						JSONObject obj = itemlist.getJSONObject(i);
						ThirdPlatformInfo info = new ThirdPlatformInfo();
						info.setUId(obj.optString("uid"));
						info.setNickname(obj.optString("accountName"));
						info.setType(obj.optString("platform"));                // google facebook twitter
						if(!MtConfig.mtUserInfo.getThirdBindInfo().contains(info))
							MtConfig.mtUserInfo.getThirdBindInfo().add(info);
					}

					MtConfig.mtUserInfo.manualSetThirdBindInfo();

					SPUtil.getInstance().UpdateHistoryAccount(_context, loginNickname);
				}

				// yknew is sticky: once stored as true it stays true for later logins. A new
				// account from an automatic guest login saves its issued password as
				// "nickname,password", because autoGuestLogin is set.
				boolean newReg= data.optBoolean("yknew");
				if(!MtConfig.mtUserInfo.isYknew()) MtConfig.mtUserInfo.setYknew(newReg);
				if(MtConfig.autoGuestLogin && newReg){
					saveLoginAccount(context, MtConfig.mtUserInfo.getYkloginpwd(), MtConfig.mtUserInfo.getNickname());
				}

				// acc falls back to an empty string when absent. Third-party users get their
				// nickname as the username instead of acc.
				String getAcc = data.optString("acc");
				MtConfig.mtUserInfo.setAcc(getAcc);
				MtConfig.guluUserInfo.setUsername(getAcc);
				if (MtConfig.mtUserInfo.isThirdPartyUser()) MtConfig.guluUserInfo.setUsername(loginNickname);

				// The raw, still encrypted response is kept as the login token. autoLogin decrypts
				// it again later to get lk for a token login.
				MtConfig.mtUserInfo.setLoginToken(response);

				log.d("auto login->lt: " + MtConfig.mtUserInfo.getLt());

				// 判断是否为自动游客注册
				if (!isGuest()) {
					_isAuthenticated = false;
					loginIng(context);
				} else {
					if (MtConfig.isCreateGuestUser) {
						guestLoginIng(context);
					} else {
						loginIng(context);
					}
					MtConfig.isCreateGuestUser = false;
				}
			} else {
				// msg is required here: an answer without it throws into the generic catch below,
				// which calls funcFail with an empty string.
				log.i("login fail.." + json.getString("msg"));

				// 失败要处理
				if (null != funcFail) {
					funcFail.call(json.getString("msg"));
				} else {

					// Code 9997 triggers autoLoginFailure only when no failure callback exists,
					// which keeps a caller-handled failure from also resetting the session.
					if(code == 9997) {
						autoLoginFailure();
					}
				}
			}
		} catch (GeneralSecurityException e) {
			// Reached when neither device-id key could decrypt the body. A non-zero code in a
			// plain JSON answer passes its msg to funcFail; otherwise funcFail gets an empty
			// string.
			try {
				JSONObject resultJsonObj = new JSONObject(response);
				int code = resultJsonObj.getInt("code");

				if (0 != code) {
					debugBuff = resultJsonObj.getString("msg");
				}
			} catch (Exception e1) {
				e1.printStackTrace();
			}

			if (null != funcFail) {
				funcFail.call(debugBuff);
			}
		} catch (Exception e) {

			// Any other problem, such as a missing required field, ends in funcFail with an empty
			// string.
			if (null != funcFail) {
				funcFail.call("");
			}
			log.e(e);
		}
	}

	// 获取沉默式登录后的数据
	private String getDataFromLoginToken(String data)
			throws UnsupportedEncodingException, GeneralSecurityException {

		String res = "";

		// The key from getDeviceId(_context) is tried first. Any exception there falls back to the
		// key from the no-argument getDeviceId, and only the fallback's exceptions reach the
		// caller.
		try {
			res = newGetFromLoginToken(data);
		} catch (Exception e) {
			res = oldGetFromLoginToken(data);
		}

		return res;
	}

	// 获取沉默式登录后的数据
	private String newGetFromLoginToken(String data)
			throws UnsupportedEncodingException, GeneralSecurityException {

		// 将key转换成密钥
		String tmpkey = Utils.MD5(Utils.getDeviceId(_context));
		byte[] ivParameter = {
				(byte) 0xc8, (byte) 0xdd, (byte) 0xa2, (byte) 0x07, (byte) 0x22, (byte) 0x87, (byte) 0x16, (byte) 0xbe,
				(byte) 0x63, (byte) 0xb3, (byte) 0xba, (byte) 0xa7, (byte) 0x28, (byte) 0xdc, (byte) 0x52, (byte) 0xff,
		};
		// The key bytes are the UTF-8 bytes of the digest string, so the digest length sets the
		// AES key size; a 32-character hex digest gives a 32-byte key. The IV is the fixed array
		// above.
		SecretKeySpec keyStr = new SecretKeySpec(tmpkey.getBytes("utf8"), "AES");

		// The body is Base64-decoded and decrypted with AESCrypt, then read as UTF-8 text for the
		// JSON parser.
		data = new String(AESCrypt.decrypt(keyStr, ivParameter, Base64.decode(data.getBytes(), Base64.DEFAULT)), "utf8");

		return data;
	}

	// 获取沉默式登录后的数据
	private String oldGetFromLoginToken(String data)
			throws UnsupportedEncodingException, GeneralSecurityException {

		// 将key转换成密钥
		String tmpkey = Utils.MD5(Utils.getDeviceId());
		byte[] ivParameter = {
				(byte) 0xc8, (byte) 0xdd, (byte) 0xa2, (byte) 0x07, (byte) 0x22, (byte) 0x87, (byte) 0x16, (byte) 0xbe,
				(byte) 0x63, (byte) 0xb3, (byte) 0xba, (byte) 0xa7, (byte) 0x28, (byte) 0xdc, (byte) 0x52, (byte) 0xff,
		};
		// Same steps as newGetFromLoginToken; only the device id used to derive the key differs.
		SecretKeySpec keyStr = new SecretKeySpec(tmpkey.getBytes("utf8"), "AES");

		data = new String(AESCrypt.decrypt(keyStr, ivParameter, Base64.decode(data.getBytes(), Base64.DEFAULT)), "utf8");

		return data;
	}

	/**
	 * 本地登录成功
	 */
	private void loginIng(Context context) {
		showProcessingDialog(false);

		// The class must be exactly MTPPassportRootAty, so a subclass is not finished. The welcome
		// dialog is then shown on _context, because the passport activity may be closing.
		if(context.getClass().equals(MTPPassportRootAty.class)) {
			((MTPPassportRootAty)context).finish();
		}

		new MTPWelcomeDialog(_context, "").show();
	}

	/**
	 * 匿名登录
	 */
	private void guestLoginIng(Context context) {
		// Same closing rule as loginIng, but it shows the guest notice that guest accounts get on
		// first creation.
		showProcessingDialog(false);

		if(context.getClass().equals(MTPPassportRootAty.class)) {
			((MTPPassportRootAty)context).finish();
		}

		new MTPGuestShowDialog(_context, "").show();
	}

	/**
	 * 获取用户资料后进入登录成功流程
	 */
	private void getGuluUserInfo(final Context context) {
		// Fetches the profile for the current uid. Every outcome ends in loginIng, so profile data
		// is best effort and a failed fetch still completes login.
		String url = HttpContants.getGUrl(String.format(HttpContants.G_BASE, MtConfig.mtUserInfo.getUid()));
		HttpUtil.get(url, new HttpResponseHandler() {
			@Override
			public void onResponse(String url, int httpCode, String res) throws JSONException {
				log.i("ZYouSdk info: url=" + url + ", httpCode=" + httpCode + ", response=" + res);
				if (httpCode == 200) {
					JSONObject resultJsonObj = new JSONObject(res);
					// Unlike the other endpoints in this class, this one reports success with code
					// 200, not 0.
					if (resultJsonObj.getInt("code") == 200) {
						JSONObject data = resultJsonObj.getJSONObject("data");
						log.i("ZYouSdk data: " + data);
						MtConfig.guluUserInfo.setSex(data.getString("gender"));
						MtConfig.guluUserInfo.setSign(data.getString("signature"));
						MtConfig.guluUserInfo.setNickName(data.getString("nickname"));
						MtConfig.guluUserInfo.setHeadImageUrl(data.getString("avatarImageUrl"));
						MtConfig.guluUserInfo.setRole(data.getString("role"));
					}
					loginIng(context);
				} else {
					loginIng(context);
				}
			}
		});
	}

	private void initComponent(Context context) {}

	/**
	 * Returns true only when a running process with this name has foreground importance; an empty
	 * process list gives false.
	 */
	private boolean isTopActivity(String processName) {
		List<ActivityManager.RunningAppProcessInfo> processes = ((ActivityManager) _context.getApplicationContext()
				.getSystemService(Context.ACTIVITY_SERVICE)).getRunningAppProcesses();
		if (processes.size() == 0) {
			return false;
		}
		for (ActivityManager.RunningAppProcessInfo info : processes) {
			log.i("isActivityShow1:" + Integer.toString(info.importance));
			log.i("isActivityShow2:" + info.processName);
			if (info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
					&& info.processName.equals(processName)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * isReturn picks the intent action, so the user center can tell the return case from the plain
	 * nickname case.
	 */
	private void setNickName(Context context, boolean isReturn) {
		log.i("role: " + MtConfig.guluUserInfo.getRole());
		Intent intent = new Intent(context, MTPUsercenterRootAty.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		intent.setAction(isReturn ? Defines.INTENT_ACTION_NICKNAME_RET : Defines.INTENT_ACTION_NICKNAME);
		context.startActivity(intent);
	}

	/**
	 * Public entry for sending a notification for a purchase recorded earlier; it only logs and
	 * then uses the same path as a fresh purchase.
	 */
	public void rechargeNotifyByHistory(String tGoogleTradeId, String tGoogleSignature, String tPara) {
		log.d("rechargeNotifyHistory->gId: " + tGoogleTradeId + ", signature: " + tGoogleSignature + ", purchaseInfo: " + tPara);
		rechargeNotify(tGoogleTradeId, tGoogleSignature, tPara);
	}

	/**
	 * Registers the order as pending with the billing manager before sending, so a failed or
	 * rejected request can persist it with savePendingNotifyOrder, and a code 0 answer marks it
	 * removable.
	 */
	private void rechargeNotify(String tGoogleTradeId, String tGoogleSignature, String tPara) {

		String preparePayUrl = HttpContants.getBillingUrl(HttpContants.CHARGE_RECHARGE_GOOGLE_NOTIFY);

		log.i("BillingClient>rechargeNotify, network::send " + preparePayUrl);
		NativeBillingClientManager.setPendingNotifyOrder(tGoogleTradeId, tGoogleSignature, tPara);

		JSONObject jsonObject = new JSONObject();
		String sign = "";
		String url = "";
		try {
			// Base64.DEFAULT wraps long output with line breaks; both encoded values go into the
			// signed inner payload.
			jsonObject.put("googleSignature", Base64.encodeToString(tGoogleSignature.getBytes("UTF-8"), Base64.DEFAULT));
			jsonObject.put("googleTradeId", tGoogleTradeId);
			jsonObject.put("para", Base64.encodeToString(tPara.getBytes("UTF-8"), Base64.DEFAULT));

			// The inner payload is signed into a string that travels as extend_p. An URL-encoded
			// copy is kept for the substitution after the outer URL is signed.
			sign = SignMaker.getSign(jsonObject, 2);

			url = URLEncoder.encode(sign, "utf-8");
		} catch (JSONException e) {
			log.e(e);
		} catch (UnsupportedEncodingException e) {
			log.e(e);
		}

		log.d("onClick::rechargeNotify->url: " + preparePayUrl);

		JSONObject urlParam = new JSONObject();

		try {
			urlParam.put("lk", MtConfig.mtUserInfo.getLk());
			urlParam.put("method", "get");
			urlParam.put("rid", MtConfig.mtUserInfo.getRid());
			urlParam.put("fromsite", MtConfig.mtAppId);
			urlParam.put("extend_p", sign);
		} catch (JSONException e) {
			log.e(e);
		}

		// The outer URL is signed over the raw extend_p. The raw text is then replaced by its
		// encoded form, so the signature covers the raw value while the URL carries the encoded
		// one.
		String signUrl = SignMaker.getSignUrl(
				urlParam, preparePayUrl, 2);
		signUrl = signUrl.replace(sign, url);

		log.i("network::send " + signUrl);
		log.i("notifyPaySendUrl:" + urlParam.toString());
		HttpUtil.get(signUrl, new HttpResponseHandler() {
			@Override
			public void onResponse(String url, int httpCode, String res) throws JSONException {
				log.i("network::response,url: " + url + ",httpCode:" + httpCode + ",response:" + res);
				// Only a 200 status with code 0 marks the order removable; any other code or
				// status saves it as still pending.
				if (httpCode == 200) {
					JSONObject resultJsonObj = new JSONObject(res);
					int code = resultJsonObj.getInt("code");
					if (0 == code) {
						NativeBillingClientManager.markPendingNotifyOrderCanBeRemove(tGoogleTradeId);
					} else {
						NativeBillingClientManager.savePendingNotifyOrder();
						log.d("rechargeNotify>支付通知失败 " + resultJsonObj.getString("msg"));
					}
				} else {
					NativeBillingClientManager.savePendingNotifyOrder();
					log.d("rechargeNotify>network::connect failure.");
				}
			}
		});

		// The loading dialog is dismissed as soon as the request is sent, without waiting for the
		// answer.
		showProcessingDialog(false);
	}

	/**
	 * 弹框
	 */
	MTPDialog mtpDialog = null;
	/**
	 * At most one of these dialogs is open: any previous one is dismissed first. A null context
	 * falls back to _context.
	 */
	public void showDialog(
			final Context context, String message, String buttonText, boolean removeHis, final Runnable funcYes) {

		if(null != mtpDialog) {
			mtpDialog.dismiss();
			mtpDialog = null;
		}

		if (context == null){
			mtpDialog = new MTPDialog(_context, message, buttonText, removeHis);
		} else {
			mtpDialog = new MTPDialog(context, message, buttonText, removeHis);
		}
		mtpDialog.show();
		// Confirm dismisses the dialog before running funcYes, and an exception thrown by funcYes
		// is logged, not passed on.
		mtpDialog.setClickListener(new MTPDialog.ClickListenerInterface() {
			@Override
			public void doConfirm() {
				mtpDialog.dismiss();
				try {
					if(null == funcYes) return;

					funcYes.run();
				} catch (Exception e) {
					log.e(e);
				}
			}
		});
	}

	/**
	 * Shows the network failure text with the default button, with no action on confirm.
	 */
	public void showNetworkErrDialog(Context context){
		showDialog(context, defDialogNetworkErrText, defDialogButtonText, false, null);
	}

	/**
	 * 自动登录请求
	 */
	private void autoLogin(final Context context, String loginUrl, String token, String acc, String pwd,
	                       final int loginType, final Func1<String,Void> funcSuc, final Func1<String,Void> funcFail) throws UnsupportedEncodingException,
			GeneralSecurityException, JSONException {

		// Nothing is sent before init: the caller gets funcFail with an empty string and the
		// loading dialog is closed.
		log.i("auto login start..., sdk init status: " + MtConfig.isInit);

		if(!MtConfig.isInit) {
			showProcessingDialog(false);
			log.i("init first.");
			if(null != funcFail) {
				funcFail.call("");
			}
			return;
		}

		JSONObject params = new JSONObject();

		// The token argument only switches this branch on; lk is always read from the stored login
		// token in mtUserInfo. A token that cannot be decrypted or has no data.lk becomes a
		// JSONException for the caller.
		if(!TextUtils.isEmpty(token)) {

			try {
				JSONObject json = new JSONObject(getDataFromLoginToken(MtConfig.mtUserInfo.getLoginToken()));
				JSONObject data = json.getJSONObject("data");

				String lk = data.getString("lk");
				params.put("lk",lk);

				// 只在自动登录时显示
				if(context == _context) showProcessingDialog(true);
			} catch (Exception e) {
				log.e(e);
				throw new JSONException("LoginTokenError");
			}
		}
		params.put("pid", MtConfig.mtAppId);
		params.put("channel", MtConfig.mtAppChannel);
		params.put("info", Utils.getDeviceId(_context));
		params.put("rid", MtConfig.mtUserInfo.getRid());

		log.d("auto login::acc->" + acc);

		// Account, password and lt are sent only when an account is given, so a token login sends
		// lk alone and the server identifies the user from it.
		if(!TextUtils.isEmpty(acc)) {
			params.put("acc", acc);
			params.put("pwd", TextUtils.isEmpty(pwd) ? "" : pwd);
			params.put("lt", loginType);
		}

		log.d("auto login::data->" + params);

		String signUrl = SignMaker.getSignUrl(params, loginUrl, 1);

		// The answer goes to login(String, ...) with this loginType, which stores it as lt on
		// success.
		HttpUtil.get(signUrl, new HttpResponseHandler() {
			@Override
			public void onResponse(String url, int httpCode, String res) throws JSONException {
				log.i("network::response,url: " + url + ",httpCode:" + httpCode + ",response:" + res);
				if (httpCode == 200) {
					// 保存登录令牌
					login(res, context, loginType, funcSuc, funcFail);
				} else {

					showProcessingDialog(false);

					log.d("network::connect failure.");

					if (null != funcFail) {
						funcFail.call("");
					}

					showDialog(context, defDialogNetworkErrText, defDialogButtonText, false, null);
				}
			}
		});
	}

	/**
	 * 自动登录失败
	 */
	private void autoLoginFailure() {

		// Reached only when the server answers code 9997 and the caller passed no failure
		// callback; logout(true) clears the session and retries through tryAutoLogin.
		log.i("auto login fail..");

		logout(true);
	}

	/**
	 * bindType true binds the third-party account to the current user and false unbinds it. Host
	 * callback codes: bind Google 6, Facebook 7, Twitter 10; unbind Google 8, Facebook 9, Twitter
	 * 11; the second argument is "1" on success and "0" on failure.
	 */
	public void RequestThirdBind(final String uid, final String info, final String platform, final boolean bindType) {
		String url = HttpContants.getUrl(HttpContants.USER_BIND_THIRD_ACCOUNT);
		log.d("onClick::bindThirdAccount->url: " + url);

		showProcessingDialog(true);

		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("rid", MtConfig.mtUserInfo.getRid());
			jsonObject.put("uid", uid);
			jsonObject.put("platformName", platform);
			jsonObject.put("pid", MtConfig.mtAppId);
			jsonObject.put("channel", MtConfig.mtAppChannel);
			jsonObject.put("loginUid", MtConfig.mtUserInfo.getUid());
			// operate is 0 for bind and 1 for unbind.
			jsonObject.put("operate", bindType?0:1);//0=绑定 1=解绑
			// URL-safe Base64 without line breaks keeps the info JSON in one URL-friendly token;
			// unbind callers pass an empty info.
			jsonObject.put("thirdInfo", Base64.encodeToString(info.getBytes("UTF-8"), Base64.NO_WRAP | Base64.URL_SAFE));
		} catch (JSONException e) {
			log.d(e);
		} catch (UnsupportedEncodingException e) {
			log.d(e);
		}
		String signUrl = SignMaker.getSignUrl(jsonObject, url, 1);

		HttpUtil.get(signUrl, new HttpResponseHandler() {

			@Override
			public void onResponse(String url, int httpCode, String res) throws JSONException {

				log.i("network::response,url: " + url + ",httpCode:" + httpCode + ",response:" + res);
				if (httpCode == 200) {
					JSONObject resultJsonObj = new JSONObject(res);
					int code = resultJsonObj.getInt("code");

					// A rejected request still signs out of the third-party SDK on the unbind
					// path, then shows the server's msg.
					if (0 != code) {
						showProcessingDialog(false);
						if (bindType){
							if (platform.equals(THIRD_PLATFORM_GOOGLE))
								_callback.onBind(6, "0");
							else if (platform.equals(THIRD_PLATFORM_FACEBOOK))
								_callback.onBind(7, "0");
							else _callback.onBind(10, "0");
						} else {
							if (platform.equals(THIRD_PLATFORM_GOOGLE)) {
								lastLoginGoogleAccountName = "";
								mGoogleSignInClient.signOut();
								_callback.onBind(8, "0");
							} else if (platform.equals(THIRD_PLATFORM_FACEBOOK)) {
								LoginManager.getInstance().logOut();
								Profile.setCurrentProfile(null);
								_callback.onBind(9, "0");
							} else {
								FirebaseAuth.getInstance().signOut();
								_callback.onBind(11, "0");
							}

						}
						showDialog(_context, resultJsonObj.getString("msg"),
								_context.getString(ResUtil.getString("tips_common_confirm_sure_but_text")),
								false, null);

						return;
					} else {
						showProcessingDialog(false);

						// Only the bind path parses info as JSON, which is why unbind callers can
						// pass an empty string.
						if (bindType){
							//guest bind

							JSONObject infoJson = new JSONObject(info);

							// The new binding is added to the local list unless contains already
							// reports it, then the account history is updated with the current
							// nickname.
							ThirdPlatformInfo bindInfo = new ThirdPlatformInfo();
							bindInfo.setUId(uid);
							bindInfo.setNickname(infoJson.optString("accountName"));
							bindInfo.setType(platform);
							if(!MtConfig.mtUserInfo.getThirdBindInfo().contains(bindInfo))
								MtConfig.mtUserInfo.getThirdBindInfo().add(bindInfo);
							SPUtil.getInstance().UpdateHistoryAccount(_context, MtConfig.mtUserInfo.getNickname());

							if (platform.equals(THIRD_PLATFORM_GOOGLE)) {
								_callback.onBind(6, "1");
								setGoogleLastSignedAccount();
							}
							else if (platform.equals(THIRD_PLATFORM_FACEBOOK)) {
								_callback.onBind(7, "1");
							}
							else _callback.onBind(10, "1");

						}  else {

							//unbind

							if (platform.equals(THIRD_PLATFORM_GOOGLE)) {
								lastLoginGoogleAccountName = "";
								mGoogleSignInClient.signOut();
								_callback.onBind(8, "1");
							} else if (platform.equals(THIRD_PLATFORM_FACEBOOK)) {
								lastLoginFacebookAccountName = "";
								LoginManager.getInstance().logOut();
								Profile.setCurrentProfile(null);
								_callback.onBind(9, "1");
							} else {
								lastLoginTwitterAccountName = "";
								FirebaseAuth.getInstance().signOut();
								_callback.onBind(11, "1");
							}

							// After an unbind the account is saved again as "nickname,password",
							// with the nickname's "TU_" turned back into "yk_". Every list entry
							// of the unbound platform is removed.
							saveLoginAccount(_context, MtConfig.mtUserInfo.getYkloginpwd(), MtConfig.mtUserInfo.getNickname().replace("TU_", "yk_"), true);
							for (java.util.Iterator<ThirdPlatformInfo> it = MtConfig.mtUserInfo.getThirdBindInfo().iterator(); it.hasNext(); )
								if (platform.equals(it.next().getType())) it.remove();
						}

						// The bind list is stored on both success paths so the stored copy matches
						// the list in memory.
						MtConfig.mtUserInfo.manualSetThirdBindInfo();
						return;
					}
				} else {
					showProcessingDialog(false);
					log.d("network::connect failure.");

					// On a network failure each branch reports the same codes with "0" and
					// performs the same local sign-outs as a rejected request.
					if (bindType){
						if (platform.equals(THIRD_PLATFORM_GOOGLE))
							_callback.onBind(6, "0");
						else if (platform.equals(THIRD_PLATFORM_FACEBOOK))
							_callback.onBind(7, "0");
						else _callback.onBind(10, "0");
					} else {
						if (platform.equals(THIRD_PLATFORM_GOOGLE)) {
							lastLoginGoogleAccountName = "";
							mGoogleSignInClient.signOut();
							_callback.onBind(8, "0");
						} else if (platform.equals(THIRD_PLATFORM_FACEBOOK)) {
							LoginManager.getInstance().logOut();
							Profile.setCurrentProfile(null);
							_callback.onBind(9, "0");
						} else {
							FirebaseAuth.getInstance().signOut();
							_callback.onBind(11, "0");
						}
					}

					showDialog(_context, _context.getString(ResUtil.getString("tips_network_connection_failure")),
							_context.getString(ResUtil.getString("tips_common_confirm_sure_but_text")), false, null);
				}
			}
		});
	}

	/**
	 * 实名认证
	 */
	public void authRealName(Context context){
		// The real-name screen opens only when the server required it, the user is not a guest and
		// no real name is stored yet.
		if (!MtConfig.isForceAuthRealName) return;
		if (isGuest()) return;
		if (TextUtils.isEmpty(MtConfig.mtUserInfo.getRealName())){
			Intent intent = new Intent(context, MTPPassportRootAty.class);
			intent.setAction(Defines.INTENT_ACTION_AUTH_REALNAME);
			context.startActivity(intent);
		}
	}

	/**
	 * 账号升级提示
	 */
	public boolean accountUpgrade(final Activity activity) {
		log.i("account upgrade tips.");
		// Returns true only when the upgrade prompt was shown, that is for guests; its confirm
		// button opens the register-and-bind screen.
		if(instance().isGuest()) {
			log.i("account upgrade tips. show");

			instance().showDialog(activity,
					activity.getString(ResUtil.getString("tips_dialog_account_upgrade")),
					activity.getString(ResUtil.getString("mtp_bind_upgrade_text")),
					true,
					new Runnable() {
						@Override
						public void run() {
							Intent intent = new Intent(activity, MTPPassportRootAty.class);
							intent.setAction(Defines.INTENT_ACTION_REGISTER_BIND);
							activity.startActivity(intent);
						}
					});

			return true;
		}

		return false;
	}

	/**
	 * 账号升级绑定提示
	 */
	public void accountUpgradeBind(final Activity activity) {
		// Non-guests only see a notice; guests go straight to the register-and-bind screen.
		log.i("account upgrade bind.");
		if(!instance().isGuest()) {
			log.i("account upgrade tips. show");

			instance().showDialog(activity,
					activity.getString(ResUtil.getString("mtp_user_center_form_errTxt_rule22")),
					activity.getString(ResUtil.getString("mtp_user_center_button_sure")),
					true,
					null);

			return;
		}

		Intent intent = new Intent(activity, MTPPassportRootAty.class);

		intent.setAction(Defines.INTENT_ACTION_REGISTER_BIND);
		activity.startActivity(intent);
	}

	/**
	 * Only guests continue. A new account is registered with an empty password, the server answer
	 * supplies the real password, and bindThirdAccount then links the guest to it.
	 */
	public void thirdAccountAutoBind(final Activity activity, final String tInfo) {
		log.i("third account upgrade bind.");
		if(!instance().isGuest()) {
			log.i("third account upgrade tips. show");
			return;
		}

		// String.replace changes every "yk_" in the nickname: "yk_123" becomes "TU_123".
		final String yk_username = MtConfig.mtUserInfo.getNickname().replace("yk_", "TU_");

		String url = HttpContants.getUrl(HttpContants.USERNAME_REG);
		log.d("onClick::username_reg->url: " + url);

		showProcessingDialog(true);

		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("rid", MtConfig.mtUserInfo.getRid());
			jsonObject.put("acc", yk_username);
			jsonObject.put("pwd", "");
			jsonObject.put("pid", MtConfig.mtAppId);
			jsonObject.put("info", Utils.getDeviceId(activity));
			jsonObject.put("channel", MtConfig.mtAppChannel);
			jsonObject.put("from_site", MtConfig.mtUserInfo.getFromSite());
			jsonObject.put("realname", "");
			jsonObject.put("idcard", "");
		} catch (JSONException e) {
			log.d(e);
		}
		String signUrl = SignMaker.getSignUrl(jsonObject, url, 1);
		log.i("network::send " + signUrl);

		HttpUtil.get(signUrl, new HttpResponseHandler() {
			@Override
			public void onResponse(String url, int httpCode, String res) throws JSONException {
				log.i("network::response,url: " + url + ",httpCode:" + httpCode + ",response:" + res);
				if (httpCode == 200) {
					JSONObject resultJsonObj = new JSONObject(res);
					int code = resultJsonObj.getInt("code");
					if (0 == code) {
						JSONObject dataJsonObj = resultJsonObj.getJSONObject("data");

						bindThirdAccount(yk_username, dataJsonObj.optString("pwd"));

					} else {
						showProcessingDialog(false);
						// Failures report bind code 6 with an empty value, not "0".
						_callback.onBind(6, "");
						showDialog(_context, resultJsonObj.getString("msg"), "", false, null);
					}
				} else {
					showProcessingDialog(false);
					_callback.onBind(6, "");
					log.d("network::connect failure.");

					showDialog(_context, _context.getString(ResUtil.getString("tips_network_connection_failure")), "",
							false, null);
				}
			}


		});


	}

	/**
	 * Binds the session identified by lk to the newly registered account. On success the loading
	 * dialog stays up until JumpBindAfterLogin's callbacks dismiss it.
	 */
	private void bindThirdAccount(final String loginAcc, final String loginPwd) {

		String url = HttpContants.getUrl(HttpContants.BIND_GUEST);

		log.d("bindThirdAccount->url: " + url);

		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("rid", MtConfig.mtUserInfo.getRid());
			jsonObject.put("lk", MtConfig.mtUserInfo.getLk());
			jsonObject.put("acc", loginAcc);
			jsonObject.put("pwd", loginPwd);
			jsonObject.put("pid", MtConfig.mtAppId);
		} catch (JSONException e) {
			log.d(e);
		}

		String signUrl = SignMaker.getSignUrl(jsonObject, url, 1);
		log.i("network::send " + signUrl);

		HttpUtil.get(signUrl, new HttpResponseHandler() {

			@Override
			public void onResponse(String url, int httpCode, String res) throws JSONException {

				log.i("network::response,url: " + url + ",httpCode:" + httpCode + ",response:" + res);
				if (httpCode == 200) {
					JSONObject resultJsonObj = new JSONObject(res);
					int code = resultJsonObj.getInt("code");

					if (0 != code) {
						showProcessingDialog(false);

						showDialog(_context, resultJsonObj.getString("msg"), "", false, null);

						return;
					} else {
						// Success hands the new account name to the host, and the confirm button
						// of the following dialog logs in again with the new account.
						_callback.onBind(6, loginAcc);

						showDialog(_context,
								_context.getString(ResUtil.getString("tips_content_bind_account_success")),
								_context.getString(ResUtil.getString("tips_common_confirm_sure_but_text")),
								false,
								new Runnable() {
									@Override
									public void run() {
										JumpBindAfterLogin(loginAcc, loginPwd);
									}
								});
					}
				} else {
					showProcessingDialog(false);

					log.d("network::connect failure.");

					showDialog(_context, _context.getString(ResUtil.getString("tips_network_connection_failure")), "",
							false, null);
				}
			}
		});
	}

	/**
	 * 绑定成功后用新账号重新登录
	 */
	private void JumpBindAfterLogin(final String acc, final String pwd) {
		// The device guid is cleared first so a later guest login cannot sign back into the old
		// guest account. logout(0) then tells the host before the new login starts.
		instance().clearGUID();
		instance().logout(0);
		// A successful login saves the new account and password to the local history.
		instance().innerLogin(acc, pwd, _context, new Func1<String, Void>() {
			@Override
			public Void call(String s) {
				showProcessingDialog(false);
				MtCore.instance().saveLoginAccount(_context, pwd, acc);
				return null;
			}
		}, new Func1<String, Void>() {
			@Override
			public Void call(String s) {
				showProcessingDialog(false);
				return null;
			}
		});
	}

	public void saveLoginAccount(Context context, String pwd, String acc) {
		saveLoginAccount(context, pwd, acc, false);
	}

	/**
	 * The stored entry is "account,password" when forced or during an automatic guest login, for
	 * example "yk_1,p"; otherwise only the account is stored. The password is always written to
	 * mtUserInfo.
	 */
	public void saveLoginAccount(Context context, String pwd, String acc, boolean forceAdd) {
		log.d("accountHistory-> saveLoginAccount, acc: "+acc + ", isJoint: "+forceAdd);

		if(forceAdd || MtConfig.autoGuestLogin) acc += "," + pwd;

		MtConfig.mtUserInfo.setPwd(pwd);
		SPUtil.getInstance().setMessage(context, acc);
	}

	/* Total Fun */
	public void clearGUID() {
		// Clears the guid that Utils keeps for the current channel.
		Utils.clearGuid(_context, MtConfig.mtAppChannel);
	}

	/**
	 * Always false before init.
	 */
	public boolean isGuest() {
		if (!MtConfig.isInit) {
			return false;
		}
		// Guest when lt is "5" and lk is set, or when the account starts with "yk_". For example
		// lt "0" with account "yk_9" is a guest, while "myk_9" is not, because indexOf returns 1.
		boolean isGuest = ((MtConfig.mtUserInfo.getLt().equals("5") && !MtConfig.mtUserInfo.getLk().equals("")) || MtConfig.mtUserInfo.getAcc().indexOf("yk_") == 0);
		log.i("guest: " +  isGuest);
		return isGuest;
	}

	public void showUserCenter(Activity activity) {
		try {
			// FLAG_ACTIVITY_NEW_TASK lets the user center start from the given activity; a launch
			// failure is shown to the user instead of being thrown.
			Intent intent = new Intent(activity, MTPUsercenterRootAty.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_NO_ANIMATION);
			activity.startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
			HandleException.showWrong(activity, e.toString());
		}
	}

	//绑定手机
	public boolean isAccountBindPhone(final Activity activity) {
		// Returns true only when a phone is already bound. Guests and users sent to the bind-phone
		// screen both get false.
		log.i("account upgrade bind phone?");
		if(instance().isGuest()) {
			instance().showDialog(activity,
					activity.getString(ResUtil.getString("mtp_user_center_form_errTxt_rule23")),
					activity.getString(ResUtil.getString("mtp_user_center_button_sure")),
					true,
					null);
			return false;
		}

		if(!TextUtils.isEmpty(MtConfig.mtUserInfo.getPhone())) {
			instance().showDialog(activity,
					activity.getString(ResUtil.getString("mtp_user_center_form_errTxt_rule21")),
					activity.getString(ResUtil.getString("mtp_user_center_button_sure")),
					true,
					null);
			return true;
		}

		Intent intent = new Intent(activity, MTPUsercenterRootAty.class);
		intent.setAction(Defines.INTENT_ACTION_BIND_PHONE);
		activity.startActivity(intent);

		return false;
	}

	/***
	 * 显示悬浮窗
	 */
	/** The floating toolbar over the activity given to init, made when it is first shown. */
	private FloatingWindow floatingWindow;

	public void showFloatButton() {
		if (!MtConfig.isShowFloat) return;
		// The window is created once against _context's WindowManager and reused; the server's
		// app_an flag in the init answer decides whether it appears at all.
		if (floatingWindow == null) {
			floatingWindow = new FloatingWindow(_context, ((Activity) _context).getWindowManager());
			floatingWindow.init();
		}
		floatingWindow.showFloating();
	}

	public void hideFloatButton() {
		if (floatingWindow != null) floatingWindow.hideFloating();
	}

	/**
	 * 显示拍照留念按钮
	 */
	private void showCameraButton() {}

	/**
	 * 隐藏拍照留念按钮
	 */
	private void hideCameraButton() {}

	public void finishScreenShot() {}

	public void jump2GRing(Context context, Func0 succ, Func0 fail, Func0 cancel, boolean onlySuccessCall) throws Exception {}

	public void getGRing(Context context, long timestamp) throws Exception {}

	public void gAuth(Context context, final Func0 succ, final Func0 cancel) {}

	public boolean gAuthenticated() { return _isAuthenticated;}

	public void setCameraButton(boolean toShow) {
		// Nothing happens before init or while no lk is stored, that is when nobody is logged in.
		if(!MtConfig.isInit || TextUtils.isEmpty(MtConfig.mtUserInfo.getLk())){
			return;
		}
		if (toShow){

			showCameraButton();
		} else {

			hideCameraButton();
		}
	}

	public void showAnnouncement(Context context, String data){
		// The literal text "null" counts as empty here, and the dialog is skipped.
		if(TextUtils.isEmpty(data) || data.equals("null")) return;
		// '|' separates lines in the announcement: "a|b" is shown as two lines.
		if(data.contains("|")) data=data.replace("|","\n");
		final MTPAnnouncementDialog dialog = new MTPAnnouncementDialog(context, data,false);
		dialog.show();
		dialog.setClickListener(new MTPAnnouncementDialog.ClickListenerInterface() {
			@Override
			public void doConfirm() {
				dialog.dismiss();
			}
		});
	}

	/**
	 * 截图文件路径
	 */
	public String getScreenShotFile() {
		// Same folder as getRootDir, with a fixed file name.
		String filepath = Environment.getExternalStorageDirectory()
				+ "/Download/ZYouSDK/" + "screenshot.jpg";

		return filepath;
	}

	/**
	 * Written by the background thread started in init and sent in recharge requests.
	 */
	String ip;

	/**
	 * Drops the singleton and resets the shared config. log and MtConfig.mtUserInfo become null,
	 * so init has to run again before any method that logs or reads the user record.
	 */
	public void onDestroyMtsdk() {
		try {

			_context = null;

			_loadingDialog = null;

			_isAuthenticated = false;

			_callback = null;

			log = null;

			authorizationLogin = null;

			defDialogButtonText = null;
			defDialogNetworkErrText = null;
			defLoginErr0Text = null;
			defLoginErr1Text = null;
			defForumNotExistErrText = null;

			isRetrieve = false;
			isAuthLogin = false;

			_mtCore = null;

			MtConfig.mtUserInfo = null;
			MtConfig.guluUserInfo = null;
			MtConfig.mtAppId = null;
			MtConfig.mtAppChannel = "";
			MtConfig.mtAppKey = null;

			MtConfig.gameVersion = null;
			MtConfig.forumId = -1;
			MtConfig.isInit = false;
			MtConfig.isLogin = false;
			MtConfig.isLogining = false;
			MtConfig.isPaying = false;
			MtConfig.isShowFloat = false;
			MtConfig.isShowG = false;
			MtConfig.isShowCamera = false;
			MtConfig.isShowUserCenterPay = true;

			MtConfig.installedGuluApp = false;

			MtConfig.isCreateGuestUser = false;

			MtConfig.wxAppId = null;
			MtConfig.wxPayAppKey = null;
			MtConfig.wxPayPartnerId = null;

			// Closes the billing connection opened in init; any exception during teardown is
			// printed and ignored.
			NativeBillingClientManager.endConnection();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 授权登录
	 * @param activity
	 */
	public void authorizationLogin(Activity activity){
		// Handles an activity started by an authorization redirect, whose scheme must equal the
		// app id.
		Intent intent = activity.getIntent();
		Log.i("MTPSDK_AUTH", "authLogin, scheme: " + intent.getScheme());

		// A matching scheme closes that activity, clears its data and forwards the URI to the
		// passport activity started from _context.
		if (intent.getScheme() != null && intent.getScheme().equals(MtConfig.mtAppId)) {
			activity.finish();
			Uri uri = intent.getData();
			intent.setData(null);

			intent = new Intent(_context, MTPPassportRootAty.class);
			intent.setData(uri);

			Log.i("MTPSDK_AUTH", "authLogin, url: "+ uri.toString());
			_context.startActivity(intent);
		} else {
			// Anything else counts as a cancel: the login flags are reset and the host gets
			// onLogin with -2.
			log.i("登录取消");
			MtConfig.isLogin = false;
			MtConfig.isLogining = false;
			_callback.onLogin(-2, "");
		}
	}

	/**
	 * Depends on the AuthorizationLogin built in init.
	 */
	public boolean getIsGuluguluInstall(){
		return authorizationLogin.isGuluguluInstalled();
	}

	public void onFacebookActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d("SDK.Facebook", "onFacebookActivityResult, code: " + requestCode + ", resultCode: " + resultCode + ", data: " + data);
		// The host must forward its activity results here so the callback registered in
		// onCreateFacebook receives the login outcome.
		callbackManager.onActivityResult(requestCode, resultCode, data);
	}

	public void facebookSignIn() {
		Log.d("SDK.Facebook", "signIn");
		_callback.onReport("53_facebook_login_begin");
		// Requests only the public profile permission, using _context as the activity.
		LoginManager.getInstance().logInWithReadPermissions((Activity) _context, Arrays.asList("public_profile"));
	}

	public void facebookBind() {
		Log.d("SDK.Facebook", "bind");
		activityFacebook = null;
		isFacebookBind = true;
		// Logging out first forces a fresh account choice, and the bind flag sends the result to
		// the Graph lookup and bind request.
		LoginManager.getInstance().logOut();
		facebookSignIn();
	}

	/**
	 * Same as facebookBind except the result logs in instead of binding.
	 */
	public void facebookSwitchSignIn() {
		Log.d("SDK.Facebook", "switch");
		activityFacebook = null;
		isFacebookBind = false;
		LoginManager.getInstance().logOut();
		facebookSignIn();
	}

	/**
	 * Unbinding needs no sign-in, so the request goes out directly with an empty info.
	 */
	public void facebookUnBind(String uid) {
		Log.d("SDK.Facebook", "unbind");
		activityFacebook = null;
		RequestThirdBind(uid, "", THIRD_PLATFORM_FACEBOOK, false);
	}

	private void getFacebookUserInfo(){
		if(Profile.getCurrentProfile() == null){
			// When no profile is cached, a tracker waits for one and stores its name; the tracker
			// stops itself after the first change it receives.
			mProfileTracker = new ProfileTracker() {
				@Override
				protected void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile) {

					Log.v("facebook - profile", currentProfile.getFirstName());
					mProfileTracker.stopTracking();
					Profile.setCurrentProfile(currentProfile);
					lastLoginFacebookAccountName = currentProfile.getName();
				}
			};
		} else {
			Profile profile = Profile.getCurrentProfile();
			Log.v("facebook - profile", profile.getFirstName());
			lastLoginFacebookAccountName = profile.getName();
		}
	}

	private void getFacebookUserInfo(AccessToken accessToken, final String uid){

		// The Graph "me" request returns the account name used in the bind info.
		GraphRequest request = GraphRequest.newMeRequest(accessToken, new GraphRequest.GraphJSONObjectCallback() {
			@Override
			public void onCompleted(JSONObject object, GraphResponse response) {
				Log.v("SDK.Facebook", "object: " + object + ", GraphRequest: " + response.toString());
				String accountName = object.optString("name");
				lastLoginFacebookAccountName = accountName;

				// The name is escaped with JSONObject.quote, so a name containing quotes, such as
				// A "B", still gives valid JSON; the uid is inserted without escaping.
				String info = "{" +
						"\"uid\":\"" + uid + "\"," +
						"\"accountName\":" + JSONObject.quote(accountName) + "," +
						"\"platform\":\"" + THIRD_PLATFORM_FACEBOOK + "\"" +
						"}";
				RequestThirdBind(uid, info, THIRD_PLATFORM_FACEBOOK, true);
			}
		});
		request.executeAsync();
	}

	private void fLogin(final String uid, final String key){
		String url = HttpContants.getUrl(HttpContants.USER_LOGIN);
		log.d("onClick::login->url: " + url);
		// The dialog is hosted on the activity that started the Facebook flow when one is set,
		// otherwise on _context.
		Activity activity = activityFacebook;
		if(activity == null)
			activity = (Activity)_context;
		final Dialog dialog = LoadingDialog.createLoadingDialog(activity);
		// A window that is already gone raises BadTokenException on show or dismiss, which is
		// ignored so the login continues.
		try {
			dialog.show();
		} catch (WindowManager.BadTokenException e) {
			// 窗口已失效时忽略
		}

		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("rid", MtConfig.mtUserInfo.getRid());
			jsonObject.put("acc", uid);
			jsonObject.put("pwd", THIRD_PLATFORM_FACEBOOK);
			jsonObject.put("pid", MtConfig.mtAppId);
			jsonObject.put("channel", MtConfig.mtAppChannel);
			// lt travels as the string "10", while login() gets the int 10 and stores it as lt.
			// pwd carries the platform name in place of a password.
			jsonObject.put("lt", String.valueOf(10));
			// info is the device id and the Facebook token joined by '|', for example "d1|t", then
			// encoded as URL-safe Base64 without line breaks.
			jsonObject.put("info", Base64.encodeToString((Utils.getDeviceId(activity) + '|' + key).getBytes("UTF-8"), Base64.NO_WRAP | Base64.URL_SAFE));
		} catch (JSONException | UnsupportedEncodingException e) {
			log.d(e);
		}

		final Activity tempActivity = activity;
		final String signUrl = SignMaker.getSignUrl(jsonObject, url,1);
		instance().login(activity, signUrl, 10, new Func1<String, Void>() {
			@Override
			public Void call(String ignore) {
				try {
					dialog.dismiss();
				} catch (WindowManager.BadTokenException e) {
					// 窗口已失效时忽略
				}
				return null;
			}
		},
				new Func1<String, Void>() {
					@Override
					public Void call(String tips) {
						try {
							dialog.dismiss();
						} catch (WindowManager.BadTokenException e) {
							// 窗口已失效时忽略
						}
						// A failed server login also ends the Facebook session and forgets its
						// name, so the next attempt starts clean; the message is shown only when
						// it is not empty.
						lastLoginFacebookAccountName = "";
						LoginManager.getInstance().logOut();
						Profile.setCurrentProfile(null);
						if(!TextUtils.isEmpty(tips))
							showDialog(
									tempActivity,
									tips,
									tempActivity.getString(ResUtil.getString("tips_common_confirm_sure_but_text")),
									false,
									null);
						return null;
					}
				});
	}

	public void googleSignIn(final Activity activity) {
		// Signs out first so the account chooser appears, and starts the intent only after the
		// sign-out completes.
		googleSignOut(new Func1<String, Void>() {
			@Override
			public Void call(String empty) {
				_callback.onReport("55_google_login_begin");
				Intent signInIntent = mGoogleSignInClient.getSignInIntent();
				activity.startActivityForResult(signInIntent, RC_SIGN_IN);
				// Stored after the intent starts; RequestGoogleSignIn uses it to host its loading
				// dialog.
				activityGoogle = activity;
				return null;
			}
		});
	}

	/**
	 * The bind intent is started from _context, so the host must forward _context's results to
	 * onGoogleActivityResult.
	 */
	public void googleBind() {
		activityGoogle = null;
		googleSignOut(new Func1<String, Void>() {
			@Override
			public Void call(String empty) {
				Intent signInIntent = mGoogleSignInClient.getSignInIntent();
				((Activity) _context).startActivityForResult(signInIntent, RC_BIND_ACC);
				return null;
			}
		});
	}

	/**
	 * Unbinding needs no sign-in; the request goes out with an empty info.
	 */
	public void googleUnBind(String uid) {
		activityGoogle = null;
		RequestThirdBind(uid, "", THIRD_PLATFORM_GOOGLE, false);
	}

	public void googleSignOut(final Func1<String, Void> onSignOut){
		// The listener is tied to _context's lifecycle and runs when the sign-out task completes,
		// whether or not it succeeded.
		mGoogleSignInClient.signOut()
				.addOnCompleteListener((Activity) _context, task -> {
					if (onSignOut != null)
						onSignOut.call("");
				});
	}

	public void onGoogleActivityResult(int requestCode, Intent data) {
		Log.d("SDK.GooglePlay", "onGoogleActivityResult, code: " + requestCode + ", data: " + data);
		// Result returned from launching the Intent from GoogleSignInClient.getSignInIntent(...);
		if (requestCode == RC_SIGN_IN || requestCode == RC_BIND_ACC) {
			// The Task returned from this call is always completed, no need to attach
			// a listener.
			Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
			try {
				// getResult throws ApiException when the user cancels or sign-in fails; that case
				// is only logged and the host is not told.
				GoogleSignInAccount account = task.getResult(ApiException.class);

				String id = account.getId();
				String token = account.getIdToken();
				Log.i("SDK.GooglePlay", "google login id: "+id);
				if (requestCode == RC_BIND_ACC) {
					// The email is put between the quotes without escaping.
					String info = "{" +
							"\"uid\":\"" + id + "\"," +
							"\"accountName\":\"" + account.getEmail() + "\"," +
							"\"platform\":\"" + THIRD_PLATFORM_GOOGLE + "\"" +
							"}";
					RequestThirdBind(id, info, THIRD_PLATFORM_GOOGLE, true);
				} else {
					_callback.onReport("56_google_login_end");
					// Login sends the Google account id with the ID token requested in
					// onCreateGoogleSign.
					RequestGoogleSignIn(id, token);
				}
			} catch (ApiException e) {
				Log.e("SDK.GooglePlay", "google login failure: "+e);
			}
		}
	}

	private void RequestGoogleSignIn(final String id, final String key){
		String url = HttpContants.getUrl(HttpContants.USER_LOGIN);
		Activity activity = activityGoogle;
		if(activity == null)
			activity = (Activity)_context;
		final Dialog dialog = LoadingDialog.createLoadingDialog(activity);
		log.d("onClick::login->url: " + url);
		// Unlike fLogin, show and dismiss here have no BadTokenException guard.
		dialog.show();

		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("rid", MtConfig.mtUserInfo.getRid());
			jsonObject.put("acc", id);
			jsonObject.put("pwd", THIRD_PLATFORM_GOOGLE);
			jsonObject.put("pid", MtConfig.mtAppId);
			jsonObject.put("channel", MtConfig.mtAppChannel);
			jsonObject.put("lt", String.valueOf(10));
			jsonObject.put("info", Base64.encodeToString((Utils.getDeviceId(activity) + '|' + key).getBytes("UTF-8"), Base64.NO_WRAP | Base64.URL_SAFE));
		} catch (JSONException | UnsupportedEncodingException e) {
			log.d(e);
		}

		final Activity tempActivity = activity;
		final String signUrl = SignMaker.getSignUrl(jsonObject, url,1);
		// Same request layout as fLogin, with the Google id and ID token. Success refreshes the
		// stored Google email, and failure signs out of Google and forgets the name.
		login(activity, signUrl, 10, new Func1<String, Void>() {
			@Override
			public Void call(String ignore) {
				dialog.dismiss();
				setGoogleLastSignedAccount();
				return null;
			}
		},
				new Func1<String, Void>() {
					@Override
					public Void call(String tips) {
						dialog.dismiss();
						lastLoginGoogleAccountName = "";
						googleSignOut(null);
						if(!TextUtils.isEmpty(tips))
							showDialog(
									tempActivity,
									tips,
									tempActivity.getString(ResUtil.getString("tips_common_confirm_sure_but_text")),
									false,
									null);
						return null;
					}
				});
	}

	/**
	 * Binding reuses the sign-in flow; the flag makes its success handler send a bind request.
	 */
	public void twitterBind() {
		activityTwitter = null;
		isTwitterBind = true;
		twitterSignIn();
	}

	public void twitterSignIn() {
		log.d("Twitter. twitterSignIn.0");
		// Firebase runs the twitter.com OAuth flow from _context and needs the objects created by
		// onCreateFirebase.
		firebaseAuth
				.startActivityForSignInWithProvider( /* activity= */ (Activity) _context, provider.build())
				.addOnSuccessListener(
						new OnSuccessListener<AuthResult>() {
							@Override
							public void onSuccess(AuthResult authResult) {
								log.d("Twitter. twitterSignIn.success");
								String uid = authResult.getUser().getUid();
								String accountName = authResult.getUser().getDisplayName();
								Log.d("SDK.Twitter", "Twitter Login Success Uid: "+uid + ", Name: "+accountName);
								// Bind mode escapes the display name with JSONObject.quote, as the
								// Facebook bind does.
								if(isTwitterBind) {
									Log.d("SDK.Twitter", "Twitter Login Success Bind");

									String info = "{" +
											"\"uid\":\"" + uid + "\"," +
											"\"accountName\":" + JSONObject.quote(accountName) + "," +
											"\"platform\":\"" + THIRD_PLATFORM_TWITTER + "\"" +
											"}";
									RequestThirdBind(uid, info, THIRD_PLATFORM_TWITTER, true);
								} else {
									// getAccessToken(true) asks Firebase for a fresh ID token,
									// which tLogin sends as the key; a failure is only logged.
									firebaseAuth.getAccessToken(true).
											addOnSuccessListener(new OnSuccessListener<GetTokenResult>() {
												@Override
												public void onSuccess(GetTokenResult result) {
													log.d("Twitter. twitterSignIn.getAccessToken success");
													String key = result.getToken();
													Log.d("SDK.Twitter", "Twitter Login Success Token: "+key);
													tLogin(uid, key);
												}
											}).addOnFailureListener(new OnFailureListener() {
										@Override
										public void onFailure(Exception e) {
											Log.e("SDK.Twitter", "Twitter Login Failure.0->"+e.getMessage());
										}
									});
								}
							}
						})
				.addOnFailureListener(
						new OnFailureListener() {
							@Override
							public void onFailure(Exception e) {
								Log.e("SDK.Twitter", "Twitter Login Failure.1->"+e.getMessage());
							}
						});
	}

	/**
	 * Unbinding needs no sign-in; the request goes out with an empty info.
	 */
	public void twitterUnBind(String uid) {
		activityTwitter = null;
		RequestThirdBind(uid, "", THIRD_PLATFORM_TWITTER, false);
	}

	/**
	 * Same request layout as fLogin with the Firebase uid and token; failure signs out of
	 * Firebase.
	 */
	void tLogin(final String uid, final String key){
		String url = HttpContants.getUrl(HttpContants.USER_LOGIN);
		log.d("onClick::login->url: " + url);
		Activity activity = activityTwitter;
		if(activity == null)
			activity = (Activity)_context;
		final Dialog dialog = LoadingDialog.createLoadingDialog(activity);
		dialog.show();

		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("rid", MtConfig.mtUserInfo.getRid());
			jsonObject.put("acc", uid);
			jsonObject.put("pwd", THIRD_PLATFORM_TWITTER);
			jsonObject.put("pid", MtConfig.mtAppId);
			jsonObject.put("channel", MtConfig.mtAppChannel);
			jsonObject.put("lt", String.valueOf(10));
			jsonObject.put("info", Base64.encodeToString((Utils.getDeviceId(activity) + '|' + key).getBytes("UTF-8"), Base64.NO_WRAP | Base64.URL_SAFE));
		} catch (JSONException | UnsupportedEncodingException e) {
			log.d(e);
		}

		final Activity tempActivity = activity;
		final String signUrl = SignMaker.getSignUrl(jsonObject, url,1);
		instance().login(activity, signUrl, 10, new Func1<String, Void>() {
			@Override
			public Void call(String ignore) {
				dialog.dismiss();
				return null;
			}
		},
				new Func1<String, Void>() {
					@Override
					public Void call(String tips) {
						dialog.dismiss();
						FirebaseAuth.getInstance().signOut();
						if(!TextUtils.isEmpty(tips))
							showDialog(
									tempActivity,
									tips,
									tempActivity.getString(ResUtil.getString("tips_common_confirm_sure_but_text")),
									false,
									null);
						return null;
					}
				});
	}

	public void setGoodsInfoListener(GoodsInfoListener goodsInfoListener) {
		this.goodsInfoListener = goodsInfoListener;
	}

	public GoodsInfoListener getGoodsInfoListener() {return this.goodsInfoListener;}

	/**
	 * Passes the product ids to the billing manager for lookup.
	 */
	public void getGoodsPrice(ArrayList<String> product_ids){
		NativeBillingClientManager.getGoodsInfo(product_ids);
	}

	/**
	 * This listener gets onLoading, onPaySuccess, onPayFailure and onPayCancel from recharge,
	 * consume, the notify runnable and the billing cancel callback.
	 */
	public void setPurchaseListener(OnPurchaseCallBack purchaseCallBack) {
		this.purchaseCallBack = purchaseCallBack;
	}

	/**
	 * Must be set before a purchase completes, because recharge reads the product, server, price,
	 * trade number and notify URL from it.
	 */
	public MtPayInfo payInfo;
	/**
	 * Sent divided by 10 as both amount and ramount, for example 990 becomes 99.0.
	 */
	public double finalAmount;
	OnPurchaseCallBack purchaseCallBack;

	/**
	 * Carries one purchase from the delayed consume callback into try2NotifyRunnable; it is set
	 * just before the run and cleared right after.
	 */
	Purchase currentPurchase;
	/**
	 * Bound to the looper of the thread that builds MtCore, or to the main looper when that thread
	 * has none.
	 */
	private Handler consumeHandler = new Handler(Looper.myLooper() == null ? Looper.getMainLooper() : Looper.myLooper());
	/**
	 * Tells the host about the success before notifying the server, and reads currentPurchase, so
	 * it must only run after that field has been set.
	 */
	private Runnable try2NotifyRunnable = new Runnable() {
		@Override
		public void run() {
			if (purchaseCallBack != null) {
				log.d("BillingClient>purchaseCallBack success");
				purchaseCallBack.onPaySuccess();
			}
			log.d("BillingClient>purchaseCallBack success, rechargeNotify0");
			rechargeNotify(currentPurchase.getOrderId(), currentPurchase.getSignature(), currentPurchase.getOriginalJson());
			log.d("BillingClient>purchaseCallBack success, rechargeNotify1");
			currentPurchase = null;
		}
	};
	/**
	 * After a successful consume the notification is posted 800 ms later. A disconnected service
	 * is only logged, and any other code reports onPayFailure. ishistory changes only the log
	 * text.
	 */
	public void consume(final Purchase purchase,final boolean ishistory) {
		NativeBillingClientManager.consumeAsync(purchase, new ConsumeResponseListener() {
			@Override
			public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
				if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
					log.d("BillingClient>google consumeAsync success." + (ishistory?" [History]":""));

					// 延迟通知服务端: each purchase is handed to the notice when its own turn comes
					consumeHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							// Set here, inside the delayed task, so each purchase is copied just
							// before its own notification runs.
							currentPurchase = purchase;
							try2NotifyRunnable.run();
						}
					}, 800);
				}  else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED) {
					log.d("BillingClient>google consumeAsync SERVICE_DISCONNECTED." + (ishistory?" [History]":""));
				} else {

					if (purchaseCallBack != null) {
						log.d("BillingClient>purchaseCallBack failure.5: consume ResponseCode[" + billingResult.getResponseCode() + "]");
						purchaseCallBack.onPayFailure();
					}

					log.d("BillingClient>google consumeAsync failure." + (ishistory?" [History]":""));
				}
			}
		});
	}

	/**
	 * Charges the purchase on the server. A code 0 answer whose cid is 9 leads to consume, and
	 * consume leads to the server notification.
	 */
	private void recharge(String orderId, final String inapppurchase, final Purchase purchase) {
		final String preparePayUrl = HttpContants.getBillingUrl(HttpContants.CHARGE_RECHARGE);
		// payInfo must be set first; its product name is also sent in the URL with spaces
		// replaced.
		String productName = payInfo.getProductName();

		if (purchaseCallBack != null) {
			purchaseCallBack.onLoading();
		}

		JSONObject jsonObject = new JSONObject();
		String sign = "";
		String url = "";
		try {
			jsonObject.put("lk", MtConfig.mtUserInfo.getLk());
			jsonObject.put("rid", MtConfig.mtUserInfo.getRid());
			jsonObject.put("appid", MtConfig.mtAppId);
			jsonObject.put("channel_name", MtConfig.mtAppChannel);
			jsonObject.put("region", payInfo.getServerName());
			jsonObject.put("product_id", payInfo.getProductId());
			jsonObject.put("product_name", productName);
			jsonObject.put("count", payInfo.getPrice());
			jsonObject.put("out_trade_no", payInfo.getTradeNo());
			jsonObject.put("notify_url", payInfo.getNotifyUrl());
			// The purchase's original JSON travels Base64-encoded as para in the signed inner
			// payload.
			jsonObject.put("para", Base64.encodeToString(inapppurchase.getBytes("UTF-8"), Base64.DEFAULT));
			jsonObject.put("ip", ip);
			jsonObject.put("googleTradeId", orderId);

			sign = SignMaker.getSign(jsonObject, 2);
			// The function name is placed in front of the signed inner string and is sent as part
			// of extend_p.
			sign = "function_name=internalchargenotify&" + sign;
			url = URLEncoder.encode(sign, "utf-8");
		} catch (JSONException e) {

			if (purchaseCallBack != null) {
				log.d("BillingClient>purchaseCallBack failure.0: "+e.getMessage());
				purchaseCallBack.onPayFailure();
			}

			log.e(e);
		} catch (UnsupportedEncodingException e) {

			if (purchaseCallBack != null) {
				log.d("BillingClient>purchaseCallBack failure.1: "+e.getMessage());
				purchaseCallBack.onPayFailure();
			}

			log.e(e);
		}

		log.d("onClick::recharge->url: " + preparePayUrl);

		JSONObject urlParam = new JSONObject();

		try {
			// Spaces become underscores in the product name: "Gem Pack" is sent as "Gem_Pack".
			String pname=productName.replace(" ", "_");
			urlParam.put("lk", MtConfig.mtUserInfo.getLk());
			urlParam.put("method", "get");
			urlParam.put("rid", MtConfig.mtUserInfo.getRid());
			// cid 9 is also the value the answer's cid must match before the purchase is consumed.
			urlParam.put("cid", 9);
			urlParam.put("tid", 1);
			urlParam.put("pid", payInfo.getProductId());
			urlParam.put("pname", pname);
			urlParam.put("eid", 1);
			urlParam.put("amount", finalAmount / 10);
			urlParam.put("ramount", finalAmount / 10);
			urlParam.put("ip", ip);
			urlParam.put("fromsite", MtConfig.mtAppId);
			urlParam.put("extend_p", sign);
			urlParam.put("buyaccount", "1");
		} catch (JSONException e) {

			if (purchaseCallBack != null) {
				log.d("BillingClient>purchaseCallBack failure.2: "+e.getMessage());
				purchaseCallBack.onPayFailure();
			}

			log.e(e);
		}

		// Signed and substituted the same way as in rechargeNotify: the signature covers the raw
		// extend_p, and the URL carries its encoded copy.
		String signUrl = SignMaker.getSignUrl(urlParam, preparePayUrl, 2);
		signUrl = signUrl.replace(sign, url);
		log.i("network::send " + signUrl);
		log.i("preparePaySendUrl:" + urlParam.toString());
		HttpUtil.get(signUrl, new HttpResponseHandler() {

			@Override
			public void onResponse(String url, int httpCode, String res) throws JSONException {

				log.i("network::response,url: " + url + ",httpCode:" + httpCode + ",response:" + res);

				if (httpCode == 200) {
					JSONObject resultJsonObj = new JSONObject(res);
					int code = resultJsonObj.getInt("code");

					if (0 == code) {
						showProcessingDialog(false);

						JSONObject dataJsonObj = resultJsonObj.getJSONObject("data");

						int payType = dataJsonObj.getInt("cid");
						// pay_trade_no is read and not used, but getString still requires it, so
						// an answer without it throws before consume.
						dataJsonObj.getString("pay_trade_no");

						if (payType == 9) {

							log.d("BillingClient>recharge response success["+dataJsonObj.getString("out_trade_no")+"]");
							consume(purchase, false);
						}

					} else {

						// A rejected charge leaves the purchase unconsumed; the host gets
						// onPayFailure and the server's msg is shown.
						if (purchaseCallBack != null) {
							log.d("BillingClient>purchaseCallBack failure.3: recharge response code[" + resultJsonObj.getInt("code") + "]");
							purchaseCallBack.onPayFailure();
						}

						showDialog(_context, resultJsonObj.getString("msg"), "", false, null);
					}
				} else {

					log.d("network::connect failure.");

					if (purchaseCallBack != null) {
						log.d("BillingClient>purchaseCallBack failure.4: recharge httpCode[" + httpCode + "]");
						purchaseCallBack.onPayFailure();
					}

					showDialog(_context, _context.getString(ResUtil.getString("tips_network_connection_failure")), "",
							false, null);
				}
			}

		});
	}
}
