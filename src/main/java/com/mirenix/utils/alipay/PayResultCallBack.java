/*
 * Callback receiving a PayResult and an int flag; two flag constants are defined.
 */
package com.mirenix.utils.alipay;

public interface PayResultCallBack {
    public static final int SDK_PAY_FLAG = 1;
    public static final int SDK_CHECK_FLAG = 2;
    public void onPayResult(PayResult payResult, int sdkPayFlag);
}
