/*
 * Forwards each Activity lifecycle event to CPUseLog and layers SDK behaviour onto resume,
 * activity result and destroy. initConfig checks a settings object and copies it into static
 * MtConfig fields and the HTTP endpoints, and stores the callback in the static _callback. That
 * callback is shared with onResume, which reports a cancelled login through it, and with destroy,
 * which clears it. On resume, in-app purchases are re-queried while the billing service is
 * connected.
 */
package com.mirenix.zyousdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.mirenix.utils.googlePay.NativeBillingClientManager;
import com.mirenix.zyousdk.common.config.HttpContants;
import com.mirenix.zyousdk.common.log.CPUseLog;
import com.mirenix.zyousdk.core.MtCore;
import com.mirenix.zyousdk.core.interfaces.IMtLifecycle;
import com.mirenix.zyousdk.core.interfaces.ZYouSDKCallback;
import com.mirenix.zyousdk.model.MtConfig;
import com.mirenix.zyousdk.model.MtSetting;

public class ZYouSDKCommon implements IMtLifecycle {

    public static ZYouSDKCallback _callback;//回调单例

    @Override
    public void onCreate(Activity activity) {

        CPUseLog.onCreate(activity);

    }

    @Override
    public void onStart(Activity activity) {
        CPUseLog.onStart(activity);

    }

    @Override
    public void onResume(final Activity activity) {
        CPUseLog.onResume(activity);

        Log.i("MTSDKLife", "onResume");
        // Nothing after this runs until MtConfig.isInit is set.
        if (!MtConfig.isInit) {
            return;
        }
        Log.i("tag","loginCancel:"+MtCore.isRetrieve+",isAuthLogin:"+MtCore.isAuthLogin);
        // Coming back with isAuthLogin still true and isRetrieve false is treated as a cancelled
        // login. All four flags are reset so a later login can start, and the callback gets code
        // -2 with an empty message.
        if (!MtCore.isRetrieve&&MtCore.isAuthLogin) {
            MtCore.isAuthLogin = false;
            MtCore.isRetrieve = false;
            MtConfig.isLogin = false;
            MtConfig.isLogining = false;
            Log.i("tag","cancelLogin");
            //cancelLogin
            _callback.onLogin(-2,"");
        }

        // This runs on every resume, so in-app purchases are re-queried each time the activity
        // returns while billing is connected.
        if(NativeBillingClientManager.getServiceConnected()){
            NativeBillingClientManager.queryPurchases("inapp");
        }
    }

    @Override
    public void onPause(Activity activity) {

        CPUseLog.onPause(activity);

    }

    @Override
    public void onStop(Activity activity) {

        CPUseLog.onStop(activity);

    }

    @Override
    public void onRestart(Activity activity) {

        CPUseLog.onRestart(activity);

    }

    @Override
    public void onDestroy(Activity activity) {

        CPUseLog.onDestroy(activity);

        // This runs after the log call and releases the core before the static callback is
        // dropped.
        onMtsdkDestroy();
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {

        CPUseLog.onActivityResult(activity,requestCode,resultCode,data);

        // Both handlers receive every result, and each is given the request code.
        MtCore.instance().onGoogleActivityResult(requestCode, data);
        MtCore.instance().onFacebookActivityResult(requestCode, resultCode, data);
    }


    /**
     * 使用外部传入的appId等配置
     */
    protected void initConfig(MtSetting setting, ZYouSDKCallback callback) throws Exception {
        // All four values must be non-empty. Otherwise the exception is thrown before any static
        // field changes, so the previous configuration stays in place.
        if (TextUtils.isEmpty(setting.getAppId()) || TextUtils.isEmpty(setting.getAppKey()) || TextUtils.isEmpty(setting.getAppChannel())
                || TextUtils.isEmpty(setting.getGameVersion())) {
            throw new Exception("缺少参数");
        }

        _callback = callback;
        MtConfig.mtAppId = setting.getAppId();
        MtConfig.mtAppKey = setting.getAppKey();
        MtConfig.mtAppChannel = setting.getAppChannel();
        MtConfig.gameVersion = setting.getGameVersion();
        // Without WeChat info, the previous WeChat values are kept.
        if(setting.getWxParamInfo()!=null){
            MtConfig.wxAppId = setting.getWxParamInfo().getWxAppId();
            MtConfig.wxPayAppKey = setting.getWxParamInfo().getWxPayAppKey();
            MtConfig.wxPayPartnerId = setting.getWxParamInfo().getWxPayPartnerId();
        }

        MtConfig.isShowTwitterLogin = setting.isShowTwitterLogin();

        HttpContants.setPassportApiURI( setting.getPassportApiURL());
        HttpContants.setBillingApiURI( setting.getBillingApiURL());
    }

    protected void showMessage(final Context context, final String message) {
        // A null context shows nothing. Any other context must be an Activity, because the cast is
        // needed to post the toast to the UI thread.
        if (context == null) {
            return;
        }
        ((Activity) context).runOnUiThread(new Runnable() {

            @Override
            public void run() {
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * The core is released first, then _callback becomes null.
     */
    private void onMtsdkDestroy() {
        MtCore.instance().onDestroyMtsdk();
        _callback = null;
    }


}
