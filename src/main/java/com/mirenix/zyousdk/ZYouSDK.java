/*
 * Public entry point of the SDK that a game calls for init, login, logout, payment, account
 * switching and third-party binding. Most calls first check the shared MtConfig.isInit flag,
 * update MtConfig login or pay flags on the calling thread, then hand the real work to MtCore on
 * the activity's UI thread. Results reach the game through the inherited _callback or through
 * listeners passed to MtCore. init must finish before the other guarded calls do anything beyond
 * showing the not-initialised message.
 */
package com.mirenix.zyousdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.mirenix.utils.CrashHandler;
import com.mirenix.utils.HandleException;
import com.mirenix.zyousdk.common.ResUtil;
import com.mirenix.zyousdk.common.config.Defines;
import com.mirenix.zyousdk.common.log.CPUseLog;
import com.mirenix.zyousdk.core.MtCore;
import com.mirenix.zyousdk.core.interfaces.ZYouSDKCallback;
import com.mirenix.zyousdk.core.interfaces.functions.Func0;
import com.mirenix.zyousdk.core.interfaces.functions.Func1;
import com.mirenix.zyousdk.core.listener.GoodsInfoListener;
import com.mirenix.zyousdk.member.ui.MTPUsercenterRootAty;
import com.mirenix.zyousdk.model.MtConfig;
import com.mirenix.zyousdk.model.MtPayInfo;
import com.mirenix.zyousdk.model.MtSetting;
import com.mirenix.zyousdk.model.ThirdPlatformInfo;
import com.mirenix.zyousdk.passport.ui.MTPPassportRootAty;

import java.util.ArrayList;

public class ZYouSDK extends ZYouSDKCommon {

    /**
     * Volatile so that a thread reading a non-null value in the unlocked first check also sees a
     * fully built instance.
     */
    private static volatile ZYouSDK _mtSDK = null;
    /**
     * Tag used only for the init exception log line.
     */
    String TAG = "ZYouSDK";
    /**
     * 获取单例实例
     *
     * @return SDK实例
     */
    public static ZYouSDK getInstance() {
        // Double-checked locking: the outer check skips the lock once the instance exists, and the
        // inner check stops two threads that both saw null from each creating an instance.
        if (_mtSDK == null) {
            synchronized(ZYouSDK.class){
                if (_mtSDK == null) {
                    _mtSDK = new ZYouSDK();
                }
            }
        }
        return _mtSDK;
    }

