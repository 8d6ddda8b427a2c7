package com.mirenix.utils.alipay;

import android.app.Activity;

import com.alipay.sdk.app.PayTask;

import java.util.Map;

/**
 * Starts an Alipay payment of the order at once, off the main thread, and gives the result to the
 * callback on the main thread.
 */
public class AliPay {

    public AliPay(final Activity activity, final String orderInfo, final PayResultCallBack callBack) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, String> result = new PayTask(activity).payV2(orderInfo, true);
                final PayResult payResult = new PayResult(result);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callBack.onPayResult(payResult, PayResultCallBack.SDK_PAY_FLAG);
                    }
                });
            }
        }).start();
    }
}