    /**
     * 初始化
     *
     * @param setting 设置参数
     * @param callback 回调
     * @see MtSetting 参数设置
     * @see ZYouSDKCallback SDK回调
     */
    public void init(final Activity activity, MtSetting setting, ZYouSDKCallback callback)
    {
        // Logged before the isInit check, so repeated init calls are still recorded.
        CPUseLog.logInitUse(activity, setting, callback);
        // A second call returns at once and fires no onInit, because the flag was already set by
        // the first call.
        if(MtConfig.isInit){
            return;
        }
        // Set before the asynchronous work starts, so another init call made meanwhile is ignored;
        // the failure paths below reset it to false so init can be tried again.
        MtConfig.isInit = true;
        CrashHandler.getInstance().init(activity.getApplicationContext());
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Resources are loaded first because later string lookups through ResUtil
                    // depend on them.
                    ResUtil.init(activity);

                    // Runs before MtCore init, so that _callback is available to the two result
                    // callbacks and is passed on to MtCore.
                    initConfig(setting, callback);
                    MtCore.instance().init(activity, new Func1<String, Void>(){
                        @Override
                        public Void call(String data) {
                            // 显示公告信息
                            MtCore.instance().showAnnouncement(activity, data);

                            // Success: the announcement is shown first, then onInit(0) is
                            // reported.
                            if (null != _callback){
                                MtConfig.isInit = true;
                                CPUseLog.initResult(0);
                                _callback.onInit(0);
                            }
                            return null;
                        }
                    }, new Func0(){
                        @Override
                        public Object call() {
                            // Failure reported by MtCore: isInit is cleared and onInit(-1) is
                            // reported.
                            if (null != _callback){
                                MtConfig.isInit = false;
                                CPUseLog.initResult(-1);
                                _callback.onInit(-1);
                            }
                            return null;
                        }
                    }, _callback);

                } catch (Exception e) {
                    // An exception thrown while setting up is handled like a MtCore failure and
                    // reports onInit(-1).
                    Log.i(TAG, "init exp. " + e.getMessage());
                    if (null != _callback){
                        MtConfig.isInit = false;
                        CPUseLog.initResult(-1);
                        _callback.onInit(-1);
                    }
                }
            }
        });
    }

    /**
     * 登陆
     * @param auto 是否自动登陆
     */
    public void login(final Activity activity, final boolean auto){
        CPUseLog.login(activity);
        // Before init, only a localized message is shown and the login flags stay as they are.
        if(!MtConfig.isInit){
            showMessage(activity, activity.getString(ResUtil.getString(activity, "mtsdk_message_on_init")));
            return;
        }
        // Both flags are set at once; on the non-auto path this method never clears isLogining,
        // and only the auto path's callbacks do.
        MtConfig.isLogin = true;
        MtConfig.isLogining = true;

        // 获取登录界面
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Manual login only opens the login view, and its outcome is handled
                    // elsewhere. Auto login passes the auto flag and result callbacks to MtCore.
                    if(!auto)
                    {
                        // 获取登录界面
                        MtCore.instance().getLoginView(activity);
                    }
                    else{
                        MtCore.instance().getLogin(activity, auto, new Func1<String, Void>(){
                            @Override
                            public Void call(String data) {
                                MtConfig.isLogin = true;
                                MtConfig.isLogining = false;
                                return null;
                            }
                        }, new Func1<String, Void>(){
                            @Override
                            public Void call(String data) {
                                MtConfig.isLogin = false;
                                MtConfig.isLogining = false;
                                // An empty message gives no toast, but onLogin(-1, "") is still
                                // reported.
                                if (!data.equals("")) {
                                    Toast.makeText(activity, data, Toast.LENGTH_SHORT).show();
                                }
                                _callback.onLogin(-1, "");
                                return null;
                            }
                        });
                    }
                } catch (Exception e) {
                    // Any exception while starting login clears both flags and reports onLogin(-1,
                    // ""), but only when a callback is registered.
                    MtCore.log.e(e);
                    if (null != _callback){
                        // 统一显示错误，异常处理
                        HandleException.showWrong(activity, e.toString());
                        MtConfig.isLogin = false;
                        MtConfig.isLogining = false;
                        MtCore.log.i("登录失败");
                        _callback.onLogin(-1, "");
                    }
                }
            }
        });
    }

    /**
     * 登出
     */
    public void logout(final Activity activity){
        CPUseLog.logout(activity);

        if(!MtConfig.isInit){
            showMessage(activity, activity.getString(ResUtil.getString(activity, "mtsdk_message_on_init")));
            return;
        }

        // Flags are cleared synchronously, so isLogin reads false at once even though MtCore's
        // logout runs later on the UI thread.
        MtConfig.isLogin = false;
        MtConfig.isLogining = false;
        MtConfig.isLogout = true;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // 执行登出操作
                MtCore.instance().logout(1);
                // onLogout fires after MtCore's logout in the same UI-thread task, so the game
                // sees the logged-out state.
                if (null != _callback) {
                    MtCore.log.i("logout callback");
                    _callback.onLogout();
                }
            }
        });
    }

    /**
     * 暂停
     */
    @Override
    public void onPause(Activity activity) {
        super.onPause(activity);
    }

    /**
     * 支付
     * @param payInfo 支付所需信息
     */
    public void pay(final Activity activity, final MtPayInfo payInfo){
        CPUseLog.startPay(activity, payInfo);
        if(!MtConfig.isInit){
            showMessage(activity, activity.getString(ResUtil.getString(activity, "mtsdk_message_on_init")));
            return;
        }

        // Guests must be real-name verified when that is enforced: onBuy(-2) is reported and a
        // dialog is shown whose button opens the passport activity with the real-name action. This
        // check runs before the isPaying guard, so a blocked guest never sets isPaying.
        if(MtCore.instance().isGuest() && MtConfig.isForceAuthRealName && TextUtils.isEmpty(MtConfig.mtUserInfo.getRealName())){
            _callback.onBuy(-2);
            MtCore.instance().showDialog(activity, activity.getString(ResUtil.getString("mtp_user_center_form_errTxt_rule24")), activity.getString(ResUtil.getString("mtp_user_center_button_auth")), true, new Runnable(){
                @Override
                public void run() {
                    Intent intent = new Intent(activity, MTPPassportRootAty.class);
                    intent.setAction(Defines.INTENT_ACTION_AUTH_REALNAME);
                    activity.startActivity(intent);
                }
            });
            return;
        }

        // While a payment is in progress, further pay calls return silently with no callback.
        if(MtConfig.isPaying){
            return;
        }
        if (payInfo == null){
            showMessage(activity, activity.getString(ResUtil.getString(activity, "mtsdk_message_on_pay_param_err")));
            return;
        }
        // The pay info is stored on MtCore and also sent in the intent, wrapped in a Bundle under
        // "info" inside the "payInfo" extra.
        MtCore.instance().payInfo = payInfo;
        // Nothing in this class clears isPaying again.
        MtConfig.isPaying = true;
        Bundle bundle = new Bundle();
        bundle.putSerializable("info", payInfo);

        final Intent payIntent = new Intent(activity, MTPUsercenterRootAty.class);
        payIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        payIntent.setAction(Defines.INTENT_ACTION_PAY);
        payIntent.putExtra("payInfo", bundle);
        MtCore.log.i("prepareToJumoToPayActivity:" + bundle.toString());
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.startActivity(payIntent);
            }
        });
    }

    /**
     * 登出当前账号并以游客身份重新登录
     * @param activity 上下文
     */
    public void newAccount(final Activity activity){
        if(!MtConfig.isInit){
            showMessage(activity, activity.getString(ResUtil.getString(activity, "mtsdk_message_on_init")));
            return;
        }
        // Unlike logout, isLogout is set to false here, and onLogout is not fired.
        MtConfig.isLogin = false;
        MtConfig.isLogining = false;
        MtConfig.isLogout = false;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // 执行登出操作
                MtCore.instance().logout(1);
                MtCore.instance().guestLogin(activity, new Func1<String, Void>(){
                    @Override
                    public Void call(String data) {
                        MtConfig.isLogin = true;
                        MtConfig.isLogining = false;
                        return null;
                    }
                }, new Func1<String, Void>(){
                    @Override
                    public Void call(String data) {
                        // A guest login failure reports onLogin(-1, ""), with a toast only when
                        // the message is non-empty.
                        MtConfig.isLogin = false;
                        MtConfig.isLogining = false;
                        if (!data.equals("")) {
                            Toast.makeText(activity, data, Toast.LENGTH_SHORT).show();
                        }
                        _callback.onLogin(-1, "");
                        return null;
                    }
                });
            }
        });
    }

    /**
     * 切换用户, 从当前用户切换到其他用户
     * @param activity 上下文
     */
    public void switchAccount(final Activity activity, final String name) {
        if(!MtConfig.isInit){
            showMessage(activity, activity.getString(ResUtil.getString(activity, "mtsdk_message_on_init")));
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The name is matched ignoring case. "google" and "facebook" pick those providers,
                // and any other name falls through to Twitter.
                if(name.equalsIgnoreCase("google")){
                    MtCore.instance().googleSignIn(activity);
                }
                else if (name.equalsIgnoreCase("facebook")){
                    MtCore.instance().facebookSwitchSignIn();
                }
                else{
                    // Cleared before the Twitter sign-in, so this flow is a sign-in and not an
                    // account bind.
                    MtCore.instance().isTwitterBind = false;
                    MtCore.instance().twitterSignIn();
                }
            }
        });
    }

    /**
     * 绑定手机
     * @param activity 上下文
     */
    public void bindUserPhone(final Activity activity){
        // No isInit check; the call goes to MtCore on the calling thread.
        MtCore.instance().isAccountBindPhone(activity);
    }

    /**
     * 绑定google账号
     * @param activity 上下文
     */
    public void bindGoogle(final Activity activity){
        MtCore.instance().googleBind();
    }

    /**
     * 解除绑定google账号
     * @param activity 上下文
     */
    public void unBindGoogle(final Activity activity){
        // Unbinding needs the bound account's uid; if there is no stored binding for the platform,
        // the callback gets the platform's bind code with "0" and MtCore is not called.
        ThirdPlatformInfo info = getInstance().getBindInfo("google");
        if(null == info){ //如果获取不到信息表示当前没有绑定过该平台的对应账号
            _callback.onBind(8, "0");
            return;
        }
        MtCore.instance().googleUnBind(info.getUId());
    }

    /**
     * 绑定facebook账号
     * @param activity 上下文
     */
    public void bindFacebook(final Activity activity){
        MtCore.instance().facebookBind();
    }

    /**
     * 解除facebook绑定
     * @param activity 上下文
     */
    public void unBindFacebook(final Activity activity){

        // Same flow as unBindGoogle, but with code 9 for Facebook.
        ThirdPlatformInfo info = getInstance().getBindInfo("facebook");
        if(null == info){ //如果获取不到信息表示当前没有绑定过该平台的对应账号
            _callback.onBind(9, "0");
            return;
        }
        MtCore.instance().facebookUnBind(info.getUId());
    }

    /**
     * 绑定Twitter账号
     * @param activity 上下文
     */
    public void bindTwitter(final Activity activity){
        MtCore.instance().twitterBind();
    }

    /**
     * 解除绑定twitter
     * @param activity 上下文
     */
    public void unBindTwitter(final Activity activity){
        // Same flow as unBindGoogle, but with code 11 for Twitter.
        ThirdPlatformInfo info = getInstance().getBindInfo("twitter");
        if(null == info){ //如果获取不到信息表示当前没有绑定过该平台的对应账号
            _callback.onBind(11, "0");
            return;
        }
        MtCore.instance().twitterUnBind(info.getUId());
    }

    /**
     * 判断是否为游客账号
     * @return 返回是否为游客账号
     */
    public boolean isGuest(final Activity activity){
        // Returns false before init, so false does not prove the user is a non-guest.
        if(!MtConfig.isInit){
            showMessage(activity, activity.getString(ResUtil.getString(activity, "mtsdk_message_on_init")));
            return false;
        }
        return MtCore.instance().isGuest();
    }

    /**
     * 获取商品信息，用以进行显示
     * @param skuList 商品id列表
     */
    public void getGoodsPrice(final Activity activity, final ArrayList<String> skuList){
        // Prices come back through the listener given to setGoodsInfoListener and not as a return
        // value, so set that listener before calling this.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MtCore.instance().getGoodsPrice(skuList);
            }
        });
    }

    public void setGoodsInfoListener(GoodsInfoListener listener){
        MtCore.instance().setGoodsInfoListener(listener);
    }

    /**
     * 获取绑定账号的信息
     * @param loginType 登录类型
     */
    public ThirdPlatformInfo getBindInfo(String loginType){
        // Linear scan with a case-sensitive type match that returns the first hit. Null means
        // either no user info is stored yet or no binding of that type.
        if(null != MtConfig.mtUserInfo){
            for (ThirdPlatformInfo info:
                    MtConfig.mtUserInfo.getThirdBindInfo()) {
                if(info.getType().equals(loginType)){
                    return info;
                }
            }
        }
        return null;
    }

    public String getUid(){
        // Reads MtConfig.mtUserInfo directly, with no null check.
        return MtConfig.mtUserInfo.getUid();
    }

    /**
     * 绑定用户账号
     * @param activity 上下文
     */
    public void bindUserAccount(Activity activity) {
        MtCore.instance().accountUpgradeBind(activity);
    }
    /**
     * 实名认证
     * @param activity 上下文
     */
    public void showAuthRealName(final Activity activity){
        // Guarded like login; the real-name flow is started on the UI thread.
        if(!MtConfig.isInit){
            showMessage(activity, activity.getString(ResUtil.getString(activity, "mtsdk_message_on_init")));
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MtCore.instance().authRealName(activity);
            }
        });
    }
    /**
     * 显示用户中心
     * @param activity 上下文
     */
    public void showUserCenter(Activity activity){ MtCore.instance().showUserCenter(activity); }
}
